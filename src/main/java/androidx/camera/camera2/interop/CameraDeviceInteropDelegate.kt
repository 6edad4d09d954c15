/*
 * Keeps a CameraDevice.StateCallback in a MutableConfig under DEVICE_STATE_CALLBACK_OPTION. The
 * setters wrap it in a DeviceStateCallbackExecutorWrapper so that each device state event is
 * dispatched through the chosen executor. The getter unwraps that wrapper, so callers get back the
 * callback they set and never the wrapper itself.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraDevice
import androidx.camera.camera2.impl.Camera2ImplConfig
import androidx.camera.core.impl.MutableConfig
import java.util.concurrent.Executor

internal interface CameraDeviceInteropDelegate : CameraDeviceInterop {
    val mutableConfig: MutableConfig

    /**
     * Null clears the option. A non-null callback is paired with an executor that runs each task
     * directly on the thread that delivers the event.
     */
    override fun setDeviceStateCallback(value: android.hardware.camera2.CameraDevice.StateCallback?) {
        if (value != null) {
            setDeviceStateCallback(Executor { it.run() }, value)
        } else {
            mutableConfig.removeOption(Camera2ImplConfig.DEVICE_STATE_CALLBACK_OPTION)
        }
    }

    override fun setDeviceStateCallback(
        executor: Executor,
        callback: android.hardware.camera2.CameraDevice.StateCallback
    ) {
        val wrappedCallback = DeviceStateCallbackExecutorWrapper(executor, callback)
        mutableConfig.insertOption(
            Camera2ImplConfig.DEVICE_STATE_CALLBACK_OPTION,
            wrappedCallback,
        )
    }

    override val deviceStateCallback: android.hardware.camera2.CameraDevice.StateCallback?
        get() {
            // An absent option gives null here, and so does a stored value that is not the wrapper
            // type.
            val devStateCallWrapper =
                mutableConfig.retrieveOption<CameraDevice.StateCallback?>(
                    Camera2ImplConfig.DEVICE_STATE_CALLBACK_OPTION,
                    null,
                ) as? DeviceStateCallbackExecutorWrapper
            return devStateCallWrapper?.callback
        }
}
