/*
 * Builds a WBXML document in memory: the header is written at construction, tag and element
 * writers append tokens, and finish checks that every tag opened with content was closed. codePage
 * tracks the page last selected in the output, so a switch token is written only when a tag's page
 * differs, and depth counts tags still open with content. markPosition captures offset, page and
 * depth together, so truncateTo can roll output back. startRecording and stopRecording copy a span
 * out as a Snippet that appendSnippet can replay at the same depth, and a log writer listener
 * mirrors the output when EAS logging is enabled.
 */
package com.garrobex.wbxml;

import app.common.AccountSettings;

import common.Logger;

import app.eas.WbxmlLogWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

public class WbxmlSerializer {
  private final OutputBuffer out;
  private final SerializerListener listener;
  /**
   * Page the output currently has selected; it starts at 0, the page a reader begins on.
   */
  private int codePage = 0;
  /**
   * Mark of an open snippet recording, or null; while set, truncateTo refuses to cut before it.
   */
  private Mark recordingStart;
  /**
   * Tags opened with content and not yet ended; tags without content do not count.
   */
  private int depth;

  @SneakyThrows
  public WbxmlSerializer() {
    this(new OutputBuffer(), null);
  }

  @SneakyThrows
  public WbxmlSerializer(int maxObjectSize) {
    this(new OutputBuffer(maxObjectSize), null);
  }

  /**
   * The header is written before the listener is set, so it is never reported; both public
   * constructors pass null, which leaves the log writer or no listener.
   */
  @SneakyThrows
  private WbxmlSerializer(OutputBuffer outputBuffer, SerializerListener listener) {
    SerializerListener ll = listener;
    this.out = outputBuffer;
    this.writeHeader();
    if (ll == null && Logger.isLoggable("EAS", 2)) {
      ll = new WbxmlLogWriter("REQ - ");
    }

    this.listener = ll;
  }

  /**
   * Inline string: token 3, the UTF-8 bytes, then a zero terminator, so text containing U+0000
   * would end early when read back.
   */
  private WbxmlSerializer writeStr(String str) throws IOException {
    if (this.listener != null) {
      this.listener.onText(str);
    }

    this.out.write(3);

    byte[] buff = str.getBytes("UTF-8");
    this.out.write(buff);

    this.out.write(0);
    return this;
  }

  /**
   * Splits value into seven-bit groups, least significant first, then writes them most significant
   * first with the high bit set on all but the last. Example: 300 gives groups 44 and 2, written
   * as 0x82 then 0x2C, which the parser reads back as (2 << 7) | 44 = 300.
   */
  private void writeMultiByte(OutputBuffer dest, int value) throws IOException {

    byte[] ba = new byte[5];
    int byteCount = 0;

    do {
      ba[byteCount++] = (byte) (value & 127);
      value >>= 7;
    } while (value != 0);

    while (byteCount > 1) {
      --byteCount;
      dest.write(ba[byteCount] | 128);
    }

    dest.write(ba[0]);
  }

  // WBXML 1.3, unknown public id, UTF-8 charset, empty string table
  private void writeHeader() throws IOException {
    this.out.write(3);
    this.out.write(1);
    this.out.write(106);
    this.out.write(0);
  }

  private WbxmlSerializer writeTagToken(int pageTag, boolean hasContent) throws IOException {
    // Page above bit six, id below: 133 splits into page 2 and id 5, so from page 0 this writes 0,
    // 2, then 69 with content or 5 without.
    int page = pageTag >> 6;
    int tagVal = pageTag & 63;
    if (page != this.codePage) {
      this.codePage = page;
      this.out.write(0);
      this.out.write(page);
    }

    // Only tags with content raise depth and need endTag; a tag without the bit has no end token,
    // and the parser synthesizes its end.
    if (hasContent) {
      ++this.depth;
      this.out.write(tagVal | 64);
    } else {
      this.out.write(tagVal);
    }

    if (this.listener != null) {
      this.listener.onTagStart(pageTag, hasContent);
    }

    return this;
  }


  /**
   * The snippet's bytes were encoded under its start mark's page and at the depth both marks
   * share, so the depths must match here and that page is selected first. Afterwards, codePage
   * takes the end mark's page, so the next tag switches only if needed.
   */
  @SneakyThrows
  public synchronized void appendSnippet(WbxmlSerializer.Snippet snippet) {
    if (this.depth != snippet.start.depth || this.depth != snippet.end.depth) {
      throw new IOException("appendStreamSnippet called with invalid depth");
    }

    if (this.codePage != snippet.start.codePage) {
      this.codePage = snippet.start.codePage;
      this.out.write(0);
      this.out.write(snippet.start.codePage);
    }

    this.out.write(snippet.data);
    this.codePage = snippet.end.codePage;
  }

  public byte[] getRange(int start, int end) {
    return this.out.copyRange(start, end);
  }

  public WbxmlSerializer data(int tag, String val) {
    return this.writeStringElement(tag, val);
  }

  /**
   * Written as decimal text, which the parser's getInt reads back.
   */
  @SneakyThrows
  public WbxmlSerializer writeIntElement(int tag, int val) {


    this.startTag(tag);
    this.writeStr(Integer.toString(val));
    this.endTag();
    return this;
  }

  @SneakyThrows
  public WbxmlSerializer writeStringElement(int tag, String val) {
    this.startTag(tag);
    this.writeStr(val);
    this.endTag();
    return this;
  }

