/*
 * Derives CRL lookup data from a target certificate and its issuer, all at construction. It
 * computes the target's serial in Base64 with leading zero bytes removed, the issuer DN with comma
 * spacing collapsed, and the issuer public key in Base64. From those three strings it builds a
 * SHA-1 identifier, and it also collects the URIs listed in the target's CRL distribution points
 * extension. The extension is walked with a small DER reader, decodeAsnObjectsLoop, which reads
 * tag-length-value objects from a stream and keeps the contents of those whose tag matches. The
 * constructor computes every value once, and the class exposes them only through getters.
 */
package com.garrobex.security.cr.svc;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

public class ProxyCRLCertPair {

    /**
     * Byte casts make the high-bit tags negative ints; decodeAsnObjectsLoop maps them back into 0
     * to 255 before comparing.
     */
    private final static int ASN_CONTEXT0_TAG = (byte) 0xA0;
    private final static int ASN_CONTEXT2_TAG = (byte) 0xA2;
    /**
     * 0x86 is the context-specific primitive tag with number 6, the form a URI entry takes inside
     * a list of general names.
     */
    private final static int ASN_CONTEXT6_TAG = (byte) 0x86;
    private final static int ASN_OCTET_STRING_TAG = 0x04;
    private final static int ASN_SEQUENCE_TAG = 0x30;

    private final static String CRL_DISTRIBUTION_POINT_OID = "2.5.29.31";

    private final static int MAX_BYTE_VALUE = 0x00FF + 1; // 0xFF + 1, Java means in two's complement in this regard...

    private String _certId = null;
    private ArrayList<String> _crlDistPoints = null;
    private X509Certificate _issuerCert = null;
    private String _issuerDN = null;
    private String _issuerPubKey = null;
    private String _serialNumber = null;
    private X509Certificate _targetCert = null;

    /**
     * Reads only the first object in the stream and returns its content if its tag matches. A
     * different first tag, or malformed data, yields null.
     */
    private static byte[] decodeAsnObject(int tag, ByteArrayInputStream inStream) {

        byte[] rv = null;
        ArrayList<byte[]> decodedObj = decodeAsnObjectsLoop(tag, inStream, true);
        if (decodedObj != null && decodedObj.size() >= 1) {
            rv = decodedObj.get(0);
        }
        return rv;
    }

    /**
     * Returns the contents of every top-level object with the given tag and skips the others, or
     * returns null if any object is malformed.
     */
    private static ArrayList<byte[]> decodeAsnObjects(int tag, ByteArrayInputStream inStream) {

        return decodeAsnObjectsLoop(tag, inStream, false);
    }

    /* Decodes each object at the top level of the provided byte array list and adds them to the object list.
     * This makes this function only suitable for objects such as Sequence that are a just a list of objects. */
    private static ArrayList<byte[]> decodeAsnObjectsLoop(int tag, ByteArrayInputStream inStream, boolean singleton) {

        ArrayList<byte[]> dataList = new ArrayList<byte[]>();

        // Example: (byte)0xA0 arrives as -96, and (-96 + 256) % 256 = 160 = 0xA0. Values already
        // in range are unchanged.
        tag = (tag + MAX_BYTE_VALUE) % MAX_BYTE_VALUE;

        do {
            if (inStream.available() < 2) {
                // need at least 2 bytes, one for the length and one for the tag...
                Log.w("certmgr:certRevSvc:proxyCRL", "available byte < 2, unable to continue");
                return null;
            }
            int currTag = inStream.read();
            currTag = (currTag + MAX_BYTE_VALUE) % MAX_BYTE_VALUE;
            int currLen = inStream.read();
            currLen = (currLen + MAX_BYTE_VALUE) % MAX_BYTE_VALUE;
            byte[] currObject = null;

            // Long-form length: the low 7 bits count the length bytes that follow, read
            // big-endian. For example, 0x82 0x01 0x2C gives 1, then (1 << 8) + 44 = 300; a leading
            // zero byte leaves currLen at 0, so skipping the shift there changes nothing.
            if ((currLen & 0x80) != 0) {

                int moreLen = currLen & 0x7F; // only care about lower 7 bits...
                currLen = 0;
                for (int i = 0; i < moreLen; i++) {
                    if (currLen > 0) {
                        currLen <<= 8;
                    }
                    int morePart = inStream.read();
                    morePart = (morePart + MAX_BYTE_VALUE) % MAX_BYTE_VALUE;
                    currLen += morePart;
                }
            }
            
            // A declared length beyond the remaining input aborts the whole decode and drops any
            // objects already collected.
            if (currLen > inStream.available()) {

                Log.w("certmgr:certRevSvc:proxyCRL", "available[" + inStream.available()
                        + "] < length[" + currLen + "], unable to continue");
                return null;
            }
            currObject = new byte[currLen];
            // Zero-length objects skip the read, because ByteArrayInputStream.read returns -1 at
            // the end of the stream even for length 0, which would fail the check below.
            int bytesRead = currLen == 0 ? 0 : inStream.read(currObject, 0, currLen);
            if (bytesRead != currLen) {
                Log.w("certmgr:certRevSvc:proxyCRL", "read[" + currLen + "], actual["
                        + bytesRead + "], unable to continue");
                return null;
            }

            // Objects with other tags are still consumed, so the stream advances to the next
            // sibling.
            if (tag == currTag) {
                dataList.add(currObject);
            }

        } while (inStream.available() > 0 && !singleton);

        return dataList;
    }

