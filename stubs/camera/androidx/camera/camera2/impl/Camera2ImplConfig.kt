// Stand-in for CameraX written for this project: a declaration the copied camera2 interop classes
// need, with no camera behind it.
package androidx.camera.camera2.impl

import android.hardware.camera2.CameraDevice
import androidx.camera.core.impl.Config

object Camera2ImplConfig {
    val SESSION_PHYSICAL_CAMERA_ID_OPTION = Config.Option<String?>("camera2.session.physicalCameraId")
    val STREAM_USE_CASE_OPTION = Config.Option<Long>("camera2.streamUseCase")
    val SESSION_MIRROR_MODE_OPTION = Config.Option<Int>("camera2.session.mirrorMode")
    val TIMESTAMP_BASE_OPTION = Config.Option<Int>("camera2.timestampBase")
    val DYNAMIC_RANGE_PROFILE_OPTION = Config.Option<Long>("camera2.dynamicRangeProfile")
    val SURFACE_GROUP_ID_OPTION = Config.Option<Int>("camera2.surfaceGroupId")
    val SENSOR_PIXEL_MODES_USED_OPTION = Config.Option<Set<Int>>("camera2.sensorPixelModesUsed")
    val DEVICE_STATE_CALLBACK_OPTION = Config.Option<CameraDevice.StateCallback?>("camera2.deviceStateCallback")
}
