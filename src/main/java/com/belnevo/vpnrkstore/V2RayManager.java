/*
 * Runs an executable shipped as libv2ray.so in the app's native library directory as a child
 * process. The given JSON is written to a config file and passed with "run -config". When the
 * library file cannot be made executable in place, a copy in the files directory is run instead.
 * Output, with stderr merged in, is streamed by a daemon thread into v2ray.log, which readLogTail
 * reads back. stop destroys the process and isAlive polls it.
 */
package com.belnevo.vpnrkstore;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Menjalankan mesin v2ray sebagai proses terpisah (binary libv2ray.so dari native lib).
 */
public class V2RayManager {
    private static final String TAG = "V2RayManager";
    private Process process;
    private Thread logThread;
    private File logFile;

    /** Tulis config + jalankan binary v2ray. */
    public void start(Context ctx, String configJson) throws IOException {
        // Cari binary v2ray yang di-extract sistem dari native lib libv2ray.so
        File lib = new File(ctx.getApplicationInfo().nativeLibraryDir, "libv2ray.so");
        LogBuffer.log("V2RAY", "binary: " + lib.getAbsolutePath() + " exists=" + lib.exists() + " exec=" + lib.canExecute());
        // The result of setExecutable is not used; canExecute is checked again below to decide
        // whether to fall back to a copy.
        if (!lib.canExecute()) {
            // coba set execute bit
            lib.setExecutable(true);
            LogBuffer.log("V2RAY", "setExecutable dicoba, exec=" + lib.canExecute());
        }
        if (!lib.canExecute()) {
            // fallback: salin ke files dir lalu chmod +x
            LogBuffer.log("V2RAY", "salin binary ke files dir...");
            lib = copyToFilesDir(ctx, lib);
            LogBuffer.log("V2RAY", "disalin: " + lib.getAbsolutePath());
        }

        // Tulis config ke file
        File cfg = new File(ctx.getFilesDir(), "v2ray-config.json");
        FileOutputStream fos = new FileOutputStream(cfg);
        fos.write(configJson.getBytes("UTF-8"));
        fos.close();
        LogBuffer.log("V2RAY", "config ditulis: " + cfg.getAbsolutePath());

        logFile = new File(ctx.getFilesDir(), "v2ray.log");
        ProcessBuilder pb = new ProcessBuilder(lib.getAbsolutePath(), "run", "-config", cfg.getAbsolutePath());
        pb.directory(ctx.getFilesDir());
        // Merging stderr lets the single reader thread capture all output, and it keeps the child
        // from stalling on an unread stderr pipe.
        pb.redirectErrorStream(true);
        LogBuffer.log("V2RAY", "menjalankan proses...");
        process = pb.start();
        // alirkan output proses ke log
        final InputStream pin = process.getInputStream();
        logThread = new Thread(new Runnable() { public void run() {
            // Append is false, so each start truncates the previous run's log. The loop ends when
            // read returns -1 or throws.
            try (OutputStream lo = new FileOutputStream(logFile, false)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = pin.read(buf)) >= 0) lo.write(buf, 0, n);
            } catch (IOException ignored) {}
        }});
        // Runs as a daemon, so this thread never keeps the app's VM alive.
        logThread.setDaemon(true);
        logThread.start();
        Log.i(TAG, "v2ray dijalankan");
    }

    private File copyToFilesDir(Context ctx, File src) throws IOException {
        // Overwrites any earlier copy each time. Throwing when the copy still cannot be executed
        // aborts start before any config is written.
        File dst = new File(ctx.getFilesDir(), "v2ray-bin");
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1 << 20]; int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        in.close(); out.close();
        dst.setExecutable(true);
        if (!dst.canExecute()) throw new IOException("binary v2ray tidak bisa dieksekusi");
        return dst;
    }

    public void stop() {
        // destroy is followed by waitFor, so the process has exited before the field is cleared;
        // the log thread is not joined.
        if (process != null) {
            try { process.destroy(); } catch (Exception ignored) {}
            try { process.waitFor(); } catch (Exception ignored) {}
            process = null;
        }
    }

    public boolean isAlive() {
        try { return process != null && process.isAlive(); } catch (Exception e) { return false; }
    }

    public String readLogTail(Context ctx, int maxBytes) {
        try {
            File f = new File(ctx.getFilesDir(), "v2ray.log");
            // A missing file or any read error yields an empty string.
            if (!f.exists()) return "";
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            long len = raf.length();
            // Reads at most maxBytes from the end. A 10000-byte log with maxBytes 4096 seeks to
            // 5904 and returns the last 4096 bytes, while a shorter log is returned whole. A cut
            // inside a multi-byte UTF-8 character decodes to a replacement character.
            long start = Math.max(0, len - maxBytes);
            raf.seek(start);
            byte[] buf = new byte[(int)(len - start)];
            raf.readFully(buf);
            raf.close();
            return new String(buf, "UTF-8");
        } catch (Exception e) { return ""; }
    }
}
