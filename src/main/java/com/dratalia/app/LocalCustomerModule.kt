/*
 * Exposes local customer records to JavaScript through list, create, update and remove calls, each
 * scoped to an owner key and settling the given promise. Writes pass through valuesFromMap, which
 * trims inputs, fills defaults and stamps updated_at. Create and update then reread the row with
 * getById, so the caller receives the stored values. Any exception is reported as a rejection with
 * an operation-specific code, and read results come out of rowToMap with numbers as doubles.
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
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class LocalCustomerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  private val helper = CustomerDbHelper(reactContext)

  override fun getName(): String = "BoshangLocalCustomer"

  @ReactMethod
  fun list(ownerKey: String, keyword: String?, promise: Promise) {
    try {
      val db = helper.readableDatabase
      // A null or all-blank keyword lists every customer of the owner.
      val query = keyword?.trim().orEmpty()
      val selection = if (query.isNotEmpty()) {
        "owner_key = ? AND (name LIKE ? OR contact LIKE ? OR phone LIKE ?)"
      } else {
        "owner_key = ?"
      }
      val args = if (query.isNotEmpty()) {
        // The keyword is wrapped for substring matching on name, contact and phone. A % or _ typed
        // by the user still acts as a LIKE wildcard.
        arrayOf(ownerKey, "%$query%", "%$query%", "%$query%")
      } else {
        arrayOf(ownerKey)
      }
      val cursor = db.query(
        "local_customer",
        null,
        selection,
        args,
        null,
        null,
        "updated_at DESC, id DESC"
      )
      val list = Arguments.createArray()
      cursor.use {
        while (it.moveToNext()) {
          list.pushMap(rowToMap(it))
        }
      }
      promise.resolve(list)
    } catch (e: Exception) {
      promise.reject("LOCAL_CUSTOMER_LIST_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun create(ownerKey: String, data: ReadableMap, promise: Promise) {
    try {
      val values = valuesFromMap(ownerKey, data)
      // The name is checked after trimming, so whitespace-only names are rejected before the
      // database is opened.
      if (values.getAsString("name").isNullOrBlank()) {
        promise.reject("LOCAL_CUSTOMER_NAME_REQUIRED", "客户名称不能为空")
        return
      }
      val db = helper.writableDatabase
      val id = db.insertOrThrow("local_customer", null, values)
      promise.resolve(getById(db, ownerKey, id))
    } catch (e: Exception) {
      promise.reject("LOCAL_CUSTOMER_CREATE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun update(ownerKey: String, id: Double, data: ReadableMap, promise: Promise) {
    try {
      val values = valuesFromMap(ownerKey, data)
      if (values.getAsString("name").isNullOrBlank()) {
        promise.reject("LOCAL_CUSTOMER_NAME_REQUIRED", "客户名称不能为空")
        return
      }
      val db = helper.writableDatabase
      // The id arrives as a JavaScript number and is truncated to a Long; for example, 12.0
      // becomes "12".
      val rows = db.update(
        "local_customer",
        values,
        "owner_key = ? AND id = ?",
        arrayOf(ownerKey, id.toLong().toString())
      )
      // Zero rows means no such id exists, or it belongs to another owner.
      if (rows == 0) {
        promise.reject("LOCAL_CUSTOMER_NOT_FOUND", "客户不存在")
        return
      }
      promise.resolve(getById(db, ownerKey, id.toLong()))
    } catch (e: Exception) {
      promise.reject("LOCAL_CUSTOMER_UPDATE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun remove(ownerKey: String, id: Double, promise: Promise) {
    try {
      val rows = helper.writableDatabase.delete(
        "local_customer",
        "owner_key = ? AND id = ?",
        arrayOf(ownerKey, id.toLong().toString())
      )
      // Resolves with the deleted count, which is 0 when nothing matched.
      promise.resolve(rows)
    } catch (e: Exception) {
      promise.reject("LOCAL_CUSTOMER_DELETE_FAILED", e.message, e)
    }
  }

  private fun valuesFromMap(ownerKey: String, data: ReadableMap): ContentValues {
    val now = System.currentTimeMillis()
    return ContentValues().apply {
      put("owner_key", ownerKey)
      put("name", stringValue(data, "name"))
      put("contact", stringValue(data, "contact"))
      put("phone", stringValue(data, "phone"))
      put("address", stringValue(data, "address"))
      // A blank or missing level is stored as B.
      put("level", stringValue(data, "level").ifBlank { "B" })
      put("remark", stringValue(data, "remark"))
      // Every write refreshes updated_at, which moves the customer to the top of list.
      put("updated_at", now)
    }
  }

  private fun stringValue(data: ReadableMap, key: String): String {
    // Missing and null keys both become an empty string.
    if (!data.hasKey(key) || data.isNull(key)) return ""
    return data.getString(key)?.trim().orEmpty()
  }

  private fun rowToMap(cursor: Cursor): WritableMap {
    val map = Arguments.createMap()
    // putDouble is used because ids and millisecond timestamps can exceed the Int range of putInt.
    map.putDouble("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")).toDouble())
    map.putString("name", cursor.getString(cursor.getColumnIndexOrThrow("name")))
    map.putString("contact", cursor.getString(cursor.getColumnIndexOrThrow("contact")))
    map.putString("phone", cursor.getString(cursor.getColumnIndexOrThrow("phone")))
    map.putString("address", cursor.getString(cursor.getColumnIndexOrThrow("address")))
    map.putString("level", cursor.getString(cursor.getColumnIndexOrThrow("level")))
    map.putString("remark", cursor.getString(cursor.getColumnIndexOrThrow("remark")))
    map.putDouble("updatedAt", cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")).toDouble())
    return map
  }

  private fun getById(db: SQLiteDatabase, ownerKey: String, id: Long): WritableMap? {
    val cursor = db.query(
      "local_customer",
      null,
      "owner_key = ? AND id = ?",
      arrayOf(ownerKey, id.toString()),
      null,
      null,
      null
    )
    cursor.use {
      // Returns null when no row matches the owner and id.
      return if (it.moveToFirst()) rowToMap(it) else null
    }
  }
}
