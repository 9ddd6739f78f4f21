/*
 * Streams several asset file descriptors, one after another, into the write end of a pipe so that
 * the reader sees them as one continuous stream. The caller adds descriptors, hands
 * getReadDescriptor to the consumer and starts the thread. run then copies 1024-byte chunks from
 * readChunk into pipes[1] and closes that end when done. As a daemon, the thread does not keep the
 * process alive.
 */
package com.garrobex.unified.provider;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ParcelTransferThread extends Thread {
    private ParcelFileDescriptor[] pipes;
    private InputStream currentInput;
    private OutputStream output;
    private List<AssetFileDescriptor> descriptors = new ArrayList<>(2);
    private int index = 0;

    public ParcelTransferThread(ParcelFileDescriptor[] pipes) {
        super("ParcelFileDescriptor Transfer Thread");
        this.pipes = pipes;
        this.setDaemon(true);
    }

    /**
     * Reads from the current descriptor and opens its stream lazily. At the end of a source that
     * is not the last, it closes that source, advances index and recurses into the next one, so -1
     * means only that the last source is used up.
     */
    private int readChunk(byte[] data) throws IOException {
        if (currentInput == null) {
            currentInput = descriptors.get(index).createInputStream();
        }

        int result = currentInput.read(data);

        if (result == -1) {
            if (index == descriptors.size() - 1) {
                return -1;
            } else {
                try {
                    currentInput.close();
                } catch (IOException e) {
                }
                currentInput = null;
                index++;
                return readChunk(data);
            }
        } else {
            return result;
        }
    }

    /**
     * The order of calls sets the order of the output; add every descriptor before start, since
     * run walks the list by index.
     */
    public void addDescriptor(AssetFileDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    public ParcelFileDescriptor getReadDescriptor() {
        return pipes[0];
    }

    @Override
    public void run() {
        output = new FileOutputStream(pipes[1].getFileDescriptor());

        byte[] buffer = new byte[1024];

        try {
            int bytesRead;
            while ((bytesRead = readChunk(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        } catch (IOException e) {
            Log.e("TransferThread", "ERROR writing", e);
        } finally {
            try {
                currentInput.close();
            } catch (IOException io) {
            }
            try {
                output.close();
            } catch (IOException io) {
            }
        }
    }
}
