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

    /**
     * Dart side: sends a call to the channel's handler, if one is set; its reply may be given once,
     * and reaches Dart as the value, a PlatformException or a MissingPluginException.
     */
    public void send(String channel, MethodCall call, Consumer<Object> reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // With no handler on the channel this stub never replies; in Flutter, Dart's call fails
        // with MissingPluginException.
        if (handler == null) {
            return;
        }
        handler.onMethodCall(call, new MethodChannel.Result() {
            private boolean answered;

            private void answer(Object value) {
                if (answered) {
                    throw new IllegalStateException("Reply already submitted");
                }
                answered = true;
                reply.accept(value);
            }

            @Override
            public void success(Object result) {
                answer(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer(new PlatformException(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                answer(new MissingPluginException(call.method));
            }
        });
    }

    /** What Dart throws for an error reply. */
    public record PlatformException(String code, String message, Object details) {
    }

    /** What Dart throws when the handler does not know the method. */
    public record MissingPluginException(String method) {
    }

    /** Dart side: receives what the plugins send on the channel with invokeMethod. */
    public void setDartListener(String channel, Consumer<MethodCall> listener) {
        dartListeners.put(channel, listener);
    }
}
