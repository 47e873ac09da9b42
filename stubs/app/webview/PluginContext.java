// Stand-in for the webview plugin's context object that its callbacks reach the error reporter through.
package app.webview;

public final class PluginContext {
    public static final class Environment {
        public final ErrorReporter errorReporter = new ErrorReporter();
    }

    public final Environment environment = new Environment();
}
