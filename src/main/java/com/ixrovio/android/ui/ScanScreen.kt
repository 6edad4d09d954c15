/*
 * Shows a camera view that scans for a pairing QR code, shows what it decoded, and starts pairing
 * with it. QrCamera sends each decoded string to PairingLink.parse. A parsed link is stored in
 * found, which removes the camera and shows a details card. Text that does not parse sets
 * notAPairingCode instead. The screen's state flags are shared by the hint text, the card and the
 * buttons. Tapping pair sets pairing and launches scanPairing, which is given both the pairing and
 * pairError state holders. FrameCorners draws the viewfinder corners, and their colour changes
 * once a link is found.
 */
package com.ixrovio.android.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.data.PairingLink
import com.ixrovio.android.data.serverHost
import com.ixrovio.android.gateway.Phone
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Scans the pairing QR code from the dashboard with CameraX and ZXing, shows the decoded details and pairs the phone.
 */
@Composable
fun ScanScreen(onBack: () -> Unit, onPaired: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as GatewayApp
    val scope = rememberCoroutineScope()
    // Starts from the current permission, so a phone that already allows the camera skips the
    // request. After that, only the launcher result below changes it.
    var granted by remember { mutableStateOf(Phone.granted(context, Manifest.permission.CAMERA)) }
    var found by remember { mutableStateOf<PairingLink?>(null) }
    var notAPairingCode by remember { mutableStateOf(false) }
    var cameraFailed by remember { mutableStateOf(false) }
    // Kept as MutableState objects, not delegated vars, so the holders themselves can be passed to
    // scanPairing.
    val pairError = remember { mutableStateOf<String?>(null) }
    val pairing = remember { mutableStateOf(false) }

    val askForCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
    }
    // Runs once, on first composition. If the user refuses, they can ask again by tapping the
    // camera box, which is clickable only while the camera is not granted.
    LaunchedEffect(Unit) {
        if (!granted) askForCamera.launch(Manifest.permission.CAMERA)
    }

    // A local copy of found lets the compiler smart-cast link to non-null in the card below.
    val link = found
    Screen(true) {
        Column(
            Modifier.fillMaxSize().background(Palette.ink).safeDrawingPadding().padding(20.dp, 20.dp, 20.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(Palette.charcoal).clickable(onClick = onBack, role = Role.Button)
                        .semantics { contentDescription = "Back to pairing" },
                    contentAlignment = Alignment.Center,
                ) {
                    StrokeIcon(Icons.ARROW_LEFT, size = 18.dp, color = Color.White, width = 2f)
                }
                Spacer(Modifier.width(12.dp))
                Title("Scan QR code", size = 20)
            }

            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.size(280.dp).clip(RoundedCornerShape(36.dp))
                        .background(stripes(Color(0xFF1D1F23), Color(0xFF24262B), 8.dp))
                        .clickable(enabled = !granted) { askForCamera.launch(Manifest.permission.CAMERA) }
                        .semantics { contentDescription = "Camera view" },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The camera is composed only while no link is held. Finding a code removes
                    // QrCamera, and its dispose step unbinds the camera. Scan again clears found,
                    // so a fresh camera is composed.
                    if (granted && link == null) {
                        QrCamera(
                            Modifier.fillMaxSize(),
                            onText = { text ->
                                val parsed = PairingLink.parse(text)
                                if (parsed != null) found = parsed else notAPairingCode = true
                            },
                            onFail = { cameraFailed = true },
                        )
                    }
                    FrameCorners(if (link != null) Palette.green else Color.White)
                }

                // The order of cases sets priority. A found link wins over everything, and a
                // camera failure wins over a wrong code. For example, if the camera fails after a
                // wrong code was scanned, the camera-failure hint shows.
                val hint = when {
                    link != null -> "Check the details, then pair this phone."
                    !granted -> "Allow the camera to scan, or enter the code by hand."
                    cameraFailed -> "The camera could not be opened. Enter the code by hand."
                    notAPairingCode -> "That is not a YourSMS pairing code. Use the one in your dashboard, under Gateway devices."
                    else -> "Point the camera at the QR code in your dashboard, under Gateway devices."
                }
                Label(hint, Modifier.widthIn(max = 300.dp), size = 15, color = Palette.fog, lineHeight = 1.45, align = TextAlign.Center)
            }

            if (link == null) {
                PillButton(onBack, modifier = Modifier.fillMaxWidth(), background = Palette.charcoal) {
                    Label("Enter code instead", size = 16, weight = 500, color = Color.White)
                    StrokeIcon(Icons.ARROW_RIGHT, size = 18.dp, color = Color.White)
                }
            } else {
                OnLight {
                    Column(
                        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(28.dp)).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Title("Code found", size = 18, modifier = Modifier.weight(1f), color = Palette.ink)
                            // Clears the found link and any old pairing error, which brings the
                            // camera back for a new scan.
                            PillButton(onClick = {
                                found = null
                                pairError.value = null
                            }, background = Palette.paper, height = 44.dp) {
                                Label("Scan again", size = 14, weight = 500, color = Palette.ink)
                            }
                        }

                        Detail("Server", serverHost(link.serverUrl), mono = true)
                        link.team?.let { Detail("Team", it) }
                        Detail("Pairing code", link.code, mono = true)

                        pairError.value?.let { ErrorNote(it) }
                        // The button is disabled while pairing.value is true, so extra taps cannot
                        // start a second scanPairing call.
                        PillButton(
                            onClick = {
                                pairing.value = true
                                scope.launch {
                                    scanPairing(app, link, onPaired, pairError, pairing)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            background = Palette.ink,
                            enabled = !pairing.value,
                        ) {
                            Label(if (pairing.value) "Pairing…" else "Pair device", size = 16, weight = 500, color = Color.White)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Detail(name: String, value: String, mono: Boolean = false) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Label(name, color = Palette.slate)
        // Monospaced values use a smaller size. Every value is kept to one line and right-aligned
        // next to its label.
        Label(value, size = if (mono) 13 else 14, color = Palette.ink, family = if (mono) Mono else Inter, modifier = Modifier.weight(1f), align = TextAlign.End, maxLines = 1)
    }
}

@Composable
private fun FrameCorners(color: Color) {
    // The 18dp padding insets the corners from the rounded edge of the camera box.
    Canvas(Modifier.fillMaxSize().padding(18.dp)) {
        val arm = 44.dp.toPx()
        val radius = 18.dp.toPx()
        val stroke = Stroke(4.dp.toPx(), cap = StrokeCap.Butt)
        // Each (hx, hy) pair gives the directions the two arms point from a corner. For example,
        // (1, 1) is top-left with arms going right and down, and (-1, -1) is bottom-right.
        for ((hx, hy) in listOf(1f to 1f, -1f to 1f, 1f to -1f, -1f to -1f)) {
            // A positive direction means the corner sits at the near edge (0), and a negative one
            // at the far edge (width or height).
            val x = if (hx > 0f) 0f else size.width
            val y = if (hy > 0f) 0f else size.height
            val path = Path().apply {
                // For the top-left corner at density 1, the path runs from (0,44) to (0,18),
                // curves to (18,0) with its control point at the corner, then runs on to (44,0).
                moveTo(x, y + hy * arm)
                lineTo(x, y + hy * radius)
                quadraticTo(x, y, x + hx * radius, y)
                lineTo(x + hx * arm, y)
            }
            // Butt caps end the stroke flush at the arm length instead of stretching past it.
            drawPath(path, color, style = stroke)
        }
    }
}

/**
 * CameraX preview that feeds frames to a ZXing QR reader and hands decoded text to [onText] on the main thread;
 * [onFail] runs when the camera cannot be bound.
 */
@Composable
private fun QrCamera(modifier: Modifier, onText: (String) -> Unit, onFail: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The analyzer is created once, in the view factory, so it reads this holder to call the
    // latest onText lambda.
    val onCodeLatest = rememberUpdatedState(onText)
    // A single thread analyzes frames one at a time, so the one QRCodeReader is never used by two
    // frames at once. The thread is shut down on dispose.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) {
        onDispose {
            analyzerExecutor.shutdown()
            // Unbinds every use case from the process-wide camera provider when the view leaves
            // composition. Failures here are ignored.
            runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            val preview = PreviewView(viewContext).apply {
                // COMPATIBLE mode renders through a TextureView.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
            val mainExecutor = ContextCompat.getMainExecutor(viewContext)
            val providerFuture = ProcessCameraProvider.getInstance(viewContext)
            providerFuture.addListener({
                val previewUseCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                // Frames that arrive while one is still being analyzed are dropped, and only the
                // newest waits.
                val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                val reader = QRCodeReader() // Reads QR codes only.
                analysis.setAnalyzer(analyzerExecutor) { frame: ImageProxy ->
                    try {
                        // With the default YUV_420_888 format, plane 0 is the luminance (Y) data,
                        // which is all ZXing needs.
                        val plane = frame.planes[0]
                        val bytes = ByteArray(plane.buffer.remaining())
                        plane.buffer.get(bytes)
                        // The row stride is used as the data width because rows can be padded, and
                        // the crop keeps frame.width. For example, a 640-wide frame with a stride
                        // of 704 is read as 704-byte rows, cropped to 640.
                        val source = PlanarYUVLuminanceSource(
                            bytes, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false,
                        )
                        // decode throws a ReaderException subtype when a frame holds no readable
                        // code. That case is caught below and the frame is skipped.
                        val result = reader.decode(BinaryBitmap(HybridBinarizer(source)))
                        // Decoded text is posted to the main thread, where it writes Compose
                        // state. Each frame that holds the code posts again, until the camera is
                        // removed.
                        result?.text?.let { mainExecutor.execute { onCodeLatest.value(it) } }
                    } catch (_: ReaderException) {
                        // No QR code in this frame.
                    } finally {
                        // Closing each frame is required. CameraX delivers no further frames to
                        // the analyzer until the current one is closed.
                        reader.reset()
                        frame.close()
                    }
                }
                // Clearing earlier bindings first stops a leftover binding from clashing with this
                // one. Any binding failure calls onFail on the main executor, where this listener
                // runs.
                runCatching {
                    providerFuture.get().unbindAll()
                    providerFuture.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, analysis)
                }.onFailure { onFail() }
            }, mainExecutor)
            preview
        },
    )
}
