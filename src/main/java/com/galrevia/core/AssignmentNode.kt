/*
 * Assignment node with target and value subtrees and the operator kept as raw text.
 */
package com.galrevia.core

data class AssignmentNode(val target: ASTNode, val expr: ASTNode, val op: String) : ASTNode()
