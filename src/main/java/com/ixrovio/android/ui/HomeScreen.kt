/*
 * Draws the gateway's home dashboard from one HomeState snapshot that HomeScreen builds from the
 * phone, the app's store and its database. HomeScreen places an identity bar above a scrolling
 * column. It passes the snapshot to GatewayCard, TodayCard, SimCard and three Fact tiles, which
 * only read it. The one write is the pause toggle: it flips the stored paused flag, bumps the
 * revision counter handed to refreshing, then starts GatewayService and asks it to report in.
 * Small helpers turn counts, network types and elapsed times into display text.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.R
import com.ixrovio.android.data.Today
import com.ixrovio.android.data.maskNumber
import com.ixrovio.android.gateway.GatewayService
import com.ixrovio.android.gateway.Phone
import java.text.NumberFormat

/** The status dashboard: pairing, connection, gateway state, today's counts, SIMs and device facts. */
@Composable
fun HomeScreen(onSetup: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a GatewayApp.
    val app = context.applicationContext as GatewayApp
    // Remembered counter passed to refreshing together with an empty HomeState(); only onToggle
    // below changes it.
    var revision by remember { mutableIntStateOf(0) }
    val state by refreshing(HomeState(), revision) {
        // SIMs are read once, so the sims list and defaultSlot come from the same read.
        val sims = Phone.sims(context)
        // defaultSlot is the stored default slot if a listed SIM has it, else the first SIM's
        // slot, else 0. For example, a stored slot of 2 with SIMs in slots 0 and 1 gives 0, and no
        // SIMs at all also gives 0.
        HomeState(
            today = app.db.today(GatewayService.startOfToday()),
            limit = app.store.dailyLimit,
            sims = sims,
            defaultSlot = sims.firstOrNull { it.slot == app.store.defaultSimSlot }?.slot
                ?: sims.firstOrNull()?.slot ?: 0,
            canReadSims = Phone.canReadSims(context),
            canSend = Phone.canSendSms(context),
            paused = app.store.paused,
            pausedByServer = app.store.pausedByServer,
            battery = Phone.batteryLevel(context),
            network = Phone.network(context).first,
            lastContactAt = app.store.lastContactAt,
            lastHeartbeatAt = app.store.lastHeartbeatAt,
        )
    }

    // The scrolling column below takes weight(1f), so it fills the height left under the identity
    // bar and only the cards scroll.
    Column(modifier = Modifier.fillMaxSize()) {
        // Identity bar.
        Row(
            Modifier
                .padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(46.dp, 42.dp),
            )
            // weight(1f) gives the name column whatever width the logo and the status pill leave.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Title(app.store.deviceName, 20)
                // An empty or whitespace-only team name shows "Paired" instead of a team label.
                val teamName = app.store.teamName
                Label(
                    if (teamName.isBlank()) "Paired" else "Team $teamName",
                    size = 13,
                    color = Palette.slate,
                    maxLines = 1,
                )
            }
            Row(
                Modifier
                    .height(40.dp)
                    .background(Color.White, CircleShape)
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Two concentric circles: a 16 dp tinted ring with an 8 dp solid dot centred in
                // it, green when connected and red otherwise.
                Box(
                    Modifier
                        .size(16.dp)
                        .background(
                            if (state.connected) Palette.greenTint else Palette.redTint,
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(
                                if (state.connected) Palette.greenSolid else Palette.redText,
                                CircleShape,
                            ),
                    )
                }
                Label(if (state.connected) "Connected" else "Offline", weight = 500)
            }
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Remembered per app and context, so recomposition reuses the same lambda. The stored
            // paused flag is flipped before revision is bumped and before the service is started
            // and asked to report in.
            val onToggle: () -> Unit = remember(app, context) {
                {
                    app.store.paused = !app.store.paused
                    revision++
                    GatewayService.start(context)
                    GatewayService.reportInNow()
                }
            }
            GatewayCard(state, onSetup, onToggle)
            TodayCard(state.today, state.limit)
            SimCard(state, onSetup)

            // Battery, network and last heartbeat.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null battery level shows a dash instead of a percentage.
                Fact(
                    "Battery",
                    state.battery?.let { "$it%" } ?: "–",
                    Modifier.weight(1f),
                )
                Fact(
                    "Network",
                    networkName(state.network),
                    Modifier.weight(1f),
                )
                // ago receives both the elapsed time and the raw timestamp, so a heartbeat that
                // was never recorded (0) reads "Not yet" instead of a huge age.
                Fact(
                    "Heartbeat",
                    ago(state.now - state.lastHeartbeatAt, state.lastHeartbeatAt),
                    Modifier.weight(1f),
                )
            }
        }
    }
}

