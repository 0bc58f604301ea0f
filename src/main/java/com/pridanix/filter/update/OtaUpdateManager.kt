/*
 * Downloads an APK of this same app from an update URL and hands it to the system package
 * installer, reusing an earlier download when it still looks current. The one public suspend
 * method runs on the IO dispatcher. It first checks any cached file's size and package name, then
 * judges freshness from file age, an ETag and length kept in SharedPreferences, a HEAD request and
 * version codes. If none of these accept the cached file, it streams a GET into a temp file, moves
 * it into place and records the new ETag and length. The cached file and those two stored values
 * are the state shared between calls, and progress callbacks and the installer launch are switched
 * to the main dispatcher.
 */
package com.pridanix.filter.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class OtaUpdateManager(private val context: Context) {

    // Client for the full APK download (long read timeout for large files)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // Client with short timeouts for the HEAD freshness check
    private val fastHeadClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * LATEST_APK_URL is a getter rather than a stored value, so the system property is read again
     * on every request and can change between the HEAD check and the download.
     */
    companion object {
        /** The update server; the system property pridanix.update.url points it elsewhere. */
        val LATEST_APK_URL: String
            get() = System.getProperty("pridanix.update.url") ?: "https://updates.example/shield/latest.apk"
        // These keys describe the last finalized download; they are written only after the file is
        // in place, so they always refer to the file that was actually launched.
        private const val PREFS_NAME = "ota_update_cache_prefs"
        private const val KEY_CACHED_ETAG = "cached_etag"
        private const val KEY_CACHED_LENGTH = "cached_length"
    }

    /**
     * Downloads the latest APK (reusing a cached copy when it is still current)
     * and opens the system package installer for it.
     */
    suspend fun downloadAndInstallLatestApk(
        onProgress: (percent: Int, message: String) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Falls back to internal cache when external storage is unavailable; the FileProvider
            // used at install time has to expose whichever directory is chosen.
            val cacheDir = context.externalCacheDir ?: context.cacheDir
            val updateFile = File(cacheDir, "PridaNix-Update.apk")
            // Bytes are streamed into this temp name so a partial download never replaces a
            // previously valid update file.
            val tempFile = File(cacheDir, "PridaNix-Update.apk.tmp")

            val otaPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // Phase 1: reuse a cached APK if it is still current
            val isPotentiallyCached = isValidCachedApk(updateFile)
            if (isPotentiallyCached) {
                withContext(Dispatchers.Main) {
                    onProgress(15, "בודק אם קובץ העדכון שכבר במכשיר עדכני...")
                }

                // Missing values become an empty ETag and a length of -1, and neither can match a
                // real file in the checks that follow.
                val savedEtag = otaPrefs.getString(KEY_CACHED_ETAG, "") ?: ""
                val savedLength = otaPrefs.getLong(KEY_CACHED_LENGTH, -1L)
                
                // 1. Age of the cached file (a very recent download skips the network check)
                val ageMs = System.currentTimeMillis() - updateFile.lastModified()
                
                // 2. Extract installed version code and cached file version code for safety fallbacks
                val archiveVersionCode = getApkVersionCode(updateFile)
                // Both version codes are -1 when they can't be read, which disables the version
                // fallback.
                val installedVersionCode = getInstalledVersionCode()
                
                // 3. HEAD check against the server (short timeouts)
                val isValid = isCachedApkMatchingCloud(
                    updateFile = updateFile,
                    savedEtag = savedEtag,
                    savedLength = savedLength,
                    ageMs = ageMs,
                    archiveVersionCode = archiveVersionCode,
                    installedVersionCode = installedVersionCode
                )
                
                if (isValid) {
                    // Cache is current and valid! Launch installer immediately
                    withContext(Dispatchers.Main) {
                        onProgress(100, "קובץ העדכון כבר קיים במכשיר! פותח מסך התקנה מיד...")
                        launchPackageInstaller(updateFile)
                    }
                    // Returning here skips the GET entirely; if the cached file was rejected,
                    // control falls through to a full download.
                    return@withContext Result.success(Unit)
                }
            }

            // Phase 2: full download
            withContext(Dispatchers.Main) {
                onProgress(0, "מתחבר לשרת העדכונים ומוריד את הגרסה החדשה...")
            }

            // Request a fresh copy, bypassing intermediate caches
            val request = Request.Builder()
                .url(LATEST_APK_URL)
                .header("Cache-Control", "no-cache")
                .build()

            // use closes the response on every path, including the early returns that never read
            // the body.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("שרת העדכונים החזיר קוד ${response.code}. ודא שהגרסה פורסמה."))
                }

                val body = response.body ?: return@withContext Result.failure(Exception("קובץ העדכון ריק"))
                // contentLength is -1 when the server sends no length; that disables percentage
                // reporting and the size-based reuse check below.
                val totalBytes = body.contentLength()
                val remoteEtag = response.header("ETag") ?: ""
                
                // Double check if cache exists so we can just skip downloading bytes!
                if (isValidCachedApk(updateFile) && totalBytes > 1_000_000L && updateFile.length() == totalBytes) {
                    val cachedEtag = otaPrefs.getString(KEY_CACHED_ETAG, "")
                    // Accepts the cached file when the server sends no ETag, or when the ETag
                    // equals the one stored with the last download.
                    if (remoteEtag.isEmpty() || remoteEtag == cachedEtag) {
                        withContext(Dispatchers.Main) {
                            onProgress(100, "קובץ העדכון כבר קיים במכשיר! פותח מסך התקנה מיד...")
                            launchPackageInstaller(updateFile)
                        }
                        return@withContext Result.success(Unit)
                    }
                }
                
                // Clean up any older temp files
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                
                var downloadedBytes = 0L
                // Starting at -1 ensures that 0% is reported on the first chunk when totalBytes is
                // known.
                var lastReportedPercent = -1

                body.byteStream().use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(32768)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            
                            if (totalBytes > 0) {
                                // Integer arithmetic throughout: with totalBytes 20,000,000,
                                // 3,000,000 bytes gives 15 and is reported, while 3,200,000 gives
                                // 16 and is skipped because only multiples of 5 are sent.
                                val percent = (downloadedBytes * 100 / totalBytes).toInt()
                                if (percent != lastReportedPercent && percent % 5 == 0) {
                                    lastReportedPercent = percent
                                    // Whole megabytes by integer division, so 5,500,000 bytes
                                    // shows as 5 MB.
                                    val downloadedMb = downloadedBytes / (1024 * 1024)
                                    val totalMb = totalBytes / (1024 * 1024)
                                    withContext(Dispatchers.Main) {
                                        onProgress(percent, "מוריד עדכון: $percent% ($downloadedMb MB / $totalMb MB)...")
                                    }
                                }
                            }
                        }
                        output.flush()
                    }
                }

                // Move the download into place (falling back to the temp file) and remember its ETag and length
                if (updateFile.exists()) {
                    // The old file is removed first because renameTo may fail when the target
                    // already exists.
                    updateFile.delete()
                }
                // If the rename fails, the temp file itself is installed, and its length is what
                // gets recorded.
                val finalized = if (tempFile.renameTo(updateFile)) updateFile else tempFile

                otaPrefs.edit()
                    .putString(KEY_CACHED_ETAG, remoteEtag)
                    .putLong(KEY_CACHED_LENGTH, finalized.length())
                    .apply()

                withContext(Dispatchers.Main) {
                    onProgress(100, "ההורדה הושלמה! פותח מסך התקנת עדכון...")
                    launchPackageInstaller(finalized)
                }
                Result.success(Unit)
            }
        } catch (e: Exception) {
            // Any Exception from either phase, including I/O errors mid-copy or a FileProvider
            // path error during launch, is returned as a failed Result instead of thrown.
            Result.failure(e)
        }
    }

    /**
     * A file counts as a candidate only if it is at least 1,000,000 bytes and parses as an archive
     * whose package name equals this app's package.
     */
    private fun isValidCachedApk(file: File): Boolean {
        if (!file.exists() || file.length() < 1_000_000L) return false
        return try {
            val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            packageInfo != null && packageInfo.packageName == context.packageName
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns -1 when the archive can't be parsed.
     */
    private fun getApkVersionCode(file: File): Long {
        return try {
            val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0) ?: return -1L
            packageInfo.longVersionCode
        } catch (e: Throwable) {
            -1L
        }
    }

    /**
     * Returns -1 if the package lookup fails.
     */
    private fun getInstalledVersionCode(): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.longVersionCode
        } catch (e: Throwable) {
            -1L
        }
    }

    /**
     * Returns true when the cached file should be installed without downloading. The checks run in
     * order: recent-age shortcut, then HEAD comparison, then version fallback on network errors.
     */
    private fun isCachedApkMatchingCloud(
        updateFile: File,
        savedEtag: String,
        savedLength: Long,
        ageMs: Long,
        archiveVersionCode: Long,
        installedVersionCode: Long
    ): Boolean {
        // 0. A file saved within the last 3 minutes with the recorded length is accepted without a network check
        if (ageMs in 0..180_000) {
            // Example: a file written 60,000 ms ago whose length equals the stored length is
            // accepted with no network call. A negative age, such as a modification time in the
            // future, skips this shortcut.
            if (updateFile.length() == savedLength) {
                return true
            }
        }

        // 1. Fallback when the server can't be reached: accept a cached APK that is newer than the installed one
        val versionFallback = archiveVersionCode > installedVersionCode && archiveVersionCode > 0

        // 2. HEAD request with short timeouts to compare against the server copy
        val headRequest = Request.Builder()
            .url(LATEST_APK_URL)
            .head()
            .header("Cache-Control", "no-cache")
            .build()

        // The early return inside use exits the whole function, and use still closes the response.
        return try {
            fastHeadClient.newCall(headRequest).execute().use { headResponse ->
                if (!headResponse.isSuccessful) {
                    // A non-success HEAD status falls back to comparing version codes directly.
                    return archiveVersionCode > installedVersionCode
                }
                val remoteEtag = headResponse.header("ETag") ?: ""
                val remoteLength = headResponse.header("Content-Length")?.toLongOrNull() ?: -1L
                
                // Both ETags must be non-empty, so a server that never sends an ETag can only
                // match on length.
                val isExactEtagMatch = remoteEtag.isNotEmpty() && savedEtag.isNotEmpty() && remoteEtag == savedEtag
                // The 1,000,000-byte floor keeps a missing (-1) or tiny Content-Length from
                // matching.
                val isExactLengthMatch = remoteLength > 1_000_000L && updateFile.length() == remoteLength
                
                isExactEtagMatch || isExactLengthMatch
            }
        } catch (e: Throwable) {
            // Network errors fall back to the version comparison
            versionFallback
        }
    }

    /**
     * Every caller invokes this on the main dispatcher, which the Toast and the activity launches
     * here rely on.
     */
    private fun launchPackageInstaller(apkFile: File) {
        // Verify Android Oreo+ installation permissions
        if (!context.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(
                context,
                "אשר התקנת אפליקציות לא מוכרות עבור Kodeshield ולחץ שוב על עדכון (הקובץ כבר שמור במכשיר!)",
                Toast.LENGTH_LONG
            ).show()

            // The package: URI opens the unknown-sources setting for this app only. The method
            // then returns without installing while the caller still reports success, and the
            // saved file can be reused on the next attempt.
            val permIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).apply {
                // NEW_TASK is required because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(permIntent)
            return
        }

        // Trigger the native package installer using the configured FileProvider
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )

        // The installer receives a content URI instead of a file path, so the cache file needs no
        // broader permissions.
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Grants the installer temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(installIntent)
    }
}
