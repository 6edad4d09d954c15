/*
 * Holds the delay before the next heartbeat and an optional device status.
 */
package com.ixrovio.android.data

data class Heartbeat(
    val nextHeartbeatSeconds: Long,
    val deviceStatus: String?,
)
