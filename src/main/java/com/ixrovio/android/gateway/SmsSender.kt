/*
 * Sends one queued job as a multipart SMS on the SIM slot the job names, and records what happens
 * in the local database. send picks an SmsManager for the slot and splits the body into parts. It
 * marks the job failed at once if there is no manager or the send call throws. Otherwise it
 * records the part count and attaches one sent and one delivered broadcast to each part.
 * SmsResultReceiver gets those broadcasts back, reads the lease token and part index from each
 * intent's data URI, records the part's outcome and wakes the gateway service.
 */
package com.ixrovio.android.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.data.GatewayDatabase
import com.ixrovio.android.data.Job
import com.ixrovio.android.data.JobState
import com.ixrovio.android.data.Parts

/**
 * Sends one queued SMS on a specific SIM and records every outcome locally.
 */
object SmsSender {

    /**
     * The receiver switches on these actions to tell sent callbacks from delivery callbacks.
     * Because the action is part of intent matching, a part's two pending intents stay distinct
     * even though they share a URI.
     */
    private const val ACTION_SENT = "com.ixrovio.android.SMS_SENT"
    private const val ACTION_DELIVERED = "com.ixrovio.android.SMS_DELIVERED"

    /** Hands the job to the platform sender and returns; the later result arrives as a broadcast. */
    fun send(context: Context, db: GatewayDatabase, sims: List<Sim>, job: Job) {
        val manager = managerFor(context, sims, job.simSlot)
        if (manager == null) {
            // No SIM in the requested slot; fail rather than send on another SIM.
            db.setState(job.leaseToken, JobState.FAILED, "SIM_UNAVAILABLE", System.currentTimeMillis())
            return
        }

        // Each part returned here gets its own pair of report intents, indexed from zero; a body
        // split into 3 parts yields indices 0, 1 and 2.
        val parts = manager.divideMessage(job.body)
        // The part count is stored before the send starts, because per-part callbacks can arrive
        // as soon as the platform has the message.
        db.markSending(job.leaseToken, parts.size, System.currentTimeMillis())

        try {
            manager.sendMultipartTextMessage(
                job.recipient,
                null,
                parts,
                ArrayList(parts.indices.map { report(context, ACTION_SENT, job.leaseToken, it) }),
                ArrayList(parts.indices.map { report(context, ACTION_DELIVERED, job.leaseToken, it) }),
            )
            // Per-part results arrive later through SmsResultReceiver.
        } catch (error: RuntimeException) {
            // Only runtime exceptions are caught. A SecurityException maps to PERMISSION_DENIED,
            // and any other runtime exception is recorded as invalid arguments.
            val reason = if (error is SecurityException) {
                "PERMISSION_DENIED"
            } else {
                "RESULT_INVALID_ARGUMENTS"
            }
            db.setState(job.leaseToken, JobState.FAILED, reason, System.currentTimeMillis())
        }
    }

    /**
     * Returns the default manager when SIMs cannot be read. It returns null when no SIM matches
     * the slot, or on Android 12 and later when there is no default manager to derive from, and
     * send treats null as SIM_UNAVAILABLE.
     */
    private fun managerFor(context: Context, sims: List<Sim>, slot: Int): SmsManager? {
        val fallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        // Without SIM information the slot cannot be honoured; use the default.
        if (!Phone.canReadSims(context)) return fallback

        val sim = sims.firstOrNull { it.slot == slot } ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fallback?.createForSubscriptionId(sim.subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(sim.subscriptionId)
        }
    }