    private String formatSerialNumber(X509Certificate crt) {

        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set; for example,
        // serial 0x80 gives {0x00, 0x80}. That byte is removed here, and trim strips the line
        // break that Base64 flags 0 appends.
        String serialNumber = Base64.encodeToString(removeLeadingZeros(
                crt.getSerialNumber().toByteArray()), 0).trim();

        return serialNumber;
    }

    private String generateCertId(String serialNumber, String issuerDN,
                                  String issuerPubKey) {

        String certId = null;

        try {
            // Hashes the three strings back to back with no separator, each in the platform
            // default charset. The digest is encoded with flags 0 and not trimmed, unlike the
            // serial, so the id ends with a line break. If the algorithm is missing, the id stays
            // null.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            messageDigest.update(serialNumber.getBytes());
            messageDigest.update(issuerDN.getBytes());
            messageDigest.update(issuerPubKey.getBytes());
            certId = Base64.encodeToString(messageDigest.digest(), 0);
        } catch (NoSuchAlgorithmException ex) {
            Log.e("certmgr:certRevSvc:proxyCRL", "Failed to hash certId", ex);
        }

        return certId;
    }

    private ArrayList<String> getUriFromGeneralNames(byte[] generalNames) {

        ArrayList<String> uris = new ArrayList<String>();

        // Null input yields null, while input with no URI entries yields an empty list; the caller
        // checks only for null.
        if (generalNames == null) {
            return null;
        }

        ByteArrayInputStream inStream = new ByteArrayInputStream(generalNames);

        ArrayList<byte[]> currGeneralName = decodeAsnObjects(
                ASN_CONTEXT6_TAG,
                inStream);

        if (currGeneralName != null && !currGeneralName.isEmpty()) {

            for (int i = 0; i < currGeneralName.size(); i++) {
                // Each URI's bytes become a String in the platform default charset.
                uris.add(new String(currGeneralName.get(i)));
            }
        }

        return uris;
    }

    private byte[] removeLeadingZeros(byte[] rawBytes) {
        
        int firstNonZeroIndex = 0;
        // keep at least the last byte so that an all-zero value does not run past the end
        for (firstNonZeroIndex = 0; firstNonZeroIndex < rawBytes.length - 1
                && rawBytes[firstNonZeroIndex] == 0; firstNonZeroIndex++);
        // Example: {0x00, 0x00, 0x05} becomes {0x05}, and {0x00} stays {0x00}.
        return Arrays.copyOfRange(rawBytes, firstNonZeroIndex, rawBytes.length);
    }

    private void setCertId(String certId) {
        _certId = certId;
    }

    private void setCrlDistPoints(ArrayList<String> crlDistPts) {
        _crlDistPoints = crlDistPts;
    }

    private void setIssuerCert(X509Certificate issuerCert) {
        _issuerCert = issuerCert;
    }

    private void setIssuerDN(String issuerDN) {
        _issuerDN = issuerDN;
    }

    private void setIssuerPubKey(String issuerPubKey) {
        _issuerPubKey = issuerPubKey;
    }

    private void setSerialNumber(String serialNumber) {
        _serialNumber = serialNumber;
    }

    private void setTargetCert(X509Certificate targetCert) {
        _targetCert = targetCert;
    }

    public String getCertId() {
        return _certId;
    }

    public ArrayList<String> getCrlDistPoints() {
        return _crlDistPoints;
    }

    public X509Certificate getIssuerCert() {
        return _issuerCert;
    }

