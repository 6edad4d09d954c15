package com.ixrovio.android.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import com.ixrovio.android.GatewayApp
import java.util.UUID

/** Stores each text message the phone receives, for the service to forward to the server. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // A long text arrives as several parts in one intent.
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty()
        val first = parts.firstOrNull() ?: return
        val sender = first.originatingAddress.orEmpty()
        val body = parts.joinToString("") { it.messageBody.orEmpty() }
        val receivedAt = first.timestampMillis
        val slot = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1).takeIf { it >= 0 }
        // Derived from the message itself, so the same message delivered twice is stored once.
        val localId = UUID.nameUUIDFromBytes("$sender|$receivedAt|$body".encodeToByteArray()).toString()

        (context.applicationContext as GatewayApp).db.insertIncoming(localId, sender, body, slot, receivedAt)
        GatewayService.start(context)
        GatewayService.wake()
    }
}
