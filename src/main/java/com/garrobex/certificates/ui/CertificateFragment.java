package com.garrobex.certificates.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.certificates.R;

import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * Shows the subject, issuer, serial number and validity of one X.509 certificate.
 */
public class CertificateFragment extends Fragment {
    private static final String CERTIFICATE_KEY = "Certificate";
    private static final String CERT_ID_KEY = "CertId";

    public static CertificateFragment newInstance(X509Certificate certificate, String certId) {
        CertificateFragment fragment = new CertificateFragment();
        Bundle args = new Bundle();
        args.putSerializable(CERTIFICATE_KEY, certificate);
        args.putString(CERT_ID_KEY, certId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certificates_fragment, container, false);
        X509Certificate certificate = (X509Certificate) getArguments().getSerializable(CERTIFICATE_KEY);
        DateFormat format = DateFormat.getDateTimeInstance();
        ((TextView) view.findViewById(R.id.cert_subject)).setText(certificate.getSubjectX500Principal().getName());
        ((TextView) view.findViewById(R.id.cert_issuer)).setText(certificate.getIssuerX500Principal().getName());
        ((TextView) view.findViewById(R.id.cert_serial)).setText(certificate.getSerialNumber().toString(16));
        ((TextView) view.findViewById(R.id.cert_valid_from)).setText(format.format(certificate.getNotBefore()));
        ((TextView) view.findViewById(R.id.cert_valid_to)).setText(format.format(certificate.getNotAfter()));
        return view;
    }
}
