package com.ixrovio.android.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.pair
import com.ixrovio.stub.GatewayServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull

// Shared by the screen tests: the app Robolectric built from the manifest, and short waits.

val app: GatewayApp get() = ApplicationProvider.getApplicationContext()

/** Pairs through the app's own pairing against [stub], as a finished pairing leaves the phone. */
fun pairWith(stub: GatewayServerStub) {
    assertNull(runBlocking { app.pair(stub.url, stub.newPairingCode(), "Test phone", null) })
}

/** Waits until [text] is on screen (exactly, or as part of a text with [substring]). */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [text], then taps it. */
fun ComposeTestRule.tap(text: String) {
    waitFor(text)
    onNodeWithText(text).performClick()
}
