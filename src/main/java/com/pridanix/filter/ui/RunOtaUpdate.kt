/*
 * Downloads and installs the latest APK while forwarding progress to the UI, then re-enables the
 * button and reports any failure.
 */
package com.pridanix.filter.ui

    internal suspend fun MainActivity.runOtaUpdate() {
        val result = otaUpdateManager.downloadAndInstallLatestApk { pct, statusText ->
            updateOtaProgress(pct, statusText)
        }

        binding.btnOtaUpdate.isEnabled = true

        // On success, the last progress text stays shown.
        result.exceptionOrNull()?.let { error ->
            binding.tvOtaStatus.text = "שגיאה בעדכון: ${error.localizedMessage}"
        }
    }
