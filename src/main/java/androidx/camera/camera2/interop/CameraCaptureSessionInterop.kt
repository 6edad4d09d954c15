package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import java.util.concurrent.Executor

/**
 * Repeating-request settings for a capture session. The default getCaptureRequest builds a new
 * CaptureRequestOptionTarget over this instance on every call.
 */
interface CameraCaptureSessionInterop {
    /** Sets the callback used for the repeating capture request. */
    fun setRepeatingCaptureCallback(callback: CameraCaptureSession.CaptureCallback)

    /** Sets the callback used for the repeating capture request, invoked on [executor]. */
    fun setRepeatingCaptureCallback(executor: Executor, callback: CameraCaptureSession.CaptureCallback)

    /** Returns the current repeating capture callback set by [setRepeatingCaptureCallback]. */
    fun getRepeatingCaptureCallback(): CameraCaptureSession.CaptureCallback

    /** Sets the template type of repeating capture request. */
    fun setRepeatingCaptureRequestTemplate(template: Int)

    /** Returns the current template type set by [setRepeatingCaptureRequestTemplate]. */
    fun getRepeatingCaptureRequestTemplate(): Int

    /** Returns a [CaptureRequestOptionTarget] bound to this session. */
    fun getCaptureRequest(): CaptureRequestOptionTarget =
        CaptureRequestOptionTarget(this)

    /**
     * Sets one capture request option. T ties the value's type to the key's type, so a mismatched
     * value fails to compile. The option can be removed with clearCaptureRequestOption or
     * clearAllCaptureRequestOptions.
     */
    fun <T> setCaptureRequestOption(key: CaptureRequest.Key<T>, value: T)

    /** Clears the specified capture request option. */
    fun clearCaptureRequestOption(key: CaptureRequest.Key<*>)

    /** Clears all capture request options currently applied. */
    fun clearAllCaptureRequestOptions()
}
