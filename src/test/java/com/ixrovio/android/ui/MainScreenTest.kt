/*
 * Drives the main screens of MainActivity under Robolectric against an in-process
 * GatewayServerStub. Each test checks that taps change what is shown, and what app.store or the
 * stub records. The @Before pairs through pairWith, marks onboarding and setup as seen and grants
 * the SMS permissions, so every launch opens past those steps. Each test launches its own scenario
 * and closes it through use, and @After stops the server.
 */
package com.ixrovio.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ixrovio.android.MainActivity
import com.ixrovio.android.data.Job
import com.ixrovio.android.gateway.Phone
import com.ixrovio.stub.GatewayServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, Messages and Settings, on a phone that is paired with the stand-in and set up. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * An empty compose rule launches nothing itself: each test starts MainActivity with
     * ActivityScenario, and the rule finds the compose content that activity shows.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test gets its own server on a free port
     * and its own single-use pairing codes.
     */
    private val stub = GatewayServerStub().start()

    @Before fun pairedAndSetUp() {
        // pairWith asserts that pairing returned null, so a failed pairing fails here, before any
        // screen step.
        pairWith(stub)
        app.store.onboarded = true
        app.store.setupSeen = true
        // Only the SMS permissions are granted, not Phone.SIM_PERMISSIONS;
        // homeSetUpPillWithoutSimAccessReopensSetup depends on SIM access staying missing.
        shadowOf(app).grantPermissions(*Phone.SMS_PERMISSIONS)
    }

    @After fun stop() = stub.stop()

    @Test
    fun homePauseTurnsTheCardToPausedAndResumeBack() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.waitFor("Running")
        rule.tap("Pause gateway")
        rule.waitFor("Paused")
        assertTrue(app.store.paused)
        rule.tap("Resume gateway")
        rule.waitFor("Running")
        assertFalse(app.store.paused)
    }

    @Test
    fun homeSetUpPillWithoutSimAccessReopensSetup() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.waitFor("Set up")
        // performScrollTo brings the pill into view before the click.
        rule.onNodeWithText("Set up").performScrollTo().performClick()
        rule.waitFor("Get this phone ready")
    }

    @Test
    fun messagesListAStoredJobWithItsNumberMasked() {
        // The job is stored before launch, so it is already in the database when Messages opens.
        app.db.insertJob(Job("lease-1", "job-1", "+491701234567", "Your code is 4711", 0), System.currentTimeMillis())
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("Messages")
            // The 13 characters of "+491701234567" show as the first seven, three dots and the
            // last three, so "234" is hidden.
            rule.waitFor("+491701•••567")
            // Each of the four digits of "4711" becomes a dot, and the rest of the text is kept.
            rule.waitFor("Your code is ••••")
        }
    }

    @Test
    fun settingsSavesANewDailyLimitAndUnpairReturnsToPair() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.tap("Settings")
        rule.tap("Daily limit")
        // The field is cleared first, or "250" would be added to the limit already in it.
        rule.onNodeWithText("SMS a day").performTextClearance()
        rule.onNodeWithText("SMS a day").performTextInput("250")
        rule.tap("Save")
        rule.waitFor("250 SMS a day")
        assertEquals(250, app.store.dailyLimit)

        rule.onNodeWithText("Unpair this phone").performScrollTo().performClick()
        // onNodeWithText matches the whole text by default, so "Unpair" picks the second button
        // and not "Unpair this phone".
        rule.tap("Unpair")
        rule.waitFor("Scan QR code")
        assertFalse(app.store.paired.value)
        // The stub adds one token for each DELETE /device, so exactly one entry means the app
        // unregistered exactly once.
        assertEquals(1, stub.unregistered.size)
    }
}
