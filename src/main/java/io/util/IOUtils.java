/*
 * Stream and reader helpers that copy through 4096-element buffers, read whole streams into byte
 * arrays or strings, and write strings, rethrowing any checked exception unchecked through rt.
 * None of the copy or read methods close the streams they are given; closeQuietly exists for that.
 * Conversions without a charset use the platform default.
 */
package io.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IOUtils {

  public static final char DIR_SEPARATOR = File.separatorChar;
  public static final String LINE_SEPARATOR;

  static {
    // Printing an empty line captures the line terminator exactly as PrintWriter emits it on this
    // platform.
    StringWriter lineSeparatorBuilder = new StringWriter( 4 );
    new PrintWriter( lineSeparatorBuilder ).println( );
    LINE_SEPARATOR = lineSeparatorBuilder.toString( );
  }

  /* Closing */

  public static void closeQuietly( InputStream in )  {
    // Null is ignored and any IOException from close is swallowed.
    if ( null != in ) {
      try {
        in.close( );
      } catch ( final IOException ignore ) {
      }
    }
  }

  public static void closeQuietly( OutputStream out ) {
    if ( null != out ) {
      try {
        out.close( );
      } catch ( final IOException ignore ) {
      }
    }
  }

  /* Copy */

  public static long copyLarge( InputStream input, OutputStream output ) {
    try {
      final byte[] buffer = new byte[ 0x1000 ];
      long count = 0;
      int n;
      // read returns -1 only at end of stream; each pass writes exactly the n items just read.
      while ( -1 != ( n = input.read( buffer ) ) ) {
        output.write( buffer, 0, n );
        // A long total keeps counting past Integer.MAX_VALUE.
        count += n;
      }
      return count;
    } catch ( Throwable e ) {
      // Exceptions escape unwrapped and undeclared, so callers cannot catch IOException by name
      // and must catch Exception or Throwable.
      throw rt( e );
    }
  }

  public static long copyLargeChars( Reader input, Writer output ) {
    try {
      final char[] buffer = new char[ 0x1000 ];
      long count = 0;
      int n;
      while ( -1 != ( n = input.read( buffer ) ) ) {
        output.write( buffer, 0, n );
        count += n;
      }
      return count;
    } catch ( Throwable e ) {
      throw rt( e );
    }
  }

  public static int copyBytesCount( InputStream input, OutputStream output ) {
    final long count = copyLarge( input, output );
    // Past Integer.MAX_VALUE the data is still fully copied, but -1 is returned instead of a
    // wrapped-around count.
    if ( count > Integer.MAX_VALUE ) {
      return -1;
    }
    return (int) count;
  }

  public static int copyCharsCount( Reader input, Writer output ) {
    final long count = copyLargeChars( input, output );
    if ( count > Integer.MAX_VALUE ) {
      return -1;
    }
    return (int) count;
  }

  /* Read */

  public static void copyToWriter( InputStream in, Writer out ) {
    // No charset is given, so bytes decode with the platform default.
    final Reader r = new InputStreamReader( in );
    copyCharsCount( r, out );
  }

  public static void copyToWriterEncoded( InputStream in, Writer out, String encoding ) {
    try {
      if ( encoding == null ) {
        copyToWriter( in, out );
      } else {
        // An unknown encoding name raises UnsupportedEncodingException, which is rethrown
        // unchecked below.
        Reader r = new InputStreamReader( in, encoding );
        copyCharsCount( r, out );
      }
    } catch ( Throwable e ) {
      throw rt( e );
    }
  }

  public static byte[] toByteArray( InputStream src ) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream( );

    copyBytesCount( src, out );

    return out.toByteArray( );
  }

  @SuppressWarnings("CharsetObjectCanBeUsed")
  public static InputStream toInputStream( String src ) {
    // Encodes with the platform default charset.
    byte[] bytes = src.getBytes( );

    return new ByteArrayInputStream( bytes );
  }

  public static String readToString( InputStream in ) {
    final StringWriter out = new StringWriter( );

    copyToWriter( in, out );

    return out.toString( );
  }

  public static String readToStringEncoded( InputStream in, String encoding ) {
    final StringWriter out = new StringWriter( );

    copyToWriterEncoded( in, out, encoding );

    return out.toString( );
  }

  /* Write */

  public static void writeString( String str, OutputStream out ) {
    try {
      // A null string writes nothing.
      if ( null != str ) {
        out.write( str.getBytes( ) );
      }
    } catch ( Throwable e ) {
      throw rt( e );
    }
  }

  /* Rethrows any throwable without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rt( Throwable thrown ) throws T {
    // T is erased, so the original throwable is thrown unchanged; the declared return type lets
    // callers write throw rt(e).
    throw (T) thrown;
  }

}
