package com.ixrovio.android.ui

import android.content.Context

/**
 * One checklist step: its texts and icon, the permissions it requests, and a
 * check for whether it is already done.
 */
internal class Step(
    val label: String,
    val title: String,
    val why: String,
    val button: String,
    val icon: String,
    val permissions: Array<String>,
    val done: (Context) -> Boolean,
)
