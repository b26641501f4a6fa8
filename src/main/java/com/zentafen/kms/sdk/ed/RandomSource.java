/*
 * Where KmsUtil.generateRandom draws bytes: the server or local SecureRandom.
 */
package com.zentafen.kms.sdk.ed;

public enum RandomSource {
    KMS,
    LOCAL_RANDOM,
    LOCAL_SECURE_RANDOM
}
