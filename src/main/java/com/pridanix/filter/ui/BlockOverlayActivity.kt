/*
 * Shows a full-screen block notice built from intent extras and offers four ways out: go to the
 * home screen, share a diagnostic report, take a short bypass, or ask for an AI re-check of a text
 * block. onCreate and onNewIntent both copy the extras into fields through readIntentExtras and
 * then redraw through setupUi, so every button handler reads the newest block. The bypass and an
 * approving re-check both write TemporaryWhitelistEntity rows for the target, and also for its
 * first word when it contains a space; only the expiry differs. Every exit path finishes the
 * activity.
 */
package com.pridanix.filter.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pridanix.filter.ai.GeminiReCheckClient
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.data.TemporaryWhitelistEntity
import com.pridanix.filter.databinding.ActivityBlockOverlayBinding
import com.pridanix.filter.util.BlockDiagnosticReporter
import kotlinx.coroutines.launch

class BlockOverlayActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBlockOverlayBinding
    private lateinit var prefs: PreferencesManager
    private lateinit var db: PridaNixDatabase
    /**
     * Created once per activity instance and reused for each re-check tapped on this overlay.
     */
    private val geminiClient = GeminiReCheckClient()

    /**
     * These fields hold the current block's details and are overwritten by each new intent, so the
     * click handlers read them when tapped, not when set up.
     */
    private var targetUrlOrApp = ""
    private var blockReason = ""
    private var pageTitle = ""
    private var textSnippet = ""
    private var isTextBlock = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBlockOverlayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PreferencesManager(this)
        db = PridaNixDatabase.getInstance(this)

        readIntentExtras(intent)
        setupUi()

        // The callback is enabled from the start and catches every back press, so back never
        // returns to the blocked content behind the overlay.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back button -> Redirect to safe Android home screen
                navigateToHomeScreen()
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest block, and this overlay instance is
        // redrawn instead of a second one being stacked.
        setIntent(intent)
        readIntentExtras(intent)
        setupUi()
    }

    private fun readIntentExtras(intent: Intent?) {
        targetUrlOrApp = intent?.getStringExtra(EXTRA_TARGET_URL_OR_APP) ?: ""
        // The fallback reason is shown when the sender left it out. A missing text-block flag
        // counts as true, so the AI button appears by default.
        blockReason = intent?.getStringExtra(EXTRA_REASON) ?: "נחסם עקב מדיניות סינון תוכן"
        pageTitle = intent?.getStringExtra(EXTRA_PAGE_TITLE) ?: ""
        textSnippet = intent?.getStringExtra(EXTRA_TEXT_SNIPPET) ?: ""
        isTextBlock = intent?.getBooleanExtra(EXTRA_IS_TEXT_BLOCK, true) ?: true
    }

    /**
     * setupUi is safe to call again: each visibility is set both ways, and setOnClickListener
     * replaces the earlier listener rather than adding a second one.
     */
    private fun setupUi() {
        binding.tvBlockReason.text = blockReason
        binding.tvTargetInfo.text = "מקור: $targetUrlOrApp"

        // 1. AI RE-CHECK button: Only visible for text blocks
        if (isTextBlock) {
            binding.btnAiReCheck.visibility = View.VISIBLE
        } else {
            binding.btnAiReCheck.visibility = View.GONE
        }

        // 2. SANDBOX BYPASS button: Hidden if lockdown mode is enabled
        if (prefs.isLockdownEnabled) {
            binding.btnSandboxBypass.visibility = View.GONE
        } else {
            binding.btnSandboxBypass.visibility = View.VISIBLE
        }

        // Click Listeners
        binding.btnAiReCheck.setOnClickListener {
            performFreeAiReCheck()
        }

        binding.btnSandboxBypass.setOnClickListener {
            lifecycleScope.launch {
                // 15 * 60 * 1000 = 900,000 ms from now.
                val expirationTimeMillis = System.currentTimeMillis() + (15 * 60 * 1000L) // 15 minutes!

                // A blank target writes nothing, but the toast still shows and the overlay still
                // closes.
                if (targetUrlOrApp.isNotBlank()) {
                    db.temporaryWhitelistDao().insertWhitelist(
                        TemporaryWhitelistEntity(targetUrlOrApp, expirationTimeMillis)
                    )
                    // Also whitelist the part before the first space (e.g. an app package name)
                    val firstWord = targetUrlOrApp.substringBefore(" ").trim()
                    // For "com.example.app Browser" the first word is "com.example.app", so two
                    // rows are written. With no space, substringBefore returns the whole string,
                    // and this check skips writing a duplicate row.
                    if (firstWord.isNotBlank() && firstWord != targetUrlOrApp) {
                        db.temporaryWhitelistDao().insertWhitelist(
                            TemporaryWhitelistEntity(firstWord, expirationTimeMillis)
                        )
                    }
                }

                Toast.makeText(
                    this@BlockOverlayActivity,
                    "אושר חד-פעמית ל-15 דקות (מצב ניסיון)",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }

        binding.btnGoHome.setOnClickListener {
            navigateToHomeScreen()
        }

        binding.btnShareBlockReport.setOnClickListener {
            // The overlay closes straight after the report is handed off.
            BlockDiagnosticReporter.shareLastBlockReport(
                this,
                targetUrlOrApp,
                blockReason,
                pageTitle,
                textSnippet,
                isTextBlock
            )
            finish()
        }
    }

    private fun performFreeAiReCheck() {
        val apiKey = prefs.geminiApiKey
        
        // UI Loading state
        binding.btnAiReCheck.isEnabled = false
        // The button is disabled before the request starts so repeated taps can't run checks in
        // parallel. It is enabled again once the evaluation returns.
        binding.progressAiRecheck.visibility = View.VISIBLE
        binding.tvAiRecheckStatus.visibility = View.VISIBLE
        binding.tvAiRecheckStatus.text = "מבצע בדיקת הקשר חכמה וחינמית (AI)..."

        // lifecycleScope cancels this coroutine if the activity is destroyed, so the UI updates
        // after the suspend call only run while the overlay exists.
        lifecycleScope.launch {
            val evaluation = geminiClient.evaluateContext(
                apiKey = apiKey,
                pageTitle = pageTitle,
                url = targetUrlOrApp,
                textSnippet = textSnippet,
                triggerReason = blockReason
            )

            // UI reset
            binding.progressAiRecheck.visibility = View.GONE
            binding.btnAiReCheck.isEnabled = true

            binding.tvAiRecheckStatus.text = evaluation.explanationHe

            // When the result is not safe, the overlay stays open with the explanation shown and
            // the button enabled for another try.
            if (evaluation.isSafe) {
                // Approved! Allow it for 24 hours automatically
                val expirationTimeMillis = System.currentTimeMillis() + (24 * 60 * 60 * 1000L) // 24 hours

                // 24 * 60 * 60 * 1000 = 86,400,000 ms. The same two-row rule as the bypass
                // applies.
                if (targetUrlOrApp.isNotBlank()) {
                    db.temporaryWhitelistDao().insertWhitelist(
                        TemporaryWhitelistEntity(targetUrlOrApp, expirationTimeMillis)
                    )
                    
                    val firstWord = targetUrlOrApp.substringBefore(" ").trim()
                    if (firstWord.isNotBlank() && firstWord != targetUrlOrApp) {
                        db.temporaryWhitelistDao().insertWhitelist(
                            TemporaryWhitelistEntity(firstWord, expirationTimeMillis)
                        )
                    }
                }

                Toast.makeText(
                    this@BlockOverlayActivity,
                    "אושר על ידי AI למשך 24 שעות: ${evaluation.explanationHe}",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    private fun navigateToHomeScreen() {
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
        // Finishing after starting home removes the overlay, so it does not reappear when the user
        // returns to this task.
        finish()
    }

    companion object {
        /**
         * Senders must use these keys for their extras; readIntentExtras reads each one under the
         * same name.
         */
        const val EXTRA_TARGET_URL_OR_APP = "extra_target_url_or_app"
        const val EXTRA_REASON = "extra_reason"
        const val EXTRA_PAGE_TITLE = "extra_page_title"
        const val EXTRA_TEXT_SNIPPET = "extra_text_snippet"
        const val EXTRA_IS_TEXT_BLOCK = "extra_is_text_block"
        const val EXTRA_INFERENCE_MS = "extra_inference_ms"
    }
}
