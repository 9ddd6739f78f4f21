/*
 * Parses a tasks folder from an XML stream and writes it back as a t:TasksFolder element. The
 * reader constructor scans events up to the closing TasksFolder tag in the types namespace,
 * storing folder fields inherited from Folder and decoding extended properties whose tag and type
 * match CodeTable entries into typed fields. toXml then emits a subset of that state: class, name,
 * comment, the flag property, the stored extended properties and the permission set.
 */
package exchange.ews;

import xml.XmlReader;

//Represents a tasks folder.
public class TasksFolder extends Folder {
	/**
	 * Typed copies of known extended properties; each keeps its Java default (0, null or false)
	 * when the property is absent or its value is empty.
	 */
	private int extendedInt;
	private String extendedString;
	private java.util.Date lastModifiedTime;
	private java.util.Date extendedDate;
	private long extendedLong;
	private boolean hasFlag;
	private boolean isFlagged;
	private boolean isPinned2;
	private boolean isSubscribed;
	private String extendedComment;

	// Initializes a new instance from the reader.
	TasksFolder(XmlReader reader) {
		// Parsing starts at whatever event the reader is on and consumes events up to the folder's
		// closing tag.
		parseFolder(reader);
	}

	// Parses folder.
	// The reader.
	private void parseFolder(XmlReader reader) {
		// Each pass matches the current start tag against the known child names in the types
		// namespace, then checks for the folder's closing tag, then advances one event; tags that
		// match nothing, or belong to another namespace, are passed over.
		while (reader.hasNext()) {
			if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("FolderId"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				// Nested elements such as FolderId, ManagedFolderInformation and RetentionTag
				// parse themselves from the shared reader.
				folderId = new FolderId(reader, "FolderId");
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("ParentFolderId"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				parentFolderId = new FolderId(reader, "ParentFolderId");
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("FolderClass"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				folderClass = reader.readText();
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("DisplayName"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				displayName = reader.readText();
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals(
							"ManagedFolderInformation"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				managedFolderInformation = new ManagedFolderInformation(reader);
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName()
							.equals("EffectiveRights"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				effectiveRights = new EffectiveRights(
						reader);
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("PermissionSet"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				permissionSet = new PermissionSet(reader);
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals(
							"DistinguishedFolderId"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				// The distinguished folder id is converted through EnumConverter only when text is
				// present, so an empty element leaves the field as it was.
				String value = reader.readText();
				if (value != null && value.length() > 0) {
					distinguishedFolderId = EnumConverter.parseFolderType(value);
				}
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("PolicyTag"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				policyTag = new RetentionTag(reader);
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("ArchiveTag"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				archiveTag = new RetentionTag(reader);
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("TotalCount"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				// Integer.parseInt throws NumberFormatException on non-numeric text, which
				// propagates out of the constructor; empty text leaves the count unchanged.
				String value = reader.readText();
				if (value != null && value.length() > 0) {
					totalCount = Integer.parseInt(value);
				}
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("ChildFolderCount"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				String value = reader.readText();
				if (value != null && value.length() > 0) {
					childFolderCount = Integer.parseInt(value);
				}
			} else if (reader.isStartTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("ExtendedProperty"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				// Every ExtendedProperty element is parsed and later appended to the list whether
				// or not it matches a known tag; only PropertyTag-keyed ones are checked against
				// CodeTable.
				ExtendedProperty extendedProperty = new ExtendedProperty(
						reader);
				if (extendedProperty.getProperty() instanceof PropertyTag) {
					// A match needs both the numeric tag and the type to equal a CodeTable entry,
					// so a property with the right tag but another type only lands in the list.
					if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.extendedIntTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.extendedIntTag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							extendedInt = Integer.parseInt(extendedProperty.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.commentTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.commentTag
									.getType())) {
						// The comment and extended string are stored as given, even when null or
						// empty, unlike the parsed values, which skip empty text.
						comment = extendedProperty.getValue();
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.extendedStringTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.extendedStringTag.getType())) {
						extendedString = extendedProperty.getValue();
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.lastModifiedTimeTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.lastModifiedTimeTag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							// Dates go through XmlUtils.parseDate; an empty value leaves the
							// previous date in place.
							lastModifiedTime = XmlUtils.parseDate(extendedProperty.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.extendedDateTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.extendedDateTag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							extendedDate = XmlUtils.parseDate(extendedProperty.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.extendedLongTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.extendedLongTag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							extendedLong = Long.parseLong(extendedProperty.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.hasFlagTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.hasFlagTag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							// Boolean.parseBoolean yields true only for "true" in any letter case;
							// any other non-empty text, such as "1", gives false.
							hasFlag = Boolean.parseBoolean(extendedProperty.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.isFlaggedTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.isFlaggedTag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							isFlagged = Boolean.parseBoolean(extendedProperty
									.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.isPinned2Tag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.isPinned2Tag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							isPinned2 = Boolean.parseBoolean(extendedProperty
									.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.isSubscribedTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.isSubscribedTag
									.getType())) {
						if (extendedProperty.getValue() != null
								&& extendedProperty.getValue().length() > 0) {
							isSubscribed = Boolean
									.parseBoolean(extendedProperty.getValue());
						}
					} else if ((((PropertyTag) extendedProperty.getProperty())
							.getTag() == CodeTable.extendedCommentTag
							.getTag())
							&& (((PropertyTag) extendedProperty.getProperty())
									.getType() == CodeTable.extendedCommentTag
									.getType())) {
						extendedComment = extendedProperty.getValue();
					}
				}

				// The raw property is kept in the list alongside its typed copy, so toXml can
				// write it back.
				extendedProperties.add(extendedProperty);
			}
			// The loop stops on the TasksFolder closing tag; a stream that ends earlier just ends
			// the scan with whatever was read.
			if (reader.isEndTag()
					&& (reader.getLocalName() != null)
					&& (reader.getNamespaceURI() != null)
					&& (reader.getLocalName().equals("TasksFolder"))
					&& (reader
							.getNamespaceURI()
							.equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
				break;
			}
			reader.next();
		}
	}

	@Override
	String toXml() {
		// The output holds only part of the parsed state: ids, counts, rights and retention tags
		// are not written.
		StringBuilder result = new StringBuilder("<t:TasksFolder>");
		if (folderClass != null) {
			result.append("<t:FolderClass>");
			// Text values are escaped so characters such as < and & cannot break the markup.
			result.append(XmlUtils.escapeXml(folderClass));
			result.append("</t:FolderClass>");
		}
		if (displayName != null) {
			result.append("<t:DisplayName>");
			result.append(XmlUtils.escapeXml(displayName));
			result.append("</t:DisplayName>");
		}
		if (comment != null) {
			result.append("<t:Comment>");
			result.append(XmlUtils.escapeXml(comment));
			result.append("</t:Comment>");
		}
		// A true flag is rebuilt from CodeTable.hasFlagTag rather than taken from the list, so it
		// is written even if the list holds no such property; a false flag writes nothing here.
		if (hasFlag) result.append(new ExtendedProperty(
				CodeTable.hasFlagTag, true).toString());
		
		// Worked case: with hasFlag true and a stored list of [hasFlag, isPinned2], the output
		// gets the rebuilt flag, skips the stored one and then writes isPinned2, so the flag
		// appears once. With hasFlag false, the stored hasFlag entry is written as read.
		for (int i=0; i<extendedProperties.size(); i++) {
			ExtendedProperty stored = extendedProperties.get(i);
			// A true hasFlag was already written above, so its stored copy is skipped.
			if (hasFlag && (stored.getProperty() instanceof PropertyTag)
					&& (((PropertyTag) stored.getProperty()).getTag() == CodeTable.hasFlagTag.getTag())
					&& (((PropertyTag) stored.getProperty()).getType() == CodeTable.hasFlagTag.getType())) {
				continue;
			}
			result.append(extendedProperties.get(i).toString());
		}
		// The permission set, when present, goes after all extended properties.
		if (permissionSet != null) result.append(permissionSet.toString());
		result.append("</t:TasksFolder>");
		return result.toString();
	}

	@Override
	public String toString() {
		// The display name serves as the text form when set; otherwise it defers to the
		// superclass.
		if (displayName != null) return displayName;
		return super.toString();
	}
}
