/*
 * Keeps four composable row bodies as vals of one object, so each caller gets the same lambda
 * instance; two draw ink labels, one a white label and one a badge.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared row contents of the onboarding hero and pill buttons.
object ComposableSingletonsOnboardingScreens {
    /**
     * This label sets no padding, unlike the other labels here.
     */
    internal val pairThisPhoneLambda: @Composable RowScope.() -> Unit = {
        Label("Pair this phone", size = 16, weight = 600, color = Palette.ink)
    }

    /**
     * Uses the same weight, white color and 18 dp inset as the home screen's Set up label.
     */
    internal val skipLambda: @Composable RowScope.() -> Unit = {
        Label("Skip", weight = 500, color = Color.White, modifier = Modifier.padding(horizontal = 18.dp))
    }

    internal val logoLambda: @Composable RowScope.() -> Unit = { LogoBadge() }

    /**
     * A row lays its children out in order, so the 40 dp ink circle with its white arrow follows
     * the label; 26 dp start, 12 dp gap and 8 dp end padding set the spacing.
     */
    internal val nextLambda: @Composable RowScope.() -> Unit = {
        Label("Next", size = 16, weight = 600, color = Palette.ink, modifier = Modifier.padding(start = 26.dp, end = 12.dp))
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(40.dp)
                .background(Palette.ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) { StrokeIcon(Icons.ARROW_RIGHT, size = 18.dp, color = Color.White, width = 2f) }
    }
}
