/*
 * Immutable attachment with value equality over id, title, uri string and kind.
 */
package app.transfer;

import android.net.Uri;

import java.util.Objects;

public class Attachment
{
	public final Long id;
	public final String title;
	public final String uri;
	public final int kind;
	
	public Attachment(Long id, String title, Uri uri, int kind)
	{
		this.id = id;
		this.title = title;
		// Stores the Uri as its string, with null becoming empty, so equals and hashCode compare
		// text rather than Uri objects.
		this.uri = uri == null ? "" : uri.toString();
		this.kind = kind;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Attachment)) return false;
		Attachment a = (Attachment) o;
		return kind == a.kind && Objects.equals(id, a.id) && Objects.equals(title, a.title) && Objects.equals(uri, a.uri);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(id, title, uri, kind);
	}
}
