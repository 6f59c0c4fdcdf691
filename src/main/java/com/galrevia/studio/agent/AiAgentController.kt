/*
 * Drives a generate, run and repair loop: an LLM is asked for GalreVia code, the reply's code
 * block is lexed, parsed and interpreted against the shared AiHardwareSandbox, and any failure is
 * turned into a structured diagnostic and sent back as the next user turn. The sandbox's stdout
 * and diagnostic lists are shared state, cleared before each run and scanned afterwards for
 * flagged lines. The system prompt is built once per task from the sandbox's probe results and
 * capability scope. Every attempt is logged as an AgentStepLog and returned in an AgentRunResult.
 */
package com.galrevia.studio.agent

import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.studio.ai.CompilerErrorDiagnostic
import com.galrevia.studio.ai.StudioAiDiagnostics
import com.galrevia.studio.sandbox.AiHardwareSandbox

/**
 * maxFixAttempts caps the total number of LLM calls, including the first one; with zero or less
 * the loop never runs and the result reports failure with zero attempts and empty code.
 */
class AiAgentController(
    val sandbox: AiHardwareSandbox,
    val llmClient: LlmClient,
    val maxFixAttempts: Int = 3
) {

    /**
     * Used only to render the hardware discovery JSON embedded in the system prompt.
     */
    private val diagnosticsService = StudioAiDiagnostics()

    fun solveTask(userTask: String): AgentRunResult {
        val steps = mutableListOf<AgentStepLog>()
        val chatHistory = mutableListOf<ChatMessage>()

        val systemPrompt = buildSystemPrompt()
        chatHistory.add(ChatMessage("system", systemPrompt))
        chatHistory.add(ChatMessage("user", userTask))

        var attempt = 0
        var finalCode = ""

        while (attempt < maxFixAttempts) {
            attempt++
            
            val promptSent = chatHistory.last().content
            val llmResponse = try {
                llmClient.chat(chatHistory)
            } catch (e: Exception) {
                // An LLM failure ends the run at once with no retry; attempts counts the failed
                // call, and finalCode is the previous attempt's code, or empty on the first pass.
                return AgentRunResult(
                    success = false,
                    finalCode = finalCode,
                    attempts = attempt,
                    steps = steps,
                    finalStdout = sandbox.stdoutLines.toList(),
                    finalDiagnostics = sandbox.diagnosticLines.toList(),
                    errorMessage = "LLM Communication failure: ${e.message}"
                )
            }

            val codeExtracted = extractCode(llmResponse.content)
            // Updated before execution so that every failure result carries the most recently
            // tried code.
            finalCode = codeExtracted

            // 1. Clear sandbox state before execution
            sandbox.stdoutLines.clear()
            // Required because executeInSandbox scans diagnosticLines for flagged text; stale
            // lines from an earlier attempt would otherwise make a clean run fail.
            sandbox.diagnosticLines.clear()

            // 2. Compile & Run in the HostSPI sandbox
            val executionError = executeInSandbox(codeExtracted)

            // Null means nothing was thrown and no scope, permission or stop line was logged.
            if (executionError == null) {
                // Success!
                steps.add(
                    AgentStepLog(
                        iteration = attempt,
                        promptSent = promptSent,
                        rawResponse = llmResponse.content,
                        extractedCode = codeExtracted,
                        isSuccess = true
                    )
                )
                return AgentRunResult(
                    success = true,
                    finalCode = codeExtracted,
                    attempts = attempt,
                    steps = steps,
                    finalStdout = sandbox.stdoutLines.toList(),
                    finalDiagnostics = sandbox.diagnosticLines.toList()
                )
            }

            // 3. Build diagnostic JSON on error
            val diagnostic = buildDiagnostic(executionError, codeExtracted)
            val diagnosticJson = diagnostic.toJson()

            steps.add(
                AgentStepLog(
                    iteration = attempt,
                    promptSent = promptSent,
                    rawResponse = llmResponse.content,
                    extractedCode = codeExtracted,
                    isSuccess = false,
                    diagnosticJson = diagnosticJson
                )
            )

            // 4. Feed error back to AI for auto-repair iteration
            chatHistory.add(ChatMessage("assistant", llmResponse.content))
            // The assistant reply and this repair request add two messages per failed attempt, and
            // the whole growing history is resent on the next call.
            chatHistory.add(
                ChatMessage(
                    "user",
                    """
                    Execution in AiHardwareSandbox failed!
                    Diagnostic Error:
                    $diagnosticJson

                    Please analyze this error and provide the complete fixed GalreVia code inside a ```galrevia code block.
                    """.trimIndent()
                )
            )
        }

        // Reached only after every attempt failed; finalCode and the sandbox snapshots reflect the
        // last run.
        return AgentRunResult(
            success = false,
            finalCode = finalCode,
            attempts = attempt,
            steps = steps,
            finalStdout = sandbox.stdoutLines.toList(),
            finalDiagnostics = sandbox.diagnosticLines.toList(),
            errorMessage = "Max auto-fix attempts ($maxFixAttempts) reached without resolving error"
        )
    }

    /**
     * Returns null on success and otherwise the error text. Any Throwable from lexing, parsing or
     * interpreting is reported by its message, or by toString when the message is null. Diagnostic
     * lines are then checked in a fixed priority order, so that a scope violation wins over a
     * permission denial, which wins over an emergency stop.
     */
    private fun executeInSandbox(code: String): String? {
        try {
            val lexer = Lexer(code)
            val tokens = lexer.tokenize()
            val parser = Parser(tokens)
            val program = parser.parse()
            val interpreter = Interpreter(sandbox)
            interpreter.execute(program)
        } catch (t: Throwable) {
            return t.message ?: t.toString()
        }

        // Verify no hidden permission/scope violations in diagnostics
        val scopeViolation = sandbox.diagnosticLines.firstOrNull { 
            it.contains("SCOPE_VIOLATION") 
        }
        if (scopeViolation != null) return scopeViolation

        val permDenied = sandbox.diagnosticLines.firstOrNull {
            it.contains("PERMISSION_DENIED")
        }
        if (permDenied != null) return permDenied

        val stopTriggered = sandbox.diagnosticLines.firstOrNull {
            it.contains("EMERGENCY_STOP_TRIGGERED")
        }
        // Unlike the two checks above, this returns a fixed string, which contains none of
        // buildDiagnostic's keys and therefore falls into its generic branch.
        if (stopTriggered != null) {
            return "FailSafe Watchdog: EMERGENCY_STOP_TRIGGERED"
        }

        return null
    }

    /**
     * Branches are tested in order on substrings of the raw error, so text that holds both
     * SCOPE_VIOLATION and PERMISSION_DENIED is classed as a scope violation. fileName and column
     * are always fixed values; only the line is estimated, from a hint.
     */
    private fun buildDiagnostic(rawError: String, code: String): CompilerErrorDiagnostic {
        return when {
            rawError.contains("SCOPE_VIOLATION") -> {
                CompilerErrorDiagnostic(
                    errorCode = "SCOPE_VIOLATION",
                    fileName = "script.tds",
                    line = findErrorLine(code, rawError),
                    column = 1,
                    message = rawError,
                    expected = "Access only to allowed addresses/registers in CapabilityScope",
                    actual = rawError,
                    safetyNotes = "Consult Hardware Discovery. For I2C use Bosch BME280 address 0x76 (118). For Modbus use registers 100-200."
                )
            }
            rawError.contains("TDS_E105_LSTRING_CONCAT_PROHIBITED") -> {
                CompilerErrorDiagnostic(
                    errorCode = "TDS_E105",
                    fileName = "script.tds",
                    line = findErrorLine(code, "+"),
                    column = 1,
                    message = rawError,
                    expected = "LString format with parameters: L\"KEY:Text {param}\"",
                    actual = "Direct '+' concatenation with LString",
                    safetyNotes = "Do not use + with LString. Use parameter substitution or plain string literals."
                )
            }
            rawError.contains("TDS_E106_STEP_LIMIT_EXCEEDED") -> {
                CompilerErrorDiagnostic(
                    errorCode = "TDS_E106",
                    fileName = "script.tds",
                    line = findErrorLine(code, "while"),
                    column = 1,
                    message = rawError,
                    expected = "Loops must terminate within step limit",
                    actual = "Execution step limit (10,000,000) exceeded",
                    safetyNotes = "Check loop termination condition or update step counter."
                )
            }
            rawError.contains("PERMISSION_DENIED") -> {
                CompilerErrorDiagnostic(
                    errorCode = "PERMISSION_DENIED",
                    fileName = "script.tds",
                    line = 1,
                    column = 1,
                    message = rawError,
                    expected = "Granted capability mask in HostSPI",
                    actual = rawError,
                    safetyNotes = "Request required capability bit or avoid forbidden subsystem call."
                )
            }
            else -> {
                CompilerErrorDiagnostic(
                    errorCode = "SYNTAX_OR_RUNTIME_ERROR",
                    fileName = "script.tds",
                    line = 1,
                    column = 1,
                    message = rawError,
                    expected = "Valid GalreVia Core 1.1 syntax",
                    actual = rawError,
                    safetyNotes = "Check language directive, brackets, variable declarations and API methods."
                )
            }
        }
    }

    private fun findErrorLine(code: String, hint: String): Int {
        val codeLines = code.lines()
        // Simple heuristics to map token hint to line
        val lineIndex = when {
            hint.contains("0x") -> codeLines.indexOfFirst { it.contains("read", true) || it.contains("write", true) }
            else -> codeLines.indexOfFirst { it.contains(hint, true) }
        }
        return if (lineIndex != -1) lineIndex + 1 else 1
    }

    private fun buildSystemPrompt(): String {
        val adapters = sandbox.probe()
        // This capability list is fixed and does not depend on the sandbox scope.
        val activeCaps = listOf("I2C_READ", "I2C_WRITE", "PLC_READ", "PLC_WRITE", "SERIAL_RAW")
        val scope = sandbox.capabilityScope
        
        // Addresses are shown as upper-case hex and ranges as first..last; an empty list joins to
        // an empty string, which becomes "ALL". Example: addresses 16 and 255 give "I2C: [0x10,
        // 0xFF]", and one range 5..9 gives "Modbus: [5..9]".
        val i2cDesc = "I2C: [${scope.allowedI2cAddresses.joinToString { "0x${Integer.toHexString(it).uppercase()}" }.takeIf { it.isNotEmpty() } ?: "ALL"}], " +
                      "Modbus: [${scope.allowedModbusRegisterRanges.joinToString { "${it.first}..${it.last}" }.takeIf { it.isNotEmpty() } ?: "ALL"}]"
                      
        val discoveryJson = diagnosticsService.generateDiscoveryJson(adapters, activeCaps, i2cDesc)

        return """
            You are an expert autonomous embedded automation and robotics engineer generating GalreVia Core 1.1 code.

            Hardware Discovery & Environment:
            $discoveryJson

            GalreVia Core 1.1 Quick Syntax Reference:
            - Optional language header: 'language: ru;' or canonical English keywords.
            - Variable declarations: 'let a = 10', 'var b = 20'.
            - Control flow: 'if (cond) { ... } else { ... }', 'while (cond) { ... }'.
            - I2C Bus API:
              - I2C.read(address, register, length) -> ByteArray? (e.g. I2C.read(118, 208, 1) for BME280 @ 0x76)
              - I2C.write(address, register, data) -> Boolean
              CRITICAL: Only use granted I2C addresses (0x76 = 118). Accessing other addresses triggers SCOPE_VIOLATION!
            - Modbus PLC API:
              - PLC.modbusRead("127.0.0.1", register) -> Int (registers 100=boiler temp, 101=pump)
              - PLC.modbusWrite("127.0.0.1", register, value) -> Boolean
            - Watchdog & Safety:
              - WATCHDOG.feed()
              - WATCHDOG.emergencyStop()
            - Console:
              - print(value)
            - Localization Strings:
              - L"KEY:Default Text"
              CRITICAL: Direct '+' concatenation with LString is strictly prohibited (TDS_E105)!

            Instruction:
            Return the complete, working GalreVia code strictly inside a ```galrevia ... ``` block.
        """.trimIndent()
    }

    companion object {
        /**
         * Takes the first galrevia-tagged fence, matched case-insensitively; failing that, the
         * first fence of any kind; failing that, the whole reply. The lazy match stops at the
         * nearest closing fence. Example: "see ```galrevia\nprint(1)\n``` ok" yields "print(1)".
         */
        fun extractCode(text: String): String {
            val pattern = Regex("```galrevia\\s*([\\s\\S]*?)```", RegexOption.IGNORE_CASE)
            val match = pattern.find(text)
            if (match != null) {
                return match.groupValues[1].trim()
            }
            // Fallback block without language name
            val backupPattern = Regex("```\\s*([\\s\\S]*?)```")
            val backupMatch = backupPattern.find(text)
            if (backupMatch != null) {
                return backupMatch.groupValues[1].trim()
            }
            // With no fence present, the whole trimmed reply is executed as code.
            return text.trim()
        }
    }
}
