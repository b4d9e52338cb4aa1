/*
 * Declares an empty internal class with no members or behavior.
 */
package com.dratalia.app

internal class InventoryImageCacheInputExternalSyntheticBackport0
