/*
 * Holds the device's enrollment record and the owner's tokens in SecureDeviceStore and makes every
 * server call through ApiProvider.api. login must run before connectDevice, and enroll chains the
 * two. Owner-side calls read the stored credentials and send a Bearer access token through
 * ownerRequest. On an HTTP 401 that helper refreshes the tokens once, saves them and retries.
 * Heartbeat and disconnect authenticate with the device token under the Device scheme instead.
 * Most failures come back as null, an empty list or false rather than an exception.
 */
package sbs.bluetech.lostguard.data

import android.content.Context
import android.os.Build
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException
import sbs.bluetech.lostguard.BuildConfig
import sbs.bluetech.lostguard.recovery.PeriodicTrackingConsent
import sbs.bluetech.lostguard.recovery.TrackingPolicySnapshot
import sbs.bluetech.lostguard.recovery.heartbeatBody
import sbs.bluetech.lostguard.recovery.recordHeartbeatSuccess

class LostGuardRepository(private val context: Context) {
    private val store = SecureDeviceStore(context)
    private val api = ApiProvider.api

    fun credentials(): DeviceCredentials? = store.read()

    suspend fun login(email: String, password: String): OwnerSession {
        val tokens = api.login(LoginBody(email.trim(), password))
        val user = api.me("Bearer ${tokens.accessToken}")
        // Only an existing device record gets the new tokens; with no record, they live only in
        // the returned OwnerSession until connectDevice saves them.
        store.read()?.let { existing -> store.save(existing.copy(ownerAccessToken = tokens.accessToken, ownerRefreshToken = tokens.refreshToken)) }
        return OwnerSession(tokens.accessToken, tokens.refreshToken, user)
    }

    suspend fun connectDevice(session: OwnerSession, alias: String): DeviceCredentials {
        val device = api.enroll(
            "Bearer ${session.accessToken}",
            DeviceCreate(
                alias = alias.trim(),
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidVersion = Build.VERSION.RELEASE,
                appVersion = BuildConfig.VERSION_NAME,
            )
        )
        // The saved record joins the enrolled device's id and token with the session tokens and
        // replaces whatever record was stored before.
        return DeviceCredentials(
            id = device.id,
            token = device.deviceToken,
            ownerAccessToken = session.accessToken,
            ownerRefreshToken = session.refreshToken,
        ).also { store.save(it) }
    }

    suspend fun enroll(email: String, password: String, alias: String): DeviceCredentials {
        val session = login(email, password)
        return connectDevice(session, alias)
    }

