/*
 * Connects the Flutter side to the download machinery. register wires a method channel and an
 * event channel on the given messenger. sendEvent serializes a JSON payload on the calling thread
 * and posts its delivery to the main thread through mainHandler. Two helpers request the runtime
 * permissions the running Android version needs and start DownloadService. All members are static
 * and the class is abstract.
 */
package app.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.gardavik.DownloadService;

import events.MainThreadTask;

import handlers.DispatchHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import stream.SinkStreamHandler;

public abstract class DownloadBridge {
	public static final CopyOnWriteArrayList<EventSink> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper when the class loads, so every task posted here runs on the UI
     * thread whatever thread called sendEvent.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	// Registrasi channel metode dan channel event DLQ.
    public static void register(FlutterActivity activity, BinaryMessenger binaryMessenger)
	{
		Context appContext = activity.getApplicationContext();
        new MethodChannel(binaryMessenger, "nexra_finder/dlq")
			.setMethodCallHandler(new DispatchHandler(6, appContext, activity));
        // The stream handler gets a fresh one-element EventSink array whose single slot starts out
        // null.
        new EventChannel(binaryMessenger, "nexra_finder/dlq/events")
			.setStreamHandler(new SinkStreamHandler(new EventSink[1]));
    }
	
	// Kirim payload JSON sebagai event lewat thread utama.
    public static void sendEvent(JSONObject payload) {
        // toString runs on the caller's thread, so only the finished string crosses over to the
        // main thread.
        String serialized = payload.toString();
        mainHandler.post(new MainThreadTask(serialized, 12));
    }
	
	// Minta izin notifikasi dan storage yang belum di-grant.
    public static void requestNotificationAndStoragePermissions(FlutterActivity activity) {
        List<String> perms = new ArrayList<>();
        // POST_NOTIFICATIONS is checked only on API 33 and above, WRITE_EXTERNAL_STORAGE only
        // below API 29, and each is added only if not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            perms.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            perms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Nothing is requested when both checks pass; otherwise the answer returns to the
        // activity's onRequestPermissionsResult under request code 7732.
        if (!perms.isEmpty()) {
            activity.requestPermissions(perms.toArray(new String[0]), 7732);
        }
    }
	
	// Jalankan DownloadService dengan action dan id opsional.
	public static void startDownloadService(Context context, String action, String downloadId) {
        Intent intent = new Intent(context, DownloadService.class);
        // A null action or id is simply left off the intent.
        if (action != null) intent.setAction(action);
        if (downloadId != null) intent.putExtra("id", downloadId);
        // From API 26 the start goes through Api26Helper.startForegroundService; older versions
        // use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helper.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
