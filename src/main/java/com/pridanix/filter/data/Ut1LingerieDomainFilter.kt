package com.pridanix.filter.data

import android.content.Context
import android.util.Log

/**
 * Domain filter for the UT1 'lingerie' category.
 *
 * Domains are loaded from an asset file (one per line, '#' starts a comment line) on top of a
 * built-in set. Entries are stored without a leading "www.", which is stripped from the
 * request host before lookup.
 */
class Ut1LingerieDomainFilter(
    context: Context
) {

    companion object {
        private const val TAG = "Ut1LingerieFilter"
        private const val ASSET_FILE = "ut1_lingerie_domains.txt"

        /**
         * Built-in lingerie domains, used even if the asset file cannot be read.
         * All domains stored WITHOUT the leading "www." prefix.
         */
        private val EXTRA_LINGERIE_DOMAINS: Set<String> = setOf(
            "frolov.fr",
            "victoriassecret.com",
            "jack-kuba.co.il",
            "intima-il.co.il",
            "femina.co.il",
            "intimissimi.com",
            "calzedonia.com",
            "agentprovocateur.com",
            "savagex.com",
            "honeybirdette.com",
            "loungeunderwear.com",
            "triumph.com",
            "blushlingerie.com",
            "gooseberryintimates.com",
            "bluebella.com",
            "forloveandlemons.com",
        )
    }

    /**
     * Built once at construction. The asset is read synchronously here and the set is never
     * changed afterwards. Built-in entries go in first, so they survive a missing asset.
     * Duplicates from the asset collapse into the set.
     */
    private val lingerieDomains: Set<String> = buildSet {
        addAll(EXTRA_LINGERIE_DOMAINS)
        try {
            context.assets.open(ASSET_FILE).bufferedReader().useLines { lines ->
                lines.forEach { raw ->
                    val cleaned = raw.trim().lowercase()
                    if (cleaned.isNotEmpty() && !cleaned.startsWith("#") && cleaned.contains("."))
                        add(cleaned)
                }
            }
            Log.i(TAG, "Loaded ${size} UT1 lingerie/swimwear domains into RAM.")
        } catch (e: Exception) {
            // If reading fails partway, lines added before the failure stay in the set, so this
            // size may exceed the built-in count.
            Log.w(TAG, "Could not load $ASSET_FILE, using built-in set ($size): ${e.message}")
        }
    }

    /**
     * Extracts the host from a raw URL string and returns the matched lingerie domain,
     * or null if not blocked.
     *
     * subdomain walking: "shop.agentprovocateur.com" → matches "agentprovocateur.com"
     */
    fun findBlockedDomain(rawUrl: String): String? {
        if (rawUrl.isBlank()) return null
        val host = extractHost(rawUrl) ?: return null

        // Direct hit
        if (host in lingerieDomains) return host

        // Subdomain walk
        var dotIdx = host.indexOf('.')
        // Worked example: "a.shop.agentprovocateur.com" tries "shop.agentprovocateur.com", then
        // "agentprovocateur.com", then "com". The first hit is returned, which is the closest
        // parent.
        while (dotIdx != -1) {
            // Skips the empty suffix after a trailing dot, as in "example.com.." (one is stripped).
            if (dotIdx + 1 < host.length) {
                val parent = host.substring(dotIdx + 1)
                // This returns the matched set entry, not the full request host.
                if (parent in lingerieDomains) return parent
            }
            dotIdx = host.indexOf('.', dotIdx + 1)
        }
        return null
    }

    /**
     * Same normalization as TrustedSafeDomains.extractHost. The "m." stripping means "m.x.com" is
     * looked up as "x.com".
     */
    private fun extractHost(rawUrl: String): String? {
        val cleaned = rawUrl.trim().lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .substringBefore("?")
            .substringBefore("#")
            .substringAfterLast("@") // user-info is not the host
            .substringBefore(":")
            .removeSuffix(".")    // fully qualified "example.com." is the same host
            .removePrefix("www.")
            .removePrefix("m.")   // mobile subdomain — same site
            .trim()
        return if (cleaned.contains(".")) cleaned else null
    }
}
