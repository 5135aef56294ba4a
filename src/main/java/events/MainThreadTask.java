/*
 * Runnable that sends one JSON string to every EventSink in DownloadBridge.listeners; run does not
 * use kind. Flutter sinks must be called on the platform thread, which is why this is a task.
 */
package events;

import app.downloader.DownloadBridge;

import io.flutter.plugin.common.EventChannel.EventSink;

// Kirim JSON ke semua pendengar event di thread utama.
public final class MainThreadTask implements Runnable {
    public final String json;
    public final int kind;

    public MainThreadTask(String json, int kind) {
        this.json = json;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (EventSink sink : DownloadBridge.listeners) sink.success(json);
    }
}
