/*
 * Binds the abstract decryptor to SM4 in GCM mode with no padding.
 */
package com.zentafen.kms.sdk.ed.actor;

/**
 * 零件:SM4解密器
 */
public class Sm4Decryptor extends AbstractDecryptor {
    @Override
    public String getTransformation() {
        return "SM4/GCM/NoPadding";
    }
}
