package com.midetia

import kotlin.math.sqrt

/**
 * Software gain for live English capture when Android's gain control is off.
 */
internal object MenshinSpeechGain {
  /**
   * Amplifies the chunk in place, kept within [-1, 1], and returns its level in 0..1 on the same
   * scale as the wake meter: RMS × 8, so an RMS of 0.125 or more shows as 1.
   */
  fun apply(samples: FloatArray, gain: Float): Float {
    if (samples.isEmpty()) return 0f
    var total = 0.0
    for (index in samples.indices) {
      val value = (samples[index] * gain).coerceIn(-1f, 1f)
      samples[index] = value
      total += value.toDouble() * value
    }
    return (sqrt(total / samples.size) * 8.0).coerceIn(0.0, 1.0).toFloat()
  }
}
