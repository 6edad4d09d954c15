/*
 * Runs the real gateway service under Robolectric against an in-process server stub. Before each
 * test the app is granted the SMS and phone permissions, is given one active SIM (subscription 7
 * in slot 0), and is paired with the stub. startService takes the next start request the app
 * queued and runs the service from it. until polls a condition while idling the main looper, and
 * passes forces extra loop passes by counting the stub's heartbeats. The tests follow a job from
 * the stub's queue to an SmsManager send and a reported result. They also check that local pause,
 * server pause and a daily limit each hold jobs back, and that a received SMS is stored once and
 * forwarded.
 */
package com.ixrovio.android.gateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import com.ixrovio.android.GatewayApp
import com.ixrovio.android.data.Job
import com.ixrovio.android.data.JobState
import com.ixrovio.android.data.formatPairingCode
import com.ixrovio.android.pair
import com.ixrovio.stub.GatewayServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val app = ApplicationProvider.getApplicationContext<GatewayApp>()
    /**
     * Each test instance starts its own stub, which stop shuts down after the test.
     */
    private val stub = GatewayServerStub().start()
    private var service: ServiceController<GatewayService>? = null

    @Before fun pairWithOneSim() {
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
        )
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Op").buildSubscriptionInfo(),
        )
        // pair returns null on success.
        assertNull(runBlocking { app.pair(stub.url, formatPairingCode(stub.newPairingCode()), "Phone", null) })
    }

    @After fun stop() {
        // service stays null in a test that never started it.
        service?.destroy()
        stub.stop()
    }

    /** Runs the service from the intent GatewayService.start sent. */
    private fun startService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(GatewayService::class.java.name, intent.component?.className)
        // Creates the service, then delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(GatewayService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Fails with "no <what>" after ten seconds. Idling runs callbacks posted to the main looper,
     * and the sleep gives background threads time to progress.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Asks for [count] more passes of the loop; each pass reports in before it may poll. */
    private fun passes(count: Int) {
        // The baseline is taken once, so pass i waits for seen + i heartbeats, not just any new
        // one.
        val seen = stub.heartbeats.size
        for (i in 1..count) {
            GatewayService.reportInNow()
            until("heartbeat") { stub.heartbeats.size >= seen + i }
        }
    }

    @Test fun queuedJobIsSentAndItsResultReported() {
        val jobId = stub.queueJob("+15550100", "Hello")
        startService()
        // This is the subscription id given to the only SIM in pairWithOneSim.
        val manager = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(7))
        until("sent SMS") { manager.lastSentMultipartTextMessageParams != null }
        val sms = manager.lastSentMultipartTextMessageParams
        assertEquals(jobId, stub.accepted.single().getString("jobId"))
        // Before any send report arrives, the job is accepted by the server but still SENDING
        // locally.
        assertEquals(JobState.SENDING, app.db.recentJobs().single().state)
        assertEquals("+15550100", sms.destinationAddress)
        assertEquals(listOf("Hello"), sms.parts)

        // Fires the single part's sent intent with RESULT_OK, as the radio would.
        sms.sentIntents.single().send(app, Activity.RESULT_OK, null)
        until("result") { stub.results.isNotEmpty() }
        assertEquals("SENT", stub.results.single().getString("result"))
        assertEquals(jobId, stub.results.single().getString("jobId"))
        // The local row is marked reported only after the stub has the result, so it needs its own
        // wait.
        until("marked reported") { app.db.recentJobs().single().reported == JobState.SENT }
        assertEquals(JobState.SENT, app.db.recentJobs().single().state)
    }

    @Test fun pauseServerPauseAndDailyLimitEachKeepJobsQueued() {
        // Each step sets its block before lifting the one before, so one block at a time is tested.
        stub.queueJob("+15550100", "Hello")
        app.store.paused = true
        startService()
        // Two passes make sure at least one full pass ran after start while paused, and the job
        // stays queued on the stub.
        passes(2)
        assertEquals("paused", 1, stub.queued.size)

        stub.deviceStatus = "PAUSED"
        // The server pause must be seen before the local pause is lifted on the next line.
        passes(1)
        app.store.paused = false
        passes(2)
        assertEquals("paused by server", 1, stub.queued.size)

        val now = System.currentTimeMillis()
        // An earlier job sent today already uses the whole limit of 1 set below.
        app.db.insertJob(Job("lease-1", "job-1", "+15550101", "Earlier", 0), now)
        app.db.markSending("lease-1", 1, now)
        app.store.dailyLimit = 1
        stub.deviceStatus = "ACTIVE"
        passes(2)
        assertEquals("daily limit", 1, stub.queued.size)
        // The job is never accepted in any of the three blocked phases.
        assertEquals(0, stub.accepted.size)
    }

    @Test fun receivedSmsIsStoredOnceAndForwarded() {
        shadowOf(app).clearStartedServices()
        // One 3gpp PDU, turned from hex into bytes two characters at a time.
        val pdu = "00040B915155100021F30000521020304050000FC730BD7C0FE741F4F29C0EA2C900"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu))
            .putExtra("format", "3gpp")
            .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0)
        // The same broadcast goes out twice, and single() below proves only one row was stored.
        repeat(2) { app.sendBroadcast(intent) }
        shadowOf(Looper.getMainLooper()).idle()
        val stored = app.db.recentIncoming().single()
        assertEquals("+15550100123" to "Gateway test 42", stored.sender to stored.body)
        assertEquals(0, stored.simSlot)

        startService()
        until("forwarded") { app.db.recentIncoming().single().forwarded }
        val forwarded = stub.incoming.single()
        assertEquals("Gateway test 42", forwarded.getString("message"))
        // The forwarded message carries the stored row's local id, which lets the server match it.
        assertEquals(stored.localId, forwarded.getString("localMessageId"))
    }
}
