package eas.command;

import android.util.SparseIntArray;

import com.garrobex.wbxml.WbxmlSerializer;

/**
 * Writes various EAS folder related commands.
 */
public final class FolderRequestBuilder {

    /**
     * A map between blackberry folder type to EAS folder type. These are a just
     * a few of the known folder types.
     */
    public static final SparseIntArray FOLDER_COMMAND_CODES = new SparseIntArray(
            5);

    static {
        // Keys are local folder types and values are the codes sent as the type in a create
        // request. buildFolderCreate sends 1 for any type not listed here.
        FOLDER_COMMAND_CODES.put(21, 12);
        FOLDER_COMMAND_CODES.put(41, 13);
        FOLDER_COMMAND_CODES.put(42, 14);
        FOLDER_COMMAND_CODES.put(50, 15);
        FOLDER_COMMAND_CODES.put(49, 17);
    }

    /**
     * Write a create folder command stream.
     *
     * @param syncKey     of the folder hierarchy.
     * @param displayName of the new folder.
     * @param parentId    of the parent folder.
     * @param type        The new folder's type.
     * @return the serializer being used.
     */
    public static WbxmlSerializer buildFolderCreate(final String syncKey,
                                                    final String displayName, final String parentId, final int type) {
        final int typeCode = FOLDER_COMMAND_CODES.get(type,
                1);
        final WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.startTag(467);
        // syncKey is written as given. Unlike buildFolderGet, a null or empty key is not turned
        // into "0".
        serializer.writeStringElement(466, syncKey);
        serializer.writeStringElement(457, parentId);
        serializer.writeStringElement(
                455,
                displayName);
        serializer.writeStringElement(458,
                Integer.toString(typeCode));
        serializer.endTag(); // Create
        // Every builder here finishes the serializer before returning it.
        serializer.finish();
        return serializer;
    }

    /**
     * Write a delete folder command stream.
     *
     * @param syncKey of the folder hierarchy.
     * @param deletingServerId The id of the mailbox to delete.
     * @return the serializer being used.
     */
    public static WbxmlSerializer buildFolderDelete(final String syncKey,
                                                    final String deletingServerId) {
        final WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.startTag(468);
        serializer.writeStringElement(466, syncKey);
        serializer.writeStringElement(456, deletingServerId);
        serializer.endTag(); // Delete
        serializer.finish();
        return serializer;

    }

    /**
     * Write a folder hierarchy sync request.
     *
     * @param syncKey of the folder hierarchy; "0" when null or empty.
     * @return the WBXML serializer with the command encoded.
     */
    public static WbxmlSerializer buildFolderGet(final String syncKey) {
        final String parentSvrId = valueOrZero(syncKey);
        final WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.startTag(470);
        serializer.writeStringElement(466, parentSvrId);
        serializer.endTag();
        serializer.finish();
        return serializer;
    }

    /**
     * Write an update folder command stream.
     *
     * @param syncKey     of the folder hierarchy.
     * @param serverId    of the folder to update.
     * @param parentId    of the parent folder.
     * @param displayName New name of the folder.
     * @return the serializer being used.
     */
    public static WbxmlSerializer buildFolderUpdate(final String syncKey,
                                                    final String serverId, final String parentId, final String displayName) {

        final WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.startTag(469);
        // Element order is sync key, server id, parent id, then display name. buildFolderCreate
        // has no server id and sends the type code last.
        serializer.writeStringElement(466, syncKey);
        serializer.writeStringElement(456, serverId);
        serializer.writeStringElement(457, parentId);
        serializer.writeStringElement(
                455,
                displayName);
        serializer.endTag(); // Update
        serializer.finish();
        return serializer;
    }

    /**
     * Provide a value in case this is being called with something that is null or empty.
     *
     * @param serverId to evaluate.
     * @return either the argument or the fallback value
     */
    private static String valueOrZero(final String serverId) {
        return serverId == null || serverId.isEmpty() ? "0"
                : serverId;
    }

}
