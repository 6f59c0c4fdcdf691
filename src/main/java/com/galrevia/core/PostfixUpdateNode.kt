/*
 * A postfix increment or decrement applied to a variable named by a bare identifier.
 */
package com.galrevia.core

data class PostfixUpdateNode(val targetIdent: String, val op: String) : ASTNode()
