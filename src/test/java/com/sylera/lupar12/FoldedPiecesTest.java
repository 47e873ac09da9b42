/*
 * Tests small single-job classes of the app one at a time. Most are callbacks chosen by a kind
 * number, built directly with hand-made arguments and checked for what they pass on. The channel
 * tests talk to a DartExecutor's Dart side through the registrar's own codec. They idle the main
 * looper wherever the code under test posts work.
 */
package com.sylera.lupar12;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.AppExecutors;
import app.NamedThreadFactory;
import app.audio.Recorder;
import app.bible.ServiceTask;
import app.bible.SurfaceTransactionHelper;
import app.pigeon.ErrorUtils.PigeonError;
import app.webview.*;
import dev.fluttercommunity.plus.share.Share;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;

@RunWith(RobolectricTestRunner.class)
public class FoldedPiecesTest {
    /**
     * Channel name prefix; each event's channel is this prefix followed by the event name.
     */
    static final String PIGEON = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.";
    /**
     * This order has to match the rows of args in the event test and the order of the calls in
     * fire.
     */
    static final String[] EVENTS = {"onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError"};

    @Test
    public void enumCodecTagsEachEnumAndLeavesOtherValuesStandard() {
        EnumMessageCodec codec = new EnumMessageCodec();
        Object[][] enums = {FileChooserMode.values(), ConsoleMessageLevel.values(), PermissionKind.values(),
                NavigationType.values(), ResourceErrorKind.values()};
        for (int i = 0; i < enums.length; i++) {
            for (Object value : enums[i]) {
                ByteBuffer bytes = codec.encodeMessage(value);
                // Enum types get tags from 129 upward in the order listed in enums, one tag per
                // type, and decoding returns the identical constant.
                assertEquals(129 + i, bytes.get(0) & 0xff);
                assertSame(value, codec.decodeMessage(bytes));
            }
            ByteBuffer code = StandardMessageCodec.INSTANCE.encodeMessage(99L);
            // A known tag followed by the standard encoding of 99, a value with no matching
            // constant, decodes to null rather than failing.
            ByteBuffer unknown = ByteBuffer.allocate(code.limit() + 1).put((byte) (129 + i)).put(code);
            assertNull(codec.decodeMessage(unknown));
        }
        Map<String, Object> map = new HashMap<>();
        map.put("k", Arrays.asList(1, 2.5, true));
        for (Object plain : new Object[]{"Psalm 23", Arrays.asList("a", 7L, null), map}) {
            // Values that are not enums have to encode byte for byte like the standard codec and
            // round-trip unchanged.
            assertEquals(StandardMessageCodec.INSTANCE.encodeMessage(plain), codec.encodeMessage(plain));
            assertEquals(plain, codec.decodeMessage(codec.encodeMessage(plain)));
        }
    }

    @Test
    public void webViewClientEventsReachDartWithTheInstanceFirst() {
        DartExecutor executor = new DartExecutor();
        PigeonRegistrar registrar = new PigeonRegistrar(executor);
        Map<String, List<?>> received = new HashMap<>();
        for (String event : EVENTS) {
            // Events whose names end in "Error" get a three-element reply list; the
            // form-resubmission event gets an empty one.
            new BasicMessageChannel<>(executor.getDartSide(), PIGEON + event, registrar.codec).setMessageHandler((message, reply) -> {
                received.put(event, (List<?>) message);
                reply.reply(event.endsWith("Error") ? Arrays.asList("code", "failed", null) : new ArrayList<>());
            });
        }
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        Message dontResend = Message.obtain(), resend = Message.obtain();
        SslErrorHandler handler = new SslErrorHandler();
        SslError sslError = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=a", "CN=b", "", ""), "https://x");
        // equals answers by identity, so the list comparison below matches the very same request
        // object; every other method returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("equals") ? p == a[0] : null);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "no host"; }
        };
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        Object[][] args = {{dontResend, resend}, {handler, sslError}, {request, error}, {request, response}};

