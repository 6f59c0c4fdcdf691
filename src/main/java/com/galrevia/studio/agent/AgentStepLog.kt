package com.galrevia.studio.agent

/**
 * One recorded iteration of the correction loop.
 *
 * @property iteration            which attempt this was.
 * @property promptSent           the full prompt sent to the model this round.
 * @property modelResponse        the raw response text from the model.
 * @property codeExtracted        the GalreVia source pulled from [modelResponse].
 * @property success              whether this round executed without error.
 * @property errorDiagnostic      the error diagnostic if it failed,
 *                                otherwise null.
 */
data class AgentStepLog(
    val iteration: Int,
    val promptSent: String,
    val modelResponse: String,
    val codeExtracted: String,
    val success: Boolean,
    val errorDiagnostic: String? = null,
)
