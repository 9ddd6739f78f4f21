package app.ssl;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.garrobex.email.provider.contract.HostAuth;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * The connection manager of one host's HTTP clients. It knows the URL schemes of the server
 * settings: "http", "https" and "httpts" (TLS that trusts every certificate).
 */
public class ProtocolUrls extends ThreadSafeClientConnManager {

    public ProtocolUrls() {
        super(new BasicHttpParams(), createRegistry());
    }

    private static SchemeRegistry createRegistry() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        try {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[] {new X509TrustManager() {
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
            }}, new SecureRandom());
            SSLSocketFactory trustAllFactory = new SSLSocketFactory(trustAll.getSocketFactory());
            trustAllFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            registry.register(new Scheme("httpts", trustAllFactory, 443));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IllegalStateException(e);
        }
        return registry;
    }

    public static String getScheme(boolean useSsl, boolean trustAllCerts, String clientCertAlias) {
        if (!useSsl) {
            return "http";
        }
        return trustAllCerts ? "httpts" : "https";
    }

    /** Fails when the host's client certificate can no longer be read from the key chain. */
    public void checkCertificate(Context context, HostAuth hostAuth) throws CertificateException {
        try {
            X509Certificate[] chain = KeyChain.getCertificateChain(context, hostAuth.clientCertAlias);
            if (chain == null || chain.length == 0) {
                throw new CertificateException("No certificate for alias " + hostAuth.clientCertAlias);
            }
        } catch (KeyChainException | InterruptedException e) {
            throw new CertificateException(e);
        }
    }
}
