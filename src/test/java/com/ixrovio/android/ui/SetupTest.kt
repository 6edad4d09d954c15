/*
 * Checks the last setup step. The pairing is saved, SIM and notification permissions are granted
 * and battery optimization is ignored, so only SMS access is left. The test answers the SMS
 * permission request itself, then expects the ready screen and, from the dashboard button, Home.
 */
package com.ixrovio.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ixrovio.android.MainActivity
import com.ixrovio.android.gateway.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun allowingTheLastStepMakesThePhoneReadyAndTheDashboardOpensHome() {
        app.store.onboarded = true
        // The pairing is written straight to the store, and no server runs in this test.
        app.store.savePairing("http://127.0.0.1:0", "token", "Test phone", "")
        shadowOf(app).grantPermissions(*Phone.SIM_PERMISSIONS, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.tap("Allow SMS")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertArrayEquals(Phone.SMS_PERMISSIONS, request.requestedPermissions)
                shadowOf(app).grantPermissions(*Phone.SMS_PERMISSIONS)
                // One PERMISSION_GRANTED entry for each requested permission, so the result arrays
                // have matching lengths.
                val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
            }
            rule.waitFor("This phone is ready")
            rule.tap("Open the dashboard")
            rule.waitFor("Today")
            assertTrue(app.store.setupSeen)
        }
    }
}
