package exchange.ews;

/**
 * The User-Agent this client sends.
 */
public class ProductInfo {
    public static final String productName = "BBCI-EWS/1.0";
}
