/*
 * Performs symmetric decryption for a transformation string chosen by the subclass. decrypt builds
 * a new Cipher from getTransformation, gets the key algorithm name from getAlgorithm, and decrypts
 * the whole ciphertext in one doFinal call with the given key and IV. Subclasses only supply the
 * transformation.
 */
package com.zentafen.kms.sdk.ed.actor;

import com.zentafen.kms.sdk.ed.KmsSdkException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 零件:抽象解密器
 */
public abstract class AbstractDecryptor {


    /**
     * 获得转换算法
     */
    public abstract String getTransformation();



    /**
     * 从转换算法中拿到算法
     */
    public String  getAlgorithm(){
        String transformation = getTransformation();
        // Keeps the text before the first slash, so "SM4/GCM/NoPadding" gives "SM4", the name the
        // SecretKeySpec is built with.
        String[] splitTransformation = transformation.split("/");
        if (splitTransformation.length < 1) {
            throw new IllegalArgumentException("Illegal transformation,could not find algorithm in transformation :" + getTransformation());
        }
        return splitTransformation[0];
    }

    /**
     * 解密
     *
     * @param key    密钥
     * @param ivData iv
     * @param cipher 密文
     * @return 明文
     */
    public byte[] decrypt(byte[] key, byte[] ivData, byte[] cipher) throws InvalidKeyException, InvalidAlgorithmParameterException, KmsSdkException {
        try {
            // A new Cipher is created on each call, so calls share no cipher state.
            Cipher _cipher = Cipher.getInstance(getTransformation());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, getAlgorithm());
            IvParameterSpec iv = new IvParameterSpec(ivData);
            _cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            return _cipher.doFinal(cipher);
        } catch (BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e) {
            // Provider, padding and block-size failures are wrapped in KmsSdkException, including
            // a failed GCM tag check, which is a BadPaddingException. Invalid key or IV exceptions
            // reach the caller unwrapped.
            throw new KmsSdkException("Catch an error when decrypt:", e);
        }
    }
}
