/*
 * Drives the app's single main screen, which switches between a six-step setup wizard and a
 * dashboard of three cards. The cards cover protection status and DNS, blocked sites and apps, and
 * block logs with lockdown. onCreate decides whether the wizard shows and at which step, wires
 * every listener once, and starts Room flow collectors that keep cached lists and counters
 * current. onResume calls refreshStatusUi, which re-reads accessibility, battery-exemption and
 * Private DNS state after the user comes back from a system settings screen. That call also moves
 * the wizard forward when the service has just been turned on. Lockdown state lives in
 * PreferencesManager and LockdownManager. Every edit path checks it again at the moment of the
 * action, so a screen rendered before lockdown cannot undo it.
 */
package com.pridanix.filter.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.pridanix.filter.admin.LockdownManager
import com.pridanix.filter.data.BlockLogEntity
import com.pridanix.filter.data.BlockedAppEntity
import com.pridanix.filter.data.BlockedKeywordEntity
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.databinding.ActivityMainBinding
import com.pridanix.filter.service.FilterAccessibilityService
import com.pridanix.filter.update.OtaUpdateManager
import com.pridanix.filter.util.BlockDiagnosticReporter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Each piece of state here is either a mirror of a persisted preference or database flow, or a
 * wizard flag. The wizard flags live only in memory and are rebuilt in every onCreate.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding
    private lateinit var prefs: PreferencesManager
    internal lateinit var db: PridaNixDatabase
    private lateinit var lockdownManager: LockdownManager
    internal lateinit var otaUpdateManager: OtaUpdateManager
    /**
     * Flipped only by btnToggleLogs. It decides both the visibility of containerBlockLogs and
     * which of the two label texts updateLogsToggleLabel picks.
     */
    private var isLogsExpanded: Boolean = false
    /**
     * Set by renderBlockLogs on every flow emission, so the toggle label shows the size of the
     * last list received without touching the database.
     */
    private var cachedLogsCount: Int = 0
    /**
     * A SimpleDateFormat instance is not thread-safe. It is used only inside renderBlockLogs,
     * which runs in a lifecycleScope collector on the main dispatcher.
     */
    private val timeFormatter = SimpleDateFormat("HH:mm:ss dd/MM", Locale.getDefault())
    /**
     * The domains of the last observeAll emission. showManageDomainsDialog builds its rows from
     * this list, so the dialog shows the list as it stood when it was opened.
     */
    internal var cachedDomains: List<BlockedKeywordEntity> = emptyList()
    /**
     * Snapshot used by the app picker to pre-check rows and to tell which packages were blocked
     * when it opened.
     */
    internal var cachedBlockedApps: List<BlockedAppEntity> = emptyList()

    // Wizard State Management variables
    private var isWizardActive: Boolean = false
    /**
     * One-based, kept within 1..TOTAL_WIZARD_STEPS by the Prev/Next handlers.
     * renderWizardVisibilityAndStep matches it against list index + 1.
     */
    private var currentWizardStep: Int = 1
    /**
     * Starts from isXiaomiDevice() in onCreate. The two brand buttons then override it, so the
     * route the user picks wins over detection.
     */
    private var isWizardXiaomiRoute: Boolean = false
    /**
     * Edge detector for the accessibility service. refreshStatusUi advances the wizard only when
     * this is false and the service is now on, and then stores the new value.
     */
    private var wasServiceEnabledLastCheck: Boolean = false

    /**
     * Registered as a property initializer, so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires.
     */
    private val deviceAdminLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is not read. Admin state is queried directly, so backing out of the
        // system screen and declining both end in the else branch.
        if (lockdownManager.isAdminActive()) {
            lockdownManager.enableProductionLockdown()
            refreshStatusUi()
            Toast.makeText(this, "🔒 נעילה קבועה + הגנת מניעת הסרה הופעלו בהצלחה!", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, "יש לאשר 'הפעל אפליקציית מנהל מכשיר' כדי למנוע הסרה מהמסך הראשי", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The order matters: the managers and the edge-detector flag must exist before the setup
     * methods attach listeners and before the first wizard render reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the forced light theme applies before any view is
        // inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PreferencesManager(this)
        // getInstance suggests a shared database object. All three DAOs used below come from this
        // one handle.
        db = PridaNixDatabase.getInstance(this)
        lockdownManager = LockdownManager(this)
        otaUpdateManager = OtaUpdateManager(this)

        // Remember the current service state and pick the wizard route for this device
        wasServiceEnabledLastCheck = isAccessibilityServiceEnabled()
        // Only a first guess. Brand buttons in the wizard can flip it later.
        isWizardXiaomiRoute = isXiaomiDevice()
        
        // Three outcomes. If setup was never completed, the wizard opens at step 1. If setup is
        // complete but the service is off, it opens at step 3. Otherwise the dashboard shows.
        // Example: a completed install whose service was turned off by the system reopens directly
        // on the toggle step.
        if (!prefs.isSetupWizardCompleted) {
            isWizardActive = true
            currentWizardStep = 1
        } else {
            // Reopen the wizard if the accessibility service is off after setup
            if (!wasServiceEnabledLastCheck) {
                isWizardActive = true
                currentWizardStep = 3 // Accessibility toggle step
            }
        }

        // setupWizard also paints the brand buttons through updateWizardBrandUi, so the route
        // colours are correct before the first render.
        setupWizard()
        setupCard1ProtectionAndDns()
        setupCard2WebsitesAndApps()
        setupCard3LogsAndLockdown()

        // Runs last so that it works on fully wired views and the final isWizardActive and
        // currentWizardStep values.
        renderWizardVisibilityAndStep()
    }

    /**
     * onResume runs after each return from the accessibility, battery, DNS or device-admin
     * screens. This is how the status text and the step-3 auto-advance notice changes made outside
     * the app.
     */
    override fun onResume() {
        super.onResume()
        refreshStatusUi()
    }

    // ── Xiaomi / Wizard Routing ──────────────────────────────────────────────────
    private fun isXiaomiDevice(): Boolean {
        // Build fields are null-coalesced to an empty string before lowercasing, so a missing
        // value simply fails every contains test.
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        val brand = (Build.BRAND ?: "").lowercase()
        // Substring matching on either field: a brand value of "Redmi" lowercases to "redmi" and
        // matches even if the manufacturer string differs.
        return manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") ||
               brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")
    }

    /**
     * Opens this package's app-info screen and shows the hint toast only after startActivity
     * succeeds. If no activity handles the intent, the general settings screen opens with no
     * toast.
     */
    private fun openAppDetailsSettings(fallbackMessage: String) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
            Toast.makeText(this, fallbackMessage, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            val intent = Intent(Settings.ACTION_SETTINGS)
            startActivity(intent)
        }
    }

    private fun updateWizardBrandUi() {
        // The two buttons swap the same pair of tints and text colours, so exactly one of them
        // always looks selected.
        val activeNavy = ColorStateList.valueOf(0xFF042B59.toInt())
        val activeWhite = ColorStateList.valueOf(0xFFFFFFFF.toInt())

        // Besides colours, the route rewrites the step texts for restricted settings and battery,
        // and decides whether the two extra vendor buttons on the battery step appear.
        if (isWizardXiaomiRoute) {
            binding.btnWizardBrandXiaomi.backgroundTintList = activeNavy
            binding.btnWizardBrandXiaomi.setTextColor(0xFFFFFFFF.toInt())
            binding.btnWizardBrandStandard.backgroundTintList = activeWhite
            binding.btnWizardBrandStandard.setTextColor(0xFF042B59.toInt())

            binding.tvWizardBrandHint.text = "מסלול שיאומי נבחר — כולל 'הגדרות מוגבלות', 'הפעלה אוטומטית' ו'ללא הגבלות סוללה'."
            binding.tvWizardRestrictedDesc.text = "בשיאומי חובה לאשר 'הגדרות מוגבלות' לפני הנגישות:\n" +
                "לחץ על הכפתור ← גלול לתחתית המסך ← והפעל את 'אפשר הגדרות מוגבלות'."
            binding.tvWizardBatteryTitle.text = "שלב 3: יציבות בשיאומי (ללא כיבוי ברקע)"
            binding.tvWizardBatteryDesc.text = "מכשירי שיאומי מכבים אפליקציות ברקע. הפעל 'ללא הגבלות סוללה' + 'הפעלה אוטומטית' כדי שההגנה תישאר פעילה תמיד (0% סוללה)."
            // These buttons are shown only on this route. The else branch hides them, so switching
            // routes mid-wizard updates them right away.
            binding.btnWizardXiaomiAutostart.visibility = View.VISIBLE
            binding.btnWizardXiaomiAppBattery.visibility = View.VISIBLE
        } else {
            binding.btnWizardBrandStandard.backgroundTintList = activeNavy
            binding.btnWizardBrandStandard.setTextColor(0xFFFFFFFF.toInt())
            binding.btnWizardBrandXiaomi.backgroundTintList = activeWhite
            binding.btnWizardBrandXiaomi.setTextColor(0xFF042B59.toInt())

            binding.tvWizardBrandHint.text = "מסלול אנדרואיד רגיל נבחר — שלב אחרי שלב, מהיר ופשוט."
            binding.tvWizardRestrictedDesc.text = "באנדרואיד 13+ יש לאשר 'הגדרות מוגבלות':\n" +
                "לחץ על הכפתור ← תפריט 3 נקודות למעלה (או גלילה למטה) ← 'אפשר הגדרות מוגבלות'."
            binding.tvWizardBatteryTitle.text = "שלב 3: מניעת כיבוי ברקע (ללא הגבלת סוללה)"
            binding.tvWizardBatteryDesc.text = "כדי שהמכשיר לא יכבה את שירות ההגנה ברקע — אשר 'ללא הגבלות סוללה' (מגן הקודש עצמו צורך ~0% סוללה)."
            binding.btnWizardXiaomiAutostart.visibility = View.GONE
            binding.btnWizardXiaomiAppBattery.visibility = View.GONE
        }

        // Sync the demo view's Xiaomi mode
        binding.wizardDemoView.setXiaomiMode(isWizardXiaomiRoute)
    }

    /**
     * Only attaches listeners and paints the initial brand state. The visible step is drawn
     * separately by renderWizardVisibilityAndStep.
     */
    private fun setupWizard() {
        // Brand buttons toggle setup
        binding.btnWizardBrandXiaomi.setOnClickListener {
            isWizardXiaomiRoute = true
            updateWizardBrandUi()
        }
        binding.btnWizardBrandStandard.setOnClickListener {
            isWizardXiaomiRoute = false
            updateWizardBrandUi()
        }
        // Initial paint, so the route chosen in onCreate is shown before any tap.
        updateWizardBrandUi()

        // Button clicks for steps
        binding.btnWizardOpenAppInfo.setOnClickListener {
            openAppDetailsSettings("גלול מטה (או תפריט 3 נקודות) והפעל 'אפשר הגדרות מוגבלות'")
        }
        
        // Sends the user to the accessibility list so the service gets tapped once there. The
        // toast tells them to return afterwards, and onResume then refreshes the status.
        binding.btnWizardRestrictedPreTapAccessibility.setOnClickListener {
            // Open accessibility settings so the user can tap the service once
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Toast.makeText(this, "נסה ללחוץ פעם אחת על מגן הקודש (תופיע הודעת חסימה) ואז חזור לכאן", Toast.LENGTH_LONG).show()
        }

        binding.btnWizardOpenAccessibility.setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        binding.btnWizardIgnoreBattery.setOnClickListener {
            requestIgnoreBatteryOptimizations()
        }

        binding.btnWizardXiaomiAutostart.setOnClickListener {
            openXiaomiAutostartSettings()
        }

        binding.btnWizardXiaomiAppBattery.setOnClickListener {
            openAppDetailsSettings("בחר 'חיסכון בסוללה' (Battery saver) ← 'ללא הגבלות'")
        }

        // Both DNS buttons share openPrivateDnsInstructionsDialog and differ only in the hostname
        // constant and the description line.
        binding.btnWizardDnsAdGuard.setOnClickListener {
            openPrivateDnsInstructionsDialog(ADGUARD_FAMILY_DNS, "AdGuard Family – סינון אתרים לא ראויים + חסימת פרסומות (0% סוללה)")
        }

        binding.btnWizardDnsCloudflare.setOnClickListener {
            openPrivateDnsInstructionsDialog(CLOUDFLARE_FAMILY_DNS, "Cloudflare Family – סינון אתרים נקי ומהיר במיוחד (0% סוללה)")
        }

        // Step navigation
        binding.btnWizardPrev.setOnClickListener {
            // Lower bound check: on step 1 Prev does nothing, and render keeps it INVISIBLE there
            // anyway.
            if (currentWizardStep > 1) {
                currentWizardStep--
                renderWizardVisibilityAndStep()
            }
        }
        binding.btnWizardNext.setOnClickListener {
            // Below the last step Next only advances. On step TOTAL_WIZARD_STEPS it marks setup
            // complete and hides the wizard instead, so there is no step beyond 6.
            if (currentWizardStep < TOTAL_WIZARD_STEPS) {
                currentWizardStep++
                renderWizardVisibilityAndStep()
            } else {
                // Completed!
                prefs.isSetupWizardCompleted = true
                isWizardActive = false
                renderWizardVisibilityAndStep()
                Toast.makeText(this, "הגדרות מגן הקודש נשמרו בהצלחה! 🛡️", Toast.LENGTH_LONG).show()
            }
        }

        // Skipping also sets isSetupWizardCompleted. Later launches then reopen the wizard only
        // through the service-off branch in onCreate, at step 3.
        binding.btnWizardSkip.setOnClickListener {
            isWizardActive = false
            prefs.isSetupWizardCompleted = true
            renderWizardVisibilityAndStep()
        }

        // Reopens the wizard at step 1 without clearing the completed flag. refreshStatusUi
        // repaints the status badges because the wizard steps show them.
        binding.btnOpenWizard.setOnClickListener {
            isWizardActive = true
            currentWizardStep = 1
            renderWizardVisibilityAndStep()
            refreshStatusUi()
        }
    }

    /**
     * Shows either the wizard or the dashboard, never both. When the wizard is shown it updates
     * the indicator, the progress bar, the visible step layout, the demo mode, the nav buttons and
     * the checklist.
     */
    private fun renderWizardVisibilityAndStep() {
        // With the wizard off, nothing else is touched, so step layouts keep whatever visibility
        // they last had.
        if (!isWizardActive) {
            binding.layoutWizardContainer.visibility = View.GONE
            binding.layoutDashboardContainer.visibility = View.VISIBLE
            return
        }

        binding.layoutWizardContainer.visibility = View.VISIBLE
        binding.layoutDashboardContainer.visibility = View.GONE

        binding.tvWizardStepIndicator.text = "שלב $currentWizardStep מתוך $TOTAL_WIZARD_STEPS"
        binding.progressWizard.max = TOTAL_WIZARD_STEPS
        binding.progressWizard.progress = currentWizardStep

        // List order must match step numbers. Position 0 is step 1, and so on. Adding a step means
        // extending this list, the demo-mode when, and TOTAL_WIZARD_STEPS together.
        val allWizardSteps = listOf(
            binding.layoutWizardStep1, binding.layoutWizardStep2, binding.layoutWizardStep3,
            binding.layoutWizardStep4, binding.layoutWizardStep5, binding.layoutWizardStep6
        )

        allWizardSteps.forEachIndexed { index, stepLayout ->
            val isActivePage = (index + 1 == currentWizardStep)
            if (isActivePage) {
                // Fades in only when the page was hidden. A re-render of the step already shown,
                // for example from refreshStatusUi, does not flash it.
                if (stepLayout.visibility != View.VISIBLE) {
                    stepLayout.alpha = 0f
                    stepLayout.visibility = View.VISIBLE
                    stepLayout.animate().alpha(1f).setDuration(220).start()
                }
            } else {
                stepLayout.visibility = View.GONE
            }
        }

        // Update the demo view for the current step
        binding.wizardDemoView.setXiaomiMode(isWizardXiaomiRoute)
        // Steps map one to one onto demo modes. Any value outside 1..6 falls back to READY.
        binding.wizardDemoView.setMode(
            when (currentWizardStep) {
                1 -> WizardDemoView.DemoMode.WELCOME
                2 -> WizardDemoView.DemoMode.RESTRICTED
                3 -> WizardDemoView.DemoMode.ACCESSIBILITY_TOGGLE
                4 -> WizardDemoView.DemoMode.BATTERY_AND_XIAOMI
                5 -> WizardDemoView.DemoMode.PRIVATE_DNS
                6 -> WizardDemoView.DemoMode.READY
                else -> WizardDemoView.DemoMode.READY
            }
        )

        // Update button labels and nav pad status
        binding.btnWizardPrev.visibility = if (currentWizardStep > 1) View.VISIBLE else View.INVISIBLE
        // Label depends on position: step 1 has the start text, step 6 (TOTAL_WIZARD_STEPS) has
        // the finish text, and every step between uses the generic next text.
        binding.btnWizardNext.text = when (currentWizardStep) {
            1 -> "התחל הגדרה ⬅️"
            TOTAL_WIZARD_STEPS -> "כניסה לאפליקציה ✅"
            else -> "הבא ⬅️"
        }

        // Checklist is rebuilt on every render, so entering the last step shows the current state
        // of all three settings.
        updateWizardSummaryChecklist()
    }

    /**
     * Builds a three-line text from live system queries. The status fields themselves are not
     * read, so the checklist stays correct even before refreshStatusUi runs.
     */
    private fun updateWizardSummaryChecklist() {
        val accessibilityOn = isAccessibilityServiceEnabled()
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // True means the package is exempt from battery optimizations. Despite its name,
        // batteryOptimized holds the exempt case here and in refreshStatusUi.
        val batteryOptimized = pm.isIgnoringBatteryOptimizations(packageName)
        // Null means Private DNS is not in hostname mode, so automatic or off both show the
        // pending line.
        val activePrivateDns = getConfiguredPrivateDnsHost()

        val accText = if (accessibilityOn) "✅ שירות ההגנה בנגישות: פעיל" else "⏳ שירות ההגנה בנגישות: כבוי"
        val batText = if (batteryOptimized) "✅ ללא הגבלות סוללה: מאושר" else "⏳ ללא הגבלות סוללה: מומלץ לאשר"
        val dnsText = if (activePrivateDns != null) "✅ סינון רשת (DNS): $activePrivateDns" else "⏳ סינון רשת (DNS): ממתין להגדרה"

        binding.tvWizardSummaryChecklist.text = "$accText\n$batText\n$dnsText"
    }

    /**
     * Sets each switch from its preference before attaching the listener. The assignment therefore
     * fires nothing and writes nothing back.
     */
    private fun setupCard1ProtectionAndDns() {
        binding.btnOpenAccessibility.setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        binding.btnIgnoreBatteryOpt.setOnClickListener {
            requestIgnoreBatteryOptimizations()
        }

        // Only Build.MANUFACTURER is tested here, while isXiaomiDevice also tests Build.BRAND. The
        // button stays hidden unless the manufacturer string matches.
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
            binding.btnXiaomiAutostart.visibility = View.VISIBLE
            binding.btnXiaomiAutostart.setOnClickListener {
                openXiaomiAutostartSettings()
            }
        }

        binding.btnConfigureDns.setOnClickListener {
            showDnsProviderChooserDialog()
        }

        binding.switchLockPrivateDns.isChecked = prefs.lockPrivateDnsSettings
        binding.switchLockPrivateDns.setOnCheckedChangeListener { _, isChecked ->
            if (prefs.isLockdownEnabled) {
                binding.switchLockPrivateDns.isChecked = true
                Toast.makeText(this, "נעילת ה-DNS קבועה במצב נעילה 🔒", Toast.LENGTH_SHORT).show()
                return@setOnCheckedChangeListener
            }
            prefs.lockPrivateDnsSettings = isChecked
            val msg = if (isChecked) "🔒 מסך הגדרות ה-DNS הפרטי נעול כעת" else "🔓 נעילת מסך ה-DNS הוסרה זמנית"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }

        binding.switchEnforceSafeSearch.isChecked = prefs.enforceSafeSearchAndRestrictedMode
        binding.switchEnforceSafeSearch.setOnCheckedChangeListener { _, isChecked ->
            if (prefs.isLockdownEnabled) {
                binding.switchEnforceSafeSearch.isChecked = true
                Toast.makeText(this, "חיפוש בטוח נעול קבוע במצב נעילה 🔒", Toast.LENGTH_SHORT).show()
                return@setOnCheckedChangeListener
            }
            prefs.enforceSafeSearchAndRestrictedMode = isChecked
        }

        binding.switchPauseFilterTesting.isChecked = prefs.isFilterPausedForTesting
        binding.switchPauseFilterTesting.setOnCheckedChangeListener { _, isChecked ->
            if (prefs.isLockdownEnabled) {
                // Reverted to false, not true: in lockdown the filter can only stay unpaused.
                binding.switchPauseFilterTesting.isChecked = false
                Toast.makeText(this, "לא ניתן להשהות את ההגנה במצב נעילה קבועה", Toast.LENGTH_SHORT).show()
                return@setOnCheckedChangeListener
            }
            prefs.isFilterPausedForTesting = isChecked
            val statusMsg = if (isChecked) "ההגנה הושהתה זמנית" else "ההגנה פעילה ✅"
            Toast.makeText(this, statusMsg, Toast.LENGTH_SHORT).show()
        }

        // Disables the button and shows the progress views before the check starts. runOtaUpdate
        // reports progress into them and turns the button back on when the update ends.
        binding.btnOtaUpdate.setOnClickListener {
            binding.btnOtaUpdate.isEnabled = false
            binding.progressOtaUpdate.visibility = View.VISIBLE
            binding.tvOtaStatus.visibility = View.VISIBLE
            binding.progressOtaUpdate.progress = 0
            binding.tvOtaStatus.text = "בודק עדכון גרסה..."

            // Launched in lifecycleScope, so the update coroutine is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch {
                runOtaUpdate()
            }
        }
    }

    /**
     * Position in options decides the provider: 0 picks the Cloudflare constant and any other
     * index picks AdGuard. Reordering the array means changing the branch too.
     */
    private fun showDnsProviderChooserDialog() {
        val options = arrayOf(
            "🌐 Cloudflare Family (מומלץ ומהיר – סינון אתרים לא ראויים)",
            "🛡️ AdGuard Family (סינון אתרים לא ראויים + חסימת פרסומות)"
        )
        AlertDialog.Builder(this)
            .setTitle("בחר ספק סינון רשת נקי (0% סוללה)")
            .setItems(options) { _, which ->
                if (which == 0) {
                    openPrivateDnsInstructionsDialog(
                        CLOUDFLARE_FAMILY_DNS,
                        "Cloudflare Family – סינון רשת נקי ומהיר במיוחד (0% סוללה)"
                    )
                } else {
                    openPrivateDnsInstructionsDialog(
                        ADGUARD_FAMILY_DNS,
                        "AdGuard Family – סינון רשת נקי + חסימת פרסומות (0% סוללה)"
                    )
                }
            }
            .setNegativeButton("ביטול", null)
            .show()
    }

    /**
     * Copies the hostname to the clipboard and shows paste steps with a button that opens the
     * connection settings. The user has to enter the value in the system screen themselves.
     */
    private fun openPrivateDnsInstructionsDialog(dnsHostname: String, descriptionHe: String) {
        // Outside lockdown the DNS lock preference is cleared first, and unchecking the switch
        // runs its listener as well. Step 4 of the message then asks the user to turn the lock
        // back on. In lockdown the preference is left as it is.
        if (prefs.lockPrivateDnsSettings && !prefs.isLockdownEnabled) {
            prefs.lockPrivateDnsSettings = false
            binding.switchLockPrivateDns.isChecked = false
        }

        // The hostname is placed on the clipboard before the dialog opens, so it can be pasted
        // straight into the Private DNS field.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Private DNS", dnsHostname))

        AlertDialog.Builder(this)
            .setTitle("הגדרת סינון רשת נקי (DNS פרטי)")
            .setMessage(
                "הכתובת $dnsHostname הועתקה ללוח!\n$descriptionHe\n\n" +
                "1. לחץ על 'פתח הגדרות חיבורים'\n" +
                "2. בחר ב-'DNS פרטי' (Private DNS)\n" +
                "3. בחר 'שם מארח של ספק DNS פרטי' והדבק:\n$dnsHostname\n" +
                "4. חזור לאפליקציה והפעל את '🔒 נעל את מסך הגדרות ה-DNS הפרטי'."
            )
            .setPositiveButton("פתח הגדרות חיבורים") { _, _ ->
                try {
                    // Wireless settings is tried first. If no activity handles it, the main
                    // settings screen opens.
                    startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                } catch (e: Exception) {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                }
            }
            .setNegativeButton("סגור", null)
            .show()
    }

    /**
     * Wires add, manage and pick buttons, then starts two long-lived collectors that keep counts,
     * caches and the app list in sync with the database.
     */
    private fun setupCard2WebsitesAndApps() {
        binding.btnAddDomain.setOnClickListener {
            val rawText = binding.etNewDomain.text?.toString()?.trim()?.lowercase() ?: ""
            val cleanDomain = rawText
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")
                .substringBefore("/")

            // A value with no dot, such as "localhost", is rejected along with empty input, before
            // any database work.
            if (cleanDomain.isEmpty() || !cleanDomain.contains(".")) {
                Toast.makeText(this, "נא להזין כתובת אתר תקינה (למשל example.com)", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Stored as a domain, so the service's URL rule sees it. The field is cleared only
            // after insert returns. The new count and cache arrive through the observeAll
            // collector, not from here.
            lifecycleScope.launch {
                addBlockedKeyword(cleanDomain)
            }
        }

        binding.btnManageDomainsDialog.setOnClickListener {
            showManageDomainsDialog()
        }

        binding.btnPickAppToBlock.setOnClickListener {
            showInstalledAppsPickerDialog()
        }

        lifecycleScope.launch {
            // collectLatest drops an unfinished handler when a newer list arrives, so the cache
            // and label always end on the newest emission.
            db.blockedKeywordsDao().observeAll().collectLatest { keywords ->
                applyDomainList(keywords)
            }
        }
        lifecycleScope.launch {
            db.blockedAppsDao().observeAll().collectLatest { apps ->
                applyBlockedApps(apps)
            }
        }
    }

    /**
     * Builds the dialog by hand: a ScrollView holding a vertical LinearLayout with one clickable
     * TextView per cached entry, or a single empty-state line.
     */
    private fun showManageDomainsDialog() {
        val scrollView = ScrollView(this)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 24, 36, 24)
        }
        scrollView.addView(container)

        if (cachedDomains.isEmpty()) {
            val emptyTv = TextView(this).apply {
                text = "אין אתרים מותאמים ברשימה עדיין."
                textSize = 14f
                setTextColor(0xFF546E7A.toInt())
            }
            container.addView(emptyTv)
        } else {
            // Read once to decide whether rows get the tap hint. The click handler reads the
            // preference again, so lockdown turned on while the dialog is open still blocks
            // removal.
            val isLocked = prefs.isLockdownEnabled
            cachedDomains.forEach { entry ->
                val rowTv = TextView(this).apply {
                    text = "🌐 ${entry.keyword}" + if (isLocked) "" else "   (לחץ להסרה)"
                    textSize = 14f
                    setPadding(12, 16, 12, 16)
                    setTextColor(0xFF263238.toInt())
                    setOnClickListener {
                        if (prefs.isLockdownEnabled) {
                            Toast.makeText(this@MainActivity, "לא ניתן להסיר אתר במצב נעילה קבועה", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        // The delete runs against the id of the entity from the cache. The
                        // collector then updates cachedDomains and the count, but not this
                        // dialog's rows.
                        lifecycleScope.launch {
                            KeywordDeleter(this@MainActivity, entry).delete()
                        }
                    }
                }
                container.addView(rowTv)
            }
        }

        AlertDialog.Builder(this)
            .setTitle("רשימת אתרים חסומים (${cachedDomains.size})")
            .setView(scrollView)
            .setPositiveButton("סגור", null)
            .show()
    }

    /**
     * Loads launchable apps off the main thread, then shows a multi-choice list pre-checked from
     * cachedBlockedApps. Saving applies only the differences.
     */
    private fun showInstalledAppsPickerDialog() {
        lifecycleScope.launch {
            // The package query runs on Dispatchers.IO. withContext returns to the main dispatcher
            // before the dialog is built. It gives label and package of each launchable app other
            // than this one, one entry per package, sorted by label ignoring case.
            val installedApps = withContext(Dispatchers.IO) {
                InstalledAppsLoader(this@MainActivity).load()
            }

            if (installedApps.isEmpty()) {
                Toast.makeText(this@MainActivity, "לא נמצאו אפליקציות לבחירה", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // Captured when the dialog opens. Save compares against this set, not against later
            // database changes.
            val blockedPackageSet = cachedBlockedApps.map { it.packageName }.toSet()
            val appLabels = installedApps.map { it.first }.toTypedArray()
            // Same array passed to the dialog and updated by its listener, so at Save it holds the
            // user's final choices by index into installedApps.
            val checkedStates = installedApps.map { it.second in blockedPackageSet }.toBooleanArray()

            AlertDialog.Builder(this@MainActivity)
                .setTitle("בחר אפליקציות לחסימה")
                .setMultiChoiceItems(appLabels, checkedStates) { _, which, isChecked ->
                    checkedStates[which] = isChecked
                }
                .setPositiveButton("שמור") { _, _ ->
                    if (prefs.isLockdownEnabled) {
                        Toast.makeText(this@MainActivity, "לא ניתן לשנות אפליקציות חסומות במצב נעילה קבועה", Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    // Writes only differences: newly checked packages are inserted and newly
                    // unchecked ones deleted. Rows whose state did not change cause no database
                    // call.
                    lifecycleScope.launch(Dispatchers.IO) {
                        InstalledAppsSaver(this@MainActivity, installedApps, checkedStates, blockedPackageSet).save()
                    }
                    // Shown right after the coroutine is launched, without waiting for the writes
                    // to finish.
                    Toast.makeText(this@MainActivity, "רשימת האפליקציות החסומות עודכנה ✅", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("ביטול", null)
                .show()
        }
    }

    /**
     * Rebuilds the whole container from scratch on each emission. removeAllViews first keeps rows
     * from piling up across updates.
     */
    internal fun renderBlockedAppsList(activeBlockedApps: List<BlockedAppEntity>) {
        binding.containerBlockedApps.removeAllViews()
        if (activeBlockedApps.isEmpty()) {
            val emptyTv = TextView(this).apply {
                text = "אין אפליקציות חסומות כרגע."
                textSize = 13f
                setTextColor(0xFF78909C.toInt())
            }
            binding.containerBlockedApps.addView(emptyTv)
            return
        }

        // Same pattern as the domains dialog: the hint text uses the state at render time, and
        // each click checks lockdown again.
        val isLocked = prefs.isLockdownEnabled
        activeBlockedApps.forEach { appEntry ->
            val rowTv = TextView(this).apply {
                text = "🚫 ${appEntry.appLabel}" + if (isLocked) "" else "  (לחץ להסרה)"
                textSize = 14f
                setPadding(12, 12, 12, 12)
                setTextColor(0xFFC62828.toInt())
                setOnClickListener {
                    if (prefs.isLockdownEnabled) {
                        Toast.makeText(this@MainActivity, "לא ניתן להסיר אפליקציה במצב נעילה קבועה", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    lifecycleScope.launch {
                        deleteBlockedApp(appEntry)
                    }
                }
            }
            binding.containerBlockedApps.addView(rowTv)
        }
    }

    /**
     * Wires log toggle, clear and share, starts the log collector, and sends the lockdown button
     * to enable or disable flows based on the current preference.
     */
    private fun setupCard3LogsAndLockdown() {
        binding.btnToggleLogs.setOnClickListener {
            isLogsExpanded = !isLogsExpanded
            binding.containerBlockLogs.visibility = if (isLogsExpanded) View.VISIBLE else View.GONE
            updateLogsToggleLabel()
        }

        // Clearing goes through the database. The collector then renders the empty state and
        // resets the counter to 0.
        binding.btnClearLogs.setOnClickListener {
            lifecycleScope.launch {
                clearBlockLogs()
            }
        }

        // The last two arguments are passed as empty strings. The two text arguments serve as
        // labels for the report.
        binding.btnShareLastBlockFromDashboard.setOnClickListener {
            BlockDiagnosticReporter.shareLastBlockReport(
                this,
                "דיווח מלוח הבקרה",
                "דיווח על חסימה שגויה",
                "",
                ""
            )
        }

        // Every emission of recent logs re-renders the list and the count, whether or not the list
        // is expanded.
        lifecycleScope.launch {
            db.blockLogsDao().observeRecentLogs().collectLatest { logs ->
                applyBlockLogs(logs)
            }
        }

        // The branch is chosen from the persisted flag on each tap, not from the button text.
        binding.btnToggleLockdown.setOnClickListener {
            if (!prefs.isLockdownEnabled) {
                showEnableLockdownConfirmationDialog()
            } else {
                handleDisableLockdownFlow()
            }
        }
    }

    /**
     * Reads cachedLogsCount, so it must run after renderBlockLogs has set it to show a current
     * number.
     */
    private fun updateLogsToggleLabel() {
        val targetTitle = if (isLogsExpanded) {
            "🙈 הסתר יומן חסימות ($cachedLogsCount אירועים)"
        } else {
            "📋 הצג יומן חסימות אחרונות ($cachedLogsCount אירועים)"
        }
        binding.btnToggleLogs.text = targetTitle
    }

    internal fun renderBlockLogs(recentLogs: List<BlockLogEntity>) {
        // Count is stored before the label update so both show the same size. Example: 3 logs give
        // a label with "(3 …)".
        cachedLogsCount = recentLogs.size
        updateLogsToggleLabel()
        binding.containerBlockLogs.removeAllViews()
        if (recentLogs.isEmpty()) {
            val emptyTv = TextView(this).apply {
                text = "אין חסימות מתועדות עדיין."
                textSize = 13f
                setTextColor(0xFF78909C.toInt())
            }
            binding.containerBlockLogs.addView(emptyTv)
            return
        }

        recentLogs.forEach { log ->
            val timeStr = timeFormatter.format(Date(log.timestamp))
            val logLabelTv = TextView(this).apply {
                text = "[$timeStr]\nמקור: ${log.targetAppOrUrl}\nסיבה: ${log.triggerReason}"
                textSize = 13f
                setTextColor(0xFF263238.toInt())
                setPadding(12, 12, 12, 12)
            }
            // A 1-pixel-high full-width view placed after every entry, including the last one.
            val dividerView = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                )
                setBackgroundColor(0xFFECEFF1.toInt())
            }
            binding.containerBlockLogs.addView(logLabelTv)
            binding.containerBlockLogs.addView(dividerView)
        }
    }

    /**
     * Precondition: the accessibility service must be on. Without it the dialog never opens and
     * only a toast appears.
     */
    private fun showEnableLockdownConfirmationDialog() {
        if (!isAccessibilityServiceEnabled()) {
            Toast.makeText(this, "יש להפעיל תחילה את שירות ההגנה בנגישות", Toast.LENGTH_LONG).show()
            return
        }

        // The note changes with admin state, so the user knows whether Confirm will open the
        // system admin screen.
        val deviceAdminStatusNote = if (lockdownManager.isAdminActive()) {
            "הרשאת מנהל מכשיר כבר פעילה ✅\n\n"
        } else {
            "בלחיצה על אישור יפתח מסך לאישור 'מנהל מכשיר' – זה מה שמונע מחיקה של האפליקציה מהמסך הראשי.\n\n"
        }

        AlertDialog.Builder(this)
            .setTitle("הפעלת מצב נעילה קבועה ומניעת הסרה")
            .setMessage(
                deviceAdminStatusNote +
                "במצב נעילה קבועה:\n" +
                "• לא ניתן להסיר את האפליקציה מהמסך הראשי\n" +
                "• מסכי העקיפה (DNS פרטי, מנהל מכשיר, נגישות, פרטי אפליקציה) נעולים\n" +
                "• שחרור הנעילה ידרוש המתנה של 45 דקות והקלדה ידנית של פרק מ\"א בתניא."
            )
            .setPositiveButton("כן, הפעל נעילה קבועה") { _, _ ->
                if (!lockdownManager.isAdminActive()) {
                    // Without device admin, Confirm only starts the admin request. Lockdown is
                    // switched on later in deviceAdminLauncher, and only if admin became active.
                    val adminIntent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                        putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, lockdownManager.getAdminComponent())
                        putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "הרשאת מנהל מכשיר מונעת מחיקה והסרה של מגן הקודש מהמסך הראשי.")
                    }
                    deviceAdminLauncher.launch(adminIntent)
                } else {
                    // Admin is already active, so lockdown is switched on at once and the UI
                    // repainted.
                    lockdownManager.enableProductionLockdown()
                    refreshStatusUi()
                    Toast.makeText(this, "🔒 מצב נעילה קבועה הופעל!", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("ביטול", null)
            .show()
    }

    /**
     * Three-way state from LockdownManager. Not started or expired offers to start the wait,
     * Waiting shows the time left, and WindowOpen opens the typing challenge.
     */
    private fun handleDisableLockdownFlow() {
        when (val state = lockdownManager.getUnlockWindowState()) {
            is LockdownManager.UnlockWindowState.NotStartedOrExpired -> {
                AlertDialog.Builder(this)
                    .setTitle("בקשה לשחרור נעילה")
                    .setMessage(
                        "כדי לשחרר את הנעילה הקבועה:\n" +
                        "1. יש להמתין 45 דקות.\n" +
                        "2. בתום 45 דקות ייפתח חלון זמן של 15 דקות להקלדת תחילת פרק מ\"א בתניא.\n" +
                        "3. אם לא תקליד בתוך 15 הדקות – החלון ייסגר ויידרש להמתין 45 דקות מחדש."
                    )
                    .setPositiveButton("התחל ספירה של 45 דקות") { _, _ ->
                        lockdownManager.startUnlockCooldown()
                        // Repaint right away so the lockdown status line shows the new countdown.
                        refreshStatusUi()
                        Toast.makeText(this, "הספירה לאחור (45 דקות) החלה ⏳", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("ביטול", null)
                    .show()
            }

            is LockdownManager.UnlockWindowState.Waiting -> {
                // Integer minutes plus one. Example: 125000 ms remaining gives 2 + 1 = 3 minutes.
                val totalMinutes = (state.remainingWaitMs / 60000).toInt() + 1
                AlertDialog.Builder(this)
                    .setTitle("זמן המתנה פעיל ⏳")
                    .setMessage("נותרו עוד $totalMinutes דקות לסיום ההמתנה לפני שייפתח חלון 15 הדקות להקלדת פרק מ\"א בתניא.")
                    .setPositiveButton("הבנתי", null)
                    .show()
            }

            is LockdownManager.UnlockWindowState.WindowOpen -> {
                // The remaining window time is passed in only for the message. Validity is checked
                // again when the user submits.
                showTanyaTypingChallengeDialog(state.remainingWindowMs)
            }
        }
    }

    /**
     * The dialog asks for manual typing and checks the text only if the unlock window is still
     * open at submit time.
     */
    private fun showTanyaTypingChallengeDialog(remainingWindowMs: Long) {
        // Pre-emptive clipboard anti-cheat clearing action
        try {
            // Replaces the clipboard with an empty clip before the input appears, so nothing
            // copied earlier is there to paste. Any failure is swallowed.
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        } catch (e: Throwable) {
            // Ignore clipboard exceptions
        }

        // Same rounding as the waiting state, then clamped to 1..15. Example: 20 minutes remaining
        // shows 15, and 0 ms shows 1.
        val totalMinutesLeft = (remainingWindowMs / 60000).toInt() + 1
        val safeMinutesLeft = totalMinutesLeft.coerceIn(1, 15)

        // NoPasteEditText is used in place of a plain EditText, in line with the hint that pasting
        // is blocked.
        val inputEditText = NoPasteEditText(this).apply {
            hint = "הקלד כאן ידנית (אות-אות, הדבקה חסומה)..."
            minLines = 5
            maxLines = 9
            setPadding(24, 20, 24, 20)
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 12, 36, 8)
            addView(inputEditText)
        }

        AlertDialog.Builder(this)
            .setTitle("שחרור נעילה – תניא פרק מ\"א")
            .setMessage("חלון השחרור פתוח לעוד $safeMinutesLeft דקות (לאחר מכן ייסגר ל-45 דקות מחדש).\n\nהקלד ידנית מהספר את תחילת פרק מ\"א בתניא – מהמילה \"ברם\" ועד המילה \"המלך\" (בדיוק כמו בספר כולל ראשי תיבות, ללא פסיקים ונקודות):")
            .setView(layout)
            .setPositiveButton("אמת ושחרר נעילה") { _, _ ->
                val typedText = inputEditText.text?.toString() ?: ""
                // The window state is read again on submit because the dialog can stay open past
                // the window. An expired window refreshes the UI and rejects the input without
                // checking it.
                if (lockdownManager.getUnlockWindowState() !is LockdownManager.UnlockWindowState.WindowOpen) {
                    refreshStatusUi()
                    Toast.makeText(this, "חלון 15 הדקות הסתיים. יש להפעיל המתנה של 45 דקות מחדש.", Toast.LENGTH_LONG).show()
                } else if (lockdownManager.verifyTanyaChallenge(typedText)) {
                    lockdownManager.disableProductionLockdown()
                    refreshStatusUi()
                    Toast.makeText(this, "מצב הנעילה כובה. חזרת למצב ניסיון.", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "הטקסט אינו תואם במדויק לספר (בדוק כתיב חסר וראשי תיבות) ונסה שוב.", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("ביטול", null)
            .show()
    }

    /**
     * Reads the two Private DNS keys from Settings.Global by name. Any exception is mapped to
     * null, so callers treat an unreadable setting as not configured.
     */
    private fun getConfiguredPrivateDnsHost(): String? {
        return try {
            val mode = Settings.Global.getString(contentResolver, "private_dns_mode")
            val specifier = Settings.Global.getString(contentResolver, "private_dns_specifier")
            // Returns the host only when the mode is "hostname" and the specifier has text.
            // Opportunistic or off modes return null even if an old specifier remains.
            if (mode == "hostname" && !specifier.isNullOrBlank()) specifier else null
        } catch (e: Exception) {
            null
        }
    }

    private fun requestIgnoreBatteryOptimizations() {
        // Ask directly for the exemption; fall back to the general settings screen if that fails
        try {
            // The direct request names this package, so the system asks about exactly this app.
            // The fallback opens the general list where the user finds it.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Throwable) {
            try {
                val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(fallbackIntent)
            } catch (fallbackE: Throwable) {
                // Ignore if no battery settings screen is available
            }
        }
    }

    /**
     * Central repaint for the wizard and dashboard status views and the lockdown controls. It is
     * called from onResume and after every lockdown change.
     */
    private fun refreshStatusUi() {
        val active = isAccessibilityServiceEnabled()

        // Step 3 Detection: Automatically advance in the wizard if they enabled accessibility
        if (isWizardActive && currentWizardStep == 3 && active && !wasServiceEnabledLastCheck) {
            // DNS is checked so a returning user with everything set up skips the rest of the
            // wizard. Without DNS the wizard continues at step 4.
            val hasActiveDns = getConfiguredPrivateDnsHost() != null
            // Only a previously completed setup with an active hostname DNS jumps to the
            // dashboard. A first-time user always goes on to step 4 even if DNS is already set.
            if (prefs.isSetupWizardCompleted && hasActiveDns) {
                // Already set up - jump STRAIGHT to Dashboard
                isWizardActive = false
                Toast.makeText(this, "שירות ההגנה הופעל מחדש! ההגדרות שלך שמורות ✅", Toast.LENGTH_LONG).show()
            } else {
                // Otherwise continue to the battery step (Step 4)
                currentWizardStep = 4
                Toast.makeText(this, "מעולה! שירות ההגנה הופעל ✅ עוברים למניעת כיבוי ברקע", Toast.LENGTH_LONG).show()
            }
            renderWizardVisibilityAndStep()
        }
        // Stored after the check above so the advance fires once per off-to-on change, not on
        // every resume while the service stays on.
        wasServiceEnabledLastCheck = active

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // True here means exempt, so the battery button hides and the wizard badge turns to the
        // approved state.
        val batteryOptimized = pm.isIgnoringBatteryOptimizations(packageName)

        // Hide the battery button once the app is already exempt from battery optimizations
        binding.btnIgnoreBatteryOpt.visibility = if (batteryOptimized) View.GONE else View.VISIBLE

        if (batteryOptimized) {
            binding.tvWizardBatteryStatus.text = "סטטוס פטור מחיסכון סוללה: מאושר (ללא הגבלות) ✅"
            binding.tvWizardBatteryStatus.setTextColor(0xFF2E7D32.toInt())
            binding.tvWizardBatteryStatus.setBackgroundColor(0xFFE8F5E9.toInt())
        } else {
            binding.tvWizardBatteryStatus.text = "סטטוס פטור מחיסכון סוללה: ממתין לאישור ⏳"
            binding.tvWizardBatteryStatus.setTextColor(0xFF546E7A.toInt())
            binding.tvWizardBatteryStatus.setBackgroundColor(0xFFF5F7FA.toInt())
        }

        // Dashboard and wizard badges are set together from one query, so both screens agree
        // whichever is visible.
        if (active) {
            binding.tvAccessibilityStatus.text = "שירות ההגנה (מגן הקודש): פעיל ✅"
            binding.tvAccessibilityStatus.setTextColor(0xFF2E7D32.toInt())
            binding.btnOpenAccessibility.visibility = View.GONE

            binding.tvWizardAccessibilityStatus.text = "סטטוס שירות ההגנה: פעיל ✅"
            binding.tvWizardAccessibilityStatus.setTextColor(0xFF2E7D32.toInt())
            binding.tvWizardAccessibilityStatus.setBackgroundColor(0xFFE8F5E9.toInt())
        } else {
            binding.tvAccessibilityStatus.text = "שירות ההגנה (מגן הקודש): כבוי ⚠️"
            binding.tvAccessibilityStatus.setTextColor(0xFFC62828.toInt())
            binding.btnOpenAccessibility.visibility = View.VISIBLE

            binding.tvWizardAccessibilityStatus.text = "סטטוס שירות ההגנה: כבוי ⏳"
            binding.tvWizardAccessibilityStatus.setTextColor(0xFFC62828.toInt())
            binding.tvWizardAccessibilityStatus.setBackgroundColor(0xFFFFEBEE.toInt())
        }

        // Queried again here, separate from the step-3 check, because that query only runs inside
        // the wizard-advance branch.
        val activeDns = getConfiguredPrivateDnsHost()
        if (activeDns != null) {
            binding.tvPrivateDnsStatus.text = "סינון רשת נקי (DNS פרטי): פעיל ($activeDns) ✅"
            binding.tvPrivateDnsStatus.setTextColor(0xFF2E7D32.toInt())

            binding.tvWizardDnsStatus.text = "סטטוס DNS פרטי: מוגדר ($activeDns) ✅"
            binding.tvWizardDnsStatus.setTextColor(0xFF2E7D32.toInt())
            binding.tvWizardDnsStatus.setBackgroundColor(0xFFE8F5E9.toInt())
        } else {
            binding.tvPrivateDnsStatus.text = "סינון רשת נקי (DNS פרטי): לא מוגדר ⚠️"
            binding.tvPrivateDnsStatus.setTextColor(0xFFC62828.toInt())

            binding.tvWizardDnsStatus.text = "סטטוס DNS פרטי: ממתין להגדרה ⏳"
            binding.tvWizardDnsStatus.setTextColor(0xFF546E7A.toInt())
            binding.tvWizardDnsStatus.setBackgroundColor(0xFFF5F7FA.toInt())
        }

        // Refresh the wizard checklist while the wizard is shown
        if (isWizardActive) {
            updateWizardSummaryChecklist()
        }

        // Lockdown disables the two switches and rewrites their labels. Their checked state still
        // comes from the preferences, so in lockdown they show the stored values.
        val isLocked = prefs.isLockdownEnabled
        binding.switchLockPrivateDns.isChecked = prefs.lockPrivateDnsSettings
        binding.switchLockPrivateDns.isEnabled = !isLocked
        binding.switchLockPrivateDns.text = if (isLocked) {
            "🔒 מסך הגדרות ה-DNS הפרטי – נעול קבוע ✅"
        } else {
            "🔒 נעל את מסך הגדרות ה-DNS הפרטי"
        }

        binding.switchEnforceSafeSearch.isChecked = prefs.enforceSafeSearchAndRestrictedMode
        binding.switchEnforceSafeSearch.isEnabled = !isLocked
        binding.switchEnforceSafeSearch.text = if (isLocked) {
            "🔒 חיפוש בטוח בגוגל בלבד – נעול קבוע ✅"
        } else {
            "חיפוש בטוח בגוגל בלבד (חוסם מנועי חיפוש לא מסוננים)"
        }

        // Outside lockdown the pause switch is shown and the banner describes trial mode. Inside
        // lockdown the pause switch is hidden and the status line adds admin and countdown
        // details.
        if (!isLocked) {
            binding.switchPauseFilterTesting.visibility = View.VISIBLE
            binding.tvModeBanner.text = "מצב פעולה: מצב ניסיון (ניתן לעריכה והסרה בחופשיות)"
            binding.tvLockdownStatus.text = "כבוי כעת (מצב ניסיון – ניתן לשנות הגדרות או להסיר בחופשיות)"
            binding.btnToggleLockdown.text = "🔒 הפעל מצב נעילה קבועה"
        } else {
            binding.switchPauseFilterTesting.visibility = View.GONE
            binding.tvModeBanner.text = "מצב פעולה: נעילה קבועה פעילה 🔒"
            val currentWindowState = lockdownManager.getUnlockWindowState()
            // Builds the suffix for the status line from the unlock window state. The not-started
            // state adds nothing.
            val countdownTextInfo = when (currentWindowState) {
                is LockdownManager.UnlockWindowState.Waiting -> {
                    // This Waiting branch keeps the Long result and has no clamp, unlike the
                    // WindowOpen branch below, which clamps to 1..15.
                    val minutes = (currentWindowState.remainingWaitMs / 60000) + 1
                    " (ספירה לאחור: $minutes דק')"
                }
                is LockdownManager.UnlockWindowState.WindowOpen -> {
                    val minutes = (currentWindowState.remainingWindowMs / 60000).toInt() + 1
                    " (חלון שחרור פתוח לעוד ${minutes.coerceIn(1, 15)} דק' – לחץ להקלדה)"
                }
                is LockdownManager.UnlockWindowState.NotStartedOrExpired -> ""
            }
            // Device owner is checked before device admin, so only one of the two suffixes is
            // shown. With neither, the status line has no admin part.
            val adminStatus = if (lockdownManager.isDeviceOwner()) " | בעלות מלאה פעילה" else if (lockdownManager.isAdminActive()) " | מניעת הסרה פעילה 🛡️" else ""
            binding.tvLockdownStatus.text = "מצב נעילה קבועה פעיל 🔒$adminStatus$countdownTextInfo"
            binding.btnToggleLockdown.text = "בקש שחרור נעילה (45 דק' + אתגר תניא)"
        }
    }

    /**
     * Tries vendor-specific autostart screens in order, stopping at the first that opens. If all
     * fail it opens this app's details screen. Every failure is swallowed.
     */
    private fun openXiaomiAutostartSettings() {
        // Explicit component intents. If a component does not exist on the device, startActivity
        // throws and the loop moves to the next one.
        val autostartIntents = listOf(
            Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"))
        )

        // return after the first success means the toast appears once and the fallback below never
        // runs.
        for (intent in autostartIntents) {
            try {
                startActivity(intent)
                Toast.makeText(this, "הפעל 'הפעלה אוטומטית' עבור מגן הקודש", Toast.LENGTH_LONG).show()
                return
            } catch (e: Throwable) {
                // Try next
            }
        }
        
        try {
            val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(fallbackIntent)
            Toast.makeText(this, "הפעל 'הפעלה אוטומטית ברקע' בפרטי האפליקציה", Toast.LENGTH_LONG).show()
        } catch (e: Throwable) {
            // Ignore if the app details screen cannot be opened
        }
    }

    /**
     * Two sources: a running flag from the service itself, then the system list of enabled
     * services. The second source catches a service that is enabled but has not reported itself
     * running.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        // Short-circuits on the service's own flag, so the system query below runs only when that
        // flag is false.
        if (FilterAccessibilityService.isServiceRunning) return true

        // FEEDBACK_ALL_MASK requests enabled services of every feedback type, so this service is
        // found whatever feedback type it declares.
        val am = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        val enabledServices: List<AccessibilityServiceInfo> =
            am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        // Match needs both this app's package name and the exact class name of
        // FilterAccessibilityService. Another service from the same package does not count.
        return enabledServices.any { info ->
            val serviceInfo = info.resolveInfo?.serviceInfo
            serviceInfo != null &&
                serviceInfo.packageName == packageName &&
                serviceInfo.name == FilterAccessibilityService::class.java.name
        }
    }

    companion object {
        /**
         * Hostnames copied to the clipboard for Private DNS. getConfiguredPrivateDnsHost reports
         * whatever host is set, not only these two.
         */
        private const val ADGUARD_FAMILY_DNS = "family.adguard-dns.com"
        private const val CLOUDFLARE_FAMILY_DNS = "family.cloudflare-dns.com"
        /**
         * Must equal the number of step layouts in renderWizardVisibilityAndStep. It also bounds
         * Next/Prev and sets the progress bar maximum.
         */
        private const val TOTAL_WIZARD_STEPS = 6
    }
}
