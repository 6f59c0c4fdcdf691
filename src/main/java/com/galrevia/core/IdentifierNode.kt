/*
 * Syntax tree node for a bare name: a variable, a function such as print, or a module such as I2C.
 */
package com.galrevia.core

data class IdentifierNode(val name: String) : ASTNode()
