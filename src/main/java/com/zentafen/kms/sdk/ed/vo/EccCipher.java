package com.zentafen.kms.sdk.ed.vo;

/**
 * An SM2 ciphertext in parts: the point (x, y), the cipher c, the hash m and the length of c.
 */
public class EccCipher {
    private byte[] x;
    private byte[] y;
    private byte[] c;
    private byte[] m;
    private int clength;

    public byte[] getX() {
        return x;
    }

    public void setX(byte[] x) {
        this.x = x;
    }

    public byte[] getY() {
        return y;
    }

    public void setY(byte[] y) {
        this.y = y;
    }

    public byte[] getC() {
        return c;
    }

    public void setC(byte[] c) {
        this.c = c;
    }

    public byte[] getM() {
        return m;
    }

    public void setM(byte[] m) {
        this.m = m;
    }

    public int getClength() {
        return clength;
    }

    public void setClength(int clength) {
        this.clength = clength;
    }
}
