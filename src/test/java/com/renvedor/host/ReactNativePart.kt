/*
 * Builds a bridge context around a CatalystInstance made of dynamic proxies: its module lookups
 * answer from modules, and its JS-module and UI-manager answers route every event into received.
 * Module events arrive through the device emitter's emit; view events go from the event dispatcher
 * straight to dispatchModern on an emitter proxy that records the view tag. Callers create views
 * or call module methods, then idle() runs what those posted to the main looper; resolved pairs
 * that with a fresh JsPromise.
 */
package com.renvedor.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part on the JVM, where its JavaScript engine and native code cannot run: an
 * Activity, a bridge React context, and the native modules and view managers made from [packages]
 * as React Native makes them. Its JavaScript side keeps (and hands to [print]) every event and
 * promise result that JavaScript would receive. Used by the tests and by HostExample.
 */
class ReactNativePart(packages: List<ReactPackage>, private val print: (String) -> Unit = {}) {

  /** An event as JavaScript receives it; [viewTag] is null for the module events. */
  data class JsEvent(val name: String, val payload: Any?, val viewTag: Int? = null)

  // In arrival order; payloadOf reads the latest event with a given name.
  val events = mutableListOf<JsEvent>()
  // setup() takes the Activity through create, start and resume, so views can be added to its
  // content.
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context: BridgeReactContext
  val modules: List<NativeModule>
  val viewManagers: List<ViewManager<*, *>>
  private val themedContext: ThemedReactContext

  init {
    // Done before the context and packages exist, so anything they read from the flags finds them
    // set.
    ReactNativeFeatureFlagsForTests.setUp()
    NativeLoader.initIfUninitialized(NoNativeLibraries)
    context = BridgeReactContext(activity.applicationContext)
    // The instance's lookups read modules only when called, so they see the list once it is
    // assigned below.
    context.initializeWithInstance(catalystInstance())
    // Resumes the context with the activity, which modules can then get as their current activity.
    context.onHostResume(activity)
    modules = packages.flatMap { it.createNativeModules(context) }
    viewManagers = packages.flatMap { it.createViewManagers(context) }
    themedContext = ThemedReactContext(context, activity, null, SURFACE_ID)
  }

  inline fun <reified T : NativeModule> module(): T = modules.filterIsInstance<T>().single()

  fun eventNames(): List<String> = events.map { it.name }

  // Throws if no event has that name or if its payload is not a ReadableMap.
  fun payloadOf(name: String): ReadableMap = events.last { it.name == name }.payload as ReadableMap

  /** Runs what the native code posted to the UI thread, as its looper would. */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** A promise handed to a @ReactMethod: what it settles with is what JavaScript receives. */
  fun promise(label: String) = JsPromise(label, print)

  /** Runs [call] with a promise, then the UI thread's work; answers what the promise resolved. */
  fun resolved(call: (JsPromise) -> Unit): Any? {
    val promise = promise("call")
    call(promise)
    // Callbacks posted to the main looper run here, before the check.
    idle()
    // Fails with IllegalStateException if neither resolve nor reject was called; a rejection also
    // passes and answers null, just as a promise resolved with null does.
    check(promise.settled) { "the promise was not settled" }
    return promise.value
  }

