package com.galrevia.core

import com.galrevia.studio.editor.CodeProjector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LexerTest {
    private val source = """
        language: en;
        let t = 21 // let stays in comments
        if (t > 20) { print("if true") } else { print(L"COLD:Cold {t}") }
        var big = 5000000000L * 1.5
    """.trimIndent()

    private fun lex(code: String) = Lexer(code).tokenize().map { it.type to it.value }

    @Test
    fun `projection swaps keywords only, keeping comments and strings, under a new header`() {
        assertEquals(
            """
            language: ru;
            пусть t = 21 // let stays in comments
            если (t > 20) { print("if true") } иначе { print(L"COLD:Cold {t}") }
            перем big = 5000000000L * 1.5
            """.trimIndent(),
            CodeProjector().projectForDisplay(source, "RU")
        )
    }

    @Test
    fun `the language header makes a projected script lex like its source`() {
        val tokens = lex(source)
        assertEquals(tokens, lex(CodeProjector().projectForDisplay(source, "ru")))
        assertEquals(tokens, lex(CodeProjector().projectForDisplay(source, "de")))
        assertEquals(
            // The header gives no token; the line break after it does.
            listOf(TokenType.NEWLINE to "\n", TokenType.LET to "let", TokenType.IDENTIFIER to "t", TokenType.ASSIGN to "=", TokenType.INT to 21),
            tokens.take(5)
        )
        assertEquals(TokenType.LSTRING to LString("COLD", "Cold {t}"), tokens.single { it.first == TokenType.LSTRING })
        assertEquals(listOf(TokenType.LONG to 5000000000L, TokenType.STAR to "*", TokenType.FLOAT to 1.5), tokens.takeLast(4).dropLast(1))
        // Without a header a localized keyword is a plain name.
        assertEquals(TokenType.IDENTIFIER to "если", lex("если").first())
    }

    @Test
    fun `bad input is reported with its line and column`() {
        fun error(code: String) = assertThrows<LexerException> { Lexer(code).tokenize() }.let { Triple(it.message, it.line, it.col) }
        assertEquals(Triple("LexerError: Unexpected character '@' at line 2, col 5", 2, 5), error("x\ny = @"))
        assertEquals(Triple("LexerError: Unterminated string literal at line 1, col 7", 1, 7), error("print(\"abc\n\")"))
        assertEquals(Triple("LexerError: Unterminated block comment at line 1, col 3", 1, 3), error("x /* no end"))
        assertEquals(Triple("LexerError: Integer literal too large: 2147483648 at line 1, col 9", 1, 9), error("let n = 2147483648"))
    }
}
