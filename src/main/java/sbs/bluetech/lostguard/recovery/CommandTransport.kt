/*
 * Suspending source of a device's pending remote commands.
 */
package sbs.bluetech.lostguard.recovery

import sbs.bluetech.lostguard.data.RemoteCommand

interface CommandTransport {
  suspend fun pending(deviceId: String, authorization: String): List<RemoteCommand>
}
