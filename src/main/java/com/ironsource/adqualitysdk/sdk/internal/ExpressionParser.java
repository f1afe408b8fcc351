/*
 * Parses a token list into statement and expression trees by recursive descent. parseStatement
 * picks a form from the first token's text, and expressions go down parseConditional,
 * parseLogical, parseComparison, parseAdditive, parseMultiplicative, parsePostfix and
 * parsePrimary, each level calling the next for its operands. All methods share one mutable
 * cursor, position, into the token list and look ahead by consuming a token with nextToken and
 * then stepping position back when it does not match. parseBlock advances line and blockDepth;
 * line goes into every ParseException, and blockDepth is stored in if and block statements. No
 * method here resets position, so each call continues from wherever the previous one stopped.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import android.util.Pair;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Recursive-descent parser that turns a token list into statements and expression nodes.
 * Each precedence level calls the next one for its operands, and every node that is built
 * is interned so that equal nodes share one instance.
 */
public final class ExpressionParser {
	/**
	 * Keyword and symbol texts compared against token text; all of them are assigned in the static
	 * initializer at the end of the class.
	 */
	public static final String KW_IF;
	public static final String KW_ELSE;
	public static final String KW_FOR;
	public static final String KW_WHILE;
	public static final String KW_RETURN;
	public static final String KW_BREAK;
	public static final String KW_CONTINUE;
	/**
	 * Used both to start a block statement in parseStatement and to start an object literal in
	 * parsePrimary, so the meaning depends on whether a statement or an expression is expected.
	 */
	public static final String BLOCK_OPEN;
	public static final String KW_TRY;
	public static final String KW_CATCH;
	public static final String KW_NULL;
	public static final String KW_RECEIVER;
	public static final String KW_DECLARE;

	/**
	 * Interning table keyed by the node itself, so a hit depends on the node classes' equals and
	 * hashCode; being static, it is shared by every parser instance, and nothing here removes
	 * entries.
	 */
	public static final HashMap nodeCache = new HashMap();
	public static final HashMap statementCache = new HashMap();

	/**
	 * Index of the next token to read; a lookahead that does not match is undone by decrementing
	 * it by one.
	 */
	public int position = 0;
	/**
	 * Counts statements rather than source lines: parseBlock adds one per statement and one for
	 * the block end, and the value is only used in error reports.
	 */
	public int line = 0;
	/**
	 * Nesting depth of the block being parsed, 0 outside any block; parseBlock raises it on entry
	 * and lowers it on exit.
	 */
	public byte blockDepth = 0;


	public final Token nextToken(List tokens) {
		// Returns the token at position and advances; at the end of the list the ParseException
		// thrown inside the try is caught below and rethrown as the cause of a second
		// ParseException.
		try {
			if (this.position < tokens.size()) {
				return (Token) tokens.get(this.position++);
			}

			throw new ParseException(this.line, StringFog.decrypt("", ""), null);
		} catch (Exception e) {
			throw new ParseException(this.line, StringFog.decrypt("", ""), e);
		}
	}

	public final Token peekToken(List tokens) {
		try {
			// Unlike nextToken, running off the end returns null without throwing and never moves
			// position.
			if (this.position < tokens.size()) {
				return (Token) tokens.get(this.position);
			}
			return null;
		} catch (Exception e) {
			throw new ParseException(this.line, StringFog.decrypt("", ""), e);
		}
	}

	public final void fail(String message) {
		// Always throws, but is declared void, so a caller that must return a value still needs a
		// return statement after it, as parsePrimary has.
		throw new ParseException(this.line, message, null);
	}

