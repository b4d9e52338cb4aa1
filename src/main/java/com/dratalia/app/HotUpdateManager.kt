/*
 * Downloads, verifies and installs replacement JavaScript bundles, and decides at startup which
 * bundle React Native loads. install fetches a zip and checks its SHA-256. It unpacks the zip
 * through a staging folder into bundles/version, then records that version as both active and
 * pending in private shared preferences. On each launch, getJSBundleFile returns the active path,
 * and a pending version gets one trial launch. If markLaunchSuccessful has not cleared the pending
 * flag by the next launch, the version is recorded as failed and null is returned, so the default
 * bundle loads.
 */
package com.dratalia.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream

object HotUpdateManager {
  private const val PREFS_NAME = "boshang_hot_update"
  private const val KEY_ACTIVE_VERSION = "activeVersion"
  private const val KEY_ACTIVE_BUNDLE = "activeBundle"
  private const val KEY_PENDING_VERSION = "pendingVersion"
  private const val KEY_LAST_ATTEMPT_VERSION = "lastAttemptVersion"
  private const val KEY_FAILED_VERSION = "failedVersion"

  /**
   * Returns null to mean the default bundle; if the recorded bundle file has vanished, the active
   * entry is cleared and its version is noted as failed.
   */
  fun getJSBundleFile(context: Context): String? {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val activeVersion = prefs.getString(KEY_ACTIVE_VERSION, null)
    val activeBundle = prefs.getString(KEY_ACTIVE_BUNDLE, null)

    if (activeVersion.isNullOrBlank() || activeBundle.isNullOrBlank()) {
      return null
    }

    val bundleFile = File(activeBundle)
    if (!bundleFile.isFile) {
      clearActive(context, activeVersion)
      return null
    }

    // A pending bundle that was already attempted once without being marked successful is rolled back.
    if (prefs.getString(KEY_PENDING_VERSION, null) == activeVersion) {
      // Example: install sets pending to v2. The first launch finds no attempt, stores lastAttempt
      // v2 and loads v2. If JavaScript never calls markLaunchSuccessful, the second launch sees
      // both keys equal v2 and rolls back.
      if (prefs.getString(KEY_LAST_ATTEMPT_VERSION, null) == activeVersion) {
        markFailedAndRollback(context, activeVersion)
        return null
      }
      // This record is what lets the next launch tell a second attempt from a first one.
      prefs.edit().putString(KEY_LAST_ATTEMPT_VERSION, activeVersion).apply()
    }

    return bundleFile.absolutePath
  }

  /**
   * Clearing pending and lastAttempt keeps the active bundle for every later launch; any
   * failedVersion is left as it is.
   */
  fun markLaunchSuccessful(context: Context): Map<String, Any?> {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val activeVersion = prefs.getString(KEY_ACTIVE_VERSION, null)
    prefs
        .edit()
        .remove(KEY_PENDING_VERSION)
        .remove(KEY_LAST_ATTEMPT_VERSION)
        .apply()
    return status(context, activeVersion)
  }

  /**
   * Read-only snapshot; a key that was never written comes back as null, and currentBundleVersion
   * falls back to the stored active version.
   */
  fun status(context: Context, currentBundleVersion: String? = null): Map<String, Any?> {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val activeVersion = prefs.getString(KEY_ACTIVE_VERSION, null)
    val pendingVersion = prefs.getString(KEY_PENDING_VERSION, null)
    val failedVersion = prefs.getString(KEY_FAILED_VERSION, null)
    return hashMapOf(
        "activeVersion" to activeVersion,
        "pendingVersion" to pendingVersion,
        "failedVersion" to failedVersion,
        "currentBundleVersion" to (currentBundleVersion ?: activeVersion),
    )
  }

