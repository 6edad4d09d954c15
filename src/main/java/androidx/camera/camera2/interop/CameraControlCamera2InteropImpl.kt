/*
 * Supplies the MutableConfig that the inherited CameraCaptureSessionInteropDelegate methods read
 * and write.
 */
package androidx.camera.camera2.interop

import androidx.camera.core.impl.MutableConfig

internal class CameraControlCamera2InteropImpl(override val mutableConfig: MutableConfig) :
    CameraControlCamera2Interop(), CameraCaptureSessionInteropDelegate
