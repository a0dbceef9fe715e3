/*
 * Fetches pending remote commands for a device through the shared API client, forwarding the
 * authorization value unchanged.
 */
package sbs.bluetech.lostguard.recovery

import sbs.bluetech.lostguard.data.ApiProvider
import sbs.bluetech.lostguard.data.RemoteCommand

object AuthenticatedPollingTransport : CommandTransport {
    override suspend fun pending(deviceId: String, authorization: String): List<RemoteCommand> =
        ApiProvider.api.commands(deviceId, authorization)
}
