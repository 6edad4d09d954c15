package com.ixrovio.android.data

import java.io.IOException

/**
 * The server answered but refused: [code] is the server's error code, or HTTP_<status> when it
 * gave none. An IOException, so callers that catch it first tell a refusal from a failed connection.
 */
class ApiException(val httpStatus: Int, val code: String, message: String) : IOException(message)
