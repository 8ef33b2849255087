/*
 * Keeps the last 600 log lines in memory, each stamped with HH:mm:ss, and appends each line to the
 * file given to init when one is set. Every method is synchronized on the class, which also guards
 * the shared SimpleDateFormat. The cap applies only to the in-memory list; the file keeps growing
 * until clear truncates it.
 */
package com.belnevo.vpnrkstore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * LogBuffer — ring buffer ringan untuk log runtime.
 * Bisa log() / logErr(). Aman dipanggil dari thread mana pun.
 */
public class LogBuffer {

    private static final int MAX = 600;
    /**
     * Oldest line is at the head, so trimming removes from the front.
     */
    private static final LinkedList<String> lines = new LinkedList<>();
    private static final SimpleDateFormat fmt =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    // File path untuk persist log (di-set lewat init)
    private static File logFile = null;

    public static synchronized void init(File file) { logFile = file; }

    public static synchronized void log(String tag, String msg) {
        String ts = fmt.format(new Date());
        String line = "[" + ts + "] " + tag + ": " + msg;
        lines.add(line);
        while (lines.size() > MAX) lines.removeFirst();
        // Persist ke file juga
        if (logFile != null) {
            try {
                // The file is opened in append mode for each line; an IOException is ignored, so
                // in-memory logging goes on when the file cannot be written.
                try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                    fos.write((line + "\n").getBytes("UTF-8"));
                }
            } catch (IOException ignore) {}
        }
    }

    public static synchronized void logErr(String tag, Throwable e) {
        // Writes at most nine lines: the exception text plus its top eight frames. Calling the
        // synchronized log here works because the class lock is reentrant.
        log(tag, "ERROR: " + e.toString());
        StackTraceElement[] st = e.getStackTrace();
        for (int i = 0; i < Math.min(8, st.length); i++) {
            log(tag, "    at " + st[i].toString());
        }
    }

    public static synchronized List<String> snapshot() {
        // Returns a copy so callers can iterate without holding the lock while log keeps adding
        // lines.
        return new ArrayList<>(lines);
    }

    public static synchronized String allText() {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
    }

    public static synchronized void clear() {
        lines.clear();
        if (logFile != null) {
            // Opening the stream with append false truncates the file to zero length.
            try { new FileOutputStream(logFile, false).close(); } catch (IOException ignore) {}
        }
    }
}
