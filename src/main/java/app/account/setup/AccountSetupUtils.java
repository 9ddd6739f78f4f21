/*
 * Sets up and maintains email accounts. It looks up server provider settings from bundled XML and
 * saved preferences, and writes a new account and its default attributes to the account provider
 * in one batch. It registers the icon styles, text styles and query modes the registry needs to
 * draw the account's items, and binds the sync-window list preferences. saveAccount is the hub:
 * for an unsaved account it runs createAccountRecord, then the email-side save, style registration
 * and quick responses; for a saved one it updates status, capabilities and attributes.
 * registerAccount wraps saveAccount, hands the account to EmailServiceUtils and, on failure,
 * deletes what was stored. The attribute rows this class adds to the creation batch back-reference
 * the account insert at index 0, so that insert must stay first.
 */
package app.account.setup;

import android.accounts.AccountManagerCallback;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.account.registry.ElementType;
import com.garrobex.account.registry.RegistryContract;
import com.garrobex.account.registry.StyleBatch;
import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.EmailMenuProvider;
import com.garrobex.email.provider.ProviderHelper;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.provider.contract.QuickResponseContract;
import com.garrobex.email.service.EmailMessagingService;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.service.EmailServiceUtils.EmailServiceInfo;
import com.garrobex.email.utils.Utility;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.account.contract.AccountContract;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.DelegateContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.exchange.ExchangeConfig;
import app.message.Delegate;
import app.resources2.R;
import app.renlefen.SecureEmailHelper;
import app.theme.NotificationPrefs;
import calendar.colors.AccountColorManager;
import crypto.BatchExecutor;
import crypto.BatchOperation;
import email.settings.AccountSetupDialogFragment;
import email.settings.EmailAttributeInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Email account setup utilities */
public class AccountSetupUtils {

    /**
     * Read an attribute (e.g. value) from the XML parser. This implementation allows the value
     * to be a string <em>or</em> a reference to a string in a string resource.
     */
    private static String readXmlAttribute(Context context, XmlResourceParser xml, String name) {
        // getAttributeResourceValue returns the default 0 when the attribute is not a resource
        // reference, so 0 selects the literal text. For example, an attribute written as a string
        // resource reference yields that resource's text, while a plain host template yields the
        // text as written. A missing attribute also reaches the literal branch and comes back as
        // null.
        int resId = xml.getAttributeResourceValue(null, name, 0);
        if (resId == 0) {
            return xml.getAttributeValue(null, name);
        } else {
            return context.getString(resId);
        }
    }

    /**
     * Returns a domain name to be used with a new emailaddress. If the domain name of the "real"
     * server supports subdomains with recognized prefixes, that prefix will be added to the
     * email address. If the domain name itself is recognized, it will be used as-is. Otherwise,
     * the "best guess" will be prefixed to the email address.
     *
     * @param hostName The domain/host name used by the real server
     * @param subDomain If non-null, always use this subdomain in preference to the hostName
     * @param bestGuess The best guess to use for the subdomain
     * @return The domain name to be used
     */
    public static String buildDomainName(Context context, String hostName, String subDomain,
                                         String bestGuess) {
        Resources resources = context.getResources();
        String domainName = hostName;
        String domainPrefix = subDomain;
        // First, find the first dot.
        int nameSpot = 0;
        // Only the label before the first dot is tested. A host with no dot skips every check,
        // keeps nameSpot at 0, and gets the prefix put in front of the whole host name.
        int lastDot = domainName.indexOf('.');
        if (lastDot != -1) {
            String lastTLDName = domainName.substring(0, lastDot).toLowerCase();
            String[] commonPrefixes = resources.getStringArray(R.array.common_domain_prefixes);
            String[] commonDomains = resources.getStringArray(R.array.common_domains);
            // realDomain is true when the first label is listed in common_domain_prefixes, and
            // realPrefix when it is listed in common_domains. The branches below go by these two
            // arrays, whatever the variable names suggest.
            boolean realDomain = Utility.arrayContains(commonPrefixes, lastTLDName);
            boolean realPrefix = Utility.arrayContains(commonDomains, lastTLDName);
            // Strip off the real server's prefix if it is popular
            if (domainPrefix != null) {
                // If a prefix is give and we like it, return what we were given
                if (realDomain || realPrefix) {
                    return domainName;
                }
            } else if (realDomain) {
                // A label from common_domain_prefixes is dropped and replaced. If 'imap' were in
                // that array, host 'imap.example.com' with a null subDomain and bestGuess 'mail'
                // gives nameSpot 5 and returns 'mail.example.com'.
                nameSpot = lastDot + 1;
            } else if (realPrefix) {
                // A label from common_domains with no subDomain means the host is already in the
                // wanted form, so it is returned as it is.
                return domainName;
            }
        }
        // Reached when no early return fired. bestGuess fills in only when the caller gave no
        // subDomain; string concatenation turns a null bestGuess into the text 'null' before the
        // dot.
        if (domainPrefix == null) {
            domainPrefix = bestGuess;
        }
        return domainPrefix + '.' + domainName.substring(nameSpot);
    }

    /**
     * Builds the SharedPreferences file name used by the save, merge and clear helpers: 'oauth_',
     * the provider label, then '_' and the account name when one is given. Backslashes and slashes
     * become '$' so the name stays a single file name. For example, label 'p1' with account 'a/b'
     * gives 'oauth_p1_a$b', and a null account name gives just 'oauth_p1'.
     */
    private static String buildPrefsName(String providerLabel, String accountName) {
        String result = "oauth_" + providerLabel;
        if (accountName != null) {
            // Prevent undesirable characters, and also prevent
            // prefs file from being saved in subdirectories
            accountName = accountName.replace('\\', '$');
            accountName = accountName.replace('/', '$');
            result += "_" + accountName;
        }
        return result;
    }


    /**
     * Writes one key into the file named by buildPrefsName and returns the result of commit().
     * commit() writes synchronously and reports whether the write reached storage. mergeSavedPrefs
     * later reads these keys back as AzureAppInfo attributes. Every access to these files in this
     * class opens them with MODE_MULTI_PROCESS.
     */
    public static boolean savePreferenceString(Context context, String providerLabel,
                                               String accountName, String key,
                                               String value) {
        SharedPreferences settings =
                context.getSharedPreferences(buildPrefsName(providerLabel, accountName),
                        Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key.toString(), value);
        return editor.commit();
    }

    /**
     * Stores the value under the key's toString() text. That is the name mergeSavedPrefs passes to
     * setAttribute when it reads the file back, so the two must agree.
     */
    public static boolean savePreferenceForKey(Context context, String providerLabel,
                                               String accountName, ExchangeConfig.AzureAppInfo.AttributeKey key, String value) {
        return savePreferenceString(context, providerLabel, accountName, key.toString(), value);
    }

