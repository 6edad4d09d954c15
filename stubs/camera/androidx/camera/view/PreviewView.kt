// Stand-in for CameraX written for this project: an empty view; no camera picture is shown.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_CENTER }
}
