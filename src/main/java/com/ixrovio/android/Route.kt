package com.ixrovio.android

/**
 * The screens App() moves between. An enum, so rememberSaveable keeps the current one in the
 * saved state.
 */
enum class Route { Welcome, HowItWorks, BeforeStart, Pair, Scan, Setup, Main }
