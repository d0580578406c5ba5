/*
 * Decodes a captured AAC recording into chunks of mono float PCM and passes each chunk to a
 * callback, using MediaExtractor to read compressed samples and MediaCodec to decode them in one
 * synchronous loop. Each pass of the loop feeds at most one input sample and drains at most one
 * output buffer, waiting up to 10 ms for each, until the decoder signals end of stream. File size,
 * track count, duration, sample rate, channel count and buffer sizes are all checked, and a failed
 * check throws IllegalStateException. The decoder and extractor are released in the finally block
 * whether decoding succeeds or not.
 */
package com.midetia

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.nio.ByteOrder

internal object MentionPcmDecoder {
    // Decodes the single AAC track and hands mono float frames to [consume], zeroing each one afterwards.
    fun decode(
        file: File,
        current: () -> Boolean,
        consume: (FloatArray, Int) -> Unit
    ) {
        // The file must exist and hold between 1 and 16,000,000 bytes, so an empty file is
        // rejected here.
        check(file.isFile && file.length() in 1L..16_000_000L) {
            "This recording is missing or exceeds the transcription limit."
        }
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var started = false
        try {
            extractor.setDataSource(file.absolutePath)
            // Only tracks with an audio/ MIME type count, so a video track is ignored but a second
            // audio track fails the check below.
            val audioTracks = (0 until extractor.trackCount).filter {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            check(audioTracks.size == 1) { "One valid audio track is required." }
            val track = audioTracks.single()
            val inputFormat = extractor.getTrackFormat(track)
            // A missing duration becomes 0, which then fails the range check; the upper bound of
            // 601,000,000 microseconds is ten minutes plus one second.
            val trackDuration = if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
                inputFormat.getLong(MediaFormat.KEY_DURATION)
            } else {
                0L
            }
            check(trackDuration in 1L..601_000_000L) {
                "Transcription supports recordings up to ten minutes."
            }
            val mime = inputFormat.getString(MediaFormat.KEY_MIME)
                ?: error("Unknown recording format.")
            check(mime == MediaFormat.MIMETYPE_AUDIO_AAC) {
                "This local transcription path requires a captured AAC recording."
            }
            extractor.selectTrack(track)
            codec = MediaCodec.createDecoderByType(mime)
            // Asks the decoder for 16-bit PCM output, which the output-format branch later
            // verifies when the decoder reports that encoding.
            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            codec.configure(inputFormat, null, null, 0)
            codec.start()
            started = true
            // These start from the container format and are replaced when the decoder reports its
            // actual output format.
            var sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var duration = 0.0
            // Elapsed realtime gives a two-minute budget that changes to the wall clock cannot
            // move.
            val deadline = SystemClock.elapsedRealtime() + 120_000L
            var inputDone = false
            var outputDone = false
            val info = MediaCodec.BufferInfo()
            while (!outputDone) {
                check(current()) { "Transcription was cancelled. The original recording is unchanged." }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    error("Transcription took too long. Try again later.")
                }
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(10_000L)
                    if (index >= 0) {
                        val buffer = codec.getInputBuffer(index) ?: error("Audio decoder input is unavailable.")
                        buffer.clear()
                        // A negative count means the extractor has no more samples, so a single
                        // empty end-of-stream buffer is queued and input stops.
                        val bytes = extractor.readSampleData(buffer, 0)
                        if (bytes >= 0) {
                            check((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED) == 0) {
                                "Encrypted media tracks are unsupported."
                            }
                            codec.queueInputBuffer(index, 0, bytes, extractor.sampleTime, 0)
                            extractor.advance()
                        } else {
                            codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        }
                    }
                }
                // Other negative results, such as a timeout, match no branch, and the loop simply
                // polls again.
                val index = codec.dequeueOutputBuffer(info, 10_000L)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val format = codec.outputFormat
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            check(format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_16BIT) {
                                "The decoder did not produce PCM16 audio."
                            }
                        }
                    }
                    // The finally block returns the buffer to the codec even when a check inside
                    // throws.
                    index >= 0 -> try {
                        check(sampleRate in 8_000..96_000 && channels in 1..2) {
                            "Unsupported audio sample rate or channel count."
                        }
                        // Codec-config and empty buffers carry no PCM, but they are still checked
                        // for the end-of-stream flag.
                        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            // The size must be whole frames; stereo uses 4 bytes per frame, so
                            // 4096 bytes give 1024 frames.
                            check(info.size <= 1_048_576 && info.size % (2 * channels) == 0) {
                                "Invalid decoded audio frame."
                            }
                            val bytes = codec.getOutputBuffer(index) ?: error("Audio decoder output is unavailable.")
                            bytes.position(info.offset)
                            bytes.limit(info.offset + info.size)
                            val pcm = bytes.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            val frames = info.size / (2 * channels)
                            // For example, 1024 frames at 44,100 Hz add about 0.0232 seconds.
                            duration += frames.toDouble() / sampleRate
                            check(duration <= 601.0) {
                                "Decoded audio exceeds the transcription duration limit."
                            }
                            val mono = FloatArray(frames)
                            for (frame in 0 until frames) {
                                var sum = 0f
                                // Samples are interleaved; dividing by 32768 maps them into -1.0
                                // up to just under 1.0, and stereo is averaged, so 16384 and
                                // -16384 give 0.
                                repeat(channels) { sum += pcm.get().toFloat() / 32768f }
                                mono[frame] = sum / channels
                            }
                            // The array is zeroed as soon as consume returns, so a callback must
                            // copy any data it needs afterwards.
                            try { consume(mono, sampleRate) } finally { mono.fill(0f) }
                        }
                        outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    } finally { codec.releaseOutputBuffer(index, false) }
                }
            }
            // This rejects a stream that produced only config or empty buffers.
            check(duration > 0.0) { "No audio samples could be decoded." }
        } finally {
            // stop is called only after start succeeded, and swallowed exceptions let release
            // still run while any earlier exception propagates.
            if (started) try { codec?.stop() } catch (ignored: Exception) {}
            try { codec?.release() } catch (ignored: Exception) {}
            extractor.release()
        }
    }
}
