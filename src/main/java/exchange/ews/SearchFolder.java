/*
 * Declares a Folder subtype that adds no fields or methods of its own.
 */
package exchange.ews;

public class SearchFolder extends Folder {

}
