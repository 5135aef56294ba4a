/*
 * Pairs a FlutterSurfaceCallback owner with an integer mode; both are final and set only in the
 * constructor.
 */
package app.flutter.surface;

// Penerjemah sentuhan untuk surface; mode 1 di bawah API 26, selain itu 0.
public final class PlatformViewHandler {
    public final FlutterSurfaceCallback owner;
    public final int mode;

    public PlatformViewHandler(FlutterSurfaceCallback owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }
}
