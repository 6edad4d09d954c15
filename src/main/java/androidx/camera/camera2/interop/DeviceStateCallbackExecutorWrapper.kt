/*
 * Posts each CameraDevice.StateCallback event (opened, disconnected, error, closed) to the wrapped
 * callback through the given executor. CameraDeviceInteropDelegate stores instances of this class
 * in the config and later reads callback back out, so the field has to hold the client's original
 * callback.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraDevice
import java.util.concurrent.Executor

internal class DeviceStateCallbackExecutorWrapper(
    internal val executor: Executor,
    internal val callback: android.hardware.camera2.CameraDevice.StateCallback
) : CameraDevice.StateCallback() {
    override fun onOpened(camera: android.hardware.camera2.CameraDevice) {
        executor.execute { callback.onOpened(camera) }
    }

    override fun onDisconnected(camera: android.hardware.camera2.CameraDevice) {
        executor.execute { callback.onDisconnected(camera) }
    }

    override fun onError(camera: android.hardware.camera2.CameraDevice, error: Int) {
        // The error code is passed through without translation.
        executor.execute { callback.onError(camera, error) }
    }

    override fun onClosed(camera: android.hardware.camera2.CameraDevice) {
        executor.execute { callback.onClosed(camera) }
    }
}
