/*
 * Forwards each capture event it overrides to a wrapped CameraCaptureSession.CaptureCallback by
 * posting the call to the given executor, so the client's callback runs wherever that executor
 * chooses. Each override passes its arguments through unchanged and keeps no state beyond the
 * executor and the callback. The order in which the wrapped callback sees events therefore depends
 * on the executor.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import android.view.Surface
import java.util.concurrent.Executor

internal class CaptureCallbackExecutorWrapper(
    internal val executor: Executor,
    internal val callback: android.hardware.camera2.CameraCaptureSession.CaptureCallback
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureStarted(
        session: android.hardware.camera2.CameraCaptureSession,
        request: android.hardware.camera2.CaptureRequest,
        timestamp: Long,
        frameNumber: Long
    ) {
        // execute returns at once. A sequential executor keeps started, progressed and completed
        // events for a request in order, while a pooled executor may run them out of order.
        executor.execute {
            callback.onCaptureStarted(session, request, timestamp, frameNumber)
        }
    }

    override fun onCaptureProgressed(
        session: android.hardware.camera2.CameraCaptureSession,
        request: android.hardware.camera2.CaptureRequest,
        partialResult: android.hardware.camera2.CaptureResult
    ) {
        executor.execute {
            callback.onCaptureProgressed(session, request, partialResult)
        }
    }

    override fun onCaptureCompleted(
        session: android.hardware.camera2.CameraCaptureSession,
        request: android.hardware.camera2.CaptureRequest,
        result: android.hardware.camera2.TotalCaptureResult
    ) {
        executor.execute {
            callback.onCaptureCompleted(session, request, result)
        }
    }

    override fun onCaptureFailed(
        session: android.hardware.camera2.CameraCaptureSession,
        request: android.hardware.camera2.CaptureRequest,
        failure: android.hardware.camera2.CaptureFailure
    ) {
        executor.execute {
            callback.onCaptureFailed(session, request, failure)
        }
    }

    /**
     * The sequence id and the last frame number are forwarded as given, so the client can match
     * them against the id returned when the requests were submitted.
     */
    override fun onCaptureSequenceCompleted(
        session: android.hardware.camera2.CameraCaptureSession,
        sequenceId: Int,
        frameNumber: Long
    ) {
        executor.execute {
            callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
        }
    }

    override fun onCaptureSequenceAborted(
        session: android.hardware.camera2.CameraCaptureSession,
        sequenceId: Int
    ) {
        executor.execute {
            callback.onCaptureSequenceAborted(session, sequenceId)
        }
    }

    /**
     * The Surface passed through identifies which output lost its buffer for the given frame
     * number.
     */
    override fun onCaptureBufferLost(
        session: android.hardware.camera2.CameraCaptureSession,
        request: android.hardware.camera2.CaptureRequest,
        surface: Surface,
        frameNumber: Long
    ) {
        executor.execute {
            callback.onCaptureBufferLost(
                session,
                request, surface, frameNumber
            )
        }
    }

    /**
     * Camera2 invokes this only on API 34 and above, so on older devices the wrapped callback
     * never receives it.
     */
    override fun onReadoutStarted(
        session: android.hardware.camera2.CameraCaptureSession,
        request: android.hardware.camera2.CaptureRequest,
        timestamp: Long,
        frameNumber: Long
    ) {
        executor.execute {
            callback.onReadoutStarted(
                session,
                request, timestamp, frameNumber
            )
        }
    }
}
