/*
 * Receives the three SurfaceHolder lifecycle calls, which RenderSurfaceView's callback forwards to
 * it.
 */
package render;

import android.view.SurfaceHolder;

// Penerima siklus hidup surface.
public interface SurfaceDelegate {
    void surfaceCreated(SurfaceHolder holder);

    void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void surfaceDestroyed(SurfaceHolder holder);
}
