/*
 * Builds a contacts folder from a streaming XML reader and writes it back as an XML request
 * fragment. The constructor walks the reader event by event, copies recognized children in the
 * types namespace into fields, and stops at the closing ContactsFolder element. Each extended
 * property is matched by tag and type against CodeTable entries to fill a typed field, and every
 * parsed extended property is also appended to the shared list that toXml writes back. toXml emits
 * only the class, display name, comment, hidden flag, listed extended properties and permission
 * set, so ids, counts and retention tags read while parsing are not sent.
 */
package exchange.ews;

import xml.XmlReader;

public class ContactsFolder
extends Folder
{
	/**
	 * Set only from an ITEM_COUNT extended property; it stays 0 when none is present or its value
	 * is empty.
	 */
	private int itemCount;
	private String description;
	/**
	 * Filled through the same parseSensitivity conversion as sensitivity, from a different
	 * CodeTable entry.
	 */
	private Sensitivity classification;
	private Sensitivity sensitivity;
	private long contentSize;
	/**
	 * The only typed extended-property field that toXml writes out again.
	 */
	private boolean hasHiddenProperty;
	private boolean isSearchable;
	private boolean isUnread;
	private boolean isFlagged;
	private String location;

	/**
	 * Parsing starts at the reader's current event and consumes events until the closing
	 * ContactsFolder tag, so the caller gets the reader back positioned on that tag.
	 */
	ContactsFolder(XmlReader reader)
	{
		parseFolder(reader);
	}

	private void parseFolder(XmlReader reader)
	{
	    // The end check runs after the element branches on the same event, and next() is reached
	    // only when the loop goes on, so the closing tag is never stepped past.
	    while (reader.hasNext())
	    {
	        // Both local name and namespace must match; an element with the same name in another
	        // namespace falls through every branch and is skipped.
	        if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("FolderId") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.folderId = new FolderId(reader, "FolderId");
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("ParentFolderId") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.parentFolderId = new FolderId(reader, "ParentFolderId");
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("FolderClass") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.folderClass = reader.getElementText();
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("DisplayName") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.displayName = reader.getElementText();
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("ManagedFolderInformation") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.managedFolderInformation = new ManagedFolderInformation(reader);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("EffectiveRights") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.effectiveRights = new EffectiveRights(reader);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("PermissionSet") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.permissionSet = new PermissionSet(reader);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("DistinguishedFolderId") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            // Empty or null text leaves the field at its previous value instead of calling
	            // parseFolderType.
	            String tmp = reader.getElementText();
	            if (tmp != null && tmp.length() > 0)
	                this.distinguishedFolderId = EnumConverter.parseFolderType(tmp);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("PolicyTag") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.policyTag = new RetentionTag(reader);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("ArchiveTag") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            this.archiveTag = new RetentionTag(reader);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("TotalCount") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            // Integer.parseInt throws NumberFormatException for text such as "12a"; only empty
	            // or null text is skipped safely.
	            String tmp = reader.getElementText();
	            if (tmp != null && tmp.length() > 0)
	                this.totalCount = Integer.parseInt(tmp);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("ChildFolderCount") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            String tmp = reader.getElementText();
	            if (tmp != null && tmp.length() > 0)
	                this.childFolderCount = Integer.parseInt(tmp);
	        }
	        else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("ExtendedProperty") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	        {
	            // Only properties addressed by a PropertyTag are mapped to fields; any other kind
	            // of path goes into the list unchanged.
	            ExtendedProperty extendedProperty = new ExtendedProperty(reader);
	            if (extendedProperty.getPropertyPath() instanceof PropertyTag)
	            {
	                PropertyTag pr = (PropertyTag) extendedProperty.getPropertyPath();
	                // Tag and type must both match, so a property with the ITEM_COUNT tag but
	                // another type reaches none of the branches and sets no field.
	                if ((pr.getTag() == CodeTable.ITEM_COUNT.getTag()) && (pr.getType() == CodeTable.ITEM_COUNT.getType()))
	                {
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.itemCount = Integer.parseInt(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.COMMENT.getTag()) && (pr.getType() == CodeTable.COMMENT.getType()))
	                {
	                    // Comment and location take the value as-is, so an empty or null value
	                    // overwrites an earlier one.
	                    this.comment = extendedProperty.getValue();
	                }
	                else if ((pr.getTag() == CodeTable.DESCRIPTION.getTag()) && (pr.getType() == CodeTable.DESCRIPTION.getType()))
	                {
	                    this.description = extendedProperty.getValue();
	                }
	                else if ((pr.getTag() == CodeTable.CLASSIFICATION.getTag()) && (pr.getType() == CodeTable.CLASSIFICATION.getType()))
	                {
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.classification = XmlUtils.parseSensitivity(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.SENSITIVITY.getTag()) && (pr.getType() == CodeTable.SENSITIVITY.getType()))
	                {
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.sensitivity = XmlUtils.parseSensitivity(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.CONTENT_SIZE.getTag()) && (pr.getType() == CodeTable.CONTENT_SIZE.getType()))
	                {
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.contentSize = Long.parseLong(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.HIDDEN.getTag()) && (pr.getType() == CodeTable.HIDDEN.getType()))
	                {
	                    // Boolean.parseBoolean gives true only for "true" in any case, so a value
	                    // of "1" sets false.
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.hasHiddenProperty = Boolean.parseBoolean(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.SEARCHABLE.getTag()) && (pr.getType() == CodeTable.SEARCHABLE.getType()))
	                {
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.isSearchable = Boolean.parseBoolean(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.UNREAD.getTag()) && (pr.getType() == CodeTable.UNREAD.getType()))
	                {
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.isUnread = Boolean.parseBoolean(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.FLAGGED.getTag()) && (pr.getType() == CodeTable.FLAGGED.getType()))
	                {
	                    if (extendedProperty.getValue() != null && extendedProperty.getValue().length() > 0)
	                        this.isFlagged = Boolean.parseBoolean(extendedProperty.getValue());
	                }
	                else if ((pr.getTag() == CodeTable.LOCATION.getTag()) && (pr.getType() == CodeTable.LOCATION.getType()))
	                {
	                    this.location = extendedProperty.getValue();
	                }
	            }
	            // Appended whether or not a field matched, so the list holds every extended
	            // property in document order, including the hidden one that toXml filters out.
	            this.extendedProperties.add(extendedProperty);
	        }

	        // Breaking before next() leaves the reader on this end tag; if the stream ends first,
	        // the loop exits on hasNext().
	        if (reader.isEndElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && reader.getLocalName().equals("ContactsFolder") && reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))
	            break;

	        reader.next();
	    }
	}

	@Override
	String toXml()
	{
	    // Children are written in a fixed order: class, display name, comment, hidden flag, listed
	    // properties, permission set.
	    StringBuilder output = new StringBuilder("<t:ContactsFolder>");

	    if (this.folderClass != null)
	        output.append("<t:FolderClass>" + XmlUtils.escapeXml(this.folderClass) + "</t:FolderClass>");

	    if (this.displayName != null)
	        output.append("<t:DisplayName>" + XmlUtils.escapeXml(this.displayName) + "</t:DisplayName>");

        if (this.comment != null)
            output.append("<t:Comment>" + XmlUtils.escapeXml(this.comment) + "</t:Comment>");

	    // A false flag writes nothing, so a parsed hidden value of false is dropped entirely.
	    if (this.hasHiddenProperty)
	    {
	        // Built from the field instead of the stored entry, so the output follows
	        // hasHiddenProperty even when the parsed entry held another value.
	        ExtendedProperty tmp = new ExtendedProperty(CodeTable.HIDDEN, true);
	        output.append(tmp.toString());
	    }

	    // Appended after the hidden property, in list order; a kept hidden entry is skipped
	    // because the flag above already covers it.
	    for (int i = 0; i < this.extendedProperties.size(); i++)
	    {
	        // Example: with the flag true and a list of HIDDEN then LOCATION, the output holds one
	        // hidden property followed by the location property.
	        ExtendedProperty property = extendedProperties.get(i);
	        if (property.getPropertyPath() instanceof PropertyTag)
	        {
	            PropertyTag pr = (PropertyTag) property.getPropertyPath();
	            if ((pr.getTag() == CodeTable.HIDDEN.getTag()) && (pr.getType() == CodeTable.HIDDEN.getType()))
	                continue;
	        }
	        output.append(property.toString());
	    }

        // Written last, after all extended properties.
        if (this.permissionSet != null)
            output.append(permissionSet.toString());

	    output.append("</t:ContactsFolder>");

	    return output.toString();
	}

    @Override
    public String toString()
    {
        // Any non-null display name wins, including an empty string; only null falls back to the
        // superclass text.
        if (this.displayName != null)
            return this.displayName;

        return super.toString();
    }
}
