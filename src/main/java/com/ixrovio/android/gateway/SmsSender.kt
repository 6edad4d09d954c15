package com.ixrovio.android.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SmsMessage
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.data.GatewayDatabase
import com.ixrovio.android.data.Job
import com.ixrovio.android.data.JobState

/**
 * Sends one queued SMS on a specific SIM and records every outcome locally.
 */
object SmsSender {

    /**
     * Both actions go to one receiver, which tells a part's sent callback from its delivery report
     * by action.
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

        // A body that fits in one SMS gives a single part. Longer bodies give one entry per part,
        // and each part gets its own callbacks.
        val parts = manager.divideMessage(job.body)
        // The part count is stored before sending, because callbacks for these parts can arrive as
        // soon as the send call is made.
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
            // A SecurityException means the SMS permission is missing. Any other runtime error
            // from the send call is recorded as invalid arguments.
            val reason = if (error is SecurityException) {
                "PERMISSION_DENIED"
            } else {
                "RESULT_INVALID_ARGUMENTS"
            }
            db.setState(job.leaseToken, JobState.FAILED, reason, System.currentTimeMillis())
        }
    }

    private fun managerFor(context: Context, sims: List<Sim>, slot: Int): SmsManager? {
        val fallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        // Without SIM information the slot cannot be honoured; use the default.
        if (!Phone.canReadSims(context)) return fallback

        // A slot that matches no known SIM fails the job instead of falling back to the default
        // SIM.
        val sim = sims.firstOrNull { it.slot == slot } ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fallback?.createForSubscriptionId(sim.subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(sim.subscriptionId)
        }
    }

    private fun report(context: Context, action: String, leaseToken: String, part: Int): PendingIntent {
        // The data URI makes each lease token and part index a distinct PendingIntent, even with
        // request code 0. Without it, all parts would collapse into one intent. The receiver reads
        // the same path back.
        val intent = Intent(context, SmsResultReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("yoursms://report/$leaseToken/$part"))
        // The platform adds extras to delivery intents, so those stay mutable. From Android 12 the
        // mutability flag must be explicit.
        var flags = if (action == ACTION_DELIVERED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Delivery intents stay mutable; sent intents are immutable.
            PendingIntent.FLAG_MUTABLE
        } else if (action == ACTION_DELIVERED) {
            0
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /** Receives a part's sent and delivered callbacks from the platform. */
    class SmsResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without a well-formed lease token and part index are dropped.
            val segments = intent.data?.pathSegments ?: return
            val leaseToken = segments.getOrNull(0) ?: return
            val part = segments.getOrNull(1)?.toIntOrNull() ?: return
            val db = (context.applicationContext as GatewayApp).db
            val now = System.currentTimeMillis()

            when (intent.action) {
                ACTION_SENT -> if (resultCode == Activity.RESULT_OK) {
                    db.recordPart(leaseToken, part, 'S', null, now)
                } else {
                    db.recordPart(leaseToken, part, 'F', resultName(resultCode), now)
                }

                ACTION_DELIVERED -> {
                    // Reports whose status cannot be interpreted are ignored.
                    when (deliveryStatus(intent) ?: return) {
                        true -> db.recordPart(leaseToken, part, 'D', null, now)
                        false -> db.recordPart(leaseToken, part, 'X', "DELIVERY_FAILED", now)
                    }
                }

                else -> return
            }

            // Wake the service so the result is reported promptly.
            GatewayService.start(context)
            GatewayService.wake()
        }

        /**
         * The reported status of this delivery report — true for success, false
         * for failure — or null when it cannot be read or is neither.
         */
        private fun deliveryStatus(intent: Intent): Boolean? {
            // The platform attaches the report as "pdu" extras, with "format" naming the encoding.
            val pdu = intent.getByteArrayExtra("pdu") ?: return null
            // A malformed PDU can throw; that is treated as unreadable.
            val status = runCatching {
                SmsMessage.createFromPdu(pdu, intent.getStringExtra("format")).status
            }.getOrNull() ?: return null

            // 0 means delivered and 64 or above is a final failure. Values from 1 to 63 give no
            // final answer, so the part stays unchanged.
            return when {
                status == 0 -> true
                status >= 64 -> false
                else -> null
            }
        }
    }

    /** A compact, stable name for a platform result code. */
    private fun resultName(code: Int): String = when (code) {
        1 -> "RESULT_ERROR_GENERIC_FAILURE"
        2 -> "RESULT_ERROR_RADIO_OFF"
        3 -> "RESULT_ERROR_NULL_PDU"
        4 -> "RESULT_ERROR_NO_SERVICE"
        5 -> "RESULT_ERROR_LIMIT_EXCEEDED"
        6 -> "RESULT_ERROR_FDN_CHECK_FAILURE"
        7 -> "RESULT_ERROR_SHORT_CODE_NOT_ALLOWED"
        8 -> "RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED"
        9 -> "RESULT_RADIO_NOT_AVAILABLE"
        10 -> "RESULT_NETWORK_REJECT"
        11 -> "RESULT_INVALID_ARGUMENTS"
        12 -> "RESULT_INVALID_STATE"
        13 -> "RESULT_NO_MEMORY"
        14 -> "RESULT_INVALID_SMS_FORMAT"
        15 -> "RESULT_SYSTEM_ERROR"
        16 -> "RESULT_MODEM_ERROR"
        17 -> "RESULT_NETWORK_ERROR"
        18 -> "RESULT_REQUEST_NOT_SUPPORTED"
        19 -> "RESULT_NO_RESOURCES"
        20 -> "RESULT_CANCELLED"
        21 -> "RESULT_INTERNAL_ERROR"
        else -> "RESULT_$code"
    }
}
