/*
 * Holds a device token together with an optional team name.
 */
package com.ixrovio.android.data

data class Registration(val deviceToken: String, val teamName: String?)
