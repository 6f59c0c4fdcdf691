package com.galrevia.core

data class LiteralNode(val value: Any?, val valType: String) : ASTNode()
