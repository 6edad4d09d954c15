/*
 * Builds a tabbed main screen: a content area that shows one of three screens, above a bottom bar
 * of pill-shaped tab buttons made from Tab.entries. The selected tab is a single piece of saved
 * state, and tapping a pill writes it, which recomposes both the content and the bar. refreshing
 * is a separate helper that reruns a loader on the IO dispatcher every second and exposes the
 * latest result as Compose State.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun MainScreen(onSetup: () -> Unit) {
    // rememberSaveable keeps the chosen tab across configuration changes, and it starts on Home.
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }

    Screen(onDark = false) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Palette.paper)
        ) {
            // weight(1f) gives the content all the height left after the bar is measured. Only the
            // top and side insets are applied here, because the bar handles the bottom with
            // navigationBarsPadding.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            ) {
                // Only the selected screen is in the composition, so switching tabs drops the
                // previous screen's unsaved remembered state.
                when (tab) {
                    Tab.Home -> HomeScreen(onSetup)
                    Tab.Messages -> MessagesScreen()
                    Tab.Settings -> SettingsScreen()
                }
            }

            // The background comes before navigationBarsPadding, so the white rounded bar extends
            // under the navigation bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .navigationBarsPadding()
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each entry gets an equal weight, so with three tabs each pill takes a third of
                // the width left after the two 8dp gaps.
                Tab.entries.forEach { item ->
                    val selected = item == tab
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .then(if (selected) Modifier.shadow(6.dp, CircleShape) else Modifier)
                            .height(52.dp)
                            .clip(CircleShape)
                            .background(if (selected) Palette.ink else Color.Transparent)
                            .clickable(role = Role.Tab) {
                                tab = item
                            }.semantics {
                                this.selected = selected
                            },
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val color = if (selected) Color.White else Palette.ink
                        StrokeIcon(item.icon, 20.dp, color, width = 1.7f)
                        Label(item.label, color = color, weight = 500, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * produceState returns initial until the first load finishes. It restarts the loop whenever any
 * key changes and cancels it when the caller leaves the composition.
 */
@Composable
fun <T> refreshing(initial: T, vararg keys: Any?, load: () -> T): State<T> {
    return produceState(initial, *keys) {
        while (true) {
            // load runs on the IO dispatcher, so it may block without stalling the UI thread.
            value = withContext(Dispatchers.IO) { load() }
            // The wait starts after load returns, so each cycle takes the load time plus one
            // second. This delay is where cancellation ends the loop.
            delay(1_000)
        }
    }
}
