// Stand-in for CameraX written for this project: a frame of one luminance plane, built by
// ProcessCameraProvider from a picture file.
package androidx.camera.core

import java.nio.ByteBuffer

/** Closing the frame runs [onClose], which lets the next frame come. */
class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    val planes: Array<PlaneProxy>,
    private val onClose: () -> Unit,
) : AutoCloseable {
    override fun close() = onClose()

    class PlaneProxy internal constructor(val buffer: ByteBuffer, val rowStride: Int)
}
