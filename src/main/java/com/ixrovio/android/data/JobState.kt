package com.ixrovio.android.data

/** Zustand eines Versands */
enum class JobState {
    RECEIVED,
    ACCEPTED,
    /** Wird gerade versendet: mindestens ein Segment noch ohne Ergebnis */
    SENDING,
    SENT,
    DELIVERED,
    DELIVERY_FAILED,
    FAILED,
    UNKNOWN,
    ;

    /** Server-Ergebniswert, oder null für lokale Zustände */
    val result: String? get() = when (this) {
        SENT -> "SENT"
        DELIVERED -> "DELIVERY_CONFIRMED"
        DELIVERY_FAILED -> "DELIVERY_FAILED"
        FAILED -> "FAILED"
        UNKNOWN -> "UNKNOWN"
        RECEIVED, ACCEPTED, SENDING -> null
    }
}
