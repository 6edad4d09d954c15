/*
 * Adapts the setup screen's allow step into a () -> Unit, so it can be passed wherever a
 * no-argument callback is expected.
 */
package com.ixrovio.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Runs the setup screen's allow action for the current step.
 */
internal class SetupAllowAction(
    private val askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val current: MutableIntState,
    private val done: MutableState<List<Boolean>>,
    private val askedAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders themselves, not their values, so allow sees the screen's values
        // at click time rather than at construction.
        allow(askPermissions, context, current, done, askedAt)
    }
}
