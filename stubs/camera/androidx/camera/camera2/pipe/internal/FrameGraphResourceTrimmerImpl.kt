// Stand-in for CameraX written for this project: a declaration the copied camera-pipe Dagger
// factories need, with no camera behind it.
package androidx.camera.camera2.pipe.internal

import androidx.camera.camera2.pipe.CameraMetadata
import androidx.camera.camera2.pipe.MemoryEstimator
import androidx.camera.camera2.pipe.StreamGraph

class FrameGraphResourceTrimmerImpl(
    val streamGraph: StreamGraph,
    val frameCaptureQueue: FrameCaptureQueue,
    val memoryEstimator: MemoryEstimator,
    val cameraPipeResourceTrimmer: CameraPipeResourceTrimmer,
    val cameraMetadata: CameraMetadata,
) : FrameGraphResourceTrimmer
