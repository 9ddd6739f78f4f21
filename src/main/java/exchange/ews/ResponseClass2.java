package exchange.ews;

// Indicates the class of the response returned by a request.
public enum ResponseClass2 {
	/**
	 * Declaration order fixes ordinals: SUCCESS is 0, WARNING 1 and ERROR 2.
	 */
	SUCCESS,
	WARNING,
	ERROR
}