  /**
   * Creates the view of a JSX element, as React Native does, with [props] under the view manager
   * [name], and puts it on screen. Legacy tags are odd numbers.
   */
  @Suppress("UNCHECKED_CAST")
  fun <V : View> createView(name: String, tag: Int, props: Map<String, Any?>): V {
    val manager = viewManager<V>(name)
    val view = manager.createView(tag, themedContext, diffMap(props), null, JSResponderHandler())
    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400))
    idle()
    return view
  }

  fun <V : View> updateProps(name: String, view: V, props: Map<String, Any?>) {
    viewManager<V>(name).updateProperties(view, diffMap(props))
    idle()
  }

  fun <V : View> command(name: String, view: V, command: String, vararg args: Any?) {
    // Command arguments are packed into one array for receiveCommand.
    viewManager<V>(name).receiveCommand(view, command, JavaOnlyArray.of(*args))
    idle()
  }

  /** Drops a view that left the JSX tree, as React Native does. */
  fun <V : View> dropView(name: String, view: V) {
    (view.parent as? ViewGroup)?.removeView(view)
    viewManager<V>(name).onDropViewInstance(view)
    idle()
  }

  // JavaOnlyMap.of takes keys and values alternately: mapOf("adUnitId" to "demo-native") becomes
  // of("adUnitId", "demo-native").
  private fun diffMap(props: Map<String, Any?>) =
    ReactStylesDiffMap(JavaOnlyMap.of(*props.flatMap { listOf(it.key, it.value) }.toTypedArray()))

  @Suppress("UNCHECKED_CAST")
  private fun <V : View> viewManager(name: String) = viewManagers.single { it.name == name } as ViewManager<V, *>

  private fun received(event: JsEvent) {
    events += event
    print("JS received event ${event.name}${event.viewTag?.let { " from view $it" } ?: ""}: ${event.payload}")
  }

  private fun catalystInstance(): CatalystInstance {
    val queues = ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec.createDefault(),
      object : QueueThreadExceptionHandler {
        // Rethrows whatever a queue thread reports, so such failures are not swallowed.
        override fun handleException(e: Exception) = throw e
      },
    )
    // emit(name, data) is a module event, recorded with no view tag.
    val deviceEventEmitter = proxy<DeviceEventManagerModule.RCTDeviceEventEmitter> { method, args ->
      if (method == "emit") received(JsEvent(args[0] as String, args[1]))
      null
    }
    val viewEventEmitter = proxy<RCTModernEventEmitter> { method, args ->
      if (method == "receiveEvent") {
        // The three-argument receiveEvent starts with the view tag; the longer forms put a surface
        // id ahead of it.
        val tag = args[if (args.size == 3) 0 else 1] as Int
        // The event name is the first String argument and the payload the first WritableMap, or
        // null when there is none.
        received(JsEvent(args.first { it is String } as String, args.firstOrNull { it is WritableMap }, tag))
      }
      null
    }
    // Every dispatched event goes to the emitter at once, with no batching or coalescing.
    val eventDispatcher = proxy<EventDispatcher> { method, args ->
      if (method == "dispatchEvent") (args[0] as Event<*>).dispatchModern(viewEventEmitter)
      null
    }
    // The catalyst instance hands its UI manager out as a native module.
    val uiManager = proxy<UIManager>(NativeModule::class.java) { method, _ ->
      if (method == "getEventDispatcher") eventDispatcher else null
    }
    // The type parameter comes from the return type, so this proxy is the CatalystInstance; any
    // method not listed answers its zero value.
    return proxy { method, args ->
      when (method) {
        "getReactQueueConfiguration" -> queues
        "getJSModule" -> deviceEventEmitter.takeIf { args[0] == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java }
        "getNativeModule" -> when (val key = args[0]) {
          UIManagerModule::class.java -> uiManager
          is Class<*> -> modules.firstOrNull { key.isInstance(it) }
          else -> modules.firstOrNull { it.name == key }
        }
        "hasNativeModule" -> modules.any { (args[0] as Class<*>).isInstance(it) }
        "getNativeModules" -> modules
        else -> null
      }
    }
  }

  /** A [T] whose calls [answer] handles; an unanswered call gives its type's zero value. */
  private inline fun <reified T> proxy(vararg also: Class<*>, crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java, *also)) { self, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args?.get(0)
        "toString" -> T::class.java.simpleName
        else -> answer(method.name, args ?: emptyArray()) ?: zero(method.returnType)
      }
    } as T

  // A proxy method with a primitive return type cannot hand back null without a
  // NullPointerException, so unanswered calls get these; only these five primitive types are
  // covered.
  private fun zero(type: Class<*>): Any? = when (type) {
    java.lang.Boolean.TYPE -> false
    Integer.TYPE -> 0
    java.lang.Long.TYPE -> 0L
    java.lang.Double.TYPE -> 0.0
    java.lang.Float.TYPE -> 0f
    else -> null
  }

  private object NoNativeLibraries : NativeLoaderDelegate {
    /**
     * Reports every library as loaded without loading anything, with no path and version 0.
     */
    override fun loadLibrary(shortName: String, flags: Int) = true
    override fun getLibraryPath(libName: String): String? = null
    override fun getSoSourcesVersion() = 0
  }

  /** What a promise settled with: a resolved value, or a rejection's code and message. */
  class JsPromise(private val label: String, private val print: (String) -> Unit) : Promise {
    /**
     * True once resolve or any reject has run; a later settlement overwrites the recorded values.
     */
    var settled = false
      private set
    var value: Any? = null
      private set
    var rejectionCode: String? = null
      private set
    var rejectionMessage: String? = null
      private set

    override fun resolve(value: Any?) {
      settled = true
      this.value = value
      print("JS promise $label resolved: $value")
    }

    private fun rejected(code: String?, message: String?) {
      settled = true
      rejectionCode = code
      rejectionMessage = message
      print("JS promise $label rejected: $code $message")
    }

    /**
     * All reject forms funnel into rejected: a throwable's message stands in where the form has no
     * message parameter, and userInfo is never kept.
     */
    override fun reject(code: String, message: String?) = rejected(code, message)
    override fun reject(code: String, throwable: Throwable?) = rejected(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = rejected(code, message)
    override fun reject(throwable: Throwable) = rejected(null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = rejected(null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = rejected(code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = rejected(code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = rejected(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
      rejected(code, message)
    @Deprecated("React Native's own deprecation")
    override fun reject(message: String) = rejected(null, message)
  }

  companion object {
    const val SURFACE_ID = 1
  }
}
