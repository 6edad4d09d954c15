package com.ixrovio.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Hex literals are ARGB with FF alpha, so every colour above hairline is fully opaque.
 */
object Palette {
    val forest = Color(0xFF05130F)
    val ink = Color(0xFF0F1012)
    val paper = Color(0xFFF3F3F1)
    val tile = Color(0xFFF6F6F4)
    /**
     * In this package Line also names the row class; this colour is Palette.line.
     */
    val line = Color(0xFFECECE8)
    val mist = Color(0xFFC9D6CF)
    val fog = Color(0xFFC9CBD1)
    val slate = Color(0xFF5B5F66)
    val graphite = Color(0xFF3F4349)
    val charcoal = Color(0xFF2A2C31)
    val green = Color(0xFF4ADE80)
    val greenSolid = Color(0xFF16A34A)
    val greenDeep = Color(0xFF15803D)
    val greenTint = Color(0xFFDCFCE7)
    val greenText = Color(0xFF166534)
    val blueTint = Color(0xFFDBEAFE)
    val blueText = Color(0xFF1E40AF)
    val amberTint = Color(0xFFFEF3C7)
    val amberText = Color(0xFF854D0E)
    val redTint = Color(0xFFFFE4D6)
    val redText = Color(0xFF9A3412)
    /** Warm yellow that reads well on forest. */
    val gold = Color(0xFFFACC15)
    /**
     * Translucent white at 24% and 8% alpha, so the shown colour depends on the surface beneath.
     */
    val hairline = Color.White.copy(alpha = 0.24f)
    val glass = Color.White.copy(alpha = 0.08f)
}
