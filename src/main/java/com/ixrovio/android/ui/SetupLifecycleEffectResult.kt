package com.ixrovio.android.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause/dispose result of the setup screen's resume effect; nothing is undone on pause.
 */
private class SetupLifecycleEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * No cleanup runs on pause or dispose, so each resume starts the effect again without any
     * teardown.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
