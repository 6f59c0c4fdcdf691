/*
 * LLM reply text, plus optional raw payload and model name.
 */
package com.galrevia.studio.agent

data class ChatResponse(
    val content: String,
    val rawJson: String? = null,
    val model: String? = null
)
