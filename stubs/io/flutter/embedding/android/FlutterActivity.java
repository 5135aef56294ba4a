// Stand-in for the Flutter engine's FlutterActivity: it runs no Dart. onCreate makes the engine,
// records the Dart entrypoint and lets the subclass configure the engine's channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getDartExecutor().entrypoint = getDartEntrypointFunctionName();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    /**
     * This stub always returns surface, while Flutter returns texture when the background mode is
     * transparent.
     */
    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
