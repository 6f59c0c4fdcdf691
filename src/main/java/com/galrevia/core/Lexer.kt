/*
 * Turns script text into the tokens the Parser reads, ending with one EOF token. Spaces, tabs and
 * carriage returns are skipped, each line break gives a NEWLINE token, and #, // and block comments
 * are dropped. An optional "language: xx;" header at the start gives no tokens; for ru and de it
 * makes the words of CodeProjector's keyword tables read as the canonical keywords they project,
 * so a projected script lexes like its source. Lines and columns are 1-based, and bad input throws
 * LexerException at its position.
 */
package com.galrevia.core

import com.galrevia.studio.editor.CodeProjector

class Lexer(private val source: String) {
    private var pos = 0
    private var line = 1
    private var col = 1
    private val tokens = mutableListOf<Token>()

    /**
     * Localized keyword to canonical keyword, chosen by the language header; empty without one.
     */
    private var localizedKeywords: Map<String, String> = emptyMap()

    fun tokenize(): List<Token> {
        readHeader()
        while (pos < source.length) {
            val c = source[pos]
            val startLine = line
            val startCol = col
            when {
                c == ' ' || c == '\t' || c == '\r' -> advance()
                c == '\n' -> {
                    advance()
                    tokens.add(Token(TokenType.NEWLINE, "\n", startLine, startCol))
                }
                // The newline that ends a line comment is left for the branch above.
                c == '#' || source.startsWith("//", pos) -> while (pos < source.length && source[pos] != '\n') advance()
                source.startsWith("/*", pos) -> {
                    val end = source.indexOf("*/", pos + 2)
                    if (end == -1) throw LexerException("Unterminated block comment", startLine, startCol)
                    while (pos < end + 2) advance()
                }
                c == 'L' && source.getOrNull(pos + 1).let { it == '"' || it == '\'' } -> {
                    advance()
                    val text = readString(startLine, startCol)
                    // L"KEY:Default text"; with no ':' the whole text is both key and default.
                    val colon = text.indexOf(':')
                    val lString = if (colon == -1) LString(text, text) else LString(text.substring(0, colon), text.substring(colon + 1))
                    tokens.add(Token(TokenType.LSTRING, lString, startLine, startCol))
                }
                c == '"' || c == '\'' -> tokens.add(Token(TokenType.STRING, readString(startLine, startCol), startLine, startCol))
                c.isLetter() || c == '_' -> readWord(startLine, startCol)
                c in '0'..'9' -> readNumber(startLine, startCol)
                else -> {
                    val op = OPERATORS.keys.firstOrNull { source.startsWith(it, pos) }
                        ?: throw LexerException("Unexpected character '$c'", startLine, startCol)
                    repeat(op.length) { advance() }
                    tokens.add(Token(OPERATORS.getValue(op), op, startLine, startCol))
                }
            }
        }
        tokens.add(Token(TokenType.EOF, null, line, col))
        return tokens
    }

    private fun advance() {
        if (source[pos] == '\n') {
            line++
            col = 1
        } else {
            col++
        }
        pos++
    }

    /**
     * Reads "language: xx;" after any leading whitespace, as CodeProjector writes and strips it;
     * without the ';' the text is lexed as ordinary code.
     */
    private fun readHeader() {
        var start = 0
        while (start < source.length && source[start].isWhitespace()) start++
        if (!source.startsWith("language:", start)) return
        val semi = source.indexOf(';', start)
        if (semi == -1) return
        val canonicalToLocal = when (source.substring(start + "language:".length, semi).trim().lowercase()) {
            "ru" -> CodeProjector.KEYWORDS_CANONICAL_TO_RU
            "de" -> CodeProjector.KEYWORDS_CANONICAL_TO_DE
            else -> emptyMap()
        }
        localizedKeywords = canonicalToLocal.entries.associate { (canonical, local) -> local to canonical }
        while (pos <= semi) advance()
    }

