/*
 * Tests the app's store of outgoing jobs and incoming messages under Robolectric, using only its
 * public calls and reading rows back through recentJobs and recentIncoming. The job helper inserts
 * a row keyed by its lease token and returns that token as the handle. When given a part count, it
 * also marks the job as sending, and get and state then look the row up again. The tests trace how
 * per-part send and delivery reports combine into a job state, how interrupted jobs are recovered,
 * when a job is due for reporting again, what purge keeps, and how the daily summary counts.
 */
package com.ixrovio.android.data

import androidx.test.core.app.ApplicationProvider
import com.ixrovio.android.GatewayApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayDatabaseTest {
    private val db = ApplicationProvider.getApplicationContext<GatewayApp>().db

    /**
     * Without parts the job is never marked sending, which recoverInterrupted treats as not
     * attempted and today leaves out of the attempted count.
     */
    private fun job(lease: String, now: Long = 1_000, parts: Int? = null): String {
        db.insertJob(Job(lease, "job-$lease", "+15550100", "Hello", 0), now)
        if (parts != null) db.markSending(lease, parts, now)
        return lease
    }

    /**
     * single fails the test when no row, or more than one row, has the lease.
     */
    private fun get(lease: String) = db.recentJobs().single { it.leaseToken == lease }

    private fun state(lease: String) = get(lease).state

    /**
     * A two-part job stays SENDING until every part is SENT, then becomes DELIVERED only once
     * every part is delivered.
     */
    @Test fun partMarksMoveAJobThroughItsStates() {
        val ok = job("ok", parts = 2)
        assertEquals(JobState.SENDING, state(ok))
        db.recordPart(ok, 0, Parts.SENT, null, 2_000)
        assertEquals(JobState.SENDING, state(ok))
        db.recordPart(ok, 1, Parts.SENT, null, 2_000)
        assertEquals(JobState.SENT, state(ok))
        db.recordPart(ok, 0, Parts.DELIVERED, null, 3_000)
        db.recordPart(ok, 1, Parts.DELIVERED, null, 3_000)
        assertEquals(JobState.DELIVERED, state(ok))

        val failed = job("failed", parts = 2)
        db.recordPart(failed, 0, Parts.FAILED, "RESULT_ERROR_NO_SERVICE", 2_000)
        db.recordPart(failed, 1, Parts.SENT, null, 2_000)
        // A late send report cannot overwrite the first one.
        db.recordPart(failed, 0, Parts.SENT, null, 2_500)
        assertEquals(JobState.FAILED, state(failed))
        assertEquals("RESULT_ERROR_NO_SERVICE", get(failed).errorCode)
        // One letter per part, in index order: part 0's failure followed by part 1's send, so the
        // SENT report at 2_500 left part 0 unchanged.
        assertEquals("FS", get(failed).parts)

        val lost = job("lost", parts = 1)
        db.recordPart(lost, 0, Parts.SENT, null, 2_000)
        db.recordPart(lost, 0, Parts.DELIVERY_FAILED, "DELIVERY_FAILED", 3_000)
        assertEquals(JobState.DELIVERY_FAILED, state(lost))
    }

    /**
     * With sendingSince = 4_000, "stale" (marked sending at 1_000) is older and becomes UNKNOWN,
     * while "fresh" (5_000) is not and stays SENDING.
     */
    @Test fun recoverInterruptedFailsUnsentAndMarksStaleSendingUnknown() {
        val received = job("received")
        val stale = job("stale", now = 1_000, parts = 2)
        val fresh = job("fresh", now = 5_000, parts = 1)
        db.recoverInterrupted(sendingSince = 4_000, now = 6_000)
        assertEquals(JobState.FAILED, state(received))
        assertEquals("NOT_ATTEMPTED", get(received).errorCode)
        assertEquals(JobState.UNKNOWN, state(stale))
        assertEquals(JobState.SENDING, state(fresh))

        // A late report keeps UNKNOWN until every part is known.
        db.recordPart(stale, 0, Parts.SENT, null, 7_000)
        assertEquals(JobState.UNKNOWN, state(stale))
        db.recordPart(stale, 1, Parts.SENT, null, 7_000)
        // Once both parts are known and sent, UNKNOWN gives way to SENT.
        assertEquals(JobState.SENT, state(stale))
    }

    @Test fun aReportedJobIsDueAgainAfterItsStateChanges() {
        val lease = job("a", parts = 1)
        // A job that has only been marked sending is not yet due for a report.
        assertTrue(db.unreportedJobs().isEmpty())
        db.recordPart(lease, 0, Parts.SENT, null, 2_000)
        assertEquals(listOf(lease), db.unreportedJobs().map { it.leaseToken })
        db.markReported(lease, JobState.SENT)
        assertTrue(db.unreportedJobs().isEmpty())
        assertEquals(0, db.pendingReportCount())

        // The state moves past the reported SENT, so the job is due again with its new state.
        db.recordPart(lease, 0, Parts.DELIVERED, null, 3_000)
        assertEquals(listOf(JobState.DELIVERED), db.unreportedJobs().map { it.state })
        assertEquals(1, db.pendingReportCount())
    }

    @Test fun purgeKeepsUnreportedRows() {
        val reported = job("reported", parts = 1)
        db.recordPart(reported, 0, Parts.SENT, null, 2_000)
        db.markReported(reported, JobState.SENT)
        val unreported = job("unreported", parts = 1)
        db.recordPart(unreported, 0, Parts.SENT, null, 2_000)
        val recent = job("recent", now = 9_000, parts = 1)
        db.recordPart(recent, 0, Parts.SENT, null, 9_000)
        db.markReported(recent, JobState.SENT)
        assertTrue(db.insertIncoming("in-1", "+15550101", "Hi", 0, 1_000))
        // Reusing the local id "in-1" returns false and stores no second row.
        assertFalse(db.insertIncoming("in-1", "+15550101", "Hi", 0, 1_000))
        assertTrue(db.insertIncoming("in-2", "+15550101", "Hi", null, 1_000))
        db.markForwarded("in-1")

        // Only old rows that are already reported or forwarded go. The unreported job and the
        // unforwarded "in-2" stay, and "recent" (created at 9_000) is kept even though it was
        // reported.
        db.purge(before = 5_000)
        assertEquals(setOf(unreported, recent), db.recentJobs().map { it.leaseToken }.toSet())
        assertEquals(listOf("in-2"), db.recentIncoming().map { it.localId })
    }

    @Test fun todayCountsJobsCreatedSinceTheGivenTime() {
        job("old", now = 500, parts = 1).let { db.recordPart(it, 0, Parts.SENT, null, 600) }
        job("waiting", now = 500)
        job("sent", parts = 1).let { db.recordPart(it, 0, Parts.SENT, null, 2_000) }
        job("delivered", parts = 1).let {
            db.recordPart(it, 0, Parts.SENT, null, 2_000)
            db.recordPart(it, 0, Parts.DELIVERED, null, 3_000)
        }
        job("lost", parts = 1).let {
            db.recordPart(it, 0, Parts.SENT, null, 2_000)
            db.recordPart(it, 0, Parts.DELIVERY_FAILED, null, 3_000)
        }
        job("failed", parts = 1).let { db.recordPart(it, 0, Parts.FAILED, "RESULT_1", 2_000) }
        job("sending", parts = 2)
        job("no-sim").let { db.setState(it, JobState.FAILED, "SIM_UNAVAILABLE", 2_000) }

        // Rows created at 500 fall before since = 1_000, while the default creation time of 1_000
        // counts. That leaves six jobs. "no-sim" was never marked sending, so five are attempted.
        // Three reached SENT: sent, delivered and lost. Three failed: failed, lost and no-sim. The
        // two in flight are "sending" and "sent", which has no delivery report yet.
        assertEquals(Today(attempted = 5, sent = 3, delivered = 1, failed = 3, inFlight = 2), db.today(since = 1_000))
    }
}
