package ldap;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import app.common.Logger2;

import app.device2.BuildFlags;

import app.torrarel.SearchFilter;

import contacts.eas.ContactBatch;
import contacts.eas.ContactProperties;
import contacts.eas.CursorBuilder;

import ldap.client.LdapCertFetcher2;
import ldap.client.LdapConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import pg.a1_2;
import pg.b1_2;
import pg.c0_2;
import pg.c1_2;
import pg.e_2;
import pg.f1_2;
import pg.h0_2;
import pg.v_2;

public class LdapSearch {

    private static List<LdapConfig> configs;

    static ContactBatch convertEntries(List<c1_2> entries, int limit) {
        ContactBatch results = null;
        int count = Math.min(entries.size(), limit);
        if (count > 0) {
            results = new ContactBatch();
        }

        for (int i = 0; i < count; i++) {
            results.addRow(mapAttributes(entries.get(i)));
        }

        return results;
    }

    private static LdapConfig findSearchServer(Context context) {
        loadConfigs(context);

        for (LdapConfig config :configs) {
            if (config.isUseForGalSearch()) {
                return config;
            }
        }

        return null;
    }

    private static void loadConfigs(Context context) {
        if (configs == null) {
            try {
                configs = LdapConfig.loadConfigs(context);
            } catch (h0_2 e) {
                Logger2.error(BuildFlags.TAG, e, "Error getting LDAP configs");
                configs = new ArrayList<>();
            }
        }
    }

    public static Cursor mergeCursors(Cursor gal, Cursor contacts, String[] projection) {
        if (gal == null) {
            return contacts;
        }
        if (contacts == null) {
            return gal;
        }

        MatrixCursor matrixCursor = new MatrixCursor(projection);
        try {
            if (!gal.isClosed()) {
                while (gal.moveToNext()) {
                    Object[] rowValues = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        rowValues[i] = gal.getString(i);
                    }
                    matrixCursor.addRow(rowValues);
                }
            }

            if (!contacts.isClosed()) {
                while (contacts.moveToNext()) {
                    Object[] rowValues = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        rowValues[i] = contacts.getString(i);
                    }
                    matrixCursor.addRow(rowValues);
                }
            }
        } finally {
            if (!gal.isClosed()) {
                gal.close();
            }
            if (!contacts.isClosed()) {
                contacts.close();
            }
        }

        return matrixCursor;
    }

    public static Cursor search(Context context, String[] projection, String selection, SearchFilter.Folder folderId,
                                int resultsLimit, String accountName, String constraint) {
        try {
            LdapConfig config = findSearchServer(context);
            if (config == null) {
                throw new Exception("No LDAP server available");
            }

            Logger2.info(BuildFlags.TAG, String.format("Searching for %s using LDAP server %s", selection, config));
            LdapCertFetcher2 checker = new LdapCertFetcher2(context);
            checker.addConfiguration(config);
            try (c0_2 ldapConnection = checker.connect(config)) {
                String ldapFilter = "(&(objectclass=person)(cn=*" + escapeFilterValue(selection) + "*))";
                v_2 filter = v_2.a(ldapFilter);
                a1_2 request = new a1_2(config.getBaseDn(), f1_2.j, filter);
                request.L(resultsLimit);
                request.M(30);
                b1_2 result = ldapConnection.Z(request);

                Logger2.info(BuildFlags.TAG, String.format("Found %d matches", result.i().size()));

                ContactBatch batch = convertEntries(result.i(), resultsLimit);
                if (batch != null) {
                    return CursorBuilder.build(projection, batch, folderId, constraint, resultsLimit,
                            SearchFilter.create(accountName, false));
                }

                return new MatrixCursor(projection);

            } catch (h0_2 | GeneralSecurityException | IOException e) {
                Logger2.error(BuildFlags.TAG, e, "Error executing LDAP search");
                throw new Exception("LDAP search failed", e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Escapes the characters that have a special meaning in an LDAP filter value
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }

    static ContactProperties mapAttributes(c1_2 entry) {
        ContactProperties props = new ContactProperties();

        for (e_2 attribute : entry.f()) {
            switch (attribute.a().toLowerCase()) {
                case "name":
                    // displayName
                    props.put("displayName", attribute.c());
                    break;

                case "title":
                    // title
                    props.put("title", attribute.c());
                    break;

                case "company":
                    // company
                    props.put("company", attribute.c());
                    break;

                case "givenname":
                    // firstName
                    props.put("firstName", attribute.c());
                    break;

                case "physicaldeliveryofficename":
                    // office
                    props.put("office", attribute.c());
                    break;

                case "sn":
                    // lastName
                    props.put("lastName", attribute.c());
                    break;

                case "mail":
                    // emailAddress
                    props.put("emailAddress", attribute.c());
                    break;

                case "mailnickname":
                    // alias
                    props.put("alias", attribute.c());
                    break;

                case "homephone":
                    // homePhone
                    props.put("homePhone", attribute.c());
                    break;

                case "mobile":
                    // mobilePhone
                    props.put("mobilePhone", attribute.c());
                    break;

                case "telephonenumber":
                    // workPhone
                    props.put("workPhone", attribute.c());
                    break;

                case "ipphone":
                    props.put("ip_phone", attribute.c());
                    break;
            }
        }

        return props;
    }

    public static boolean hasSearchServer(Context context) {
        loadConfigs(context);

        for (LdapConfig config :configs) {
            if (config.isUseForGalSearch()) {
                Logger2.info(BuildFlags.TAG, "Found LDAP server configured for search: " + config);
                return true;
            }
        }
        Logger2.info(BuildFlags.TAG, "No LDAP server found that is configured for search");
        return false;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
