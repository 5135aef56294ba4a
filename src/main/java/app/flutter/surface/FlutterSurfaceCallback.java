/*
 * Receives SurfaceHolder lifecycle callbacks for a RenderSurfaceView and forwards created, changed
 * and destroyed events to the SurfaceDelegate, doing nothing when that is null. Redraw requests
 * are answered only through the async variant, which hands a SurfaceRedrawTask to the renderer.
 */
package app.flutter.surface;

import android.view.SurfaceHolder;

import render.SurfaceDelegate;

public final class FlutterSurfaceCallback implements SurfaceHolder.Callback2 {
		public final PlatformViewHandler touchTranslator;
		public final SurfaceDelegate delegate;
		/**
		 * Not final, unlike the other fields, so it can be replaced or cleared after construction.
		 */
		public io.flutter.embedding.engine.renderer.k_2 renderer;
		public final RenderSurfaceView view;
		public final io.flutter.embedding.engine.renderer.a_2 frameScheduler = new io.flutter.embedding.engine.renderer.a_2(this, 3);

        public FlutterSurfaceCallback(
                SurfaceDelegate delegate,
                RenderSurfaceView view,
                io.flutter.embedding.engine.renderer.k_2 renderer) {
			// The PlatformViewHandler mode follows the same API 26 split used for hiding the view
			// below.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) 
			{
				touchTranslator = new PlatformViewHandler(this, 1);
			}
			else {
				 touchTranslator = new PlatformViewHandler(this, 0);
			}
			this.delegate = delegate;
            this.renderer = renderer;
            this.view = view;
			// Di bawah API 26 view disembunyikan
			if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.O) 
			{
				view.setAlpha(0.0F);
			}
        }

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			if(delegate == null) return;
			delegate.surfaceCreated(holder);
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder ,int format ,int w ,int h )
		{
			if(delegate == null) return;
			delegate.surfaceChanged(holder,format,w,h);
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			if(delegate == null) return;
			delegate.surfaceDestroyed(holder);
		}
		
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            // No-op; redraws are handled in surfaceRedrawNeededAsync.
        }

        @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable callback) {
      // A null renderer makes the redraw request a no-op.
      if (renderer == null) {
        return;
      }
      // The task holds both this callback object and the caller's callback.
      renderer.a(new SurfaceRedrawTask(this, callback));
    }

}
