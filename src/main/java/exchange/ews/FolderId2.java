package exchange.ews;

/**
 * A well-known folder of a given mailbox (for delegate access), written as a DistinguishedFolderId
 * with its Mailbox.
 */
public class FolderId2 extends FolderId {
    private final FolderType folderType;
    private final EmailAddress mailbox;

    public FolderId2(FolderType folderType) {
        this(folderType, null);
    }

    public FolderId2(FolderType folderType, EmailAddress mailbox) {
        super(null);
        this.folderType = folderType;
        this.mailbox = mailbox;
    }

    public FolderType getFolderType() {
        return folderType;
    }

    @Override
    void writeToXml(StringBuilder builder) {
        writeToXml(builder, "t:DistinguishedFolderId");
    }

    @Override
    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<t:DistinguishedFolderId Id=\"").append(EnumConverter.folderTypeToString(folderType)).append("\">");
        if (mailbox != null) {
            mailbox.writeToXml(builder, "t:Mailbox");
        }
        builder.append("</t:DistinguishedFolderId>");
    }

    @Override
    public String toString() {
        return EnumConverter.folderTypeToString(folderType);
    }
}
