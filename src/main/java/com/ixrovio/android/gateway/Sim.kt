package com.ixrovio.android.gateway

/** An active SIM: its slot (0-based), subscription, operator name and number when readable. */
data class Sim(
    val slot: Int,
    val subscriptionId: Int,
    val carrier: String,
    val number: String?,
)
