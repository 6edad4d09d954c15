/*
 * Draws the three onboarding pages shown before pairing. WelcomeScreen, HowItWorksScreen and
 * BeforeStartScreen each pass a page index, their texts and their own buttons to OnboardingPage,
 * which lays out the shared frame: a header, progress dots, a scrolling text area and a fixed
 * button column at the bottom. The screens hold no state of their own. Every move to another page
 * happens through the callbacks their caller passes in.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** First page: what the gateway is. Skip jumps straight to pairing. */
@Composable
fun WelcomeScreen(onNext: () -> Unit, onSkip: () -> Unit) {
    // page = 0 makes the first of the three progress dots the wide one. This is the only page that
    // passes onSkip, so the Skip pill appears only here.
    OnboardingPage(
        page = 0,
        onSkip = onSkip,
        eyebrow = "SMS gateway",
        title = "Send SMS from your server through this phone",
        text = "Pair this phone with your dashboard once. From then on it sends the text messages " +
            "your apps ask for, on its own SIM card, and passes the replies back.",
    ) {
        // SpaceBetween spreads the label content across the full width of the button, pushing its
        // first and last items to the two edges.
        PillButton(onNext, Modifier.fillMaxWidth(), glow = true, arrangement = Arrangement.SpaceBetween, content = ComposableSingletonsOnboardingScreens.nextLambda)
    }
}

/** Second page: the three things the gateway does. Scan jumps straight to pairing. */
@Composable
fun HowItWorksScreen(onNext: () -> Unit, onScanQr: () -> Unit) {
    // Passes points instead of text, so the body is three icon rows rather than a paragraph. No
    // eyebrow is given, so none is drawn.
    OnboardingPage(
        page = 1,
        title = "How it works",
        points = listOf(
            Point(Icons.QR, "Pair once", "Scan the QR code from your dashboard, or type its pairing code."),
            Point(Icons.MESSAGE, "Messages go out", "The server hands this phone SMS jobs. It sends each one on the SIM you choose and reports how it went."),
            Point(Icons.ARROW_LEFT, "Replies come back", "Text messages this phone receives are passed on to the server."),
        ),
    ) {
        PillButton(onNext, Modifier.fillMaxWidth(), glow = true, arrangement = Arrangement.SpaceBetween, content = ComposableSingletonsOnboardingScreens.nextLambda)
        // Both buttons go into OnboardingPage's button column, 8 dp apart, below the scrolling
        // area.
        TextPill(Icons.QR, "I have a QR code", onScanQr)
    }
}

/** Last page: what the phone needs. Done leads to pairing. */
@Composable
fun BeforeStartScreen(onDone: () -> Unit) {
    OnboardingPage(
        page = 2,
        title = "Before you start",
        points = listOf(
            Point(Icons.SIM, "A SIM card that can send SMS", "Your mobile plan decides what each message costs."),
            Point(Icons.PLUG, "A charger", "The phone works all day, so keep it plugged in."),
            Point(Icons.HOME, "A steady connection", "Wi-Fi or mobile data, so the phone can reach your server at any time."),
        ),
    ) {
        // No arrangement is given here, so the label keeps PillButton's own default layout.
        PillButton(onDone, Modifier.fillMaxWidth(), glow = true, content = ComposableSingletonsOnboardingScreens.pairThisPhoneLambda)
    }
}

/** One line of an onboarding page: an icon, a short title and its explanation. */
private class Point(val icon: String, val title: String, val text: String)

/**
 * Forest backdrop with the logo, an optional Skip pill and the progress dots; the texts scroll,
 * the [buttons] stay at the bottom.
 */
@Composable
private fun OnboardingPage(
    page: Int,
    title: String,
    onSkip: (() -> Unit)? = null,
    eyebrow: String? = null,
    text: String? = null,
    points: List<Point> = emptyList(),
    buttons: @Composable ColumnScope.() -> Unit,
) {
    Screen(onDark = true) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Palette.forest)
                .safeDrawingPadding()
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Row(content = ComposableSingletonsOnboardingScreens.logoLambda)
                // The weighted spacer takes all free width, which pushes the Skip pill to the
                // right edge of the header row.
                Spacer(Modifier.weight(1f))
                if (onSkip != null) {
                    PillButton(onSkip, background = Palette.glass, border = Palette.hairline, height = 40.dp, content = ComposableSingletonsOnboardingScreens.skipLambda)
                }
            }
            // weight(1f) gives this column all the height left after the header and the buttons. A
            // long text therefore scrolls inside it, while the buttons stay at the bottom of the
            // screen.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 28.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Exactly three dots are drawn, one for each page index from 0 to 2. The dot
                    // whose index equals page becomes a 24 by 8 dp white pill, and the others are
                    // 8 dp circles. For page = 1 the middle dot is the wide one. A page outside
                    // 0..2 would leave all the dots small.
                    repeat(3) { i ->
                        Box(
                            Modifier
                                .size(if (i == page) 24.dp else 8.dp, 8.dp)
                                .background(if (i == page) Color.White else Palette.hairline, CircleShape),
                        )
                    }
                }
                // The eyebrow and the text are drawn only when given, so each page picks its own
                // mix of parts.
                eyebrow?.let { Eyebrow(it, Palette.mist) }
                Title(title, size = 32)
                text?.let { Label(it, size = 16, color = Palette.mist, lineHeight = 1.45) }
                // An empty list, as on the first page, draws no rows.
                points.forEach { point ->
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.size(44.dp).background(Palette.glass, CircleShape), contentAlignment = Alignment.Center) {
                            StrokeIcon(point.icon, 22.dp, Palette.green)
                        }
                        // weight(1f) lets the text column wrap within the width left beside the 44
                        // dp icon circle.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Label(point.title, size = 16, weight = 600)
                            Label(point.text, size = 14, color = Palette.mist, lineHeight = 1.45)
                        }
                    }
                }
            }
            // The caller's buttons are laid out here, outside the scroll area, so they stay
            // visible whatever the text length.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = buttons)
        }
    }
}

/** A borderless pill with an icon and a white label. */
@Composable
private fun TextPill(icon: String, text: String, onClick: () -> Unit) {
    // A transparent background and no border argument mean only the icon and the label show. The
    // pill still fills the width and is 48 dp tall.
    PillButton(onClick, Modifier.fillMaxWidth(), background = Color.Transparent, height = 48.dp) {
        StrokeIcon(icon, 18.dp, Color.White)
        Spacer(Modifier.width(10.dp))
        Label(text, size = 16, weight = 500, color = Color.White)
    }
}
