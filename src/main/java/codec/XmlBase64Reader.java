/*
 * Collects the text inside one element and returns the bytes that Base64OutputStream2 produces
 * from it. The reader must sit on event type 1 and is then advanced. The UTF-8 bytes of events 4,
 * 12, 6 and 9 are fed in, events 5 and 3 are skipped, and event 2 ends the loop. Any other event
 * throws XmlParseException.
 */
package codec;

import android.util.Base64;

import parser.XmlParseException;

import xml.XmlReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class XmlBase64Reader {

  public static byte[] readBase64Text(final XmlReader reader) throws XmlParseException {
    if (reader.getEventType() != 1)
      throw new XmlParseException("START_ELEMENT required to parse base64 text", reader.getLocation());

    final ChunkedByteArrayOutputStream out = new ChunkedByteArrayOutputStream();
    // NO_CLOSE keeps the chunked buffer open when the try block closes the filter. That close
    // emits the final output, so toByteArray is read only after the block.
    try (Base64OutputStream2 output = new Base64OutputStream2(out, Base64.NO_CLOSE)) {
      boolean done = false;
      while (!done) {
        // event codes as reported by the reader
        final int event = reader.next();
        switch (event) {
          case 4:
          case 12:
          case 6:
            output.write(reader.getText().getBytes(StandardCharsets.UTF_8));
            break;
          case 5:
          case 3:
            // ignored inside the text content
            break;
          case 9:
            output.write(reader.getText().getBytes(StandardCharsets.UTF_8));
            break;
          case 7:
            throw new XmlParseException("START_ELEMENT discovered parsing base64 text content");
          case 2:
            done = true;
            break;
          case 8:
            throw new XmlParseException("End of document during base64 text content");
          default :
            throw new XmlParseException("Unexpected element discovered "
               + event + reader.getLocation());
        }
      }
    } catch (final IOException error) {
      // Stream failures, including input the decoder rejects, are rethrown as XmlParseException.
      throw new XmlParseException("IOException decoding element", error);
    }
    return out.toByteArray();
  }
}
