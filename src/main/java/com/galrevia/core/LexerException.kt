/*
 * Lexer error whose message includes its line and column, also kept as fields.
 */
package com.galrevia.core

class LexerException(message: String, val line: Int, val col: Int) : Exception("LexerError: $message at line $line, col $col")
