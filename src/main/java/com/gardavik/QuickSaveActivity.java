/*
 * Runs the separate Dart entrypoint quickSaveMain for shared text, rendered as a texture.
 * configureFlutterEngine registers plugins and DownloadBridge and serves the quicksave channel
 * with a QuickSaveHandler. onCreate schedules a QuickSaveFallback on the main thread 8000 ms
 * later. Text from later intents is pushed to Dart as "newShare", and openInMainActivity hands
 * text over to MainActivity and closes this screen.
 */
package com.gardavik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.downloader.DownloadBridge;
import app.downloader.SharedUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

// Activity bagikan cepat: menerima teks bagikan dan menjalankan entrypoint Dart "quickSaveMain".
public class QuickSaveActivity extends FlutterActivity {

    public MethodChannel channel;
    public volatile boolean finished = false;
    /**
     * Bound to the main looper so the delayed fallback posted in onCreate runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Teks bagikan dari EXTRA_TEXT, lalu PROCESS_TEXT, lalu data intent.
    public static String getSharedText(Intent intent) {
        if (intent == null) return "";
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null || text.isEmpty()) {
            CharSequence processText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (processText != null) text = processText.toString();
        }
        // An empty value counts as missing at each step, so an empty EXTRA_TEXT still falls
        // through; the result is never null.
        if (text == null || text.isEmpty()) text = intent.getDataString();
        return text == null ? "" : text;
    }

    @Override public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        if (!BuildFlags.generatedRegistrant) {
            SharedUtils.registerPlugins(flutterEngine);
        }
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        DownloadBridge.register(this, messenger);
        channel = new MethodChannel(messenger, "nexra_finder/quicksave");
        channel.setMethodCallHandler(new QuickSaveHandler(this, 25));
    }

    @Override public final String getDartEntrypointFunctionName() { return "quickSaveMain"; }
    // Dirender sebagai tekstur.
    @Override public final RenderMode getRenderMode() { return RenderMode.texture; }

    // Meneruskan teks ke MainActivity lalu menutup activity ini.
    public final void openInMainActivity(String text) {
        // With SINGLE_TOP, a MainActivity already on top gets this through onNewIntent, which
        // forwards the text over its share channel.
        startActivity(new Intent(this, MainActivity.class).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, text)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        handler.postDelayed(new QuickSaveFallback(this, 13), 8000L);
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Unlike MainActivity, an empty string is still sent; nothing is sent before the engine is
        // configured.
        if (channel != null) channel.invokeMethod("newShare", getSharedText(intent), null);
    }
}
