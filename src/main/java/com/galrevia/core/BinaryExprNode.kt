/*
 * Binary-operator node holding both operand subtrees and the operator as a string.
 */
package com.galrevia.core

data class BinaryExprNode(val left: ASTNode, val op: String, val right: ASTNode) : ASTNode()
