/*
 * Turns one incoming push, given as a string map, into a notification Decision in two stages.
 * decide uses only the push and the user's Filter to pick a channel, criticality, text and, for
 * radar pushes, a colour from the computed distance. gate then checks that Decision against this
 * device's State, which holds recent warnings, shown RCB slugs and radar entries, and the current
 * radar episode. gate can turn a shown Decision into a skip, and for radar pushes it sets
 * notifyMode. gate changes State in place, so writeState must run afterwards for the change to
 * persist.
 */
package pl.belrilio.radar;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-device decision and dedup logic for incoming data pushes. The only
 * Android dependency is {@code SharedPreferences}, used to load/save the
 * filter and this device's notification-dedup memory. Times are absolute
 * milliseconds.
 */
final class VariantB {
    private VariantB() {}

    /**
     * withEtaFloor forces "red" when the object's etaMin is 15 minutes or less, whatever its
     * distance would give.
     */
    static final double ETA_RED_MIN = 15.0;
    /**
     * A calm push is shown only if an orange or red warning was recorded within this window of 3
     * hours.
     */
    static final long CALM_WINDOW_MS = 3 * 3600 * 1000L;
    /**
     * Radar dedup entries older than 6 hours are pruned during gate's radar scan, so the same
     * object can then alert again from scratch.
     */
    static final long SHOWN_RADAR_TTL_MS = 6 * 3600 * 1000L;
    /**
     * A radar alert that arrives within 30 minutes of the episode's last accepted alert continues
     * that episode; a longer gap starts a new one.
     */
    static final long RADAR_EPISODE_GAP_MS = 30 * 60 * 1000L;
    /**
     * Inside an episode, a same-colour alert is silent unless the last audible one was more than
     * an hour ago.
     */
    static final long RADAR_EPISODE_MAX_SILENT_MS = 60 * 60 * 1000L;
    static final String RADAR_EPISODE_NOTIFICATION_ID = "radar-epizod";
    /**
     * The three caps below bound the persisted lists, and each cap drops the oldest entries from
     * the front.
     */
    private static final int MAX_SHOWN_RCB = 20;
    private static final int MAX_SHOWN_RADAR = 150;
    private static final int MAX_SEEN_RCB = 20;

    /**
     * Built only by showD or skip; gate reads show and color, and only gate sets notifyMode, for
     * radar pushes.
     */
    static final class Decision {
        boolean show;
        String channel; // "alarm_krytyczny" | "alarm_ostrzegawczy" | "informacja"
        boolean critical;
        boolean silent;
        String title, body;
        String notifyMode; // "new" | "escalate" | "silentUpdate"
        String color; // radar alert colour
    }

    /**
     * A time of -1 means "never". readState and writeState round-trip every field.
     */
    static final class State {
        long lastWarningAt = -1, calmShownAt = -1;
        List<String> shownRcbSlugs = new ArrayList<>();
        // RCB slugs received by this device, whether shown or not.
        List<String> seenRcbSlugs = new ArrayList<>();
        // Shown radar alerts (key, colour, time) plus the current alarm episode.
        List<ShownRadar> shownRadar = new ArrayList<>();
        /**
         * A null colour means there is no active episode; calm and cancellation pushes reset all
         * three fields.
         */
        String episodeColor = null;
        long episodeLastAt = -1;
        /**
         * Time of the last episode alert whose mode was not "silentUpdate", meaning the last
         * audible one.
         */
        long episodeRungAt = -1;
    }

    static final class ShownRadar {
        String key, color;
        long at;
        ShownRadar(String k, String c, long t) { key = k; color = c; at = t; }
    }

    /**
     * pushLevel sets the radar and RCB thresholds through radarMin and rcbMin; hasRef says whether
     * refLat and refLng were loaded.
     */
    static final class Filter {
        String mode, powiat;
        double[][] border;
        int pushLevel;
        boolean hasRef;
        double refLat, refLng;
    }

    // ─── GATE — dedup memory / escalation ──────────────────────────────────

