/*
 * Converts Android MotionEvents into a little-endian packet of fixed 288-byte pointer records and
 * hands it to dispatchPointerDataPacket. sendPointerEvent decides which pointers get records and
 * sizes the buffer, mapActionToPhase turns the masked action into a change code, and
 * writePointerData fills each record. pointerPositions persists across events: a button-less mouse
 * press is remembered so later records for that key carry other change codes and offsets until a
 * release removes it. With tracing on, each record's event is copied into the shared
 * MotionEventStore.
 */
package app.flutter.surface;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import tracking.MotionEventStore;

public final class PointerPacketConverter {
	  public static final Matrix identityMatrix = new Matrix();
		/**
		 * Keyed by pointerKey; an entry lives from a button-less mouse down until a record with
		 * change code 9 for that key.
		 */
		public final HashMap<Integer, float[]> pointerPositions = new HashMap<>();
		public final io.flutter.embedding.engine.renderer.k_2 renderer;
		public final MotionEventStore eventQueue;
		public final boolean trackEvents;
		public int cachedItemHeight;
 
    public PointerPacketConverter(io.flutter.embedding.engine.renderer.k_2 renderer, boolean enableTraceEvents) {
      this.renderer = renderer;
      // One MotionEventStore is shared through its static instance; the first converter creates it
      // and later ones reuse it.
      if (MotionEventStore.instance == null) {
        MotionEventStore.instance = new MotionEventStore(17);
      }
      this.eventQueue = MotionEventStore.instance;
      this.trackEvents = enableTraceEvents;
    }

