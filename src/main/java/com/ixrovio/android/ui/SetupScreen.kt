/*
 * Shows a four-step setup screen that takes the user through SMS, SIM, notification and
 * battery-optimisation access, then hands off through onDone. Each step's done check is re-run on
 * every resume and after every permission result, and the results are kept in a list that runs
 * parallel to STEPS, together with the index of the step in focus. The Allow button leads to
 * allow(), which either moves on, launches the system permission request or opens the battery
 * screen. The launcher callback may then open app settings and always re-checks the steps. Skip
 * and chip taps only change the step in focus, and either bottom button ends setup.
 */
package com.ixrovio.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.gateway.GatewayService
import com.ixrovio.android.gateway.Phone

/**
 * The order of this list defines the step indices that done and current refer to, so reordering it
 * changes the initial focus and what Skip visits. A step with an empty permissions array is
 * treated by allow() as the battery step and opens the exemption screen instead of a permission
 * prompt. Each done check takes a Context and is re-run on every refresh.
 */
private val STEPS = listOf(
    Step(
        title = "Send and receive SMS",
        why = "This is the gateway’s whole job: sending your messages and passing replies back.",
        button = "Allow SMS",
        label = "SMS",
        icon = Icons.MESSAGE,
        permissions = Phone.SMS_PERMISSIONS,
        done = { Phone.granted(it, *Phone.SMS_PERMISSIONS) },
    ),
    Step(
        title = "See your SIM cards",
        why = "So you can choose which SIM sends, and the dashboard can show each one.",
        button = "Allow SIM details",
        label = "SIM",
        icon = Icons.SIM,
        permissions = Phone.SIM_PERMISSIONS,
        done = { Phone.granted(it, *Phone.SIM_PERMISSIONS) },
    ),
    Step(
        title = "Stay visible while running",
        why = "Android needs a permanent notification while the gateway works in the background.",
        button = "Allow notifications",
        label = "Alerts",
        icon = Icons.BELL,
        permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        done = Phone::canNotify,
    ),
    Step(
        title = "Keep running overnight",
        why = "Battery saving can stop the app when the screen is off. Turn it off for this app.",
        button = "Turn off battery saving",
        label = "Battery",
        icon = Icons.BATTERY,
        permissions = emptyArray(),
        done = Phone::batterySavingOff,
    ),
)

/**
 * Both states are created in the first composition and written from several places: refresh, the
 * launcher callback, Skip, the chips and the Allow action. The bottom buttons call onDone whether
 * or not every step is done.
 */
