package eas.command;

import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.folder.service.FolderValue;

import app.torrarel.EasAccountHelper;

import app.sync.email.SyncSettingsWriter;

import calendar.CalendarFilterHelper;

import com.garrobex.wbxml.WbxmlSerializer;

import eas.ConnectivityMonitor;

import eas.folder.sync.FolderSyncStatus;

import email.config.AccountConfig;

import email.config.ServerType;

import folder.util.FolderUtils;

import java.util.Arrays;

/**
 * Writes an EAS Sync command request.
 */
public class SyncRequestWriter {
    private static final String LOG_TAG = "EAS";

    /**
     * Kind of content requested; selects the body preference type.
     */
    public int syncType = 0;

    /**
     * Size of sync windows requested.
     */
    public int windowSize = 20;

    /**
     * EAS protocol version being used.
     */
    public int protocolVersion = 0;

    public int cachedOptions = 1;

    /**
     * Where to find active capabilities.
     */
    public ConnectivityMonitor protocolSession = null;

    /**
     * When true, a missing capability alone no longer forces a zero body size in computeMaxSize.
     */
    public boolean bodyPrefsSet = false;

    /**
     * Current policy, if any, which can limit the amount of data requested.
     */
    public Policy policy = null;

    public long timeoutMillis = 900L;

    /**
     * When false, computeMaxSize asks for a zero body size for every type but 100, unless
     * forceNull is set.
     */
    public boolean supportsDrmOptions = true;

    /*
     * Backend Server.
     */
    public ServerType backendType = ServerType.UNKNOWN;


    /**
     * Write the item class name of the folder type for protocol versions that use it.
     *
     * @param s          The serializer to write to.
     * @param pv         The protocol version in use.
     * @param folderType The type of the folder.
     */
    private void writeTruncation(final WbxmlSerializer s, final int pv, final int folderType) {
        // Below protocol version 3584 nothing is written here, so an OPTIONS block can stay empty
        // and be rolled back by writeSyncOptions.
        if (pv >= 3584) {
            final String valType = EasAccountHelper.getTypeName(folderType);
            s.writeStringElement(16, valType);
        }
    }

    /**
     * Write a body options flag, putting in a truncation size, using the
     * server's truncation size type if provided. This will either be a standard
     * truncation size, or a policy-determined truncation size
     *
     * @param s                  The serializer to write to.
     * @param fs                 The sync run status tracker.
     * @param absoluteMaxMessage Should be true only if this is being called from writeSyncBody().  If true,
     *                           the sizes will be absolute maximum allowed by policy; never raised because of
     *                           per folder settings.
     */
    private void writeOptionsFor(final WbxmlSerializer s, final FolderSyncStatus fs,
                                 final boolean absoluteMaxMessage) {
        // The policy path never looks at folder state, so fs is read only for the default options.
        if (absoluteMaxMessage) {
            writePolicyOptions(s, policy);
        } else {
            writeDefaultOptions(s, fs, policy);
        }
    }

    /**
     * Write the policy authorized settings for sending.
     *
     * @param s The serializer to write to.
     * @param p Policy being used.
     */
    private void writePolicyOptions(final WbxmlSerializer s, final Policy p) {
        s.startTag(1093); // BODY_PREFERENCE
        final int tmpTruncationSize;
        final String tmpEasTruncation;
        // syncType 100 and 1 fix the body type. Any other value follows the policy's plain text
        // preference and falls back to type "2" when there is no policy.
        if (syncType == 100) {
            tmpTruncationSize = computeMaxSize(100, true, true);
            tmpEasTruncation = "4";
        } else if (syncType == 1) {
            tmpTruncationSize = computeMaxSize(1, true, true);
            tmpEasTruncation = "1";
        } else {
            int tmpType = 0;
            if (p != null && p.htmlBlocked) {
                tmpType = 1;
            }
            tmpTruncationSize = computeMaxSize(tmpType, true, true);
            if (1 == tmpType) {
                tmpEasTruncation = "1";
            } else {
                tmpEasTruncation = "2";
            }
        }
        s.writeStringElement(1094, tmpEasTruncation);
        // Integer.MAX_VALUE stands for no limit, so the size element is left out instead of being
        // sent as a huge number.
        if (tmpTruncationSize != Integer.MAX_VALUE) {
            s.writeStringElement(1095, (String.valueOf(tmpTruncationSize)));
        }
        s.endTag(); // BODY_PREFERENCE
    }

