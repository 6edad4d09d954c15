/*
 * Lists the app's three tabs, each pairing its label with an Icons constant.
 */
package com.ixrovio.android.ui

internal enum class Tab(val label: String, val icon: String) {
    Home("Home", Icons.HOME),
    Messages(
        "Messages",
        Icons.MESSAGE,
    ),
    Settings(
        "Settings",
        Icons.SLIDERS,
    ),
}
