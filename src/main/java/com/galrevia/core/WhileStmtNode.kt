/*
 * Loop node that pairs a condition subtree with a body subtree, both any ASTNode.
 */
package com.galrevia.core

data class WhileStmtNode(
    val condition: ASTNode,
    val body: ASTNode
) : ASTNode()
