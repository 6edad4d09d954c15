// Stand-in for CameraX written for this project: a declaration the copied camera-pipe Dagger
// factories need, with no camera behind it.
package androidx.camera.camera2.pipe.framegraph

import androidx.camera.camera2.pipe.graph.GraphProcessor
import androidx.camera.camera2.pipe.internal.FrameCaptureQueue
import androidx.camera.camera2.pipe.internal.FrameGraphResourceTrimmer
import androidx.camera.camera2.pipe.internal.GraphSessionLock
import kotlinx.coroutines.CoroutineScope

class FrameGraphFrameCaptureQueue(
    val frameCaptureQueue: FrameCaptureQueue,
    val graphProcessor: GraphProcessor,
    val sessionLock: GraphSessionLock,
    val frameGraphCoroutineScope: CoroutineScope,
    val frameGraphResourceTrimmer: FrameGraphResourceTrimmer,
)
