/*
 * Shows a full-screen block window from an accessibility service and handles what the user chooses
 * on it. Every view change is posted to the main looper, and any overlay already on screen is
 * removed before a new one is added, so only one is attached at a time. The buttons can send the
 * page context to a re-check client, add temporary whitelist rows on the IO dispatcher, send a
 * block report, or go to the home screen. If the window cannot be added, the same data is passed
 * as extras to BlockOverlayActivity.
 */
package com.pridanix.filter.ui

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.pridanix.filter.R
import com.pridanix.filter.ai.GeminiReCheckClient
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.data.TemporaryWhitelistEntity
import com.pridanix.filter.databinding.ActivityBlockOverlayBinding
import com.pridanix.filter.util.BlockDiagnosticReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns at most one overlay view at a time; coroutines run in the caller's serviceScope, so they
 * end when that scope is cancelled.
 */
class AccessibilityBlockOverlayManager(
    private val service: AccessibilityService,
    private val serviceScope: CoroutineScope
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val prefs = PreferencesManager(service)
    private val db = PridaNixDatabase.getInstance(service)
    private val geminiClient = GeminiReCheckClient()

    /**
     * This is set only after addView succeeds and cleared by dismissOverlayImmediate, so a
     * non-null value means a view is attached.
     */
    private var activeOverlayView: View? = null

    fun showBlockOverlay(
        targetUrlOrApp: String,
        blockReason: String,
        pageTitle: String,
        textSnippet: String,
        isTextBlock: Boolean
    ) {
        // All view inflation, WindowManager calls and changes to activeOverlayView run on the main
        // thread, whichever thread calls this method.
        mainHandler.post {
            try {
                // This removes the earlier overlay so that a second block event replaces it rather
                // than stacking another window.
                dismissOverlayImmediate()

                // The service context has no app theme, so the theme is wrapped in before
                // inflating; otherwise themed attributes in the layout would not resolve.
                val themedContext = ContextThemeWrapper(service, R.style.Theme_PridaNix)
                val themedInflater = LayoutInflater.from(themedContext)
                val binding = ActivityBlockOverlayBinding.inflate(themedInflater)

                binding.tvBlockReason.text = blockReason
                binding.tvTargetInfo.text = "מקור: $targetUrlOrApp"

                // Show AI recheck button only for text blocks
                binding.btnAiReCheck.visibility = if (isTextBlock) View.VISIBLE else View.GONE

                // Hide sandbox button while lockdown is on
                binding.btnSandboxBypass.visibility = if (!prefs.isLockdownEnabled) View.VISIBLE else View.GONE

                binding.btnAiReCheck.setOnClickListener {
                    // Disabling the button stops repeated taps from starting parallel re-check
                    // requests while one is still pending.
                    binding.btnAiReCheck.isEnabled = false
                    binding.progressAiRecheck.visibility = View.VISIBLE
                    binding.tvAiRecheckStatus.visibility = View.VISIBLE
                    binding.tvAiRecheckStatus.text = "מבצע בדיקת הקשר חכמה (AI)..."

                    val manualExtraContext = "\n[מגן הקודש: אשר כבטוח רק אם מדובר בתוכן נקי וראוי לחלוטין]"

                    serviceScope.launch {
                        val evaluation = geminiClient.evaluateContext(
                            apiKey = prefs.geminiApiKey,
                            pageTitle = pageTitle,
                            url = targetUrlOrApp,
                            textSnippet = textSnippet + manualExtraContext,
                            triggerReason = blockReason
                        )
                        
                        // View updates must return to the main thread after the request. If the
                        // result is not safe, the overlay stays open and shows the explanation.
                        withContext(Dispatchers.Main) {
                            binding.progressAiRecheck.visibility = View.GONE
                            binding.btnAiReCheck.isEnabled = true
                            binding.tvAiRecheckStatus.text = evaluation.explanationHe

                            if (evaluation.isSafe) {
                                // 24 × 60 × 60 × 1000 gives 86,400,000 ms, so the whitelist row
                                // expires one day after approval.
                                val expiresAt24h = System.currentTimeMillis() + (24 * 60 * 60 * 1000L)
                                // The insert runs on IO and the overlay is dismissed right away
                                // without waiting, so the row may land shortly after the window
                                // closes.
                                serviceScope.launch(Dispatchers.IO) {
                                    if (targetUrlOrApp.isNotBlank()) {
                                        db.temporaryWhitelistDao().insertWhitelist(
                                            TemporaryWhitelistEntity(targetUrlOrApp, expiresAt24h)
                                        )
                                    }
                                }
                                Toast.makeText(
                                    service,
                                    "אושר על ידי AI ל-24 שעות: ${evaluation.explanationHe}",
                                    Toast.LENGTH_LONG
                                ).show()
                                // A newer block may have replaced this overlay meanwhile; it stays.
                                if (activeOverlayView === binding.root) dismissOverlayImmediate()
                            }
                        }
                    }
                }

                binding.btnSandboxBypass.setOnClickListener {
                    // 15 × 60 × 1000 gives 900,000 ms of access.
                    val expiresAt15m = System.currentTimeMillis() + (15 * 60 * 1000L)
                    serviceScope.launch(Dispatchers.IO) {
                        if (targetUrlOrApp.isNotBlank()) {
                            db.temporaryWhitelistDao().insertWhitelist(TemporaryWhitelistEntity(targetUrlOrApp, expiresAt15m))
                            
                            // Also whitelist the part before the first space if different
                            val cleanPkg = targetUrlOrApp.substringBefore(" ").trim()
                            if (cleanPkg.isNotBlank() && cleanPkg != targetUrlOrApp) {
                                db.temporaryWhitelistDao().insertWhitelist(TemporaryWhitelistEntity(cleanPkg, expiresAt15m))
                            }
                        }
                    }
                    Toast.makeText(service, "אושר חד-פעמית ל-15 דקות (מצב ניסיון)", Toast.LENGTH_SHORT).show()
                    dismissOverlayImmediate()
                }

                // The overlay is removed before the home action, so the launcher is not hidden
                // behind the accessibility window.
                binding.btnGoHome.setOnClickListener {
                    dismissOverlayImmediate()
                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                }

                binding.btnShareBlockReport.setOnClickListener {
                    // The button is disabled after one tap, so each overlay sends at most one
                    // report.
                    binding.btnShareBlockReport.isEnabled = false
                    binding.btnShareBlockReport.text = "✅ נשלח אוטומטית לבדיקה!"
                    BlockDiagnosticReporter.shareLastBlockReport(
                        context = service,
                        targetUrlOrApp = targetUrlOrApp,
                        blockReason = blockReason,
                        pageTitle = pageTitle,
                        textSnippet = textSnippet,
                        isTextBlock = isTextBlock
                    )
                }

                // TYPE_ACCESSIBILITY_OVERLAY is allowed for an AccessibilityService context
                // without the draw-over-apps permission. MATCH_PARENT plus FLAG_LAYOUT_IN_SCREEN
                // covers the whole screen, and FLAG_KEEP_SCREEN_ON keeps it from sleeping while
                // the block is shown.
                val layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                )
                layoutParams.gravity = Gravity.CENTER

                windowManager.addView(binding.root, layoutParams)
                activeOverlayView = binding.root
            } catch (e: Throwable) {
                // Fall back to the block activity if the overlay window can't be shown
                val overlayIntent = Intent(service, BlockOverlayActivity::class.java).apply {
                    // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
                    // with SINGLE_TOP reuses an existing BlockOverlayActivity instead of stacking
                    // copies.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra(BlockOverlayActivity.EXTRA_TARGET_URL_OR_APP, targetUrlOrApp)
                    putExtra(BlockOverlayActivity.EXTRA_REASON, blockReason)
                    putExtra(BlockOverlayActivity.EXTRA_PAGE_TITLE, pageTitle)
                    putExtra(BlockOverlayActivity.EXTRA_TEXT_SNIPPET, textSnippet)
                    putExtra(BlockOverlayActivity.EXTRA_IS_TEXT_BLOCK, isTextBlock)
                }
                service.startActivity(overlayIntent)
            }
        }
    }

    /**
     * Does nothing when no overlay is tracked. Any removal failure is swallowed, and the reference
     * is cleared either way, so a stale view is never removed twice.
     */
    fun dismissOverlayImmediate() {
        val view = activeOverlayView ?: return
        try {
            // removeViewImmediate detaches the view synchronously, so a following addView in
            // showBlockOverlay does not overlap the old window.
            windowManager.removeViewImmediate(view)
        } catch (_: Throwable) {}
        activeOverlayView = null
    }
}
