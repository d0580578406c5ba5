/*
 * Orders voices by whether they need a network connection, with false sorting before true.
 */
package com.midetia

import android.speech.tts.Voice
import java.util.Comparator

private class VoiceNetworkComparator : Comparator<Voice> {
  override fun compare(a: Voice, b: Voice) = a.isNetworkConnectionRequired.compareTo(b.isNetworkConnectionRequired)
}
