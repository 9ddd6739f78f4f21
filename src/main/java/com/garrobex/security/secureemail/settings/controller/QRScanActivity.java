/*
 * Reads QR codes from the camera and rebuilds a PKCS12 keystore that may be split over several
 * codes, then returns it to the caller as an activity result. Each frame goes from processImage to
 * the QR detector. Each detected code's text is parsed as JSON, and a code of kind Keystore/PKCS12
 * adds a segment to the single KeystoreSegments assembler. Once the assembler holds as many
 * distinct segments as announced, the base64 parts are joined in order and decoded. The bytes go
 * back to the caller with the certificate and CA names, and the activity finishes.
 */
package com.garrobex.security.secureemail.settings.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.AppLogger;
import app.limits.AppLimits;
import app.resources.DrawableIds;
import app.resources.StringIds;
import resources.StringResIds;
import app.resources.ViewIds;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.android.camera2.VisualizeCamera2Activity;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.ImageBase;
import boofcv.struct.image.ImageType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScanActivity extends VisualizeCamera2Activity {
    /**
     * Grayscale detector shared by every frame; processImage locks on it while it reads the
     * detections of the frame it just processed.
     */
    private final QrCodeDetector<GrayU8> resultHolder = FactoryFiducial.qrcode(null, GrayU8.class);
    /**
     * Created from the first accepted code and kept for the rest of the activity, so that code
     * fixes the certificate name, CA name and segment count.
     */
    private KeystoreSegments certificateAssembler = null;
    private TextView statusText;

    public QRScanActivity() {
        // Set in the constructor so the base class has the target before the camera is started in
        // onCreate.
        targetResolution = 0x300000;
    }

    /**
     * Holds base64 segments of one certificate keyed by segment id, and is complete when the
     * number of distinct ids equals numSegments.
     */
    private static class KeystoreSegments {
        private final int numSegments;
        private final String certificateName;
        private final String caCertName;
        private final Map<Integer, String> segments = new HashMap<>();

        KeystoreSegments(String certName, String caCertName,
                         int numSegments) {
            this.certificateName = certName;
            this.caCertName = caCertName;
            this.numSegments = numSegments;
        }

        void addSegment(String certName, int segmentId,
                        String segmentData) {
            // A code for another certificate throws; processScanResult catches this and drops only
            // that code.
            if (!certName.equals(certificateName)) {
                throw new IllegalArgumentException("Segment does not belong to this certificate");
            }
            // The first copy of each segment id is kept, so scanning the same code again does not
            // change the data or the count.
            if (!segments.containsKey(segmentId)) {
                segments.put(segmentId, segmentData);
            }
        }

        String getCaCertName() {
            return caCertName;
        }

        String getCertName() {
            return certificateName;
        }

        int getSegmentCount() {
            return segments.size();
        }

        byte[] getDecodedBytes() {
            if (isComplete()) {
                // Segment list is 1 based.
                StringBuilder rawData = new StringBuilder();
                // Ids are read as 1..numSegments in order, whatever order they were scanned in;
                // for a three-part keystore this appends segments 1, 2, 3 and decodes the joined
                // text.
                for (int i = 1; i <= segments.size(); i++) {
                    rawData.append(segments.get(i));
                }
                return Base64.decode(rawData.toString(), Base64.DEFAULT);
            }
            // Still missing segments: no bytes yet.
            return null;
        }

        int getNumSegments() {
            return numSegments;
        }

        boolean isComplete() {
            return segments.size() == numSegments;
        }
    }

    @Override
    protected void processImage(ImageBase detector) {
        // Detection runs on the whole frame first; the found codes are then handled one after
        // another under the detector lock.
        resultHolder.process((GrayU8) detector);
        List<QrCode> results;
        synchronized (resultHolder) {
            results = resultHolder.getDetections();
            for (int i = 0; i < results.size(); i++) {
                processScanResult(results.get(i));
            }
        }
    }

    private void processScanResult(QrCode scanResult) {
        try {
            JSONObject result = parseKeystoreJson(scanResult.message);
            // parseKeystoreJson gives null for other kinds or a missing data object, and those
            // codes, like ones without name or raw, are only logged.
            if (result != null && result.has("name") && result.has("raw")) {
                String certName = result.getString("name");
                // A missing ca_certificate_name throws JSONException, which the outer catch logs,
                // and the code is skipped.
                String caCertName = result.getString("ca_certificate_name");
                // A code without multipart is treated as a whole keystore: segment 1 of 1, so it
                // completes at once.
                int segmentId = 1;
                int segmentCount = 1;
                if (result.has("multipart")) {
                    JSONObject multipart = result.getJSONObject("multipart");
                    segmentId = multipart.getInt("segment");
                    segmentCount = multipart.getInt("num_segments");
                }
                // Only the first accepted code builds the assembler; later codes with a different
                // name are refused by addSegment.
                if (certificateAssembler == null){
                    certificateAssembler = new KeystoreSegments(certName, caCertName, segmentCount);
                }
                try {
                    certificateAssembler.addSegment(certName, segmentId,
                            result.getString("raw"));
                    // The progress text shows distinct segments collected against the total, for
                    // example 2 of 5, with the certificate name.
                    final String progress = String.format(getResources().getString(StringResIds.scanProgress),
                            certificateAssembler.getSegmentCount(),
                            certificateAssembler.getNumSegments(),
                            certificateAssembler.getCertName());
                    // processImage runs on the camera's background thread, and views are changed on
                    // the UI thread only.
                    runOnUiThread(() -> statusText.setText(progress));
                } catch(IllegalArgumentException e) {
                    AppLogger.warn(AppLogger.TAG, "Found data that is not part of current certificate");
                    // Returning here skips the completion check for a code that was refused.
                    return;
                }

                // Check if we found all the segments
                if (certificateAssembler.isComplete()) {
                    // Checked after every accepted code, so the result is sent as soon as the last
                    // missing segment arrives.
                    returnCertificateResult();
                }
            } else {
                AppLogger.warn(AppLogger.TAG, "Failed to find expected scan result: Keystore/PKCS12");
            }
        } catch (Exception e) {
            AppLogger.log(AppLogger.TAG, "Failed to process keystore from scan result", e);
        }
    }

    /**
     * Returns the data object only for kind Keystore/PKCS12. Text that is not JSON, or has no
     * kind, throws JSONException, which processScanResult logs.
     */
    private JSONObject parseKeystoreJson(String jsonString) throws JSONException {
        JSONObject result = new JSONObject(jsonString);
        String kind = result.getString("kind");
        if (kind.equals("Keystore/PKCS12")) {
            if (result.has("data")) {
                return result.getJSONObject("data");
            }
        }
        return null;
    }

    // Return the certificate data to the caller
    private void returnCertificateResult() {
        // The keys SCAN_RESULT, CA_CERT_NAME and CERT_NAME are the ones
        // SecureEmailSettingsActivity reads in onActivityResult.
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", certificateAssembler.getDecodedBytes());
        intent.putExtra("CA_CERT_NAME", certificateAssembler.getCaCertName());
        intent.putExtra("CERT_NAME", certificateAssembler.getCertName());
        setResult(RESULT_OK, intent);
        // Closes the current activity and returns the intent to the caller
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always reports a cancel with an empty intent, so the caller installs nothing.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLimits.enabled = true;

        setContentView(StringIds.stringTitle);

        ViewGroup container = findViewById(ViewIds.viewTitle);
        ImageType<GrayU8> imageKind = ImageType.single(GrayU8.class);
        setImageType(imageKind);
        // The camera preview is drawn into this container; the logo added below sits on top of it
        // in the same container.
        startCamera(container, null);

        // Draw an image in the middle of the camera view
        WindowManager wm = getWindowManager();
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        // The display size in pixels sizes both the logo and the status text margin.
        int width = display.getWidth();
        int height = display.getHeight();
        int smallestDimension = Math.min(width, height);
        // The logo is 90% of the shorter side, centred; on a 1080 by 1920 display, 1080 * 9 / 10 =
        // 972 pixels square.
        int logoSize = smallestDimension * 9 / 10;
        ImageView logo = new ImageView(this);
        logo.setImageResource(DrawableIds.drawableLogo);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER);
        logo.setLayoutParams(lp);
        container.addView(logo);
        // statusText must be found here, before any frame is processed, because processScanResult
        // posts progress text to it.
        statusText = findViewById(ViewIds.viewIcon);
        // Set the start margin of the status text in its layout params
        LinearLayout.LayoutParams textViewLp = (LinearLayout.LayoutParams) statusText.getLayoutParams();
        // One twentieth of the shorter side plus 8 pixels; for a 1080 pixel wide display, 1080 /
        // 20 = 54, so the start margin is 62.
        final int sideMargin = smallestDimension / 20;
        textViewLp.setMarginStart(8 + sideMargin);
        statusText.setLayoutParams(textViewLp);
    }

}
