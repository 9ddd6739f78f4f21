/*
 * Reads a WBXML folder-sync reply and reports folders, sync key and status to a
 * FolderSyncResultHandler and a shared SyncResult2. The root tag must match first. Status, sync
 * key and the changes section are then read in document order, with the changes section split into
 * three kinds of folder entry. For a validation-only request, reading stops at the changes
 * section, so only status and sync key are applied. A status that requires a reset can wipe
 * account content through the handler's context and account.
 */
package eas.parser;

import app.common.Logger2;
import app.torrarel.EasAccountHelper;

import com.garrobex.wbxml.WbxmlParser;

import eas.EasUtils;

import folder.sync.FolderSyncResultHandler;

import java.io.InputStream;

import sync.result.EasStatusCodes;
import sync.result.SyncResult2;

import lombok.SneakyThrows;

public class FolderSyncResponseParser extends WbxmlParser {

    private final SyncResult2 folderResult;
    private final FolderSyncResultHandler handler;
    /**
     * Attached as the result payload only for status 130.
     */
    private final byte[] syncKeyBytes;
    /**
     * When true, folder changes are not read and account content is never wiped here.
     */
    private final boolean validated;

    public FolderSyncResponseParser(InputStream in, boolean validated, FolderSyncResultHandler  handler, SyncResult2 folderResult, byte[] syncKeyBytes) {
        super(in);

        this.handler = handler;
        this.folderResult = folderResult;

        this.syncKeyBytes = syncKeyBytes;
        this.validated = validated;
    }

    /**
     * Each server id found inside this element is reported to addDeletedFolder.
     */
    private void parseChanges() {
        // 3 marks the end of the element
        while (findTag(464) != 3) {
            switch (currentTag) {

                case 456 : {
                    final String serverId = getText();
                    handler.addDeletedFolder(serverId);
                }
                break;

                default: {
                    skip();
                }
            }
        }
    }

    /**
     * Example: status 9 wipes content when not validated and sets CODE_FOLDERS_INVALID_KEY. Status
     * 10 reaches CODE_PROTOCOL_ERROR only when isKnownCode rejects it, because the known-code
     * check runs first. Any other unknown status becomes CODE_RETRY.
     */
    private void applyStatus(int status) {
        if (status == 1) {
            folderResult.statusCode = SyncResult2.CODE_OK;
        }
        else {
            Logger2.info("EAS", "Folder sync status:%d, validation:%s", status, Boolean
                    .toString(validated));
            if (status == 9 || EasStatusCodes.isWipeStatus
                    (status)) {
                refreshProviderCache();
                folderResult.statusCode = SyncResult2.CODE_FOLDERS_INVALID_KEY;
            }
            else {
                // Anything other then success is an error as far as we're concerned here...
                if (status == 130) {
                    // Keep the sync key bytes along with this status
                    folderResult.payload = syncKeyBytes;
                    folderResult.statusCode = status;
                }
                else if (EasStatusCodes.isKnownCode(status)) {
                    folderResult.statusCode = status;
                }
                else if (status == 10) {
                    folderResult.statusCode = SyncResult2.CODE_PROTOCOL_ERROR;
                }
                else {
                    folderResult.statusCode = SyncResult2.CODE_RETRY;
                }
            }
        }

        // Record the raw status from the server
        folderResult.collectionId = status;
    }

    private void refreshProviderCache() {
        if (!validated) {
            EasAccountHelper.wipeAccountContent(this.handler.context, handler.account,
                                                "com.garrobex.eas");
        }
    }

    /**
     * Reports the folder when a server id is present together with either a parent id or a name.
     */
    private void parseFolderEntry() {
        String parentServerId = null;
        String serverId = null;
        String name = null;

        while (findTag(465) != 3) {
            switch (currentTag) {
                case 455: {
                    name = getText();
                }
                break;

                case 456: {
                    serverId = getText();
                }
                break;

                case 457: {
                    parentServerId = getText();
                }
                break;

                default: {
                    skip();
                }
            }
        }
        if (serverId != null && (parentServerId != null || name != null))
            handler.addServerFolder(serverId, name, parentServerId);
    }

    /**
     * Requires name, server id and parent id. The type stays 0 when absent and is still mapped.
     */
    private void parseFolderAdd() {
        String parentServerId = null;
        String serverId = null;
        String name = null;
        int type = 0;

        while (findTag(463) != 3) {
            switch (currentTag) {
                case 455: {
                    name = getText();
                }
                break;

                case 456: {
                    serverId = getText();
                }
                break;

                case 457: {
                    parentServerId = getText();
                }
                break;

                case 458: {
                    type = getInt();
                }
                break;

                default: {
                    skip();
                }
            }
        }

        if (serverId != null && parentServerId != null && name != null) {
            // Both the raw type and the mapped type are passed, so the handler sees both.
            final int eSyncFolderType = EasUtils.getMappedType(type);
            handler.addFolderEntry(name, serverId, parentServerId, type, eSyncFolderType);
        }
    }

    /**
     * Dispatches each kind of folder change until the changes element ends.
     */
    private void parseChangesSection() {
        while (findTag(462) != 3) {
            switch (currentTag) {
                case 463: {
                    parseFolderAdd();
                }
                break;

                case 464: {
                    parseChanges();
                }
                break;

                case 465: {
                    parseFolderEntry();
                }
                break;

                default: {
                    skip();
                }
            }
        }
    }

    /**
     * Throws WbxmlFormatException for a wrong root tag, without declaring it.
     */
    @SneakyThrows
    public void parseFolderSyncResponse() {

        final int mainTag = findTag(0);
        if (mainTag != 470)
            throw new WbxmlFormatException(this);

        while (findTag(0) != 3) {
            switch (currentTag) {
                case 460: {
                    final int status = getInt();
                    applyStatus(status);
                }
                break;

                case 466: {
                    final String syncKey = getText();
                    handler.setSyncKey(syncKey);
                }
                break;

                case 462: {
                    // Returns at once, so no element after the changes section is read when
                    // validating.
                    if (validated) return;
                    parseChangesSection();
                }
                break;

                default:
                    skip();
            }
        }
    }
}