    private fun readWord(startLine: Int, startCol: Int) {
        val start = pos
        while (pos < source.length && (source[pos].isLetterOrDigit() || source[pos] == '_')) advance()
        val word = source.substring(start, pos)
        // Keywords are matched lowercased, as CodeProjector matches them.
        val keyword = word.lowercase().let { localizedKeywords[it] ?: it }
        val token = when (keyword) {
            "true", "false" -> Token(TokenType.BOOLEAN, keyword == "true", startLine, startCol)
            "null" -> Token(TokenType.NULL, null, startLine, startCol)
            else -> KEYWORDS[keyword]?.let { Token(it, keyword, startLine, startCol) }
                ?: Token(TokenType.IDENTIFIER, word, startLine, startCol)
        }
        tokens.add(token)
    }

    private fun readNumber(startLine: Int, startCol: Int) {
        val start = pos
        while (pos < source.length && source[pos] in '0'..'9') advance()
        if (source.getOrNull(pos) == '.' && source.getOrNull(pos + 1) in '0'..'9') {
            advance()
            while (pos < source.length && source[pos] in '0'..'9') advance()
            tokens.add(Token(TokenType.FLOAT, source.substring(start, pos).toDouble(), startLine, startCol))
            return
        }
        val digits = source.substring(start, pos)
        val token = if (source.getOrNull(pos) == 'L') {
            advance()
            Token(TokenType.LONG, digits.toLongOrNull() ?: throw LexerException("Long literal too large: $digits", startLine, startCol), startLine, startCol)
        } else {
            Token(TokenType.INT, digits.toIntOrNull() ?: throw LexerException("Integer literal too large: $digits", startLine, startCol), startLine, startCol)
        }
        tokens.add(token)
    }

    /**
     * Reads a quoted literal from its opening quote and returns its text with escapes resolved;
     * the literal must close on its own line.
     */
    private fun readString(startLine: Int, startCol: Int): String {
        val quote = source[pos]
        advance()
        val text = StringBuilder()
        while (true) {
            if (pos >= source.length || source[pos] == '\n') throw LexerException("Unterminated string literal", startLine, startCol)
            val c = source[pos]
            advance()
            when {
                c == quote -> return text.toString()
                c == '\\' && pos < source.length && source[pos] != '\n' -> {
                    val escaped = source[pos]
                    text.append(
                        when (escaped) {
                            'n' -> '\n'
                            't' -> '\t'
                            '"', '\'', '\\' -> escaped
                            else -> throw LexerException("Invalid escape sequence '\\$escaped'", line, col - 1)
                        }
                    )
                    advance()
                }
                else -> text.append(c)
            }
        }
    }

    companion object {
        private val KEYWORDS = mapOf(
            "let" to TokenType.LET,
            "var" to TokenType.VAR,
            "if" to TokenType.IF,
            "else" to TokenType.ELSE,
            "while" to TokenType.WHILE
        )

        /**
         * Two-character operators come first, so ":=" or "<=" is never read as two tokens.
         */
        private val OPERATORS = linkedMapOf(
            ":=" to TokenType.COLON_ASSIGN, "==" to TokenType.EQ, "!=" to TokenType.NEQ,
            "<=" to TokenType.LTE, ">=" to TokenType.GTE, "&&" to TokenType.AND, "||" to TokenType.OR,
            "++" to TokenType.INC, "--" to TokenType.DEC,
            "+" to TokenType.PLUS, "-" to TokenType.MINUS, "*" to TokenType.STAR, "/" to TokenType.SLASH,
            "%" to TokenType.PERCENT, "=" to TokenType.ASSIGN, "<" to TokenType.LT, ">" to TokenType.GT,
            "!" to TokenType.NOT, "(" to TokenType.LPAREN, ")" to TokenType.RPAREN,
            "[" to TokenType.LBRACKET, "]" to TokenType.RBRACKET, "{" to TokenType.LBRACE,
            "}" to TokenType.RBRACE, "," to TokenType.COMMA, "." to TokenType.DOT, ";" to TokenType.SEMICOLON
        )
    }
}
