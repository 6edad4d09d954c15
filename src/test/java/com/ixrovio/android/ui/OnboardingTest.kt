/*
 * Checks both ways out of onboarding: stepping through with Next and then "Pair this phone", or
 * tapping Skip. Each must end on the pairing screen with app.store.onboarded set.
 */
package com.ixrovio.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ixrovio.android.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun nextNextDoneAndSkipBothReachPairAndMarkOnboardingDone() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("Next")
            rule.waitFor("How it works")
            rule.tap("Next")
            rule.waitFor("Before you start")
            rule.tap("Pair this phone")
            rule.waitFor("Scan QR code")
            assertTrue(app.store.onboarded)
        }
        // Both launches share one application within the test, so the flag is reset to make the
        // second launch start in onboarding again.
        app.store.onboarded = false
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("Skip")
            rule.waitFor("Scan QR code")
            assertTrue(app.store.onboarded)
        }
    }
}
