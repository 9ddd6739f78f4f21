/*
 * Declares an empty interface with no methods for elements.
 */
package exchange.ews;

public interface XmlElement {
}
