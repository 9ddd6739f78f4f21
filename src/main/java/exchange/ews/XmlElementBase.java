package exchange.ews;

/**
 * A request part that writes itself as an element of a given name.
 */
public abstract class XmlElementBase {
    int maxEntriesReturned;

    abstract void writeXml(StringBuilder builder, String name);
}
