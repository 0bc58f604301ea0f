/*
 * Applies one progress callback, putting the percentage on the bar and the text on the status
 * label.
 */
package com.pridanix.filter.ui

    internal fun MainActivity.updateOtaProgress(pct: Int, statusText: String) {
        binding.progressOtaUpdate.progress = pct
        binding.tvOtaStatus.text = statusText
    }
