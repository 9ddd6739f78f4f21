/*
 * Base link spec for linkifiers; it supplies the fixed list of ignored tag names and a helper that
 * cuts a recorded span out of the text.
 */
package app.common;

import java.util.List;

public class LinkifyBase implements Linkifier.LinkSpec {
  public static final String[] ignoredTags = new String[] { "a", "title", "script", "style", "applet", "head" };

  @Override
  public String[] getIgnoredTags() {
    return ignoredTags;
  }

  // protected utility function to help implementers of buildLink
  protected String extractText(String href, FlagsConverter link) {
    if (href == null)
      return null;
    if (link == null)
      return href;
    return href.substring(link.start, link.end);
  }
}
