package com.midetia

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Live speech recognition, one at a time: English runs on the bundled on-device model, other
 * languages on Android's own recognizer. Every call and callback runs on the main thread.
 */
internal class MentionSpeechRecognition(
  private val context: Context,
  private val main: Handler,
  private val bundled: MentionBundledRecognition,
  private val prepare: () -> Unit,
  private val claim: (String) -> Unit,
  private val release: (String) -> Unit,
  private val providerChanged: (String, Boolean, String) -> Unit,
  private val input: (Boolean, Double) -> Unit,
) {
  private var owner: String? = null
  private var promise: Promise? = null
  private var recognizer: SpeechRecognizer? = null

  fun start(language: String, silenceMs: Double, responseWindowMs: Double, promise: Promise) {
    prepare()
    check(this.promise == null) { "Speech recognition is already active." }
    if (language.substringBefore('-').equals("en", ignoreCase = true)) {
      startBundled(language, silenceMs, responseWindowMs, promise)
    } else {
      startAndroid(language, silenceMs, promise)
    }
  }

  private fun startBundled(language: String, silenceMs: Double, responseWindowMs: Double, promise: Promise) {
    claim("bundled-speech")
    owner = "bundled-speech"
    this.promise = promise
    try {
      providerChanged("bundled", true, language)
      bundled.start(
        silenceMs,
        {},
        { text, endpointed -> main.post { finish(promise) { it.resolve(result(text, endpointed)) } } },
        { error -> main.post { finish(promise) { it.reject("SPEECH", error.message, error) } } },
        if (responseWindowMs.isFinite()) responseWindowMs.toLong() else 10_000L,
        { main.post { if (this.promise === promise) input(true, 0.0) } },
        { level -> main.post { if (this.promise === promise) input(true, level.toDouble()) } },
      )
    } catch (error: Exception) {
      this.promise = null
      owner = null
      release("bundled-speech")
      throw error
    }
  }

  private fun startAndroid(language: String, silenceMs: Double, promise: Promise) {
    claim("speech")
    owner = "speech"
    this.promise = promise
    try {
      val onDevice =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
      val created =
        if (onDevice) SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        else SpeechRecognizer.createSpeechRecognizer(context)
      recognizer = created
      providerChanged("android", onDevice, language)
      created.setRecognitionListener(listener(promise))
      val silence = (if (silenceMs.isFinite()) silenceMs else 1_600.0).coerceIn(500.0, 10_000.0).toLong()
      created.startListening(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
          .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice)
          .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silence)
      )
    } catch (error: Exception) {
      finish(promise) {}
      throw error
    }
  }

  private fun listener(promise: Promise) = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = current { input(true, 0.0) }
    override fun onBeginningOfSpeech() = Unit
    // Android reports roughly -2..10 dB; that range maps onto 0..1.
    override fun onRmsChanged(rmsdB: Float) = current { input(true, ((rmsdB + 2.0) / 12.0).coerceIn(0.0, 1.0)) }
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onPartialResults(partialResults: Bundle?) = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
    override fun onError(error: Int) = finish(promise) {
      it.reject("SPEECH", "Speech recognition failed (error $error). Try again or type your message.")
    }
    override fun onResults(results: Bundle?) = finish(promise) {
      val best = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
      it.resolve(result(best.trim(), true))
    }

    private fun current(action: () -> Unit) {
      if (this@MentionSpeechRecognition.promise === promise) action()
    }
  }

  /** Settles the running recognition once: its claim is released before the promise settles. */
  private fun finish(expected: Promise, settle: (Promise) -> Unit) {
    if (promise !== expected) return
    promise = null
    recognizer?.let {
      try {
        it.destroy()
      } catch (_: Exception) {
      }
    }
    recognizer = null
    owner?.let(release)
    owner = null
    settle(expected)
  }

  fun stop() {
    val pending = promise ?: return
    if (owner == "bundled-speech") bundled.stop()
    recognizer?.let {
      try {
        it.cancel()
      } catch (_: Exception) {
      }
    }
    finish(pending) { it.reject("CANCELLED", "Speech recognition was cancelled.") }
  }

  private fun result(text: String, endpointed: Boolean) = Arguments.createMap().apply {
    putString("text", text)
    putBoolean("endpointed", endpointed)
  }
}
