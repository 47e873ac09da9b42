// Stand-in for the Flutter embedding's MethodCall (io.flutter.plugin.common).
package io.flutter.plugin.common;

/**
 * The real MethodCall also has argument(key) and hasArgument(key); they are absent here.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) throw new NullPointerException("method");
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
