/*
 * LlmClient for an OpenAI-compatible chat-completions endpoint: posts the model name and the whole
 * chat history to <baseUrl>/chat/completions and returns the first choice's message content, with
 * the raw body and the model the server names. A Bearer header is sent only when an API key is
 * set. A non-2xx status or a body without that content throws with the status and the body.
 */
package com.galrevia.studio.agent

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class HttpLlmClient(
    private val baseUrl: String,
    private val model: String,
    private val apiKey: String? = null
) : LlmClient {

    private val http = HttpClient.newHttpClient()

    override fun chat(messages: List<ChatMessage>): ChatResponse {
        val body = JSONObject()
            .put("model", model)
            .put("messages", JSONArray(messages.map { JSONObject().put("role", it.role).put("content", it.content) }))
        val request = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + "/chat/completions"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        if (!apiKey.isNullOrEmpty()) request.header("Authorization", "Bearer $apiKey")
        val response = try {
            http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            // A refused connection carries no message of its own.
            throw IOException("cannot reach $baseUrl: $e", e)
        }
        val reply = if (response.statusCode() in 200..299) runCatching { JSONObject(response.body()) }.getOrNull() else null
        val content = reply?.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content", null)
            ?: throw IOException("LLM server answered HTTP ${response.statusCode()}: ${response.body()}")
        return ChatResponse(content, response.body(), reply.optString("model", null))
    }
}
