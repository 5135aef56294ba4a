// Stand-in for the Flutter engine's native bridge: it keeps each pointer packet it is handed.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FlutterJNI {
    public final List<byte[]> packets = new ArrayList<>();

    public void dispatchPointerDataPacket(ByteBuffer buffer, int position) {
        byte[] packet = new byte[position];
        buffer.duplicate().position(0).get(packet);
        packets.add(packet);
    }
}
