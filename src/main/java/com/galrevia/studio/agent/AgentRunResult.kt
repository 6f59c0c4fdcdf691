package com.galrevia.studio.agent

/** Final outcome of an agent run. */
data class AgentRunResult(
    val success: Boolean,
    val finalCode: String,
    val attempts: Int,
    val steps: List<AgentStepLog>,
    val finalStdout: List<String>,
    val finalDiagnostics: List<String>,
    val errorMessage: String? = null,
)
