/*
 * Connects the JavaScript layer to Android audio capture, playback, speech, contacts, local files
 * and keystore-backed credentials, and exposes each operation as a promise-returning method. A
 * single owner label, taken by claim and cleared by release, makes sure at most one audio activity
 * holds the microphone or speaker at a time, and it manages audio focus around it. Almost all
 * audio work runs on the main looper through onMain, so the mutable fields below are only changed
 * on that thread, and any exception there rejects the caller's promise. Route changes, screen-off,
 * noisy-output broadcasts, capture silencing, focus loss and a 500 ms poll all call
 * MentionListeningSession.end with a reason. The onInterrupted hook registered in init routes
 * interruptions to interruptAudio, which tears down every activity and reports the outcome as a
 * device event.
 */
package com.midetia

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Base64
import android.view.WindowManager

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oney.WebRTCModule.WebRTCModule

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as a React Native native module and as a host lifecycle listener, so pause, resume
 * and destroy of the hosting activity can end or tidy audio work.
 */
class MentionDeviceModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * JavaScript finds the module under this name, so renaming it breaks every caller.
   */
  override fun getName() = "MentionDevice"

  /**
   * Handler on the main looper: every posted callback, timeout and platform listener in this class
   * runs here, which serialises access to the unsynchronised fields.
   */
  private val main = Handler(Looper.getMainLooper())
  private val audioManager =
    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * The gate lambda requires the app to be in the foreground and unlocked, the car host to be
   * disconnected and RECORD_AUDIO to be granted; bundledRecognition below is built with the same
   * four conditions.
   */
  private val bundledWake =
    MentionBundledWake(context) {
      MentionListeningSession.foreground &&
        MentionListeningSession.unlocked(context) &&
        !MenshinCarHostState.connected &&
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    }
  /**
   * Id of the wake session that currently owns the microphone; every posted wake callback compares
   * its own id with this value and drops itself when they differ, so events from a stopped session
   * never surface.
   */
  private var bundledWakeSession: String? = null
  /**
   * Promise of startBundledWake, kept open until the first wake callback arrives, the 8-second
   * timeout fires, or the session stops.
   */
  private var bundledWakeStart: Promise? = null
  private var bundledWakeTimeout: Runnable? = null
  /**
   * Set by prepareLiveAudio; claimLiveAudio refuses any peer id that does not match it, and
   * stopLiveNativePeer closes it.
   */
  private var livePeerId: Int? = null
  private var liveCaptureTrack: String? = null
  /**
   * Audio mode saved just before live voice switches to communication mode; releaseLiveOwnership
   * restores it.
   */
  private var livePreviousMode: Int? = null
  private val bundledRecognition =
    MentionBundledRecognition(context) {
      MentionListeningSession.foreground &&
        MentionListeningSession.unlocked(context) &&
        !MenshinCarHostState.connected &&
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    }
  /**
   * The lambdas passed here check visibility and that the microphone is not muted, take and drop
   * ownership through claim and release, and report provider changes; the trailing lambda emits
   * the input readiness and level as MentionSpeechInput.
   */
  private val speechRecognition = MentionSpeechRecognition(
    context,
    main,
    bundledRecognition,
    {
      requireVisible()
      check(!audioManager.isMicrophoneMute) {
        "The phone microphone is muted. Enable microphone access before speaking to Menshin."
      }
    },
    { claim(it) },
    { release(it) },
    { provider, onDevice, language ->
      emit("MentionSpeechProviderChanged", Arguments.createMap().apply {
        putString("provider", provider)
        putBoolean("onDevice", onDevice)
        putString("language", language)
      })
    }
  ) { ready, level ->
    emit("MentionSpeechInput", Arguments.createMap().apply {
      putBoolean("ready", ready)
      putDouble("level", level)
    })
  }
  /**
   * Engine is created asynchronously in initializeTts and shut down in invalidate; null means
   * construction failed or the module was closed.
   */
  private var tts: TextToSpeech? = null
  /**
   * listVoices promises that arrived before engine initialisation settled;
   * completeTtsInitialization answers them, or the 10-second timer rejects them.
   */
  private val pendingVoiceQueries = mutableListOf<Promise>()
  /**
   * ttsReady and ttsFailed are both false only while initialisation is pending; once the init
   * callback or the failure path runs, exactly one of them is true.
   */
  private var ttsReady = false
  private var ttsFailed = false
  /**
   * A speak start deferred until the engine settles; only one is kept, so a newer speak call
   * replaces an older deferred start.
   */
  private var pendingTts: (() -> Unit)? = null
  private var transcriptionPromise: Promise? = null
  private var transcriptionTimeout: Runnable? = null
  /**
   * Incremented on each transcription start and on each close, so result callbacks from an earlier
   * run see a different number and are ignored.
   */
  private var transcriptionSession = 0
  private var recorder: MediaRecorder? = null
  private var recordingFile: File? = null
  /**
   * Wall-clock start in milliseconds; finishRecording uses the elapsed time only when the file
   * reports no duration.
   */
  private var recordingStart = 0L
  /**
   * Focus request held by the current owner on API 26 and later; legacyFocusListener plays the
   * same role on older versions.
   */
  private var focus: AudioFocusRequest? = null
  private var legacyFocusListener: AudioManager.OnAudioFocusChangeListener? = null
  /**
   * Bumped on every claim, release and intro focus request; each focus listener captures the value
   * it was created with and only acts while it still matches, so a late loss from an earlier owner
   * cannot end a newer activity.
   */
  private var focusGeneration = 0
  /**
   * Written by invalidate before it posts teardown, and read inside tasks already queued on the
   * main handler and inside the TTS init callback, so it is volatile.
   */
  @Volatile
  private var invalidated = false
  private val vault = MentionVault(context)
  private val audioDir = vault.audioDir
  /**
   * True while recoverRecordings scans files on its worker thread; claim and
   * beginPermissionRequest refuse to start anything during that time.
   */
  private var recoveringRecordings = false
  private var player: MediaPlayer? = null
  private var playbackFile: File? = null
  private var playbackPromise: Promise? = null
  /**
   * The intro sound has its own player, promise and timeout because it takes focus without going
   * through claim.
   */
  private var introPlayer: MediaPlayer? = null
  private var introPromise: Promise? = null
  private var introTimeout: Runnable? = null
  private var speechPromise: Promise? = null
  /**
   * Player and temporary file for server-provided speech audio; both share speechPromise and the
   * "tts" owner label with the system speech engine.
   */
  private var onlineSpeechPlayer: MediaPlayer? = null
  private var onlineSpeechFile: File? = null
  private var onlineSpeechTimeout: Runnable? = null
  /**
   * Id of the utterance whose completion should settle speechPromise; clearing it turns any later
   * engine callback for that id into a no-op.
   */
  private var utteranceId: String? = null
  /**
   * Cached result of a finished recording, so a stopRecording that follows an interruption returns
   * the same map instead of failing.
   */
  private var completedRecording: Pair<File, Double>? = null
  /**
   * Message from the last failed finish; finishRecording reuses it when it is called again with no
   * recorder.
   */
  private var recordingFailure: String? = null
  /**
   * Staged copy of the recording being continued; finishRecording joins the new segment onto it
   * and then deletes it.
   */
  private var appendRecordingFile: File? = null
  /**
   * Snapshot of connected device ids; routeChanged compares whole sets, so a callback that reports
   * devices already in the snapshot ends nothing.
   */
  private var deviceIds = audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
    .map { it.id }
    .toSet()
  /**
   * Adding and removing devices are handled the same way, because routeChanged recomputes the full
   * set itself.
   */
  private val routes = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) =
      routeChanged()

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) =
      routeChanged()
  }
  /**
   * Label of the one activity that holds audio: "recording", "speech", "bundled-speech",
   * "bundled-wake", "tts", "live", "playback", "transcription" or "intro"; null means idle.
   */
  private var owner: String? = null
  /**
   * Runs when any app's capture configuration changes and checks whether the capture owned here
   * has been silenced by the system.
   */
  private val captureChanges = object : AudioManager.AudioRecordingCallback() {
    override fun onRecordingConfigChanged(
      configs: List<AudioRecordingConfiguration>
    ) {
      // The silenced flag on recording configurations exists only from API 29, so older devices
      // never end the session here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Each capturing owner is asked about its own stream; a recorder that throws while being
        // queried counts as not silenced, and owners that do not capture count as not silenced.
        val silenced = when (owner) {
          "recording" -> try {
            recorder?.activeRecordingConfiguration?.isClientSilenced == true
          } catch (_: Exception) {
            false
          }
          "bundled-speech" -> bundledRecognition.isSilenced()
          "bundled-wake" -> bundledWake.isSilenced()
          else -> false
        }
        if (silenced) {
          MentionListeningSession.end(context, "microphone_unavailable")
        }
      }
    }
  }
  /**
   * Called from the device callback on the main handler; the snapshot is updated even when nothing
   * is running, so the next change is compared against current hardware.
   */
  private fun routeChanged() {
    val next = audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
      .map { it.id }
      .toSet()
    if (next != deviceIds) {
      deviceIds = next
      // A changed device set ends the session only when audio is owned or a listening session is
      // active; for example, plugging in headphones while idle only updates deviceIds.
      if (owner != null || MentionListeningSession.active) {
        MentionListeningSession.end(context, "route_change")
      }
    }
  }
  /**
   * Screen-off revokes outstanding share grants before ending the session as device_locked; the
   * becoming-noisy broadcast, sent when output is about to move to the speaker, ends busy sessions
   * with route_change.
   */
  private val screenReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
      if (intent?.action == Intent.ACTION_SCREEN_OFF) {
        revokeShares()
        MentionListeningSession.end(context, "device_locked")
      } else if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
        if (owner != null || MentionListeningSession.active) {
          MentionListeningSession.end(context, "route_change")
        }
      }
    }
  }
  /**
   * Polls every 500 ms, because a lock or a call-mode change does not always arrive as a callback
   * here; checks run only while audio is owned or a session is active.
   */
  private val safetyCheck = object : Runnable {
    override fun run() {
      if (owner != null || MentionListeningSession.active) {
        // The intro chime is stopped as soon as the ringer leaves normal mode, even when nothing
        // else needs ending.
        if (
          owner == "intro" &&
          audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL
        ) stopIntroPlayer()
        when {
          !MentionListeningSession.unlocked(context) -> {
            revokeShares()
            MentionListeningSession.end(context, "device_locked")
          }
          // Any non-normal audio mode counts as a phone call, except communication mode while live
          // voice owns audio, since claimLiveAudio sets that mode itself.
          audioManager.mode != AudioManager.MODE_NORMAL &&
            !(owner == "live" && audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) ->
            MentionListeningSession.end(context, "phone_call")
        }
      }
      // Reposts unconditionally, so polling continues while idle; invalidate removes it.
      main.postDelayed(this, 500)
    }
  }

  /**
   * Wires the module into the platform: the engine starts on the next main-loop turn, then session
   * hooks, device and recording callbacks, the broadcast receiver and the poll are registered, all
   * delivering on the main handler.
   */
  init {
    main.post { initializeTts() }
    context.addLifecycleEventListener(this)
    // Interruptions reported through MentionListeningSession are handled by interruptAudio, which
    // stops every activity owned here.
    MentionListeningSession.onInterrupted = { reason ->
      interruptAudio(reason)
    }
    MentionListeningSession.onStopWakeMicrophone = { stopBundledWakeOwned() }
    // The car-host activation hook emits an event with a millisecond timestamp as a double,
    // because the bridge map has no long type.
    MenshinCarHostState.onActivated = {
      emit("MenshinCarHostActivated", Arguments.createMap().apply {
        putBoolean("active", true)
        putDouble("at", System.currentTimeMillis().toDouble())
      })
    }
    MentionListeningSession.onChanged = { active, reason ->
      emit("MentionListeningSessionChanged", Arguments.createMap().apply {
        putBoolean("active", active)
        putString("reason", reason)
        putDouble("at", System.currentTimeMillis().toDouble())
      })
    }
    audioManager.registerAudioDeviceCallback(routes, main)
    audioManager.registerAudioRecordingCallback(captureChanges, main)
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }
    // From API 33 a dynamically registered receiver must state whether it is exported; not
    // exported still receives these system broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(
        screenReceiver,
        filter,
        Context.RECEIVER_NOT_EXPORTED
      )
    } else {
      context.registerReceiver(screenReceiver, filter)
    }
    main.post(safetyCheck)
  }

  /**
   * Creates the speech engine; the init status arrives through a callback that is posted to main
   * before state changes, and it is ignored when the module has been invalidated or the engine was
   * discarded.
   */
  private fun initializeTts() {
    if (invalidated) return
    try {
      val created = TextToSpeech(context) { status ->
        main.post {
          if (invalidated || tts == null) return@post
          ttsReady = status == TextToSpeech.SUCCESS
          ttsFailed = !ttsReady
          completeTtsInitialization()
        }
      }
      tts = created
      // Utterance callbacks are posted to main and only settle speechPromise when their id equals
      // utteranceId, so completions arriving after stop or timeout change nothing.
      created.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(id: String?) = Unit
        override fun onDone(id: String?) {
          main.post {
            if (id != null && id == utteranceId) {
              utteranceId = null
              val promise = speechPromise
              speechPromise = null
              release("tts")
              promise?.resolve(null)
            }
          }
        }

        @Deprecated("Platform callback")
        override fun onError(id: String?) {
          main.post {
            if (id != null && id == utteranceId) {
              utteranceId = null
              val promise = speechPromise
              speechPromise = null
              release("tts")
              promise?.reject(
                "TTS",
                "Speech playback failed. Install an English voice in system settings."
              )
            }
          }
        }
      })
    } catch (_: Exception) {
      // Construction or listener setup threw: whatever engine was assigned is shut down, the
      // engine is marked failed, and waiting work is completed so it fails promptly instead of
      // waiting for a timeout.
      val broken = tts
      tts = null
      ttsReady = false
      ttsFailed = true
      try {
        broken?.shutdown()
      } catch (_: Exception) {
      }
      if (!invalidated) completeTtsInitialization()
    }
  }

  /**
   * Runs the deferred speak first and then answers queued voice queries; both read ttsReady, so by
   * this point it must already hold the final status.
   */
  private fun completeTtsInitialization() {
    val pending = pendingTts
    pendingTts = null
    pending?.invoke()
    // Copied and cleared before iterating, so a query that arrives while resolving goes straight
    // to resolveVoices instead of being added to the list.
    val waiting = pendingVoiceQueries.toList()
    pendingVoiceQueries.clear()
    for (promise in waiting) resolveVoices(promise)
  }
  /**
   * Maps an owner label to playback attributes: speech output and playback use media usage, live
   * voice uses voice communication, and the remaining capture labels use the assistant usage,
   * which needs API 26, with an accessibility fallback before that.
   */
  private fun audioAttributes(next: String): AudioAttributes = AudioAttributes.Builder()
    .setUsage(
      when (next) {
        "tts" -> AudioAttributes.USAGE_MEDIA
        "live" -> AudioAttributes.USAGE_VOICE_COMMUNICATION
        "playback" -> AudioAttributes.USAGE_MEDIA
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          AudioAttributes.USAGE_ASSISTANT
        } else {
          AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
        }
      }
    ).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

  /**
   * Keeps the screen on only while the app is in the foreground; it does nothing when there is no
   * current activity and has no promise, so JavaScript gets no confirmation.
   */
  @ReactMethod
  fun setHandsFreeAwake(enabled: Boolean) {
    main.post {
      val window = context.currentActivity?.window ?: return@post
      if (enabled && MentionListeningSession.foreground) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }

  /**
   * Runs the action on the main handler and turns any exception into a DEVICE rejection; the
   * action must settle the promise itself on success, and once the module is invalidated every
   * queued action is rejected.
   */
  private fun onMain(promise: Promise, action: () -> Unit) {
    main.post {
      try {
        if (invalidated) throw IllegalStateException("Menshin audio was closed. Reopen the app.")
        action()
      } catch (error: Exception) {
        promise.reject("DEVICE", error.message, error)
      }
    }
  }

  /**
   * Runs on a new thread and resolves with the action's return value; unlike onMain it does not
   * check invalidated.
   */
  private fun background(promise: Promise, action: () -> Any?) {
    Thread {
      try {
        promise.resolve(action())
      } catch (error: Exception) {
        promise.reject("DEVICE", error.message, error)
      }
    }.start()
  }

  /**
   * Takes exclusive audio ownership for next or throws, leaving owner unchanged; on success the
   * activity holds transient focus, except for "speech" and "transcription", which take no focus.
   */
  private fun claim(next: String) {
    requireVisible()
    // Mute is checked only for labels that capture from the microphone; output-only labels may run
    // while the mic is muted.
    if (
      next in setOf("recording", "speech", "bundled-speech", "bundled-wake") &&
      audioManager.isMicrophoneMute
    ) {
      throw IllegalStateException(
        "Android microphone access is muted. Turn on Microphone access in Quick Settings and allow Menshin microphone permission."
      )
    }
    // Any claim other than wake stops a running wake session first, and this happens before the
    // remaining checks, so the wake session is stopped even when a later check throws.
    if (next != "bundled-wake") stopBundledWakeOwned()
    check(!MentionListeningSession.permissionPending) {
      "Finish the permission dialog before using audio."
    }
    if (audioManager.mode != AudioManager.MODE_NORMAL) {
      throw IllegalStateException("Finish the phone call before using Menshin audio.")
    }
    owner?.let { throw IllegalStateException("Audio is busy with $it") }
    check(!recoveringRecordings) {
      "Wait for local recording recovery to finish."
    }
    // Focus held by the listening session is suspended before this request; release resumes it.
    MentionListeningSession.suspendFocus()
    if (next != "speech" && next != "transcription") {
      // This listener only acts while focusGeneration still equals this value, so if release or a
      // later claim has bumped the counter, a late loss is ignored.
      val generation = ++focusGeneration
      val listener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
          change == AudioManager.AUDIOFOCUS_LOSS
        ) {
          main.post {
            if (generation == focusGeneration) {
              MentionListeningSession.end(context, "audio_focus")
            }
          }
        }
      }
      val attributes = audioAttributes(next)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attributes)
          .setOnAudioFocusChangeListener(listener, main)
          .build()
        val granted = audioManager.requestAudioFocus(request)
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          throw IllegalStateException(
            "Another app owns audio. Try again after the call or media finishes."
          )
        }
        // Stored only after the grant, so release abandons exactly the request that was granted.
        focus = request
      } else {
        val granted = audioManager.requestAudioFocus(
          listener,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          throw IllegalStateException(
            "Another app owns audio. Try again after the call or media finishes."
          )
        }
        legacyFocusListener = listener
      }
    }
    // Assigned last, so any exception above leaves the module idle.
    owner = next
  }

  /**
   * Clears ownership only when expected is the current owner, which lets cleanup paths call
   * release for their own label without disturbing another activity.
   */
  private fun release(expected: String) {
    if (owner != expected) return
    // Invalidates the focus listener of the ending owner before focus is abandoned.
    focusGeneration += 1
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focus?.let { audioManager.abandonAudioFocusRequest(it) }
    } else {
      legacyFocusListener?.let { audioManager.abandonAudioFocus(it) }
    }
    focus = null
    legacyFocusListener = null
    owner = null
    MentionListeningSession.resumeFocus()
  }

  /**
   * Shared precondition for audio and file access: the app must be visible and unlocked, and the
   * car host must be disconnected.
   */
  private fun requireVisible() {
    if (!MentionListeningSession.foreground || !MentionListeningSession.unlocked(context)) {
      throw IllegalStateException("Open and unlock Menshin to continue.")
    }
    if (MenshinCarHostState.connected) {
      throw IllegalStateException(
        "Use the car messaging controls. Phone audio is paused while the car test host is connected."
      )
    }
  }

  /**
   * Events are dropped silently when no React instance is active, so callers cannot rely on
   * delivery during reloads.
   */
  private fun emit(name: String, payload: WritableMap) {
    if (context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, payload)
    }
  }

  @ReactMethod
  fun startListeningSession(promise: Promise) = onMain(promise) {
    MentionListeningSession.begin(context) { error ->
      if (error == null) promise.resolve(null)
      else promise.reject("LISTENING_SESSION", error)
    }
  }

  @ReactMethod
  fun stopListeningSession(promise: Promise) = onMain(promise) {
    MentionListeningSession.end(context, "disabled", false)
    promise.resolve(null)
  }

  @ReactMethod
  fun getPlatformState(promise: Promise) = onMain(promise) {
    promise.resolve(platformState())
  }

  @ReactMethod
  fun getListeningSessionStatus(promise: Promise) = onMain(promise) {
    val result = platformState()
    result.putBoolean("active", MentionListeningSession.active)
    promise.resolve(result)
  }

  @ReactMethod
  fun beginPermissionRequest(promise: Promise) = onMain(promise) {
    // The permission dialog is refused while any audio work, recorder or recovery is running.
    check(owner == null && recorder == null && !recoveringRecordings) {
      "Finish the current audio action before requesting permission."
    }
    // Whatever beginPermissionRequest returns is sent back to JavaScript; endPermissionRequest
    // later takes a token string.
    promise.resolve(MentionListeningSession.beginPermissionRequest(context))
  }

  @ReactMethod
  fun endPermissionRequest(token: String, promise: Promise) = onMain(promise) {
    MentionListeningSession.endPermissionRequest(token)
    promise.resolve(null)
  }

  @ReactMethod
  fun validateBundledWake(sensitivity: Double, promise: Promise) = onMain(promise) {
    // Rejects non-finite values and values outside zero to one; for example 0.5 passes, while 1.2
    // and NaN fail.
    check(sensitivity.isFinite() && sensitivity in 0.0..1.0) {
      "Wake sensitivity must be between zero and one."
    }
    check(bundledWakeSession == null) {
      "Disable wake listening before changing its sensitivity."
    }
    bundledWake.validate(
      sensitivity.toFloat(),
      {
        // Validation results arrive through callbacks and are posted to main; a success that
        // arrives after invalidate is reported as CANCELLED.
        main.post {
          if (invalidated) promise.reject("CANCELLED", "Menshin audio was closed.")
          else promise.resolve(null)
        }
      },
      { error ->
        main.post {
          promise.reject(
            "BUNDLED_WAKE_UNAVAILABLE",
            "Bundled Hello Menshin detection is unavailable. Install the complete app or use manual activation. ${error.message ?: ""}",
            error
          )
        }
      }
    )
  }

  /**
   * Starts hands-free wake detection for a session id from JavaScript; the promise resolves on the
   * first callback from the detector or rejects after 8 seconds without it, and detections arrive
   * later as events.
   */
  @ReactMethod
  fun startBundledWake(sessionId: String, promise: Promise) = onMain(promise) {
    requireVisible()
    // Ids must be non-blank and at most 128 characters.
    check(sessionId.isNotBlank() && sessionId.length <= 128) {
      "Invalid wake session."
    }
    check(MentionListeningSession.active) {
      "Enable the visible Menshin listening session before wake detection."
    }
    check(
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) { "Microphone permission is required." }
    claim("bundled-wake")
    bundledWakeSession = sessionId
    bundledWakeStart = promise
    try {
      // Every callback below is posted to main and first compares its session id with
      // bundledWakeSession, so callbacks from a stopped or replaced session do nothing.
      bundledWake.start(
        sessionId,
        {
          // First callback: cancels the startup timeout and resolves the start promise once.
          main.post {
            if (bundledWakeSession != sessionId || invalidated) return@post
            bundledWakeTimeout?.let { main.removeCallbacks(it) }
            bundledWakeTimeout = null
            val start = bundledWakeStart
            bundledWakeStart = null
            start?.resolve(null)
          }
        },
        {
          // On detection the session is stopped, releasing focus and the microphone, before the
          // event is emitted; JavaScript must call startBundledWake again to keep listening.
          main.post {
            if (bundledWakeSession != sessionId || invalidated) return@post
            stopBundledWakeOwned(sessionId)
            emit(
              "MentionBundledWakeDetected",
              Arguments.createMap().apply {
                putString("sessionId", sessionId)
                putString("keyword", "Hello Menshin")
              }
            )
          }
        },
        { error ->
          main.post {
            if (bundledWakeSession != sessionId || invalidated) return@post
            val start = bundledWakeStart
            bundledWakeStart = null
            val message = error.message ?: "Wake microphone is unavailable. Use manual activation."
            stopBundledWakeOwned(sessionId)
            if (start != null) {
              start.reject("BUNDLED_WAKE_UNAVAILABLE", message, error)
            } else {
              emit(
                "MentionBundledWakeError",
                Arguments.createMap().apply {
                  putString("sessionId", sessionId)
                  putString("error", message)
                  putString("code", "WAKE_RUNTIME")
                }
              )
            }
            MentionListeningSession.end(context, "microphone_unavailable")
          }
        },
        { level ->
          main.post {
            if (bundledWakeSession == sessionId && !invalidated) {
              emit(
                "MentionBundledWakeLevel",
                Arguments.createMap().apply {
                  putString("sessionId", sessionId)
                  putDouble("level", level.toDouble())
                }
              )
            }
          }
        }
      )
      // Startup watchdog: acts only while the start promise is still pending, so once the first
      // callback has resolved it, the timer does nothing.
      bundledWakeTimeout = Runnable {
        if (bundledWakeSession != sessionId) return@Runnable
        val start = bundledWakeStart
        if (start != null) {
          bundledWakeStart = null
          stopBundledWakeOwned(sessionId)
          start.reject(
            "WAKE_INPUT_UNAVAILABLE",
            "The microphone did not supply audio. Check Android microphone access and enable listening again."
          )
          MentionListeningSession.end(context, "microphone_unavailable")
        }
      }
      // The start callbacks are posted to this same handler, so they always run after this timer
      // is stored and can cancel it.
      main.postDelayed(bundledWakeTimeout!!, 8_000)
    } catch (error: Exception) {
      // The promise is cleared before stopping, so stopBundledWakeOwned does not reject it as
      // CANCELLED; onMain then rejects it with the original error.
      bundledWakeStart = null
      stopBundledWakeOwned(sessionId)
      throw error
    }
  }

  @ReactMethod
  fun stopBundledWake(sessionId: String, promise: Promise) = onMain(promise) {
    // An empty id stops nothing; a non-empty id that names another session is ignored by
    // stopBundledWakeOwned.
    if (sessionId.isNotEmpty()) stopBundledWakeOwned(sessionId)
    promise.resolve(null)
  }

  /**
   * With no id it stops whatever wake session is running; with an id it stops only that session.
   */
  private fun stopBundledWakeOwned(sessionId: String? = null) {
    val active = bundledWakeSession ?: return
    if (sessionId != null && sessionId != active) return
    bundledWakeTimeout?.let { main.removeCallbacks(it) }
    bundledWakeTimeout = null
    // The session is cleared before bundledWake.stop, so any callback already queued sees a
    // mismatch and returns.
    bundledWakeSession = null
    val start = bundledWakeStart
    bundledWakeStart = null
    bundledWake.stop(active)
    release("bundled-wake")
    // The pending start is rejected last, after ownership is released, so the caller can claim
    // again at once.
    start?.reject("CANCELLED", "Wake listening was cancelled.")
  }

  @ReactMethod
  fun prepareLiveAudio(peerId: Double, promise: Promise) = onMain(promise) {
    requireVisible()
    // Peer ids come from JavaScript as doubles and must be non-negative whole numbers; for example
    // 3.0 passes and 3.5 fails.
    check(peerId.isFinite() && peerId >= 0 && peerId == peerId.toInt().toDouble()) {
      "Invalid live connection."
    }
    check(owner == null) {
      "Finish the current audio action before connecting live voice."
    }
    livePeerId = peerId.toInt()
    liveCaptureTrack = null
    promise.resolve(null)
  }

  /**
   * Takes "live" ownership for the prepared peer and switches to communication mode; repeated
   * calls while already owning live audio only re-check the mode.
   */
  @ReactMethod
  fun claimLiveAudio(
    transmitting: Boolean,
    peerId: Double,
    promise: Promise,
  ) = onMain(promise) {
    requireVisible()
    check(livePeerId == peerId.toInt()) {
      "Reconnect the live peer before using audio."
    }
    check(
      !transmitting ||
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) { "Microphone permission is required to talk." }
    if (owner != "live") {
      // Read before claim; because claim rejects any mode other than normal, the saved value is
      // normal whenever the claim succeeds.
      val previous = audioManager.mode
      claim("live")
      try {
        livePreviousMode = previous
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
      } catch (error: Exception) {
        livePreviousMode = null
        release("live")
        throw error
      }
    }
    check(
      audioManager.mode == AudioManager.MODE_IN_COMMUNICATION ||
        audioManager.mode == AudioManager.MODE_NORMAL
    ) { "Finish the phone call before using live voice." }
    promise.resolve(null)
  }

  @ReactMethod
  fun setLiveCaptureTrack(trackId: String, promise: Promise) = onMain(promise) {
    requireVisible()
    // The track id is kept so stopLiveNativePeer can release it when audio is interrupted.
    check(owner == "live" && trackId.isNotBlank()) {
      "The live audio turn ended before microphone setup."
    }
    liveCaptureTrack = trackId
    promise.resolve(null)
  }

  @ReactMethod
  fun releaseLiveAudio(promise: Promise) = onMain(promise) {
    releaseLiveOwnership()
    promise.resolve(null)
  }

  /**
   * The previous mode is restored only while the device is still in communication mode, so a call
   * mode set by something else is left in place.
   */
  private fun releaseLiveOwnership() {
    if (owner != "live") return
    livePreviousMode?.let {
      if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) audioManager.mode = it
    }
    livePreviousMode = null
    release("live")
  }

  /**
   * Both ids are cleared first, then the capture track is released and the peer closed through the
   * WebRTC module; failures are ignored, so ownership is always released afterwards.
   */
  private fun stopLiveNativePeer() {
    val peer = livePeerId
    val capture = liveCaptureTrack
    livePeerId = null
    liveCaptureTrack = null
    if (peer != null || capture != null) {
      try {
        context.getNativeModule(WebRTCModule::class.java)?.let {
          if (capture != null) it.mediaStreamTrackRelease(capture)
          if (peer != null) it.peerConnectionClose(peer)
        }
      } catch (_: Exception) {
      }
    }
    releaseLiveOwnership()
  }

  private fun platformState() = Arguments.createMap().apply {
    putBoolean("foreground", MentionListeningSession.foreground)
    putBoolean("unlocked", MentionListeningSession.unlocked(context))
    putBoolean("permissionPending", MentionListeningSession.permissionPending)
    putBoolean("carConnected", MenshinCarHostState.connected)
  }

  /**
   * Merges the engine's voice list with its default and current voices, drops duplicate names
   * keeping the first copy, keeps English voices not flagged "notInstalled", and sorts US voices
   * first and then by name; for example en-GB "a" and en-US "z" sort as "z", "a".
   */
  private fun availableVoices(): List<Voice> =
    ((tts?.voices?.toList().orEmpty()) + listOfNotNull(tts?.defaultVoice, tts?.voice))
      .distinctBy { it.name }
      .filter { voice ->
        voice.locale.language == "en" &&
          voice.features.orEmpty().none { it == "notInstalled" }
      }
      .sortedWith(
        compareBy<Voice> { it.locale.country != "US" }
          .thenBy { it.name }
      )

  /**
   * Preference order: the default voice if it is a US voice, any US voice, the default voice in
   * another English locale, then the first English voice; null when no English voice is installed.
   */
  private fun defaultUSVoice(): Voice? {
    val installed = availableVoices()
    val defaultName = tts?.defaultVoice?.name
    return installed.firstOrNull { it.locale.country == "US" && it.name == defaultName }
      ?: installed.firstOrNull { it.locale.country == "US" }
      ?: installed.firstOrNull { it.name == defaultName }
      ?: installed.firstOrNull()
  }

  /**
   * Answers a voice query from the current engine state; it rejects while the engine is not ready,
   * which also covers a failed initialisation.
   */
  private fun resolveVoices(promise: Promise) {
    try {
      if (!ttsReady) {
        throw IllegalStateException("Text-to-speech is unavailable. Install or enable a system speech engine.")
      }
      val voices = Arguments.createArray()
      availableVoices().forEach { voice ->
        voices.pushMap(Arguments.createMap().apply {
          putString("id", voice.name)
          putString("name", voice.name)
          putString("language", voice.locale.toLanguageTag())
          // Gender is always reported as unknown; local is the inverse of the network requirement.
          putString("gender", "unknown")
          putBoolean("local", !voice.isNetworkConnectionRequired)
          putBoolean("default", voice.name == tts?.defaultVoice?.name)
        })
      }
      promise.resolve(voices)
    } catch (error: Exception) {
      promise.reject("TTS_VOICES", error.message, error)
    }
  }

  @ReactMethod
  fun listVoices(promise: Promise) = onMain(promise) {
    // Once initialisation has settled either way the answer is immediate; otherwise the promise
    // waits in the queue.
    if (ttsReady || ttsFailed) resolveVoices(promise)
    else {
      pendingVoiceQueries += promise
      main.postDelayed(
        {
          // remove returns false when completeTtsInitialization has already answered the promise,
          // so the timer never settles it twice.
          if (pendingVoiceQueries.remove(promise)) {
            promise.reject(
              "TTS_VOICES",
              "The speech engine did not initialise. Check system text-to-speech settings."
            )
          }
        },
        10_000
      )
    }
  }

  /**
   * Speaks text with the system engine; the promise resolves when the utterance finishes, or
   * rejects on error or timeout.
   */
  @ReactMethod
  fun speak(
    text: String,
    language: String,
    voiceId: String,
    pitch: Double,
    rate: Double,
    promise: Promise,
  ) = onMain(promise) {
    // Ownership is taken before waiting for the engine, so a busy device fails at once instead of
    // after initialisation.
    claim("tts")
    speechPromise = promise
    val id = UUID.randomUUID().toString()
    utteranceId = id
    val start = {
      if (id == utteranceId && speechPromise != null) try {
        check(!ttsFailed) {
          "Text-to-speech is unavailable on this device."
        }
        val engine = tts ?: throw IllegalStateException(
          "Text-to-speech is unavailable on this device."
        )
        // An empty voice id selects the default US voice; a named voice must be among the
        // installed English voices.
        val targetVoice = if (voiceId.isEmpty()) {
          defaultUSVoice()
        } else {
          availableVoices().firstOrNull { it.name == voiceId }
        }
        if (targetVoice == null) {
          throw IllegalStateException(
            "No installed English speech voice is available. Enable an English voice in device speech settings."
          )
        }
        check(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
          "Media volume is muted. Turn it up to hear Menshin."
        }
        // The selection is confirmed by reading the engine's voice back, because a success code
        // alone does not guarantee the named voice is active.
        check(
          engine.setVoice(targetVoice) == TextToSpeech.SUCCESS &&
            engine.voice?.name == targetVoice.name
        ) {
          "The speech engine could not select its installed English voice."
        }
        // Non-finite values become 1.0, and all values are clamped to 0.7 to 1.3; for example
        // pitch 2.0 becomes 1.3 and rate NaN becomes 1.0.
        val safePitch = if (pitch.isFinite()) pitch else 1.0
        val safeRate = if (rate.isFinite()) rate else 1.0
        check(
          engine.setPitch(safePitch.coerceIn(0.7, 1.3).toFloat()) ==
            TextToSpeech.SUCCESS &&
            engine.setSpeechRate(safeRate.coerceIn(0.7, 1.3).toFloat()) ==
            TextToSpeech.SUCCESS
        ) { "The speech engine could not apply the requested tone or speed." }
        check(engine.setAudioAttributes(audioAttributes("tts")) == TextToSpeech.SUCCESS) {
          "The speech engine could not configure voice playback."
        }
        // QUEUE_FLUSH drops anything the engine still had queued, so only this utterance can
        // produce the matching completion.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) {
          throw IllegalStateException("Could not speak. Check your installed system voices.")
        }
      } catch (error: Exception) {
        val pending = speechPromise
        speechPromise = null
        utteranceId = null
        release("tts")
        pending?.reject("TTS", error.message, error)
      }
    }
    // While initialisation is pending the start is stored for completeTtsInitialization; otherwise
    // it runs now.
    if (!ttsReady && !ttsFailed) pendingTts = start else start()
    // Timeout counts from this call, including any wait for the engine, and fires only if this
    // utterance is still current.
    main.postDelayed({
      if (id == utteranceId) speechPromise?.let {
        speechPromise = null
        utteranceId = null
        pendingTts = null
        try {
          tts?.stop()
        } catch (_: Exception) {
        }
        release("tts")
        it.reject(
          "TTS_TIMEOUT",
          "Speech playback did not finish. Check device speech settings and try again."
        )
      }
    }, (text.length.toLong() * 200).coerceIn(15_000, 180_000))
  }

  @ReactMethod
  fun stopSpeech(promise: Promise) = onMain(promise) {
    stopTts()
    promise.resolve(null)
  }

  /**
   * Stops both the system engine and server-provided speech, and resolves rather than rejects the
   * pending speech promise, so a deliberate stop is not reported as an error.
   */
  private fun stopTts() {
    pendingTts = null
    utteranceId = null
    val promise = speechPromise
    speechPromise = null
    try {
      tts?.stop()
    } catch (_: Exception) {
    }
    clearOnlineSpeech()
    release("tts")
    promise?.resolve(null)
  }

  /**
   * Tears down server-provided speech without touching the promise or ownership; callers settle
   * those. Stop and release errors are ignored, so the temporary file is always deleted.
   */
  private fun clearOnlineSpeech() {
    onlineSpeechTimeout?.let(main::removeCallbacks)
    onlineSpeechTimeout = null
    val player = onlineSpeechPlayer
    onlineSpeechPlayer = null
    try {
      player?.stop()
    } catch (_: Exception) {
    }
    try {
      player?.release()
    } catch (_: Exception) {
    }
    onlineSpeechFile?.delete()
    onlineSpeechFile = null
  }

  /**
   * Ignores callbacks from a player that has already been cleared or replaced, which prevents a
   * late completion from settling a newer request.
   */
  private fun finishOnlineSpeech(player: MediaPlayer, error: String? = null) {
    if (onlineSpeechPlayer !== player) return
    val promise = speechPromise
    speechPromise = null
    clearOnlineSpeech()
    release("tts")
    if (error == null) promise?.resolve(null)
    else promise?.reject("ONLINE_VOICE", error)
  }

  @ReactMethod
  fun playSpeechAudio(encoded: String, promise: Promise) = onMain(promise) {
    // The encoded length is bounded before decoding to limit work, and the decoded size is bounded
    // again afterwards.
    check(encoded.length in 100..2_000_000) {
      "Online voice audio is invalid."
    }
    check(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
      "Media volume is muted. Turn it up to hear Menshin."
    }
    val bytes = Base64.decode(encoded, Base64.DEFAULT)
    check(bytes.size in 100..1_500_000) { "Online voice audio is invalid." }
    // Ownership is claimed only after input checks, so invalid audio never interrupts a wake
    // session.
    claim("tts")
    speechPromise = promise
    try {
      // Written to the cache directory under a random name, because the player reads from a file
      // path.
      val file = File(context.cacheDir, "menshin-voice-${UUID.randomUUID()}.mp3")
      onlineSpeechFile = file
      file.writeBytes(bytes)
      val player = MediaPlayer()
      onlineSpeechPlayer = player
      player.setAudioAttributes(audioAttributes("tts"))
      player.setDataSource(file.absolutePath)
      player.setOnCompletionListener { finishOnlineSpeech(player) }
      player.setOnErrorListener { _, _, _ ->
        finishOnlineSpeech(
          player,
          "Menshin's AI voice could not play. Check media volume and audio output."
        )
        true
      }
      // Playback starts only if this player is still current and the app is still visible when
      // preparation finishes.
      player.setOnPreparedListener {
        if (onlineSpeechPlayer === player) try {
          requireVisible()
          player.start()
        } catch (_: Exception) {
          finishOnlineSpeech(
            player,
            "Voice playback was interrupted. Keep Menshin open and unlocked."
          )
        }
      }
      // The 180-second limit covers preparation and playback together.
      onlineSpeechTimeout = Runnable {
        finishOnlineSpeech(player, "Online voice playback timed out.")
      }
      main.postDelayed(onlineSpeechTimeout!!, 180_000)
      // Preparation is asynchronous, so the promise settles later from the completion, error,
      // prepared or timeout paths.
      player.prepareAsync()
    } catch (error: Exception) {
      speechPromise = null
      clearOnlineSpeech()
      release("tts")
      promise.reject("ONLINE_VOICE", error.message, error)
    }
  }

  @ReactMethod
  fun recognize(
    language: String,
    silenceMs: Double,
    responseWindowMs: Double,
    promise: Promise,
  ) = onMain(promise) {
    check(
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) { "Microphone permission is required." }
    // Timing values are passed through unchecked; the recognizer takes ownership through the claim
    // and release lambdas given at construction.
    speechRecognition.start(language, silenceMs, responseWindowMs, promise)
  }

  @ReactMethod
  fun stopRecognition(promise: Promise) = onMain(promise) {
    speechRecognition.stop()
    promise.resolve(null)
  }

  /**
   * Transcribes a stored recording on the device; the promise settles from the recognizer
   * callbacks, from the 120-second timeout, or from stopTranscription.
   */
  @ReactMethod
  fun transcribeRecording(uri: String, language: String, promise: Promise) =
    onMain(promise) {
      // Only the language part before the first hyphen is checked, ignoring case; "en-US" and "EN"
      // pass, while "fr-FR" fails.
      check(language.substringBefore('-').equals("en", ignoreCase = true)) {
        "On-device file transcription currently supports English only."
      }
      val source = audioFile(uri)
      check(source.isFile) { "This recording is no longer on this device." }
      // "transcription" takes no audio focus but still blocks other activities through owner.
      claim("transcription")
      val session = ++transcriptionSession
      transcriptionPromise = promise
      try {
        bundledRecognition.transcribe(
          {
            // This supplier re-checks visibility and returns the file from vault.stageAudio, so
            // the stored recording itself is not passed to the recognizer.
            check(MentionListeningSession.foreground && MentionListeningSession.unlocked(context)) {
              "Open and unlock Menshin to transcribe."
            }
            vault.stageAudio(source)
          },
          { text ->
            main.post {
              // Results count only for the same session number and the same promise; anything
              // after a close or timeout is dropped.
              if (session == transcriptionSession && transcriptionPromise === promise) {
                transcriptionTimeout?.let(main::removeCallbacks)
                transcriptionTimeout = null
                transcriptionPromise = null
                release("transcription")
                promise.resolve(text)
              }
            }
          },
          { error ->
            main.post {
              if (session == transcriptionSession && transcriptionPromise === promise) {
                transcriptionTimeout?.let(main::removeCallbacks)
                transcriptionTimeout = null
                transcriptionPromise = null
                release("transcription")
                promise.reject("TRANSCRIPTION", error.message, error)
              }
            }
          }
        )
        transcriptionTimeout = Runnable {
          if (session == transcriptionSession && transcriptionPromise === promise) {
            closeTranscription(
              "TRANSCRIPTION_TIMEOUT",
              "Transcription took too long. Your original recording is unchanged."
            )
          }
        }
        main.postDelayed(transcriptionTimeout!!, 120_000)
      } catch (error: Exception) {
        transcriptionPromise = null
        release("transcription")
        throw error
      }
    }

  /**
   * Cancels a running transcription; it acts only when a promise is pending or transcription still
   * owns audio, so repeated calls do nothing.
   */
  private fun closeTranscription(
    code: String = "CANCELLED",
    message: String =
      "Transcription was stopped. The original recording is unchanged.",
  ) {
    if (transcriptionPromise != null || owner == "transcription") {
      transcriptionTimeout?.let(main::removeCallbacks)
      transcriptionTimeout = null
      // Bumping the session makes any result the recognizer delivers after stop a no-op.
      transcriptionSession += 1
      bundledRecognition.stop()
      val promise = transcriptionPromise
      transcriptionPromise = null
      release("transcription")
      promise?.reject(code, message)
    }
  }

  @ReactMethod
  fun stopTranscription(promise: Promise) = onMain(promise) {
    closeTranscription()
    promise.resolve(null)
  }

  /**
   * Starts a microphone recording, optionally continuing an existing recording passed as a blank
   * or validated file URI; the promise resolves once capture has begun.
   */
  @ReactMethod
  fun startRecording(appendUri: String, promise: Promise) = onMain(promise) {
    check(
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) { "Microphone permission is required." }
    val existing =
      if (appendUri.isBlank()) null
      else audioFile(appendUri).also {
        check(it.isFile) { "The previous recording is no longer on this device." }
      }
    claim("recording")
    // A new recording discards any cached result or failure from the previous one.
    completedRecording = null
    recordingFailure = null
    try {
      // The recording being continued is staged rather than used in place, so a failed
      // continuation leaves the stored file untouched.
      val source = existing?.let { vault.stageAudio(it) }
      appendRecordingFile = source
      // Remaining allowance in milliseconds is 599,900 minus the earlier duration; for example
      // 240,000 ms already recorded leaves 359,900 ms, and anything at or above 599,900 leaves
      // none.
      val maximum = (599_900.0 - (source?.let(::audioDuration) ?: 0.0))
        .toInt()
      check(maximum > 0) {
        "This voice note has reached its ten-minute limit. Record a new message."
      }
      val segment = vault.newWorkFile()
      recordingFile = segment
      val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }
      recorder = active
      active.setAudioSource(MediaRecorder.AudioSource.MIC)
      active.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      active.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      // Mono AAC at 44.1 kHz in MPEG-4; concatenateAudio later requires both parts to share sample
      // rate, channel count and codec data.
      active.setAudioSamplingRate(44_100)
      active.setAudioChannels(1)
      active.setAudioEncodingBitRate(96_000)
      active.setMaxDuration(maximum)
      // The byte cap applies to this segment only.
      active.setMaxFileSize(16_000_000)
      // Reaching the time or size cap ends the listening session with recording_limit; the
      // identity check ignores events from a recorder that has already been replaced.
      active.setOnInfoListener { current, what, _ ->
        if (
          recorder === current &&
          (
            what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
              what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
            )
        ) {
          MentionListeningSession.end(context, "recording_limit")
        }
      }
      active.setOnErrorListener { current, _, _ ->
        if (recorder === current) {
          MentionListeningSession.end(context, "microphone_unavailable")
        }
      }
      active.setOutputFile(segment.absolutePath)
      active.prepare()
      active.start()
      recordingStart = System.currentTimeMillis()
      promise.resolve(null)
    } catch (error: Exception) {
      // Setup failed: the recorder and both work files are discarded and ownership released, while
      // the original recording being continued is not touched.
      try {
        recorder?.release()
      } catch (_: Exception) {
      }
      recorder = null
      recordingFile?.delete()
      recordingFile = null
      appendRecordingFile?.delete()
      appendRecordingFile = null
      release("recording")
      val message = when {
        // The limit error is recognised by its exact text, so changing that message above breaks
        // this branch.
        error.message == "This voice note has reached its ten-minute limit. Record a new message." -> error.message!!
        error is IOException ->
          "Menshin could not open local recording storage. Free some device storage and try again. Your earlier draft remains saved."
        error is SecurityException ->
          "Enable Menshin microphone permission in Android settings, then try recording again."
        existing != null ->
          "Menshin could not continue this voice note. Your earlier recording remains saved. Review it or record a new message."
        else ->
          "Menshin could not start the microphone. Close other apps using audio and try again."
      }
      promise.reject("RECORDING", message, error)
    }
  }

  /**
   * Stops the active recording, joins it onto the continued recording when there is one, protects
   * the result through the vault and returns its map; it is idempotent through completedRecording.
   */
  private fun finishRecording(): WritableMap {
    completedRecording?.let { return recording(it.first, it.second) }
    val active = recorder ?: throw IllegalStateException(
      recordingFailure ?: "No recording is active."
    )
    val recordedFile = recordingFile!!
    var recorded: File? = null
    try {
      // A muted or silenced microphone fails the finish before stopping, because the segment would
      // contain silence.
      if (
        audioManager.isMicrophoneMute ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
          recorder?.activeRecordingConfiguration?.isClientSilenced == true)
      ) {
        throw IllegalStateException(
          "Android blocked microphone input. Turn on Microphone access in Quick Settings, allow Menshin microphone permission, and check your headset. Your earlier recording remains saved."
        )
      }
      // stop can throw when little or no audio was captured; the segment is still used if it
      // reports a positive duration.
      try {
        recorder!!.stop()
      } catch (error: Exception) {
        recorder?.release()
        recorder = null
        if (audioDuration(recordedFile) <= 0) throw error
      }
      val result =
        appendRecordingFile?.let { concatenateAudio(it, recordedFile) }
          ?: recordedFile
      recorded = result
      // Prefers the duration stored in the file, falling back to elapsed wall-clock time.
      val duration =
        audioDuration(result).takeIf { it > 0 }
          ?: (System.currentTimeMillis() - recordingStart).toDouble()
      // The finally block deletes both the segment and the joined file, so the returned map must
      // refer to the file that protectRecording returns.
      val protected = vault.protectRecording(result)
      completedRecording = protected to duration
      return recording(protected, duration)
    } catch (error: Exception) {
      // Any failure leaves the stored recording untouched and records a message for a later call.
      recordedFile.delete()
      recordingFailure =
        if (error.message?.startsWith("Android blocked microphone input.") == true) {
          error.message
        } else {
          "Recording could not be completed. Your previous recording is still saved. Please try again."
        }
      throw IllegalStateException(recordingFailure, error)
    } finally {
      recorder?.release()
      recorder = null
      recordedFile.delete()
      recorded?.delete()
      recordingFile = null
      appendRecordingFile?.delete()
      appendRecordingFile = null
      release("recording")
    }
  }

  @ReactMethod
  fun stopRecording(promise: Promise) = onMain(promise) {
    promise.resolve(finishRecording())
  }

  @ReactMethod
  fun recordingLevel(promise: Promise) = onMain(promise) {
    // maxAmplitude is the peak since the previous call, scaled to 0 to 1; for example 16,384 gives
    // about 0.5, and no recorder gives 0.
    promise.resolve((recorder?.maxAmplitude ?: 0) / 32767.0)
  }

  /**
   * Discards the in-progress segment and the staged copy without saving; the stored recording
   * being continued is not deleted.
   */
  @ReactMethod
  fun cancelRecording(promise: Promise) = onMain(promise) {
    try {
      recorder?.stop()
    } catch (_: Exception) {
    }
    recorder?.release()
    recorder = null
    recordingFile?.delete()
    recordingFile = null
    appendRecordingFile?.delete()
    appendRecordingFile = null
    completedRecording = null
    release("recording")
    promise.resolve(null)
  }

  /**
   * Map shape shared by finished and recovered recordings; mime is always audio/mp4 and simulated
   * is always false.
   */
  private fun recording(file: File, duration: Double) = Arguments.createMap().apply {
    putString("uri", Uri.fromFile(file).toString())
    putDouble("durationMs", duration)
    putString("mime", "audio/mp4")
    putBoolean("simulated", false)
  }

  /**
   * Duration in milliseconds from container metadata; a missing or non-numeric value returns 0.0,
   * while an unreadable file throws. The retriever is released in every case.
   */
  private fun audioDuration(file: File): Double {
    val probe = MediaMetadataRetriever()
    return try {
      probe.setDataSource(file.absolutePath)
      probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toDoubleOrNull() ?: 0.0
    } finally {
      probe.release()
    }
  }

  /**
   * Joins two AAC recordings into a new MPEG-4 file by copying encoded samples without
   * re-encoding; the first file's format defines the output track and the second must match it.
   */
  private fun concatenateAudio(previous: File, segment: File): File {
    val output = vault.newWorkFile("combined")
    var muxer: MediaMuxer? = null
    var started = false
    try {
      muxer = MediaMuxer(
        output.absolutePath,
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
      )
      var destinationTrack = -1
      var format: MediaFormat? = null
      var next = 0L
      // Each source is opened with its own extractor, which is released when the loop moves on.
      for (source in listOf(previous, segment)) {
        val extractor = MediaExtractor()
        try {
          extractor.setDataSource(source.absolutePath)
          val sourceTrack = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
              ?.startsWith("audio/") == true
          } ?: throw IllegalStateException("Recording has no audio track.")
          val sourceFormat = extractor.getTrackFormat(sourceTrack)
          // Only AAC is accepted, because samples are copied as they are into a single track.
          if (sourceFormat.getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_AUDIO_AAC) {
            throw IllegalStateException("Only Menshin AAC voice recordings can be continued.")
          }
          val expected = format
          // The first source adds the track and starts the muxer; started tells the finally block
          // that stop is needed.
          if (expected == null) {
            destinationTrack = muxer.addTrack(sourceFormat)
            muxer.start()
            started = true
            format = sourceFormat
          } else {
            if (
              sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) !=
              expected.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            ) throw IllegalStateException("Recording format changed. Record a new message instead.")
            if (
              sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) !=
              expected.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            ) throw IllegalStateException("Recording format changed. Record a new message instead.")
            // The codec-specific data buffers are compared by remaining content, so a different
            // encoder configuration is rejected even when rate and channels match.
            if (
              sourceFormat.getByteBuffer("csd-0")?.duplicate() !=
              expected.getByteBuffer("csd-0")?.duplicate()
            ) throw IllegalStateException("Recording encoder changed. Record a new message instead.")
          }
          extractor.selectTrack(sourceTrack)
          // At least 64 KiB, or the source's maximum input size if that is larger.
          val buffer = ByteBuffer.allocate(
            maxOf(
              if (sourceFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                sourceFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
              } else 64 * 1024,
              64 * 1024
            )
          )
          val info = MediaCodec.BufferInfo()
          // Duration of one 1,024-sample AAC frame in microseconds; at 44,100 Hz this is
          // 1,024,000,000 / 44,100 = 23,219 µs.
          val frameMicros =
            1_024_000_000L / sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
          var sourceStart: Long? = null
          var lastPresentation = -1L
          while (true) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val rawTime = extractor.sampleTime
            // Timestamps are measured from each source's first sample, so a source whose time does
            // not start at zero still joins without a gap.
            val base = sourceStart ?: rawTime.also { sourceStart = it }
            val normalized = maxOf(rawTime - base, 0L)
            // Keep sample timestamps strictly increasing.
            lastPresentation = maxOf(normalized, lastPresentation + 1)
            val flags = extractor.sampleFlags
            // Only the sync flag is allowed; any other sample flag rejects the join.
            if (
              flags != 0 &&
              (flags and (MediaExtractor.SAMPLE_FLAG_SYNC.inv())) != 0
            ) throw IllegalStateException(
              "Only complete unencrypted AAC samples can continue a voice recording."
            )
            info.set(
              0,
              size,
              next + lastPresentation,
              if (flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                MediaCodec.BUFFER_FLAG_KEY_FRAME
              } else 0
            )
            muxer.writeSampleData(destinationTrack, buffer, info)
            extractor.advance()
          }
          if (lastPresentation < 0) {
            throw IllegalStateException("Recording segment was empty.")
          }
          // The next source starts one frame after this one's last sample; for example a first
          // part ending at 5,000,000 µs at 44.1 kHz puts the second part's first sample at
          // 5,023,219 µs.
          next += lastPresentation + frameMicros
        } finally {
          extractor.release()
        }
      }
      muxer.stop()
      muxer.release()
      return output
    } catch (error: Exception) {
      output.delete()
      throw error
    } finally {
      if (started && muxer != null) {
        try {
          muxer.stop()
        } catch (_: Exception) {
        }
      }
      muxer?.release()
    }
  }

  /**
   * Converts a JavaScript file URI into a canonical file that must sit directly in the audio
   * directory with an m4a or ogg extension; anything else throws.
   */
  private fun audioFile(uri: String): File {
    val parsed = Uri.parse(uri)
    check(
      parsed.scheme == "file" && parsed.authority.isNullOrEmpty() &&
        parsed.query == null && parsed.fragment == null
    ) { "Invalid local audio path." }
    // Canonicalising resolves ".." and symbolic links before the parent check; for example a URI
    // pointing to audio/../x.m4a resolves outside audioDir and is rejected.
    val file = File(parsed.path.orEmpty()).canonicalFile
    check(
      file.parentFile == audioDir.canonicalFile &&
        file.extension in setOf("m4a", "ogg")
    ) { "Invalid local audio path." }
    return file
  }

  /**
   * Plays a stored recording from a staged copy; the promise stays open until playback ends,
   * resolving true on completion, false when stopped, or rejecting on a player error.
   */
  @ReactMethod
  fun play(uri: String, promise: Promise) = onMain(promise) {
    val file = audioFile(uri)
    check(file.exists()) { "This recording is no longer on the device." }
    claim("playback")
    try {
      val playbackCopy = vault.stageAudio(file)
      playbackFile = playbackCopy
      val active = MediaPlayer().also { player = it }
      playbackPromise = promise
      active.setAudioAttributes(audioAttributes("playback"))
      active.setDataSource(playbackCopy.absolutePath)
      active.setOnCompletionListener { current ->
        if (player === current) stopPlayer(true)
      }
      // On error the promise is rejected and cleared before stopPlayer runs, so it is not also
      // resolved.
      active.setOnErrorListener { current, _, _ ->
        if (player === current) {
          playbackPromise?.reject("PLAYBACK", "Could not play this recording.")
          playbackPromise = null
          stopPlayer()
        }
        true
      }
      active.prepare()
      active.start()
    } catch (error: Exception) {
      playbackPromise = null
      stopPlayer()
      throw error
    }
  }

  /**
   * Shared teardown for playback: it deletes the staged copy, resolves any pending promise with
   * completed and returns ownership.
   */
  private fun stopPlayer(completed: Boolean = false) {
    player?.release()
    player = null
    playbackFile?.delete()
    playbackFile = null
    playbackPromise?.resolve(completed)
    playbackPromise = null
    release("playback")
  }

  @ReactMethod
  fun stopPlayback(promise: Promise) = onMain(promise) {
    stopPlayer()
    promise.resolve(null)
  }

  /**
   * Plays the bundled intro chime only when the device is fully idle and the ringer is normal;
   * every refusal resolves false instead of rejecting.
   */
  @ReactMethod
  fun playIntroSound(promise: Promise) = onMain(promise) {
    if (
      owner != null ||
      MentionListeningSession.active ||
      recoveringRecordings ||
      MentionListeningSession.permissionPending ||
      !MentionListeningSession.foreground ||
      !MentionListeningSession.unlocked(context) ||
      MenshinCarHostState.connected ||
      audioManager.mode != AudioManager.MODE_NORMAL ||
      audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
      audioManager.isMusicActive
    ) {
      promise.resolve(false)
      return@onMain
    }
    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    // The intro takes focus without claim, so it bumps the generation itself to invalidate older
    // focus listeners.
    val generation = ++focusGeneration
    val listener = AudioManager.OnAudioFocusChangeListener { change ->
      if (change < 0) {
        main.post {
          if (generation == focusGeneration && owner == "intro") stopIntroPlayer()
        }
      }
    }
    try {
      val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // setWillPauseWhenDucked makes the system report duckable losses to the listener instead
        // of lowering volume, so the listener stops the chime.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(attributes)
          .setWillPauseWhenDucked(true)
          .setOnAudioFocusChangeListener(listener, main)
          .build()
        audioManager.requestAudioFocus(request).also { result ->
          if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focus = request
          }
        }
      } else {
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(
          listener,
          AudioManager.STREAM_SYSTEM,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        ).also { result ->
          if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            legacyFocusListener = listener
          }
        }
      }
      // When focus is refused nothing was stored, so there is nothing to abandon.
      if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        promise.resolve(false)
        return@onMain
      }
      // Ownership is set directly, after focus is granted and before the player exists, so
      // stopIntroPlayer can clean up any later failure.
      owner = "intro"
      introPromise = promise
      val created = MediaPlayer()
      introPlayer = created
      created.setAudioAttributes(attributes)
      context.resources.openRawResourceFd(R.raw.menshin_intro).use { asset ->
        created.setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
      }
      created.setOnCompletionListener { player ->
        if (introPlayer === player) stopIntroPlayer(true)
      }
      created.setOnErrorListener { player, _, _ ->
        if (introPlayer === player) stopIntroPlayer()
        true
      }
      // Visibility, ownership and ringer mode are checked again when preparation finishes, because
      // they may have changed while it ran.
      created.setOnPreparedListener { prepared ->
        try {
          if (
            introPlayer === prepared &&
            owner == "intro" &&
            MentionListeningSession.foreground &&
            MentionListeningSession.unlocked(context) &&
            audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
          ) {
            prepared.start()
          } else if (introPlayer === prepared) stopIntroPlayer()
        } catch (_: Exception) {
          if (introPlayer === prepared) stopIntroPlayer()
        }
      }
      // Hard limit of 5 seconds; the chime is stopped even if it is still playing.
      introTimeout = Runnable {
        if (introPlayer === created) stopIntroPlayer()
      }
      main.postDelayed(introTimeout!!, 5_000)
      created.prepareAsync()
    } catch (_: Exception) {
      // Once ownership is set, stopIntroPlayer resolves the promise with false; before that the
      // promise is resolved directly.
      if (owner == "intro") stopIntroPlayer() else promise.resolve(false)
    }
  }

  /**
   * Resolves the intro promise with completed and releases focus only if the intro still owns it.
   */
  private fun stopIntroPlayer(completed: Boolean = false) {
    introTimeout?.let(main::removeCallbacks)
    introTimeout = null
    try {
      introPlayer?.release()
    } catch (_: Exception) {
    }
    introPlayer = null
    val promise = introPromise
    introPromise = null
    release("intro")
    promise?.resolve(completed)
  }

  @ReactMethod
  fun stopIntroSound(promise: Promise) = onMain(promise) {
    stopIntroPlayer()
    promise.resolve(null)
  }

  /**
   * Reads contacts on a worker thread: a first query collects nicknames and full-name aliases per
   * contact id, and a second returns one entry per phone number enriched with those sets.
   */
  @ReactMethod
  fun contacts(promise: Promise) = background(promise) {
    if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
      PackageManager.PERMISSION_GRANTED
    ) throw IllegalStateException("Contact permission denied. Add a contact manually.")
    val nicknames = mutableMapOf<String, MutableSet<String>>()
    val aliases = mutableMapOf<String, MutableSet<String>>()
    val projection =
      arrayOf(
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.Nickname.NAME,
        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
      )
    context.contentResolver.query(
      ContactsContract.Data.CONTENT_URI,
      projection,
      "${ContactsContract.Data.MIMETYPE} IN (?, ?)",
      arrayOf(
        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
      ),
      null,
    )?.use { rows ->
      while (rows.moveToNext()) {
        // Rows are keyed by contact id, which the phone query also returns, so both passes refer
        // to the same person.
        val id = rows.getString(0)
        if (
          rows.getString(1) ==
          ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
        ) {
          rows.getString(2)?.trim()?.ifBlank { null }?.let {
            nicknames.getOrPut(id) { mutableSetOf() }.add(it)
          }
        } else {
          // Two aliases per name row: given, middle and family names in that order, and the
          // phonetic equivalents; nulls are skipped, so given "A" and family "C" give "A C".
          listOf(
            listOf(
              rows.getString(3),
              rows.getString(5),
              rows.getString(4),
            ).filterNotNull().joinToString(" ").trim(),
            listOf(
              rows.getString(6),
              rows.getString(7),
              rows.getString(8),
            ).filterNotNull().joinToString(" ").trim(),
          ).forEach {
            // Sets drop duplicate aliases while keeping their insertion order.
            if (it.isNotBlank()) aliases.getOrPut(id) { mutableSetOf() }.add(it)
          }
        }
      }
    }
    val array = Arguments.createArray()
    context.contentResolver.query(
      ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
      arrayOf(
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
      ),
      null,
      null,
      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC",
    )?.use { rows ->
      while (rows.moveToNext()) {
        // A contact with two phone numbers produces two entries that share the same nicknames and
        // aliases.
        val personId = rows.getString(3)
        array.pushMap(Arguments.createMap().apply {
          putString("id", rows.getString(0))
          putString("personId", personId)
          putString("name", rows.getString(1) ?: "Unnamed contact")
          putString("phone", rows.getString(2) ?: "")
          putString("source", "device")
          // getTypeLabel uses the stored custom label when the type is custom, otherwise the
          // localised label for the type.
          putString(
            "phoneLabel",
            ContactsContract.CommonDataKinds.Phone.getTypeLabel(
              context.resources,
              rows.getInt(4),
              rows.getString(5),
            ).toString(),
          )
          val nicknameArray = Arguments.createArray()
          nicknames[personId]?.forEach { nicknameArray.pushString(it) }
          putArray("nicknames", nicknameArray)
          val aliasArray = Arguments.createArray()
          aliases[personId]?.forEach { aliasArray.pushString(it) }
          putArray("aliases", aliasArray)
        })
      }
    }
    array
  }

  @ReactMethod
  fun readLocal(promise: Promise) = background(promise) {
    // Reading drafts requires the device to be unlocked; writeLocal has no such check.
    check(MentionListeningSession.unlocked(context)) {
      "Unlock Menshin to read saved drafts."
    }
    vault.readLocal()
  }

  @ReactMethod
  fun writeLocal(value: String, promise: Promise) = background(promise) {
    vault.writeLocal(value)
    null
  }

  /**
   * Returns the keystore AES key for alias, generating a GCM key without padding the first time;
   * the keystore chooses a random IV for each encryption, which is why callers store it.
   */
  private fun secretKey(alias: String): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    return store.getKey(alias, null) as? SecretKey ?: KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore"
    ).apply {
      init(
        KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build()
      )
    }.generateKey()
  }

  /**
   * An empty token deletes the stored value and its IV; any other token is encrypted under the key
   * "mention-" plus name and stored with its IV. commit is synchronous, and a failed write throws
   * through check.
   */
  private fun storeCredential(token: String, name: String) {
    val preferences = context.getSharedPreferences("mention-secrets", Context.MODE_PRIVATE)
    if (token.isEmpty()) {
      check(
        preferences.edit().remove(name).remove("$name-iv").commit()
      )
    } else {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, secretKey("mention-$name"))
      check(preferences.edit()
        .putString(name, Base64.encodeToString(cipher.doFinal(token.toByteArray()), Base64.NO_WRAP))
        .putString("$name-iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .commit())
    }
  }

  /**
   * Returns the decrypted credential, or an empty string when nothing is stored.
   */
  private fun readCredential(name: String): String {
    val preferences = context.getSharedPreferences("mention-secrets", Context.MODE_PRIVATE)
    // For "backend" only, when the new entry is missing, the older "token" and "iv" entries are
    // read and decrypted with the same key alias.
    val legacy = name == "backend" && !preferences.contains(name)
    val encrypted = preferences.getString(if (legacy) "token" else name, null)
      ?: return ""
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // GCM with a 128-bit tag; tampered data or a wrong IV makes doFinal throw, which rejects the
    // promise.
    cipher.init(
      Cipher.DECRYPT_MODE,
      secretKey("mention-$name"),
      GCMParameterSpec(
        128,
        Base64.decode(preferences.getString(if (legacy) "iv" else "$name-iv", null), Base64.NO_WRAP),
      ),
    )
    return String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)))
  }

  @ReactMethod
  fun setCredential(token: String, promise: Promise) = background(promise) {
    // The new entry is written first and the older entries removed afterwards, so readCredential
    // no longer falls back to them.
    storeCredential(token, "backend")
    check(
      context.getSharedPreferences("mention-secrets", Context.MODE_PRIVATE)
        .edit().remove("token").remove("iv").commit()
    )
    null
  }

  @ReactMethod
  fun getCredential(promise: Promise) = background(promise) {
    readCredential("backend")
  }

  @ReactMethod
  fun setWebsiteCredential(token: String, promise: Promise) = background(promise) {
    check(MentionListeningSession.unlocked(context)) {
      "Unlock Menshin before saving your sign-in."
    }
    // Tokens longer than 4,096 characters are rejected; an empty token clears the stored value.
    check(token.length <= 4096) { "Account credential is invalid." }
    storeCredential(token, "website")
    null
  }

  @ReactMethod
  fun getWebsiteCredential(promise: Promise) = background(promise) {
    check(MentionListeningSession.unlocked(context)) {
      "Unlock Menshin before checking your sign-in."
    }
    readCredential("website")
  }

  @ReactMethod
  fun setWakeCredential(token: String, promise: Promise) = background(promise) {
    storeCredential(token, "wake")
    null
  }

  @ReactMethod
  fun getWakeCredential(promise: Promise) = background(promise) {
    readCredential("wake")
  }

  @ReactMethod
  fun createSendAttemptId(promise: Promise) {
    // Runs synchronously on the bridge thread, since nothing here touches shared state.
    promise.resolve(UUID.randomUUID().toString())
  }

  @ReactMethod
  fun readAudio(uri: String, promise: Promise) = background(promise) {
    // Path validation happens through audioFile, and vault.readAudio supplies the bytes that are
    // returned as unwrapped Base64.
    requireVisible()
    Base64.encodeToString(vault.readAudio(audioFile(uri)), Base64.NO_WRAP)
  }

  /**
   * Saves received audio through the vault after strict checks on the id, type and encoding, and
   * returns a file URI for it.
   */
  @ReactMethod
  fun importReceivedAudio(
    attachmentId: String,
    base64: String,
    mime: String,
    promise: Promise,
  ) = background(promise) {
    requireVisible()
    // The id must be 32 lowercase hex characters or be accepted by MenshinCarPolicy.attempt
    // without throwing.
    check(attachmentId.matches(Regex("[a-f0-9]{32}")) || runCatching {
      MenshinCarPolicy.attempt(attachmentId)
    }.isSuccess) { "Received attachment identity is invalid." }
    check(mime in setOf("audio/ogg", "audio/mp4")) {
      "Received audio is invalid or too large."
    }
    // 16,000,000 bytes encode to 21,333,336 characters (5,333,334 groups of four), so longer input
    // cannot decode within the byte limit checked below.
    check(base64.length in 1..21_333_336) {
      "Received audio is invalid or too large."
    }
    // Whole-string match: only the standard alphabet, with at most two padding characters at the
    // end.
    check(Regex("[A-Za-z0-9+/]*={0,2}").matches(base64)) {
      "Received audio is invalid or too large."
    }
    val bytes = Base64.decode(base64, Base64.NO_WRAP)
    // Re-encoding must reproduce the input exactly, which rejects non-canonical encodings that
    // decode leniently.
    check(
      Base64.encodeToString(bytes, Base64.NO_WRAP) == base64 &&
        bytes.size <= 16_000_000
    ) { "Received audio is invalid or too large." }
    // Visibility is checked again after decoding, because a large payload can take long enough for
    // the app to be locked or hidden.
    requireVisible()
    Uri.fromFile(vault.importReceivedAudio(bytes, mime)).toString()
  }

  @ReactMethod
  fun removeAudio(uri: String, promise: Promise) = background(promise) {
    // The path is validated, but no visibility check is made and the delete result is ignored, so
    // a missing file still resolves.
    audioFile(uri).delete()
    null
  }

  @ReactMethod
  fun shareAudio(uri: String, promise: Promise) = onMain(promise) {
    launchAudioShare(uri, promise, restrictToWhatsApp = false)
  }

  @ReactMethod
  fun shareWhatsAppAudio(uri: String, promise: Promise) = onMain(promise) {
    launchAudioShare(uri, promise, restrictToWhatsApp = true)
  }

  /**
   * Hands a staged copy of a recording to another app through a content URI with a read grant; the
   * promise resolves "handoff" once the activity starts, which says nothing about whether it was
   * sent.
   */
  private fun launchAudioShare(uri: String, promise: Promise, restrictToWhatsApp: Boolean) {
    requireVisible()
    // Expired staged shares are cleaned before a new one is added.
    vault.cleanExpiredShares()
    check(owner == null && recorder == null) {
      "Stop recording or playback before sharing."
    }
    val activity = context.currentActivity
    check(
      activity != null &&
        !activity.isFinishing &&
        !activity.isDestroyed
    ) { "Open Menshin before sharing." }
    val source = audioFile(uri)
    check(source.isFile && source.canRead() && source.length() > 0) {
      "Recording is no longer on this device, or it is empty."
    }
    // For restricted shares the fixed target package named in the code must be installed.
    if (restrictToWhatsApp) {
      check(runCatching { context.packageManager.getPackageInfo("com.whatsapp", 0) }.isSuccess) {
        "Install personal WhatsApp on this phone before sharing. Your recording is saved."
      }
    }
    // The vault stages the copy in its share area; the original recording is never exposed through
    // the provider.
    val staged = vault.stageAudio(source, true)
    val shareUri =
      FileProvider.getUriForFile(
        context,
        "${context.packageName}.audio",
        staged,
      )
    // Withdraw the read grant and delete the staged copy after ten minutes.
    main.postDelayed(
      {
        context.revokeUriPermission(shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        staged.delete()
      },
      10 * 60_000,
    )
    val send = Intent(Intent.ACTION_SEND)
      .setType(if (source.extension == "ogg") "audio/ogg" else "audio/mp4")
      .putExtra(Intent.EXTRA_STREAM, shareUri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The URI is also placed in clipData, and copied to the outer intent below, so the read-grant
    // flag covers it even when the intent is wrapped in a chooser.
    send.clipData = ClipData.newRawUri("Menshin audio message", shareUri)
    val target =
      if (restrictToWhatsApp) send.setPackage("com.whatsapp")
      else Intent.createChooser(send, "Choose WhatsApp, then choose the recipient")
    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    target.clipData = send.clipData
    try {
      activity.startActivity(target)
    } catch (error: Exception) {
      context.revokeUriPermission(shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      staged.delete()
      throw error
    }
    promise.resolve("handoff")
  }

  /**
   * Revokes read grants for every staged share and then clears the share area; runs on screen-off
   * and lock so other apps lose access at once.
   */
  private fun revokeShares() {
    vault.shareDir.listFiles()?.forEach { file ->
      try {
        context.revokeUriPermission(
          FileProvider.getUriForFile(context, "${context.packageName}.audio", file),
          Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
      } catch (_: Exception) {
      }
    }
    vault.clearShares()
  }

  /**
   * Stops every activity in a fixed order; each stop acts only if its activity is running, so the
   * whole sequence is safe to repeat. A live recording is saved rather than discarded, and its map
   * is included in the event when saving succeeds.
   */
  private fun interruptAudio(reason: String) {
    stopIntroPlayer()
    closeTranscription()
    if (reason == "device_locked") {
      revokeShares()
    }
    stopBundledWakeOwned()
    stopLiveNativePeer()
    stopTts()
    speechRecognition.stop()
    stopPlayer()
    // finishRecording caches its result, so a later stopRecording from JavaScript returns the same
    // recording.
    val completed =
      if (recorder == null) null
      else try {
        finishRecording()
      } catch (_: Exception) {
        null
      }
    emit(
      "MentionNativeInterruption",
      Arguments.createMap().apply {
        putString("reason", reason)
        putDouble("at", System.currentTimeMillis().toDouble())
        completed?.let { putMap("recording", it) }
      },
    )
  }

  /**
   * Runs on a worker thread: it salvages leftover work segments into protected recordings, then
   * lists stored recordings that the saved drafts do not reference. The flag blocks claims until
   * the result is posted back to main.
   */
  @ReactMethod
  fun recoverRecordings(promise: Promise) = onMain(promise) {
    requireVisible()
    check(owner == null && !recoveringRecordings) {
      "Stop audio before recovering recordings."
    }
    recoveringRecordings = true
    Thread {
      try {
        requireVisible()
        val referenced = mutableSetOf<String>()
        // Every "uri" found anywhere in the saved drafts JSON marks a recording as already known.
        vault.readLocal()?.let { visitRecordingUris(referenced, JSONObject(it)) }
        vault.workDir.listFiles()
          ?.filter { it.isFile && it.extension == "m4a" }
          ?.forEach { file ->
            try {
              if (
                file.name.startsWith("segment-") ||
                file.name.startsWith("combined-")
              ) {
                val duration = audioDuration(file)
                // Only segment and combined work files between 0 and 600,000 ms are protected;
                // every m4a work file is deleted either way.
                if (duration > 0 && duration <= 600_000) vault.protectRecording(file)
              }
            } catch (_: Exception) {
            } finally {
              file.delete()
            }
          }
        vault.cleanExpiredShares()
        val result = Arguments.createArray()
        // Received audio and referenced recordings are excluded; each remaining file is measured
        // through a staged copy, and files outside the duration range are skipped.
        audioDir.listFiles()
          ?.filter {
            it.isFile &&
              it.extension == "m4a" &&
              !it.name.startsWith("received-") &&
              it.canonicalPath !in referenced
          }
          ?.forEach { finished ->
            var duplicate: File? = null
            try {
              duplicate = vault.stageAudio(finished)
              val duration = audioDuration(duplicate)
              if (duration > 0 && duration <= 600_000) {
                result.pushMap(recording(finished, duration))
              }
            } catch (_: Exception) {
            } finally {
              duplicate?.delete()
            }
          }
        main.post {
          recoveringRecordings = false
          promise.resolve(result)
        }
      } catch (error: Exception) {
        main.post {
          recoveringRecordings = false
          promise.reject("DEVICE", error.message, error)
        }
      }
    }.start()
  }

  /**
   * Walks any JSON value recursively and collects the canonical path of each "uri" string that
   * passes audioFile; invalid paths are skipped silently.
   */
  private fun visitRecordingUris(result: MutableSet<String>, value: Any?) {
    when (value) {
      is JSONObject -> {
        val keys = value.keys()
        while (keys.hasNext()) {
          val key = keys.next()
          val child = value.opt(key)
          if (key == "uri" && child is String) {
            try {
              result += audioFile(child).canonicalPath
            } catch (_: Exception) {
            }
          }
          visitRecordingUris(result, child)
        }
      }
      is JSONArray -> {
        for (index in 0 until value.length()) {
          visitRecordingUris(result, value.opt(index))
        }
      }
    }
  }

  /**
   * The JavaScript event emitter calls addListener and removeListeners; emit sends events
   * regardless of listener counts, so both do nothing.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  /**
   * Share cleanup runs whenever the host activity resumes.
   */
  override fun onHostResume() {
    main.post {
      vault.cleanExpiredShares()
    }
  }

  /**
   * Leaving the foreground ends busy audio as background, or as device_locked when the device is
   * already locked.
   */
  override fun onHostPause() {
    main.post {
      if (owner != null || MentionListeningSession.active) {
        MentionListeningSession.end(
          context,
          if (MentionListeningSession.unlocked(context)) "background" else "device_locked"
        )
      }
    }
  }

  override fun onHostDestroy() {
    main.post {
      MentionListeningSession.end(context, "session_terminated")
    }
  }
  /**
   * The flag is set immediately so tasks already queued reject, and teardown is posted behind
   * them; the session ends before its hooks are cleared, and the engine is marked failed so later
   * voice queries fail at once.
   */
  override fun invalidate() {
    invalidated = true
    main.post {
      MentionListeningSession.end(context, "session_terminated")
      bundledWake.close()
      bundledRecognition.close()
      MentionListeningSession.onStopWakeMicrophone = null
      MentionListeningSession.onInterrupted = null
      MentionListeningSession.onChanged = null
      MenshinCarHostState.onActivated = null
      main.removeCallbacks(safetyCheck)
      audioManager.unregisterAudioDeviceCallback(routes)
      audioManager.unregisterAudioRecordingCallback(captureChanges)
      try {
        context.unregisterReceiver(screenReceiver)
      } catch (_: Exception) {
      }
      pendingVoiceQueries.forEach {
        it.reject("TTS_VOICES", "The speech engine was closed.")
      }
      pendingVoiceQueries.clear()
      val engine = tts
      tts = null
      ttsReady = false
      ttsFailed = true
      engine?.let {
        try {
          it.shutdown()
        } catch (_: Exception) {
        }
      }
      context.removeLifecycleEventListener(this)
    }
    super.invalidate()
  }
}
