// Stand-in for the ad-quality SDK's tokens, their types and its parse error.
package com.ironsource.adqualitysdk.sdk.internal;

final class Token {
    final TokenType type;
    final String text;

    Token(TokenType type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override public String toString() { return type + " " + text; }
}

final class TokenType {
    static final TokenType STRING = new TokenType("STRING"), INTEGER = new TokenType("INTEGER"),
            FLOAT = new TokenType("FLOAT"), BOOLEAN = new TokenType("BOOLEAN"),
            OPERATOR = new TokenType("OPERATOR"), VARIABLE = new TokenType("VARIABLE"),
            IDENTIFIER = new TokenType("IDENTIFIER"), KEYWORD = new TokenType("KEYWORD"),
            REGEX = new TokenType("REGEX");
    private final String name;

    private TokenType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}

final class ParseException extends RuntimeException {
    final int line;

    ParseException(int line, String message, Throwable cause) {
        super(message, cause);
        this.line = line;
    }
}
