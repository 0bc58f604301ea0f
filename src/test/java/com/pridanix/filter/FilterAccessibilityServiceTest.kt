package com.pridanix.filter

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.pridanix.filter.admin.PridaNixDeviceAdminReceiver
import com.pridanix.filter.data.BlockLogEntity
import com.pridanix.filter.data.BlockedAppEntity
import com.pridanix.filter.data.BlockedKeywordEntity
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.data.TemporaryWhitelistEntity
import com.pridanix.filter.service.FilterAccessibilityService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Robolectric does not shadow view-id lookups: this one finds the direct children with that id. */
@Implements(AccessibilityNodeInfo::class)
class UrlBarNodeShadow : ShadowAccessibilityNodeInfo() {
    @Implementation
    protected fun findAccessibilityNodeInfosByViewId(viewId: String): List<AccessibilityNodeInfo> =
        (0 until getChildCount()).map { getChild(it) }.filter { it.viewIdResourceName == viewId }
}

/** The service as the system binds it, fed with accessibility events. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UrlBarNodeShadow::class])
class FilterAccessibilityServiceTest {
    private lateinit var db: PridaNixDatabase
    private lateinit var prefs: PreferencesManager
    private lateinit var controller: ServiceController<FilterAccessibilityService>
    private val service get() = controller.get()

    @get:Rule
    val engines = AiEngines()

    @Before
    fun setUp() {
        db = freshDatabase()
        prefs = PreferencesManager(app())
        // The device has been up for a while: the 1.2 s block cooldown starts at boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        controller = Robolectric.buildService(FilterAccessibilityService::class.java).create()
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    private fun connect() {
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        idleUntil { service.cachedKeywords.isNotEmpty() }
    }

    private fun blockApp(pkg: String) {
        runBlocking { db.blockedAppsDao().insert(BlockedAppEntity(pkg, "Game")) }
        connect()
        idleUntil { pkg in service.cachedBlockedApps }
        event(pkg)
    }

    private fun node(pkg: String?, text: String? = null, viewId: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            this.text = text
            viewIdResourceName = viewId
            children.forEach { (Shadow.extract(this) as ShadowAccessibilityNodeInfo).addChild(it) }
        }

    private fun event(pkg: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, text: String? = null) {
        service.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply {
            packageName = pkg
            if (text != null) this.text.add(text)
        })
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun browse(url: String, pageText: String? = null, pkg: String = "com.android.chrome") {
        val page = listOfNotNull(node(pkg, url, "$pkg:id/url_bar"), pageText?.let { node(pkg, it) })
        shadowOf(service).setRootInActiveWindow(node(pkg, children = page.toTypedArray()))
        event(pkg)
    }

    private fun nextBlock() = ShadowSystemClock.advanceBy(Duration.ofSeconds(2))

    private fun overlays(): List<View> {
        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views
    }

    private fun overlayText(): String = overlays().flatMap { it.texts() }.joinToString("\n")

    private fun logs(): List<BlockLogEntity> = runBlocking { db.blockLogsDao().observeRecentLogs().first() }

    private fun started(): Intent? = shadowOf(app()).nextStartedActivity

    /** Waits for the scan that runs off the main thread, then takes the activity it started. */
    private fun awaitStarted(): Intent {
        var intent: Intent? = null
        idleUntil { intent = started(); intent != null }
        return intent!!
    }

    /** Gives a background scan the time to act, for the cases where it must do nothing. */
    private fun settle() {
        val end = System.currentTimeMillis() + 400
        while (System.currentTimeMillis() < end) idleUntil { true }.also { Thread.sleep(20) }
    }

    @Test
    fun connectStartsProtectionAndFollowsTheDatabase() {
        prefs.isAutoDnsVpnEnabled = true
        val dpm = app().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(app(), PridaNixDeviceAdminReceiver::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        connect()

        assertTrue(FilterAccessibilityService.isServiceRunning)
        assertEquals(R.mipmap.ic_launcher, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        assertFalse(prefs.isAutoDnsVpnEnabled)
        assertEquals(1, dpm.getApplicationRestrictions(admin, "com.android.chrome").getInt("IncognitoModeAvailability"))
        runBlocking { db.blockedAppsDao().insert(BlockedAppEntity("com.example.game", "Game")) }
        idleUntil { "com.example.game" in service.cachedBlockedApps }

        controller.destroy()
        assertFalse(FilterAccessibilityService.isServiceRunning)
        controller = Robolectric.buildService(FilterAccessibilityService::class.java).create()
    }

    @Test
    fun blockedAppGoesBackIsLoggedAndCovered() {
        blockApp("com.example.game")

        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertTrue(overlayText().contains("נחסם עקב אפליקציה ברשימת החסימה (com.example.game)"))
        assertTrue(overlayText().contains("מקור: com.example.game"))
        idleUntil { logs().isNotEmpty() }
        assertEquals("com.example.game", logs().single().targetAppOrUrl)
        assertTrue(logs().single().triggerReason.contains("ברשימת החסימה"))
    }

    @Test
    fun pausedFilterIgnoresEvents() {
        prefs.isFilterPausedForTesting = true
        prefs.lockPrivateDnsSettings = true
        blockApp("com.example.game")
        event("com.android.settings", AccessibilityEvent.TYPE_VIEW_CLICKED, "Private DNS")
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun alternativeSearchAppIsBlockedWhileSafeSearchIsEnforced() {
        connect()
        event("com.microsoft.bing")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertTrue(overlayText().contains("מותר שימוש במנוע החיפוש של גוגל בלבד"))

        prefs.enforceSafeSearchAndRestrictedMode = false
        nextBlock()
        event("com.microsoft.bing")
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
    }

    @Test
    fun browserUrlsAreRedirectedToCleanGoogle() {
        runBlocking { db.blockedKeywordsDao().insert(BlockedKeywordEntity(keyword = "example.org", isDomain = true)) }
        connect()
        idleUntil { service.cachedKeywords.any { it.keyword == "example.org" } }
        for (url in listOf(
            "https://duckduckgo.com/?q=cats",
            "https://m.bing.com/search?q=cats",
            "https://www.xvideos.com/video1",
            "https://example.org/page",
            "https://www.google.com/search?q=nude+art&safe=active",
        )) {
            browse(url)
            val redirect = awaitStarted()
            assertEquals(url, "https://www.google.com/?safe=active", redirect.dataString)
            assertEquals("com.android.chrome", redirect.`package`)
            nextBlock()
        }
        idleUntil { logs().size == 5 }
        assertTrue(logs().any { it.targetAppOrUrl == "https://example.org/page" })
    }

    @Test
    fun unfilteredGoogleSearchIsReopenedWithSafeSearch() {
        connect()
        browse("https://www.google.com/search?q=cats")
        assertEquals("https://www.google.com/search?q=cats&safe=active", awaitStarted().dataString)
        browse("www.google.co.il/search?q=cats")
        assertEquals("https://www.google.co.il/search?q=cats&safe=active", awaitStarted().dataString)
    }

    @Test
    fun trustedWhitelistedAndCleanUrlsPass() {
        runBlocking {
            val later = System.currentTimeMillis() + 60_000
            db.temporaryWhitelistDao().insertWhitelist(TemporaryWhitelistEntity("https://www.xnxx.com/", later))
        }
        connect()
        browse("https://www.chabad.org/search?q=porn")
        browse("https://www.xnxx.com/")
        browse("https://www.google.com/search?q=pornography&safe=active")
        browse("https://example.com/", pkg = "com.brave.browser")
        settle()
        assertNull(started())
        assertTrue(logs().isEmpty())

        runBlocking {
            db.temporaryWhitelistDao().insertWhitelist(TemporaryWhitelistEntity("com.android.chrome", System.currentTimeMillis() + 60_000))
        }
        browse("https://www.pornhub.com/")
        settle()
        assertNull(started())
    }

    @Test
    fun sensitiveSiteWithAnExplicitPhraseIsCovered() {
        connect()
        browse("https://www.pinterest.com/search/pins/?q=art", "Gallery: fine art nude portrait")
        idleUntil { overlays().isNotEmpty() }
        assertTrue(overlayText().contains("זוהה תוכן תמונות לא צנוע"))
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        val aiButton = overlays()[0].findViewById<View>(R.id.btnAiReCheck)!!
        assertEquals(View.VISIBLE, aiButton.visibility)

        nextBlock()
        browse("https://www.pinterest.com/search/pins/?q=garden", "Garden ideas and flowers")
        settle()
        assertEquals(1, logs().size)
    }

    @Test
    fun blocksWithinTheCooldownAreDropped() {
        blockApp("com.example.game")
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        event("com.example.game")
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
        ShadowSystemClock.advanceBy(Duration.ofMillis(800))
        event("com.example.game")
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)
    }

    @Test
    fun shoppingAppWithAnExplicitPhraseIsCoveredUnlessWhitelisted() {
        connect()
        val shop = "com.amazon.mShop.android.shopping"
        shadowOf(service).setRootInActiveWindow(node(shop, children = arrayOf(node(shop, "Nude Photo Book, hardcover"))))
        event(shop)
        idleUntil { overlays().isNotEmpty() }
        assertTrue(overlayText().contains("הגישה לעמוד זה נחסמה"))

        runBlocking { db.temporaryWhitelistDao().insertWhitelist(TemporaryWhitelistEntity(shop, System.currentTimeMillis() + 60_000)) }
        nextBlock()
        shadowOf(service).setRootInActiveWindow(node(shop, children = arrayOf(node(shop, "nude photo"))))
        event(shop)
        settle()
        idleUntil { logs().isNotEmpty() }
        assertEquals(1, logs().size)
    }

    @Test
    fun privateDnsScreenIsLocked() {
        prefs.lockPrivateDnsSettings = true
        connect()
        event("com.android.settings", AccessibilityEvent.TYPE_VIEW_CLICKED, "Private DNS")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertTrue(overlayText().contains("מסך הגדרות ה-DNS הפרטי נעול"))

        nextBlock()
        shadowOf(service).setRootInActiveWindow(
            node("com.android.settings", children = arrayOf(node(null, "Private DNS"), node(null, "Private DNS provider hostname")))
        )
        event("com.android.settings", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)

        prefs.lockPrivateDnsSettings = false
        nextBlock()
        event("com.android.settings", AccessibilityEvent.TYPE_VIEW_CLICKED, "Private DNS")
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)
    }

    @Test
    fun tamperGuardSendsSettingsScreensAboutTheAppHome() {
        prefs.isLockdownEnabled = true
        connect()
        event("com.android.settings", text = "מגן הקודש – נגישות")
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        event("com.android.settings", text = "App info: Force stop Wi-Fi")
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())

        event("com.android.settings", text = "מגן הקודש Uninstall")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertTrue(overlayText().contains("לא ניתן להסיר, לעצור או לאפס"))

        nextBlock()
        event("com.google.android.packageinstaller", text = "Deactivate device admin app Kodeshield uninstall")
        assertTrue(overlayText().contains("הרשאת מנהל המכשיר"))

        ShadowSystemClock.advanceBy(Duration.ofSeconds(12))
        event("com.android.settings", text = "מגן הקודש – נגישות")
        assertEquals(3, shadowOf(service).globalActionsPerformed.size)
        assertTrue(overlayText().contains("לא ניתן לכבות את שירות ההגנה"))
    }

    private fun overlayButton(id: Int): View = overlays().single().findViewById<View>(id)!!

    private fun whitelisted(key: String) = runBlocking { db.temporaryWhitelistDao().isWhitelisted(key) }

    @Test
    fun overlayTrialBypassWhitelistsTheTargetForFifteenMinutes() {
        blockApp("com.example.game")
        assertEquals(View.GONE, overlayButton(R.id.btnAiReCheck).visibility)
        overlayButton(R.id.btnSandboxBypass).performClick()
        assertTrue(overlays().isEmpty())
        assertEquals("אושר חד-פעמית ל-15 דקות (מצב ניסיון)", latestToast())
        idleUntil { whitelisted("com.example.game") }
        assertFalse(runBlocking { db.temporaryWhitelistDao().isWhitelisted("com.example.game", System.currentTimeMillis() + 16 * 60_000) })
    }

    @Test
    fun overlayHidesTheBypassInLockdownAndGoesHome() {
        prefs.isLockdownEnabled = true
        blockApp("com.example.game")
        assertEquals(View.GONE, overlayButton(R.id.btnSandboxBypass).visibility)
        overlayButton(R.id.btnGoHome).performClick()
        assertTrue(overlays().isEmpty())
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, shadowOf(service).globalActionsPerformed.last())
    }

    @Test
    fun overlaySharesTheBlockReport() {
        blockApp("com.example.game")
        val share = overlayButton(R.id.btnShareBlockReport)
        share.performClick()
        assertFalse(share.isEnabled)
        @Suppress("DEPRECATION")
        val report = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("מקור: com.example.game"))
        assertTrue(report.contains("נחסם עקב אפליקציה ברשימת החסימה"))
    }

    @Test
    fun aiReCheckFallsBackToTheHeuristicsWhenTheEnginesFail() {
        prefs.geminiApiKey = "user-key"
        engines.server.enqueue(MockResponse().setResponseCode(500))
        engines.unreachable("free")
        connect()
        browse("https://www.pinterest.com/search/pins/?q=art", "nude woman photo")
        idleUntil { overlays().isNotEmpty() }
        overlayButton(R.id.btnAiReCheck).performClick()
        idleUntil { overlayButton(R.id.btnAiReCheck).isEnabled }
        assertTrue(overlayText().contains("נמצאו תיאורי תמונות לא צנועים"))
        assertEquals(1, engines.server.requestCount)
        assertFalse(whitelisted("https://www.pinterest.com/search/pins/?q=art"))
    }

    @Test
    fun aiReCheckApprovalWhitelistsThePageForADay() {
        engines.answerFree(true, "דיון רפואי")
        connect()
        val url = "https://www.reddit.com/r/medicine"
        browse(url, "nude woman photo")
        idleUntil { overlays().isNotEmpty() }
        overlayButton(R.id.btnAiReCheck).performClick()
        idleUntil { overlays().isEmpty() }
        assertEquals("אושר על ידי AI ל-24 שעות: דיון רפואי", latestToast())
        idleUntil { whitelisted(url) }
        assertFalse(runBlocking { db.temporaryWhitelistDao().isWhitelisted(url, System.currentTimeMillis() + 25 * 3_600_000L) })
    }

    @Test
    fun aiApprovalOfAnEarlierPageLeavesTheNewerBlockOpen() {
        connect()
        browse("https://www.reddit.com/r/medicine", "nude woman photo")
        idleUntil { overlays().isNotEmpty() }
        overlayButton(R.id.btnAiReCheck).performClick()
        nextBlock()
        browse("https://www.reddit.com/r/art", "nude woman photo")
        idleUntil { overlayText().contains("r/art") }
        engines.answerFree(true, "דיון רפואי")
        idleUntil { whitelisted("https://www.reddit.com/r/medicine") }
        assertTrue(overlayText().contains("r/art"))
    }
}
