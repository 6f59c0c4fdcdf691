/*
 * Sends the full chat history and returns one LLM reply.
 */
package com.galrevia.studio.agent

interface LlmClient {
    fun chat(messages: List<ChatMessage>): ChatResponse
}
