/*
 * A DefaultHttpClient whose connection manager serves plain HTTP on port 80 and HTTPS on port 443.
 * HTTPS goes through a KeyStoreSocketFactory that also trusts certificates from a BKS key store
 * bundled on the classpath.
 */
package com.dralatec.highway.network;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class SslHttpClient extends DefaultHttpClient {
    private static String LOG_TAG = "DRALATEC GrowHttpClient";

    /**
     * Any failure loading the store or building the factory becomes an AssertionError, an Error
     * that callers catching Exception will not intercept. If the resource is missing, load
     * receives null and the store is created empty, leaving only the platform trust.
     */
    private SSLSocketFactory createSslSocketFactory() {
        String BKS = "BKS";
        String password = "soo#la#cert";

        try {

            KeyStore trustedStore = KeyStore.getInstance(BKS);
            InputStream in = SslHttpClient.class.getClassLoader().getResourceAsStream("soomlastore.bks");

            try {
                trustedStore.load(in, password.toCharArray());
            }
            finally {
                if (in != null) in.close();
            }

            return new KeyStoreSocketFactory(trustedStore);

        } catch (Exception exp) {
            throw new AssertionError(exp);
        }
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", createSslSocketFactory(), 443));

        // SingleClientConnManager handles one connection at a time, so each client instance suits
        // sequential requests only.
        return new SingleClientConnManager(getParams(), schemeRegistry);
    }
}
