/*
 * Encrypts and decrypts whole files chunk by chunk and writes the result as a new file in the same
 * directory as the input. encryptFile writes a random IV first, then runs each chunk of up to 4
 * MiB through KmsCfb with that IV. decryptFile reads the IV back from the head of the file and
 * passes each following chunk to KmsCfb.decrypt with it. Both methods check their arguments and
 * call prepareNewFile to replace any existing output before they open the channels.
 */
package com.zentafen.kms.sdk.ed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class KmsFile {

    private static final String READ = "r";
    /**
     * Synchronous read-write mode: each write reaches the storage device, content and metadata
     * alike, before the call returns.
     */
    private static final String WRITE = "rws";
    /**
     * 1 << 22 = 4,194,304 bytes, the most that is read and handed to KmsCfb in one loop step.
     */
    private static final int READ_BUFFER_SIZE = 1 << 22;

    static void encryptFile(String sourcePath, String encFileName) throws IOException, KmsSdkException {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            throw new RuntimeException("[" + sourceFile.getName() + "] not exist or can't read.");
        }
        // The output goes into the source's own directory, so reusing the source name would make
        // prepareNewFile delete the source itself.
        if (null == encFileName || encFileName.trim().length() == 0 || sourceFile.getName().equals(encFileName)) {
            throw new RuntimeException("Illegal encrypted file name.");
        }
        String dir = sourceFile.getAbsoluteFile().getParentFile().getAbsolutePath();
        File encFile = new File(dir + File.separator + encFileName);
        prepareNewFile(encFile);
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(sourceFile, READ);
             FileChannel fileChannel = randomAccessFile.getChannel();
             RandomAccessFile writeFile = new RandomAccessFile(encFile, WRITE);
             FileChannel outFileChannel = writeFile.getChannel()) {
            // the encrypted file starts with the 16-byte IV, followed by the encrypted chunks
            byte[] iv = KmsUtil.generateRandom(KmsGm.SM4_IV_LEN);
            outFileChannel.write(ByteBuffer.wrap(iv));
            ByteBuffer readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
            int len;
            // read returns -1 only at end of file. A zero-length read is skipped rather than
            // encrypted as an empty chunk.
            while ((len = fileChannel.read(readBuffer)) != -1) {
                if (len <= 0) {
                    continue;
                }
                byte[] data = new byte[len];
                // rewind moves the position back to 0 so that get copies the len bytes just read.
                // clear then frees the buffer; without it the next read would find no room and
                // return 0 forever.
                readBuffer.rewind();
                readBuffer.get(data);
                outFileChannel.write(ByteBuffer.wrap(KmsCfb.encrypt(data, iv)));
                readBuffer.clear();
            }
        }
    }

    private static void prepareNewFile(File encFile) throws IOException {
        // Any existing output is deleted first. createNewFile then returns false if another file
        // appeared at that path in between.
        if (encFile.exists() && !encFile.delete()) {
            throw new RuntimeException("[" + encFile.getName() + "] already exist, " +
                    "but delete fail.");
        }
        if (!encFile.createNewFile()) {
            throw new RuntimeException("create [" + encFile.getName() + "] failure.");
        }
    }

    static void decryptFile(String encFilePath, String decFileName) throws IOException, KmsSdkException {
        File encFile = new File(encFilePath);
        if (!encFile.exists() || !encFile.canRead()) {
            throw new RuntimeException("[" + encFile.getName() + "] not exist or can't read.");
        }
        if (null == decFileName || decFileName.trim().length() == 0 || encFile.getName().equals(decFileName)) {
            throw new RuntimeException("Illegal decrypted file name.");
        }
        String dir = encFile.getAbsoluteFile().getParentFile().getAbsolutePath();
        File decFile = new File(dir + File.separator + decFileName);
        prepareNewFile(decFile);
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(encFile, READ);
             FileChannel fileChannel = randomAccessFile.getChannel();
             RandomAccessFile writeFile = new RandomAccessFile(decFile, WRITE);
             FileChannel outFileChannel = writeFile.getChannel()) {
            // read the leading 16-byte IV written by encryptFile
            byte[] iv = new byte[KmsGm.SM4_IV_LEN];
            ByteBuffer ivBuffer = ByteBuffer.allocateDirect(KmsGm.SM4_IV_LEN);
            // The IV is read before the chunk loop so that the loop sees only the bytes written
            // after it.
            fileChannel.read(ivBuffer);
            ivBuffer.rewind();
            ivBuffer.get(iv);
            ByteBuffer readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
            int len;
            while ((len = fileChannel.read(readBuffer)) != -1) {
                if (len <= 0) {
                    continue;
                }
                byte[] data = new byte[len];
                readBuffer.rewind();
                readBuffer.get(data);
                // Each chunk is decrypted with the single IV from the header, matching the
                // per-chunk calls that encryptFile made.
                outFileChannel.write(ByteBuffer.wrap(KmsCfb.decrypt(data, iv)));
                readBuffer.clear();
            }
        }
    }

}
