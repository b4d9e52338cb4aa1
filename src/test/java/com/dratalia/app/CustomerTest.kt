/*
 * Drives the BoshangLocalCustomer module through JsBridge and reads each settled promise's value
 * or rejection code. Every call passes an owner string first, and rows are kept apart per owner.
 * The tests check trimming, the default level, keyword search, updates and removals limited to the
 * owner, the name rule, and the upgrade of a version-1 database file.
 */
package com.dratalia.app

import android.database.sqlite.SQLiteDatabase
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerTest {
  private val bridge = JsBridge()

  private fun call(method: String, vararg args: Any?) = bridge.call("BoshangLocalCustomer", method, *args)

  private fun names(owner: String, keyword: String?): List<String?> {
    val rows = call("list", owner, keyword).value as ReadableArray
    return (0 until rows.size()).map { rows.getMap(it)!!.getString("name") }
  }

  @Test
  fun createStoresTrimmedRowsThatListAndSearchPerOwner() {
    // The name is stored trimmed, and level falls back to "B" when the map has none.
    val acme = call("create", "shop-1", JavaOnlyMap.of("name", " Acme ", "contact", "Li Wei", "phone", "138")).value as ReadableMap
    assertEquals("Acme", acme.getString("name"))
    assertEquals("B", acme.getString("level"))
    call("create", "shop-1", JavaOnlyMap.of("name", "Harbor", "phone", "139", "level", "A"))
    call("create", "shop-2", JavaOnlyMap.of("name", "Other Acme"))

    // Harbor, created second, lists ahead of Acme, and shop-2's row never shows under shop-1.
    assertEquals(listOf("Harbor", "Acme"), names("shop-1", null))
    // Keywords match the contact ("Li Wei") and the phone as well as the name, and case is
    // ignored, since "acme" finds "Other Acme".
    assertEquals(listOf("Acme"), names("shop-1", "Wei"))
    assertEquals(listOf("Harbor"), names("shop-1", "139"))
    assertEquals(listOf("Other Acme"), names("shop-2", "acme"))
  }

  @Test
  fun updateReplacesTheOwnersRowOnly() {
    // The id arrives as a Double, so it is read and passed back in that form.
    val id = (call("create", "shop-1", JavaOnlyMap.of("name", "Acme", "phone", "138")).value as ReadableMap).getDouble("id")
    val updated = call("update", "shop-1", id, JavaOnlyMap.of("name", "Acme Ltd", "level", "A")).value as ReadableMap
    // Update replaces the whole row: phone was not sent, so it comes back empty rather than the
    // earlier "138", and level becomes "A".
    assertEquals(listOf("Acme Ltd", "", "A"), listOf(updated.getString("name"), updated.getString("phone"), updated.getString("level")))

    // A row is matched by owner and id together, so the wrong owner and an unknown id reject
    // alike.
    assertEquals("LOCAL_CUSTOMER_NOT_FOUND", call("update", "shop-2", id, JavaOnlyMap.of("name", "X")).code)
    assertEquals("LOCAL_CUSTOMER_NOT_FOUND", call("update", "shop-1", id + 1, JavaOnlyMap.of("name", "X")).code)
    assertEquals(listOf("Acme Ltd"), names("shop-1", null))
  }

  @Test
  fun blankNameIsRejected() {
    // A name of only spaces counts as blank once trimmed.
    assertEquals("LOCAL_CUSTOMER_NAME_REQUIRED", call("create", "shop-1", JavaOnlyMap.of("name", "  ")).code)
    val id = (call("create", "shop-1", JavaOnlyMap.of("name", "Acme")).value as ReadableMap).getDouble("id")
    // Update enforces the same rule, so a map carrying only phone rejects and the row stays as it
    // was.
    assertEquals("LOCAL_CUSTOMER_NAME_REQUIRED", call("update", "shop-1", id, JavaOnlyMap.of("phone", "1")).code)
    assertEquals(listOf("Acme"), names("shop-1", null))
  }

  @Test
  fun removeResolvesTheCountDeleted() {
    val id = (call("create", "shop-1", JavaOnlyMap.of("name", "Acme")).value as ReadableMap).getDouble("id")
    // Remove resolves the number of rows deleted, which is 0 when the owner doesn't match.
    assertEquals(0, call("remove", "shop-2", id).value)
    assertEquals(1, call("remove", "shop-1", id).value)
    assertEquals(emptyList<String>(), names("shop-1", null))
  }

  @Test
  fun versionOneDatabaseGainsOwnerKeyAndKeepsRows() {
    val file = bridge.app.getDatabasePath("boshang_local_customer.db")
    // Writes the old schema, which has no owner column, and marks it version 1, so the module's
    // next open must upgrade it.
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      db.execSQL(
          "CREATE TABLE local_customer (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, contact TEXT, " +
              "phone TEXT, address TEXT, level TEXT NOT NULL DEFAULT 'B', remark TEXT, updated_at INTEGER NOT NULL)")
      db.execSQL("INSERT INTO local_customer (name, updated_at) VALUES ('Old Shop', 1)")
      db.version = 1
    }
    // The old row survives the upgrade and lists under the empty owner "".
    assertEquals(listOf("Old Shop"), names("", null))
  }
}
