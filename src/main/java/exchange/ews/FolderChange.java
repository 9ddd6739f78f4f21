package exchange.ews;

import java.nio.charset.StandardCharsets;

/**
 * One field change of an UpdateFolder request.
 */
public class FolderChange {
    private final FolderId folderId;
    private final FieldChange change;

    public FolderChange(FolderId folderId, FieldChange change) {
        this.folderId = folderId;
        this.change = change;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("<t:FolderChange>");
        folderId.writeToXml(builder);
        builder.append("<t:Updates><t:SetFolderField>").append(change.getProperty()).append("<t:Folder>");
        if (change.getData() != null) {
            builder.append(new String(change.getData(), StandardCharsets.UTF_8));
        }
        builder.append("</t:Folder></t:SetFolderField></t:Updates></t:FolderChange>");
        return builder.toString();
    }
}
