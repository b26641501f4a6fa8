/*
 * Stand-in for the GM-TLS library's crypto provider, which cannot be had here: BouncyCastle's
 * JCA TLS crypto does the work. Compiled for the build, left out of the jar.
 */
package kl.ssl.gmvpn.crypto.impl.jcajce;

public class JcaTlsCryptoProvider extends org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider {
}
