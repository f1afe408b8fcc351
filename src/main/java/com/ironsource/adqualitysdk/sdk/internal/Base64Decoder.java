/*
 * Decodes Base64 text into bytes using the lookup table Base64Table.DECODE. A state value counts
 * how many 6-bit digits of the current four-character group are held: 0 to 3 while reading, 4
 * after one padding mark following two digits, and 5 once padding is complete. Whole groups with
 * no special characters are decoded by a fast path. Anything else goes through the per-character
 * switch, and malformed input throws IllegalArgumentException.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import com.ironsource.adqualitysdk.sdk.StringFog;

public abstract class Base64Decoder {

    public static byte[] decode(String str) {
        byte[] bytes = str.getBytes();
        int inputLength = bytes.length;
        // Upper bound on output: 8 characters give at most 6 bytes; padding and skipped characters
        // make the result shorter, and it is trimmed at the end.
        int capacity = inputLength * 3 / 4;
        byte[] output = new byte[capacity];
        int[] table = Base64Table.DECODE;
        int position = 0;
        int state = 0;
        int value = 0;
        int outputLength = 0;
        while (position < inputLength) {
            if (state == 0) {
                // Fast path: decode whole groups of four characters at once
                while (position + 4 <= inputLength) {
                    // Packs four digits into 24 bits; digits 1, 2, 3, 4 give 262144 + 8192 + 192 +
                    // 4 = 270532, written out below as the big-endian bytes 0x04, 0x20, 0xC4.
                    value = table[bytes[position] & 255] << 18 | table[bytes[position + 1] & 255] << 12
                            | table[bytes[position + 2] & 255] << 6 | table[bytes[position + 3] & 255];
                    // A negative table entry shifted left keeps the sign bit, so any skipped or
                    // padding character in the group makes value negative and hands control to the
                    // per-character switch.
                    if (value < 0) {
                        break;
                    }
                    output[outputLength + 2] = (byte) value;
                    output[outputLength + 1] = (byte) (value >> 8);
                    output[outputLength] = (byte) (value >> 16);
                    outputLength += 3;
                    position += 4;
                }
                if (position >= inputLength) {
                    break;
                }
            }
            // A table value of -1 is skipped, -2 marks padding
            int digit = table[bytes[position++] & 255];
            switch (state) {
                case 0:
                    if (digit >= 0) {
                        state++;
                        value = digit;
                    } else if (digit != -1) {
                        // Padding cannot appear as the first or second digit of a group, so states
                        // 0 and 1 reject it.
                        throw new IllegalArgumentException(StringFog.decrypt("", ""));
                    }
                    break;
                case 1:
                    if (digit >= 0) {
                        value = value << 6 | digit;
                        state++;
                    } else if (digit != -1) {
                        throw new IllegalArgumentException(StringFog.decrypt("", ""));
                    }
                    break;
                case 2:
                    if (digit >= 0) {
                        value = value << 6 | digit;
                        state++;
                    } else if (digit == -2) {
                        // Two digits hold 12 bits, and the top 8 form one byte; state 4 then
                        // requires a second padding mark.
                        output[outputLength] = (byte) (value >> 4);
                        state = 4;
                        outputLength++;
                    } else if (digit != -1) {
                        throw new IllegalArgumentException(StringFog.decrypt("", ""));
                    }
                    break;
                case 3:
                    if (digit >= 0) {
                        value = value << 6 | digit;
                        output[outputLength + 2] = (byte) value;
                        output[outputLength + 1] = (byte) (value >> 8);
                        output[outputLength] = (byte) (value >> 16);
                        outputLength += 3;
                        state = 0;
                    } else if (digit == -2) {
                        // Three digits hold 18 bits, giving two bytes from value>>10 and value>>2;
                        // after this no further digits are accepted.
                        output[outputLength + 1] = (byte) (value >> 2);
                        output[outputLength] = (byte) (value >> 10);
                        outputLength += 2;
                        state = 5;
                    } else if (digit != -1) {
                        throw new IllegalArgumentException(StringFog.decrypt("", ""));
                    }
                    break;
                case 4:
                    if (digit == -2) {
                        state++;
                    } else if (digit != -1) {
                        throw new IllegalArgumentException(StringFog.decrypt("", ""));
                    }
                    break;
                case 5:
                    if (digit != -1) {
                        throw new IllegalArgumentException(StringFog.decrypt("", ""));
                    }
                    break;
                default:
                    break;
            }
        }
        // Input may end without padding: two or three leftover digits still yield one or two
        // bytes, but a single leftover digit or a lone padding mark is rejected.
        switch (state) {
            case 1:
            case 4:
                throw new IllegalArgumentException(StringFog.decrypt("", ""));
            case 2:
                output[outputLength] = (byte) (value >> 4);
                outputLength++;
                break;
            case 3:
                output[outputLength] = (byte) (value >> 10);
                output[outputLength + 1] = (byte) (value >> 2);
                outputLength += 2;
                break;
            default:
                break;
        }
        if (outputLength != capacity) {
            byte[] trimmed = new byte[outputLength];
            System.arraycopy(output, 0, trimmed, 0, outputLength);
            return trimmed;
        }
        return output;
    }
}
