/*
 * Turns a self-imposed lockdown on and off through the device policy service and times a delayed
 * unlock. Enabling writes lockdown flags to PreferencesManager. Only when the app is device owner
 * does it also block its own uninstall, add user restrictions, pin private DNS and push managed
 * configuration to Chrome. Disabling undoes the flags and those restrictions, or just drops admin
 * status when the app is only an active admin. The unlock path shares one stored value, the
 * elapsed-realtime start of an unlock request: startUnlockCooldown sets it, getUnlockWindowState
 * turns it into a wait, an open window or nothing, and verifyTanyaChallenge accepts text only
 * while that window is open.
 */
package com.pridanix.filter.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.os.UserManager
import android.util.Log
import com.pridanix.filter.data.PreferencesManager

class LockdownManager(private val context: Context) {

    /**
     * Backs the lockdown flags and the unlock request start; a stored start of 0 means no request
     * is pending, and both enable and disable reset it to 0.
     */
    private val prefs = PreferencesManager(context)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * Identifies the admin receiver to every DevicePolicyManager call below, so all policies are
     * set on behalf of this one component.
     */
    private val adminComponent = ComponentName(context, PridaNixDeviceAdminReceiver::class.java)

    /**
     * Checked before every device-owner-only call, and again inside each private helper, so those
     * helpers do nothing when the app is not device owner.
     */
    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)
    fun isAdminActive(): Boolean = dpm.isAdminActive(adminComponent)
    fun getAdminComponent(): ComponentName = adminComponent

    /**
     * Writes the preference flags before touching any policy, so they are set even when the app is
     * not device owner or a later policy call throws; in the throwing case the restrictions
     * already added stay in place and the Result carries the exception.
     */
    fun enableProductionLockdown(): Result<Unit> {
        return try {
            prefs.isLockdownEnabled = true
            // Lock Private DNS by default for production safekeeping
            prefs.lockPrivateDnsSettings = true
            // Reset test bypass if active
            prefs.isFilterPausedForTesting = false
            // Reset unlock cooldown
            prefs.unlockRequestElapsedRealtime = 0L

            // Only a device owner may set these policies; otherwise just the preference flags
            // change. The Chrome helper swallows its own errors, and the DNS helper catches only
            // SecurityException.
            if (isDeviceOwner()) {
                // 1. Block uninstallation of PridaNix itself
                dpm.setUninstallBlocked(adminComponent, context.packageName, true)

                // 2. Disable developer options
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES)

                // 3. Disable Safe Mode boots
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT)

                // 4. Disable Factory Resets
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET)

                // 5. Disable new user / guest creation
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER)

                // 6. Disable VPN configuration
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_VPN)

                // 7. Enforce secure system DNS configurations
                applyPrivateDnsLock("family.adguard-dns.com")

                // 8. Enable strict Chrome restrictions
                applyChromeManagedRestrictions(enable = true)
            }

            // Also reached when the app is not device owner, so success does not mean any
            // restriction was applied.
            Result.success(Unit)
        } catch (e: Exception) {
            // Logged and returned rather than thrown, so callers must inspect the Result to learn
            // of a partial lockdown.
            Log.e(TAG, "Failed to apply production lockdown restrictions", e)
            Result.failure(e)
        }
    }

    fun startUnlockCooldown() {
        // Overwrites any earlier start, so calling it again restarts the full 45-minute wait;
        // elapsedRealtime counts from boot and ignores wall-clock changes.
        prefs.unlockRequestElapsedRealtime = SystemClock.elapsedRealtime()
    }

    /**
     * Result of getUnlockWindowState; Waiting and WindowOpen carry the milliseconds left in their
     * phase.
     */
    sealed class UnlockWindowState {
        object NotStartedOrExpired : UnlockWindowState()
        data class Waiting(val remainingWaitMs: Long) : UnlockWindowState()
        data class WindowOpen(val remainingWindowMs: Long) : UnlockWindowState()
    }

    /**
     * Both phases are measured from the one stored start: first the cooldown, then the window that
     * follows it.
     */
    fun getUnlockWindowState(): UnlockWindowState {
        val start = prefs.unlockRequestElapsedRealtime
        val now = SystemClock.elapsedRealtime()

        // A start later than now can occur after a reboot, since elapsedRealtime restarts from
        // boot; it is reported as not started without clearing the stored value.
        if (start <= 0L || now < start) {
            return UnlockWindowState.NotStartedOrExpired
        }
        val elapsed = now - start
        // Example: start 1,000,000 and now 2,000,000 give elapsed 1,000,000, so
        // Waiting(1,700,000).
        if (elapsed < COOLDOWN_DURATION_MS) {
            return UnlockWindowState.Waiting(COOLDOWN_DURATION_MS - elapsed)
        }
        val totalAllowed = COOLDOWN_DURATION_MS + UNLOCK_WINDOW_DURATION_MS
        // The bound is inclusive: elapsed 3,600,000 is still WindowOpen(0), and elapsed 3,000,000
        // gives WindowOpen(600,000).
        if (elapsed <= totalAllowed) {
            return UnlockWindowState.WindowOpen(totalAllowed - elapsed)
        }
        // Expired
        prefs.unlockRequestElapsedRealtime = 0L
        // Past the window the stored start is cleared as a side effect of this read, so a new
        // request needs startUnlockCooldown again.
        return UnlockWindowState.NotStartedOrExpired
    }

    /**
     * Returns false outside the open window without comparing text. Inside the window, the input
     * must equal the stored passage after both pass through normalizeHebrewText, so only
     * differences that function removes are tolerated.
     */
    fun verifyTanyaChallenge(userInput: String): Boolean {
        if (getUnlockWindowState() !is UnlockWindowState.WindowOpen) {
            return false
        }
        // Normalize both the target text and the user input by removing Hebrew Nikud, punctuation, and quotation marks,
        // and collapsing whitespace, so slight variations in typing don't cause failures.
        val normalizedUser = normalizeHebrewText(userInput)
        // The constant is normalized again on each call; the result is the same every time.
        val normalizedTarget = normalizeHebrewText(TANYA_CHAPTER_41_CHALLENGE)
        return normalizedUser == normalizedTarget
    }

    /**
     * Resets the flags and the unlock start first. Then, as device owner, it lifts the uninstall
     * block, clears the six user restrictions the enable path adds and empties Chrome's managed
     * configuration.
     */
    fun disableProductionLockdown(): Result<Unit> {
        return try {
            prefs.isLockdownEnabled = false
            prefs.lockPrivateDnsSettings = false
            prefs.unlockRequestElapsedRealtime = 0L

            if (isDeviceOwner()) {
                // Unblock uninstallation
                dpm.setUninstallBlocked(adminComponent, context.packageName, false)

                // Clear all custom developer/system/VPN user restrictions
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES)
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT)
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET)
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER)
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_VPN)
                // Added by applyPrivateDnsLock rather than directly in enableProductionLockdown.
                dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)

                // Disable strict Chrome overrides
                applyChromeManagedRestrictions(enable = false)
            } else if (isAdminActive()) {
                // Without device ownership, drop the plain Device Admin status instead
                try {
                    // Any error is swallowed, so losing admin status cannot turn the preference
                    // reset already written into a failure result.
                    dpm.removeActiveAdmin(adminComponent)
                } catch (e: Throwable) {
                    // Ignore
                }
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear production lockdown", e)
            Result.failure(e)
        }
    }

    /**
     * Does nothing unless the app is device owner, and failures are only logged, so the caller
     * gets no signal either way.
     */
    fun syncChromeIncognitoPolicy(enable: Boolean) {
        applyChromeManagedRestrictions(enable)
    }

    /**
     * Applies strict Chrome managed restrictions:
     * - Enforces incognito mode disabling (IncognitoModeAvailability = 1)
     * - Forces SafeSearch for Google Search engine
     * - Forces YouTube restricted mode (ForceYouTubeRestrict = 2)
     * When disabled, the managed configuration is cleared.
     */
    private fun applyChromeManagedRestrictions(enable: Boolean) {
        if (!isDeviceOwner()) return

        try {
            // setApplicationRestrictions replaces the package's whole previous configuration, so
            // passing an empty Bundle is how disabling clears all three keys.
            val restrictions: Bundle = if (enable) {
                Bundle().apply {
                    // 1 = Incognito mode disabled
                    putInt("IncognitoModeAvailability", 1)
                    // Force SafeSearch enabled
                    putBoolean("ForceGoogleSafeSearch", true)
                    // YouTube restricted mode
                    putInt("ForceYouTubeRestrict", 2)
                }
            } else {
                Bundle() // Clear managed configs
            }

            dpm.setApplicationRestrictions(adminComponent, "com.android.chrome", restrictions)
        } catch (e: Exception) {
            // Logged and swallowed, so Chrome policy failures never fail enableProductionLockdown
            // or disableProductionLockdown.
            Log.w(TAG, "Failed to apply Chrome managed restrictions: ${e.message}")
        }
    }

    /**
     * Sets the global private DNS mode to hostname with the given host, then blocks user changes
     * to it.
     */
    private fun applyPrivateDnsLock(dnsHostname: String) {
        if (!isDeviceOwner()) return
        try {
            // private_dns_mode possible values: "off", "automatic", "hostname"
            dpm.setGlobalSetting(adminComponent, "private_dns_mode", "hostname")
            dpm.setGlobalSetting(adminComponent, "private_dns_specifier", dnsHostname)
            
            // Disallow user to change it in settings
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
        } catch (e: SecurityException) {
            // Only SecurityException is caught: if a setGlobalSetting call throws, the restriction
            // is not added, and any other exception type reaches the caller's catch and fails the
            // whole lockdown.
            Log.w(TAG, "Private DNS setting lock not supported via GlobalSetting on this OS version: ${e.message}")
        }
    }

    /**
     * Maps Hebrew and typographic quote marks to ASCII first, because geresh and gershayim lie
     * outside the stripped range and later regexes match only ASCII double quotes. It then strips
     * code points U+0591 to U+05C7, turns the listed punctuation into spaces, drops double quotes
     * at word edges, collapses whitespace and trims. Punctuation becomes spaces before the quote
     * step, so a quote beside a comma gets a boundary to match. Quotes inside a word and all
     * apostrophes survive. Example: "ab, cd." becomes "ab  cd " with the commas and periods
     * replaced, loses both edge quotes, and ends as ab cd.
     */
    private fun normalizeHebrewText(input: String): String {
        return input
            .replace('\u05F4', '"') // Hebrew Gershayim
            .replace('\u201D', '"') // Typographic quote
            .replace('\u201C', '"') // Typographic quote
            .replace('\u05F3', '\'') // Hebrew Geresh
            .replace('\u2019', '\'') // Right single quote
            .replace('\u2018', '\'') // Left single quote
            // Remove Hebrew Nikud and Cantillation marks
            .replace(Regex("[\\u0591-\\u05C7]"), "")
            // Replace punctuation with space
            .replace(Regex("[.,:;!?()\\-–—]"), " ")
            // Remove quotes at the start or end of a word
            .replace(Regex("(^|\\s)\""), "$1")
            .replace(Regex("\"(\\s|$)"), "$1")
            // Collapse consecutive spaces
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    companion object {
        private const val TAG = "LockdownManager"
        /**
         * Cooldown plus window totals 3,600,000 ms, the upper bound getUnlockWindowState checks.
         */
        const val COOLDOWN_DURATION_MS = 2700000L // 45 minutes
        const val UNLOCK_WINDOW_DURATION_MS = 900000L // 15 minutes

        /**
         * Target of verifyTanyaChallenge; it is compared only after normalizeHebrewText, so its
         * periods, ASCII quotes and spacing change the same way the input's do.
         */
        const val TANYA_CHAPTER_41_CHALLENGE = "\u05d1\u05e8\u05dd \u05e6\u05e8\u05d9\u05da \u05dc\u05d4\u05d9\u05d5\u05ea \u05dc\u05d6\u05db\u05e8\u05d5\u05df \u05ea\u05de\u05d9\u05d3 \u05e8\u05d0\u05e9\u05d9\u05ea \u05d4\u05e2\u05d1\u05d5\u05d3\u05d4 \u05d5\u05e2\u05d9\u05e7\u05e8\u05d4 \u05d5\u05e9\u05e8\u05e9\u05d4. \u05d5\u05d4\u05d5\u05d0 \u05db\u05d9 \u05d0\u05e3 \u05e9\u05d4\u05d9\u05e8\u05d0\u05d4 \u05d4\u05d9\u05d0 \u05e9\u05e8\u05e9 \u05dc\u05e1\u05d5\u05e8 \u05de\u05e8\u05e2 \u05d5\u05d4\u05d0\u05d4\u05d1\u05d4 \u05dc\u05d5\u05e2\u05e9\u05d4 \u05d8\u05d5\u05d1. \u05d0\u05e3 \u05e2\u05dc \u05e4\u05d9 \u05db\u05df \u05dc\u05d0 \u05d3\u05d9 \u05dc\u05e2\u05d5\u05e8\u05e8 \u05d4\u05d0\u05d4\u05d1\u05d4 \u05dc\u05d1\u05d3\u05d4 \u05dc\u05d5\u05e2\u05e9\u05d4 \u05d8\u05d5\u05d1 \u05d5\u05dc\u05e4\u05d7\u05d5\u05ea \u05e6\u05e8\u05d9\u05da \u05dc\u05e2\u05d5\u05e8\u05e8 \u05ea\u05d7\u05dc\u05d4 \u05d4\u05d9\u05e8\u05d0\u05d4 \u05d4\u05d8\u05d1\u05e2\u05d9\u05ea \u05d4\u05de\u05e1\u05d5\u05ea\u05e8\u05ea \u05d1\u05dc\u05d1 \u05db\u05dc \u05d9\u05e9\u05e8\u05d0\u05dc \u05e9\u05dc\u05d0 \u05dc\u05de\u05e8\u05d5\u05d3 \u05d1\u05de\u05dc\u05da \u05de\u05dc\u05db\u05d9 \u05d4\u05de\u05dc\u05db\u05d9\u05dd \u05d4\u05e7\u05d1\"\u05d4 \u05db\u05e0\"\u05dc \u05e9\u05ea\u05d4\u05d0 \u05d1\u05d4\u05ea\u05d2\u05dc\u05d5\u05ea \u05dc\u05d1\u05d5 \u05d0\u05d5 \u05de\u05d5\u05d7\u05d5 \u05e2\u05dc \u05db\u05dc \u05e4\u05e0\u05d9\u05dd \u05d3\u05d4\u05d9\u05d9\u05e0\u05d5 \u05dc\u05d4\u05ea\u05d1\u05d5\u05e0\u05df \u05d1\u05de\u05d7\u05e9\u05d1\u05ea\u05d5 \u05e2\u05dc \u05db\u05dc \u05e4\u05e0\u05d9\u05dd \u05d2\u05d3\u05d5\u05dc\u05ea \u05d0\u05d9\u05df \u05e1\u05d5\u05e3 \u05d1\u05e8\u05d5\u05da \u05d4\u05d5\u05d0 \u05d5\u05de\u05dc\u05db\u05d5\u05ea\u05d5 \u05d0\u05e9\u05e8 \u05d4\u05d9\u05d0 \u05de\u05dc\u05db\u05d5\u05ea \u05db\u05dc \u05e2\u05d5\u05dc\u05de\u05d9\u05dd \u05e2\u05dc\u05d9\u05d5\u05e0\u05d9\u05dd \u05d5\u05ea\u05d7\u05ea\u05d5\u05e0\u05d9\u05dd \u05d5\u05d0\u05d9\u05d4\u05d5 \u05de\u05de\u05dc\u05d0 \u05db\u05dc \u05e2\u05dc\u05de\u05d9\u05df \u05d5\u05e1\u05d5\u05d1\u05d1 \u05db\u05dc \u05e2\u05dc\u05de\u05d9\u05df \u05d5\u05db\u05de\"\u05e9 \"\u05d4\u05dc\u05d0 \u05d0\u05ea \u05d4\u05e9\u05de\u05d9\u05dd \u05d5\u05d0\u05ea \u05d4\u05d0\u05e8\u05e5 \u05d0\u05e0\u05d9 \u05de\u05dc\u05d0\" \u05d5\u05de\u05e0\u05d9\u05d7 \u05d4\u05e2\u05dc\u05d9\u05d5\u05e0\u05d9\u05dd \u05d5\u05ea\u05d7\u05ea\u05d5\u05e0\u05d9\u05dd \u05d5\u05de\u05d9\u05d9\u05d7\u05d3 \u05de\u05dc\u05db\u05d5\u05ea\u05d5 \u05e2\u05dc \u05e2\u05de\u05d5 \u05d9\u05e9\u05e8\u05d0\u05dc \u05d1\u05db\u05dc\u05dc \u05d5\u05e2\u05dc\u05d9\u05d5 \u05d1\u05e4\u05e8\u05d8 \u05db\u05d9 \u05d7\u05d9\u05d9\u05d1 \u05d0\u05d3\u05dd \u05dc\u05d5\u05de\u05e8 \u05d1\u05e9\u05d1\u05d9\u05dc\u05d9 \u05e0\u05d1\u05e8\u05d0 \u05d4\u05e2\u05d5\u05dc\u05dd \u05d5\u05d4\u05d5\u05d0 \u05d2\u05dd \u05d4\u05d5\u05d0 \u05de\u05e7\u05d1\u05dc \u05e2\u05dc\u05d9\u05d5 \u05de\u05dc\u05db\u05d5\u05ea\u05d5 \u05dc\u05d4\u05d9\u05d5\u05ea \u05de\u05dc\u05da \u05e2\u05dc\u05d9\u05d5 \u05d5\u05dc\u05e2\u05d1\u05d3\u05d5 \u05d5\u05dc\u05e2\u05e9\u05d5\u05ea \u05e8\u05e6\u05d5\u05e0\u05d5 \u05d1\u05db\u05dc \u05de\u05d9\u05e0\u05d9 \u05e2\u05d1\u05d5\u05d3\u05ea \u05e2\u05d1\u05d3. \u05d5\u05d4\u05e0\u05d4 \u05d4' \u05e0\u05e6\u05d1 \u05e2\u05dc\u05d9\u05d5 \u05d5\u05de\u05dc\u05d0 \u05db\u05dc \u05d4\u05d0\u05e8\u05e5 \u05db\u05d1\u05d5\u05d3\u05d5 \u05d5\u05de\u05d1\u05d9\u05d8 \u05e2\u05dc\u05d9\u05d5 \u05d5\u05d1\u05d5\u05d7\u05df \u05db\u05dc\u05d9\u05d5\u05ea \u05d5\u05dc\u05d1 \u05d0\u05dd \u05e2\u05d5\u05d1\u05d3\u05d5 \u05db\u05e8\u05d0\u05d5\u05d9. \u05d5\u05e2\u05dc \u05db\u05df \u05e6\u05e8\u05d9\u05da \u05dc\u05e2\u05d1\u05d5\u05d3 \u05dc\u05e4\u05e0\u05d9\u05d5 \u05d1\u05d0\u05d9\u05de\u05d4 \u05d5\u05d1\u05d9\u05e8\u05d0\u05d4 \u05db\u05e2\u05d5\u05de\u05d3 \u05dc\u05e4\u05e0\u05d9 \u05d4\u05de\u05dc\u05da"
    }
}
