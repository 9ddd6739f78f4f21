/*
 * Holds one occurrence of a recurring item read from XML: an item id and its start, end and
 * original start times. The reader constructor walks the stream from its current position, fills
 * fields from child elements in the types namespace, and stops at the closing tag named by the
 * caller, so the caller chooses which wrapper element ends the scan.
 */
package exchange.ews;

import java.util.Date;

import xml.XmlReader;

public class OccurrenceInfo {
    private ItemId itemId;
    private Date start;
    private Date end;

    @Override
    public String toString() {
        // Falls back to Object's default text when no item id was read.
        if (itemId != null) return itemId.toString();
        return super.toString();
    }

    OccurrenceInfo(
            XmlReader reader, String xmlElementName) {
        readFields(reader, xmlElementName);
    }

    /**
     * Each pass checks the current event against the four known children, then tests for the
     * closing tag, and only then advances, so unknown elements are stepped over one event at a
     * time.
     */
    private void readFields(
            XmlReader reader, String xmlElementName) {
        while (reader.hasNext()) {
            if (reader.isStartTag() &&
                    reader.getLocalName() != null &&
                    reader.getNamespaceURI() != null &&
                    reader.getLocalName().equals("ItemId") &&
                    reader.getNamespaceURI().equals(
                            "http://schemas.microsoft.com/exchange/services/2006/types")) {
                // ItemId parses its own element from the same reader, sharing its position.
                itemId = new ItemId(reader, "ItemId");
                } else if (reader.isStartTag() &&
                    reader.getLocalName() != null &&
                    reader.getNamespaceURI() != null &&
                    reader.getLocalName().equals("Start") &&
                    reader.getNamespaceURI().equals(
                        "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    String value = reader.readText();
                    // Missing or empty text leaves the date null instead of passing it to the date
                    // parser.
                    if (value != null && value.length() > 0) {
                        start = XmlUtils.parseDate(value);
                    }
            } else if (reader.isStartTag() &&
                    reader.getLocalName() != null &&
                    reader.getNamespaceURI() != null &&
                    reader.getLocalName().equals("End") &&
                    reader.getNamespaceURI().equals(
                        "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    String value = reader.readText();
                    if (value != null && value.length() > 0) {
                        end = XmlUtils.parseDate(value);
                    }
            } else if (reader.isStartTag() &&
                    reader.getLocalName() != null &&
                    reader.getNamespaceURI() != null &&
                    reader.getLocalName().equals("OriginalStart") &&
                    reader.getNamespaceURI().equals(
                        "http://schemas.microsoft.com/exchange/services/2006/types")) {
                    String value = reader.readText();
                    if (value != null && value.length() > 0) {
                        originalStart = XmlUtils.parseDate(value);
                    }
            }
            // If the stream ends before this closing tag, the loop simply stops and the fields
            // read so far stay as they are.
            if (reader.isEndTag() &&
                    reader.getLocalName() != null &&
                    reader.getNamespaceURI() != null &&
                    reader.getLocalName().equals(xmlElementName) &&
                    reader.getNamespaceURI().equals(
                        "http://schemas.microsoft.com/exchange/services/2006/types")) {
                break;
            }
            reader.next();
        }
    }

    public ItemId getItemId() {
        return itemId;
    }

    private Date originalStart;

    public Date getOriginalStart() {
        return originalStart;
    }
    
    public Date getStart() {
        return start;
    }

    
    /**
     * The no-argument constructor leaves every field null.
     */
    public OccurrenceInfo() {
    }

}
