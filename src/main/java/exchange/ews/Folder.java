/*
 * Holds the properties of one folder and writes some of them back as a t:Folder fragment. The
 * XmlReader constructor passes the reader to parseFolder, which walks events up to the folder's
 * closing tag. Along the way it builds child objects such as FolderId, EffectiveRights and
 * RetentionTag from the reader. It also copies selected tagged extended properties into plain
 * fields. Every extended property read is kept in extendedProperties, and toXml writes them all
 * out after the class, name and comment, so properties parsed in are emitted again.
 */
package exchange.ews;

import xml.XmlReader;
import java.util.Date;

public class Folder {

    FolderId folderId;
    FolderId parentFolderId;
    String folderClass;
    ManagedFolderInformation managedFolderInformation;
    EffectiveRights effectiveRights;
    PermissionSet permissionSet;
    /**
     * Stays NONE unless parsing finds a non-empty DistinguishedFolderId element.
     */
    FolderType distinguishedFolderId = FolderType.NONE;
    RetentionTag policyTag;
    RetentionTag archiveTag;
    int totalCount;
    int childFolderCount;
    /**
     * Created up front so that parseFolder can add to it and toXml can search and loop over it
     * without null checks.
     */
    ExtendedPropertyList extendedProperties = new ExtendedPropertyList();
    String displayName;
    /**
     * This field and those down to displayPath are set only from matching tagged extended
     * properties, never from plain child elements.
     */
    int unreadCount;
    String comment;
    String searchText;
    Date createdDate;
    Date lastModifiedDate;
    long size;
    boolean hasChildren;
    boolean isPinned;
    boolean isHidden;
    boolean isEditable;
    String displayPath;

    public String getDisplayName() {
        return displayName;
    }

    public EffectiveRights getEffectiveRights() {
        return effectiveRights;
    }

    public String getFolderClass() {
        return folderClass;
    }

    /**
     * @return Id of this folder.
     */
    public FolderId getFolderId() {
        return folderId;
    }

    public FolderId getParentFolderId() {
        return parentFolderId;
    }

    public PermissionSet getPermissionSet() {
        return permissionSet;
    }

    /**
     * Returns NONE for a folder built by either public constructor, or for a parsed folder whose
     * DistinguishedFolderId was absent or empty.
     */
    public FolderType getDistinguishedFolderId() {
        return distinguishedFolderId;
    }

    /**
     * Reports only the field, which parsing sets from the matching extended property;
     * childFolderCount is not consulted.
     */
    public boolean hasChildren() {
        return hasChildren;
    }

    public void setFolderClass(String folderClass)
    {
        this.folderClass = folderClass;
    }
    /**
     * Creates a folder instance.
     * 
     */
    public Folder() {
    }

    /**
     * Creates a folder instance with display value.
     * 
     * @param displayName
     *            display name
     */

