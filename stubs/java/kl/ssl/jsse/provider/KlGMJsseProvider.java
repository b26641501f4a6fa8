/*
 * Stand-in for the GM-TLS library's JSSE provider, which cannot be had here: a provider named
 * KLGMJSSE whose TLS work is done by BouncyCastle's JSSE (bctls). Compiled for the build, left
 * out of the jar.
 */
package kl.ssl.jsse.provider;

import java.security.Provider;

import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCryptoProvider;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

public class KlGMJsseProvider extends Provider {

    private final Provider jsse;

    public KlGMJsseProvider(JcaTlsCryptoProvider cryptoProvider) {
        super("KLGMJSSE", 1.0, "GM JSSE stand-in over BouncyCastle JSSE");
        jsse = new BouncyCastleJsseProvider(false, cryptoProvider);
    }

    @Override
    public Service getService(String type, String algorithm) {
        return jsse.getService(type, algorithm);
    }
}
