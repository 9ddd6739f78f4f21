/*
 * Holds raw MIME bytes with a character-set name and turns them into a t:MimeContent XML element.
 * Constructors fill the buffer from a string, a byte array or an XML reader, which takes
 * CharacterSet and decodes base64 text. Output goes out as a string through appendXml, streamed
 * into a byte buffer through writeBase64, or unencoded inside a FieldChange through
 * wrapInMimeContent.
 */
package exchange.ews;

import android.util.Base64;
import android.util.Base64OutputStream;

import codec.ExposedByteArrayOutputStream;
import codec.XmlBase64Reader;
import xml.XmlReader;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Class containing data from a mime content (i.e. the raw MIME content).
 */
public class MimeContent {
  /**
   * The payload is the backing array from index 0 up to limit(), since the writers read array()
   * and limit() directly.
   */
  private ByteBuffer content;
  private String characterSetName = "UTF-8";
  /**
   * Resolved by setCharacterSet and used only by the string constructor.
   */
  private Charset charset;  // encoding

 public MimeContent(String content) {
    // Must run first, because charset stays null until setCharacterSet resolves it and the next
    // line encodes with it.
    this.setCharacterSet("UTF-8");
    this.content = charset.encode(content);
  }

  public MimeContent(byte[] content) {
    this.setCharacterSet("UTF-8");
    this.content = ByteBuffer.wrap(content);
  }

  public MimeContent () {
    this.setCharacterSet("UTF-8");
  }


  /*
    Format to be written
    <t:MimeContent CharacterSet="UTF-8"> body of the message </t:MimeContent>
   */
  public static FieldChange wrapInMimeContent(ExposedByteArrayOutputStream indata) {

    // Only indata.size() bytes of this array are copied, not its full length.
    byte[] inBuffer = indata.getBuffer();

    String xmlStart = "<t:MimeContent CharacterSet=\"" + XmlUtils.escapeXml("UTF-8") + "\">";
    String xmlEnd = "</t:MimeContent>";

    // Tags are sized by char count and copied as US-ASCII, one byte per char. For example, a
    // 100-byte payload gives xmlStart.length() + 100 + 16, since the end tag is 16 bytes.
    int resultLength =
            xmlStart.length()
                    + indata.size()
                    + xmlEnd.length();

    byte[] resultBuffer = new byte[resultLength];

    int idx = 0;

    System.arraycopy(
            xmlStart.getBytes(StandardCharsets.US_ASCII),
            0,
            resultBuffer,
            idx,
            xmlStart.length()
    );
    idx += xmlStart.length();


    // The payload goes in as raw bytes, not base64, unlike in writeBase64.
    System.arraycopy(
            inBuffer,
            0,
            resultBuffer,
            idx,
            indata.size()
    );

    idx += indata.size();

    System.arraycopy(
            xmlEnd.getBytes(StandardCharsets.US_ASCII),
            0,
            resultBuffer,
            idx,
            xmlEnd.length()
    );



    FieldChange msg = new FieldChange(ItemProperties.mimeContent);

    msg.setData(resultBuffer);
    msg.setUpdated(true);

    return msg;
  }

  /**
   * Gets the Mime Content for this object.
   */
  public ByteBuffer getContent() {
    return this.content;
  }

  public ByteBuffer getBuffer() {
    return this.content;
  }

  /**
   * Sets the character set for this mime content.
   *
   * @param characterSet The name of the character set for this mime content.
   */
  public void setCharacterSet(String characterSet) {
    // A null name falls back to UTF-8. An unknown name makes Charset.forName throw after
    // characterSetName is already set.
    if (characterSet == null)
      characterSet = "UTF-8";

    this.characterSetName = characterSet;
    this.charset = Charset.forName(characterSet);

  }

  void writeBase64(ExposedByteArrayOutputStream baos, int futureEntries) {

    try {

      baos.write(("<t:MimeContent CharacterSet=\"").getBytes(StandardCharsets.UTF_8));
      baos.write((XmlUtils.escapeXml(characterSetName)).getBytes(StandardCharsets.UTF_8));
      baos.write(("\">").getBytes(StandardCharsets.UTF_8));

      // Base64 grows data by 4/3, so 1.34 leaves slight slack. For example, 3000 bytes reserve
      // 4020 + futureEntries + 128.
      baos.ensureMoreCapacity((int) ( (content.limit() * 1.34) + futureEntries + 128));


      // NO_CLOSE lets closing the encoder flush its final bytes and padding without closing baos,
      // so the end tag can still follow.
      try (OutputStream b64 = new Base64OutputStream(baos, Base64.NO_WRAP | Base64.NO_CLOSE )) {
        byte[] buf = content.array();
        int len = content.limit();
        int off = 0;

        while (len > 0) {
          // For example, 40000 bytes are written as 16384, 16384 and 7232.
          int chunk = Math.min(len, 16384);

          b64.write(buf, off, chunk);

          len -= chunk;
          off += chunk;
        }
      }

      baos.write(("</t:MimeContent>").getBytes(StandardCharsets.UTF_8));

    } catch (Throwable t) {
      // Checked exceptions from the writes pass through unwrapped, so the method needs no throws
      // clause.
      throw sneakyThrow(t);
    }
  }

  MimeContent (XmlReader reader) {
    readMimeContent(reader);
  }

  private void readMimeContent(XmlReader reader) {
    setCharacterSet(reader.getAttributeValue(null, "CharacterSet"));

    content = ByteBuffer.wrap(XmlBase64Reader.readBase64Text(reader));

    // Stops at the MimeContent end element in the types namespace, or at end of input.
    while (reader.hasNext()) {

      if (reader.isEndElement()) {
        if (reader.getLocalName() != null &&
                reader.getNamespaceURI() != null &&
                reader.getLocalName().equals("MimeContent") &&
                reader.getNamespaceURI().equals("http://schemas.microsoft.com/exchange/services/2006/types")) {
          //done
          break;
        }
      }
      reader.next();
    }
  }

  /**
   * Yields the same element as writeBase64, but as a String.
   */
  String toXmlString() {
    StringBuilder output = new StringBuilder();
    appendXml(output);
    return output.toString();
  }

  void appendXml(StringBuilder output) {
    output.append("<t:MimeContent CharacterSet=\"");
    output.append(XmlUtils.escapeXml(characterSetName));
    output.append("\">");
    // Encodes only up to limit(), leaving out spare capacity in the backing array.
    output.append(XmlUtils.encodeBase64(content.array(), 0, content.limit()));
    output.append("</t:MimeContent>");
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
