/*
 * Gathers launcher activities from the package manager, keeps one entry per package while leaving
 * out the host app, and returns (label, package) pairs sorted by lowercase label.
 */
package com.pridanix.filter.ui

import android.content.Intent

import java.util.Locale

internal class InstalledAppsLoader(
    private val activity: MainActivity,
) {
    // Launchable apps other than this one, one entry per package, sorted by label
    suspend fun load(): List<Pair<String, String>> {
        val pm = activity.packageManager

        val intent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        val activities = pm.queryIntentActivities(intent, 0)

        val seen = linkedSetOf<String>()
        val result = mutableListOf<Pair<String, String>>()

        for (ri in activities) {
            val pkg = ri.activityInfo?.packageName ?: continue
            if (pkg == activity.packageName) continue
            // A package with several launcher activities appears only once, labelled by whichever
            // of its activities the query returned first.
            if (seen.contains(pkg)) continue
            seen.add(pkg)

            // Null or blank labels fall back to the package name.
            val label = ri.loadLabel(pm)?.toString()?.trim().orEmpty().ifBlank { pkg }
            result.add(label to pkg)
        }

        result.sortBy { it.first.lowercase(Locale.ROOT) }
        return result
    }
}
