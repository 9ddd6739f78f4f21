package exchange.ews;

/**
 * A restriction for FindItem; FindItem here searches with a query string instead.
 */
public class SearchFilter {
}
