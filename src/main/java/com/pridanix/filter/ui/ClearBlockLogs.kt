/*
 * Asks the block-log DAO to clear its entries, suspending until it returns.
 */
package com.pridanix.filter.ui

    internal suspend fun MainActivity.clearBlockLogs() {
        db.blockLogsDao().clearAll()
    }
