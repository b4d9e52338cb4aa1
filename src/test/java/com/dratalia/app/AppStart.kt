package com.dratalia.app

import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example, not a test: Robolectric starts the app from its manifest; this prints the
 * bundle that the host would load, the native modules with their constants, and the result of
 * each `Module.method [JSON args]` line of the file named by -Dcalls.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun run() {
    val bridge = JsBridge()
    println("JS bundle: ${bridge.bundleFile() ?: "built-in"}")
    bridge.modules.values.forEach { println("module ${it.name} ${(it as BaseJavaModule).constants ?: ""}") }
    val calls = System.getProperty("calls") ?: return
    File(calls).readLines().filter { it.isNotBlank() }.forEach { line ->
      val name = line.substringBefore(' ').trim()
      val args = JSONArray(line.substringAfter(' ', "[]"))
      val jsArgs = Array(args.length()) { fromJson(args.get(it)) }
      println("$name -> ${bridge.call(name.substringBefore('.'), name.substringAfter('.'), *jsArgs)}")
    }
  }

  /** JSON as the bridge hands it over: numbers as Double, objects and arrays as readable ones. */
  private fun fromJson(value: Any?): Any? =
      when (value) {
        JSONObject.NULL, null -> null
        is Number -> value.toDouble()
        is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { listOf(it, fromJson(value.get(it))) }.toList().toTypedArray())
        is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { fromJson(value.get(it)) })
        else -> value
      }
}
