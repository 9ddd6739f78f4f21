package exchange.ews;

public enum SortDirection {
    ASCENDING,
    DESCENDING
}
