/*
 * Checks and applies a quiz's timed-assessment rules, which are stored as JSON: the opening
 * window, the grading mode, a working-time limit and breaks guarded by a teacher PIN. Each
 * attempt's JSON object holds its own clock readings, break log, paused time, extension and frozen
 * flag. The now method updates that clock; deadline turns the rules plus this attempt state into
 * one closing instant, and status, pause, resume and freeze all decide from it. Call now before
 * the others, because deadline measures an open break up to the stored clockWall.
 */
package za.co.renvolia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Assessment {
    private Assessment() {}

    /**
     * Returns the quiz's own assessment object, so edits to it change the quiz; a quiz without one
     * gets a new empty object that is not attached to the quiz.
     */
    public static JSONObject rules(JSONObject quiz) {
        JSONObject a = quiz.optJSONObject("assessment");
        return a == null ? new JSONObject() : a;
    }
    /**
     * Times are epoch milliseconds and missing fields read as 0, so a missing opensAt fails the
     * first check. feedbackAt is only checked in student mode.
     */
    public static void validate(JSONObject r) throws Exception {
        long open = r.optLong("opensAt"), close = r.optLong("closesAt"), feedback = r.optLong("feedbackAt");
        // The one-year cap is 366 days, which is 31,622,400,000 ms.
        if (open <= 0 || close <= open || close - open > 366L * 24 * 60 * 60 * 1000L)
            throw new Exception("Choose a start and closing time, with closing after start (within one year).");
        String mode = r.optString("gradingMode");
        if (!mode.equals("teacher") && !mode.equals("student"))
            throw new Exception("Choose teacher-only or student automatic grading.");
        if (mode.equals("student") && feedback < close)
            throw new Exception("Student auto-grade release must be at or after the closing time.");
        // 7 × 24 × 60 = 10080 minutes, one week.
        if (r.optLong("durationMinutes") < 0 || r.optLong("durationMinutes") > 7 * 24 * 60)
            throw new Exception("Working time must be 0–10080 minutes; 0 uses the closing time only.");
        // Only the presence of pauseVerifier is checked here, not whether it holds a valid salt
        // and hash.
        if (r.optBoolean("allowBreaks") && !r.has("pauseVerifier"))
            throw new Exception("Set the teacher's break PIN before allowing breaks.");
    }
    /**
     * Null or blank text gives 0, meaning no working-time limit. "90" gives 90, while "-5", "1.5"
     * and "10081" all get the same message, because the range check rethrows as
     * NumberFormatException.
     */
    public static long durationMinutes(String text) throws Exception {
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) return 0;
        try {
            long value = Long.parseLong(clean);
            if (value < 0 || value > 7L * 24 * 60) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new Exception("Working-time limit: enter a whole number from 0 to 10080 minutes. " +
                    "Leave blank or use 0 for the scheduled closing time only.");
        }
    }
    public static JSONObject pin(String pin) throws Exception {
        // The PIN must be 6 to 12 ASCII digits; the salt comes from Crypto.randomCode and is
        // stored next to the hash.
        if (!pin.matches("[0-9]{6,12}")) throw new Exception("Use a private teacher PIN of 6–12 digits.");
        String salt = Crypto.randomCode();
        return new JSONObject().put("salt", salt).put("hash", pinHash(pin, salt));
    }
    /**
     * Uses PBKDF2 with HMAC-SHA256, 100,000 iterations and a 256-bit key, returned as Base64. The
     * finally block clears the spec's copy of the PIN even if key derivation throws.
     */
    private static String pinHash(String pin, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 100000, 256);
        try { return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded()); }
        finally { spec.clearPassword(); }
    }
    /**
     * Rehashes the entered PIN with the stored salt and compares the two Base64 strings with
     * MessageDigest.isEqual.
     */
    public static void checkPin(String pin, JSONObject verifier) throws Exception {
        String hash = pinHash(pin, verifier.getString("salt"));
        if (!MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), verifier.getString("hash").getBytes(StandardCharsets.UTF_8)))
            throw new Exception("Incorrect teacher PIN.");
    }
    /**
     * Gives an attempt a clock that does not run backwards when the wall clock is set back. Within
     * one boot (same boot id, uptime not lower), time advances by elapsed uptime since the stored
     * reading. For example, stored clockWall 1,000,000 and clockElapsed 5,000, then wall 900,000
     * and uptime 65,000, give 1,060,000. After a reboot or an uptime drop, it uses the larger of
     * the stored and current wall times, and marks clockRestarted if a boot was recorded before.
     * It writes the new readings into the attempt.
     */
    public static long now(JSONObject attempt, long wall, long uptime, long boot) throws Exception {
        long prevWall = attempt.optLong("clockWall", wall), prevUp = attempt.optLong("clockElapsed", uptime);
        long trusted;
        if (!attempt.has("boot") || attempt.optLong("boot") != boot || uptime < prevUp) {
            trusted = Math.max(prevWall, wall);
            if (attempt.has("boot")) attempt.put("clockRestarted", true);
        } else trusted = prevWall + (uptime - prevUp);
        // If the wall clock is ahead of the uptime-based estimate, the wall clock wins.
        trusted = Math.max(trusted, wall);
        attempt.put("clockWall", trusted).put("clockElapsed", uptime).put("boot", boot);
        return trusted;
    }
    public static long deadline(JSONObject rules, JSONObject attempt) {
        // A closesAt of 0 or missing means no closing time; extensions are then not added, so
        // Long.MAX_VALUE cannot overflow.
        long configured = rules.optLong("closesAt", Long.MAX_VALUE); if (configured == 0) configured = Long.MAX_VALUE;
        long hard = configured == Long.MAX_VALUE ? Long.MAX_VALUE : configured + attempt.optLong("extensionMs");
        // With a limit and a startedAt, the earlier of two times wins: closing plus extension, or
        // start plus limit plus paused time. Example: startedAt 0, 60 minutes and 5 paused minutes
        // give 3,900,000 ms, unless closing is earlier.
        long minutes = rules.optLong("durationMinutes") * 60000L;
        if (minutes > 0 && attempt.has("startedAt")) {
            // An open break is counted up to clockWall, so the working-time deadline moves forward
            // while the break lasts; Math.max guards against clockWall being behind pauseStarted.
            long paused = attempt.optLong("pausedMs"); if (attempt.has("pauseStarted")) paused += Math.max(0, attempt.optLong("clockWall") - attempt.optLong("pauseStarted"));
            hard = Math.min(hard, attempt.optLong("startedAt") + minutes + paused);
        }
        return hard;
    }
    /**
     * The checks run in order, so a frozen attempt or one past its deadline reports closed even
     * while paused, and closed wins over waiting.
     */
    public static String status(JSONObject rules, JSONObject attempt, long now) {
        if (attempt.optBoolean("frozen") || now >= deadline(rules, attempt)) return "closed";
        if (now < rules.optLong("opensAt")) return "waiting";
        if (attempt.has("pauseStarted")) return "paused";
        return "open";
    }
    public static void pause(JSONObject rules, JSONObject a, String pin, long now) throws Exception {
        // A break can start only when breaks are allowed and the attempt is open. pauseStarted is
        // written only after the PIN check passes.
        if (!rules.optBoolean("allowBreaks") || !status(rules, a, now).equals("open")) throw new Exception("A break cannot be started now.");
        checkPin(pin, rules.getJSONObject("pauseVerifier")); a.put("pauseStarted", now);
    }
    /**
     * Resuming after the deadline is refused before the PIN is checked. The break is logged, added
     * to pausedMs, which extends the working-time limit, and also added to extensionMs when extend
     * is true, which moves the closing time back by the same amount.
     */
    public static void resume(JSONObject rules, JSONObject a, String pin, long now, boolean extend) throws Exception {
        if (!a.has("pauseStarted") || a.optBoolean("frozen")) throw new Exception("There is no active break to resume.");
        if (now >= deadline(rules, a)) throw new Exception("The quiz has closed. Its answers must remain frozen.");
        checkPin(pin, rules.getJSONObject("pauseVerifier"));
        long start = a.getLong("pauseStarted"), end = Math.min(now, deadline(rules, a)), duration = Math.max(0, end - start);
        JSONArray breaks = a.optJSONArray("breaks"); if (breaks == null) { breaks = new JSONArray(); a.put("breaks", breaks); }
        breaks.put(new JSONObject().put("start", start).put("end", end).put("durationMs", duration).put("closingExtensionApproved", extend));
        // pauseStarted is removed at the same time its duration goes into pausedMs, so deadline
        // never counts the break twice.
        a.put("pausedMs", a.optLong("pausedMs") + duration).remove("pauseStarted"); if (extend) a.put("extensionMs", a.optLong("extensionMs") + duration);
    }
    /**
     * A second call does nothing. An open break is closed at the earlier of now and the deadline,
     * logged with closedDuringBreak, and that same instant becomes frozenAt.
     */
    public static void freeze(JSONObject rules, JSONObject a, long now) throws Exception {
        if (a.optBoolean("frozen")) return;
        long end = Math.min(now, deadline(rules, a));
        if (a.has("pauseStarted")) {
            long start = a.getLong("pauseStarted"), duration = Math.max(0, end - start);
            JSONArray breaks = a.optJSONArray("breaks"); if (breaks == null) { breaks = new JSONArray(); a.put("breaks", breaks); }
            breaks.put(new JSONObject().put("start", start).put("end", end).put("durationMs", duration).put("closedDuringBreak", true));
            a.put("pausedMs", a.optLong("pausedMs") + duration).remove("pauseStarted");
        }
        a.put("frozen", true).put("frozenAt", end);
    }
    /**
     * Throws if any question lacks numeric marks.
     */
    public static double total(JSONObject quiz) throws Exception {
        double sum = 0; JSONArray q = quiz.getJSONArray("questions"); for (int i = 0; i < q.length(); i++) sum += q.getJSONObject(i).getDouble("marks"); return sum;
    }
    /**
     * A score of 7.5 out of 10 gives "7.50 / 10.00\n75.00%"; a total of zero or less shows 0.00%.
     * Locale.ENGLISH keeps a dot as the decimal separator.
     */
    public static String score(double score, double total) { return String.format(Locale.ENGLISH, "%.2f / %.2f\n%.2f%%", score, total, total > 0 ? 100 * score / total : 0); }
}
