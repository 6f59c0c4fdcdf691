/*
 * Runs a parsed script by walking its syntax tree against a HostSPI. Names live in nested scopes:
 * the program is the outer one and each block opens another; let binds a constant, var a variable.
 * print and MODULE.member(...) calls reach the host, whose capability and scope checks decide what
 * a call returns. Each statement and loop iteration is one step, and a run past the step limit is
 * stopped. Errors are thrown with a message starting "RuntimeError:".
 */
package com.galrevia.core

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * One instance keeps its scopes and step count between execute calls, so a second execute sees the
 * first run's top-level names and counts on toward STEP_LIMIT.
 */
class Interpreter(private val host: HostSPI) {

    private class Binding(var value: Any?, val isLet: Boolean)

    private val scopes = mutableListOf<MutableMap<String, Binding>>(mutableMapOf())
    private var steps = 0L

    fun execute(program: ProgramNode) {
        evaluate(program)
    }

    private fun evaluate(node: ASTNode): Any? = when (node) {
        is ProgramNode -> runStatements(node.statements)
        is BlockNode -> {
            scopes.add(mutableMapOf())
            // The finally pops the block's scope even when a statement throws, so names declared
            // inside a block never outlive it.
            try {
                runStatements(node.statements)
            } finally {
                scopes.removeAt(scopes.lastIndex)
            }
        }
        is VarDeclNode -> {
            // The value is evaluated before the name is bound, so in var a = a the right side
            // reads an enclosing a or fails as undeclared.
            val value = evaluate(node.expr)
            val scope = scopes.last()
            // Only the innermost scope is checked, so a block may redeclare an outer name and
            // shadow it until the block ends.
            if (node.name in scope) fail("'${node.name}' is already declared in this scope")
            scope[node.name] = Binding(value, node.isLet)
            null
        }
        is ExprStmtNode -> evaluate(node.expr)
        is IfStmtNode -> {
            if (condition(node.condition)) evaluate(node.thenBranch) else node.elseBranch?.let { evaluate(it) }
            null
        }
        is WhileStmtNode -> {
            // This step counts each iteration even when the body is an empty block, which runs no
            // statements and counts nothing itself; without it while (true) {} would never stop.
            while (condition(node.condition)) {
                step()
                evaluate(node.body)
            }
            null
        }
        is AssignmentNode -> assign(node)
        is PostfixUpdateNode -> {
            // variable() refuses undeclared and let names, and arithmetic keeps the type, so an
            // Int at 2147483647 wraps to -2147483648 on ++; the expression yields the value from
            // before the update.
            val binding = variable(node.targetIdent)
            val old = binding.value as? Number ?: fail("'${node.op}' needs a number in '${node.targetIdent}', got ${typeName(binding.value)}")
            binding.value = arithmetic(if (node.op == "++") "+" else "-", old, 1)
            old
        }
        is BinaryExprNode -> binary(node)
        is UnaryExprNode -> {
            val operand = evaluate(node.operand)
            when {
                node.op == "!" && operand is Boolean -> !operand
                // Negation is 0 minus the operand, so the type survives: -5 stays Int, -5L becomes
                // a Long and -2.5 a Double.
                node.op == "-" && operand is Number -> arithmetic("-", 0, operand)
                else -> fail("Operator '${node.op}' cannot apply to ${typeName(operand)}")
            }
        }
        is LiteralNode -> (node.value as? LString)?.let { withParams(it) } ?: node.value
        is IdentifierNode -> lookup(node.name).value
        is MemberAccessNode -> fail("Member '${node.propertyName}' can only be called")
        is IndexAccessNode -> when (val obj = evaluate(node.obj)) {
            is ByteArray -> obj[index(node.indexExpr, obj.size)].toInt() and 0xFF
            is String -> obj[index(node.indexExpr, obj.length)].toString()
            else -> fail("Cannot index ${typeName(obj)}")
        }
        is CallExprNode -> call(node)
    }

    private fun runStatements(statements: List<ASTNode>): Any? {
        for (statement in statements) {
            step()
            evaluate(statement)
        }
        return null
    }

    private fun step() {
        // The count is raised first, so the 10,000,001st step is the first to fail.
        if (++steps > STEP_LIMIT) fail("TDS_E106_STEP_LIMIT_EXCEEDED: more than $STEP_LIMIT execution steps")
    }

    private fun condition(node: ASTNode): Boolean {
        val value = evaluate(node)
        return value as? Boolean ?: fail("Condition must be a Boolean, got ${typeName(value)}")
    }

    /**
     * asReversed walks from the innermost scope outward, so the nearest declaration of a name
     * wins.
     */
    private fun find(name: String): Binding? = scopes.asReversed().firstNotNullOfOrNull { it[name] }

    private fun lookup(name: String): Binding = find(name) ?: fail("Undeclared name '$name'")

    private fun variable(name: String): Binding {
        val binding = lookup(name)
        if (binding.isLet) fail("Cannot assign to constant '$name' declared with let")
        return binding
    }

