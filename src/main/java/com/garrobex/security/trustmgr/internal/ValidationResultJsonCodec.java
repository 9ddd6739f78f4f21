/*
 * Converts a ValidationResult to a JSON string and back, using format version 1. serialize builds
 * the object through resultToJson, which hands warnings to warningsToJson and warningToJson, and
 * deserialize walks the mirror path parseResult, parseWarnings, parseWarning. The certificate path
 * is stored as a Base64 blob plus its CertPath type, and per-certificate warnings as an array in
 * path order, so decoding pairs entry i with certificate i of the rebuilt path. JSON failures,
 * unknown enum texts, an unsupported version and certificate decoding errors all end up as
 * CodecException.
 */
package com.garrobex.security.trustmgr.internal;

import android.util.Base64;

import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationSeverity;
import com.garrobex.security.trustmgr.ValidationWarning;
import com.garrobex.security.trustmgr.ValidationWarnings;

import java.io.ByteArrayInputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal encoder/decoder for serializing {@link com.garrobex.security.trustmgr.ValidationResult}
 * instances to JSON.
 */
public class ValidationResultJsonCodec implements ResultCodec {
    /**
     * Shared by every instance and returned by getEncoder; it accepts only keys that pass the
     * identifier check below.
     */
    public static final Encoder factory = new IdentifierFactory();

    private static final class IdentifierFactory extends EncodedValueStore {
        /**
         * Anchored at both ends, so find succeeds only when the whole key is one or more letters,
         * digits or underscores: "cert_1" passes while "cert-1" fails.
         */
        private static final Pattern identifierPattern = Pattern.compile("^[\\w\\d]+$", Pattern.CASE_INSENSITIVE);

        /**
         * Throws IllegalArgumentException for a null key or for any key that fails the pattern.
         */
        @Override
        protected void checkKey(String key) {
            if (key == null || !identifierPattern.matcher(key).find()) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Both "type" and "data" are required; an IllegalArgumentException or NoSuchElementException
     * from decoding the type or building the identity is rethrown as CodecException naming both
     * values.
     */
    private PeerIdentity parsePeerIdentity(JSONObject encoded) throws JSONException, CodecException {
        final String type = encoded.getString("type");
        final String data = encoded.getString("data");

        try {
            return new PeerIdentity(PeerIdentity.Type.decode(type), data);
        } catch (final IllegalArgumentException | NoSuchElementException x) {
            throw new CodecException("Unsupported peer identity: " + type + ":" + data, x);
        }
    }

    /**
     * Reads the optional fields first, then rebuilds the certificate path, and only then attaches
     * warnings, because per-certificate warnings need the path's certificates as keys.
     */
    private ValidationResult parseResult(JSONObject encoded) throws JSONException, CodecException {
        // Only format version 1 is accepted; a missing "ver" makes getInt throw JSONException,
        // which deserialize wraps.
        int version = encoded.getInt("ver");
        if (version != 1) {
            throw new CodecException("Unsupported encoding version: " + version);
        }

        // An absent date and a stored 0 both decode to null; resultToJson writes the field only
        // when a date is set.
        long referenceDateMillis = encoded.optLong("reference_date", 0);
        Date referenceDate = referenceDateMillis != 0 ? new Date(referenceDateMillis) : null;

        CertificateUsageType certificateUsageType = null;
        // optString with a null fallback yields null when "usage" is missing, so the usage type
        // then stays null instead of failing.
        String usageTypeText = encoded.optString("usage", null);
        if (usageTypeText != null) {
            try {
                certificateUsageType = CertificateUsageType.decode(usageTypeText);
            } catch (NoSuchElementException x) {
                throw new CodecException("Unsupported certificate usage type: " + usageTypeText, x);
            }
        }

        PeerIdentity peerIdentity = null;
        // optJSONObject returns null when "peer_id" is missing, which leaves the identity unset.
        JSONObject peerIdentityEncoded = encoded.optJSONObject("peer_id");
        if (peerIdentityEncoded != null) {
            peerIdentity = parsePeerIdentity(peerIdentityEncoded);
        }

        // Both path fields are required; the stored type, such as "X.509", selects the
        // CertificateFactory that parses the decoded bytes.
        String certPathType = encoded.getString("cert_path_type");
        String certPathEncoded = encoded.getString("cert_path");
        byte[] certPathData = Base64.decode(certPathEncoded, Base64.DEFAULT);

        CertPath certificatePath = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance(certPathType);
            certificatePath = certFactory.generateCertPath(new ByteArrayInputStream(certPathData));
        } catch (CertificateException x) {
            throw new CodecException("failed to decodeImpl cert path", x);
        }

        ValidationResult result = new ValidationResult(certificatePath);
        result.setReferenceDate(referenceDate);
        result.setCertificateUsageType(certificateUsageType);
        result.setPresentedPeerIdentity(peerIdentity);

        // Common warnings are parsed before the per-certificate loop but added to the result after
        // it.
        ValidationWarnings commonWarnings = parseWarnings(encoded.getJSONObject("common_warnings"));

        // Entry i of "cert_warnings" is attached to certificate i of the path, so the array may
        // hold no more entries than the path has certificates; resultToJson writes exactly one
        // entry per certificate, in path order.
        List<? extends Certificate> certificates = certificatePath.getCertificates();
        JSONArray certWarnings = encoded.getJSONArray("cert_warnings");
        int certWarningsCount = certWarnings.length();
        for (int i = 0; i < certWarningsCount; ++i) {
            ValidationWarnings warnings = parseWarnings(certWarnings.getJSONObject(i));
            result.addCertificateWarnings(certificates.get(i), warnings);
        }

        result.addCommonWarnings(commonWarnings);
        return result;
    }

