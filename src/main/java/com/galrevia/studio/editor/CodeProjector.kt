/*
 * Rewrites source text for display by swapping canonical English keywords for Russian or German
 * ones, while copying comments, quoted literals and all other characters unchanged.
 * projectForDisplay picks a keyword table from the companion object and strips any existing
 * "language:" header. It then writes a new header for the target language and scans the text once,
 * with each branch advancing the shared index past the token it copied. Unsupported language codes
 * return the input untouched, with no header.
 */
package com.galrevia.studio.editor

/**
 * Transparent Syntactic Projection Engine / Codewriter.
 * Translates Canonical English Code keywords into a regional human projection.
 */
class CodeProjector {

    /**
     * Keys are lowercase canonical keywords, and each word is lowercased before lookup, so "If"
     * and "IF" also match.
     */
    companion object {
        val KEYWORDS_CANONICAL_TO_RU = mapOf(
            "if" to "если",
            "else" to "иначе",
            "while" to "пока",
            "let" to "пусть",
            "var" to "перем",
            "true" to "истина",
            "false" to "ложь",
            "null" to "пусто"
        )

        /**
         * This table has no "var" entry, so "var" passes through unchanged in German output.
         */
        val KEYWORDS_CANONICAL_TO_DE = mapOf(
            "if" to "wenn",
            "else" to "sonst",
            "while" to "solange",
            "let" to "sei",
            "true" to "wahr",
            "false" to "falsch",
            "null" to "null"  // Identical in German
        )
    }

    /**
     * Projects canonical string into dynamically regionalized text projection.
     * Carefully parses text characters; leaves comments and string contents untouched.
     */
    fun projectForDisplay(sourceCode: String, targetLanguage: String): String {
        // The code is matched case-insensitively, so "RU" selects the Russian table; any other
        // code leaves the function through the early return.
        val targetMap = when (targetLanguage.lowercase()) {
            "ru" -> KEYWORDS_CANONICAL_TO_RU
            "de" -> KEYWORDS_CANONICAL_TO_DE
            else -> return sourceCode // Fallback: return identical text for unsupported languages
        }

        // Leading whitespace is dropped both to detect a header and from the projected output.
        var cleanSource = sourceCode.trimStart()
        if (cleanSource.startsWith("language:")) {
            val semiIdx = cleanSource.indexOf(';')
            // A header with no semicolon is kept and scanned as ordinary text. After the semicolon
            // only line breaks are trimmed, so "language: en;\nlet a" becomes "let a" while
            // "language: en; let a" keeps its leading space.
            if (semiIdx != -1) {
                cleanSource = cleanSource.substring(semiIdx + 1).trimStart('\r', '\n')
            }
        }

        val result = StringBuilder()
        // The header is always written, e.g. target "DE" on "if x" yields "language: de;\nwenn x".
        result.append("language: ${targetLanguage.lowercase()};\n")
        var i = 0
        val len = cleanSource.length

        while (i < len) {
            val c = cleanSource[i]

            // 1. Comment: single line (# or //)
            if ((c == '#') || (c == '/' && i + 1 < len && cleanSource[i + 1] == '/')) {
                // The newline is copied with the comment so the next scan starts on the following
                // line; a comment at the end of the text runs to the end.
                val endLine = cleanSource.indexOf('\n', i)
                if (endLine != -1) {
                    result.append(cleanSource.substring(i, endLine + 1))
                    i = endLine + 1
                } else {
                    result.append(cleanSource.substring(i))
                    i = len
                }
                continue
            }

            // 2. Comment: block (/* ... */)
            if (c == '/' && i + 1 < len && cleanSource[i + 1] == '*') {
                val endBlock = cleanSource.indexOf("*/", i + 2)
                if (endBlock != -1) {
                    result.append(cleanSource.substring(i, endBlock + 2))
                    i = endBlock + 2
                } else {
                    result.append(cleanSource.substring(i))
                    i = len
                }
                continue
            }

            // 3. String boundaries: Unicode strings: L"..." or "..." or single-quoted '...'
            // Treat everything inside strings explicitly and carefully.
            if (c == '"' || c == '\'' || (c == 'L' && i + 1 < len && (cleanSource[i + 1] == '"' || cleanSource[i + 1] == '\''))) {
                val quote: Char
                // The prefix is copied literally, and the quote after it becomes the delimiter.
                if (c == 'L') {
                    result.append('L')
                    i++
                    quote = cleanSource[i]
                } else {
                    quote = c
                }

                result.append(quote)
                i++

                // Scan inside string until matched closing quote or EOF
                while (i < len) {
                    val sc = cleanSource[i]
                    result.append(sc)
                    // Escaped characters are copied in pairs so that \" does not end the literal;
                    // an unterminated literal consumes the rest of the text.
                    if (sc == '\\' && i + 1 < len) {
                        // Keep backslash-escaped patterns intact
                        i++
                        result.append(cleanSource[i])
                    } else if (sc == quote) {
                        i++
                        break
                    }
                    i++
                }
                continue
            }

            // 4. Keywords and identifiers outside comments/strings
            if (c.isLetter() || c == '_') {
                val startWord = i
                // Words continue through digits and underscores, so "if2" stays one unmapped word.
                while (i < len && (cleanSource[i].isLetterOrDigit() || cleanSource[i] == '_')) {
                    i++
                }
                val word = cleanSource.substring(startWord, i)
                val lowered = word.lowercase()
                
                // Look up regionalization token match; words without a mapping go unchanged
                val mapped = targetMap[lowered] ?: word
                result.append(mapped)
                continue
            }

            // 5. Normal characters / whitespaces / operators / punctuation
            result.append(c)
            i++
        }

        return result.toString()
    }
}
