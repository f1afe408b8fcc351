/*
 * Comparison operator whose checks all test inequality: strings by content, ints against zero and
 * objects by identity.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class NotEqualsOperator extends ComparisonOperator {
    public NotEqualsOperator(Node left, Node right) {
        super(left, right);
    }

    @Override
    public final boolean notEquals(String first, String second) {
        return !first.equals(second);
    }

    @Override
    public final boolean isNonZero(int value) {
        return value != 0;
    }

    @Override
    public final String getSymbol() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final boolean referenceNotEquals(Object first, Object second) {
        // Identity only: two distinct String objects with equal text still count as not equal.
        return first != second;
    }
}
