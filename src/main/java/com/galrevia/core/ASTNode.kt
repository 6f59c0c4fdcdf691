/*
 * Sealed base for syntax-tree nodes, so when-expressions over node kinds can be exhaustive.
 */
package com.galrevia.core

sealed class ASTNode
