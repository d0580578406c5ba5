// Stand-in for the sherpa-onnx Kotlin API (no registry serves it, and the real model can't be
// had). It spots no words: a voiced stretch of at least 0.3 s whose frames reach the keyword
// threshold, followed by 0.3 s without voice, is reported once as the first keyword's tag.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.util.WeakHashMap

data class KeywordSpotterResult(val keyword: String)

class KeywordSpotter(
    assetManager: AssetManager,
    val config: KeywordSpotterConfig,
) {
    private class Progress {
        var loud = 0
        var quiet = 0
        var found = ""
    }

    private val tag: String =
        assetManager.open(config.keywordsFile).bufferedReader().use { it.readText() }
            .lines().first { it.isNotBlank() }.substringAfterLast('@').trim()
    private val progress = WeakHashMap<OnlineStream, Progress>()

    fun createStream(): OnlineStream = OnlineStream().also { progress[it] = Progress() }

    fun isReady(stream: OnlineStream) = stream.hasFrame()

    fun decode(stream: OnlineStream) {
        val state = progress.getOrPut(stream) { Progress() }
        val rms = stream.nextFrameRms()
        when {
            rms >= config.keywordsThreshold -> {
                if (state.quiet > 0) state.loud = 0
                state.quiet = 0
                state.loud++
            }
            rms < VOICED -> {
                state.quiet++
                if (state.loud >= STRETCH && state.quiet >= STRETCH) {
                    state.found = tag
                    state.loud = 0
                    state.quiet = 0
                }
            }
            else -> {
                state.loud = 0
                state.quiet = 0
            }
        }
    }

    fun getResult(stream: OnlineStream): KeywordSpotterResult {
        val state = progress[stream] ?: return KeywordSpotterResult("")
        val keyword = state.found
        state.found = ""
        return KeywordSpotterResult(keyword)
    }

    fun release() {
        progress.clear()
    }

    private companion object {
        const val VOICED = 0.02
        const val STRETCH = 3
    }
}