  @SneakyThrows
  public WbxmlSerializer writeOpaqueElement(int tag, byte[] data) {
    this.startTag(tag);
    this.writeOpaque(new ByteArrayInputStream(data), data.length);
    this.endTag();
    return this;
  }

  /**
   * The listener hears endDocument before the depth check, so it is told even when
   * UnclosedTagsException is thrown.
   */
  @SneakyThrows
  public void finish() {
    if (this.listener != null) {
      this.listener.endDocument();
    }

    if (this.depth != 0) {
      throw new UnclosedTagsException();
    } else {
      this.out.flush();
    }
  }

  /**
   * Writes token 1 and lowers depth; each call pairs with one startTag, because startEmptyTag
   * leaves depth unchanged.
   */
  @SneakyThrows
  public WbxmlSerializer endTag() {
    this.out.write(1);
    if (this.listener != null) {
      this.listener.onTagEnd();
    }

    --this.depth;
    return this;
  }

  /**
   * Page and depth are saved with the offset, so truncateTo and appendSnippet can restore the
   * encoding state along with the bytes.
   */
  public synchronized WbxmlSerializer.Mark markPosition() {
    long position = this.out.position();
    return new WbxmlSerializer.Mark(position, this.codePage, this.depth);
  }

  /**
   * 8388608 is 8 MiB, the same bound stopRecording applies to snippets.
   */
  public boolean isOverLimit() {
    return this.getSize() > 8388608;
  }

  /**
   * Writes token 195 and the length as a multi-byte integer, then copies up to length bytes from
   * is in 16 KiB chunks. The listener gets a text rendering of the first chunk plus "..." when
   * more remains, after which previewLogged stops further previews.
   */
  @SneakyThrows
  public WbxmlSerializer writeOpaque(InputStream is, int length) {
    Logger.verbose("EAS", "Serializer writing %d bytes of opaque data to wbxml", length);
    this.out.write(195);
    this.writeMultiByte(this.out, length);
    byte[] buff = new byte[16384];
    int remaining = length;
    boolean previewLogged = false;

    while (remaining > 0) {
      // The read never asks for more than remains, so bytes beyond length stay in the stream.
      int size = is.read(buff, 0, Math.min(16384, remaining));
      if (size == -1) {
        break;
      }

      this.out.write(buff, 0, size);
      remaining -= size;
      if (this.listener != null && !previewLogged) {
        String s = AccountSettings.bytesToString(buff);
        this.listener.onText(s);
        if (remaining > 0) {
          this.listener.onText("...");
          previewLogged = true;
        }
      }
    }

    return this;
  }

  public int getSize() {
    return this.out.size();
  }

  @SneakyThrows
  public WbxmlSerializer startTag(int tag) {
    return this.writeTagToken(tag, true);
  }

  /**
   * Only one recording can be open at a time.
   */
  @SneakyThrows
  public synchronized void startRecording() {
    if (this.recordingStart != null) {
      throw new IOException("Snippet recording is already started");
    } else {
      this.recordingStart = this.markPosition();
    }
  }

  /**
   * recordingStart is cleared before the size check, so a new recording can start even when null
   * is returned for a span of 8 MiB or more; positions are cast to int for copyRange.
   */
  @SneakyThrows
  public synchronized WbxmlSerializer.Snippet stopRecording() {
    if (this.recordingStart == null) {
      throw new IOException("Snippet recording was not started");
    } else {
      WbxmlSerializer.Snippet snippet = new WbxmlSerializer.Snippet();
      snippet.start = this.recordingStart;
      this.recordingStart = null;
      snippet.end = this.markPosition();
      if (snippet.end.position - snippet.start.position < 8388608L) {
        snippet.data = this.out.copyRange((int) snippet.start.position, (int) snippet.end.position);
        return snippet;
      }
      return null;
    }
  }

  @SneakyThrows
  public WbxmlSerializer startEmptyTag(int tag) {
    this.writeTagToken(tag, false);
    return this;
  }

  public byte[] toBytes() {
    return this.out.toByteArray();
  }

  /**
   * Refuses only when a recording is open and mark lies before its start: with a recording at 120,
   * a mark at 100 throws, while one at 130 is cut to. Page and depth go back to the mark's values
   * so later tags encode correctly.
   */
  @SneakyThrows
  public synchronized void truncateTo(WbxmlSerializer.Mark mark) {
    if (this.recordingStart == null || this.recordingStart.position <= mark.position) {
      this.out.truncate(mark.position);
      this.codePage = mark.codePage;
      this.depth = mark.depth;
    } else {
      throw new IOException("Cannot truncate beyond snippet recording position");
    }
  }

  /**
   * Decodes the whole buffer as UTF-8, header and token bytes included, falling back to the
   * platform default charset.
   */
  @Override
  public String toString() {
    String result;
    try {
      result = this.out.toString("UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.warning("EAS", "UnsupportedEncodingException UTF-8");
      result = this.out.toString();
    }

    return result;
  }

  /**
   * Offset in the output, with the page and depth in effect there; the constructor's note argument
   * is stored as the page.
   */
  public final class Mark {
    public final long position;
    final int codePage;
    final int depth;

    public Mark(long position, int note, int depth) {
      this.position = position;
      this.codePage = note;
      this.depth = depth;
    }
  }

  /**
   * Bytes between two marks; data stays null until stopRecording fills it.
   */
  public final class Snippet {
    Mark start;
    Mark end;
    public byte[] data;

    public Snippet() {
    }
  }
}
