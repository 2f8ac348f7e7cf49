// Stand-in for the Flutter embedding, which no reachable registry serves: a named channel on the
// in-process messenger.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to the Dart side's listener on this channel. */
    public void invokeMethod(String method, @Nullable Object arguments) {
        // Arguments pass uncoded here; Flutter encodes them through a codec.
        messenger.sendToDart(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(@Nullable Object result);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }
}
