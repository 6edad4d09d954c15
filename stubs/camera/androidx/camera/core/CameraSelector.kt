// Stand-in for CameraX written for this project: no camera behind it; see ProcessCameraProvider.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
