package com.ixrovio.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ixrovio.android.ui.app
import com.ixrovio.android.ui.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launcherOpensOnTheRouteTheStoredFlagsGive() {
        val store = app.store
        fun opensOn(text: String) = ActivityScenario.launch(MainActivity::class.java).use { rule.waitFor(text) }

        opensOn("Send SMS from your server through this phone")
        store.onboarded = true
        opensOn("Scan QR code")
        store.savePairing("http://127.0.0.1:0", "token", "Test phone", "")
        opensOn("Get this phone ready")
        store.setupSeen = true
        opensOn("Today")
    }
}