    /**
     * Overlays the saved per-account preferences onto the settings parsed from XML, so a saved
     * value replaces the XML value for the same attribute. Without an account name, or with an
     * empty file, the XML result is returned as is, and that may be null.
     */
    private static ExchangeConfig.AzureAppInfo mergeSavedPrefs(
            Context context, String providerLabel, String accountName,
            ExchangeConfig.AzureAppInfo baseSettings) {
        if (accountName == null) {
            return baseSettings;
        }
        SharedPreferences settings =
                context.getSharedPreferences(buildPrefsName(providerLabel, accountName),
                        Context.MODE_MULTI_PROCESS);
        // An empty preference file leaves the XML result alone, so a null result from
        // loadProviderFromXml stays null here.
        if (settings.getAll().size() == 0) {
            return baseSettings;
        }
        // When XML had no matching provider but preferences exist, a new AzureAppInfo is built
        // holding only the provider label and the saved values.
        if (baseSettings == null) {
            baseSettings = new ExchangeConfig.AzureAppInfo();
            baseSettings.providerId = providerLabel;
        }
        // Only String values are expected. An entry of another type fails the cast, is logged and
        // skipped, and the remaining entries are still applied.
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            try {
                baseSettings.setAttribute(entry.getKey(), (String) entry.getValue());
            } catch (ClassCastException ce) {
                Logger2.warnWithCause(BuildFlags.TAG, ce, "Unexpected type for attribute %s",
                        entry.getKey());
            }
        }
        return baseSettings;
    }

    /**
     * Empties the preference file for this provider and account. apply() queues the disk write but
     * updates the in-memory copy at once, so later reads through the same preferences see the
     * cleared state before the file on disk does.
     */
    public static void clearAccountPrefs(Context context, String providerLabel,
                                         String accountName) {

        SharedPreferences settings =
                context.getSharedPreferences(buildPrefsName(providerLabel, accountName),
                        Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Scans the XML resource for the first provider element whose id attribute equals
     * providerLabel. Every attribute of that element, id included, is copied into a new
     * AzureAppInfo through setAttribute. Returns null when no element matches or parsing throws,
     * and the parser is closed whenever it was opened.
     */
    private static ExchangeConfig.AzureAppInfo loadProviderFromXml(
            Context context, String providerLabel, int resource) {
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(resource);
            int xmlEventType;
            ExchangeConfig.AzureAppInfo app;
            // The loop reads events until END_DOCUMENT. It leaves early only by returning the
            // first match, so any later provider element with the same id is never read.
            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if ((xmlEventType == XmlResourceParser.START_TAG)
                        && "provider".equals(xml.getName())) {
                    String providerId = readXmlAttribute(context, xml, "id");
                    try {
                        // TextUtils.equals treats two nulls as equal, so a null providerLabel
                        // matches a provider element that has no id attribute.
                        if (TextUtils.equals(providerLabel, providerId)) {
                            // Found the selected provider
                            app = new ExchangeConfig.AzureAppInfo();
                            app.providerId = providerLabel;
                            // Attribute values are taken as the parser reports them here, without
                            // the resource lookup that readXmlAttribute applies to the id.
                            final int providerAttributes = xml.getAttributeCount();
                            for (int k = 0; k < providerAttributes; k++) {
                                app.setAttribute(xml.getAttributeName(k),
                                        xml.getAttributeValue(k));
                            }
                            return app;
                        }
                    } catch (IllegalArgumentException iae) {
                        // Reached when setAttribute rejects a value. The element is logged with
                        // its XML line, and the scan continues with later provider elements
                        // instead of failing the whole lookup.
                        Logger2.warn(BuildFlags.TAG, "providers line: %s; Domain contains multiple globals", xml.getLineNumber());
                    }
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause(BuildFlags.TAG, "Error while trying to load provider settings.", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    /**
     * Uses the bundled app_providers resource. The overload below accepts any XML resource with
     * the same layout.
     */
    public static ExchangeConfig.AzureAppInfo getProviderSettings(Context context, String providerLabel,
                                                                  String accountName) {
        return getProviderSettings(context, providerLabel, accountName, R.xml.app_providers);
    }

    /**
     * Parsing runs first and merging second, so saved preferences win over XML values for the same
     * attribute name.
     */
    public static ExchangeConfig.AzureAppInfo getProviderSettings(Context context, String providerLabel,
                                                                  String accountName, int resource) {
        return mergeSavedPrefs(context, providerLabel, accountName,
                loadProviderFromXml(context, providerLabel, resource));
    }

    /**
     * Looks up the provider for the given domain, first in the configuration, then in the
     * bundled provider lists.
     */
    public static ExchangeConfig.Provider findProviderForDomain(Context context, String domain) {
        // Three sources are tried in order: the runtime ExchangeConfig, then override_providers,
        // then providers. The first non-null result wins, so an entry in override_providers hides
        // a providers entry that matches the same domain.
        ExchangeConfig.Provider provider = ExchangeConfig.getInstance(context).findProvider(domain);
        if (provider == null) {
            provider = findProviderInXml(context, domain, R.xml.override_providers);
        }
        return provider == null ? findProviderInXml(context, domain, R.xml.providers) : provider;
    }

    /**
     * Walks the provider XML in document order and returns the first provider element whose domain
     * pattern matches. The incoming and outgoing templates come from the child elements read
     * before that element's end tag. The returned domain is the caller's domain in lower case, not
     * the pattern. Returns null when nothing matches or when parsing throws.
     */
    static ExchangeConfig.Provider findProviderInXml(Context context, String domain, int resource) {
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(resource);
            int xmlEventType;
            ExchangeConfig.Provider provider = null;
            // The provider variable carries the match across events: it stays null until a
            // provider element matches, and while it is null the incoming and outgoing tags are
            // ignored.
            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG
                        && "provider".equals(xml.getName())) {
                    // readXmlAttribute returns null when a provider element has no domain
                    // attribute. domainMatches then throws while splitting it; the inner catch
                    // handles only IllegalArgumentException, so the outer catch ends the search
                    // and the method returns null.
                    String providerDomain = readXmlAttribute(context, xml, "domain");
                    try {
                        if (domainMatches(domain, providerDomain)) {
                            provider = new ExchangeConfig.Provider();
                            provider.id = readXmlAttribute(context, xml, "id");
                            provider.label = readXmlAttribute(context, xml, "label");
                            provider.domain = domain.toLowerCase();
                            provider.note = readXmlAttribute(context, xml, "note");
                        }
                    } catch (IllegalArgumentException iae) {
                        Logger2.warn(BuildFlags.TAG, "providers line: %s; Domain contains multiple globals", xml.getLineNumber());
                    }
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "incoming".equals(xml.getName()) && provider != null) {
                    // Each incoming or outgoing tag overwrites both templates, so if one provider
                    // element held two incoming tags, the second would be kept.
                    provider.incomingUriTemplate = readXmlAttribute(context, xml, "uri");
                    provider.incomingUsernameTemplate = readXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "outgoing".equals(xml.getName()) && provider != null) {
                    provider.outgoingUriTemplate = readXmlAttribute(context, xml, "uri");
                    provider.outgoingUsernameTemplate = readXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.END_TAG
                        && "provider".equals(xml.getName()) && provider != null) {
                    // Returning at the matched element's end tag stops templates from later
                    // provider elements from overwriting the match.
                    return provider;
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause(BuildFlags.TAG, "Error while trying to load provider settings.", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    /** Loads the out-of-office attributes of the account. */
    public static ArrayList<AccountAttributeValue> getAccountAttributes(Context context,
                                                                        Account account) {
        ArrayList<AccountAttributeValue> results = new ArrayList<>();
        // Selects by account.id and the OutOfOffice pim_type, so only out-of-office attributes of
        // this account come back.
        final String[] whereArgs = {String.valueOf(account.id), "OutOfOffice"};
        Cursor cursor = context.getContentResolver().query(AttributeContract.attributeUri,
                AttributeContract.projection,
                "account_key=? AND pim_type=?",
                whereArgs, null);
        // A null cursor gives an empty list. The finally block closes the cursor even if building
        // an AccountAttributeValue throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AccountAttributeValue attr = new AccountAttributeValue(cursor);
                    results.add(attr);
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns the string value of the attribute named nameKey, or an empty string
     */
    public static String getStringAttribute(ArrayList<AccountAttributeValue> list,
                                            String nameKey) {
        // The first attribute whose name equals nameKey wins. Its bytes are decoded as UTF-8 and
        // trimmed, so a stored ' Away ' comes back as 'Away'. A missing name yields the empty
        // string, which looks the same as a stored blank value.
        String result = "";
        for (AccountAttributeValue current : list) {
            if (current.name.equals(nameKey)) {

                result = new String(current.valueBytes, StandardCharsets.UTF_8).trim();
                break;
            }
        }
        return result;
    }

    /**
     * Returns the Integer value of the attribute named nameKey, or -1
     */
    public static Integer getIntAttribute(ArrayList<AccountAttributeValue> list, String nameKey) {
        // BigInteger accepts digit strings of any length, and intValue keeps only the low 32 bits,
        // so '4294967297' reads as 1. Text that is not an optionally signed integer, including an
        // empty value, throws NumberFormatException. -1 is returned when the name is absent, and a
        // stored '-1' looks the same.
        Integer result = -1;
        for (AccountAttributeValue current : list) {
            if (current.name.equals(nameKey)) {
                result = new BigInteger(
                        new String(current.valueBytes, StandardCharsets.UTF_8).trim()).intValue();
                break;
            }
        }
        return result;
    }

    /**
     * Returns the Long value of the attribute named nameKey, or -1
     */
    public static Long getLongAttribute(ArrayList<AccountAttributeValue> list, String nameKey) {
        // Parses the same way as getIntAttribute, but longValue keeps the low 64 bits. -1 again
        // serves as the not-found result.
        Long result = (long) -1;
        for (AccountAttributeValue current : list) {
            if (current.name.equals(nameKey)) {
                result = new BigInteger(
                        new String(current.valueBytes, StandardCharsets.UTF_8).trim()).longValue();
                break;
            }
        }
        return result;
    }

    /**
     * Returns whether the attribute named nameKey holds "1" or "true"; false if it is missing
     */
    public static Boolean getBooleanAttribute(ArrayList<AccountAttributeValue> list, String nameKey) {
        // The test is a substring search on the trimmed text, so '1', '10', 'true' and 'untrue'
        // all give true, while 'TRUE' or 'yes' give false. The first attribute with a matching
        // name decides the result even when that result is false.
        for (AccountAttributeValue current : list) {
            if (current.name.equals(nameKey)) {
                String value = new String(current.valueBytes, StandardCharsets.UTF_8).trim();
                return value.contains("1") || value.contains("true");
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Compares a domain to a pattern label by label. Both must split into the same number of
     * dot-separated labels; a pattern label of '*' accepts any label, and other labels go to
     * wildcardMatch after both are lowercased. So 'mail.example.com' matches '*.example.com', but
     * 'a.mail.example.com' does not, because it has four labels against three.
     */
    static boolean domainMatches(String domain, String pattern) {
        String[] domainParts = domain.split("\\.");
        String[] patternParts = pattern.split("\\.");
        if (domainParts.length != patternParts.length) {
            return false;
        }
        for (int i = 0; i < domainParts.length; i++) {
            String domainPart = domainParts[i].toLowerCase();
            String patternPart = patternParts[i].toLowerCase();
            if (!patternPart.equals("*") && !wildcardMatch(domainPart, patternPart)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each '?' in the pattern stands for exactly one character, and every other character must
     * match exactly, so the lengths must be equal. 'mail?' matches 'mail2' but not 'mail' or
     * 'mail12'. A '*' inside a longer label has no special meaning here; it is compared as a plain
     * character.
     */
    private static boolean wildcardMatch(final String input, final String pattern) {
        int wildcard = '?';
        final int inputLength = input.length(), patternLength = pattern.length();
        if (inputLength != patternLength) {
            return false;
        }
        for (int i = 0; i < inputLength; i++) {
            char inputChar = input.charAt(i);
            char patternChar = pattern.charAt(i);
            if ((inputChar != patternChar) &&
                    (patternChar != wildcard)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Flags a leading or trailing space with an error on the field. Only the space character is
     * checked, not tabs or other whitespace. Empty text is left alone, and an error set earlier is
     * not cleared by this method when the text becomes valid.
     */
    public static void validateEditTextSpaces(Context context, EditText textview) {
        CharSequence text = textview.getText();
        int len = text.length();
        if (len > 0) {
            int spacechar = ' ';
            if (text.charAt(0) == spacechar || text.charAt(len - 1) == spacechar) {
                textview.setError(context.getString(R.string.account_setup_error_spaces));
            }
        }
    }

    /**
     * Fills the mail sync window list from the resource pair chosen by isEasOrEwsService, keeps
     * only the first entryCount items, selects a default, and keeps the summary equal to the
     * chosen entry.
     */
    public static void bindSyncWindowPreference(final Context context, final Account account,
                                                final ListPreference preference) {
        boolean isEas =
                EmailServiceUtils.isEasOrEwsService(context, account.hostAuthRecv.protocol);
        CharSequence[] entryValues = getSyncWindowValues(context, isEas);
        CharSequence[] allEntries = getSyncWindowEntries(context, isEas);
        int entryCount = allEntries.length;
        final Policy policy = account.policy;
        if (policy != null) {
            // With a policy, the item count comes from
            // ListPrefPopulator.limitForSize(maxEmailLookback). The entries and values arrays must
            // hold at least that many items, and the count must be at least 1 for the default
            // index to be valid.
            entryCount = ListPrefPopulator.limitForSize(policy.maxEmailLookback);
        }

        // The last entry is selected unless the default value is available
        final int defaultIndex = entryCount - 1;
        int selectedIndex = defaultIndex;

        final CharSequence[] trimEntries = new CharSequence[entryCount];
        final CharSequence[] trimEntryValues = new CharSequence[entryCount];
        // The default is the item whose value is 6 if it survives the trim; otherwise it is the
        // last kept item. For example, values 1 to 6 with a limit of 4 select index 3, value 4.
        // Every value must parse as an integer, or this loop throws NumberFormatException.
        for (int i = 0; i < entryCount; ++i) {
            trimEntries[i] = allEntries[i];
            trimEntryValues[i] = entryValues[i];
            // Integer.valueOf(...) == 6 unboxes the Integer and compares numbers, not references.
            // If 6 appeared twice, the later index would win.
            if (Integer.valueOf(entryValues[i].toString()) == 6) {
                selectedIndex = i;
            }
        }

        preference.setEntryValues(trimEntryValues);
        preference.setEntries(trimEntries);

        // setValueIndex goes through setValue, which persists the value when the preference is
        // persistent. Binding therefore writes the default over any value already saved under this
        // preference's key.
        preference.setValueIndex(selectedIndex);

        // getEntry reads the entry of the value just set, so the summary shows the default until
        // the user picks another item.
        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                        final int index = ((ListPreference) changedPreference)
                                .findIndexOfValue(newValue.toString());
                        // The listener only refreshes the summary from the picked value's index.
                        // It returns true so the preference keeps the new value; the entries it
                        // reads are the trimmed ones set above.
                        preference.setSummary(preference.getEntries()[index]);
                        return true;
                    }
                });
    }

    /**
     * Same flow as bindSyncWindowPreference, applied to the calendar window, with three
     * differences. The arrays are chosen by isEasService rather than isEasOrEwsService, a policy
     * limit comes from ListPrefPopulator.normalizeIndex(maxCalendarLookback), and the preferred
     * default value is 5.
     */
    public static void bindCalendarWindowPreference(final Context context, final Account account,
                                                    final ListPreference preference) {
        boolean isEas = EmailServiceUtils.isEasService(context, account.hostAuthRecv.protocol);
        CharSequence[] entryValues = getCalendarWindowValues(context, isEas);
        CharSequence[] allEntries = getCalendarWindowEntries(context, isEas);
        int entryCount = allEntries.length;
        final Policy policy = account.policy;
        if (policy != null) {
            entryCount = ListPrefPopulator.normalizeIndex(policy.maxCalendarLookback);
        }

        // The last entry is selected unless the default value is available
        final int defaultIndex = entryCount - 1;
        int selectedIndex = defaultIndex;

        final CharSequence[] trimEntries = new CharSequence[entryCount];
        final CharSequence[] trimEntryValues = new CharSequence[entryCount];
        for (int i = 0; i < entryCount; ++i) {
            trimEntries[i] = allEntries[i];
            trimEntryValues[i] = entryValues[i];
            // Value 5 is the preferred default. If the policy trim removes it, the last kept item
            // is selected instead.
            if (Integer.valueOf(entryValues[i].toString()) == 5) {
                selectedIndex = i;
            }
        }

        preference.setEntryValues(trimEntryValues);
        preference.setEntries(trimEntries);

        preference.setValueIndex(selectedIndex);

        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                        final int index = ((ListPreference) changedPreference)
                                .findIndexOfValue(newValue.toString());
                        preference.setSummary(preference.getEntries()[index]);
                        return true;
                    }
                });
    }

    /**
     * Binds the list to the window arrays carried by the service info, with no policy trim, and
     * selects the item whose value equals info.defaultSyncWindow. A null preference is ignored.
     */
    public static void bindServicePreference(EmailServiceInfo info,
                                             final ListPreference preference) {
        if (preference == null) {
            return;
        }

        final CharSequence[] windowEntryValues = info.windowEntryValues;
        final CharSequence[] windowEntries = info.windowEntries;

        preference.setEntryValues(windowEntryValues);
        preference.setEntries(windowEntries);

        // findPreferenceIndex looks the default up among the values just set, so setEntryValues
        // must run before this line.
        preference.setValueIndex(findPreferenceIndex(preference, info));
        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                        final int index = ((ListPreference) changedPreference)
                                .findIndexOfValue(newValue.toString());
                        preference.setSummary(preference.getEntries()[index]);
                        return true;
                    }
                });

    }

    /**
     * Converts the service's default window number to text and looks it up among the preference's
     * values. The result is -1 when that value is not listed.
     */
    private static int findPreferenceIndex(final ListPreference preference,
                                    final EmailServiceInfo info) {
        return preference.findIndexOfValue(String.valueOf(getServiceType(info)));
    }

    /**
     * Returns info.defaultSyncWindow, the value bindServicePreference preselects.
     */
    public static int getServiceType(EmailServiceInfo info) {
        return info.defaultSyncWindow;
    }

    /**
     * Computes the same default that bindSyncWindowPreference preselects, without needing a
     * preference: 6 when it lies within the policy limit, else the last value within the limit.
     * For example, with values 1 to 6 and limitForSize returning 3, the result is 3; without a
     * policy and with 6 present, the result is 6.
     */
    public static int getDefaultSyncWindow(Context context, Account account) {
        boolean isEas =
                EmailServiceUtils.isEasOrEwsService(context, account.hostAuthRecv.protocol);
        CharSequence[] entryValues = getSyncWindowValues(context, isEas);
        CharSequence[] allEntries = getSyncWindowEntries(context, isEas);
        final int entryCount = allEntries.length;

        // Now, select the proper entry based on server policies (for EAS)
        final Policy policy = account.policy;
        final int index;
        final int entriesSize;
        // Only the count is limited by the policy. The arrays themselves are the full resource
        // arrays, so the limit must not exceed their length.
        if (policy != null) {
            entriesSize = ListPrefPopulator.limitForSize(policy.maxEmailLookback);
        } else {
            entriesSize = entryCount;
        }

        for (int i = 0; i < entriesSize; i++) {
            if (Integer.valueOf(entryValues[i].toString()) == 6) {
                return Integer.parseInt(entryValues[i].toString());
            }
        }
        // The limit must be at least 1, since a limit of 0 would index entryValues at -1.
        index = entriesSize - 1;


        return Integer.parseInt(entryValues[index].toString());
    }

    /**
     * This method updates an existing account row by internalAccountId
     */
    private static void updateAccountRow(Context context, long internalAccountId, ContentValues cv) {
        ContentResolver resolver = context.getContentResolver();
        String[] whereArgs = {String.valueOf(internalAccountId)};
        // The row is matched on _id equal to the PIM account id the caller passes.
        int amntUpdated =
                resolver.update(AccountsContract.contentUri, cv, "_id = ?", whereArgs);
        // An update count of 0 is logged and otherwise ignored, so callers get no signal that
        // nothing changed.
        if (amntUpdated <= 0) {
            Logger2.warn(Logger2.TAG, "Unable to update the account:%d", internalAccountId);
        }
    }

    /**
     * Converts the internal account flags to the status stored in the account provider: 4 while
     * the setup is incomplete, 2 otherwise
     */
    private static int toAccountStatus(int flags) {
        // Bit 0x10 of the flags alone decides the result: flags 0x30 give 4, and flags 0x20 give
        // 2. registerAccount sets 0x10 before the account is saved, so a new account row written
        // through it starts with status 4.
        if ((flags & 0x10) != 0) {
            return 4;
        }
        return 2;
    }

    /**
     * Updates an existing account's provider row, then applies the provider-specific attribute
     * batch. The row takes the status derived from the current flags, plus capabilities when
     * asked. The row update happens even when that batch is skipped or fails.
     */
    private static void updateAccountRecord(final Context context,
                                            final Account account,
                                            final EmailAttributeInfo attributes,
                                            boolean updatesAccountCapabilities) {
        ContentValues cv = new ContentValues();
        cv.put("status", AccountSetupUtils.toAccountStatus(account.flags));

        // Capabilities are recomputed from the account only when the caller asks. addAccount asks;
        // registerAccount and addAccountWithBundle do not.
        if (updatesAccountCapabilities) {
            cv.put("capabilities",
                    account.getCapabilities(context));
        }

        updateAccountRow(context, account.pimAccountId, cv);

        applyAccountBatch(context, account, attributes);
    }

    private static void applyAccountBatch(final Context context,
                                          final Account account,
                                          final EmailAttributeInfo attributes) {
        final ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // EmailAttributeInfo adds its own operations keyed by pimAccountId. With null attributes
        // nothing is applied.
        if (attributes != null) {
            attributes.addOperations(operations, account.pimAccountId);
            try {
                // The batch runs against the account provider authority. A failing batch is logged
                // and swallowed, so saveAccount still reports success.
                cr.applyBatch("com.garrobex.account.provider", operations);
            } catch (Exception e) {
                Logger2.warnWithCause(BuildFlags.TAG, e,
                        "Failed to update PIM_TYPE_EMAIL for account %d", account.pimAccountId);
            }
        }
    }

    private static void finishAccountUpdate(final Context context,
                                            final Account account,
                                            final EmailAttributeInfo attributes,
                                            boolean updateCapabilities) {
        // Update path of saveAccount for an account that is already saved: the provider row and
        // attributes come first.
        updateAccountRecord(context, account, attributes, updateCapabilities);

        // The value getUpdateUri returns is not used here.
        account.getUpdateUri(context);
    }

    /**
     * Creation path of saveAccount. createAccountRecord writes the PIM account row and its
     * attributes and sets pimAccountId. Only after that is the email-side account saved, its
     * receiving host auth linked to account.id, and the styles, registration record and menu URIs
     * registered.
     */
    private static boolean completeAccountSetup(Context context, final Account account,
                                                EmailAttributeInfo attributes, Bundle notifications) {
        boolean registrationSucceeded = false;
        long internalAccountId =
                createAccountRecord(context, account, attributes, notifications);

        // -1 means the PIM insert failed, so none of the later steps run and the method returns
        // false.
        if (internalAccountId != -1L) {
            // A missing email address also returns false, but the PIM row written just above
            // stays. This method removes nothing; registerAccount's failure branch calls
            // AccountHelper.deleteAccountData.
            if (account.getEmailAddress() == null) {
                return false;
            }
            // The email account row, with its host auths, takes the PIM account's id.
            account.getSaveUri(context);
            HostAuth data = account.hostAuthRecv;
            // The host auth is keyed to account.id as it stands after the save call above, which
            // is why the save comes first.
            data.accountKey = account.id;
            data.update(context, data.toContentValues());
            // The results of these registrations are not checked, so a style or query-mode failure
            // still lets the method return true.
            registerAccountMailTypes(context, account);
            insertAccountRegistrationRecord(context, account);
            EmailMenuProvider.registerMenuUris(context);
            registrationSucceeded = true;
        }
        return registrationSucceeded;
    }

    /**
     * Treats a batch as successful when it returned at least as many results as operations were
     * queued. A null result array counts as failure, and the contents of individual results are
     * not inspected.
     */
    private static boolean hasBatchResults(ContentProviderResult[] pResults, int pExpectedCount) {
        return pResults != null && pResults.length >= pExpectedCount;
    }

    /**
     * Registers every style for the account: the email-message batch built here, then the
     * conversation, remote-search and meeting styles. replaceExisting reaches every StyleBatch
     * created on this path; it is true from updateAccountIcon and false during setup.
     */
    private static boolean registerInfrastructureTypes(final Context context,
                                                       final Account pAccount,
                                                       boolean replaceExisting) {
        final StyleBatch batch = StyleBatch
                .create(context, pAccount.pimAccountId, "com.garrobex.infrastructure",
                        "vnd.android.cursor.item/vnd.bb.email-message", 0, replaceExisting);

        // Display whether or not a draft is currently being synced
        AccountSetupUtils.registerDraftIcons(batch);

        // Add icons to messages, depending on a message's metadata
        AccountSetupUtils.registerMessageIcons(batch);

        AccountSetupUtils.registerSecondaryMessageText(batch);

        // The message batch is applied before the other registrations start, and each of those
        // builds and applies its own batch.
        boolean result = hasBatchResults(batch.apply(), batch.countOperations());

        // &= does not short-circuit, so every later registration still runs after an earlier one
        // fails. The result is true only if all four succeeded.
        result &= registerStyles(
                context, pAccount, "com.garrobex.infrastructure", 0, replaceExisting);
        result &= registerRemoteSearchIcons(context, pAccount, "com.garrobex.infrastructure", 0, replaceExisting);

        result &= registerMeetingIcons(context, pAccount, "com.garrobex.infrastructure", 0, replaceExisting);

        return result;
    }

    /**
     * Adds three text styles keyed 8192 (1 << 13) and 8320 (1 << 13 | 1 << 7), all with the same
     * template, mime string and style value. The 8320 primary-text entry also gets flag 4.
     * registerLevelOneMessageText adds the identical three entries to the conversation batch.
     */
    private static void registerSecondaryMessageText(final StyleBatch batch) {
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(1l << 13)
                .setMimeType("string/emailprovider_level_one_message")
                .setTemplateId(R.string.emailprovider_level_one_message)
                .setStyleValue(15487056);
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId((1l << 13) | (1l << 7))
                .setMimeType("string/emailprovider_level_one_message")
                .setTemplateId(R.string.emailprovider_level_one_message)
                .setStyleValue(15487056)
                .addFlag(4);
        batch.addTextStyle()
                .setElementPosition(ElementType.SecondaryText.getIndex())
                .setAccountId((1l << 13))
                .setMimeType("string/emailprovider_level_one_message")
                .setTemplateId(R.string.emailprovider_level_one_message)
                .setStyleValue(15487056);
    }

    private static void registerQueryModes(final Context context,
                                           final Account account) {
        // Inserts eight query-mode rows for the account's PIM id: sender appears under modes 1, 2
        // and 3, conversation under 1 and 2, and message, folder and meeting once each. Each
        // insert succeeds or fails on its own, and nothing is returned.
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.email-message", 1);
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.email-sender", 1);
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.email-conversation", 1);
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.email-conversation", 2);
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.email-sender", 2);
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.email-folder", 3);
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.email-sender", 3);
        registerQueryMode(context, account.pimAccountId, "vnd.android.cursor.item/vnd.bb.meeting-message", 1);
    }

    private static void registerQueryMode(final Context context, long accountId, String mimeType,
                                          int queryMode) {
        final ContentValues values = new ContentValues();
        values.put("account_id", Long.valueOf(accountId));
        values.put("mime_type", mimeType);
        values.put("query_mode", Integer.valueOf(queryMode));
        // A null URI from insert means the provider did not create the row. That is logged only,
        // and the remaining modes are still registered.
        if (context.getContentResolver().insert(RegistryContract.QueryModeTable.contentUri, values) == null) {
            Logger2.errorWithCause(BuildFlags.TAG, "Failed to register query mode with mime type registry");
        }
    }

    /**
     * Insert various Registry styles for draft related items
     */
    private static void registerDraftIcons(final StyleBatch batch) {
        // build a draft icon
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ic_draft_failed_sync)
                .setPackageName("drawable/emailprovider_ic_draft_failed_sync")
                .setAccountId(33L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(R.string.emailprovider_cd_message_error)
                .setMimeType("string/emailprovider_cd_message_error");
        // Keys in this batch combine single bits: 129 = 128 + 1, 96 = 64 + 32, 384 = 256 + 128 and
        // 320 = 256 + 64. Each key gets its own icon at the element position it names.
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_draft)
                .setPackageName("drawable/emailprovider_ca_message_draft")
                .setAccountId(129L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(R.string.emailprovider_cd_message_draft)
                .setMimeType("string/emailprovider_cd_message_draft");

        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_read)
                .setPackageName("drawable/emailprovider_ca_message_read")
                .setAccountId(64L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_read")
                .setTemplateId(R.string.emailprovider_cd_message_read);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ic_fail)
                .setPackageName("drawable/emailprovider_ic_fail")
                .setAccountId(32L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_error")
                .setTemplateId(R.string.emailprovider_cd_message_error);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ic_fail)
                .setPackageName("drawable/emailprovider_ic_fail")
                .setAccountId(96L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_error")
                .setTemplateId(R.string.emailprovider_cd_message_error);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_unread)
                .setPackageName("drawable/emailprovider_ca_message_unread")
                .setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_unread")
                .setTemplateId(R.string.emailprovider_cd_message_unread);
        // A text-only style for key 128 that adds flag 4 to the primary text without an icon.
        // registerStyles adds the same entry to the conversation batch.
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);
        // The six Status2 entries from here on are identical to the first six added by
        // registerStatusIcons for the conversation batch. A status icon changed in one place
        // therefore stays as it was in the other.
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.ca_sign)
                .setPackageName("drawable/ca_sign")
                .setAccountId(4194304L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_sign")
                .setTemplateId(R.string.emailprovider_cd_sign);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.ca_encrypt)
                .setPackageName("drawable/ca_encrypt")
                .setAccountId(8388608L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_encrypt")
                .setTemplateId(R.string.emailprovider_cd_encrypt);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_content_priority_high)
                .setPackageName("drawable/emailprovider_ii_content_priority_high")
                .setAccountId(2048L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_content_priority_high")
                .setTemplateId(R.string.emailprovider_cd_content_priority_high);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_content_priority_low)
                .setPackageName("drawable/emailprovider_ii_content_priority_low")
                .setAccountId(1024L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_content_priority_low")
                .setTemplateId(R.string.emailprovider_cd_content_priority_low);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_flag)
                .setPackageName("drawable/emailprovider_ii_flag")
                .setAccountId(16384L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_flag")
                .setTemplateId(R.string.emailprovider_cd_flag);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_attachment)
                .setPackageName("drawable/emailprovider_ii_attachment")
                .setAccountId(65536L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_attachment")
                .setTemplateId(R.string.emailprovider_cd_attachment);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_draft)
                .setPackageName("drawable/emailprovider_ca_message_draft")
                .setAccountId(1L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_draft")
                .setTemplateId(R.string.emailprovider_cd_message_draft);
        // Filed folders
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_filed_unread)
                .setPackageName("drawable/emailprovider_ca_message_filed_unread")
                .setAccountId(384L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_filed_unread")
                .setTemplateId(R.string.emailprovider_cd_message_filed_unread);

        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_filed_read)
                .setPackageName("drawable/emailprovider_ca_message_filed_read")
                .setAccountId(320L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_filed_read")
                .setTemplateId(R.string.emailprovider_cd_message_filed_read);

        // The three Status1 entries carry only an icon and a position, with no template or mime
        // string. registerStatusIcons ends with the same three.
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_replied)
                .setPackageName("drawable/emailprovider_ii_replied")
                .setAccountId(131072L)
                .setElementPosition(ElementType.Status1.getIndex());
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_replied_all)
                .setPackageName("drawable/emailprovider_ii_replied_all")
                .setAccountId(262144L)
                .setElementPosition(ElementType.Status1.getIndex());
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_forwarded)
                .setPackageName("drawable/emailprovider_ii_forwarded")
                .setAccountId(524288L)
                .setElementPosition(ElementType.Status1.getIndex());
    }

    /**
     * Insert various Registry styles for message related items
     */
    private static void registerMessageIcons(final StyleBatch batch) {
        // build a draft icon
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_draft)
                .setPackageName("drawable/emailprovider_ca_message_draft")
                .setAccountId(65L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_draft")
                .setTemplateId(R.string.emailprovider_cd_message_draft);

        // Keys again combine bits: 80 = 64 + 16, 272 = 256 + 16, 72 = 64 + 8 and 68 = 64 + 4. The
        // two sending entries below set a template but no mime string.
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_sent)
                .setPackageName("drawable/emailprovider_ca_message_sent")
                .setAccountId(16L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_sent")
                .setTemplateId(R.string.emailprovider_cd_message_sent);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_sent)
                .setPackageName("drawable/emailprovider_ca_message_sent")
                .setAccountId(80L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_sent")
                .setTemplateId(R.string.emailprovider_cd_message_sent);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_filed_read)
                .setPackageName("drawable/emailprovider_ca_message_filed_read")
                .setAccountId(272L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_filed_sent")
                .setTemplateId(R.string.emailprovider_cd_message_filed_sent);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_sending)
                .setPackageName("drawable/emailprovider_ca_message_sending")
                .setAccountId(8L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(R.string.emailprovider_cd_message_sending);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_sending)
                .setPackageName("drawable/emailprovider_ca_message_sending")
                .setAccountId(72L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(R.string.emailprovider_cd_message_sending);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_pending)
                .setPackageName("drawable/emailprovider_ca_message_pending")
                .setAccountId(4L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_pending")
                .setTemplateId(R.string.emailprovider_cd_message_pending);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ca_message_pending)
                .setPackageName("drawable/emailprovider_ca_message_pending")
                .setAccountId(68L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_pending")
                .setTemplateId(R.string.emailprovider_cd_message_pending);
    }

    /**
     * Conversation icons for mixed states
     */
    private static void putMixedStateIcons(HashMap<Long,
            Pair<Pair<Integer, String>, Pair<Integer, String>>> styles) {

        // Each map value pairs the drawable id and its resource name with the description string
        // id and its resource name, and registerStyles unpacks them into icon styles keyed by the
        // map key. A key reused by a later put method would replace the earlier entry; the four
        // put methods currently use disjoint keys.
        styles.put(192L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed,
                        "drawable/emailprovider_ca_conv_mixed"),
                Pair.create(R.string.emailprovider_cd_conv_mixed,
                        "string/emailprovider_cd_conv_mixed")));

        styles.put(224L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_error,
                        "drawable/emailprovider_ca_conv_mixed_error"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_error,
                        "string/emailprovider_cd_conv_mixed_error")));

        styles.put(448L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_filed,
                        "drawable/emailprovider_ca_conv_mixed_filed"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_filed,
                        "string/emailprovider_cd_conv_mixed_filed")));

        styles.put(480L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_filed_error,
                        "drawable/emailprovider_ca_conv_mixed_filed_error"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_filed_error,
                        "string/emailprovider_cd_conv_mixed_filed_error")));

        styles.put(452L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_filed_pending,
                        "drawable/emailprovider_ca_conv_mixed_filed_pending"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_filed_pending,
                        "string/emailprovider_cd_conv_mixed_filed_pending")));

        styles.put(456L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_filed_sending,
                        "drawable/emailprovider_ca_conv_mixed_filed_sending"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_filed_sending,
                        "string/emailprovider_cd_conv_mixed_filed_sending")));

        styles.put(464L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_filed_sent,
                        "drawable/emailprovider_ca_conv_mixed_filed_sent"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_filed_sent,
                        "string/emailprovider_cd_conv_mixed_filed_sent")));

        styles.put(196L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_pending,
                        "drawable/emailprovider_ca_conv_mixed_pending"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_pending,
                        "string/emailprovider_cd_conv_mixed_pending")));

        styles.put(200L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_sending,
                        "drawable/emailprovider_ca_conv_mixed_sending"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_sending,
                        "string/emailprovider_cd_conv_mixed_sending")));

        styles.put(208L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_mixed_sent,
                        "drawable/emailprovider_ca_conv_mixed_sent"),
                Pair.create(R.string.emailprovider_cd_conv_mixed_sent,
                        "string/emailprovider_cd_conv_mixed_sent")));
    }

    /**
     * Conversation icons for draft, sending and meeting states
     */
    private static void putDraftStateIcons(HashMap<Long,
            Pair<Pair<Integer, String>, Pair<Integer, String>>> styles) {

        // Keys here mix small single bits (1, 4, 8, 32) with combined ones: 33554704 = 33554432 +
        // 272, 4160 = 4096 + 64 and 4224 = 4096 + 128.
        styles.put(1L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_draft,
                        "drawable/emailprovider_ca_conv_draft"),
                Pair.create(R.string.emailprovider_cd_conv_draft,
                        "string/emailprovider_cd_conv_draft")));

        styles.put(33554432L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_all_sent,
                        "drawable/emailprovider_ca_conv_all_sent"),
                Pair.create(R.string.emailprovider_cd_conv_all_sent,
                        "string/emailprovider_cd_conv_all_sent")));

        styles.put(32L, Pair.create(
                Pair.create(R.drawable.emailprovider_ic_fail,
                        "drawable/emailprovider_ic_fail"),
                Pair.create(R.string.emailprovider_cd_conv_error,
                        "string/emailprovider_cd_conv_error")));

        styles.put(33554704L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_filed_all_sent,
                        "drawable/emailprovider_ca_conv_filed_all_sent"),
                Pair.create(R.string.emailprovider_cd_conv_filed_all_sent,
                        "string/emailprovider_cd_conv_filed_all_sent")));

        styles.put(4L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_sent_pending,
                        "drawable/emailprovider_ca_conv_sent_pending"),
                Pair.create(R.string.emailprovider_cd_conv_sent_pending,
                        "string/emailprovider_cd_conv_sent_pending")));

        styles.put(8L, Pair.create(
                Pair.create(R.drawable.emailprovider_ca_conv_sent_sending,
                        "drawable/emailprovider_ca_conv_sent_sending"),
                Pair.create(R.string.emailprovider_cd_conv_sent_sending,
                        "string/emailprovider_cd_conv_sent_sending")));

        styles.put(4160L, Pair.create(
                Pair.create(R.drawable.emailprovider_ic_meeting_invite_read,
                        "drawable/emailprovider_ic_meeting_invite_read"),
                Pair.create(R.string.emailprovider_cd_meeting_read,
                        "string/emailprovider_cd_meeting_read")));

        styles.put(4224L, Pair.create(
                Pair.create(R.drawable.emailprovider_ic_meeting_invite,
                        "drawable/emailprovider_ic_meeting_invite"),
                Pair.create(R.string.emailprovider_cd_meeting_unread,
                        "string/emailprovider_cd_meeting_unread")));
    }

    /*
     * Conversation icons for read states
     */
    private static void putReadStateIcons(HashMap<Long, Pair<Pair<Integer, String>, Pair<Integer, String>>> map) {

        // Every key in this map contains 64, for example 68 = 64 + 4 and 352 = 256 + 64 + 32. The
        // keys from 320 up add 256.
        map.put(64L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read,
                "drawable/emailprovider_ca_conv_read"), Pair.create(R.string.emailprovider_cd_conv_read,
                "string/emailprovider_cd_conv_read")));

        map.put(68L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_pending,
                "drawable/emailprovider_ca_conv_read_pending"), Pair.create(R.string.emailprovider_cd_conv_read_pending,
                "string/emailprovider_cd_conv_read_pending")));

        map.put(72L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_sending,
                "drawable/emailprovider_ca_conv_read_sending"), Pair.create(R.string.emailprovider_cd_conv_read_sending,
                "string/emailprovider_cd_conv_read_sending")));

        map.put(80L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_sent,
                "drawable/emailprovider_ca_conv_read_sent"), Pair.create(R.string.emailprovider_cd_conv_read_sent,
                "string/emailprovider_cd_conv_read_sent")));

        map.put(96L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_error,
                "drawable/emailprovider_ca_conv_read_error"), Pair.create(R.string.emailprovider_cd_conv_read_error,
                "string/emailprovider_cd_conv_read_error")));

        // Filed
        map.put(320L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_filed,
                "drawable/emailprovider_ca_conv_read_filed"), Pair.create(R.string.emailprovider_cd_conv_read_filed,
                "string/emailprovider_cd_conv_read_filed")));

        map.put(352L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_filed_error,
                "drawable/emailprovider_ca_conv_read_filed_error"), Pair.create(R.string.emailprovider_cd_conv_read_filed_error,
                "string/emailprovider_cd_conv_read_filed_error")));

        map.put(324L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_filed_pending,
                "drawable/emailprovider_ca_conv_read_filed_pending"),
                Pair.create(R.string.emailprovider_cd_conv_read_filed_pending,
                        "string/emailprovider_cd_conv_read_filed_pending")));

        map.put(328L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_filed_sending,
                "drawable/emailprovider_ca_conv_read_filed_sending"),
                Pair.create(R.string.emailprovider_cd_conv_read_filed_sending,
                        "string/emailprovider_cd_conv_read_filed_sending")));

        map.put(336L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_read_filed_sent,
                "drawable/emailprovider_ca_conv_read_filed_sent"), Pair.create(R.string.emailprovider_cd_conv_read_filed_sent,
                "string/emailprovider_cd_conv_read_filed_sent")));
    }

    /*
     * Conversation icons for unread states
     */
    private static void putUnreadStateIcons(HashMap<Long, Pair<Pair<Integer, String>, Pair<Integer, String>>> map) {

        // Every key in this map contains 128, for example 160 = 128 + 32 and 416 = 256 + 128 + 32.
        map.put(128L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread,
                "drawable/emailprovider_ca_conv_unread"), Pair.create(R.string.emailprovider_cd_conv_unread,
                "string/emailprovider_cd_conv_unread")));

        map.put(160L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread_error,
                "drawable/emailprovider_ca_conv_unread_error"), Pair.create(R.string.emailprovider_cd_conv_unread_error,
                "string/emailprovider_cd_conv_unread_error")));

        // Filed
        map.put(384L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread_filed,
                "drawable/emailprovider_ca_conv_unread_filed"), Pair.create(R.string.emailprovider_cd_conv_unread_filed,
                "string/emailprovider_cd_conv_unread_filed")));

        map.put(416L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread_filed_error,
                "drawable/emailprovider_ca_conv_unread_filed_error"), Pair.create(R.string.emailprovider_cd_conv_unread_filed_error,
                "string/emailprovider_cd_conv_unread_filed_error")));

        map.put(388L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread_filed_pending,
                "drawable/emailprovider_ca_conv_unread_filed_pending"), Pair.create(R.string.emailprovider_cd_conv_unread_filed_pending,
                "string/emailprovider_cd_conv_unread_filed_pending")));

        map.put(392L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread_filed_sending,
                "drawable/emailprovider_ca_conv_unread_filed_sending"),
                Pair.create(R.string.emailprovider_cd_conv_unread_filed_sending,
                        "string/emailprovider_cd_conv_unread_filed_sending")));

        map.put(132L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread_pending,
                "drawable/emailprovider_ca_conv_unread_pending"), Pair.create(R.string.emailprovider_cd_conv_unread_filed_pending,
                "string/emailprovider_cd_conv_unread_filed_pending")));

        map.put(136L, Pair.create(Pair.create(R.drawable.emailprovider_ca_conv_unread_sending,
                "drawable/emailprovider_ca_conv_unread_sending"), Pair.create(R.string.emailprovider_cd_conv_unread_sending,
                "string/emailprovider_cd_conv_unread_sending")));
    }

    /**
     * Register the conversation styles to the Registry Service
     */
    private static boolean registerStyles(final Context context,
                                          final Account pAccount,
                                          final String pPackageName,
                                          final int pTemplateId,
                                          boolean replaceExisting) {
        // setup a batch to receive
        StyleBatch batch = StyleBatch
                .create(context, pAccount.pimAccountId, pPackageName,
                        "vnd.android.cursor.item/vnd.bb.email-conversation", pTemplateId, replaceExisting);
        // The capacity of 63 only sizes the table. The four put methods add 36 entries in all, 10
        // read, 8 unread, 10 mixed and 8 draft.
        HashMap<Long, Pair<Pair<Integer, String>, Pair<Integer, String>>> styles
                = new HashMap<>(63);
        // For each listing add the state with the icon template and mime type string
        putReadStateIcons(styles);
        putUnreadStateIcons(styles);
        putMixedStateIcons(styles);
        putDraftStateIcons(styles);

        // HashMap iteration order is unspecified, so the icon styles enter the batch in no fixed
        // order. The keys are distinct, so this loop still adds exactly one primary icon per key.
        for (Long key : styles.keySet()) {
            // Every value from the put methods holds both pairs, so first and second are never
            // null here.
            Pair<Integer, String> icon = styles.get(key).first;
            Pair<Integer, String> subject = styles.get(key).second;
            batch.addIconStyle()
                    .setStyleResourceId(icon.first)
                    .setPackageName(icon.second)
                    .setAccountId(key)
                    .setElementPosition(ElementType.PrimaryIcon.getIndex())
                    .setTemplateId(subject.first)
                    .setMimeType(subject.second);
        }
        // Register for presence
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);
        // When we're mixed and have unread messages, show presence
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(192L)
                .addFlag(1);
        // The level-one text and status icons go into the same conversation batch before it is
        // applied.
        AccountSetupUtils.registerLevelOneMessageText(batch);

        // add Message State
        AccountSetupUtils.registerStatusIcons(batch);
        // The result covers only this conversation batch: it is true when apply returned a result
        // for every queued operation.
        return hasBatchResults(batch.apply(), batch.countOperations());
    }

    /**
     * Insert various Registry styles for status and state items such as message states
     */
    private static void registerStatusIcons(final StyleBatch batch) {
        // These nine entries match the nine status entries in registerDraftIcons, which are added
        // to the message batch instead of the conversation batch.
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.ca_sign)
                .setPackageName("drawable/ca_sign")
                .setAccountId(4194304L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_sign")
                .setTemplateId(R.string.emailprovider_cd_sign);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.ca_encrypt)
                .setPackageName("drawable/ca_encrypt")
                .setAccountId(8388608L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_encrypt")
                .setTemplateId(R.string.emailprovider_cd_encrypt);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_content_priority_high)
                .setPackageName("drawable/emailprovider_ii_content_priority_high")
                .setAccountId(2048L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_content_priority_high")
                .setTemplateId(R.string.emailprovider_cd_content_priority_high);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_content_priority_low)
                .setPackageName("drawable/emailprovider_ii_content_priority_low")
                .setAccountId(1024L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_content_priority_low")
                .setTemplateId(R.string.emailprovider_cd_content_priority_low);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_flag)
                .setPackageName("drawable/emailprovider_ii_flag")
                .setAccountId(16384L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_flag")
                .setTemplateId(R.string.emailprovider_cd_flag);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_attachment)
                .setPackageName("drawable/emailprovider_ii_attachment")
                .setAccountId(65536L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_attachment")
                .setTemplateId(R.string.emailprovider_cd_attachment);
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_replied)
                .setPackageName("drawable/emailprovider_ii_replied")
                .setAccountId(131072L)
                .setElementPosition(ElementType.Status1.getIndex());
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_replied_all)
                .setPackageName("drawable/emailprovider_ii_replied_all")
                .setAccountId(262144L)
                .setElementPosition(ElementType.Status1.getIndex());
        batch.addIconStyle()
                .setStyleResourceId(R.drawable.emailprovider_ii_forwarded)
                .setPackageName("drawable/emailprovider_ii_forwarded")
                .setAccountId(524288L)
                .setElementPosition(ElementType.Status1.getIndex());
    }

    /**
     * Sends the shortcut broadcast with TO_INSTALL_SHORTCUT and FORCE_UPDATE both true. The
     * isDuplicate argument lands in the removeShortcut slot, so the display name sent is always
     * account.displayName.
     */
    public static void updateShortcutOnly(Context context, Account account, boolean isDuplicate) {
        sendShortcutBroadcast(context, account, isDuplicate, true, false, true);
    }

    /**
     * TO_INSTALL_SHORTCUT is true and FORCE_UPDATE false. The email address replaces the display
     * name when isDuplicate is true.
     */
    public static void updateHubShortcut(Context context, Account account, boolean isDuplicate) {
        sendShortcutBroadcast(context, account, false, true, isDuplicate, false);
    }

    public static void updateAccountShortcut(Context context, Account account, boolean isDuplicate) {
        // Same as updateHubShortcut, but with TO_INSTALL_SHORTCUT false.
        sendShortcutBroadcast(context, account, false, false, isDuplicate, false);
    }

    private static void sendShortcutBroadcast(Context context, Account account,
            boolean removeShortcut, boolean updateFromHub, boolean isDuplicate, boolean updateShortcutOnly) {

        long accountId = account.id;
        // isDuplicate picks the email address over the display name as the shortcut label.
        String username = isDuplicate ? account.emailAddress : account.displayName;

        ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);

        Intent intent = new Intent("com.garrobex.hub.ui.MODIFY_SHORTCUT");
        // An explicit component targets the hub's broadcast receiver directly, so only that
        // receiver gets the intent.
        intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.HubBroadcastReceiver"));

        intent.putExtra("TO_INSTALL_SHORTCUT", updateFromHub);
        intent.putExtra("DISPLAY_NAME", username);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("FORCE_UPDATE", updateShortcutOnly);
        // The intent always goes to the current profile first.
        ProfileManager.sendBroadcast(context, currentProfile, intent);

        // When there is an owner admin and cross-profile is enabled, the same intent is also sent
        // to the lowest-serial profile.
        if (ProfileManager.hasOwnerAdmin(context) && ProfileManager.isCrossProfileEnabled(context)) {
            ProfileValue personalProfile = ProfileManager.getLowestSerialProfile(context);
            ProfileManager.sendBroadcast(context, personalProfile, intent);
        }
    }

    public static void updateAccountStatus(final Context context, int status, long internalAccountId){
        ContentValues cv = new ContentValues();
        // The status argument passes through toAccountStatus like account flags, so callers pass
        // flags: any value with bit 0x10 set stores 4, and anything else stores 2.
        cv.put("status", toAccountStatus(status));
        updateAccountRow(context, internalAccountId, cv);
    }

    private static void addDefaultNotificationOps(Context context, ArrayList<ContentProviderOperation> ops){
        // Each operation back-references result 0 for account_key, so these rows belong to
        // whatever the first operation in ops inserted; createAccountRecord puts the account
        // insert there. The defaults are LED on, LED colour -1, vibration on with count 1, sound
        // on with the system default notification sound, and HeadsUp 0.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "LedEnabled")
                .withValue("value", Boolean.TRUE)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "LedColour")
                .withValue("value", Integer.valueOf(-1))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "VibrationEnabled")
                .withValue("value", Integer.valueOf(1))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "VibrationCount")
                .withValue("value", Integer.valueOf(1))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "SoundEnabled")
                .withValue("value", Boolean.TRUE)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "SoundUri")
                .withValue("value", RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION).toString())
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "HeadsUp")
                .withValue("value", Integer.valueOf(0))
                .build());
    }
    private static void addNotificationOps(Bundle notifications, ArrayList<ContentProviderOperation> ops){
        // Copies the user's choices from the bundle into the same seven attribute names the
        // default path writes. A missing key falls back to the Bundle defaults: false for
        // booleans, 0 for ints and null for the ringtone URI. The vibration count is read from the
        // key notification-vibrate-pattern.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "LedEnabled")
                .withValue("value",
                        Boolean.valueOf(notifications.getBoolean("notifications-led-enabled")))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "LedColour")
                .withValue("value",
                        Integer.valueOf(notifications.getInt("notifications-led-color")))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "VibrationEnabled")
                .withValue("value",
                        Integer.valueOf(notifications.getInt("notifications-vibrate-enabled")))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "VibrationCount")
                .withValue("value",
                        Integer.valueOf(notifications.getInt("notification-vibrate-pattern")))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "SoundEnabled")
                .withValue("value",
                        Boolean.valueOf(notifications.getBoolean("notifications-sound-enabled")))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "SoundUri")
                .withValue("value",
                        notifications.getString("notifications-ringtone-uri"))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "HeadsUp")
                .withValue("value",
                        Integer.valueOf(notifications.getInt("notifications-heads-up-enabled")))
                .build());
    }

    private static void addAutoMarkReadOps(ArrayList<ContentProviderOperation> ops){
        // AutoMarkRead defaults to 1 under pim_type Email. Like every attribute insert in this
        // class, it points account_key at result 0.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Email")
                .withValue("name", "AutoMarkRead")
                .withValue("value", Integer.valueOf(1))
                .build());
    }

    /**
     * Adds nothing. createAccountRecord calls it for an account that is not delegated.
     */
    private static void addNoOpOps(ArrayList<ContentProviderOperation> ops){}

    private static void addFontOps(ArrayList<ContentProviderOperation> ops){
        // The font defaults are family and size 'None' and both text colours -16777216, all keyed
        // to the account inserted at result 0.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Font")
                .withValue("name", "FontFamily")
                .withValue("value", "None")
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Font")
                .withValue("name", "FontSize")
                .withValue("value", "None")
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Font")
                .withValue("name", "TextColorNewMail")
                .withValue("value", Integer.valueOf(-16777216))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Font")
                .withValue("name", "TextColorReplyOrForwardMail")
                .withValue("value", Integer.valueOf(-16777216))
                .build());
    }

    private static void addTrackingOps(ArrayList<ContentProviderOperation> ops){
        // Delivery and read receipt requests default to off, and SendReadReceipts defaults to 2.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "tracking")
                .withValue("name", "RequestDeliveryReceipts")
                .withValue("value", Boolean.FALSE)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "tracking")
                .withValue("name", "RequestReadReceipts")
                .withValue("value", Boolean.FALSE)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "tracking")
                .withValue("name", "SendReadReceipts")
                .withValue("value", Integer.valueOf(2))
                .build());
    }

    private static void addOutOfOfficeDefaults(ArrayList<ContentProviderOperation> ops){
        // Creates all thirteen out-of-office rows with zero, false or empty values.
        // saveOutOfOfficeSettings and markOutOfOfficeSyncStatus only update existing rows, so
        // their updates match nothing for an account without these inserts.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeSyncStatus")
                .withValue("value", Integer.valueOf(0))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeState")
                .withValue("value", Integer.valueOf(0))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeStartTime")
                .withValue("value", Long.valueOf(0L))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeEndTime")
                .withValue("value", Long.valueOf(0L))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgInternalEnabled")
                .withValue("value", Boolean.FALSE)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgInternalType")
                .withValue("value", Integer.valueOf(0))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgInternalBody")
                .withValue("value", "")
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgExternalKnownEnabled")
                .withValue("value", Boolean.FALSE)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgExternalKnownType")
                .withValue("value", Integer.valueOf(0))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgExternalKnownBody")
                .withValue("value", "")
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgExternalUnknownEnabled")
                .withValue("value", Boolean.FALSE)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgExternalUnknownType")
                .withValue("value", Integer.valueOf(0))
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "OutOfOffice")
                .withValue("name", "OutOfOfficeMsgExternalUnknownBody")
                .withValue("value", "")
                .build());
    }

    protected static void addOutOfOfficeUpdates(ArrayList<BatchOperation> ops,
            String selection, String outOfOfficeId, boolean enabled, int type, String bodyText, String enabledName,
            String typeName, String bodyName){
        // Appends the enabled, type and body updates for one reply audience. Each is selected by
        // the same account id and its own attribute name, in that order.
        ops.add(AccountSetupUtils.buildOutOfOfficeBoolUpdate(enabled, selection, outOfOfficeId, enabledName));
        ops.add(AccountSetupUtils.buildOutOfOfficeIntUpdate(type, selection, outOfOfficeId, typeName));
        ops.add(AccountSetupUtils.buildOutOfOfficeStringUpdate(bodyText, selection, outOfOfficeId, bodyName));
    }

    public static void saveOutOfOfficeSettings(Context context, String outOfOfficeId,
            int status, int state, String startTime, String endTime, boolean internalEnabled, int internalType,
            String internalBody, boolean externalEnabled, int externalType, String externalBody,
            boolean externalUnknownEnabled, int externalUnknownType, String externalUnknownBody){
        // Rewrites all thirteen out-of-office attributes for the account id string in
        // outOfOfficeId, in this order: times, then internal, known-external and unknown-external
        // replies, then state and sync status. All of them run in one BatchExecutor call.
        final ArrayList<BatchOperation> operations = new ArrayList<>();
        // The three placeholders are filled by each builder with the account id, OutOfOffice and
        // the attribute name. A row that was never created is not inserted, only left unmatched.
        final String selection = "account_key = ? AND pim_type = ? AND name= ?";
        Logger2.debug("OutOfOffice", "StartTime: %d", startTime);
        operations.add(
                buildOutOfOfficeStringUpdate(startTime, selection, outOfOfficeId, "OutOfOfficeStartTime"));
        Logger2.debug("OutOfOffice", "EndTime: %d", endTime);
        operations.add(
                buildOutOfOfficeStringUpdate(endTime, selection, outOfOfficeId, "OutOfOfficeEndTime"));
        addOutOfOfficeUpdates(operations, selection, outOfOfficeId, internalEnabled, internalType, internalBody,
                "OutOfOfficeMsgInternalEnabled", "OutOfOfficeMsgInternalType", "OutOfOfficeMsgInternalBody");
        addOutOfOfficeUpdates(operations, selection, outOfOfficeId, externalEnabled, externalType, externalBody,
                "OutOfOfficeMsgExternalKnownEnabled", "OutOfOfficeMsgExternalKnownType", "OutOfOfficeMsgExternalKnownBody");
        addOutOfOfficeUpdates(operations, selection, outOfOfficeId, externalUnknownEnabled, externalUnknownType, externalUnknownBody,
                "OutOfOfficeMsgExternalUnknownEnabled",
                "OutOfOfficeMsgExternalUnknownType",
                "OutOfOfficeMsgExternalUnknownBody");

        Logger2.debug("OutOfOffice", "State: %d", state);
        operations.add(buildOutOfOfficeIntUpdate(state, selection, outOfOfficeId, "OutOfOfficeState"));

        Logger2.debug("OutOfOffice", "Status: %d", status);
        operations.add(buildOutOfOfficeIntUpdate(status, selection, outOfOfficeId, "OutOfOfficeSyncStatus"));

        // Failures are logged inside applyAutoReplyBatch, and the caller gets no result.
        applyAutoReplyBatch(operations, context);
    }

    protected static void applyAutoReplyBatch(ArrayList<BatchOperation> ops, Context context){
        try {
            // Runs the operations against the account provider authority through BatchExecutor.
            // Any exception is logged and swallowed.
            BatchExecutor.execute(context.getContentResolver(), "com.garrobex.account.provider", ops);
        } catch (Exception e) {
            Logger2.error(BuildFlags.TAG, e, "failed to add Automatic Replies");
        }
    }
    public static int updateAccountDetails(Context context, Account updateAccount) {
        ContentValues values = new ContentValues();
        values.put("display_name", updateAccount.displayName);
        values.put("automatic_add_addresses_field_type", Integer.valueOf(updateAccount.automaticAddFieldType));
        values.put("automatic_add_addresses_list", updateAccount.automaticAddList);
        // The row is addressed by pimAccountId appended to the URI, so no selection is needed. The
        // return value is the number of rows changed, and 0 means no such row exists.
        Uri uri = ContentUris.withAppendedId(AccountsContract.contentUri, updateAccount.pimAccountId);
        return context.getContentResolver().update(uri, values, null, null);
    }

    /** Builds the account settings values stored with the account. */
    public static ContentValues getAccountValues(Account account) {
        // Collects the settings fields under their column keys. Booleans and ints are boxed before
        // they are put.
        ContentValues values = new ContentValues();
        values.put("displayName", account.getDisplayName());
        values.put("senderName", account.getSenderName());
        values.put("signature", account.getSignature());
        values.put("hardware_signature", Boolean.valueOf(account.hasHardwareSignature()));
        values.put("carrier_signature", Boolean.valueOf(account.hasCarrierSignature()));
        values.put("syncInterval", Integer.valueOf(account.syncInterval));
        values.put("flags", Integer.valueOf(account.flags));
        values.put("syncLookback", Integer.valueOf(account.syncLookback));
        values.put("calendarSyncLookback", Integer.valueOf(account.calendarSyncLookback));
        values.put("securitySyncKey", account.securitySyncKey);
        values.put("automatic_add_addresses_list", account.automaticAddList);
        values.put("automatic_add_addresses_field_type", Integer.valueOf(account.automaticAddFieldType));
        values.put("replySignature", account.getReplySignature());
        return values;
    }

    public static void applyAccountFlags(Account account, EmailServiceInfo info, boolean preloadAttachments,
            boolean extraSyncEnabled, boolean secureMessaging, boolean forceSync) {
        // Bit 0x100 is cleared first and set again only when both the caller and the service allow
        // preloading, so it follows the latest choice. Bits 0x4000, 0x8000 and 0x10000 are only
        // ever added here, never removed. For example, flags 0x4100 with every option false become
        // 0x4000.
        int flags = account.getFlags() & ~0x100;
        if (preloadAttachments && info.offerAttachmentPreload) {
            flags |= 0x100;
        }
        if (extraSyncEnabled) {
            flags |= 0x4000;
        }
        if (secureMessaging && info.offerSecureMessaging) {
            flags |= 0x8000;
        }
        // forceSync adds 0x10000 without any check against the service info.
        account.setFlags(forceSync ? flags | 0x10000 : flags);
    }

    public static void applySyncSettings(Context context, SetupData setupData, EmailServiceInfo info,
            Integer syncInterval, Integer syncLookback, Integer fallbackLookback, Integer calendarLookback) {
        Account account = setupData.getAccount();
        // syncInterval is always copied, whatever the service offers.
        account.syncInterval = syncInterval;
        // The mail lookback takes syncLookback when it is given and the service offers it.
        // Otherwise it takes fallbackLookback when that is given and offered, and otherwise it
        // keeps its old value. For example, syncLookback 3 with offerLookback false, plus fallback
        // 6 with offerFallbackLookback true, stores 6.
        if (syncLookback != null && info.offerLookback) {
            account.syncLookback = syncLookback;
        } else if (fallbackLookback != null && info.offerFallbackLookback) {
            account.syncLookback = fallbackLookback;
        }
        // The calendar lookback is set when it is given and either the service offers it or
        // isCalendarSupported holds.
        if (calendarLookback != null && (info.offerCalendarLookback || isCalendarSupported(context, setupData))) {
            account.calendarSyncLookback = calendarLookback;
        }
    }

    /**
     * Sets the lookback windows of the account being set up: the mail window (the service's
     * default window when the service offers no choice) and the calendar window.
     */
    public static void setSyncWindows(Context context, SetupData setupData, EmailServiceInfo info,
            int defaultWindow, int calendarWindow, int delegateWindow, int syncWindow) {
        // Passes syncWindow as the preferred lookback and defaultWindow as the fallback, and
        // assigns the account's current syncInterval back to itself.
        applySyncSettings(context, setupData, info, setupData.getAccount().syncInterval,
                syncWindow, defaultWindow, calendarWindow);
    }

    private static boolean isCalendarSupported(Context context, SetupData setupData) {
        // Requires capability bit 1 on the account and calendar sync turned on in the setup data.
        return setupData.getAccount().hasCapability(context, 1L) && setupData.isCalendarEnabled();
    }


    public static void insertAccountRegistrationRecord(Context context, Account account){
        // A row holding account.id is added to the AccountContract table only when
        // SecureEmailHelper.isUnifiedEmailSecure returns true. Otherwise nothing is written.
        if(SecureEmailHelper.isUnifiedEmailSecure(context, account)) {
            final ContentValues values = new ContentValues();
            values.put("account_id", Long.valueOf(account.id));
            context.getContentResolver().insert(AccountContract.contentUri, values);
        }
    }

    /**
     * Create a new Email account in the database.
     * @param account provider-agnostic account data
     * @param attributes list of attribute key-values
     * @param params bundle of other account parameters
     * @return database id of the new account.
     */
    private static long createAccountRecord(Context context, Account account,
            EmailAttributeInfo attributes, Bundle params){
        // The service info, chosen by the receiving host auth's protocol, supplies the account
        // type and subtype written below.
        EmailServiceInfo info =
            EmailServiceUtils.getServiceInfo(context, account.hostAuthRecv.protocol);
        int calendarColor = -1;
        // When AccountHelper.SyncSettings.findGoogleAccount finds an account with the same
        // address, that account's calendar colour is reused. -1 from either path means there is no
        // colour, and the next colour from AccountHelper is used instead.
        if (AccountHelper.SyncSettings.findGoogleAccount(account.emailAddress,
                context) != null) {
            AccountColorManager colorManager = new AccountColorManager(
                    context.getContentResolver(), context, account.emailAddress,
                    "com.google");
            calendarColor = colorManager.getCalendarColor();
        }
        if (calendarColor == -1) {
            calendarColor = AccountHelper.getNextAccountColor(context);
        }

        final ContentValues accountValues = new ContentValues();
        accountValues.put("application_name", "Email Services");
        accountValues.put("display_name", account.displayName);
        accountValues.put("name", account.emailAddress);
        // Capabilities are computed from the account here, so the row starts with them even though
        // registerAccount saves with updateCapabilities false.
        accountValues.put("capabilities", Long.valueOf(account.getCapabilities(context)));
        accountValues.put("type", info.accountType);
        // putApplicationIcon adds both the icon id and its resource name to the same values.
        putApplicationIcon(context, account, accountValues);
        accountValues.put("color",
                Integer.valueOf(calendarColor));
        // When registerAccount has set the 0x10 flag, this stores status 4.
        accountValues.put("status", Integer.valueOf(toAccountStatus(account.flags)));

        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        final ContentProviderResult[] batchResults;
        // This insert must stay at index 0, because every attribute insert below back-references
        // result 0 to fill account_key with the new account's id.
        ops.add(ContentProviderOperation.newInsert(AccountsContract.contentUri)
                .withValues(accountValues)
                .build());

        // PIM extensions
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Message")
                .withValue("name", "MessagingServicePackage")
                .withValue("value", context.getPackageName())
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Message")
                .withValue("name", "MessagingServiceClass")
                .withValue("value", EmailMessagingService.class.getName())
                .build());

        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Message")
                .withValue("name", "AccountSubType")
                .withValue("value", info.accountSubtype)
                .build());

        // Protocol version and server type are written only when they are present in params.
        // params must be non-null, because containsKey is called on it directly.
        if (params.containsKey("validate_protocol_version")) {
            ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                    .withValueBackReference("account_key", 0)
                    .withValue("pim_type", "Message")
                    .withValue("name", "AccountProtocolVersion")
                    .withValue("value",
                            params.getString("validate_protocol_version"))
                    .build());
        }

        if (params.containsKey("validate_server_type")) {
            ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                    .withValueBackReference("account_key", 0)
                    .withValue("pim_type", "Message")
                    .withValue("name", "AccountServerType")
                    .withValue("value",
                            params.getString("validate_server_type"))
                    .build());
        }

        // Default SyncLookback
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Message")
                .withValue("name", "SyncWindow")
                .withValue("value", Integer.valueOf(account.getSyncLookback()))
                .build());

        addFontOps(ops);

        // A params bundle without notifications gets the same default set addAccountDefaults
        // builds, with notifications enabled.
        Bundle notifications = params.getBundle("notifications");
        if (notifications == null){
            notifications = new Bundle();
            notifications.putBoolean("use-default-notifications", true);
            notifications.putBoolean("notifications-enabled", true);
        }
        // NotificationsEnabled is read with getBoolean, so a bundle that lacks the key stores
        // false.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "Notifications")
                .withValue("name", "NotificationsEnabled")
                .withValue("value", Boolean.valueOf(notifications.getBoolean(
                        "notifications-enabled")))
                .build());
        // use-default-notifications chooses between the fixed defaults and the user's values from
        // the bundle. Both paths write the same seven attribute names.
        if(notifications.getBoolean("use-default-notifications")){
            addDefaultNotificationOps(context, ops);
        } else{
            addNotificationOps(notifications, ops);
        }

        addOutOfOfficeDefaults(ops);

        addTrackingOps(ops);

        // Delegated accounts also get the delegate address and IsDelegate rows; other accounts get
        // nothing extra.
        if(account.isDelegated()) {
            addDelegateOps(ops, account.getDelegateAddress(context));
        }else{
            addNoOpOps(ops);
        }
        addAutoMarkReadOps(ops);

        // append all provider-specific operations
        if (attributes == null) {
            // A null attributes argument is replaced with EmailAttributeInfo.obtain(null, null,
            // context), so its operations are still appended.
            attributes = EmailAttributeInfo.obtain(null, null, context);
        }
        long id = -1L;
        // Provider-specific operations are appended after all the shared ones and receive -1 as
        // the account id, because the real id is not known until the batch has run.
        attributes.addOperations(ops, -1L);
        try {
            batchResults = context.getContentResolver()
                    .applyBatch("com.garrobex.account.provider", ops);
            // The new id is the second path segment of the first result's URI; for example, a URI
            // ending in accounts/42 gives 42. Any exception, including a failed batch or a
            // non-numeric segment, is logged and leaves the id at -1.
            if (batchResults.length > 0 && batchResults[0] != null
                    && batchResults[0].uri != null) {
                final String accountId = batchResults[0].uri.getPathSegments().get(1);
                Logger2.info(Logger2.TAG, "New account id is %s", accountId);
                if (accountId != null) {
                    id = Long.parseLong(accountId);
                }
            }
        } catch (Exception e) {
            Logger2.error(BuildFlags.TAG, e, "Unable to insert the new account");
        }

        //Update the internal account id
        account.pimAccountId = id;

        // pimAccountId was set to this id just above even on failure, so a failed insert leaves it
        // at -1, which completeAccountSetup checks.
        return id;
    }

    private static void addDelegateOps(ArrayList<ContentProviderOperation> ops, String delegateEmail){
        // Stores the delegate address and IsDelegate true, both keyed to the account inserted at
        // result 0.
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "delegate")
                .withValue("name", "DelegateEmailAddress")
                .withValue("value",
                        delegateEmail)
                .build());
        ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                .withValueBackReference("account_key", 0)
                .withValue("pim_type", "delegate")
                .withValue("name", "IsDelegate")
                .withValue("value",
                        Boolean.TRUE)
                .build());
    }

    private static void putApplicationIcon(Context context, Account pAccount, ContentValues accountValues) {
        // Chooses one of four icons. The work variants apply when an owner admin exists and
        // cross-profile is enabled, the plain ones otherwise, and each is split into delegated and
        // normal accounts. Both the drawable id and its resource name are stored.
        if (ProfileManager.hasOwnerAdmin(context) && ProfileManager.isCrossProfileEnabled(context)) {
            if (pAccount.isDelegated()) {
                accountValues.put("application_icon",
                        Integer.valueOf(R.drawable.emailprovider_ic_email_shared_delegate_work));
                accountValues.put("application_icon_res_name",
                        "drawable/emailprovider_ic_email_shared_delegate_work");

            } else {
                accountValues.put("application_icon",
                        Integer.valueOf(R.drawable.emailprovider_ic_email_work));
                accountValues.put("application_icon_res_name",
                        "drawable/emailprovider_ic_email_work");
            }
        } else {
            if (pAccount.isDelegated()) {
                accountValues.put("application_icon",
                        Integer.valueOf(R.drawable.emailprovider_ic_email_shared_delegate));
                accountValues.put("application_icon_res_name",
                        "drawable/emailprovider_ic_email_shared_delegate");
            } else {
                accountValues.put("application_icon",
                        Integer.valueOf(R.drawable.emailprovider_ic_email_white));
                accountValues.put("application_icon_res_name",
                        "drawable/emailprovider_ic_email_white");
            }

        }
    }

    private static void registerAccountMailTypes(final Context context, final Account pAccount) {
        final ContentValues values = new ContentValues();
        values.put("account_id", Long.valueOf(pAccount.pimAccountId));
        values.put("mime_type",
                "vnd.android.cursor.item/vnd.bb.email-message");
        values.put("template_id", Integer.valueOf(0));
        // Inserts the account's email-message style row with template 0 first, then registers
        // every style without replacing existing ones, then the query modes. None of the results
        // are checked.
        context.getContentResolver().insert(RegistryContract.StyleTable.contentUri, values);
        // infrastructure icons
        AccountSetupUtils.registerInfrastructureTypes(context, pAccount, false);
        AccountSetupUtils.registerQueryModes(context, pAccount);
    }

    public static boolean addAccount(Context context, Account pAccount) {
        // Calls addAccountDefaults with updateCapabilities true, which matters only when the
        // account is already saved.
        return addAccountDefaults(context, pAccount, true);
    }

    /**
     * Adds an account to the Email provider with default notification
     *
     * @param context the context
     * @param account the account
     * @return true if account was successfully added. false otherwise.
     */
    public static boolean addAccountDefaults(Context context,
                                             Account account,
                                             boolean updateCapabilities){
        // Builds a fresh params bundle that holds only the default notification choice.
        // createAccountRecord therefore writes no protocol version or server type attributes for
        // accounts added this way.
        Bundle params = new Bundle();
        Bundle notifications = new Bundle();
        notifications.putBoolean("use-default-notifications", true);
        notifications.putBoolean("notifications-enabled", true);
        params.putBundle("notifications", notifications);
        return saveAccount(context, account, null, updateCapabilities, params);
    }

    public static boolean saveAccount(Context context, Account account,
                                      EmailAttributeInfo attributes,
                                      boolean updateCapabilities,
                                      Bundle params) {
        boolean result;
        // isSaved picks creation or update. Creation runs completeAccountSetup and, on success,
        // inserts the default quick responses. The update path always reports success.
        if (!account.isSaved()) {
            result = completeAccountSetup(context, account, attributes, params);
            if (result) {
                String[] quickResponses =
                        context.getResources().getStringArray(R.array.default_quick_responses);

                // One ContentValues object is reused. account_key stays fixed and quickResponse is
                // overwritten for each non-empty string, so every insert carries exactly one
                // response.
                ContentValues cv = new ContentValues();
                cv.put("account_key", Long.valueOf(account.id));
                final ContentResolver cr = context.getContentResolver();
                for (String quickResponse : quickResponses) {
                    // Empty entries in default_quick_responses are skipped, so a blank array item
                    // produces no row.
                    if (!TextUtils.isEmpty(quickResponse)) {
                        cv.put("quickResponse", quickResponse);
                        cr.insert(QuickResponseContract.contentUri, cv);
                    }
                }
            }
        } else {
            finishAccountUpdate(context, account, attributes, updateCapabilities);
            result = true;
        }

        // On any success the provider is touched so that observers learn of the change; a failed
        // creation touches nothing.
        if (result) {
            // notify the EmailProvider that an account was changed
            ProviderHelper.touchProvider(context);
        }

        return result;
    }

    /** Adds an account to the Email provider */
    public static boolean addAccountWithBundle(Context context, Account pAccount, Bundle confirmBundle) {
        // confirmBundle is changed in place: its notifications entry is replaced by the default
        // set. Its other entries, such as validate_protocol_version and validate_server_type,
        // still reach createAccountRecord.
        Bundle notifications = new Bundle();
        notifications.putBoolean("use-default-notifications", true);
        notifications.putBoolean("notifications-enabled", true);
        confirmBundle.putBundle("notifications", notifications);
        return saveAccount(context, pAccount, null, false, confirmBundle);
    }

    private static boolean registerRemoteSearchIcons(Context context,
                                                     final Account pAccount,
                                                     final String pPackageName,
                                                     final int pTemplateId,
                                                     boolean replaceExisting) {
        // Registers two mime types, each with the search icon and a flag-4 primary text, in one
        // batch per type.
        StyleBatch batch;
        boolean result;
        // starts a remote search
        batch = StyleBatch
                .create(context, pAccount.pimAccountId, pPackageName,
                        "vnd.android.cursor.item/vnd.bb.remote-search-launch-item", pTemplateId, replaceExisting);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_search)
                .setPackageName("drawable/emailprovider_ic_search").setAccountId(0L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());
        batch.addTextStyle().setAccountId(0L).setElementPosition(ElementType.PrimaryText.getIndex())
                .addFlag(4);
        result = hasBatchResults(batch.apply(), batch.countOperations());

        batch = StyleBatch
                .create(context, pAccount.pimAccountId, pPackageName,
                        "vnd.android.cursor.item/vnd.bb.remote-search-fetch-more", pTemplateId, replaceExisting);
        // retrieve more results
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_search)
                .setPackageName("drawable/emailprovider_ic_search").setAccountId(0L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());
        batch.addTextStyle().setAccountId(0L).setElementPosition(ElementType.PrimaryText.getIndex())
                .addFlag(4);
        // && short-circuits, so the fetch-more batch is not applied at all when the launch batch
        // failed.
        result = result && hasBatchResults(batch.apply(), batch.countOperations());
        return result;
    }

    /*
     * Registers the meeting message styles
     */
    private static boolean registerMeetingIcons(Context context,
                                             final Account pAccount,
                                             final String pPackageName,
                                             final int pTemplateId,
                                             boolean replaceExisting) {
        // All meeting styles go into one batch under the meeting-message mime type. Large keys add
        // 64 or 128 to a high bit: 8796093022336 = 2^43 + 128 and 8796093022272 = 2^43 + 64, and
        // the icons named _read take the +64 keys. Likewise 268435472 = 2^28 + 16 and 4112 = 4096
        // + 16.
        final StyleBatch batch = StyleBatch
                .create(context, pAccount.pimAccountId, pPackageName,
                        "vnd.android.cursor.item/vnd.bb.meeting-message", pTemplateId, replaceExisting);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ca_message_sent)
                .setPackageName("drawable/emailprovider_ca_message_sent").setAccountId(16L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_sent")
                .setTemplateId(R.string.emailprovider_cd_message_sent);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ca_message_sent)
                .setPackageName("drawable/emailprovider_ca_message_sent").setAccountId(4398046511104L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_sent")
                .setTemplateId(R.string.emailprovider_cd_message_sent);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ca_message_sent)
                .setPackageName("drawable/emailprovider_ca_message_sent").setAccountId(268435472L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_sent")
                .setTemplateId(R.string.emailprovider_cd_message_sent);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ca_message_sent)
                .setPackageName("drawable/emailprovider_ca_message_sent").setAccountId(4112L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_sent")
                .setTemplateId(R.string.emailprovider_cd_message_sent);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_invite)
                .setPackageName("drawable/emailprovider_ic_meeting_invite").setAccountId(4224L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_unread")
                .setTemplateId(R.string.emailprovider_cd_meeting_unread);
        // The unread-key entries, the +128 ones, also get a primary text style with flag 4, the
        // same flag registerStyles gives key 128.
        batch.addTextStyle().setAccountId(4224L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_invite_read)
                .setPackageName("drawable/emailprovider_ic_meeting_invite_read").setAccountId(4160L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_accepted)
                .setPackageName("drawable/emailprovider_ic_meeting_accepted").setAccountId(8796093022336L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_accepted")
                .setTemplateId(R.string.emailprovider_cd_meeting_accepted);
        batch.addTextStyle().setAccountId(8796093022336L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_accepted_read)
                .setPackageName("drawable/emailprovider_ic_meeting_accepted_read").setAccountId(8796093022272L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_accepted_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_accepted_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_declined)
                .setPackageName("drawable/emailprovider_ic_meeting_declined").setAccountId(17592186044544L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setTemplateId(R.string.emailprovider_cd_meeting_declined);
        batch.addTextStyle().setAccountId(17592186044544L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_declined_read)
                .setPackageName("drawable/emailprovider_ic_meeting_declined_read").setAccountId(17592186044480L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_declined_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_declined_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_tentatively_accepted)
                .setPackageName("drawable/emailprovider_ic_meeting_tentatively_accepted").setAccountId(35184372088960L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_tentatively_accepted")
                .setTemplateId(R.string.emailprovider_cd_meeting_tentatively_accepted);
        batch.addTextStyle().setAccountId(35184372088960L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_tentatively_accepted_read)
                .setPackageName("drawable/emailprovider_ic_meeting_tentatively_accepted_read").setAccountId(35184372088896L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_tentatively_accepted_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_tentatively_accepted_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_cancelled)
                .setPackageName("drawable/emailprovider_ic_meeting_cancelled").setAccountId(268435584L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_canceled")
                .setTemplateId(R.string.emailprovider_cd_meeting_canceled);
        batch.addTextStyle().setAccountId(268435584L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_cancelled_read)
                .setPackageName("drawable/emailprovider_ic_meeting_cancelled_read").setAccountId(268435520L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_canceled_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_canceled_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ii_content_priority_high)
                .setPackageName("drawable/emailprovider_ii_content_priority_high").setAccountId(2048L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_content_priority_high")
                .setTemplateId(R.string.emailprovider_cd_content_priority_high);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ii_content_priority_low)
                .setPackageName("drawable/emailprovider_ii_content_priority_low").setAccountId(1024L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_content_priority_low")
                .setTemplateId(R.string.emailprovider_cd_content_priority_low);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ii_flag)
                .setPackageName("drawable/emailprovider_ii_flag").setAccountId(16384L)
                .setElementPosition(ElementType.Status2.getIndex())
                .setMimeType("string/emailprovider_cd_flag")
                .setTemplateId(R.string.emailprovider_cd_flag);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_accepted)
                .setPackageName("drawable/emailprovider_ic_meeting_accepted").setAccountId(134217856L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_accepted")
                .setTemplateId(R.string.emailprovider_cd_meeting_accepted);
        batch.addTextStyle().setAccountId(134217856L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_accepted_read)
                .setPackageName("drawable/emailprovider_ic_meeting_accepted_read").setAccountId(134217792L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_accepted_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_accepted_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_declined)
                .setPackageName("drawable/emailprovider_ic_meeting_declined").setAccountId(268435584L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_declined")
                .setTemplateId(R.string.emailprovider_cd_meeting_declined);
        batch.addTextStyle().setAccountId(268435584L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_declined_read)
                .setPackageName("drawable/emailprovider_ic_meeting_declined_read").setAccountId(268435520L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_declined_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_declined_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_tentatively_accepted)
                .setPackageName("drawable/emailprovider_ic_meeting_tentatively_accepted").setAccountId(536871040L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_tentatively_accepted")
                .setTemplateId(R.string.emailprovider_cd_meeting_tentatively_accepted);
        batch.addTextStyle().setAccountId(536871040L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_tentatively_accepted_read)
                .setPackageName("drawable/emailprovider_ic_meeting_tentatively_accepted_read").setAccountId(536870976L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_tentatively_accepted_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_tentatively_accepted_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_cancelled)
                .setPackageName("drawable/emailprovider_ic_meeting_cancelled").setAccountId(67108992L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_canceled")
                .setTemplateId(R.string.emailprovider_cd_meeting_canceled);
        batch.addTextStyle().setAccountId(67108992L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_cancelled_read)
                .setPackageName("drawable/emailprovider_ic_meeting_cancelled_read").setAccountId(67108928L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_canceled_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_canceled_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_invite_read)
                .setPackageName("drawable/emailprovider_ic_meeting_invite_read").setAccountId(4160L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_read")
                .setTemplateId(R.string.emailprovider_cd_meeting_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ic_meeting_invite)
                .setPackageName("drawable/emailprovider_ic_meeting_invite").setAccountId(4224L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_unread")
                .setTemplateId(R.string.emailprovider_cd_meeting_unread);
        batch.addTextStyle().setAccountId(4224L)
                .setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(4);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ca_message_sent)
                .setPackageName("drawable/emailprovider_ca_message_sent").setAccountId(4112L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_meeting_unread")
                .setTemplateId(R.string.emailprovider_cd_meeting_unread);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ca_message_read)
                .setPackageName("drawable/emailprovider_ca_message_read").setAccountId(64L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_read")
                .setTemplateId(R.string.emailprovider_cd_message_read);
        batch.addIconStyle().setStyleResourceId(R.drawable.emailprovider_ca_message_unread)
                .setPackageName("drawable/emailprovider_ca_message_unread").setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex())
                .setMimeType("string/emailprovider_cd_message_unread")
                .setTemplateId(R.string.emailprovider_cd_message_unread);
        // Succeeds only when the batch returns a result for every queued operation.
        return hasBatchResults(batch.apply(), batch.countOperations());
    }

    public static boolean updateAccountIcon(Context context, Account account) {
        boolean result;
        // update the conversation icons
        result = registerInfrastructureTypes(context, account, true);
        // update the application icon of the account
        ContentValues values = new ContentValues();
        putApplicationIcon(context, account, values);
        final String pimAccountId = String.valueOf(account.pimAccountId);
        final String[] whereArgs = {pimAccountId};
        // The row update runs even when the style registration failed, because the two results are
        // combined only afterwards.
        int rowsUpdated = context.getContentResolver()
                .update(AccountsContract.contentUri,
                        values, "_id = ?", whereArgs);
        // The method reports true only when the styles registered and at least one account row was
        // updated.
        result = result && (rowsUpdated > 0);
        return result;
    }

    private static void registerLevelOneMessageText(final StyleBatch batch) {
        // Adds to the conversation batch the same three text styles that
        // registerSecondaryMessageText adds to the message batch.
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(1l << 13)
                .setMimeType("string/emailprovider_level_one_message")
                .setTemplateId(R.string.emailprovider_level_one_message)
                .setStyleValue(15487056);
        batch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId((1l << 13) | (1l << 7))
                .setMimeType("string/emailprovider_level_one_message")
                .setTemplateId(R.string.emailprovider_level_one_message)
                .setStyleValue(15487056)
                .addFlag(4);
        batch.addTextStyle()
                .setElementPosition(ElementType.SecondaryText.getIndex())
                .setAccountId((1l << 13))
                .setMimeType("string/emailprovider_level_one_message")
                .setTemplateId(R.string.emailprovider_level_one_message)
                .setStyleValue(15487056);
    }

    public static Dialog setDialogButtonColors(final Dialog dialog, final Resources resources,
                                               final int buttonColorId) {
        // AlertDialog.getButton can return null before the dialog is created, so the colours are
        // set in the show listener. Any OnShowListener set earlier is replaced, and the same
        // dialog is returned for chaining.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog passed in must be an AlertDialog, or this cast throws when it is
                // shown.
                AlertDialog d = (AlertDialog) dialogInterface;
                TextView cancelButton = d.getButton(Dialog.BUTTON_NEGATIVE);
                TextView okButton = d.getButton(Dialog.BUTTON_POSITIVE);
                TextView neutralButton = d.getButton(Dialog.BUTTON_NEUTRAL);
                // A dialog without one of the three buttons just skips that button.
                if (cancelButton != null) {
                    cancelButton.setTextColor(resources.getColor(R.color.dialog_button_text));
                }
                if (okButton != null) {
                    okButton.setTextColor(resources.getColor(R.color.dialog_button_text));
                }
                if (neutralButton != null) {
                    neutralButton.setTextColor(resources.getColor(R.color.dialog_button_text));
                }
            }
        });
        return dialog;
    }
    public static int getDefaultCalendarWindow(Context context, Account pAccount) {
        // Calendar counterpart of getDefaultSyncWindow. It returns 5 if that value survives the
        // normalizeIndex limit, else the last value within the limit, using the isEasService
        // arrays like bindCalendarWindowPreference.
        boolean isEas = EmailServiceUtils.isEasService(context, pAccount.hostAuthRecv.protocol);
        CharSequence[] entryValues = getCalendarWindowValues(context, isEas);
        CharSequence[] allEntries = getCalendarWindowEntries(context, isEas);
        int entryCount = allEntries.length;
        final Policy policy = pAccount.policy;
        if (policy != null) {
            entryCount = ListPrefPopulator.normalizeIndex(policy.maxCalendarLookback);
        }
        for (int i = 0; i < entryCount; i++) {
            if (Integer.valueOf(entryValues[i].toString()) == 5) {
                return Integer.parseInt(entryValues[i].toString());
            }
        }
        // As in getDefaultSyncWindow, the limit must be at least 1 for this index to be valid.
        final int index = entryCount - 1;
        return Integer.parseInt(entryValues[index].toString());
    }

    public static int getDefaultDelegateWindow(Context context, Account pAccount) {
        CharSequence[] entryValues = getDelegateWindowValues(context);
        // The loop bound comes from the entries array but indexes the values array, so the two
        // delegate arrays must be the same length.
        final int entryCount = getDelegateWindowEntries(context).length;
        for (int i = 0; i < entryCount; i++) {
            // Returns 20 when it is present; otherwise the last value is returned.
            if (Integer.valueOf(entryValues[i].toString()) == 20) {
                return Integer.parseInt(entryValues[i].toString());
            }
        }
        return Integer.parseInt(entryValues[entryCount - 1].toString());
    }


    public static void bindDelegateWindowPreference(final Context context, final Account pAccount, final ListPreference preference) {
        if (preference == null) {
            return;
        }
        // Binds the full delegate window arrays with no policy trim.
        CharSequence[] entryValues = getDelegateWindowValues(context);
        CharSequence[] allEntries = getDelegateWindowEntries(context);
        final int entryCount = allEntries.length;

        int selectedIndex = -1;

        for (int i = 0; i < entryCount; ++i) {
            // The code relies on delegate_window_values holding 20; otherwise selectedIndex stays
            // -1 and that reaches setValueIndex.
            if (Integer.valueOf(entryValues[i].toString()) == 20) {
                selectedIndex = i;
            }
        }
        preference.setEntries(allEntries);
        preference.setEntryValues(entryValues);

        preference.setValueIndex(selectedIndex);

        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                        final int index = ((ListPreference) changedPreference)
                                .findIndexOfValue(newValue.toString());
                        preference.setSummary(preference.getEntries()[index]);
                        return true;
                    }
                });
    }

    static CharSequence[] getCalendarWindowEntries(Context context, boolean isEas) {
        // Entries, the labels, and values are paired by index, so each entries array and its
        // values array must have the same length and order. isEas selects the resource pair.
        return context.getResources().getTextArray(isEas ? R.array.calendar_window_entries_eas :
                R.array.calendar_window_entries);
    }

    static CharSequence[] getCalendarWindowValues(Context context, boolean isEas) {
        return context.getResources().getTextArray(isEas ? R.array.calendar_window_values_eas :
                R.array.calendar_window_values);
    }

    static CharSequence[] getSyncWindowEntries(Context context, boolean isEas) {
        // Callers choose these arrays with isEasOrEwsService, while the calendar arrays above are
        // chosen with isEasService.
        return context.getResources().getTextArray(isEas ? R.array.account_settings_mail_window_entries_eas_or_ews :
                R.array.account_settings_mail_window_entries);
    }

    static CharSequence[] getSyncWindowValues(Context context, boolean isEas) {
        return context.getResources().getTextArray(isEas ? R.array.account_settings_mail_window_values_eas_or_ews :
                R.array.account_settings_mail_window_values);
    }

    private static CharSequence[] getDelegateWindowValues(Context context) {
        // The delegate arrays have a single variant shared by all services.
        return context.getResources().getTextArray(R.array.delegate_window_values);
    }

    private static CharSequence[] getDelegateWindowEntries(Context context) {
        return context.getResources().getTextArray(R.array.delegate_window_entries);
    }

    public static boolean registerAccount(Context context, final SetupData setupData,
        EmailAttributeInfo attributes, EmailServiceInfo serviceInfo, boolean syncEmail,
        boolean syncCalendar, boolean syncContacts, boolean syncTasks,
        boolean syncNotes,  Bundle extraNotificationParams,
        AccountManagerCallback<Bundle> callback,
                                             boolean overwriteExisting, boolean disconnectOnFailure) {
        // Saves a set-up account and hands it to EmailServiceUtils. The 0x10 flag gives the new
        // row status 4; with a policy, 0x20 is set and the policy is attached. On success each
        // data type is added only when the user chose it, the service supports it and the account
        // has its capability bit: 1 for calendar, 2 contacts, 8 tasks and 32 notes. On failure the
        // stored account data is deleted.
        Account account = setupData.getAccount();
        // Set the incomplete flag here to avoid reading the cursor in Account
        account.flags |= 0x10;

        if (setupData.getPolicy() != null) {
            account.flags |= 0x20;
            account.policy = setupData.getPolicy();
        }

        // The setup extras are modified in place: the caller's notification bundle is stored under
        // notifications, and createAccountRecord reads it from there.
        Bundle params = setupData.getExtras();
        // NotificationPrefs gets this switch later, and a bundle without the key counts as enabled
        // here.
        final boolean notificationEnabled = extraNotificationParams.getBoolean("notifications-enabled", true);
        params.putBundle("notifications", extraNotificationParams);

        // Create the account and return the account Id
        if (saveAccount(context, account, attributes, false, params)) {
            Logger2.debug("AccountSetup", "Registering account to Android AccountManager");

            final boolean addCalendar = syncCalendar
                    && serviceInfo.supportsCalendarSync
                    && account.hasCapability(context, 1L);

            final boolean addContacts = syncContacts
                    && serviceInfo.supportsContactsSync
                    && account.hasCapability(context, 2L);

            final boolean addTasks = syncTasks
                    && serviceInfo.supportsTasksSync
                    && account.hasCapability(context, 8L);

            final boolean addNotes = syncNotes
                    && serviceInfo.supportsNotesSync
                    && account.hasCapability(context, 32L);

            // overwriteExisting updates the existing registration with the setup data. The sync
            // choices and the callback are used only when adding.
            if (overwriteExisting) {
                EmailServiceUtils.updateAccount(context, setupData, account);
            } else {
                EmailServiceUtils.addAccount(context, setupData, account,
                        syncEmail, addCalendar, addContacts, addTasks,
                        addNotes, callback);
            }
            // NotificationPrefs are keyed by email address and set after registration on both the
            // add and update paths.
            new NotificationPrefs(context, account.getEmailAddress())
                    .setNotificationsEnabled(notificationEnabled);
            return true;
        } else {
            // Can't create the account; remove what was stored for it
            Logger2.warn("AccountSetup",
                    "There was a problem while adding account to the AccountProvider;" +
                            " account not added.");
            // Runs for every saveAccount failure, including one where the PIM account row had
            // already been written. disconnectOnFailure is passed straight through.
            AccountHelper.deleteAccountData(context, account, disconnectOnFailure);
            return false;
        }
    }

    /**
     * Registers the account with the default notification settings
     */
    public static boolean registerAccountWithDefaults(Context context, SetupData setupData,
            EmailAttributeInfo attributes, EmailServiceInfo serviceInfo, boolean syncEmail, boolean syncCalendar, boolean syncContacts,
            boolean syncTasks, boolean syncNotes, boolean isNewNotificationsEnabled, AccountManagerCallback<Bundle> callback, boolean overwriteExisting,
            boolean disconnectOnFailure){

        // Builds the notification bundle with use-default-notifications true and the caller's
        // enabled switch, then passes everything else to registerAccount unchanged.
        Bundle extraNotificationParams = new Bundle();

        extraNotificationParams.putBoolean("use-default-notifications", true);
        extraNotificationParams.putBoolean("notifications-enabled", isNewNotificationsEnabled);

        return registerAccount(context, setupData, attributes, serviceInfo, syncEmail, syncCalendar, syncContacts,
                syncTasks, syncNotes, extraNotificationParams, callback, overwriteExisting, disconnectOnFailure);
    }

    public static void showSetupErrorDialog(Context context, FragmentManager manager, String name) {
        // All three setup dialogs use the same fragment tag, so a lookup by that tag cannot tell
        // them apart. The name argument is formatted into the message string.
        AccountSetupDialogFragment.newInstance(context.getString(R.string.setup_error_dialog_title),
                context.getString(R.string.setup_error_dialog_message, name))
                .show(manager, "AccountSetupErrorDialogFragment");
    }

    public static void showSetupFailedDialog(Context context, FragmentManager manager, String name) {
        // Same dialog fragment and tag as the error dialog, with the failed-setup title and
        // message.
        AccountSetupDialogFragment.newInstance(context.getString(R.string.setup_failed_dialog_title),
                context.getString(R.string.setup_failed_dialog_message, name))
                .show(manager, "AccountSetupErrorDialogFragment");
    }

    /** The server of the address gave a certificate that is not trusted. */
    public static void showCertificateErrorDialog(Context context, FragmentManager manager, String name) {
        // Same dialog fragment and tag, with the certificate title and message.
        AccountSetupDialogFragment.newInstance(context.getString(R.string.setup_certificate_dialog_title),
                context.getString(R.string.setup_certificate_dialog_message, name))
                .show(manager, "AccountSetupErrorDialogFragment");
    }

    public static void requestOutOfOfficeSync(final String username) {
        // Requests an immediate, manual sync of the username's account under the unified email
        // account type, with no retry. The pim_type extra limits the request to out-of-office
        // data.
        final Bundle settings = new Bundle();
        settings.putString("pim_type", "OutOfOffice");
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        // A new android.accounts.Account is built from the name and type alone, so username must
        // be the address the account was registered under.
        ContentResolver.requestSync(new android.accounts.Account(username,
                        "com.garrobex.email.unified"), MessageContract.AUTHORITY,
                settings);
    }

    public static void requestDelegateSync(final Context context, final Account account) {
        // The stored delegates are cleared and the delegate sync status reset to 0 before the sync
        // is requested. The clear runs synchronously; a failure there is only logged, and the sync
        // is still requested.
        AccountSetupUtils.clearDelegateSettings(context, account);
        final Bundle settings = new Bundle();
        settings.putString("pim_type",
                "delegate_management");
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(new android.accounts.Account(account.getEmailAddress(),
                        "com.garrobex.email.unified"), MessageContract.AUTHORITY,
                 settings);
    }

    public static void requestDelegateUserSync(final Context context, final Account account,
                                               final Delegate delegate) {
        // mark all the Delegates settings out of sync
        AccountSetupUtils.markDelegateSettingsOutOfSync(context, account);
        final Bundle settings = new Bundle();
        settings.putString("pim_type",
                "delegate_management");
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // The delegate's id and its flag travel as extras, the flag under the deleted key.
        settings.putLong("__delegate_user_id__", delegate.id);
        settings.putBoolean("__delegate_user_deleted__",
                delegate.flag);
         ContentResolver.requestSync(new android.accounts.Account(account.getEmailAddress(),
                        "com.garrobex.email.unified"), MessageContract.AUTHORITY,
                 settings);

    }

    private static void markDelegateSettingsOutOfSync(final Context context,
                                                      final Account account) {
        final ArrayList<BatchOperation> ops = new ArrayList<>();
        final String selection = "account_key = ? AND pim_type = ? AND name= ?";
        // Sets DelegateManagementSyncStatus to 2 for the account's PIM id. Errors are logged only.
        ops.add(buildDelegateStatusUpdate(2,
                selection, String.valueOf(account.pimAccountId)));
        try {
            BatchExecutor.execute(context.getContentResolver(), "com.garrobex.account.provider", ops);
        } catch (Exception e) {
            Logger2.error(BuildFlags.TAG, e, "failed to mark Delegate settings as out of sync");
        }
    }

    /**
     * Removes the stored delegates of the account and resets the delegate sync status
     */
    private static void clearDelegateSettings(final Context context,
                                              final Account account) {
        final ArrayList<BatchOperation> ops = new ArrayList<>();
        // clear all delegate content from the delegates DB table
        final ContentProviderOperation.Builder deleteContactDelegate =
                ContentProviderOperation.newDelete(DelegateContract.delegatesUri);

        // Both operations run in one BatchExecutor call: delegate rows are deleted by account.id,
        // and the status attribute is set to 0 by pimAccountId.
        ops.add(new BatchOperation(deleteContactDelegate
                .withSelection("account_key = ?",
                        new String[]{Long.toString(account.id)})
                .build()));
        final String selection = "account_key = ? AND pim_type = ? AND name= ?";
        ops.add(buildDelegateStatusUpdate(0,
                selection, String.valueOf(account.pimAccountId)));
        try {
            BatchExecutor.execute(context.getContentResolver(),
                    "com.garrobex.account.provider", ops);
        } catch (Exception e) {
            Logger2.error(BuildFlags.TAG, e, "failed to mark Delegate settings as out of sync");
        }
    }

    private static BatchOperation buildDelegateStatusUpdate(int status, String selection,
                                                            String accountId) {
        // The caller's selection must hold three placeholders, filled in order with the account
        // id, delegate_management and DelegateManagementSyncStatus. Every row that matches them
        // gets the new status.
        final ContentProviderOperation.Builder syncFlag =
                ContentProviderOperation.newUpdate(AttributeContract.attributeUri);

        syncFlag.withValue("value", Integer.valueOf(status));

        syncFlag.withSelection(selection,
                new String[]{accountId, "delegate_management", "DelegateManagementSyncStatus"});
        return new BatchOperation(syncFlag.build());
    }

    private static BatchOperation buildOutOfOfficeBoolUpdate(boolean status, String selection,
                                                             String accountId, String pAttributeName) {
        // The three out-of-office builders differ only in the boxed type of the value: Boolean,
        // Integer or String. Each fills the three-placeholder selection with the account id,
        // OutOfOffice and the attribute name.
        final ContentProviderOperation.Builder boolFlag =
                ContentProviderOperation.newUpdate(AttributeContract.attributeUri);

        boolFlag.withValue("value", Boolean.valueOf(status));

        boolFlag.withSelection(selection,
                new String[]{accountId, "OutOfOffice", pAttributeName});
        return new BatchOperation(boolFlag.build());
    }

    private static BatchOperation buildOutOfOfficeIntUpdate(int status, String selection,
            String accountId, String pAttributeName) {
        // Integer variant, used for the type, state and sync status attributes.
        final ContentProviderOperation.Builder intBuilder =
                ContentProviderOperation.newUpdate(AttributeContract.attributeUri);

        intBuilder.withValue("value", Integer.valueOf(status));

        intBuilder.withSelection(selection,
                new String[] { accountId, "OutOfOffice", pAttributeName });
        return new BatchOperation(intBuilder.build());
    }

    private static BatchOperation buildOutOfOfficeStringUpdate(String status, String selection,
            String accountId, String pAttributeName) {
        // String variant, used for the bodies and the start and end times. A null value writes
        // null into the matched row.
        final ContentProviderOperation.Builder stringBuiler =
                ContentProviderOperation.newUpdate(AttributeContract.attributeUri);

        stringBuiler.withValue("value", status);

        stringBuiler.withSelection(selection,
                new String[] { accountId, "OutOfOffice", pAttributeName });
        return new BatchOperation(stringBuiler.build());
    }

    public static void markOutOfOfficeSyncStatus(final Context context,
                                                final Account account) {
        // Resets OutOfOfficeSyncStatus to 0 for the account's PIM id through the same batch path
        // as saveOutOfOfficeSettings, where failures are only logged.
        final ArrayList<BatchOperation> ops = new ArrayList<>();
        final String selection = "account_key = ? AND pim_type = ? AND name= ?";
        ops.add(buildOutOfOfficeIntUpdate(0,
                selection, String.valueOf(account.pimAccountId), "OutOfOfficeSyncStatus"));

        applyAutoReplyBatch(ops, context);
    }

}
