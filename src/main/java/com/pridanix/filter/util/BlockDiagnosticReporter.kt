package com.pridanix.filter.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the latest block in the app's private storage and shares a plain-text report of it, so a
 * wrong block can be sent for review from the dashboard or from either block overlay.
 */
object BlockDiagnosticReporter {
    private const val PREFS_NAME = "block_diagnostic_snapshot"
    private const val KEY_TIME = "time"
    private const val KEY_TARGET = "target"
    private const val KEY_REASON = "reason"
    private const val KEY_TITLE = "title"
    private const val KEY_SNIPPET = "snippet"
    private const val SCREENSHOT_FILE = "last_block_screenshot.png"

    /**
     * Replaces the stored snapshot. A screenshot, when given, is written as a PNG next to it;
     * without one, an older screenshot is removed so that it never belongs to another block.
     */
    fun saveBlockSnapshot(
        context: Context,
        screenshot: Bitmap?,
        blockedAppOrUrl: String,
        blockReason: String,
        pageTitle: String,
        textSnippet: String
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(KEY_TIME, System.currentTimeMillis())
            .putString(KEY_TARGET, blockedAppOrUrl)
            .putString(KEY_REASON, blockReason)
            .putString(KEY_TITLE, pageTitle)
            .putString(KEY_SNIPPET, textSnippet.take(1000))
            .apply()
        val file = File(context.filesDir, SCREENSHOT_FILE)
        if (screenshot == null) {
            file.delete()
        } else {
            FileOutputStream(file).use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Opens the system share sheet with the caller's details and the last saved snapshot. NEW_TASK
     * lets the accessibility service start it too.
     */
    fun shareLastBlockReport(
        context: Context,
        targetUrlOrApp: String,
        blockReason: String,
        pageTitle: String,
        textSnippet: String,
        isTextBlock: Boolean = false
    ) {
        val snapshot = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val report = buildString {
            appendLine("דיווח חסימה – מגן הקודש")
            appendLine("מקור: $targetUrlOrApp")
            appendLine("סיבה: $blockReason")
            if (pageTitle.isNotBlank()) appendLine("כותרת: $pageTitle")
            if (textSnippet.isNotBlank()) appendLine("טקסט: ${textSnippet.take(500)}")
            appendLine("חסימת טקסט: ${if (isTextBlock) "כן" else "לא"}")
            appendLine()
            val time = snapshot.getLong(KEY_TIME, 0L)
            if (time == 0L) {
                appendLine("לא נשמרה חסימה קודמת.")
            } else {
                val timeText = SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault()).format(Date(time))
                appendLine("החסימה האחרונה ($timeText):")
                appendLine("מקור: ${snapshot.getString(KEY_TARGET, "")}")
                appendLine("סיבה: ${snapshot.getString(KEY_REASON, "")}")
                appendLine("כותרת: ${snapshot.getString(KEY_TITLE, "")}")
                snapshot.getString(KEY_SNIPPET, "")?.takeIf { it.isNotBlank() }?.let {
                    appendLine("טקסט: ${it.take(500)}")
                }
            }
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "דיווח חסימה – מגן הקודש")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        val chooser = Intent.createChooser(send, "שליחת דיווח חסימה").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
