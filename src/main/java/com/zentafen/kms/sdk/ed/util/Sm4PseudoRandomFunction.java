/*
 * Acts as the pseudo-random function for the format-preserving encryption library: it runs the
 * input through KmsCtr.encrypt and keeps a 16-byte tail, so the ciphertext must be at least 16
 * bytes long.
 */
package com.zentafen.kms.sdk.ed.util;

import com.idealista.fpe.component.functions.prf.PseudoRandomFunction;
import com.zentafen.kms.sdk.ed.KmsCtr;

import java.util.Arrays;

public class Sm4PseudoRandomFunction implements PseudoRandomFunction {

    @Override
    public byte[] apply(byte[] bytes) {
        byte[] result = KmsCtr.encrypt(bytes);
        // 取密文最后16字节作为输出
        return Arrays.copyOfRange(result, result.length - 16, result.length);
    }
}
