/*
 * Checked exception that carries only a message, so callers of Base64.decode must catch or declare
 * it.
 */
package com.sydelix.h10000002.denacn.util;

/**
 * Thrown when the input is not Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
