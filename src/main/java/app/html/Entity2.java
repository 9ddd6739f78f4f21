/*
 * Abstract base holding an entity's fixed id, name and creation time plus an update time, with
 * summary, MIME type and URL left null until their setters are called. Label is given only at
 * construction and has no setter; updated is not final, but nothing here changes it after the
 * constructor.
 */
package app.html;

public abstract class Entity2
{
	private final long id;
	private final String name;
	private final long created;
	private long updated;
	private String summary;
	private String mimeType;
	private String url;
	private String label;
	
	public Entity2(long id, String name, long created, long updated) {
		this.id = id;
		this.name = name;
		this.created = created;
		this.updated = updated;
		this.summary = null;
		this.mimeType = null;
		this.url = null;
	}
	
	public Entity2(long id, String name, long created, long updated, String label) {
		// Runs the four-argument constructor first, then sets label.
		this(id, name, created, updated);
		this.label = label;
	}
	
	public final String getLabel()
	{
		return label;
	}
	
	public final long getUpdated() {
		return updated;
	}

	public final String getMimeType() {
		return mimeType;
	}
	
	public final String getUrl() {
		return url;
	}

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final long getCreated() {
		return created;
	}

	public final String getSummary() {
		return summary;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
