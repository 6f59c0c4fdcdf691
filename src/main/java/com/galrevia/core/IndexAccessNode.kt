/*
 * Syntax tree node for indexing an object expression by an index expression.
 */
package com.galrevia.core

data class IndexAccessNode(
    val obj: ASTNode,
    val indexExpr: ASTNode
) : ASTNode()
