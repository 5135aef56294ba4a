/*
 * Robolectric tests for the surface side of the Flutter embedding. They cover pointer events
 * converted into 288-byte little-endian records, storage of tracked MotionEvents by id, forwarding
 * of SurfaceHolder callbacks and redraw requests, and two image helpers. Each pointer test builds
 * a MotionEvent with touch, converts it through PointerPacketConverter with a 2x scale matrix, and
 * reads back the newest packet the shared renderer recorded.
 */
package app.flutter.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.downloader.DownloadNotifications;
import app.imagedecode.ImageDecoders;

import io.flutter.embedding.engine.renderer.k_2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import render.SurfaceDelegate;

import tracking.MotionEventStore;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * renderer.
     */
    private final k_2 renderer = new k_2();

    /**
     * Each float array is one pointer: x, y and an optional third value set as AXIS_VSCROLL.
     * Pointer ids follow array order, and all pointers share one tool type.
     */
    private static MotionEvent touch(int action, int toolType, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            if (points[i].length > 2) coords[i].setAxisValue(MotionEvent.AXIS_VSCROLL, points[i][2]);
        }
        // downTime is 0 and eventTime is 5 ms; the records carry time in microseconds, which is
        // why the tests expect 5000.
        return MotionEvent.obtain(0, 5, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private ByteBuffer send(MotionEvent event, boolean tracking) {
        Matrix scale = new Matrix();
        // Every coordinate is doubled, so a touch at (10, 20) must come out as 20 and 40.
        scale.setScale(2, 2);
        new PointerPacketConverter(renderer, tracking).sendPointerEvent(event, scale);
        // Only the last packet in the list is read, wrapped as little-endian to match the records.
        List<byte[]> packets = renderer.a.packets;
        return ByteBuffer.wrap(packets.get(packets.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void fingerDownIsOneRecordWithMappedPosition() {
        ByteBuffer packet = send(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, new float[] {10, 20}), false);
        // One pointer gives exactly one 288-byte record, and offset 8 holds the time in
        // microseconds: 5 ms gives 5000.
        assertEquals(288, packet.limit());
        assertEquals(5000, packet.getLong(8));
        // Offset 16 is expected to hold 4 for this down event, and offset 24 to hold 0 for a
        // finger.
        assertEquals(4, packet.getLong(16));
        assertEquals(0, packet.getLong(24));
        // Offsets 56 and 64 hold the mapped x and y: 10 and 20 doubled.
        assertEquals(20.0, packet.getDouble(56), 0);
        assertEquals(40.0, packet.getDouble(64), 0);
    }

    @Test
    public void secondFingerUpIsMoveUpAndRemove() {
        // Pointer index 1 goes into the action's index bits, so this event is the second finger
        // lifting.
        int pointerUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        ByteBuffer packet = send(touch(pointerUp, MotionEvent.TOOL_TYPE_FINGER, new float[] {1, 1}, new float[] {2, 2}), false);
        // Lifting one of two fingers yields three records. The first has 5 at offset 16 and 1 at
        // offset 208, the second has 6 and 0, and the last has 2, matching the move, up and remove
        // in the test name.
        assertEquals(3 * 288, packet.limit());
        assertEquals(5, packet.getLong(16));
        assertEquals(1, packet.getLong(208));
        assertEquals(6, packet.getLong(288 + 16));
        assertEquals(0, packet.getLong(288 + 208));
        assertEquals(2, packet.getLong(2 * 288 + 16));
    }

    @Test
    public void mouseScrollCarriesScaledDeltas() {
        // The third value, 2, becomes the vertical scroll axis of a mouse pointer at the origin.
        ByteBuffer packet = send(touch(MotionEvent.ACTION_SCROLL, MotionEvent.TOOL_TYPE_MOUSE, new float[] {0, 0, 2}), false);
        // Offsets 16, 24 and 32 are expected to hold 3, 1 and 1 for this mouse scroll.
        assertEquals(3, packet.getLong(16));
        assertEquals(1, packet.getLong(24));
        assertEquals(1, packet.getLong(32));
        // Offset 224 holds -96, which is the axis value 2 negated and multiplied by 48.
        assertEquals(-96.0, packet.getDouble(224), 0);
    }

    @Test
    public void trackedEventIsKeptUnderItsId() {
        // With tracking on, the first long of the packet is the id. The event stored under that id
        // keeps the unscaled x of 3, not the doubled value.
        long id = send(touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, new float[] {3, 4}), true).getLong(0);
        assertTrue(id > 0);
        assertEquals(3f, MotionEventStore.instance.events.get(id).getX(), 0);
    }

    @Test
    public void holderCallbacksReachTheDelegateAndRedrawRunsThroughTheRenderer() {
        List<String> calls = new ArrayList<>();
        // The delegate records each call so the order of forwarding can be checked.
        SurfaceDelegate delegate = new SurfaceDelegate() {
            @Override public void surfaceCreated(SurfaceHolder holder) { calls.add("created"); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { calls.add("changed " + w + "x" + h); }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { calls.add("destroyed"); }
        };
        RenderSurfaceView view = new RenderSurfaceView(RuntimeEnvironment.getApplication(), delegate, renderer);
        SurfaceHolder holder = view.getHolder();
        // Robolectric's fake holder exposes the callbacks registered in the view constructor. Each
        // one goes through a full lifecycle and is then asked to redraw.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 640, 480);
            callback.surfaceDestroyed(holder);
            ((SurfaceHolder.Callback2) callback).surfaceRedrawNeededAsync(holder, () -> calls.add("redrawn"));
        }
        // Exact list equality also proves that no extra or repeated calls reached the delegate.
        assertEquals(List.of("created", "changed 640x480", "destroyed", "redrawn"), calls);

        // A callback built with a null delegate must take every lifecycle call without throwing;
        // the test fails if any of them throws.
        FlutterSurfaceCallback withoutDelegate = new FlutterSurfaceCallback(null, view, renderer);
        withoutDelegate.surfaceCreated(holder);
        withoutDelegate.surfaceChanged(holder, 1, 1, 1);
        withoutDelegate.surfaceDestroyed(holder);
    }

    @Test
    public void imageReaderAndSoftwareAllocator() throws Exception {
        // The reader is expected at the requested size, holding up to three images in RGBA_8888.
        ImageReader reader = DownloadNotifications.createImageReader(320, 240);
        assertEquals(320, reader.getWidth());
        assertEquals(240, reader.getHeight());
        assertEquals(3, reader.getMaxImages());
        assertEquals(PixelFormat.RGBA_8888, reader.getImageFormat());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG gives ImageDecoder a valid source.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A one-element array lets the lambda pass out the allocator it saw.
        int[] allocator = {-1};
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(png.toByteArray())), (decoder, info, source) -> {
            // The allocator is read inside the header listener, right after setSoftwareAllocator,
            // because that listener is where the decoder is handed out.
            ImageDecoders.setSoftwareAllocator(decoder);
            allocator[0] = decoder.getAllocator();
        });
        assertEquals(ImageDecoder.ALLOCATOR_SOFTWARE, allocator[0]);
    }
}
