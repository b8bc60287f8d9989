/*
 * The quiz engine shared by the teacher's and the learner's phone. validate checks a quiz in the
 * teacher's form (with its answer key) or in the learner's form (without it) for every question
 * type the builders make, handing gap types to GapQuestions and extended types to
 * ExtendedQuestions. grade scores answers per question; essays wait for manual marks. publicQuiz
 * is the form a learner receives, and its hash is the quiz digest. pack seals that form for each
 * learner on a roster under the hash of their phone, and unpack opens the learner's own entry.
 * Packets carry version 1 and a kind, which version checks.
 */
package za.co.renvolia;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the private constructor keeps the class from being instantiated, so
 * the engine holds no state between calls and every method works only on the JSON it is given.
 */
public final class Engine {
    private Engine() {}

    /**
     * optInt gives 0 when "version" is missing, so a packet with no version is refused as well as
     * one with another number. Callers run this check before reading any content, so a wrong file
     * fails with a readable message rather than a missing-key error.
     */
    public static void version(JSONObject packet, String kind) throws Exception {
        if (packet.optInt("version") != 1) throw new Exception("This file was made by another version of the app.");
        if (!kind.equals(packet.optString("kind"))) throw new Exception("This file is not a " + kind + " file.");
    }

    /** Checks a class list and returns a copy with each phone and code in its normal form. */
    public static JSONArray roster(JSONArray students) throws Exception {
        // An empty list is refused here; Classrooms.importClass only calls this for a non-empty
        // list, so an imported class may keep an empty one.
        if (students.length() == 0) throw new Exception("Add at least one student to the class list.");
        JSONArray out = new JSONArray();
        // The set holds phones after Crypto.phone, so "082 123 4567" and "+27821234567" are caught
        // as the same number.
        Set<String> phones = new HashSet<>();
        for (int i = 0; i < students.length(); i++) {
            // Each entry is copied through its JSON text, so the put calls below change the copy
            // and not the caller's array; any other fields on the entry are kept.
            JSONObject student = new JSONObject(students.getJSONObject(i).toString());
            if (student.optString("name").trim().isEmpty()) throw new Exception("Enter a name for student " + (i + 1) + ".");
            // Crypto.phone throws an unchecked IllegalArgumentException for a bad number; it
            // passes through this method unchanged.
            String phone = Crypto.phone(student.optString("phone"));
            if (!phones.add(phone)) throw new Exception("The phone number " + phone + " appears twice on the class list.");
            // The stored name is trimmed, and the code goes through Crypto.code, which throws
            // unless the code is 32 hex characters once spaces and dashes are removed.
            out.put(student.put("name", student.getString("name").trim()).put("phone", phone)
                    .put("code", Crypto.code(student.optString("code"))));
        }
        return out;
    }

    /**
     * Phones are compared as exact strings, so the caller must pass the normal form that roster
     * stores. The first match is returned, and throws when there is none.
     */
    public static JSONObject student(JSONArray roster, String phone) throws Exception {
        for (int i = 0; i < roster.length(); i++)
            if (roster.getJSONObject(i).getString("phone").equals(phone)) return roster.getJSONObject(i);
        throw new Exception("This phone number is not on the class list for this quiz.");
    }

