/*
 * Declares every HTTP call as a Retrofit suspend function, built once by ApiProvider. The calls
 * cover account auth, device-side endpoints under device/{deviceId}, owner-side endpoints under
 * devices/{deviceId}, support tickets and referrals. No method adds credentials itself: each
 * protected call takes the full Authorization header value as an argument. A non-2xx reply makes
 * the suspend call throw instead of returning.
 */
package sbs.bluetech.lostguard.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DeviceApi {
    /**
     * Login and refresh both return a new TokenPair; refresh and logout send the same RefreshBody.
     */
    @POST("auth/login") suspend fun login(@Body body: LoginBody): TokenPair
    @POST("auth/refresh") suspend fun refresh(@Body body: RefreshBody): TokenPair
    /**
     * The authorization argument is sent verbatim, so any scheme prefix must already be in the
     * string.
     */
    @GET("auth/me") suspend fun me(@Header("Authorization") authorization: String): UserProfile
    @POST("auth/logout") suspend fun logout(@Body body: RefreshBody)
    /**
     * Enrollment is an owner-side call and returns the DeviceEnrollment for the new device.
     */
    @POST("devices") suspend fun enroll(@Header("Authorization") authorization: String, @Body body: DeviceCreate): DeviceEnrollment
    /**
     * Device-side paths use the singular device/ prefix; owner-side paths use devices/.
     */
    @POST("device/{deviceId}/disconnect") suspend fun disconnect(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String)
    @POST("device/{deviceId}/heartbeat") suspend fun heartbeat(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Body body: HeartbeatBody): HeartbeatResponse
    /**
     * include_initial is sent as true unless the caller passes false.
     */
    @GET("device/{deviceId}/commands") suspend fun commands(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Query("include_initial") includeInitial: Boolean = true): List<RemoteCommand>
    @POST("device/{deviceId}/commands/{commandId}/ack") suspend fun acknowledge(@Path("deviceId") deviceId: String, @Path("commandId") commandId: String, @Header("Authorization") authorization: String, @Body body: CommandAck): RemoteCommand
    @POST("device/{deviceId}/locations") suspend fun reportLocation(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Body body: LocationBody): LocationResponse
    /**
     * Telemetry is posted as one TelemetryBatchBody per call.
     */
    @POST("device/{deviceId}/telemetry") suspend fun reportTelemetry(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Body body: TelemetryBatchBody): TelemetryIngestResponse
    /**
     * The device reads its SMS recovery config here, while the owner creates SMS recovery commands
     * through the next call.
     */
    @GET("device/{deviceId}/sms-recovery-config") suspend fun smsRecoveryConfig(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String): SmsRecoveryConfig
    @POST("devices/{deviceId}/sms-recovery/commands") suspend fun createSmsRecoveryCommand(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Body body: SmsRecoveryCommandBody): SmsRecoveryCommandResponse
    /**
     * Tickets are selected by the token alone, with no device id.
     */
    @GET("tickets") suspend fun ownerTickets(@Header("Authorization") authorization: String): List<TicketResponse>
    @POST("tickets") suspend fun createTicket(@Header("Authorization") authorization: String, @Body body: TicketCreateBody): TicketResponse
    @GET("tickets/{ticketId}/messages") suspend fun ticketMessages(@Path("ticketId") ticketId: String, @Header("Authorization") authorization: String): List<TicketMessage>
    @POST("tickets/{ticketId}/messages") suspend fun createTicketMessage(@Path("ticketId") ticketId: String, @Header("Authorization") authorization: String, @Body body: TicketMessageCreateBody): TicketMessage
    @GET("devices/{deviceId}/connection-check") suspend fun connectionCheck(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String): ConnectionCheckResponse
    @GET("devices/{deviceId}/tracking-policy") suspend fun ownerTrackingPolicy(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String): TrackingPolicyResponse
    /**
     * Reading and updating the tracking policy both return the full TrackingPolicyResponse.
     */
    @PUT("devices/{deviceId}/tracking-policy") suspend fun updateTrackingPolicy(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Body body: TrackingPolicyUpdateBody): TrackingPolicyResponse
    /**
     * Without an explicit limit, at most 25 locations are requested.
     */
    @GET("devices/{deviceId}/locations") suspend fun ownerLocations(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Query("limit") limit: Int = 25): List<OwnerLocation>
    /**
     * Sends a CreateCommandBody, whose ttl_seconds defaults to 1800.
     */
    @POST("devices/{deviceId}/commands") suspend fun createCommand(@Path("deviceId") deviceId: String, @Header("Authorization") authorization: String, @Body body: CreateCommandBody): RemoteCommand
    @GET("referrals/me") suspend fun referralSummary(@Header("Authorization") authorization: String): ReferralSummary
}
