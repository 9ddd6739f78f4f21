/*
 * Enumerates three flag states, with NONE first and MARKED last.
 */
package exchange.ews;

public enum FlagStatus {
	NONE, 
	
	COMPLETE, 
	
	MARKED
}