    private fun assign(node: AssignmentNode): Any? {
        val value = evaluate(node.expr)
        when (val target = node.target) {
            is IdentifierNode -> variable(target.name).value = value
            is IndexAccessNode -> {
                val array = evaluate(target.obj) as? ByteArray ?: fail("Only byte array elements can be assigned")
                // A byte is stored signed, so 200 becomes -56, and reads mask it with 0xFF back to
                // 200.
                array[index(target.indexExpr, array.size)] = byteOf(value) ?: fail("A byte must be a number from 0 to 255, got ${text(value)}")
            }
            else -> fail("Invalid assignment target")
        }
        return value
    }

    private fun index(node: ASTNode, size: Int): Int {
        val value = evaluate(node)
        // Only Int and Long count, so 1.0 is not an index; negatives fail the range check, as does
        // "abc"[3] with size 3.
        val i = integral(value) ?: fail("Index must be an integer, got ${typeName(value)}")
        if (i !in 0 until size) fail("Index $i out of range for size $size")
        return i.toInt()
    }

    private fun binary(node: BinaryExprNode): Any? {
        val op = node.op
        if (op == "&&" || op == "||") {
            val left = evaluate(node.left) as? Boolean ?: fail("Operator '$op' needs Booleans")
            // && stops on false and || on true.
            if (left == (op == "||")) return left
            // When reached, the right side must also be a Boolean and becomes the result; in false
            // && 1 / 0 == 0 it is never evaluated.
            return evaluate(node.right) as? Boolean ?: fail("Operator '$op' needs Booleans")
        }
        val a = evaluate(node.left)
        val b = evaluate(node.right)
        return when (op) {
            "+" -> when {
                // This check comes first, so an LString on either side fails even when the other
                // side is a String.
                a is LString || b is LString -> fail("TDS_E105_LSTRING_CONCAT_PROHIBITED: '+' cannot join an LString; use L\"KEY:Text {param}\" parameters")
                // A String on either side turns the other into text(): "n" + 1 gives "n1", a byte
                // array "[1, 2]" and null "null".
                a is String || b is String -> text(a) + text(b)
                else -> arithmetic(op, number(a, op), number(b, op))
            }
            "-", "*", "/", "%" -> arithmetic(op, number(a, op), number(b, op))
            "==" -> same(a, b)
            "!=" -> !same(a, b)
            "<", "<=", ">", ">=" -> {
                val c = compare(number(a, op), number(b, op))
                when (op) {
                    "<" -> c < 0
                    "<=" -> c <= 0
                    ">" -> c > 0
                    else -> c >= 0
                }
            }
            else -> fail("Unknown operator '$op'")
        }
    }

    private fun number(value: Any?, op: String): Number =
        value as? Number ?: fail("Operator '$op' needs numbers, got ${typeName(value)}")

    private fun isFractional(n: Number) = n is Double || n is Float

    /**
     * Int with Int gives Int, with a Long a Long, and with a Double or Float a Double.
     */
    private fun arithmetic(op: String, a: Number, b: Number): Number {
        // This path has no zero check: 1 / 0.0 gives Infinity and 1 % 0.0 NaN, as Double
        // arithmetic does.
        if (isFractional(a) || isFractional(b)) {
            val x = a.toDouble()
            val y = b.toDouble()
            return when (op) {
                "+" -> x + y
                "-" -> x - y
                "*" -> x * y
                "/" -> x / y
                else -> x % y
            }
        }
        // Integer operands are computed as Long and narrowed below: 2147483647 + 1 is 2147483648
        // as a Long and -2147483648 after toInt, while 2147483647 + 1L stays 2147483648.
        val x = a.toLong()
        val y = b.toLong()
        // Division and remainder by integer zero fail here before Long division would throw
        // ArithmeticException.
        if (y == 0L && (op == "/" || op == "%")) fail("Division by zero")
        val result = when (op) {
            "+" -> x + y
            "-" -> x - y
            "*" -> x * y
            "/" -> x / y
            else -> x % y
        }
        // Narrowing wraps as Int arithmetic itself would.
        return if (a is Long || b is Long) result else result.toInt()
    }

    /**
     * Mixed operands compare as Double, so 1 and 1.0 are equal; two integers compare exactly as
     * Long.
     */
    private fun compare(a: Number, b: Number): Int =
        if (isFractional(a) || isFractional(b)) a.toDouble().compareTo(b.toDouble()) else a.toLong().compareTo(b.toLong())

    private fun same(a: Any?, b: Any?): Boolean = when {
        // Numbers compare by value across types and byte arrays by content; everything else falls
        // to equals, so a String never equals a number.
        a is Number && b is Number -> compare(a, b) == 0
        a is ByteArray && b is ByteArray -> a.contentEquals(b)
        else -> a == b
    }

    /**
     * An LString literal takes its params from the variables in scope that its placeholders name.
     */
    private fun withParams(literal: LString): LString {
        // The current values are taken each time the literal is evaluated: L"GREETING:Hello
        // {name}" with name "Ada" gets name to "Ada", and placeholders naming no declared name are
        // left out.
        val params = PLACEHOLDER.findAll(literal.defaultText)
            .map { it.groupValues[1] }
            .mapNotNull { name -> find(name)?.let { name to text(it.value) } }
            .toMap()
        return literal.copy(params = params)
    }

