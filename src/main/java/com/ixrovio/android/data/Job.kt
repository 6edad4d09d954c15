package com.ixrovio.android.data

/**
 * Lokaler Versand-Eintrag. [leaseToken] ist der Geräte-interne Schlüssel des Eintrags;
 * [jobId] ist die Server-Auftrags-ID. [parts] trägt den Segment-Zustand als String mit einem
 * Zeichen je Segment (siehe [Parts]).
 */
data class Job(
    val leaseToken: String,
    val jobId: String,
    val recipient: String,
    val body: String,
    val simSlot: Int,
    val state: JobState = JobState.RECEIVED,
    val parts: String = "",
    val errorCode: String? = null,
    /** Ergebnis, das zuletzt gemeldet wurde */
    val reported: JobState? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
