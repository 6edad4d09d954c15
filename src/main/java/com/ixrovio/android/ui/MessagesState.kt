/*
 * Outgoing and incoming message rows plus a report count, empty by default.
 */
package com.ixrovio.android.ui

internal data class MessagesState(
    val outgoing: List<Line> = emptyList(),
    val incoming: List<Line> = emptyList(),
    val toReport: Int = 0,
)
