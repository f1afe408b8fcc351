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
	public static final String KW_IF;
	public static final String KW_ELSE;
	public static final String KW_FOR;
	public static final String KW_WHILE;
	public static final String KW_RETURN;
	public static final String KW_BREAK;
	public static final String KW_CONTINUE;
	public static final String BLOCK_OPEN;
	public static final String KW_TRY;
	public static final String KW_CATCH;
	public static final String KW_NULL;
	public static final String KW_RECEIVER;
	public static final String KW_DECLARE;

	public static final HashMap nodeCache = new HashMap();
	public static final HashMap statementCache = new HashMap();

	public int position = 0;
	public int line = 0;
	public byte blockDepth = 0;


	public final Token nextToken(List tokens) {
		try {
			if (this.position < tokens.size()) {
				return (Token) tokens.get(this.position++);
			}

			String message = StringFog.decrypt("", "");
			throw new ParseException(this.line, message, null);
		} catch (Exception e) {
			String message = StringFog.decrypt("", "");
			throw new ParseException(this.line, message, e);
		}
	}

	public final Token peekToken(List tokens) {
		try {
			if (this.position < tokens.size()) {
				return (Token) tokens.get(this.position);
			}
			return null;
		} catch (Exception e) {
			String message = StringFog.decrypt("", "");
			throw new ParseException(this.line, message, e);
		}
	}

	public final void fail(String message) {
		throw new ParseException(this.line, message, null);
	}

	public final void expectToken(Token token, String expectedSymbol, Object node, String nearby) {
		if (token.text.equals(expectedSymbol)) {
			return;
		}

		fail(formatMessage(TextFinisher.finish("", "", TextAppender.append("", "", new StringBuilder(), expectedSymbol)), TextFinisher.finish("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(token.text)), node, nearby));
	}

	public final Statement parseStatement(ArrayList tokens) {
		String tokenText = nextToken(tokens).text;

		if (tokenText.equals(StringFog.decrypt("", ""))) {
			return internStatement(new ExpressionStatement(null));
		} else if (tokenText.equals(KW_IF)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			Node condition = parseConditional(tokens);
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), condition, StringFog.decrypt("", ""));
			Statement thenStatement = parseStatement(tokens);
			Statement elseStatement = null;
			if (this.position < tokens.size() && peekToken(tokens).text.equals(KW_ELSE)) {
				this.position++;
				elseStatement = parseStatement(tokens);
			}

			IfStatement ifStatement = new IfStatement(condition, thenStatement, elseStatement, this.blockDepth);
			return internStatement(ifStatement);
		} else if (tokenText.equals(KW_FOR)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			String initializerEnd = StringFog.decrypt("", "");
			Node initializer = null;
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

			Statement body = parseStatement(tokens);
			ForStatement forStatement = new ForStatement(initializer, condition, update, body);
			return internStatement(forStatement);
		} else if (tokenText.equals(KW_WHILE)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			Node condition = parseConditional(tokens);
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			WhileStatement whileStatement = new WhileStatement(condition, parseStatement(tokens));
			return internStatement(whileStatement);
		} else if (tokenText.equals(KW_RETURN)) {
			Token next = peekToken(tokens);
			Statement returnStatement;
			if (next.text.equals(StringFog.decrypt("", ""))) {
				returnStatement = internStatement(new ReturnStatement(null));
			} else {
				returnStatement = internStatement(new ReturnStatement(parseConditional(tokens)));
			}
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), returnStatement, StringFog.decrypt("", ""));
			return returnStatement;
		} else if (tokenText.equals(KW_BREAK)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			BreakStatement breakStatement = new BreakStatement();
			return internStatement(breakStatement);
		} else if (tokenText.equals(KW_CONTINUE)) {
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			ContinueStatement continueStatement = new ContinueStatement();
			return internStatement(continueStatement);
		} else if (tokenText.equals(BLOCK_OPEN)) {
			return parseBlock(tokens);
		} else if (tokenText.equals(KW_TRY)) {
			String blockOpen = BLOCK_OPEN;
			expectSymbol(tokens, blockOpen, StringFog.decrypt("", ""));
			BlockNode tryBlock = parseBlock(tokens);
			expectSymbol(tokens, KW_CATCH, StringFog.decrypt("", ""));
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));

			Token idToken = nextToken(tokens);
			TokenType identifierType = TokenType.IDENTIFIER;
			String nearby = StringFog.decrypt("", "");
			if (!idToken.type.equals(identifierType)) {
				fail(formatMessage(identifierType.toString(), idToken.type.toString(), tryBlock, nearby));
			}

			IdentifierNode exceptionName = (IdentifierNode) internNode(new IdentifierNode(idToken.text));
			expectSymbol(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
			expectSymbol(tokens, blockOpen, StringFog.decrypt("", ""));
			BlockNode catchBlock = parseBlock(tokens);
			TryCatchStatement tryCatchStatement = new TryCatchStatement(tryBlock, catchBlock, exceptionName);
			return internStatement(tryCatchStatement);
		} else if (tokenText.equals(KW_DECLARE)) {
			ArrayList declarations = parseDelimited(tokens, StringFog.decrypt("", ""), new DeclarationParser(this));
			DeclarationStatement declarationStatement = new DeclarationStatement(declarations);
			return internStatement(declarationStatement);
		} else {
			this.position--;
			Node expression = parseConditional(tokens);
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), expression, StringFog.decrypt("", ""));
			ExpressionStatement expressionStatement = new ExpressionStatement(expression);
			return internStatement(expressionStatement);
		}
	}

	public static Statement internStatement(Statement s) {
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

		if (this.position < tokens.size() && peekToken(tokens).text.equals(StringFog.decrypt("", ""))) {
			this.position++;
			Node thenExpr = parseConditional(tokens);
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), thenExpr, StringFog.decrypt("", ""));
			Node elseExpr = parseConditional(tokens);

			ConditionalNode conditionalExpression = new ConditionalNode(condition, thenExpr, elseExpr);
			return internNode(conditionalExpression);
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
			Token operator = nextToken(tokens);
			String operatorText = operator.text;
			boolean isAdd = operatorText.equals(StringFog.decrypt("", ""));
			boolean isSubtract = operatorText.equals(StringFog.decrypt("", ""));
			boolean isIncrement = operatorText.equals(StringFog.decrypt("", ""));
			boolean isDecrement = operatorText.equals(StringFog.decrypt("", ""));

			if (isAdd || isSubtract) {
				before = left; subtracted = isSubtract; last = parseMultiplicative(tokens);
				left = internNode(isAdd ? new AddNode(left, last) : new SubtractNode(left, last));
			} else if (isIncrement || isDecrement) {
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
		Node left = parsePostfix(tokens);

		// Loops so that a / b % c groups from the left.
		while (this.position < tokens.size()) {
			Token operator = nextToken(tokens);
			String operatorText = operator.text;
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
				this.position--;
				break;
			}
		}

		return left;
	}

	public final Node parsePostfix(List tokens) {
		Node left = parsePrimary(tokens);

		while (this.position < tokens.size()) {
			Token t = nextToken(tokens);
			String text = t.text;
			boolean isMemberAccess = text.equals(StringFog.decrypt("", ""));
			boolean isIndexAccess = text.equals(StringFog.decrypt("", ""));


			if (isIndexAccess) {
				Node index = parseConditional(tokens);
				expectToken(nextToken(tokens), StringFog.decrypt("", ""), index, StringFog.decrypt("", ""));
				Token maybeFollow = nextToken(tokens);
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
			String handle = token.text;
			Token afterHandle = nextToken(tokens);
			String afterText = afterHandle.text;
			boolean isAssignment = afterText.equals(StringFog.decrypt("", ""));
			boolean isCall = afterText.equals(StringFog.decrypt("", ""));

			if (isAssignment) {
				IdentifierNode varNode = (IdentifierNode) internNode(new IdentifierNode(handle));
				Node value = parseConditional(tokens);
				AssignNode assignNode = new AssignNode(varNode, value);

				return internNode(assignNode);
			}

			if (isCall) {
				ArrayList args = parseDelimited(tokens, StringFog.decrypt("", ""), new ArgumentListParser(this));
				CallArgumentsNode call = new CallArgumentsNode(handle, args);
				return internNode(call);
			}

			this.position--;
			IdentifierNode idNode = new IdentifierNode(handle);

			return internNode(idNode);
		}
		if (tt == TokenType.STRING || tt == TokenType.INTEGER || tt == TokenType.FLOAT || tt == TokenType.BOOLEAN) {
			if (tt == TokenType.INTEGER) {
				try {
					Integer intValue = Integer.parseInt(token.text);

					IntegerNode intNode = new IntegerNode(intValue);
					return internNode(intNode);
				} catch (Exception e) {
					try {
						Long longValue = Long.parseLong(token.text);
						LongNode longNode = new LongNode(longValue);

						return internNode(longNode);
					} catch (Exception ignored) {
					}
				}
			} else if (tt == TokenType.FLOAT) {
				Double decimalValue = Double.parseDouble(token.text);

				DoubleNode doubleNode = new DoubleNode(decimalValue);
				return internNode(doubleNode);
			} else if (tt == TokenType.BOOLEAN) {
				Boolean boolValue = Boolean.parseBoolean(token.text);

				BooleanNode boolNode = new BooleanNode(boolValue);
				return internNode(boolNode);
			}

			StringNode stringNode = new StringNode(token.text);
			return internNode(stringNode);
		}
		if (tt == TokenType.REGEX) {
			RegexNode regexNode = new RegexNode(token.text);
			return internNode(regexNode);
		}
		if (tt == TokenType.KEYWORD) {
			String kwText = token.text;
			Node result = null;

			if (kwText.equals(KW_NULL)) {
				// Synchronizes on the class before reading its shared instance.
				synchronized (EmptyNode.class) {
				}
				result = EmptyNode.instance;
			} else if (kwText.equals(KW_RECEIVER)) {
				expectToken(nextToken(tokens), StringFog.decrypt("", ""), token, StringFog.decrypt("", ""));

				result = parseMemberSuffix(internNode(new IdentifierNode(KW_RECEIVER)), tokens);
			}

			return result;
		} else if (tt == TokenType.OPERATOR) {
			String symText = token.text;

			if (symText.equals(StringFog.decrypt("", ""))) {
				Node inner = parseConditional(tokens);
				WrapperNode wrapperNode = new WrapperNode(inner);
				Node wrapperIntern = internNode(wrapperNode);
				expectToken(nextToken(tokens), StringFog.decrypt("", ""), wrapperIntern, StringFog.decrypt("", ""));
				return wrapperIntern;
			} else if (symText.equals(StringFog.decrypt("", ""))) {
				ArrayList items = parseDelimited(tokens, StringFog.decrypt("", ""), new ArgumentListParser(this));
				ArrayLiteralNode arrayLiteralNode = new ArrayLiteralNode(items);

				return internNode(arrayLiteralNode);
			} else if (symText.equals(BLOCK_OPEN)) {
				HashMap map = new HashMap<>();

				for (Pair entry : (ArrayList<Pair>) parseDelimited(tokens, StringFog.decrypt("", ""), new ObjectLiteralParser(this))) {
					map.put((String) entry.first, (Node) entry.second);
				}

				ObjectLiteralNode objectLiteralNode = new ObjectLiteralNode(map);
				return internNode(objectLiteralNode);
			} else if (symText.equals(StringFog.decrypt("", ""))) {
				Node value = parsePostfix(tokens);
				NotNode notNode = new NotNode(value);
				return internNode(notNode);
			} else if (symText.equals(StringFog.decrypt("", ""))) {
				Integer zeroValue = 0;
				Node zero = internNode(new IntegerNode(zeroValue));
				Node numberNode = parsePrimary(tokens);
				return internNode(new SubtractNode(zero, numberNode));
			}

			fail(StringFog.decrypt("", "") + token.text);
		} else {
			fail(StringFog.decrypt("", "") + token);
		}
		return null;
	}

	public final ArrayList parseDelimited(List tokens, String endText, ItemParser parser) {
		ArrayList result = new ArrayList<>();
		Token next = nextToken(tokens);
		boolean isEnd = next.text.equals(endText);

		if (isEnd) {
			return result;
		}

		this.position--;
		result.add(parser.parse(tokens));
		next = nextToken(tokens);
		boolean more = next.text.equals(StringFog.decrypt("", ""));

		while (more) {
			result.add(parser.parse(tokens));
			next = nextToken(tokens);
			more = next.text.equals(StringFog.decrypt("", ""));
		}

		expectToken(next, endText, result, TextFinisher.finish("", "", TextAppender.append("", "", new StringBuilder(), endText)));
		return result;
	}


	public final BlockNode parseBlock(ArrayList tokens) {
		ArrayList<Statement> statements = new ArrayList<Statement>();
		this.blockDepth++;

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

		this.position++;
		this.line++;
		this.blockDepth--;

		BlockNode block = new BlockNode(statements, myDepth);
		return (BlockNode) internStatement(block);
	}

	public final Node parseMemberSuffix(Node ex, List tokens) {
		Token nameTok = nextToken(tokens);


		if (nameTok.type != TokenType.IDENTIFIER) {
			String message = StringFog.decrypt("", "") + nameTok;
			throw new ParseException(this.line, message, null);
		}

		String methodName = nameTok.text;
		Token afterName = nextToken(tokens);

		ArrayList params = null;
		boolean hasParams = afterName.text.equals(StringFog.decrypt("", ""));
		boolean hasCall = afterName.text.equals(StringFog.decrypt("", ""));


		if (hasParams) {
			params = parseDelimited(tokens, StringFog.decrypt("", ""), new MemberArgumentParser(this));
			expectToken(nextToken(tokens), StringFog.decrypt("", ""), params, StringFog.decrypt("", ""));
		} else if (!hasCall) {
			this.position--;
			PartialMemberNode partial = new PartialMemberNode(ex, methodName);
			return internNode(partial);
		}

		ArrayList callArgs = parseDelimited(tokens, StringFog.decrypt("", ""), new ArgumentListParser(this));
		MemberCallNode callNode = new MemberCallNode(ex, methodName, params, callArgs);

		return internNode(callNode);
	}

	/** Parses one key/value entry of an object literal. */
	public static Pair parseObjectEntry(ExpressionParser parser, List tokens) {
		Token keyToken = parser.nextToken(tokens);
		if (keyToken.type != TokenType.STRING) {
			String message = StringFog.decrypt("", "") + keyToken;
			throw new ParseException(parser.line, message, null);
		}

		String key = keyToken.text;
		String separator = StringFog.decrypt("", "");
		String nearby = StringFog.decrypt("", "");
		parser.expectToken(parser.nextToken(tokens), separator, key, nearby);
		return new Pair<>(key, parser.parseConditional(tokens));
	}

	public final Node parseComparison(List tokens) {
		Node left = parseAdditive(tokens);

		if (this.position < tokens.size()) {
			Token opToken = nextToken(tokens);
			String opText = opToken.text;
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
		Token next = nextToken(tokens);
		expectToken(next, symbol, null, nearby);
	}


 
	public final Node parseLogical(List tokens) {
		Node left = parseComparison(tokens);
		Node right;

		// AND binds tighter than OR: a chain of ANDs groups from the left here, and an OR takes
		// the rest as its right side.
		while (this.position < tokens.size()) {
			Token token = nextToken(tokens);
			String op = token.text;
			boolean isAnd = op.equals(StringFog.decrypt("", ""));
			boolean isOr = op.equals(StringFog.decrypt("", ""));

			if (isAnd) {
				right = parseComparison(tokens);
				Node andNode = new LogicalAndNode(left, right);
				left = internNode(andNode);
			} else if (isOr) {
				right = parseLogical(tokens);
				Node orNode = new LogicalOrNode(left, right);
				return internNode(orNode);
			} else {
				this.position--;
				break;
			}
		}

		return left;
	}

	public static String formatMessage(String expected, String found, Object node, String nearby) {
		String nodeDesc = node != null ? StringFog.decrypt("", "") + node : "";

		return TextAppender.append("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(expected).append(nodeDesc), found).append(nearby != null ? TextJoiner.join("", "", new StringBuilder(), nearby) : "").toString();
	}







	static {
		StringFog.decrypt("", "");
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
