/*
 * Holds the Email-type account attributes (allowed and restricted domains, body and attachment
 * size limits, signature-managed flag) and converts them between three forms: a Bundle of EMAIL_*
 * keys, attribute rows read through AccountAttributeValue, and ContentProviderOperations that
 * write the rows back. load builds an instance from stored rows and records in mAttributeSet which
 * rows exist. obtain creates an instance from a bundle or merges a bundle into an existing one.
 * addOperations then emits one insert or update per attribute, and the signature fields record
 * when the account signature has to be rewritten because management turned on or off.
 */
package email.settings;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.galsarel.provider.AttributeContract;

import app.common.Logger2;

import com.garrobex.message.service.AccountAttributeValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for dealing with Email account attributes.
 */
public class EmailAttributeInfo {
    private static final String TAG = "EmailAttributeInfo";

    // The known attributes
    private static final String[] ATTRIBUTE_NAMES = {
            "DomainsAllowed", "DomainsRestricted", "MaxBodyCellular", "MaxBodyRoaming",
            "MaxBodyWifi", "MaxAttachment", "IsSignatureManaged"
    };
    /**
     * Positions in ATTRIBUTE_NAMES are also the switch cases in applyAttribute and the call order
     * in addOperations, so reordering the array breaks both.
     */
    private static final int ATTRIBUTE_COUNT = ATTRIBUTE_NAMES.length;

    private Context mContext;
    public String mDomainsAllowed;
    public String mDomainsRestricted;
    public int mMaxBodyCellular;
    public int mMaxBodyRoaming;
    public int mMaxBodyWifi;
    public int mMaxAttachment;
    public boolean mIsSignatureManaged;
    /** Whether the managed signature differs from the account's and has to be written. */
    public boolean signatureUpdateNeeded;
    /** The managed signature to write when signatureUpdateNeeded. */
    public String newSignature;
    /**
     * Flag indicating that the signature setting must be updated in the account
     */
    public boolean mIsAccountSignatureUpdateNeeded;
    /**
     * New signature stored here refreshed when the account needs to be updated,
     * otherwise it is null
     */
    public String mNewSignature;
    /**
     * Set to true only by load, which means the values came from stored rows.
     */
    public boolean mLoaded;
    /**
     * Transient state for storing info about which attributes were loaded from the framework
     */
    private boolean[] mAttributeSet;

    /**
     * Leaves mAttributeSet null, so addAttributeOp treats every attribute as missing and always
     * inserts. Missing bundle keys fall back to the same defaults as a null bundle.
     */
    public EmailAttributeInfo(Bundle bundle, Context context) {
        mContext = context;

        if (bundle == null) {
            mDomainsAllowed = "";
            mDomainsRestricted = "";
            mMaxBodyCellular = 50;
            mMaxBodyRoaming = 10;
            mMaxBodyWifi = -1;
            mMaxAttachment = 25;
            mIsSignatureManaged = false;
        } else {
            mDomainsAllowed = getStringValue(bundle, "EMAIL_DOMAINS_ALLOWED", "");
            mDomainsRestricted = getStringValue(bundle, "EMAIL_DOMAINS_RESTRICTED", "");
            mMaxBodyCellular = getIntValue(bundle, "EMAIL_MAX_BODY_CELLULAR", 50);
            mMaxBodyRoaming = getIntValue(bundle, "EMAIL_MAX_BODY_ROAMING", 10);
            mMaxBodyWifi = getIntValue(bundle, "EMAIL_MAX_BODY_WIFI", -1);
            mMaxAttachment = getIntValue(bundle, "EMAIL_MAX_ATTACHMENT_SIZE", 25);
            // A missing or empty signature means unmanaged. A value such as "Regards" sets
            // mIsSignatureManaged and mIsAccountSignatureUpdateNeeded to true and stores "Regards"
            // in mNewSignature.
            String newSignature = getStringValue(bundle, "EMAIL_SIGNATURE_MANAGED", null);
            mIsSignatureManaged = !TextUtils.isEmpty(newSignature);
            mIsAccountSignatureUpdateNeeded = mIsSignatureManaged;
            mNewSignature = newSignature;
        }
    }

    /**
     * Used only by load; this constructor is the only one that allocates mAttributeSet, which
     * records which stored rows exist.
     */
    private EmailAttributeInfo(Context context) {
        this( null, context);

        // Initialize the attribute set flags
        mAttributeSet = new boolean[ATTRIBUTE_COUNT];
    }

