/*
 * Checks every byte against the Base64 alphabet, padding and whitespace before decoding. Input
 * that fails either this check or the platform decoder surfaces as one checked
 * Base64DecoderException.
 */
package com.sydelix.h10000002.denacn.util;

/**
 * Base64 decoding for the access token: bytes outside the standard alphabet are refused,
 * then the platform's decoder does the work.
 */
public class Base64 {
    public static byte[] decode(byte[] source) throws Base64DecoderException {
        for (int i = 0; i < source.length; i++) {
            // Masking with 0xff maps bytes 0x80 to 0xFF to chars 128 to 255, which fall outside
            // every allowed range and so are refused.
            char c = (char) (source[i] & 0xff);
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9')
                    && "+/= \t\n\r".indexOf(c) < 0) {
                throw new Base64DecoderException("Bad Base64 input character " + (int) c + " at " + i);
            }
        }
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
