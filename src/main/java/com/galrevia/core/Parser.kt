/*
 * Turns a token list into a ProgramNode tree by recursive descent. A single cursor, pos, is moved
 * only through peek, advance and expect. Statement methods handle declarations, if, while and
 * blocks, and treat newlines and semicolons as optional terminators. Expression methods form a
 * precedence ladder from assignment (loosest) down to primary (tightest), and each level calls the
 * next tighter one for its operands. Errors are raised as ParseException carrying the offending
 * token.
 */
package com.galrevia.core

/**
 * Recursive descent parser executing Operator Precedence and Statement Parsing.
 */
class Parser(private val tokens: List<Token>) {
    /**
     * Index of the next unread token; only advance moves it, and nothing rewinds it.
     */
    private var pos = 0

    private fun peek(offset: Int = 0): Token {
        val idx = pos + offset
        // Repeating the final token lets lookahead past the end stay in bounds, so loops that wait
        // for EOF still stop when the list ends with EOF.
        return if (idx < tokens.size) tokens[idx] else tokens.last() // Past the end, keep returning the last token
    }

    private fun advance(): Token {
        val tok = peek()
        // The cursor stops at tokens.size, so calling advance again at the end keeps returning the
        // last token.
        if (pos < tokens.size) pos++
        return tok
    }

    private fun expect(type: TokenType, errMsg: String): Token {
        val tok = peek()
        if (tok.type != type) {
            // The message gets the actual type appended, e.g. "Expected '}', got EOF".
            throw ParseException("$errMsg, got ${tok.type}", tok)
        }
        return advance()
    }

    /**
     * Skips semicolons, and newlines functioning as statement terminators.
     * This enables OMISSIBLE semicolons (still supporting explicit semicolons via SEMICOLON token).
     */
    private fun skipTerminators() {
        while (peek().type == TokenType.NEWLINE || peek().type == TokenType.SEMICOLON) {
            advance()
        }
    }

    // --- Statements Parsing ---

    fun parse(): ProgramNode {
        val statements = mutableListOf<ASTNode>()
        skipTerminators()
        // Each pass parses one statement and then eats any trailing separators, so blank lines and
        // repeated ';' between statements produce no nodes.
        while (peek().type != TokenType.EOF) {
            val stmt = statement()
            if (stmt != null) statements.add(stmt)
            skipTerminators()
        }
        return ProgramNode(statements)
    }

    private fun statement(): ASTNode? {
        skipTerminators()
        val tok = peek()
        return when (tok.type) {
            TokenType.LET, TokenType.VAR -> varDeclaration()
            TokenType.IF -> ifStatement()
            TokenType.WHILE -> whileStatement()
            TokenType.LBRACE -> block()
            TokenType.SEMICOLON, TokenType.NEWLINE -> {
                advance()
                null
            }
            else -> {
                // Anything that does not start with a keyword or '{' is parsed as an expression
                // statement, e.g. a call or assignment.
                val expr = expression()
                consumeStatementTerminator()
                ExprStmtNode(expr)
            }
        }
    }

    private fun consumeStatementTerminator() {
        // Statements must be followed by ';', newline, EOF or RBRACE to be closed safely
        val tok = peek()
        if (tok.type !in listOf(TokenType.SEMICOLON, TokenType.NEWLINE, TokenType.EOF, TokenType.RBRACE)) {
            throw ParseException("Expected statement terminator (';', newline or EOF)", tok)
        }
        // RBRACE and EOF are only checked, not consumed, so block() and parse() can still see them
        // and close their loops; this is why "{ x = 1 }" needs no ';' before '}'.
        if (tok.type == TokenType.SEMICOLON || tok.type == TokenType.NEWLINE) {
            advance()
        }
    }

    private fun varDeclaration(): ASTNode {
        val kw = advance()
        val isLet = kw.type == TokenType.LET
        val ident = expect(TokenType.IDENTIFIER, "Expected identifier after let/var")
        expect(TokenType.ASSIGN, "Expected '=' in variable declaration")
        val expr = expression()
        consumeStatementTerminator()
        // The isLet flag is the only thing that distinguishes let from var in the node.
        return VarDeclNode(ident.value as String, expr, isLet)
    }

