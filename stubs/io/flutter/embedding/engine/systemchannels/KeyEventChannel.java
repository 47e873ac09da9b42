// Stand-in for the Flutter embedding's KeyEventChannel (io.flutter.embedding.engine.systemchannels).
package io.flutter.embedding.engine.systemchannels;

/**
 * The real class also sends key events to the framework; here only this callback interface exists.
 */
public class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
