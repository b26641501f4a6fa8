package com.zentafen.kms.sdk.ed;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Packs a cmk id (a 36-character UUID) and a 16-byte IV into the 36 bytes that the older layouts
 * gave to the plain id: a marker, the id's 16 raw bytes, then the IV.
 */
public class CompressUtil {

    private static final byte[] MARKER = {(byte) 0xFF, 'I', 'V', 1};
    private static final int UUID_LEN = 16;

    private CompressUtil() {
    }

    public static byte[] compressCmkIdAndIv(byte[] cmkId, byte[] iv) {
        UUID uuid = UUID.fromString(new String(cmkId));
        return ByteBuffer.allocate(KmsGm.ID_LEN)
                .put(MARKER)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .put(iv, 0, KmsGm.SM4_IV_LEN)
                .array();
    }

    /**
     * Reads what compressCmkIdAndIv wrote; a plain 36-character id, as the older layouts and the
     * server write it, comes back with the zero IV those layouts used.
     */
    public static CmkIdAndIv uncompressCmkIdAndIv(byte[] data) {
        if (!Arrays.equals(MARKER, Arrays.copyOf(data, MARKER.length))) {
            return new CmkIdAndIv(data, KmsGm.IV_NONE.clone());
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, MARKER.length, UUID_LEN);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        byte[] iv = Arrays.copyOfRange(data, MARKER.length + UUID_LEN, data.length);
        return new CmkIdAndIv(uuid.toString().getBytes(), iv);
    }

    public static class CmkIdAndIv {
        private final byte[] cmkId;
        private final byte[] iv;

        CmkIdAndIv(byte[] cmkId, byte[] iv) {
            this.cmkId = cmkId;
            this.iv = iv;
        }

        public byte[] getCmkId() {
            return cmkId;
        }

        public byte[] getIv() {
            return iv;
        }
    }
}
