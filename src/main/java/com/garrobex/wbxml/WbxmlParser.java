/*
 * Pull parser that decodes a WBXML byte stream one token at a time. The constructor consumes the
 * header; callers then walk the tree with findTag, which returns the next child start tag, and use
 * getText, getInt or getOpaque to read that element's content and end token, or skip to pass over
 * it. Every call goes through readToken, which follows page switches, keeps a one-byte lookahead
 * in nextToken and maintains a stack of open tag ids whose depth shows when an element has closed.
 * Tag values handed out carry the code page in the bits above six and the tag id in the low six.
 * An attached listener is told about every decoded token, and format errors surface as
 * WbxmlFormatException, whose stack trace begins with a dump of this state.
 */
package com.garrobex.wbxml;

import common.Logger;

import app.eas.WbxmlLogWriter;

import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;

import eas.EmailServiceInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;

import lombok.SneakyThrows;

public abstract class WbxmlParser {
  /**
   * Combined page and tag value of the last start tag findTag returned.
   */
  public int currentTag;
  /**
   * Set when the last start tag lacked the content bit; the next readToken then yields an end
   * token without reading a byte, and clears the flag.
   */
  public boolean emptyElement;
  /**
   * Kind of the last token: 1 end of stream, 2 start tag, 3 end tag, 4 inline string, 5 opaque
   * data.
   */
  private int tokenType;
  private BufferedInputStream input;
  /**
   * One-byte lookahead; Integer.MIN_VALUE means nothing is buffered, because -1 is already the
   * stream's end-of-data value.
   */
  private int nextToken = Integer.MIN_VALUE;
  /**
   * Current code page shifted left by six, so it can be ORed with a tag id.
   */
  private int page;
  private String textValue;
  private byte[] opaqueData;
  private int depth;
  /**
   * Open tag ids indexed by depth; slot 0 is never written because pushTag increments depth first,
   * so at most 63 tags can nest.
   */
  private final int[] tagStack = new int[64];
  /**
   * Id of the last tag pushed or popped; an end synthesized for an element without content leaves
   * it at that element's id.
   */
  private int startTag;
  /**
   * Id findTag is waiting for, though popTag also overwrites it with each id it pops.
   */
  private int endTag = Integer.MIN_VALUE;
  /**
   * Reused for every inline string; reset before each read.
   */
  private ByteArrayOutputStream textBuffer;
  private ParserListener listener = null;

  @SneakyThrows
  public WbxmlParser(InputStream inputStream) {
    this.resetBuffer();
    this.initStream(inputStream);
    if (Logger.isLoggable("EAS", 2)) {
      this.listener = new WbxmlLogWriter("RES - ");
    }
  }

  @SneakyThrows
  public WbxmlParser(InputStream inputStream, WbxmlLogWriter logWriter) {
    this.resetBuffer();
    this.initStream(inputStream);
    this.listener = logWriter;
  }

  /**
   * Printed ahead of the stack trace by WbxmlFormatException; tag and page names are looked up
   * through EmailServiceInterface.
   */
  private void dumpState(PrintWriter pw) {
    pw.println("WBXML Parser State");
    pw.println("===========================");
    pw.println(String.format(Locale.US,"Current tag:        %d [%s]", this.currentTag, EmailServiceInterface.getTagName(this.currentTag)));
    pw.println(String.format(Locale.US,"Start tag:          %d [%s]", this.startTag, EmailServiceInterface.getTagName(this.startTag)));
    pw.println(String.format(Locale.US,"End tag:            %d [%s]", this.endTag, EmailServiceInterface.getTagName(this.endTag)));
    pw.println("Type of last token: " + this.tokenType);
    pw.println(String.format(Locale.US,"Current page:       %d [%s]", this.page, EmailServiceInterface.getPageName(this.page)));
    pw.println("Depth:              " + this.depth);
    pw.println("Next ID:            " + this.nextToken);
    pw.println("Tag has content:    " + !this.emptyElement);
    pw.println("===========================");
  }

