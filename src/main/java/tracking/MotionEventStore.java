/*
 * Keeps copies of tracked MotionEvents keyed by a long id, plus a priority queue of ids that
 * yields the smallest first. The rendering test finds an event it sent with tracking on through
 * the static instance field.
 */
package tracking;

import android.util.LongSparseArray;
import android.view.MotionEvent;

import java.util.PriorityQueue;

// Salinan MotionEvent yang dilacak, menurut id jejaknya.
public final class MotionEventStore {
    public static MotionEventStore instance;

    public final LongSparseArray<MotionEvent> events = new LongSparseArray<>();
    public final PriorityQueue<Long> pendingIds = new PriorityQueue<>();
    public final int kind;

    public MotionEventStore(int kind) {
        this.kind = kind;
    }
}
