// Stand-in for CameraX written for this project: a declaration the copied camera-pipe Dagger
// factories need, with no camera behind it.
package androidx.camera.camera2.pipe.config

import androidx.camera.camera2.pipe.internal.FrameGraphResourceTrimmer

/** Hands out the trimmer it was built with. */
class FrameGraphConfigModule(private val resourceTrimmer: FrameGraphResourceTrimmer) {
    fun provideResourceTrimmer(): FrameGraphResourceTrimmer = resourceTrimmer
}
