/*
 * Keeps a list of VPN configs as one hand-written JSON string of id/link pairs in
 * SharedPreferences, plus a separate active id. Each list read or write goes through all(), which
 * first runs migrateIfNeeded to convert the older plain links array, then rebuilds every VpnConfig
 * from its stored link with ConfigParser. Writes load the full list, change it and re-serialize it
 * with persist, which stores each config as its toLink() string. Reading uses readQuotedAt, a
 * small scanner that moves a shared int[] cursor through the text.
 */
package com.belnevo.vpnrkstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnevo.vpnrkstore.core.config.ConfigParser;
import com.belnevo.vpnrkstore.core.config.VpnConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Penyimpanan lokal untuk BANYAK server/config.
 * - "all"    : setiap entri {id, link raw} disimpan di SharedPreferences (JSON manual).
 * - "active" : id config terpilih.
 * Tetap kompatibel dengan data lama (key "links"):
 * saat dibaca, kalau key baru belum ada, otomatis di-migrate.
 * JSON ditulis/dibaca MANUAL. Field: id, link (raw string, dapat di-roundtrip lewat ConfigParser).
 */
public class ConfigStore {

    private static final String PREF      = "vpnrkstore_servers";
    /**
     * The presence of this key is what marks migration as done; migrateIfNeeded checks contains()
     * on it.
     */
    private static final String KEY_LIST  = "links_v2";   // JSON array {id, link}
    private static final String KEY_LIST_OLD = "links";   // format lama (backward-compat)
    private static final String KEY_ACTIVE = "active_id";

    /** Semua server tersimpan (otomatis migrate dari format lama bila perlu). */
    public static List<VpnConfig> all(Context ctx) {
        migrateIfNeeded(ctx);
        List<VpnConfig> out = new ArrayList<>();
        // The "[]" default yields no pairs, so an empty store returns an empty list.
        for (String[] e : splitPairs(prefs(ctx).getString(KEY_LIST, "[]"))) {
            try {
                // A link that fails to parse is skipped silently, so it drops out of the list and
                // is gone from storage after the next persist.
                VpnConfig c = ConfigParser.parse(e[1]);
                // The stored id replaces whatever id parse produced, so an entry keeps its
                // identity across the toLink/parse round trip.
                c.id = e[0];
                out.add(c);
            } catch (Exception ignore) { }
        }
        return out;
    }

    /** Ambil satu config berdasarkan id, atau null. */
    public static VpnConfig get(Context ctx, String id) {
        if (id == null) return null;
        // Each call re-reads and re-parses the whole stored list, then searches it in order.
        for (VpnConfig c : all(ctx)) if (id.equals(c.id)) return c;
        return null;
    }

