/*
 * An unchecked exception type that adds nothing to RuntimeException except a fixed serialization
 * id.
 */
package errors;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
