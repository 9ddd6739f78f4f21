package imap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads IMAP responses (RFC 3501) from a server's stream: atoms, quoted strings, literals,
 * NIL and nested lists. Brackets inside an atom (BODY[HEADER.FIELDS (...)]) stay part of the
 * atom; a bracket that opens an element opens a list (a response code).
 */
public class ImapResponseParser {
    private final InputStream in;
    private final StringBuilder raw = new StringBuilder();
    private int peeked = -2;

    public ImapResponseParser(InputStream in) {
        this.in = in;
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            peeked = in.read();
        }
        return peeked;
    }

    private int read() throws IOException {
        int b = peek();
        peeked = -2;
        if (b == -1) {
            throw new EOFException("Connection closed by the server");
        }
        if (raw.length() < 1000) {
            raw.append((char) b);
        }
        return b;
    }

    private void expect(char c) throws IOException {
        int b = read();
        if (b != c) {
            throw new IOException("Expected '" + c + "' but got '" + (char) b + "'");
        }
    }

    private String readUntilSpaceOrEnd() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (peek() != ' ' && peek() != '\r' && peek() != '\n' && peek() != -1) {
            sb.append((char) read());
        }
        return sb.toString();
    }

    private String readRestOfLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (peek() != '\r' && peek() != '\n' && peek() != -1) {
            sb.append((char) read());
        }
        return sb.toString();
    }

    private void readLineEnd() throws IOException {
        if (peek() == '\r') {
            read();
        }
        expect('\n');
    }

    /** Reads the next whole response. */
    public ImapResponse readResponse() throws IOException {
        raw.setLength(0);
        String first = readUntilSpaceOrEnd();
        ImapResponse response;
        if (first.equals("+")) {
            response = new ImapResponse(null, true);
            if (peek() == ' ') {
                read();
            }
            response.setStatusText(readRestOfLine());
            readLineEnd();
            response.setRaw(raw.toString().trim());
            return response;
        }
        response = new ImapResponse(first.equals("*") ? null : first, false);
        if (peek() == ' ') {
            read();
        }
        String type = readUntilSpaceOrEnd();
        response.add(new ImapString(type));
        if (isStatus(type)) {
            if (peek() == ' ') {
                read();
            }
            if (peek() == '[') {
                read();
                response.add(readList(']'));
                if (peek() == ' ') {
                    read();
                }
            }
            response.setStatusText(readRestOfLine());
        } else {
            readElements(response, (char) 0);
        }
        readLineEnd();
        response.setRaw(raw.toString().trim());
        return response;
    }

    private static boolean isStatus(String type) {
        return type.equalsIgnoreCase("OK") || type.equalsIgnoreCase("NO") || type.equalsIgnoreCase("BAD")
                || type.equalsIgnoreCase("BYE") || type.equalsIgnoreCase("PREAUTH");
    }

    private ImapList readList(char close) throws IOException {
        ImapList list = new ImapList();
        readElements(list, close);
        expect(close);
        return list;
    }

    /** Reads elements into the list up to the closing character, or the line's end when it is 0. */
    private void readElements(ImapList list, char close) throws IOException {
        while (true) {
            int c = peek();
            if (c == ' ') {
                read();
                continue;
            }
            if (c == -1 || c == '\r' || c == '\n' || (close != 0 && c == close)) {
                return;
            }
            list.add(readElement());
        }
    }

    private ImapElement readElement() throws IOException {
        int c = peek();
        if (c == '(') {
            read();
            return readList(')');
        }
        if (c == '[') {
            read();
            return readList(']');
        }
        if (c == '"') {
            return readQuoted();
        }
        if (c == '{') {
            return readLiteral();
        }
        String atom = readAtom();
        if (atom.equalsIgnoreCase("NIL")) {
            return new ImapString(new byte[0], true);
        }
        return new ImapString(atom);
    }

    private String readAtom() throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        while (true) {
            int c = peek();
            if (c == -1 || c == '\r' || c == '\n') {
                break;
            }
            if (depth == 0 && (c == ' ' || c == ')' || c == '(' || c == ']') && sb.length() > 0) {
                break;
            }
            if (c == '[') {
                depth++;
            } else if (c == ']' && depth > 0) {
                depth--;
            }
            sb.append((char) read());
        }
        return sb.toString();
    }

    private ImapString readQuoted() throws IOException {
        expect('"');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int c = read();
            if (c == '\\') {
                c = read();
            } else if (c == '"') {
                break;
            }
            out.write(c);
        }
        return new ImapString(out.toByteArray(), false);
    }

    private ImapString readLiteral() throws IOException {
        expect('{');
        StringBuilder count = new StringBuilder();
        int c;
        while ((c = read()) != '}') {
            count.append((char) c);
        }
        readLineEnd();
        int length = Integer.parseInt(count.toString().trim());
        byte[] data = new byte[length];
        int offset = 0;
        if (peeked >= 0 && length > 0) {
            data[offset++] = (byte) peeked;
            peeked = -2;
        }
        while (offset < length) {
            int n = in.read(data, offset, length - offset);
            if (n < 0) {
                throw new EOFException("Connection closed inside a literal");
            }
            offset += n;
        }
        return new ImapString(data, false);
    }

    /** The text of the last response read, for logs. */
    public String getRaw() {
        return raw.toString();
    }

}
