package exchange.ews;

/**
 * An attachment of an item as the item lists it: a file or an attached item.
 */
public abstract class ResponseBase extends ServiceResponseBase {
}
