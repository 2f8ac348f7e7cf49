// Stand-in for the Flutter embedding, which no reachable registry serves: carries method calls both
// ways in process, between the plugins' channels and the Dart side (send, setDartListener).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartListeners = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        Consumer<MethodCall> listener = dartListeners.get(channel);
        if (listener != null) {
            listener.accept(call);
        }
    }

    /** Dart side: sends a call to the channel's handler, if one is set; its reply may be given once. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return;
        }
        boolean[] answered = {false};
        handler.onMethodCall(call, value -> {
            if (answered[0]) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered[0] = true;
            reply.success(value);
        });
    }

    /** Dart side: receives what the plugins send on the channel with invokeMethod. */
    public void setDartListener(String channel, Consumer<MethodCall> listener) {
        dartListeners.put(channel, listener);
    }
}
