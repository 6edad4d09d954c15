package com.ixrovio.android.data

/** Today's job counts; inFlight counts jobs not finished yet, whatever their day. */
data class Today(
    val attempted: Int,
    val sent: Int,
    val delivered: Int,
    val failed: Int,
    val inFlight: Int,
)
