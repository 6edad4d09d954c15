// Stand-in for the server that commands the gateway phones (not the real server): a plain,
// in-memory HTTP server on 127.0.0.1 that answers every call GatewayApi makes, in the JSON
// envelope the app reads. It hands out single-use pairing codes and device tokens, leases jobs
// from a queue that whoever runs it fills, and records (and prints) what the phone reports.
// Tests start it in-process; `main` runs it on its own (see the project README).
package com.ixrovio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GatewayServerStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"

    /** Sent back as the organization name at registration. */
    @Volatile var teamName: String = "Stand-in team"
    /** "ACTIVE" or "PAUSED", returned by every heartbeat. */
    @Volatile var deviceStatus: String = "ACTIVE"
    @Volatile var nextHeartbeatSeconds: Long = 30

    // What the phone sent, request bodies as they came (with the job id added to job calls).
    val registered = CopyOnWriteArrayList<JSONObject>()
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val sims = CopyOnWriteArrayList<JSONObject>()
    val accepted = CopyOnWriteArrayList<JSONObject>()
    val results = CopyOnWriteArrayList<JSONObject>()
    val incoming = CopyOnWriteArrayList<JSONObject>()
    /** Device tokens that unregistered. */
    val unregistered = CopyOnWriteArrayList<String>()
    /** Jobs not leased yet: jobId, recipient, message, simSlot. */
    val queued = CopyOnWriteArrayList<JSONObject>()

    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val leases = ConcurrentHashMap<String, String>()

    init {
        // One handler thread (the server's own), so requests are handled one at a time.
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): GatewayServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** A fresh single-use code, 8 characters A-Z0-9. */
    fun newPairingCode(): String =
        (1..8).map { CODE_CHARS.random() }.joinToString("").also { codes += it }

    fun queueJob(recipient: String, message: String, simSlot: Int = 0): String {
        val jobId = UUID.randomUUID().toString()
        queued += JSONObject().put("jobId", jobId).put("recipient", recipient).put("message", message)
            .put("simSlot", simSlot)
        return jobId
    }

    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (status, envelope) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = try {
                JSONObject(text.ifBlank { "{}" })
            } catch (e: JSONException) {
                throw Refusal(400, "BAD_REQUEST", "The body is not JSON")
            }
            val auth = exchange.requestHeaders.getFirst("Authorization")
            200 to JSONObject().put("success", true).put("data", answer(exchange.requestMethod, exchange.requestURI.path, auth, body))
        } catch (e: Refusal) {
            println("refused ${exchange.requestMethod} ${exchange.requestURI.path}: ${e.status} ${e.code}")
            e.status to JSONObject().put("success", false)
                .put("error", JSONObject().put("code", e.code).put("message", e.message))
        }
        val bytes = envelope.toString().encodeToByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(method: String, path: String, auth: String?, body: JSONObject): JSONObject {
        if (method == "POST" && path == "/api/v1/devices/register") return register(body)
        val route = path.removePrefix("/api/v1/gateway")
        if (route == path) throw Refusal(404, "NOT_FOUND", "No such endpoint")
        val token = auth?.removePrefix("Bearer ")
        if (token == null || token !in tokens) throw Refusal(401, "UNAUTHORIZED", "Unknown device token")

        val jobCall = Regex("/jobs/([^/]+)/(accepted|result)").matchEntire(route)
        when {
            method == "POST" && route == "/heartbeat" -> {
                record("heartbeat", heartbeats, body)
                return JSONObject().put("nextHeartbeatSeconds", nextHeartbeatSeconds).put("deviceStatus", deviceStatus)
            }
            method == "PUT" && route == "/sims" -> record("sims", sims, body)
            method == "POST" && route == "/jobs/poll" -> return poll(body)
            method == "POST" && jobCall != null -> {
                val (jobId, call) = jobCall.destructured
                if (leases[jobId] == null || leases[jobId] != body.optString("leaseToken")) {
                    throw Refusal(409, "INVALID_LEASE", "No such lease for job $jobId")
                }
                record(call, if (call == "accepted") accepted else results, body.put("jobId", jobId))
            }
            method == "POST" && route == "/incoming-sms" -> record("incoming", incoming, body)
            method == "DELETE" && route == "/device" -> {
                tokens -= token
                unregistered += token
                println("unregistered $token")
            }
            else -> throw Refusal(404, "NOT_FOUND", "No such endpoint")
        }
        return JSONObject()
    }

    private fun register(body: JSONObject): JSONObject {
        // The app sends the code as "ABCD-1234"; the dash and the case do not matter.
        val code = body.optString("pairingCode").replace("-", "").uppercase()
        if (!codes.remove(code)) throw Refusal(400, "INVALID_PAIRING_CODE", "This pairing code is unknown or used")
        val token = UUID.randomUUID().toString()
        tokens += token
        record("registered", registered, body)
        return JSONObject().put("deviceToken", token).put("organizationName", teamName)
    }

    /** Leases up to maxJobs queued jobs for the offered SIM slots, oldest first. */
    private fun poll(body: JSONObject): JSONObject {
        val slotList = body.optJSONArray("supportedSimSlots") ?: JSONArray()
        val slots = (0 until slotList.length()).map { slotList.getInt(it) }
        val jobs = JSONArray()
        for (job in queued.filter { it.getInt("simSlot") in slots }.take(body.optInt("maxJobs"))) {
            queued -= job
            val lease = UUID.randomUUID().toString()
            leases[job.getString("jobId")] = lease
            jobs.put(JSONObject(job.toString()).put("leaseToken", lease))
            println("leased $job")
        }
        return JSONObject().put("jobs", jobs)
    }

    private fun record(what: String, list: MutableList<JSONObject>, body: JSONObject) {
        list += body
        println("$what $body")
    }

    private companion object {
        const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    }
}

/** Runs the stand-in on 127.0.0.1 (optional port argument); stdin takes "send <recipient> <message>". */
fun main(args: Array<String>) {
    val stub = GatewayServerStub(args.firstOrNull()?.toInt() ?: 0).start()
    println("Server stand-in at ${stub.url}")
    println("Pairing code: ${stub.newPairingCode()}")
    println("Type \"send <recipient> <message>\" to queue an SMS job, \"code\" for a new pairing code.")
    while (true) {
        val words = (readLine() ?: break).trim().split(" ", limit = 3)
        when {
            words[0] == "send" && words.size == 3 -> println("queued ${stub.queueJob(words[1], words[2])}")
            words[0] == "code" -> println("Pairing code: ${stub.newPairingCode()}")
        }
    }
}
