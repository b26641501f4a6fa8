/*
 * Binds the abstract encryptor to SM4 in GCM mode with no padding.
 */
package com.zentafen.kms.sdk.ed.actor;

/**
 * 零件:SM4加密器
 */
public class Sm4Encryptor extends AbstractEncryptor {

    @Override
    public String getTransformation() {
        return "SM4/GCM/NoPadding";
    }
}
