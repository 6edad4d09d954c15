package com.ixrovio.android.data

/** "adfh24jk" → "ADFH-24JK" */
fun formatPairingCode(input: String): String {
    val raw = input.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(8)
    return if (raw.length > 4) "${raw.take(4)}-${raw.drop(4)}" else raw
}

/**
 * Normalisiert die Server-Adresse: fehlendes Schema wird auf https gesetzt, abschließende
 * '/' entfernt; null bei leerer Eingabe, anderem Schema als http(s) oder fehlendem Host.
 */
@Suppress("ReturnCount")
fun normalizeServerUrl(input: String): String? {
    var s = input.trim()
    if (s.isEmpty()) return null
    if ("://" !in s) s = "https://$s"
    s = s.trimEnd('/')
    val uri = runCatching { java.net.URI(s) }.getOrNull() ?: return null
    val okScheme = uri.scheme.equals("https", true) || uri.scheme.equals("http", true)
    val host = uri.host
    if (!okScheme || host.isNullOrBlank()) return null
    return s
}

/** Serveradresse ohne Schema (für kompakte Anzeige) */
fun serverHost(serverUrl: String): String =
    runCatching { java.net.URI(serverUrl).authority }.getOrNull() ?: serverUrl

/** Empfängernummer zum Anzeigen maskiert (nur bei mindestens 7 Ziffern und ohne Buchstaben) */
fun maskNumber(number: String): String =
    if (number.count { it.isDigit() } >= 7 && number.none { it.isLetter() }) {
        number.dropLast(6) + "•••" + number.takeLast(3)
    } else number

/** Maskiert Treffer im Text, Länge der Treffer bleibt erhalten */
fun maskDigits(text: String): String = text.replace(Regex("\\d+")) { "•".repeat(it.value.length) }
