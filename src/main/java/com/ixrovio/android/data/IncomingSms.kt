/*
 * One received message as stored in the incoming table; simSlot is null when none was recorded.
 */
package com.ixrovio.android.data

data class IncomingSms(
    val localId: String,
    val sender: String,
    val body: String,
    val simSlot: Int?,
    val receivedAt: Long,
    val forwarded: Boolean,
)
