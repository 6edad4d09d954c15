/*
 * Lists which dialog the home screen shows, with None for no dialog.
 */
package com.ixrovio.android.ui

internal enum class Dialog { None, DailyLimit, DefaultSim, Unpair }
