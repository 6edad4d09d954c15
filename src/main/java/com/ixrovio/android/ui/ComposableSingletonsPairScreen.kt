/*
 * Holds three row-content lambdas as vals on an object, so each is built once and the same
 * instance is reused wherever it is passed. Each is a RowScope extension, so it can only run
 * inside a Row, which lays its children out left to right. logoLambda puts a badge beside a
 * two-line title, scanQrLabelLambda pairs a dark circular QR icon with a centred label, and
 * enterCodeLambda is one white label.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPairScreen {
    val logoLambda: @Composable RowScope.() -> Unit = {
        LogoBadge()
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The 1dp spacing on the Column and the 1.1 lineHeight on both lines keep the two
            // title lines stacked as one tight block.
            Label(
                text = "YourSMS",
                size = 18,
                weight = 600,
                family = InterTight,
                tracking = -0.02,
                lineHeight = 1.1,
            )
            // With no size, this line takes Label's default rather than the 18 above.
            Label(
                text = "Gateway",
                color = Palette.green,
                weight = 500,
                family = InterTight,
                lineHeight = 1.1,
            )
        }
    }

    /**
     * The circle takes 8 + 40 = 48dp at the start, so the label's 48dp end padding mirrors it.
     * With weight(1f) filling the rest, the text centres across the whole row rather than only the
     * space after the icon.
     */
    val scanQrLabelLambda: @Composable RowScope.() -> Unit = {
        Box(
            modifier =
                Modifier
                    .padding(start = 8.dp)
                    .size(40.dp)
                    .background(color = Palette.ink, shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A 20dp icon centred in the 40dp circle leaves 10dp on each side.
            StrokeIcon(
                path = Icons.QR,
                size = 20.dp,
                color = Color.White,
            )
        }
        Label(
            text = "Scan QR code",
            color = Palette.ink,
            size = 16,
            weight = 600,
            modifier =
                Modifier.weight(1f).padding(end = 48.dp),
            align = TextAlign.Center,
        )
    }

    /**
     * Same text as enterCodeByHandLambda in ComposableSingletonsScanScreen, but white instead of
     * Palette.ink.
     */
    val enterCodeLambda: @Composable RowScope.() -> Unit = {
        Label(
            text = "Enter the code by hand",
            color = Color.White,
            size = 16,
            weight = 500,
        )
    }
}
