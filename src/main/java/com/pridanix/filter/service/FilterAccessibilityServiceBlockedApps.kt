/*
 * Swaps in a new blocked-app cache: the entries' package names, deduplicated into a set.
 */
package com.pridanix.filter.service

import com.pridanix.filter.data.BlockedAppEntity

internal fun FilterAccessibilityService.updateCachedBlockedApps(list: List<BlockedAppEntity>) {
        cachedBlockedApps = list.map { it.packageName }.toSet()
    }
