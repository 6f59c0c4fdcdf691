package com.galrevia.core

// Statement node wrapping a bare expression
data class ExprStmtNode(val expr: ASTNode) : ASTNode()
