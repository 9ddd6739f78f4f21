package app.notification3;

/**
 * The big text parser
 */
public class DefaultBigTextParser extends BigTextParser {
}
