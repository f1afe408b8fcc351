// Stand-in for the ad-quality SDK's text helpers: each appends the (hidden) text that StringFog
// hands back, then its own argument.
package com.ironsource.adqualitysdk.sdk.internal;

import android.util.Log;

import com.ironsource.adqualitysdk.sdk.StringFog;

final class ErrorReporter {
    private ErrorReporter() {}

    static void report(String tag, String message, Object detail, Throwable error) {
        Log.w(tag, message, error);
    }
}

final class ErrorFormatter {
    private ErrorFormatter() {}

    static String format(String data, String key, StringBuilder sb) {
        return sb.append(StringFog.decrypt(data, key)).toString();
    }
}

final class StringAppender {
    private StringAppender() {}

    static String appendDecrypted(String data, String key, StringBuilder sb, String value) {
        return sb.append(StringFog.decrypt(data, key)).append(value).toString();
    }
}

final class TextAppender {
    private TextAppender() {}

    static StringBuilder append(String data, String key, StringBuilder sb, String value) {
        return sb.append(StringFog.decrypt(data, key)).append(value);
    }
}

final class TextFinisher {
    private TextFinisher() {}

    static String finish(String data, String key, StringBuilder sb) {
        return ErrorFormatter.format(data, key, sb);
    }
}

final class TextJoiner {
    private TextJoiner() {}

    static String join(String data, String key, StringBuilder sb, String value) {
        return StringAppender.appendDecrypted(data, key, sb, value);
    }
}
