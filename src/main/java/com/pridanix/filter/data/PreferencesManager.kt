/*
 * Wraps a private SharedPreferences file as typed properties for the filter's switches, profile,
 * classifier thresholds and stored values, each written with apply(). Construction runs a one-time
 * calibration step before any property is read. Lockdown is the one flag other getters consult:
 * while it is on, the testing pause reads false and the private DNS lock and SafeSearch
 * enforcement read true, whatever their stored values.
 */
package com.pridanix.filter.data

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stored versions below 2 are raised to 2 whatever the profile, so later constructions skip
     * this block.
     */
    init {
        val calibrationVersion = prefs.getInt(KEY_CALIBRATION_VERSION, 0)
        if (calibrationVersion < 2) {
            // One-time recalibration; thresholds are only reset for the Strict profile.
            val edit = prefs.edit().putInt(KEY_CALIBRATION_VERSION, 2)
            // A fresh install has no stored profile, so it counts as Strict and gets the
            // thresholds written; Moderate or Custom users keep their own values.
            val pl = prefs.getInt(KEY_FILTER_PROFILE_LEVEL, PROFILE_STRICT)
            if (pl == PROFILE_STRICT) {
                // Written directly, these bypass the setters' clamping; both already sit inside
                // 0.30..0.90. The hentai threshold is not reset.
                edit.putFloat(KEY_PORN_THRESHOLD, 0.65f)
                edit.putFloat(KEY_SEXY_THRESHOLD, 0.55f)
            }
            // apply() updates the in-memory values at once, so getters on this instance already
            // see them while the disk write finishes later.
            edit.apply()
        }
    }

    /**
     * Turning this off restores the stored values of the flags it overrides, since those setters
     * keep writing during lockdown.
     */
    var isLockdownEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCKDOWN_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_LOCKDOWN_ENABLED, value).apply() }

    var isFilterPausedForTesting: Boolean
        get() {
            // Example: set to true while locked, this reads false; after lockdown is disabled it
            // reads true.
            if (isLockdownEnabled) return false
            return prefs.getBoolean(KEY_FILTER_PAUSED_TESTING, false)
        }
        set(value) { prefs.edit().putBoolean(KEY_FILTER_PAUSED_TESTING, value).apply() }

    var isSetupWizardCompleted: Boolean
        get() = prefs.getBoolean(KEY_SETUP_WIZARD_COMPLETED, false)
        set(value) { prefs.edit().putBoolean(KEY_SETUP_WIZARD_COMPLETED, value).apply() }

    /** Filter profile: [PROFILE_STRICT], [PROFILE_MODERATE_SHOPPING] or [PROFILE_CUSTOM]. */
    var filterProfileLevel: Int
        get() = prefs.getInt(KEY_FILTER_PROFILE_LEVEL, PROFILE_STRICT)
        set(value) { prefs.edit().putInt(KEY_FILTER_PROFILE_LEVEL, value).apply() }

    var blockYoutubeShortsAndReels: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_SHORTS_REELS, true)
        set(value) { prefs.edit().putBoolean(KEY_BLOCK_SHORTS_REELS, value).apply() }

    var blockIncognitoMode: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_INCOGNITO_MODE, true)
        set(value) { prefs.edit().putBoolean(KEY_BLOCK_INCOGNITO_MODE, value).apply() }

    /** DNS-as-VPN toggle. Off by default. */
    var isAutoDnsVpnEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_DNS_VPN_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_DNS_VPN_ENABLED, value).apply() }

    /** On-device visual AI toggle. Off by default, like [isAutoDnsVpnEnabled]. */
    var isVisualAiEnabled: Boolean
        get() = prefs.getBoolean(KEY_VISUAL_AI_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_VISUAL_AI_ENABLED, value).apply() }

    /**
     * Writing false while lockdown is on is stored but has no effect until lockdown ends.
     */
    var lockPrivateDnsSettings: Boolean
        get() = isLockdownEnabled || prefs.getBoolean(KEY_LOCK_PRIVATE_DNS_SETTINGS, false)
        set(value) { prefs.edit().putBoolean(KEY_LOCK_PRIVATE_DNS_SETTINGS, value).apply() }

    /**
     * Defaults to true when never stored, unlike the DNS lock.
     */
    var enforceSafeSearchAndRestrictedMode: Boolean
        get() = isLockdownEnabled || prefs.getBoolean(KEY_ENFORCE_SAFESEARCH, true)
        set(value) { prefs.edit().putBoolean(KEY_ENFORCE_SAFESEARCH, value).apply() }

    /**
     * Not overridden by lockdown; only the stored value counts.
     */
    var blockUncensoredAiAndGrok: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_GROK_AI, false)
        set(value) { prefs.edit().putBoolean(KEY_BLOCK_GROK_AI, value).apply() }

    /** Debug / QA toggle. On by default. */
    var showDebugToast: Boolean
        get() = prefs.getBoolean(KEY_SHOW_DEBUG_TOAST, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_DEBUG_TOAST, value).apply() }

    /** Classifier thresholds; stored values are clamped to 0.30..0.90. */
    var pornThreshold: Float
        get() = prefs.getFloat(KEY_PORN_THRESHOLD, 0.65f)
        set(value) { prefs.edit().putFloat(KEY_PORN_THRESHOLD, value.coerceIn(0.30f, 0.90f)).apply() }

    /**
     * The setter clamps, so 0.95 stores 0.90 and 0.10 stores 0.30; the getter returns the stored
     * value unclamped.
     */
    var sexyThreshold: Float
        get() = prefs.getFloat(KEY_SEXY_THRESHOLD, 0.55f)
        set(value) { prefs.edit().putFloat(KEY_SEXY_THRESHOLD, value.coerceIn(0.30f, 0.90f)).apply() }

    var hentaiThreshold: Float
        get() = prefs.getFloat(KEY_HENTAI_THRESHOLD, 0.70f)
        set(value) { prefs.edit().putFloat(KEY_HENTAI_THRESHOLD, value.coerceIn(0.30f, 0.90f)).apply() }

    /** Gemini API key; stored trimmed, empty when unset. */
    var geminiApiKey: String
        get() = prefs.getString(KEY_GEMINI_API_KEY, "") ?: ""
        set(value) { prefs.edit().putString(KEY_GEMINI_API_KEY, value.trim()).apply() }

    /**
     * Reads 0 when never stored; the class only stores the number and does no timing with it.
     */
    var unlockRequestElapsedRealtime: Long
        get() = prefs.getLong(KEY_UNLOCK_REQUEST_ELAPSED, 0L)
        set(value) { prefs.edit().putLong(KEY_UNLOCK_REQUEST_ELAPSED, value).apply() }

    companion object {
        /**
         * Renaming this file name points every property at a new, empty file, so all read their
         * defaults.
         */
        private const val PREFS_NAME = "pridanix_prefs"

        /**
         * These integers are what filterProfileLevel stores, so renumbering them changes the
         * meaning of saved profiles; the getter does not check the range.
         */
        const val PROFILE_STRICT = 0
        const val PROFILE_MODERATE_SHOPPING = 1
        const val PROFILE_CUSTOM = 2

        private const val KEY_AUTO_DNS_VPN_ENABLED = "auto_dns_vpn_enabled"
        /**
         * Changing any key string orphans its stored value, and the property falls back to its
         * default.
         */
        private const val KEY_VISUAL_AI_ENABLED = "visual_ai_enabled_v5"
        private const val KEY_CALIBRATION_VERSION = "ai_calibration_version"
        private const val KEY_FILTER_PROFILE_LEVEL = "filter_profile_level"
        private const val KEY_BLOCK_SHORTS_REELS = "block_youtube_shorts_and_reels"
        private const val KEY_BLOCK_INCOGNITO_MODE = "block_incognito_mode"
        private const val KEY_LOCK_PRIVATE_DNS_SETTINGS = "lock_private_dns_settings"
        private const val KEY_ENFORCE_SAFESEARCH = "enforce_safesearch_restricted"
        private const val KEY_BLOCK_GROK_AI = "block_uncensored_ai_and_grok"
        private const val KEY_PORN_THRESHOLD = "porn_threshold"
        private const val KEY_SEXY_THRESHOLD = "sexy_threshold"
        private const val KEY_HENTAI_THRESHOLD = "hentai_threshold"
        private const val KEY_GEMINI_API_KEY = "gemini_api_key"
        private const val KEY_SHOW_DEBUG_TOAST = "show_debug_toast"
        private const val KEY_UNLOCK_REQUEST_ELAPSED = "unlock_request_elapsed_realtime"
        private const val KEY_LOCKDOWN_ENABLED = "is_lockdown_enabled"
        private const val KEY_FILTER_PAUSED_TESTING = "is_filter_paused_for_testing"
        private const val KEY_SETUP_WIZARD_COMPLETED = "is_setup_wizard_completed"
    }
}
