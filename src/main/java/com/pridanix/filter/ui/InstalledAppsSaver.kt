/*
 * Writes the app checklist back to the database. Index i of checkedItems must match index i of
 * installedApps, and blockedSet holds the packages that were blocked before editing.
 */
package com.pridanix.filter.ui

import com.pridanix.filter.data.BlockedAppEntity

internal class InstalledAppsSaver(
    private val activity: MainActivity,
    private val installedApps: List<Pair<String, String>>,
    private val checkedItems: BooleanArray,
    private val blockedSet: Set<String>,
) {
    // Blocks newly checked apps and unblocks apps that were unchecked
    suspend fun save() {
        for (i in installedApps.indices) {
            val (label, pkg) = installedApps[i]
            // Only rows whose state changed touch the database. Apps whose checkbox already
            // matches their blocked state are skipped.
            if (checkedItems[i] && !blockedSet.contains(pkg)) {
                activity.db.blockedAppsDao().insert(BlockedAppEntity(packageName = pkg, appLabel = label))
            } else if (!checkedItems[i] && blockedSet.contains(pkg)) {
                activity.db.blockedAppsDao().deleteByPackage(pkg)
            }
        }
    }
}
