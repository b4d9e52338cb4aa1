/*
 * Tests the lookup, upsert and remote caching of the BoshangInventoryImage module through
 * JsBridge. Rows are found by item type, ignoring case, and by id, or by trimmed code when the id
 * is 0. The store starts with seeded rows such as VM850, MT-001 and CK40. cacheRemoteImages walks
 * the records and downloads http URLs from a local server into files whose URI is saved on the
 * row. It resolves counts of checked, downloaded, skipped and failed records.
 */
package com.dratalia.app

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.URI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryImageTest {
  private val bridge = JsBridge()

  private fun call(method: String, vararg args: Any?) = bridge.call("BoshangInventoryImage", method, *args)

  /**
   * Ids travel as Double, as JS numbers do, and no matching row gives null.
   */
  private fun get(type: String, id: Double, code: String?) = call("get", type, id, code).value as ReadableMap?

  private fun record(type: String, id: Int, code: String, asset: String = "", url: String = "") =
      JavaOnlyMap.of("itemType", type, "itemId", id.toDouble(), "itemCode", code, "localAsset", asset, "remoteUrl", url)

  @Test
  fun getFindsSeededRowsByCodeAndPrefersTheId() {
    // With id 0 the lookup falls back to the code, and seeded rows exist before any upsert.
    assertEquals("product-thumb", get("product", 0.0, "VM850")!!.getString("localAsset"))
    assertEquals("material-thumb", get("material", 0.0, " MT-001 ")!!.getString("localAsset"))
    // The code must match within the type, and MT-001 is a material.
    assertNull(get("product", 0.0, "MT-001"))
    // Nothing has id 5 yet, and with no code there is nothing else to match.
    assertNull(get("product", 5.0, null))

    assertEquals(true, call("upsert", record("Product", 5, "P-5", "product-a")).value)
    // Once id 5 exists the id wins over a code that names another row, and the type "Product"
    // matched "product".
    assertEquals("P-5", get("product", 5.0, "VM850")!!.getString("itemCode"))
  }

  @Test
  fun upsertUpdatesTheMatchingRowOrInsertsOne() {
    call("upsert", record("product", 5, "P-5", "first"))
    // The same type and id update the existing row instead of adding another.
    call("upsert", record("product", 5, "P-5", "second", "https://img/p5.png"))
    call("upsert", record("product", 6, "P-6", "third"))
    val row = get("product", 5.0, null)!!
    assertEquals(listOf("second", "https://img/p5.png"), listOf(row.getString("localAsset"), row.getString("remoteUrl")))
    assertEquals("third", get("product", 6.0, null)!!.getString("localAsset"))

    call("upsert", record("product", 0, "NEW-1", "new"))
    call("upsert", record("product", 7, "", "seven"))
    call("upsert", record("product", 8, "", "eight"))
    // Id 0 keys the row by code and an empty code keys it by id, so 7 and 8 stay separate and the
    // seeded CK40 is untouched.
    assertEquals(listOf("product-thumb", "new", "seven", "eight"),
        listOf(get("product", 0.0, "CK40"), get("product", 0.0, "NEW-1"), get("product", 7.0, null), get("product", 8.0, null))
            .map { it?.getString("localAsset") })
  }

  @Test
  fun cacheRemoteImagesDownloadsSkipsAndCountsFailures() {
    val png = byteArrayOf(1, 2, 3, 4)
    val server = serve(mapOf("/p/1.png" to png))
    try {
      val records =
          JavaOnlyArray.of(
              record("product", 1, "P-1", url = server.url("/p/1.png")),
              record("Material", 2, "M-2", url = server.url("/missing.jpg")),
              record("customer", 3, "C-3", url = server.url("/p/1.png")),
              record("product", 4, "P-4", url = "file:///sdcard/4.png"),
              record("product", 5, "", url = server.url("/p/1.png")),
              record("product", 6, "", url = server.url("/p/1.png")),
          )
      val first = call("cacheRemoteImages", records).value as ReadableMap
      assertEquals(listOf(4, 3, 0, 1), counts(first))
      val cacheUri = get("product", 1.0, null)!!.getString("cacheUri")!!
      assertArrayEquals(png, File(URI(cacheUri)).readBytes())
      // A failed download creates no row.
      assertNull(get("material", 2.0, "M-2"))
      // Records with an empty code still get rows of their own by id.
      assertEquals(listOf(5.0, 6.0), listOf(5.0, 6.0).map { get("product", it, null)?.getDouble("itemId") })

      val second = call("cacheRemoteImages", records).value as ReadableMap
      // The second pass downloads nothing: the three rows already cached count as skipped, and the
      // 404 fails again.
      assertEquals(listOf(4, 0, 3, 1), counts(second))
    } finally {
      server.stop(0)
    }
  }

  /**
   * The order here matches the expected lists above.
   */
  private fun counts(result: ReadableMap) = listOf("checked", "downloaded", "skipped", "failed").map { result.getInt(it) }
}