    /** Simpan config. Jika id null, dibuat UUID baru (insert). Return id. */
    public static String save(Context ctx, VpnConfig cfg) {
        List<VpnConfig> list = all(ctx);
        // The new id is written into the caller's object, so the caller sees it as well as the
        // return value.
        if (cfg.id == null) cfg.id = UUID.randomUUID().toString();
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            // Replacing in place keeps the entry's list position, and stopping at the first match
            // means save never adds a second entry for an id already stored.
            if (cfg.id.equals(list.get(i).id)) { list.set(i, cfg); replaced = true; break; }
        }
        if (!replaced) list.add(cfg);
        persist(ctx, list);
        return cfg.id;
    }

    public static void delete(Context ctx, String id) {
        List<VpnConfig> list = all(ctx);
        for (int i = 0; i < list.size(); i++) {
            // Only the first matching entry is removed; an unknown id leaves the list unchanged
            // but it is still written back.
            if (id.equals(list.get(i).id)) { list.remove(i); break; }
        }
        persist(ctx, list);
    }

    public static void setActive(Context ctx, String id) {
        // Null is stored as "" because getActive maps "" back to null, so an id of "" also reads
        // back as null.
        prefs(ctx).edit().putString(KEY_ACTIVE, id == null ? "" : id).apply();
    }

    public static String getActive(Context ctx) {
        String a = prefs(ctx).getString(KEY_ACTIVE, "");
        return a.isEmpty() ? null : a;
    }

    // ===== Internal =====
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Migrasi sekali: baca format lama (array string link) -> format baru {id,link}. */
    private static void migrateIfNeeded(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // Once the new key exists migration never runs again, and the old key is left in place
        // untouched.
        if (sp.contains(KEY_LIST)) return; // sudah format baru
        String oldJson = sp.getString(KEY_LIST_OLD, null);
        if (oldJson == null) { // belum pernah ada apa-apa
            // With no data in either format, an empty array is written so later calls return at
            // the contains check.
            sp.edit().putString(KEY_LIST, "[]").apply();
            return;
        }
        // format lama: JSON array berisi string link -> jadikan entri baru
        List<VpnConfig> list = new ArrayList<>();
        // Each non-empty string in the old array becomes an entry with a fresh random UUID; links
        // that fail to parse are dropped.
        for (String link : splitOldLinks(oldJson)) {
            try {
                VpnConfig c = ConfigParser.parse(link);
                c.id = UUID.randomUUID().toString();
                list.add(c);
            } catch (Exception ignore) { }
        }
        // persist writes KEY_LIST, so migration is marked done even when no link parsed.
        persist(ctx, list);
    }

    // Tulis list ke JSON manual: [{"id":"..","link":"<raw>"},...]
    private static void persist(Context ctx, List<VpnConfig> list) {
        // Output looks like [{"id":"a","link":"x"}], the shape splitPairs scans for.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            VpnConfig c = list.get(i);
            sb.append('{').append("\"id\":").append(quote(c.id))
              .append(",\"link\":").append(quote(c.toLink()))
              .append('}');
        }
        sb.append(']');
        prefs(ctx).edit().putString(KEY_LIST, sb.toString()).apply();
    }

    /**
     * Escapes only quote, backslash and newline, the cases readQuotedAt turns back; for example
     * a"b becomes "a\"b".
     */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') b.append("\\\"");
            else if (ch == '\\') b.append("\\\\");
            else if (ch == '\n') b.append("\\n");
            else b.append(ch);
        }
        b.append('"');
        return b.toString();
    }

    // Parser ringan: baca array objek {"id":"...","link":"..."}.
    private static List<String[]> splitPairs(String json) {
        List<String[]> res = new ArrayList<>();
        int i = 0, n = json.length();
        while (i < n) {
            // Finds the next "id" key from the cursor and reads the first quoted string after its
            // colon, then looks for "link" after that id.
            int idk = json.indexOf("\"id\"", i);
            if (idk < 0) break;
            String id = readQuoted(json, json.indexOf(':', idk) + 1);
            int lk = json.indexOf("\"link\"", idk);
            if (lk < 0) break;
            // baca string link; end[0] maju ke posisi setelah string
            int[] end = new int[]{json.indexOf(':', lk) + 1};
            String link = readQuotedAt(json, end);
            // Moving the cursor past the link's closing quote lets the next pass find the
            // following object; a pair with either value null is not added.
            i = end[0];
            if (id != null && link != null) res.add(new String[]{id, link});
        }
        return res;
    }
    // baca string JSON pertama mulai dari pos (lompati sampai tanda kutip pembuka).
    private static String readQuoted(String json, int pos) {
        int[] end = new int[]{pos};
        return readQuotedAt(json, end);
    }
    private static String readQuotedAt(String json, int[] end) {
        int i = end[0], n = json.length();
        while (i < n && json.charAt(i) != '"') i++;
        if (i >= n) { end[0] = n; return null; }
        i++; StringBuilder sb = new StringBuilder();
        while (i < n) {
            char c = json.charAt(i);
            // An escaped n becomes a newline and any other escaped character is kept as written,
            // so \" gives " and \\ gives \.
            if (c == '\\' && i + 1 < n) {
                char e = json.charAt(i + 1);
                if (e == 'n') sb.append('\n'); else sb.append(e);
                i += 2; continue;
            }
            if (c == '"') { i++; break; }
            sb.append(c); i++;
        }
        // If no closing quote is found, the text up to the end is returned with the cursor at n.
        end[0] = i; // posisi char SETELAH tanda kutip penutup
        return sb.toString();
    }

    /** Parser format LAMA: array string link sederhana. */
    private static List<String> splitOldLinks(String json) {
        List<String> out = new ArrayList<>();
        int[] end = new int[]{0};
        // Commas and brackets are skipped as non-quote characters, and empty strings are dropped;
        // for example ["a","","b"] gives [a, b].
        while (end[0] < json.length()) {
            String s = readQuotedAt(json, end);
            if (s == null) break;
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
