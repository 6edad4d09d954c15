/*
 * Handles the pairing step in two ways. The main screen hands the QR path back to its caller
 * through onScanQr. A bottom sheet takes a server address, a pairing code and a device name by
 * hand. The sheet keeps its field values, error message and busy flag in remembered state holders
 * and builds its submit action from them. manualPairingSheetSubmit takes the same kind of holders,
 * checks the fields and calls app.pair. A null result runs onPaired, which PairScreen wires
 * straight to onConnected. Any other result is shown in the sheet as an ErrorNote.
 */
package com.ixrovio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.data.formatPairingCode
import com.ixrovio.android.data.normalizeServerUrl
import com.ixrovio.android.defaultDeviceName
import com.ixrovio.android.pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pairing: scan the dashboard's QR code, or type its code in the manual pairing sheet. */
@Composable
fun PairScreen(onScanQr: () -> Unit, onConnected: () -> Unit) {
    // This uses plain remember, so whether the sheet is open lives only as long as this
    // composition. The screen starts with the sheet closed.
    var sheetOpen by remember { mutableStateOf(false) }

    Screen(onDark = true) {
        Box(Modifier.fillMaxSize().background(Palette.forest)) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, content = ComposableSingletonsPairScreen.logoLambda)
                // weight(1f) gives the texts all the height between the logo and the two buttons.
                // CenterVertically centres them in that space, and they scroll when they do not
                // fit.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                ) {
                    Title("Pair this phone", size = 32)
                    Label(
                        "In your dashboard, open Gateway devices and add a device. Scan the QR code it shows, " +
                            "or enter its pairing code by hand.",
                        size = 16,
                        color = Palette.mist,
                        lineHeight = 1.45,
                    )
                }
                // Scanning is not handled here; the tap only goes back to the caller through
                // onScanQr.
                PillButton(onScanQr, Modifier.fillMaxWidth(), glow = true, content = ComposableSingletonsPairScreen.scanQrLabelLambda)
                // Opens the sheet by setting sheetOpen; nothing else on the screen underneath
                // changes.
                PillButton(
                    { sheetOpen = true },
                    Modifier.fillMaxWidth(),
                    background = Color.Transparent,
                    border = Palette.hairline,
                    content = ComposableSingletonsPairScreen.enterCodeLambda,
                )
            }
            // The sheet is drawn after the column inside the same Box, so it lies on top of the
            // screen.
            if (sheetOpen) {
                // This is composed only while the sheet is open, so Back closes the sheet then
                // instead of leaving the screen.
                BackHandler { sheetOpen = false }
                ManualPairingSheet(onClose = { sheetOpen = false }, onPaired = onConnected)
            }
        }
    }
}

