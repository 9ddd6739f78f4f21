package com.garrobex.certificates;

import android.util.Base64;

/**
 * A self-signed EC certificate (CN=Test Signer, signer@example.com) the security tests store and
 * show.
 */
public final class TestCertificates {
    public static final byte[] SIGNER = Base64.decode(
            "MIIByDCCAW+gAwIBAgIUAcfKLicaO1TDT/crT2MjfaRjY8gwCgYIKoZIzj0EAwIwOTEUMBIGA1UEAwwLVGVzdCBTaWduZXIxITAfBgkqhkiG9w0BCQEWEnNpZ25lckBleGFtcGxlLmNvbTAgFw0yNjEyMTcwMTE1NDZaGA8yMTI2MTEyMzAxMTU0NlowOTEUMBIGA1UEAwwLVGVzdCBTaWduZXIxITAfBgkqhkiG9w0BCQEWEnNpZ25lckBleGFtcGxlLmNvbTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IA"
            + "BGLEKnMtPIOMJAaSIUhkaRLyk2u3uFxDLiP4M5OgCMwNtSPXi/s8yJDg8Va8QP+KEY/lZt5jyH48qcVGWYeB4oCjUzBRMB0GA1UdDgQWBBR4EAAGtqB+7tIqQvanA1kFkYmVmTAfBgNVHSMEGDAWgBR4EAAGtqB+7tIqQvanA1kFkYmVmTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCIFXjRb22nF3pL27ek+f91A+1kcBAs89oQ/u3QrVFE0cHAiADvIswLHjCGnelTkS7o2fr08Pjw8bnmgqkZoo01AusdQ==", Base64.DEFAULT);

    private TestCertificates() {
    }
}
