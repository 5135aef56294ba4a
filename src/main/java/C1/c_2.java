package C1;

import com.gardavik.QuickSaveActivity;

// kind 13: cadangan bila Dart tidak menjawab, teks dibuka di MainActivity.
public final class c_2 implements Runnable {
    public final QuickSaveActivity activity;
    public final int kind;

    public c_2(QuickSaveActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.finished) return;
        activity.finished = true;
        activity.openInMainActivity(QuickSaveActivity.getSharedText(activity.getIntent()));
    }
}
