package com.galrevia.core

// --- AST Nodes ---
data class LiteralNode(val value: Any?, val valType: String) : ASTNode()
