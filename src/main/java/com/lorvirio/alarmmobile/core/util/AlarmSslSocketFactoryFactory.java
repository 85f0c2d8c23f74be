package com.lorvirio.alarmmobile.core.util;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Provider;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.conscrypt.Conscrypt;

/** Creates SslSocketFactories. */
public class AlarmSslSocketFactoryFactory {

    /** Create an {@link SSLSocketFactory} that uses TLS 1.2. */
    public static SSLSocketFactory createTls12SocketFactory(TrustManager trustManager) throws GeneralSecurityException {
        // The context is fixed to TLS 1.2; the returned wrapper receives the factory of this
        // context.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        initSslContext(sslContext, trustManager);
        return new Tls12SocketFactory(sslContext.getSocketFactory());
    }

    /** Create an {@link SSLSocketFactory} that uses the strongest cipher suite available. */
    public static SSLSocketFactory createPreferredCipherSocketFactory(TrustManager trustManager)
        throws GeneralSecurityException {
        // Same as the two-argument form with Conscrypt off, so the platform's default TLS provider
        // is used.
        return createPreferredCipherSocketFactory(trustManager, false);
    }

    /** Create an {@link SSLSocketFactory} that uses the strongest cipher suite available,
     * optionally using the Conscrypt security provider. */
    public static SSLSocketFactory createPreferredCipherSocketFactory(TrustManager trustManager,
                                                                      boolean useConscrypt)
        throws GeneralSecurityException {
        Provider provider = Conscrypt.newProvider();
        SSLContext sslContext;

        // The Conscrypt provider is handed to the context only when asked for; otherwise the
        // default provider for "TLS" is looked up.
        if(useConscrypt)
            sslContext = SSLContext.getInstance("TLS", provider);
        else
            sslContext = SSLContext.getInstance("TLS");

        initSslContext(sslContext, trustManager);

        return new PreferredCipherSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * The given trust manager alone decides which server certificates are accepted. The null
     * random source makes the context use its default SecureRandom.
     */
    private static void initSslContext(SSLContext sslContext, TrustManager trustManager) throws KeyManagementException {
        TrustManager[] trustManagers = { trustManager };

        // Null key manager is OK. It will result in using the default key manager.
        sslContext.init(null, trustManagers, null);
    }


}
