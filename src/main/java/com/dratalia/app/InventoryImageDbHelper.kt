/*
 * Opens the local inventory image database, creates or upgrades its single table, and keeps a
 * fixed set of product and material rows pointed at built-in thumbnails. seed runs after creation,
 * after an upgrade and on every writable open. Each launch therefore resets those rows' remote
 * URL, cache URI and timestamp, unless their local asset has been changed to something else.
 */
package com.dratalia.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class InventoryImageDbHelper(context: Context) :
  SQLiteOpenHelper(context, "boshang_inventory_image.db", null, 2) {

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE inventory_image (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        item_type TEXT NOT NULL,
        item_id INTEGER NOT NULL DEFAULT 0,
        item_code TEXT NOT NULL DEFAULT '',
        local_asset TEXT NOT NULL,
        remote_url TEXT,
        cache_uri TEXT NOT NULL DEFAULT '',
        updated_at INTEGER NOT NULL
      )
      """.trimIndent()
    )
    db.execSQL("CREATE INDEX idx_inventory_image_identity ON inventory_image(item_type, item_id, item_code)")
    seed(db)
  }

  override fun onOpen(db: SQLiteDatabase) {
    super.onOpen(db)
    // Read-only opens skip seeding, because seeding needs writes.
    if (!db.isReadOnly) seed(db)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // Version 1 tables lack cache_uri. The default lets existing rows satisfy NOT NULL.
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE inventory_image ADD COLUMN cache_uri TEXT NOT NULL DEFAULT ''")
    }
    seed(db)
  }

  // Refreshes rows that still point at a built-in thumbnail, inserting any that are missing.
  private fun seed(db: SQLiteDatabase) {
    val rows = listOf(
      Triple("product", "CNC-6150", "product-thumb"),
      Triple("product", "VM850", "product-thumb"),
      Triple("product", "PRD-R30-VM850", "product-thumb"),
      Triple("product", "CK40", "product-thumb"),
      Triple("product", "PRD-R30-CK40", "product-thumb"),
      Triple("product", "DMU75", "product-thumb"),
      Triple("product", "PRD-R30-DMU75", "product-thumb"),
      Triple("material", "MAT-R30-009", "material-thumb"),
      Triple("material", "MAT-R30-008", "material-thumb"),
      Triple("material", "MAT-R30-007", "material-thumb"),
      Triple("material", "MAT-R30-006", "material-thumb"),
      Triple("material", "MAT-R30-005", "material-thumb"),
      Triple("material", "MT-001", "material-thumb"),
      Triple("material", "MT-002", "material-thumb"),
      Triple("material", "MT-003", "material-thumb"),
      Triple("material", "DT-001", "material-thumb")
    )
    // updated_at steps back one second per row, so newest-first ordering follows this list: index
    // 0 gets now, and index 15 gets now minus 15000 ms.
    rows.forEachIndexed { index, row ->
      val values = ContentValues().apply {
        put("item_type", row.first)
        put("item_id", 0)
        put("item_code", row.second)
        put("local_asset", row.third)
        put("remote_url", "")
        put("cache_uri", "")
        put("updated_at", System.currentTimeMillis() - index * 1000L)
      }
      // Only rows that still hold one of the three built-in thumbnail names are overwritten, so an
      // image set later survives.
      val updated = db.update(
        "inventory_image",
        values,
        "item_type = ? AND item_code = ? AND local_asset IN (?, ?, ?)",
        arrayOf(row.first, row.second, "product-thumb", "material-thumb", "warning-thumb")
      )
      // Inserts only when no row for this type and code exists at all, which avoids a duplicate
      // next to a customized row.
      if (updated == 0 && !exists(db, row.first, row.second)) {
        db.insert("inventory_image", null, values)
      }
    }
  }

  /**
   * Reports whether any row matches, reading at most one id.
   */
  private fun exists(db: SQLiteDatabase, itemType: String, itemCode: String): Boolean {
    db.query(
      "inventory_image",
      arrayOf("id"),
      "item_type = ? AND item_code = ?",
      arrayOf(itemType, itemCode),
      null,
      null,
      null,
      "1"
    ).use { cursor ->
      return cursor.moveToFirst()
    }
  }

  companion object {
    const val TABLE = "inventory_image"
  }
}