    private fun ifStatement(): ASTNode {
        advance() // consume 'if'
        expect(TokenType.LPAREN, "Expected '(' after if")
        val cond = expression()
        expect(TokenType.RPAREN, "Expected ')' after if condition")
        // Skipping terminators here allows the body to start on the next line after the condition.
        skipTerminators()

        val thenBranch = statementOrBlock()
        // This allows 'else' on the line after the then-branch; if no else follows, the skipped
        // newlines simply act as this statement's terminator.
        skipTerminators()

        var elseBranch: ASTNode? = null
        if (peek().type == TokenType.ELSE) {
            advance() // consume 'else'
            skipTerminators()
            elseBranch = statementOrBlock()
        }

        return IfStmtNode(cond, thenBranch, elseBranch)
    }

    private fun whileStatement(): ASTNode {
        advance() // consume 'while'
        expect(TokenType.LPAREN, "Expected '(' after while")
        val cond = expression()
        expect(TokenType.RPAREN, "Expected ')' after while condition")
        skipTerminators()

        val body = statementOrBlock()
        return WhileStmtNode(cond, body)
    }

    private fun block(): ASTNode {
        expect(TokenType.LBRACE, "Expected '{'")
        val stmts = mutableListOf<ASTNode>()
        skipTerminators()
        // Stopping on EOF as well prevents an endless loop on an unclosed block; the expect below
        // then reports "Expected '}', got EOF".
        while (peek().type != TokenType.RBRACE && peek().type != TokenType.EOF) {
            val s = statement()
            if (s != null) stmts.add(s)
            skipTerminators()
        }
        expect(TokenType.RBRACE, "Expected '}'")
        return BlockNode(stmts)
    }

    private fun statementOrBlock(): ASTNode {
        return if (peek().type == TokenType.LBRACE) {
            block()
        } else {
            // A null from statement() becomes an empty block, so if/while always get a non-null
            // body.
            statement() ?: BlockNode(emptyList())
        }
    }

    // --- Expression Parsing (Precedence Climbing) ---

    fun expression(): ASTNode = assignmentExpression()

    private fun assignmentExpression(): ASTNode {
        // Assignment has lower precedence than OR, so the higher-precedence expression is parsed first
        // and then checked for a following ASSIGN / COLON_ASSIGN.
        val expr = logicalOr()
        if (peek().type == TokenType.ASSIGN || peek().type == TokenType.COLON_ASSIGN) {
            // The target is checked before the right-hand side is parsed, so an invalid target is
            // reported at the '=' or ':=' token.
            val opTok = advance()
            // Validate the assignment target
            validateLValue(expr, opTok)
            // Right associative assignment: e.g. x = y = 2
            val rhs = assignmentExpression()
            return AssignmentNode(expr, rhs, opTok.value as String)
        }
        return expr
    }

    private fun validateLValue(node: ASTNode, opTok: Token) {
        var curr: ASTNode = node
        while (true) {
            // Walks down member and index chains to their root: a.b[0] goes IndexAccess →
            // MemberAccess → Identifier a, which is accepted. f().x ends at a CallExprNode and is
            // rejected.
            curr = when (curr) {
                is MemberAccessNode -> curr.obj
                is IndexAccessNode -> curr.obj
                else -> break
            }
        }
        if (curr !is IdentifierNode) {
            throw ParseException("Invalid assignment target (L-Value must be identifier or accessor chain)", opTok)
        }
    }

