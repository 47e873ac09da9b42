/*
 * Implements three Flutter callback interfaces in one class, with kind and target choosing the
 * behaviour. As a message reply, kinds 0 and 1 turn the pigeon response to a newInstance call into
 * a Result for the stored callback. Any other kind reads the handled flag of a key event reply and
 * passes it to the response handler held by a wrapped ChannelHandler. As a view visitor it matches
 * a view against an array of classes. As a method call handler it serves the voice search channel
 * and sends query methods to a background executor.
 */
package app.webview

import android.util.Log
import android.view.View
import app.bible.VoiceSearchChannel
import app.pigeon.ErrorUtils
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils
import org.json.JSONException
import org.json.JSONObject

// kind selects which callback this instance stands for; target holds what that callback works on
class ChannelHandler(
  val kind: Int,
  val target: Any
) : BasicMessageChannel.Reply<Any?>, ViewUtils.ViewVisitor, MethodChannel.MethodCallHandler {

  override fun reply(message: Any?) {
    when (kind) {
      0 -> {
        val callback = (target as CallbackHolder).callback
        val channelName = "WebViewPoint"
        // A list with more than one element is an error triple of code, message and details, and a
        // shorter list means success. A non-list reply means no answer came back on the channel.
        if (message is List<*>) {
          if (message.size > 1) {
            val error = StringTriple(message[0] as String, message[1] as String, message[2] as String?)
            ErrorUtils.wrapResult(error, channelName, callback)
          } else {
            callback.invoke(Result(Unit, null))
          }
        } else {
          ErrorUtils.connectionError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
            "",
            channelName,
            callback
          )
        }
      }
      1 -> {
        val callback = (target as CallbackHolder).callback
        val channelName = "X509Certificate"
        if (message is List<*>) {
          if (message.size > 1) {
            val error = StringTriple(message[0] as String, message[1] as String, message[2] as String?)
            ErrorUtils.wrapResult(error, channelName, callback)
          } else {
            callback.invoke(Result(Unit, null))
          }
        } else {
          ErrorUtils.connectionError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
            "",
            channelName,
            callback
          )
        }
      }
      else -> {
        val wrapper = target as ChannelHandler
        // Starts as false, so a null reply or JSON without a readable handled flag reports the key
        // event as unhandled.
        var handled = false
        if (message != null) {
          try {
            handled = (message as JSONObject).getBoolean("handled")
          } catch (e: JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
          }
        }
        (wrapper.target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
      }
    }
  }

  override fun run(view: View): Boolean {
    // Returns true on the first class the view is an instance of, subclasses included; an empty
    // array gives false.
    for (viewClass in target as Array<Class<*>>) {
      if (viewClass.isInstance(view)) return true
    }
    return false
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val voiceSearchChannel = target as VoiceSearchChannel
    val session = voiceSearchChannel.session
    // Null or non-map arguments become an empty map, so the search tasks can read keys without a
    // null check.
    val args = (call.arguments as? Map<*, *>) ?: emptyMap<Any?, Any?>()
    
    try {
      when (call.method) {
        "prepare", "initialize" -> {
          session.checkAvailability()
          result.success(session.buildState())
        }
        "start" -> voiceSearchChannel.startListening(result)
        "stop" -> session.stopRecording(ResultCallback(4, result))
        "cancel" -> {
          voiceSearchChannel.cancelSession()
          result.success(session.buildState())
        }
        "download" -> {
          session.requestModelDownload()
          result.success(session.buildState())
        }
        "search", "page", "parallels", "theme", "reference" -> {
          // Query methods run on the executor to keep database work off the main thread. The task
          // answers result itself, so nothing is returned here.
          voiceSearchChannel.executor.execute(CallbackTask(args, call, voiceSearchChannel, result, 4))
        }
        else -> result.notImplemented()
      }
    } catch(e: Exception) {
      // Only exceptions thrown synchronously in this method reach this catch; errors inside the
      // executor task are handled by CallbackTask.
      result.error("voice_search", e.message, null)
    }
  }
}