	public final void expectToken(Token token, String expectedSymbol, Object node, String nearby) {
		// Only checks the token the caller already consumed; on a mismatch the message combines
		// the expected text, the found text, the node built so far and the nearby hint.
		if (token.text.equals(expectedSymbol)) {
			return;
		}

		fail(formatMessage(TextFinisher.finish("", "", TextAppender.append("", "", new StringBuilder(), expectedSymbol)), TextFinisher.finish("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(token.text)), node, nearby));
	}

	public final Statement parseStatement(ArrayList tokens) {
		// The first token is consumed before dispatch; the final else branch steps back over it
		// when it starts an expression.
		String tokenText = nextToken(tokens).text;

		// This fixed text on its own yields an ExpressionStatement with no expression, an empty
		// statement.
		if (tokenText.equals(StringFog.decrypt("", ""))) {
			return internStatement(new ExpressionStatement(null));
		} else if (tokenText.equals(KW_IF)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			Node condition = parseConditional(tokens);
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), condition, StringFog.decrypt("", ""));
			Statement thenStatement = parseStatement(tokens);
			Statement elseStatement = null;
			// The else part is optional, and the position guard avoids peeking past the end;
			// because the nested parseStatement checks first, an else attaches to the innermost
			// if.
			if (this.position < tokens.size() && peekToken(tokens).text.equals(KW_ELSE)) {
				this.position++;
				elseStatement = parseStatement(tokens);
			}

			return internStatement(new IfStatement(condition, thenStatement, elseStatement, this.blockDepth));
		} else if (tokenText.equals(KW_FOR)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			String initializerEnd = StringFog.decrypt("", "");
			Node initializer = null;
			// The initializer and update clauses are optional: when the next token already matches
			// the clause's end text it is skipped and the clause stays null, while the condition
			// at the next step is always parsed.
			if (!peekToken(tokens).text.equals(initializerEnd)) {
				initializer = parseConditional(tokens);
				String nearby = TextJoiner.join("", "", new StringBuilder(), initializerEnd);
				expectToken(nextToken(tokens), initializerEnd, initializer, nearby);
			} else {
				this.position++;
			}

			Node condition = parseConditional(tokens);
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), condition, StringFog.decrypt("", ""));

			String updateEnd = StringFog.decrypt("", "");
			Node update = null;
			if (!peekToken(tokens).text.equals(updateEnd)) {
				update = parseConditional(tokens);
				String nearby = TextJoiner.join("", "", new StringBuilder(), updateEnd);
				expectToken(nextToken(tokens), updateEnd, update, nearby);
			} else {
				this.position++;
			}

			// The loop body is parsed only after all three header parts and their end texts have
			// been consumed.
			return internStatement(new ForStatement(initializer, condition, update, parseStatement(tokens)));
		} else if (tokenText.equals(KW_WHILE)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			Node condition = parseConditional(tokens);
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			return internStatement(new WhileStatement(condition, parseStatement(tokens)));
		} else if (tokenText.equals(KW_RETURN)) {
			Token next = peekToken(tokens);
			Statement returnStatement;
			// The return value is omitted when the next token matches this text; in both cases the
			// same end token is then required and consumed.
			if (next.text.equals(StringFog.decrypt("", ""))) {
				returnStatement = internStatement(new ReturnStatement(null));
			} else {
				returnStatement = internStatement(new ReturnStatement(parseConditional(tokens)));
			}
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), returnStatement, StringFog.decrypt("", ""));
			return returnStatement;
		} else if (tokenText.equals(KW_BREAK)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			return internStatement(new BreakStatement());
		} else if (tokenText.equals(KW_CONTINUE)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			return internStatement(new ContinueStatement());
		} else if (tokenText.equals(BLOCK_OPEN)) {
			return parseBlock(tokens);
		} else if (tokenText.equals(KW_TRY)) {
			// A try statement must read: block opener, block, KW_CATCH, a fixed symbol, an
			// identifier, another fixed symbol, block opener, block.
			expectSymbol(tokens, BLOCK_OPEN, StringFog.decrypt("", ""));
			BlockNode tryBlock = parseBlock(tokens);
			expectSymbol(tokens, KW_CATCH, StringFog.decrypt("", ""));
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));

			Token idToken = nextToken(tokens);
			// fail throws, so the cast below is reached only when the token is an IDENTIFIER.
			if (!idToken.type.equals(TokenType.IDENTIFIER)) {
				fail(formatMessage(TokenType.IDENTIFIER.toString(), idToken.type.toString(), tryBlock, StringFog.decrypt("", "")));
			}

			IdentifierNode exceptionName = (IdentifierNode) internNode(new IdentifierNode(idToken.text));
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			expectSymbol(tokens, BLOCK_OPEN, StringFog.decrypt("", ""));
			return internStatement(new TryCatchStatement(tryBlock, parseBlock(tokens), exceptionName));
		} else if (tokenText.equals(KW_DECLARE)) {
			// Declarations are read by DeclarationParser through parseDelimited until its end
			// text, which parseDelimited consumes.
			ArrayList declarations = parseDelimited(tokens, StringFog.decrypt("", ""), new DeclarationParser(this));
			return internStatement(new DeclarationStatement(declarations));
		} else {
			// Steps back over the consumed first token so the expression parse starts with it.
			this.position--;
			Node expression = parseConditional(tokens);
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), expression, StringFog.decrypt("", ""));
			return internStatement(new ExpressionStatement(expression));
		}
	}

	public static Statement internStatement(Statement s) {
		// Returns the first stored statement equal to s, or stores s itself; two equal statements
		// parsed anywhere therefore come back as one object.
		Statement existing = (Statement) statementCache.get(s);

		if (existing != null) {
			return existing;
		}
		statementCache.put(s, s);
		return s;
	}

	public static Node internNode(Node n) {
		Node existing = (Node) nodeCache.get(n);

		if (existing != null) return existing;
		nodeCache.put(n, n);
		return n;
	}




	public final Node parseConditional(List tokens) {
		Node condition = parseLogical(tokens);

		// When this text follows the logical expression, both branches are parsed by recursing
		// into parseConditional, so a chain of conditionals nests to the right in the else branch.
		if (this.position < tokens.size() && peekToken(tokens).text.equals(StringFog.decrypt("", ""))) {
			this.position++;
			Node thenExpr = parseConditional(tokens);
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), thenExpr, StringFog.decrypt("", ""));
			Node elseExpr = parseConditional(tokens);

			return internNode(new ConditionalNode(condition, thenExpr, elseExpr));
		} else {
			return condition;
		}
	}

	public final Node parseAdditive(List tokens) {
		Node left = parseMultiplicative(tokens);
		// The sum before the last operand, so that ++ or -- applies to that operand alone: a + b++.
		Node before = null, last = left;
		boolean subtracted = false;

		// Loops so that a - b + c groups from the left.
		while (this.position < tokens.size()) {
			String operatorText = nextToken(tokens).text;
			boolean isAdd = operatorText.equals(StringFog.decrypt("", ""));
			boolean isSubtract = operatorText.equals(StringFog.decrypt("", ""));
			boolean isIncrement = operatorText.equals(StringFog.decrypt("", ""));
			boolean isDecrement = operatorText.equals(StringFog.decrypt("", ""));

			// before keeps the sum without the new operand. For a + b++: after a + b, left is
			// Add(a, b), before is a and last is b; the increment then yields Add(a,
			// PostIncrement(b)).
			if (isAdd || isSubtract) {
				before = left; subtracted = isSubtract; last = parseMultiplicative(tokens);
				left = internNode(isAdd ? new AddNode(left, last) : new SubtractNode(left, last));
			} else if (isIncrement || isDecrement) {
				// last must be an IdentifierNode or the cast throws ClassCastException; the method
				// returns at once, so nothing after the postfix operator joins this sum, and with
				// no prior operator a++ returns just the PostIncrement node.
				Node changed = internNode(isIncrement ? new PostIncrementNode((IdentifierNode) last) : new PostDecrementNode((IdentifierNode) last));
				return before == null ? changed : internNode(subtracted ? new SubtractNode(before, changed) : new AddNode(before, changed));
			} else {
				this.position--;
				break;
			}
		}

		return left;
	}

	public final Node parseMultiplicative(List tokens) {
		// Operands come from parsePostfix, so indexing and member access bind tighter than these
		// operators.
		Node left = parsePostfix(tokens);

		// Loops so that a / b % c groups from the left.
		while (this.position < tokens.size()) {
			String operatorText = nextToken(tokens).text;
			boolean isMultiply = operatorText.equals(StringFog.decrypt("", ""));
			boolean isDivide = operatorText.equals(StringFog.decrypt("", ""));
			boolean isModulo = operatorText.equals(StringFog.decrypt("", ""));

			if (isMultiply) {
				left = internNode(new MultiplyNode(left, parsePostfix(tokens)));
			} else if (isDivide) {
				left = internNode(new DivideNode(left, parsePostfix(tokens)));
			} else if (isModulo) {
				left = internNode(new ModuloNode(left, parsePostfix(tokens)));
			} else {
				// Any other token is put back for a lower-precedence level to examine.
				this.position--;
				break;
			}
		}

		return left;
	}

	public final Node parsePostfix(List tokens) {
		Node left = parsePrimary(tokens);

		while (this.position < tokens.size()) {
			String text = nextToken(tokens).text;
			boolean isMemberAccess = text.equals(StringFog.decrypt("", ""));
			boolean isIndexAccess = text.equals(StringFog.decrypt("", ""));


			if (isIndexAccess) {
				// The index is a full conditional expression and must be followed by a fixed
				// closing text.
				Node index = parseConditional(tokens);
				expectToken(nextToken(tokens), StringFog.decrypt("", ""), index, StringFog.decrypt("", ""));
				Token maybeFollow = nextToken(tokens);
				// If the token after the index matches this text, the whole form becomes an index
				// assignment whose right side is a full conditional; otherwise that token is put
				// back and a plain index access is built.
				if (maybeFollow.text.equals(StringFog.decrypt("", ""))) {
					Node right = parseConditional(tokens);
					left = internNode(new IndexAssignNode(left, index, right));
					continue;
				} else {
					this.position--;
					left = internNode(new IndexAccessNode(left, index));
					continue;
				}
			}
			if (isMemberAccess) {
				// Member access continues the loop, so chains such as a.b.c nest from the left.
				left = parseMemberSuffix(left, tokens);
			} else {
				this.position--;
				break;
			}
		}

		return left;
	}

	public final Node parsePrimary(List tokens) {
		Token token = nextToken(tokens);


		TokenType tt = token.type;
		if (tt == TokenType.IDENTIFIER) {
			String name = token.text;
			// One extra token of lookahead decides between assignment, call and plain identifier;
			// the third case steps back over it.
			String afterText = nextToken(tokens).text;
			boolean isAssignment = afterText.equals(StringFog.decrypt("", ""));
			boolean isCall = afterText.equals(StringFog.decrypt("", ""));

			if (isAssignment) {
				IdentifierNode varNode = (IdentifierNode) internNode(new IdentifierNode(name));
				return internNode(new AssignNode(varNode, parseConditional(tokens)));
			}

			if (isCall) {
				ArrayList args = parseDelimited(tokens, StringFog.decrypt("", ""), new ArgumentListParser(this));
				return internNode(new CallArgumentsNode(name, args));
			}

			this.position--;
			return internNode(new IdentifierNode(name));
		}
		if (tt == TokenType.STRING || tt == TokenType.INTEGER || tt == TokenType.FLOAT || tt == TokenType.BOOLEAN) {
			// Tries int first and falls back to long for values out of int range, e.g. 3000000000
			// is above 2147483647 and becomes a LongNode; if both parses fail, control leaves this
			// branch and the text becomes a StringNode.
			if (tt == TokenType.INTEGER) {
				try {
					return internNode(new IntegerNode(Integer.parseInt(token.text)));
				} catch (Exception e) {
					try {
						return internNode(new LongNode(Long.parseLong(token.text)));
					} catch (Exception ignored) {
					}
				}
			} else if (tt == TokenType.FLOAT) {
				// Boolean.parseBoolean gives true only for the text true, ignoring case, and false
				// for anything else.
				return internNode(new DoubleNode(Double.parseDouble(token.text)));
			} else if (tt == TokenType.BOOLEAN) {
				return internNode(new BooleanNode(Boolean.parseBoolean(token.text)));
			}

			return internNode(new StringNode(token.text));
		}
		if (tt == TokenType.REGEX) {
			return internNode(new RegexNode(token.text));
		}
		if (tt == TokenType.KEYWORD) {
			String kwText = token.text;
			Node result = null;

			if (kwText.equals(KW_NULL)) {
				// The shared EmptyNode.instance is returned directly and does not go through
				// internNode; any other keyword besides KW_RECEIVER leaves result null.
				result = EmptyNode.instance;
			} else if (kwText.equals(KW_RECEIVER)) {
				// KW_RECEIVER must be followed by a fixed token, then a member suffix whose target
				// is an IdentifierNode named KW_RECEIVER.
				expectToken(nextToken(tokens), StringFog.decrypt("", ""), token, StringFog.decrypt("", ""));

				result = parseMemberSuffix(internNode(new IdentifierNode(KW_RECEIVER)), tokens);
			}

			return result;
		} else if (tt == TokenType.OPERATOR) {
			String symText = token.text;

			if (symText.equals(StringFog.decrypt("", ""))) {
				// The grouped expression is kept as a WrapperNode, so the explicit grouping
				// remains in the tree.
				Node wrapper = internNode(new WrapperNode(parseConditional(tokens)));
				expectToken(nextToken(tokens), StringFog.decrypt("", ""), wrapper, StringFog.decrypt("", ""));
				return wrapper;
			} else if (symText.equals(StringFog.decrypt("", ""))) {
				ArrayList items = parseDelimited(tokens, StringFog.decrypt("", ""), new ArgumentListParser(this));
				return internNode(new ArrayLiteralNode(items));
			} else if (symText.equals(BLOCK_OPEN)) {
				HashMap map = new HashMap<>();

				// Entries are copied into a HashMap, so when a key repeats the later value
				// replaces the earlier one.
				for (Pair entry : (ArrayList<Pair>) parseDelimited(tokens, StringFog.decrypt("", ""), new ObjectLiteralParser(this))) {
					map.put((String) entry.first, (Node) entry.second);
				}

				return internNode(new ObjectLiteralNode(map));
			} else if (symText.equals(StringFog.decrypt("", ""))) {
				// The operand is one postfix expression, so this operator binds tighter than every
				// binary operator.
				return internNode(new NotNode(parsePostfix(tokens)));
			} else if (symText.equals(StringFog.decrypt("", ""))) {
				Node zero = internNode(new IntegerNode(0));
				// Negation is built as 0 minus the operand; since the operand comes from
				// parsePrimary, a member suffix after it is applied by parsePostfix to the whole
				// subtraction, e.g. -a.b becomes (0 - a).b.
				return internNode(new SubtractNode(zero, parsePrimary(tokens)));
			}

			fail(StringFog.decrypt("", "") + token.text);
		} else {
			fail(StringFog.decrypt("", "") + token);
		}
		// Reached only syntactically; both branches above end in fail, which always throws.
		return null;
	}

	public final ArrayList parseDelimited(List tokens, String endText, ItemParser parser) {
		ArrayList result = new ArrayList<>();
		// An immediate end text yields an empty list and consumes that token.
		if (nextToken(tokens).text.equals(endText)) {
			return result;
		}

		this.position--;
		result.add(parser.parse(tokens));
		Token next = nextToken(tokens);
		// After each item the next token is consumed; while it matches the separator text another
		// item is parsed. For x SEP y END, the list is [x, y] and the loop stops at END.
		boolean more = next.text.equals(StringFog.decrypt("", ""));

		while (more) {
			result.add(parser.parse(tokens));
			next = nextToken(tokens);
			more = next.text.equals(StringFog.decrypt("", ""));
		}

		// The token that ended the loop must be the end text, otherwise the error reports the
		// items parsed so far.
		expectToken(next, endText, result, TextFinisher.finish("", "", TextAppender.append("", "", new StringBuilder(), endText)));
		return result;
	}


	/**
	 * Expects the opening token to be consumed already; statements are parsed until the next token
	 * matches the end text, which is then consumed.
	 */
	public final BlockNode parseBlock(ArrayList tokens) {
		ArrayList<Statement> statements = new ArrayList<Statement>();
		this.blockDepth++;

		// Captured after the increment, so a top-level block records depth 1 and a block nested in
		// it records 2.
		byte myDepth = this.blockDepth;
		Token next = peekToken(tokens);
		boolean isBlockEnd = next.text.equals(StringFog.decrypt("", ""));

		while (!isBlockEnd) {
			this.line++;
			Statement statement = parseStatement(tokens);
			statements.add(statement);
			next = peekToken(tokens);
			isBlockEnd = next.text.equals(StringFog.decrypt("", ""));
		}

		// Consumes the end token, counts it in line and restores the depth for the enclosing code.
		this.position++;
		this.line++;
		this.blockDepth--;

		return (BlockNode) internStatement(new BlockNode(statements, myDepth));
	}

	public final Node parseMemberSuffix(Node target, List tokens) {
		Token nameTok = nextToken(tokens);


		// The token after the member-access symbol must be an identifier.
		if (nameTok.type != TokenType.IDENTIFIER) {
			throw new ParseException(this.line, StringFog.decrypt("", "") + nameTok, null);
		}

		String methodName = nameTok.text;
		Token afterName = nextToken(tokens);

		ArrayList params = null;
		boolean hasParams = afterName.text.equals(StringFog.decrypt("", ""));
		boolean hasCall = afterName.text.equals(StringFog.decrypt("", ""));


		// Three forms follow the name: a parameter list read by MemberArgumentParser, which then
		// requires a fixed token and a call argument list; a call argument list directly; or
		// neither, which steps back and returns a PartialMemberNode.
		if (hasParams) {
			params = parseDelimited(tokens, StringFog.decrypt("", ""), new MemberArgumentParser(this));
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), params, StringFog.decrypt("", ""));
		} else if (!hasCall) {
			this.position--;
			return internNode(new PartialMemberNode(target, methodName));
		}

		ArrayList callArgs = parseDelimited(tokens, StringFog.decrypt("", ""), new ArgumentListParser(this));
		return internNode(new MemberCallNode(target, methodName, params, callArgs));
	}

	/** Parses one key/value entry of an object literal. */
	public static Pair parseObjectEntry(ExpressionParser parser, List tokens) {
		// The key must be a STRING token and is followed by a fixed separator; the value is a full
		// conditional, and parsePrimary puts the resulting Pair into the object literal's map.
		Token keyToken = parser.nextToken(tokens);
		if (keyToken.type != TokenType.STRING) {
			throw new ParseException(parser.line, StringFog.decrypt("", "") + keyToken, null);
		}

		String key = keyToken.text;
		parser.expectToken(parser.nextToken(tokens), StringFog.decrypt("", ""), key, StringFog.decrypt("", ""));
		return new Pair<>(key, parser.parseConditional(tokens));
	}

	public final Node parseComparison(List tokens) {
		Node left = parseAdditive(tokens);

		// Only one operator is examined here, but its right side recurses into parseComparison, so
		// a < b < c groups as a < (b < c).
		if (this.position < tokens.size()) {
			String opText = nextToken(tokens).text;
			boolean isEquals = opText.equals(StringFog.decrypt("", ""));
			boolean isNotEquals = opText.equals(StringFog.decrypt("", ""));
			boolean isLess = opText.equals(StringFog.decrypt("", ""));
			boolean isGreater = opText.equals(StringFog.decrypt("", ""));
			boolean isLessEquals = opText.equals(StringFog.decrypt("", ""));
			boolean isGreaterEquals = opText.equals(StringFog.decrypt("", ""));

			if (isEquals) {
				return internNode(new EqualNode(left, parseComparison(tokens)));
			} else if (isNotEquals) {
				return internNode(new NotEqualsOperator(left, parseComparison(tokens)));
			} else if (isLess) {
				return internNode(new LessNode(left, parseComparison(tokens)));
			} else if (isGreater) {
				return internNode(new GreaterNode(left, parseComparison(tokens)));
			} else if (isLessEquals) {
				return internNode(new LessOrEqualNode(left, parseComparison(tokens)));
			} else if (isGreaterEquals) {
				return internNode(new GreaterOrEqualNode(left, parseComparison(tokens)));
			} else {
				this.position--;
				return left;
			}
		}
		return left;
	}

	public final void expectSymbol(ArrayList tokens, String symbol, String nearby) {
		// Consumes the next token and checks it, with no node in the error message.
		expectToken(nextToken(tokens), symbol, null, nearby);
	}


 
	public final Node parseLogical(List tokens) {
		Node left = parseComparison(tokens);

		// AND binds tighter than OR: a chain of ANDs groups from the left here, and an OR takes
		// the rest as its right side.
		while (this.position < tokens.size()) {
			String op = nextToken(tokens).text;
			boolean isAnd = op.equals(StringFog.decrypt("", ""));
			boolean isOr = op.equals(StringFog.decrypt("", ""));

			if (isAnd) {
				left = internNode(new LogicalAndNode(left, parseComparison(tokens)));
			} else if (isOr) {
				// The right side recurses into parseLogical, so for a AND b OR c AND d the result
				// is Or(And(a, b), And(c, d)).
				return internNode(new LogicalOrNode(left, parseLogical(tokens)));
			} else {
				this.position--;
				break;
			}
		}

		return left;
	}

	public static String formatMessage(String expected, String found, Object node, String nearby) {
		// The node part appears only when node is non-null; nearby is added through TextJoiner
		// only when it is non-null, and found is passed to TextAppender with the builder.
		String nodeDesc = node != null ? StringFog.decrypt("", "") + node : "";

		return TextAppender.append("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(expected).append(nodeDesc), found).append(nearby != null ? TextJoiner.join("", "", new StringBuilder(), nearby) : "").toString();
	}







	static {
		StringFog.decrypt("", "");
		// These run once during class initialization, so every constant is set before any parser
		// method can compare against it.
		KW_IF = StringFog.decrypt("", "");
		KW_ELSE = StringFog.decrypt("", "");
		KW_FOR = StringFog.decrypt("", "");
		KW_WHILE = StringFog.decrypt("", "");
		KW_RETURN = StringFog.decrypt("", "");
		KW_BREAK = StringFog.decrypt("", "");
		KW_CONTINUE = StringFog.decrypt("", "");
		BLOCK_OPEN = StringFog.decrypt("", "");
		KW_TRY = StringFog.decrypt("", "");
		KW_CATCH = StringFog.decrypt("", "");
		KW_NULL = StringFog.decrypt("", "");
		KW_RECEIVER = StringFog.decrypt("", "");
		KW_DECLARE = StringFog.decrypt("", "");
	}
}