        ProxyWebViewClient client = new ProxyWebViewClient(registrar);
        // Registering the client first lets the registrar send it as the first argument of each
        // message.
        registrar.instanceManager.addHostCreatedInstance(client);
        fire(client, view, args);
        // Each event is handled in a task posted to the main looper, and idle runs those tasks.
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < EVENTS.length; i++) {
            // Each message lists the client, the web view and the callback's two arguments, in
            // that order.
            assertEquals(EVENTS[i], Arrays.asList(client, view, args[i][0], args[i][1]), received.get(EVENTS[i]));
        }

        received.clear();
        // This client was never added to the instance manager, so it cannot be identified to Dart.
        fire(new ProxyWebViewClient(registrar), view, args);
        for (String event : EVENTS) {
            // Each idle call stops at the next failing task, so four idle calls bring out one
            // error per event.
            PigeonError e = assertThrows(PigeonError.class, () -> shadowOf(getMainLooper()).idle());
            assertEquals("missing-instance-error", e.code);
            assertTrue(e.getMessage(), e.getMessage().contains("WebViewClient." + event));
        }
        // None of the failing events reaches a Dart handler.
        assertTrue(received.isEmpty());
    }

    private static void fire(ProxyWebViewClient client, WebView view, Object[][] a) {
        client.onFormResubmission(view, (Message) a[0][0], (Message) a[0][1]);
        client.onReceivedSslError(view, (SslErrorHandler) a[1][0], (SslError) a[1][1]);
        // onReceivedError is forwarded on the onReceivedRequestError channel, which is why that
        // name appears in EVENTS.
        client.onReceivedError(view, (WebResourceRequest) a[2][0], (WebResourceError) a[2][1]);
        client.onReceivedHttpError(view, (WebResourceRequest) a[3][0], (WebResourceResponse) a[3][1]);
    }

    @Test
    public void newInstanceRepliesCompleteOrReportErrorsAndBrokenChannels() {
        String[] apis = {"WebViewPoint", "X509Certificate"};
        // Kind 0 answers for WebViewPoint and kind 1 for X509Certificate; their errors name that
        // API's pigeon_newInstance channel.
        for (int kind = 0; kind < 2; kind++) {
            List<Result> results = new ArrayList<>();
            ChannelHandler handler = new ChannelHandler(kind, new CallbackHolder(r -> results.add((Result) r)));
            // A three-element list is Dart's error reply: code, message and details.
            handler.reply(Arrays.asList("bad-point", "Dart failed", null));
            // Any reply that is not a list counts as a broken channel and yields "channel-error".
            handler.reply("not a list");
            // An empty list means success, which results.get(2) checks.
            handler.reply(Collections.emptyList());
            assertEquals(3, results.size());
            assertFalse(results.get(2).failed);
            PigeonError dartError = (PigeonError) results.get(0).error;
            assertEquals("bad-point", dartError.code);
            assertEquals("Dart failed", dartError.getMessage());
            PigeonError channelError = (PigeonError) results.get(1).error;
            assertEquals("channel-error", channelError.code);
            assertTrue(channelError.getMessage().contains(apis[kind] + ".pigeon_newInstance"));
        }
    }

    @Test
    public void promptAndFileChooserTakeTheAnswerOrReportTheFailure() {
        PluginContext plugin = new PluginContext();
        // A no-op receiver is enough, because only the state the shadow records is checked.
        JsPromptResult confirmed = new JsPromptResult(r -> { }), cancelled = new JsPromptResult(r -> { });
        // Kind 0 confirms the prompt when the text is non-null, cancels it when the text is null,
        // and on failure reports the error and cancels.
        new ActionLambda(0, plugin, confirmed).invoke(new Result("Johannes 3,16", null));
        assertTrue(confirmed.getResult());
        assertEquals("Johannes 3,16", confirmed.getStringResult());
        new ActionLambda(0, plugin, cancelled).invoke(new Result(null, null));
        assertTrue(((ShadowJsResult) Shadow.extract(cancelled)).wasCancelled());
        RuntimeException failure = new RuntimeException("prompt failed");
        JsPromptResult failed = new JsPromptResult(r -> { });
        new ActionLambda(0, plugin, failed).invoke(new Result(null, failure));
        assertSame(failure, ErrorReporter.lastReported);
        assertTrue(((ShadowJsResult) Shadow.extract(failed)).wasCancelled());

        List<Uri[]> chosen = new ArrayList<>();
        List<String> uris = Arrays.asList("content://media/1", "file:///sdcard/a.pdf");
        // The returned strings are parsed into Uris in order, and with the flag set to true the
        // array reaches the callback.
        new FileChooserCallback(plugin, true, v -> chosen.add((Uri[]) v)).invoke(new Result(uris, null));
        assertArrayEquals(new Uri[]{Uri.parse(uris.get(0)), Uri.parse(uris.get(1))}, chosen.get(0));
        // With false nothing reaches the callback; chosen.size() of 1 below confirms this together
        // with the failure case.
        new FileChooserCallback(plugin, false, v -> chosen.add((Uri[]) v)).invoke(new Result(uris, null));
        RuntimeException chooserFailure = new RuntimeException("chooser failed");
        new FileChooserCallback(plugin, true, v -> chosen.add((Uri[]) v)).invoke(new Result(null, chooserFailure));
        assertEquals(1, chosen.size());
        assertSame(chooserFailure, ErrorReporter.lastReported);
    }

    @Test
    public void keyEventReplyTellsWhetherTheFrameworkHandledTheKey() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        KeyEventChannel.EventResponseHandler responses = answers::add;
        // Two nested kind-2 handlers turn each reply into one boolean in answers: true only when
        // "handled" is the boolean true, while a null reply or a non-boolean value gives false.
        ChannelHandler reply = new ChannelHandler(2, new ChannelHandler(2, responses));
        reply.reply(new JSONObject("{\"handled\": true}"));
        reply.reply(null);
        reply.reply(new JSONObject("{\"handled\": \"perhaps\"}"));
        assertEquals(Arrays.asList(true, false, false), answers);
    }

    @Test
    public void viewTestMatchesListedClasses() {
        Context context = RuntimeEnvironment.getApplication();
        // Kind 0 with a class array matches a view that is an instance of any listed class: a
        // Button extends TextView and so matches, a plain View does not, and an empty array
        // matches nothing.
        ChannelHandler textViews = new ChannelHandler(0, new Class<?>[]{WebView.class, TextView.class});
        assertTrue(textViews.run(new Button(context)));
        assertFalse(textViews.run(new View(context)));
        assertFalse(new ChannelHandler(0, new Class<?>[0]).run(new Button(context)));
    }

    @Test
    public void shareAuthorityAndRecorderStart() throws Exception {
        // The context and the activity override only getPackageName, so each result shows which
        // package name it was built from.
        Context context = new ContextWrapper(null) {
            @Override public String getPackageName() { return "from.context"; }
        };
        Activity activity = new Activity() {
            @Override public String getPackageName() { return "from.activity"; }
        };
        // Kind 2 builds the share authority from the activity's package name when an activity is
        // set, and from the context's otherwise, then appends ".flutter.share_provider".
        assertEquals("from.activity.flutter.share_provider", new ServiceTask(2, new Share(context, activity)).invoke());
        assertEquals("from.context.flutter.share_provider", new ServiceTask(2, new Share(context, null)).invoke());

        Recorder recorder = new Recorder();
        AtomicBoolean recorded = new AtomicBoolean();
        recorder.thread = new Thread(() -> recorded.set(true));
        // Kind 3 starts the recorder's thread only while running is true; before that the thread
        // stays NEW.
        new ServiceTask(3, recorder).invoke();
        assertEquals(Thread.State.NEW, recorder.thread.getState());
        recorder.running = true;
        new ServiceTask(3, recorder).invoke();
        recorder.thread.join(10_000);
        assertTrue(recorded.get());
        // With no thread set, kind 3 must not throw.
        recorder.thread = null;
        new ServiceTask(3, recorder).invoke();
    }

    @Test
    public void executorsBuildAndThreadsAreNamedInOrder() throws Exception {
        // Kind 1 holds a plain Object as its lock, while kind 0 holds another AppExecutors whose
        // own lock is a plain Object.
        assertEquals(Object.class, new AppExecutors(1).lock.getClass());
        assertEquals(Object.class, ((AppExecutors) new AppExecutors(0).lock).lock.getClass());
        NamedThreadFactory factory = new NamedThreadFactory();
        AtomicBoolean ran = new AtomicBoolean();
        // The factory returns unstarted threads, with names counting up from 1 across calls on the
        // same factory.
        Thread first = factory.newThread(() -> ran.set(true));
        assertEquals("AppExecutors-1", first.getName());
        assertEquals("AppExecutors-2", factory.newThread(() -> { }).getName());
        first.start();
        first.join(10_000);
        assertTrue(ran.get());
    }

    @Test
    public void surfaceTransactionIsAppliedOnTheNextDraw() {
        AtomicReference<SurfaceControl.Transaction> applied = new AtomicReference<>();
        AttachedSurfaceControl control = new AttachedSurfaceControl() {
            @Override public SurfaceControl.Transaction buildReparentTransaction(SurfaceControl child) { return null; }
            @Override public boolean applyTransactionOnDraw(SurfaceControl.Transaction t) { applied.set(t); return true; }
        };
        SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
        // The helper passes the very same transaction to applyTransactionOnDraw, so it is applied
        // with the next frame rather than immediately.
        SurfaceTransactionHelper.applyTransaction(control, transaction);
        assertSame(transaction, applied.get());
    }
}