/** Server address, pairing code and device name over a dimmed backdrop; a tap outside closes it. */
@Composable
private fun ManualPairingSheet(onClose: () -> Unit, onPaired: () -> Unit) {
    // The application must be a GatewayApp; the cast throws otherwise.
    val app = LocalContext.current.applicationContext as GatewayApp
    // This scope is tied to the sheet's place in the composition, so work launched on it is
    // cancelled when the sheet leaves.
    val scope = rememberCoroutineScope()
    val server = remember { mutableStateOf("") }
    val code = remember { mutableStateOf(TextFieldValue("")) }
    // Prefilled with defaultDeviceName(). The user may change it, and it is trimmed on submit.
    val name = remember { mutableStateOf(defaultDeviceName()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on onPaired, so the submit action is rebuilt only when that callback changes. It
    // receives the same remembered state holders that the fields below read and write.
    val submit = remember(onPaired) { ManualPairingSubmit(scope, server, code, name, error, busy, app, onPaired) }

    // Dims the whole screen and closes the sheet on any tap that reaches it. The pointerInput is
    // keyed on onClose, so a new callback restarts the detector rather than calling a stale one.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .pointerInput(onClose) { detectTapGestures { onClose() } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        OnLight {
            // The white background comes before the insets padding, so it fills behind the
            // navigation bar and keyboard space while the fields stay above them.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    // Taps inside the sheet must not reach the backdrop.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Title("Enter the code", size = 22, modifier = Modifier.weight(1f))
                    // Role and contentDescription let accessibility services announce this
                    // icon-only box as a Close button.
                    Box(
                        Modifier.size(40.dp).background(Palette.paper, CircleShape).clickable(role = Role.Button, onClick = onClose)
                            .semantics { contentDescription = "Close" },
                        contentAlignment = Alignment.Center,
                    ) {
                        StrokeIcon(Icons.CLOSE, 18.dp, Palette.ink, width = 2f)
                    }
                }
                Label("Both are shown in your dashboard next to the QR code.", color = Palette.slate, lineHeight = 1.4)
                // The address is kept exactly as typed. It is only checked and normalised, by
                // normalizeServerUrl, when Pair is pressed.
                OutlinedTextField(
                    value = server.value,
                    onValueChange = { server.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Server address") },
                    placeholder = { Text("https://sms.example.com") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                OutlinedTextField(
                    value = code.value,
                    // Formatted as typed; the cursor stays at the end of the formatted code.
                    onValueChange = {
                        val formatted = formatPairingCode(it.text)
                        code.value = TextFieldValue(formatted, TextRange(formatted.length))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pairing code") },
                    placeholder = { Text("ABCD-1234") },
                    singleLine = true,
                    textStyle = BodyStyle.copy(fontFamily = Mono),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii),
                )
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Device name") },
                    singleLine = true,
                )
                // Shows either a field-check message or the pairing result's message, since both
                // are written to the same state.
                error.value?.let { ErrorNote(it) }
                // The button is disabled while busy, so a second tap cannot start another pairing
                // before the first one returns.
                PillButton(submit, Modifier.fillMaxWidth(), background = Palette.ink, enabled = !busy.value) {
                    Label(if (busy.value) "Pairing…" else "Pair", size = 16, weight = 500, color = Color.White)
                }
            }
        }
    }
}

/**
 * Checks the sheet's fields, then pairs in [scope]. A refused address, an incomplete code or a
 * blank name each set their message and stop; otherwise the pairing result's message (null on
 * success) lands in [error] and [onPaired] runs on success.
 */
internal fun manualPairingSheetSubmit(
    scope: CoroutineScope,
    server: MutableState<String>,
    code: MutableState<TextFieldValue>,
    name: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    app: GatewayApp,
    onPaired: () -> Unit,
) {
    // normalizeServerUrl gives null for an address it refuses. The checks below run in order, so
    // only the first failing field's message is shown. For example, an empty address together with
    // a blank name shows only the address message.
    val url = normalizeServerUrl(server.value)
    // formatPairingCode gives 9 characters ("ABCD-1234") for a complete code.
    val pairingCode = code.value.text
    val deviceName = name.value.trim()
    error.value = when {
        url == null -> "Enter the server address shown in your dashboard."
        // Length is the only check on the code, so "ABCD-123", with 8 characters, is refused.
        pairingCode.length != 9 -> "Enter all 8 characters of the pairing code."
        deviceName.isEmpty() -> "Give this phone a name."
        else -> null
    }
    // Testing url again lets Kotlin treat it as non-null below; checking error.value alone would
    // not.
    if (url == null || error.value != null) return
    // Set before launching, so the Pair button is disabled while pair runs.
    busy.value = true
    scope.launch {
        error.value = app.pair(url, pairingCode, deviceName, null)
        // busy is cleared whatever the result. After a failure, the user can correct the fields
        // and press Pair again.
        busy.value = false
        // error.value is the state just written, so onPaired runs only when pair returned null.
        if (error.value == null) onPaired()
    }
}

/** A failure message on a red tint. */
@Composable
fun ErrorNote(message: String) {
    // The background is applied before the padding, so the red tint also covers the 14 by 12 dp
    // margin around the text.
    Label(
        message,
        Modifier.fillMaxWidth().background(Palette.redTint, RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        color = Palette.redText,
        lineHeight = 1.4,
    )
}