    private void addAttributeOp(ArrayList<ContentProviderOperation> ops, int attrIndex, Object value,
            long accountId) {
        final String name = ATTRIBUTE_NAMES[attrIndex];
        final boolean exists = (mAttributeSet == null ? false : mAttributeSet[attrIndex]);

        // A negative id means the account itself is inserted in the same batch; account_key
        // back-references the result of operation 0, so the account insert must be the first entry
        // in ops.
        if (accountId < 0) {
            // Inserting both an account and attribute - make sure to back-reference the account
            ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                    .withValueBackReference("account_key", 0)
                    .withValue("pim_type", "Email")
                    .withValue("name", name)
                    .withValue("value", value).build());
        } else if (exists) {
            // An update is chosen only when load saw this attribute's row; it matches the row by
            // account id (as text) and attribute name.
            ops.add(ContentProviderOperation.newUpdate(AttributeContract.attributeUri)
                    .withSelection("account_key =? AND name=?",
                            new String[] {
                                    "" + accountId, name
                            })
                    .withValue("value", value).build());
        } else {
            // Covers every id of zero or more whose row was not seen, including instances that
            // were not built by load.
            ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                    .withValue("account_key", accountId)
                    .withValue("pim_type", "Email")
                    .withValue("name", name)
                    .withValue("value", value).build());
        }
    }

    /**
     * Reuses an existing instance by merging the bundle into it; a null bundle leaves it
     * unchanged. Otherwise a new instance is built from the bundle.
     */
    public static EmailAttributeInfo obtain(EmailAttributeInfo attrInfo, Bundle values,
            Context context) {
        if (attrInfo != null) {
            attrInfo.updateFromBundle(values);
            return attrInfo;
        } else {
            return new EmailAttributeInfo(values, context);
        }
    }

    /**
     * Accepts an Integer or a Long; a Long is narrowed, so 4294967301L becomes 5. Any other type,
     * such as the String "50", yields defaultValue.
     */
    private static int getIntValue(Bundle b, String key, int defaultValue) {
        Object value = b.get(key);
        if (value != null) {
            try {
                return (Integer) value;
            }
            catch (ClassCastException cce) {
                try {
                    return (int) ((Long) value).longValue();
                }
                catch (ClassCastException cce2) {
                    return defaultValue;
                }
            }
        } else {
            return defaultValue;
        }

    }

    /**
     * Bundle.getString yields null for an absent key or a non-String value, and both cases return
     * defaultValue.
     */
    private static String getStringValue(Bundle b, String key, String defaultValue) {
        String value = b.getString(key);
        return (value != null) ? value : defaultValue;
    }

    public static EmailAttributeInfo load(Context context, long accountId) {
        // Returns null without querying when the id is zero or negative, and also when the account
        // has no Email attribute rows, so callers must handle null.
        if (accountId > 0) {
            final List<AccountAttributeValue> attrs =
                    AccountAttributeValue
                            .findAllByAccountKey(context, accountId, "Email");
            if (attrs.size() > 0) {
                EmailAttributeInfo info = new EmailAttributeInfo(context);
                for (AccountAttributeValue attr : attrs) {
                    info.applyAttribute(attr);
                }
                info.mLoaded = true;
                return info;
            }
        }
        return null;
    }

    private void applyAttribute(AccountAttributeValue attr) {
        int index = -1;
        for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
            if (ATTRIBUTE_NAMES[i].equals(attr.name)) {
                index = i;
                break;
            }
        }

        // Unknown names are logged and skipped, and no flag is set for them.
        if (index == -1) {
            Logger2.info(TAG, "Unrecognized account attribute [%s]", attr.name);
            return;
        }

        // A value of the wrong type throws before the field is assigned, so the field keeps its
        // default and the attribute's flag stays false.
        try {
            switch (index) {
                case 0:
                    mDomainsAllowed = (String) attr.getValue();
                    break;
                case 1:
                    mDomainsRestricted = (String) attr.getValue();
                    break;
                case 2:
                    mMaxBodyCellular = (Integer) attr.getValue();
                    break;
                case 3:
                    mMaxBodyRoaming = (Integer) attr.getValue();
                    break;
                case 4:
                    mMaxBodyWifi = (Integer) attr.getValue();
                    break;
                case 5:
                    mMaxAttachment = (Integer) attr.getValue();
                    break;
                case 6:
                    // The flag is stored as an integer; any positive value means managed, while
                    // zero or a negative value means unmanaged.
                    mIsSignatureManaged = (Integer) attr.getValue() > 0;
                    break;
                default:
                    break;
            }

            mAttributeSet[index] = true;
        }
        catch (ClassCastException cce) {
            Logger2.info(TAG, "Invalid type for account attribute [%s]", attr.name);
        }
    }

    private void updateFromBundle(Bundle values) {
        if (values == null) {
            return;
        }
        // Unlike the int fields, which keep their current value when the key is absent, missing
        // domain keys reset these strings to "".
        mDomainsAllowed = getStringValue(values, "EMAIL_DOMAINS_ALLOWED", "");
        mDomainsRestricted = getStringValue(values, "EMAIL_DOMAINS_RESTRICTED", "");
        mMaxBodyCellular = getIntValue(values, "EMAIL_MAX_BODY_CELLULAR", mMaxBodyCellular);
        mMaxBodyRoaming = getIntValue(values, "EMAIL_MAX_BODY_ROAMING", mMaxBodyRoaming);
        mMaxBodyWifi = getIntValue(values, "EMAIL_MAX_BODY_WIFI", mMaxBodyWifi);
        mMaxAttachment = getIntValue(values, "EMAIL_MAX_ATTACHMENT_SIZE", mMaxAttachment);

        // Save the current value, so we can tell if signature has just now transitioned
        // from managed to not managed
        // If it has, then the signature for the account must be set back to nothing
        boolean prevManaged = mIsSignatureManaged;
        String newSignature = getStringValue(values, "EMAIL_SIGNATURE_MANAGED", null);

        // An absent key leaves the managed flag unchanged, while a present but empty value turns
        // management off.
        if (newSignature != null) {
            mIsSignatureManaged = !TextUtils.isEmpty(newSignature);
        }

        // Example: previously managed, and the bundle carries "", so managed becomes false and the
        // second branch sets the update flag with a null signature. This method only ever sets
        // mIsAccountSignatureUpdateNeeded to true and never clears it.
        if (mIsSignatureManaged && newSignature != null) {
            mIsAccountSignatureUpdateNeeded = true;
            mNewSignature = newSignature;
        } else if (prevManaged && !mIsSignatureManaged) {
            // Managed has gone false, so the signature must be updated
            mIsAccountSignatureUpdateNeeded = true;
            mNewSignature = null;
        } // Otherwise it is still unmanaged, or still managed with no new value - don't update
    }

    /**
     * Appends seven operations, one per ATTRIBUTE_NAMES index from 0 to 6. The signature flag is
     * written as 1 or 0, which applyAttribute reads back with its > 0 test.
     */
    public void addOperations(ArrayList<ContentProviderOperation> ops, long accountId) {
        int i = 0;
        addAttributeOp(ops, i++, mDomainsAllowed, accountId);
        addAttributeOp(ops, i++, mDomainsRestricted, accountId);
        addAttributeOp(ops, i++, mMaxBodyCellular, accountId);
        addAttributeOp(ops, i++, mMaxBodyRoaming, accountId);
        addAttributeOp(ops, i++, mMaxBodyWifi, accountId);
        addAttributeOp(ops, i++, mMaxAttachment, accountId);
        addAttributeOp(ops, i++, mIsSignatureManaged ? 1 : 0, accountId);
    }

    @Override
    public String toString() {
        return "EmailAttributeInfo: " + "mDomainsAllowed=" + mDomainsAllowed + ", "
                + "mDomainsRestricted=" + mDomainsRestricted + ", "
                + "mMaxBodyCellular=" + mMaxBodyCellular + ", "
                + "mMaxBodyRoaming=" + mMaxBodyRoaming + ", "
                + "mMaxBodyWifi=" + mMaxBodyWifi + ", "
                + "mMaxAttachment=" + mMaxAttachment + ", "
                + "mIsSignatureManaged=" + mIsSignatureManaged + ", "
                + "mIsAccountSignatureUpdateNeeded=" + mIsAccountSignatureUpdateNeeded + ", "
                + "mNewSignature=" + mNewSignature;
    }
}