    /**
     * With teacher false, answer-key checks are skipped, because publicQuiz removes the key from
     * the learner's copy. The checks run in order: title, then 1 to 200 questions, then for each
     * question its id, text, marks and type-specific fields. The first failure throws, naming the
     * question by its 1-based position.
     */
    public static void validate(JSONObject quiz, boolean teacher) throws Exception {
        if (quiz.optString("title").trim().isEmpty()) throw new Exception("Give the quiz a title.");
        JSONArray questions = quiz.optJSONArray("questions");
        if (questions == null || questions.length() == 0) throw new Exception("Add at least one question.");
        if (questions.length() > 200) throw new Exception("Use at most 200 questions in one quiz.");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            String where = "Question " + (i + 1) + ": ";
            // Blankness is tested on the trimmed id, but uniqueness on the raw id, so "a" and "a "
            // count as different ids.
            if (q.optString("id").trim().isEmpty() || !ids.add(q.getString("id"))) throw new Exception(where + "every question needs its own id.");
            if (q.optString("text").trim().isEmpty()) throw new Exception(where + "enter the question text.");
            // The NaN default makes a missing or non-numeric marks value fail isFinite; infinity,
            // zero and negative values fail too.
            double marks = q.optDouble("marks", Double.NaN);
            if (!Double.isFinite(marks) || marks <= 0) throw new Exception(where + "marks must be greater than zero.");
            String type = q.optString("type");
            // A math block is checked in addition to the type check below, not instead of it.
            if (q.optJSONObject("math") != null) MathQuestion.validate(q, teacher);
            // Extended types are tried before gap types, the same order grade uses. Any type
            // claimed by neither goes to basic, which throws for a name it does not know.
            if (ExtendedQuestions.supports(type)) ExtendedQuestions.validate(q, teacher);
            else if (GapQuestions.supports(type)) GapQuestions.validate(q, teacher);
            else basic(q, type, teacher, where);
        }
    }

    private static void basic(JSONObject q, String type, boolean teacher, String where) throws Exception {
        if (type.equals("choice") || type.equals("multi") || type.equals("truefalse")) {
            JSONArray options = q.getJSONArray("options");
            // && binds tighter than ||, so truefalse needs exactly 2 options while choice and
            // multi accept 2 to 30.
            if (options.length() < 2 || options.length() > 30 || type.equals("truefalse") && options.length() != 2)
                throw new Exception(where + "use between 2 and 30 answer choices.");
            // Options are checked in both forms, since the learner's copy still shows them; only
            // the key checks after this need the teacher's form.
            distinct(options, where + "answer choices must be different and not empty.");
            if (!teacher) return;
            if (type.equals("multi")) {
                JSONArray correct = q.getJSONArray("correct");
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < correct.length(); i++) {
                    // Each listed index goes through GapQuestions.index with the option count
                    // before the set records it. The set then catches a repeat, as in [0, 2, 0].
                    GapQuestions.index(correct.get(i), options.length(), false);
                    if (!seen.add(correct.getInt(i))) throw new Exception(where + "a correct answer is chosen twice.");
                }
                if (seen.isEmpty()) throw new Exception(where + "select the correct answers.");
            } else GapQuestions.index(q.opt("correct"), options.length(), false);
        } else if (type.equals("short")) {
            if (!teacher) return;
            JSONArray correct = q.getJSONArray("correct");
            if (correct.length() == 0) throw new Exception(where + "supply an accepted answer.");
            distinct(correct, where + "accepted answers must be different and not empty.");
        } else if (type.equals("number")) {
            if (!teacher) return;
            // getDouble throws when "correct" is missing. A missing tolerance counts as 0, which
            // means only an exact answer scores.
            double correct = q.getDouble("correct"), tolerance = q.optDouble("tolerance", 0);
            if (!Double.isFinite(correct) || !Double.isFinite(tolerance) || tolerance < 0)
                throw new Exception(where + "enter a number and an allowed difference of zero or more.");
        } else if (type.equals("matching")) {
            JSONArray left = q.getJSONArray("left"), right = q.getJSONArray("right");
            // Right may hold up to 60 entries against 30 items, so it can carry extra answers that
            // match nothing.
            if (left.length() < 1 || left.length() > 30 || right.length() < 1 || right.length() > 60)
                throw new Exception(where + "use 1–30 items and their answers.");
            distinct(left, where + "matching items must be different and not empty.");
            distinct(right, where + "matching answers must be different and not empty.");
            if (!teacher) return;
            JSONArray correct = q.getJSONArray("correct");
            // The key holds one index into right for each left item. No set is used here, so two
            // items may share the same answer.
            if (correct.length() != left.length()) throw new Exception(where + "match every item.");
            for (int i = 0; i < correct.length(); i++) GapQuestions.index(correct.get(i), right.length(), false);
        } else if (!type.equals("essay")) throw new Exception(where + "unknown question type " + type + ".");
    }

    /**
     * Values are trimmed and compared without case, so "Paris" and " paris" collide. Any blank
     * value is refused as well.
     */
    private static void distinct(JSONArray values, String message) throws Exception {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            String value = values.getString(i).trim();
            if (value.isEmpty() || !seen.add(value.toLowerCase(Locale.ROOT))) throw new Exception(message);
        }
    }

    /**
     * Returns score, automaticMax, manualMax and total, with one detail row per question: id,
     * type, answer, marks, max and manual. Essays score 0 and count towards manualMax.
     */
    public static JSONObject grade(JSONObject quiz, JSONObject answers) throws Exception {
        JSONArray questions = quiz.getJSONArray("questions"), detail = new JSONArray();
        double score = 0, automatic = 0, manual = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            String type = q.getString("type"), id = q.getString("id");
            double max = q.getDouble("marks");
            // Answers are keyed by question id. A missing or JSON-null answer scores 0, but its
            // marks still count towards automaticMax.
            Object answer = answers.opt(id);
            boolean byHand = type.equals("essay");
            double marks = 0;
            // An essay's marks stay 0 here, and its max goes to manualMax; its detail row has
            // manual true.
            if (byHand) manual += max;
            else {
                automatic += max;
                if (answer != null && answer != JSONObject.NULL) {
                    double part = ExtendedQuestions.supports(type) ? ExtendedQuestions.fraction(q, answer)
                            : GapQuestions.supports(type) ? GapQuestions.fraction(q, answer) : fraction(q, type, answer);
                    // part runs from 0 to 1. For example, a 6-mark matching question with 2 of 3
                    // pairs right gives 2/3 × 6 = 4.
                    marks = part * max;
                }
            }
            score += marks;
            // A null answer is stored as JSONObject.NULL, so every detail row keeps an "answer"
            // key even when nothing was given.
            detail.put(new JSONObject().put("id", id).put("type", type).put("answer", answer == null ? JSONObject.NULL : answer)
                    .put("marks", marks).put("max", max).put("manual", byHand));
        }
        // score leaves out essay marks, while total includes them, so score over total stays below
        // 1 until hand marks are added.
        return new JSONObject().put("score", score).put("automaticMax", automatic).put("manualMax", manual)
                .put("total", automatic + manual).put("detail", detail);
    }

    private static double fraction(JSONObject q, String type, Object answer) throws Exception {
        if (type.equals("choice") || type.equals("truefalse"))
            return answer instanceof Number && ((Number) answer).intValue() == q.getInt("correct") ? 1 : 0;
        if (type.equals("multi")) {
            if (!(answer instanceof JSONArray)) return 0;
            Set<Integer> chosen = new HashSet<>(), key = new HashSet<>();
            JSONArray given = (JSONArray) answer, correct = q.getJSONArray("correct");
            // Set comparison ignores order and repeats, so [2, 0, 2] matches a key of [0, 2]. The
            // score is all or nothing, with no partial credit.
            for (int i = 0; i < given.length(); i++) chosen.add(given.getInt(i));
            for (int i = 0; i < correct.length(); i++) key.add(correct.getInt(i));
            return chosen.equals(key) ? 1 : 0;
        }
        if (type.equals("short")) {
            String given = String.valueOf(answer).trim();
            JSONArray accepted = q.getJSONArray("correct");
            // Both sides are trimmed and compared without case, so " paris " matches "Paris". Any
            // one of the accepted answers is enough.
            for (int i = 0; i < accepted.length(); i++) if (accepted.getString(i).trim().equalsIgnoreCase(given)) return 1;
            return 0;
        }
        if (type.equals("number")) {
            try {
                // A text answer may use a decimal comma, so "3,5" is read as 3.5. Text that is not
                // a number ends in NumberFormatException and scores 0.
                double value = answer instanceof Number ? ((Number) answer).doubleValue() : Double.parseDouble(String.valueOf(answer).trim().replace(',', '.'));
                // The tolerance is inclusive: with correct 10 and tolerance 0.5, 10.5 scores and
                // 10.51 does not. NaN and infinity score 0.
                return Double.isFinite(value) && Math.abs(value - q.getDouble("correct")) <= q.optDouble("tolerance", 0) ? 1 : 0;
            } catch (NumberFormatException e) { return 0; }
        }
        if (type.equals("matching")) {
            if (!(answer instanceof JSONArray)) return 0;
            JSONArray given = (JSONArray) answer, correct = q.getJSONArray("correct");
            int right = 0;
            // Pairs are scored by position. A missing or non-integer entry reads as -1 and counts
            // as wrong. With correct [2, 0, 1] and given [2, 1, 1], 2 of 3 are right.
            for (int i = 0; i < correct.length(); i++) if (given.optInt(i, -1) == correct.getInt(i)) right++;
            // This yields partial credit. For a teacher quiz that passed validate, "correct" has
            // one entry per left item, and there is at least one.
            return (double) right / correct.length();
        }
        return 0;
    }

    /**
     * The learner's copy: recipes and model answers are dropped, and the answer key too unless the
     * learner's phone grades the quiz itself (grading mode "student").
     */
    public static JSONObject publicQuiz(JSONObject quiz) throws Exception {
        // The deep copy through JSON text keeps the removals below from touching the caller's
        // quiz.
        JSONObject copy = new JSONObject(quiz.toString());
        // The grading mode is read from the copy's rules, and it decides whether the answer key
        // travels.
        boolean keepKey = "student".equals(Assessment.rules(copy).optString("gradingMode"));
        JSONArray questions = copy.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            // Recipes and marking guides are removed in every grading mode.
            q.remove("spec"); q.remove("markingGuide");
            if (q.has("math")) MathQuestion.redact(q);
            // The digests in pack, inspectAnswer and NearbyClassroom all hash this method's
            // output. Changing what it removes therefore changes the digest of every quiz already
            // handed out.
            if (!keepKey) { q.remove("correct"); q.remove("tolerance"); q.remove("modelAnswer"); }
        }
        return copy;
    }

    public static JSONObject pack(JSONObject quiz, JSONArray roster) throws Exception {
        // A single body is built and then sealed separately for each learner.
        JSONObject learnerQuiz = publicQuiz(quiz);
        // The digest covers the learner's copy exactly as serialised here; unpack recomputes it
        // after opening.
        JSONObject body = new JSONObject().put("quiz", learnerQuiz).put("digest", Crypto.hash(learnerQuiz.toString()));
        JSONObject entries = new JSONObject();
        for (int i = 0; i < roster.length(); i++) {
            JSONObject student = roster.getJSONObject(i);
            // Entries are keyed by the hash of the phone, and unpack looks them up by Crypto.hash
            // of the phone it is given, so both must use the same form, which Engine.roster and
            // Crypto.phone provide.
            entries.put(Crypto.hash(student.getString("phone")),
                    Crypto.seal(body, student.getString("phone"), student.getString("code"), "quiz"));
        }
        return new JSONObject().put("version", 1).put("kind", "quiz").put("entries", entries);
    }

    public static JSONObject unpack(JSONObject packet, String phone, String code) throws Exception {
        version(packet, "quiz");
        // A phone that is not on the roster finds no entry and gets its own message before any
        // decryption is tried.
        JSONObject entry = packet.getJSONObject("entries").optJSONObject(Crypto.hash(phone));
        if (entry == null) throw new Exception("This quiz file has no quiz for this phone number.");
        // Crypto.open reports a wrong code and a damaged entry with the same message.
        JSONObject body = Crypto.open(entry, phone, code, "quiz");
        JSONObject quiz = body.getJSONObject("quiz");
        // The quiz is hashed again after parsing, and the result must equal the digest sealed
        // beside it.
        if (!Crypto.hash(quiz.toString()).equals(body.getString("digest"))) throw new Exception("The quiz file is damaged.");
        // The quiz is checked in the learner's form, so a missing answer key is allowed.
        validate(quiz, false);
        // The whole body is returned, quiz and digest together, not just the quiz.
        return body;
    }

    /**
     * Opens a learner's answer packet with the code on the class list of a quiz published here and
     * returns the answer, the student and the quiz it was given for.
     */
    public static JSONObject inspectAnswer(JSONObject packet, JSONObject published, JSONObject snapshots) throws Exception {
        version(packet, "answer");
        // The phone is read from the unsealed part of the packet and is used only to find roster
        // entries that can open it.
        String phone = packet.getString("phone");
        // snapshots maps each published edition id to a copy of its roster. Every roster listing
        // the phone is tried, since the learner's code may differ between class lists; a code that
        // fails to open the packet moves the loop on to the next roster.
        for (Iterator<String> ids = snapshots.keys(); ids.hasNext();) {
            JSONArray roster = snapshots.optJSONArray(ids.next());
            JSONObject listed = null;
            for (int i = 0; roster != null && i < roster.length(); i++)
                if (roster.getJSONObject(i).optString("phone").equals(phone)) listed = roster.getJSONObject(i);
            if (listed == null) continue;
            JSONObject answer;
            // The "answer" context keeps a sealed quiz entry from opening as an answer.
            try { answer = Crypto.open(packet.getJSONObject("payload"), phone, listed.getString("code"), "answer"); }
            catch (Exception wrongCode) { continue; }
            String quizId = answer.getString("quizId");
            JSONObject quiz = published.optJSONObject(quizId);
            // The quiz is chosen by the id sealed inside the answer, not by the roster that opened
            // it, and that id must be in both published and snapshots.
            if (quiz == null || !snapshots.has(quizId)) throw new Exception("These answers are for a quiz that was not published on this phone.");
            // The student comes from that quiz's own roster, which may differ from the roster
            // whose code opened the packet; if the phone is not on it, this throws.
            JSONObject student = student(snapshots.getJSONArray(quizId), phone);
            // The phone sealed inside the payload must equal the outer phone used to pick the
            // code.
            if (!phone.equals(answer.getString("phone"))) throw new Exception("These answers name a different phone.");
            if (!Crypto.hash(publicQuiz(quiz).toString()).equals(answer.getString("digest")))
                throw new Exception("These answers were given to a different version of the quiz.");
            // The result is discarded; the call only makes sure there is an "answers" object, and
            // it throws otherwise.
            answer.getJSONObject("answers");
            return new JSONObject().put("answer", answer).put("student", student).put("quiz", quiz);
        }
        // This point is reached when no roster both lists the phone and has a code that opens the
        // payload.
        throw new Exception("These answers are not from a learner on a class list of a quiz published here.");
    }

    /**
     * Publishes the quiz for this roster. The same quiz for the same roster keeps its edition; a
     * changed quiz or class gets a new edition id.
     */
    public static JSONObject publishEdition(JSONObject quiz, JSONArray roster, JSONObject published, JSONObject snapshots) throws Exception {
        String id = quiz.optString("id");
        JSONObject old = published.optJSONObject(id);
        // Quiz and roster are compared as whole JSON strings. String.valueOf turns a missing
        // snapshot into "null", which never equals a roster array, so a quiz with no snapshot is
        // always published anew.
        if (old != null && old.toString().equals(quiz.toString()) && roster.toString().equals(String.valueOf(snapshots.optJSONArray(id))))
            return old;
        JSONObject edition = new JSONObject(quiz.toString());
        // A fresh suffix is added when an edition already exists under this id, or when there is
        // no id. An earlier suffix is removed first, so "algebra-e1a2b3c4" becomes "algebra-e"
        // plus eight new characters rather than gaining a second suffix. An empty id starts from
        // "quiz".
        if (old != null || id.isEmpty())
            edition.put("id", (id.isEmpty() ? "quiz" : id.replaceAll("-e[0-9a-f]{8}$", "")) + "-e" + UUID.randomUUID().toString().substring(0, 8));
        // issuedAt is set after the comparison above, so it becomes part of the stored edition;
        // host uses it in the session name.
        edition.put("issuedAt", System.currentTimeMillis());
        // Validation runs before either map is changed, so a failing quiz leaves published and
        // snapshots as they were.
        validate(edition, true);
        published.put(edition.getString("id"), edition);
        // The roster is stored as a copy, so later edits to the class do not change what this
        // edition was sent to.
        snapshots.put(edition.getString("id"), new JSONArray(roster.toString()));
        return edition;
    }

    /** One CSV field: quoted when it holds a comma, quote or line break; null is empty. */
    public static String csvCell(Object value) {
        String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
        // (?s) lets the dot match line breaks, so a newline anywhere triggers quoting. Inner
        // quotes are doubled: He said "hi" becomes "He said ""hi""".
        return text.matches("(?s).*[\",\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }
}
