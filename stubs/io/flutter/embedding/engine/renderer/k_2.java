// Stand-in for the Flutter renderer: no frames are drawn here, so a task handed to it runs at once.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public class k_2 {
    public final FlutterJNI a = new FlutterJNI();

    public void a(Runnable task) {
        task.run();
    }
}
