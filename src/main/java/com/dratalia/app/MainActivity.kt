package com.dratalia.app

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * This activity hosts the React Native UI. The name returned below has to equal the component name
 * the JavaScript bundle registers, or nothing renders.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "BoshangApp"

  /**
   * Returns the instance of the [ReactActivityDelegate], a [DefaultReactActivityDelegate] whose
   * Fabric setting follows [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          // If you opted-in for the New Architecture, we enable Fabric.
          DefaultNewArchitectureEntryPoint.fabricEnabled,
      )
}
