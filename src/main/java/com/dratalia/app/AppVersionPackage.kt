/*
 * Registers five native modules with React Native, each built from the same application context,
 * so that JavaScript can reach them by their getName values. The package adds no view managers.
 */
package com.dratalia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppVersionPackage : ReactPackage {
  /**
   * A module that is not listed here cannot be reached from JavaScript, even if its class exists.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
      mutableListOf(
          AppVersionModule(reactContext),
          LocalCustomerModule(reactContext),
          LocalInventoryImageModule(reactContext),
          ImagePickerModule(reactContext),
          HotUpdateModule(reactContext),
      )

  override fun createViewManagers(
      reactContext: ReactApplicationContext,
  ): MutableList<ViewManager<*, *>> = mutableListOf()
}