@Composable
fun SetupScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as GatewayApp

    // The done list is built once here and afterwards changes only through refresh, so a
    // permission granted elsewhere shows up on the next resume.
    val doneState = remember { mutableStateOf(STEPS.map { it.done(context) }) }
    var done by doneState
    // Focus starts on the first step not yet done. For [true, false, true, false] that is 1; when
    // every step is done, indexOfFirst gives -1, which is clamped to 0.
    val currentState = remember { mutableIntStateOf(done.indexOfFirst { !it }.coerceAtLeast(0)) }
    var current by currentState

    // Re-reads every step, e.g. after returning from a system settings screen,
    // and moves on when the current step has just become done.
    fun refresh() {
        // The earlier list lets refresh act only on transitions. A step the user reopens from a
        // chip that was already done is not skipped past. Only a step that changed from false to
        // true in this refresh moves the focus on.
        val before = done
        done = STEPS.map { it.done(context) }
        if (done[current] && !before[current]) {
            current = nextOpen(done, current)
        }
        // A permission flipped from outside the app — report it now.
        if (done != before) GatewayService.reportInNow()
    }

    // This also runs on the first resume, which re-checks the steps right after the initial
    // remember. The empty pause block exists only because the effect requires one.
    LifecycleResumeEffect(Unit) {
        refresh()
        onPauseOrDispose {}
    }

    // Instant answer means the system suppressed the prompt — fall to settings.
    val askedAtState = remember { mutableLongStateOf(0L) }
    var askedAt by askedAtState
    val askPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val instant = SystemClock.elapsedRealtime() - askedAt < 400
        if (granted.containsValue(false) && instant) context.startActivity(appSettings(context))
        refresh()
    }

    // Short windows get a tighter card.
    val compact = with(LocalDensity.current) {
        // The display height is in pixels, so it is converted through the current density. For
        // example, 2000 px at density 2.75 is about 727 dp, which is compact.
        LocalContext.current.resources.displayMetrics.heightPixels.toDp()
    } < 800.dp

    // ready counts the true entries. allDone switches the card, the progress bar and the bottom
    // buttons to their finished state.
    val ready = done.count { it }
    val allDone = ready == STEPS.size
    val step = STEPS[current]
    // A blank team name drops the "with" part of the header.
    val team = app.store.teamName

    Screen(onDark = true) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Palette.forest)
                .drawBehind {
                    // The glow is centred horizontally at 36% of the height, and its radius is 90%
                    // of the width, so it reaches past both side edges.
                    val focus = Offset(size.width / 2f, size.height * 0.36f)
                    drawRect(
                        Brush.radialGradient(
                            listOf(Palette.greenSolid.copy(alpha = 0.34f), Color.Transparent),
                            center = focus,
                            radius = size.width * 0.9f,
                        )
                    )
                }
                .safeDrawingPadding()
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // weight(1f) lets this scrolling part take only the space left over, which keeps the
            // Spacer and bottom buttons fixed below it on short screens.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    LogoBadge(44.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Eyebrow(if (team.isBlank()) "Paired" else "Paired with $team", Palette.mist)
                        Label("$ready of ${STEPS.size} ready", weight = 500)
                    }
                }
                Title("Get this phone ready", size = 32)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each segment checks done before focus, so a finished step stays green even
                    // while in focus. Once every step is done, no segment is white.
                    STEPS.indices.forEach { i ->
                        Box(
                            Modifier
                                .weight(1f)
                                .height(6.dp)
                                .background(
                                    when {
                                        done[i] -> Palette.green
                                        !allDone && i == current -> Color.White
                                        else -> Color.White.copy(alpha = 0.22f)
                                    },
                                    CircleShape,
                                )
                        )
                    }
                }

                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Palette.forest.copy(alpha = 0.55f), RoundedCornerShape(28.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(28.dp))
                        .padding(start = 20.dp, end = 20.dp, top = if (compact) 18.dp else 24.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The circle and icon shrink from 104 dp and 46 dp to 80 dp and 36 dp on
                    // compact screens.
                    Box(
                        modifier = Modifier
                            .shadow(24.dp, CircleShape, ambientColor = Palette.green, spotColor = Palette.green)
                            .size(if (compact) 80.dp else 104.dp)
                            .background(Brush.radialGradient(listOf(Color(0xFF22C55E), Palette.greenDeep)), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check also appears when a chip has moved focus to a step that is
                        // already done.
                        StrokeIcon(
                            if (allDone || done[current]) Icons.CHECK else step.icon,
                            if (compact) 36.dp else 46.dp,
                            Color.White,
                            width = 1.8f,
                        )
                    }
                    Title(if (allDone) "This phone is ready" else step.title, size = 24)
                    Label(
                        if (allDone) {
                            "Android asks for confirmation when an app sends many SMS quickly. " +
                                "Keep the daily limit below this phone’s threshold."
                        } else {
                            step.why
                        },
                        size = 15,
                        color = Palette.mist,
                        align = TextAlign.Center,
                        lineHeight = 1.45,
                        modifier = if (compact) Modifier else Modifier.heightIn(min = 66.dp),
                    )
                    if (!allDone) {
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The state holders themselves are passed, not their current values,
                            // so the object kept by remember across recompositions still refers to
                            // the live current, done and askedAt.
                            PillButton(
                                remember { SetupAllowAction(askPermissions, context, currentState, doneState, askedAtState) },
                                modifier = Modifier.fillMaxWidth(),
                                glow = true,
                            ) {
                                Label(
                                    if (done[current]) "Allowed – next step" else step.button,
                                    size = 16,
                                    weight = 600,
                                    color = Palette.ink,
                                )
                            }
                            // If every other step is done, nextOpen returns the current index, so
                            // Skip leaves the focus where it is.
                            PillButton(
                                onClick = { current = nextOpen(done, current) },
                                background = Color.Transparent,
                                height = 44.dp,
                            ) {
                                Label("Skip", size = 16, weight = 500, color = Palette.mist)
                            }
                        }
                    }
                }

                // Tapping a chip jumps to its step.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    STEPS.forEachIndexed { i, s ->
                        val isCurrent = i == current && !allDone
                        Column(
                            Modifier
                                .weight(1f)
                                .height(68.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(
                                    when {
                                        // The fill gives done priority over focus, while the
                                        // border gives focus priority. A done step in focus
                                        // therefore shows a deep green fill with a white border.
                                        done[i] -> Palette.greenDeep
                                        isCurrent -> Color.White.copy(alpha = 0.14f)
                                        else -> Color.White.copy(alpha = 0.05f)
                                    }
                                )
                                .border(
                                    1.dp,
                                    when {
                                        isCurrent -> Color.White
                                        done[i] -> Palette.greenDeep
                                        else -> Color.White.copy(alpha = 0.16f)
                                    },
                                    RoundedCornerShape(20.dp),
                                )
                                .clickable(role = Role.Button) { current = i }
                                .semantics(mergeDescendants = true) {
                                    // mergeDescendants makes the icon and label read as one
                                    // button, for example "See your SIM cards, not allowed yet".
                                    contentDescription = s.title + if (done[i]) ", allowed" else ", not allowed yet"
                                },
                            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The label and icon are dimmed only when a step is neither done nor
                            // in focus.
                            val labelColor = if (!done[i] && !isCurrent) Palette.mist else Color.White
                            StrokeIcon(
                                if (done[i]) Icons.CHECK else s.icon,
                                20.dp,
                                labelColor,
                            )
                            Label(
                                s.label,
                                size = 13,
                                weight = 500,
                                color = labelColor,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            // Both branches end at onDone. Before every step is done, the Skip for now button is
            // the only way to leave.
            if (allDone) {
                PillButton(onDone, modifier = Modifier.fillMaxWidth(), glow = true) {
                    Label("Open the dashboard", size = 16, weight = 600, color = Palette.ink)
                }
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .background(Palette.glass, CircleShape)
                        .border(1.dp, Color.White.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // This branch runs only when fewer than all steps are ready, so left is at
                    // least 1. Two steps still open gives "2 steps left".
                    val left = STEPS.size - ready
                    Label(
                        if (left == 1) "1 step left" else "$left steps left",
                        size = 16,
                        weight = 500,
                        color = Palette.mist,
                    )
                }
                PillButton(onDone, modifier = Modifier.fillMaxWidth(), background = Color.Transparent, height = 44.dp) {
                    Label("Skip for now", size = 16, weight = 500, color = Palette.gold)
                }
            }
        }
    }
}

