package com.pridanix.filter

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.ui.BlockOverlayActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockOverlayActivityTest {
    private lateinit var db: PridaNixDatabase
    private lateinit var prefs: PreferencesManager

    @get:Rule
    val engines = AiEngines()

    @Before
    fun setUp() {
        db = freshDatabase()
        prefs = PreferencesManager(app())
    }

    private fun open(target: String, snippet: String = "", isTextBlock: Boolean = true): BlockOverlayActivity {
        val intent = Intent(app(), BlockOverlayActivity::class.java)
            .putExtra(BlockOverlayActivity.EXTRA_TARGET_URL_OR_APP, target)
            .putExtra(BlockOverlayActivity.EXTRA_REASON, "הגישה לעמוד זה נחסמה לשמירת העיניים 🛡️")
            .putExtra(BlockOverlayActivity.EXTRA_PAGE_TITLE, target)
            .putExtra(BlockOverlayActivity.EXTRA_TEXT_SNIPPET, snippet)
            .putExtra(BlockOverlayActivity.EXTRA_IS_TEXT_BLOCK, isTextBlock)
        return Robolectric.buildActivity(BlockOverlayActivity::class.java, intent).setup().get()
    }

    private fun BlockOverlayActivity.view(id: Int): View = findViewById<View>(id)!!

    private fun whitelisted(key: String) = runBlocking { db.temporaryWhitelistDao().isWhitelisted(key) }

    @Test
    fun showsTheBlockFromItsExtrasAndBackGoesHome() {
        val activity = open("com.example.shop", isTextBlock = false)
        assertEquals("הגישה לעמוד זה נחסמה לשמירת העיניים 🛡️", (activity.view(R.id.tvBlockReason) as TextView).text.toString())
        assertEquals("מקור: com.example.shop", (activity.view(R.id.tvTargetInfo) as TextView).text.toString())
        assertEquals(View.GONE, activity.view(R.id.btnAiReCheck).visibility)

        activity.onBackPressedDispatcher.onBackPressed()
        val home = shadowOf(app()).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trialBypassWhitelistsTheTargetAndItsPackage() {
        val activity = open("com.example.app Browser")
        activity.view(R.id.btnSandboxBypass).performClick()
        idleUntil { activity.isFinishing }
        assertTrue(whitelisted("com.example.app Browser") && whitelisted("com.example.app"))
        assertEquals("אושר חד-פעמית ל-15 דקות (מצב ניסיון)", latestToast())
    }

    @Test
    fun lockdownHidesTheTrialBypass() {
        prefs.isLockdownEnabled = true
        assertEquals(View.GONE, open("com.example.shop").view(R.id.btnSandboxBypass).visibility)
    }

    @Test
    fun shareSendsTheReportAndCloses() {
        val activity = open("https://www.reddit.com/r/art", "page text")
        activity.view(R.id.btnShareBlockReport).performClick()
        @Suppress("DEPRECATION")
        val send = shadowOf(app()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("מקור: https://www.reddit.com/r/art"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aiReCheckTakesTheEnginesVerdict() {
        engines.answerFree(true, "דיון רפואי")
        val target = "https://www.reddit.com/r/x"
        val activity = open(target, "topless")
        activity.view(R.id.btnAiReCheck).performClick()
        idleUntil { activity.isFinishing }
        assertEquals("אושר על ידי AI למשך 24 שעות: דיון רפואי", latestToast())
        assertTrue(whitelisted(target))
        assertFalse(runBlocking { db.temporaryWhitelistDao().isWhitelisted(target, System.currentTimeMillis() + 25 * 3_600_000L) })
        assertTrue(engines.server.takeRequest().body.readUtf8().contains("topless"))

        prefs.geminiApiKey = "user-key"
        engines.answerGemini(false, "גלריית תמונות")
        val blocked = open("https://he.wikipedia.org/wiki/x", "רפואה ובריאות")
        blocked.view(R.id.btnAiReCheck).performClick()
        idleUntil { blocked.view(R.id.btnAiReCheck).isEnabled }
        assertEquals("גלריית תמונות", (blocked.view(R.id.tvAiRecheckStatus) as TextView).text.toString())
        assertFalse(blocked.isFinishing)
        assertEquals("/gemini:generateContent?key=user-key", engines.server.takeRequest().path)
    }
}
