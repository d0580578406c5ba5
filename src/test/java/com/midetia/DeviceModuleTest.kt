/*
 * Tests the device bridge module, reached as react.device on a fresh ReactHarness: listening
 * sessions, wake detection, live audio, speech output and recognition, recording, contacts,
 * encrypted local storage and vault audio files. Most calls go through ok(), which asserts that
 * the promise resolved and returns its value, or refused(), which asserts a rejection and returns
 * its message. Tests that must idle loopers or run services before a result exists build an
 * Outcome by hand. setUp sets a 3-second microphone clip, and DeviceMedia's recorder writes that
 * whole clip on stop, which is why recordings measure 3000 ms. Many tests end with record() to
 * show that the previous audio job released the microphone.
 */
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class DeviceModuleTest {
  private lateinit var react: ReactHarness
  /**
   * A getter, so each use reads the module from the current harness.
   */
  private val device get() = react.device

  @Before fun setUp() {
    // Assigned before the harness exists, so every capture sees this clip: one second of tone,
    // then two of silence, 48000 samples in all.
    DeviceMedia.microphone = DeviceMedia.speech(1.0, 0.3, 2.0)
    react = ReactHarness()
  }

  @After fun tearDown() {
    react.close()
  }

  private fun ok(action: (com.facebook.react.bridge.Promise) -> Unit): Any? {
    val outcome = react.call(action)
    // Prints the cause of any rejection to the test log before the assertion below fails.
    outcome.throwable?.printStackTrace()
    // The error itself doubles as the assertion message.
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
    // The start is completed by the listening service, so the harness idles and runs the started
    // services before the promise is awaited.
    react.idle()
    react.runServices()
    outcome.await()
    assertNull(outcome.error)
  }

  private fun record(append: String = ""): ReadableMap {
    // An empty append starts a new recording; a recording URI appends to that recording.
    ok { device.startRecording(append, it) }
    return ok { device.stopRecording(it) } as ReadableMap
  }

  /**
   * Audio URIs are file URIs, so their path is the vault file itself.
   */
  private fun audioFile(uri: String) = File(android.net.Uri.parse(uri).path!!)

  @Test
  fun listeningSessionStartsAndStops() {
    startSession()
    assertTrue((ok { device.getListeningSessionStatus(it) } as ReadableMap).getBoolean("active"))
    assertEquals("enabled", (react.event("MentionListeningSessionChanged") as ReadableMap).getString("reason"))
    ok { device.stopListeningSession(it) }
    // The session flag is static and is read directly rather than through the bridge.
    assertFalse(MentionListeningSession.active)
    assertEquals("disabled", (react.event("MentionListeningSessionChanged") as ReadableMap).getString("reason"))
  }

  @Test
  fun listeningStartDeclinedInTheBackgroundStillEntersTheForeground() {
    val outcome = com.midetia.Outcome()
    device.startListeningSession(outcome.promise)
    react.idle()
    // Pausing after the request but before the service starts is what makes the service decline.
    react.screen.pause()
    val start = shadowOf(react.application).nextStartedService
    // Builds the service from the intent the module started and runs one start command by hand.
    val service = shadowOf(Robolectric.buildService(MentionListeningService::class.java, start).create().startCommand(0, 1).get())
    // Even when declining, the service posts its foreground notification before it leaves the
    // foreground and stops itself.
    assertEquals(MentionListeningService.NOTIFICATION_ID, service.lastForegroundNotificationId)
    assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
    outcome.await()
    assertEquals("Listening stopped before the session was ready.", outcome.message)
  }

  @Test
  fun audioFollowsMainActivity() {
    assertTrue((ok { device.getPlatformState(it) } as ReadableMap).getBoolean("foreground"))
    react.screen.pause()
    assertEquals("Open and unlock Menshin to continue.", refused { device.startRecording("", it) })
  }

  @Test
  fun permissionWindowHoldsAudioBack() {
    // The returned token must be passed back to close the permission window.
    val token = ok { device.beginPermissionRequest(it) } as String
    assertEquals("Finish the permission dialog before using audio.", refused { device.startRecording("", it) })
    ok { device.endPermissionRequest(token, it) }
    assertFalse((ok { device.getPlatformState(it) } as ReadableMap).getBoolean("permissionPending"))
  }

  @Test
  fun wakeListeningDetectsAndStops() {
    // A shorter clip, half a second of tone then a second of silence, used both for validation and
    // for detection.
    DeviceMedia.microphone = DeviceMedia.speech(0.5, 0.3, 1.0)
    ok { device.validateBundledWake(0.5, it) }
    startSession()
    ok { device.startBundledWake("wake-1", it) }
    // Detection is asynchronous, so waitFor polls until the event appears.
    waitFor { react.event("MentionBundledWakeDetected") != null }
    assertEquals("Hello Menshin", (react.event("MentionBundledWakeDetected") as ReadableMap).getString("keyword"))
    assertNotNull(react.event("MentionBundledWakeLevel"))
    // Detection stopped the listener, so the microphone is free again.
    ok { device.stopBundledWake("wake-1", it) }
    record()
  }

  @Test
  fun wakeListeningStopsOnRequest() {
    // An empty clip gives only silence, so nothing can be detected before the explicit stop.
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
    // Claiming switches the platform audio mode to in-communication; releasing below restores the
    // normal mode.
    ok { device.claimLiveAudio(true, 3.0, it) }
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    ok { device.setLiveCaptureTrack("track-1", it) }
    // While live audio holds the microphone, recording is refused.
    assertEquals("Finish the phone call before using Menshin audio.", refused { device.startRecording("", it) })
    ok { device.releaseLiveAudio(it) }
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun voicesListInstalledEnglishVoicesUsFirst() {
    ShadowTextToSpeech.addVoice(Voice("en-gb-x-1", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("en-us-x-2", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("fr-fr-x-3", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
    // The init listener is fired by hand with SUCCESS, so the module sees a ready engine before it
    // lists voices.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
    val voices = ok { device.listVoices(it) } as ReadableArray
    // Only English voices are listed, US before UK; the French voice is left out.
    assertEquals(listOf("en-us-x-2", "en-gb-x-1"), (0 until voices.size()).map { voices.getMap(it)!!.getString("id") })
    // The US voice was created as requiring a network connection, so it is not reported as local.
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
    // One second of main-looper time outlasts the 800 ms duration that DeviceMedia's media-info
    // provider gives every source.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    outcome.await()
    assertNull(outcome.error)
  }

  @Test
  fun englishRecognitionRunsOnTheBundledModel() {
    val result = ok { device.recognize("en-GB", 800.0, 5000.0, it) } as ReadableMap
    assertEquals("voice 1.0s", result.getString("text"))
    assertTrue(result.getBoolean("endpointed"))
    val provider = react.event("MentionSpeechProviderChanged") as ReadableMap
    // en-GB counts as English, so the bundled model answers and the provider event names it.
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
    // The requested language tag reaches Android's recognizer unchanged.
    assertEquals("de-DE", recognizer.lastRecognizerIntent.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))
    recognizer.triggerOnResults(Bundle().apply {
      putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Hallo Welt", "Hallo"))
    })
    outcome.await()
    // The first candidate becomes the text.
    assertEquals("Hallo Welt", (outcome.value as ReadableMap).getString("text"))
    assertEquals("android", (react.event("MentionSpeechProviderChanged") as ReadableMap).getString("provider"))
    // An error from Android's recognizer rejects, and releases the microphone.
    val failed = com.midetia.Outcome()
    device.recognize("de-DE", 800.0, 5000.0, failed.promise)
    react.idle()
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals("SPEECH", failed.await().code)
    record()
  }

  @Test
  fun carHostSessionPausesPhoneAudioWhileConnected() {
    val session = MenshinCarAppService().onCreateSession()
    // createUnsafe skips the main-thread checks, so the test can move the session's lifecycle
    // directly.
    val lifecycle = androidx.lifecycle.LifecycleRegistry.createUnsafe(session)
    session.setLifecycleRegistryInternal(lifecycle)
    // Reaching STARTED marks the car host connected and emits the activation event.
    lifecycle.currentState = androidx.lifecycle.Lifecycle.State.STARTED
    assertTrue((react.event("MenshinCarHostActivated") as ReadableMap).getBoolean("active"))
    assertTrue((ok { device.getPlatformState(it) } as ReadableMap).getBoolean("carConnected"))
    assertEquals("Use the car messaging controls. Phone audio is paused while the car test host is connected.",
      refused { device.startRecording("", it) })
    lifecycle.currentState = androidx.lifecycle.Lifecycle.State.DESTROYED
    assertFalse(MenshinCarHostState.connected)
  }

  @Test
  fun stopRecognitionCancelsIt() {
    val outcome = com.midetia.Outcome()
    device.recognize("fr-FR", 800.0, 5000.0, outcome.promise)
    react.idle()
    // Stopping rejects the pending recognition with CANCELLED and frees the microphone for the
    // record() below.
    ok { device.stopRecognition(it) }
    outcome.await()
    assertEquals("CANCELLED", outcome.code)
    record()
  }

  @Test
  fun recordingIsTranscribed() {
    val recording = record()
    // Transcribing the file gives the same text as live bundled recognition, since the file holds
    // the same clip.
    assertEquals("voice 1.0s", ok { device.transcribeRecording(recording.getString("uri")!!, "en", it) })
  }

  @Test
  fun recordingIsNewThenAppended() {
    val first = record()
    // 48000 samples at 16 kHz measure 3000 ms.
    assertEquals(3000.0, first.getDouble("durationMs"), 1.0)
    val appended = record(first.getString("uri")!!)
    // Appending a second 3000 ms recording to the first gives 6000 ms.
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
    // Playback ran from a staged copy in the work directory, which is removed once playback ends.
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

  @Test
  fun contactsListPhonesWithNicknamesAndAliases() {
    // Registers the provider below under the contacts authority, so the module's queries reach it.
    val provider = org.robolectric.Robolectric.setupContentProvider(Contacts::class.java, android.provider.ContactsContract.AUTHORITY)
    val contacts = ok { device.contacts(it) } as ReadableArray
    assertEquals(1, contacts.size())
    val ada = contacts.getMap(0)!!
    assertEquals("Ada Lovelace", ada.getString("name"))
    assertEquals("+15550100", ada.getString("phone"))
    assertEquals("Mobile", ada.getString("phoneLabel"))
    assertEquals("Addie", ada.getArray("nicknames")!!.getString(0))
    // Aliases come from the structured-name row: the full name with its middle part, and the
    // phonetic spelling.
    assertEquals(listOf("Ada King Lovelace", "AY-da"), (0 until 2).map { ada.getArray("aliases")!!.getString(it) })
    assertNotNull(provider)
  }

  /** The device's contacts: one person with a nickname, a structured name and a phone number. */
  class Contacts : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
      android.database.MatrixCursor(projection).apply {
        // Data queries get a nickname row and a structured-name row for contact 7; any other URI
        // gets the phone row.
        if (uri == android.provider.ContactsContract.Data.CONTENT_URI) {
          addRow(arrayOf("7", android.provider.ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "Addie", null, null, null, null, null, null))
          addRow(arrayOf("7", android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "Ada", "Lovelace", "King", "AY-da", null, null))
        } else {
          // One mobile number for contact 7 with no custom label, which the module reports as
          // Mobile.
          addRow(arrayOf("70", "Ada Lovelace", "+15550100", "7", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null))
        }
      }
    override fun getType(uri: android.net.Uri): String? = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
  }

  @Test
  fun draftsAreSavedEncrypted() {
    // Before anything is written, reading returns null.
    assertNull(ok { device.readLocal(it) })
    ok { device.writeLocal("{\"draft\":\"Hi Grace\"}", it) }
    assertEquals("{\"draft\":\"Hi Grace\"}", ok { device.readLocal(it) })
    // The drafts file on disk is encrypted, even though readLocal returned the plain JSON.
    val stored = File(react.application.filesDir, "mention-vault/drafts").readBytes()
    assertTrue(MentionEnvelope.isEncrypted(stored))
  }

  @Test
  fun credentialsRoundTrip() {
    ok { device.setCredential("backend-token", it) }
    ok { device.setWebsiteCredential("website-token", it) }
    ok { device.setWakeCredential("wake-token", it) }
    assertEquals("backend-token", ok { device.getCredential(it) })
    assertEquals("website-token", ok { device.getWebsiteCredential(it) })
    assertEquals("wake-token", ok { device.getWakeCredential(it) })
    // An empty credential is stored and read back as an empty string, not null.
    ok { device.setCredential("", it) }
    assertEquals("", ok { device.getCredential(it) })
  }

  @Test
  fun receivedAudioIsImportedReadAndRemoved() {
    val audio = Base64.encodeToString(ByteArray(500) { (it * 7).toByte() }, Base64.NO_WRAP)
    val uri = ok { device.importReceivedAudio("0123456789abcdef0123456789abcdef", audio, "audio/ogg", it) } as String
    // The imported file is named with a received- prefix and takes its .ogg extension from the
    // mime type.
    assertTrue(audioFile(uri).name.startsWith("received-") && uri.endsWith(".ogg"))
    assertEquals(audio, ok { device.readAudio(uri, it) })
    ok { device.removeAudio(uri, it) }
    assertFalse(audioFile(uri).exists())
    assertEquals("Received audio is invalid or too large.",
      refused { device.importReceivedAudio("0123456789abcdef0123456789abcdef", "QR==", "audio/ogg", it) })
  }

  @Test
  fun shareHandsAPlainCopyToTheChooser() {
    val uri = record().getString("uri")!!
    // Sharing starts a chooser whose stream URI uses the app's audio provider authority.
    assertEquals("handoff", ok { device.shareAudio(uri, it) })
    val chooser = shadowOf(react.activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
    assertEquals("com.midetia.audio", shared.authority)
    val staged = MentionVault(react.application).shareDir.listFiles()!!.single()
    // Wav.read can parse the staged file, and its sample bytes equal the clip's 96000, so the
    // share is a plain WAV copy.
    assertEquals(DeviceMedia.Wav.read(staged).pcm.size, DeviceMedia.pcm(DeviceMedia.microphone).size)
  }

  @Test
  fun recoveryProtectsLeftoversAndOffersUnreferencedRecordings() {
    val kept = record().getString("uri")!!
    val offered = record().getString("uri")!!
    // The draft refers to the first recording, which keeps that recording from being offered.
    ok { device.writeLocal("{\"drafts\":[{\"audio\":{\"uri\":\"$kept\"}}]}", it) }
    val vault = MentionVault(react.application)
    // A leftover work file with half a second of tone: 8000 samples, 16000 bytes, 500 ms.
    vault.newWorkFile().writeBytes(DeviceMedia.wav(DeviceMedia.pcm(DeviceMedia.speech(0.5, 0.3, 0.0)), 16_000, 1))
    val recovered = ok { device.recoverRecordings(it) } as ReadableArray
    val durations = (0 until recovered.size()).associate { recovered.getMap(it)!!.getString("uri") to recovered.getMap(it)!!.getDouble("durationMs") }
    // Only the unreferenced recording and the leftover are offered, and the work directory ends up
    // empty.
    assertEquals(2, durations.size)
    assertEquals(3000.0, durations[offered]!!, 1.0)
    assertTrue(durations.values.any { Math.abs(it - 500.0) < 1.0 })
    assertEquals(0, vault.workDir.listFiles()!!.size)
  }

  @Test
  fun screenOffInterruptsAndKeepsThePartialRecording() {
    startSession()
    ok { device.startRecording("", it) }
    // Screen-off interrupts the recording and ends the listening session, but the partial
    // recording is kept.
    react.application.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    react.idle()
    val interruption = react.event("MentionNativeInterruption") as ReadableMap
    assertEquals("device_locked", interruption.getString("reason"))
    assertTrue(audioFile(interruption.getMap("recording")!!.getString("uri")!!).isFile)
    assertFalse(MentionListeningSession.active)
  }

  @Test
  fun audioOwnershipRefusesASecondJob() {
    ok { device.startRecording("", it) }
    // While a recording holds the microphone, recognition and sharing are refused; cancelRecording
    // then releases it.
    assertEquals("Audio is busy with recording", refused { device.recognize("en", 800.0, 5000.0, it) })
    assertEquals("Stop recording or playback before sharing.", refused { device.shareAudio("file:///x.m4a", it) })
    ok { device.cancelRecording(it) }
  }

  @Test
  fun audioPathsOutsideTheVaultAreRefused() {
    val uri = record().getString("uri")!!
    val file = audioFile(uri)
    // Each variant differs from the valid URI in one way: a query string, a content URI, a host, a
    // parent-directory step, or a sibling name with another extension.
    for (bad in listOf(
      "$uri?x=1", "content://com.midetia.audio/shares/a.m4a", "file://host${file.path}",
      android.net.Uri.fromFile(File(file.parentFile, "../drafts.m4a")).toString(),
      android.net.Uri.fromFile(File(file.parentFile, file.nameWithoutExtension + ".wav")).toString(),
    )) {
      assertEquals(bad, "Invalid local audio path.", refused { device.readAudio(bad, it) })
    }
  }

  @Test
  fun recordingCapCountsTheDraftAlreadyHeld() {
    // A draft of ten minutes (recorded at 1 kHz to keep it small) leaves no room to append.
    val vault = MentionVault(react.application)
    val long = vault.newWorkFile()
    // 1200000 bytes of 1 kHz mono are 600000 frames, exactly 600 s.
    long.writeBytes(DeviceMedia.wav(ByteArray(1_200_000), 1_000, 1))
    // protectRecording returns the protected draft file, and the work copy is then deleted.
    val draft = vault.protectRecording(long)
    long.delete()
    assertEquals("This voice note has reached its ten-minute limit. Record a new message.",
      refused { device.startRecording(android.net.Uri.fromFile(draft).toString(), it) })
    ok { device.startRecording("", it) }
    // A fresh recording gets a limit of 599900 ms on the recorder.
    assertEquals(599_900, shadowOf(recorderOf(device)).maxDuration)
  }

  private fun recorderOf(module: MentionDeviceModule) =
    MentionDeviceModule::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(module) as android.media.MediaRecorder

  @Test
  fun tamperedAudioIsNeverReturned() {
    val uri = record().getString("uri")!!
    val file = audioFile(uri)
    val bytes = file.readBytes()
    // Flips the lowest bit of the middle byte, so the file no longer matches what was stored.
    bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
    file.writeBytes(bytes)
    assertNotNull(refused { device.readAudio(uri, it) })
    assertNotNull(refused { device.play(uri, it) })
    // Neither refused call leaves a staged copy in the work directory.
    assertTrue(MentionVault(react.application).workDir.listFiles()!!.isEmpty())
  }
}
