/*
 * Parses an XML reply containing a SubscribeResponseMessage from a raw input stream. The
 * constructor builds a reader over the stream and scans every event, capturing ServerVersionInfo
 * into inherited state and the message's result fields plus the subscription id and watermark. On
 * reaching the message element it reads ResponseClass, then an inner loop consumes events until
 * the message end tag. After that, the outer loop resumes and continues to the end of the stream.
 * Only the subscription id has a public getter; the watermark is stored but read nowhere in this
 * class.
 */
package exchange.ews;

import parser.XmlStreamReaderFactory;
import xml.XmlReader;
import java.io.InputStream;

public class SubscribeResponse extends ServiceResponse {
	private String subscriptionId;
	private String watermark;
	
	/**
	 * Package-private, and parsing runs to completion in the constructor, so a constructed object
	 * already reflects the whole stream.
	 */
	SubscribeResponse(InputStream stream) {
		parseResponse(stream);
	}
	
	private void parseResponse(InputStream stream) {
		// A new reader is created per response over the caller's stream, and this method does not
		// close the stream.
		XmlReader reader = new XmlStreamReaderFactory().createReader(stream);
		// hasNext is checked before next, so the reader is never advanced past the end. The loop
		// continues only while next returns a positive event code.
		while (reader.hasNext() && reader.next() > 0) {
            if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("ServerVersionInfo")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types"))) {
                // ServerVersionInfo receives the live reader, so parsing continues from wherever
                // its constructor leaves it.
                serverVersionInfo = new ServerVersionInfo(reader);
            }
            else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("SubscribeResponseMessage")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            	String temp = reader.getAttributeValue(null, "ResponseClass");
            	// A missing or empty ResponseClass leaves the inherited responseClass as it was.
            	if ((temp != null) && (temp.length() > 0))
        		{
    				this.responseClass = EnumConverter.parseResponseClass(temp);
        		}
            	
            	// The inner loop begins on the message start element and advances at the bottom of
            	// each pass, checking each event against the known child names.
            	while (reader.hasNext()) {
            		if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("MessageText")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            			messageText = reader.getElementText();
            		} else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("ResponseCode")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            			errorCode = EnumConverter.parseErrorCode(reader.getElementText());
            		} else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("DescriptiveLinkKey")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            			descriptiveLinkKey = reader.getElementText();
            		} else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("MessageXml")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")))
            		{
            			// Rebuild the child elements of MessageXml as XML text
                    	StringBuilder builder = new StringBuilder();
                    	
                    	// Loops while nextTag returns a positive code. Each child start element is
                    	// written with its own namespace and escaped text; for example, a child
                    	// Value with text 42 becomes <Value xmlns="ns">42</Value>.
                    	while(reader.nextTag()>0) {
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
                    		// Ends at the MessageXml closing tag; the inner loop's next call then
                    		// moves past it.
                    		if (reader.isEndElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("MessageXml")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")))
                            {
                                break;
                            }
                    	}
                    	
                    	messageXml = builder.toString();
            		} else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("SubscriptionId")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            			// A SubscriptionId element with text abc sets subscriptionId to "abc"; if
            			// the element is absent, the field stays null.
            			subscriptionId = reader.getElementText();
            		} else if (reader.isStartElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("Watermark")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            			// The watermark is kept alongside the subscription id but has no accessor
            			// here.
            			watermark = reader.getElementText();
            		}
            		// Breaking returns control to the outer loop, which keeps scanning. A second
            		// SubscribeResponseMessage later in the stream would therefore overwrite these
            		// fields.
            		if (reader.isEndElement() && (reader.getLocalName() != null) && (reader.getNamespaceURI() != null) && (reader.getLocalName().equals("SubscribeResponseMessage")) && (reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages"))) {
            			break;
            		}
            		// Advances one event; when the stream runs out, hasNext fails and both loops
            		// exit.
            		reader.next();
            	}
            }
        }
	}

	/**
	 * Returns null when the parsed reply had no SubscriptionId element.
	 */
	public String getSubscriptionId() {
		return subscriptionId;
	}
}
