/*
 * Wraps the server's JSON-over-HTTP API for a paired phone: pairing, heartbeats, SIM reports, job
 * polling and results, upload of received SMS, and unpairing. Each public method builds a
 * JSONObject body. register sends it straight to call without a token; every other method goes
 * through gateway, which reads the token and server URL from DeviceStore on each request and adds
 * the /api/v1/gateway prefix. call makes one blocking request and returns the answer's "data"
 * object, or throws ApiException or IOException. register does not save the token it returns, so
 * the other calls fail with a 401 ApiException until some caller puts a token in the store.
 */
package com.ixrovio.android.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for the server's HTTP API.
 *
 * Requests and answers are JSON. Apart from pairing, every call authenticates
 * with the device token issued at pairing.
 */
class GatewayApi(private val store: DeviceStore, private val appVersion: String) {

    /**
     * Redeem a pairing code. This is the only call made without a device
     * token; the code in the body is the proof. [serverUrl] has no trailing slash.
     *
     * @throws ApiException when the server refuses (invalid or expired code).
     * @throws IOException when the phone cannot reach the server at all.
     */
    @Throws(IOException::class)
    fun register(
        serverUrl: String,
        pairingCode: String,
        deviceName: String,
        fingerprint: String,
        manufacturer: String,
        model: String,
        androidVersion: String,
    ): Registration {
        val body = JSONObject()
            .put("pairingCode", pairingCode)
            .put("deviceName", deviceName)
            .put("deviceFingerprint", fingerprint)
            .put("manufacturer", manufacturer)
            .put("model", model)
            .put("androidVersion", androidVersion)
            .put("appVersion", appVersion)

        // Uses the serverUrl argument rather than the stored URL, and a null token so no
        // Authorization header is sent.
        val data = call("POST", "$serverUrl/api/v1/devices/register", body, token = null)
        // getString throws JSONException if deviceToken is missing; a missing or blank
        // organizationName becomes null.
        return Registration(
            deviceToken = data.getString("deviceToken"),
            teamName = data.optString("organizationName").ifBlank { null },
        )
    }

    fun heartbeat(
        batteryLevel: Int?,
        networkType: String,
        internetAvailable: Boolean,
        running: Boolean,
        simCount: Int,
        pendingJobs: Int,
    ): Heartbeat {
        // A null battery level is sent as JSON null, because putting a plain null into an org.json
        // object removes the key instead.
        val body = JSONObject()
            .put("batteryLevel", batteryLevel ?: JSONObject.NULL)
            .put("networkType", networkType)
            .put("internetAvailable", internetAvailable)
            .put("gatewayServiceRunning", running)
            .put("availableSimCount", simCount)
            .put("pendingJobCount", pendingJobs)
            .put("appVersion", appVersion)

        val data = gateway("POST", "/heartbeat", body)
        // A missing nextHeartbeatSeconds falls back to 30, and a blank deviceStatus becomes null.
        return Heartbeat(
            nextHeartbeatSeconds = data.optLong("nextHeartbeatSeconds", 30),
            deviceStatus = data.optString("deviceStatus").ifBlank { null },
        )
    }

    fun reportSims(sims: JSONArray) {
        gateway("PUT", "/sims", JSONObject().put("sims", sims))
    }

    /**
     * Ask for work. An empty list means there is nothing to do.
     */
    fun poll(maxJobs: Int, simSlots: List<Int>): List<Job> {
        val body = JSONObject()
            .put("maxJobs", maxJobs)
            .put("supportedSimSlots", JSONArray(simSlots))

        val data = gateway("POST", "/jobs/poll", body)
        // If the answer has no jobs array, the result is an empty list. A job missing any required
        // string field throws JSONException and aborts the whole poll, while a missing simSlot
        // becomes 0.
        val jobs = data.optJSONArray("jobs") ?: return emptyList()
        return (0 until jobs.length()).map { i ->
            val job = jobs.getJSONObject(i)
            Job(
                leaseToken = job.getString("leaseToken"),
                jobId = job.getString("jobId"),
                recipient = job.getString("recipient"),
                body = job.getString("message"),
                simSlot = job.optInt("simSlot", 0),
            )
        }
    }

