/*
 * Call node where the callee is any subtree and the arguments form an ordered list.
 */
package com.galrevia.core

data class CallExprNode(val callee: ASTNode, val arguments: List<ASTNode>) : ASTNode()
