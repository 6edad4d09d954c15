/*
 * Declares getter and setter pairs for the per-output settings used when building an
 * OutputConfiguration: physical camera id, stream use case, mirror mode, timestamp base, dynamic
 * range profile, surface group id and sensor pixel modes.
 */
package androidx.camera.camera2.interop

/**
 * Interface delegated to CameraX Config classes implementing config for creating
 * [android.hardware.camera2.params.OutputConfiguration] interop.
 */
public interface OutputConfigurationInterop {
    public fun getPhysicalCameraId(): String?

    public fun setPhysicalCameraId(value: String?)

    public fun getStreamUseCase(): Long

    public fun setStreamUseCase(value: Long)

    public fun getMirrorMode(): Int

    public fun setMirrorMode(value: Int)

    public fun getTimestampBase(): Int

    public fun setTimestampBase(value: Int)

    public fun getDynamicRangeProfile(): Long

    public fun setDynamicRangeProfile(value: Long)

    public fun getSurfaceGroupId(): Int

    public fun setSurfaceGroupId(value: Int)

    public fun getSensorPixelModesUsed(): Set<Int>

    public fun setSensorPixelModesUsed(value: Set<Int>)

    /**
     * Adds a single mode to the current set, unlike setSensorPixelModesUsed, which replaces the
     * whole set.
     */
    public fun addSensorPixelModeUsed(sensorPixelMode: Int)
}
