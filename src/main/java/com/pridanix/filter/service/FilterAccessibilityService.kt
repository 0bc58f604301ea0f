/*
 * Runs an accessibility service that watches app and browser windows and shows a block overlay,
 * goes back, or redirects the browser to Google with SafeSearch when it finds a listed app, a
 * listed URL or explicit page text. In lockdown mode it also watches settings and installer
 * screens for attempts to remove or turn off the app. onServiceConnected sets the system managers,
 * preferences and overlay manager that onAccessibilityEvent depends on, and it starts two
 * collectors that keep the blocked-app and keyword caches current. Each event passes through one
 * ordered chain of checks, and the first check that matches returns. Browser and shopping scans
 * take a snapshot of the window tree on the event thread and read it in a coroutine. Every block
 * goes through one of two paths, and both share a 1200 ms debounce.
 */
package com.pridanix.filter.service

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

import com.pridanix.filter.R
import com.pridanix.filter.admin.LockdownManager
import com.pridanix.filter.data.BlockLogEntity
import com.pridanix.filter.data.BlockedKeywordEntity
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.data.TrustedSafeDomains
import com.pridanix.filter.ui.AccessibilityBlockOverlayManager
import com.pridanix.filter.ui.MainActivity
import com.pridanix.filter.util.BlockDiagnosticReporter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class FilterAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "FilterAccessService"
        /**
         * Minimum gap between two text scans that are not forced. Browser content-change events
         * and shopping-app events share this gap through lastTextScanElapsed.
         */
        private const val URL_SCAN_THROTTLE_MS = 700L
        private const val KEEPALIVE_CHANNEL_ID = "kodeshield_protection_active"
        private const val KEEPALIVE_NOTIF_ID = 4101
        
        @Volatile
        var isServiceRunning = false
            private set

        /**
         * A term counts only when a character that is not a letter or digit, or a string edge,
         * sits on each side of it. So "q=nudes&" matches, but "nudebeach" does not. The Hebrew
         * alternatives are matched in the same way.
         */
        private val EXPLICIT_URL_QUERY_REGEX = Regex(
            "(^|[^\\p{L}\\p{N}])(naked|nude|nudes|porn|porno|xxx|hentai|topless|erotic|עירום|עירומות|פורנו|חזה\\s+חשוף)($|[^\\p{L}\\p{N}])",
            RegexOption.IGNORE_CASE
        )

        /**
         * Window text in these packages is checked against both explicit phrase lists. The Google
         * search app is included, so its in-app pages get the same phrase scan.
         */
        private val SHOPPING_AND_SEARCH_PACKAGES = setOf(
            "com.amazon.mShop.android.shopping",
            "com.alibaba.aliexpresshd",
            "com.einnovation.temu",
            "com.ebay.mobile",
            "com.google.android.googlequicksearchbox"
        )

        // Sites where the visible page text is checked for explicit visual phrases.
        private val SENSITIVE_VISUAL_SITE_HOSTS = listOf(
            "shutterstock.com", "istockphoto.com", "gettyimages.", "stock.adobe.com", "dreamstime.com",
            "123rf.com", "alamy.com", "depositphotos.com", "freepik.com", "vecteezy.com",
            "pinterest.", "unsplash.com", "pexels.com", "pixabay.com", "flickr.com",
            "deviantart.com", "artstation.com", "500px.com", "tumblr.com", "reddit.com",
            "amazon.", "aliexpress.", "temu.com", "ebay.", "etsy.com", "shein.",
        )

        /**
         * Lowercase phrases matched as plain substrings of lowercased page text. Browser pages on
         * SENSITIVE_VISUAL_SITE_HOSTS and the shopping-app guard both use this list.
         */
        private val EXPLICIT_VISUAL_PAGE_PHRASES = listOf(
            "nude woman", "nude women", "nude female", "female nude", "nude body", "nude art",
            "artistic nude", "fine art nude", "nude portrait", "nude pose", "nude back",
            "nude silhouette", "sensual nude",
            "naked body", "naked back", "naked female",
            "topless woman", "topless girl", "topless model", "topless female",
            "bare breasts", "bare chested woman",
            "undressed woman", "unclothed woman", "unclothed female",
            "boudoir photo", "boudoir lingerie", "sexy lingerie", "erotic lingerie",
            "erotic photo", "erotic art", "sensual lingerie",
            "דוגמנית בעירום", "אישה עירומה", "גוף עירום", "חזה חשוף",
        )

        /**
         * Checked before EXPLICIT_VISUAL_PAGE_PHRASES in findExplicitVisualPageMatch, so when both
         * lists match, a phrase from this list is the one returned.
         */
        private val EXPLICIT_SHOPPING_PHRASES = listOf(
            "nude photo", "nude book", "nude girl", "nude girls", "nude art photo", "nude model",
            "ai nude", "naked girl", "naked girls", "naked woman", "naked women",
            "erotic nude", "erotic nudes", "topless photo",
            "תמונות עירום", "ספר עירום"
        )

        /**
         * The Private DNS lock applies only to these packages, which are a subset of
         * TAMPER_GUARD_PACKAGES.
         */
        private val SETTINGS_PACKAGES = setOf("com.android.settings", "com.miui.settings")

        /**
         * Events from these packages never reach the blocked-app, browser or shopping checks.
         * Their branch in onAccessibilityEvent always returns.
         */
        private val TAMPER_GUARD_PACKAGES = setOf(
            "com.android.settings",
            "com.miui.settings",
            "com.miui.securitycenter",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller"
        )

        // Hard-coded explicit URL tokens
        private val EXPLICIT_PORN_URL_TOKENS = listOf(
            "pornhub", "xvideos", "xnxx", "xhamster", "redtube", "youporn", "onlyfans",
            "chaturbate", "stripchat", "brazzers", "spankbang", "eporner", "tube8",
            "xtube", "beeg.com", "tnaflix", "porn.com", "sex.com", "livejasmin",
            "bongacams", "cam4.com", "myfreecams"
        )

        /**
         * One package here also appears in BLOCKED_SEARCH_ENGINE_PACKAGES. When SafeSearch
         * enforcement is on, step 2.5 blocks it outright before the browser check. When
         * enforcement is off, it is URL-guarded like any other browser.
         */
        val BROWSER_PACKAGES = setOf(
            "com.android.chrome",
            "org.mozilla.firefox",
            "com.sec.android.app.sbrowser",
            "com.mi.globalbrowser",
            "com.brave.browser",
            "com.microsoft.emmx",
            "com.opera.browser",
            "com.duckduckgo.mobile.android"
        )

        /** אתרי חיפוש חלופיים — חסומים כשהפילטר פעיל (בנוסף ל-Google בלי SafeSearch). */
        val BLOCKED_ALTERNATIVE_SEARCH_DOMAINS = listOf(
            "duckduckgo.com",
            "yandex.com",
            "yandex.ru",
            "ya.ru",
            "bing.com",
            "search.yahoo.com",
            "yahoo.com",
            "search.brave.com",
            "ecosia.org",
            "qwant.com",
            "startpage.com",
            "baidu.com"
        )

        /** אפליקציות חיפוש / דפדפן ייעודיות — חסימה מוחלטת בלבד (ללא חיפוש ב-Google בתוכן האפליקציה). */
        val BLOCKED_SEARCH_ENGINE_PACKAGES = setOf(
            "com.duckduckgo.mobile.android",
            "com.yandex.browser",
            "ru.yandex.searchplugin",
            "com.microsoft.bing",
            "com.yahoo.mobile.client.android.search",
            "com.ecosia.android"
        )

        /**
         * Browser packages with no entry here fall back to DEFAULT_URL_BAR_IDS. Three of the eight
         * in BROWSER_PACKAGES have no entry. IDs are tried in order, and the first that yields
         * usable text wins.
         */
        private val URL_BAR_VIEW_IDS = mapOf(
            "com.android.chrome" to listOf("com.android.chrome:id/url_bar"),
            "com.brave.browser" to listOf("com.brave.browser:id/url_bar"),
            "org.mozilla.firefox" to listOf("org.mozilla.firefox:id/mozac_browser_toolbar_url_view", "org.mozilla.firefox:id/url_bar_title"),
            "com.sec.android.app.sbrowser" to listOf("com.sec.android.app.sbrowser:id/location_bar_edit_text"),
            "com.mi.globalbrowser" to listOf("com.mi.globalbrowser:id/url", "com.mi.globalbrowser:id/search_hint")
        )

        private val DEFAULT_URL_BAR_IDS = listOf(
            "com.android.chrome:id/url_bar",
            "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
            "com.sec.android.app.sbrowser:id/location_bar_edit_text",
            "com.mi.globalbrowser:id/url",
            "com.brave.browser:id/url_bar"
        )
    }

    /**
     * SupervisorJob keeps a failing child, such as one scan, from cancelling the two cache
     * collectors. The whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Background coroutines use this to post startActivity and Toast calls to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var db: PridaNixDatabase
    /**
     * Stays null until onServiceConnected, so calls go through ?. and are skipped before
     * connection.
     */
    private var overlayManager: AccessibilityBlockOverlayManager? = null
    private lateinit var powerManager: PowerManager
    private lateinit var keyguardManager: KeyguardManager
    private lateinit var prefs: PreferencesManager

    /**
     * Shared by triggerBlockOverlay and redirectBrowserToCleanGoogle. A second block of either
     * kind within 1200 ms of the last one is dropped.
     */
    @Volatile private var lastBlockOverlayElapsed: Long = 0L
    /**
     * Also updated by forced scans. A forced scan therefore pushes back the next throttled scan.
     */
    @Volatile private var lastTextScanElapsed: Long = 0L
    /**
     * The starting point for the 12-second grace period in detectKodeshieldTamperAttempt.
     */
    @Volatile private var connectedAtElapsedRealtime: Long = 0L

    @Volatile var cachedKeywords: List<BlockedKeywordEntity> = emptyList()
    @Volatile var cachedBlockedApps: Set<String> = emptySet()

    /**
     * The lateinit fields powerManager, keyguardManager and prefs are read at the top of
     * onAccessibilityEvent, so they are set here before anything else.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        isServiceRunning = true
        connectedAtElapsedRealtime = SystemClock.elapsedRealtime()
        db = PridaNixDatabase.getInstance(applicationContext)
        prefs = PreferencesManager(applicationContext)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        overlayManager = AccessibilityBlockOverlayManager(this, serviceScope)
        // Make sure the local DNS VPN service is not running alongside this service.
        AdGuardDnsVpnService.stop(applicationContext)
        // Failures are caught inside the method, so a refused foreground start does not stop the
        // service from connecting.
        startSilentKeepAliveForeground()
        // runCatching discards any exception from the policy sync, so connection goes on even if
        // that sync fails.
        runCatching {
            LockdownManager(applicationContext).syncChromeIncognitoPolicy(prefs.blockIncognitoMode)
        }

        // Sync cache in background so event filtering stays instant
        serviceScope.launch(Dispatchers.IO) {
            // collectLatest cancels an unfinished update when a newer list is emitted, so only the
            // most recent list is processed to completion.
            db.blockedAppsDao().observeAll().collectLatest { apps ->
                updateCachedBlockedApps(apps)
            }
        }
        serviceScope.launch(Dispatchers.IO) {
            db.blockedKeywordsDao().observeAll().collectLatest { keywords ->
                updateCachedKeywords(keywords)
            }
        }
        
        Log.i(TAG, "FilterAccessibilityService v5.0 Ultra-Light connected (Zero-Battery mode).")
    }

    /**
     * Checks run in a fixed order, and each one that acts returns: tamper and DNS guard, ignored
     * packages, test pause, blocked apps, search-engine apps, browser URL guard, shopping phrase
     * guard. Packages that match none of these are ignored.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return

        // 1. Skip our own events and everything while the screen is off or locked.
        val pkgName = event.packageName?.toString() ?: return
        // Skips events from this app's own package, which includes its own overlay windows.
        if (pkgName == packageName) return
        if (!powerManager.isInteractive) return // Completely suspended while screen is off
        if (keyguardManager.isKeyguardLocked) return // Completely suspended while phone is locked

        // Inside this branch the test pause disables only the Private DNS lock. The lockdown
        // tamper check below still runs while the filter is paused.
        if (pkgName in TAMPER_GUARD_PACKAGES) {
            if (!prefs.isFilterPausedForTesting) {
                if (prefs.lockPrivateDnsSettings && pkgName in SETTINGS_PACKAGES) {
                    // The private DNS lock only runs when the event's package is in
                    // SETTINGS_PACKAGES and prefs.lockPrivateDnsSettings is set; navigateBack =
                    // true then sends a BACK action to leave the DNS screen.
                    if (isAccessingPrivateDnsSettings(event)) {
                        triggerBlockOverlay(
                            targetAppOrUrl = "הגדרות DNS פרטי",
                            reason = "נחסם: מסך הגדרות ה-DNS הפרטי נעול לשינוי על ידי מגן הקודש 🔒",
                            pageTitle = "נעילת DNS פרטי",
                            textSnippet = "",
                            isTextBlock = false,
                            inferenceTimeMs = 0L,
                            navigateBack = true
                        )
                        return
                    }
                }
            }
            if (prefs.isLockdownEnabled) {
                val tamperMsg = detectKodeshieldTamperAttempt(event)
                if (tamperMsg != null) {
                    // Leave the tampering screen by going to the home screen
                    performGlobalAction(GLOBAL_ACTION_HOME)

                    // navigateBack is false because the HOME action above has already left the
                    // screen.
                    triggerBlockOverlay(
                        targetAppOrUrl = "הגנת מניעת הסרה",
                        reason = tamperMsg,
                        pageTitle = "נעילה קבועה פעילה",
                        textSnippet = "",
                        isTextBlock = false,
                        inferenceTimeMs = 0L,
                        navigateBack = false
                    )

                    return
                }
            }
            return
        }

        // Runs after the tamper branch, so a package in both lists is still handled by the tamper
        // branch.
        if (isIgnoredSystemOrKeyboardPackage(pkgName)) return
        if (prefs.isFilterPausedForTesting) return

        // 2. Instant block for apps on the block list
        if (pkgName in cachedBlockedApps) {
            // navigateBack sends BACK before the overlay appears, which leaves the blocked app's
            // screen.
            triggerBlockOverlay(
                targetAppOrUrl = pkgName,
                reason = "נחסם עקב אפליקציה ברשימת החסימה ($pkgName)",
                pageTitle = pkgName,
                textSnippet = "",
                isTextBlock = false,
                inferenceTimeMs = 0L,
                navigateBack = true
            )
            return
        }

        // 2.5 BLOCK DEDICATED ALTERNATIVE SEARCH APPS (DuckDuckGo, Yandex, Bing, etc.)
        if (prefs.enforceSafeSearchAndRestrictedMode && pkgName in BLOCKED_SEARCH_ENGINE_PACKAGES) {
            // Blocked-app matching comes first, so an app in both sets is logged with the
            // blocked-app reason.
            triggerBlockOverlay(
                targetAppOrUrl = pkgName,
                reason = "נחסם: מותר שימוש במנוע החיפוש של גוגל בלבד (עם חיפוש בטוח)",
                pageTitle = pkgName,
                textSnippet = "",
                isTextBlock = false,
                inferenceTimeMs = 0L,
                navigateBack = true
            )
            return
        }

        // 3. Browser URL guard: window changes scan immediately, content changes are throttled.
        if (pkgName in BROWSER_PACKAGES) {
            // Other event types from browsers are ignored but still return here, so browsers never
            // reach the shopping guard.
            when (event.eventType) {
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                AccessibilityEvent.TYPE_WINDOWS_CHANGED ->
                    scheduleBrowserUrlGuard(pkgName, forceImmediate = true)
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ->
                    scheduleBrowserUrlGuard(pkgName, forceImmediate = false)
            }
            return
        }

        // 4. SHOPPING & SEARCH APP EXPLICIT VISUAL GUARD (Amazon, AliExpress, Temu, eBay, Google)
        if (pkgName in SHOPPING_AND_SEARCH_PACKAGES) {
            // Only these two event types start a scan. Throttling is applied inside
            // scheduleShoppingAppExplicitGuard.
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || 
                event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                scheduleShoppingAppExplicitGuard(pkgName)
            }
            return
        }
    }

    /**
     * Shows an ongoing notification at minimum importance, with no badge and no sound, and puts
     * the service in the foreground. Tapping the notification opens MainActivity in a new task.
     */
    private fun startSilentKeepAliveForeground() {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                KEEPALIVE_CHANNEL_ID,
                "הגנת מגן הקודש פעילה",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "שומר על שירות ההגנה פעיל ברקע (0% סוללה)"
                setShowBadge(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(channel)

            val openAppIntent = PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = Notification.Builder(this, KEEPALIVE_CHANNEL_ID)
                .setContentTitle("מגן הקודש פעיל 🛡️")
                .setContentText("שמירת העיניים פעילה ברקע (0% סוללה)")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(openAppIntent)
                .build()

            // From API 34 the foreground service type must be passed explicitly. Older versions
            // use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    KEEPALIVE_NOTIF_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(KEEPALIVE_NOTIF_ID, notification)
            }
        } catch (e: Throwable) {
            // Any Throwable is logged and swallowed, and the service keeps running without the
            // notification.
            Log.w(TAG, "Silent keep-alive foreground notification skipped: ${e.message}")
        }
    }

    /**
     * Detects if the current settings window is open and description/text represents the Private DNS menu.
     */
    private fun isAccessingPrivateDnsSettings(event: AccessibilityEvent): Boolean {
        // Event text and content description are joined and lowercased, so both English and Hebrew
        // labels can be matched as substrings.
        val eventText = event.text?.joinToString(" ") { it.toString() }.orEmpty()
        val eventDesc = event.contentDescription?.toString().orEmpty()
        val evTextLower = (eventText + " " + eventDesc).lowercase().trim()

        // A click or selection on an item labelled Private DNS is treated as entering the screen,
        // and it returns at once without reading the window tree.
        if ((event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || event.eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) &&
            (evTextLower.contains("dns פרטי") || evTextLower.contains("private dns"))
        ) {
            return true
        }
        // Text from the hostname dialog, or one of the two family DNS hostnames, also matches
        // straight from the event text.
        if (evTextLower.contains("שם מארח של ספק dns פרטי") || evTextLower.contains("private dns provider hostname") ||
            evTextLower.contains("family.cloudflare-dns.com") || evTextLower.contains("family.adguard-dns.com")
        ) {
            return true
        }

        // If the root cannot be read or is null, the method returns false, and only the event-text
        // checks above apply.
        val root = try {
            rootInActiveWindow
        } catch (e: Throwable) {
            null
        } ?: return false

        // Limit search recursively to 50 nodes to avoid CPU overhead
        var visited = 0
        var foundPrivateDnsTitle = false
        var foundHostnameOption = false

        // Depth-first walk that stops once more than 50 nodes are visited or once both flags are
        // set. Each child is recycled after its subtree is walked.
        fun walk(node: AccessibilityNodeInfo?) {
            if (node == null || visited > 50 || (foundPrivateDnsTitle && foundHostnameOption)) return
            visited++

            val t = node.text?.toString()?.lowercase()?.trim().orEmpty()
            if (t.isNotEmpty()) {
                // The title must equal one of these strings exactly after trimming. Longer text
                // that only contains them does not set the title flag.
                if (t == "dns פרטי" || t == "private dns" || t == "select private dns mode" || t == "מצב dns פרטי") {
                    foundPrivateDnsTitle = true
                }
                if (t.contains("שם מארח של ספק dns") || t.contains("private dns provider hostname") ||
                    t.contains("family.cloudflare-dns.com") || t.contains("family.adguard-dns.com") || t.contains("dns.adguard") ||
                    (t.contains("אוטומטי") && foundPrivateDnsTitle) || (t.contains("automatic") && foundPrivateDnsTitle)) {
                    foundHostnameOption = true
                }
            }

            val count = node.childCount
            for (i in 0 until count) {
                if (visited > 50) break
                val child = node.getChild(i)
                if (child != null) {
                    walk(child)
                    try { child.recycle() } catch (e: Exception) {}
                }
            }
        }

        return try {
            walk(root)
            // Only the hostname flag decides the result. A screen that shows just the Private DNS
            // title, with no hostname or later automatic option, returns false.
            foundHostnameOption
        } catch (e: Throwable) {
            false
        } finally {
            try { root.recycle() } catch (e: Exception) {}
        }
    }

    /**
     * Builds one lowercased string from the event text, its description, and up to about 80 nodes
     * of the active window. It returns a lockdown message only when that text names this app and
     * also contains danger wording, and it returns null otherwise.
     */
    private fun detectKodeshieldTamperAttempt(event: AccessibilityEvent): String? {
        val aggregated = StringBuilder()
        event.text?.forEach { aggregated.append(it).append(' ') }
        event.contentDescription?.let { aggregated.append(it).append(' ') }

        val root = try { rootInActiveWindow } catch (_: Throwable) { null }
        var visited = 0
        fun walk(node: AccessibilityNodeInfo?) {
            if (node == null || visited > 80) return
            visited++
            node.text?.takeIf { it.isNotBlank() }?.let { aggregated.append(it).append(' ') }
            node.contentDescription?.takeIf { it.isNotBlank() }?.let { aggregated.append(it).append(' ') }
            val count = node.childCount
            for (i in 0 until count) {
                if (visited > 80) break
                val child = node.getChild(i)
                if (child != null) {
                    walk(child)
                    try { child.recycle() } catch (_: Exception) {}
                }
            }
        }
        // The walk and the root recycle are each wrapped separately. A failure part-way through
        // keeps whatever text was collected so far.
        try { walk(root) } catch (_: Throwable) {} finally { try { root?.recycle() } catch (_: Exception) {} }

        val lower = aggregated.toString().lowercase().trim()
        // Checked first, so settings screens that never mention this app are never blocked,
        // whatever else they show.
        val mentionsKodeshield = lower.contains("מגן הקודש") || lower.contains("kodeshield") || lower.contains("com.pridanix.filter")
        if (!mentionsKodeshield) return null

        val isAdminOrUninstallDanger = lower.contains("מנהל מכשיר") || lower.contains("מנהלי מכשיר") ||
                lower.contains("בטל הפעלה") || lower.contains("השבת אפליקצ") || lower.contains("deactivate") ||
                lower.contains("device admin")
        // App info pages: uninstall, force stop, clear data
        val isUninstallStopClearDanger = lower.contains("הסר התקנה") || lower.contains("הסרת התקנה") ||
                lower.contains("עצור בכוח") || lower.contains("אלץ עצירה") || lower.contains("נקה נתונים") ||
                lower.contains("מחק נתונים") || lower.contains("נקה הכל") ||
                lower.contains("מידע על האפליקציה") || lower.contains("פרטי האפליקציה") ||
                lower.contains("uninstall") || lower.contains("force stop") || lower.contains("clear data") ||
                lower.contains("clear storage") || lower.contains("app info")

        // Device-admin wording is checked before uninstall wording. A page with both gets the
        // admin message.
        if (isAdminOrUninstallDanger) {
            return "🔒 לא ניתן לבטל את הרשאת מנהל המכשיר של מגן הקודש במצב נעילה קבועה.\nלשחרור מסודר, פתח את האפליקציה ובקש שחרור נעילה (45 דק' + תניא)."
        }
        if (isUninstallStopClearDanger) {
            return "🔒 לא ניתן להסיר, לעצור או לאפס את מגן הקודש במצב נעילה קבועה.\nלשחרור מסודר, פתח את האפליקציה ובקש שחרור נעילה (45 דק' + תניא)."
        }

        val mentionsAccessibility = lower.contains("השתמש ב-") || lower.contains("קיצור דרך") ||
                lower.contains("נגישות") || lower.contains("accessibility") || lower.contains("use kodeshield") ||
                lower.contains("עצור את") || lower.contains("stop kodeshield")
        // Within 12 s of onServiceConnected, accessibility wording alone does not count as
        // tampering. Admin and uninstall wording are still checked above during that time.
        val graceMs = 12_000L
        if (mentionsAccessibility && SystemClock.elapsedRealtime() - connectedAtElapsedRealtime >= graceMs) {
            return "🔒 לא ניתן לכבות את שירות ההגנה של מגן הקודש במצב נעילה קבועה.\nלשחרור מסודר, פתח את האפליקציה ובקש שחרור נעילה (45 דק' + תניא)."
        }
        return null
    }

    /**
     * Lightweight URL extraction in background — never blocks the main UI thread.
     */
    private fun scheduleBrowserUrlGuard(pkg: String, forceImmediate: Boolean) {
        // Example: a forced scan at t=1000, then content changes at t=1500 and t=1800. The 1500
        // event is dropped because 500 < 700, and the 1800 event scans.
        val now = SystemClock.elapsedRealtime()
        if (!forceImmediate && now - lastTextScanElapsed < URL_SCAN_THROTTLE_MS) return
        lastTextScanElapsed = now

        val root = try {
            rootInActiveWindow
        } catch (_: Throwable) {
            null
        } ?: return

        // If the active window already belongs to another package, the event is stale, and the
        // root is recycled here because no coroutine will own it.
        val activePkg = root.packageName?.toString().orEmpty()
        if (activePkg.isNotBlank() && activePkg != pkg) {
            try { root.recycle() } catch (_: Exception) {}
            return
        }

        // From here the coroutine owns root and recycles it in the finally below. Nothing may use
        // root after that point.
        serviceScope.launch(Dispatchers.Default) {
            val inferenceStart = SystemClock.elapsedRealtime()
            var detectedUrl = ""
            var sensitivePageSnippet = ""
            var sensitivePageMatch: String? = null
            try {
                // Page text for sensitive sites is gathered inside this try because root is
                // recycled right after. Later checks use only the strings copied out.
                detectedUrl = extractBrowserUrlFast(root, pkg)
                val urlLowerCheck = detectedUrl.lowercase().trim()
                if (detectedUrl.isNotBlank() &&
                    !TrustedSafeDomains.isTrustedSafeUrl(urlLowerCheck) &&
                    isSensitiveVisualSite(urlLowerCheck)
                ) {
                    sensitivePageSnippet = collectShallowVisibleTextAndAlt(root, maxNodes = 70, maxChars = 2200)
                    sensitivePageMatch = findExplicitVisualPageMatch(sensitivePageSnippet.lowercase())
                }
            } catch (_: Throwable) {
            } finally {
                try { root.recycle() } catch (_: Exception) {}
            }
            if (detectedUrl.isBlank()) return@launch

            val urlLower = detectedUrl.lowercase().trim()
            // Checked again outside the try so the trusted-domain exit also covers the path where
            // the sensitive-site block was skipped.
            if (TrustedSafeDomains.isTrustedSafeUrl(urlLower)) return@launch

            // A temporary whitelist entry for either the browser package or the exact URL string
            // ends the scan without any block.
            val isWhitelisted = db.temporaryWhitelistDao().isWhitelisted(pkg)
            if (isWhitelisted) return@launch

            val isUrlWhitelisted = db.temporaryWhitelistDao().isWhitelisted(detectedUrl)
            if (isUrlWhitelisted) return@launch

            // With enforcement on, search-engine domains and unfiltered Google searches are
            // handled first. An explicit Google query is then answered by the SafeSearch redirect
            // and not by the explicit-URL block.
            if (prefs.enforceSafeSearchAndRestrictedMode) {
                val blockedEngine = findBlockedAlternativeSearchEngine(urlLower)
                if (blockedEngine != null) {
                    redirectBrowserToCleanGoogle(
                        browserPkg = pkg,
                        blockedUrl = detectedUrl,
                        reason = "נחסם ($blockedEngine): מותר שימוש בגוגל חיפוש בטוח בלבד",
                        toastMsg = "🛡️ מנוע חיפוש לא מסונן נחסם – הועברת לגוגל נקי",
                        inferenceTimeMs = SystemClock.elapsedRealtime() - inferenceStart
                    )
                    return@launch
                }

                // A URL that already contains safe=active is not redirected again, so the redirect
                // below does not loop.
                if (isUnfilteredGoogleSearchUrl(urlLower)) {
                    enforceSafeSearchRedirectInBrowser(pkg, detectedUrl)
                    return@launch
                }
            }

            // Explicit host, blocked domain keyword or explicit query term in the URL.
            val explicitUrlMatch = findExplicitPornUrlMatch(urlLower)
            // URL matches send the browser to the SafeSearch home page. Page-text matches below
            // show the overlay instead.
            if (explicitUrlMatch != null) {
                redirectBrowserToCleanGoogle(
                    browserPkg = pkg,
                    blockedUrl = detectedUrl,
                    reason = "הגישה לדף זה נחסמה לשמירת העיניים 🛡️",
                    toastMsg = "🛡️ תוכן זה נחסם לשמירת העיניים",
                    inferenceTimeMs = SystemClock.elapsedRealtime() - inferenceStart
                )
                return@launch
            }

            // Only sensitive image/commerce sites — no global page-text keyword scan.
            if (sensitivePageMatch != null) {
                // The overlay receives at most 1000 characters of the collected page text.
                // navigateBack is false, so the page stays behind the overlay.
                triggerBlockOverlay(
                    targetAppOrUrl = detectedUrl,
                    reason = "זוהה תוכן תמונות לא צנוע בעמוד זה לשמירת העיניים 🛡️",
                    pageTitle = detectedUrl,
                    textSnippet = sensitivePageSnippet.take(1000),
                    isTextBlock = true,
                    inferenceTimeMs = SystemClock.elapsedRealtime() - inferenceStart,
                    navigateBack = false
                )
            }
        }
    }

    /**
     * Logs the block and sends the browser to the SafeSearch Google homepage.
     */
    private fun redirectBrowserToCleanGoogle(
        browserPkg: String,
        blockedUrl: String,
        reason: String,
        toastMsg: String,
        inferenceTimeMs: Long
    ) {
        // Uses the same 1200 ms debounce as triggerBlockOverlay. When the call is debounced, no
        // snapshot, log or redirect happens.
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            if (now - lastBlockOverlayElapsed < 1200L) return
            lastBlockOverlayElapsed = now
        }

        // The snapshot is saved on the calling thread before the log insert and the redirect are
        // started.
        BlockDiagnosticReporter.saveBlockSnapshot(
            context = applicationContext,
            screenshot = null,
            blockedAppOrUrl = blockedUrl,
            blockReason = reason,
            pageTitle = blockedUrl,
            textSnippet = ""
        )

        serviceScope.launch(Dispatchers.IO) {
            db.blockLogsDao().insertLog(
                BlockLogEntity(
                    timestamp = System.currentTimeMillis(),
                    targetAppOrUrl = blockedUrl,
                    triggerReason = reason,
                    inferenceTimeMs = inferenceTimeMs
                )
            )
        }

        // startActivity and the Toast run on the main thread through mainHandler, because this
        // method is called from a Default coroutine.
        mainHandler.post {
            try {
                // Opens the SafeSearch home page in the same browser package. EXTRA_APPLICATION_ID
                // asks the browser to reuse its tab for this app ID.
                val safeUrl = "https://www.google.com/?safe=active"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)).apply {
                    setPackage(browserPkg)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, browserPkg)
                }
                startActivity(intent)
                Toast.makeText(applicationContext, toastMsg, Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {
                // If the browser cannot be started, a BACK action is the fallback.
                performGlobalAction(GLOBAL_ACTION_BACK)
            }
        }
    }

    /**
     * Only explicit text/alt phrases on shopping apps — never generic keyword scan in in-app browsers.
     */
    private fun scheduleShoppingAppExplicitGuard(pkg: String) {
        // Unlike the browser guard, there is no forced path, so every event here is subject to the
        // 700 ms gap.
        val now = SystemClock.elapsedRealtime()
        if (now - lastTextScanElapsed < URL_SCAN_THROTTLE_MS) return
        lastTextScanElapsed = now

        // There is no active-package check here, so root may belong to whatever window is in front
        // when the event arrives.
        val root = try { rootInActiveWindow } catch (_: Throwable) { null } ?: return

        serviceScope.launch(Dispatchers.Default) {
            val inferenceStart = SystemClock.elapsedRealtime()
            var pageText = ""
            var explicitMatch: String? = null
            try {
                pageText = collectShallowVisibleTextAndAlt(root, maxNodes = 55, maxChars = 1800)
                explicitMatch = findExplicitVisualPageMatch(pageText.lowercase())
            } catch (_: Throwable) {
                explicitMatch = null
            } finally {
                try { root.recycle() } catch (_: Exception) {}
            }
            // The whitelist is read only after a phrase matches, so pages with no match never
            // touch the database.
            if (explicitMatch != null) {
                val isWhitelisted = db.temporaryWhitelistDao().isWhitelisted(pkg)
                if (isWhitelisted) return@launch
                triggerBlockOverlay(
                    targetAppOrUrl = pkg,
                    reason = "הגישה לעמוד זה נחסמה לשמירת העיניים 🛡️",
                    pageTitle = pkg,
                    textSnippet = pageText.take(1000),
                    isTextBlock = true,
                    inferenceTimeMs = SystemClock.elapsedRealtime() - inferenceStart,
                    navigateBack = false
                )
            }
        }
    }

    /**
     * Plain substring test over the whole URL. For example, "amazon." matches any host containing
     * it, and it also matches that text in a path or query.
     */
    private fun isSensitiveVisualSite(urlLower: String): Boolean =
        SENSITIVE_VISUAL_SITE_HOSTS.any { urlLower.contains(it) }

    /** Shallow walk only — text + alt text, no full-page dump. */
    private fun collectShallowVisibleTextAndAlt(
        root: AccessibilityNodeInfo,
        maxNodes: Int,
        maxChars: Int
    ): String {
        // Pre-order depth-first collection of text and content descriptions, each followed by a
        // space. Limits are checked before a node is appended, so the result can end up one node's
        // text longer than maxChars.
        val buffer = StringBuilder()
        var visited = 0
        fun walk(node: AccessibilityNodeInfo?) {
            // visited > maxNodes lets maxNodes + 1 nodes be read. With maxNodes = 70, the 71st
            // node is the last one read.
            if (node == null || visited > maxNodes || buffer.length > maxChars) return
            visited++
            node.text?.takeIf { it.isNotBlank() }?.let { buffer.append(it).append(' ') }
            node.contentDescription?.takeIf { it.isNotBlank() }?.let { buffer.append(it).append(' ') }
            val count = node.childCount
            for (i in 0 until count) {
                if (visited > maxNodes || buffer.length > maxChars) break
                val child = node.getChild(i)
                if (child != null) {
                    walk(child)
                    try { child.recycle() } catch (_: Exception) {}
                }
            }
        }
        walk(root)
        return buffer.toString()
    }

    /**
     * Returns the first matching phrase and not a boolean. Callers only test it for null.
     */
    private fun findExplicitVisualPageMatch(lowerText: String): String? {
        if (lowerText.isBlank()) return null
        EXPLICIT_SHOPPING_PHRASES.firstOrNull { lowerText.contains(it) }?.let { return it }
        EXPLICIT_VISUAL_PAGE_PHRASES.firstOrNull { lowerText.contains(it) }?.let { return it }
        return null
    }

    private fun extractBrowserUrlFast(root: AccessibilityNodeInfo, pkg: String): String {
        // Each ID returns zero or more nodes. Every returned node is recycled before the next ID
        // is tried.
        val ids = URL_BAR_VIEW_IDS[pkg] ?: DEFAULT_URL_BAR_IDS
        for (viewId in ids) {
            val nodes = root.findAccessibilityNodeInfosByViewId(viewId) ?: continue
            if (nodes.isEmpty()) continue
            // Text that contains a space or "@" is skipped, so hint text, search words and
            // email-like text are not taken as a URL. "google.com/search?q=x" passes, while
            // "Search or type URL" does not.
            val text = nodes.firstNotNullOfOrNull { node ->
                node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && !it.contains(" ") && !it.contains("@") }
            }
            nodes.forEach { try { it.recycle() } catch (_: Exception) {} }
            if (!text.isNullOrEmpty()) return text
        }
        return ""
    }

    /**
     * Explicit hostname, blocked domain keyword, or explicit query term in the URL.
     */
    private fun findExplicitPornUrlMatch(urlLower: String): String? {
        // Only keywords with isDomain set are used here. Keywords that are not domains are never
        // matched against URLs by this service.
        cachedKeywords.firstNotNullOfOrNull { kw ->
            val phrase = kw.keyword.lowercase().trim()
            if (phrase.isNotEmpty() && kw.isDomain && urlLower.contains(phrase)) phrase else null
        }?.let { return it }

        EXPLICIT_PORN_URL_TOKENS.firstNotNullOfOrNull { token ->
            if (urlLower.contains(token)) token else null
        }?.let { return it }

        // Decoding turns "%20" and "+" into spaces. For example, "q=nude+art" becomes "q=nude
        // art", and the regex then matches "=nude ".
        val decoded = try {
            Uri.decode(urlLower).replace('+', ' ')
        } catch (_: Throwable) {
            urlLower.replace('+', ' ')
        }
        // The returned value includes the surrounding delimiter characters, such as "=nude ", and
        // not only the term itself.
        return EXPLICIT_URL_QUERY_REGEX.find(decoded)?.value
    }

    private fun triggerBlockOverlay(
        targetAppOrUrl: String,
        reason: String,
        pageTitle: String,
        textSnippet: String,
        isTextBlock: Boolean,
        inferenceTimeMs: Long,
        navigateBack: Boolean
    ) {
        // The synchronized check-and-set lets the event thread and background coroutines share one
        // debounce without both getting through.
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            if (now - lastBlockOverlayElapsed < 1200L) return
            lastBlockOverlayElapsed = now
        }

        BlockDiagnosticReporter.saveBlockSnapshot(
            context = applicationContext,
            screenshot = null,
            blockedAppOrUrl = targetAppOrUrl,
            blockReason = reason,
            pageTitle = pageTitle,
            textSnippet = textSnippet
        )

        // BACK is sent before the overlay is shown, so the overlay appears over the screen the
        // user returns to.
        if (navigateBack) {
            performGlobalAction(GLOBAL_ACTION_BACK)
        }

        serviceScope.launch(Dispatchers.IO) {
            db.blockLogsDao().insertLog(
                BlockLogEntity(
                    timestamp = System.currentTimeMillis(),
                    targetAppOrUrl = targetAppOrUrl,
                    triggerReason = reason,
                    inferenceTimeMs = inferenceTimeMs
                )
            )
        }

        // If the overlay manager is null, nothing is shown, but the snapshot and the log entry
        // have already been written.
        overlayManager?.showBlockOverlay(
            targetUrlOrApp = targetAppOrUrl,
            blockReason = reason,
            pageTitle = pageTitle,
            textSnippet = textSnippet,
            isTextBlock = isTextBlock
        )
    }

    /**
     * Matches exact system package names and any package whose name contains an input-method or
     * keyboard substring. Events from these packages do nothing.
     */
    private fun isIgnoredSystemOrKeyboardPackage(pkg: String): Boolean {
        return pkg == "com.android.systemui" ||
                pkg.contains("inputmethod") ||
                pkg.contains("keyboard") ||
                pkg.contains("honeyboard") ||
                pkg.contains("swiftkey") ||
                pkg == "com.miui.securitycenter" ||
                pkg == "com.miui.powerkeeper" ||
                pkg == "com.miui.notification" ||
                pkg == "com.miui.home" ||
                pkg == "com.miui.aod" ||
                pkg == "com.miui.systemAdSolution"
    }

    /**
     * Only google.com and google.co.il search paths are checked. Other Google country domains are
     * not seen as search URLs here.
     */
    private fun isUnfilteredGoogleSearchUrl(urlLower: String): Boolean {
        val isGoogleSearch = urlLower.contains("google.com/search") || urlLower.contains("google.co.il/search")
        return isGoogleSearch && !urlLower.contains("safe=active")
    }

    /** מחזיר שם מנוע חיפוש חסום אם הכתובת מפנה אליו. */
    private fun findBlockedAlternativeSearchEngine(urlLower: String): String? {
        if (urlLower.isBlank()) return null
        return BLOCKED_ALTERNATIVE_SEARCH_DOMAINS.firstOrNull { domain ->
            urlLower == domain ||
                urlLower.startsWith("$domain/") ||
                urlLower.startsWith("https://$domain") ||
                urlLower.startsWith("http://$domain") ||
                urlLower.startsWith("www.$domain") ||
                urlLower.contains(".$domain/") ||
                urlLower.contains("://$domain")
        }
    }

    private fun enforceSafeSearchRedirectInBrowser(browserPkg: String, rawUrl: String) {
        try {
            val fixedUrl = if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
                if (rawUrl.contains("?")) "$rawUrl&safe=active" else "$rawUrl?safe=active"
            } else {
                "https://" + rawUrl + (if (rawUrl.contains("?")) "&safe=active" else "?safe=active")
            }
            mainHandler.post {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl)).apply {
                        setPackage(browserPkg)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, browserPkg)
                    }
                    startActivity(intent)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * Interruptions are only logged, and no state is reset.
     */
    override fun onInterrupt() {
        Log.w(TAG, "FilterAccessibilityService interrupted.")
    }

    /**
     * Clears the running flag, removes the notification, closes any overlay, and cancels the
     * scope. The cache collectors and any running scans stop with the scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        isServiceRunning = false
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        overlayManager?.dismissOverlayImmediate()
        serviceScope.cancel()
    }
}
