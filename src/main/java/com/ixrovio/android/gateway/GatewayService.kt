package com.ixrovio.android.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.R
import com.ixrovio.android.data.JobState
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the phone working for the server while it is paired: reports in, takes SMS jobs, reports
 * their results and forwards received texts, all in one loop on a background thread.
 */
class GatewayService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // start() may be called while the loop runs; a second loop is never started.
        if (loop?.isActive != true) loop = scope.launch { run() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "SMS gateway", NotificationManager.IMPORTANCE_LOW),
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("SMS gateway")
            .setContentText("Checking for SMS jobs")
            .setOngoing(true)
            .build()
    }

    private suspend fun run() {
        val app = application as GatewayApp
        val now = System.currentTimeMillis()
        // Parts handed to the platform this long ago without a result will not get one any more.
        app.db.recoverInterrupted(now - SENDING_TIMEOUT_MS, now)

        var nextHeartbeatAt = 0L
        while (app.store.paired.value) {
            val wait = try {
                if (reportDue || System.currentTimeMillis() >= nextHeartbeatAt) {
                    reportDue = false
                    nextHeartbeatAt = System.currentTimeMillis() + reportIn(app) * 1000
                }
                reportResults(app)
                if (app.store.forwardIncoming) forwardIncoming(app)
                poll(app)
                app.db.purge(System.currentTimeMillis() - RETENTION_MS)
                minOf(POLL_INTERVAL_MS, nextHeartbeatAt - System.currentTimeMillis())
            } catch (e: IOException) {
                // An ApiException is an IOException too: a refusal is retried like a lost connection.
                RETRY_MS
            }
            // wake() and reportInNow() end the wait early.
            withTimeoutOrNull(wait.coerceAtLeast(0)) { signal.receive() }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Heartbeat and SIM report; returns the seconds until the server wants the next one. */
    private fun reportIn(app: GatewayApp): Long {
        val (networkType, internet) = Phone.network(this)
        val sims = Phone.sims(this)
        val heartbeat = app.api.heartbeat(
            batteryLevel = Phone.batteryLevel(this),
            networkType = networkType,
            internetAvailable = internet,
            running = !app.store.paused,
            simCount = sims.size,
            pendingJobs = app.db.inFlightCount(),
        )
        // The default is the chosen slot when it holds a SIM, else the first SIM, as Home shows it.
        val defaultSlot = sims.firstOrNull { it.slot == app.store.defaultSimSlot }?.slot ?: sims.firstOrNull()?.slot
        app.api.reportSims(
            JSONArray(
                sims.map {
                    JSONObject()
                        .put("simSlot", it.slot)
                        .put("carrier", it.carrier)
                        .put("phoneNumber", it.number ?: JSONObject.NULL)
                        .put("isDefault", it.slot == defaultSlot)
                },
            ),
        )
        val now = System.currentTimeMillis()
        app.store.lastHeartbeatAt = now
        app.store.lastContactAt = now
        app.store.pausedByServer = heartbeat.deviceStatus == "PAUSED"
        return heartbeat.nextHeartbeatSeconds
    }

    private fun reportResults(app: GatewayApp) {
        for (job in app.db.unreportedJobs()) {
            app.api.result(job)
            // The state that was sent; a later change makes the job due again.
            app.db.markReported(job.leaseToken, job.state)
        }
    }

    private fun forwardIncoming(app: GatewayApp) {
        for (sms in app.db.unforwardedIncoming()) {
            app.api.incoming(sms)
            app.db.markForwarded(sms.localId)
        }
    }

    /** Takes new jobs unless paused, not allowed to send, or today's limit is used up. */
    private fun poll(app: GatewayApp) {
        if (app.store.paused || app.store.pausedByServer || !Phone.canSendSms(this)) return
        val left = app.store.dailyLimit - app.db.attemptedSince(startOfToday())
        if (left <= 0) return
        val sims = Phone.sims(this)
        // Without SIM access the phone's default SIM sends, so only the default slot is offered.
        val slots = if (Phone.canReadSims(this)) sims.map { it.slot } else listOf(app.store.defaultSimSlot)
        val jobs = app.api.poll(minOf(left, MAX_BATCH), slots)
        app.store.lastContactAt = System.currentTimeMillis()
        for (job in jobs) {
            app.db.insertJob(job, System.currentTimeMillis())
            app.api.accepted(job)
            app.db.setState(job.leaseToken, JobState.ACCEPTED, now = System.currentTimeMillis())
            SmsSender.send(this, app.db, sims, job)
        }
    }

    companion object {
        private const val CHANNEL_ID = "gateway"
        private const val NOTIFICATION_ID = 1
        private const val POLL_INTERVAL_MS = 10_000L
        private const val RETRY_MS = 15_000L
        private const val MAX_BATCH = 10
        private const val SENDING_TIMEOUT_MS = 15 * 60_000L
        private const val RETENTION_MS = 7 * 24 * 60 * 60_000L

        /** Holds at most one pending wake-up; sending never waits. */
        private val signal = Channel<Unit>(Channel.CONFLATED)

        @Volatile
        private var reportDue = false

        /** Starts the service when the phone is paired; a running service is left as it is. */
        fun start(context: Context) {
            val app = context.applicationContext as GatewayApp
            if (!app.store.paired.value) return
            ContextCompat.startForegroundService(context, Intent(context, GatewayService::class.java))
        }

        /** Sends a heartbeat and the SIMs on the next pass, which starts at once. */
        fun reportInNow() {
            reportDue = true
            wake()
        }

        /** Ends the current wait, so results, texts and jobs are handled at once. */
        fun wake() {
            signal.trySend(Unit)
        }

        /** Local midnight of today in milliseconds. */
        fun startOfToday(): Long =
            LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
}
