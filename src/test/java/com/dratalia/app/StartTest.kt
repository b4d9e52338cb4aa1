/*
 * Starts the app under Robolectric and checks what the host exposes at launch. It expects exactly
 * five native modules by name and no hot-update bundle, so the built-in one loads. It also checks
 * the launcher activity and the version constants.
 */
package com.dratalia.app

import com.facebook.react.bridge.BaseJavaModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appStartsWithTheFiveModulesAndTheBuiltInBundle() {
    val bridge = JsBridge()
    assertEquals(
        setOf("BoshangAppVersion", "BoshangLocalCustomer", "BoshangInventoryImage", "BoshangImagePicker", "BoshangHotUpdate"),
        bridge.modules.keys,
    )
    assertNull(bridge.bundleFile())
    // restartApp relaunches through this intent.
    val launch = bridge.app.packageManager.getLaunchIntentForPackage(bridge.app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // versionCode comes back as an Int, not the Double that numbers from JS arrive as.
    assertEquals(mapOf("versionName" to "1.0", "versionCode" to 1), (bridge.modules.getValue("BoshangAppVersion") as BaseJavaModule).constants)
  }
}
