/*
 * Answers method calls from Dart for the quick-save activity. initial returns the text shared in
 * the activity's intent, openMain passes text to the main activity, and close finishes the
 * activity. Both openMain and close set activity.finished before acting, so a QuickSaveFallback
 * that runs later does nothing.
 */
package com.gardavik;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

// Channel quicksave (initial, openMain, close).
public final class QuickSaveHandler implements MethodCallHandler {
    public final QuickSaveActivity activity;
    public final int kind;

    public QuickSaveHandler(QuickSaveActivity activity, int kind) {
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
                // The text comes from the call's own text argument, not from the intent, and is
                // null if Dart sent none.
                activity.openInMainActivity(call.argument("text"));
                result.success(true);
                return;
            case "close":
                activity.finished = true;
                activity.finish();
                result.success(true);
                return;
            default:
                // Unknown method names reply notImplemented, which makes the Dart call fail with
                // MissingPluginException.
                result.notImplemented();
        }
    }
}
