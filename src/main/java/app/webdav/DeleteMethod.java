/*
 * Sends a WebDAV DELETE and reads the response body only for status codes that carry an error or
 * multi-status report.
 */
package app.webdav;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;

/**
 * Метод DELETE.
 */
public class DeleteMethod extends WebDavMethod
{
  public DeleteMethod(
      final String uri
  )
  {
    super(uri);
  }

  @Override
  public void readResponseBody(final InputStream in, final HttpState state, final HttpConnection conn)
  {
    // Тело ответа разбирается только при кодах 409, 207 и 403
    try
    {
      final int sc = this.getStatusLine().c();

      if (sc == 409 || sc == 207 || sc == 403)
      {
        // A read or parse IOException is swallowed, so the request still completes on its status
        // line alone.
        this.parseResponse(in);
      }
    }
    catch (final IOException ignored)
    {}
  }

  @Override
  public String getName()
  {
    return "DELETE";
  }
}