    suspend fun profile(): UserProfile? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token -> api.me("Bearer $token") }
    }

    /** true = valid session, false = rejected session (refresh 400/401/403 or retry 401), null = temporary access error. */
    suspend fun ownerSessionValid(): Boolean? {
        // A missing record or access token counts as a rejected session (false), not a temporary
        // error.
        val creds = store.read() ?: return false
        val access = creds.ownerAccessToken ?: return false

        val result = runCatching { api.me("Bearer $access") }
        if (result.isSuccess) return true
        val code = (result.exceptionOrNull() as? HttpException)?.code()
        // Any failure other than 401 gives null, including network errors, where the code is null
        // because the exception is not an HttpException.
        if (code != 401) return null

        val refresh = creds.ownerRefreshToken ?: return false
        // Unlike refreshOwnerSession, this path tells a rejected refresh token apart from a
        // transient failure so the caller can choose between logging out and retrying later.
        val refreshed = runCatching { api.refresh(RefreshBody(refresh)) }.getOrElse { error ->
            return when ((error as? HttpException)?.code()) {
                400, 401, 403 -> false
                else -> null
            }
        }
        val updated = creds.copy(
            ownerAccessToken = refreshed.accessToken,
            ownerRefreshToken = refreshed.refreshToken,
        )
        // The rotated tokens are saved before the retry, so they persist even if the retry fails.
        store.save(updated)
        val retryAccess = updated.ownerAccessToken ?: return false
        val retried = runCatching { api.me("Bearer $retryAccess") }
        // Only a second 401 means rejection; any other retry failure is treated as temporary.
        retried.exceptionOrNull()?.let { error ->
            return if ((error as? HttpException)?.code() == 401) false else null
        }
        return true
    }

    suspend fun connectionCheck(): ConnectionCheckResponse? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token -> api.connectionCheck(creds.id, "Bearer $token") }
    }

    /** Sends a heartbeat now; on success, syncs the tracking policy and consent with the server. */
    suspend fun sendHeartbeatNow(): HeartbeatResponse? {
        val creds = store.read() ?: return null
        return runCatching {
            val response = api.heartbeat(
                creds.id,
                "Device ${creds.token}",
                heartbeatBody(context),
            )
            // These steps run only after the server accepts the heartbeat, and in this order. If
            // any of them throws, runCatching makes the whole result null even though the
            // heartbeat was delivered.
            TrackingPolicySnapshot.save(context, response)
            PeriodicTrackingConsent.syncFromServer(
                context,
                response.periodicTrackingEnabled,
            )
            recordHeartbeatSuccess(context)
            response
        }.getOrNull()
    }

    suspend fun createCommand(commandType: String): Boolean {
        val creds = store.read() ?: return false
        // Returns true only when ownerRequest yields a non-null value, so a failed refresh, a
        // failed retry or a null response all report false.
        return ownerRequest(creds) { token ->
            api.createCommand(creds.id, "Bearer $token", CreateCommandBody(commandType))
        } != null
    }

    /**
     * The limit is passed to the server unchanged, including the default 0.
     */
    suspend fun locations(limit: Int = 0): List<OwnerLocation> {
        val creds = store.read() ?: return emptyList()
        return ownerRequest(creds) { token ->
            api.ownerLocations(creds.id, "Bearer $token", limit)
        } ?: emptyList()
    }

    suspend fun referralSummary(): ReferralSummary? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token -> api.referralSummary("Bearer $token") }
    }

    suspend fun trackingPolicy(): TrackingPolicyResponse? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token ->
            api.ownerTrackingPolicy(creds.id, "Bearer $token")
        }
    }

    suspend fun updateTrackingPolicy(body: TrackingPolicyUpdateBody): TrackingPolicyResponse? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token ->
            api.updateTrackingPolicy(creds.id, "Bearer $token", body)
        }
    }

    suspend fun createSmsRecoveryCommand(
        command: String,
        validForSeconds: Int? = 300,
    ): SmsRecoveryCommandResponse? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token ->
            api.createSmsRecoveryCommand(
                creds.id,
                "Bearer $token",
                SmsRecoveryCommandBody(command = command, validForSeconds = validForSeconds),
            )
        }
    }

    suspend fun tickets(): List<TicketResponse> {
        val creds = store.read() ?: return emptyList()
        return ownerRequest(creds) { token -> api.ownerTickets("Bearer $token") } ?: emptyList()
    }

    suspend fun createTicket(subject: String, category: String, message: String): TicketResponse? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token ->
            api.createTicket("Bearer $token", TicketCreateBody(subject.trim(), category, message.trim(), creds.id))
        }
    }

    suspend fun ticketMessages(ticketId: String): List<TicketMessage> {
        val creds = store.read() ?: return emptyList()
        return ownerRequest(creds) { token -> api.ticketMessages(ticketId, "Bearer $token") } ?: emptyList()
    }

    suspend fun createTicketMessage(ticketId: String, message: String): TicketMessage? {
        val creds = store.read() ?: return null
        return ownerRequest(creds) { token ->
            api.createTicketMessage(ticketId, "Bearer $token", TicketMessageCreateBody(message.trim()))
        }
    }

    /**
     * Takes the access token from the given credentials rather than re-reading the store. For
     * example, an expired token gets a 401, refreshOwnerSession saves new tokens, and the block
     * runs once more with them. A second failure of any kind returns null with no further refresh.
     * Any first failure other than 401 returns null without a refresh.
     */
    private suspend fun <T> ownerRequest(
        creds: DeviceCredentials,
        block: suspend (String) -> T,
    ): T? {
        val access = creds.ownerAccessToken ?: return null
        val first = runCatching { block(access) }
        // getOrNull here also returns null when the block itself produced null, which callers
        // cannot tell apart from a failure.
        if (first.isSuccess) return first.getOrNull()
        val code = (first.exceptionOrNull() as? HttpException)?.code()
        if (code != 401) return null

        val refreshed = refreshOwnerSession(creds) ?: return null
        val retryAccess = refreshed.ownerAccessToken ?: return null
        return runCatching { block(retryAccess) }.getOrNull()
    }

    /**
     * Any refresh failure, whether rejected or transient, gives null and leaves the stored tokens
     * unchanged.
     */
    private suspend fun refreshOwnerSession(creds: DeviceCredentials): DeviceCredentials? {
        val refresh = creds.ownerRefreshToken ?: return null
        val tokens = runCatching { api.refresh(RefreshBody(refresh)) }.getOrNull() ?: return null
        return creds.copy(
            ownerAccessToken = tokens.accessToken,
            ownerRefreshToken = tokens.refreshToken,
        ).also { store.save(it) }
    }

    /** Clears only the owner session tokens; the device record is kept. */
    fun clearOwnerSession() {
        val creds = store.read() ?: return
        // The device id and device token are kept, so heartbeat and disconnect still work after
        // this.
        store.save(creds.copy(ownerAccessToken = null, ownerRefreshToken = null))
    }

    /** Disconnects this device from the server; on success, deletes the local record. */
    suspend fun disconnect(): Boolean {
        // With no stored record, the device counts as already disconnected.
        val creds = store.read() ?: return true
        return runCatching {
            api.disconnect(creds.id, "Device ${creds.token}")
            // The local record is cleared only after the server call succeeds; if it fails, the
            // credentials stay so the disconnect can be tried again.
            store.clear()
            true
        }.getOrElse { false }
    }

    suspend fun logout(): Boolean {
        val creds = store.read() ?: return true
        val refresh = creds.ownerRefreshToken
        // The local tokens are cleared before the network call, so the local logout holds even if
        // the server cannot be reached.
        clearOwnerSession()
        if (!refresh.isNullOrBlank()) {
            // The server logout is abandoned after 2000 ms, and its result is ignored, so logout
            // returns true whenever the device is logged out locally.
            withTimeoutOrNull(2_000) { runCatching { api.logout(RefreshBody(refresh)) } }
        }
        return true
    }
}
