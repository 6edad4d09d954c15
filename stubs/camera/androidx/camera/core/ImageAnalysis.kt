// Stand-in for CameraX written for this project: frames come from the picture file that
// ProcessCameraProvider reads when this use case is bound.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    /** [analyzer] gets each frame on [executor] and must close it. */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST

        fun setBackpressureStrategy(strategy: Int) = apply { backpressureStrategy = strategy }

        fun build() = ImageAnalysis(backpressureStrategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
