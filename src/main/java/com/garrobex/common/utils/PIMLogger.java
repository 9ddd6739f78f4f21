package com.garrobex.common.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The program's recent log lines, as app.common.Logger2 writes them, kept in memory so that
 * PIMLoggerService can dump them. A truncated dump holds only the most recent lines.
 */
public final class PIMLogger {
    private static final int MAX_LINES = 2000;
    private static final int TRUNCATED_LINES = 200;
    private static final PIMLogger INSTANCE = new PIMLogger();

    private final ArrayDeque<String> lines = new ArrayDeque<>();

    private PIMLogger() {}

    public static PIMLogger getInstance() {
        return INSTANCE;
    }

    public synchronized void log(int priority, String tag, String message) {
        final String level = priority >= Log.VERBOSE && priority <= Log.ASSERT
                ? "VDIWEA".substring(priority - Log.VERBOSE, priority - Log.VERBOSE + 1) : "?";
        final String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(time + " " + level + "/" + tag + ": " + message);
    }

    public synchronized void dump(PrintWriter writer, boolean truncate) {
        int skip = truncate ? Math.max(0, lines.size() - TRUNCATED_LINES) : 0;
        for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
            String line = it.next();
            if (skip > 0) {
                skip--;
                continue;
            }
            writer.println(line);
        }
        writer.flush();
    }
}
