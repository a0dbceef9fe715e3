/*
 * Routes each wake source: periodic polls to heartbeatNow, while FCM hints and stream signals go
 * to commandPollNow.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context

object CommandWakeScheduler {
  fun request(context: Context, source: CommandWakeSource) {
    when (source) {
      CommandWakeSource.PERIODIC_POLL -> heartbeatNow(context)
      CommandWakeSource.FCM_HINT,
      CommandWakeSource.STREAM -> commandPollNow(context)
    }
  }
}