    public Folder(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Package-private: the folder is filled only from the reader, which is advanced up to the
     * folder's closing tag.
     */
    Folder(XmlReader reader) {
        parseFolder(reader);
    }

    /**
     * Walks events one at a time. Child elements are matched by local name and by the types
     * namespace, so a same-named element in another namespace is ignored, and unmatched elements
     * are passed over. Stops at the closing tag of the element it started on (Folder,
     * CalendarFolder, SearchFolder...) or when the reader has no more events. A repeated child
     * overwrites the earlier value.
     */
    private void parseFolder(XmlReader reader) {
        // The name to stop on is taken from the current start element, so a reader positioned on
        // CalendarFolder stops at its closing tag. When the reader is not on a start element,
        // "Folder" is assumed.
        String elementName = reader.isStartElement() ? reader.getLocalName() : "Folder";
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("FolderId")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    // The child parser is given the reader and consumes the element, and the loop
                    // continues from wherever it leaves the reader.
                    folderId = new FolderId(reader, "FolderId");
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("ParentFolderId")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    parentFolderId = new FolderId(reader, "ParentFolderId");
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("FolderClass")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    folderClass = reader.getElementText();
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("DisplayName")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    displayName = reader.getElementText();
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("ManagedFolderInformation")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    managedFolderInformation = new ManagedFolderInformation(reader);
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("EffectiveRights")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    effectiveRights = new EffectiveRights(reader);
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("PermissionSet")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    permissionSet = new PermissionSet(reader);
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals(
                                "DistinguishedFolderId")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    // Empty or missing text leaves the NONE default in place rather than passing
                    // an empty string to the converter.
                    String type = reader.getElementText();
                    if (type != null && type.length() > 0) {
                        distinguishedFolderId = EnumConverter.parseFolderType(type);
                    }
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals(
                                "PolicyTag")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    policyTag = new RetentionTag(reader);
                }
                else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals(
                                "ArchiveTag")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    archiveTag = new RetentionTag(reader);
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("TotalCount")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    // Empty text keeps the previous value (0 for a new folder). Non-numeric text
                    // makes Integer.parseInt throw NumberFormatException, which escapes the
                    // constructor.
                    String value = reader.getElementText();
                    if (value != null && value.length() > 0) {
                        totalCount = Integer.parseInt(value);
                    }
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("ChildFolderCount")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    String value = reader.getElementText();
                    if (value != null && value.length() > 0) {
                        childFolderCount = Integer.parseInt(value);
                    }
                } else if (reader.getLocalName() != null
                        && reader.getNamespaceURI() != null
                        && reader.getLocalName().equals("ExtendedProperty")
                        && reader.getNamespaceURI().equals(
                                "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    ExtendedProperty prop = new ExtendedProperty(reader);
                    // Only properties addressed by a PropertyTag are mapped to fields. Any other
                    // kind of path is just stored in the list below.
                    if (prop.getPropertyPath() instanceof PropertyTag) {
                        PropertyTag tag = (PropertyTag) prop.getPropertyPath();
                        // Both the tag and its type must match the table entry. A property with
                        // the right tag but a different type falls through every branch and sets
                        // no field.
                        if (tag.getTag() == CodeTable.UNREAD_COUNT.getTag() &&
                                tag.getType() == CodeTable.UNREAD_COUNT.getType()) {
                            if (prop.getValue() != null &&
                                    prop.getValue().length() > 0) {
                                // A value that is not a valid int throws NumberFormatException
                                // here, as with TotalCount.
                                unreadCount = Integer.parseInt(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.COMMENT.getTag() &&
                                tag.getType() == CodeTable.COMMENT.getType()) {
                            // Copied even when null or empty, unlike the numeric and boolean
                            // properties, so a later empty value clears an earlier one.
                            comment = prop.getValue();
                        } else if (tag.getTag() == CodeTable.SEARCH_TEXT.getTag() &&
                                tag.getType() == CodeTable.SEARCH_TEXT.getType()) {
                            searchText = prop.getValue();
                        } else if (tag.getTag() == CodeTable.CREATED_DATE.getTag() &&
                                tag.getType() == CodeTable.CREATED_DATE.getType()) {
                            if (prop.getValue() != null && prop.getValue().length() > 0) {
                                // Parsed by XmlUtils.parseDate; an empty value leaves the date
                                // null.
                                createdDate = XmlUtils.parseDate(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.LAST_MODIFIED_DATE.getTag() &&
                                tag.getType() == CodeTable.LAST_MODIFIED_DATE.getType()) {
                            if (prop.getValue() != null && prop.getValue().length() > 0) {
                                lastModifiedDate = XmlUtils.parseDate(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.SIZE.getTag() &&
                                tag.getType() == CodeTable.SIZE.getType()) {
                            if (prop.getValue() != null && prop.getValue().length() > 0) {
                                // Long, not int, so a size above Integer.MAX_VALUE still parses.
                                size = Long.parseLong(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.HAS_CHILDREN.getTag() &&
                                tag.getType() == CodeTable.HAS_CHILDREN.getType()) {
                            if (prop.getValue() != null && prop.getValue().length() > 0) {
                                // Boolean.parseBoolean yields true only for "true" in any letter
                                // case, so "1" or "yes" sets false.
                                hasChildren = Boolean.parseBoolean(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.IS_PINNED.getTag() &&
                                tag.getType() == CodeTable.IS_PINNED.getType()) {
                            if (prop.getValue() != null && prop.getValue().length() > 0) {
                                isPinned = Boolean.parseBoolean(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.IS_HIDDEN.getTag() &&
                                tag.getType() == CodeTable.IS_HIDDEN.getType()) {
                            if (prop.getValue() != null && prop.getValue().length() > 0) {
                                isHidden = Boolean.parseBoolean(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.IS_EDITABLE.getTag() &&
                                tag.getType() == CodeTable.IS_EDITABLE.getType()) {
                            if (prop.getValue() != null && prop.getValue().length() > 0) {
                                isEditable = Boolean.parseBoolean(prop.getValue());
                            }
                        } else if (tag.getTag() == CodeTable.DISPLAY_PATH.getTag() &&
                                tag.getType() == CodeTable.DISPLAY_PATH.getType()) {
                            displayPath = prop.getValue();
                        }
                    }
                    // Added whether or not it matched a field, so every extended property read in
                    // is written again by toXml.
                    extendedProperties.add(prop);
                }
            }
            // Checked on every pass, including right after a child parser returns. A closing tag
            // with the folder's own name in the types namespace ends the loop; other closing tags,
            // such as a child's, do not.
            if (reader.isEndElement() && reader.getLocalName() != null
                    && reader.getNamespaceURI() != null
                    && reader.getLocalName().equals(elementName)
                    && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types")) {
                break;
            }
            // The reader advances one event per pass. A folder start tag matches no child name and
            // is simply passed over.
            reader.next();
        }
    }

    /**
     * Writes only the class, display name, comment, extended properties and permission set. Ids,
     * counts, tags and the other fields are left out.
     */
    String toXml() {
        // The t: prefix is not declared in this fragment, so the document it is placed in must
        // bind it to the types namespace.
        StringBuilder builder = new StringBuilder(
                "<t:Folder>");
        if (folderClass != null) {
            builder.append("<t:FolderClass>");
            // Text values are escaped; the extended property and permission set strings below are
            // appended as their toString returns them.
            builder.append(XmlUtils.escapeXml(folderClass));
            builder.append("</t:FolderClass>");
        }
        if (displayName != null) {
            builder.append("<t:DisplayName>");
            builder.append(XmlUtils.escapeXml(displayName));
            builder.append("</t:DisplayName>");
        }
        if (comment != null) {
            builder.append("<t:Comment>");
            builder.append(XmlUtils.escapeXml(comment));
            builder.append("</t:Comment>");
        }
        // Written only when true and not already among the extended properties; a false value adds
        // nothing.
        if (hasChildren && extendedProperties.find(CodeTable.HAS_CHILDREN) == null) {
            builder.append(new ExtendedProperty(CodeTable.HAS_CHILDREN, true)
                    .toString());
        }
        // Written in the order added, which for a parsed folder is the order they appeared in the
        // input.
        for (int i = 0; i < extendedProperties.size(); i++) {
            builder.append(extendedProperties.get(i).toString());
        }
        // Written last, after all extended properties; when null, no permission element appears.
        if (permissionSet != null) {
            builder.append(permissionSet.toString());
        }
        builder.append("</t:Folder>");
        return builder.toString();
    }

    @Override
    public String toString() {
        // A folder with no display name falls back to Object.toString, the class name followed by
        // a hash code.
        if (displayName != null) {
            return displayName;
        }
        return super.toString();
    }
}
