/*
 * Builds a PROPFIND request whose depth is held as 0, 1 or Integer.MAX_VALUE for infinity. Depth
 * can be set directly or by passing a Depth header through n0, which stores it in the field; w
 * then writes the real header after the base headers.
 */
package app.webdav;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;

/**
 * PROPFIND-метод.
 */
public class PropFindMethod
    extends WebDavMethod implements DepthAware
{
  public void setDepth(
      int depth
  )
  {
    this.A();
    this.depth = depth;
  }

  @Override
  public int getDepth()
  {
    return this.depth;
  }

  @Override
  public void n0(
      final String headerName,
      final String headerValue
  )
  {
    if (headerName.equalsIgnoreCase("Depth"))
    {
      // Any other value, such as "2", leaves -1, for which w sends no Depth header.
      int depth = -1;

      if (headerValue.equals("0"))
      {
        depth = 0;
      }
      else if (headerValue.equals("1"))
      {
        depth = 1;
      }
      else if (headerValue.equalsIgnoreCase("infinity"))
      {
        depth = Integer.MAX_VALUE;
      }
      this.setDepth(depth);
    }
    else
    {
      super.n0(headerName, headerValue);
    }
  }

  @Override
  public void w(
      final HttpState state,
      final HttpConnection connection
  )
  {
    if (this.L("Content-Type") == null)
    {
      super.n0("Content-Type", "text/xml; charset=utf-8");
    }
    super.w(state, connection);
    final int depth = this.depth;

    switch (depth)
    {
    case 0:
      // super.n0 bypasses this class's override, which would only store the depth again instead of
      // adding the header.
      super.n0("Depth", "0");
      break;
    case 1:
      super.n0("Depth", "1");
      break;
    case Integer.MAX_VALUE:
      super.n0("Depth", "infinity");
      break;
    }
  }

  @Override
  public String getName()
  {
    return "PROPFIND";
  }

  protected String contentType = null;

  protected int shallowDepth = 1;

  /** Глубина запроса */
  protected int depth = Integer.MAX_VALUE;
}
