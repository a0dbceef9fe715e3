/*
 * Keeps a foreground channel that signals when a device command is waiting: first a WebSocket,
 * then, after that socket fails or is closed by the server, an HTTPS long-poll loop. start opens
 * the socket for one device's credentials. The listener's failure and closing callbacks clear the
 * socket and launch the poll loop while credentials are still set. stop clears the credentials,
 * cancels the poll job and its call, and closes the socket. Both paths only ask
 * CommandWakeScheduler for a STREAM wake, and every state change goes to onStateChanged as a
 * connected flag plus a message.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import sbs.bluetech.lostguard.BuildConfig
import sbs.bluetech.lostguard.data.DeviceCredentials

class CommandStreamClient(
  private val context: Context,
  private val onStateChanged: (Boolean, String) -> Unit = { _, _ -> },
) {
  private val client = OkHttpClient.Builder()
    .pingInterval(45, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()
  // The 28 s read timeout is longer than the server-side wait of timeout=20, so a held request
  // normally returns before the client gives up.
  private val pollClient = client.newBuilder()
    .readTimeout(28, TimeUnit.SECONDS)
    .build()
  // The SupervisorJob lets the scope launch new poll loops after an earlier one failed or was
  // cancelled.
  private val pollScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  @Volatile private var socket: WebSocket? = null
  private var deviceId: String? = null
  private var activeCredentials: DeviceCredentials? = null
  private var pollJob: Job? = null

  // Volatile so stop() can cancel the blocking call that the poll coroutine runs on an IO thread.
  @Volatile private var pollCall: Call? = null

  private val listener = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      Log.i("LostGuardCommandStream", "Foreground command stream connected")
      onStateChanged(true, "کانال فرمان آماده است")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      // Spaces are stripped so both compact and spaced JSON match; any other message is ignored.
      if (text.replace(" ", "").contains("\"type\":\"COMMAND_AVAILABLE\"")) {
        CommandWakeScheduler.request(context, CommandWakeSource.STREAM)
        onStateChanged(true, "فرمان جدید دریافت شد؛ در حال بررسی امن")
      }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      synchronized(this@CommandStreamClient) {
        // Callbacks from a socket that start has replaced, or that stop has cleared, return here,
        // so an old socket cannot start polling.
        if (webSocket !== socket) return
        socket = null
      }
      Log.w("LostGuardCommandStream", "Foreground stream unavailable", t)
      onStateChanged(false, "WSS unavailable; switching to HTTPS fallback")
      // activeCredentials is null after stop(), so no fallback starts once the client is stopped.
      activeCredentials?.let(::startLongPoll)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      synchronized(this@CommandStreamClient) {
        if (webSocket !== socket) return
        socket = null
      }
      onStateChanged(false, "کانال فرمان بسته شد")
      activeCredentials?.let(::startLongPoll)
    }
  }

  fun start(credentials: DeviceCredentials) {
    // Calling again for the same device while a socket exists does nothing; any other call first
    // resets all state through stop().
    if (deviceId == credentials.id && socket != null) return
    stop()
    deviceId = credentials.id
    activeCredentials = credentials
    val request = Request.Builder()
      .url("${websocketBase()}/device/${credentials.id}/commands/stream")
      .header("Authorization", "Device ${credentials.token}")
      .build()
    onStateChanged(false, "در حال اتصال به کانال فرمان")
    synchronized(this) { socket = client.newWebSocket(request, listener) }
  }

  fun stop() {
    activeCredentials = null
    deviceId = null
    pollJob?.cancel()
    pollJob = null
    pollCall?.cancel()
    pollCall = null
    socket?.close(1000, "screen closed")
    socket = null
    onStateChanged(false, "کانال فرمان در حالت پس‌زمینه نیست")
  }

  private fun websocketBase(): String = BuildConfig.API_BASE_URL.trimEnd('/')
    .replace(Regex("^https://"), "wss://")
    .replace(Regex("^http://"), "ws://")

  private fun httpBase(): String = BuildConfig.API_BASE_URL.trimEnd('/')

  // HTTPS long-poll fallback used while the WebSocket stream is unavailable.
  private fun startLongPoll(credentials: DeviceCredentials) {
    // Only one poll loop runs at a time, so a second socket failure during polling adds nothing.
    if (pollJob?.isActive == true) return
    pollJob = pollScope.launch {
      onStateChanged(false, "HTTPS command fallback is active")
      // The loop ends when the job is cancelled or the active credentials belong to another device
      // or are cleared.
      while (isActive && activeCredentials?.id == credentials.id) {
        var foundCommand = false
        var currentCall: Call? = null
        try {
          val request = Request.Builder()
            .url("${httpBase()}/device/${credentials.id}/commands/wait?timeout=20")
            .header("Authorization", "Device ${credentials.token}")
            .header("Cache-Control", "no-cache")
            .build()
          val call = pollClient.newCall(request)
          currentCall = call
          pollCall = call
          // Checked after pollCall is published, so a stop() in between throws here rather than
          // starting a blocking execute.
          ensureActive()
          call.execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.isSuccessful) {
              onStateChanged(true, "HTTPS command channel is ready")
              foundCommand = body.replace(" ", "").contains("\"available\":true")
              if (foundCommand) {
                CommandWakeScheduler.request(context, CommandWakeSource.STREAM)
                onStateChanged(true, "New command received; checking securely")
              }
            } else {
              Log.w("LostGuardCommandStream", "HTTPS long poll HTTP ${response.code}")
              onStateChanged(
                false,
                if (response.code == 401 || response.code == 403) {
                  "Device session expired; reconnect this phone"
                } else {
                  "HTTPS command channel is temporarily unavailable"
                },
              )
              // On an HTTP error such as 401, the next request is sent after about 3 s, so an
              // expired session retries at that pace.
              delay(3_000)
            }
          }
        } catch (error: CancellationException) {
          // Rethrown so cancellation ends the loop instead of being logged and retried.
          throw error
        } catch (error: Exception) {
          Log.w("LostGuardCommandStream", "HTTPS long poll failed", error)
          onStateChanged(false, "Command channel will retry automatically")
          delay(3_000)
        } finally {
          // Cleared only if it is still this iteration's call.
          if (pollCall === currentCall) pollCall = null
        }
        // After a hit the loop pauses 3 s before sending the next wait request.
        if (foundCommand) delay(3_000)
      }
    }
  }
}
