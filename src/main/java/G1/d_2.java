package G1;

import com.gardavik.QuickSaveActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

// kind 25: channel quicksave (initial, openMain, close).
public final class d_2 implements MethodCallHandler {
    public final QuickSaveActivity activity;
    public final int kind;

    public d_2(QuickSaveActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "initial":
                result.success(QuickSaveActivity.getSharedText(activity.getIntent()));
                return;
            case "openMain":
                activity.finished = true;
                activity.openInMainActivity((String) call.argument("text"));
                result.success(true);
                return;
            case "close":
                activity.finished = true;
                activity.finish();
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }
}
