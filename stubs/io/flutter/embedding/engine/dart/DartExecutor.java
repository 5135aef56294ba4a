// Stand-in for the Flutter engine's DartExecutor: it runs no Dart. It is the BinaryMessenger of the
// app's channels; the Dart side is played by calling the handlers kept here, and what Java sends
// to Dart is kept in sent, by channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public final Map<String, Object> handlers = new HashMap<>();
    public final Map<String, List<MethodCall>> sent = new HashMap<>();
    public String entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /**
     * Flutter's send takes encoded bytes, while here the MethodCall itself is kept in sent.
     */
    @Override
    public void send(String channel, MethodCall call) {
        sent.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }
}
