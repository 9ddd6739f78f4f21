/*
 * Parses a name-resolution reply from an XML stream in one forward pass, run by the constructor,
 * so every field is set once construction returns. The outer loop looks for the server version
 * element and the response message element. Inside the message, a second loop reads the status
 * text, code, link key, the nested MessageXml block and the ResolutionSet, and stops at the
 * message's end tag. The set's paging attributes go into int and boolean fields, and each
 * Resolution child becomes one entry in the list that getResolutions returns.
 */
package exchange.ews;

import parser.XmlStreamReaderFactory;
import xml.XmlReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ResolveNamesResponse extends ServiceResponse {
	/**
	 * Entries are added in document order, one per Resolution element; the list stays empty, not
	 * null, when the reply has none.
	 */
	private List<ResolutionEntry> resolutions;
	/**
	 * Each paging value keeps its Java default (0 or false) when its attribute is missing or
	 * empty.
	 */
	private int indexedPagingOffset;
	private int numeratorOffset;
	private int absoluteDenominator;
	private boolean includesLastItemInRange;
	private int totalItemsInView;
	
	ResolveNamesResponse(InputStream in) {
		// The list is created before parsing so that the ResolutionSet branch can add to it.
		resolutions = new ArrayList<ResolutionEntry>();
		parseResponse(in);
	}
	
	private void parseResponse(InputStream in) {
		XmlReader r = new XmlStreamReaderFactory().createReader(in);
		while (r.hasNext()) {
			// A non-positive event code ends the scan early, even if hasNext still reports more
			// input.
			if (r.next() <= 0)
				break;
			if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null &&
				r.getLocalName().equals("ServerVersionInfo") && 
				r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types")) {
				serverVersionInfo = new ServerVersionInfo(r);
			} else if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null &&
					r.getLocalName().equals("ResolveNamesResponseMessage") &&
					r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
					// An absent or empty ResponseClass attribute leaves the response class unset.
					String rc = r.getAttributeValue(null, "ResponseClass");
					if (rc != null && rc.length() > 0)
						responseClass = EnumConverter.parseResponseClass(rc);
				
					// Each branch reads from the current event, and the next call at the bottom of
					// the loop advances the reader, so one event is examined per pass.
					while (r.hasNext()) {
						if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
							r.getLocalName().equals("MessageText") && 
							r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
							messageText = r.getElementText();
						} else if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
							r.getLocalName().equals("ResponseCode") && 
							r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
							errorCode = EnumConverter.parseErrorCode(r.getElementText());
						} else if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
							r.getLocalName().equals("DescriptiveLinkKey") && 
							r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
							descriptiveLinkKey = r.getElementText();
						} else if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
							r.getLocalName().equals("MessageXml") && 
							r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
							// Rebuilds each child element of MessageXml as flat XML text
							StringBuilder messageXml = new StringBuilder();
							// A result of 0 or less from nextTag ends the rebuild; otherwise each
							// child start tag is written as an element carrying its namespace as
							// xmlns and its text, passed through escapeXml, as the body.
							while(r.nextTag() > 0) {
								if (r.isStartElement()) {
									messageXml.append("<");
									messageXml.append(r.getLocalName());
									messageXml.append(" xmlns=\"");
									messageXml.append(r.getNamespaceURI());
									messageXml.append("\">");
									messageXml.append(XmlUtils.escapeXml(r.getElementText()));
									messageXml.append("</");
									messageXml.append(r.getLocalName());
									messageXml.append(">");
								}
								// The MessageXml end tag stops the loop, leaving the string as the
								// children concatenated in order.
								if (r.isEndElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
									r.getLocalName().equals("MessageXml") && 
									r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
									break;
								}
							}
							this.messageXml = messageXml.toString();
						} else if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
								r.getLocalName().equals("ResolutionSet") && 
								r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
								String indexedPagingOffset = r.getAttributeValue(null, "IndexedPagingOffset");
								String numeratorOffset = r.getAttributeValue(null, "NumeratorOffset");
								String absoluteDenominator = r.getAttributeValue(null, "AbsoluteDenominator");
								String includesLastItemInRange = r.getAttributeValue(null, "IncludesLastItemInRange");
								String totalItemsInView = r.getAttributeValue(null, "TotalItemsInView");
								// Integer.parseInt throws NumberFormatException on non-numeric
								// text, and that exception passes out of the constructor.
								if (indexedPagingOffset != null && indexedPagingOffset.length() > 0)
									this.indexedPagingOffset = Integer.parseInt(indexedPagingOffset);
								if (numeratorOffset != null && numeratorOffset.length() > 0)
									this.numeratorOffset = Integer.parseInt(numeratorOffset);
								if (absoluteDenominator != null && absoluteDenominator.length() > 0)
									this.absoluteDenominator = Integer.parseInt(absoluteDenominator);
								// Boolean.parseBoolean yields true only for "true" in any letter
								// case; any other text gives false.
								if (includesLastItemInRange != null && includesLastItemInRange.length() > 0)
									this.includesLastItemInRange = Boolean.parseBoolean(includesLastItemInRange);
								if (totalItemsInView != null && totalItemsInView.length() > 0)
									this.totalItemsInView = Integer.parseInt(totalItemsInView);
								// Scans until the ResolutionSet end tag, handing each Resolution
								// start tag to ResolutionEntry's constructor, which reads from the
								// same reader.
								while (r.hasNext()) {
									if (r.isStartElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
											r.getLocalName().equals("Resolution") && 
											r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types")) {
											ResolutionEntry ce = new ResolutionEntry(r);
											this.resolutions.add(ce);
									}
									if (r.isEndElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
											r.getLocalName().equals("ResolutionSet") && 
											r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
										break;
									}
									r.next();
								}
						}
						// This check runs after every branch, so the inner loop ends at the
						// message's closing tag and control returns to the outer scan.
						if (r.isEndElement() && r.getLocalName() != null && r.getNamespaceURI() != null && 
							r.getLocalName().equals("ResolveNamesResponseMessage") && 
							r.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/messages")) {
							break;
						}
						r.next();
					}
			}
		}
	}
	
	/**
	 * Returns the list built during parsing itself, so changes a caller makes to it show up in
	 * this response.
	 */
	public List<ResolutionEntry> getResolutions() {
		return resolutions;
	}
}
