/*
 * Performs symmetric encryption for a transformation string chosen by the subclass. encrypt
 * creates a new Cipher from getTransformation, builds the key with the algorithm name from
 * getAlgorithm, and encrypts the whole plaintext in one doFinal call. It mirrors the decryptor, so
 * both sides must use the same transformation, key and IV.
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
 * 零件:抽象加密器
 */
public abstract class AbstractEncryptor {


    /**
     * 获取转换算法
     */
    public abstract String getTransformation();

    /**
     * 从转换算法中拿到算法
     */
    public String  getAlgorithm(){
        String transformation = getTransformation();
        // Splits on slashes and keeps the first part, so "SM4/GCM/NoPadding" gives "SM4".
        String[] splitTransformation = transformation.split("/");
        if (splitTransformation.length < 1) {
            throw new IllegalArgumentException("Illegal transformation,could not find algorithm in transformation :" + getTransformation());
        }
        return splitTransformation[0];
    }

    /**
     * 加密
     *
     * @param key    密钥
     * @param ivData 向量
     * @param plain  明文
     * @return 密文
     */
    public byte[] encrypt(byte[] key, byte[] ivData, byte[] plain) throws InvalidKeyException, InvalidAlgorithmParameterException, KmsSdkException {
        try {
            // The Cipher is local to each call, so concurrent calls share no cipher state.
            Cipher cipher = Cipher.getInstance(getTransformation());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, getAlgorithm());
            IvParameterSpec iv = new IvParameterSpec(ivData);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
            return cipher.doFinal(plain);
        } catch (BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e) {
            // Only provider, padding and block-size failures are wrapped in KmsSdkException; key
            // and IV errors propagate as thrown.
            throw new KmsSdkException("Catch an error when encrypt:", e);
        }
    }
}
