/*
 * Keeps image records for inventory items in a local SQLite table named inventory_image and
 * exposes them to JavaScript through the React Native bridge. Rows are matched by item type plus
 * either a positive numeric id or a non-empty code. get reads the newest matching row, and upsert
 * writes a row from a JS map. cacheRemoteImages checks its input on the calling thread, then on a
 * background thread downloads each remote image into app-private storage under a SHA-256 file
 * name. It records each file's URI with the same update-then-insert matching, so a later call
 * reuses files already on disk instead of fetching them again.
 */
package com.dratalia.app

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

class LocalInventoryImageModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Every method opens its database through this single helper instance.
   */
  private val helper = InventoryImageDbHelper(reactContext)

  /**
   * JavaScript looks this module up by this name, so changing it breaks the JS callers.
   */
  override fun getName(): String = "BoshangInventoryImage"

  @ReactMethod
  fun get(itemType: String, itemId: Double, itemCode: String?, promise: Promise) {
    try {
      val db = helper.readableDatabase
      // Trimming and lowercasing lets an input like "Product " match rows stored as "product".
      val normalizedType = itemType.trim().lowercase(Locale.ROOT)
      // JS numbers arrive as Double and toLong truncates them, so 12.9 looks up id 12, while 0 or
      // a negative value skips the id lookup entirely.
      val normalizedId = itemId.toLong()
      val normalizedCode = itemCode?.trim().orEmpty()

      // The id lookup wins when it finds a row; the return leaves the whole method, and use still
      // closes the cursor on that path.
      if (normalizedId > 0) {
        db.query(
          "inventory_image",
          null,
          "item_type = ? AND item_id = ?",
          arrayOf(normalizedType, normalizedId.toString()),
          null,
          null,
          "updated_at DESC",
          "1",
        ).use { cursor ->
          if (cursor.moveToFirst()) {
            promise.resolve(rowToMap(cursor))
            return
          }
        }
      }

      // If the id lookup missed and there is no code to try, JS receives null rather than a
      // rejection.
      if (normalizedCode.isBlank()) {
        promise.resolve(null)
        return
      }

      db.query(
        "inventory_image",
        null,
        "item_type = ? AND item_code = ?",
        arrayOf(normalizedType, normalizedCode),
        null,
        null,
        "updated_at DESC",
        "1",
      ).use { cursor ->
        promise.resolve(if (cursor.moveToFirst()) rowToMap(cursor) else null)
      }
    } catch (error: Exception) {
      // Any exception, including failure to open the database or a missing column in rowToMap,
      // reaches JS as this rejection code.
      promise.reject("LOCAL_INVENTORY_IMAGE_GET_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun upsert(data: ReadableMap, promise: Promise) {
    try {
      val values = valuesFromMap(data)
      val db = helper.writableDatabase
      val itemType = values.getAsString("item_type")
      val itemId = values.getAsLong("item_id")
      val itemCode = values.getAsString("item_code")
      // The row matches on type plus either an id above zero or a non-empty code, so one call may
      // update several rows. A new row is inserted only when nothing matched.
      val updated = db.update(
        "inventory_image",
        values,
        "item_type = ? AND ((item_id = ? AND item_id > 0) OR (item_code = ? AND item_code <> ''))",
        arrayOf(itemType, itemId.toString(), itemCode),
      )
      // Insertion happens only when no row matched, and insertOrThrow turns a constraint failure
      // into a rejection instead of a silent -1.
      if (updated == 0) {
        db.insertOrThrow("inventory_image", null, values)
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("LOCAL_INVENTORY_IMAGE_UPSERT_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun cacheRemoteImages(records: ReadableArray, promise: Promise) {
    val parsedRecords = mutableListOf<InventoryImageCacheInput>()
    try {
      for (index in 0 until records.size()) {
        // The !! throws on a null entry, which rejects the whole batch before any download starts.
        val map = records.getMap(index)!!
        val remoteUrl = stringValue(map, "remoteUrl")
        val itemType = stringValue(map, "itemType").lowercase(Locale.US)
        val itemId = numberValue(map, "itemId")
        val itemCode = stringValue(map, "itemCode")

        // Only product and material records with a URL beginning with "http" (which includes
        // https) are kept; others are dropped and not counted in checked.
        if ((itemType != "product" && itemType != "material") || !remoteUrl.startsWith("http")) continue
        parsedRecords.add(InventoryImageCacheInput(itemType, itemId, itemCode, remoteUrl))
      }
    } catch (error: Exception) {
      promise.reject("LOCAL_INVENTORY_IMAGE_CACHE_FAILED", error.message, error)
      return
    }

    // Network and file work run on a new plain thread so the bridge call returns at once, and the
    // promise is settled from that thread.
    Thread {
      try {
        promise.resolve(cacheRemoteImages(parsedRecords))
      } catch (error: Exception) {
        promise.reject("LOCAL_INVENTORY_IMAGE_CACHE_FAILED", error.message, error)
      }
    }.start()
  }

  /**
   * Each record adds exactly one to downloaded, skipped or failed, because an exception in either
   * branch skips that branch's increment, so checked always equals their sum.
   */
  private fun cacheRemoteImages(records: List<InventoryImageCacheInput>): WritableMap {
    var downloaded = 0
    var skipped = 0
    var failed = 0
    val db = helper.writableDatabase

    records.forEach { record ->
      try {
        val file = cacheFileFor(record)
        val cacheUri = "file://" + file.absolutePath
        /**
         * A non-empty file at the hashed path means this exact type, id, code and URL were fetched
         * before, and only the row is refreshed.
         */
        if (file.isFile && file.length() > 0) {
          upsertCacheRecord(db, record, cacheUri)
          skipped += 1
        } else {
          downloadToFile(record.remoteUrl, file)
          upsertCacheRecord(db, record, cacheUri)
          downloaded += 1
        }
      } catch (error: Exception) {
        // One failing record is counted and the loop moves on to the rest.
        failed += 1
      }
    }

    return Arguments.createMap().apply {
      putInt("checked", records.size)
      putInt("downloaded", downloaded)
      putInt("skipped", skipped)
      putInt("failed", failed)
    }
  }

  private fun upsertCacheRecord(
    db: SQLiteDatabase,
    record: InventoryImageCacheInput,
    cacheUri: String,
  ) {
    // Unlike upsert, local_asset is set from the type, so a material record always stores
    // "material-thumb".
    val values = ContentValues().apply {
      put("item_type", record.itemType)
      put("item_id", record.itemId)
      put("item_code", record.itemCode)
      put(
        "local_asset",
        if (record.itemType == "material") "material-thumb" else "product-thumb",
      )
      put("remote_url", record.remoteUrl)
      put("cache_uri", cacheUri)
      put("updated_at", System.currentTimeMillis())
    }

    val updated = db.update(
      "inventory_image",
      values,
      "item_type = ? AND ((item_id = ? AND item_id > 0) OR (item_code = ? AND item_code <> ''))",
      arrayOf(record.itemType, record.itemId.toString(), record.itemCode),
    )
    if (updated == 0) {
      db.insertOrThrow("inventory_image", null, values)
    }
  }

  private fun cacheFileFor(record: InventoryImageCacheInput): File {
    // Files are grouped into one directory per item type under the app's files directory, created
    // on first use.
    val directory = File(reactApplicationContext.filesDir, "inventory-images/${record.itemType}")
    if (!directory.exists()) directory.mkdirs()
    val extension = extensionFor(record.remoteUrl)
    // The hash covers all four fields, so a changed URL yields a new file name and therefore a
    // fresh download.
    val filename = sha256("${record.itemType}|${record.itemId}|${record.itemCode}|${record.remoteUrl}") + extension
    return File(directory, filename)
  }

  private fun extensionFor(remoteUrl: String): String {
    val path = try {
      URL(remoteUrl).path
    } catch (_: Exception) {
      ""
    }
    val ext = path.substringAfterLast('.', "").lowercase(Locale.US)
    return if (ext in setOf("png", "jpg", "jpeg", "gif", "webp")) ".$ext" else ".img"
  }

  private fun downloadToFile(remoteUrl: String, file: File) {
    // Writing to a sibling .tmp file means the final name only appears once a complete, non-empty
    // body is on disk.
    val temp = File(file.parentFile ?: throw IllegalStateException("cache parent missing"), "${file.name}.tmp")
    val connection = (URL(remoteUrl).openConnection() as HttpURLConnection).apply {
      connectTimeout = 10000
      readTimeout = 15000
      instanceFollowRedirects = true
    }

    try {
      // Reading responseCode sends the request after following redirects, and any status outside
      // 200–299 throws, so the caller counts the record as failed.
      val status = connection.responseCode
      if (status !in 200..299) {
        throw IllegalStateException("HTTP $status")
      }
      connection.inputStream.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
      }
      if (temp.length() <= 0L) throw IllegalStateException("empty image")
      // The old file is removed first because renameTo may not replace an existing target on every
      // file system.
      if (file.exists()) file.delete()
      if (!temp.renameTo(file)) throw IllegalStateException("cache rename failed")
    } finally {
      // This runs on every path; after a successful rename the temp file no longer exists, so only
      // leftovers from failures are deleted.
      connection.disconnect()
      if (temp.exists()) temp.delete()
    }
  }

  private fun valuesFromMap(data: ReadableMap): ContentValues {
    // One timestamp is taken per call so the row's updated_at reflects this write, which get uses
    // to pick the newest row.
    val now = System.currentTimeMillis()
    return ContentValues().apply {
      put("item_type", stringValue(data, "itemType").lowercase(Locale.ROOT))
      put("item_id", numberValue(data, "itemId"))
      put("item_code", stringValue(data, "itemCode"))
      put("local_asset", stringValue(data, "localAsset"))
      put("remote_url", stringValue(data, "remoteUrl"))
      put("cache_uri", stringValue(data, "cacheUri"))
      put("updated_at", now)
    }
  }

  /**
   * Missing, null and whitespace-only values all become "", which the match clause treats as
   * having no code.
   */
  private fun stringValue(data: ReadableMap, key: String): String =
    if (data.hasKey(key) && !data.isNull(key)) data.getString(key)?.trim().orEmpty() else ""

  /**
   * A missing or null value becomes 0, which the match clause treats as having no id.
   */
  private fun numberValue(data: ReadableMap, key: String): Long =
    if (data.hasKey(key) && !data.isNull(key)) data.getDouble(key).toLong() else 0L

  private fun rowToMap(cursor: Cursor): WritableMap =
    Arguments.createMap().apply {
      putString("itemType", cursor.getString(cursor.getColumnIndexOrThrow("item_type")))
      // Longs go back to JS as doubles because the bridge carries a single number type.
      putDouble("itemId", cursor.getLong(cursor.getColumnIndexOrThrow("item_id")).toDouble())
      putString("itemCode", cursor.getString(cursor.getColumnIndexOrThrow("item_code")))
      putString("localAsset", cursor.getString(cursor.getColumnIndexOrThrow("local_asset")))
      putString("remoteUrl", cursor.getString(cursor.getColumnIndexOrThrow("remote_url")))
      putString("cacheUri", cursor.getString(cursor.getColumnIndexOrThrow("cache_uri")))
      putDouble("updatedAt", cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")).toDouble())
    }
}

/** Hex-encoded SHA-256 of the UTF-8 bytes of [value], used as a stable cache file name. */
internal fun sha256(value: String): String =
  MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }
