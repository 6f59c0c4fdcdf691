/*
 * Syntax tree node for an if statement; the else branch may be null.
 */
package com.galrevia.core

data class IfStmtNode(
    val condition: ASTNode,
    val thenBranch: ASTNode,
    val elseBranch: ASTNode?
) : ASTNode()
