package exchange.ews;

/**
 * An id a ConvertId request can take as source.
 */
public abstract class ItemIdBase {
    abstract void writeToXml(StringBuilder builder);
}
