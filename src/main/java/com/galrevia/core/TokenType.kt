/*
 * Lists every token kind: literals, identifiers, keywords, operators, brackets, separators and end
 * of input.
 */
package com.galrevia.core

enum class TokenType {
    /**
     * LONG and LSTRING are literal kinds separate from INT and STRING.
     */
    INT, LONG, FLOAT, STRING, LSTRING, BOOLEAN, NULL,
    IDENTIFIER,
    LET, VAR, IF, ELSE, WHILE,
    PLUS, MINUS, STAR, SLASH, PERCENT,
    ASSIGN, COLON_ASSIGN,
    EQ, NEQ, LT, LTE, GT, GTE,
    AND, OR, NOT,
    INC, DEC,
    LPAREN, RPAREN,
    LBRACKET, RBRACKET,
    LBRACE, RBRACE,
    COMMA, DOT,
    SEMICOLON,
    NEWLINE,
    EOF
}
