package com.ixrovio.android.gateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.SubscriptionManager

/** Facts about this phone: permissions, SIM cards, battery and network. */
object Phone {
    val SMS_PERMISSIONS = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
    val SIM_PERMISSIONS = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)

    /** True when every one of [permissions] is granted. */
    fun granted(context: Context, vararg permissions: String): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun canSendSms(context: Context): Boolean = granted(context, Manifest.permission.SEND_SMS)

    fun canReadSims(context: Context): Boolean = granted(context, *SIM_PERMISSIONS)

    /** Notifications need a permission from Android 13 on; before that they are allowed. */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    fun batterySavingOff(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** The active SIMs; empty without the SIM permissions. */
    fun sims(context: Context): List<Sim> {
        if (!canReadSims(context)) return emptyList()
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        return manager.activeSubscriptionInfoList.orEmpty().map { info ->
            // The number is often missing on the SIM; a blank or unreadable one gives null.
            val number = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.getPhoneNumber(info.subscriptionId)
                } else {
                    @Suppress("DEPRECATION")
                    info.number
                }
            }.getOrNull()
            Sim(
                slot = info.simSlotIndex,
                subscriptionId = info.subscriptionId,
                carrier = (info.carrierName?.takeIf { it.isNotBlank() } ?: info.displayName)?.toString().orEmpty(),
                number = number?.takeIf { it.isNotBlank() },
            )
        }
    }

    /** Battery charge in percent, or null when the phone does not tell. */
    fun batteryLevel(context: Context): Int? =
        context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }

    /**
     * The active network's type ("WIFI", "MOBILE", "ETHERNET", "OTHER", or "NONE" without one)
     * and whether it reaches the internet.
     */
    fun network(context: Context): Pair<String, Boolean> {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val caps = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return "NONE" to false
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return type to internet
    }
}
