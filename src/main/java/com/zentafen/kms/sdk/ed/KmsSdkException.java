/*
 * Checked exception for SDK methods such as encryptBySm4, built from a message, a cause, or both.
 */
package com.zentafen.kms.sdk.ed;

public class KmsSdkException extends Exception {
	public KmsSdkException(String msg) {
		super(msg);
	}

	public KmsSdkException(String msg, Throwable t) {
		super(msg, t);
	}

	public KmsSdkException(Throwable t) {
		super(t);
	}
}
