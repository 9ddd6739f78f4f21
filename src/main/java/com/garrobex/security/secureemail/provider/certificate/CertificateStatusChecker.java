/*
 * Base for certificate checks that produce a CertificateStatusResult for one certificate and one
 * email address. Callers go through create, which builds the concrete checker and runs its
 * evaluate at once. Subclasses read the stored fields and can parse the raw bytes with
 * parseCertificate.
 */
package com.garrobex.security.secureemail.provider.certificate;

import android.content.Context;

import app.renlefen.SecureEmailHelper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

public abstract class CertificateStatusChecker {

    protected final byte[]  certificateData;
    protected final String  email;
    protected final Context context;

    /**
     * Package-private, so only checkers in this package can extend this class.
     */
    CertificateStatusChecker(Context context, byte[] certificateData, String email) {
        this.context = context;
        this.certificateData = certificateData;
        this.email = email;
    }

    /**
     * Picks AndroidCaValidator when NIAP mode is enabled, otherwise PKIX checking.
     */
    public static CertificateStatusResult create(Context context, byte[] certificateData, String email) {
        CertificateStatusChecker checker;
        if (SecureEmailHelper.isNiapEnabled()) {
            checker = new AndroidCaValidator(context, certificateData, email);
        } else {
            checker = new PkixCertificateChecker(context, certificateData, email);
        }
        return checker.evaluate();
    }


    /**
     * SneakyThrows lets a checked CertificateException escape without a throws clause. The bytes
     * are read as a single X.509 certificate.
     */
    @SneakyThrows
    protected static X509Certificate parseCertificate(byte[] data) {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
    }

    protected abstract CertificateStatusResult evaluate();
}
