/*
 * Keeps one composable row body as a val of a singleton object, so every use gets the same lambda
 * instance.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared content of the "Set up" pill button.
object ComposableSingletonsHomeScreen {
    /**
     * The 18 dp horizontal padding is the text's inset on each side inside the row.
     */
    internal val setUpLambda: @Composable RowScope.() -> Unit = { Label("Set up", weight = 500, color = Color.White, modifier = Modifier.padding(horizontal = 18.dp)) }
}
