package sbs.bluetech.lostguard

import android.Manifest
import android.content.Context
import android.os.Build

import sbs.bluetech.lostguard.security.DeviceAdminController

/**
 * Gives up location and SMS access and removes Device Admin. Before API 33 the platform offers no
 * self-revocation, so only Device Admin is removed there; from API 33 the grants are dropped once
 * the app's process is killed.
 */
internal fun revokeSensitivePermissions(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.revokeSelfPermissionsOnKill(
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS
            )
        )
    }
    DeviceAdminController(context).requestDeactivation()
}
