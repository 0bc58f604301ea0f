/*
 * Caches the blocked-app list on the activity, then renders it.
 */
package com.pridanix.filter.ui

import com.pridanix.filter.data.BlockedAppEntity

    internal fun MainActivity.applyBlockedApps(apps: List<BlockedAppEntity>) {
        cachedBlockedApps = apps
        renderBlockedAppsList(apps)
    }
