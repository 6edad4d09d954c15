package com.ixrovio.android.ui

import androidx.compose.runtime.MutableState
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.data.PairingLink
import com.ixrovio.android.defaultDeviceName
import com.ixrovio.android.pair

/**
 * Pairs with the scanned link, stores the resulting error (null on success), clears the busy
 * flag and reports success through [onPaired].
 */
internal suspend fun scanPairing(
    app: GatewayApp,
    link: PairingLink,
    onPaired: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The result is an error message, or null on success.
    val failure = app.pair(link.serverUrl, link.code, defaultDeviceName(), link.team)
    error.value = failure
    // Busy is cleared on both outcomes, before onPaired runs.
    busy.value = false
    // onPaired fires only when pairing returned null.
    if (error.value == null) onPaired()
}
