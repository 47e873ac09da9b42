/*
 * Completes a WebView file-chooser ValueCallback from a Result holding a list of URI strings and
 * reports failures through the owner's ErrorReporter.
 */
package app.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class FileChooserCallback implements Function1 {
    public final PluginContext owner;
    public final boolean multiple;
    public final ValueCallback callback;

    public FileChooserCallback(PluginContext owner, boolean multiple, ValueCallback callback) {
        this.owner = owner;
        this.multiple = multiple;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        Result result = (Result) obj;
        if (result.failed) {
            ErrorReporter errorReporter = owner.environment.errorReporter;
            Throwable error = result.error;
            Objects.requireNonNull(error);
            errorReporter.getClass();
            ErrorReporter.report(error);
        } else {
            List list = (List) result.value;
            // A successful result must carry a list, and a null value throws NullPointerException.
            Objects.requireNonNull(list);
            if (multiple) {
                Uri[] uris = new Uri[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    // Each element must be a String and is parsed in list order, so array indexes
                    // match list indexes.
                    uris[i] = Uri.parse((String) list.get(i));
                }
                callback.onReceiveValue(uris);
            }
        }
        // Returns null rather than Unit.
        return null;
    }
}
