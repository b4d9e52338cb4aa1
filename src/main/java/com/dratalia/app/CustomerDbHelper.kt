/*
 * Creates and migrates a local SQLite database that holds one customer table at schema version 2.
 * A fresh install gets the whole table from onCreate. A database created at version 1 gains
 * owner_key through onUpgrade, and its existing rows get an empty key.
 */
package com.dratalia.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class CustomerDbHelper(context: Context) : SQLiteOpenHelper(context, "boshang_local_customer.db", null, 2) {
  companion object {
    const val TABLE = "local_customer"
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
        """
CREATE TABLE $TABLE (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  owner_key TEXT NOT NULL DEFAULT '',
  name TEXT NOT NULL,
  contact TEXT,
  phone TEXT,
  address TEXT,
  level TEXT NOT NULL DEFAULT 'B',
  remark TEXT,
  updated_at INTEGER NOT NULL
)""".trimIndent(),
    )
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // SQLite accepts NOT NULL in ALTER TABLE ADD COLUMN only because a non-null default is given;
    // without the default, the upgrade would fail.
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE $TABLE ADD COLUMN owner_key TEXT NOT NULL DEFAULT ''")
    }
  }
}
