package com.ixrovio.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Hex literals are ARGB with FF alpha, so every colour above Hairline is fully opaque.
 */
object Palette {
    val Forest = Color(0xFF05130F)
    val Ink = Color(0xFF0F1012)
    val Paper = Color(0xFFF3F3F1)
    val Tile = Color(0xFFF6F6F4)
    /**
     * In this package Line also names the row class, so refer to this as Palette.Line.
     */
    val Line = Color(0xFFECECE8)
    val Mist = Color(0xFFC9D6CF)
    val Fog = Color(0xFFC9CBD1)
    val Slate = Color(0xFF5B5F66)
    val Graphite = Color(0xFF3F4349)
    val Charcoal = Color(0xFF2A2C31)
    val Green = Color(0xFF4ADE80)
    val GreenSolid = Color(0xFF16A34A)
    val GreenDeep = Color(0xFF15803D)
    val GreenTint = Color(0xFFDCFCE7)
    val GreenText = Color(0xFF166534)
    val BlueTint = Color(0xFFDBEAFE)
    val BlueText = Color(0xFF1E40AF)
    val AmberTint = Color(0xFFFEF3C7)
    val AmberText = Color(0xFF854D0E)
    val RedTint = Color(0xFFFFE4D6)
    val RedText = Color(0xFF9A3412)
    /**
     * Translucent white at 24% and 8% alpha, so the shown colour depends on the surface beneath.
     */
    val Hairline = Color.White.copy(alpha = 0.24f)
    val Glass = Color.White.copy(alpha = 0.08f)
}
