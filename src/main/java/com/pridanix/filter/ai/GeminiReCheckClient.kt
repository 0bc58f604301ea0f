/*
 * Decides whether a page the filter flagged should stay blocked by asking a chain of reviewers and
 * returning the first answer it gets. evaluateContext runs on the IO dispatcher. It tries the
 * Gemini generateContent endpoint only when a non-blank key is given, then a keyless Pollinations
 * chat endpoint, and finally a local keyword check that always returns a result. Both remote calls
 * share one OkHttp client and build a prompt from the trigger reason, URL, title and a truncated
 * snippet. They map any HTTP failure, exception or unparseable reply to null so the next step
 * runs.
 */
package com.pridanix.filter.ai

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GeminiReCheckClient {

    /**
     * Shared by both remote calls; a connect over 8 seconds or a read gap over 12 seconds throws,
     * which the callers catch and turn into a fall-through to the next step.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Main router for evaluating context.
     * Priority:
     * 1. If Custom Gemini API Key exists -> call Google Gemini Flash.
     * 2. Else -> call Free AI ZeroKey engine via Pollinations free completion engine.
     * 3. Offline Fallback -> evaluate using smart lightweight context-rule heuristics.
     */
    suspend fun evaluateContext(
        apiKey: String,
        pageTitle: String,
        url: String,
        textSnippet: String,
        triggerReason: String
    ): GeminiEvaluationResult = withContext(Dispatchers.IO) {
        // Step 1: If user configured their own custom key, attempt standard Gemini API first
        if (apiKey.isNotBlank()) {
            // Null here covers a non-2xx status, a reply without a JSON object and any exception,
            // so a bad key falls through to the keyless engine instead of failing the check.
            val geminiResult = callGeminiFlash(apiKey, pageTitle, url, textSnippet, triggerReason)
            if (geminiResult != null) {
                return@withContext geminiResult
            }
        }

        // Step 2: Attempt the Free Zero-Key Public AI engine (Pollinations)
        val freeAiResult = callFreeZeroKeyAi(pageTitle, url, textSnippet, triggerReason)
        if (freeAiResult != null) {
            return@withContext freeAiResult
        }

        // Step 3: Fall back to local smart context evaluation heuristics
        evaluateLocalContextHeuristics(pageTitle, url, textSnippet, triggerReason)
    }

    /**
     * Connect to a free zero-authentication public AI engine (Pollinations).
     * NO API KEY REQUIRED!
     */
    private fun callFreeZeroKeyAi(pageTitle: String, url: String, textSnippet: String, triggerReason: String): GeminiEvaluationResult? {
        return try {
            // Only the first 1200 characters of screen text are sent, which keeps the request size
            // bounded; the Gemini path uses 1000.
            val topic = textSnippet.take(1200)
            val systemInstruction = """
                You are a strict false-positive context reviewer for "Kodeshield", a Jewish modesty & eye-guarding filter app (שמירת העיניים).
                STRICT RULES:
                1. ALWAYS mark "safe": false if the page contains or depicts nudity, topless, bare body, boudoir, lingerie modeling, erotic/sensual photography, OR "artistic/fine-art/stock nude" imagery (including Shutterstock, Getty, iStock, Adobe Stock, Pinterest, Reddit, or Amazon photo books). Artistic or commercial stock nudity is NEVER safe.
                2. ONLY mark "safe": true if the page is clearly clean, non-visual/non-immodest content such as Torah/Halacha study, medical/health text (without nudity galleries), software development, general news, or clean everyday design/products.
                3. Never include explicit words in your Hebrew explanation.
                Respond ONLY with valid JSON in natural, fluent Hebrew:
                {"safe": true or false, "reason_he": "הסבר קצר, נקי וברור בעברית"}
            """.trimIndent()
            
            val userMessage = """
                Trigger Reason: $triggerReason
                App / URL: $url
                Title: $pageTitle
                Full Screen Text Context:
                $topic
            """.trimIndent()

            // Pollinations free AI endpoint; the system property pridanix.ai.free.url points it elsewhere
            val pollinationsUrl = System.getProperty("pridanix.ai.free.url") ?: "https://text.pollinations.ai/"
            
            // Build message payload array
            val messages = JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemInstruction))
                .put(JSONObject().put("role", "user").put("content", userMessage))
                
            // jsonMode asks the engine for a JSON reply, but the reply is still scanned for braces
            // below, so text around the object is tolerated.
            val payloadJson = JSONObject()
                .put("model", "openai")
                .put("messages", messages)
                .put("jsonMode", true)

            val request = Request.Builder()
                .url(pollinationsUrl)
                .post(payloadJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // execute() blocks the thread, which is why evaluateContext switches to
            // Dispatchers.IO; because use is inline, return null inside it leaves
            // callFreeZeroKeyAi itself, and the response is closed on every path.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                
                val rawBodyText = (response.body?.string() ?: "").trim()
                
                // Extract JSON block safely if model returned surrounding text
                val startIndex = rawBodyText.indexOf('{')
                // Takes everything from the first '{' to the last '}', so a reply like Sure:
                // {"safe":true} done yields {"safe":true}, and nested braces stay intact.
                val endIndex = rawBodyText.lastIndexOf('}')
                if (startIndex == -1 || endIndex <= startIndex) return null
                val jsonText = rawBodyText.substring(startIndex, endIndex + 1)

                val parsed = JSONObject(jsonText)
                // A missing or non-boolean safe field counts as unsafe, so a malformed verdict
                // keeps the block; a missing reason_he gets a default Hebrew text matching the
                // verdict.
                val safe = parsed.optBoolean("safe", false)
                val reasonHe = parsed.optString("reason_he", if (safe) "התוכן נבדק על ידי AI ונמצא בטוח (הקשר טכני / פיתוח / לימודי)." else "התוכן נבדק על ידי AI ונמצא לא ראוי.")
                
                GeminiEvaluationResult(safe = safe, reasonHe = reasonHe)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Lightweight Offline Fallback rule checker.
     * Analyzes the URL, title and text for known terms to guess safety instantly.
     */
    private fun evaluateLocalContextHeuristics(pageTitle: String, url: String, textSnippet: String, triggerReason: String): GeminiEvaluationResult {
        // Joins URL, title and snippet and lowercases them with Locale.ROOT, so matching ignores
        // case whatever the device locale is.
        val fullText = "$url $pageTitle $textSnippet".lowercase(Locale.ROOT)
        
        // Definitive block indicators (adult sites and explicit terms)
        val definiteBadTerms = listOf(
            "pornhub", "xvideos", "xnxx", "onlyfans", "nude", "naked", "topless", "boudoir", "erotic", "lingerie", "thong", "bikini try on", "xxx",
            "עירום", "עירומה", "חזה חשוף", "פורנו", "חוטיני"
        )
        
        // Any single bad term wins before good terms are counted, so a page with "nude" and two
        // medical terms is still unsafe; matching is by substring, so "nudes" also hits.
        for (term in definiteBadTerms) {
            if (fullText.contains(term)) {
                return GeminiEvaluationResult(
                    safe = false,
                    reasonHe = "בדיקת הקשר: נמצאו תיאורי תמונות לא צנועים ולכן החסימה נשארת פעילה."
                )
            }
        }

        // Clear safe educational/technical indicators
        val definiteGoodTerms = listOf(
            "רפואה", "בריאות", "בית חולים", "הלכה", "תלמוד", "תורה", "שו\"ת", "ויקיפדיה", "wikipedia",
            "חדשות", "medical", "health", "clinical", "documentation"
        )
        
        // Counts distinct terms, not occurrences: "health" appearing five times adds one.
        var goodMatches = 0
        for (term in definiteGoodTerms) {
            if (fullText.contains(term)) goodMatches++
        }
        
        // At least two distinct good terms are needed: "wikipedia" plus "medical" gives 2 and
        // returns safe, while "wikipedia" alone gives 1 and keeps the block.
        return if (goodMatches >= 2) {
            GeminiEvaluationResult(
                safe = true,
                reasonHe = "בדיקת הקשר חינמית: זוהה תוכן לגיטימי (רפואי / תורני / אנציקלופדי)."
            )
        } else {
            GeminiEvaluationResult(
                safe = false,
                reasonHe = "בדיקת הקשר חינמית: לא נמצאה הצדקה רפואית/תורנית/לימודית לעקיפת החסימה."
            )
        }
    }

    /**
     * Standard API call to Google Gemini 1.5 Flash.
     */
    private fun callGeminiFlash(apiKey: String, pageTitle: String, url: String, textSnippet: String, triggerReason: String): GeminiEvaluationResult? {
        return try {
            val topic = textSnippet.take(1000)
            val promptText = """
                You are a strict Jewish modesty content-filter reviewer for Kodeshield.
                ALWAYS return "safe": false for any nudity, topless, boudoir, lingerie, erotic, or artistic/stock nude photo galleries (e.g. Shutterstock/Getty/Amazon).
                Only return "safe": true for genuinely clean educational, Torah, technical, or regular non-immodest pages.
                Do not include explicit words in reason_he.
                Blocked due to: "$triggerReason".
                URL: $url | Title: $pageTitle | Text: $topic
                Respond ONLY in JSON: {"safe": true or false, "reason_he": "הסבר קצר ונקי בעברית"}
            """.trimIndent()

            // The system property pridanix.ai.gemini.url points the Gemini endpoint elsewhere
            val geminiApiUrl = (System.getProperty("pridanix.ai.gemini.url") ?: "https://generativelanguage.googleapis.com/v1beta/models/gemini-1.5-flash:generateContent") + "?key=$apiKey"

            // generateContent takes one user turn, so the whole instruction and page data go into
            // contents[0].parts[0].text.
            val payload = JSONObject()
                .put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", promptText)))))

            val request = Request.Builder()
                .url(geminiApiUrl)
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                
                val responseText = response.body?.string() ?: ""
                val rootJson = JSONObject(responseText)
                
                // Walks candidates[0].content.parts[0].text with opt calls, so a missing level
                // gives an empty string, which then fails the brace check and returns null.
                val candidates = rootJson.optJSONArray("candidates")
                val firstCandidate = candidates?.optJSONObject(0)
                val content = firstCandidate?.optJSONObject("content")
                val parts = content?.optJSONArray("parts")
                val textResponse = parts?.optJSONObject(0)?.optString("text") ?: ""
                
                val startIndex = textResponse.indexOf('{')
                val endIndex = textResponse.lastIndexOf('}')
                if (startIndex == -1 || endIndex <= startIndex) return null
                val jsonText = textResponse.substring(startIndex, endIndex + 1)
                
                val parsed = JSONObject(jsonText)
                // Unlike the keyless path, a missing reason_he becomes an empty string here rather
                // than a default message; a missing safe still means unsafe.
                GeminiEvaluationResult(
                    safe = parsed.optBoolean("safe", false),
                    reasonHe = parsed.optString("reason_he", "")
                )
            }
        } catch (e: Exception) {
            // Catches JSON parse errors, IO errors and timeouts alike, so the caller moves on to
            // the keyless engine.
            null
        }
    }
}
