package com.midetia

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.Voice
import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class DeviceModuleTest {
  private lateinit var react: ReactHarness
  private val device get() = react.device

  @Before fun setUp() {
    DeviceMedia.microphone = DeviceMedia.speech(1.0, 0.3, 2.0)
    react = ReactHarness()
  }

  @After fun tearDown() {
    react.close()
  }

  private fun ok(action: (com.facebook.react.bridge.Promise) -> Unit): Any? {
    val outcome = react.call(action)
    outcome.throwable?.printStackTrace()
    assertNull(outcome.error, outcome.error)
    return outcome.value
  }

  private fun refused(action: (com.facebook.react.bridge.Promise) -> Unit): String? {
    val outcome = react.call(action)
    assertNotNull("expected a rejection", outcome.error)
    return outcome.message
  }

  private fun startSession() {
    val outcome = com.midetia.Outcome()
    device.startListeningSession(outcome.promise)
    react.idle()
    react.runServices()
    outcome.await()
    assertNull(outcome.error)
  }

  private fun record(append: String = ""): ReadableMap {
    ok { device.startRecording(append, it) }
    return ok { device.stopRecording(it) } as ReadableMap
  }

  private fun audioFile(uri: String) = File(android.net.Uri.parse(uri).path!!)

  @Test
  fun listeningSessionStartsAndStops() {
    startSession()
    assertTrue((ok { device.getListeningSessionStatus(it) } as ReadableMap).getBoolean("active"))
    assertEquals("enabled", (react.event("MentionListeningSessionChanged") as ReadableMap).getString("reason"))
    ok { device.stopListeningSession(it) }
    assertFalse(MentionListeningSession.active)
    assertEquals("disabled", (react.event("MentionListeningSessionChanged") as ReadableMap).getString("reason"))
  }

  @Test
  fun permissionWindowHoldsAudioBack() {
    val token = ok { device.beginPermissionRequest(it) } as String
    assertEquals("Finish the permission dialog before using audio.", refused { device.startRecording("", it) })
    ok { device.endPermissionRequest(token, it) }
    assertFalse((ok { device.getPlatformState(it) } as ReadableMap).getBoolean("permissionPending"))
  }

  @Test
  fun wakeListeningDetectsAndStops() {
    DeviceMedia.microphone = DeviceMedia.speech(0.5, 0.3, 1.0)
    ok { device.validateBundledWake(0.5, it) }
    startSession()
    ok { device.startBundledWake("wake-1", it) }
    react.waitFor { react.event("MentionBundledWakeDetected") != null }
    assertEquals("Hello Menshin", (react.event("MentionBundledWakeDetected") as ReadableMap).getString("keyword"))
    assertNotNull(react.event("MentionBundledWakeLevel"))
    // Detection stopped the listener, so the microphone is free again.
    ok { device.stopBundledWake("wake-1", it) }
    record()
  }

  @Test
  fun wakeListeningStopsOnRequest() {
    DeviceMedia.microphone = ShortArray(0)
    startSession()
    ok { device.startBundledWake("wake-2", it) }
    ok { device.stopBundledWake("wake-2", it) }
    record()
    assertNull(react.event("MentionBundledWakeDetected"))
  }

  @Test
  fun liveAudioClaimAndRelease() {
    val audio = react.application.getSystemService(AudioManager::class.java)!!
    ok { device.prepareLiveAudio(3.0, it) }
    ok { device.claimLiveAudio(true, 3.0, it) }
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    ok { device.setLiveCaptureTrack("track-1", it) }
    assertEquals("Finish the phone call before using Menshin audio.", refused { device.startRecording("", it) })
    ok { device.releaseLiveAudio(it) }
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun voicesListInstalledEnglishVoicesUsFirst() {
    ShadowTextToSpeech.addVoice(Voice("en-gb-x-1", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("en-us-x-2", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("fr-fr-x-3", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
    val voices = ok { device.listVoices(it) } as ReadableArray
    assertEquals(listOf("en-us-x-2", "en-gb-x-1"), (0 until voices.size()).map { voices.getMap(it)!!.getString("id") })
    assertFalse(voices.getMap(0)!!.getBoolean("local"))
  }

  @Test
  fun speakSelectsAUsVoiceAndFinishes() {
    ShadowTextToSpeech.addVoice(Voice("en-us-x-2", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    shadowOf(tts).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
    val outcome = com.midetia.Outcome()
    device.speak("Hello there", "en-US", "", 1.0, 5.0, outcome.promise)
    react.idle()
    outcome.await()
    assertNull(outcome.error)
    assertEquals("Hello there", shadowOf(tts).lastSpokenText)
    assertEquals("en-us-x-2", shadowOf(tts).currentVoice.name)
  }

  @Test
  fun onlineVoicePlaysToTheEnd() {
    val outcome = com.midetia.Outcome()
    device.playSpeechAudio(Base64.encodeToString(ByteArray(300) { it.toByte() }, Base64.NO_WRAP), outcome.promise)
    react.idle()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    outcome.await()
    assertNull(outcome.error)
  }

  @Test
  fun englishRecognitionRunsOnTheBundledModel() {
    val result = ok { device.recognize("en-US", 800.0, 5000.0, it) } as ReadableMap
    assertEquals("voice 1.0s", result.getString("text"))
    assertTrue(result.getBoolean("endpointed"))
    val provider = react.event("MentionSpeechProviderChanged") as ReadableMap
    assertEquals("bundled", provider.getString("provider"))
    assertTrue((react.event("MentionSpeechInput") as ReadableMap).getBoolean("ready"))
    // The claim was released, so another audio job may start.
    record()
  }

  @Test
  fun otherLanguagesUseAndroidsRecognizer() {
    val outcome = com.midetia.Outcome()
    device.recognize("de-DE", 800.0, 5000.0, outcome.promise)
    react.idle()
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    assertEquals("de-DE", recognizer.lastRecognizerIntent.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))
    recognizer.triggerOnResults(Bundle().apply {
      putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Hallo Welt", "Hallo"))
    })
    outcome.await()
    assertEquals("Hallo Welt", (outcome.value as ReadableMap).getString("text"))
    assertEquals("android", (react.event("MentionSpeechProviderChanged") as ReadableMap).getString("provider"))
  }

  @Test
  fun stopRecognitionCancelsIt() {
    val outcome = com.midetia.Outcome()
    device.recognize("fr-FR", 800.0, 5000.0, outcome.promise)
    react.idle()
    ok { device.stopRecognition(it) }
    outcome.await()
    assertEquals("CANCELLED", outcome.code)
    record()
  }

  @Test
  fun recordingIsTranscribed() {
    val recording = record()
    assertEquals("voice 1.0s", ok { device.transcribeRecording(recording.getString("uri")!!, "en", it) })
  }

  @Test
  fun recordingIsNewThenAppended() {
    val first = record()
    assertEquals(3000.0, first.getDouble("durationMs"), 1.0)
    val appended = record(first.getString("uri")!!)
    assertEquals(6000.0, appended.getDouble("durationMs"), 1.0)
    assertEquals("audio/mp4", appended.getString("mime"))
  }

  @Test
  fun playbackPlaysAStagedCopy() {
    val uri = record().getString("uri")!!
    val outcome = com.midetia.Outcome()
    device.play(uri, outcome.promise)
    react.idle()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    outcome.await()
    assertEquals(true, outcome.value)
    assertEquals(0, MentionVault(react.application).workDir.listFiles()!!.size)
  }

  @Test
  fun introChimePlays() {
    val outcome = com.midetia.Outcome()
    device.playIntroSound(outcome.promise)
    react.idle()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    outcome.await()
    assertEquals(true, outcome.value)
  }
}
