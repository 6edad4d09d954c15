/*
 * Shows the gateway's message list: it builds a `MessagesState` from three database reads passed
 * to `refreshing`, then shows either the outgoing or the incoming list depending on a saved tab
 * flag. Each job or received text becomes a display `Line` through one of the two `line`
 * overloads. These mask the phone number and the digits in the body, choose the status words and
 * colours, and set `owed`, which turns the note amber. `MessageCard` draws one `Line`, and
 * `Choice` draws one half of the two-way toggle that flips the tab flag.
 */
package com.ixrovio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.data.IncomingSms
import com.ixrovio.android.data.Job
import com.ixrovio.android.data.JobState
import com.ixrovio.android.data.maskDigits
import com.ixrovio.android.data.maskNumber
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formatters are immutable and thread-safe, so one shared instance serves every row. `HH` is the
 * 24-hour clock, so a message at 9:05 pm shows as "21:05". `d MMM` gives a day and a short month,
 * such as "5 Mar", with the month name taken from the default locale.
 */
private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")
private val DAY = DateTimeFormatter.ofPattern("d MMM")

/** Outgoing jobs and received texts, with numbers and digits masked. */
@Composable
fun MessagesScreen() {
    // The cast throws `ClassCastException` if the application class is not `GatewayApp`, so this
    // screen depends on that application being installed.
    val app = LocalContext.current.applicationContext as GatewayApp
    // `rememberSaveable` keeps the chosen tab across configuration changes such as rotation. The
    // screen starts on Outgoing.
    var showIncoming by rememberSaveable { mutableStateOf(false) }

    // `MessagesState()` is the starting value handed in. The lambda builds a complete replacement
    // from the recent jobs, the recent incoming texts and the pending report count.
    val messages = refreshing(MessagesState()) {
        MessagesState(
            outgoing = app.db.recentJobs().map { line(it) },
            incoming = app.db.recentIncoming().map { line(it) },
            toReport = app.db.pendingReportCount(),
        )
    }

    // Only the visible tab's list drives the empty check and the `LazyColumn` below. The other
    // list is still built but not shown.
    val lines = if (showIncoming) messages.value.incoming else messages.value.outgoing

    Column(Modifier.fillMaxSize()) {
        // Headline + toggle
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Title("Messages", size = 28, Modifier.weight(1f))
                // The tag appears only for a positive count. For example, a count of 3 reads "3 to
                // report", and a count of 0 hides the tag entirely.
                if (messages.value.toReport > 0) {
                    Tag("${messages.value.toReport} to report", Palette.amberTint, Palette.amberText)
                }
            }
            Row(
                Modifier.fillMaxWidth().background(Color.White, CircleShape).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Both choices read and write the one `showIncoming` flag, so exactly one of them
                // is ever drawn as chosen.
                Choice("Outgoing", chosen = !showIncoming, Modifier.weight(1f)) { showIncoming = false }
                Choice("Incoming", chosen = showIncoming, Modifier.weight(1f)) { showIncoming = true }
            }
        }

        // The empty-state title and explanation follow the tab, so an empty Incoming tab does not
        // claim that nothing was sent.
        if (lines.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Title(if (showIncoming) "Nothing received yet" else "Nothing sent yet", size = 18)
                Label(
                    if (showIncoming) {
                        "Text messages this phone receives appear here, and are passed on to the server."
                    } else {
                        "Messages your apps ask the server to send appear here as this phone sends them."
                    },
                    color = Palette.slate,
                    align = TextAlign.Center,
                    lineHeight = 1.45,
                )
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys keep each card's identity when a refresh reorders or adds rows.
                // `LazyColumn` throws if two items in one list share a key, so ids must be
                // distinct within a list.
                items(lines, key = { it.id }) { message -> MessageCard(message) }
            }
        }
    }
}

@Composable
private fun Choice(text: String, chosen: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // `Role.Tab` together with the `selected` semantics lets accessibility services announce this
    // as a selected or unselected tab, not only by its fill colour.
    Box(
        modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(if (chosen) Palette.ink else Color.Transparent)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { selected = chosen },
        contentAlignment = Alignment.Center,
    ) {
        Label(text, color = if (chosen) Color.White else Palette.ink, weight = 500)
    }
}

@Composable
private fun MessageCard(line: Line) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The weighted number takes whatever width the time leaves. A long number is cut to
            // one line and the time stays right-aligned.
            Label(line.number, family = Mono, weight = 500, maxLines = 1, modifier = Modifier.weight(1f))
            Label(line.time, size = 13, color = Palette.slate)
        }
        Label(line.body, color = Palette.graphite, maxLines = 1)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Tag(line.status, line.statusBackground, line.statusColor)
            Label(
                line.note,
                size = 12,
                weight = 500,
                color = if (line.owed) Palette.amberText else Palette.slate,
                align = TextAlign.End,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** A job's state as the words on screen. */
private fun line(job: Job): Line {
    // The `when` has no `else`, so it must name every `JobState` to compile. Any new state
    // therefore needs its own words and colours here. The first three states all read "Sending".
    val (status, background, color) = when (job.state) {
        JobState.RECEIVED, JobState.ACCEPTED, JobState.SENDING -> Triple("Sending", Palette.blueTint, Palette.blueText)
        JobState.SENT -> Triple("Sent", Palette.blueTint, Palette.blueText)
        JobState.DELIVERED -> Triple("Delivered", Palette.greenTint, Palette.greenText)
        JobState.DELIVERY_FAILED -> Triple("Not delivered", Palette.redTint, Palette.redText)
        JobState.FAILED -> Triple("Failed", Palette.redTint, Palette.redText)
        JobState.UNKNOWN -> Triple("Unknown", Palette.line, Palette.graphite)
    }
    // A state whose `result` is null counts as still in progress. Such a job is never marked as
    // owed, and its note shows the SIM slot in place of the report status.
    val working = job.state.result == null
    // A job is settled only when the last reported state equals the current one. For example,
    // reported SENT but now DELIVERED is not settled, so it shows "Not reported yet" and is owed.
    val settled = job.reported == job.state
    return Line(
        id = job.leaseToken,
        number = maskNumber(job.recipient),
        time = time(job.createdAt),
        body = maskDigits(job.body),
        status = status,
        statusBackground = background,
        statusColor = color,
        note = when {
            // `simSlot` is shown one-based, so slot 0 reads "SIM 1".
            working -> "SIM ${job.simSlot + 1}"
            settled -> "Reported"
            else -> "Not reported yet"
        },
        owed = !working && !settled,
    )
}

/** A message this phone received, and what becomes of it. */
private fun line(sms: IncomingSms): Line = Line(
    id = sms.localId,
    number = maskNumber(sms.sender),
    time = time(sms.receivedAt),
    body = maskDigits(sms.body),
    status = "Received",
    statusBackground = Palette.line,
    statusColor = Palette.graphite,
    note = if (sms.forwarded) "Forwarded" else "Not forwarded yet",
    owed = !sms.forwarded,
)

/** Today's times as hour and minute, older ones as day and month. */
private fun time(millis: Long): String {
    // Both the conversion here and `LocalDate.now()` use the system default zone, so "today" is
    // judged consistently. A message from 23:30 yesterday shows as a date, not a time.
    val moment = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val formatter = if (moment.toLocalDate() == LocalDate.now()) CLOCK else DAY
    return moment.format(formatter)
}
