/*
 * Declaration node binding name to the expr subtree, with isLet marking which keyword form.
 */
package com.galrevia.core

data class VarDeclNode(
    val name: String,
    val expr: ASTNode,
    val isLet: Boolean
) : ASTNode()
