/*
 * Renders folder sync state as a text table: a folder count, a column heading, then one row per
 * folder from its FolderSyncStatus, with rows split by a newline and a leading space.
 */
package app.eas;

import com.garrobex.folder.service.FolderValue;

import eas.folder.sync.FolderSyncStatus;

import java.util.HashMap;

/**
 * Formatter that writes the sync status of each folder as a table row
 */
public class FolderTableFormatter implements FolderFormatter {
    private HashMap<Long, FolderSyncStatus> folders;

    public FolderTableFormatter(HashMap<Long, FolderSyncStatus> folders) {
        this.folders = folders;
    }

    @Override
    public void appendHeader(StringBuilder builder) {
        builder.append("Folder count: ");
        builder.append(folders.size());

        appendSeparator(builder);
        builder.append("ID      Type        Status    Errors  Truncation Sync after");
        // The separator after the heading is added only when there are folders, so an empty table
        // ends on the heading line.
        if (!folders.isEmpty()) {
            appendSeparator(builder);
        }
    }

    @Override
    public void appendSeparator(StringBuilder builder) {
        builder.append(System.lineSeparator());
        builder.append(' ');
    }

    @Override
    public void appendFooter(StringBuilder builder) {
    }

    @Override
    public void appendFolder(FolderValue folder, StringBuilder builder) {
        // Each folder passed in must have an entry under its id in the map.
        builder.append(folders.get(folder.id).toString());
    }

    @Override
    public void appendEllipsis(StringBuilder builder) {
        builder.append("...");
    }
}
