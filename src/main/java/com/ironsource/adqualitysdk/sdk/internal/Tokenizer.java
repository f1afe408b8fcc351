/*
 * Splits an expression into Token objects typed as strings, integers, floats, booleans, keywords,
 * identifiers, variables or operators. One loop walks an index through the text. Quoted literals,
 * two-character operators and pattern matches advance it by their own length and continue.
 * Single-character cases, skipped whitespace and failures break out of the switch and advance by
 * one. Patterns are tried at the current index through matchAt. Text that no rule accepts is
 * reported through ErrorReporter, tagged with logTag and source, and then skipped, so tokenizing
 * never stops early and the list can lack characters.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Tokenizer {
    static {
        StringFog.decrypt("", "");
    }

    public static final String FALSE_KEYWORD = StringFog.decrypt("", "");
    public static final Pattern identifierPattern = Pattern.compile(StringFog.decrypt("", ""));
    /**
     * Fixed-size list of seven reserved words; it is only consulted once a word has matched the
     * identifier pattern and is neither TRUE_KEYWORD nor FALSE_KEYWORD.
     */
    public static final List keywords = Arrays.asList(new String[]{StringFog.decrypt("", ""),
            StringFog.decrypt("", ""), StringFog.decrypt("", ""),
            StringFog.decrypt("", ""), StringFog.decrypt("", ""),
            StringFog.decrypt("", ""), StringFog.decrypt("", "")});
    public static final Pattern floatPattern = Pattern.compile(StringFog.decrypt("", ""));
    public static final Pattern integerPattern = Pattern.compile(StringFog.decrypt("", ""));
    public static final Pattern punctuationPattern = Pattern.compile(StringFog.decrypt("", ""));
    public static final Pattern singleQuotedPattern = Pattern.compile(StringFog.decrypt("", ""));
    public static final Pattern symbolPattern = Pattern.compile(StringFog.decrypt("", ""));
    public static final String TRUE_KEYWORD = StringFog.decrypt("", "");
    public static final Pattern variablePattern = Pattern.compile(StringFog.decrypt("", ""));
    public static final Pattern doubleQuotedPattern = Pattern.compile(StringFog.decrypt("", ""));

    /**
     * Returns the first match starting at or after i, or null. Because the region uses anchoring
     * bounds by default, a pattern beginning with ^ matches only at i.
     */
    public static String matchAt(Pattern pattern, String str, int i) {
        Matcher matcher = pattern.matcher(str);
        matcher.region(i, str.length());
        if (matcher.find()) {
            return str.substring(matcher.start(), matcher.end());
        }
        return null;
    }

    /**
     * logTag and source are used only in error reports; the result lists tokens in source order.
     */
    public static ArrayList tokenize(String logTag, String source, String expression) {
        ArrayList tokens = new ArrayList<>();
        int i = 0;
        while (i < expression.length()) {
            int nextIndex = i + 1;
            // At the last character next is '\0', so the two-character checks below fail and a
            // lone operator is emitted.
            char next = nextIndex < expression.length() ? expression.charAt(nextIndex) : '\0';
            char current = expression.charAt(i);
            switch (current) {
                case '\n':
                    break;
                case '"': {
                    String literal = matchAt(doubleQuotedPattern, expression, i);
                    // No closing quote: the error is reported and only the opening quote is
                    // skipped, so the remaining text is tokenized as ordinary input.
                    if (literal == null) {
                        ErrorReporter.report(StringAppender.appendDecrypted("", "", new StringBuilder(), logTag),
                                StringAppender.appendDecrypted("", "", new StringBuilder()
                                        .append(StringFog.decrypt("", "")).append(i), source), null, null);
                        break;
                    }
                    String content = literal.substring(1, literal.length() - 1);
                    tokens.add(new Token(TokenType.STRING, content));
                    // Advance past the content plus both quotes: a quoted abc has content length 3
                    // and moves i by 5.
                    i += content.length() + 2;
                    continue;
                }
                case '\'': {
                    String literal = matchAt(singleQuotedPattern, expression, i);
                    if (literal == null) {
                        ErrorReporter.report(StringAppender.appendDecrypted("", "", new StringBuilder(), logTag),
                                StringAppender.appendDecrypted("", "", new StringBuilder()
                                        .append(StringFog.decrypt("", "")).append(i), source), null, null);
                        break;
                    }
                    String content = literal.substring(1, literal.length() - 1);
                    // For 'A' this yields INTEGER 65; longer text, or an empty pair with no
                    // content, stays a STRING.
                    if (content.length() == 1) {
                        // A single quoted character becomes its character code
                        tokens.add(new Token(TokenType.INTEGER, String.valueOf((int) content.charAt(0))));
                    } else {
                        tokens.add(new Token(TokenType.STRING, content));
                    }
                    i += content.length() + 2;
                    continue;
                }
                case '+':
                    // Doubled signs form one token and consume both characters; a single sign
                    // falls through to a one-character token.
                    if (next == '+') {
                        tokens.add(new Token(TokenType.OPERATOR, StringFog.decrypt("", "")));
                        i += 2;
                        continue;
                    }
                    tokens.add(new Token(TokenType.OPERATOR, "" + expression.charAt(i)));
                    break;
                case '-':
                    if (next == '-') {
                        tokens.add(new Token(TokenType.OPERATOR, StringFog.decrypt("", "")));
                        i += 2;
                        continue;
                    }
                    tokens.add(new Token(TokenType.OPERATOR, "" + expression.charAt(i)));
                    break;
                case '!':
                case '<':
                case '=':
                case '>':
                    // Two-character comparison operators ending in '='
                    if (next == '=') {
                        // The operator text is built by ErrorFormatter.format from the current
                        // character, and both characters are consumed as one token.
                        tokens.add(new Token(TokenType.OPERATOR,
                                ErrorFormatter.format("", "", new StringBuilder().append(expression.charAt(i)))));
                        i += 2;
                        continue;
                    }
                    tokens.add(new Token(TokenType.OPERATOR, "" + expression.charAt(i)));
                    break;
                case '%':
                case '[':
                case ']':
                case '{':
                case '}':
                case '(':
                case ')':
                case '*':
                case ',':
                case '.':
                case '/':
                case ':':
                case ';':
                case '?':
                    tokens.add(new Token(TokenType.OPERATOR, "" + expression.charAt(i)));
                    break;
                default: {
                    // Whitespace other than newline is skipped by the break, which advances one
                    // character.
                    if (Character.isWhitespace(expression.charAt(i))) {
                        break;
                    }
                    // Patterns are tried in a fixed order (variable, identifier, float, integer,
                    // punctuation, symbol), and the first non-empty match decides the token type.
                    TokenType tokenType = TokenType.VARIABLE;
                    String match = matchAt(variablePattern, expression, i);
                    if (TextUtils.isEmpty(match)) {
                        tokenType = TokenType.IDENTIFIER;
                        match = matchAt(identifierPattern, expression, i);
                        if (!TextUtils.isEmpty(match)) {
                            // An identifier equal to TRUE_KEYWORD or FALSE_KEYWORD becomes
                            // BOOLEAN, one in keywords becomes KEYWORD, and any other stays
                            // IDENTIFIER.
                            if (!match.equals(TRUE_KEYWORD) && !match.equals(FALSE_KEYWORD)) {
                                if (keywords.contains(match)) {
                                    tokenType = TokenType.KEYWORD;
                                }
                            } else {
                                tokenType = TokenType.BOOLEAN;
                            }
                        }
                    }
                    if (TextUtils.isEmpty(match)) {
                        tokenType = TokenType.FLOAT;
                        match = matchAt(floatPattern, expression, i);
                    }
                    if (TextUtils.isEmpty(match)) {
                        tokenType = TokenType.INTEGER;
                        match = matchAt(integerPattern, expression, i);
                    }
                    if (TextUtils.isEmpty(match)) {
                        tokenType = TokenType.OPERATOR;
                        match = matchAt(punctuationPattern, expression, i);
                    }
                    if (TextUtils.isEmpty(match)) {
                        tokenType = TokenType.OPERATOR;
                        match = matchAt(symbolPattern, expression, i);
                    }
                    if (!TextUtils.isEmpty(match)) {
                        tokens.add(new Token(tokenType, match));
                        // The index moves by the match length, treating the match as beginning at
                        // i.
                        i += match.length();
                        continue;
                    }
                    // Nothing matched: the character and its index are reported, and the break
                    // below skips just that character.
                    ErrorReporter.report(StringAppender.appendDecrypted("", "", new StringBuilder(), logTag),
                            StringAppender.appendDecrypted("", "", new StringBuilder()
                                    .append(StringFog.decrypt("", "")).append(expression.charAt(i))
                                    .append(StringFog.decrypt("", "")).append(i), source), null, null);
                    break;
                }
            }
            // nextIndex was fixed before the switch, so every break path moves on by exactly one
            // character whatever the case did.
            i = nextIndex;
        }
        return tokens;
    }
}
