/*
 * Node grouping statements in a list; data-class equality compares them in order.
 */
package com.galrevia.core

data class BlockNode(val statements: List<ASTNode>) : ASTNode()
