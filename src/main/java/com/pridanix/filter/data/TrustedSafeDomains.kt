package com.pridanix.filter.data

/**
 * Allowlist lookups. URL hosts are matched against suffixes and domains, while
 * SAFE_UTILITY_PACKAGES is a plain set, so app package names must match exactly.
 */
object TrustedSafeDomains {

    /**
     * Organizational suffixes — any subdomain under these is automatically trusted.
     */
    private val TRUSTED_SUFFIXES = listOf(
        ".gov.il",  // Israeli government (education.gov.il, health.gov.il, etc.)
        ".muni.il", // Israeli municipalities (jerusalem.muni.il, etc.)
        ".ac.il",   // Israeli universities and research institutions
        ".edu"      // US/International educational institutions
    )

    /**
     * Trusted organizations and platforms. Subdomains of these entries are trusted as well.
     */
    private val TRUSTED_DOMAINS: Set<String> = setOf(

        // ── Torah & Judaism ──────────────────────────────────────────────────────
        "chabad.org",         // פורטל חב"ד
        "chabad.info",        // חב"ד אינפו
        "col.org.il",         // חב"ד און ליין
        "shturem.net",        // שטורעם
        "anash.org",          // אנ"ש
        "sefaria.org",        // מאגר טקסטים יהודיים
        "sefaria.org.il",     // ספריא בעברית
        "hebrewbooks.org",    // ספריה דיגיטלית עברית
        "otzar.org",          // אוצר החכמה
        "daat.ac.il",         // דעת
        "yeshiva.org.il",     // אתר ישיבה
        "hidabroot.org",      // הידברות
        "dirshu.co.il",       // דרשו
        "kolhalashon.com",    // קול הלשון
        "torahanytime.com",   // TorahAnytime
        "din.org.il",
        "halachayomit.co.il", // הלכה יומית
        "pninei.org.il",      // פניני הלכה
        "jdn.co.il",
        "kore.co.il",
        "emess.co.il",
        "93fm.co.il",         // רדיו 93FM
        "hm-news.co.il",
        "chabadpedia.co.il",  // חב"דפדיה
        "lahak.org",
        "kehot.com",          // קה"ת - הוצאת ספרים
        "kehot.co.il",        // קה"ת ישראל

        // ── Banking, payments and credit cards — בנקים וחברות אשראי ─────────────
        "leumi.co.il",            // בנק לאומי
        "bankhapoalim.co.il",     // בנק הפועלים
        "discountbank.co.il",     // בנק דיסקונט
        "mizrahi-tefahot.co.il",  // בנק מזרחי טפחות
        "fibi.co.il",             // הבנק הבינלאומי
        "yahav.co.il",            // בנק יהב
        "bankjerusalem.co.il",    // בנק ירושלים
        "onezero.co.il",          // One Zero
        "mercantile.co.il",       // בנק מרכנתיל
        "bankmassad.co.il",       // בנק מסד
        "otsar.co.il",            // בנק אוצר החייל
        "max.co.il",              // מקס
        "isracard.co.il",         // ישראכרט
        "cal-online.co.il",       // כאל
        "bitpay.co.il",           // ביט
        "payboxapp.com",          // פייבוקס
        "paypal.com",             // פייפאל
        "boi.org.il",             // בנק ישראל

        // ── Global High-Quality Services ────────────────────────────────────────
        "github.com",
        "stackoverflow.com",
        "chatgpt.com",
        "claude.ai",

        // ── Israeli Health & Kupot Holim — בריאות וקופות חולים ───────────────
        "clalit.co.il",           // קופת חולים כללית
        "maccabi4u.co.il",        // קופת חולים מכבי
        "meuhedet.co.il",         // קופת חולים מאוחדת
        "leumit.co.il",           // קופת חולים לאומית
        "sheba.co.il",            // מרכז רפואי שיבא
        "hadassah.org.il",        // הדסה
        "tasmc.org.il",           // המרכז הרפואי תל אביב
        "rambam.org.il",          // בי"ח רמב"ם
        "szmc.org.il",            // שערי צדק
        "assuta.co.il",           // אסותא
        "mdais.org",              // מגן דוד אדום

        // ── Israeli Transportation & Utilities ──────────────────────────────────
        "rail.co.il",             // רכבת ישראל
        "egged.co.il",            // אגד
        "dan.co.il",              // דן
        "moovitapp.com",          // Moovit - ניווט תחבורה ציבורית
        "ravpass.co.il",          // רב-פס
        "ravkavonline.co.il",     // רב-קו אונליין
        "iec.co.il",              // חברת חשמל
        "bezeq.co.il",            // בזק
        "partner.co.il",          // פרטנר
        "cellcom.co.il",          // סלקום
        "pelephone.co.il",        // פלאפון
        "israelpost.co.il",       // דואר ישראל
        "waze.com",               // Waze
        "shufersal.co.il",        // שופרסל
        "rami-levy.co.il",        // רמי לוי
        "osherad.co.il",          // אושר עד
        "zap.co.il",              // זאפ - השוואת מחירים

        // ── Google Global Services — שירותי גוגל ─────────────────────────────────
        "docs.google.com",        // Google Docs
        "drive.google.com",       // Google Drive
        "mail.google.com",        // Gmail
        "calendar.google.com",    // Google Calendar
        "sheets.google.com",      // Google Sheets
        "slides.google.com",      // Google Slides
        "meet.google.com",        // Google Meet
        "translate.google.com",   // Google Translate
        "maps.google.com",        // Google Maps
        "antigravity.google.com", // Google Antigravity
        "aistudio.google.com",    // Google AI Studio
        "gemini.google.com",      // Google Gemini
    )

