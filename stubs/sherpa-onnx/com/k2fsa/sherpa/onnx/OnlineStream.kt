// Stand-in for the sherpa-onnx Kotlin API (no registry serves it): a stream keeps the audio it is
// given at 16 kHz and hands it out in 100 ms frames. It loads no model.
package com.k2fsa.sherpa.onnx

import kotlin.math.sqrt

class OnlineStream {
    private var samples = FloatArray(16_000)
    private var size = 0
    private var next = 0
    var finished = false
        private set

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        // Audio at another rate is resampled to 16 kHz by nearest sample.
        val count = (samples.size.toLong() * RATE / sampleRate).toInt()
        if (size + count > this.samples.size) {
            this.samples = this.samples.copyOf(maxOf(size + count, this.samples.size * 2))
        }
        for (index in 0 until count) {
            this.samples[size + index] = samples[(index.toLong() * sampleRate / RATE).toInt()]
        }
        size += count
    }

    fun inputFinished() {
        finished = true
    }

    internal fun hasFrame() = size - next >= FRAME || (finished && size > next)

    /** The RMS of the next 100 ms frame, which it consumes. */
    internal fun nextFrameRms(): Double {
        val end = minOf(next + FRAME, size)
        var total = 0.0
        for (index in next until end) total += samples[index].toDouble() * samples[index]
        val rms = sqrt(total / (end - next))
        next = end
        return rms
    }

    fun release() {
        samples = FloatArray(0)
        size = 0
        next = 0
    }

    internal companion object {
        const val RATE = 16_000
        const val FRAME = RATE / 10
    }
}
