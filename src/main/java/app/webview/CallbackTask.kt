/*
 * Packs one deferred piece of work into a Runnable whose four untyped slots are cast according to
 * kind. Kinds 0 to 3 first check that the ProxyWebViewClient is still registered in the pigeon
 * instance manager. If it is, they send it, the WebView and two event arguments to Dart over a
 * BasicMessageChannel built for that call from the registrar's messenger and codec; if not,
 * ErrorUtils.throwStatic is called instead. Any other kind takes an argument map, a MethodCall, a
 * VoiceSearchChannel and a MethodChannel.Result. It runs the search on the thread executing the
 * task and posts the outcome through the channel's main handler. ChannelHandler builds these
 * search tasks with kind 4 and hands them to the channel's executor.
 */
package app.webview

import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.bible.VoiceSearchChannel
import app.pigeon.ErrorUtils
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

// kinds 0-3 forward WebViewClient events to Dart; any other kind runs a voice search query off the main thread
class CallbackTask(val first:Any?, val second:Any?, val third:Any?, val fourth:Any?, val kind:Int) :
  Runnable {
    /**
     * The casts follow the slot order each branch expects, so a task whose kind does not match
     * what was put in its slots fails with ClassCastException when it runs.
     */
    override fun run() {
      when (kind) {
        0 -> {
          val api = first as ProxyWebViewClient
          val webView = second as WebView
          val dontResend = third as Message
          val resend = fourth as Message
          val reply = EmptyCallback(2)
          val pigeonRegistrar = api.proxyApi.pigeonRegistrar
          val pigeonVar_instanceArg = api
          // The guard keeps Dart from receiving a client reference the instance manager cannot
          // resolve; kinds 1 to 3 repeat the same check.
          if (!pigeonRegistrar.instanceManager.containsInstance(pigeonVar_instanceArg)) {
            ErrorUtils.throwStatic(
              "missing-instance-error",
              "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
              ""
            )
          } else {
            val channelName =
              "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission"
            // The channel name and the registrar's codec must match what the Dart side listens on;
            // no task queue is passed.
            val channel = BasicMessageChannel<Any?>(
              pigeonRegistrar.messenger,
              channelName,
              pigeonRegistrar.codec,
              null
            )
            // The list order, client first, is the argument order the Dart handler reads; the
            // reply goes to PigeonReplyHandler wrapping EmptyCallback(2).
            channel.send(listOf<Any?>(pigeonVar_instanceArg, webView, dontResend, resend), PigeonReplyHandler(1, reply))
          }
        }
        1 -> {
          val api = first as ProxyWebViewClient
          val webView = second as WebView
          val handler = third as SslErrorHandler
          val error = fourth as SslError
          val reply = EmptyCallback(2)
          val pigeonRegistrar = api.proxyApi.pigeonRegistrar
          val pigeonVar_instanceArg = api
          if (!pigeonRegistrar.instanceManager.containsInstance(pigeonVar_instanceArg)) {
            ErrorUtils.throwStatic(
              "missing-instance-error",
              "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
              ""
            )
          } else {
            val channelName =
              "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError"
            val channel = BasicMessageChannel<Any?>(
              pigeonRegistrar.messenger,
              channelName,
              pigeonRegistrar.codec,
              null
            )
            // Same send as kind 0, but the reply goes through PigeonReplyHandler with kind 2
            // instead of kind 1.
            channel.send(listOf<Any?>(pigeonVar_instanceArg, webView, handler, error), PigeonReplyHandler(2, reply))
          }
        }
        2 -> {
          val api = first as ProxyWebViewClient
          val webView = second as WebView
          val request = third as WebResourceRequest
          val error = fourth as WebResourceError
          val reply = EmptyCallback(2)
          val pigeonRegistrar = api.proxyApi.pigeonRegistrar
          val pigeonVar_instanceArg = api
          if (!pigeonRegistrar.instanceManager.containsInstance(pigeonVar_instanceArg)) {
            ErrorUtils.throwStatic(
              "missing-instance-error",
              "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
              ""
            )
          } else {
            val channelName =
              "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError"
            val channel = BasicMessageChannel<Any?>(
              pigeonRegistrar.messenger,
              channelName,
              pigeonRegistrar.codec,
              null
            )
            // Kinds 2 and 3 reply through ErrorReplyHandler instead, with kinds 28 and 21, around
            // the same EmptyCallback(2).
            channel.send(listOf<Any?>(pigeonVar_instanceArg, webView, request, error),ErrorReplyHandler(28,reply))
          }
        }
        3 -> {
          val api = first as ProxyWebViewClient
          val webView = second as WebView
          val request = third as WebResourceRequest
          val errorResponse = fourth as WebResourceResponse
          val reply = EmptyCallback(2)
          val pigeonRegistrar = api.proxyApi.pigeonRegistrar
          val pigeonVar_instanceArg = api
          if (!pigeonRegistrar.instanceManager.containsInstance(pigeonVar_instanceArg)) {
            ErrorUtils.throwStatic(
              "missing-instance-error",
              "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
              ""
            )
          } else {
            val channelName =
              "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError"
            val channel = BasicMessageChannel<Any?>(
              pigeonRegistrar.messenger,
              channelName,
              pigeonRegistrar.codec,
              null
            )
            channel.send(listOf<Any?>(pigeonVar_instanceArg, webView, request, errorResponse),ErrorReplyHandler(21,reply))
          }
        }
        else ->{
          val args = first as Map<*,*>
          val call = second as MethodCall
          val voiceSearchChannel = third as VoiceSearchChannel
          val mainHandler = voiceSearchChannel.mainHandler
          val bibleSearch = voiceSearchChannel.bibleSearch
          val result = fourth as MethodChannel.Result
          try {
            // A missing or non-string testament falls back to "all"; the search, parallels and
            // theme paths use it, but reference does not.
            val testament = (args["testament"] as? String) ?: "all"
            var output: Any? = null
            var id = ""
            var done = false
            // Page and parallels cast their arguments with no fallback, so a missing id for
            // parallels throws, and the catch below posts that error.
            when (call.method) {
              "reference" -> {
                val book = (args["book"] as? String) ?: ""
                // Numbers can arrive as Int or Long, so they are read as Number and narrowed; a
                // missing value becomes 0, which fails the check below.
                val chapter = (args["chapter"] as? Number)?.toInt() ?: 0
                val verse = (args["verse"] as? Number)?.toInt() ?: 0
                // Example: book "gen", chapter 3, verse 0 skips the query and leaves output null,
                // yet done is still set, so the theme lookup is not run.
                if (!book.isBlank() && chapter >= 1 && verse >= 1) {
                  val hit = Ref.ObjectRef<Any?>()
                  bibleSearch.query("SELECT id FROM canonical_passages WHERE book_key=? AND chapter=? AND verse=? LIMIT 1", listOf<Any?>(book, chapter, verse), ResultCallback(3, hit))
                  // hit is read as soon as query returns, so the row must already be delivered
                  // by then; no row leaves null.
                  output = hit.element as Int?
                }
                done = true
              }
              "search" -> { output = bibleSearch.search((args["query"] as? String) ?: id, testament); done = true }
              "page" -> { output = bibleSearch.loadVerses(VoiceSearchChannel.toIntList(args["ids"]), VoiceSearchChannel.toIntList(args["preferred"]).toSet()); done = true }
              "parallels" -> { output = bibleSearch.parallelsOf(testament, (args["id"] as Number).toInt()); done = true }
            }
            // "theme", and any other or missing method, looks up passages by theme id
            if (!done) {
              // Here id must be a String; a missing or numeric id throws, and the catch turns that
              // into an error result.
              id = args["id"] as String
              // Example: theme ids {1,2,3}, available passages {2,3} and a testament range {3,4}
              // leave {3} for sortPassages.
              val ids = bibleSearch.queryIds("SELECT canonical_id FROM voice_theme_matches WHERE theme_id=?", listOf(id))
              // Ids without text and the ids outside the testament are removed before passages
              // are built.
              output = bibleSearch.sortPassages(ids.intersect(bibleSearch.availablePassages.value as Set<*>).intersect(bibleSearch.rangePassages(testament)))
            }
            // The result is posted to mainHandler because a Flutter MethodChannel.Result is
            // answered on the platform main thread; ResultPoster kinds 4 and 5 carry the value or
            // the exception.
            mainHandler.post(ResultPoster(4,result,output))
          } catch (error: Exception) {
            mainHandler.post(ResultPoster(5,result,error))
          }
        }
      }
    }
}
