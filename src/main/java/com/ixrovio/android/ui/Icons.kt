/*
 * Keeps each icon's SVG path data as a compile-time string constant, so a path parser can build
 * the icon from it wherever it is drawn.
 */
package com.ixrovio.android.ui

// ─── Icons ───────────────────────────────────────────────────────────────────────
//
// SVG path data for the app's icons.

object Icons {
    const val HOME = "M3 10.5 12 3l9 7.5V20a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z"
    /**
     * Some constants pack several subpaths into one string, each starting with a new M command.
     * The parser used must therefore accept multiple movetos and a mix of absolute (upper-case)
     * and relative (lower-case) commands.
     */
    const val SLIDERS = "M4 7h9.5M18.5 7H20M4 17h1.5M10.5 17H20M16 9.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5z M8 19.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5z"
    const val SIM = "M7 3h7l5 5v11a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2zM9 12h6v6H9z"
    const val PLUG = "M9 3v5M15 3v5M6 8h12v3a6 6 0 0 1-12 0zM12 17v4"
    const val BATTERY = "M5 8h13a1 1 0 0 1 1 1v6a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1zM21.5 11v2M7.5 11v2"
    const val CLOSE = "M6 6l12 12M18 6 6 18"
    const val QR = "M4 8V5a1 1 0 0 1 1-1h3M16 4h3a1 1 0 0 1 1 1v3M20 16v3a1 1 0 0 1-1 1h-3M8 20H5a1 1 0 0 1-1-1v-3 M9 9h2v2H9zM13 13h2v2h-2zM13 9h2M9 13v2"
    const val CHECK = "M5 12.5l4.5 4.5L19 7.5"
    const val MESSAGE = "M21 12a8 8 0 0 1-11.6 7.1L4 20l1-4.6A8 8 0 1 1 21 12z"
    const val BELL = "M6 16v-5a6 6 0 1 1 12 0v5l1.5 2h-15zM10 20.5a2.2 2.2 0 0 0 4 0"
    const val ARROW_RIGHT = "M5 12h14M13 6l6 6-6 6"
    const val ARROW_LEFT = "M19 12H5M11 6l-6 6 6 6"
}
