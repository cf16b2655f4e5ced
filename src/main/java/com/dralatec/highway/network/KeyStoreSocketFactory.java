/*
 * Supplies TLS sockets to the Apache HTTP client and checks server certificates against both the
 * platform's default trust store and a caller-supplied key store. The constructor builds one
 * SSLContext around a CompositeTrustManager. Both createSocket overrides take their sockets from
 * that context, so the parent's own SSL setup is bypassed for socket creation. A server chain is
 * accepted if any of the composite's managers accepts it.
 */
package com.dralatec.highway.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class KeyStoreSocketFactory extends SSLSocketFactory {
    /**
     * This field is initialized before the constructor body runs, so it is ready when init is
     * called below.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");

    public KeyStoreSocketFactory(KeyStore trustKeyStore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(null, null, null, null, null, null);
        // Null key managers mean no client certificate is offered, and null randomness lets the
        // provider choose its default source.
        sslContext.init(null, new TrustManager[]{new CompositeTrustManager(trustKeyStore)}, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public static class CompositeTrustManager implements X509TrustManager {
        protected ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        /**
         * Order matters here: the platform defaults come first (a factory initialized with a null
         * KeyStore), then each given store. The first entry therefore comes from the platform
         * defaults when they yield an X509 manager. Any setup failure is rethrown unchecked.
         */
        protected CompositeTrustManager(KeyStore... trustKeyStores) {
            ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore)null);
                factories.add(factory);

                for (KeyStore trustKeyStore: trustKeyStores) {
                    factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(trustKeyStore);
                    factories.add(factory);
                }
            }
            catch (Exception exception) {
                throw new RuntimeException(exception);
            }

            for (TrustManagerFactory factory: factories)
                for (TrustManager tm: factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager)
                        trustManagers.add((X509TrustManager)tm);
                }

            if (this.trustManagers.size() == 0)
                throw new RuntimeException("Couldn't find any X509TrustManagers");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trustManagers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Tries each manager in order and returns on the first acceptance. Each rejection is
            // swallowed, and a CertificateException with no message is thrown only when all of
            // them reject.
            for (X509TrustManager tm: this.trustManagers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {}
            }
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Concatenates every manager's issuers, so a CA present in several stores appears more
            // than once.
            ArrayList<X509Certificate> ret = new ArrayList<X509Certificate>();
            for (X509TrustManager tm: this.trustManagers)
                ret.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            return ret.toArray(new X509Certificate[ret.size()]);
        }
    }
}
