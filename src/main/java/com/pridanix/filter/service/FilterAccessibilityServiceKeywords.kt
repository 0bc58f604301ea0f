/*
 * Replaces the keyword cache with the given entity list, storing the entries unchanged.
 */
package com.pridanix.filter.service

import com.pridanix.filter.data.BlockedKeywordEntity

internal fun FilterAccessibilityService.updateCachedKeywords(list: List<BlockedKeywordEntity>) {
        cachedKeywords = list
    }
