package com.galrevia.studio.agent

/**
 * One recorded iteration of the correction loop.
 *
 * @property iteration            which attempt this was.
 * @property promptSent           the full prompt sent to the model this round.
 * @property rawResponse          the raw response text from the model.
 * @property extractedCode        the GalreVia source pulled from [rawResponse].
 * @property isSuccess            whether this round executed without error.
 * @property diagnosticJson       the error diagnostic if it failed,
 *                                otherwise null.
 */
data class AgentStepLog(
    val iteration: Int,
    val promptSent: String,
    val rawResponse: String,
    val extractedCode: String,
    val isSuccess: Boolean,
    val diagnosticJson: String? = null,
)
