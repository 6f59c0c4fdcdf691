package com.galrevia.studio.agent

import com.galrevia.studio.studioSandbox
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class AiAgentControllerTest {
    private val requests = mutableListOf<JSONObject>()
    private var server: HttpServer? = null

    /** An agent as the start joins it, talking to an LLM server that gives the answers in turn. */
    private fun agent(vararg answers: Pair<Int, String>): AiAgentController {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v1/chat/completions") { exchange ->
            requests.add(JSONObject(String(exchange.requestBody.readAllBytes())))
            val (status, body) = answers[requests.size - 1]
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        this.server = server
        return AiAgentController(studioSandbox(), HttpLlmClient("http://127.0.0.1:${server.address.port}/v1", "test-model"))
    }

    @AfterEach
    fun stopServer() {
        server?.stop(0)
    }

    private fun completion(content: String) = 200 to JSONObject()
        .put("model", "test-model")
        .put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", content))))
        .toString()

    @Test
    fun `the agent repairs a scope violation on its second attempt`() {
        val result = agent(
            completion("```galrevia\nprint(I2C.read(119, 208, 1))\n```"),
            completion("Fixed:\n```galrevia\nlet chip = I2C.read(118, 208, 1)\nprint(chip[0])\n```")
        ).solveTask("Read the BME280 chip id")

        assertTrue(result.success)
        assertEquals(2, result.attempts)
        assertEquals(listOf("96"), result.finalStdout)
        val diagnostic = result.steps[0].diagnosticJson!!
        assertEquals("SCOPE_VIOLATION", JSONObject(diagnostic).getString("errorCode"))
        val system = requests[0].getJSONArray("messages").getJSONObject(0)
        assertEquals("system", system.getString("role"))
        assertTrue("\"sim_i2c_0\"" in system.getString("content"))
        assertTrue("I2C: [0x76], Modbus: [100..200]" in system.getString("content"))
        val repairRequest = requests[1].getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
        assertEquals("user", repairRequest.getString("role"))
        assertTrue(diagnostic in repairRequest.getString("content"))
    }

    @Test
    fun `an LLM server error ends the run as a communication failure`() {
        val result = agent(500 to "model overloaded").solveTask("Read the BME280 chip id")

        assertFalse(result.success)
        assertEquals(1, result.attempts)
        assertTrue(result.errorMessage!!.startsWith("LLM Communication failure: LLM server answered HTTP 500: model overloaded"))
    }
}