    private static String rcbSlug(Map<String, String> d) {
        // A missing or unparseable "rcb" payload yields "", which callers treat as "no slug".
        try {
            String rcbStr = d.get("rcb");
            return rcbStr == null ? "" : new JSONObject(rcbStr).optString("slug", "");
        } catch (Exception e) {
            return "";
        }
    }

    private static void rememberSeenRcb(State state, String slug) {
        // Empty and duplicate slugs are ignored, so the list keeps the first-seen order for
        // trimming.
        if (slug.isEmpty() || state.seenRcbSlugs.contains(slug)) return;
        state.seenRcbSlugs.add(slug);
        while (state.seenRcbSlugs.size() > MAX_SEEN_RCB) state.seenRcbSlugs.remove(0);
    }

    /**
     * Expects the Decision that decide produced for the same push. A skipped decision is passed
     * through unchanged, but an rcb push still records its slug as seen.
     */
    static Decision gate(Map<String, String> d, Decision dec, State state, long now) {
        String kind = opt(d, "kind");
        if (!dec.show) {
            if ("rcb".equals(kind)) rememberSeenRcb(state, rcbSlug(d));
            return dec;
        }

        if ("calm".equals(kind)) {
            // Only one calm is allowed per warning. For a warning at 0h, a calm at 2h is shown; a
            // second calm at 2.5h finds calmShownAt (2h) ≥ lastWarningAt (0h) and is skipped.
            boolean warningRecent = state.lastWarningAt >= 0 && (now - state.lastWarningAt) <= CALM_WINDOW_MS;
            boolean calmDone = state.calmShownAt >= 0 && state.calmShownAt >= state.lastWarningAt;
            if (!warningRecent || calmDone) return skip();
            state.calmShownAt = now;
            // Ending the episode here makes the next radar alert notify as "new".
            state.episodeColor = null; state.episodeLastAt = -1; state.episodeRungAt = -1;
            return dec;
        }

        if ("cancellation".equals(kind)) {
            // Key `odwolanie:<slug>`; if that slug is unknown, fall back to the
            // most recently shown `rso-` slug.
            String key = opt(d, "key");
            // A key without the "odwolanie:" prefix gives an empty slug and is skipped below.
            String slug = key.startsWith("odwolanie:") ? key.substring("odwolanie:".length()) : "";
            if (!slug.isEmpty() && !state.shownRcbSlugs.contains(slug) && !state.seenRcbSlugs.contains(slug)) {
                slug = "";
                for (int i = state.shownRcbSlugs.size() - 1; i >= 0; i--) {
                    String s = state.shownRcbSlugs.get(i);
                    if (s.startsWith("rso-")) { slug = s; break; }
                }
            }
            // A slug that was only seen, never shown, passes the fallback check but is skipped
            // here, because nothing was displayed for it.
            if (slug.isEmpty() || !state.shownRcbSlugs.contains(slug)) return skip();
            state.shownRcbSlugs.remove(slug);
            // Counts as a calm, so a later calm push for the same warning is suppressed.
            state.calmShownAt = now;
            state.episodeColor = null; state.episodeLastAt = -1; state.episodeRungAt = -1;
            return dec;
        }

        // Radary — dedup per obiekt, tylko eskalacje przechodzą. Wpisy
        // starsze niż TTL są usuwane.
        if ("radar".equals(kind) && dec.color != null) {
            // One pass both removes expired entries and finds this object's live entry.
            String objKey = opt(d, "key");
            ShownRadar previous = null;
            Iterator<ShownRadar> it = state.shownRadar.iterator();
            while (it.hasNext()) {
                ShownRadar p = it.next();
                if ((now - p.at) > SHOWN_RADAR_TTL_MS) { it.remove(); continue; }
                if (p.key.equals(objKey)) previous = p;
            }
            // rank is lower for more severe colours, so only a strict escalation passes. With a
            // previous orange (1), a new red (0) proceeds, while another orange (1 ≤ 1) is
            // skipped.
            if (previous != null && rank(previous.color) <= rank(dec.color)) return skip();
            // Replacing the entry keeps one entry per key, with the newest at the end, where the
            // cap below trims last.
            if (previous != null) state.shownRadar.remove(previous);
            state.shownRadar.add(new ShownRadar(objKey, dec.color, now));
            while (state.shownRadar.size() > MAX_SHOWN_RADAR) state.shownRadar.remove(0);

            // EPIZOD: alerty bez przerwy dłuższej niż GAP = jedno zdarzenie.
            // Ten sam kolor w epizodzie = „silentUpdate", chyba że od ostatniego
            // głośnego powiadomienia minęło więcej niż MAX_SILENT — wtedy „new".
            boolean inEpisode = state.episodeColor != null
                    && (now - state.episodeLastAt) <= RADAR_EPISODE_GAP_MS;
            // True when the episode has never rung, or last rang more than an hour ago.
            boolean keepalive = inEpisode && (state.episodeRungAt < 0
                    || now - state.episodeRungAt > RADAR_EPISODE_MAX_SILENT_MS);
            String c = dec.color;
            // Example: an orange episode was last alerted at 10:00. A red alert at 10:20 gives
            // "escalate". An orange at 10:20 after a ring at 9:10 (70 min ago) gives "new", and
            // one after a ring at 9:40 gives "silentUpdate".
            if (!inEpisode) dec.notifyMode = "new";
            else if (rank(c) < rank(state.episodeColor)) dec.notifyMode = "escalate";
            else if (c.equals(state.episodeColor)) dec.notifyMode = keepalive ? "new" : "silentUpdate";
            else {
                // Niższy kolor niż epizod: pomiń, ale odnotuj ostrzeżenie;
                // epizod zostaje przy dotychczasowym kolorze.
                if ("orange".equals(c) || "red".equals(c)) state.lastWarningAt = now;
                // The object's shownRadar entry was already replaced above, so this lower colour
                // becomes its dedup baseline.
                return skip();
            }
            // Only audible modes move the ring time, which is what the one-hour keepalive is
            // measured from.
            if (!"silentUpdate".equals(dec.notifyMode)) state.episodeRungAt = now;
            state.episodeColor = c; state.episodeLastAt = now;
        }

        // Slugs shown here make later cancellations eligible; both lists are capped at 20.
        if ("rcb".equals(kind)) {
            String slug = rcbSlug(d);
            if (!slug.isEmpty() && !state.shownRcbSlugs.contains(slug)) {
                state.shownRcbSlugs.add(slug);
                while (state.shownRcbSlugs.size() > MAX_SHOWN_RCB) state.shownRcbSlugs.remove(0);
            }
            rememberSeenRcb(state, slug);
        }

        // Radar pushes use the computed colour, while other kinds use the push's own "level" field
        // to mark a warning for the calm window.
        String color = "radar".equals(kind) ? dec.color : d.get("level");
        if ("orange".equals(color) || "red".equals(color)) state.lastWarningAt = now;
        return dec;
    }

