/*
 * Picks the trust manager that the HTTP clients check server certificates with, choosing between a
 * no-check manager and the platform's X509 manager.
 */
package com.lorvirio.alarmmobile.core.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Creates the trust managers of the HTTP clients. */
public class AlarmTrustManagerFactory {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private AlarmTrustManagerFactory() {
    }

    /**
     * The platform's default trust, its trusted certificate authorities; debug builds on the servers that
     * BaseVersionUtils.deviceUsesNoCertTrustManager names accept every certificate.
     */
    public static TrustManager createTrustManager(BuildConfigHelper buildConfigHelper) throws GeneralSecurityException {
        if (BaseVersionUtils.deviceUsesNoCertTrustManager(buildConfigHelper)) {
            return getNoCertTrustManager();
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default store of trusted
        // authorities.
        factory.init((KeyStore) null);
        // The factory may return several managers; the first X509TrustManager is used, as that is
        // the type TLS checks certificates with.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return trustManager;
            }
        }
        // Reached only when the default algorithm gives no X509 manager; the caller then cannot
        // build a client from this.
        throw new GeneralSecurityException("No X509TrustManager in " + factory.getAlgorithm());
    }

    /** Accepts every certificate. */
    public static TrustManager getNoCertTrustManager() {
        // All three methods do nothing or return an empty array, so no chain is ever rejected.
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }
}
