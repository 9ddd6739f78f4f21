package dav.method;

/**
 * REPORT carrying a calendar-query.
 */
public class QueryRequest extends ReportRequest {
}
