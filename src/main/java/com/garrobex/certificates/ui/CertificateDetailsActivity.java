/*
 * Shows an X.509 certificate that is either looked up by row id through a content provider or
 * parsed straight from a content or file URI. onCreate picks one of two AsyncTasks from the
 * launching intent's URI. Each task loads in the background, then calls showCertificate on the UI
 * thread, which hides the progress bar and puts a CertificateFragment in the container. When a
 * fragment with FRAGMENT_TAG already exists after recreation, no load starts. The title and certId
 * are kept in the saved instance state, and certId is passed on to the fragment.
 */
package com.garrobex.certificates.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.garrobex.certificates.R;
import com.garrobex.common.utils.LogSanitizer;
import app.certs.CertificateUtils;
import app.galsarel.provider.CertificateContract;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateDetailsActivity extends Activity {
    /**
     * Parses the certificate bytes behind a URI. A null result leaves the progress bar showing,
     * because showCertificate ignores null.
     */
    private class FileCertificateLoader extends AsyncTask<Uri, Void, X509Certificate> {
        @Override
        protected X509Certificate doInBackground(Uri... uris) {
            return loadCertificate(uris);
        }

        @Override
        protected void onPostExecute(X509Certificate aCertificate) {
            //Removed progress bar on the end of asynchronous task.
            deliverCertificate(aCertificate);
        }

        /**
         * Only uris[0] is read, and an empty array gives null. Any IOException or
         * CertificateException is logged and also gives null. Try-with-resources closes the stream
         * first and then the asset descriptor.
         */
        protected X509Certificate loadCertificate(Uri... uris) {

            if(uris.length == 0) {
                return null;
            } else {

                X509Certificate x509Cert = null;
                ContentResolver cr = CertificateDetailsActivity.this.getContentResolver();
                try (AssetFileDescriptor cert = cr.openAssetFileDescriptor(uris[0], "r")) {
                    try (BufferedInputStream inputStream = new BufferedInputStream(cert.createInputStream())){
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // The cast holds because the factory was requested for the "X.509" type.
                        x509Cert = (X509Certificate)cf.generateCertificate(inputStream);
                    }
                } catch (IOException | CertificateException ce) {
                    LogSanitizer.e(LogSanitizer.TAG, "Error generating cert", ce);
                }
                return x509Cert;
            }
        }

        protected void deliverCertificate(X509Certificate aCertificate) {
            showCertificate(aCertificate);
        }
    }

    /**
     * Loads a certificate specified by id, pushing the data to a fragment.
     */
    private class CertificateByIdLoader  extends AsyncTask<String, Void, CertificateInfo> {
        @Override
        protected CertificateInfo doInBackground(String... ids) {
            return findCertificate(ids);
        }

        @Override
        protected void onPostExecute(CertificateInfo certificate) {
            showResult(certificate);
        }

        /**
         * Further ids are ignored, so execute("7", "9") queries only row 7.
         */
        protected CertificateInfo findCertificate(String... ids) {
            return ids.length == 0 ? null : queryCertificate(ids[0]);
        }

        /**
         * A null result changes nothing on screen. The title is set only when a description
         * exists, and showCertificate still skips a row whose certificate column was null.
         */
        protected void showResult(CertificateInfo certificate) {
            if (certificate != null) {
                if (certificate.description != null) {
                    setTitle(certificate.description);
                }
                showCertificate(certificate.certificate);
            }
        }

        /**
         * Binds id through "_id=?" rather than pasting it into the selection. Returns null when
         * the resolver gives no cursor or no row matches. It can also return a CertificateInfo
         * whose fields stay null when those columns are null.
         */
        private CertificateInfo queryCertificate(String id) {
            CertificateInfo result = null;
            // Query the lonely certificate in the table where the id
            // is the given certId
            Uri uri = CertificateContract.CertificatesContract.certificatesUri;
            String[] projection = new String[] {
                    "certificate",
                    "description"};
            String[] selectionArgs = new String[] { id };

            try (Cursor cursor = getContentResolver().query(
                    uri,
                    projection,
                    "_id=?",
                    selectionArgs,
                    null)) {

                // moveToFirst is false for an empty result, so result stays null. Only the first
                // matching row is read.
                if (cursor != null && cursor.moveToFirst()) {
                    int certificateIer = cursor.getColumnIndex("certificate");
                    int descriptionIer = cursor.getColumnIndex("description");
                    result = new CertificateInfo();
                    if (!cursor.isNull(certificateIer)) {
                        result.certificate = CertificateUtils.decodeCertificate(cursor.getBlob(certificateIer));
                    }
                    if (!cursor.isNull(descriptionIer)) {
                        result.description = cursor.getString(descriptionIer);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Wrapper class to store the information associated with a certificate.
     */
    static class CertificateInfo {
        X509Certificate certificate;
        String description;
    }

    /**
     * Serves as the lookup key in onCreate and the tag given in showCertificate, so both uses must
     * share this value.
     */
    private static final String FRAGMENT_TAG = "CertFragment";
    private static final String TITLE = "Title";
    private static final String CERT_ID_KEY = "CertId";

    private CertificateByIdLoader certLoadTask;
    private FileCertificateLoader fileLoadTask;
    /**
     * The last path segment of a provider URI. It stays null for file loads unless restored from
     * saved state, and it is passed to the fragment as is.
     */
    private String certId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certificates_details_activity);

        if (savedInstanceState != null) {
            String title = savedInstanceState.getString(TITLE);
            if (title != null) {
                setTitle(title);
            }
            certId = savedInstanceState.getString(CERT_ID_KEY);
        }
        // After recreation the fragment manager has already restored the fragment, so reloading is
        // skipped and only the progress bar is hidden.
        if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            if (uri != null) {
                // A matching provider URI ending in "42" queries _id=42. Other content or file
                // URIs are parsed directly. Any other scheme starts nothing, and the progress bar
                // stays visible.
                if (isCertificateIntent(intent, uri)) {
                    certLoadTask = new CertificateByIdLoader();
                    certId = uri.getLastPathSegment();
                    certLoadTask.execute(certId);
                } else if (isContentOrFileUri(uri)) {
                    fileLoadTask = new FileCertificateLoader();
                    fileLoadTask.execute(uri);
                }
            }
        } else {
            hideProgressBar();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(TITLE, getTitle().toString());
        if (certId != null) {
            outState.putString(CERT_ID_KEY, certId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onPostExecute from running against this destroyed activity. Passing
        // true also interrupts a running background thread.
        if (certLoadTask != null) {
            certLoadTask.cancel(true);
        }
        if (fileLoadTask != null) {
            fileLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * All three must hold: the content scheme, the details category on the intent, and the
     * provider authority. A content URI that fails any of them falls through to file-style
     * parsing.
     */
    private static boolean isCertificateIntent(@NonNull Intent intent, @NonNull Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && intent.hasCategory("com.garrobex.intent.category.CERTIFICATE_DETAILS")
                && "com.garrobex.cert.provider".equals(uri.getAuthority());
    }

    private static boolean isContentOrFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_FILE.equals(scheme);
    }

    private void hideProgressBar() {
        final View progressBar = findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Results can arrive after onSaveInstanceState. commitAllowingStateLoss commits anyway instead
     * of throwing, at the cost that this fragment may be missing from the saved state.
     */
    void showCertificate(X509Certificate certificate) {
        if (certificate != null) {
            hideProgressBar();
            CertificateFragment fragment = CertificateFragment.newInstance(certificate, certId);
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }
}
