/*
 * Gives the format-preserving encryption library the 95 printable ASCII characters, codes 32 to
 * 126, as its alphabet, with a radix of 95.
 */
package com.zentafen.kms.sdk.ed.util;

import com.idealista.fpe.config.Alphabet;

public class AsciiAlphabet implements Alphabet {
    private static final char[] CHAR = new char[127-32];
    static {
        int i = 0;
        for(int j = 32;j<127;j++,i++){
            CHAR[i] = (char) (j);
        }
    }
    @Override
    public char[] availableCharacters() {
        return CHAR;
    }

    @Override
    public Integer radix() {
        return CHAR.length;
    }
}