    /** Tell the server we started working on a job. */
    fun accepted(job: Job) {
        gateway(
            "POST",
            "/jobs/${job.jobId}/accepted",
            JSONObject().put("leaseToken", job.leaseToken),
        )
    }

    fun result(job: Job) {
        val body = JSONObject()
            .put("leaseToken", job.leaseToken)
            .put("result", job.state.result)
            .put("simSlot", job.simSlot)
            .put("timestamp", Instant.ofEpochMilli(job.updatedAt).toString())

        // The Android result code is sent only for the two failure states, as JSON null when
        // unknown. Per-part results are sent only for FAILED.
        if (job.state == JobState.FAILED || job.state == JobState.DELIVERY_FAILED) {
            body.put("androidResultCode", job.errorCode ?: JSONObject.NULL)
        }

        if (job.state == JobState.FAILED) {
            val parts = JSONArray()
            for ((part, status) in Parts.results(job.parts)) {
                parts.put(JSONObject().put("part", part).put("status", status))
            }
            body.put("partResults", parts)
        }

        gateway("POST", "/jobs/${job.jobId}/result", body)
    }

    /** One message the phone received. */
    fun incoming(sms: IncomingSms) {
        val body = JSONObject()
            .put("simSlot", sms.simSlot ?: JSONObject.NULL)
            .put("sender", sms.sender.take(30))
            .put("message", sms.body.take(5000))
            .put("receivedAt", Instant.ofEpochMilli(sms.receivedAt).toString())
            .put("localMessageId", sms.localId)
        gateway("POST", "/incoming-sms", body)
    }

    fun unregister() {
        gateway("DELETE", "/device", body = null)
    }

    // --- Plumbing -------------------------------------------------------

    private fun gateway(method: String, path: String, body: JSONObject?): JSONObject {
        // Without a stored token this fails with a 401 before any network access.
        val token = store.getToken()
            ?: throw ApiException(401, "UNAUTHORIZED", "This phone is not paired")
        return call(method, "${store.getServerUrl()}/api/v1/gateway$path", body, token)
    }

    private fun call(method: String, url: String, body: JSONObject?, token: String?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "YourSMS-Android/$appVersion")
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // encodeToByteArray encodes as UTF-8, matching the JSON content type.
                connection.outputStream.use { it.write(body.toString().encodeToByteArray()) }
            }

            // Reading responseCode sends the request; connection failures surface here as
            // IOException and propagate.
            val status = connection.responseCode
            // errorStream can be null. In that case the text is null, the empty string fails to
            // parse, and the caller gets ApiException with code HTTP_<status>.
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().decodeToString() }

            val json = try {
                JSONObject(text.orEmpty())
            } catch (e: JSONException) {
                throw ApiException(status, "HTTP_$status", "Unexpected answer from the server (HTTP $status)")
            }

            // A 2xx answer without "success": true is also a failure. For example, 200 with
            // {"success":false} and no error object gives ApiException(200, "HTTP_200", "The
            // server refused the request (HTTP 200)").
            if (status >= 400 || !json.optBoolean("success")) {
                val error = json.optJSONObject("error")
                throw ApiException(
                    httpStatus = status,
                    code = error?.optString("code").orEmpty().ifBlank { "HTTP_$status" },
                    message = error?.optString("message").orEmpty()
                        .ifBlank { "The server refused the request (HTTP $status)" },
                )
            }

            // A missing data object becomes an empty one, so optional reads fall back to their
            // defaults and required reads throw.
            return json.optJSONObject("data") ?: JSONObject()
        } catch (e: IllegalArgumentException) {
            throw IOException("Not a usable server address", e)
        } catch (e: SecurityException) {
            throw IOException("This build does not allow that connection", e)
        } finally {
            // Runs on every path, including both exception rewraps.
            connection.disconnect()
        }
    }
}
