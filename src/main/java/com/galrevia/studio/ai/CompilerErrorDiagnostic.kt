/*
 * A structured error report for one failed script run: code, place, message, what was expected
 * and what happened, with safety advice. toJson renders it as the JSON object the agent logs and
 * sends back to the model as the repair request.
 */
package com.galrevia.studio.ai

import org.json.JSONObject

data class CompilerErrorDiagnostic(
    val errorCode: String,
    val fileName: String,
    val line: Int,
    val column: Int,
    val message: String,
    val expected: String,
    val actual: String,
    val safetyNotes: String
) {
    fun toJson(): String = JSONObject()
        .put("errorCode", errorCode)
        .put("fileName", fileName)
        .put("line", line)
        .put("column", column)
        .put("message", message)
        .put("expected", expected)
        .put("actual", actual)
        .put("safetyNotes", safetyNotes)
        .toString()
}
