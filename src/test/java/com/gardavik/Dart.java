/*
 * Stands in for the Dart end of the app's channels. call finds the handler registered under a
 * channel name in the activity's engine executor and invokes it; the Dart instance is itself the
 * Result that records the reply. Replies may come later from another thread, so tests follow call
 * with await, which pumps the main looper until answered is true.
 */
package com.gardavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the Dart side: calls a channel's handler and keeps its answer. */
final class Dart implements MethodChannel.Result {
    /**
     * Volatile because the reply may be written on a worker thread while the test thread polls.
     * answer writes answered last, so once it reads true the other fields are visible.
     */
    volatile boolean answered, notImplemented;
    volatile Object value;
    volatile String errorCode;
    volatile Thread thread;

    static DartExecutor executor(Activity activity) {
        return ((FlutterActivity) activity).getFlutterEngine().getDartExecutor();
    }

    static Dart call(Activity activity, String channel, String method, Object arguments) {
        Dart answer = new Dart();
        // A name with no handler gives a NullPointerException here, and a StreamHandler gives a
        // ClassCastException.
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) executor(activity).handlers.get(channel);
        handler.onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Starts listening on nexra_finder/dlq/events; the list collects every event. */
    static List<Object> listen(Activity activity) {
        List<Object> events = new CopyOnWriteArrayList<>();
        ((EventChannel.StreamHandler) executor(activity).handlers.get("nexra_finder/dlq/events"))
            .onListen(null, events::add);
        return events;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs the tasks posted to the main looper, where replies sent back on the UI
            // thread arrive; the sleep lets worker threads advance between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    Dart await() throws InterruptedException {
        until(() -> answered);
        return this;
    }

    @Override public void success(Object result) { value = result; answer(); }

    @Override public void error(String code, String message, Object details) { errorCode = code; value = message; answer(); }

    @Override public void notImplemented() { notImplemented = true; answer(); }

    private void answer() {
        thread = Thread.currentThread();
        answered = true;
    }
}
