/*
 * Supplies the ten decimal digits as a format-preserving encryption alphabet, so phone numbers
 * encrypt to digit strings of the same length.
 */
package com.zentafen.kms.sdk.ed.util;

import com.idealista.fpe.config.Alphabet;

public class PhoneAlphabet implements Alphabet {
    /**
     * The digits 0 to 9, giving radix 10.
     */
    private static final char[] CHAR = "0123456789".toCharArray();

    @Override
    public char[] availableCharacters() {
        return CHAR;
    }

    @Override
    public Integer radix() {
        return CHAR.length;
    }
}
