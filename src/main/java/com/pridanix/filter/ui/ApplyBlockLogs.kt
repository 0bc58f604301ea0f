/*
 * Hands a block-log list unchanged to the activity's log renderer.
 */
package com.pridanix.filter.ui

import com.pridanix.filter.data.BlockLogEntity

    internal fun MainActivity.applyBlockLogs(logs: List<BlockLogEntity>) {
        renderBlockLogs(logs)
    }
