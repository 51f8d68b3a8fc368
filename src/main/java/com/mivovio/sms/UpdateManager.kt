package com.mivovio.sms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import okhttp3.Request

/**
 * The latest release as the server names it, its download into app-private storage,
 * the check that it is this app signed by the same key, and the hand-over to the installer.
 */
object UpdateManager {

    /** The downloaded package is signed by another key than the installed app. */
    class SignatureMismatchException : Exception("update signed by another key")

    /** Ask the server for the latest release and remember it; throws when that fails. */
    fun check(context: Context, server: String) {
        val release = ApiClient(server).release().getJSONObject("data")
        val prefs = Prefs(context)
        prefs.latestVersionCode = release.getInt("version_code")
        prefs.latestVersionName = release.optString("version_name")
        prefs.latestApkUrl = release.optString("apk_url")
        prefs.latestNotes = release.optString("notes")
        prefs.latestMinSupported = release.optInt("min_supported")
    }

    /** The remembered release is newer than this build and can be fetched. */
    fun isUpdateAvailable(context: Context): Boolean {
        val prefs = Prefs(context)
        return prefs.latestVersionCode > BuildConfig.VERSION_CODE && prefs.latestApkUrl.isNotEmpty()
    }

    /** The "install unknown apps" permission is granted to this app. */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        )
    }

    /** Fetch the release's APK, reporting percent (-1 while the size is unknown), and verify it. */
    fun download(context: Context, onProgress: (Int) -> Unit): File {
        val file = File(context.cacheDir, "updates/update.apk")
        file.parentFile!!.mkdirs()
        val request = Request.Builder().url(Prefs(context).latestApkUrl).build()
        Net.downloadClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("empty download")
            val total = body.contentLength()
            var done = 0L
            var last = -2
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) (done * 100 / total).toInt() else -1
                        if (pct != last) onProgress(pct)
                        last = pct
                    }
                }
            }
        }
        verify(context, file)
        return file
    }

    /** The file must be a package of this app, signed with the installed app's certificates. */
    private fun verify(context: Context, file: File) {
        val pm = context.packageManager
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val apk = pm.getPackageArchiveInfo(file.path, flags)
        if (apk?.packageName != context.packageName) throw IOException("not an update of this app")
        val mine = pm.getPackageInfo(context.packageName, flags).signingInfo?.apkContentsSigners
        val theirs = apk.signingInfo?.apkContentsSigners
        if (mine == null || theirs == null || mine.toSet() != theirs.toSet()) throw SignatureMismatchException()
    }

    /** Hand the downloaded file to the platform's package installer. */
    fun install(activity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(activity, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
