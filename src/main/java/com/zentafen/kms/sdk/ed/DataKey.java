/*
 * Holds a data key as the KMS returns it: the encrypted key, optional cipherData text, the plain
 * bytes and the cmk id are fixed when built, and only dataKeyId is set later.
 */
package com.zentafen.kms.sdk.ed;

/**
 * A data key from the KMS: the key encrypted under a master key (cmk), and its plain bytes.
 */
public class DataKey {
    private final byte[] cipherKey;
    private final String cipherData;
    private final byte[] plainKey;
    private final String cmkId;
    /**
     * Null until setDataKeyId is called.
     */
    private String dataKeyId;

    public DataKey(byte[] cipherKey, byte[] plainKey, String cmkId) {
        // The three-argument form leaves cipherData null.
        this(cipherKey, null, plainKey, cmkId);
    }

    public DataKey(byte[] cipherKey, String cipherData, byte[] plainKey, String cmkId) {
        this.cipherKey = cipherKey;
        this.cipherData = cipherData;
        this.plainKey = plainKey;
        this.cmkId = cmkId;
    }

    public byte[] getCipherKey() {
        // Returns the stored array itself, so changing its bytes changes the key held here.
        return cipherKey;
    }

    public byte[] getPlainKey() {
        return plainKey;
    }

    public String getCmkId() {
        return cmkId;
    }

    public String getDataKeyId() {
        return dataKeyId;
    }

    public void setDataKeyId(String dataKeyId) {
        this.dataKeyId = dataKeyId;
    }
}
