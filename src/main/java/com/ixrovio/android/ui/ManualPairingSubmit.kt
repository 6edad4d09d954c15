/*
 * Packages the manual pairing sheet's state holders, coroutine scope and app into a no-argument
 * callable, so the submit action fits any () -> Unit slot.
 */
package com.ixrovio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.ixrovio.android.GatewayApp
import kotlinx.coroutines.CoroutineScope

/**
 * Submit action of the manual pairing sheet, bound to the sheet's state.
 */
internal class ManualPairingSubmit(
    private val scope: CoroutineScope,
    private val server: MutableState<String>,
    private val code: MutableState<TextFieldValue>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val app: GatewayApp,
    private val onPaired: () -> Unit,
) : () -> Unit {
    /**
     * Each call passes the same captured MutableState holders, so manualPairingSheetSubmit works
     * on the sheet's current values.
     */
    override fun invoke() = manualPairingSheetSubmit(scope, server, code, name, error, busy, app, onPaired)
}