// Gateway state and its one action.
@Composable
private fun GatewayCard(state: HomeState, onSetup: () -> Unit, onToggle: () -> Unit) {
    // Uses attempted, not sent, and >=, so reaching the limit exactly already counts; a limit of 0
    // is always reached.
    val limitReached = state.today.attempted >= state.limit
    val working = state.canSend && !state.paused && !state.pausedByServer
    // Branch order sets priority: missing SMS permission beats any pause, and a pause beats the
    // limit. A paused phone over its limit shows "Paused".
    val title = when {
        !state.canSend -> "Not ready"
        state.paused || state.pausedByServer -> "Paused"
        limitReached -> "Limit reached"
        else -> "Running"
    }
    // Same priority as the title, but the local pause and the server pause are worded apart. Lost
    // connection is only mentioned when none of the earlier conditions hold.
    val text = when {
        !state.canSend -> "Allow SMS so this phone can send"
        state.paused -> "No new SMS jobs are accepted"
        state.pausedByServer -> "Paused from the dashboard"
        limitReached -> "Today's limit of ${count(state.limit)} SMS is used up"
        !state.connected -> "Can't reach the server. Trying again."
        else -> "Checking for SMS jobs"
    }
    // Null only for a server-only pause: onToggle flips just the local flag, so no button is
    // shown. If both pauses are set, "Resume gateway" is still offered. A reached limit still
    // offers "Pause gateway".
    val actionLabel = when {
        !state.canSend -> "Finish setup"
        state.paused -> "Resume gateway"
        state.pausedByServer -> null
        else -> "Pause gateway"
    }
    // working ignores the limit and the connection, so the card stays dark and striped when the
    // limit is used up or the server is unreachable.
    val foreground = if (working) Color.White else Palette.ink
    val secondary = if (working) Palette.fog else Palette.graphite
    val brush = if (working) {
        stripes(Palette.ink, Color(0xFF1D1F23), 8.dp)
    } else {
        stripes(Color.White, Palette.tile, 8.dp)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(brush, RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Eyebrow("Gateway", secondary)
            Title(
                title,
                size = 36,
                color = foreground,
            )
            Label(
                text,
                color = secondary,
            )
        }
        // The button runs onToggle when SMS can be sent and onSetup otherwise, which matches the
        // "Finish setup" label.
        if (actionLabel != null) {
            PillButton(
                if (state.canSend) onToggle else onSetup,
                background = if (working) Color.White else Palette.ink,
                height = 48.dp,
            ) {
                Label(
                    actionLabel,
                    Modifier.padding(horizontal = 22.dp),
                    15,
                    500,
                    if (working) Palette.ink else Color.White,
                )
            }
        }
    }
}

@Composable
private fun TodayCard(today: Today, limit: Int) {
    Card {
        Row(verticalAlignment = Alignment.Bottom) {
            Title("Today", 18, Modifier.weight(1f))
            Label(count(today.attempted), size = 13, weight = 600)
            Label(" of ${count(limit)} limit", size = 13, color = Palette.slate)
        }
        // Fill fraction of the bar: attempted divided by limit, clamped to 0..1. For example, 150
        // of 200 gives 0.75 and 300 of 200 gives 1. A limit of 0 or less draws a full bar instead
        // of dividing by zero.
        val portion = if (limit > 0) {
            (today.attempted.toFloat() / limit).coerceIn(0f, 1f)
        } else {
            1f
        }
        Box(
            Modifier.fillMaxWidth().height(8.dp).background(Palette.line, CircleShape),
        ) {
            Box(
                Modifier
                    .fillMaxWidth(portion)
                    .fillMaxHeight()
                    .background(Palette.ink, CircleShape),
            )
        }
        // The four tiles show Today's own fields. They are not split out of attempted, so they
        // need not add up to it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Count("Sent", today.sent, Modifier.weight(1f))
            Count("Delivered", today.delivered, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Count("Failed", today.failed, Modifier.weight(1f))
            Count("Waiting", today.inFlight, Modifier.weight(1f))
        }
    }
}