    private static int rank(String color) {
        // Red is 0 and orange is 1; anything else, including null and "yellow", is 2.
        if ("red".equals(color)) return 0;
        if ("orange".equals(color)) return 1;
        return 2;
    }

    // ─── Colour transformations ────────────────────────────────────────────

    static String capColor(String live, String maxLevel) {
        // maxLevel caps severity: live "red" with maxLevel "orange" becomes "orange". An
        // unrecognised or empty maxLevel leaves live unchanged.
        if (!"red".equals(maxLevel) && !"orange".equals(maxLevel) && !"yellow".equals(maxLevel)) return live;
        return rank(live) < rank(maxLevel) ? maxLevel : live;
    }

    static String withEtaFloor(String dist, JSONObject obj) {
        // dist may be null, meaning out of range; an etaMin of 15 or less still lifts it to "red".
        if (obj == null || !obj.has("etaMin")) return dist;
        double eta = obj.optDouble("etaMin", Double.NaN);
        if (!Double.isNaN(eta) && eta <= ETA_RED_MIN) return "red";
        return dist;
    }

    // ─── DECIDE ────────────────────────────────────────────────────────────

    private static String opt(Map<String, String> d, String k) {
        String v = d.get(k);
        return v == null ? "" : v;
    }

    private static boolean radarPasses(String color, String min) {
        // A null minimum, which comes from pushLevel 1, blocks every radar-type push.
        if (min == null) return false;
        return rank(color) <= rank(min);
    }