    /**
     * "type" and "severity" are required and must decode to known constants, otherwise
     * CodecException is thrown; "debug_info" is required as well, though it may be an empty array.
     */
    private ValidationWarning parseWarning(JSONObject encoded) throws JSONException, CodecException {
        String typeText = encoded.getString("type");
        ValidationWarning.Type type;
        try {
            type = ValidationWarning.Type.decode(typeText);
        } catch (NoSuchElementException x) {
            throw new CodecException("Unsupported warning: " + typeText, x);
        }

        String severityText = encoded.getString("severity");
        ValidationSeverity severity;
        try {
            severity = ValidationSeverity.decode(severityText);
        } catch (NoSuchElementException x) {
            throw new CodecException("Unsupported severity: " + severityText, x);
        }

        // Debug strings are copied in array order.
        List<String> debugInfo = new ArrayList<>();
        JSONArray debugInfoEncoded = encoded.getJSONArray("debug_info");
        int debugInfoCount = debugInfoEncoded.length();
        for (int i = 0; i < debugInfoCount; ++i) {
            debugInfo.add(debugInfoEncoded.getString(i));
        }

        return new ValidationWarning(type, severity, debugInfo);
    }

    /**
     * Each element of the required "data" array becomes one warning, added in array order.
     */
    private ValidationWarnings parseWarnings(JSONObject encoded) throws JSONException, CodecException {
        JSONArray warningsEncoded = encoded.getJSONArray("data");

        int count = warningsEncoded.length();
        ValidationWarnings result = new ValidationWarnings();

        for (int i = 0; i < count; ++i) {
            ValidationWarning warning = parseWarning(warningsEncoded.getJSONObject(i));
            result.add(warning);
        }

        return result;
    }

    /**
     * Writes the identity type in its encoded text form, the inverse of the decode used by
     * parsePeerIdentity.
     */
    private JSONObject peerIdentityToJson(PeerIdentity peerIdentity) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", peerIdentity.getType().encode());
        json.put("data", peerIdentity.getEncoded());
        return json;
    }

