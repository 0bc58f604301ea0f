/*
 * Removes a blocked app by its package name, ignoring the entity's other fields.
 */
package com.pridanix.filter.ui

import com.pridanix.filter.data.BlockedAppEntity

    internal suspend fun MainActivity.deleteBlockedApp(app: BlockedAppEntity) {
        db.blockedAppsDao().deleteByPackage(app.packageName)
    }
