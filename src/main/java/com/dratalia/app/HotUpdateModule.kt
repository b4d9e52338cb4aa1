/*
 * Bridges the hot update manager to JavaScript as BoshangHotUpdate. Status is available both as
 * module constants and through a promise, and markLaunchSuccessful confirms a trial bundle.
 * installBundle runs the download and install on a new thread, and restartApp relaunches the app
 * so that a new bundle can load. Results cross the bridge as writable maps.
 */
package com.dratalia.app

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class HotUpdateModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "BoshangHotUpdate"

    /**
     * Constants are a snapshot taken when React Native reads them, so after an install they can be
     * older than what status returns.
     */
    override fun getConstants(): MutableMap<String, Any?> =
        HotUpdateManager.status(reactContext).toMutableMap()

    @ReactMethod
    fun status(promise: Promise) {
        promise.resolve(HotUpdateManager.status(reactContext).toWritableMap())
    }

    @ReactMethod
    fun markLaunchSuccessful(promise: Promise) {
        promise.resolve(HotUpdateManager.markLaunchSuccessful(reactContext).toWritableMap())
    }

    @ReactMethod
    fun installBundle(
        bundleVersion: String,
        url: String,
        sha256: String,
        promise: Promise,
    ) {
        // Keeps network and file work off the calling thread; the promise is resolved or rejected
        // from the new thread.
        Thread {
            try {
                val result =
                    HotUpdateManager.install(
                        reactContext,
                        bundleVersion,
                        url,
                        sha256,
                    )
                promise.resolve(result.toWritableMap())
            } catch (error: Exception) {
                promise.reject("HOT_UPDATE_INSTALL_FAILED", error.message, error)
            }
        }.start()
    }

    @ReactMethod
    fun restartApp(promise: Promise) {
        try {
            val intent =
                reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName)
                    ?: throw IllegalStateException("launch intent unavailable")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
            // The process exits right after the launch intent is started, so the relaunched
            // activity runs in a fresh process; the resolved promise may never reach JavaScript.
            Runtime.getRuntime().exit(0)
        } catch (error: Exception) {
            promise.reject("HOT_UPDATE_RESTART_FAILED", error.message, error)
        }
    }

    /**
     * Int and Boolean keep their types, other numbers become doubles, null stays null, and any
     * other value is sent as its toString.
     */
    private fun Map<String, Any?>.toWritableMap(): WritableMap {
        val writableMap = Arguments.createMap()
        forEach { (key, value) ->
            when (value) {
                null -> writableMap.putNull(key)
                is Boolean -> writableMap.putBoolean(key, value)
                is Int -> writableMap.putInt(key, value)
                is Double -> writableMap.putDouble(key, value)
                is Float -> writableMap.putDouble(key, value.toDouble())
                is Number -> writableMap.putDouble(key, value.toDouble())
                else -> writableMap.putString(key, value.toString())
            }
        }
        return writableMap
    }
}
