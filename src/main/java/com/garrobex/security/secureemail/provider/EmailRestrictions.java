/*
 * Reads the managed app restrictions that govern S/MIME for secure email and turns them into
 * server lists, a certificate fetch protocol and the set of encodings a message may use. The
 * constructor takes one snapshot of the restrictions bundle, and initPolicies builds readers that
 * look each key up first in that bundle and then in the manifest defaults, which are fetched once
 * and cached. The encoding, sign and encrypt policies are reconciled once at construction, and
 * every later query only reads the three resulting levels, so later restriction changes need a new
 * instance.
 */
package com.garrobex.security.secureemail.provider;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;

import common.AppLogger;
import app.resources.LayoutIds;
import resources.StringIds;

import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EmailRestrictions {
    private final Bundle appRestrictions;
    private final Context context;
    private final RestrictionsManager restrictionsManager;
    /**
     * Manifest restriction defaults, loaded lazily by getFetchProtocol or lookupManifest and then
     * shared by both, so the manifest is queried at most once per instance.
     */
    private List<RestrictionEntry> restrictionEntries;
    private StringArrayReader primaryServers;
    private StringArrayReader secondaryServers;
    /**
     * After initPolicies, a DISALLOWED encoding policy always comes with DISALLOWED sign and
     * encrypt policies.
     */
    private PolicyReader encodingPolicy;
    private PolicyReader signPolicy;
    private PolicyReader encryptPolicy;

    public EmailRestrictions(Context context) {
        this.context = context;
        restrictionsManager = (RestrictionsManager)context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // The bundle may be null, and both getFetchProtocol and the readers check for that before
        // falling back to the manifest.
        appRestrictions = restrictionsManager.getApplicationRestrictions();
        // Must run after the fields above are set, because the inner readers built here read
        // context, restrictionsManager and appRestrictions while they are being constructed.
        initPolicies();
    }

    public List<String> getPrimaryServers() {
        return Arrays.asList(primaryServers.get());
    }

    public List<String> getSecondaryServers() {
        return Arrays.asList(secondaryServers.get());
    }

    public List<Encoding> getEncodings() {
        List<Encoding> encodings = new ArrayList<>();

        // S/MIME counts as configured only when at least one policy is REQUIRED; otherwise plain
        // NONE is offered alongside any allowed S/MIME actions.
        boolean smimeConfigured =
                encodingPolicy.getPolicyLevel() == PolicyLevel.REQUIRED ||
                signPolicy.getPolicyLevel() == PolicyLevel.REQUIRED ||
                encryptPolicy.getPolicyLevel() == PolicyLevel.REQUIRED;

        if (!smimeConfigured) {
            encodings.add(new Encoding(EncodingType.NONE, EncodingAction.NONE));
        } else if (encodingPolicy.getPolicyLevel() == PolicyLevel.DISALLOWED) {
            encodings.add(new Encoding(EncodingType.NONE, EncodingAction.NONE));
        }

        // add allowed signing type?
        if (signPolicy.getPolicyLevel() != PolicyLevel.DISALLOWED && encryptPolicy.getPolicyLevel() != PolicyLevel.REQUIRED) {
            encodings.add(new Encoding(EncodingType.SMIME, EncodingAction.SIGN));
        }

        // add allowed encryption type?
        if (encryptPolicy.getPolicyLevel() != PolicyLevel.DISALLOWED && signPolicy.getPolicyLevel() != PolicyLevel.REQUIRED) {
            encodings.add(new Encoding(EncodingType.SMIME, EncodingAction.ENCRYPT));
        }

        // add allowed signencrypt type?
        if (signPolicy.getPolicyLevel() != PolicyLevel.DISALLOWED && encryptPolicy.getPolicyLevel() != PolicyLevel.DISALLOWED) {
            encodings.add(new Encoding(EncodingType.SMIME, EncodingAction.SIGN_ENCRYPT));
        }

        return encodings;
    }

    public CertFetchProtocol getFetchProtocol() {
        // Resolution order is the restrictions bundle, then the manifest entry's selected string,
        // then the Exchange value; an unrecognised string still reaches fromRestrictionValue,
        // which maps it to null.
        final String key = context.getString(StringIds.fetchProtocolKey);

        String fetchProtocol = null;
        if (appRestrictions != null) {
            fetchProtocol = appRestrictions.getString(key);
        }

        if (fetchProtocol == null) {
            if (restrictionEntries == null) {
                restrictionEntries = restrictionsManager.getManifestRestrictions(context.getApplicationContext().getPackageName());
            }
            for (RestrictionEntry entry : restrictionEntries) {
                if (entry.getKey().equals(key)) {
                    fetchProtocol = entry.getSelectedString();
                    break;
                }
            }
        }

        if (fetchProtocol == null) {
            fetchProtocol = "secureemailproviders_fetch_certs_exchange";
        }

        return CertFetchProtocol.fromRestrictionValue(fetchProtocol);
    }

    /**
     * Returns the requested encoding itself as soon as any allowed encoding has the same action.
     * Otherwise it walks the allowed list, replacing the candidate (initially the first entry)
     * with the current entry whenever the candidate's action ordinal is at most the requested one,
     * and returns the final candidate. get(0) throws if getEncodings returns an empty list.
     */
    Encoding findEncoding(Encoding encoding) {
        final List<Encoding> encodings = getEncodings();
        Encoding firstEncoding = encodings.get(0);
        EncodingAction action = encoding.getEncodingAction();

        for (Encoding e : encodings) {
            if (e.getEncodingAction() == action) {
                return encoding;
            }
            if (firstEncoding.getEncodingAction().ordinal() <= action.ordinal()) {
                firstEncoding = e;
            }
        }
        return firstEncoding;
    }

    boolean allowsSigning() {
        return signPolicy.getPolicyLevel() != PolicyLevel.DISALLOWED && encryptPolicy.getPolicyLevel() != PolicyLevel.REQUIRED;
    }

    /**
     * True when any policy is REQUIRED, or when the encoding policy is merely ALLOWED and the
     * caller reports that recipients have certificates; with encoding DISALLOWED it is always
     * false.
     */
    boolean allowsEncryption(boolean recipientsHaveCertificate) {
        return (recipientsHaveCertificate && encodingPolicy.getPolicyLevel() == PolicyLevel.ALLOWED) ||
                encodingPolicy.getPolicyLevel() == PolicyLevel.REQUIRED ||
                signPolicy.getPolicyLevel() == PolicyLevel.REQUIRED ||
                encryptPolicy.getPolicyLevel() == PolicyLevel.REQUIRED;
    }

    /**
     * False only when the encoding policy is ALLOWED and neither sign nor encrypt is REQUIRED; a
     * REQUIRED or DISALLOWED encoding policy makes it true.
     */
    boolean allowsOptionalSigning() {
        return encodingPolicy.getPolicyLevel() != PolicyLevel.ALLOWED ||
                signPolicy.getPolicyLevel() == PolicyLevel.REQUIRED ||
                encryptPolicy.getPolicyLevel() == PolicyLevel.REQUIRED;
    }

    private void initPolicies() {
        primaryServers = new StringArrayReader(context.getString(StringIds.primaryServersKey));
        secondaryServers = new StringArrayReader(context.getString(StringIds.secondaryServersKey));

        // The array is indexed by PolicyLevel ordinal, so its first three entries must be the
        // restriction strings for ALLOWED, DISALLOWED and REQUIRED in that order.
        final String[] levels = context.getResources().getStringArray(LayoutIds.layoutFooter);
        encodingPolicy = new PolicyReader(context.getString(StringIds.encodingPolicyKey), levels);
        if (encodingPolicy.getPolicyLevel() == PolicyLevel.DISALLOWED) {
            // A disallowed encoding policy overrides the sign and encrypt keys, which are then
            // never read; both fields share one reader.
            signPolicy = encryptPolicy = new PolicyReader(PolicyLevel.DISALLOWED);
            return;
        }

        signPolicy = new PolicyReader(context.getString(StringIds.signPolicyKey), levels);
        encryptPolicy = new PolicyReader(context.getString(StringIds.encryptPolicyKey), levels);

        // Both actions disallowed cannot satisfy the encoding policy: REQUIRED turns both back to
        // ALLOWED, while ALLOWED is downgraded to DISALLOWED, so getEncodings then offers only
        // NONE.
        if (signPolicy.getPolicyLevel() == PolicyLevel.DISALLOWED &&
                encryptPolicy.getPolicyLevel() == PolicyLevel.DISALLOWED) {

            if (encodingPolicy.getPolicyLevel() == PolicyLevel.REQUIRED) {
                signPolicy = encryptPolicy = new PolicyReader(PolicyLevel.ALLOWED);
            } else if (encodingPolicy.getPolicyLevel() == PolicyLevel.ALLOWED) {
                encodingPolicy = new PolicyReader(PolicyLevel.DISALLOWED);
            }
        }
    }

    /**
     * Subclasses supply how a value is pulled from the bundle and from a manifest entry. Subclass
     * constructors call getValue, so overrides must not depend on subclass fields, which are still
     * unset at that point.
     */
    private abstract class RestrictionReader<T> {
        protected T getValue(String key) {
            T value = null;
            if (appRestrictions != null) {
                value = readBundle(appRestrictions, key);
            }
            return value != null ? value : lookupManifest(key);
        }

        protected abstract T readEntry(RestrictionEntry entry);

        protected abstract T readBundle(Bundle bundle, String key);

        private T lookupManifest(String key) {
            if (restrictionEntries == null) {
                restrictionEntries = restrictionsManager.getManifestRestrictions(context.getApplicationContext().getPackageName());
            }
            for (RestrictionEntry entry : restrictionEntries) {
                if (entry.getKey().equals(key)) {
                    return readEntry(entry);
                }
            }
            return null;
        }
    }

    private class StringArrayReader extends RestrictionReader<String[]> {
        private final String[] array;

        StringArrayReader(String key) {
            array = getValue(key);
        }

        @Override
        protected String[] readEntry(RestrictionEntry entry) {
            return entry.getAllSelectedStrings();
        }

        @Override
        protected String[] readBundle(Bundle bundle, String key) {
            final Object value = bundle.get(key);

            // A String where an array is expected is accepted if it parses as a JSON array, so the
            // string ["a","b"] gives a two-element array; a parse failure is logged and falls
            // through.
            if (value != null) {
                if (value instanceof String) {
                    AppLogger.warning("SecureEmail", "Expected String[] but got String: %s", (String)value);

                    try {
                        final JSONArray jsonArray = new JSONArray((String) value);
                        final int jsonArrayLen = jsonArray.length();
                        final String[] strings = new String[jsonArrayLen];
                        for (int i = 0; i < jsonArrayLen; i++) {
                            strings[i] = jsonArray.getString(i);
                        }
                        return strings;
                    } catch (JSONException e) {
                        AppLogger.warning("SecureEmail", e.getMessage());
                    }
                }
            }

            // For a value of another type getStringArray returns null, so getValue then tries the
            // manifest.
            return bundle.getStringArray(key);
        }

        String[] get() {
            return array;
        }
    }

    private enum PolicyLevel {
        ALLOWED,
        DISALLOWED,
        REQUIRED,
    }

    private class PolicyReader extends RestrictionReader<String> {
        private final PolicyLevel level;

        PolicyReader(String key, String[] levels) {
            level = findLevel(getValue(key), levels);
        }

        PolicyReader(PolicyLevel level) {
            this.level = level;
        }

        /**
         * Null or unmatched values default to ALLOWED; levels needs at least as many entries as
         * PolicyLevel has constants.
         */
        private PolicyLevel findLevel(String value, String[] levels) {
            for (PolicyLevel l : PolicyLevel.values()) {
                if (levels[l.ordinal()].equals(value)) {
                    return l;
                }
            }
            return PolicyLevel.ALLOWED;
        }

        @Override
        protected String readEntry(RestrictionEntry entry) {
            return entry.getSelectedString();
        }

        @Override
        protected String readBundle(Bundle bundle, String key) {
            return bundle.getString(key);
        }

        PolicyLevel getPolicyLevel() {
            return level;
        }
    }

    public enum CertFetchProtocol {
        EXCHANGE,
        LDAP;

        /**
         * Unknown strings return null, and a switch on a null String throws NullPointerException;
         * getFetchProtocol never passes null.
         */
        static CertFetchProtocol fromRestrictionValue(String protocol) {
            switch (protocol) {
                case "secureemailproviders_fetch_certs_exchange":
                    return EXCHANGE;
                case "secureemailproviders_fetch_certs_ldap":
                    return LDAP;
                default:
                    return null;
            }
        }
    }
}
