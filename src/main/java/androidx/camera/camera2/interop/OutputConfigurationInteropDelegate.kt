/*
 * Implements every OutputConfigurationInterop method as a read or write of one Camera2ImplConfig
 * option in mutableConfig, which the implementing class supplies. Getters fall back to a fixed
 * default when the option is unset, and setters overwrite any earlier value. Sensor pixel modes
 * can be replaced as a whole or grown one at a time through a read-modify-write of the stored set.
 */
package androidx.camera.camera2.interop

import androidx.camera.camera2.impl.Camera2ImplConfig
import androidx.camera.core.impl.MutableConfig

@OptIn(ExperimentalCamera2Interop::class)
internal interface OutputConfigurationInteropDelegate : OutputConfigurationInterop {
    val mutableConfig: MutableConfig

    override fun getPhysicalCameraId(): String? =
        mutableConfig.retrieveOption(Camera2ImplConfig.SESSION_PHYSICAL_CAMERA_ID_OPTION, null)

    /**
     * Passing null inserts null rather than calling removeOption, unlike the device-callback
     * setter.
     */
    override fun setPhysicalCameraId(value: String?) {
        mutableConfig.insertOption(
            Camera2ImplConfig.SESSION_PHYSICAL_CAMERA_ID_OPTION,
            value,
        )
    }

    /**
     * An unset option yields 0, and the result is converted to Long.
     */
    override fun getStreamUseCase(): Long =
        mutableConfig
            .retrieveOption(
                Camera2ImplConfig.STREAM_USE_CASE_OPTION,
                0,
            )
            .toLong()

    override fun setStreamUseCase(value: Long) {
        mutableConfig.insertOption(Camera2ImplConfig.STREAM_USE_CASE_OPTION, value)
    }

    override fun getMirrorMode(): Int =
        mutableConfig.retrieveOption(
            Camera2ImplConfig.SESSION_MIRROR_MODE_OPTION,
            0,
        )

    override fun setMirrorMode(value: Int) {
        mutableConfig.insertOption(Camera2ImplConfig.SESSION_MIRROR_MODE_OPTION, value)
    }

    override fun getTimestampBase(): Int =
        mutableConfig.retrieveOption(
            Camera2ImplConfig.TIMESTAMP_BASE_OPTION,
            0,
        )

    override fun setTimestampBase(value: Int) {
        mutableConfig.insertOption(Camera2ImplConfig.TIMESTAMP_BASE_OPTION, value)
    }

    /**
     * The fallback here is 1 rather than the 0 used by the other numeric getters, and the result
     * is converted to Long.
     */
    override fun getDynamicRangeProfile(): Long =
        mutableConfig
            .retrieveOption(
                Camera2ImplConfig.DYNAMIC_RANGE_PROFILE_OPTION,
                1,
            )
            .toLong()

    override fun setDynamicRangeProfile(value: Long) {
        mutableConfig.insertOption(Camera2ImplConfig.DYNAMIC_RANGE_PROFILE_OPTION, value)
    }

    /**
     * An unset option returns -1 rather than 0.
     */
    override fun getSurfaceGroupId(): Int =
        mutableConfig.retrieveOption(
            Camera2ImplConfig.SURFACE_GROUP_ID_OPTION,
            -1,
        )

    override fun setSurfaceGroupId(value: Int) {
        mutableConfig.insertOption(Camera2ImplConfig.SURFACE_GROUP_ID_OPTION, value)
    }

    override fun getSensorPixelModesUsed(): Set<Int> =
        mutableConfig.retrieveOption(Camera2ImplConfig.SENSOR_PIXEL_MODES_USED_OPTION, emptySet())

    override fun setSensorPixelModesUsed(value: Set<Int>) {
        mutableConfig.insertOption(Camera2ImplConfig.SENSOR_PIXEL_MODES_USED_OPTION, value)
    }

    /**
     * Reads the current set, or an empty set if none is stored, and inserts a new set with the
     * mode added. For example, {0} plus 1 gives {0, 1}, while adding 0 again leaves the contents
     * as {0} because sets drop duplicates.
     */
    override fun addSensorPixelModeUsed(sensorPixelMode: Int) {
        val sensorPixelModesUsed =
            mutableConfig.retrieveOption(
                Camera2ImplConfig.SENSOR_PIXEL_MODES_USED_OPTION,
                emptySet<Int>(),
            )
        mutableConfig.insertOption(
            Camera2ImplConfig.SENSOR_PIXEL_MODES_USED_OPTION,
            sensorPixelModesUsed + sensorPixelMode,
        )
    }
}
