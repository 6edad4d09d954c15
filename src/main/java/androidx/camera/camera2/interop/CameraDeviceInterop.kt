package androidx.camera.camera2.interop

import java.util.concurrent.Executor

/** Classes exposing CameraX objects with interop counterparts. */
public interface CameraDeviceInterop {
    /**
     * Sets the {@link DeviceStateCallback} that camera will be called back on when the state of
     * the {@link android.hardware.camera2.CameraDevice} changes.
     */
    public fun setDeviceStateCallback(value: android.hardware.camera2.CameraDevice.StateCallback?)

    /**
     * This works like the one-argument setter, except that callbacks run on the given executor
     * instead of the thread the camera calls from.
     */
    public fun setDeviceStateCallback(
        executor: Executor,
        callback: android.hardware.camera2.CameraDevice.StateCallback
    )

    /**
     * Gets the {@link DeviceStateCallback} that camera will be called back on when the state of
     * the {@link android.hardware.camera2.CameraDevice} changes.
     */
    public val deviceStateCallback: android.hardware.camera2.CameraDevice.StateCallback?
}
