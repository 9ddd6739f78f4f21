package exchange.ews;

/**
 * A property path in a request: a field URI, a MAPI tag or a named extended property. Its
 * toString is the XML element that names the property.
 */
public abstract class BaseRequestElement {
}
