/*
 * Tests pairing against GatewayServerStub in two ways: typing the server address and code by hand,
 * and scanning a QR code with the CameraX substitute, which reads its frames from the picture file
 * named by ProcessCameraProvider.FRAME_PROPERTY. showCamera draws the QR picture and sets that
 * property before each scan. @After stops the server and clears the property. Onboarding is marked
 * done, so each launch opens on pairing.
 */
package com.ixrovio.android.ui

import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ixrovio.android.MainActivity
import com.ixrovio.stub.GatewayServerStub
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = GatewayServerStub().start()

    @Before fun onboarded() {
        app.store.onboarded = true
    }

    @After fun stop() {
        stub.stop()
        // With the property cleared, a later camera bind finds no file and gives no frames, so no
        // picture carries over into the next test.
        System.clearProperty(ProcessCameraProvider.FRAME_PROPERTY)
    }

    @Test
    fun byHandEachFaultShowsItsMessageThenAFreshCodeReachesSetup() {
        // A code someone already redeemed.
        val used = stub.newPairingCode()
        // The stub removes a code on its first use, so registering here through app.api uses it
        // up, and the screen's attempt with it is refused.
        app.api.register(stub.url, used, "Other phone", "f", "m", "m", "15")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("Enter the code by hand")
            // Tapping Pair with both fields empty first brings up the missing-address message.
            rule.tap("Pair")
            rule.waitFor("Enter the server address shown in your dashboard.")

            rule.onNodeWithText("Server address").performTextInput(stub.url)
            val code = rule.onNodeWithText("Pairing code")
            // A code such as "AB12CD34" is typed as "ab12 cd34"; the next step expects the field
            // to show "AB12-CD34".
            code.performTextInput(used.lowercase().take(4) + " " + used.drop(4).lowercase())
            rule.waitFor(used.take(4) + "-" + used.drop(4))
            rule.tap("Pair")
            // The refusal text is longer than this phrase, so it is matched as a substring.
            rule.waitFor("This code has expired or was already used", substring = true)

            // The field is cleared of the used code; the server address typed earlier stays.
            code.performTextClearance()
            code.performTextInput(stub.newPairingCode())
            rule.tap("Pair")
            rule.waitFor("Get this phone ready")
            assertTrue(app.store.paired.value)
        }
    }

    @Test
    fun scanningAPairingQrShowsItAndPairsButOtherTextGetsTheHint() {
        // Camera permission is granted up front, so the scan screen can open and bind the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The picture is set before Scan is tapped, because the provider reads the file only
            // when the analysis is bound.
            showCamera("https://example.com/not-a-pairing-link")
            rule.tap("Scan QR code")
            rule.waitFor("That is not a", substring = true)

            rule.onNodeWithContentDescription("Back to pairing").performClick()
            // The team is URL-encoded as "Night%20shift", and the screen is expected to show it
            // decoded.
            showCamera("yoursms://pair?server=${stub.url}&code=${stub.newPairingCode()}&team=Night%20shift")
            rule.tap("Scan QR code")
            rule.waitFor("Code found")
            rule.waitFor("Night shift")
            rule.tap("Pair device")
            rule.waitFor("Get this phone ready")
            // The stored team name is compared with the stub's teamName, the name the server
            // returns at registration, not the name in the link.
            assertEquals(stub.teamName, app.store.teamName)
        }
    }

    /** Writes [text] as a QR code picture and points the camera stand-in at it. */
    private fun showCamera(text: String) {
        // The matrix is 300 by 300, and each module is true where it is dark.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val picture = BufferedImage(bits.width, bits.height, BufferedImage.TYPE_INT_RGB)
        // Dark modules become black (0) and light ones white; the provider turns these back into
        // luminance bytes.
        for (x in 0 until bits.width) for (y in 0 until bits.height) picture.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        // The temporary file is deleted when the JVM exits.
        val file = File.createTempFile("pairing", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        System.setProperty(ProcessCameraProvider.FRAME_PROPERTY, file.path)
    }
}
