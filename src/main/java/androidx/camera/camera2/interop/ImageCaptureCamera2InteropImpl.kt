/*
 * Gives image-capture interop one MutableConfig, shared by its output-configuration and
 * still-capture delegate methods.
 */
package androidx.camera.camera2.interop

import androidx.camera.core.impl.MutableConfig

internal class ImageCaptureCamera2InteropImpl(override val mutableConfig: MutableConfig) :
    ImageCaptureCamera2Interop(),
    OutputConfigurationInteropDelegate,
    StillCaptureInteropDelegate