    /**
     * Trusted utility applications by their package names.
     */
    val SAFE_UTILITY_PACKAGES: Set<String> = setOf(
        "com.whatsapp",                         // WhatsApp
        "com.whatsapp.w4b",                     // WhatsApp Business
        "com.waze",                             // Waze
        "com.tranzmate",                        // Moovit
        "com.android.settings",                 // Android settings
        "com.android.dialer",                   // Native Phone dialer
        "com.google.android.dialer",            // Google Phone
        "com.samsung.android.dialer",           // Samsung Dialer
        "com.google.android.apps.nexuslauncher",// Pixel / Nexus Launcher
        "com.sec.android.app.launcher",         // Samsung One UI Launcher
        "com.miui.home",                        // Xiaomi HyperOS / MIUI
        "com.android.launcher3",                // Standard AOSP Launcher
        "com.google.android.gm",                // Gmail app
        "com.google.android.calendar",          // Calendar app
        "com.google.android.apps.maps",          // Maps app
        "com.google.android.keep",               // Google Keep Notes
        "com.google.android.deskclock",          // Google Clock (alarms/timers)
        "com.google.android.calculator",         // Google Calculator
        "com.miui.calculator",                   // Xiaomi  Calculator
        "com.sec.android.app.popupcalculator",   // Samsung Calculator
        "com.android.contacts",                  // Android Contacts app
        "com.google.android.contacts",           // Google Contacts app
        "com.bnhp.payments.app",                // Poalim / App Poalim
        "com.poalim.mobile",                    // Poalim legacy package name
        "com.leumi.leumiwallet",                 // Leumi (newer package name)
        "il.co.leumi.android",                   // Leumi (legacy package name)
        "com.ideomobile.hapoalim",               // Hapoalim Express
        "com.discount.mobile",                   // Discount App
        "com.mizrahi.mobile",                    // Mizrahi Tefahot App
        "com.payboxapp",                        // Paybox mobile app
        "il.co.isracard.isracard",               // Isracard App
        "com.leumicard.lc",                      // Leumi Card App
        "com.cal.calmobile",                     // Cal Credit Cards App
        "il.co.clalit.android",                  // Clalit Health Services App
        "com.maccabi.maccabi",                   // Maccabi Health Services App
        "il.co.meuhedet.app",                    // Meuhedet App
        "com.leumit.leumitapp"                   // Leumit App
    )

    /** Returns true if [rawUrl]'s domain matches a trusted global entry */
    fun isTrustedSafeUrl(rawUrl: String): Boolean {
        // Blank input is rejected before parsing, so an empty or whitespace URL is never trusted.
        if (rawUrl.isBlank()) return false
        // extractHost returns null for hosts without a dot, such as "localhost", so those are
        // never trusted.
        val host = extractHost(rawUrl) ?: return false

        // Organizational suffix matches (*.gov.il and the bare gov.il itself, etc.)
        if (TRUSTED_SUFFIXES.any { ".$host".endsWith(it) }) return true

        // Organization exact match (e.g. "shufersal.co.il")
        if (host in TRUSTED_DOMAINS) return true

        // Subdomains of a trusted domain (e.g. "chabad.org" matches "area.chabad.org")
        if (TRUSTED_DOMAINS.any { trusted -> host.endsWith(".$trusted") }) return true

        // Matching is case-insensitive only because extractHost lowercases the host. Every entry
        // in both lists must be written in lowercase or it can never match.
        return false
    }

    /** Strips protocols and paths to derive the pure domain host */
    private fun extractHost(rawUrl: String): String? {
        val cleaned = rawUrl.trim().lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .substringBefore("?")
            .substringBefore("#")
            .substringAfterLast("@") // Drop any user-info, which is not the host
            .substringBefore(":")
            .removeSuffix(".") // A fully qualified "gov.il." is the same host
            .removePrefix("www.")
            .removePrefix("m.") // Strip out mobile sub-prefixes
            .trim()
        // Requiring a dot also turns an empty result into null, so callers never look up an empty
        // host.
        return if (cleaned.contains(".")) cleaned else null
    }
}