/**
 * The Allow button's action for the current step. A step that is already done only moves forward
 * here. This matches the "Allowed – next step" label on the button.
 */
internal fun allow(
    askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    current: MutableIntState,
    done: MutableState<List<Boolean>>,
    askedAt: MutableLongState,
) {
    // The step and the done flag are read through the holders at click time, so they reflect any
    // refresh since the action was created.
    val step = STEPS[current.intValue]
    // A step with an empty permissions array reaches the battery branch only while it is not done.
    if (done.value[current.intValue]) {
        current.intValue = nextOpen(done.value, current.intValue)
    } else if (step.permissions.isNotEmpty()) {
        // The timestamp is written just before launch, so the callback's elapsed time covers only
        // the system dialog.
        askedAt.longValue = SystemClock.elapsedRealtime()
        askPermissions.launch(step.permissions)
    } else {
        // No result comes back from this screen. The change is picked up by refresh when the app
        // resumes.
        askToStopBatterySaving(context)
    }
}

/** Next step that still needs taking, wrapping around; stays put if none. */
private fun nextOpen(done: List<Boolean>, after: Int): Int {
    // The loop starts one past the current index and wraps by modulo. With four steps and after =
    // 3, it checks 0, 1, 2 and then 3 itself. Returning after itself when it is still open means a
    // single open step stays in focus.
    for (i in 1..STEPS.size) {
        val j = (after + i) % STEPS.size
        if (!done[j]) return j
    }
    // This is reached only when every entry is true.
    return after
}

/** Asks the system to exempt this app from battery optimisation; falls back to
 *  the app's settings page if that screen can't be opened. */
fun askToStopBatterySaving(context: Context) {
    // The package URI names this app, so the system asks about this app alone.
    val intent = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${context.packageName}"),
    )
    // A failure to start the first screen is caught and sends the user to the app's details page.
    // The fallback call itself is not wrapped.
    runCatching { context.startActivity(intent) }.onFailure {
        context.startActivity(appSettings(context))
    }
}

/**
 * This only builds the Intent, and callers start it. It is used by the permission callback after
 * an instant denial and by the battery fallback.
 */
fun appSettings(context: Context) =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
