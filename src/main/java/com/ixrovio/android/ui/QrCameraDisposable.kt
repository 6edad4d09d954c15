/*
 * Camera cleanup for a DisposableEffect: unbinds all camera use cases, then shuts down the
 * analyzer executor.
 */
package com.ixrovio.android.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService

internal class QrCameraDisposable(
    private val scope: DisposableEffectScope,
    private val analyzer: ExecutorService,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps a failure in getting the provider or unbinding from skipping the
        // executor shutdown.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        analyzer.shutdown()
    }
}
