// Stand-in for CameraX written for this project: no camera behind it, so the surface provider is
// only kept; nothing is drawn.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    /** Where the preview would be drawn. */
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}
