package com.ixrovio.android.data

import androidx.test.core.app.ApplicationProvider
import com.ixrovio.android.GatewayApp
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayApiTest {
    private val app = ApplicationProvider.getApplicationContext<GatewayApp>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url = "http://127.0.0.1:${server.address.port}"
    private val requests = mutableListOf<Pair<String, JSONObject>>()
    private var status = 200
    private var answer = ""
    private var auth: String? = null

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests += ex.requestURI.path to JSONObject(body.ifEmpty { "{}" })
            auth = ex.requestHeaders.getFirst("Authorization")
            val bytes = answer.encodeToByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After fun stop() = server.stop(0)

    private fun register() = app.api.register(url, "ABCD-2345", "Phone", "fp", "Maker", "Model", "15")

    private fun refusal(call: () -> Unit): ApiException {
        try {
            call()
        } catch (e: ApiException) {
            return e
        }
        fail("no ApiException")
        throw AssertionError()
    }

    @Test fun registerGivesTokenAndTeam() {
        answer = """{"success":true,"data":{"deviceToken":"tok-1","organizationName":"Acme"}}"""
        assertEquals(Registration("tok-1", "Acme"), register())
        val (path, body) = requests.single()
        assertEquals("/api/v1/devices/register", path)
        assertEquals("ABCD-2345", body.getString("pairingCode"))
        assertEquals("fp", body.getString("deviceFingerprint"))
        assertNull(auth)

        answer = """{"success":true,"data":{"deviceToken":"tok-2"}}"""
        assertNull(register().teamName)
    }

    @Test fun refusalsCarryTheServersCodeOrTheStatus() {
        status = 410
        answer = """{"success":false,"error":{"code":"INVALID_PAIRING_CODE","message":"Code expired"}}"""
        val refused = refusal { register() }
        assertEquals(410, refused.httpStatus)
        assertEquals("INVALID_PAIRING_CODE", refused.code)
        assertEquals("Code expired", refused.message)

        status = 200
        answer = """{"success":false}"""
        assertEquals("HTTP_200", refusal { register() }.code)

        status = 502
        answer = "<html>Bad gateway</html>"
        val notJson = refusal { register() }
        assertEquals(502, notJson.httpStatus)
        assertEquals("HTTP_502", notJson.code)
    }

    @Test fun unpairedCallsFailWith401AndSendNothing() {
        val refused = refusal { app.api.heartbeat(50, "WIFI", true, true, 1, 0) }
        assertEquals(401, refused.httpStatus)
        assertEquals(0, requests.size)

        app.store.savePairing(url, "tok-1", "Phone", "")
        answer = """{"success":true,"data":{"jobs":[
            {"leaseToken":"l1","jobId":"j1","recipient":"+15550100","message":"Hi","simSlot":1}]}}"""
        assertEquals(listOf(Job("l1", "j1", "+15550100", "Hi", 1)), app.api.poll(5, listOf(0, 1)))
        assertEquals("/api/v1/gateway/jobs/poll", requests.single().first)
        assertEquals("Bearer tok-1", auth)

        app.store.unpair()
        refusal { app.api.unregister() }
        assertEquals(1, requests.size)
    }
}
