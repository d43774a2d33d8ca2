package com.sydelix.h10000002.denacn.util;

/**
 * Base64 decoding for the access token; the platform's decoder does the work.
 */
public class Base64 {
    public static byte[] decode(byte[] source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
