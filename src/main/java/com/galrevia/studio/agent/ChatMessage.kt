/*
 * A single chat turn: a role string and its text, sent to the LLM.
 */
package com.galrevia.studio.agent

data class ChatMessage(
    val role: String,
    val content: String
)
