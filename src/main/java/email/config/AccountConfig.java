/*
 * Holds the sync configuration of one email account and derives which server features to use. The
 * constructor requires a receive host auth, guesses the server type from its host name and reads
 * the account's stored protocol version. Callers can then refine the state with setServerType,
 * setCapabilities, setProtocolVersion and profileConfig. computeCapabilities should run after
 * these, because it reads protocolVersion, serverType and profileConfig to set the sync flags.
 * toString builds a map for logging that reports whether credentials are present without showing
 * them.
 */
package email.config;

import android.content.Context;
import android.text.TextUtils;

import app.common.AppLogger;
import app.common.VersionComparator;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.provider.contract.Policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import eas.EasUtils;
import eas.parser.ProfileConfigParser;

public class AccountConfig {

    /**
     * Read only by checkTravelerVersion; while it is null, Lotus servers never get partial or
     * empty sync.
     */
    public ProfileConfigParser.ProfileConfig profileConfig;
    /** The Android account object, that corresponds to this configuration */
    private final android.accounts.Account androidAccount;
    /** String repr. of the Email server version */
    public String serverVersion = null;
    /** The domain policies. */
    public Policy policy = new Policy();
    public String policyKey;

    /** Flag that states if the server explicitly returned the Provision capability */
    protected boolean provisionRequired = false;
    /** Reference to underlying email account. */
    public final Account account;
    public final Context context;

    /**
     * The constructor replaces this default straight away with the type derived from the host
     * name.
     */
    public ServerType serverType = ServerType.EXCHANGE;
    /**
     * Lowercased capability names with whitespace removed, replaced as a whole by each non-null
     * setCapabilities call.
     */
    public final ArrayList<String> capabilities = new ArrayList<String>();
    /**
     * Numeric code from EasUtils.protocolVersionToCode. computeCapabilities turns on multiSync
     * above 517 and treats 3584 or more as the level it calls is141.
     */
    public int protocolVersion = 517;
    public boolean multiSync = false;
    public boolean hangingSync = false;
    public boolean cachedOptions = false;
    public boolean partialSync = false;
    public boolean emptySync = false;
    public boolean useYk = true;
    public boolean syncFlag = false;
    /**
     * -1 means unset; toString leaves the entry out in that case.
     */
    public int maxFoldersPerSync = -1;

    /**
     * Throws IllegalStateException before assigning any final field when the account has no
     * receive host auth.
     */
    public AccountConfig(Account account, android.accounts.Account androidAccount, Context context) {
        HostAuth hostAuthRecv = account.hostAuthRecv;
        if (hostAuthRecv == null) {
            throw new IllegalStateException("account.mHostAuthRecv is null!");
        }
        this.account = account;
        this.context = context;
        this.androidAccount = androidAccount;
        // With a null server string and isLotus false, only the host suffix decides the initial
        // type.
        setServerType(hostAuthRecv.address, null, false, null);
        applyProtocolVersion(account.protocolVersion);
    }

    /**
     * isLotus wins outright. Otherwise the host suffix gives a first guess, which a non-blank
     * server string overrides when it matches a marker after lowercasing and trimming: a substring
     * match for lotus-domino, groupwise and firstclass, and an exact match for gse and zimbra. For
     * example, host mail.google.com with server string "GroupWise 2014" yields GROUPWISE.
     */
    public static ServerType detectServerType(String server, String serverString, boolean isLotus, HashSet<String> capSet) {
        if (isLotus) {
            return ServerType.LOTUS;
        }
        ServerType serverType = detectServerTypeFromHost(server);
        //Override with version String if available
        if ((serverString != null) && (serverString.trim().length() > 0)) {
            String serverLC = serverString.toLowerCase(Locale.US).trim();

            if (serverLC.contains("lotus-domino")) {
                serverType = ServerType.LOTUS;
            } else if (serverLC.contains("groupwise")) {
                serverType = ServerType.GROUPWISE;
            } else if (serverLC.contains("firstclass")) {
                serverType = ServerType.FIRSTCLASS;
            } else if (serverLC.equals("gse")) {
                serverType = ServerType.GOOGLE;
            } else if (serverLC.equals("zimbra")){
                serverType = ServerType.ZIMBRA;
            }

        }

        return serverType;
    }

    /**
     * Matches suffixes of the lowercased, trimmed host, so " IMAP.QQ.COM " gives QQ. A null, blank
     * or unmatched host gives EXCHANGE.
     */
    private static ServerType detectServerTypeFromHost(String server) {
        if ((server != null) && (server.trim().length() > 0)) {
            server = server.toLowerCase(Locale.US).trim();
            if (server.endsWith("google.com")) return ServerType.GOOGLE;
            if (server.endsWith("lotuslive.com") || server.endsWith("collabserv.com")) return ServerType.LOTUS;
            if (server.endsWith("qq.com")) return ServerType.QQ;
            if (server.endsWith("163.com")) return ServerType.NETEASE;
        }
        return ServerType.EXCHANGE;
    }
    
    /**
     * A null or empty string keeps the current code, which is 517 when nothing was set before.
     */
    private void applyProtocolVersion(String protocolVersion) {
        if (protocolVersion != null && protocolVersion.length() > 0) {
            this.protocolVersion = EasUtils.protocolVersionToCode(protocolVersion);
        }
    }

