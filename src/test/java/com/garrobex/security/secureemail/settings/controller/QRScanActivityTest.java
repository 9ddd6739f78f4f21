package com.garrobex.security.secureemail.settings.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.alg.fiducial.qrcode.QrCodeEncoder;
import boofcv.alg.fiducial.qrcode.QrCodeGeneratorImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics measure text as a device does, so a long progress line wraps.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRScanActivityTest {
    @Test
    public void aScannedOneCodeKeystoreIsReturnedToTheCaller() throws Exception {
        QRScanActivity activity = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        QrCode code = new QrCodeEncoder().addAutomatic("{\"kind\":\"Keystore/PKCS12\",\"data\":{\"name\":"
                + "\"Bea Example S/MIME certificate\",\"raw\":\"AQID\",\"ca_certificate_name\":\"Example CA\"}}").fixate();
        QrCodeGeneratorImage image = new QrCodeGeneratorImage(8);
        image.setBorderModule(4);
        image.render(code);
        // No camera is here: the frame goes to processImage on a background thread, as the camera's would.
        Thread camera = new Thread(() -> activity.processImage(image.getGray()));
        camera.start();
        camera.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(activity).getResultIntent().getByteArrayExtra("SCAN_RESULT"));
    }
}
