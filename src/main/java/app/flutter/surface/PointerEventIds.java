/*
 * One process-wide AtomicLong, so threads can advance it without locking.
 */
package app.flutter.surface;

import java.util.concurrent.atomic.AtomicLong;

// Penghitung id jejak event pointer.
public final class PointerEventIds {
    public static final AtomicLong counter = new AtomicLong();
}
