// Stand-in for the Flutter embedding, which no reachable registry serves.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