    /**
     * Optional fields are emitted only when set, so parseResult's opt reads find them absent
     * rather than null.
     */
    private JSONObject resultToJson(ValidationResult result) throws JSONException, CodecException {
        JSONObject json = new JSONObject();

        // The format version that parseResult checks before anything else.
        json.put("ver", 1);

        Date referenceDate = result.getReferenceDate();
        if (referenceDate != null) {
            json.put("reference_date", referenceDate.getTime());
        }

        CertificateUsageType certificateUsageType = result.getCertificateUsageType();
        if (certificateUsageType != null) {
            json.put("usage", certificateUsageType.encode());
        }

        PeerIdentity peerIdentity = result.getPresentedPeerIdentity();
        if (peerIdentity != null) {
            json.put("peer_id", peerIdentityToJson(peerIdentity));
        }

        json.put("common_warnings", warningsToJson(result.getCommonWarnings()));

        // One warnings object per certificate, even when that certificate has none, keeps array
        // positions aligned with the path for decoding.
        JSONArray certWarnings = new JSONArray();
        CertPath certificatePath = result.getCertificatePath();
        for (Certificate cert : certificatePath.getCertificates()) {
            certWarnings.put(warningsToJson(result.getCertificateWarnings(cert)));
        }
        json.put("cert_warnings", certWarnings);

        // The path is stored in its default encoding together with its type name, the two values
        // parseResult needs to rebuild it.
        try {
            json.put("cert_path", Base64.encodeToString(certificatePath.getEncoded(), Base64.DEFAULT));
            json.put("cert_path_type", certificatePath.getType());
        } catch (CertificateEncodingException x) {
            throw new CodecException("failed to encodeImpl cert path", x);
        }

        return json;
    }

    /**
     * Produces the "type", "severity" and "debug_info" fields that parseWarning reads back;
     * debug_info is always written, possibly as an empty array.
     */
    private JSONObject warningToJson(ValidationWarning warning) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", warning.getType().encode());
        json.put("severity", warning.getSeverity().encode());

        JSONArray debugInfo = new JSONArray();
        List<String> warningDebugInfo = warning.getDebugInfo();
        for (int i = 0; i < warningDebugInfo.size(); ++i) {
            debugInfo.put(warningDebugInfo.get(i));
        }
        json.put("debug_info", debugInfo);

        return json;
    }

    /**
     * Wraps the warning list in an object under "data", the shape parseWarnings expects; an empty
     * set yields an empty array.
     */
    private JSONObject warningsToJson(ValidationWarnings warnings) throws JSONException {
        JSONObject json = new JSONObject();

        int i = 0;
        JSONArray warningsArray = new JSONArray();
        for (ValidationWarning warning : warnings) {
            JSONObject element = warningToJson(warning);
            // The explicit index puts each warning at the next position, in iteration order.
            warningsArray.put(i++, element);
        }
        json.put("data", warningsArray);

        return json;
    }

    /**
     * Returns the shared identifier-checking store rather than a new one per call.
     */
    @Override
    public Encoder getEncoder() {
        return factory;
    }


    /**
     * A JSONException becomes CodecException with it as the cause; a CodecException from
     * resultToJson passes through unchanged.
     */
    @Override
    @SneakyThrows
    public String serialize(ValidationResult value) throws CodecException {
        try {
            return resultToJson(value).toString();
        } catch (JSONException x) {
            throw new CodecException("failed to encode result", x);
        }
    }

    /**
     * Malformed JSON, a missing required field or a wrongly typed value surfaces as JSONException
     * and is rethrown as CodecException; the parse helpers throw CodecException directly for
     * unknown values.
     */
    @Override
    @SneakyThrows
    public ValidationResult deserialize(String encoded) throws CodecException {
        try {
            return parseResult(new JSONObject(encoded));
        } catch (JSONException x) {
            throw new CodecException("failed to decodeValidationResult result", x);
        }
    }
}
