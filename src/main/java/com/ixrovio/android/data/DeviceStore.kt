package com.ixrovio.android.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The phone's pairing and settings, kept in SharedPreferences of their own. [paired] follows
 * [savePairing] and [unpair], so screens see the change at once.
 */
class DeviceStore(context: Context) {
    private val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    private val pairedFlow = MutableStateFlow(getToken() != null)
    val paired: StateFlow<Boolean> = pairedFlow.asStateFlow()

    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(value) = prefs.edit().putBoolean("onboarded", value).apply()

    var setupSeen: Boolean
        get() = prefs.getBoolean("setup_seen", false)
        set(value) = prefs.edit().putBoolean("setup_seen", value).apply()

    /** Paused on this phone. */
    var paused: Boolean
        get() = prefs.getBoolean("paused", false)
        set(value) = prefs.edit().putBoolean("paused", value).apply()

    /** Paused from the dashboard, as the last heartbeat said. */
    var pausedByServer: Boolean
        get() = prefs.getBoolean("paused_by_server", false)
        set(value) = prefs.edit().putBoolean("paused_by_server", value).apply()

    var forwardIncoming: Boolean
        get() = prefs.getBoolean("forward_incoming", true)
        set(value) = prefs.edit().putBoolean("forward_incoming", value).apply()

    /** SMS attempts allowed per day. */
    var dailyLimit: Int
        get() = prefs.getInt("daily_limit", DEFAULT_DAILY_LIMIT)
        set(value) = prefs.edit().putInt("daily_limit", value).apply()

    var defaultSimSlot: Int
        get() = prefs.getInt("default_sim_slot", 0)
        set(value) = prefs.edit().putInt("default_sim_slot", value).apply()

    /** Time of the last answer from the server; 0 means none yet. */
    var lastContactAt: Long
        get() = prefs.getLong("last_contact_at", 0L)
        set(value) = prefs.edit().putLong("last_contact_at", value).apply()

    /** Time of the last heartbeat the server took; 0 means none yet. */
    var lastHeartbeatAt: Long
        get() = prefs.getLong("last_heartbeat_at", 0L)
        set(value) = prefs.edit().putLong("last_heartbeat_at", value).apply()

    val deviceName: String get() = prefs.getString("device_name", null).orEmpty()

    val teamName: String get() = prefs.getString("team_name", null).orEmpty()

    /** The device token, or null when the phone is not paired. */
    fun getToken(): String? = prefs.getString("device_token", null)

    /** The server address without trailing slash, "" when not paired. */
    fun getServerUrl(): String = prefs.getString("server_url", null).orEmpty()

    fun savePairing(serverUrl: String, deviceToken: String, deviceName: String, teamName: String) {
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("device_token", deviceToken)
            .putString("device_name", deviceName)
            .putString("team_name", teamName)
            .apply()
        pairedFlow.value = true
    }

    /** Forgets the pairing; the onboarding flags and the settings stay. */
    fun unpair() {
        prefs.edit()
            .remove("server_url")
            .remove("device_token")
            .remove("device_name")
            .remove("team_name")
            .remove("paused_by_server")
            .apply()
        pairedFlow.value = false
    }

    private companion object {
        const val DEFAULT_DAILY_LIMIT = 200
    }
}
