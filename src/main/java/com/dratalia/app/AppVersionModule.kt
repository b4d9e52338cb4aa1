/*
 * Exposes fixed version constants, name "1.0" and code 1, to React Native JavaScript under the
 * module name BoshangAppVersion.
 */
package com.dratalia.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class AppVersionModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "BoshangAppVersion"

    override fun getConstants(): MutableMap<String, Any> =
        hashMapOf(
            "versionName" to "1.0",
            "versionCode" to 1,
        )
}
