package com.pridanix.filter.admin

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin component that LockdownManager asks the user to activate. While it is active
 * the app cannot be uninstalled from the home screen; LockdownManager removes it on unlock.
 */
class PridaNixDeviceAdminReceiver : DeviceAdminReceiver()