// SIMs, with the default one marked.
@Composable
private fun SimCard(state: HomeState, onSetup: () -> Unit) {
    Card {
        Title("SIM cards", 18)
        // Without SIM access a prompt with a setup button replaces the list. Because of the
        // else-if, the "no active SIM" message appears only when SIMs can be read.
        if (!state.canReadSims) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(
                    "This phone's own choice of SIM is used until you let the app see the SIM cards.",
                    Modifier.weight(1f),
                    color = Palette.slate,
                    lineHeight = 1.4,
                )
                PillButton(
                    onSetup,
                    background = Palette.ink,
                    height = 44.dp,
                    content = ComposableSingletonsHomeScreen.setUpLambda,
                )
            }
        } else if (state.sims.isEmpty()) {
            Label("No active SIM card in this phone.", color = Palette.slate)
        }
        // A divider goes before every SIM row except the first.
        state.sims.forEachIndexed { index, sim ->
            if (index > 0) {
                HorizontalDivider(color = Palette.line)
            }
            // When the list is empty, defaultSlot falls back to 0, but no row is drawn to match
            // it.
            val isDefault = sim.slot == state.defaultSlot
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Slots are zero-based, so slot 0 is labelled "SIM 1". The default SIM's badge is
                // dark with white text.
                Label(
                    "SIM ${sim.slot + 1}",
                    Modifier
                        .background(
                            if (isDefault) Palette.ink else Palette.line,
                            CircleShape,
                        )
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                    size = 12,
                    weight = 500,
                    color = if (isDefault) Color.White else Palette.graphite,
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row {
                        Label(
                            sim.carrier.ifBlank { "Unknown operator" },
                            weight = 500,
                            maxLines = 1,
                        )
                        // The " · default" marker only appears when there is more than one SIM to
                        // choose from.
                        if (isDefault && state.sims.size > 1) {
                            Label(" · default", color = Palette.slate)
                        }
                    }
                    // A readable number is shown masked in the monospace family. A null number
                    // shows "Number not readable" instead.
                    sim.number?.let {
                        Label(
                            maskNumber(it),
                            size = 12,
                            color = Palette.graphite,
                            family = Mono,
                        )
                    } ?: Label("Number not readable", size = 12, color = Palette.slate)
                }
                // Every listed SIM gets the same green "Ready" tag, whatever the gateway state.
                Tag("Ready", Palette.greenTint, Palette.greenText)
            }
        }
    }
}

/**
 * Shared white card with rounded corners; it stacks its content with 12 dp gaps. It is public, so
 * other screens can use it.
 */
@Composable
fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
private fun Count(name: String, value: Int, modifier: Modifier) {
    Column(
        modifier
            .background(Palette.tile, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Label(name, size = 12, color = Palette.slate)
        Title(count(value), size = 24)
    }
}

@Composable
private fun Fact(name: String, value: String, modifier: Modifier) {
    Column(
        modifier
            .background(Color.White, RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Label(name, size = 12, color = Palette.slate)
        Label(value, weight = 600, maxLines = 1)
    }
}

/**
 * Formats with the default locale's digit grouping, so 12345 becomes "12,345" under an English
 * locale. A new formatter is fetched on every call.
 */
fun count(value: Int): String = NumberFormat.getIntegerInstance().format(value)

/**
 * Matching is exact and case-sensitive; any other string, including lower-case forms, shows
 * "Other".
 */
private fun networkName(type: String): String = when (type) {
    "WIFI" -> "Wi-Fi"
    "MOBILE" -> "Mobile"
    "ETHERNET" -> "Ethernet"
    "NONE" -> "Offline"
    else -> "Other"
}

/**
 * A zero since is checked first. Only the seconds branch clamps negatives, so a timestamp ahead of
 * now shows "0 s ago". Values are truncated: 90_000 ms gives "1 min ago" and 7_200_000 ms gives "2
 * h ago".
 */
private fun ago(millis: Long, since: Long): String = when {
    since == 0L -> "Not yet"
    millis < 60_000 -> "${(millis / 1000).coerceAtLeast(0)} s ago"
    millis < 3_600_000 -> "${millis / 60_000} min ago"
    else -> "${millis / 3_600_000} h ago"
}
