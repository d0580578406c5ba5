/*
 * Orders voices by the wrapped comparator first, then breaks ties by comparing voice names as
 * strings.
 */
package com.midetia

import android.speech.tts.Voice
import java.util.Comparator

private class VoiceNameThenComparator(private val thisThenBy: Comparator<Voice>) : Comparator<Voice> {
  override fun compare(a: Voice, b: Voice): Int {
    val first = thisThenBy.compare(a, b)
    return if (first != 0) first else a.name.compareTo(b.name)
  }
}
