package com.ixrovio.android.ui

import com.ixrovio.android.gateway.Sim

/** Device and SIM state the Settings screen renders. */
internal data class SettingsState(
    val dailyLimit: Int = 0,
    val sims: List<Sim> = emptyList(),
    val defaultSlot: Int = 0,
    val forwardIncoming: Boolean = true,
    val batterySavingOff: Boolean = true,
    val canNotify: Boolean = true,
)
