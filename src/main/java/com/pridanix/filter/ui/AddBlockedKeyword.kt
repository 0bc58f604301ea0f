/*
 * Inserts the raw text as a domain-flagged blocked keyword, then clears the input field and
 * confirms.
 */
package com.pridanix.filter.ui

import android.widget.Toast

import com.pridanix.filter.data.BlockedKeywordEntity

    internal suspend fun MainActivity.addBlockedKeyword(raw: String) {
        db.blockedKeywordsDao().insert(
            BlockedKeywordEntity(keyword = raw, isDomain = true)
        )
        // Skipped if the insert throws, which keeps the typed text.
        binding.etNewDomain.setText("")
        Toast.makeText(this, "האתר $raw נוסף לרשימת החסימה ✅", Toast.LENGTH_SHORT).show()
    }
