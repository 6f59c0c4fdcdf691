package com.galrevia.studio.agent

/** Final outcome of an agent run. */
data class AgentRunResult(
    val success: Boolean,
    val finalCode: String,
    val iterations: Int,
    val steps: List<AgentStepLog>,
    val stdout: List<String>,
    val diagnostics: List<String>,
    val error: String? = null,
)
