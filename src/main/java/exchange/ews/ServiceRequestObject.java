package exchange.ews;

/**
 * Extra request data an availability call may carry; none is sent.
 */
public class ServiceRequestObject {
}
