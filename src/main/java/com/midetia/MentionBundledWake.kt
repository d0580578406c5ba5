/*
 * Runs on-device keyword spotting over live microphone audio. validate() builds or rebuilds the
 * cached sherpa-onnx spotter on the single worker thread. start() claims one active Session, then
 * on that worker loads the model, opens a 16 kHz mono AudioRecord and feeds 100 ms chunks to the
 * spotter until a wanted keyword, an error or cancellation. stop() and close() cancel by clearing
 * the active session under the lock and releasing its Capture, and callbacks fire only for a
 * session still active when its worker task ends. The spotter and sensitivity fields are read and
 * written only inside worker tasks.
 */
package com.midetia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.util.concurrent.Executors
import kotlin.math.sqrt

// Listens for the bundled wake keywords with sherpa-onnx on a single worker thread.
internal class MentionBundledWake(
  private val context: Context,
  private val canCapture: () -> Boolean,
) {
  // Owns one AudioRecord; release() may race with begin(), so both hold the lock.
  private class Capture(val audio: AudioRecord) {
    private val lock = Any()
    private var closed = false

    fun begin() {
      synchronized(lock) {
        check(!closed) { "Wake listening was cancelled." }
        audio.startRecording()
        check(audio.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
          "The microphone could not start wake listening."
        }
      }
    }

    fun release() {
      synchronized(lock) {
        if (!closed) {
          closed = true
          try {
            audio.stop()
          } catch (_: Exception) {
          }
          try {
            audio.release()
          } catch (_: Exception) {
          }
        }
      }
    }

    /**
     * Reports false when already closed, below API 29, or if the query throws; otherwise it
     * reports whether the system is silencing this recording client.
     */
    fun isSilenced(): Boolean =
      synchronized(lock) {
        if (closed || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          false
        } else {
          try {
            audio.activeRecordingConfiguration?.isClientSilenced == true
          } catch (_: Exception) {
            false
          }
        }
      }
  }

  private class Session(val id: String) {
    @Volatile var capture: Capture? = null
  }

  /**
   * Tasks from validate(), start() and close() run one at a time in submission order on this one
   * daemon thread.
   */
  private val worker =
    Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "MentionKeywordSpotter").apply { isDaemon = true }
    }
  /**
   * Guards the hand-off of active and session.capture between caller threads and the worker.
   */
  private val lock = Any()
  private var spotter: KeywordSpotter? = null
  private var sensitivity = 0.5f
  @Volatile private var active: Session? = null
  @Volatile private var closed = false

  /**
   * True only while not closed and this exact Session object is active; a later start() with the
   * same id still creates a different object.
   */
  private fun current(session: Session) = !closed && active === session

  /**
   * Returns the cached spotter or builds one, after checking that each bundled asset opens and
   * holds at least one byte and that keywords.txt, trimmed and stripped of blank lines, equals
   * exactly these four entries.
   */
  private fun model(): KeywordSpotter {
    val existing = spotter
    if (existing != null) return existing
    listOf(
        "encoder.int8.onnx",
        "decoder.int8.onnx",
        "joiner.int8.onnx",
        "tokens.txt",
        "keywords.txt",
      )
      .forEach { asset ->
        context.assets.open("wake/$asset").use { input ->
          check(input.read() != -1) {
            "The bundled wake model is missing. Install the complete Mention app."
          }
        }
      }
    val keywords =
      context.assets
        .open("wake/keywords.txt")
        .bufferedReader()
        .use { it.readText() }
        .trim()
        .lines()
        .filter { it.isNotBlank() }
    check(
      keywords == listOf(
        "▁HE LL O ▁ME N TION :1.5 @HELLO_MENTION",
        "▁ME N TION :1.5 @MENSHIN",
        "▁ME N ▁S H IN :1.5 @MENSHIN",
        "▁ME N SH IN :1.5 @MENSHIN",
      )
    ) {
      "The bundled Menshin wake keywords are invalid. Install the complete app."
    }
    // The argument after 1.5f comes from sensitivity: 0.5 gives 0.05 + 0.5 × 0.10 = 0.10, 1.0
    // gives 0.05 and 0.0 gives 0.15. The spotter is cached only after construction succeeds.
    val created =
      KeywordSpotter(
        context.assets,
        KeywordSpotterConfig(
          FeatureConfig(16_000, 80),
          OnlineModelConfig(
            transducer =
              OnlineTransducerModelConfig(
                "wake/encoder.int8.onnx",
                "wake/decoder.int8.onnx",
                "wake/joiner.int8.onnx",
              ),
            tokens = "wake/tokens.txt",
            numThreads = 1,
            debug = false,
            provider = "cpu",
            modelType = "zipformer2",
          ),
          4,
          "wake/keywords.txt",
          1.5f,
          0.05f + (1.0f - sensitivity) * 0.10f,
          1,
        ),
      )
    spotter = created
    return created
  }

  /**
   * A closed instance reports through failure() at once on the caller's thread, while a non-finite
   * or out-of-range value, or an active session, throws from check() right away; later errors
   * reach failure() on the worker.
   */
  fun validate(value: Float, success: () -> Unit, failure: (Throwable) -> Unit) {
    if (closed) {
      failure(IllegalStateException("Wake listening was closed."))
      return
    }
    check(value.isFinite() && value in 0f..1f && active == null) {
      "Disable wake listening before changing its sensitivity."
    }
    worker.execute {
      try {
        if (closed) throw IllegalStateException("Wake listening was closed.")
        // A changed value drops the cached spotter so model() rebuilds it with the new derived
        // argument; an equal value reuses the cache.
        if (value != sensitivity) {
          spotter?.release()
          spotter = null
          sensitivity = value
        }
        model()
        success()
      } catch (error: Throwable) {
        failure(error)
      }
    }
  }

  /**
   * Claims the single active slot under the lock before queuing work, so another start() throws
   * until this session ends or is stopped.
   */
  fun start(
    id: String,
    ready: () -> Unit,
    detected: () -> Unit,
    failure: (Throwable) -> Unit,
    level: (Float) -> Unit,
  ) {
    val session = Session(id)
    synchronized(lock) {
      check(!closed && active == null) { "Wake listening is already active or closed." }
      active = session
    }
    worker.execute {
      var stream: OnlineStream? = null
      var captureReady = false
      var found = false
      var failureCause: Throwable? = null
      // 1,600 samples at 16 kHz is 100 ms of audio per read.
      val samples = ShortArray(1_600)

      try {
        if (current(session)) {
          val keywordSpotter = model()
          // Rechecked because stop() or close() may run while model() is loading.
          if (current(session)) {
            if (!canCapture()) {
              throw IllegalStateException(
                "Open and unlock Mention before enabling wake listening."
              )
            }
            stream = keywordSpotter.createStream()
            var minimum = AudioRecord.getMinBufferSize(
              16_000,
              AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minimum > 0) {
              "This microphone does not support 16 kHz wake capture. Use manual activation."
            }
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
              PackageManager.PERMISSION_GRANTED
            ) {
              throw SecurityException("Microphone permission is required for wake listening.")
            }
            // The buffer is at least 6,400 bytes, which is 3,200 16-bit samples or 200 ms; a
            // minimum of 1,280 gives max(2,560, 6,400) = 6,400.
            val recorder =
              AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(
                  AudioFormat.Builder()
                    .setSampleRate(16_000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
                )
                .setBufferSizeInBytes(maxOf(minimum * 2, 6_400))
                .build()
            val capture = Capture(recorder)
            // Publishing the capture only while still current closes the race with stop(): either
            // stop() finds and releases it, or the worker sees the cancellation and releases it
            // here.
            synchronized(lock) {
              if (!current(session)) {
                capture.release()
                return@execute
              }
              session.capture = capture
            }
            check(recorder.state == AudioRecord.STATE_INITIALIZED) {
              "The microphone is unavailable for wake listening."
            }
            if (!canCapture()) {
              throw IllegalStateException(
                "Open and unlock Mention before enabling wake listening."
              )
            }
            // begin() throws if stop() already released the capture; that error is then dropped
            // because the session is no longer current.
            capture.begin()

            var meterAt = 0L
            while (current(session)) {
              if (!canCapture()) {
                throw IllegalStateException("Wake listening stopped when Mention left the foreground.")
              }
              val count = recorder.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING)
              // A stop() during the blocking read releases the recorder, so cancellation is
              // checked before a non-positive count is treated as an error.
              if (!current(session)) break
              if (count <= 0) {
                throw IllegalStateException(
                  "Wake microphone capture was interrupted. Use manual activation or enable listening again."
                )
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                recorder.activeRecordingConfiguration?.isClientSilenced == true
              ) {
                throw IllegalStateException(
                  "Android has silenced the microphone. Close the other microphone app, then enable listening again."
                )
              }
              // ready() fires once, after the first good chunk has been read, not when recording
              // starts.
              if (!captureReady) {
                captureReady = true
                ready()
              }
              // Scales signed 16-bit samples into the range -1 to just under 1.
              val audio = FloatArray(count) { samples[it] / 32_768f }
              val now = SystemClock.elapsedRealtime()
              // The level is sent at most every 250 ms; RMS is multiplied by 8 and clamped, so an
              // RMS of 0.05 reports 0.4 and anything from 0.125 up reports 1.
              if (now >= meterAt) {
                val rms = sqrt(audio.fold(0.0) { total, sample -> total + sample.toDouble() * sample } / count)
                level((rms * 8.0).coerceIn(0.0, 1.0).toFloat())
                meterAt = now + 250L
              }
              stream.acceptWaveform(audio, 16_000)
              // Decodes every frame the spotter has ready; only the two labels named in the
              // keyword entries end the search.
              while (current(session) && keywordSpotter.isReady(stream)) {
                keywordSpotter.decode(stream)
                val phrase = keywordSpotter.getResult(stream).keyword
                if (phrase == "HELLO_MENTION" || phrase == "MENSHIN") {
                  found = true
                  break
                }
              }
              audio.fill(0f)
              samples.fill(0)
              if (found) break
            }
          }
        }
      } catch (error: Throwable) {
        failureCause = error
      } finally {
        // Runs on every exit, including the early return above, so the recorder and stream are
        // released whether the loop found a keyword, failed or was cancelled.
        session.capture?.release()
        session.capture = null
        stream?.release()
      }

      // Only a session still active here clears the slot and reports; if stop() or close() cleared
      // it first, neither detected() nor failure() is called.
      val completed = synchronized(lock) {
        if (!current(session)) return@synchronized false
        active = null
        true
      }
      if (completed) {
        if (found) detected() else failureCause?.let(failure)
      }
    }
  }

  /**
   * With an id, stops only the session started with that id; with null, stops whichever one is
   * active. Releasing outside the lock ends the worker's blocking read.
   */
  fun stop(id: String? = null) {
    val session = synchronized(lock) {
      val current = active
      if (current == null || id != null && current.id != id) return
      active = null
      current
    }
    session.capture?.release()
  }

  /**
   * False when nothing is active, before the worker publishes the capture, or after it has been
   * released.
   */
  fun isSilenced(): Boolean {
    val session = active
    return session?.capture?.isSilenced() == true
  }

  /**
   * Cancels the active session, then queues the spotter release behind any pending worker tasks;
   * shutdown() lets queued tasks finish but accepts no new ones.
   */
  fun close() {
    if (closed) return
    closed = true
    stop()
    worker.execute {
      try {
        spotter?.release()
      } catch (_: Throwable) {
      }
      spotter = null
    }
    worker.shutdown()
  }
}
