// Stand-in for CameraX written for this project. There is no camera: binding an ImageAnalysis
// that has an analyzer hands that analyzer the picture file named by the system property
// "camera.stub.frame" as frames (luminance only), one at a time, each after the previous one was
// closed, at most FRAMES_PER_BIND times. No property or an unreadable file gives no frames.
// unbindAll, or the analyzer's executor refusing work (shut down), stops the frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    private val streams = mutableListOf<FrameStream>()

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val picture = readPicture(System.getProperty(FRAME_PROPERTY)) ?: return
        for (analysis in useCases.filterIsInstance<ImageAnalysis>()) {
            val executor = analysis.executor ?: continue
            val analyzer = analysis.analyzer ?: continue
            FrameStream(picture, executor, analyzer).also { streams += it }.deliver()
        }
    }

    @Synchronized
    fun unbindAll() {
        streams.forEach { it.stopped = true }
        streams.clear()
    }

    private class Picture(val width: Int, val height: Int, val luma: ByteArray)

    private class FrameStream(val picture: Picture, val executor: Executor, val analyzer: ImageAnalysis.Analyzer) {
        @Volatile
        var stopped = false
        private var left = FRAMES_PER_BIND

        // Called once at bind, then from each frame's close(), so calls never overlap.
        fun deliver() {
            if (stopped || left == 0) return
            left--
            val plane = ImageProxy.PlaneProxy(ByteBuffer.wrap(picture.luma), picture.width)
            val frame = ImageProxy(picture.width, picture.height, arrayOf(plane)) { deliver() }
            try {
                executor.execute { analyzer.analyze(frame) }
            } catch (_: RejectedExecutionException) {
                stopped = true
            }
        }
    }

    companion object {
        const val FRAME_PROPERTY = "camera.stub.frame"
        const val FRAMES_PER_BIND = 5

        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)

        /** Luminance of each pixel, one byte each, rows of `width` bytes; null when unreadable. */
        private fun readPicture(path: String?): Picture? {
            val image = path?.let { runCatching { ImageIO.read(File(it)) }.getOrNull() } ?: return null
            val luma = ByteArray(image.width * image.height)
            for (y in 0 until image.height) {
                for (x in 0 until image.width) {
                    val rgb = image.getRGB(x, y)
                    luma[y * image.width + x] =
                        (((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000).toByte()
                }
            }
            return Picture(image.width, image.height, luma)
        }
    }
}