    /**
     * Any action not listed yields -1, and writePointerData writes nothing for -1, so such events
     * produce an empty packet.
     */
    public static int mapActionToPhase(int action) {
      switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
          return 4;
        case MotionEvent.ACTION_CANCEL:
          return 0;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
          return 6;
        case MotionEvent.ACTION_MOVE:
          return 5;
        case MotionEvent.ACTION_HOVER_MOVE:
        case MotionEvent.ACTION_SCROLL:
          return 3;
      }
      return -1;
    }

    // Writes one pointer record of 36 eight-byte fields (288 bytes).
    public void writePointerData(
        MotionEvent event,
        int pointerIdx,
        int mappedAction,
        int pointerFlag,
        Matrix screenMatrix,
        ByteBuffer buffer,
        Context context) {
      if (mappedAction != -1) {
        int pointerId = event.getPointerId(pointerIdx);
        // The key packs the pointer id above the low three bits of the tool type, e.g. pointer id
        // 2 with a finger (tool type 1) gives 2<<3|1 = 17.
        int pointerKey = pointerId << 3 | event.getToolType(pointerIdx) & 7;
				int deviceKind;
        switch (event.getToolType(pointerIdx)) {
          case MotionEvent.TOOL_TYPE_FINGER:
            deviceKind = 0;
            break;
          case MotionEvent.TOOL_TYPE_MOUSE:
            deviceKind = 1;
            break;
          case MotionEvent.TOOL_TYPE_STYLUS:
            deviceKind = 2;
            break;
          case MotionEvent.TOOL_TYPE_ERASER:
            deviceKind = 3;
            break;
          default:
            deviceKind = 5;
            break;
        }
        float[] transformedCoordinates =
            new float[] {event.getX(pointerIdx), event.getY(pointerIdx)};
        // Coordinates are mapped through screenMatrix first, so positions and offsets below are in
        // transformed space.
        screenMatrix.mapPoints(transformedCoordinates);
				long buttons = 0L;

        if (deviceKind == 2) {
          // For a stylus, button bits 4-7 are shifted down, so BUTTON_STYLUS_PRIMARY (0x20)
          // becomes 2 and BUTTON_STYLUS_SECONDARY (0x40) becomes 4.
          buttons = event.getButtonState() >> 4 & 15;
        } else if (deviceKind == 1) {
          buttons = event.getButtonState() & 31;
          // A press with no buttons from a source that is exactly SOURCE_MOUSE starts tracking,
          // storing its transformed position under the key.
          if (buttons == 0
              && event.getSource() == InputDevice.SOURCE_MOUSE
              && mappedAction == 4) {
            pointerPositions.put(
                pointerKey, new float[] {transformedCoordinates[0], transformedCoordinates[1]});
          }
        }

        boolean isTrackedPointer = pointerPositions.containsKey(pointerKey);
        int pointerChange = -1;

        // A tracked key rewrites the code: down 4 becomes 7, move 5 becomes 8, up 6 or cancel 0
        // becomes 9; any other code, such as hover 3, skips the record without writing anything.
        if (isTrackedPointer) {
          if (mappedAction == 4) {
            pointerChange = 7;
          } else if (mappedAction == 5) {
            pointerChange = 8;
          } else if (mappedAction == 6
              || mappedAction == 0) {
            pointerChange = 9;
          }

          if (pointerChange == -1) {
            return;
          }
        }

        long eventTraceId = 0L;
        // When tracing, each record gets a new id from the shared counter, and a copy of the event
        // is stored under that id and queued in pendingIds; otherwise the id field is 0.
        if (trackEvents) {
          eventTraceId = PointerEventIds.counter.incrementAndGet();
          MotionEvent eventCopy = MotionEvent.obtain(event);
          eventQueue.events.put(eventTraceId, eventCopy);
          eventQueue.pendingIds.add(eventTraceId);
        }

        int signalKind = event.getActionMasked() == MotionEvent.ACTION_SCROLL ? 1 : 0;

        // Event time is in milliseconds, so multiplying by 1000 gives microseconds, e.g. 1500 ms
        // becomes 1500000.
        long timeStamp = event.getEventTime() * 1000;
        buffer.putLong(eventTraceId);
				buffer.putLong(timeStamp); // time stamp in microseconds
        
        // Tracked keys write the rewritten change code and kind 4 instead of the real action and
        // device kind.
        if (isTrackedPointer) {
          buffer.putLong(pointerChange);
          buffer.putLong(4);
        } else {
          buffer.putLong(mappedAction);
          buffer.putLong(deviceKind); // device kind.
        }
        
        buffer.putLong(signalKind); // Signal kind: 1 for scroll
        buffer.putLong(pointerKey); // Device id
        buffer.putLong(0);

        // Tracked keys report the stored start position, not the current one; the movement goes
        // into the offset fields further down.
        if (isTrackedPointer) {
          float[] pointerLastPosition = pointerPositions.get(pointerKey);
          buffer.putDouble(pointerLastPosition[0]);
          buffer.putDouble(pointerLastPosition[1]);
        } else {
          buffer.putDouble(transformedCoordinates[0]); // physical x
          buffer.putDouble(transformedCoordinates[1]); // physical y
        }
        buffer.putDouble(0.0);
        buffer.putDouble(0.0);
        buffer.putLong(buttons); // pressed buttons
        buffer.putLong(0);
        buffer.putLong(0);
        buffer.putDouble(event.getPressure(pointerIdx));
        // Pressure bounds default to 0..1 and are replaced by the device's AXIS_PRESSURE range
        // when it reports one.
        double minPressure = 0.0;
        double maxPressure = 1.0;
        InputDevice device = event.getDevice();
        if (device != null) {
          InputDevice.MotionRange pressureRange = device.getMotionRange(MotionEvent.AXIS_PRESSURE);
          if (pressureRange != null) {
            minPressure = pressureRange.getMin();
            maxPressure = pressureRange.getMax();
          }
        }
        buffer.putDouble(minPressure);
        buffer.putDouble(maxPressure);
        // Distance and tilt are read only for styluses; other kinds write zeros so the record
        // length stays fixed.
        if (deviceKind == 2) {
          buffer.putDouble(event.getAxisValue(MotionEvent.AXIS_DISTANCE, pointerIdx));
          buffer.putDouble(0.0);
        } else {
          buffer.putDouble(0.0);
          buffer.putDouble(0.0);
        }
        buffer.putDouble(
            event.getSize(pointerIdx));
        buffer.putDouble(event.getToolMajor(pointerIdx));
        buffer.putDouble(event.getToolMinor(pointerIdx));
        buffer.putDouble(0.0);
        buffer.putDouble(0.0);
        buffer.putDouble(event.getAxisValue(MotionEvent.AXIS_ORIENTATION, pointerIdx));
        if (deviceKind == 2) {
          buffer.putDouble(event.getAxisValue(MotionEvent.AXIS_TILT, pointerIdx));
        } else {
          buffer.putDouble(0.0);
        }
        buffer.putLong(pointerFlag);

        // Scroll deltas are the negated axis values times a per-axis scale; with a null context
        // both scales are 48.0, e.g. AXIS_VSCROLL of 1.0 writes -48.0. With a context, API 26+
        // uses ViewConfiguration's scaled factors and older versions the theme's list item height.
        if (signalKind == 1) {
          double horizontalScale;
          double verticalScale;
          if (context != null) {
            int sdk = Build.VERSION.SDK_INT;
            horizontalScale = sdk >= Build.VERSION_CODES.O
                ? ViewConfiguration.get(context).getScaledHorizontalScrollFactor()
                : getDefaultScrollDistance(context);
            verticalScale = sdk >= Build.VERSION_CODES.O
                ? ViewConfiguration.get(context).getScaledVerticalScrollFactor()
                : getDefaultScrollDistance(context);
          } else {
            horizontalScale = 48.0;
            verticalScale = 48.0;
          }
          buffer.putDouble(horizontalScale * -event.getAxisValue(MotionEvent.AXIS_HSCROLL, pointerIdx));
          buffer.putDouble(verticalScale * -event.getAxisValue(MotionEvent.AXIS_VSCROLL, pointerIdx));
        } else {
          buffer.putDouble(0.0);
          buffer.putDouble(0.0);
        }

        // Offset from the tracked start, e.g. start x 100 and current x 130 writes 30.
        if (isTrackedPointer) {
          float[] pointerLastPosition = pointerPositions.get(pointerKey);
          buffer.putDouble(transformedCoordinates[0] - pointerLastPosition[0]);
          buffer.putDouble(transformedCoordinates[1] - pointerLastPosition[1]);
        } else {
          buffer.putDouble(0.0);
          buffer.putDouble(0.0);
        }
        buffer.putDouble(0.0);
        buffer.putDouble(0.0);
        buffer.putDouble(1.0);
        buffer.putDouble(0.0);
        buffer.putLong(0);

        // The code 9 record has already used the stored position above, so the entry is removed
        // only after writing.
        if (pointerChange == 9) {
          pointerPositions.remove(pointerKey);
        }
      }
    }

		/**
		 * Resolves listPreferredItemHeight in pixels once and caches it in cachedItemHeight; if
		 * the attribute cannot be resolved it returns 48 without caching, so the lookup repeats
		 * next time.
		 */
		public int getDefaultScrollDistance(Context context) {
        if (cachedItemHeight == 0) {
            TypedValue typedValue = new TypedValue();
            if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
                return 48; 
            }
            cachedItemHeight = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());
        }
        return cachedItemHeight;
    }

    public void sendPointerEvent(MotionEvent event, Matrix screenMatrix) {
			final int action = event.getActionMasked();
      final int pointerChange = mapActionToPhase(action);
      final boolean isDown =
          action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
      final boolean isUp =
          !isDown && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP);
      int deviceKind = 5;
      // The device kind comes from the pointer at the action index and only decides whether a
      // finger lift adds an extra record.
      switch (event.getToolType(event.getActionIndex())) {
        case MotionEvent.TOOL_TYPE_FINGER:
          deviceKind = 0;
          break;
        case MotionEvent.TOOL_TYPE_MOUSE:
          deviceKind = 1;
          break;
        case MotionEvent.TOOL_TYPE_STYLUS:
          deviceKind = 2;
          break;
        case MotionEvent.TOOL_TYPE_ERASER:
          deviceKind = 3;
          break;
      }
      // A finger lifting up gets one extra record
      final boolean isFingerUp = isUp && deviceKind == 0;
      // Capacity is one 288-byte record per pointer plus one for a finger lift, e.g. two pointers
      // with one finger lifting allocate 3 × 288 = 864 bytes; skipped records leave space unused.
      final int pointerCount = isFingerUp ? event.getPointerCount() + 1 : event.getPointerCount();
			final ByteBuffer blitBuffer = ByteBuffer.allocateDirect(pointerCount * 18 * 16);
			// Little-endian order must be set before any put, since every record is written with
			// it.
			blitBuffer.order(ByteOrder.LITTLE_ENDIAN);
      if (isDown) {
        int pointerIdx = event.getActionIndex();
        writePointerData(event, pointerIdx, pointerChange,0, screenMatrix, blitBuffer, null);
      } else if (isUp) {
        // On up, every other finger first gets a move record with flag 1, then the lifting pointer
        // gets its up record, and a lifting finger gets one more record with code 2.
        for (int pointerIdx = 0; pointerIdx < event.getPointerCount(); pointerIdx++) {
          if (pointerIdx != event.getActionIndex()
              && event.getToolType(pointerIdx) == MotionEvent.TOOL_TYPE_FINGER) {
            writePointerData(event, pointerIdx, 5, 1, screenMatrix, blitBuffer, null);
          }
        }
        int pointerIdx = event.getActionIndex();
        writePointerData(event, pointerIdx, pointerChange, 0, screenMatrix, blitBuffer, null);
        if (isFingerUp) {
          writePointerData(
              event,
              event.getActionIndex(),
              2,
              0, screenMatrix, blitBuffer, null);
        }      }
      else {
        for (int pointerIdx = 0; pointerIdx < event.getPointerCount(); pointerIdx++) {
          writePointerData(event, pointerIdx, pointerChange, 0, screenMatrix, blitBuffer, null);
        }
      }
      // Each written record is exactly 288 bytes, so a position that is not a multiple of 288
      // means a record was cut short.
      if (blitBuffer.position() % 288 != 0) {
        throw new AssertionError("Packet position is not on field boundary");
      }
			// Only the written length is dispatched, not the full capacity.
			renderer.a.dispatchPointerDataPacket(blitBuffer, blitBuffer.position());
    }
	
}
