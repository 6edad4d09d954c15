package com.ixrovio.android

import android.app.Application
import android.os.Build
import android.provider.Settings
import com.ixrovio.android.data.ApiException
import com.ixrovio.android.data.DeviceStore
import com.ixrovio.android.data.GatewayApi
import com.ixrovio.android.data.GatewayDatabase
import com.ixrovio.android.gateway.GatewayService
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the app-scoped singletons, each created lazily on first use.
 */
class GatewayApp : Application() {
    val store: DeviceStore by lazy { DeviceStore(this) }
    val db: GatewayDatabase by lazy { GatewayDatabase(this) }
    /**
     * Touching api first also creates store, which it is built from.
     */
    val api: GatewayApi by lazy { GatewayApi(store, "0.1.0") }
}

/**
 * Redeems [code] at [serverUrl]. On success: saves pairing state, stores [team] as a fallback
 * team label (used only if the server's response doesn't carry one), and starts the gateway
 * service.
 *
 * Returns null on success, or a human-readable message on failure. Network failure gets its own
 * message; an expired/used code (`INVALID_PAIRING_CODE`) and rate limiting get theirs.
 */
suspend fun GatewayApp.pair(
    serverUrl: String,
    code: String,
    deviceName: String,
    team: String?,
): String? = withContext(Dispatchers.IO) {
    try {
        // If registration throws, nothing below runs, so the existing pairing and local data stay
        // untouched.
        val registration = api.register(
            serverUrl = serverUrl,
            pairingCode = code,
            deviceName = deviceName,
            fingerprint = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown",
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            androidVersion = Build.VERSION.RELEASE.orEmpty(),
        )
        // Clear local data before saving the new pairing.
        db.clear()
        // Team label order: the server's name, then the caller's team, then an empty string.
        store.savePairing(
            serverUrl = serverUrl,
            deviceToken = registration.deviceToken,
            deviceName = deviceName,
            teamName = registration.teamName ?: team ?: "",
        )
        // The service starts only after the new pairing is saved; any failure above skips both
        // calls.
        GatewayService.start(this@pair)
        GatewayService.reportInNow()
        null
    } catch (e: ApiException) {
        // Only ApiException and IOException become messages; any other exception propagates to the
        // caller.
        when (e.code) {
            "INVALID_PAIRING_CODE" -> "This code has expired or was already used. Create a new one in the dashboard."
            "RATE_LIMITED" -> "Too many attempts. Wait a minute, then try again."
            else -> e.message ?: "The server refused to pair this phone."
        }
    } catch (_: IOException) {
        "Can't reach the server. Check the address and this phone's internet connection."
    }
}

/** Device model, or "Gateway phone" if blank, truncated to 100 chars. */
fun defaultDeviceName(): String =
    Build.MODEL.orEmpty().ifBlank { "Gateway phone" }.take(100)