    private static String radarMin(int pushLevel) {
        // Level 1 disables radar pushes, 2 passes red only, 3 passes orange and up, and any other
        // value passes yellow and up.
        switch (pushLevel) {
            case 1: return null;
            case 2: return "red";
            case 3: return "orange";
            default: return "yellow";
        }
    }

    private static int rcbMin(int pushLevel) {
        // The minimum rcb "level" a push needs: 3 at pushLevel 1, 2 at pushLevel 2–3, 1 otherwise.
        switch (pushLevel) {
            case 1: return 3;
            case 2: case 3: return 2;
            default: return 1;
        }
    }

    /** Great-circle, km. */
    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        // R is the mean Earth radius in kilometres; the result is the haversine great-circle
        // distance.
        double R = 6371, toRad = Math.PI / 180;
        double dLat = (lat2 - lat1) * toRad, dLng = (lng2 - lng1) * toRad;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1 * toRad) * Math.cos(lat2 * toRad) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * R * Math.asin(Math.sqrt(a));
    }

    /** Min distance from a point to a [[lat,lng],…] polyline, km (local
     * planar — flat enough at these scales). */
    private static double distanceToLineKm(double lat, double lng, double[][] line) {
        // Scales degrees to kilometres at the point's own latitude, projects the point onto each
        // segment, clamps the projection to the segment ends and keeps the smallest distance. With
        // fewer than two points the loop never runs and MAX_VALUE is returned.
        double kmLat = 111, kmLng = 111 * Math.cos(lat * Math.PI / 180), best = Double.MAX_VALUE;
        for (int i = 0; i < line.length - 1; i++) {
            double ax = line[i][1] * kmLng, ay = line[i][0] * kmLat;
            double bx = line[i + 1][1] * kmLng, by = line[i + 1][0] * kmLat;
            double px = lng * kmLng, py = lat * kmLat;
            double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
            // A zero-length segment falls back to its first endpoint.
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
            double cx = ax + t * dx, cy = ay + t * dy;
            double dist = Math.hypot(px - cx, py - cy);
            if (dist < best) best = dist;
        }
        return best;
    }

    private static Decision showD(String channel, boolean critical, boolean silent, String title, String body) {
        Decision dec = new Decision();
        dec.show = true;
        dec.channel = channel;
        dec.critical = critical;
        dec.silent = silent;
        dec.title = title;
        dec.body = body;
        return dec;
    }

    private static Decision skip() {
        Decision dec = new Decision();
        dec.show = false;
        return dec;
    }

    /**
     * Pure: it reads no State, and for radar pushes the colour it sets is what gate deduplicates
     * on.
     */
    static Decision decide(Map<String, String> d, Filter filter) {
        String kind = opt(d, "kind"), level = d.get("level"), title = opt(d, "title"), body = opt(d, "body");
        String reportPowiat = null;
        try {
            String reportStr = d.get("report");
            // A missing or malformed report leaves reportPowiat null, which makes pytanie skip and
            // lets siren pass the powiat check.
            if (reportStr != null) reportPowiat = new JSONObject(reportStr).optString("powiat", null);
        } catch (Exception ignored) {}

        // In strict powiat mode, distance is measured from the stored reference point; otherwise
        // it is measured from the border polyline.
        boolean powiatStrict = "powiat".equals(filter.mode) && filter.hasRef;
        String radarMin = radarMin(filter.pushLevel);

        switch (kind) {
            case "cancellation":
            case "calm":
                // These are always offered as silent information; gate alone decides whether they
                // actually show.
                return showD("informacja", false, true, title, body);
            case "pytanie":
                // Shown only in powiat mode when the report's powiat equals the user's.
                if ("powiat".equals(filter.mode) && reportPowiat != null && reportPowiat.equals(filter.powiat))
                    return showD("informacja", false, true, title, body);
                return skip();
            case "rcb": {
                int lvl = 0;
                try {
                    String rcbStr = d.get("rcb");
                    if (rcbStr != null) lvl = new JSONObject(rcbStr).optInt("level", 0);
                } catch (Exception ignored) {}
                // Example: pushLevel 2 needs rcb level 2, so a level-1 RCB message is skipped.
                if (lvl < rcbMin(filter.pushLevel)) return skip();
                // Criticality follows the push's top-level "level", not the rcb level.
                boolean crit = "red".equals(level);
                return showD(crit ? "alarm_krytyczny" : "alarm_ostrzegawczy", crit, false, title, body);
            }
            case "prediction":
                if (radarMin == null) return skip();
                return showD("alarm_ostrzegawczy", false, false, title, body);
            case "siren":
                // Skipped only when the report names a different powiat; an unknown powiat passes.
                if ("powiat".equals(filter.mode) && reportPowiat != null && !reportPowiat.equals(filter.powiat))
                    return skip();
                // A siren counts as yellow, so it passes at every pushLevel except 1.
                if (!radarPasses("yellow", radarMin)) return skip();
                return showD("alarm_ostrzegawczy", false, false, title, body);
            case "radar": {
                JSONObject obj = null;
                try {
                    String objStr = d.get("object");
                    if (objStr == null) return skip();
                    obj = new JSONObject(objStr);
                } catch (Exception e) {
                    return skip();
                }
                double lat = obj.optDouble("lat", Double.NaN), lng = obj.optDouble("lng", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lng)) return skip();

                Double km = null;
                // With neither a reference point nor a border of at least two points there is no
                // distance, and the push is skipped.
                if (powiatStrict) km = haversineKm(filter.refLat, filter.refLng, lat, lng);
                else if (filter.border != null && filter.border.length >= 2) km = distanceToLineKm(lat, lng, filter.border);
                if (km == null) return skip();
                // Example in border mode: 40 km gives orange, and an etaMin of 10 lifts it to red.
                // A maxLevel of "orange" caps it back to orange, which pushLevel 2 (red only) then
                // skips.
                String dist = withEtaFloor(colorForDistance(km, !powiatStrict), obj);
                if (dist == null) return skip();
                dist = capColor(dist, obj.optString("maxLevel", ""));

                if (!radarPasses(dist, radarMin)) return skip();
                boolean crit = "red".equals(dist);
                Decision dec = showD(crit ? "alarm_krytyczny" : "alarm_ostrzegawczy", crit, false, title,
                        powiatStrict
                                ? body + " \u2248" + Math.max(1, Math.round(km)) + " km od Twojego powiatu."
                                : body + " \u2248" + Math.max(1, Math.round(km)) + " km od granicy wojewodztwa.");
                dec.color = dist;
                return dec;
            }
            default:
                return skip();
        }
    }

    // ─── Threshold math ────────────────────────────────────────────────────

    /** Distance to the border uses 25/50/100 km thresholds, distance to the
     * powiat reference point 50/100/150 km. */
    private static String colorForDistance(double km, boolean borderMode) {
        // Border mode: ≤25 red, ≤50 orange, ≤100 yellow. Powiat mode: ≤50, ≤100, ≤150. At 120 km
        // powiat mode gives yellow, while border mode returns null.
        double t1 = borderMode ? 25 : 50, t2 = borderMode ? 50 : 100, t3 = borderMode ? 100 : 150;
        if (km <= t1) return "red";
        if (km <= t2) return "orange";
        if (km <= t3) return "yellow";
        return null;
    }

    // ─── Filter / state persistence ────────────────────────────────────────

    static Filter readFilter(SharedPreferences prefs) {
        Filter f = new Filter();
        // Defaults are "voivodeship" mode and pushLevel 2.
        f.mode = prefs.getString("mode", "voivodeship");
        f.pushLevel = prefs.getInt("pushLevel", 2);
        f.powiat = prefs.getString("powiat", null);
        f.hasRef = prefs.contains("refLat") && prefs.contains("refLng");
        if (f.hasRef) {
            // The coordinates are stored as the raw long bits of the double value.
            f.refLat = Double.longBitsToDouble(prefs.getLong("refLat", 0L));
            f.refLng = Double.longBitsToDouble(prefs.getLong("refLng", 0L));
        }
        // The border is stored as a JSON array of [lat,lng] pairs; an
        // unparseable value leaves it null.
        String borderRaw = prefs.getString("border", null);
        if (borderRaw != null) {
            try {
                JSONArray arr = new JSONArray(borderRaw);
                // One malformed point throws and discards the whole border; only the first two
                // values of each point are read.
                double[][] border = new double[arr.length()][2];
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray pt = arr.getJSONArray(i);
                    border[i][0] = pt.getDouble(0);
                    border[i][1] = pt.getDouble(1);
                }
                f.border = border;
            } catch (Exception ignored) {}
        }
        return f;
    }

    static State readState(SharedPreferences prefs) {
        State s = new State();
        s.lastWarningAt = prefs.getLong("lastWarningAt", -1);
        s.calmShownAt = prefs.getLong("calmShownAt", -1);
        String slugStr = prefs.getString("shownRcbSlugs", "");
        // The lists are newline-separated, matching writeState's TextUtils.join.
        if (!slugStr.isEmpty()) s.shownRcbSlugs.addAll(Arrays.asList(slugStr.split("\n")));
        String seenStr = prefs.getString("seenRcbSlugs", "");
        if (!seenStr.isEmpty()) s.seenRcbSlugs.addAll(Arrays.asList(seenStr.split("\n")));
        String radarStr = prefs.getString("shownRadar", "");
        if (!radarStr.isEmpty()) {
            for (String line : radarStr.split("\n")) {
                String[] f = line.split("\t");
                // Lines that lack exactly three tab-separated fields or hold a bad time are
                // dropped one by one, and the rest still load.
                if (f.length == 3) {
                    try { s.shownRadar.add(new ShownRadar(f[0], f[1], Long.parseLong(f[2]))); }
                    catch (NumberFormatException ignored) {}
                }
            }
        }
        String epStr = prefs.getString("radarEpisode", "");
        if (!epStr.isEmpty()) {
            String[] f = epStr.split("\t");
            // Two fields mean no ring time was stored, which reads as -1; writeState always writes
            // three.
            if (f.length == 2 || f.length == 3) {
                try {
                    long epLast = Long.parseLong(f[1]);
                    long epRung = f.length == 3 ? Long.parseLong(f[2]) : -1;
                    s.episodeLastAt = epLast; s.episodeRungAt = epRung; s.episodeColor = f[0];
                } catch (NumberFormatException ignored) {}
            }
        }
        return s;
    }

    static void writeState(SharedPreferences prefs, State s) {
        // Each entry is written as key, tab, colour, tab, time; keys and colours must contain no
        // tab or newline for readState to parse them back.
        StringBuilder radar = new StringBuilder();
        for (ShownRadar p : s.shownRadar) {
            if (radar.length() > 0) radar.append('\n');
            radar.append(p.key).append('\t').append(p.color).append('\t').append(p.at);
        }
        // Every field is rewritten on each call. With no episode an empty string is stored, which
        // readState treats as no episode.
        prefs.edit()
                .putLong("lastWarningAt", s.lastWarningAt)
                .putLong("calmShownAt", s.calmShownAt)
                .putString("shownRcbSlugs", TextUtils.join("\n", s.shownRcbSlugs))
                .putString("seenRcbSlugs", TextUtils.join("\n", s.seenRcbSlugs))
                .putString("shownRadar", radar.toString())
                .putString("radarEpisode", s.episodeColor != null
                        ? s.episodeColor + '\t' + s.episodeLastAt + '\t' + s.episodeRungAt : "")
                .apply();
    }
}
