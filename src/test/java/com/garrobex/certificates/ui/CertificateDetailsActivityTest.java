package com.garrobex.certificates.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrobex.certificates.R;
import com.garrobex.certificates.TestCertificates;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CertificateDetailsActivityTest {

    @Test
    public void showsTheCertificateOfAFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "signer.cer");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(TestCertificates.SIGNER);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<CertificateDetailsActivity> controller =
                Robolectric.buildActivity(CertificateDetailsActivity.class, intent).setup();
        CertificateDetailsActivity activity = controller.get();

        shadowOf(Looper.getMainLooper()).idle();
        TextView subject = activity.findViewById(R.id.cert_subject);
        assertNotNull(subject);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(subject.getText().toString().contains("CN=Test Signer"));
    }
}
