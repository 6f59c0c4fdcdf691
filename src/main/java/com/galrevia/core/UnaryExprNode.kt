/*
 * Tree node that applies the operator text in op to one operand subtree.
 */
package com.galrevia.core

data class UnaryExprNode(
    val op: String,
    val operand: ASTNode
) : ASTNode()
