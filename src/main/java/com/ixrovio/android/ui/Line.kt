/*
 * Immutable row model for one message line, carrying display text, status colours and an owed
 * flag.
 */
package com.ixrovio.android.ui

import androidx.compose.ui.graphics.Color

internal data class Line(
    val id: String,
    val number: String,
    val time: String,
    val body: String,
    val status: String,
    val statusBackground: Color,
    val statusColor: Color,
    val note: String,
    val owed: Boolean,
)
