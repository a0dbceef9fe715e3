package sbs.bluetech.lostguard.security

import android.app.admin.DeviceAdminReceiver

/** Receiver for device-admin callbacks. */
class LostGuardDeviceAdminReceiver : DeviceAdminReceiver()