    private fun report(context: Context, action: String, leaseToken: String, part: Int): PendingIntent {
        val intent = Intent(context, SmsResultReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("yoursms://report/$leaseToken/$part"))
        // On Android 12 and later, mutability must be declared explicitly, and the delivery intent
        // is made mutable so the platform can add the report's pdu and format extras that
        // deliveryStatus reads. Below Android 12, a flag of 0 leaves the intent mutable by
        // default.
        val flags = if (action == ACTION_DELIVERED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Delivery intents stay mutable; sent intents are immutable.
            PendingIntent.FLAG_MUTABLE
        } else if (action == ACTION_DELIVERED) {
            0
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }
        // Every intent uses request code 0. The action and the per-token, per-part data URI keep
        // each PendingIntent distinct, so a later part does not reuse an earlier part's intent.
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /** Receives a part's sent and delivered callbacks from the platform. */
    class SmsResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val segments = intent.data?.pathSegments ?: return
            val leaseToken = segments.getOrNull(0) ?: return
            val part = segments.getOrNull(1)?.toIntOrNull() ?: return
            // This assumes the application object is a GatewayApp, and the cast throws if it is
            // not.
            val db = (context.applicationContext as GatewayApp).db
            val now = System.currentTimeMillis()

            when (intent.action) {
                // resultCode is the code the platform set on this broadcast. Any value other than
                // RESULT_OK counts as a failed part, with its name kept as the reason.
                ACTION_SENT -> if (resultCode == Activity.RESULT_OK) {
                    db.recordPart(leaseToken, part, Parts.SENT, null, now)
                } else {
                    db.recordPart(leaseToken, part, Parts.FAILED, resultName(resultCode), now)
                }

                ACTION_DELIVERED -> {
                    // Reports whose status cannot be interpreted are ignored.
                    when (deliveryStatus(intent) ?: return) {
                        true -> db.recordPart(leaseToken, part, Parts.DELIVERED, null, now)
                        false -> db.recordPart(leaseToken, part, Parts.DELIVERY_FAILED, "DELIVERY_FAILED", now)
                    }
                }

                else -> return
            }

            // Wake the service so the result is reported promptly.
            GatewayService.start(context)
            // The service is started first, so wake has a running service to act on.
            GatewayService.wake()
        }

        /**
         * The reported status of this delivery report — true for success, false
         * for failure — or null when it cannot be read or is neither.
         */
        private fun deliveryStatus(intent: Intent): Boolean? {
            val pdu = intent.getByteArrayExtra("pdu") ?: return null
            // A malformed pdu or an unknown format makes parsing throw. runCatching turns that
            // into null, so the report is ignored rather than crashing the receiver.
            val status = runCatching {
                SmsMessage.createFromPdu(pdu, intent.getStringExtra("format")).status
            }.getOrNull() ?: return null

            return when {
                status == Telephony.Sms.STATUS_COMPLETE -> true
                // STATUS_COMPLETE is 0 and STATUS_FAILED is 64, so any status of 64 or above
                // counts as a failure. Values in between, such as pending at 32, fall through to
                // null.
                status >= Telephony.Sms.STATUS_FAILED -> false
                else -> null
            }
        }
    }

    /** A compact, stable name for a platform result code. */
    private fun resultName(code: Int): String = when (code) {
        // Codes with no case fall back to the number itself, so a code of 99 becomes "RESULT_99".
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "RESULT_ERROR_GENERIC_FAILURE"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "RESULT_ERROR_RADIO_OFF"
        SmsManager.RESULT_ERROR_NULL_PDU -> "RESULT_ERROR_NULL_PDU"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "RESULT_ERROR_NO_SERVICE"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "RESULT_ERROR_LIMIT_EXCEEDED"
        SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE -> "RESULT_ERROR_FDN_CHECK_FAILURE"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "RESULT_ERROR_SHORT_CODE_NOT_ALLOWED"
        SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED"
        SmsManager.RESULT_RADIO_NOT_AVAILABLE -> "RESULT_RADIO_NOT_AVAILABLE"
        SmsManager.RESULT_NETWORK_REJECT -> "RESULT_NETWORK_REJECT"
        SmsManager.RESULT_INVALID_ARGUMENTS -> "RESULT_INVALID_ARGUMENTS"
        SmsManager.RESULT_INVALID_STATE -> "RESULT_INVALID_STATE"
        SmsManager.RESULT_NO_MEMORY -> "RESULT_NO_MEMORY"
        SmsManager.RESULT_INVALID_SMS_FORMAT -> "RESULT_INVALID_SMS_FORMAT"
        SmsManager.RESULT_SYSTEM_ERROR -> "RESULT_SYSTEM_ERROR"
        SmsManager.RESULT_MODEM_ERROR -> "RESULT_MODEM_ERROR"
        SmsManager.RESULT_NETWORK_ERROR -> "RESULT_NETWORK_ERROR"
        // These three codes are matched as literal numbers instead of named constants.
        18 -> "RESULT_REQUEST_NOT_SUPPORTED"
        19 -> "RESULT_NO_RESOURCES"
        20 -> "RESULT_CANCELLED"
        SmsManager.RESULT_INTERNAL_ERROR -> "RESULT_INTERNAL_ERROR"
        else -> "RESULT_$code"
    }
}
