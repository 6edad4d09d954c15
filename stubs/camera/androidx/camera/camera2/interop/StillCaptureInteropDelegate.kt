// Stand-in for CameraX written for this project: a declaration the copied camera2 interop classes
// need, with no camera behind it.
package androidx.camera.camera2.interop

import androidx.camera.core.impl.MutableConfig

internal interface StillCaptureInteropDelegate {
    val mutableConfig: MutableConfig
}
