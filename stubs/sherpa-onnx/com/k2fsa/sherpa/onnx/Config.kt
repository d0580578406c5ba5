// Stand-in for the sherpa-onnx Kotlin API: no registry serves its Android package, so these are
// only the configuration classes that MentionBundledRecognition and MentionBundledWake build.
package com.k2fsa.sherpa.onnx

data class FeatureConfig(val sampleRate: Int = 16_000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class EndpointRule(
    val mustContainNonSilence: Boolean,
    val minTrailingSilence: Float,
    val minUtteranceLength: Float,
)

/**
 * Unlike sherpa-onnx, where each rule and OnlineRecognizerConfig's endpointConfig have defaults,
 * this stub has none, so all three rules must be given.
 */
data class EndpointConfig(
    val rule1: EndpointRule,
    val rule2: EndpointRule,
    val rule3: EndpointRule,
)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val endpointConfig: EndpointConfig,
    val enableEndpoint: Boolean = true,
    val decodingMethod: String = "greedy_search",
    val maxActivePaths: Int = 4,
)

data class KeywordSpotterConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OnlineModelConfig,
    val maxActivePaths: Int,
    val keywordsFile: String,
    val keywordsScore: Float,
    val keywordsThreshold: Float,
    val numTrailingBlanks: Int,
)
