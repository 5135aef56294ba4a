/*
 * Runnable that runs the callback it was given; it also keeps a reference to its owning
 * FlutterSurfaceCallback.
 */
package app.flutter.surface;

// Menjalankan callback redraw dari renderer.
public final class SurfaceRedrawTask implements Runnable {
    public final FlutterSurfaceCallback owner;
    public final Runnable callback;

    public SurfaceRedrawTask(FlutterSurfaceCallback owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
