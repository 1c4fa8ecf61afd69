// Stand-in for the Flutter engine (host program, not in this repo): one decoded method call.
package shared;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