  /**
   * Throws on bad input, an HTTP error, a checksum mismatch or a zip without index.android.bundle;
   * preferences are written only after the installed bundle is confirmed on disk.
   */
  fun install(context: Context, version: String, url: String, sha256: String): Map<String, Any> {
    val bundleVersion = version.trim()
    if (bundleVersion.isEmpty()) {
      throw IllegalArgumentException("bundleVersion is required")
    }
    if (!url.startsWith("https://") && !url.startsWith("http://")) {
      throw IllegalArgumentException("bundle url is invalid")
    }

    // Example: an uppercase 64-character hex digest passes after lowercasing, but 63 characters,
    // or any letter past f, fails the regex.
    val expectedSha = sha256.trim().lowercase(Locale.US)
    if (!expectedSha.matches(Regex("^[a-f0-9]{64}$"))) {
      throw IllegalArgumentException("sha256 is invalid")
    }

    val rootDir = File(context.filesDir, "hot-updates")
    val downloadDir = File(rootDir, "downloads")
    val bundlesDir = File(rootDir, "bundles")
    downloadDir.mkdirs()
    bundlesDir.mkdirs()

    // Rejects version names such as ../x that would resolve outside the downloads folder;
    // installing the same version again overwrites the same zip path.
    val zipFile = resolveInside(downloadDir, "$bundleVersion.zip")
    download(url, zipFile)
    val actualSha = sha256(zipFile)
    if (actualSha != expectedSha) {
      zipFile.delete()
      throw IllegalStateException("bundle checksum mismatch")
    }

    val stagingDir = resolveInside(rootDir, "staging-$bundleVersion-${System.currentTimeMillis()}")
    val finalDir = resolveInside(bundlesDir, bundleVersion)
    unzip(zipFile, stagingDir)
    val bundleFile = findBundleFile(stagingDir) ?: throw IllegalStateException("index.android.bundle not found in update zip")
    // An existing install of the same version is replaced whole, not merged.
    if (finalDir.exists()) {
      finalDir.deleteRecursively()
    }
    // If renameTo fails, copying and then deleting the staging folder gives the same final layout.
    if (!stagingDir.renameTo(finalDir)) {
      stagingDir.copyRecursively(finalDir, overwrite = true)
      stagingDir.deleteRecursively()
    }

    // The bundle may sit in a subfolder of the zip, so its relative path is repeated under the
    // final folder.
    val installedBundle = File(finalDir, bundleFile.relativeTo(stagingDir).path)
    if (!installedBundle.isFile) {
      finalDir.deleteRecursively()
      throw IllegalStateException("installed bundle is missing")
    }

    // Setting pending and removing lastAttempt gives the new version exactly one trial launch, and
    // removing failedVersion clears any earlier failure.
    context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_ACTIVE_VERSION, bundleVersion)
        .putString(KEY_ACTIVE_BUNDLE, installedBundle.absolutePath)
        .putString(KEY_PENDING_VERSION, bundleVersion)
        .remove(KEY_LAST_ATTEMPT_VERSION)
        .remove(KEY_FAILED_VERSION)
        .apply()

    return hashMapOf(
        "bundleVersion" to bundleVersion,
        "bundlePath" to installedBundle.absolutePath,
        "sha256" to actualSha,
        "restartRequired" to true,
    )
  }

  /**
   * Returns to the default bundle by removing every active and trial key, and records the given
   * version as failed.
   */
  private fun clearActive(context: Context, version: String?) {
    context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_ACTIVE_VERSION)
        .remove(KEY_ACTIVE_BUNDLE)
        .remove(KEY_PENDING_VERSION)
        .remove(KEY_LAST_ATTEMPT_VERSION)
        .putString(KEY_FAILED_VERSION, version)
        .apply()
  }

  private fun markFailedAndRollback(context: Context, version: String?) {
    clearActive(context, version)
  }

  /**
   * The name is canonicalized first, so .. segments are resolved. The trailing separator then
   * rejects the base itself and sibling folders that share its prefix, such as bundles2 next to
   * bundles.
   */
  private fun resolveInside(baseDir: File, name: String): File {
    val file = File(baseDir, name)
    if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
      throw IllegalArgumentException("bundleVersion is invalid")
    }
    return file
  }

  /**
   * Waits at most 15 s to connect and 30 s between reads; a non-2xx status throws before any file
   * is opened for writing.
   */
  private fun download(url: String, destination: File) {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15000
    connection.readTimeout = 30000
    connection.instanceFollowRedirects = true
    try {
      val code = connection.responseCode
      if (code !in 200..299) {
        throw IllegalStateException("download failed: HTTP $code")
      }
      destination.parentFile?.mkdirs()
      connection.inputStream.use { input ->
        FileOutputStream(destination).use { output ->
          input.copyTo(output)
        }
      }
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Clears the target folder first. Each entry's canonical path must lie strictly inside the
   * target, or extraction stops with an error, which leaves partly extracted files behind.
   */
  private fun unzip(zipFile: File, targetDir: File) {
    if (targetDir.exists()) {
      targetDir.deleteRecursively()
    }
    targetDir.mkdirs()
    val targetCanonical = targetDir.canonicalFile
    ZipInputStream(zipFile.inputStream()).use { zip ->
      while (true) {
        val entry = zip.nextEntry ?: break
        val file = File(targetDir, entry.name).canonicalFile
        if (!file.path.startsWith(targetCanonical.path + File.separator)) {
          throw IllegalStateException("unsafe zip entry")
        }
        if (entry.isDirectory) {
          file.mkdirs()
        } else {
          file.parentFile?.mkdirs()
          FileOutputStream(file).use { output ->
            zip.copyTo(output)
          }
        }
        zip.closeEntry()
      }
    }
  }

  /**
   * If the zip holds more than one bundle, the first match in top-down walk order is used.
   */
  private fun findBundleFile(dir: File): File? =
      dir.walkTopDown().firstOrNull { it.isFile && it.name == "index.android.bundle" }

  /**
   * Reads the file in buffer-sized chunks and formats each byte as two lowercase hex digits, which
   * gives 64 characters to compare with the lowercased expected value.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) {
          break
        }
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }
}
