package com.midetia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.midetia.stubs.AndroidKeyStoreStandIn
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays React Native's part: a bridge context that records the events the modules emit. */
class RecordingContext(application: Application) : BridgeReactContext(application) {
  val events = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())
  var onEvent: ((String, Any?) -> Unit)? = null

  override fun hasActiveReactInstance() = true

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      if (method.name == "emit") {
        events += (args[0] as String) to args.getOrNull(1)
        onEvent?.invoke(args[0] as String, args.getOrNull(1))
      }
      null
    } as T

  override fun <T : NativeModule> getNativeModule(type: Class<T>): T? = null
}

/** A promise whose outcome a test or the example waits for on the main looper. */
class Outcome {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var error: Map<*, *>? = null
  val promise: Promise = PromiseImpl(
    { args -> value = args.getOrNull(0); settled = true },
    { args -> error = (args.getOrNull(0) as? com.facebook.react.bridge.ReadableMap)?.toHashMap(); settled = true },
  )

  /** Runs the main looper until the promise settles. */
  fun await(seconds: Long = 20): Outcome {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!settled && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      if (!settled) Thread.sleep(5)
    }
    check(settled) { "The promise did not settle." }
    return this
  }

  val message: String? get() = error?.get("message") as String?
}

/** The app as React Native joins it: its modules over a recording context, in the foreground. */
class ReactHarness {
  val application: Application = RuntimeEnvironment.getApplication()
  val context = RecordingContext(application)
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val modules: List<NativeModule>

  init {
    AndroidKeyStoreStandIn.install()
    shadowOf(application).grantPermissions(
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.POST_NOTIFICATIONS,
      Manifest.permission.READ_CONTACTS,
    )
    modules = MentionDevicePackage().createNativeModules(context)
    // MainActivity's resume step, then React Native's own host resume.
    MentionListeningSession.foreground = true
    context.onHostResume(activity)
    idle()
  }

  val device get() = modules.filterIsInstance<MentionDeviceModule>().single()
  val car get() = modules.filterIsInstance<MenshinCarModule>().single()

  fun call(action: (Promise) -> Unit): Outcome = Outcome().also { action(it.promise) }.await()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun close() {
    modules.forEach { it.invalidate() }
    idle()
    MentionListeningSession.foreground = false
  }
}
