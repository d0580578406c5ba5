/*
 * Stands in for the React Native runtime in Robolectric tests. ReactHarness builds the app's
 * native modules over a RecordingContext, which turns each JavaScript emit into an entry in its
 * event list, and resumes MainActivity so the modules have a host. Outcome adapts a bridge Promise
 * into fields that the test thread polls, and waitFor drives the main looper until a condition
 * holds. A harness is built first, then used through call, runServices and event, and released
 * with close. readable turns JSON into the map, array and double values the bridge passes to
 * modules.
 */
package com.midetia

import android.Manifest
import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.midetia.stubs.AndroidKeyStoreStandIn
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays React Native's part: a bridge context that records the events the modules emit. */
class RecordingContext(application: Application) : BridgeReactContext(application) {
  /**
   * Synchronized because emits can arrive on other threads; iterating it still needs a lock on the
   * list itself, which event takes.
   */
  val events = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())
  /**
   * Called right after each emit is recorded, on the emitting thread; ReactHostExample uses it to
   * print events as they happen.
   */
  var onEvent: ((String, Any?) -> Unit)? = null

  /**
   * Reports an instance as running so that code checking for one goes on to emit.
   */
  override fun hasActiveReactInstance() = true

  /**
   * Every JavaScript module interface gets a proxy that records only emit: its first argument as
   * the event name, and its second as the payload, which is null when emit got only a name. Every
   * other method does nothing and returns null.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      if (method.name == "emit") {
        events += (args[0] as String) to args.getOrNull(1)
        onEvent?.invoke(args[0] as String, args.getOrNull(1))
      }
      null
    } as T

  /**
   * No module can reach another through this context; every type gives null.
   */
  override fun <T : NativeModule> getNativeModule(type: Class<T>): T? = null
}

/** A JSON value as the JavaScript bridge hands it over: maps, arrays and numbers as doubles. */
fun readable(value: Any?): Any? = when (value) {
  is org.json.JSONObject -> readable(value.keys().asSequence().associateWith(value::opt))
  is org.json.JSONArray -> readable((0 until value.length()).map(value::opt))
  is Map<*, *> -> com.facebook.react.bridge.JavaOnlyMap().apply {
    // Keys are cast to String, and a value whose converted type is none of those below is left out
    // of the map. For example, {"n": 3, "x": null} becomes a map with n = 3.0 and x null.
    value.forEach { (key, item) ->
      when (val converted = readable(item)) {
        // JSONObject.opt hands JSON null over as JSONObject.NULL, which readable passes through
        // unchanged, so it and Kotlin null both become a map null.
        null, org.json.JSONObject.NULL -> putNull(key as String)
        is Boolean -> putBoolean(key as String, converted)
        is Double -> putDouble(key as String, converted)
        is String -> putString(key as String, converted)
        is com.facebook.react.bridge.ReadableMap -> putMap(key as String, converted)
        is com.facebook.react.bridge.ReadableArray -> putArray(key as String, converted)
      }
    }
  }
  is List<*> -> com.facebook.react.bridge.JavaOnlyArray.from(value.map(::readable))
  is Number -> value.toDouble()
  else -> value
}

/** Runs the main looper until the condition holds, for at most twenty seconds. */
fun waitFor(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 20_000
  while (!condition() && System.currentTimeMillis() < deadline) {
    // Runs everything already queued on the main looper; the short sleep then lets other threads
    // post more.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  // Checked once more after the loop, so a condition that turns true on the last turn still
  // passes; otherwise an IllegalStateException ends the test.
  check(condition()) { "Timed out waiting." }
}

/** A promise whose outcome a test or the example waits for on the main looper. */
class Outcome {
  /**
   * Volatile because a module may settle the promise on another thread while waitFor polls these
   * fields from the test thread.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  @Volatile var throwable: Throwable? = null
  /**
   * Non-null exactly for a rejection, since reject always stores a code. For example,
   * reject("E_BUSY", "in use") gives "E_BUSY: in use".
   */
  val error get() = if (settled && code != null) "$code: $message" else null

  val promise: Promise = object : Promise {
    override fun resolve(value: Any?) = settle { this@Outcome.value = value }
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle {
      this@Outcome.code = code ?: "ERROR"
      // A rejection with only a throwable takes the throwable's message, so
      // reject(IOException("gone")) records ERROR and gone.
      this@Outcome.message = message ?: throwable?.message
      this@Outcome.throwable = throwable
    }
    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("Prefer passing a code") override fun reject(message: String) = reject(null, message, null, null)
  }

  /**
   * The fields are written before settled, so a poller that sees settled as true also sees them; a
   * second resolve or reject throws IllegalStateException.
   */
  private fun settle(action: () -> Unit) {
    check(!settled) { "The promise was settled twice." }
    action()
    settled = true
  }

  /** Runs the main looper until the promise settles. */
  fun await(): Outcome = also { waitFor { settled } }
}

/** The app as React Native joins it: its modules over a recording context, with MainActivity resumed. */
class ReactHarness {
  val application: Application = RuntimeEnvironment.getApplication()
  val context = RecordingContext(application)
  val screen: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
  val activity: MainActivity get() = screen.get()
  val modules: List<NativeModule>

  init {
    AndroidKeyStoreStandIn.install()
    DeviceMedia.install()
    val audio = application.getSystemService(android.media.AudioManager::class.java)!!
    // The recorder starts with no other app recording, and music volume is set to 7.
    shadowOf(audio).setActiveRecordingConfigurations(emptyList(), false)
    audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0)
    shadowOf(application).grantPermissions(
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.POST_NOTIFICATIONS,
      Manifest.permission.READ_CONTACTS,
    )
    // The device's part: React Native's engine is a native library, which a desktop JVM can't
    // load, so SoLoader runs in its own test mode, and React Native's feature flags take their test setup.
    SoLoader.init(application, null as ExternalSoMapping?)
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
    // The modules are built over the recording context, so every emit they make lands in
    // context.events.
    modules = MentionDevicePackage().createNativeModules(context)
    // The activity is created, started and resumed first, then the context is told its host
    // resumed with that activity, and idle runs what those callbacks posted.
    screen.setup()
    context.onHostResume(activity)
    idle()
  }

  /**
   * single throws unless the package made exactly one module of this type.
   */
  val device get() = modules.filterIsInstance<MentionDeviceModule>().single()
  val car get() = modules.filterIsInstance<MenshinCarModule>().single()

  /**
   * Blocks the test thread until the promise settles, for at most waitFor's twenty seconds.
   */
  fun call(action: (Promise) -> Unit): Outcome = Outcome().also { action(it.promise) }.await()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Android's part in starting services: each service the app started is created and started. */
  fun runServices() {
    while (true) {
      // nextStartedService takes each intent off the queue, so a service started during another's
      // start is picked up by the same loop; the loop ends when the queue is empty.
      val intent = shadowOf(application).nextStartedService ?: break
      val type = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
      Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }
    idle()
  }

  /**
   * Gives the payload of the latest event with this name; it is null both when there was no such
   * event and when its payload was null.
   */
  fun event(name: String): Any? = synchronized(context.events) { context.events.lastOrNull { it.first == name }?.second }

  fun close() {
    // Modules are invalidated before the activity is paused, stopped and destroyed, and idle then
    // runs what teardown posted.
    modules.forEach { it.invalidate() }
    screen.pause().stop().destroy()
    idle()
  }
}
