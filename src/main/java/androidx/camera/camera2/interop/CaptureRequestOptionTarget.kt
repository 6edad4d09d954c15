package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest

/** Target class through which CaptureRequest options can be set. */
public class CaptureRequestOptionTarget
/**
 * The constructor is internal, so only this module creates targets around an existing interop.
 */
internal constructor(private val interop: CameraCaptureSessionInterop) {
    /**
     * Set an option.
     *
     * @param key The key of the [CaptureRequest] to set.
     * @param value The value of the [CaptureRequest] to set.
     * @param V The type of the value to set.
     */
    public operator fun <V : Any?> set(key: CaptureRequest.Key<V>, value: V?) {
        // Makes `target[key] = value` syntax write straight through to the interop.
        @Suppress("UNCHECKED_CAST")
        interop.setCaptureRequestOption(key, value as V)
    }
}
