/*
 * Turns stored answers into plain text. submitted finds a student's raw answer for a question id,
 * answer renders a raw value according to the question's type, and correct renders the expected
 * answer, mostly by passing the question's stored key through answer. ExtendedQuestions types are
 * either rendered directly (dragmarkers, dragimage) or rewritten with ExtendedQuestions.alias and
 * rendered again. GapQuestions types give one numbered row per slot. Missing or out-of-range
 * values become "No answer", and values of an unexpected shape become "Answer unavailable".
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a readable text representation of a student's submitted answer and of the expected answer.
 */
final class ReadableAnswers {
    /**
     * Prefers the "answers" map and falls back to the "detail" list. When neither holds the id, it
     * returns JSONObject.NULL, which answer shows as "No answer".
     */
    static Object submitted(JSONObject result, String id) throws Exception {
        JSONObject answers = result.optJSONObject("answers");
        if (answers != null && answers.has(id)) return answers.opt(id);
        JSONArray detail = result.optJSONArray("detail");
        if (detail != null) {
            for (int i = 0; i < detail.length(); i++) {
                JSONObject item = detail.getJSONObject(i);
                if (id.equals(item.optString("id"))) return item.opt("answer");
            }
        }
        return JSONObject.NULL;
    }

    /**
     * Returns an empty object rather than null, so callers reading fields with opt calls get
     * defaults without a null check.
     */
    static JSONObject detail(JSONObject result, String id) throws Exception {
        JSONArray detail = result.optJSONArray("detail");
        if (detail != null) {
            for (int i = 0; i < detail.length(); i++) {
                JSONObject item = detail.getJSONObject(i);
                if (id.equals(item.optString("id"))) return item;
            }
        }
        return new JSONObject();
    }

    /**
     * With three options, index 2 gives the third option, while 3, -1 or a non-number give "No
     * answer". intValue truncates, so 1.9 selects index 1.
     */
    private static String option(JSONArray options, Object value) {
        if (!(value instanceof Number)) return "No answer";
        int index = ((Number) value).intValue();
        return index >= 0 && index < options.length() ? options.optString(index) : "No answer";
    }

