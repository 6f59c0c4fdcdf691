/*
 * The studio's start: runs a script on the hardware sandbox, projects a script's keywords for
 * display, or lets the AI agent write and repair a script with the LLM server that the settings
 * GALREVIA_LLM_URL, GALREVIA_LLM_MODEL and GALREVIA_LLM_API_KEY (optional) name.
 */
package com.galrevia.studio

import com.galrevia.core.CapabilityScope
import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.studio.agent.AiAgentController
import com.galrevia.studio.agent.HttpLlmClient
import com.galrevia.studio.editor.CodeProjector
import com.galrevia.studio.sandbox.AiHardwareSandbox
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val status = when {
        args.size == 2 && args[0] == "run" -> runScript(File(args[1]).readText())
        args.size == 3 && args[0] == "project" -> {
            println(CodeProjector().projectForDisplay(File(args[2]).readText(), args[1]))
            0
        }
        args.size >= 2 && args[0] == "agent" -> runAgent(args.drop(1).joinToString(" "))
        else -> {
            System.err.println("usage: java -jar galrevia-studio.jar run FILE | project LANG FILE | agent TASK...")
            1
        }
    }
    exitProcess(status)
}

/**
 * The sandbox with the scope that the agent's system prompt and safety notes promise the model:
 * I2C address 0x76 only and Modbus registers 100..200.
 */
fun studioSandbox() = AiHardwareSandbox(
    scope = CapabilityScope(allowedI2cAddresses = setOf(0x76), allowedModbusRegisterRanges = listOf(100..200))
)

private fun runScript(code: String): Int {
    val sandbox = studioSandbox()
    val error = try {
        Interpreter(sandbox).execute(Parser(Lexer(code).tokenize()).parse())
        null
    } catch (e: Exception) {
        e.message ?: e.toString()
    }
    sandbox.stdoutLines.forEach(::println)
    sandbox.diagnosticLines.forEach(System.err::println)
    error?.let(System.err::println)
    return if (error == null) 0 else 1
}

private fun runAgent(task: String): Int {
    val url = System.getenv("GALREVIA_LLM_URL")
    val model = System.getenv("GALREVIA_LLM_MODEL")
    if (url.isNullOrBlank() || model.isNullOrBlank()) {
        System.err.println("agent: set GALREVIA_LLM_URL (e.g. http://127.0.0.1:8088/v1) and GALREVIA_LLM_MODEL; GALREVIA_LLM_API_KEY is optional")
        return 1
    }
    val result = AiAgentController(studioSandbox(), HttpLlmClient(url, model, System.getenv("GALREVIA_LLM_API_KEY"))).solveTask(task)
    for (step in result.steps) {
        println("--- step ${step.iteration}")
        println(step.extractedCode)
        println(if (step.isSuccess) "success" else "failed: ${step.diagnosticJson}")
    }
    println("=== success: ${result.success}, attempts: ${result.attempts}")
    println("final code:\n${result.finalCode}")
    println("stdout: ${result.finalStdout}")
    println("diagnostics: ${result.finalDiagnostics}")
    result.errorMessage?.let { println("error: $it") }
    return if (result.success) 0 else 1
}
