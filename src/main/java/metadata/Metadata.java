/*
 * Wraps decoded entries in an array. The List constructor copies them into a new array, while the
 * varargs constructor keeps the caller's array.
 */
package metadata;

import java.util.List;

// Daftar entri hasil dekode.
public final class Metadata {
    public final Entry[] entries;

    public Metadata(List<? extends Entry> entries) {
        // An empty list gives a zero-length array.
        this.entries = entries.toArray(new Entry[0]);
    }

    public Metadata(Entry... entries) {
        this.entries = entries;
    }
}
