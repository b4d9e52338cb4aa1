/*
 * Carries the type, id, code and remote URL that identify one inventory image.
 */
package com.dratalia.app

internal data class InventoryImageCacheInput(
  val itemType: String,
  val itemId: Long,
  val itemCode: String,
  val remoteUrl: String
)
