/*
 * Serves each request while holding one lock: a pending refusal for the path answers first, then
 * the update manifest, then the first route whose method and slash-separated segments match, with
 * every "*" segment passed on in order as an argument. Handlers read the JSON body through checked
 * getters that turn a missing or mistyped field into a 400 with a "detail" message. Owner calls
 * (Bearer access token) and device calls (Device token, which must name the path's device) are
 * told apart by the Authorization scheme. Queueing a command signals the shared condition and
 * notifies open sockets, which the long poll and the WebSocket wait on.
 */
package stubs.server

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * In-memory stand-in for the app's backend: the server that commands enrolled phones (REST under
 * /api/v1/, the command WebSocket and its long-poll fallback), the owner sign-in service and the
 * update manifest at /lostguard-app-version.json. It listens on 127.0.0.1 only, keeps everything
 * in memory and really checks, stores and computes what it is sent. What only the website sets
 * (owners, plans, tracking policies, lost mode, SMS recovery, published versions) is set through
 * the Kotlin methods below, as are refusals for tests.
 */
class LostGuardServerStub(private val accessTokenTtl: Duration = Duration.ofMinutes(15)) {
    data class Plan(val code: String, val name: String, val scope: String = "PERSONAL", val retentionDays: Int = 30, val intervalMinutes: Int = 15, val maxDevices: Int = 1)

    /** The referral counts are kept here; eligible means invites remain. */
    data class Account(
        val id: String, val email: String, val displayName: String, val plan: Plan, val referralCode: String,
        val referralSuccessful: Int = 0, val referralRemaining: Int = 5, val referralRewardDays: Int = 0,
    )

    /** weekday is 0 for Monday through 6 for Sunday; start and end are HH:mm. */
    data class WorkWindow(val weekday: Int, val start: String, val end: String)

    data class TrackingPolicy(
        val enabled: Boolean = false, val intervalMinutes: Int = 15, val timezone: String = "Asia/Tehran",
        val workWindows: List<WorkWindow> = emptyList(), val flexMinutes: Int = 0,
        val dwellEnabled: Boolean = false, val dwellThresholdMinutes: Int = 30, val dwellRadiusMeters: Int = 100,
        val consentedAt: Instant? = null,
    )

    data class SmsConfig(
        val enabled: Boolean = false, val secret: String? = null,
        val allowedSenders: List<String> = emptyList(), val safeRecipients: List<String> = emptyList(), val version: Int = 0,
    )

    /** active turns false on disconnect, which also ends the device token. */
    data class Device(
        val id: String, val ownerEmail: String, val token: String,
        val alias: String, val manufacturer: String, val model: String, val androidVersion: String, val appVersion: String,
        val active: Boolean = true, val lostMode: Boolean = false,
        val policy: TrackingPolicy = TrackingPolicy(), val sms: SmsConfig = SmsConfig(),
    )

    data class Heartbeat(val at: Instant, val batteryPercent: Int?, val networkType: String?, val permissionHealth: String, val appVersion: String)

    /** status: QUEUED, DELIVERED, RECEIVED, RUNNING, SUCCESS, FAILED, or EXPIRED when its TTL passed undelivered. */
    data class Command(
        val id: String, val deviceId: String, val type: String, val status: String, val createdAt: Instant, val expiresAt: Instant,
        val resultJson: String? = null, val failureCode: String? = null, val failureMessage: String? = null,
    )

    data class Location(
        val id: String, val idempotencyKey: String, val latitude: Double, val longitude: Double,
        val accuracyMeters: Double, val source: String, val capturedAt: Instant, val ownerConsent: Boolean,
    )

