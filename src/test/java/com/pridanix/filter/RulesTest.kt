/*
 * Checks the non-screen rules with Robolectric: resource ids, the DNS VPN service's start
 * behaviour, database seeding and DAO queries, the domain matchers, preference clamping and
 * lockdown overrides, the unlock timer, challenge-text normalisation, and the re-check client's
 * fallback. Each test builds its own objects from the application context, so nothing is shared
 * between tests except the engines rule. The timer tests rely on ShadowSystemClock advancing
 * elapsed time between calls to LockdownManager.
 */
package com.pridanix.filter

import android.content.Context
import com.pridanix.filter.admin.LockdownManager
import com.pridanix.filter.admin.LockdownManager.UnlockWindowState
import com.pridanix.filter.ai.GeminiReCheckClient
import com.pridanix.filter.data.BlockLogEntity
import com.pridanix.filter.data.BlockedAppEntity
import com.pridanix.filter.data.BlockedKeywordEntity
import com.pridanix.filter.data.PreferencesManager
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.data.TemporaryWhitelistEntity
import com.pridanix.filter.data.TrustedSafeDomains
import com.pridanix.filter.data.Ut1LingerieDomainFilter
import com.pridanix.filter.service.AdGuardDnsVpnService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The other starts and public calls, and the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val engines = AiEngines()

    @Test
    fun resourceTableGivesTheCommittedIds() {
        // For every nested R class except drawable, each field's id must resolve to a resource
        // entry of the same name. Underscores and dots are treated as equal because R field names
        // turn dots into underscores.
        for (type in R::class.java.declaredClasses.filter { it.simpleName != "drawable" }) {
            for (field in type.declaredFields) {
                val name = app().resources.getResourceEntryName(field.getInt(null))
                assertEquals(field.name.replace('_', '.'), name.replace('_', '.'))
            }
        }
    }

    @Test
    fun dnsVpnServiceStopsOnAnyStart() {
        val prefs = PreferencesManager(app())
        prefs.isAutoDnsVpnEnabled = true
        // A single create plus startCommand is enough for the service to clear its flag, stop
        // itself and report that it is not running.
        val controller = Robolectric.buildService(AdGuardDnsVpnService::class.java).create().startCommand(0, 1)
        assertFalse(prefs.isAutoDnsVpnEnabled)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(AdGuardDnsVpnService.isRunning())
    }

    private fun keywords(db: PridaNixDatabase) = runBlocking { db.blockedKeywordsDao().getAll() }.map { it.keyword }

    @Test
    fun databaseSeedsItsDefaultsOnEveryStart() {
        val db = freshDatabase()
        // The seed must contain "porn" and hold no duplicate keywords.
        idleUntil { keywords(db).contains("porn") }
        val seeded = keywords(db)
        assertEquals(seeded.size, seeded.toSet().size)
        runBlocking {
            // The test removes a seeded keyword and adds one of its own.
            db.blockedKeywordsDao().deleteByKeyword("porn")
            db.blockedKeywordsDao().insert(BlockedKeywordEntity(keyword = "זנות"))
        }

        // Building the database again restores the removed keyword and drops the added one,
        // leaving exactly the original seed list.
        val restarted = freshDatabase()
        idleUntil { keywords(restarted).contains("porn") }
        assertFalse(keywords(restarted).contains("זנות"))
        assertFalse(keywords(restarted).contains("תוכן למבוגרים"))
        assertEquals(seeded.sorted(), keywords(restarted).sorted())
    }

    @Test
    fun daoRules() = runBlocking {
        val db = freshDatabase()
        val whitelist = db.temporaryWhitelistDao()
        // An entry is whitelisted only while now is below its expiry: 999 passes and 1,000 does
        // not.
        whitelist.insertWhitelist(TemporaryWhitelistEntity("a.com", 1_000L))
        assertTrue(whitelist.isWhitelisted("a.com", 999L))
        assertFalse(whitelist.isWhitelisted("a.com", 1_000L))
        whitelist.insertWhitelist(TemporaryWhitelistEntity("b.com", 2_000L))
        // Purging at 1,000 removes the entry that expires at 1,000 and keeps the one that expires
        // at 2,000.
        whitelist.purgeExpired(1_000L)
        assertFalse(whitelist.isWhitelisted("a.com", 0L))
        assertTrue(whitelist.isWhitelisted("b.com", 1_000L))

        // Timestamps 0 to 200 make 201 rows; the recent list keeps 200, newest first, so it starts
        // with t200.
        repeat(201) { db.blockLogsDao().insertLog(BlockLogEntity(timestamp = it.toLong(), targetAppOrUrl = "t$it", triggerReason = "r")) }
        val recent = db.blockLogsDao().observeRecentLogs().first()
        assertEquals(200, recent.size)
        assertEquals("t200", recent.first().targetAppOrUrl)

        // A second insert for the same package replaces the first, so only the "New" label
        // remains.
        db.blockedAppsDao().insert(BlockedAppEntity("com.example.game", "Old"))
        db.blockedAppsDao().insert(BlockedAppEntity("com.example.game", "New"))
        assertEquals(listOf("New"), db.blockedAppsDao().getAll().map { it.appLabel })
        assertTrue(db.blockedAppsDao().isPackageBlocked("com.example.game"))
    }

    @Test
    fun lingerieFilterMatchesItsDomainsAndTheirSubdomains() {
        val filter = Ut1LingerieDomainFilter(app())
        // Matching ignores the scheme, the path, the query and any user-info before "@", and it
        // accepts any subdomain of a listed domain.
        assertEquals("victoriassecret.com", filter.findBlockedDomain("https://www.victoriassecret.com/bras"))
        assertEquals("hunkemoller.com", filter.findBlockedDomain("m.hunkemoller.com"))
        assertEquals("agentprovocateur.com", filter.findBlockedDomain("http://shop.eu.agentprovocateur.com/x?y"))
        assertEquals("victoriassecret.com", filter.findBlockedDomain("https://example.org:pw@victoriassecret.com/"))
        // A host that only ends with a listed name's letters, without a dot boundary, does not
        // match; nor do a dotless name or blank input.
        assertNull(filter.findBlockedDomain("https://notvictoriassecret.com/"))
        assertNull(filter.findBlockedDomain("localhost"))
        assertNull(filter.findBlockedDomain("  "))
    }

    @Test
    fun trustedDomainsBySuffixDomainAndSubdomain() {
        // A host is trusted if it is a listed domain, a subdomain of one, or falls under a listed
        // suffix such as gov.il. Case and port are ignored.
        assertTrue(TrustedSafeDomains.isTrustedSafeUrl("https://education.gov.il/page"))
        assertTrue(TrustedSafeDomains.isTrustedSafeUrl("www.sefaria.org"))
        assertTrue(TrustedSafeDomains.isTrustedSafeUrl("https://www.gov.il/he"))
        assertTrue(TrustedSafeDomains.isTrustedSafeUrl("HTTPS://Area.Chabad.org:443/x"))
        // The suffix must sit on a label boundary, and a trusted name used as user-info or as a
        // leading label of another host does not count.
        assertFalse(TrustedSafeDomains.isTrustedSafeUrl("https://evilchabad.org/"))
        assertFalse(TrustedSafeDomains.isTrustedSafeUrl("https://chabad.org.evil.com/"))
        assertFalse(TrustedSafeDomains.isTrustedSafeUrl("https://education.gov.il:pw@example.com/"))
        assertFalse(TrustedSafeDomains.isTrustedSafeUrl("localhost"))
        assertFalse(TrustedSafeDomains.isTrustedSafeUrl(""))
    }

    @Test
    fun preferencesCalibrateOnceAndLockdownOverrides() {
        val raw = app().getSharedPreferences("pridanix_prefs", Context.MODE_PRIVATE)
        // A raw 0.8 written before the first PreferencesManager is built reads back as 0.65.
        raw.edit().putFloat("porn_threshold", 0.8f).commit()
        val prefs = PreferencesManager(app())
        assertEquals(0.65f, prefs.pornThreshold)
        assertEquals(0.55f, prefs.sexyThreshold)
        // Writes are clamped and persisted: 1.5 reads back as 0.9 in a new instance, and a hentai
        // threshold of 0.1 is raised to 0.3.
        prefs.pornThreshold = 1.5f
        assertEquals(0.9f, PreferencesManager(app()).pornThreshold)
        prefs.hentaiThreshold = 0.1f
        assertEquals(0.3f, prefs.hentaiThreshold)

        prefs.isFilterPausedForTesting = true
        prefs.lockPrivateDnsSettings = false
        prefs.enforceSafeSearchAndRestrictedMode = false
        // While lockdown is on, pause reads as off and the DNS lock and safe search read as on.
        // Turning lockdown off brings back the stored values, so the override applies on read
        // only.
        prefs.isLockdownEnabled = true
        assertFalse(prefs.isFilterPausedForTesting)
        assertTrue(prefs.lockPrivateDnsSettings && prefs.enforceSafeSearchAndRestrictedMode)
        prefs.isLockdownEnabled = false
        assertTrue(prefs.isFilterPausedForTesting)
        assertFalse(prefs.lockPrivateDnsSettings || prefs.enforceSafeSearchAndRestrictedMode)
    }

    @Test
    fun unlockWindowStates() {
        val lockdown = LockdownManager(app())
        assertEquals(UnlockWindowState.NotStartedOrExpired, lockdown.getUnlockWindowState())
        // Five minutes pass first, so the start time recorded by startUnlockCooldown is a nonzero
        // elapsed time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        lockdown.startUnlockCooldown()
        // During the wait the state carries the full cooldown, and even the exact challenge is
        // rejected.
        assertEquals(UnlockWindowState.Waiting(LockdownManager.COOLDOWN_DURATION_MS), lockdown.getUnlockWindowState())
        assertFalse(lockdown.verifyTanyaChallenge(LockdownManager.TANYA_CHAPTER_41_CHALLENGE))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(45))
        // After 45 minutes the window opens with its full length. At 60 minutes it is still open
        // with 0 ms left, so its end is inclusive.
        assertEquals(UnlockWindowState.WindowOpen(LockdownManager.UNLOCK_WINDOW_DURATION_MS), lockdown.getUnlockWindowState())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        assertEquals(UnlockWindowState.WindowOpen(0L), lockdown.getUnlockWindowState())
        // One millisecond later the window is expired and the stored request time is reset to 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertEquals(UnlockWindowState.NotStartedOrExpired, lockdown.getUnlockWindowState())
        assertEquals(0L, PreferencesManager(app()).unlockRequestElapsedRealtime)
    }

    @Test
    fun challengeTextIsComparedAfterNormalisation() {
        val lockdown = LockdownManager(app())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        lockdown.startUnlockCooldown()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(50))
        val target = LockdownManager.TANYA_CHAPTER_41_CHALLENGE
        assertTrue(lockdown.verifyTanyaChallenge(target))
        // Leading spaces, dropped periods, U+05F4 in place of a double quote, and commas, extra
        // spaces and U+05B0 between words are all normalised away.
        assertTrue(lockdown.verifyTanyaChallenge("  " + target.replace(".", "").replace("\"", "\u05F4").replace(" ", ",  \u05B0")))
        // Removing every space fails, so word breaks still count; cutting the last three
        // characters fails too.
        assertFalse(lockdown.verifyTanyaChallenge(target.replace(" ", "")))
        assertFalse(lockdown.verifyTanyaChallenge(target.dropLast(3)))
    }

    @Test
    fun lockdownWritesItsPreferences() {
        val prefs = PreferencesManager(app())
        // Pause and a pending unlock request are set first to show what enabling and disabling
        // change.
        prefs.isFilterPausedForTesting = true
        prefs.unlockRequestElapsedRealtime = 5L
        val lockdown = LockdownManager(app())
        // Enabling turns on lockdown and the DNS lock and clears the pending request time.
        assertTrue(lockdown.enableProductionLockdown().isSuccess)
        assertTrue(prefs.isLockdownEnabled && prefs.lockPrivateDnsSettings)
        assertEquals(0L, prefs.unlockRequestElapsedRealtime)
        // Disabling clears lockdown, the DNS lock and the testing pause.
        assertTrue(lockdown.disableProductionLockdown().isSuccess)
        assertFalse(prefs.isLockdownEnabled || prefs.lockPrivateDnsSettings || prefs.isFilterPausedForTesting)
    }

    @Test
    fun reCheckHeuristicsWithTheEnginesUnreachable() = runBlocking {
        // With the engines unreachable, the client falls back on text heuristics. Explicit terms
        // keep the block with an explanation saying so, Hebrew religious-study context passes, and
        // "health" alone stays blocked.
        engines.unreachable("free")
        val client = GeminiReCheckClient()
        val explicit = client.evaluateContext("", "Gallery", "https://www.health.example/x", "medical topless photo", "r")
        assertFalse(explicit.isSafe)
        assertTrue(explicit.explanationHe.contains("החסימה נשארת פעילה"))
        assertTrue(client.evaluateContext("", "תורה", "https://x.example/", "הלכה", "r").isSafe)
        assertFalse(client.evaluateContext("", "", "https://x.example/", "health", "r").isSafe)
    }
}
