/*
 * Runnable that hands the text shared in the activity's intent to the main activity, but only if
 * nothing has finished the activity yet.
 */
package com.gardavik;

// Cadangan bila Dart tidak menjawab, teks dibuka di MainActivity.
public final class QuickSaveFallback implements Runnable {
    public final QuickSaveActivity activity;
    public final int kind;

    public QuickSaveFallback(QuickSaveActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The finished flag makes this run at most once. QuickSaveHandler sets the same flag, so a
        // reply from Dart turns this fallback into a no-op.
        if (activity.finished) return;
        activity.finished = true;
        activity.openInMainActivity(QuickSaveActivity.getSharedText(activity.getIntent()));
    }
}
