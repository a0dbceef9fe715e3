/*
 * Brings up an internet-capable network for the SMS recovery path and reports whether one was
 * obtained. request returns true at once when the active network already declares internet
 * capability. Otherwise, below Android 10, it tries to switch Wi-Fi on, then asks the system for a
 * Wi-Fi or cellular network and waits up to timeoutMs. awaitInternet turns the callback-based
 * NetworkCallback into a suspending call, and it unregisters the callback when a result arrives,
 * when the request fails or when it is cancelled. Each stage is recorded through
 * TelemetryReporter.
 */
package sbs.bluetech.lostguard.recovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import sbs.bluetech.lostguard.data.TelemetryReporter

object EmergencyNetworkRecovery {
    /**
     * Returns false without any telemetry when no ConnectivityManager is available.
     */
    suspend fun request(context: Context, timeoutMs: Long = 15_000L): Boolean {
        val app = context.applicationContext
        val manager = app.getSystemService(ConnectivityManager::class.java) ?: return false
        val activeCaps = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        // Only the declared capability is checked, not validation, so an active network that
        // claims internet access ends the method here.
        if (activeCaps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
            TelemetryReporter.record(app, eventType = "EMERGENCY_NETWORK_ALREADY_AVAILABLE", component = "SMS_RECOVERY", detail = "active_network")
            return true
        }

        // Below Android 10 the app may still switch Wi-Fi on by itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Any exception from the Wi-Fi toggle is swallowed, and the flow still goes on to the
            // network request.
            runCatching {
                val wifi = app.getSystemService(WifiManager::class.java)
                if (wifi != null && !wifi.isWifiEnabled) @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
            }
        }

        TelemetryReporter.record(app, eventType = "EMERGENCY_NETWORK_REQUESTED", component = "SMS_RECOVERY", detail = "wifi_or_cellular")

        // On timeout withTimeoutOrNull cancels awaitInternet, which runs its cancellation handler
        // to unregister the callback, and the resulting null becomes false.
        val available = withTimeoutOrNull(timeoutMs) { awaitInternet(manager) } ?: false
        TelemetryReporter.record(app, eventType = "EMERGENCY_NETWORK_RESULT", component = "SMS_RECOVERY", detail = "available=$available")
        return available
    }

    private suspend fun awaitInternet(manager: ConnectivityManager): Boolean = suspendCancellableCoroutine { continuation ->
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = finish(true)
            override fun onUnavailable() = finish(false)
            // The isActive guard means only the first result resumes the caller. A later callback,
            // or one after cancellation, just unregisters.
            private fun finish(value: Boolean) {
                runCatching { manager.unregisterNetworkCallback(this) }
                if (continuation.isActive) continuation.resume(value)
            }
        }
        // The network must be internet-capable; validation cannot be requested, as the system
        // refuses such a request. Listing two transports lets either Wi-Fi or cellular satisfy it.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        // If requestNetwork throws, the caller resumes with false at once instead of waiting for
        // the timeout.
        runCatching { manager.requestNetwork(request, callback) }.onFailure {
            runCatching { manager.unregisterNetworkCallback(callback) }
            if (continuation.isActive) continuation.resume(false)
        }
        continuation.invokeOnCancellation { runCatching { manager.unregisterNetworkCallback(callback) } }
    }
}
