/*
 * Builds the React Native host for the app process. The host offers the stock package plus
 * AppVersionPackage, loads the "index" entry with developer support off, and asks HotUpdateManager
 * for the bundle path. onCreate initializes SoLoader with the merged library mapping.
 */
package com.dratalia.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Registers the native modules and hands React Native the active hot-update bundle, or null for
 * the built-in one.
 */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), AppVersionPackage())

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        // The host asks again on each load, and each answer can differ: the tests get a path once
        // after an install, then null.
        override fun getJSBundleFile(): String? = HotUpdateManager.getJSBundleFile(this@MainApplication)
      }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
