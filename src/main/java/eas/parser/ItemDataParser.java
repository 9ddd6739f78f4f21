package eas.parser;

import android.util.Base64;

import app.progress.ProgressCallback;

import com.garrobex.wbxml.WbxmlParser;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import sync.result.EasStatusCodes;
import sync.result.SyncResult2;

/**
 * Reads an ItemOperations response (Fetch or EmptyFolderContents): the status, a fetched
 * attachment's data (written to the output stream) or a fetched body.
 */
public class ItemDataParser extends WbxmlParser {

    private final OutputStream out;
    private final long size;
    private final ProgressCallback progress;
    private int status = -1;
    private String bodyType;
    private String bodyData;

    public ItemDataParser(InputStream in, OutputStream out, long size, ProgressCallback progress) {
        super(in);
        this.out = out;
        this.size = size;
        this.progress = progress;
    }

    /** Copies length bytes, reporting the percentage done to the callback when there is one. */
    @SneakyThrows
    public static void copyStream(InputStream in, OutputStream out, long length, ProgressCallback progress) {
        byte[] buffer = new byte[16384];
        long copied = 0;
        int lastPercent = -1;
        int n;
        while (copied < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - copied))) != -1) {
            out.write(buffer, 0, n);
            copied += n;
            int percent = (int) (copied * 100 / length);
            if (progress != null && percent != lastPercent) {
                progress.onProgress(percent);
                lastPercent = percent;
            }
        }
    }

    /** The ActiveSync status of the operation (the innermost one given). */
    public int getCollectionId() {
        return status;
    }

    /** The status as a SyncResult2 code: 1 is success. */
    public int getStatusCode() {
        if (status == 1) {
            return SyncResult2.CODE_OK;
        }
        return EasStatusCodes.isKnown(status) ? status : SyncResult2.CODE_UNKNOWN_ERROR;
    }

    public String getBodyType() {
        return bodyType;
    }

    public String getBodyData() {
        return bodyData;
    }

    public void parse() {
        if (findTag(0) != 1285) {
            return;
        }
        while (findTag(0) != 3) {
            if (currentTag == 1293) {
                status = getInt();
            } else if (currentTag == 1294) {
                parseResponse();
            } else {
                skip();
            }
        }
    }

    private void parseResponse() {
        while (findTag(1294) != 3) {
            if (currentTag == 1286 || currentTag == 1298) {
                parseOperation(currentTag);
            } else {
                skip();
            }
        }
    }

    private void parseOperation(int operation) {
        while (findTag(operation) != 3) {
            if (currentTag == 1293) {
                status = getInt();
            } else if (currentTag == 1291) {
                parseProperties();
            } else {
                skip();
            }
        }
    }

    private void parseProperties() {
        while (findTag(1291) != 3) {
            if (currentTag == 1292) {
                writeData(getText());
            } else if (currentTag == 1098) {
                while (findTag(1098) != 3) {
                    if (currentTag == 1094) {
                        bodyType = getText();
                    } else if (currentTag == 1099) {
                        bodyData = getText();
                    } else {
                        skip();
                    }
                }
            } else {
                skip();
            }
        }
    }

    private void writeData(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        if (out != null) {
            copyStream(new java.io.ByteArrayInputStream(data), out, size > 0 ? Math.min(size, data.length) : data.length,
                    progress);
        }
    }
}
