/*
 * Answers Dart calls for the download queue. enqueue turns the argument map into a record, stores
 * it as waiting, sends it to event listeners and starts the download service for its id, then
 * returns that id. list returns the stored queue as JSON text. cancel passes an id to the service
 * with the cancel action, and requestPermissions asks through the activity.
 */
package handlers;

import android.content.Context;

import app.downloader.DownloadBridge;

import com.gardavik.DownloadService;

import downloader.DownloadQueue;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// Channel antrean unduhan (enqueue, list, cancel, requestPermissions).
public final class DispatchHandler implements MethodCallHandler {
    public final int kind;
    public final Context appContext;
    public final FlutterActivity activity;

    public DispatchHandler(int kind, Context appContext, FlutterActivity activity) {
        this.kind = kind;
        this.appContext = appContext;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "enqueue":
                try {
                    // Argumen null dilewati, jadi field opsional seperti proxy tetap kosong.
                    JSONObject rec = new JSONObject();
                    // The arguments must be a Map with String keys, or the casts throw.
                    for (Map.Entry<?, ?> arg : ((Map<?, ?>) call.arguments).entrySet()) rec.putOpt((String) arg.getKey(), arg.getValue());
                    // A caller-supplied id is kept, so enqueueing an existing id replaces that
                    // record in saveRecord instead of adding a second one. A missing or empty id
                    // gets a random UUID.
                    if (rec.optString("id").isEmpty()) rec.put("id", UUID.randomUUID().toString());
                    // Set after the copy, so any status sent from Dart is overridden and
                    // nextWaiting can pick the record up.
                    rec.put("status", "waiting");
                    // The record is stored before the event is sent and the service is started.
                    DownloadQueue.saveRecord(appContext, rec);
                    DownloadBridge.sendEvent(rec);
                    DownloadBridge.startDownloadService(appContext, null, rec.getString("id"));
                    result.success(rec.getString("id"));
                } catch (JSONException e) {
                    // putOpt throws JSONException for non-finite numbers; the error reaches Dart
                    // as INVALID with that message.
                    result.error("INVALID", e.getMessage(), null);
                }
                return;
            case "list":
                // Returns the stored array as raw text for Dart to parse; a store that cannot be
                // read gives [].
                result.success(DownloadQueue.load(appContext).toString());
                return;
            case "cancel":
                // The queue is not changed here. The id, which is null if the argument is missing,
                // goes to the service together with the cancel action.
                DownloadBridge.startDownloadService(appContext, DownloadService.ACTION_CANCEL, call.argument("id"));
                result.success(true);
                return;
            case "requestPermissions":
                DownloadBridge.requestNotificationAndStoragePermissions(activity);
                // Replies true once the request call returns; the value says nothing about which
                // permissions were granted.
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }
}
