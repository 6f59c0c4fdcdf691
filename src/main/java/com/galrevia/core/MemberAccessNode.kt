/*
 * Syntax tree node for reading a named property from an object expression.
 */
package com.galrevia.core

data class MemberAccessNode(
    val obj: ASTNode,
    val propertyName: String
) : ASTNode()
