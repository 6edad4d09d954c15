/*
 * Parses a pairing deep link into server, code and optional team, or null when scheme, host or a
 * required parameter fails.
 */
package com.ixrovio.android.data

import java.net.URLDecoder

/** Koppel-Deep-Link mit Schema yoursms und Host pair; Parameter server, code, optional team */
data class PairingLink(val serverUrl: String, val code: String, val team: String?) {

    companion object {
        fun parse(text: String): PairingLink? {
            val uri = runCatching { java.net.URI(text.trim()) }.getOrNull() ?: return null
            if (!uri.scheme.equals("yoursms", true) || !uri.host.equals("pair", true)) return null
            // Only values are URL-decoded; entries without '=' are dropped and a repeated key
            // keeps its last value.
            val q = (uri.rawQuery ?: "").split('&').mapNotNull {
                it.split('=', limit = 2).takeIf { p -> p.size == 2 }
                    ?.let { p -> p[0] to URLDecoder.decode(p[1], "UTF-8") }
            }.toMap()
            val server = normalizeServerUrl(q["server"] ?: return null) ?: return null
            // Length 9 requires eight letters or digits plus the hyphen.
            val code = formatPairingCode(q["code"] ?: return null).takeIf { it.length == 9 } ?: return null
            return PairingLink(server, code, q["team"]?.takeUnless { it.isBlank() })
        }
    }
}
