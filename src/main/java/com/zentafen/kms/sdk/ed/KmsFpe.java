/*
 * Offers format-preserving string encryption through the FF1 construction from the idealista fpe
 * library, with an SM4-based pseudo-random function. Two engines are built once when the class
 * loads: one over the ASCII alphabet for general text and one over the phone alphabet for phone
 * numbers. Output keeps the input's length and alphabet. A value has to be decrypted by the same
 * engine that encrypted it.
 */
package com.zentafen.kms.sdk.ed;

import com.idealista.fpe.FormatPreservingEncryption;
import com.idealista.fpe.builder.FormatPreservingEncryptionBuilder;
import com.idealista.fpe.config.GenericDomain;
import com.idealista.fpe.config.GenericTransformations;
import com.zentafen.kms.sdk.ed.util.AsciiAlphabet;
import com.zentafen.kms.sdk.ed.util.PhoneAlphabet;
import com.zentafen.kms.sdk.ed.util.Sm4PseudoRandomFunction;

public class KmsFpe {

    /**
     * Static methods only, so no instances are created.
     */
    private KmsFpe() {
    }

    private static final AsciiAlphabet ASCII_ALPHABET = new AsciiAlphabet();
    private static final PhoneAlphabet PHONE_ALPHABET = new PhoneAlphabet();
    /**
     * Fixed 16-byte tweak shared by every call of both engines. Decryption gives back the
     * plaintext only with the same tweak that was used to encrypt.
     */
    private static final byte[] TWEAK = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3, 2};

    private static final FormatPreservingEncryption ASCII_ENCRYPTION =
            FormatPreservingEncryptionBuilder.ff1Implementation()
                    .withDomain(new GenericDomain(ASCII_ALPHABET,
                            new GenericTransformations(ASCII_ALPHABET.availableCharacters()),
                            new GenericTransformations(ASCII_ALPHABET.availableCharacters())))
                    .withPseudoRandomFunction(new Sm4PseudoRandomFunction())
                    .withDefaultLengthRange()
                    .build();

    private static final FormatPreservingEncryption PHONE_ENCRYPTION =
            FormatPreservingEncryptionBuilder.ff1Implementation()
                    .withDomain(new GenericDomain(PHONE_ALPHABET,
                            new GenericTransformations(PHONE_ALPHABET.availableCharacters()),
                            new GenericTransformations(PHONE_ALPHABET.availableCharacters())))
                    .withPseudoRandomFunction(new Sm4PseudoRandomFunction())
                    .withDefaultLengthRange()
                    .build();

    static String encrypt(String source) {
        return ASCII_ENCRYPTION.encrypt(source, TWEAK);
    }

    static String decrypt(String secret) {
        return ASCII_ENCRYPTION.decrypt(secret, TWEAK);
    }

    static String encryptPhone(String source) {
        return PHONE_ENCRYPTION.encrypt(source, TWEAK);
    }

    static String decryptPhone(String secret) {
        return PHONE_ENCRYPTION.decrypt(secret, TWEAK);
    }

}
