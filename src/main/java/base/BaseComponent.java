package base;

// Tipe dasar bersama komponen.
public abstract class BaseComponent {
}
