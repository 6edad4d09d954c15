/*
 * Holds two reusable RowScope label lambdas for the scan screen, both Palette.ink at weight 500,
 * which render only when invoked inside a Row.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsScanScreen {
    val enterCodeByHandLambda: @Composable RowScope.() -> Unit = {
        Label(
            text = "Enter the code by hand",
            color = Palette.ink,
            size = 16,
            weight = 500,
        )
    }

    /**
     * No size is set, so Label's default applies instead of the 16 above, and 16dp of padding sits
     * on each side.
     */
    val scanAgainLambda: @Composable RowScope.() -> Unit = {
        Label(
            text = "Scan again",
            color = Palette.ink,
            weight = 500,
            modifier =
                Modifier.padding(horizontal = 16.dp),
        )
    }
}
