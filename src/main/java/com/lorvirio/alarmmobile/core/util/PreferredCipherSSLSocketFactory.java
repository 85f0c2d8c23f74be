/*
 * An SSLSocketFactory wrapper that hands every socket creation to a delegate factory, then
 * reorders the socket's enabled cipher suites so the listed preferred suites come first, in list
 * order. Only suites the delegate already offers are moved. Suites are never added or removed, and
 * the ones that are not preferred keep their relative order. getDefaultCipherSuites and
 * getSupportedCipherSuites report the delegate's lists reordered the same way. Each createSocket
 * overload casts the delegate's socket to SSLSocket, so the delegate must produce SSL sockets.
 */
package com.lorvirio.alarmmobile.core.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("WeakerAccess")
public class PreferredCipherSSLSocketFactory extends SSLSocketFactory {
    /**
     * The order here is the priority: entry 0 ends up first in the result.
     */
    private static final String[] PREFERRED_CIPHER_SUITE = {
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_RC4_128_MD5"
    };
    private final SSLSocketFactory delegate;

    public PreferredCipherSSLSocketFactory(SSLSocketFactory base) {
        delegate = base;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return setupPreferredDefaultCipherSuites(delegate);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return setupPreferredSupportedCipherSuites(delegate);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // The enabled suites come from the delegate's default list, not its supported list, so
        // suites the delegate disables by default stay disabled.
        Socket baseSocket = delegate.createSocket(host, port);
        String[] preferredCipherSuites = setupPreferredDefaultCipherSuites(delegate);
        SSLSocket sslSocket = (SSLSocket) baseSocket;
        sslSocket.setEnabledCipherSuites(preferredCipherSuites);
        return baseSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket baseSocket = delegate.createSocket(host, port);
        String[] preferredCipherSuites = setupPreferredDefaultCipherSuites(delegate);
        SSLSocket sslSocket = (SSLSocket) baseSocket;
        sslSocket.setEnabledCipherSuites(preferredCipherSuites);
        return baseSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket baseSocket = delegate.createSocket(socket, host, port, autoClose);
        String[] preferredCipherSuites = setupPreferredDefaultCipherSuites(delegate);
        SSLSocket sslSocket = (SSLSocket) baseSocket;
        sslSocket.setEnabledCipherSuites(preferredCipherSuites);
        return baseSocket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Socket baseSocket = delegate.createSocket(host, port, localHost, localPort);
        String[] preferredCipherSuites = setupPreferredDefaultCipherSuites(delegate);
        SSLSocket sslSocket = (SSLSocket) baseSocket;
        sslSocket.setEnabledCipherSuites(preferredCipherSuites);
        return baseSocket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket baseSocket = delegate.createSocket(address, port, localAddress, localPort);
        String[] preferredCipherSuites = setupPreferredDefaultCipherSuites(delegate);
        SSLSocket sslSocket = (SSLSocket) baseSocket;
        sslSocket.setEnabledCipherSuites(preferredCipherSuites);
        return baseSocket;
    }

    private static String[] setupPreferredDefaultCipherSuites(SSLSocketFactory delegate){
        String[] allowedCipherSuites = delegate.getDefaultCipherSuites();
        ArrayList<String> ciphers = new ArrayList<>(Arrays.asList(allowedCipherSuites));

        // Walking backwards and inserting each match at index 0 leaves the matches in
        // PREFERRED_CIPHER_SUITE order. Example: [X, TLS_RSA_WITH_AES_128_CBC_SHA,
        // TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384] becomes
        // [TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, TLS_RSA_WITH_AES_128_CBC_SHA, X].
        for(int i = PREFERRED_CIPHER_SUITE.length - 1; i >= 0 ; i--) {
            // Only a suite that the list already holds is moved to the front.
            if (ciphers.remove(PREFERRED_CIPHER_SUITE[i])) {
                ciphers.add(0, PREFERRED_CIPHER_SUITE[i]);
            }
        }

        return ciphers.toArray(new String[ciphers.size()]);
    }

    private static String[] setupPreferredSupportedCipherSuites(SSLSocketFactory delegate){
        // Applies the same reordering to the delegate's supported list. Only
        // getSupportedCipherSuites uses it; the sockets never do.
        String[] allowedCipherSuites = delegate.getSupportedCipherSuites();
        ArrayList<String> ciphers = new ArrayList<>(Arrays.asList(allowedCipherSuites));

        for(int i = PREFERRED_CIPHER_SUITE.length - 1; i >= 0 ; i--) {
            // Only a suite that the list already holds is moved to the front.
            if (ciphers.remove(PREFERRED_CIPHER_SUITE[i])) {
                ciphers.add(0, PREFERRED_CIPHER_SUITE[i]);
            }
        }

        return ciphers.toArray(new String[ciphers.size()]);
    }
}
