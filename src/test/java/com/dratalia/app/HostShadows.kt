package com.dratalia.app

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host piece, not project code: a device's native library directory, which SoLoader.init reads,
 * is null under Robolectric, so init only switches SoLoader to test mode.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) = SoLoader.setInTestMode()
  }
}

/**
 * Host piece, not project code: the native maps that Arguments makes need React Native's JNI
 * library, which can't load on the JVM, so it hands out React Native's own Java maps instead. A
 * shadow serves every thread, the modules' workers too.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}