    private fun logicalOr(): ASTNode {
        var node = logicalAnd()
        while (peek().type == TokenType.OR) {
            val op = advance().value as String
            val right = logicalAnd()
            // Each binary level loops and folds to the left. For example, 1 - 2 - 3 builds ((1 -
            // 2) - 3), and 1 + 2 * 3 gives multiplicative the 2 * 3 before additive combines it.
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun logicalAnd(): ASTNode {
        var node = equality()
        while (peek().type == TokenType.AND) {
            val op = advance().value as String
            val right = equality()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun equality(): ASTNode {
        var node = relational()
        while (peek().type in listOf(TokenType.EQ, TokenType.NEQ)) {
            val op = advance().value as String
            val right = relational()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun relational(): ASTNode {
        var node = additive()
        while (peek().type in listOf(TokenType.LT, TokenType.LTE, TokenType.GT, TokenType.GTE)) {
            val op = advance().value as String
            val right = additive()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun additive(): ASTNode {
        var node = multiplicative()
        while (peek().type in listOf(TokenType.PLUS, TokenType.MINUS)) {
            val op = advance().value as String
            val right = multiplicative()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun multiplicative(): ASTNode {
        var node = unary()
        while (peek().type in listOf(TokenType.STAR, TokenType.SLASH, TokenType.PERCENT)) {
            val op = advance().value as String
            val right = unary()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun unary(): ASTNode {
        if (peek().type in listOf(TokenType.NOT, TokenType.MINUS)) {
            val op = advance().value as String
            // Recursing allows stacked prefixes, e.g. two NOT tokens give nested UnaryExprNodes.
            // Because postfix is tighter, -a.b parses as -(a.b).
            val operand = unary()
            return UnaryExprNode(op, operand)
        }
        return postfix()
    }

    private fun postfix(): ASTNode {
        var node = primary()
        // The loop chains accessors left to right, so a.b[0](1) becomes Call(Index(Member(a, b),
        // 0), [1]).
        while (true) {
            when (peek().type) {
                TokenType.DOT -> {
                    advance()
                    val ident = expect(TokenType.IDENTIFIER, "Expected identifier after '.'")
                    node = MemberAccessNode(node, ident.value as String)
                }
                TokenType.LBRACKET -> {
                    advance()
                    val idx = expression()
                    expect(TokenType.RBRACKET, "Expected ']' after index")
                    node = IndexAccessNode(node, idx)
                }
                TokenType.LPAREN -> {
                    advance()
                    val args = mutableListOf<ASTNode>()
                    // An empty argument list is handled by checking for ')' first; a trailing
                    // comma fails, because expression() then meets ')' in primary().
                    if (peek().type != TokenType.RPAREN) {
                        args.add(expression())
                        while (peek().type == TokenType.COMMA) {
                            advance()
                            args.add(expression())
                        }
                    }
                    expect(TokenType.RPAREN, "Expected ')' after argument list")
                    node = CallExprNode(node, args)
                }
                TokenType.INC, TokenType.DEC -> {
                    val opTok = advance()
                    // Only a bare name qualifies: a.b++ and a[0]++ are rejected here, since
                    // PostfixUpdateNode stores just the name string.
                    if (node !is IdentifierNode) {
                        throw ParseException("Invalid update target: '++' and '--' can only be applied to a simple Identifier", opTok)
                    }
                    // No consecutive updates like id++-- or id++++
                    if (peek().type == TokenType.INC || peek().type == TokenType.DEC) {
                        throw ParseException("Consecutive postfix update operators are not allowed", peek())
                    }
                    // Returning ends the postfix chain, so nothing after ++/-- is parsed as an
                    // accessor; a following '.' is then left for the caller's terminator check.
                    return PostfixUpdateNode(node.name, opTok.value as String)
                }
                else -> return node
            }
        }
    }

    private fun primary(): ASTNode {
        val tok = peek()
        return when (tok.type) {
            TokenType.LPAREN -> {
                advance()
                val expr = expression()
                expect(TokenType.RPAREN, "Expected ')' after grouped expression")
                // The inner node is returned directly with no grouping node; the parentheses only
                // affect how the tree is built.
                expr
            }
            TokenType.INT, TokenType.LONG, TokenType.FLOAT, TokenType.STRING, TokenType.LSTRING, TokenType.BOOLEAN, TokenType.NULL -> {
                advance()
                // The raw token value is stored together with the type name as a string, e.g.
                // "INT" or "LSTRING".
                LiteralNode(tok.value, tok.type.name)
            }
            TokenType.IDENTIFIER -> {
                advance()
                IdentifierNode(tok.value as String)
            }
            else -> throw ParseException("Unexpected token in expression: ${tok.type} ('${tok.value}')", tok)
        }
    }
}