  private int readToken(boolean showElementContent) throws IOException {
    // An element without content has no end token in the stream, so its end is produced here:
    // depth drops and the flag clears, while startTag keeps the element's id.
    if (this.emptyElement) {
      --this.depth;
      this.tokenType = 3;
      this.emptyElement = false;
      return this.tokenType;
    }

    int id;
    // Token 0 switches the code page
    for(id = this.peekToken(); id == 0; id = this.peekToken()) {
      this.nextToken = Integer.MIN_VALUE;
      int value = this.readByte();
      // The page byte becomes the high bits: page 2 gives 128, so tag 5 on that page reads as 133.
      this.page = value << 6;
    }

    // Clearing the lookahead marks id as consumed; without this, the next call would see the same
    // byte again.
    this.nextToken = Integer.MIN_VALUE;
    this.tokenType = this.handleToken(id, showElementContent);
    return this.tokenType;
  }

  private void readStringToken(boolean showElementContent) throws IOException {
    String str = this.readInlineString(showElementContent);
    this.textValue = str;
    if (this.listener != null) {
      this.listener.onParsedText(str);
    }
  }

  private void readOpaque() throws IOException {
    int len = this.readMultiByteInt();
    if (len < 0) {
      throw new WbxmlParser.WbxmlFormatException(this);
    }

    // Initial capacity is capped so a large declared length does not preallocate that much; the
    // buffer grows only as bytes arrive, and a stream that ends early throws from readByte.
    ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, 8192));

    for(int i = 0; i < len; ++i) {
      data.write(this.readByte());
    }

    this.opaqueData = data.toByteArray();

    if (this.listener != null) {
      this.listener.onOpaque(this.opaqueData);
    }
  }

  /**
   * Maps a raw byte to a token type: 1 closes the innermost tag, 3 starts an inline string, 195
   * starts opaque data and -1 is end of stream. The other listed codes are format errors, and any
   * remaining value is a tag.
   */
  private int handleToken(int token, boolean closeUnusedStartTag) throws IOException {
    switch(token) {
      case 1:
        this.popTag();
        return 3;
      case 2:
        throw new WbxmlParser.WbxmlFormatException(this);
      case 3:
        // When the flag is true, the string bytes are consumed but discarded, and textValue
        // becomes an empty string.
        this.readStringToken(closeUnusedStartTag);
        return 4;
      case 4:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 128:
      case 129:
      case 130:
      case 131:
      case 132:
      case 192:
      case 193:
      case 194:
      case 196:
        throw new WbxmlParser.WbxmlFormatException(this);
      case 195:
        this.readOpaque();
        return 5;
      default:
        // Bit 0x40 of a tag byte is the content flag and the low six bits are the id.
        this.pushTag(token);
        return 2;
      case -1:
        return 1;
    }
  }

  /**
   * Reads the content and end token of the element findTag just returned. It returns false when
   * the first token is already an end, as for an element without content. Otherwise the text or
   * opaque data has been stored, and the next token must be the end tag or a format error is
   * thrown.
   */
  private boolean advanceToTag() throws IOException {
    this.opaqueData = null;
    this.textValue = null;
    if (this.readToken(false) == 3) {
      return false;
    } else if (this.readToken(false) != 3) {
      throw new WbxmlParser.WbxmlFormatException(this);
    } else {
      return true;
    }
  }

  /**
   * Returns the buffered byte or reads a new one; at end of stream this is -1, which handleToken
   * turns into token type 1.
   */
  private int peekToken() throws IOException {
    if (this.nextToken == Integer.MIN_VALUE) {
      this.nextToken = this.input.read();
    }

    return this.nextToken;
  }

  /**
   * Copies the innermost id into both startTag and endTag before dropping depth; popping at depth
   * 0 drives depth below zero, so an end token with no open tag is a format error.
   */
  private void popTag() throws IOException {
    this.startTag = this.tagStack[this.depth];
    this.endTag = this.startTag;
    --this.depth;
    if (this.depth < 0) {
      throw new WbxmlParser.WbxmlFormatException(this);
    } else {
      if (this.listener != null) {
        this.listener.onParsedTagEnd();
      }

    }
  }

  private void pushTag(int rawTagVal) throws IOException {
    // Example: raw 0x45 gives id 5 with content, while raw 0x05 gives id 5 as an element without
    // content; the listener receives the id combined with the page.
    int tagId = rawTagVal & 63;
    this.startTag = tagId;
    this.emptyElement = (rawTagVal & 64) == 0;
    ++this.depth;
    if (this.depth >= 64) {
      throw new WbxmlParser.WbxmlFormatException(this);
    } else {
      this.tagStack[this.depth] = tagId;
      if (this.listener != null) {
        this.listener.onParsedTagStart(this.page | tagId, this.emptyElement);
      }

    }
  }

  /**
   * Unlike peekToken, end of stream here is a format error, because these bytes are needed to
   * finish a token.
   */
  private int readByte() throws IOException {
    int newByte = this.input.read();
    if (newByte == -1) {
      throw new WbxmlParser.WbxmlFormatException(this);
    } else {
      return newByte;
    }
  }

  /**
   * Collects bytes up to the zero terminator and decodes them as UTF-8, or drops them when the
   * flag is true. If memory runs out, the buffer is replaced with a fresh 8 KiB one and the footer
   * text from EmailSyncAdapterService is returned instead.
   */
  private String readInlineString(boolean skipOpaqueData) throws IOException {
    String result = "";
    this.textBuffer.reset();

    int b = 0;
    try {
      do {
            b = this.readByte();
          if (b == 0) {
            if (!skipOpaqueData) {
              this.textBuffer.flush();
              result = this.textBuffer.toString("UTF-8");
              this.textBuffer.reset();
            } else {
              result = "";
            }
            break;
          }
        if (!skipOpaqueData) {
          this.textBuffer.write(b);

        }
      } while(true);
    } catch (OutOfMemoryError oom) {
      Logger.error("EAS", oom, "Could not allocate memory for inline string");
      this.resetBuffer();
      result = EmailSyncAdapterService.getFooter();
    }

    // Consumes everything up to the next byte 1 and leaves that byte as the lookahead, so the
    // following readToken sees the end tag; after an allocation failure, this also drains the rest
    // of the string.
    this.skipToTagEnd();
    return result;
  }

  /**
   * Seven bits per byte, most significant group first, with the high bit set on every byte but the
   * last. Example: 0x81 0x20 gives (1 << 7) | 0x20 = 160. More than five groups shift bits out of
   * the int and can make the result negative, which readOpaque rejects.
   */
  private int readMultiByteInt() throws IOException {
    int value = 0;

     while (true) {
      int newByte = this.readByte();
       value = (value << 7 | newByte & 127);
      if ((newByte & 128) == 0) {

        return value;
      }
    }
  }

  private void skipToTagEnd() throws IOException {
    int newByte;
    // The first byte is read with input.read(), so a -1 just falls through to readByte, which then
    // throws at end of stream.
    for(newByte = this.input.read(); newByte != 1; newByte = this.readByte()) {
    }

    this.nextToken = newByte;
  }

  /**
   * Also called after an allocation failure, to drop the oversized buffer.
   */
  private void resetBuffer() {
    this.textBuffer = new ByteArrayOutputStream(8192);
  }

  private void initStream(InputStream inputStream) throws IOException {
    this.input = new BufferedInputStream(inputStream);

    // Version byte, then public id, charset and string table length
    try {
      this.readByte();
    } catch (WbxmlParser.WbxmlFormatException e) {
      throw new WbxmlParser.ReadException();
    }

    this.readMultiByteInt();
    this.readMultiByteInt();
    this.readMultiByteInt();
  }

  protected InputStream getInputStream() {
    return this.input;
  }

  /**
   * Returns an empty string when the element has no content or holds opaque data instead of text.
   */
  @SneakyThrows
  public String getText() {
    return this.advanceToTag() && this.textValue != null ? this.textValue : "";
  }

  @SneakyThrows
  public byte[] getOpaque() {
    return this.advanceToTag() && this.opaqueData != null ? this.opaqueData : new byte[0];
  }

  /**
   * An element without text yields 0; text that is not a decimal int is a format error.
   */
  @SneakyThrows
  public int getInt() {
    if (this.advanceToTag() && this.textValue != null) {
      try {
        return Integer.parseInt(this.textValue);
      } catch (NumberFormatException e) {
        throw new WbxmlParser.WbxmlFormatException(this);
      }
    } else {
      return 0;
    }
  }

  /**
   * Returns the next child start tag inside the element whose id is id, or 3 when that element or
   * the document ends; a start tag never combines to 3, because raw bytes 3 and 67 never reach
   * pushTag. Text and opaque tokens met on the way are read and passed over. At end of stream,
   * id's low six bits must be 0 or a format error is thrown.
   */
  @SneakyThrows
  public int findTag(int id) {

    this.endTag = id & 63;

    while(true) {
      int result = this.readToken(false);
      if (result == 1) {
        if (this.endTag != 0) {
          throw new WbxmlParser.WbxmlFormatException(this);
        }

        if (this.listener != null) {
          this.listener.onEnd();
        }
        break;
      }

      if (result == 2) {
        this.currentTag = this.page | this.startTag;
        return this.page | this.startTag;
      }

      // popTag has just copied the popped id into endTag, so an explicit end token always matches.
      // Only the synthesized end of a child without content keeps startTag at the child's id, and
      // that end is passed over unless the ids agree. onEnd fires only once the outermost element
      // closes.
      if (result == 3 && this.startTag == this.endTag) {
        if (this.depth == 0 && this.listener != null) {
          this.listener.onEnd();
        }
        break;
      }

    }

    return 3;
  }

  public int nextTag(int id) {
    return this.findTag(id);
  }

  @SneakyThrows
  public void skipElement(int id) {

    // Each child found inside id is skipped along with all its content, until findTag reports the
    // end.
    while(this.findTag(id) != 3) {
      this.skip();
    }

  }

  @SneakyThrows
  public void skip() {
    this.skipTagContent(true);
  }

  /**
   * Starts right after a start tag and reads tokens until an end token whose id equals that tag's;
   * for an element without content, the synthesized end matches at once. Reaching end of stream
   * first is a format error.
   */
  @SneakyThrows
  public void skipTagContent(boolean skipOpaqueData) {
    int entryStartTag = this.startTag;

    do {
      int result = this.readToken(skipOpaqueData);
      if (result == 1) {
        throw new WbxmlParser.WbxmlFormatException(this);
      }
    } while(this.tokenType != 3 || this.startTag != entryStartTag);

  }

  /**
   * Thrown by the constructor when the stream has no first byte, which separates an empty response
   * from malformed data.
   */
  public class ReadException extends IOException {
    static final long serialVersionUID = -3589279019299063955L;

    public ReadException() {
    }
  }

  public static class WbxmlFormatException extends IOException {
    private static final long serialVersionUID = -5138029304027177158L;
    private WbxmlParser parser;

    public WbxmlFormatException(WbxmlParser wbxmlParser) {
      super("WBXML format error");
      this.parser = wbxmlParser;
    }

    /**
     * State is dumped only through this PrintWriter overload, before the usual trace.
     */
    @Override
    public void printStackTrace(PrintWriter pw) {
      if (this.parser != null) {
        this.parser.dumpState(pw);
      }

      super.printStackTrace(pw);
    }
  }
}