    public String getIssuerDN() {
        return _issuerDN;
    }

    public String getIssuerPubKey() {
        return _issuerPubKey;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    public X509Certificate getTargetCert() {
        return _targetCert;
    }
    
    public ProxyCRLCertPair(X509Certificate issuer, X509Certificate target) {

        setIssuerCert(issuer);
        setTargetCert(target);

        // The order here matters. The target and issuer must be stored first, and generateCertId
        // reads the serial, DN and key fields set just before it.
        String serialNumber = formatSerialNumber(_targetCert);
        setSerialNumber(serialNumber);

        // Example: "CN=A, O=B" becomes "CN=A,O=B".
        String issuerDN = _targetCert.getIssuerDN().toString().replaceAll(", ", ",");
        setIssuerDN(issuerDN);

        // NO_WRAP keeps the encoded key on one line with no trailing break, unlike the serial and
        // id encodings.
        String issuerPubKey = Base64.encodeToString(
                _issuerCert.getPublicKey().getEncoded(),
                Base64.NO_WRAP);
        setIssuerPubKey(issuerPubKey);

        String certId = generateCertId(_serialNumber, _issuerDN,
                _issuerPubKey);
        setCertId(certId);

        // This is null when the extension is absent, cannot be decoded, or lists no URIs.
        ArrayList<String> crlDistPoints = getCrlDistPoints(_targetCert);
        setCrlDistPoints(crlDistPoints);
    }

    private ArrayList<String> getCrlDistPoints(X509Certificate crt) {

        ArrayList<String> crlDistPoints = new ArrayList<String>();
        /* 1. Get the CRL_DISTRIBUTION_POINT (2.5.29.31) extension data. */
        byte[] crlDistPtsExtBytes = crt
                .getExtensionValue(CRL_DISTRIBUTION_POINT_OID);
        if (crlDistPtsExtBytes == null) {
            return null;
        }
        /*
         * 2. The extension data is encoded as OCTET STRING. Strip off the first
         * layer.
         */
        byte[] crlDistPointsInDer = decodeAsnObject(ASN_OCTET_STRING_TAG,
                new ByteArrayInputStream(crlDistPtsExtBytes));
        if (crlDistPointsInDer == null) {
            return null;
        }
        /* 3. One more layer to strip off. This one is a SEQUENCE. */
        ArrayList<byte[]> seqOfDistPts = decodeAsnObjects(ASN_SEQUENCE_TAG,
                new ByteArrayInputStream(crlDistPointsInDer));
        if (seqOfDistPts == null) {
            return null;
        }
        /* 4. Go through the list of distribution points in the SEQUENCE. */
        for (int i = 0; i < seqOfDistPts.size(); i++) {
            /* 4.a. First well structured layer is another SEQUENCE. */
            byte[] currDistPointSeq = seqOfDistPts.get(i);
            // Each item of the outer sequence is decoded again for nested SEQUENCE objects. An
            // item that fails to decode is skipped rather than ending the walk.
            ArrayList<byte[]> distPointSeqRaw = decodeAsnObjects(ASN_SEQUENCE_TAG,
                    new ByteArrayInputStream(currDistPointSeq));
            if (distPointSeqRaw == null) {
                continue;
            }
            /* 4.b. Walk each object in the SEQUENCE. */
            for (int j = 0; j < distPointSeqRaw.size(); j++) {
                /*
                 * 4.c. Collect the URIs found under tag CONTEXT[0] (nested twice)
                 * and under tag CONTEXT[2].
                 */
                byte[] allGenName = decodeAsnObject(ASN_CONTEXT0_TAG, new ByteArrayInputStream(
                        distPointSeqRaw.get(j)));
                if (allGenName != null) {
                    ArrayList<String> uris = getUriFromGeneralNames(decodeAsnObject(ASN_CONTEXT0_TAG,
                            new ByteArrayInputStream(allGenName)));
                    if (uris != null) {
                        crlDistPoints.addAll(uris);
                    }
                }
                ArrayList<String> uris = getUriFromGeneralNames(decodeAsnObject(ASN_CONTEXT2_TAG,
                        new ByteArrayInputStream(distPointSeqRaw.get(j))));
                if (uris != null) {
                    crlDistPoints.addAll(uris);
                }
            }
        }

        // An empty result is returned as null, so callers see a single value for "no distribution
        // points".
        if (crlDistPoints.size() > 0) {
            return crlDistPoints;
        } else {
            return null;
        }
    }
}
