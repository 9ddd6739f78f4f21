/*
 * Declares an abstract subtype of XmlElementBase with no members of its own.
 */
package exchange.ews;

public abstract class AbstractServiceObject extends XmlElementBase {}
