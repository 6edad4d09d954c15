package com.ixrovio.android.ui

/**
 * Each icon is an SVG path-data string.
 */
internal enum class Tab(val label: String, val icon: String) {
    Home("Home", "M3 10.5 12 3l9 7.5V20a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z"),
    Messages(
        "Messages",
        "M21 12a8 8 0 0 1-11.6 7.1L4 20l1-4.6A8 8 0 1 1 21 12z",
    ),
    /**
     * The trailing space keeps the two joined subpaths apart.
     */
    Settings(
        "Settings",
        "M4 7h9.5M18.5 7H20M4 17h1.5M10.5 17H20M16 9.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5z " +
            "M8 19.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5z",
    ),
}
