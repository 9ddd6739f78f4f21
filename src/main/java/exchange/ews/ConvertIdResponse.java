/*
 * Parses one ConvertIdResponseMessage from a pull-style XmlReader into the inherited response
 * fields plus the converted AlternateId. The package-private constructor passes the reader to
 * parseResponse. That method reads the current element's ResponseClass, then steps forward event
 * by event, matching start elements in the messages namespace until the closing
 * ConvertIdResponseMessage tag. MessageXml children are flattened into a string, and the
 * AlternateId constructor receives the live reader. Parsing stops on the closing tag without
 * advancing past it, so the caller continues from that position.
 */
package exchange.ews;

import xml.XmlReader;

public class ConvertIdResponse extends ServiceResponse {
    private AlternateId alternateId;
    
    /**
     * Private no-argument constructor; within this class, instances are created only by the reader
     * constructor.
     */
    private ConvertIdResponse() {
    }
    
    /**
     * Expects the reader to be positioned on the ConvertIdResponseMessage start element, because
     * the first attribute lookup reads from the current event.
     */
    private void parseResponse(XmlReader reader) {
    	
    	String temp = reader.getAttributeValue(null, "ResponseClass");
		
    	// An absent or empty ResponseClass attribute leaves responseClass unchanged rather than
    	// parsing an empty string.
    	if ((temp != null) && (temp.length() > 0))
		{
			this.responseClass = EnumConverter.parseResponseClass(temp);
		}
    	
    	while (reader.hasNext()) {
            
            // A nested ResponseMessage carrying its own ResponseClass overwrites the value taken
            // from the outer element, because it is read later.
            if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("ResponseMessage")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            	
            	temp = reader.getAttributeValue(null, "ResponseClass");
        		
            	if ((temp != null) && (temp.length() > 0))
        		{
        			this.responseClass = EnumConverter.parseResponseClass(temp);
        		}
            }
            else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("MessageText")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
                this.messageText = reader.getElementText();
            }
            else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("ResponseCode")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
                this.errorCode = EnumConverter.parseErrorCode(reader.getElementText());
            }
            else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("DescriptiveLinkKey")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
                this.descriptiveLinkKey = reader.getElementText();
            }
            else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("MessageXml")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")))
            {
            	// Rebuild the child elements of MessageXml as XML text
            	StringBuilder builder = new StringBuilder();
            	
            	// Loops while nextTag returns a positive event code. Each child start element is
            	// written as name, xmlns and escaped text; attributes and prefixes are not copied.
            	// For example, a child Value with text 42 yields <Value xmlns="ns">42</Value>,
            	// where ns is the child's namespace URI.
            	while(reader.nextTag() > 0) {
            		if(reader.isStartElement())
                	{
                		builder.append("<");
                        builder.append(reader.getLocalName());
                        builder.append(" xmlns=\"");
                        builder.append(reader.getNamespaceURI());
                        builder.append("\">");
                        builder.append(XmlUtils.escapeXml(reader.getElementText()));
                        builder.append("</");
                        builder.append(reader.getLocalName());
                        builder.append(">");
                	}
            		// Stops at the MessageXml end tag, so the outer loop resumes on that tag and
            		// its closing next moves past it.
            		if (reader.isEndElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("MessageXml")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")))
                    {
                        break;
                    }
            	}
            	
            	this.messageXml = builder.toString();
            }
            else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("AlternateId")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")))
            {
            	// The AlternateId constructor is handed the live reader, so the outer loop
            	// continues from wherever that constructor leaves it.
            	this.alternateId = new AlternateId(reader);	
            }
            // This end check sits outside the start-element chain, so it runs on every event,
            // including after a branch has moved the reader.
            if (reader.isEndElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("ConvertIdResponseMessage")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
                break;
            }
            // Advances one event per pass; without this the loop would keep re-reading an
            // unmatched event.
            reader.next();
        }
    }
    
    /**
     * Null when no AlternateId element was seen while parsing.
     */
    public AlternateId getAlternateId() {
    	return this.alternateId; 
    }
    
    /**
     * Package-private, so only code in exchange.ews can build one. Parsing runs to completion
     * inside the constructor.
     */
    ConvertIdResponse(XmlReader reader) {
    	parseResponse(reader);    	
    }
}