    private data class Session(val email: String, val access: String, val refresh: String, val accessExpiresAt: Instant)
    private data class Ticket(val id: String, val ownerEmail: String, val subject: String, val category: String, val deviceId: String?, val createdAt: Instant)
    private data class TicketMsg(val id: String, val ticketId: String, val senderUserId: String, val message: String, val createdAt: Instant)
    /**
     * remaining counts down as refused requests arrive; an entry with none left stays in the list
     * but no longer matches.
     */
    private data class Refusal(val pathContains: String, val code: Int, var remaining: Int)
    private data class Version(val code: Int, val name: String, val sha256: String?, val releaseNotes: String?)
    private class HttpError(val code: Int, message: String) : Exception(message)
    private class Call(val request: RecordedRequest, val args: List<String>) {
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    }
    private class Route(val method: String, val pattern: List<String>, val handle: (Call) -> MockResponse)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val moshi = Moshi.Builder().build()
    private val mapAdapter: JsonAdapter<Map<String, Any?>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java).serializeNulls()
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")

    private val accounts = mutableMapOf<String, Account>()
    private val passwordHashes = mutableMapOf<String, ByteArray>()
    private val sessions = mutableListOf<Session>()
    private val devicesById = linkedMapOf<String, Device>()
    private val heartbeatsByDevice = mutableMapOf<String, MutableList<Heartbeat>>()
    private val commandsByDevice = mutableMapOf<String, MutableList<Command>>()
    private val locationsByDevice = mutableMapOf<String, MutableList<Location>>()
    private val telemetryByDevice = mutableMapOf<String, MutableList<String>>()
    private val tickets = mutableListOf<Ticket>()
    private val ticketMessages = mutableListOf<TicketMsg>()
    private val sockets = mutableMapOf<String, MutableSet<WebSocket>>()
    private val refusals = mutableListOf<Refusal>()
    private var published: Version? = null
    private var closed = false

    /** "http://127.0.0.1:PORT"; the app's base URL is origin + "/api/v1/". */
    val origin: String get() = "http://127.0.0.1:${server.port}"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() {
        lock.withLock {
            closed = true
            sockets.values.flatten().forEach { it.close(1001, "server stopping") }
            sockets.clear()
            changed.signalAll()
        }
        server.shutdown()
    }

    // ---- What only the website sets, and read access for tests ----

    fun createOwner(email: String, password: String, planCode: String = "FREE", displayName: String = email.substringBefore('@')): Account = lock.withLock {
        val key = email.trim().lowercase()
        require(key !in accounts) { "Owner $key already exists" }
        val account = Account(UUID.randomUUID().toString(), key, displayName, defaultPlan(planCode), randomCode())
        accounts[key] = account
        passwordHashes[key] = passwordHash(account.id, password)
        account
    }

    fun setPlan(email: String, code: String, name: String = defaultPlan(code).name, scope: String = "PERSONAL", retentionDays: Int = 30, intervalMinutes: Int = 15, maxDevices: Int = 1): Account = lock.withLock {
        val account = accountOf(email)
        account.copy(plan = Plan(code, name, scope, retentionDays, intervalMinutes, maxDevices)).also { accounts[it.email] = it }
    }

    fun setTrackingPolicy(deviceId: String, enabled: Boolean, intervalMinutes: Int = 15, workWindows: List<WorkWindow> = emptyList(), timezone: String = "Asia/Tehran", flexMinutes: Int = 0): Unit = lock.withLock {
        ZoneId.of(timezone)
        workWindows.forEach { checkWindow(it) }
        updateDevice(deviceId) { it.copy(policy = it.policy.copy(enabled = enabled, intervalMinutes = intervalMinutes, workWindows = workWindows, timezone = timezone, flexMinutes = flexMinutes)) }
    }

    /** Ends the device's command streams with a normal close, as a server does when it lets a stream go. */
    fun closeStreams(deviceId: String): Unit = lock.withLock { sockets.remove(deviceId)?.forEach { it.close(1000, "stream ended") } }

    fun setLostMode(deviceId: String, on: Boolean): Unit = lock.withLock { updateDevice(deviceId) { it.copy(lostMode = on) } }

    /** Generates a fresh secret and bumps the version each time. */
    fun setSmsRecoveryConfig(deviceId: String, enabled: Boolean, allowedSenders: List<String> = emptyList(), safeRecipients: List<String> = emptyList()): SmsConfig = lock.withLock {
        val device = updateDevice(deviceId) {
            it.copy(sms = SmsConfig(enabled, randomHex(20), allowedSenders, safeRecipients, it.sms.version + 1))
        }
        device.sms
    }

    fun publishAppVersion(versionCode: Int, versionName: String, sha256: String? = null, releaseNotes: String? = null): Unit = lock.withLock {
        published = Version(versionCode, versionName, sha256, releaseNotes)
    }

    /** The next [times] requests whose path contains [pathContains] are answered with [code]. */
    fun refuse(pathContains: String, code: Int, times: Int = 1): Unit = lock.withLock { refusals += Refusal(pathContains, code, times) }

    /** Makes every access token of this owner expire now; refresh tokens stay valid. */
    fun expireAccessTokens(email: String): Unit = lock.withLock {
        val key = email.trim().lowercase()
        sessions.replaceAll { if (it.email == key) it.copy(accessExpiresAt = Instant.EPOCH) else it }
    }

    fun devices(email: String): List<Device> = lock.withLock { devicesById.values.filter { it.ownerEmail == email.trim().lowercase() } }
    fun heartbeats(deviceId: String): List<Heartbeat> = lock.withLock { heartbeatsByDevice[deviceId].orEmpty().toList() }
    fun commands(deviceId: String): List<Command> = lock.withLock { commandsByDevice[deviceId].orEmpty().toList() }
    fun locations(deviceId: String): List<Location> = lock.withLock { locationsByDevice[deviceId].orEmpty().toList() }
    fun telemetryEventIds(deviceId: String): List<String> = lock.withLock { telemetryByDevice[deviceId].orEmpty().toList() }

    // ---- HTTP ----

    private val routes = listOf(
        route("POST", "auth/login") { login(it) },
        route("POST", "auth/refresh") { refresh(it) },
        route("GET", "auth/me") { json(200, profile(owner(it))) },
        route("POST", "auth/logout") { logout(it) },
        route("POST", "devices") { enroll(it) },
        route("POST", "device/*/disconnect") { disconnect(it) },
        route("POST", "device/*/heartbeat") { heartbeat(it) },
        route("GET", "device/*/commands") { c -> json(200, deliver(device(c).id, c.query("include_initial") == "true").map { commandJson(it) }) },
        route("GET", "device/*/commands/stream") { stream(it) },
        route("GET", "device/*/commands/wait") { waitForCommand(it) },
        route("POST", "device/*/commands/*/ack") { ack(it) },
        route("POST", "device/*/locations") { reportLocation(it) },
        route("POST", "device/*/telemetry") { telemetry(it) },
        route("GET", "device/*/sms-recovery-config") { json(200, smsConfigJson(device(it).sms)) },
        route("POST", "devices/*/sms-recovery/commands") { smsCommand(it) },
        route("GET", "tickets") { c -> json(200, tickets.filter { it.ownerEmail == owner(c).email }.map { ticketJson(it) }) },
        route("POST", "tickets") { createTicket(it) },
        route("GET", "tickets/*/messages") { c -> json(200, ticketMessages.filter { it.ticketId == ticket(c).id }.map { messageJson(it) }) },
        route("POST", "tickets/*/messages") { createTicketMessage(it) },
        route("GET", "devices/*/connection-check") { connectionCheck(it) },
        route("GET", "devices/*/tracking-policy") { json(200, policyJson(ownedDevice(it))) },
        route("PUT", "devices/*/tracking-policy") { updatePolicy(it) },
        route("GET", "devices/*/locations") { ownerLocations(it) },
        route("POST", "devices/*/commands") { createCommand(it) },
        route("GET", "referrals/me") { referrals(it) },
    )

    private fun route(method: String, pattern: String, handle: (Call) -> MockResponse) = Route(method, pattern.split('/'), handle)

    private fun handle(request: RecordedRequest): MockResponse = lock.withLock {
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
        // The check uses the raw path, before routing and authentication, so a refused call
        // changes no state; overlapping entries are used up in the order refuse() added them.
        refusals.firstOrNull { it.remaining > 0 && path.contains(it.pathContains) }?.let {
            it.remaining--
            return error(it.code, "refused")
        }
        try {
            if (request.method == "GET" && path == "/lostguard-app-version.json") return manifest()
            if (!path.startsWith("/api/v1/")) throw HttpError(404, "not found")
            // A trailing slash is dropped, so "devices/" reaches the "devices" route; segment
            // counts must match exactly, so "device/X/commands" and "device/X/commands/stream"
            // never collide.
            val segments = path.removePrefix("/api/v1/").trimEnd('/').split('/')
            for (route in routes) {
                if (route.method != request.method || route.pattern.size != segments.size) continue
                if (route.pattern.indices.any { route.pattern[it] != "*" && route.pattern[it] != segments[it] }) continue
                return route.handle(Call(request, segments.filterIndexed { i, _ -> route.pattern[i] == "*" }))
            }
            throw HttpError(404, "not found")
        } catch (e: HttpError) {
            error(e.code, e.message.orEmpty())
        }
    }

    private fun json(code: Int, body: Any): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(anyAdapter.toJson(body))

    private fun error(code: Int, detail: String) = json(code, mapOf("detail" to detail))

    private fun body(call: Call): Map<String, Any?> = try {
        mapAdapter.fromJson(call.request.body.readUtf8())
    } catch (e: Exception) {
        null
    } ?: throw HttpError(400, "a JSON object body is required")

    private fun Map<String, Any?>.required(key: String): Any = this[key] ?: throw HttpError(400, "$key is required")
    private fun Map<String, Any?>.string(key: String): String =
        (required(key) as? String)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key must be a non-empty string")
    private fun Map<String, Any?>.double(key: String): Double = (required(key) as? Number)?.toDouble() ?: throw HttpError(400, "$key must be a number")
    /**
     * Moshi reads untyped JSON numbers as Double, so integers go through double() and are
     * truncated: 15.9 becomes 15.
     */
    private fun Map<String, Any?>.int(key: String): Int = double(key).toInt()
    private fun Map<String, Any?>.bool(key: String): Boolean = required(key) as? Boolean ?: throw HttpError(400, "$key must be a boolean")
    private fun Map<String, Any?>.optionalInt(key: String, default: Int): Int = if (this[key] == null) default else int(key)
    private fun Map<String, Any?>.optionalBool(key: String, default: Boolean): Boolean = if (this[key] == null) default else bool(key)

    // ---- Sign-in ----

    private fun login(call: Call): MockResponse {
        val body = body(call)
        val email = body.string("email").trim().lowercase()
        val password = body.string("password")
        val account = accounts[email]
        if (account == null || !MessageDigest.isEqual(passwordHashes[email], passwordHash(account.id, password))) {
            throw HttpError(401, "wrong email or password")
        }
        return json(200, tokenPair(issue(email)))
    }

    private fun refresh(call: Call): MockResponse {
        val token = body(call).string("refresh_token")
        // Each refresh token works once: the old session, including its access token, is removed
        // and a new pair is issued.
        val old = sessions.firstOrNull { it.refresh == token } ?: throw HttpError(401, "invalid refresh token")
        sessions.remove(old)
        return json(200, tokenPair(issue(old.email)))
    }

    private fun logout(call: Call): MockResponse {
        val token = body(call).string("refresh_token")
        if (!sessions.removeIf { it.refresh == token }) throw HttpError(401, "invalid refresh token")
        return MockResponse().setResponseCode(204)
    }

    private fun issue(email: String): Session =
        Session(email, randomToken(), randomToken(), Instant.now().plus(accessTokenTtl)).also { sessions += it }

    private fun tokenPair(session: Session) = mapOf("access_token" to session.access, "refresh_token" to session.refresh)

    private fun profile(account: Account) =
        mapOf("id" to account.id, "email" to account.email, "display_name" to account.displayName, "role" to "OWNER")

    private fun credential(call: Call, scheme: String): String =
        call.request.getHeader("Authorization")?.takeIf { it.startsWith("$scheme ") }?.removePrefix("$scheme ")?.trim()
            ?: throw HttpError(401, "missing $scheme credentials")

    private fun owner(call: Call): Account {
        val token = credential(call, "Bearer")
        val session = sessions.firstOrNull { it.access == token && it.accessExpiresAt.isAfter(Instant.now()) }
            ?: throw HttpError(401, "invalid or expired access token")
        return accounts.getValue(session.email)
    }

    /** The caller's own, still connected device named by the first path argument. */
    private fun ownedDevice(call: Call): Device {
        val account = owner(call)
        return devicesById[call.args[0]]?.takeIf { it.active && it.ownerEmail == account.email }
            ?: throw HttpError(404, "device not found")
    }

    /** The device authenticated by its device token; it must be the device in the path. */
    private fun device(call: Call): Device {
        val token = credential(call, "Device")
        val device = devicesById.values.firstOrNull { it.active && it.token == token } ?: throw HttpError(401, "invalid device token")
        if (device.id != call.args[0]) throw HttpError(404, "device not found")
        return device
    }

    // ---- Devices ----

    private fun enroll(call: Call): MockResponse {
        val account = owner(call)
        val body = body(call)
        val device = Device(
            id = UUID.randomUUID().toString(),
            ownerEmail = account.email,
            token = randomToken(),
            alias = body.string("alias"),
            manufacturer = body.string("manufacturer"),
            model = body.string("model"),
            androidVersion = body.string("android_version"),
            appVersion = body.string("app_version"),
            policy = TrackingPolicy(intervalMinutes = account.plan.intervalMinutes),
        )
        devicesById[device.id] = device
        return json(201, mapOf("id" to device.id, "device_token" to device.token))
    }

    private fun disconnect(call: Call): MockResponse {
        val device = device(call)
        // The record is kept but marked inactive, so device() and ownedDevice() reject it
        // afterwards and its token no longer authenticates.
        devicesById[device.id] = device.copy(active = false)
        sockets.remove(device.id)?.forEach { it.close(1008, "device disconnected") }
        changed.signalAll()
        return MockResponse().setResponseCode(204)
    }

    private fun heartbeat(call: Call): MockResponse {
        val device = device(call)
        val body = body(call)
        heartbeatsByDevice.getOrPut(device.id) { mutableListOf() } += Heartbeat(
            at = Instant.now(),
            batteryPercent = (body["battery_percent"] as? Number)?.toInt(),
            networkType = body["network_type"] as? String,
            permissionHealth = body.string("permission_health"),
            appVersion = body.string("app_version"),
        )
        val policy = device.policy
        val plan = accounts.getValue(device.ownerEmail).plan
        return json(200, mapOf(
            "server_time" to Instant.now().toString(),
            "lost_mode" to device.lostMode,
            "periodic_tracking_enabled" to policy.enabled,
            "tracking_active_now" to trackingActiveNow(policy, Instant.now()),
            "tracking_interval_minutes" to policy.intervalMinutes,
            "retention_days" to plan.retentionDays,
            "timezone" to policy.timezone,
            "work_windows" to policy.workWindows.map { windowJson(it) },
            "schedule_flex_minutes" to policy.flexMinutes,
            "current_plan_code" to plan.code,
            "current_plan_name" to plan.name,
            "current_plan_scope" to plan.scope,
            "current_plan_retention_days" to plan.retentionDays,
            "current_plan_interval_minutes" to plan.intervalMinutes,
            "current_plan_max_devices" to plan.maxDevices,
        ))
    }

    /** Enabled and, when work windows are set, inside one of them widened by the flex minutes. */
    private fun trackingActiveNow(policy: TrackingPolicy, instant: Instant): Boolean {
        if (!policy.enabled) return false
        if (policy.workWindows.isEmpty()) return true
        val now = instant.atZone(ZoneId.of(policy.timezone))
        val flex = policy.flexMinutes.coerceIn(0, 180).toLong()
        return policy.workWindows.any { window ->
            listOf(0L, 1L).any { daysBack ->
                val date = now.toLocalDate().minusDays(daysBack)
                // Yesterday is tried as well because a window that ends after midnight belongs to
                // the weekday it started on. Example: window weekday 0 (Monday) 22:00–06:00, now
                // Tuesday 02:00; daysBack 1 gives Monday 22:00 to Tuesday 06:00, Monday maps to (1
                // + 6) % 7 = 0, so tracking is active.
                val start = ZonedDateTime.of(date, LocalTime.parse(window.start, hhmm), now.zone)
                var end = ZonedDateTime.of(date, LocalTime.parse(window.end, hhmm), now.zone)
                // An end not after its start runs into the next day, so equal start and end mean a
                // full 24 hours.
                if (!end.isAfter(start)) end = end.plusDays(1)
                (date.dayOfWeek.value + 6) % 7 == window.weekday &&
                    !now.isBefore(start.minusMinutes(flex)) && !now.isAfter(end.plusMinutes(flex))
            }
        }
    }

    private fun checkWindow(window: WorkWindow): WorkWindow {
        val valid = window.weekday in 0..6 &&
            runCatching { LocalTime.parse(window.start, hhmm); LocalTime.parse(window.end, hhmm) }.isSuccess
        require(valid) { "invalid work window $window" }
        return window
    }

    private fun updateDevice(deviceId: String, change: (Device) -> Device): Device {
        val device = requireNotNull(devicesById[deviceId]) { "Unknown device $deviceId" }
        return change(device).also { devicesById[deviceId] = it }
    }

    private fun accountOf(email: String): Account = requireNotNull(accounts[email.trim().lowercase()]) { "Unknown owner $email" }

    // ---- Tracking policy and locations ----

    private fun policyJson(device: Device): Map<String, Any?> {
        val policy = device.policy
        return mapOf(
            "device_id" to device.id,
            "periodic_tracking_enabled" to policy.enabled,
            "interval_minutes" to policy.intervalMinutes,
            "retention_days" to accounts.getValue(device.ownerEmail).plan.retentionDays,
            "timezone" to policy.timezone,
            "work_windows" to policy.workWindows.map { windowJson(it) },
            "schedule_flex_minutes" to policy.flexMinutes,
            "dwell_detection_enabled" to policy.dwellEnabled,
            "dwell_threshold_minutes" to policy.dwellThresholdMinutes,
            "dwell_radius_meters" to policy.dwellRadiusMeters,
            "owner_consented_at" to policy.consentedAt?.toString(),
        )
    }

    private fun windowJson(window: WorkWindow) = mapOf("weekday" to window.weekday, "start" to window.start, "end" to window.end)

    private fun updatePolicy(call: Call): MockResponse {
        val device = ownedDevice(call)
        val body = body(call)
        val enabled = body.bool("periodic_tracking_enabled")
        val consent = body.bool("owner_consent")
        if (enabled && !consent) throw HttpError(400, "owner_consent is required to enable tracking")
        val interval = body.int("interval_minutes").takeIf { it > 0 } ?: throw HttpError(400, "interval_minutes must be positive")
        val timezone = body.string("timezone").also { runCatching { ZoneId.of(it) }.getOrElse { throw HttpError(400, "unknown timezone") } }
        val windows = (body["work_windows"] as? List<*>).orEmpty().map { item ->
            val map = (item as? Map<*, *>) ?: throw HttpError(400, "work_windows items must be objects")
            val window = WorkWindow((map["weekday"] as? Number)?.toInt() ?: -1, map["start"] as? String ?: "", map["end"] as? String ?: "")
            runCatching { checkWindow(window) }.getOrElse { throw HttpError(400, it.message.orEmpty()) }
        }
        val policy = device.policy.copy(
            enabled = enabled,
            intervalMinutes = interval,
            timezone = timezone,
            workWindows = windows,
            flexMinutes = body.optionalInt("schedule_flex_minutes", 0),
            dwellEnabled = body.optionalBool("dwell_detection_enabled", false),
            dwellThresholdMinutes = body.optionalInt("dwell_threshold_minutes", 30),
            dwellRadiusMeters = body.optionalInt("dwell_radius_meters", 100),
            consentedAt = if (consent) device.policy.consentedAt ?: Instant.now() else null,
        )
        return json(200, policyJson(updateDevice(device.id) { it.copy(policy = policy) }))
    }

    private fun reportLocation(call: Call): MockResponse {
        val device = device(call)
        val body = body(call)
        val key = body.string("idempotency_key")
        val stored = locationsByDevice.getOrPut(device.id) { mutableListOf() }
        // A known key answers as a duplicate before the other fields are checked, so a resend with
        // changed coordinates still returns the first record's id.
        stored.firstOrNull { it.idempotencyKey == key }?.let { return json(200, mapOf("id" to it.id, "duplicate" to true)) }
        val latitude = body.double("latitude").takeIf { it in -90.0..90.0 } ?: throw HttpError(400, "latitude out of range")
        val longitude = body.double("longitude").takeIf { it in -180.0..180.0 } ?: throw HttpError(400, "longitude out of range")
        val capturedAt = runCatching { Instant.parse(body.string("captured_at")) }.getOrElse { throw HttpError(400, "captured_at must be ISO-8601") }
        val location = Location(
            id = UUID.randomUUID().toString(),
            idempotencyKey = key,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = body.double("accuracy_meters"),
            source = body["source"] as? String ?: "FUSED",
            capturedAt = capturedAt,
            ownerConsent = body.optionalBool("owner_consent", true),
        )
        stored += location
        return json(201, mapOf("id" to location.id, "duplicate" to false))
    }

    private fun ownerLocations(call: Call): MockResponse {
        val device = ownedDevice(call)
        val limit = call.query("limit")?.toIntOrNull() ?: 0
        val newestFirst = locationsByDevice[device.id].orEmpty().sortedByDescending { it.capturedAt }
        return json(200, (if (limit > 0) newestFirst.take(limit) else newestFirst).map {
            mapOf(
                "id" to it.id,
                "captured_at" to it.capturedAt.toString(),
                "latitude" to it.latitude,
                "longitude" to it.longitude,
                "accuracy_meters" to it.accuracyMeters,
            )
        })
    }

    private fun telemetry(call: Call): MockResponse {
        val device = device(call)
        val events = body(call).required("events") as? List<*> ?: throw HttpError(400, "events must be a list")
        // Every event is checked before any is stored, so one malformed item rejects the whole
        // batch with 400; an id repeated inside one batch is accepted once and counted as a
        // duplicate after that.
        val parsed = events.map { event ->
            @Suppress("UNCHECKED_CAST")
            val map = event as? Map<String, Any?> ?: throw HttpError(400, "events items must be objects")
            listOf("event_type", "severity", "component", "app_version", "occurred_at").forEach { map.string(it) }
            map.string("event_id")
        }
        val seen = telemetryByDevice.getOrPut(device.id) { mutableListOf() }
        var accepted = 0
        parsed.forEach { id -> if (id in seen) return@forEach; seen += id; accepted++ }
        return json(200, mapOf("accepted" to accepted, "duplicates" to parsed.size - accepted))
    }

    // ---- Commands ----

    private fun createCommand(call: Call): MockResponse {
        val device = ownedDevice(call)
        val body = body(call)
        val ttl = body.optionalInt("ttl_seconds", 1800).takeIf { it > 0 } ?: throw HttpError(400, "ttl_seconds must be positive")
        return json(201, commandJson(queue(device.id, body.string("command_type").uppercase(), ttl)))
    }

    private fun connectionCheck(call: Call): MockResponse {
        val device = ownedDevice(call)
        val ping = queue(device.id, "PING", 300)
        val location = queue(device.id, "GET_LOCATION", 300)
        return json(200, mapOf("status" to "QUEUED", "ping" to commandJson(ping), "location" to commandJson(location)))
    }

    private fun queue(deviceId: String, type: String, ttlSeconds: Int): Command {
        val now = Instant.now()
        val command = Command(UUID.randomUUID().toString(), deviceId, type, "QUEUED", now, now.plusSeconds(ttlSeconds.toLong()))
        commandsByDevice.getOrPut(deviceId) { mutableListOf() } += command
        sockets[deviceId].orEmpty().forEach { it.send(CommandAvailable) }
        changed.signalAll()
        return command
    }

    /** Queued commands not yet delivered; queued ones past their TTL become EXPIRED on the way. */
    private fun undelivered(deviceId: String): List<Command> {
        val list = commandsByDevice[deviceId] ?: return emptyList()
        val now = Instant.now()
        // Expiry happens only when this runs (on delivery, long poll or socket open), so a command
        // past its TTL stays QUEUED in commands() until then.
        list.replaceAll { if (it.status == "QUEUED" && !it.expiresAt.isAfter(now)) it.copy(status = "EXPIRED") else it }
        return list.filter { it.status == "QUEUED" }
    }

    /** Queued commands become DELIVERED; with includeInitial, delivered ones not yet finished come back too. */
    private fun deliver(deviceId: String, includeInitial: Boolean): List<Command> {
        val delivered = undelivered(deviceId).map { it.copy(status = "DELIVERED") }
        delivered.forEach { command -> replaceCommand(command) }
        if (!includeInitial) return delivered
        // The commands just marked DELIVERED are part of this list, so nothing delivered by this
        // call is left out.
        return commandsByDevice[deviceId].orEmpty().filter { it.status in setOf("DELIVERED", "RECEIVED", "RUNNING") }
    }

    private fun replaceCommand(command: Command) {
        val list = commandsByDevice.getValue(command.deviceId)
        list[list.indexOfFirst { it.id == command.id }] = command
    }

    private fun ack(call: Call): MockResponse {
        val device = device(call)
        val command = commandsByDevice[device.id].orEmpty().firstOrNull { it.id == call.args[1] } ?: throw HttpError(404, "command not found")
        val body = body(call)
        val status = body.string("status")
        if (status !in AckStatuses) throw HttpError(400, "unknown status $status")
        if (command.status == status) return json(200, commandJson(command))
        // Statuses only move forward along StatusOrder, and a finished command is frozen;
        // repeating the current status is answered 200 with no change. Example: RUNNING then
        // RECEIVED gives 409, while RECEIVED then SUCCESS skips RUNNING and is accepted.
        if (command.status in setOf("SUCCESS", "FAILED", "EXPIRED") || StatusOrder.indexOf(status) < StatusOrder.indexOf(command.status)) {
            throw HttpError(409, "command is already ${command.status}")
        }
        val updated = command.copy(
            status = status,
            resultJson = if (status == "SUCCESS") body["result_json"] as? String else command.resultJson,
            failureCode = if (status == "FAILED") body["failure_code"] as? String else command.failureCode,
            failureMessage = if (status == "FAILED") body["failure_message"] as? String else command.failureMessage,
        )
        replaceCommand(updated)
        return json(200, commandJson(updated))
    }

    private fun commandJson(command: Command) = mapOf("id" to command.id, "command_type" to command.type, "status" to command.status)

    private fun stream(call: Call): MockResponse {
        val deviceId = device(call).id
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                lock.withLock {
                    sockets.getOrPut(deviceId) { mutableSetOf() } += webSocket
                    if (undelivered(deviceId).isNotEmpty()) webSocket.send(CommandAvailable)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                lock.withLock { sockets[deviceId]?.remove(webSocket) }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lock.withLock { sockets[deviceId]?.remove(webSocket) }
            }
        })
    }

    /** Long poll: answers as soon as a command is waiting, or after the (capped) timeout. */
    private fun waitForCommand(call: Call): MockResponse {
        val deviceId = device(call).id
        val seconds = (call.query("timeout")?.toLongOrNull() ?: 20L).coerceIn(0L, 30L)
        var nanos = TimeUnit.SECONDS.toNanos(seconds)
        while (!closed && nanos > 0 && devicesById[deviceId]?.active == true && undelivered(deviceId).isEmpty()) {
            // awaitNanos gives up the lock while it waits, so queue(), disconnect() and shutdown()
            // can run and wake this loop; it returns the time left, so an early wake-up waits only
            // for the remainder.
            nanos = changed.awaitNanos(nanos)
        }
        return json(200, mapOf("available" to (devicesById[deviceId]?.active == true && undelivered(deviceId).isNotEmpty())))
    }

    // ---- SMS recovery ----

    private fun smsConfigJson(config: SmsConfig) = mapOf(
        "enabled" to config.enabled,
        "secret" to config.secret.takeIf { config.enabled },
        "allowed_senders" to config.allowedSenders,
        "safe_recipients" to config.safeRecipients,
        "version" to config.version,
    )

    /** One-time text "LG1O COMMAND nonce issued expires signature", HMAC-SHA256 hex with the device's secret. */
    private fun smsCommand(call: Call): MockResponse {
        val device = ownedDevice(call)
        val body = body(call)
        val command = body.string("command").trim().uppercase()
        if (command !in SmsCommands) throw HttpError(400, "unsupported command $command")
        if ((body["format"] as? String ?: "ONE_TIME") != "ONE_TIME") throw HttpError(400, "unsupported format")
        val validFor = body.optionalInt("valid_for_seconds", 300).takeIf { it in 1..86_400 } ?: throw HttpError(400, "valid_for_seconds out of range")
        val secret = device.sms.secret?.takeIf { device.sms.enabled } ?: throw HttpError(409, "SMS recovery is not enabled")
        val nonce = randomHex(8)
        val issued = Instant.now().epochSecond
        val expires = issued + validFor
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        // The signed text separates its fields with "|" while the message uses spaces, so a
        // receiver must rebuild the "|" form before computing the lowercase hex HMAC.
        val signature = mac.doFinal("LG1O|$command|$nonce|$issued|$expires".toByteArray()).joinToString("") { "%02x".format(it) }
        return json(201, mapOf(
            "command" to command,
            "message" to "LG1O $command $nonce $issued $expires $signature",
            "nonce" to nonce,
            "issued_at" to Instant.ofEpochSecond(issued).toString(),
            "expires_at" to Instant.ofEpochSecond(expires).toString(),
            "one_time" to true,
        ))
    }

    // ---- Tickets, referrals, update manifest ----

    private fun ticket(call: Call): Ticket {
        val account = owner(call)
        return tickets.firstOrNull { it.id == call.args[0] && it.ownerEmail == account.email } ?: throw HttpError(404, "ticket not found")
    }

    private fun createTicket(call: Call): MockResponse {
        val account = owner(call)
        val body = body(call)
        val deviceId = body["device_id"] as? String
        if (deviceId != null && devicesById[deviceId]?.ownerEmail != account.email) throw HttpError(404, "device not found")
        val ticket = Ticket(UUID.randomUUID().toString(), account.email, body.string("subject"), body.string("category"), deviceId, Instant.now())
        val message = body.string("message")
        tickets += ticket
        ticketMessages += TicketMsg(UUID.randomUUID().toString(), ticket.id, account.id, message, ticket.createdAt)
        return json(201, ticketJson(ticket))
    }

    private fun createTicketMessage(call: Call): MockResponse {
        val ticket = ticket(call)
        val message = TicketMsg(UUID.randomUUID().toString(), ticket.id, accounts.getValue(ticket.ownerEmail).id, body(call).string("message"), Instant.now())
        ticketMessages += message
        return json(201, messageJson(message))
    }

    private fun ticketJson(ticket: Ticket) = mapOf(
        "id" to ticket.id, "subject" to ticket.subject, "category" to ticket.category,
        "priority" to "NORMAL", "status" to "OPEN", "created_at" to ticket.createdAt.toString(),
    )

    private fun messageJson(message: TicketMsg) = mapOf(
        "id" to message.id, "ticket_id" to message.ticketId, "sender_user_id" to message.senderUserId,
        "message" to message.message, "is_internal" to false, "created_at" to message.createdAt.toString(),
    )

    private fun referrals(call: Call): MockResponse {
        val account = owner(call)
        val link = "$origin/invite/${account.referralCode}"
        return json(200, mapOf(
            "eligible" to (account.referralRemaining > 0),
            "code" to account.referralCode,
            "invite_link" to link,
            "invite_text" to "Protect your phone with me: $link",
            "successful_count" to account.referralSuccessful,
            "remaining" to account.referralRemaining,
            "reward_days_total" to account.referralRewardDays,
        ))
    }

    private fun manifest(): MockResponse {
        val version = published ?: throw HttpError(404, "no version published")
        val manifest = mutableMapOf<String, Any>(
            "versionCode" to version.code,
            "versionName" to version.name,
            "apkUrl" to "https://127.0.0.1/lostguard-${version.name}.apk",
        )
        version.sha256?.let { manifest["sha256"] = it }
        version.releaseNotes?.let { manifest["releaseNotes"] = it }
        return json(200, manifest)
    }

    // ---- Helpers ----

    private fun defaultPlan(code: String) = Plan(code, code.lowercase().replaceFirstChar { it.uppercase() })

    private fun passwordHash(salt: String, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray())

    private fun randomToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    private fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun randomCode(): String = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

    private companion object {
        const val CommandAvailable = """{"type":"COMMAND_AVAILABLE"}"""
        val StatusOrder = listOf("QUEUED", "DELIVERED", "RECEIVED", "RUNNING", "SUCCESS", "FAILED")
        // Devices may report only RECEIVED, RUNNING, SUCCESS or FAILED; QUEUED and DELIVERED are
        // set by the server itself.
        val AckStatuses = StatusOrder.drop(2)
        val SmsCommands = setOf("PING", "STATUS", "LOCATE", "RING", "LOST_ON", "LOST_OFF")
    }
}
