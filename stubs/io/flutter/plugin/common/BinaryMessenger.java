// Stand-in for the Flutter engine's BinaryMessenger: handlers by channel name, calls sent to Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    /**
     * Flutter's send takes a ByteBuffer.
     */
    void send(String channel, MethodCall call);
}
