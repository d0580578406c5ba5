/*
 * Runs on-device streaming speech recognition for two jobs: live microphone capture and
 * transcription of a prepared audio file. Each public job first claims the single active Session
 * under the lock, then does all its work on one worker thread, which also owns the cached
 * recognizer. Between steps each job checks current(session); stop() or close() clears or
 * invalidates the active session, so the worker abandons the job without calling any callback.
 * Live capture reports start, level and partial text while reading and ends on an endpoint, a
 * one-minute cap or an error. Both paths then feed a short silent tail before reading the final
 * text.
 */
package com.midetia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.os.Build
import android.os.SystemClock
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import java.util.concurrent.Executors

// One int8 Zipformer recognizer, loaded lazily from the bundled assets, serves
// live speech capture and file transcription.
internal class MentionBundledRecognition(
    private val context: Context,
    private val canCapture: () -> Boolean,
) {
    /**
     * Single worker thread: model and modelSilence are only touched from tasks run here, which is
     * why they have no lock. It is a daemon thread, so it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MentionEnglishRecognition").apply { isDaemon = true }
    }
    /**
     * Guards claiming and clearing active, and publishing a capture into its session, so a
     * cancelled session never keeps a live microphone.
     */
    private val lock = Any()
    @Volatile private var closed = false
    /**
     * At most one job at a time; a job counts as current by identity with its own Session object,
     * not merely because this is non-null.
     */
    @Volatile private var active: Session? = null
    private var model: OnlineRecognizer? = null
    /**
     * Trailing-silence endpoint, in seconds, that the cached model was built with; asking for a
     * different value rebuilds the model.
     */
    private var modelSilence = 0.0f

    /**
     * Per-job token; capture is volatile because stop() and isSilenced() read it from other
     * threads.
     */
    private class Session {
        @Volatile var capture: Capture? = null
        @Volatile var inputStartedAt = 0L
    }

    /**
     * Wraps one AudioRecord with optional platform gain control; its own lock lets the worker and
     * stop() both call release() safely.
     */
    private class Capture(
        val audio: AudioRecord,
    ) {
        private val lock = Any()
        private var gainControl: AutomaticGainControl? = null
        private var closed = false

        var assisted = false
            private set

        fun begin() = synchronized(lock) {
            if (closed) throw IllegalStateException("Speech capture was cancelled.")
            // Gain control is optional: unavailability or any failure leaves it null and capture
            // goes on, with assisted false.
            gainControl = runCatching {
                if (!AutomaticGainControl.isAvailable()) return@runCatching null
                AutomaticGainControl.create(audio.audioSessionId)?.also { it.enabled = true }
            }.getOrNull()
            assisted = gainControl?.enabled == true
            audio.startRecording()
            // startRecording can return without recording, so the state is checked explicitly.
            if (audio.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("The microphone could not start speech capture.")
            }
        }

        fun release() {
            synchronized(lock) {
                // Both stop() and the worker's finally block can call this; the flag turns the
                // second call into a no-op, and each step is caught separately so one failure does
                // not skip the rest.
                if (closed) return
                closed = true
                try { audio.stop() } catch (e: Exception) {}
                try { gainControl?.release() } catch (e: Exception) {}
                gainControl = null
                try { audio.release() } catch (e: Exception) {}
            }
        }

        fun isSilenced(): Boolean = synchronized(lock) {
            // isClientSilenced needs Android 10 (Q); older versions and a closed capture report
            // false.
            if (closed || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@synchronized false
            try {
                audio.activeRecordingConfiguration?.isClientSilenced == true
            } catch (e: Exception) {
                false
            }
        }

        // Audio session id of this capture, or null once it is closed.
        fun sessionId(): Int? = synchronized(lock) {
            if (closed) return@synchronized null
            try {
                audio.audioSessionId
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * False once close() ran, or once stop() or a finished job cleared active or another session
     * replaced it.
     */
    private fun current(session: Session): Boolean = !closed && active === session

    private fun recognizer(silence: Float): OnlineRecognizer {
        // Reuses the cached model only for the same silence; for example, a 1.6 s capture followed
        // by a transcription at 10 s rebuilds the model, and the next capture rebuilds it again.
        model?.let { existing ->
            if (modelSilence == silence) return existing
            existing.release()
        }
        model = null
        // Reads one byte of each asset, so an empty asset fails with a user-facing message before
        // native loading starts.
        listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt")
            .forEach { name ->
                context.assets.open("wake/$name").use { stream ->
                    if (stream.read() == -1) {
                        throw IllegalStateException(
                            "The bundled English model is missing. Install the complete Menshin app or type your message.",
                        )
                    }
                }
            }
        // In sherpa-onnx, an EndpointRule takes mustContainNonSilence, trailing silence and
        // utterance length; here it ends after 10 s of silence, after the caller's silence once
        // speech was decoded, or after 120 s.
        return OnlineRecognizer(
            assetManager = context.assets,
            config = OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = 16_000, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = "wake/encoder.int8.onnx",
                        decoder = "wake/decoder.int8.onnx",
                        joiner = "wake/joiner.int8.onnx",
                    ),
                    tokens = "wake/tokens.txt",
                    numThreads = 1,
                    debug = false,
                    provider = "cpu",
                    modelType = "zipformer2",
                ),
                endpointConfig = EndpointConfig(
                    EndpointRule(false, minTrailingSilence = 10f, minUtteranceLength = 0f),
                    EndpointRule(true, minTrailingSilence = silence, minUtteranceLength = 0f),
                    EndpointRule(false, minTrailingSilence = 0f, minUtteranceLength = 120f),
                ),
                enableEndpoint = true,
                decodingMethod = "greedy_search",
                maxActivePaths = 4,
            ),
        ).also {
            // Cached only after construction succeeds; if it throws, model stays null and the next
            // call tries again.
            model = it
            modelSilence = silence
        }
    }

    /**
     * Throws at once if a job is running or the object is closed; otherwise it returns immediately
     * and every callback runs on the worker thread.
     */
    fun start(
        silenceMs: Double,
        partial: (String) -> Unit,
        complete: (String, Boolean) -> Unit,
        failure: (Throwable) -> Unit,
        responseWindowMs: Long = 10_000,
        onStarted: () -> Unit = {},
        onLevel: (Float) -> Unit = {},
    ) {
        val session = Session()
        synchronized(lock) {
            if (closed || active != null) {
                throw IllegalStateException("Speech capture is already active or closed.")
            }
            active = session
        }
        worker.execute {
            var text = ""
            var stream: OnlineStream? = null
            var endpointed = false
            var error: Throwable? = null
            try {
                if (!current(session)) return@execute
                // How long a blank result may last before an endpoint ends capture; for example,
                // 30 000 becomes 15 000 and 200 becomes 1 000.
                val window = responseWindowMs.coerceIn(1_000, 15_000)
                // Milliseconds become seconds: NaN or infinity gives 1.6, 200 is raised to 0.5,
                // and 20 000 is capped at 10.
                val recognizer = recognizer(
                    (if (silenceMs.isFinite()) silenceMs else 1_600.0)
                        .coerceIn(500.0, 10_000.0)
                        .toFloat() / 1000f,
                )
                if (!current(session)) return@execute
                if (!canCapture()) {
                    throw IllegalStateException("Open and unlock Menshin before speech capture.")
                }
                val recognition = recognizer.createStream()
                stream = recognition
                val sampleRate = 16_000
                // Negative error codes mean the format is unsupported, so any value of 0 or less
                // is refused.
                val capacity = AudioRecord.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                if (capacity <= 0) {
                    throw IllegalStateException("This microphone does not support local English speech capture.")
                }
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    throw SecurityException("Microphone permission is required for speech capture.")
                }
                val audio = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(),
                    )
                    .setBufferSizeInBytes(maxOf(capacity * 2, 6_400))
                    .build()
                val capture = Capture(audio)
                // If stop() already cleared active, the new capture is released here; otherwise
                // stop() will see it in the session and release it.
                synchronized(lock) {
                    if (!current(session)) {
                        capture.release()
                        return@execute
                    }
                    session.capture = capture
                }
                if (audio.state != AudioRecord.STATE_INITIALIZED) {
                    throw IllegalStateException("The microphone is unavailable for speech capture.")
                }
                // Re-check the foreground state just before recording starts.
                if (!canCapture()) {
                    throw IllegalStateException("Open and unlock Menshin before speech capture.")
                }
                capture.begin()
                // 1 600 samples, 100 ms of audio per read.
                val chunk = ShortArray(sampleRate / 10)
                var sawInput = false
                while (current(session)) {
                    if (!canCapture()) {
                        throw IllegalStateException("Speech capture stopped when Menshin left the foreground.")
                    }
                    val count = audio.read(chunk, 0, chunk.size, AudioRecord.READ_BLOCKING)
                    // A read that returns after stop() ends the job silently, before any error for
                    // the short read is raised.
                    if (!current(session)) return@execute
                    if (count <= 0) throw IllegalStateException("Speech microphone capture was interrupted.")
                    if (capture.isSilenced()) {
                        throw IllegalStateException("Android has silenced this speech microphone.")
                    }
                    if (!sawInput) {
                        // Set at the first successful read, so the one-minute cap and the response
                        // window count from real input.
                        session.inputStartedAt = SystemClock.elapsedRealtime()
                        onStarted()
                        sawInput = true
                    }
                    // Scales 16-bit PCM to [-1, 1): for example, -32768 becomes -1.0 and 16384
                    // becomes 0.5.
                    val samples = FloatArray(count) { chunk[it] / 32768.0f }
                    // Uses factor 1.0 when platform gain control is on and 2.0 otherwise; the
                    // call's result is reported as the level.
                    onLevel(
                        MenshinSpeechGain.apply(
                            samples,
                            if (capture.assisted) 1.0f else 2.0f,
                        ),
                    )
                    recognition.acceptWaveform(samples, sampleRate)
                    // Decodes every frame that is ready, stopping early if the job is cancelled.
                    while (current(session) && recognizer.isReady(recognition)) {
                        recognizer.decode(recognition)
                    }
                    // Clears the reused buffers once their audio has been decoded.
                    samples.fill(0f)
                    chunk.fill(0)
                    if (!current(session)) return@execute
                    val nextText = recognizer.getResult(recognition).text.trim()
                    // partial fires only when the trimmed text changes, not on every chunk.
                    if (nextText != text) {
                        text = nextText
                        partial(text)
                    }
                    val captureMs = SystemClock.elapsedRealtime() - session.inputStartedAt
                    // Capture is capped at one minute; the text so far is then finalised.
                    if (captureMs >= 60_000) break
                    // An endpoint with text ends capture; with blank text it is ignored until the
                    // window passes. For example, with a 10 s window, an endpoint at 4 s with no
                    // text keeps listening.
                    if (recognizer.isEndpoint(recognition) && (text.isNotBlank() || captureMs >= window)) {
                        endpointed = text.isNotBlank()
                        break
                    }
                }
                if (!current(session)) return@execute
                // The microphone is freed before the final decode, which needs no more input.
                capture.release()
                // 10 560 zero samples (0.66 s) flush the final frames through the model before the
                // input is marked finished.
                val tail = FloatArray((sampleRate * 0.66).toInt())
                recognition.acceptWaveform(tail, sampleRate)
                recognition.inputFinished()
                while (current(session) && recognizer.isReady(recognition)) {
                    recognizer.decode(recognition)
                }
                text = recognizer.getResult(recognition).text.trim()
            } catch (thrown: Throwable) {
                // Any text decoded before the error is kept, so a late error can still complete
                // with that text.
                error = thrown
                endpointed = false
            } finally {
                // The capture is released before the recognition stream.
                session.capture?.release()
                session.capture = null
                runCatching { stream?.release() }
            }
            // Only a job that is still active clears active and reports; a cancelled job reports
            // nothing.
            val stillCurrent = synchronized(lock) {
                if (!current(session)) false else {
                    active = null
                    true
                }
            }
            if (!stillCurrent) return@execute
            // failure is used only when no text exists; otherwise complete gets the text, with
            // endpointed false after an error.
            if (error != null && text.isBlank()) failure(error)
            else complete(text, endpointed)
        }
    }

    // Releases the microphone at once; the worker releases the recognition
    // stream itself, and this does not wait for it.
    fun stop() {
        // Clears active under the lock, so the worker sees it is no longer current at its next
        // check; with no active job this does nothing.
        val session = synchronized(lock) {
            val value = active
            active = null
            value
        } ?: return
        session.capture?.release()
    }

    /**
     * False when there is no job, no open capture yet, or the capture is closed.
     */
    fun isSilenced(): Boolean = active?.capture?.isSilenced() == true

    // The live capture's audio-session id; null when no capture is open.
    internal fun captureSessionId(): Int? = active?.capture?.sessionId()

    /**
     * Shares the single active slot and the worker with start(), so a live capture and a
     * transcription never overlap.
     */
    fun transcribe(
        prepare: () -> File,
        complete: (String) -> Unit,
        failure: (Throwable) -> Unit,
    ) {
        val session = Session()
        synchronized(lock) {
            if (closed || active != null) {
                throw IllegalStateException("Speech processing is already active or closed.")
            }
            active = session
        }
        worker.execute {
            var text = ""
            var error: Throwable? = null
            var stream: OnlineStream? = null
            var source: File? = null
            try {
                if (!current(session)) return@execute
                // The prepared file is temporary and is deleted afterwards.
                source = prepare()
                // Cancellation during prepare becomes an error, so the finally block still deletes
                // the file; the job then stays silent because it is no longer current.
                if (!current(session)) throw IllegalStateException("Transcription was cancelled.")
                // Fixed 10 s silence; this rebuilds the cached model if the last live capture used
                // another value.
                val recognizer = recognizer(silence = 10f)
                val recognition = recognizer.createStream()
                stream = recognition
                var sampleRate = 0
                // The current() predicate lets the decoder stop early on cancellation, and every
                // chunk must keep the first chunk's sample rate.
                MentionPcmDecoder.decode(source, { current(session) }) { samples, rate ->
                    if (sampleRate != 0 && sampleRate != rate) {
                        throw IllegalStateException("The recording changed sample rates mid-stream.")
                    }
                    sampleRate = rate
                    recognition.acceptWaveform(samples, rate)
                    while (current(session) && recognizer.isReady(recognition)) {
                        recognizer.decode(recognition)
                    }
                }
                if (!current(session)) throw IllegalStateException("Transcription was cancelled.")
                recognition.acceptWaveform(FloatArray((sampleRate * 0.66).toInt()), sampleRate)
                recognition.inputFinished()
                while (current(session) && recognizer.isReady(recognition)) {
                    recognizer.decode(recognition)
                }
                text = recognizer.getResult(recognition).text.trim()
                // Blank output counts as a failure, so complete always receives non-empty text.
                if (text.isBlank()) {
                    throw IllegalStateException("No speech was recognised. Your original recording is unchanged.")
                }
            } catch (thrown: Throwable) {
                error = thrown
            } finally {
                runCatching { stream?.release() }
                // The prepared file is deleted on success, failure and cancellation alike.
                source?.delete()
            }
            val stillCurrent = synchronized(lock) {
                if (!current(session)) false else {
                    active = null
                    true
                }
            }
            if (!stillCurrent) return@execute
            if (error == null) complete(text) else failure(error)
        }
    }

    /**
     * Marks the object closed so any running job stops at its next check, and cancels the active
     * job.
     */
    fun close() {
        if (closed) return
        closed = true
        stop()
        // Model release is queued behind any running job on the same thread, so it does not free a
        // recognizer that job is still using; shutdown still lets queued tasks finish.
        worker.execute {
            runCatching { model?.release() }
            model = null
        }
        worker.shutdown()
    }
}
