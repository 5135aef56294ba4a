/*
 * Creates a SurfaceView whose holder reports its lifecycle to a FlutterSurfaceCallback built from
 * the delegate, the view itself and the renderer.
 */
package app.flutter.surface;

import android.content.Context;
import android.view.SurfaceView;

import render.SurfaceDelegate;

// SurfaceView yang meneruskan callback holder-nya lewat FlutterSurfaceCallback.
public class RenderSurfaceView extends SurfaceView {

    public RenderSurfaceView(Context context, SurfaceDelegate delegate,
                             io.flutter.embedding.engine.renderer.k_2 renderer) {
        super(context);
        // The callback is registered in the constructor, so it is in place before the surface can
        // first be created.
        getHolder().addCallback(new FlutterSurfaceCallback(delegate, this, renderer));
    }
}