    /**
     * Choose the filter type for the folder.
     *
     * @param f            Folder status tracker
     * @param folderFilter The filter set on the folder.
     * @param acctFilter   The filter set on the account.
     * @return the filter type, or null if the folder type takes none.
     */
    private String getFilterType(final FolderSyncStatus f, final int folderFilter, final int acctFilter) {
        // Only folder types below 40 and the two types 41 and 52 take a filter. Every other type
        // returns null, so no filter element is written.
        String ret = null;
        if (f.folder.type < 40) {
            Policy ps = this.policy;
            // prefer the max filter policy if it exists
            int legacyValue = 0;
            // With no policy, 0 is passed as the policy lookback.
            if (ps != null) {
                legacyValue = ps.maxEmailLookback;
            }
            ret = SyncSettingsWriter.applySyncFrequency(f, folderFilter, acctFilter, legacyValue);
        } else if (f.folder.type == 41 || f.folder.type == 52) {

            // Prefer the max filter policy if it exists.
            int legacyValue = 0;
            if (this.policy != null) {
                legacyValue = this.policy.maxCalendarLookback;
            }
            ret = CalendarFilterHelper.getFilterType(folderFilter, acctFilter, legacyValue);
        }
        return ret;
    }

    /**
     * Write the default values for sending.
     *
     * @param s The serializer to write to.
     * @param f Folder status tracker
     * @param p Policy optionally applied.
     */
    private void writeDefaultOptions(final WbxmlSerializer s, final FolderSyncStatus f, final Policy p) {
        final int tmpType;
        if (p != null && p.htmlBlocked) {
            tmpType = 1;
        } else {
            tmpType = 0;
        }

        // The size limit is lifted only for the default inbox after its sync has completed. Every
        // other folder gets the zero size (or 5) from computeMaxSize.
        boolean defaultInbox = (f.syncComplete && FolderUtils.isDefaultInbox(f.folder));

        final int maxSize = computeMaxSize(tmpType, false, defaultInbox);
        f.pingInterval = maxSize;
        s.startTag(1093); // BODY_PREFERENCE
        s.writeStringElement(1094, 1 == tmpType ? "1" : "2");
        if (maxSize != Integer.MAX_VALUE) {
            s.writeStringElement(1095, (String.valueOf(maxSize)));
        }

        // No body is requested, so ask for a preview instead.
        if (0 == maxSize) {
            // isCapabilityAvailable dereferences protocolSession, so it must be set whenever the
            // version check passes.
            if ((this.protocolVersion >= 3584) && isCapabilityAvailable() && (this.backendType != ServerType.GROUPWISE)) {
                s.writeStringElement(1112, "100");
            }
        }
        s.endTag();


        // Second body preference, of type "4".
        s.startTag(1093);
        s.writeStringElement(1094, "4");
        // For type 100, computeMaxSize always returns Integer.MAX_VALUE because the zero-size
        // branch and both policy caps skip that type. No size element follows.
        int previewTruncationSize = computeMaxSize(100, false, defaultInbox);
        if (previewTruncationSize != Integer.MAX_VALUE) {
            s.writeStringElement(1095, (String.valueOf(previewTruncationSize)));
        }
        s.endTag();
    }


    /**
     * Write options for a request with unsupported content types.
     *
     * @param s The WbxmlSerializer used for creating the request
     */
    private void writeEmptyOptions(final WbxmlSerializer s) {
        // Fixed preference of type "2" capped at 200000. Neither policy nor folder state changes
        // it.
        s.startTag(1093);
        s.writeStringElement(1094, "2");
        s.writeStringElement(1095, String.valueOf(200000));
        s.endTag(); // BODY_PREFERENCE
    }

    private void logFolderPriming(final FolderValue folder) {
        Logger2.verbose(LOG_TAG, "Priming folder %s", FolderUtils.describeFolder(folder));
    }

    /**
     * Write the sync options, leaving them out when they match the cached ones.
     *
     * @param serializer to use.
     * @param folder status tracker.
     * @param filter to use.
     * @param config for the account's protocol cache strategy.
     */
    private void writeCachedOptions(final WbxmlSerializer serializer, final FolderSyncStatus folder,
                                    final int filter, final AccountConfig config) {
        // The options are written in full and then compared byte for byte with
        // folder.committedSyncKey. Identical bytes are cut back out of the stream.
        if (config != null && config.cachedOptions) {
            // Cleared first, so a match leaves no pending key. A mismatch stores the new bytes and
            // drops the committed copy, so the next comparison cannot match until committedSyncKey
            // is set again.
            folder.syncKey = null;

            WbxmlSerializer.Mark markOptions = serializer.markPosition();
            writeSyncOptions(serializer, folder, filter);

            // Compare the options just written with the cached ones.
            final byte[] newKey = serializer.getRange((int) markOptions.position,
                    (int) serializer.markPosition().position);
            if (Arrays.equals(folder.committedSyncKey, newKey)) {
                Logger2.verbose(LOG_TAG, "%s using cached options",
                        FolderUtils.describeFolder(folder.folder));
                // we have the same options, so no need to include them.
                serializer.truncateTo(markOptions);
            } else {
                folder.syncKey = newKey;
                folder.committedSyncKey = null;
            }
        } else {
            writeSyncOptions(serializer, folder, filter);
        }
    }

