/*
 * Stand-in for Google Play services' fused location API (com.google.android.gms.location). The
 * real package needs the Play services app, which is absent under Robolectric. Only the members
 * the app calls are here, and they answer from Android's own LocationManager: the newest last
 * known fix over the enabled providers (the more accurate one on a tie). The returned tasks are
 * real play-services-tasks Tasks, already complete.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY: Int = 100
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    val lastLocation: Task<Location>
        get() = bestLastKnown()

    /**
     * No new fix is requested: the priority is not used, and a cancelled token gives a cancelled
     * task as the real client does.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> =
        if (cancellationToken?.isCancellationRequested == true) Tasks.forCanceled() else bestLastKnown()

    // A failure such as a missing location grant (SecurityException) fails the task, and no fix
    // at all completes it with null.
    private fun bestLastKnown(): Task<Location> = try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val best = manager.getProviders(true)
            .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
            .maxWithOrNull(compareBy<Location>({ it.time }, { -it.accuracy }))
        Tasks.forResult<Location>(best)
    } catch (error: Exception) {
        Tasks.forException(error)
    }
}
