/*
 * Caches only domain-flagged entries and shows their count on the manage button.
 */
package com.pridanix.filter.ui

import com.pridanix.filter.data.BlockedKeywordEntity

    internal fun MainActivity.applyDomainList(list: List<BlockedKeywordEntity>) {
        cachedDomains = list.filter { it.isDomain }
        binding.btnManageDomainsDialog.text = "🔒 ניהול אתרים חסומים (${cachedDomains.size} אתרים)"
    }
