/*
 * Root node holding a parsed script's top-level statements in source order.
 */
package com.galrevia.core

data class ProgramNode(val statements: List<ASTNode>) : ASTNode()
