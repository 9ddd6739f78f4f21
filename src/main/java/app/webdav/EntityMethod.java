package app.webdav;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.apache.commons.httpclient.ChunkedOutputStream;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConstants;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;

/**
 * Абстрактный класс для методов с телом запроса
 */
public abstract class EntityMethod extends HttpMethodBase
{
  public EntityMethod()
  {}

  public EntityMethod(
      final String uri
  )
  {
    super(uri);
  }

  /**
   * Converts the text with HttpConstants.b and then stores it exactly as setRequestBody does.
   */
  public void setRequestBodyText(
      final String body
  )
  {
    this.A();
    this.setRequestBody(HttpConstants.b(body, this.K()));
  }

  /**
   * Сохранить тело запроса.
   *
   * @param request_bytes запрос
   */
  public void setRequestBody(
      final byte[] request_bytes
  )
  {
    this.A();

    this.bodyBytes = request_bytes;
  }

  /**
   * Запись тела запроса в поток.
   *
   * @param state      состояние HTTP-клиента
   * @param connection HTTP-соединение
   *
   * @return всегда true
   */
  @Override
  protected boolean t0(
      final HttpState state,
      final HttpConnection connection
  ) throws IOException
  {
    // The body comes from an existing file first, then the URL, then the byte array. No body
    // writes nothing and still returns true.
    OutputStream out = connection.p();

    // Wraps in chunked encoding only when W() holds and the length is unknown (-1). This matches
    // the Transfer-Encoding header set in w().
    if (this.W() && this.getContentLength() == -1)
    {
      out = new ChunkedOutputStream(out);
    }

    final InputStream in;

    if (this.bodyFile != null && this.bodyFile.exists())
    {
      in = new FileInputStream(this.bodyFile);
    }
    else if (this.bodyUrl != null)
    {
      in = this.bodyUrl.openConnection().getInputStream();
    }
    else
    {
      // Тело запроса, указанное в виде байтов
      if (this.bodyBytes == null)
      {
        // Пустое тело запроса
        return true;
      }

      in = new ByteArrayInputStream(this.bodyBytes);
    }

    // read through the request, and write into the output
    final byte[] buffer = new byte[4096];
    int len;

    while ((len = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, len);
    }

    if (out instanceof ChunkedOutputStream)
    {
      // Завершение chunked-потока вызовом finish() через отражение
      try
      {
        // finish() is looked up once and cached in a static field shared by all instances.
        if (EntityMethod.finishMethod == null)
        {
          EntityMethod.finishMethod = out.getClass().getMethod("finish");
        }

        // A missing finish() is ignored. Any other failure becomes an HttpException carrying the
        // cause's class and message.
        EntityMethod.finishMethod.invoke(out);

      }
      catch (final NoSuchMethodException e)
      { }
      catch (final Exception e)
      {
        throw new HttpException(
            e.getClass() + ": " + e.getMessage()
        );
      }
    }
    out.flush();

    return true;
  }

  @Override
  protected void w(
      final HttpState state,
      final HttpConnection connection
  )
  {
    // Headers already set are kept. Otherwise a known length of zero or more becomes
    // Content-Length, and -1 with W() becomes chunked transfer.
    super.w(state, connection);
    // use chunking if the content-length is -1 (unknown)
    if (this.L("content-length") == null && this.L("Transfer-Encoding") == null)
    {
      // see if there is a content length header
      final long is_available = this.getContentLength();

      if (is_available >= 0)
      {
        this.v("Content-Length", String.valueOf(is_available));
      }
      else if (is_available == -1 && this.W())
      {
        this.v("Transfer-Encoding", "chunked");
      }
    }
  }

  /**
   * Возвращает длину текста тела запроса.
   * Если не возможно, возвращает отрицательное целое.
   */
  protected int getContentLength()
  {
    // The byte array takes priority here. -1 means a URL body of unknown size, and having no body
    // gives 0.
    if (this.bodyBytes != null)
    {
      return this.bodyBytes.length;
    }

    if (this.bodyFile != null && this.bodyFile.exists())
    {
      return (int)this.bodyFile.length();
    }

    if (this.bodyUrl != null)
    {
      return -1;
    }

    return 0;
  }

  /** Проверка того, что тело запроса существует. */
  protected boolean hasBody()
  {
    // A file counts as a body even when it does not exist on disk.
    return this.bodyBytes != null || this.bodyFile != null || this.bodyUrl != null;
  }

  /** Байты, составляющие запрос */
  private byte[] bodyBytes = null;

  /** Файл, составляющий запрос */
  private File bodyFile = null;

  /** URL, составляющий запрос */
  private URL bodyUrl = null;

  /** Метод, используемый для вызова */
  private static Method finishMethod;
}