    /**
     * Write a folder sync tag.
     *
     * @param serializer to use.
     * @param status status tracker.
     * @param account account.
     * @param config for the account's protocol config.
     */
    public final void writeFolderSync(final WbxmlSerializer serializer, final FolderSyncStatus status,
                                      final Account account, final AccountConfig config) {
        // Must be set before any options are written, because computeMaxSize and
        // writeDefaultOptions read backendType. config must be non-null here, unlike in
        // writeCachedOptions.
        this.backendType = config.getServerType();
        final FolderValue folder = status.folder;
        // A folder whose sync3 is "0" is only primed: nothing is written, and the committed
        // options are cleared, so they will not match on the next request.
        if (folder.sync3.equals("0")) {
            logFolderPriming(folder);
            status.syncComplete = false;
            status.committedSyncKey = null;
            return;
        }

        // Folder type 5 and forced syncs always send "0" for element 30. Other folders send it
        // empty.
        if (folder.type == 5 || status.forceSync) {
            serializer.writeStringElement(30, "0");
        } else {
            serializer.startEmptyTag(30);
        }
        int daLookback = account.syncLookback;

        // Calendar folder types 41 and 52 take the calendar lookback as the account filter.
        if (folder.type == 41 || folder.type == 52) {
            daLookback = account.calendarSyncLookback;
        }
        serializer.startEmptyTag(19);
        // Recomputed from the network type on every call: 5 on network type 1, otherwise 20.
        this.windowSize = getWindowSize();
        serializer.writeStringElement(21, Integer.toString(windowSize));
        writeCachedOptions(serializer, status, daLookback, config);
    }

    /**
     * Write the filter type for the folder, if it takes one.
     *
     * @param initialSerializer to use.
     * @param envelopeStatus status tracker.
     * @param folderFilter the filter set on the folder.
     * @param allowedFilterTypeFromAccount that is allowed from the account settings/hierarchy.
     */
    void writeFilterOption(final WbxmlSerializer initialSerializer, final FolderSyncStatus envelopeStatus,
                                  final int folderFilter, final int allowedFilterTypeFromAccount) {
        final String chosenFilter = getFilterType(
                envelopeStatus, folderFilter, allowedFilterTypeFromAccount);
        if (chosenFilter != null) {
            initialSerializer.writeStringElement(24, chosenFilter);
        }
    }

    /**
     * Write the options for a request reaching into the folder and account.
     *
     * @param initialSerializer to use.
     * @param envelopeStatus status tracker.
     * @param acctFilter to use.
     */
    final void writeSyncOptions(final WbxmlSerializer initialSerializer,
                                       final FolderSyncStatus envelopeStatus, final int acctFilter) {
        // Remember the beginning of the request so we can back out.
        final WbxmlSerializer.Mark initial = initialSerializer.markPosition();
        initialSerializer.startTag(23);
        // Put some flag that we can roll back for no options sent.
        WbxmlSerializer.Mark empty = initialSerializer.markPosition();
        writeTruncation(initialSerializer, this.protocolVersion, envelopeStatus.folder.type);
        final String folderFilterValue = envelopeStatus.folder.sync2;
        // sync2 must be a decimal integer when present, because Integer.parseInt throws
        // NumberFormatException otherwise. null counts as 0.
        final int folderFilter = folderFilterValue != null ? Integer.parseInt(folderFilterValue) : 0;
        writeFilterOption(initialSerializer, envelopeStatus, folderFilter, acctFilter);
        writeMimeOptions(initialSerializer, envelopeStatus);
        logDrmNotImplemented();
        writeBodyOptions(initialSerializer, envelopeStatus, false);
        // If nothing followed the OPTIONS start tag, the start tag is removed as well, so no empty
        // OPTIONS element is sent.
        if (empty.position == initialSerializer.markPosition().position) {
            initialSerializer.truncateTo(initial);
        } else {
            initialSerializer.endTag(); // OPTIONS
        }
    }

    /**
     * Write the options for a sync body and matching options. This is with the awareness of the policy settings.
     *
     * @param serializer to use.
     * @param envStatus status tracker.
     * @param acctFilter to use.
     */
    public void writeSyncBody(final WbxmlSerializer serializer, final FolderSyncStatus envStatus,
                              final int acctFilter) {
        // No class or filter element is written here, and acctFilter is not read. Body sizes are
        // the policy maximums (absoluteMax true).
        serializer.startTag(23);
        writeMimeOptions(serializer, envStatus);
        logDrmNotImplemented();
        writeBodyOptions(serializer, envStatus, true);
        serializer.endTag(); // OPTIONS
    }

