/*
 * Parse error whose message adds the token's line, column and type when a token is given.
 */
package com.galrevia.core

class ParseException(message: String, val token: Token?) :
    Exception("ParseError: $message" + (token?.let { " at line ${it.line}, col ${it.col} (token: ${it.type})" } ?: ""))
