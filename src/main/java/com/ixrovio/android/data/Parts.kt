package com.ixrovio.android.data

/**
 * Segment-Zustände als String; Index = Segmentnummer.
 * Gültig: '?' (offen), 'S' (gesendet), 'F' (fehlgeschlagen), 'D' (zugestellt),
 * 'X' (Zustellung fehlgeschlagen).
 */
object Parts {
    const val PENDING = '?'
    const val SENT = 'S'
    const val FAILED = 'F'
    const val DELIVERED = 'D'
    const val DELIVERY_FAILED = 'X'

    fun pending(count: Int): String = PENDING.toString().repeat(count)

    /** Trägt [mark] auf [index] ein — Sendeberichte gelten nur für noch offene Segmente (erster Bericht gewinnt) */
    fun mark(parts: String, index: Int, mark: Char): String {
        if (index < 0 || index >= parts.length) return parts
        val current = parts[index]
        val isSendReport = mark == SENT || mark == FAILED
        if (isSendReport && current != PENDING) return parts
        return parts.replaceRange(index, index + 1, mark.toString())
    }

    fun stateOf(parts: String): JobState = when {
        parts.isEmpty() || parts.contains(PENDING) -> JobState.SENDING
        parts.contains(FAILED) -> JobState.FAILED
        parts.contains(DELIVERY_FAILED) -> JobState.DELIVERY_FAILED
        parts.all { it == DELIVERED } -> JobState.DELIVERED
        else -> JobState.SENT
    }

    /** (Segmentnummer 1-basiert, Ergebniswert) aller bekannten Ergebnisse */
    fun results(parts: String): List<Pair<Int, String>> =
        parts.mapIndexedNotNull { index, mark ->
            when (mark) {
                PENDING -> null
                FAILED -> (index + 1) to "FAILED"
                else -> (index + 1) to "SENT"
            }
        }
}
