/*
 * Converts between stored quiz questions and the editor's draft form, and saves edited questions
 * back into a quiz. draft turns a stored question, or nothing, into an editable copy with text
 * fields such as marksText, accepted, numberText and pairs. question turns a draft back into the
 * stored shape, checks it, and strips the editor-only fields. save places the result in the quiz
 * library under a revision check. Types that ExtendedQuestions or GapQuestions support are passed
 * to those classes; this class gives choice, multi, truefalse, short, number and matching their
 * own field handling.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BasicBuilder {
    /**
     * TYPES, NAMES and AVAILABLE are parallel by index; name and available find a type's position
     * in TYPES and read the other array there, so all three must keep the same length and order.
     */
    static final String[] TYPES = {"choice", "multi", "truefalse", "short", "number", "essay", "matching", "mixed",
            "ordering", "missingwords", "dragtext", "dragimage", "dragmarkers", "calc_simple", "calc_advanced", "calc_choice", "randommatching"};
    static final String[] NAMES = {"Multiple choice · single answer", "Multiple choice · multiple answers",
            "True / False", "Short answer", "Numerical answer", "Essay / extended response", "Matching",
            "Mixed · fill in the gaps", "Ordering / sequencing", "Select missing words", "Drag words into text",
            "Drag labels / images onto a picture", "Drag markers onto a picture", "Calculated · simple", "Calculated · advanced", "Calculated · multiple choice", "Random short-answer matching"};
    /**
     * Every entry is true, so available only rejects types not listed in TYPES.
     */
    static final boolean[] AVAILABLE = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};

    /**
     * An unknown type is shown as its raw type string.
     */
    static String name(String type) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) return NAMES[i];
        return type;
    }
    static boolean available(String type) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) return AVAILABLE[i];
        return false;
    }

    static JSONObject draft(String type, JSONObject source) throws Exception {
        if (ExtendedQuestions.supports(type)) return ExtendedQuestions.draft(type, source);
        if (GapQuestions.supports(type)) return GapQuestions.draft(type, source);
        // A null source gives a blank question with a random "q-" UUID id and 1 mark. Otherwise
        // the source is deep-copied through its JSON text, so editing the draft leaves the stored
        // question unchanged.
        JSONObject d = source == null
                ? new JSONObject().put("id", "q-" + UUID.randomUUID()).put("type", type).put("text", "").put("marks", 1)
                : new JSONObject(source.toString());
        // marksText holds the marks as editable text, so 1 becomes "1.0".
        d.put("marksText", String.valueOf(d.getDouble("marks")));
        if (type.equals("choice") || type.equals("multi") || type.equals("truefalse")) {
            // New choice drafts get four blank options, or True and False for truefalse. correct
            // is -1 for no selection, or an empty array for multi.
            if (!d.has("options")) d.put("options", type.equals("truefalse")
                    ? new JSONArray().put("True").put("False")
                    : new JSONArray().put("").put("").put("").put(""));
            if (!d.has("correct")) d.put("correct", type.equals("multi") ? new JSONArray() : -1);
        }
        // A stored short-answer question keeps its accepted answers under correct; the draft edits
        // a copy under accepted, starting with one blank entry when new.
        if (type.equals("short")) d.put("accepted", source == null ? new JSONArray().put("") : new JSONArray(source.getJSONArray("correct").toString()));
        if (type.equals("number")) d.put("numberText", source == null ? "" : String.valueOf(source.getDouble("correct")))
                .put("toleranceText", source == null ? "0" : String.valueOf(source.optDouble("tolerance", 0)));
        // A stored matching question has left items, right answers, and correct holding a right
        // index for each left item. The draft turns these into text pairs, and right answers that
        // no left item points to become extras. Example: left [A,B], right [x,y,z] and correct
        // [1,1] give pairs A–y and B–y with extras [x,z].
        if (type.equals("matching")) {
            JSONArray pairs = new JSONArray(), extras = new JSONArray();
            Set<Integer> used = new HashSet<>();
            if (source != null) {
                JSONArray left = source.getJSONArray("left"), right = source.getJSONArray("right"), correct = source.getJSONArray("correct");
                for (int i = 0; i < left.length(); i++) {
                    int answer = correct.getInt(i);
                    used.add(answer);
                    pairs.put(new JSONObject().put("left", left.getString(i)).put("right", right.getString(answer)));
                }
                for (int i = 0; i < right.length(); i++) if (!used.contains(i)) extras.put(right.getString(i));
            } else {
                for (int i = 0; i < 2; i++) pairs.put(new JSONObject().put("left", "").put("right", ""));
            }
            d.put("pairs", pairs).put("extras", extras);
        }
        return d;
    }

    static double positive(String text) throws Exception {
        // The text goes through number first, so "2,5" gives 2.5, while "0" and "-1" are rejected
        // here.
        double value = number(text, "Enter a positive number of marks.");
        if (value <= 0) throw new Exception("Marks must be greater than zero.");
        return value;
    }
    static double number(String text, String error) throws Exception {
        // A comma is read as a decimal point. Null text, text that cannot be parsed, NaN and
        // infinity all become the caller's error message, because the catch also catches the
        // NullPointerException from trim.
        try { double value = Double.parseDouble(text.trim().replace(',', '.')); if (!Double.isFinite(value)) throw new Exception(); return value; }
        catch (Exception e) { throw new Exception(error); }
    }

    static JSONObject question(JSONObject d) throws Exception {
        String type = d.getString("type");
        // Types that are not available are rejected first. Extended types are built from a copy
        // without sourceSelection and fully validated; gap types are passed to GapQuestions.
        if (!available(type)) throw new Exception("This question editor is temporarily unavailable.");
        if (ExtendedQuestions.supports(type)) {
            JSONObject draft = new JSONObject(d.toString());
            draft.remove("sourceSelection");
            JSONObject built = ExtendedQuestions.build(draft, d.getString("id"));
            ExtendedQuestions.validate(built, true);
            return built;
        }
        if (GapQuestions.supports(type)) return GapQuestions.question(d);
        // The copy keeps every draft field; the editor-only fields are removed after the type
        // checks, just before the final validation.
        JSONObject q = new JSONObject(d.toString())
                .put("marks", positive(d.optString("marksText")))
                .put("text", d.optString("text").trim());
        if (q.getString("text").isEmpty()) throw new Exception("Enter the question text.");
        if (type.equals("choice") || type.equals("multi") || type.equals("truefalse")) {
            JSONArray clean = new JSONArray(); Set<String> seen = new HashSet<>();
            for (int i = 0; i < d.getJSONArray("options").length(); i++) {
                String text = d.getJSONArray("options").getString(i).trim();
                if (text.isEmpty()) throw new Exception("Complete option " + (i + 1) + " or remove it.");
                // Duplicates are compared without case in the ROOT locale, so "Paris" and "paris"
                // clash, but the stored text keeps its case.
                if (!seen.add(text.toLowerCase(Locale.ROOT))) throw new Exception("Answer options must be different.");
                clean.put(text);
            }
            q.put("options", clean);
            // multi needs at least two chosen answers; single-answer types need an index of 0 or
            // more.
            if (type.equals("multi") && d.getJSONArray("correct").length() < 2) throw new Exception("Select at least two correct answers.");
            if (!type.equals("multi") && d.optInt("correct", -1) < 0) throw new Exception("Select the correct answer.");
        } else if (type.equals("short")) {
            JSONArray clean = new JSONArray(); Set<String> seen = new HashSet<>();
            for (int i = 0; i < d.getJSONArray("accepted").length(); i++) {
                String text = d.getJSONArray("accepted").getString(i).trim();
                if (text.isEmpty()) throw new Exception("Complete each accepted answer or remove the empty entry.");
                if (!seen.add(text.toLowerCase(Locale.ROOT))) throw new Exception("Accepted answers must be different.");
                clean.put(text);
            }
            q.put("correct", clean);
        } else if (type.equals("number")) {
            double answer = number(d.optString("numberText"), "Enter the correct numerical answer.");
            double tolerance = number(d.optString("toleranceText"), "Enter an allowed difference of zero or greater.");
            if (tolerance < 0) throw new Exception("Allowed difference cannot be negative.");
            q.put("correct", answer).put("tolerance", tolerance);
        } else if (type.equals("matching")) {
            JSONArray pairs = d.getJSONArray("pairs"), left = new JSONArray(), right = new JSONArray(), correct = new JSONArray();
            List<String> answers = new ArrayList<>(); Set<String> seenLeft = new HashSet<>();
            for (int i = 0; i < pairs.length(); i++) {
                JSONObject pair = pairs.getJSONObject(i);
                String item = pair.optString("left").trim(), answer = pair.optString("right").trim();
                if (item.isEmpty() || answer.isEmpty()) throw new Exception("Complete both parts of pair " + (i + 1) + ".");
                if (!seenLeft.add(item.toLowerCase(Locale.ROOT))) throw new Exception("Matching items must be different.");
                left.put(item);
                // Identical answer texts share one right index, compared with case, unlike the
                // left-side check, so several items can match the same answer. Pairs A–x, B–x and
                // C–y give right [x,y] and correct [0,0,1].
                int answerIndex = answers.indexOf(answer);
                if (answerIndex < 0) { answerIndex = answers.size(); answers.add(answer); right.put(answer); }
                correct.put(answerIndex);
            }
            JSONArray extras = d.optJSONArray("extras");
            // Extras go after the matched answers; blank ones and ones that repeat an existing
            // answer are skipped.
            if (extras != null) for (int i = 0; i < extras.length(); i++) {
                String answer = extras.getString(i).trim();
                if (!answer.isEmpty() && !answers.contains(answer)) { answers.add(answer); right.put(answer); }
            }
            q.put("left", left).put("right", right).put("correct", correct);
        }
        // Removes the editor-only fields and sourceId, so validation sees only the stored shape;
        // save puts sourceId back through applySourceChoice.
        q.remove("baseRevision"); q.remove("marksText"); q.remove("accepted"); q.remove("numberText"); q.remove("toleranceText"); q.remove("pairs"); q.remove("extras");
        q.remove("sourceId"); q.remove("sourceSelection");
        // Engine.validate is given a one-question wrapper quiz, so this question is checked alone.
        JSONObject one = new JSONObject().put("id", "validation").put("title", "Validation").put("questions", new JSONArray().put(q));
        Engine.validate(one, true); return q;
    }

    /**
     * At least two options must remain. Indices above the removed one shift down, and the removed
     * one is dropped, so removing 1 from [0,1,3] gives [0,2]. For single-answer types, a removed
     * selection resets to -1.
     */
    static void removeOption(JSONObject draft, int remove) throws Exception {
        JSONArray options = draft.getJSONArray("options");
        if (options.length() <= 2) throw new Exception("Keep at least two options.");
        options.remove(remove);
        if (draft.getString("type").equals("multi")) {
            JSONArray old = draft.getJSONArray("correct"), next = new JSONArray();
            for (int i = 0; i < old.length(); i++) { int value = old.getInt(i); if (value != remove) next.put(value > remove ? value - 1 : value); }
            draft.put("correct", next);
        } else {
            int value = draft.optInt("correct", -1);
            draft.put("correct", value == remove ? -1 : (value > remove ? value - 1 : value));
        }
    }

    /**
     * Refuses to save if the quiz's revision differs from the draft's baseRevision, which means
     * the quiz was saved after the draft was taken. The question is built and checked before any
     * list is copied, so a failure changes nothing. An empty target appends the question;
     * otherwise the question with the matching id is replaced in its place. A copy of the quiz
     * with the new question list goes to QuizLibrary.save.
     */
    static void save(JSONObject state, String quizId, String target, JSONObject draft, long now) throws Exception {
        JSONObject quiz = state.getJSONObject("quizLibrary").getJSONObject(quizId);
        if (quiz.getInt("revision") != draft.getInt("baseRevision"))
            throw new Exception("The quiz changed. Return to its question list and reopen the editor.");
        JSONArray old = quiz.getJSONArray("questions"), questions = new JSONArray(); JSONObject built = question(draft);
        if (target.isEmpty()) {
            for (int i = 0; i < old.length(); i++) questions.put(old.getJSONObject(i));
            applySourceChoice(built, draft, null);
            questions.put(built);
        } else {
            boolean done = false;
            for (int i = 0; i < old.length(); i++) {
                JSONObject q = old.getJSONObject(i);
                if (q.getString("id").equals(target)) {
                    applySourceChoice(built, draft, q); questions.put(built); done = true;
                } else questions.put(q);
            }
            if (!done) throw new Exception("This question no longer exists.");
        }
        QuizLibrary.save(state, quizId, new JSONObject(quiz.toString()).put("questions", questions), now);
    }

    /** Uses the draft's selected source, falling back to the previously saved one. */
    private static void applySourceChoice(JSONObject built, JSONObject draft, JSONObject old) throws Exception {
        String currentSource = old == null ? "" : old.optString("sourceId");
        // A missing sourceSelection keeps the old sourceId; an empty selection sets no sourceId
        // here.
        String selected = draft.optString("sourceSelection", currentSource);
        if (!selected.isEmpty()) built.put("sourceId", selected);
    }
}
