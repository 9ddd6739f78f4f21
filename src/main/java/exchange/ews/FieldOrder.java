/*
 * Serializes one sort key as a t:FieldOrder element whose Order attribute comes from the sort
 * direction, ascending by default, wrapping the field's own XML text; a null field leaves the
 * element empty.
 */
package exchange.ews;

// Used to specify search/view sort order.
public class FieldOrder {
	// Sort order
	private SortDirection sortDirection = SortDirection.ASCENDING;
	private BaseRequestElement field;

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("<t:FieldOrder Order=\"");
		result.append(EnumConverter.toXmlValue(sortDirection));
		result.append("\">");
		if (field != null) result.append(field.toString());
		result.append("</t:FieldOrder>");
		return result.toString();
	}
}
