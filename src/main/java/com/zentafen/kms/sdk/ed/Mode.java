/*
 * Cipher modes for KmsUtil; PHONE and PASSWORD only for FPE.
 */
package com.zentafen.kms.sdk.ed;

/**
 * 加密模式
 * 一般使用cbc，ctr不安全，但在部分特殊情况下可以使用；
 */
public enum Mode {
    CBC,
    CTR,
    CFB,
    GCM,
    PHONE,
    PASSWORD
}