    /**
     * True only when profileConfig has a non-empty serverVersion that VersionComparator ranks at
     * or above 9.0.1.3. A comparison that throws is logged and counts as false.
     */
    private boolean checkTravelerVersion() {
        ProfileConfigParser.ProfileConfig profileConfig = this.profileConfig;
        if (profileConfig != null && !TextUtils.isEmpty(profileConfig.serverVersion)) {
            try {
                if (new VersionComparator().compare(this.profileConfig.serverVersion, "9.0.1.3") >= 0) {
                    AppLogger.info("EAS", "Traveler server supports partial and empty sync, Traveler version: '%s'", this.profileConfig.serverVersion);
                    return true;
                }
            } catch (Exception e) {
                AppLogger.info("EAS", "Unable to evaluate Traveler version '%s'", this.profileConfig.serverVersion);
            }
        }
        return false;
    }

    public android.accounts.Account getAndroidAccount() {
        return androidAccount;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public boolean usesSpecialSync() {
        return ((serverType == ServerType.LOTUS) || (serverType == ServerType.GROUPWISE));
    }

    /**
     * Reloads the account and its receive host auth.
     * @return - true if changed from cached value
     */
    public boolean refreshHostAuth() {
        // The account row is reloaded first so that hostAuthKeyRecv is current before the lookup.
        // If the lookup finds nothing, the cached host auth is kept and false is returned.
        account.reloadFromDatabase(context);
        final HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);

        if (null != hostAuth) {
            final boolean changed = !hostAuth.equals(account.hostAuthRecv);
            account.hostAuthRecv = hostAuth;
            return changed;
        }
        return false;
    }

    void setHangingSync(boolean value) {
        hangingSync = multiSync && value; //We can have hanging sync only if multiSync is supported
    }

    /**
     * A null argument leaves both the list and provisionRequired untouched. "Provision, Foo"
     * becomes [provision, foo] and sets provisionRequired. A later list without provision does not
     * clear that flag, because nothing here sets it back to false.
     */
    public void setCapabilities(String capabilities) {
        if (capabilities != null) {
            this.capabilities.clear();
            String[] caps = capabilities.toLowerCase(Locale.US).replaceAll("\\s", "").split(",");
            for (String capability : caps) {
                this.capabilities.add(capability);
                if ("provision".equalsIgnoreCase(capability)) {
                    this.provisionRequired = true;
                }
            }
        }
    }

    public void setProtocolVersion(String protocolVersion) {
        applyProtocolVersion(protocolVersion);
    }

    public void computeCapabilities() {
        // Must run before setHangingSync below, which reads multiSync. Nothing here sets multiSync
        // back to false, so a later lower version leaves it true.
        if (protocolVersion > 517) {
            multiSync = true;
        }
        final boolean is141 = (protocolVersion >= 3584);
        final boolean isExchange = (serverType == ServerType.EXCHANGE);
        final boolean isLotus = (serverType == ServerType.LOTUS);
        // The && skips checkTravelerVersion for every type other than LOTUS.
        final boolean travelerHasEmptySyncAndPartialSync = isLotus && checkTravelerVersion();
        final boolean isGroupWise = (serverType == ServerType.GROUPWISE);

        setHangingSync(is141 && (isExchange || isLotus || isGroupWise));
        cachedOptions = is141 && (isExchange || isLotus || isGroupWise);
        partialSync = is141 && (isExchange || travelerHasEmptySyncAndPartialSync || isGroupWise);
        emptySync = is141 && (isExchange || travelerHasEmptySyncAndPartialSync);

        AppLogger.info("EAS", "Server caps - cached options:%b, partial sync:%b, empty sync:%b",
                cachedOptions, partialSync, emptySync);
    }

    public void setServerType(String server, String serverString, boolean isLotus, HashSet<String> capSet) {
        serverType = detectServerType(server, serverString, isLotus, capSet);
    }

    @Override
    public String toString() {
        // Both maps are HashMaps, so the key order in the output is not fixed.
        Map<String, Object> capabilitiesLog = new HashMap<String, Object>();
        capabilitiesLog.put("multisync", multiSync);
        capabilitiesLog.put("hanging sync", hangingSync);
        capabilitiesLog.put("cached options", cachedOptions);
        capabilitiesLog.put("partial sync", partialSync);
        capabilitiesLog.put("empty sync", emptySync);
        capabilitiesLog.put("use yk", useYk);

        Map<String, Object> accountLog = new HashMap<String, Object>();
        accountLog.put("capabilities", capabilitiesLog);
        accountLog.put("EAS version", EasUtils.codeToProtocolVersion(protocolVersion));
        accountLog.put("ping interval", account.pingDuration);
        accountLog.put("sync lookback", account.syncLookback);
        accountLog.put("cal sync lookback", account.calendarSyncLookback);
        accountLog.put("sync interval", account.syncInterval);

        // Password and certificate alias are reduced to "empty" or "not empty" so their values
        // stay out of the log. A null value adds no entry.
        final String creds = account.hostAuthRecv.getPassword();
        if (creds != null) {
            accountLog.put("creds", creds.isEmpty() ? "empty" : "not empty");
        }
        final String certAlias = account.hostAuthRecv.clientCertAlias;
        if (certAlias != null) {
            accountLog.put("cert alias", certAlias.isEmpty() ? "empty" : "not empty");
        }
        final String server = account.hostAuthRecv.address;
        if (server != null) {
            accountLog.put("server", server.toLowerCase(Locale.US).trim());
        }
        accountLog.put("server type", EasUtils.providerName(serverType));
        if (maxFoldersPerSync != -1) {
            accountLog.put("max folders per sync request", maxFoldersPerSync);
        }
        return accountLog.toString();
    }
}
