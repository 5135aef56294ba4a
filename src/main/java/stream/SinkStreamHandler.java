/*
 * Connects one Flutter event channel subscription to the shared DownloadBridge.listeners
 * collection. The one-element slot array remembers the current sink, so onCancel removes exactly
 * the sink that onListen added and then clears the slot.
 */
package stream;

import app.downloader.DownloadBridge;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

// Menyimpan sink pendengar di slot dan di daftar pendengar DownloadBridge.
public final class SinkStreamHandler implements StreamHandler {
    public final EventSink[] slot;

    public SinkStreamHandler(EventSink[] slot) {
        this.slot = slot;
    }

    @Override
    public void onListen(Object arguments, EventSink events) {
        slot[0] = events;
        DownloadBridge.listeners.add(events);
    }

    @Override
    public void onCancel(Object arguments) {
        DownloadBridge.listeners.remove(slot[0]);
        slot[0] = null;
    }
}
