/*
 * Runs a receipt-gated test between teacher and learner devices using sealed JSON packets. The
 * learner sends a receipt (`ack`), which the teacher checks (`verifyAck`) and records
 * (`acceptReceipt`). After receipts are closed, `release` seals a per-learner decision. Each
 * decision says whether the learner may open the test and can carry hashed extension codes, which
 * `extensionDeadline` matches on the learner side. `zeroBatch` sends zero-score records for
 * missing work, and `checkSubmission` enforces the window that opens at the (possibly extended)
 * closing time. Teacher state holds `testSessions`, `published` and `classSnapshots`; learner
 * state holds `testReleases` and `quizzes`.
 */
package za.co.renvolia;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TestSession {
    /**
     * The kind strings name each packet type and are also passed to `seal`/`open` as the context,
     * so a payload sealed as one kind is opened with a different context when read as another.
     */
    static final String ACK = "test-ack", RELEASE = "test-release", ZERO = "test-zero";
    static final int MAX_EXTRA_MINUTES = 120;
    static boolean gated(JSONObject q) { return Assessment.rules(q).optBoolean("receiptGate"); }
    /**
     * Teacher state reads its own session record and learner state reads the received release;
     * both may hold `extendedClosesAt`. A later extension replaces `closesAt` in a copy, so the
     * stored rules are not changed. For example, closesAt 1000 with extension 1600 yields a copy
     * with 1600, while an extension of 500 or none returns the rules object itself.
     */
    static JSONObject timing(JSONObject state, JSONObject q) throws Exception {
        JSONObject rules = Assessment.rules(q); String key = "teacher".equals(state.optString("role")) ? "testSessions" : "testReleases";
        JSONObject records = state.optJSONObject(key);
        JSONObject decision = records == null ? null : records.optJSONObject(q.optString("id"));
        long extended = decision == null ? 0 : decision.optLong("extendedClosesAt");
        if (extended <= rules.optLong("closesAt")) return rules;
        return new JSONObject(rules.toString()).put("closesAt", extended);
    }
    /**
     * A later extended closing time wins. On a tie, a candidate that carries extension codes
     * replaces one that lacks them, and any other tie keeps the existing release.
     */
    static boolean newerRelease(JSONObject candidate, JSONObject existing) {
        if (existing == null) return true;
        long next = candidate.optLong("extendedClosesAt");
        long current = existing.optLong("extendedClosesAt");
        return next > current || next == current && candidate.has("extensionCodes") && !existing.has("extensionCodes");
    }
    /**
     * The code for a given minute is the first 12 hash characters, uppercased with `Locale.ROOT`
     * so the result does not depend on the device locale.
     */
    static String extensionCode(String quizId, String secret, int minute) throws Exception {
        return Crypto.hash("extension-code|" + quizId + "|" + secret + "|" + minute).substring(0, 12).toUpperCase(Locale.ROOT);
    }
    /**
     * Only these proofs travel in release packets, so a learner device can check a code without
     * knowing the teacher's secret.
     */
    private static String extensionProof(String quizId, String code) throws Exception {
        return Crypto.hash("extension-proof|" + quizId + "|" + code);
    }
    /**
     * The entered code is stripped of whitespace and hyphens and uppercased before its proof is
     * compared. A match at index i grants i+1 minutes past the base `closesAt` from the rules, not
     * from `timing`. For example, a match at index 4 gives closesAt + 300000 ms. No match throws
     * an exception.
     */
    static long extensionDeadline(JSONObject quiz, JSONObject release, String rawCode) throws Exception {
        String quizId = quiz.getString("id"), code = rawCode.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        JSONArray offered = release.getJSONArray("extensionCodes");
        for (int i = 0; i < Math.min(offered.length(), MAX_EXTRA_MINUTES); i++)
            if (extensionProof(quizId, code).equals(offered.getString(i)))
                return Assessment.rules(quiz).getLong("closesAt") + (i + 1) * 60000L;
        throw new Exception("Dié verlengingskode pas nie by die toets nie.");
    }
    static JSONObject session(JSONObject state, String id) throws Exception { return QuizLibrary.obj(state, "testSessions").getJSONObject(id); }
    static JSONObject quiz(JSONObject state, String id) throws Exception { return QuizLibrary.obj(state, "published").getJSONObject(id); }

    /**
     * Runs on the learner device. The proof binds the quiz id to the digest of the received quiz
     * and is sealed with the learner's phone and code.
     */
    static JSONObject ack(JSONObject state, JSONObject quiz) throws Exception {
        String phone = state.getString("phone"), id = quiz.getJSONObject("quiz").getString("id");
        JSONObject proof = new JSONObject().put("id", id).put("digest", quiz.getString("digest"));
        return new JSONObject().put("version", 1).put("kind", ACK).put("id", id).put("phone", phone)
            .put("payload", Crypto.seal(proof, phone, state.getString("code"), ACK));
    }
    /**
     * The packet is opened with the code stored for that phone in the class snapshot. The quiz
     * digest is recomputed from the published quiz's public form, so the receipt is accepted only
     * for identical quiz content.
     */
    static JSONObject verifyAck(JSONObject state, JSONObject packet) throws Exception {
        Engine.version(packet, ACK); String id = packet.getString("id"), phone = packet.getString("phone");
        JSONObject student = Engine.student(QuizLibrary.obj(state, "classSnapshots").getJSONArray(id), phone);
        JSONObject proof = Crypto.open(packet.getJSONObject("payload"), phone, student.getString("code"), ACK);
        String digest = Crypto.hash(Engine.publicQuiz(quiz(state, id)).toString());
        if (!id.equals(proof.getString("id")) || !digest.equals(proof.getString("digest")))
            throw new Exception("Die ontvangskwitansie pas nie by dié toets nie.");
        return student;
    }
    static void receiveAck(JSONObject state, JSONObject packet, long now) throws Exception {
        JSONObject student = verifyAck(state, packet);
        acceptReceipt(state, packet.getString("id"), student.getString("phone"), now);
    }
    /**
     * Receipts are idempotent: a repeat keeps the first timestamp. A new receipt is refused once
     * receipts are closed or `now` reaches the possibly extended closing time.
     */
    static void acceptReceipt(JSONObject state, String id, String phone, long now) throws Exception {
        JSONObject session = session(state, id), acks = session.getJSONObject("acks");
        if (acks.has(phone)) return; // An already recorded receipt is left unchanged.
        if (session.has("receiptsClosed") || now >= timing(state, quiz(state, id)).getLong("closesAt"))
            throw new Exception("Ontvangserkennings is gesluit.");
        acks.put(phone, now);
    }

    /**
     * Requires receipts to be closed first, so the set of allowed learners is fixed when the
     * packet is built.
     */
    static JSONObject release(JSONObject state, String id) throws Exception {
        JSONObject session = session(state, id);
        if (!session.has("receiptsClosed")) throw new Exception("Sluit eers ontvangserkennings.");
        JSONObject entries = new JSONObject();
        JSONArray extensionCodes = new JSONArray();
        // When the session has an extension secret, a proof is produced for every minute from 1 to
        // `MAX_EXTRA_MINUTES`. The array index therefore encodes the minute count that
        // `extensionDeadline` decodes.
        if (session.has("extensionSecret")) {
            String secret = session.getString("extensionSecret");
            for (int minute = 1; minute <= MAX_EXTRA_MINUTES; minute++)
                extensionCodes.put(extensionProof(id, extensionCode(id, secret, minute)));
        }
        String digest = Crypto.hash(Engine.publicQuiz(quiz(state, id)).toString());
        JSONArray classList = QuizLibrary.obj(state, "classSnapshots").getJSONArray(id);
        // Every learner in the snapshot gets an entry keyed by the hash of their phone, including
        // learners who did not send a receipt; those receive `allowed` false and no extension
        // codes.
        for (int index = 0; index < classList.length(); index++) {
            JSONObject student = classList.getJSONObject(index);
            String phone = student.getString("phone");
            JSONObject decision = new JSONObject().put("id", id).put("digest", digest)
                .put("allowed", session.getJSONObject("acks").has(phone));
            if (decision.getBoolean("allowed") && extensionCodes.length() > 0)
                decision.put("extensionCodes", extensionCodes);
            if (session.has("extendedClosesAt"))
                decision.put("extendedClosesAt", session.getLong("extendedClosesAt"));
            entries.put(Crypto.hash(phone),
                Crypto.seal(decision, phone, student.getString("code"), RELEASE));
        }
        return new JSONObject().put("version", 1).put("kind", RELEASE).put("id", id).put("entries", entries);
    }
    static JSONObject verifyRelease(JSONObject state, JSONObject packet) throws Exception {
        // The learner finds their own entry by hashing their own phone. The digest is compared
        // against the quiz file they already hold, so that file must have been received first.
        Engine.version(packet, RELEASE); String id = packet.getString("id"), phone = state.getString("phone");
        JSONObject quiz = QuizLibrary.obj(state, "quizzes").optJSONObject(id);
        if (quiz == null) throw new Exception("Ontvang eers die toetslêer.");
        JSONObject result = Crypto.open(packet.getJSONObject("entries").getJSONObject(Crypto.hash(phone)),
            phone, state.getString("code"), RELEASE);
        if (!id.equals(result.getString("id")) || !quiz.getString("digest").equals(result.getString("digest")))
            throw new Exception("Die oopmaaktoestemming pas nie by dié toets nie.");
        // `getBoolean` throws if `allowed` is missing or is not a boolean, so a decision without
        // it is rejected.
        result.getBoolean("allowed"); return result;
    }
    static boolean allowed(JSONObject state, String id) throws Exception {
        JSONObject release = QuizLibrary.obj(state, "testReleases").optJSONObject(id);
        return release != null && release.optBoolean("allowed");
    }

    /**
     * Only learners with an attendance decision stored under "id|phone" get an envelope.
     * `missingCode` is "A" only for that exact absence status and "N" otherwise. The packet has an
     * empty entry list if no learner has a decision, and in that case an exception is thrown
     * instead.
     */
    static JSONObject zeroBatch(JSONObject state, String id) throws Exception {
        JSONObject entries = new JSONObject(), quiz = quiz(state, id);
        JSONArray snapshot = QuizLibrary.obj(state, "classSnapshots").getJSONArray(id);
        JSONObject attendance = QuizLibrary.obj(state, "attendance");
        for (int index = 0; index < snapshot.length(); index++) {
            JSONObject student = snapshot.getJSONObject(index);
            String phone = student.getString("phone");
            JSONObject decision = attendance.optJSONObject(id + "|" + phone);
            if (decision == null) continue;
            // The recorded date is the quiz's opening time, falling back to its issue time when no
            // `opensAt` rule exists.
            long date = Assessment.rules(quiz).optLong("opensAt", quiz.optLong("issuedAt"));
            JSONObject envelope = new JSONObject().put("id", id).put("subject", quiz.getString("subject"))
                .put("date", date).put("decidedAt", decision.getLong("decidedAt")).put("returnedAt", System.currentTimeMillis())
                .put("confirmed", decision.optBoolean("confirmedZero"))
                .put("missingCode", decision.optString("status").equals("Absent — not received") ? "A" : "N")
                .put("learnerName", student.getString("name"))
                .put("counts", ResultColumns.counts(state, id)).put("score", 0).put("total", Assessment.total(quiz));
            entries.put(Crypto.hash(phone), Crypto.seal(envelope, phone, student.getString("code"), ZERO));
        }
        if (entries.length() == 0) throw new Exception("Daar is nog geen besluite oor ontbrekende werk nie.");
        return new JSONObject().put("version", 1).put("kind", ZERO).put("id", id).put("entries", entries);
    }
    /**
     * A later teacher decision wins. For equal decision times, the envelope returned later wins.
     */
    static boolean newerZero(JSONObject candidate, JSONObject existing) {
        if (existing == null) return true;
        long decided = candidate.optLong("decidedAt"), currentDecision = existing.optLong("decidedAt");
        return decided > currentDecision || decided == currentDecision
            && candidate.optLong("returnedAt") > existing.optLong("returnedAt");
    }
    static JSONObject verifyZero(JSONObject state, JSONObject packet) throws Exception {
        Engine.version(packet, ZERO); String id = packet.getString("id"), phone = state.getString("phone");
        JSONObject result = Crypto.open(packet.getJSONObject("entries").getJSONObject(Crypto.hash(phone)),
            phone, state.getString("code"), ZERO);
        // Only an envelope for this quiz with a score of exactly zero and a positive total is
        // accepted.
        if (!id.equals(result.getString("id")) || result.getDouble("score") != 0.0 || result.getDouble("total") <= 0.0)
            throw new Exception("Ongeldige punt vir ontbrekende werk.");
        return result;
    }

    /**
     * Ungated quizzes skip every check. Gated ones need closed receipts and a recorded receipt for
     * this learner. The submission window runs from the effective closing time for
     * `submissionMinutes`. For example, a close at 10:00 with 15 minutes accepts submissions from
     * 10:00 until just before 10:15, unless submissions were closed earlier.
     */
    static void checkSubmission(JSONObject state, String id, String phone, long now) throws Exception {
        JSONObject quiz = quiz(state, id); if (!gated(quiz)) return;
        JSONObject session = session(state, id);
        if (!session.has("receiptsClosed") || !session.getJSONObject("acks").has(phone))
            throw new Exception("Die leerder het nie oopmaaktoestemming vir dié toets gekry nie.");
        long start = timing(state, quiz).getLong("closesAt");
        if (now < start) throw new Exception("Indiening begin ná die toetstyd.");
        if (session.has("submissionsClosed") || now >= start + session.getLong("submissionMinutes") * 60_000L)
            throw new Exception("Die indieningsvenster is gesluit.");
    }
}