    static String answer(JSONObject question, Object raw) throws Exception {
        String type = question.getString("type");
        // Null, JSON null and blank strings all count as no answer before any type-specific
        // handling.
        if (raw == null || raw == JSONObject.NULL || raw instanceof String && ((String) raw).trim().isEmpty()) {
            return "No answer";
        }
        if (ExtendedQuestions.supports(type)) {
            if (type.equals("dragmarkers")) {
                JSONArray answers = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
                JSONArray targets = question.getJSONArray("options");
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < targets.length(); i++) {
                    // Answer i belongs to target i. A placement at x 0.253 and y 0.5 prints "25.3%
                    // across, 50.0% down". Locale.ROOT keeps the decimal point a dot.
                    JSONObject placed = answers.optJSONObject(i);
                    rows.add(targets.getString(i) + ": " + (placed == null ? "Not placed"
                            : String.format(Locale.ROOT, "%.1f%% across, %.1f%% down",
                            placed.optDouble("x") * 100, placed.optDouble("y") * 100)));
                }
                return String.join("\n", rows);
            }
            if (type.equals("dragimage")) {
                JSONArray answers = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
                List<String> rows = new ArrayList<>();
                JSONArray targets = question.getJSONArray("targets");
                for (int i = 0; i < targets.length(); i++) {
                    // Each target's answer is an index into the draggable options, so the row
                    // count follows targets even when fewer answers exist.
                    rows.add("Target " + (i + 1) + ": " + option(question.getJSONArray("options"), answers.opt(i)));
                }
                return String.join("\n", rows);
            }
            // Rewrites the question with alias and renders it as the type that alias returns.
            return answer(ExtendedQuestions.alias(question), raw);
        }
        if (GapQuestions.supports(type)) {
            JSONArray answers = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
            List<String> rows = new ArrayList<>();
            // Ordering has one slot per option, and the other gap types have one slot per gap.
            int slots = type.equals("ordering") ? question.getJSONArray("options").length()
                    : question.getJSONArray("gaps").length();
            for (int i = 0; i < slots; i++) {
                String value;
                if (type.equals("ordering")) {
                    value = option(question.getJSONArray("options"), answers.opt(i));
                } else if (type.equals("missingwords")) {
                    value = option(question.getJSONArray("gaps").getJSONObject(i).getJSONArray("options"), answers.opt(i));
                } else value = answers.optString(i, "No answer");
                // Blank option text or blank typed text is also shown as "No answer".
                if (value.trim().isEmpty()) value = "No answer";
                rows.add((i + 1) + ". " + value);
            }
            return String.join("\n", rows);
        }
        if (type.equals("choice") || type.equals("truefalse")) {
            return option(question.getJSONArray("options"), raw);
        }
        if (type.equals("multi")) {
            // A multi answer must be an array of indices, and anything else cannot be rendered.
            if (!(raw instanceof JSONArray)) return "Answer unavailable";
            JSONArray answer = (JSONArray) raw;
            List<String> values = new ArrayList<>();
            for (int index = 0; index < answer.length(); index++) {
                values.add(option(question.getJSONArray("options"), answer.opt(index)));
            }
            return values.isEmpty() ? "No answer" : String.join("\n", values);
        }
        if (type.equals("matching")) {
            JSONArray answer = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
            JSONArray left = question.getJSONArray("left");
            JSONArray right = question.getJSONArray("right");
            List<String> pairs = new ArrayList<>();
            for (int index = 0; index < left.length(); index++) {
                // Each left item is paired with the right item whose index the student chose for
                // that position.
                pairs.add(left.getString(index) + " → " + option(right, answer.opt(index)));
            }
            return String.join("\n", pairs);
        }
        // The remaining types store free text or a number, and other shapes cannot be shown.
        return raw instanceof String ? (String) raw : raw instanceof Number ? String.valueOf(raw) : "Answer unavailable";
    }

    static String correct(JSONObject question) throws Exception {
        String type = question.getString("type");
        if (type.equals("essay")) {
            // Uses the model answer when it is not blank, otherwise states that the answer is
            // marked by hand.
            return question.optString("modelAnswer").trim().isEmpty() ? "Teacher judgement / manual marking"
                    : question.getString("modelAnswer");
        }
        if (ExtendedQuestions.supports(type)) {
            // Drag questions store their key in the same shape as a student's answer, so the
            // answer renderer shows it. get throws when "correct" is absent.
            if (type.equals("dragmarkers") || type.equals("dragimage")) return answer(question, question.get("correct"));
            return correct(ExtendedQuestions.alias(question));
        }
        if (type.equals("mixed")) {
            List<String> rows = new ArrayList<>();
            JSONArray gaps = question.getJSONArray("gaps");
            JSONArray correct = question.getJSONArray("correct");
            for (int i = 0; i < gaps.length(); i++) {
                JSONObject key = correct.getJSONObject(i);
                // A number gap with value 2.5 and tolerance 0.1 prints "2.5 (± 0.1)". For text
                // gaps, the line breaks between accepted answers become " OR ".
                String value = gaps.getJSONObject(i).getString("kind").equals("number")
                        ? key.getDouble("value") + " (± " + key.optDouble("tolerance", 0) + ")"
                        : GapQuestions.join(key.getJSONArray("accepted")).replace("\n", " OR ");
                rows.add((i + 1) + ". " + value);
            }
            return String.join("\n", rows);
        }
        if (type.equals("short")) {
            JSONArray values = question.getJSONArray("correct");
            List<String> accepted = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) accepted.add(values.getString(i));
            // Accepted answers ["cat","kitten"] print as "cat", a line break, then "OR: kitten".
            return String.join("\nOR: ", accepted);
        }
        if (type.equals("number")) {
            double tolerance = question.optDouble("tolerance", 0);
            // With correct 4 and tolerance 0 this prints "4.0". With tolerance 0.5 it prints "4.0
            // (allowed difference ± 0.5)".
            return question.getDouble("correct") + (tolerance > 0 ? " (allowed difference ± " + tolerance + ")" : "");
        }
        // The other types store the key as a raw answer, such as an option index, and render it as
        // a student's answer would be.
        return answer(question, question.opt("correct"));
    }
}
