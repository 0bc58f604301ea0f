/*
 * Deletes a blocked keyword row by its id and, once that call returns, shows a short toast on the
 * activity.
 */
package com.pridanix.filter.ui

import com.pridanix.filter.data.BlockedKeywordEntity

internal class KeywordDeleter(
    private val activity: MainActivity,
    private val item: BlockedKeywordEntity,
) {
    suspend fun delete() {
        activity.db.blockedKeywordsDao().deleteById(item.id)
        android.widget.Toast.makeText(activity, "האתר הוסר מהרשימה", android.widget.Toast.LENGTH_SHORT)
            .show()
    }
}
