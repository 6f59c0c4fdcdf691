/*
 * Runs scripts end to end through Lexer, Parser and Interpreter on an AiHardwareSandbox, then
 * checks the printed lines, the sandbox's diagnostics and the RuntimeError messages of failures. A
 * host call the sandbox refuses does not throw: the script gets a fallback value, a diagnostic
 * line is added and the script goes on.
 */
package com.galrevia.core

import com.galrevia.studio.sandbox.AiHardwareSandbox
import com.galrevia.studio.studioSandbox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class InterpreterTest {
    /**
     * The default studioSandbox allows only I2C address 118 (0x76) and Modbus registers 100..200.
     */
    private fun run(code: String, sandbox: AiHardwareSandbox = studioSandbox()): AiHardwareSandbox {
        Interpreter(sandbox).execute(Parser(Lexer(code).tokenize()).parse())
        return sandbox
    }

    private fun failure(code: String): String = assertThrows<RuntimeException> { run(code) }.message!!

    @Test
    fun `a script reads the BME280 and the PLC on the sandbox`() {
        val sandbox = run(
            """
            let chip = I2C.read(118, 208, 1)
            print("chip id: " + chip[0])
            PLC.modbusWrite("127.0.0.1", 150, 7)
            print(PLC.modbusRead("127.0.0.1", 100) + PLC.modbusRead("127.0.0.1", 150))
            """.trimIndent()
        )
        // chip[0] reads as unsigned, and the second line is a numeric sum because neither operand
        // of + is a String.
        assertEquals(listOf("chip id: 96", "252"), sandbox.stdoutLines)
        assertEquals(emptyList<String>(), sandbox.diagnosticLines)
    }

    @Test
    fun `names follow let, var and block scopes`() {
        // The outer a is 1; the block's own a goes from 2 to 3 and prints 1; after the block, a :=
        // 1 + 2 prints 3.
        assertEquals(listOf("1", "3"), run("var a = 1\n{ var a = 2\n a++\n print(a - 2) }\na := a + 2\nprint(a)").stdoutLines)
        assertTrue(failure("let a = 1\na = 2").startsWith("RuntimeError: Cannot assign to constant 'a'"))
        assertTrue(failure("{ let x = 1 }\nprint(x)").startsWith("RuntimeError: Undeclared name 'x'"))
        assertTrue(failure("var a = 1\nvar a = 2").startsWith("RuntimeError: 'a' is already declared"))
    }

    @Test
    fun `operators keep number types and reject bad operands`() {
        // Int / Int truncates to 3, a Double operand gives 3.5, Int + Long gives a Long without
        // wrapping, 1 == 1.0 compares as Double, and && never evaluates 1 / 0.
        val out = run("print(7 / 2)\nprint(7 / 2.0)\nprint(2147483647 + 1L)\nprint(1 == 1.0)\nprint(false && 1 / 0 == 0)\nprint(\"n\" + 1)").stdoutLines
        assertEquals(listOf("3", "3.5", "2147483648", "true", "false", "n1"), out)
        assertTrue(failure("print(1 % 0)").startsWith("RuntimeError: Division by zero"))
        assertTrue(failure("if (1) { }").startsWith("RuntimeError: Condition must be a Boolean"))
        assertTrue(failure("print(\"abc\"[3])").startsWith("RuntimeError: Index 3 out of range"))
    }

    @Test
    fun `LStrings fill placeholders and refuse concatenation`() {
        assertEquals(listOf("Hello Ada"), run("let name = \"Ada\"\nprint(L\"GREETING:Hello {name}\")").stdoutLines)
        assertTrue("TDS_E105_LSTRING_CONCAT_PROHIBITED" in failure("print(L\"A:b\" + \"c\")"))
        val greeting = LString("GREETING", "Hello {name}", mapOf("name" to "Ada"))
        val translations = mapOf("de" to mapOf("GREETING" to "Hallo {name}"))
        // The test expects "DE" to find the de table, and fr, which has no table, to fall back to
        // the default text.
        assertEquals("Hallo Ada", greeting.format("DE", translations))
        assertEquals("Hello Ada", greeting.format("fr", translations))
    }

    @Test
    fun `an endless loop hits the step limit`() {
        assertTrue("TDS_E106_STEP_LIMIT_EXCEEDED" in failure("while (true) {}"))
    }

    @Test
    fun `host calls convert arguments and a refused call goes on`() {
        val sandbox = run("var buf = I2C.read(118, 208, 1)\nbuf[0] = 39\nI2C.write(118, 244, buf)\nprint(I2C.read(118, 244, 1))\nprint(I2C.read(119, 208, 1))\nprint(\"done\")")
        // The read after the write is expected to return the written 39; 119 (0x77) lies outside
        // the scope, so that read yields null and adds a diagnostic.
        assertEquals(listOf("[39]", "null", "done"), sandbox.stdoutLines)
        assertEquals(listOf("SecurityException: SCOPE_VIOLATION: Address 0x77 not in I2C scope"), sandbox.diagnosticLines)
        // capabilities = 0 grants nothing, so NET.ping returns -1.0 rather than throwing.
        val denied = run("print(NET.ping(\"plc\"))", AiHardwareSandbox(capabilities = 0))
        assertEquals(listOf("-1.0"), denied.stdoutLines)
        assertEquals(listOf("SecurityException: PERMISSION_DENIED [NET_READ]"), denied.diagnosticLines)
        assertTrue(failure("I2C.read(118)").startsWith("RuntimeError: I2C.read takes 3 arguments, got 1"))
        assertTrue(failure("I2C.scan()").startsWith("RuntimeError: Unknown function 'I2C.scan'"))
    }
}