    private fun call(node: CallExprNode): Any? {
        // Arguments are evaluated before the callee is resolved, so their side effects happen even
        // when the call then fails.
        val args = node.arguments.map { evaluate(it) }
        val callee = node.callee
        // print is handled only as a bare name and goes straight to the host, not through
        // HOST_CALLS; it yields null.
        if (callee is IdentifierNode && callee.name == "print") {
            if (args.size != 1) fail("print takes 1 argument, got ${args.size}")
            host.print(text(args[0]))
            return null
        }
        // Only NAME(...) and MODULE.member(...) resolve; every HOST_CALLS key holds a dot, so any
        // bare name other than print ends as an unknown function.
        val name = when {
            callee is IdentifierNode -> callee.name
            callee is MemberAccessNode && callee.obj is IdentifierNode -> "${callee.obj.name}.${callee.propertyName}"
            else -> fail("Expression is not callable")
        }
        val method = HOST_CALLS[name] ?: fail("Unknown function '$name'")
        if (args.size != method.parameterCount) fail("$name takes ${method.parameterCount} arguments, got ${args.size}")
        // Each value is converted to the Java parameter type at its position; one value that does
        // not fit fails the call before the host is reached.
        val converted = args.zip(method.parameterTypes).map { (value, type) ->
            argument(value, type) ?: fail("$name cannot take ${typeName(value)} where ${type.simpleName} is expected")
        }
        try {
            // Reflection wraps whatever the host throws in InvocationTargetException; rethrowing
            // the target lets the host's own exception and message reach the caller.
            return method.invoke(host, *converted.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * Converts a script value to a host parameter type, or null when it does not fit. Data takes a
     * byte array, one byte as a number, or a string as its UTF-8 bytes.
     */
    private fun argument(value: Any?, type: Class<*>): Any? = when (type) {
        // An Int parameter takes an Int, or a Long inside Int range, so 3000000000L is refused;
        // Doubles never convert.
        Int::class.javaPrimitiveType -> integral(value)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
        Long::class.javaPrimitiveType -> integral(value)
        Boolean::class.javaPrimitiveType -> value as? Boolean
        String::class.java -> value as? String
        // For example 39 becomes a one-byte array, "AT" two bytes, and 256 or -1 nothing, which
        // fails the call.
        ByteArray::class.java -> when (value) {
            is ByteArray -> value
            is String -> value.toByteArray(Charsets.UTF_8)
            else -> byteOf(value)?.let { byteArrayOf(it) }
        }
        else -> null
    }

    private fun integral(value: Any?): Long? = when (value) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

    /**
     * The range is checked before toByte, so 255 is stored as -1 and readers mask it back to 255.
     */
    private fun byteOf(value: Any?): Byte? = integral(value)?.takeIf { it in 0..255 }?.toByte()

    private fun text(value: Any?): String = when (value) {
        is LString -> value.format()
        is ByteArray -> value.joinToString(", ", "[", "]") { (it.toInt() and 0xFF).toString() }
        else -> value.toString()
    }

    private fun typeName(value: Any?): String = when (value) {
        null -> "null"
        is ByteArray -> "byte array"
        else -> value::class.simpleName ?: "value"
    }

    /**
     * Returning Nothing lets fail end an elvis chain; exceptions the host throws get no prefix,
     * since call rethrows them as they are.
     */
    private fun fail(message: String): Nothing = throw RuntimeException("RuntimeError: $message")

    /**
     * HOST_CALLS is built when the companion initializes: single throws unless HostSPI has exactly
     * one public method of each name, so an overload would stop the class from loading.
     */
    companion object {
        const val STEP_LIMIT = 10_000_000L

        private val PLACEHOLDER = Regex("\\{(\\w+)\\}")

        /**
         * Script names of the host services: the module is the method's prefix upper-cased and
         * the member the rest; emergencyStop belongs to WATCHDOG.
         */
        private val HOST_CALLS: Map<String, Method> = mapOf(
            "I2C.read" to "i2cRead", "I2C.write" to "i2cWrite",
            "SERIAL.read" to "serialRead", "SERIAL.write" to "serialWrite",
            "PLC.modbusRead" to "plcModbusRead", "PLC.modbusWrite" to "plcModbusWrite",
            "WATCHDOG.feed" to "watchdogFeed", "WATCHDOG.emergencyStop" to "emergencyStop",
            "NET.httpGet" to "netHttpGet", "NET.ping" to "netPing", "NET.scanPort" to "netScanPort", "NET.wol" to "netWol",
            "PHONE.alarm" to "phoneAlarm", "PHONE.vibrate" to "phoneVibrate", "PHONE.torch" to "phoneTorch", "PHONE.beep" to "phoneBeep",
            "UI.toast" to "uiToast", "UI.log" to "uiLog",
            "BT.connect" to "btConnect", "BT.send" to "btSend", "BT.readLine" to "btReadLine",
            "AI.ask" to "aiAsk"
        ).mapValues { (_, methodName) -> HostSPI::class.java.methods.single { it.name == methodName } }
    }
}
