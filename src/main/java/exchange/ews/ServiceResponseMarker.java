/*
 * Marks a type as a service response, adding no members beyond XmlElement.
 */
package exchange.ews;

public interface ServiceResponseMarker extends XmlElement {
	
}
