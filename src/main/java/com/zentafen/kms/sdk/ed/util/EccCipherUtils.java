/*
 * Decodes bytes into an EccCipher. A header of five big-endian 4-byte ints holds the lengths of x,
 * y, c and m plus the stored clength, and the four byte fields follow back to back.
 */
package com.zentafen.kms.sdk.ed.util;

import com.zentafen.kms.sdk.ed.vo.EccCipher;

import java.nio.ByteBuffer;

/**
 * 工具类，用于转换eccCipher
 */
public class EccCipherUtils {

    /**
     * byte转化为eccCipher
     */
    public static EccCipher convertIntoEccCipher(byte[] in) {
        int intBytes = Integer.BYTES;
        byte[] lenBytes = new byte[intBytes];
        int idx = 0;
        // lenBytes is reused for every header field, so each length is read before the next copy
        // overwrites it.
        bytesTo(in, lenBytes, idx);
        byte[] x = new byte[ByteBuffer.wrap(lenBytes).getInt()];
        bytesTo(in, lenBytes, idx += intBytes);
        byte[] y = new byte[ByteBuffer.wrap(lenBytes).getInt()];
        bytesTo(in, lenBytes, idx += intBytes);
        byte[] c = new byte[ByteBuffer.wrap(lenBytes).getInt()];
        bytesTo(in, lenBytes, idx += intBytes);
        byte[] m = new byte[ByteBuffer.wrap(lenBytes).getInt()];
        bytesTo(in, lenBytes, idx += intBytes);
        int cLength = ByteBuffer.wrap(lenBytes).getInt();
        // The payload starts after the 20-byte header. For example, lengths 32, 32, 16 and 32 put
        // x at 20, y at 52, c at 84 and m at 100, for 132 bytes in all. An input that is too short
        // makes arraycopy throw.
        bytesTo(in, x, idx += intBytes);
        bytesTo(in, y, idx += x.length);
        bytesTo(in, c, idx += y.length);
        bytesTo(in, m, idx + c.length);
        EccCipher eccCipher = new EccCipher();
        eccCipher.setClength(cLength);
        eccCipher.setC(c);
        eccCipher.setM(m);
        eccCipher.setX(x);
        eccCipher.setY(y);
        return eccCipher;
    }

    private static void bytesTo(byte[] src, byte[] dest, int srcIdx) {
        System.arraycopy(src, srcIdx, dest, 0, dest.length);
    }

}
