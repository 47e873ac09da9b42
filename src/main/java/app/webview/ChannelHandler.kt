package app.webview

import android.util.Log
import android.view.View
import app.bible.VoiceSearchChannel
import app.pigeon.ErrorUtils
import org.json.JSONException
import org.json.JSONObject

// kind selects which callback this instance stands for; target holds what that callback works on
class ChannelHandler(
  val kind: Int,
  val target: Any
) : x0.c_2<Any?>, F0.c_2, x0.n_2 {

  /**
   * Kinds 0 and 1 handle replies to a pigeon_newInstance call; any other kind handles a key event
   * reply.
   */
  override fun B(message: Any?) {
    when (kind) {
      0 -> {
        val callback = (target as CallbackHolder).callback
        val channelName = "WebViewPoint"
        if (message is List<*>) {
          // A list of more than one entry is read as an error reply of code, message and optional
          // details.
          if (message.size > 1) {
            val error = StringTriple(message[0] as String, message[1] as String, message[2] as String?)
            ErrorUtils.wrapResult(error, channelName, callback)
          }
        } else {
          // Any reply that is not a list, null included, is reported as a channel error.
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
        // Stays false for a null or unreadable message, so the key counts as unhandled.
        var handled = false
        if (message != null) {
          try {
            handled = (message as JSONObject).getBoolean("handled")
          } catch (e: JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
          }
        }
        (wrapper.target as m0.u_2).a(handled)
      }
    }
  }

  /**
   * True if the view matches any listed class; an empty array gives false.
   */
  override fun a(view: View): Boolean {
    for (x in target as Array<Class<*>>) {
      if (x.isInstance(view)) return true
    }
    return false
  }

  override fun g(call: x0.m_2, result: f0.g_2) {
    val voiceSearchChannel = target as VoiceSearchChannel
    val session = voiceSearchChannel.session
    // Arguments that are not a map become an empty map, so every lookup falls back to its default.
    val args = (call.b as? Map<*, *>) ?: emptyMap<Any?, Any?>()
    
    try {
      when (call.a) {
        "prepare", "initialize" -> {
          session.sendState()
          result.d(session.buildState())
        }
        "start" -> voiceSearchChannel.startListening(result)
        "stop" -> session.stop(ResultCallback(4, result))
        "cancel" -> {
          voiceSearchChannel.cancelSession()
          result.d(session.buildState())
        }
        "download" -> {
          session.downloadOrStart()
          result.d(session.buildState())
        }
        "search", "page", "parallels", "theme", "reference" -> {
          // Runs on the executor; CallbackTask posts the result or the error back through the main
          // handler.
          voiceSearchChannel.executor.execute(CallbackTask(args, call, voiceSearchChannel, result, 4))
        }
        else -> result.b()
      }
    } catch(e: Exception) {
      // Catches only failures on this thread; the task posts its own failures from the executor.
      result.a("voice_search", e.message, null)
    }
  }
}
