package exchange.ews;

/**
 * Represents a collection of information about the location of items within the
 * results of a search.
 * 
 */
public class IndexedPageView extends AbstractServiceObject {

	private ScrollPosition basePoint;
	private int offset;

	/**
	 * Creates indexed page view instance returning at most pageSize items, from the first on.
	 * 
	 * @param pageSize
	 *            the most items to return
	 */
	public IndexedPageView(int pageSize) {
		// The base point is always BEGINNING, so the offset counts from the start of the results.
		basePoint = ScrollPosition.BEGINNING;
		this.maxEntriesReturned = pageSize;
	}

	/**
	 * Sets the offset of the first item to be returned.
	 */
	public void setIndex(int offset) {
		this.offset = offset;
	}

	@Override
	void writeXml(StringBuilder builder, String name) {
		builder.append("<");
		builder.append(name);
		// maxEntriesReturned is inherited; zero or less leaves the attribute out.
		if (maxEntriesReturned > 0) {
			builder.append(" MaxEntriesReturned=\"");
			builder.append(maxEntriesReturned);
			builder.append("\"");
		}
		// A negative offset leaves the attribute out; 0 is written.
		if (offset > -1) {
			builder.append(" Offset=\"");
			builder.append(offset);
			builder.append("\"");
		}
		builder.append(" BasePoint=\"");
		builder.append(EnumConverter.scrollPositionToString(basePoint));
		builder.append("\"");
		builder.append("/>");
	}
}
