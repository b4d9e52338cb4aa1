/*
 * Drives the BoshangHotUpdate module against a local HTTP server that serves three zips built in
 * memory. It reads the outcome through status, the module's constants and the host's bundle path.
 * A good install downloads the zip, compares its SHA-256 with the hex given and unpacks it. The
 * version then becomes both active and pending. The host's next bundle request hands out the
 * unpacked file, and without markLaunchSuccessful the request after that returns null and records
 * the version as failed.
 */
package com.dratalia.app

import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotUpdateTest {
  private val bridge = JsBridge()
  /**
   * The bundle sits under dist/, so the module finds index.android.bundle below the zip's top
   * level.
   */
  private val update = zip("dist/index.android.bundle" to "bundle v2", "dist/assets/a.txt" to "a")
  /**
   * This zip does contain a bundle, so its rejection comes only from the entry that climbs out
   * with ../.
   */
  private val escaping = zip("../../evil.bundle" to "x", "index.android.bundle" to "x")
  private val withoutBundle = zip("readme.txt" to "no bundle")
  private val server = serve(mapOf("/v2.zip" to update, "/escape.zip" to escaping, "/empty.zip" to withoutBundle))

  @After fun stopServer() = server.stop(0)

  private fun call(method: String, vararg args: Any?) = bridge.call("BoshangHotUpdate", method, *args)

  /**
   * By default this installs the good zip with its own checksum, which must succeed.
   */
  private fun install(version: String, path: String = "/v2.zip", sha: String = sha256(update)) =
      call("installBundle", version, server.url(path), sha)

  private fun status(key: String) = (call("status").value as ReadableMap).getString(key)

  @Test
  fun installedBundleIsTriedOnceThenRolledBack() {
    val installed = install("2.0.1").value as ReadableMap
    assertEquals(listOf("2.0.1", "2.0.1"), listOf(status("activeVersion"), status("pendingVersion")))
    // The module's constants show the new active version straight away.
    assertEquals("2.0.1", (bridge.modules.getValue("BoshangHotUpdate") as BaseJavaModule).constants!!["activeVersion"])

    // The first request after install hands out the unpacked path and begins the trial launch.
    val bundle = bridge.bundleFile()!!
    assertEquals(installed.getString("bundlePath"), bundle)
    assertEquals("bundle v2", File(bundle).readText())
    // Nothing marked the launch successful, so the second request falls back to the built-in
    // bundle.
    assertNull(bridge.bundleFile())
    // The rollback clears active and pending and keeps the version as failedVersion.
    assertEquals(listOf(null, null, "2.0.1"), listOf(status("activeVersion"), status("pendingVersion"), status("failedVersion")))
  }

  @Test
  fun launchMarkedSuccessfulKeepsTheBundle() {
    install("2.0.1")
    val bundle = bridge.bundleFile()
    // Marking success clears pending, so the next requests keep returning the same path.
    assertEquals(null, (call("markLaunchSuccessful").value as ReadableMap).getString("pendingVersion"))
    assertEquals(bundle, bridge.bundleFile())
    assertEquals(bundle, bridge.bundleFile())
    assertEquals("2.0.1", status("currentBundleVersion"))
  }

  @Test
  fun vanishedBundleIsMarkedFailed() {
    install("2.0.1")
    // The first request has already handed out the path when the file is deleted.
    File(bridge.bundleFile()!!).delete()
    assertNull(bridge.bundleFile())
    assertEquals(listOf(null, "2.0.1"), listOf(status("activeVersion"), status("failedVersion")))
  }

  @Test
  fun badVersionUrlChecksumOrZipRejects() {
    val rejected = { settled: JsBridge.Settled -> "${settled.code}: ${settled.message}" }
    // Every rejection shares one code, and the message names the check that failed.
    assertEquals("HOT_UPDATE_INSTALL_FAILED: bundleVersion is invalid", rejected(install("..")))
    assertEquals("HOT_UPDATE_INSTALL_FAILED: bundle url is invalid", rejected(call("installBundle", "3", "ftp://host/v.zip", sha256(update))))
    assertEquals("HOT_UPDATE_INSTALL_FAILED: sha256 is invalid", rejected(install("3", sha = "abc")))
    // This hash is well formed but belongs to other bytes, so the download finishes and the
    // comparison fails.
    assertEquals("HOT_UPDATE_INSTALL_FAILED: bundle checksum mismatch", rejected(install("3", sha = sha256(byteArrayOf(1)))))
    assertEquals("HOT_UPDATE_INSTALL_FAILED: download failed: HTTP 404", rejected(install("3", "/missing.zip")))
    // The checksum matches, so the failure comes from the ../ entry.
    assertEquals("HOT_UPDATE_INSTALL_FAILED: unsafe zip entry", rejected(install("3", "/escape.zip", sha256(escaping))))
    assertEquals(
        "HOT_UPDATE_INSTALL_FAILED: index.android.bundle not found in update zip",
        rejected(install("3", "/empty.zip", sha256(withoutBundle))))
    // None of the failed installs leaves a version active.
    assertNull(status("activeVersion"))
  }

  /**
   * Entry names go into the zip exactly as given, which lets the escaping case carry "../" to the
   * module.
   */
  private fun zip(vararg entries: Pair<String, String>): ByteArray =
      ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
          entries.forEach { (name, text) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
          }
        }
      }.toByteArray()

  /**
   * Lower-case hex, two digits per byte, the form the sha argument takes.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
