/*
 * Drives the app's native modules from a script file, one line at a time, within a single
 * Robolectric test. Each line first goes through substitute, which fills in placeholders from
 * earlier results. It is then either a module call, invoked by reflection with an Outcome's
 * promise, or a host action that imitates the device. After each step the main looper is advanced,
 * and report prints each promise that has settled and keeps its value for later placeholders;
 * calls may settle late, so unsettled ones stay pending across lines.
 */
package com.midetia

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.car.app.OnDoneCallback
import androidx.car.app.messaging.model.ConversationItem
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.testing.TestCarContext
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReactMethod
import com.midetia.stubs.CarBackend
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Plays React Native's part, which can't run on a desktop JVM: it runs calls from a text file on
 * the app's native modules as the JavaScript bridge would, and prints each result and event.
 *
 * A line is `Module.method` and its JSON arguments (`MentionDevice.recognize "en-US", 800, 5000`).
 * `$result` and `$result.key` stand for the last resolved value, `$uri` for the last recording's; `$menshinSession` and
 * `$businessSession` for a session of the backend stand-in, started on first use. Lines starting
 * with `host.` are the device's part: `host.notificationReply "text"`, `host.notificationRead`,
 * `host.carScreen`, `host.carReply "conversation", "text"`, `host.screenOff`, `host.wait ms`,
 * `host.speechEngine` (voices installed, engine ready), `host.speechResult "text"` (Android's
 * recognizer hears it) and `host.contacts` (one saved contact).
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
  private lateinit var react: ReactHarness
  private var backend: CarBackend? = null
  /**
   * Holds the value of the last resolved call, which $result reads.
   */
  private var last: Any? = null
  /**
   * Holds the uri of the last resolved map that had one, which $uri reads.
   */
  private var uri: String? = null
  /**
   * Calls whose promise has not yet been reported, each kept with the line's name for printing.
   */
  private val pending = mutableListOf<Pair<String, Outcome>>()

  @Test
  fun run() {
    // With -Dmicrophone=FILE, the WAV samples become the microphone's input; they are set before
    // the harness is built.
    System.getProperty("microphone")?.let { DeviceMedia.microphone = microphone(File(it)) }
    react = ReactHarness()
    validatedNetwork(react.application, true)
    react.context.onEvent = { name, payload -> println("  event $name ${json(payload)}") }
    val calls = File(System.getProperty("calls") ?: error("Give the calls file with -Dcalls=FILE"))
    try {
      // Blank lines and lines starting with # are skipped.
      calls.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
        println("> $line")
        val name = line.substringBefore(' ')
        // The rest of the line becomes a JSON array: MentionDevice.recognize "en-US", 800, 5000
        // gives the name MentionDevice.recognize and ["en-US",800,5000]. A line with no space
        // gives an empty array.
        val args = JSONArray("[" + substitute(line.substringAfter(' ', "")) + "]")
        if (name.startsWith("host.")) host(name.removePrefix("host."), args) else call(name, args)
      }
    } finally {
      // Runs even when a line throws, so the modules are invalidated and a started backend is
      // stopped.
      react.close()
      backend?.stop()
    }
  }

  /**
   * Each occurrence of $menshinSession or $businessSession asks the backend for a new session
   * under menshin or business. When last is a map holding id "c1", $result.id becomes "c1" in
   * quotes; values that are not strings are written as JSON.
   */
  private fun substitute(text: String): String =
    Regex("""\$(menshinSession|businessSession|uri|result(\.\w+)?)""").replace(text) { match ->
      when (val key = match.groupValues[1]) {
        "uri" -> JSONObject.quote(uri)
        "menshinSession", "businessSession" -> JSONObject(carBackend().newSession(key.removeSuffix("Session"))).toString()
        "result" -> JSONObject.wrap(last).toString().let { if (last is String) JSONObject.quote(last as String) else it }
        else -> JSONObject.wrap((last as ReadableMap).toHashMap()[key.substringAfter('.')]).let {
          if (it is String) JSONObject.quote(it) else it.toString()
        }
      }
    }

  /**
   * The backend starts on first use only and is reused for the rest of the file.
   */
  private fun carBackend() = backend ?: startBackend().also {
    backend = it
    println("  (car backend stand-in at ${it.baseUrl})")
  }

  /** Runs one @ReactMethod like the bridge: JSON arguments converted to the method's types, and a promise. */
  private fun call(name: String, args: JSONArray) {
    // Module and method are found by name; single throws when there is no @ReactMethod with that
    // name, or more than one.
    val module = react.modules.single { it.name == name.substringBefore('.') }
    val method = module.javaClass.methods.single { it.name == name.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java) }
    val outcome = Outcome()
    // Each parameter reads the JSON value at its own index, and the promise parameter reads none.
    // Doubles, booleans and strings are read as such; anything else goes through readable.
    val values = method.parameterTypes.mapIndexed { index, type ->
      when {
        type == Promise::class.java -> outcome.promise
        type == Double::class.javaPrimitiveType -> args.getDouble(index)
        type == Boolean::class.javaPrimitiveType -> args.getBoolean(index)
        type == String::class.java -> args.getString(index)
        else -> readable(args.get(index))
      }
    }
    method.invoke(module, *values.toTypedArray())
    // For a method without a trailing promise, started services are run and nothing is reported.
    if (method.parameterTypes.lastOrNull() != Promise::class.java) return react.runServices()
    pending += name to outcome
    // For up to ten seconds, each turn starts any new services and advances the main looper's
    // clock by 20 ms, so delayed tasks come due.
    val deadline = System.currentTimeMillis() + 10_000
    while (!outcome.settled && System.currentTimeMillis() < deadline) {
      react.runServices()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(5)
    }
    // report runs even on timeout: an unsettled call is listed as still pending and is printed
    // with its name once a later step settles it.
    react.idle()
    report(outcome)
  }

  /** Prints each call that has settled since the last report; a call may settle after later steps. */
  private fun report(current: Outcome? = null) {
    pending.filter { it.second.settled }.forEach { (name, outcome) ->
      pending.remove(name to outcome)
      // The call just made prints without its name, while older calls that settled late carry it.
      val prefix = if (outcome === current) "" else "$name "
      if (outcome.error != null) {
        println("  ${prefix}rejected ${outcome.code}: ${outcome.message}")
      } else {
        // Only a resolution updates last and uri; a rejection leaves the previous values in place
        // for placeholders.
        last = outcome.value
        (last as? ReadableMap)?.takeIf { it.hasKey("uri") }?.let { uri = it.getString("uri") }
        println("  ${prefix}resolved ${json(outcome.value)}")
      }
    }
    pending.forEach { println("  ${it.first} is still pending") }
  }

  private fun host(action: String, args: JSONArray) {
    // Read anew on each call so it sees notifications posted since; only those on the app's car
    // channel count.
    val notifications = {
      shadowOf(react.application.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == MenshinCarNotifications.CHANNEL }
    }
    when (action) {
      "notificationReply" -> sendNotificationAction(NotificationCompat.getAction(notifications().first(), 0)!!, args.getString(0))
      "notificationRead" -> sendNotificationAction(NotificationCompat.getInvisibleActions(notifications().first()).first())
      "carScreen", "carReply" -> {
        // A fresh screen is built over a test car context each time, so it shows the current
        // state; a MessageTemplate prints its message and a ListTemplate its conversations.
        val template = MenshinCarScreen(TestCarContext.createCarContext(react.application)).onGetTemplate()
        if (template is MessageTemplate) println("  car screen: ${template.message}")
        val items = (template as? ListTemplate)?.singleList?.items.orEmpty().map { it as ConversationItem }
        items.forEach { item -> println("  car screen: ${item.title} (${item.messages.size} messages, last: ${item.messages.last().body})") }
        if (action == "carReply") {
          // The conversation is looked up by id, and single throws if it is not on the screen; the
          // reply goes through the item's own callback.
          items.single { it.id == args.getString(0) }.conversationCallbackDelegate.sendTextReply(args.getString(1), object : OnDoneCallback {})
        }
      }
      "screenOff" -> react.application.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
      "speechEngine" -> {
        // The device's text-to-speech engine: two installed English voices, ready.
        for ((name, locale) in listOf("en-us-x-sfg" to Locale.US, "en-gb-x-rjs" to Locale.UK)) {
          ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        }
        // Completes initialisation of the most recently made TextToSpeech with SUCCESS, after its
        // voices are registered.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
      }
      "speechResult" -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(args.getString(0))) })
      "contacts" -> Robolectric.setupContentProvider(DeviceModuleTest.Contacts::class.java, ContactsContract.AUTHORITY)
      "wait" -> Thread.sleep(args.getLong(0))
      else -> error("Unknown host action $action")
    }
    // Other actions get three seconds of 20 ms looper steps for their effects; wait has already
    // slept, so its do-while runs just one step.
    val deadline = System.currentTimeMillis() + (if (action == "wait") 0 else 3_000)
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(10)
    } while (System.currentTimeMillis() < deadline)
    if (action.startsWith("notification") || action.startsWith("car")) println("  car notifications: ${notifications().size}")
    // Picks up calls that the host action settled.
    report()

  }

  private fun json(value: Any?): String = plain(value)?.toString() ?: "null"

  /**
   * Converts bridge maps and arrays to org.json values recursively; anything else goes through
   * JSONObject.wrap.
   */
  private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> JSONObject().also { map -> value.toHashMap().keys.forEach { map.put(it, plain(value.toHashMap()[it])) } }
    is ReadableArray -> JSONArray((0 until value.size()).map { plain(value.toArrayList()[it]) })
    else -> JSONObject.wrap(value)
  }

  /** A 16 kHz mono PCM16 WAV file as the microphone's input. */
  private fun microphone(file: File): ShortArray {
    val wav = DeviceMedia.Wav.read(file)
    check(wav.rate == 16_000 && wav.channels == 1) { "The microphone takes 16 kHz mono WAV." }
    // PCM16 is little-endian with two bytes per sample, so one second of audio, 32000 bytes, gives
    // 16000 samples.
    val buffer = java.nio.ByteBuffer.wrap(wav.pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    return ShortArray(buffer.remaining()).also { buffer.get(it) }
  }
}