    /**
     * Write the body preferences for the folder type.
     *
     * @param serializer to use.
     * @param envStatus status tracker.
     * @param absoluteMax for communication size.
     */
    public void writeBodyOptions(final WbxmlSerializer serializer,
                                 final FolderSyncStatus envStatus, final boolean absoluteMax) {
        // Below protocol version 3072, no body preference is written at all.
        if (this.protocolVersion >= 3072) {
            final int tmpAType = envStatus.folder.type;
            // Types 43 and 46 get the fixed empty options. Other types of 40 and up get a type "1"
            // preference capped at 200000. Only types below 40 follow policy and folder state.
            if (tmpAType == 43
                    || tmpAType == 46) {
                writeEmptyOptions(serializer);
            } else if (tmpAType < 40) {
                writeOptionsFor(serializer, envStatus, absoluteMax);
            } else {
                serializer.startTag(1093);
                serializer.writeStringElement(1094, "1");
                serializer.writeStringElement(1095, String.valueOf(200000));
                serializer.endTag(); // BODY_PREFERENCE
            }
        }
    }

    void logDrmNotImplemented() {
        Logger2.verbose(LOG_TAG, "getDRMSettings is not implemented yet");
    }

    /**
     * Write the MIME options for email folders.
     *
     * @param s   The WbxmlSerializer used for creating the request
     * @param pij The folder status tracker.
     */
    public void writeMimeOptions(final WbxmlSerializer s,
                                 final FolderSyncStatus pij) {
        if (pij.folder.type < 40) {

            SyncSettingsWriter.writeTruncation(s, this.protocolVersion, this.syncType);
        }
    }

    /**
     * Calculate the maximum size policy applies to this folder.
     *
     * @param tpye                of content
     * @param forceNull           if true, no size limit is requested apart from the policy's.
     * @param appliesToDefaultBox if false, a zero size is requested.
     * @return limit to apply.
     */
    int computeMaxSize(final int tpye,
                       final boolean forceNull, final boolean appliesToDefaultBox) {
        // Starts at 0 (or 5 for ServerType.GROUPWISE at version 3073) when a zero-size condition
        // holds, and at Integer.MAX_VALUE when forceNull is set or the type is 100. A policy size
        // then only lowers the result, and a policy size of 0 means no cap. Example: forceNull
        // true, type 0, maxHtmlSize 51200 gives 51200. forceNull false, appliesToDefaultBox false,
        // type 0 gives 0, which no policy raises. With forceNull false, isCapabilityMissing always
        // runs, so protocolSession must be set.
        int maxSize;
        if (!forceNull
                && ((isCapabilityMissing() && !this.bodyPrefsSet)
                || !this.supportsDrmOptions || !appliesToDefaultBox)
                && 100 != tpye) {
            if (this.backendType == ServerType.GROUPWISE && this.protocolVersion == 3073) {
                //Send some value for groupwise.
                maxSize = 5;
            } else {
                maxSize = 0;
            }
        } else {
            maxSize = Integer.MAX_VALUE;
        }

        Policy daPolicy = this.policy;
        if (daPolicy != null) {
            if (tpye == 0) {
                if (daPolicy.maxHtmlSize != 0) {
                    if (daPolicy.maxHtmlSize < maxSize) {
                        maxSize = daPolicy.maxHtmlSize;
                    }
                }
            } else if (1 == tpye
                    && daPolicy.maxTextSize != 0) {
                if (daPolicy.maxTextSize < maxSize) {
                    maxSize = daPolicy.maxTextSize;
                }
            }
        }
        return maxSize;
    }

    /**
     * Calculate the window size based on current network type.
     *
     * @return size of the window
     */
    int getWindowSize() {
        // A null protocolSession counts as network type 0, which gives the larger window.
        final int networkType = null != this.protocolSession ? this.protocolSession.getNetworkType()
                : 0;
        return 1 == networkType ? 5
                : 20;
    }

    /**
     * @return whether the network of the session is usable.
     */
    boolean isCapabilityAvailable() {
        // Requires a non-null protocolSession.
        return this.protocolSession.isNetworkUsable();
    }

    protected boolean isCapabilityMissing() {
        // Requires a non-null protocolSession. True when there are no active capabilities or
        // capability 18 is absent.
        android.net.NetworkCapabilities capabilities = this.protocolSession.getActiveCapabilities();
        return capabilities == null || !capabilities.hasCapability(18);
    }
}
