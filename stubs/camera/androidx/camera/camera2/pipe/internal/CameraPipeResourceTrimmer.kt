// Stand-in for CameraX written for this project: a declaration the copied camera-pipe Dagger
// factories need, with no camera behind it.
package androidx.camera.camera2.pipe.internal

import androidx.camera.camera2.pipe.MemoryEstimator
import androidx.camera.camera2.pipe.core.Threads
import kotlinx.coroutines.Job

class CameraPipeResourceTrimmer(
    val memoryEstimator: MemoryEstimator,
    val threads: Threads,
    val cameraPipeLifetime: CameraPipeLifetime,
    val cameraPipeJob: Job,
)
