/*
 * A VPN service that shuts down on every start after clearing its running flag and the auto-enable
 * preference; the companion's stop clears both without stopping a service instance.
 */
package com.pridanix.filter.service

import android.content.Context
import android.content.Intent
import android.net.VpnService

import com.pridanix.filter.data.PreferencesManager

class AdGuardDnsVpnService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isRunning = false
        PreferencesManager(applicationContext).isAutoDnsVpnEnabled = false
        stopSelf()
        // Not sticky, so the system does not restart it after stopSelf.
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_STOP = "com.pridanix.filter.STOP_DNS_VPN"
        @Volatile
        private var isRunning = false
        fun isRunning(): Boolean = isRunning

        fun stop(context: Context) {
            isRunning = false
            PreferencesManager(context).isAutoDnsVpnEnabled = false
        }
    }

}
