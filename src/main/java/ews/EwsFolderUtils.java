/*
 * Wraps EWS folder lookups and permission checks. The getFolder variants fetch a folder through
 * the client with a non-detailed item shape and turn a ServiceException into a logged null, which
 * the rights methods treat as no rights. getPermissionLevel reads the permission list of another
 * mailbox's root folder. The rest read boolean sync flags and translate request type codes.
 */
package ews;

import android.os.Bundle;
import android.text.TextUtils;

import app.common.Logger2;

import exchange.DistinguishedFolder;
import exchange.ews.EmailAddress;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.Folder;
import exchange.ews.FolderId;
import exchange.ews.FolderId2;
import exchange.ews.FolderType;
import exchange.ews.Permission;
import exchange.ews.ServiceException;

import lombok.SneakyThrows;

public final class EwsFolderUtils {
    /**
     * Result of getPermissionLevel: NONE when the mailbox root is missing, EXPLICIT when the user
     * is listed in its permissions, IMPLICIT otherwise.
     */
    public enum FolderAccess {
        NONE,
        IMPLICIT,
        EXPLICIT
    }

    public static Folder getFolderById(EwsClient client, String folderId) {
        final FolderId psid = new FolderId(folderId);
        return getFolder(client, psid);
    }

    public static Folder getFolderByFolder(EwsClient client, Folder folder) {
        return getFolder(client, folder.getFolderId());
    }

    /**
     * A failed request gives null rather than an exception, so callers must check for null.
     */
    public static Folder getFolder(EwsClient client, FolderId folderId) {
        Folder folder = null;
        try {
            folder = client.getFolderInfoWith(folderId, FolderMapping.getItemShape(false));
        } catch (ServiceException e) {
            Logger2.errorFormat("EWS", e, "getFolder failed for FolderId:%s", folderId.toString());
        }
        return folder;
    }

    /**
     * Re-reads the folder from the server to get its permission set; a failed read gives 0.
     */
    private static int getFolderRights(EwsClient ews, DistinguishedFolder folder, String emailAddress) {
        final Folder f = getFolderByFolder(ews, folder);
        if (f == null)
            return 0;
        return PermissionFlags.getFlagsForUser(f, emailAddress);
    }

    /**
     * Prefers the folder's own permission set. Without one, a distinguished folder is refetched
     * and its rights are forced to 0 unless bit 0x10000 is set, while any other folder falls back
     * to its effective-rights value.
     */
    public static int getEffectiveRights(EwsClient ews, Folder f, String emailAddress) {
        int rights = 0;
        if (f.getPermissionSet() != null) {
            rights = PermissionFlags.getFlagsForUser(f, emailAddress);
        } else {
            if (f instanceof DistinguishedFolder) {
                rights = getFolderRights(ews, (DistinguishedFolder) f, emailAddress);
                if ((rights & 0x10000) == 0)
                    return 0;
            } else {
                rights = PermissionFlags.getFolderFlags(f.getEffectiveRights());
            }
        }
        return rights;
    }

    /**
     * SneakyThrows lets the rethrown ServiceException leave without a throws clause.
     * TextUtils.equals makes the address match case-sensitive, and two nulls count as equal.
     */
    @SneakyThrows
    public static FolderAccess getPermissionLevel(EwsClient ews, String folderEmailAddress, String emailAddress) {
        FolderId2 rootId = new FolderId2(FolderType.MAILBOX_ROOT,
                new EmailAddress(folderEmailAddress));
        try {
            Folder folder = ews.getFolderInfoWith(rootId, FolderMapping.getItemShape(false));
            if (folder == null) {
                return FolderAccess.NONE;
            }
            if (folder.getPermissionSet() != null) {
                for (Permission permission : folder.getPermissionSet().getPermissions()) {
                    if (TextUtils.equals(emailAddress, permission.getUserId().getAddress()))
                        return FolderAccess.EXPLICIT;
                }
            }
            return FolderAccess.IMPLICIT;
        } catch (ServiceException e) {
            // Only the two not-found errors mean no access; every other service error propagates.
            ErrorCode code = ErrorMapper.getResponseError(e);
            if (code == ErrorCode.ERROR_ITEM_NOT_FOUND || code == ErrorCode.ERROR_FOLDER_NOT_FOUND)
                return FolderAccess.NONE;
            throw e;
        }
    }

    public static boolean shouldFetchFolders(Bundle extras) {
        return extras.getBoolean("__fetch_folders__", false);
    }

    public static boolean shouldResetFolderSyncState(Bundle extras) {
        return extras.getBoolean("__reset_folder_sync_state__", false);
    }

    /**
     * Example: 42 becomes 51 and 1 becomes 21; any unlisted type gives -1.
     */
    public static int mapRequestType(final int type) {
        switch (type) {
            case 1:
                return 21;
            case 46:
                return 49;
            case 41:
                return 52;
            case 42:
                return 51;
            case 43:
                return 50;
            default:
                return -1;
        }
    }

    /**
     * True for 1, 41 and 42 only; 43 and 46 have a mapRequestType entry but do not count here.
     */
    public static boolean isFolderRequest(final int type) {
        return type == 1 || type == 41
                || type == 42;
    }

}
