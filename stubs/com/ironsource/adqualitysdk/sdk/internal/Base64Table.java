// Stand-in for the ad-quality SDK's Base64 table: the digit of each Base64 character, -1 for
// characters to skip (white space), -2 for '=' and -3 for any other byte.
package com.ironsource.adqualitysdk.sdk.internal;

final class Base64Table {
    static final int[] DECODE = new int[256];

    static {
        java.util.Arrays.fill(DECODE, -3);
        String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < digits.length(); i++) DECODE[digits.charAt(i)] = i;
        for (char c : new char[]{' ', '\t', '\n', '\r', '\f'}) DECODE[c] = -1;
        DECODE['='] = -2;
    }

    private Base64Table() {}
}
