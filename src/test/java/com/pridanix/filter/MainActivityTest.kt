/*
 * Exercises the main screen through Robolectric by clicking views by id, then checking texts,
 * visibility, stored preferences, database rows, toasts, dialogs and started intents. setUp gives
 * each test a fresh database and preference wrapper, and preference writes made before launch
 * decide which screen the activity opens on. launch must run before any view helper, because every
 * helper reaches the activity through controller. launchDashboard builds on launch: it marks the
 * wizard done, turns the service on, and waits until the ten seeded domains are counted. tearDown
 * clears the update-URL property that startUpdate sets, so it cannot carry into later tests.
 */
package com.pridanix.filter

import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pridanix.filter.admin.LockdownManager
import com.pridanix.filter.admin.PridaNixDeviceAdminReceiver
import com.pridanix.filter.data.BlockLogEntity
import com.pridanix.filter.data.BlockedAppEntity
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.ui.MainActivity
import com.pridanix.filter.ui.NoPasteEditText
import com.pridanix.filter.ui.WizardDemoView
import com.pridanix.filter.util.BlockDiagnosticReporter
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Replaced in every setUp, so rows added by one test never reach another.
     */
    private lateinit var db: PridaNixDatabase
    /**
     * Writes through this wrapper before launch() choose the first screen: wizard step or
     * dashboard.
     */
    private lateinit var prefs: PreferencesManager
    /**
     * Assigned only by launch(); any view helper called before then throws because the lateinit is
     * unset.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so after a second launch() in one test the helpers
     * reach the newest activity instance.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        db = freshDatabase()
        prefs = PreferencesManager(app())
    }

    @After
    fun tearDown() {
        // The update URL is a JVM-wide system property, so it must be cleared here or it would
        // leak into later tests.
        System.clearProperty("pridanix.update.url")
    }

    private fun launch(): MainActivity {
        // setup() drives the activity through create, start, resume and visible, so the first
        // screen is already chosen when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** A completed setup with the service on opens on the dashboard; the seeded domains are listed. */
    private fun launchDashboard(): MainActivity {
        prefs.isSetupWizardCompleted = true
        enableServiceInSystem()
        launch()
        // The manage button label carries the domain count. Waiting for "(10 אתרים)" ensures the
        // asynchronously loaded seed list is on screen before any test asserts on it.
        idleUntil { button(R.id.btnManageDomainsDialog).text.contains("(10 אתרים)") }
        return activity
    }

    /**
     * The !! makes a missing id fail at the lookup itself rather than at a later, less clear line.
     */
    private fun <T : View> find(id: Int): T = activity.findViewById<T>(id)!!
    private fun button(id: Int): Button = find(id)
    private fun text(id: Int): String = find<TextView>(id).text.toString()
    /**
     * Checks only the view's own visibility flag, not whether a parent container is hidden.
     */
    private fun shown(id: Int): Boolean = find<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = button(id).performClick()
    /**
     * The demo view's content description stands in for its current animation, so two routes can
     * be compared as strings.
     */
    private fun demo(): String = find<WizardDemoView>(R.id.wizardDemoView).contentDescription.toString()
    /**
     * Each call removes the next queued intent, so the calls must follow the order in which the
     * screen started activities.
     */
    private fun nextStarted(): Intent = shadowOf(app()).nextStartedActivity

    private fun lockDown() {
        // Only flips the preference; no device-admin flow is involved, so lockdown refusals can be
        // tested directly.
        prefs.isLockdownEnabled = true
    }

    @Test
    fun wizardWalksItsSixStepsAndStoresCompletion() {
        // A fresh install opens on step 1 of 6 with the progress bar at 1 and the dashboard
        // hidden.
        launch()
        assertEquals("שלב 1 מתוך 6", text(R.id.tvWizardStepIndicator))
        assertEquals("התחל הגדרה ⬅️", text(R.id.btnWizardNext))
        assertEquals(1, find<ProgressBar>(R.id.progressWizard).progress)
        assertTrue(shown(R.id.layoutWizardStep1) && !shown(R.id.layoutDashboardContainer))
        val welcome = demo()

        // Moving to step 2 must also swap the demo, which is checked by comparing it with the
        // welcome description.
        click(R.id.btnWizardNext)
        assertEquals("שלב 2 מתוך 6", text(R.id.tvWizardStepIndicator))
        assertTrue(shown(R.id.layoutWizardStep2) && !shown(R.id.layoutWizardStep1))
        assertTrue(demo() != welcome)
        click(R.id.btnWizardPrev)
        assertTrue(shown(R.id.layoutWizardStep1))

        // Five clicks from step 1 reach step 6, where the button text changes to the "enter the
        // app" label.
        repeat(5) { click(R.id.btnWizardNext) }
        assertEquals("שלב 6 מתוך 6", text(R.id.tvWizardStepIndicator))
        assertEquals("כניסה לאפליקציה ✅", text(R.id.btnWizardNext))
        // The click on the last step leaves the wizard, shows the dashboard and persists
        // completion.
        click(R.id.btnWizardNext)
        assertTrue(shown(R.id.layoutDashboardContainer) && !shown(R.id.layoutWizardContainer))
        assertTrue(prefs.isSetupWizardCompleted)

        // The wizard can be reopened from the dashboard; it restarts at step 1, and Skip returns
        // straight to the dashboard.
        click(R.id.btnOpenWizard)
        assertEquals("שלב 1 מתוך 6", text(R.id.tvWizardStepIndicator))
        click(R.id.btnWizardSkip)
        assertTrue(shown(R.id.layoutDashboardContainer))
    }

    @Test
    fun wizardStartStepFollowsSetupAndServiceState() {
        // With completion stored but the accessibility service off, the wizard resumes at step 3
        // instead of step 1.
        prefs.isSetupWizardCompleted = true
        launch()
        assertEquals("שלב 3 מתוך 6", text(R.id.tvWizardStepIndicator))

        // A second launch with the service on goes straight to the dashboard, so both conditions
        // are needed to skip the wizard.
        enableServiceInSystem()
        launch()
        assertTrue(shown(R.id.layoutDashboardContainer))
    }

    @Test
    fun xiaomiRouteSwitchesTextsButtonsAndDemo() {
        launch()
        // Three clicks from step 1 reach step 4, the battery step, where the brand route buttons
        // live.
        repeat(3) { click(R.id.btnWizardNext) }
        val standard = demo()
        assertFalse(shown(R.id.btnWizardXiaomiAutostart))

        // Choosing the brand route reveals two extra buttons, retitles the battery step and
        // changes the demo.
        find<Button>(R.id.btnWizardBrandXiaomi).performClick()
        assertTrue(shown(R.id.btnWizardXiaomiAutostart) && shown(R.id.btnWizardXiaomiAppBattery))
        assertTrue(text(R.id.tvWizardBatteryTitle).contains("שיאומי"))
        assertTrue(demo() != standard)

        // Switching back hides the extra buttons and restores the exact standard demo, so the demo
        // depends only on the chosen route.
        click(R.id.btnWizardBrandStandard)
        assertFalse(shown(R.id.btnWizardXiaomiAppBattery))
        assertEquals(standard, demo())
    }

    @Test
    fun wizardStepButtonsOpenTheSystemScreens() {
        launch()
        // Each wizard button starts the matching system settings screen; every nextStarted()
        // consumes one intent in click order.
        click(R.id.btnWizardOpenAppInfo)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
        click(R.id.btnWizardOpenAccessibility)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().action)
        click(R.id.btnWizardIgnoreBattery)
        val battery = nextStarted()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery exemption request targets this app through a package: URI.
        assertEquals("package:com.pridanix.filter", battery.dataString)
        click(R.id.btnWizardXiaomiAutostart)
        assertEquals("com.miui.securitycenter", nextStarted().component!!.packageName)

        // The DNS button opens a dialog naming the host rather than starting an activity.
        click(R.id.btnWizardDnsAdGuard)
        assertTrue(latestDialog().message().contains("family.adguard-dns.com"))
    }

    @Test
    fun serviceTurningOnAdvancesStepThree() {
        launch()
        // Two clicks reach step 3, whose status line reads off while the service is disabled.
        repeat(2) { click(R.id.btnWizardNext) }
        assertTrue(text(R.id.tvWizardAccessibilityStatus).contains("כבוי"))

        enableServiceInSystem()
        // Pausing and resuming makes the screen re-read the service state; once the service is on,
        // the wizard moves itself on to step 4.
        controller.pause().resume()
        assertEquals("שלב 4 מתוך 6", text(R.id.tvWizardStepIndicator))
        assertTrue(text(R.id.tvWizardAccessibilityStatus).contains("פעיל"))
    }

    @Test
    fun protectionStatusShowsServiceBatteryAndPrivateDns() {
        launch()
        // Initially the service is off, private DNS is not configured and the battery button is
        // visible.
        assertTrue(text(R.id.tvAccessibilityStatus).contains("כבוי"))
        assertTrue(text(R.id.tvPrivateDnsStatus).contains("לא מוגדר"))
        assertTrue(shown(R.id.btnIgnoreBatteryOpt))

        val pm = app().getSystemService(Context.POWER_SERVICE) as PowerManager
        // Grants the battery exemption and writes a hostname-mode private DNS directly into global
        // settings, then resumes so the screen reloads both.
        shadowOf(pm).setIgnoringBatteryOptimizations(app().packageName, true)
        Settings.Global.putString(app().contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(app().contentResolver, "private_dns_specifier", "family.cloudflare-dns.com")
        controller.pause().resume()

        // The resolved host shows in the status line and in the summary checklist, and the battery
        // button hides once the exemption holds.
        assertTrue(text(R.id.tvPrivateDnsStatus).contains("family.cloudflare-dns.com"))
        assertTrue(text(R.id.tvWizardBatteryStatus).contains("מאושר"))
        assertFalse(shown(R.id.btnIgnoreBatteryOpt))
        assertTrue(text(R.id.tvWizardSummaryChecklist).contains("✅ סינון רשת (DNS): family.cloudflare-dns.com"))
    }

    @Test
    fun privateDnsSetupCopiesTheHostAndOpensConnectionSettings() {
        launchDashboard()
        // The lock is set first so the test can show that choosing a provider clears it and leaves
        // the system setting editable.
        prefs.lockPrivateDnsSettings = true
        click(R.id.btnConfigureDns)
        // The first provider in the list is the one whose host the instructions, clipboard and
        // later assertions expect.
        latestDialog().listView.performItemClick(null, 0, 0)

        val instructions = latestDialog()
        assertTrue(instructions.message().contains("family.cloudflare-dns.com"))
        val clipboard = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("family.cloudflare-dns.com", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertFalse(prefs.lockPrivateDnsSettings)

        // Confirming the instructions opens the wireless settings screen, where private DNS is
        // edited.
        clickPositive(instructions)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().action)
    }

    @Test
    fun filterSwitchesAreStoredAndRefusedInLockdown() {
        launchDashboard()
        val lockDns = find<CompoundButton>(R.id.switchLockPrivateDns)
        val safeSearch = find<CompoundButton>(R.id.switchEnforceSafeSearch)
        val pause = find<CompoundButton>(R.id.switchPauseFilterTesting)
        // Each switch writes straight through to its preference on change; no save step is needed.
        lockDns.isChecked = true
        safeSearch.isChecked = false
        pause.isChecked = true
        assertTrue(prefs.lockPrivateDnsSettings)
        assertFalse(prefs.enforceSafeSearchAndRestrictedMode)
        assertTrue(prefs.isFilterPausedForTesting)

        pause.isChecked = false
        safeSearch.isChecked = true
        // Lockdown is switched on after the dashboard was built, so the listeners must check the
        // preference at the moment of the change.
        lockDown()
        // In lockdown, safe search and the DNS lock cannot be turned off, and the pause cannot be
        // turned on; each attempt is reverted and a toast is shown.
        safeSearch.isChecked = false
        assertTrue(safeSearch.isChecked)
        assertEquals("חיפוש בטוח נעול קבוע במצב נעילה 🔒", latestToast())
        lockDns.isChecked = false
        assertTrue(lockDns.isChecked)
        assertEquals("נעילת ה-DNS קבועה במצב נעילה 🔒", latestToast())
        pause.isChecked = true
        assertFalse(pause.isChecked)
        assertFalse(prefs.isFilterPausedForTesting)
        assertEquals("לא ניתן להשהות את ההגנה במצב נעילה קבועה", latestToast())
    }

    @Test
    fun blockingAWebsiteStoresTheCleanDomain() {
        launchDashboard()
        val field = find<EditText>(R.id.etNewDomain)
        field.setText("https://www.Example.org/some/page")
        click(R.id.btnAddDomain)
        idleUntil { button(R.id.btnManageDomainsDialog).text.contains("(11 אתרים)") }
        assertEquals("", field.text.toString())
        assertEquals("האתר example.org נוסף לרשימת החסימה ✅", latestToast())
        // single() also proves the domain was stored once and flagged as a domain rather than a
        // keyword.
        val stored = runBlocking { db.blockedKeywordsDao().getAll() }.single { it.keyword == "example.org" }
        assertTrue(stored.isDomain)
    }

    @Test
    fun invalidDomainsAreRejected() {
        launchDashboard()
        for (typed in listOf("", "localhost", "https://www./x")) {
            find<EditText>(R.id.etNewDomain).setText(typed)
            click(R.id.btnAddDomain)
            assertEquals("נא להזין כתובת אתר תקינה (למשל example.com)", latestToast())
        }
        // Lets any pending background work run before counting, so a late insert would still be
        // caught; the count must stay at the seeded 10.
        idleUntil { true }
        assertEquals(10, runBlocking { db.blockedKeywordsDao().getAll() }.count { it.isDomain })
    }

    private fun domainRows(): List<TextView> =
        latestDialog().window!!.decorView.allViews().filterIsInstance<TextView>().filter { it.text.startsWith("🌐") }

    @Test
    fun manageDialogRemovesATappedDomainUnlessLockedDown() {
        launchDashboard()
        click(R.id.btnManageDomainsDialog)
        var rows = domainRows()
        assertEquals(10, rows.size)
        // Tapping a row removes that domain at once, taking the count from 10 to 9.
        rows.first { it.text.contains("pornhub.com") }.performClick()
        idleUntil { button(R.id.btnManageDomainsDialog).text.contains("(9 אתרים)") }
        assertEquals("האתר הוסר מהרשימה", latestToast())

        // In lockdown, tapping a row only shows a refusal toast, and after idling the count is
        // still 9.
        lockDown()
        click(R.id.btnManageDomainsDialog)
        rows = domainRows()
        rows.first().performClick()
        assertEquals("לא ניתן להסיר אתר במצב נעילה קבועה", latestToast())
        idleUntil { true }
        assertTrue(button(R.id.btnManageDomainsDialog).text.contains("(9 אתרים)"))
    }

    private fun addLauncherApp(pkg: String, label: String) {
        // Registers a launcher activity for the main/launcher intent, which is how the picker
        // finds apps to offer.
        val launcher = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app().packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        })
    }

    private fun blockedAppRows(): List<String> =
        find<View>(R.id.containerBlockedApps).texts()

    @Test
    fun appPickerBlocksAndUnblocksApps() {
        addLauncherApp("com.example.game", "Game")
        addLauncherApp("com.example.chat", "Chat")
        launchDashboard()

        click(R.id.btnPickAppToBlock)
        idleUntil { dialogShown() }
        var picker = latestDialog()
        // Two apps were registered and both are offered; the activity's own package is not among
        // them.
        assertEquals(2, picker.listView.adapter.count) // this app is not offered
        // Entries are listed by label, so item 0 is Chat and item 1 is Game; checking item 1
        // blocks Game.
        assertEquals("Chat", picker.listView.adapter.getItem(0))
        picker.listView.performItemClick(null, 1, 1)
        clickPositive(picker)
        idleUntil { blockedAppRows().any { it.startsWith("🚫 Game") } }

        click(R.id.btnPickAppToBlock)
        idleUntil { latestDialog() !== picker }
        picker = latestDialog()
        // On reopening, Game is already checked. Clicking item 0 checks Chat and clicking item 1
        // unchecks Game, leaving only Chat blocked.
        assertTrue(picker.listView.isItemChecked(1))
        picker.listView.performItemClick(null, 0, 0)
        picker.listView.performItemClick(null, 1, 1)
        clickPositive(picker)
        idleUntil { blockedAppRows().size == 1 && blockedAppRows()[0].startsWith("🚫 Chat") }

        // Tapping the first row of the blocked list unblocks that app, leaving the empty-list
        // placeholder.
        find<View>(R.id.containerBlockedApps).allViews().filterIsInstance<TextView>()[0].performClick()
        idleUntil { blockedAppRows() == listOf("אין אפליקציות חסומות כרגע.") }
    }

    @Test
    fun appListChangesAreRefusedInLockdown() {
        addLauncherApp("com.example.game", "Game")
        // The row is inserted directly into the database and lockdown is set before launch, so the
        // list starts locked with Chat in it.
        runBlocking { db.blockedAppsDao().insert(BlockedAppEntity("com.example.chat", "Chat")) }
        lockDown()
        launchDashboard()
        idleUntil { blockedAppRows() == listOf("🚫 Chat") }
        find<View>(R.id.containerBlockedApps).allViews().filterIsInstance<TextView>()[0].performClick()
        assertEquals("לא ניתן להסיר אפליקציה במצב נעילה קבועה", latestToast())

        click(R.id.btnPickAppToBlock)
        idleUntil { dialogShown() }
        // Checking Game and confirming is refused in lockdown; the database still holds only the
        // original package.
        latestDialog().listView.performItemClick(null, 0, 0)
        clickPositive(latestDialog())
        assertEquals("לא ניתן לשנות אפליקציות חסומות במצב נעילה קבועה", latestToast())
        idleUntil { true }
        assertEquals(listOf("com.example.chat"), runBlocking { db.blockedAppsDao().getAll() }.map { it.packageName })
    }

    @Test
    fun blockLogListsCountsExpandsAndClears() {
        runBlocking {
            // Two log rows make the toggle label show "(2 אירועים)"; the list stays hidden until
            // the toggle is clicked.
            db.blockLogsDao().insertLog(BlockLogEntity(targetAppOrUrl = "com.example.game", triggerReason = "נחסם"))
            db.blockLogsDao().insertLog(BlockLogEntity(targetAppOrUrl = "xvideos.com", triggerReason = "נחסם"))
        }
        launchDashboard()
        idleUntil { text(R.id.btnToggleLogs).contains("(2 אירועים)") }
        assertFalse(shown(R.id.containerBlockLogs))
        click(R.id.btnToggleLogs)
        assertTrue(shown(R.id.containerBlockLogs))
        assertTrue(text(R.id.btnToggleLogs).startsWith("🙈 הסתר"))
        // Each expanded entry names its target after "מקור:".
        assertTrue(find<View>(R.id.containerBlockLogs).texts().any { it.contains("מקור: xvideos.com") })

        // Clearing resets the counter to 0 and replaces the entries with a single placeholder
        // text.
        click(R.id.btnClearLogs)
        idleUntil { text(R.id.btnToggleLogs).contains("(0 אירועים)") }
        assertEquals(listOf("אין חסימות מתועדות עדיין."), find<View>(R.id.containerBlockLogs).texts())
    }

    @Test
    fun dashboardSharesTheLastBlockReport() {
        // Stores a block snapshot before launch so the dashboard share button has a report to
        // send.
        BlockDiagnosticReporter.saveBlockSnapshot(app(), null, "xvideos.com", "הגישה לדף זה נחסמה", "xvideos.com", "")
        launchDashboard()
        click(R.id.btnShareLastBlockFromDashboard)
        val chooser = nextStarted()
        // The share goes through a chooser that wraps an ACTION_SEND whose text carries the
        // dashboard heading and the snapshot's source and reason.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("דיווח מלוח הבקרה") && report.contains("דיווח על חסימה שגויה"))
        assertTrue(report.contains("מקור: xvideos.com") && report.contains("סיבה: הגישה לדף זה נחסמה"))
    }

    @Test
    fun lockdownNeedsTheServiceThenDeviceAdmin() {
        prefs.isSetupWizardCompleted = true
        launch()
        // Skip is needed because a completed setup with the service off opens on step 3, not on
        // the dashboard.
        click(R.id.btnWizardSkip)
        click(R.id.btnToggleLockdown)
        // Lockdown is refused before any dialog while the accessibility service is off.
        assertEquals("יש להפעיל תחילה את שירות ההגנה בנגישות", latestToast())

        enableServiceInSystem()
        click(R.id.btnToggleLockdown)
        // With the service on, confirming the warning requests device admin for the receiver class
        // through startActivityForResult; lockdown stays off until a result arrives.
        clickPositive(latestDialog())
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        @Suppress("DEPRECATION")
        val admin = request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)!!
        assertEquals(PridaNixDeviceAdminReceiver::class.java.name, admin.className)
        assertFalse(prefs.isLockdownEnabled)

        val dpm = app().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The admin must be reported active before the OK result is delivered; only then does the
        // handler enable lockdown and the DNS lock together.
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, null)
        assertTrue(prefs.isLockdownEnabled && prefs.lockPrivateDnsSettings)
        // Lockdown disables the safe-search switch, hides the pause switch and updates the banner,
        // the status line and the DNS switch text.
        assertFalse(find<View>(R.id.switchEnforceSafeSearch).isEnabled)
        assertFalse(shown(R.id.switchPauseFilterTesting))
        assertEquals("מצב פעולה: נעילה קבועה פעילה 🔒", text(R.id.tvModeBanner))
        assertTrue(text(R.id.tvLockdownStatus).contains("מניעת הסרה פעילה"))
        assertTrue(text(R.id.switchLockPrivateDns).contains("נעול קבוע"))
    }

    private fun challengeField(): NoPasteEditText =
        latestDialog().window!!.decorView.allViews().filterIsInstance<NoPasteEditText>().single()

    private fun submitChallenge(typed: String) {
        // Opens a fresh challenge dialog on each call, types the text and confirms it.
        click(R.id.btnToggleLockdown)
        challengeField().setText(typed)
        clickPositive(latestDialog())
    }

    @Test
    fun unlockWaitsThenTakesTheTypedChallengeInItsWindow() {
        lockDown()
        launchDashboard()
        // The first click and confirm start the cooldown; the status shows 46 minutes right after
        // the start.
        click(R.id.btnToggleLockdown)
        clickPositive(latestDialog())
        assertTrue(text(R.id.tvLockdownStatus).contains("ספירה לאחור: 46 דק'"))

        click(R.id.btnToggleLockdown)
        // Clicking again during the wait shows the remaining time; the regex accepts 45 or 46 so
        // the test holds whichever way the minutes are rounded.
        assertTrue(Regex("נותרו עוד 4[56] דקות").containsMatchIn(latestDialog().message()))

        // After 46 minutes the 45-minute wait is over, so the click now shows the challenge field.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(46))
        click(R.id.btnToggleLockdown)
        val clipboard = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A paste into the no-paste field leaves it empty, so the text must be typed.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "העתקה"))
        challengeField().onTextContextMenuItem(android.R.id.paste)
        assertEquals("", challengeField().text.toString())
        latestDialog().dismiss()

        // A mismatching text shows the mismatch toast and lockdown stays on.
        submitChallenge("ברם צריך")
        assertEquals("הטקסט אינו תואם במדויק לספר (בדוק כתיב חסר וראשי תיבות) ונסה שוב.", latestToast())
        assertTrue(prefs.isLockdownEnabled)

        // The exact challenge constant, typed inside the window, turns lockdown off and shows the
        // pause switch again.
        submitChallenge(LockdownManager.TANYA_CHAPTER_41_CHALLENGE)
        assertEquals("מצב הנעילה כובה. חזרת למצב ניסיון.", latestToast())
        assertFalse(prefs.isLockdownEnabled)
        assertTrue(shown(R.id.switchPauseFilterTesting))
    }

    @Test
    fun challengeIsRefusedOnceTheWindowHasClosed() {
        lockDown()
        launchDashboard()
        // The cooldown is started directly; at 50 minutes the window is open, since it spans
        // minutes 45 to 60.
        LockdownManager(app()).startUnlockCooldown()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(50))
        click(R.id.btnToggleLockdown)
        challengeField().setText(LockdownManager.TANYA_CHAPTER_41_CHALLENGE)
        // Eleven more minutes bring the total to 61, past the window's end, so even the correct
        // text is refused and lockdown stays on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        clickPositive(latestDialog())
        assertEquals("חלון 15 הדקות הסתיים. יש להפעיל המתנה של 45 דקות מחדש.", latestToast())
        assertTrue(prefs.isLockdownEnabled)
    }

    private fun startUpdate(server: MockWebServer) {
        // Points the updater at the mock server through the system property. The button is
        // disabled while downloading and re-enabled when the download ends, which is what the wait
        // watches for.
        System.setProperty("pridanix.update.url", server.url("/latest.apk").toString())
        click(R.id.btnOtaUpdate)
        assertFalse(button(R.id.btnOtaUpdate).isEnabled)
        idleUntil { button(R.id.btnOtaUpdate).isEnabled }
    }

    @Test
    fun otaUpdateDownloadsTheApkAndOpensTheInstaller() {
        // A 40,000-byte pattern is queued twice, one copy for each startUpdate call in this test.
        val apk = ByteArray(40_000) { it.toByte() }
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(apk))) }
            launchDashboard()
            // When the app may request installs, the download is cached and an installer VIEW
            // intent is started for it through the file provider authority.
            shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
            startUpdate(server)
            assertEquals(100, find<ProgressBar>(R.id.progressOtaUpdate).progress)
            assertEquals("ההורדה הושלמה! פותח מסך התקנת עדכון...", text(R.id.tvOtaStatus))
            val cached = File(app().externalCacheDir ?: app().cacheDir, "PridaNix-Update.apk")
            assertTrue(cached.readBytes().contentEquals(apk))
            val install = nextStarted()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.pridanix.filter.fileprovider", install.data!!.authority)

            // Without install permission, the second download ends by opening the unknown-sources
            // settings screen instead of the installer.
            shadowOf(app().packageManager).setCanRequestPackageInstalls(false)
            startUpdate(server)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)
        }
    }

    @Test
    fun otaUpdateShowsAServerError() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            launchDashboard()
            startUpdate(server)
            assertTrue(text(R.id.tvOtaStatus).startsWith("שגיאה בעדכון:"))
            assertTrue(text(R.id.tvOtaStatus).contains("500"))
        }
    }
}
