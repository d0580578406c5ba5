// Stand-in for the sherpa-onnx Kotlin API (no registry serves it, and the real model can't be
// had). It recognises no words: it marks each 100 ms frame voiced when its RMS is at least 0.02,
// applies the configured endpoint rules to that, and reports the voiced stretches it heard.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.util.Locale
import java.util.WeakHashMap

data class OnlineRecognizerResult(val text: String)

class OnlineRecognizer(
    assetManager: AssetManager? = null,
    val config: OnlineRecognizerConfig,
) {
    private class Progress {
        val stretches = mutableListOf<Int>()
        var voicedRun = 0
        var trailing = 0
        var frames = 0
        var sawVoice = false
    }

    private val progress = WeakHashMap<OnlineStream, Progress>()

    fun createStream(): OnlineStream = OnlineStream().also { progress[it] = Progress() }

    fun isReady(stream: OnlineStream) = stream.hasFrame()

    fun decode(stream: OnlineStream) {
        val state = progress.getOrPut(stream) { Progress() }
        val voiced = stream.nextFrameRms() >= VOICED
        state.frames++
        if (voiced) {
            state.sawVoice = true
            state.voicedRun++
            state.trailing = 0
        } else {
            if (state.voicedRun > 0) state.stretches += state.voicedRun
            state.voicedRun = 0
            state.trailing++
        }
    }

    fun isEndpoint(stream: OnlineStream): Boolean {
        val state = progress[stream] ?: return false
        val endpoint = config.endpointConfig
        return listOf(endpoint.rule1, endpoint.rule2, endpoint.rule3).any { rule ->
            (!rule.mustContainNonSilence || state.sawVoice) &&
                state.trailing / 10f >= rule.minTrailingSilence &&
                state.frames / 10f >= rule.minUtteranceLength
        }
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult {
        val state = progress[stream] ?: return OnlineRecognizerResult("")
        val runs = state.stretches + listOfNotNull(state.voicedRun.takeIf { it > 0 })
        return OnlineRecognizerResult(
            runs.joinToString(" ") { String.format(Locale.ROOT, "voice %.1fs", it / 10.0) },
        )
    }

    fun release() {
        progress.clear()
    }

    private companion object {
        const val VOICED = 0.02
    }
}
