/*
 * Stores outbound send jobs and received SMS messages in a local SQLite database, and tracks each
 * job through its states until its outcome has been reported. insertJob writes a job as RECEIVED,
 * markSending moves it to SENDING, and recordPart advances it one part at a time. unreportedJobs
 * hands back finished jobs until markReported records the state that was reported, and purge then
 * drops old rows whose reporting is complete. Incoming messages take a parallel path through
 * insertIncoming, unforwardedIncoming, markForwarded and purge. recoverInterrupted settles jobs
 * left mid-flight, and every read goes through the private jobs, incoming and count helpers.
 */
package com.ixrovio.android.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite helper on the file gateway.db at schema version 1; onCreate runs only when the database
 * does not exist yet.
 */
class GatewayDatabase(context: Context) : SQLiteOpenHelper(context, "gateway.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // lease_token is the primary key, so every write below addresses a job by its lease token,
        // and job_id may repeat across rows; parts stays the empty default until markSending fills
        // it.
        db.execSQL(
            """
            CREATE TABLE jobs (
                lease_token TEXT PRIMARY KEY,
                job_id TEXT NOT NULL,
                recipient TEXT NOT NULL,
                body TEXT NOT NULL,
                sim_slot INTEGER NOT NULL,
                state TEXT NOT NULL,
                parts TEXT NOT NULL DEFAULT '',
                error_code TEXT,
                reported TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """,
        )
        // The created_at index serves the ordering in unreportedJobs and recentJobs and the since
        // filters in the daily counts.
        db.execSQL("CREATE INDEX jobs_created_at ON jobs (created_at)")
        db.execSQL(
            """
            CREATE TABLE incoming (
                local_id TEXT PRIMARY KEY,
                sender TEXT NOT NULL,
                body TEXT NOT NULL,
                sim_slot INTEGER,
                received_at INTEGER NOT NULL,
                forwarded INTEGER NOT NULL DEFAULT 0
            )
            """,
        )
    }

    /**
     * Nothing migrates existing tables, so changing the schema means raising the version and
     * adding steps here, or old installs keep the old tables.
     */
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) = Unit

    fun insertJob(
        job: Job,
        now: Long,
    ) {
        val values =
            ContentValues().apply {
                put("lease_token", job.leaseToken)
                put("job_id", job.jobId)
                put("recipient", job.recipient)
                put("body", job.body)
                put("sim_slot", job.simSlot)
                put("state", JobState.RECEIVED.name)
                put("created_at", now)
                put("updated_at", now)
            }
        // An existing row for the same lease token is kept as it is.
        writableDatabase.insertWithOnConflict("jobs", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Looks up one job by lease token, returning null when no row matches.
     */
    private fun job(leaseToken: String): Job? = jobs("lease_token = ?", null, 1, arrayOf(leaseToken)).firstOrNull()

    fun setState(
        leaseToken: String,
        state: JobState,
        errorCode: String? = null,
        now: Long,
    ) {
        writableDatabase.execSQL(
            "UPDATE jobs SET state = ?, error_code = ?, updated_at = ? WHERE lease_token = ?",
            arrayOf(state.name, errorCode, now, leaseToken),
        )
    }

    /**
     * Moves the job to SENDING and stores a pending mark for each of its parts.
     */
    fun markSending(
        leaseToken: String,
        partCount: Int,
        now: Long,
    ) {
        writableDatabase.execSQL(
            "UPDATE jobs SET state = ?, parts = ?, updated_at = ? WHERE lease_token = ?",
            arrayOf(JobState.SENDING.name, Parts.pending(partCount), now, leaseToken),
        )
    }

    /**
     * Reading the stored parts and writing the updated string inside one transaction makes part
     * results for the same job apply one after another, so no mark is lost.
     */
    fun recordPart(
        leaseToken: String,
        index: Int,
        mark: Char,
        errorCode: String?,
        now: Long,
    ) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // An unknown lease token returns here; finally still ends the transaction, and since
            // it was never marked successful nothing is committed.
            val job = job(leaseToken) ?: return
            val parts = Parts.mark(job.parts, index, mark)
            val state = Parts.stateOf(parts)
            // A job that recoverInterrupted already set to UNKNOWN stays UNKNOWN while its parts
            // still compute to SENDING, so a late part result cannot pull it back into flight. Any
            // other computed state replaces the stored one, and COALESCE keeps the earlier error
            // code when errorCode is null.
            db.execSQL(
                "UPDATE jobs SET parts = ?, state = ?, error_code = COALESCE(?, error_code), " +
                    "updated_at = ? WHERE lease_token = ?",
                arrayOf(
                    parts,
                    (if (state == JobState.SENDING && job.state == JobState.UNKNOWN) JobState.UNKNOWN else state).name,
                    errorCode,
                    now,
                    leaseToken,
                ),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteJob(leaseToken: String) {
        writableDatabase.delete("jobs", "lease_token = ?", arrayOf(leaseToken))
    }

    fun recoverInterrupted(
        sendingSince: Long,
        now: Long,
    ) {
        // Jobs still in RECEIVED or ACCEPTED fail as NOT_ATTEMPTED, whatever their timestamps.
        writableDatabase.execSQL(
            "UPDATE jobs SET state = 'FAILED', error_code = 'NOT_ATTEMPTED', updated_at = ? " +
                "WHERE state IN ('RECEIVED', 'ACCEPTED')",
            arrayOf(now),
        )
        // Only SENDING rows untouched since sendingSince become UNKNOWN: with sendingSince 200, a
        // row updated at 150 changes and one updated at 250 stays SENDING. These state names are
        // literal text and must match JobState names, because jobs parses them with valueOf.
        writableDatabase.execSQL(
            "UPDATE jobs SET state = 'UNKNOWN', updated_at = ? WHERE state = 'SENDING' AND updated_at < ?",
            arrayOf(now, sendingSince),
        )
    }

    /**
     * Returns up to 50 of the oldest finished jobs whose current state differs from the last
     * reported one; a job reported as SENT that later turns DELIVERED comes back here.
     */
    fun unreportedJobs(): List<Job> =
        jobs(
            "state NOT IN ('RECEIVED', 'ACCEPTED', 'SENDING') AND (reported IS NULL OR reported <> state)",
            "created_at ASC",
            50,
        )

    /**
     * Stores the state that was reported; if the job changed state after it was read, reported no
     * longer equals state and unreportedJobs returns it again.
     */
    fun markReported(
        leaseToken: String,
        state: JobState,
    ) {
        writableDatabase.execSQL(
            "UPDATE jobs SET reported = ? WHERE lease_token = ?",
            arrayOf(state.name, leaseToken),
        )
    }

    /**
     * Unlike the other figures in today, this count has no time bound.
     */
    fun inFlightCount(): Int =
        count(
            "jobs",
            "state IN ('RECEIVED', 'ACCEPTED', 'SENDING')",
        )

    /**
     * parts keeps its empty default until markSending writes it, so this counts jobs whose sending
     * began; since is formatted into the SQL as a number.
     */
    fun attemptedSince(since: Long): Int = count("jobs", "parts <> '' AND created_at >= $since")

    /**
     * A DELIVERY_FAILED job counts in both sent and failed, so the figures need not add up.
     */
    fun today(since: Long): Today =
        Today(
            attempted = attemptedSince(since),
            sent = count("jobs", "state IN ('SENT', 'DELIVERED', 'DELIVERY_FAILED') AND created_at >= $since"),
            delivered = count("jobs", "state = 'DELIVERED' AND created_at >= $since"),
            failed = count("jobs", "state IN ('FAILED', 'DELIVERY_FAILED') AND created_at >= $since"),
            inFlight = inFlightCount(),
        )

    fun recentJobs(limit: Int = 100): List<Job> = jobs(null, "created_at DESC", limit)

    /**
     * Returns false when a row with this localId already exists, because CONFLICT_IGNORE makes
     * insertWithOnConflict return -1 and leaves the old row as it was; a null simSlot is stored as
     * NULL.
     */
    fun insertIncoming(
        localId: String,
        sender: String,
        body: String,
        simSlot: Int?,
        receivedAt: Long,
    ): Boolean {
        val values =
            ContentValues().apply {
                put("local_id", localId)
                put("sender", sender)
                put("body", body)
                put("sim_slot", simSlot)
                put("received_at", receivedAt)
            }
        return writableDatabase.insertWithOnConflict(
            "incoming",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L
    }

    /**
     * Up to 50 of the oldest messages not yet forwarded.
     */
    fun unforwardedIncoming(): List<IncomingSms> = incoming("forwarded = 0", "received_at ASC", 50)

    fun recentIncoming(limit: Int = 100): List<IncomingSms> = incoming(null, "received_at DESC", limit)

    fun markForwarded(localId: String) {
        writableDatabase.execSQL("UPDATE incoming SET forwarded = 1 WHERE local_id = ?", arrayOf(localId))
    }

    /**
     * Uses the same job condition as unreportedJobs but without its limit of 50, and adds every
     * unforwarded incoming message.
     */
    fun pendingReportCount(): Int =
        count(
            "jobs",
            "state NOT IN ('RECEIVED', 'ACCEPTED', 'SENDING') AND (reported IS NULL OR reported <> state)",
        ) + count("incoming", "forwarded = 0")

    /**
     * A NULL reported never equals state in SQL, so only jobs whose last reported state matches
     * their current state are deleted; unforwarded messages are kept at any age.
     */
    fun purge(before: Long) {
        writableDatabase.execSQL("DELETE FROM jobs WHERE reported = state AND created_at < ?", arrayOf(before))
        writableDatabase.execSQL("DELETE FROM incoming WHERE forwarded = 1 AND received_at < ?", arrayOf(before))
    }

    /**
     * Empties both tables and leaves the schema in place.
     */
    fun clear() {
        writableDatabase.delete("jobs", null, null)
        writableDatabase.delete("incoming", null, null)
    }

    /**
     * Maps each row to a Job, and use closes the cursor afterwards. valueOf throws if a state or
     * reported text names no JobState, while a NULL reported becomes null. limit is passed as text
     * to the LIMIT clause.
     */
    private fun jobs(
        where: String?,
        orderBy: String?,
        limit: Int,
        args: Array<String>? = null,
    ): List<Job> =
        readableDatabase.query("jobs", null, where, args, null, null, orderBy, limit.toString()).use { cursor ->
            cursor.map {
                Job(
                    leaseToken = getString(getColumnIndexOrThrow("lease_token")),
                    jobId = getString(getColumnIndexOrThrow("job_id")),
                    recipient = getString(getColumnIndexOrThrow("recipient")),
                    body = getString(getColumnIndexOrThrow("body")),
                    simSlot = getInt(getColumnIndexOrThrow("sim_slot")),
                    state = JobState.valueOf(getString(getColumnIndexOrThrow("state"))),
                    parts = getString(getColumnIndexOrThrow("parts")),
                    errorCode = getString(getColumnIndexOrThrow("error_code")),
                    reported = getString(getColumnIndexOrThrow("reported"))?.let(JobState::valueOf),
                    createdAt = getLong(getColumnIndexOrThrow("created_at")),
                    updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
                )
            }
        }

    private fun incoming(
        where: String?,
        orderBy: String?,
        limit: Int,
    ): List<IncomingSms> =
        readableDatabase.query("incoming", null, where, null, null, null, orderBy, limit.toString()).use { cursor ->
            cursor.map {
                // sim_slot may be NULL, so isNull is checked first and a missing slot stays null
                // instead of becoming a number.
                val slot = getColumnIndexOrThrow("sim_slot")
                IncomingSms(
                    localId = getString(getColumnIndexOrThrow("local_id")),
                    sender = getString(getColumnIndexOrThrow("sender")),
                    body = getString(getColumnIndexOrThrow("body")),
                    simSlot = if (isNull(slot)) null else getInt(slot),
                    receivedAt = getLong(getColumnIndexOrThrow("received_at")),
                    forwarded = getInt(getColumnIndexOrThrow("forwarded")) == 1,
                )
            }
        }

    /**
     * COUNT(*) always yields exactly one row, so moving to the first row and reading column 0 is
     * enough; table and where are spliced into the SQL text, with no bound arguments.
     */
    private fun count(
        table: String,
        where: String,
    ): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", null).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * A fresh query cursor sits before the first row, so each moveToNext steps onto the next row
     * until it returns false, and row runs with the cursor as its receiver.
     */
    private fun <T> Cursor.map(row: Cursor.() -> T): List<T> = buildList {
        while (moveToNext()) add(row())
    }
}
