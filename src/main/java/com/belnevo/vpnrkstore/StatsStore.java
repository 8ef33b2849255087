/*
 * Keeps cumulative upload and download byte counts in a private SharedPreferences file, split into
 * today, this month and all time. add stamps the stored day and month strings and restarts those
 * counters whenever the stamp no longer matches the current date. text re-checks the same stamps,
 * so stale day or month totals show as zero even if add has not run since the date changed.
 */
package com.belnevo.vpnrkstore;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Simpan statistik pemakaian data: hari ini, bulan ini, dan total. */
public class StatsStore {
    private static final String PREF = "vpnstats";

    /**
     * Adds one increment, and the total pair always accumulates. Example: a stored day_up of 10000
     * from an earlier day with up=500 gives day_up 500, while total_up grows by 500. apply writes
     * to disk asynchronously.
     */
    public static void add(Context ctx, long up, long down) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Locale.US keeps the stamp digits ASCII, so stored and current stamps compare equal
        // regardless of the device locale.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        SharedPreferences.Editor e = p.edit();
        // hari/bulan baru: hitungan mulai dari nol, bukan dari nilai tersimpan
        boolean sameDay = today.equals(p.getString("day", ""));
        boolean sameMonth = month.equals(p.getString("month", ""));
        if (!sameDay) e.putString("day", today);
        if (!sameMonth) e.putString("month", month);
        e.putLong("total_up", p.getLong("total_up", 0) + up);
        e.putLong("total_down", p.getLong("total_down", 0) + down);
        e.putLong("day_up", (sameDay ? p.getLong("day_up", 0) : 0) + up);
        e.putLong("day_down", (sameDay ? p.getLong("day_down", 0) : 0) + down);
        e.putLong("month_up", (sameMonth ? p.getLong("month_up", 0) : 0) + up);
        e.putLong("month_down", (sameMonth ? p.getLong("month_down", 0) : 0) + down);
        e.apply();
    }

    public static String text(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        // Stale values are only hidden here, not cleared; the next add overwrites them with a
        // fresh count.
        long du = today.equals(p.getString("day", "")) ? p.getLong("day_up", 0) : 0;
        long dd = today.equals(p.getString("day", "")) ? p.getLong("day_down", 0) : 0;
        long mu = month.equals(p.getString("month", "")) ? p.getLong("month_up", 0) : 0;
        long md = month.equals(p.getString("month", "")) ? p.getLong("month_down", 0) : 0;
        long tu = p.getLong("total_up", 0);
        long td = p.getLong("total_down", 0);
        return "Hari ini: \u2191 " + fmt(du) + "  \u2193 " + fmt(dd) + "\n" +
               "Bulan ini: \u2191 " + fmt(mu) + "  \u2193 " + fmt(md) + "\n" +
               "Total: \u2191 " + fmt(tu) + "  \u2193 " + fmt(td);
    }

    /**
     * Uses binary units with thresholds at 1024, 1024² and 1024³. Examples: 1023 gives "1023 B",
     * 1536 gives "1.5 KB" and 3221225472 gives "3.00 GB".
     */
    static String fmt(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024 * 1024));
    }
}
