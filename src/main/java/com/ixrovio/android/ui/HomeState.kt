/*
 * Holds one immutable snapshot of everything the home screen displays. The defaults describe an
 * empty, unpaused device with no contact.
 */
package com.ixrovio.android.ui

import com.ixrovio.android.data.Today
import com.ixrovio.android.gateway.Sim

internal data class HomeState(
    val today: Today = Today(0, 0, 0, 0, 0),
    val limit: Int = 0,
    val sims: List<Sim> = emptyList(),
    val defaultSlot: Int = 0,
    val canReadSims: Boolean = true,
    val canSend: Boolean = true,
    val paused: Boolean = false,
    val pausedByServer: Boolean = false,
    val battery: Int? = null,
    val network: String = "NONE",
    val lastContactAt: Long = 0,
    val lastHeartbeatAt: Long = 0,
    val now: Long = System.currentTimeMillis(),
) {
    /**
     * True only when the last contact is under 60 seconds older than now. For example, now 100_000
     * and lastContactAt 50_000 gives 50_000, so the result is true. Since now is fixed when the
     * state is built, this only changes when a new snapshot is made.
     */
    val connected: Boolean get() = now - lastContactAt < 60_000L
}
