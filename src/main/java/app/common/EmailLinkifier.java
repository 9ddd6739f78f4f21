/*
 * Finds e-mail addresses in text with the platform's EMAIL_ADDRESS pattern and records each match
 * range with this linkifier through FlagsConverter.add. It later renders a recorded range as a
 * mailto anchor whose address is also its label.
 */
package app.common;

import android.util.Patterns;

import java.util.List;
import java.util.regex.Matcher;

public class EmailLinkifier extends LinkifyBase {

  @Override
  public boolean addLinks(String text, List<FlagsConverter> spans) {
    Matcher m = Patterns.EMAIL_ADDRESS.matcher(text);
    boolean found = false;
    while (m.find()) {
      int s = m.start();
      int e = m.end();
      FlagsConverter.add(spans, s, e, this);
      found = true;
    }
    return found;
  }

  @Override
  public String buildLink(String text, FlagsConverter span) {
    if (text == null)
      return null;
    String em = this.extractText(text, span);
    return "<a href='mailto:" + em + "'>" + em + "</a>";
  }
}
