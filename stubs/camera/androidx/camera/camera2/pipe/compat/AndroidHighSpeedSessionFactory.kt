// Stand-in for CameraX written for this project: a declaration the copied camera-pipe Dagger
// factories need, with no camera behind it.
package androidx.camera.camera2.pipe.compat

import androidx.camera.camera2.pipe.core.Threads
import androidx.camera.camera2.pipe.graph.StreamGraphImpl

class AndroidHighSpeedSessionFactory(val streamGraph: StreamGraphImpl, val threads: Threads)
