package com.dratalia.app

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/**
 * Host piece, not project code: does React Native's part for the app that Robolectric started. It
 * asks MainApplication's host for its packages and bundle file, as ReactInstanceManager does
 * (they are protected, hence reflection), and calls @ReactMethod methods as the JS bridge does.
 */
class JsBridge {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val context = BridgeReactContext(app)

  @Suppress("UNCHECKED_CAST")
  val modules: Map<String, NativeModule> =
      (host("getPackages") as List<ReactPackage>)
          .filterIsInstance<AppVersionPackage>()
          .flatMap { it.createNativeModules(context) }
          .associateBy { it.name }

  fun bundleFile(): String? = host("getJSBundleFile") as String?

  private fun host(name: String): Any? =
      ReactNativeHost::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(app.reactNativeHost)

  /** Calls [module].[method] with [args] and a Promise, without waiting for it. */
  fun start(module: String, method: String, vararg args: Any?): Settled {
    val target = modules.getValue(module)
    val settled = Settled()
    target.javaClass.methods
        .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        .invoke(target, *args, settled.promise)
    return settled
  }

  /** Calls like [start] and waits until the promise settles. */
  fun call(module: String, method: String, vararg args: Any?): Settled = start(module, method, *args).await()

  class Settled {
    private val latch = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    val isSettled get() = latch.count == 0L

    val promise: Promise =
        Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
          if (method.name == "resolve") {
            value = args[0]
          } else {
            code = args[0] as? String ?: "EUNSPECIFIED"
            message = args.getOrNull(1) as? String ?: (args[0] as? Throwable)?.message
          }
          latch.countDown()
          null
        } as Promise

    fun await(): Settled = apply { check(latch.await(20, TimeUnit.SECONDS)) { "promise never settled" } }

    override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
  }
}

/** A test's own HTTP server on 127.0.0.1 and a free port: [files] by path, 404 for the rest. */
fun serve(files: Map<String, ByteArray>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        val body = files[exchange.requestURI.path]
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
      }
      start()
    }

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"
