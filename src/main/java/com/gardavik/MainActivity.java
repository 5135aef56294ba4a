/*
 * Connects the main Flutter screen to native code. configureFlutterEngine registers plugins when
 * BuildFlags.generatedRegistrant is false. It also hooks up DownloadBridge and three method
 * channels, each served by a DownloadMethodHandler, and keeps the share channel so later shared
 * text can be pushed to Dart. A save that waits on storage permission parks its result and
 * arguments in the pending fields until the permission answer arrives.
 */
package com.gardavik;

import android.content.Intent;
import android.content.pm.PackageManager;

import app.downloader.DownloadBridge;
import app.downloader.DownloadMethodHandler;
import app.downloader.SaveFileTask;
import app.downloader.SharedUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

// MainActivity — menerima teks bagikan dan menyimpan berkas ke MediaStore.
public class MainActivity extends FlutterActivity {

    /**
     * Only this request code releases the pending save; answers to other requests leave it
     * untouched.
     */
    public static final int PERMISSION_REQUEST = 7731;
    /**
     * Must be set together with the three pending fields below, which are read only when this is
     * non-null.
     */
    public MethodChannel.Result pendingResult;
    public String pendingSrcPath, pendingFileName, pendingMimeType;
    // Teks bagikan baru dikirim ke Dart lewat channel ini saat activity sudah berjalan.
    public MethodChannel shareChannel;

    @Override public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        if (!BuildFlags.generatedRegistrant) {
            SharedUtils.registerPlugins(flutterEngine);
        }
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        DownloadBridge.register(this, messenger);
        shareChannel = new MethodChannel(messenger, "nexra_finder/share");
        shareChannel.setMethodCallHandler(new DownloadMethodHandler(this, 0));
        new MethodChannel(messenger, "nexra_finder/media")
            .setMethodCallHandler(new DownloadMethodHandler(this, 1));
        new MethodChannel(messenger, "nexra_finder/links")
            .setMethodCallHandler(new DownloadMethodHandler(this, 2));
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        String text = intent != null && Intent.ACTION_SEND.equals(intent.getAction())
            ? intent.getStringExtra(Intent.EXTRA_TEXT) : "";
        if (text == null) text = "";
        // Nothing is sent for a non-SEND intent, empty text, or before configureFlutterEngine has
        // created shareChannel.
        if (!text.isEmpty() && shareChannel != null) shareChannel.invokeMethod("newShare", text, null);
    }

    @Override public final void onRequestPermissionsResult(int request, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(request, perms, grants);
        if (request != PERMISSION_REQUEST || pendingResult == null) return;
        // Cleared before use so a repeated callback for the same request does nothing; only the
        // first grant decides the outcome.
        MethodChannel.Result result = pendingResult; pendingResult = null;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            // The file is written off the main thread, and SaveFileTask gets the result to answer
            // Dart.
            new Thread(new SaveFileTask(this, pendingSrcPath, pendingFileName, pendingMimeType, result)).start();
        } else result.error("PERMISSION", "Izin penyimpanan ditolak. Aktifkan di Pengaturan aplikasi.", null);
    }
}
