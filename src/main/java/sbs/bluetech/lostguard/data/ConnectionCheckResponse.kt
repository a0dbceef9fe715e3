/*
 * Connection-check reply: a status plus optional ping and location commands.
 */
package sbs.bluetech.lostguard.data

data class ConnectionCheckResponse(val status: String, val ping: RemoteCommand? = null, val location: RemoteCommand? = null)
