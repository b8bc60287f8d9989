/*
 * Validates, scores and edits mixed, ordering and missing-word questions stored as JSON. Editor
 * drafts from draft carry helper fields, sequence for ordering and gapDrafts for the others, that
 * hold answers as readable text. question turns such a draft back into a stored question with a
 * shuffled option list or per-gap keys, then runs Engine.validate on it. fraction scores a
 * submitted answer array against the key in correct. canonical is shared by validation and
 * scoring, so accepted answers and submissions are compared in the same form.
 */
package za.co.renvolia;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GapQuestions {
    static boolean supports(String type) { return Arrays.asList("mixed", "ordering", "missingwords").contains(type); }

    /**
     * value must be an Integer in [0, size), or in [-1, size) when allowNone lets -1 mean
     * unanswered. With size 4 and allowNone true, -1 through 3 pass, while 4 or a string fail.
     */
    static void index(Object value, int size, boolean allowNone) throws Exception {
        if (!(value instanceof Integer) || (int) value < (allowNone ? -1 : 0) || (int) value >= size) throw new Exception("Invalid gap or ordering selection.");
    }

    static void validate(JSONObject question, boolean requireKey) throws Exception {
        String type = question.getString("type");
        if (type.equals("ordering")) {
            // Duplicates are found after trimming and lower-casing, so "Paris" and " paris" count
            // as the same item.
            JSONArray options = question.getJSONArray("options"); if (options.length() < 2 || options.length() > 30) throw new Exception("Use 2–30 ordering items."); Set<String> seen = new HashSet<>();
            for (int i = 0; i < options.length(); i++) if (options.getString(i).trim().isEmpty() || !seen.add(options.getString(i).trim().toLowerCase(Locale.ROOT))) throw new Exception("Ordering items must be nonempty and different.");
            // With a key, correct must hold every option index exactly once, which makes it a
            // permutation of the options; its position i names the option that belongs in place i.
            if (requireKey) { JSONArray correct = question.getJSONArray("correct"); if (correct.length() != options.length()) throw new Exception("Order every item."); Set<Integer> ordered = new HashSet<>(); for (int i = 0; i < correct.length(); i++) { index(correct.get(i), options.length(), false); if (!ordered.add(correct.getInt(i))) throw new Exception("Ordering key contains duplicates."); } } return;
        }
        // Markers must run 1, 2, 3 in text order with none repeated, because each number found
        // must equal the count seen so far plus one. Digit runs too large for an int fail parseInt
        // and are reported as an invalid gap number.
        JSONArray gaps = question.getJSONArray("gaps"); if (gaps.length() < 1 || gaps.length() > 30) throw new Exception("Use 1–30 gaps."); Set<Integer> numbers = new HashSet<>(); Matcher matcher = Pattern.compile("\\[\\[([0-9]+)\\]\\]").matcher(question.getString("text")); while (matcher.find()) { int number; try { number = Integer.parseInt(matcher.group(1)); } catch (Exception invalid) { throw new Exception("Invalid gap number."); } if (number < 1 || number > gaps.length() || number != numbers.size() + 1 || !numbers.add(number)) throw new Exception("Numbered gaps must appear once each, in order: [[1]], [[2]], etc."); }
        // Finding every number in order up to the gap count also proves that each gap has exactly
        // one marker.
        if (numbers.size() != gaps.length()) throw new Exception("Insert each numbered gap, e.g. [[1]], in the question text."); JSONArray correct = requireKey ? question.getJSONArray("correct") : null;
        if (requireKey && correct.length() != gaps.length()) throw new Exception("Supply a key for every gap.");
        for (int i = 0; i < gaps.length(); i++) {
            JSONObject gap = gaps.getJSONObject(i);
            // Missing-word gaps follow the same option rules as ordering items. Their key is one
            // option index per gap, and -1 is not allowed.
            if (type.equals("missingwords")) { JSONArray options = gap.getJSONArray("options"); if (options.length() < 2 || options.length() > 30) throw new Exception("Use 2–30 options per missing word."); Set<String> unique = new HashSet<>(); for (int option = 0; option < options.length(); option++) if (options.getString(option).trim().isEmpty() || !unique.add(options.getString(option).trim().toLowerCase(Locale.ROOT))) throw new Exception("Missing-word options must be different and nonempty."); if (requireKey) index(correct.get(i), options.length(), false); continue; }
            // Without a key, only the kind of a mixed gap is checked.
            String kind = gap.getString("kind"); if (!Arrays.asList("word", "number", "date", "time").contains(kind)) throw new Exception("Unknown mixed gap type."); if (!requireKey) continue; JSONObject answer = correct.getJSONObject(i);
            // Number keys need a finite value and a finite, nonnegative tolerance that defaults to
            // 0. Text keys need at least one nonblank accepted answer, and date and time answers
            // must already pass canonical.
            if (kind.equals("number")) { if (!Double.isFinite(answer.getDouble("value")) || !Double.isFinite(answer.optDouble("tolerance", 0)) || answer.optDouble("tolerance", 0) < 0) throw new Exception("Invalid gap number or tolerance."); }
            else { JSONArray accepted = answer.getJSONArray("accepted"); if (accepted.length() == 0) throw new Exception("Supply an accepted answer for every gap."); for (int value = 0; value < accepted.length(); value++) { String candidate = accepted.getString(value); if (candidate.trim().isEmpty()) throw new Exception("Accepted gap answers cannot be empty."); if (!kind.equals("word")) canonical(kind, candidate); } }
        }
    }

    static String canonical(String kind, String value) throws Exception {
        // A date must have four, two and two digits and be a real ISO date, so 2024-02-30 fails. A
        // time must be exactly two-digit hours and minutes under strict resolution, so 24:00 and
        // 7:05 fail while 07:05 returns 07:05. Words are only trimmed and lower-cased. Any failure
        // is rethrown with the date message for dates and the time message otherwise.
        String clean = value.trim(); try { if (kind.equals("date")) { if (!clean.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new Exception(); return LocalDate.parse(clean, DateTimeFormatter.ISO_LOCAL_DATE).toString(); } if (kind.equals("time")) { if (!clean.matches("[0-9]{2}:[0-9]{2}")) throw new Exception(); return LocalTime.parse(clean, DateTimeFormatter.ofPattern("HH:mm").withResolverStyle(ResolverStyle.STRICT)).toString(); } return clean.toLowerCase(Locale.ROOT); } catch (Exception invalid) { if (kind.equals("date")) throw new Exception("Use a valid date: YYYY-MM-DD."); throw new Exception("Use a valid 24-hour time: HH:MM."); }
    }

    static double fraction(JSONObject question, Object answerObject) throws Exception {
        // A null or JSON-null answer scores 0; any other answer must be an array with one entry
        // per key.
        if (answerObject == null || answerObject == JSONObject.NULL) return 0; if (!(answerObject instanceof JSONArray)) throw new Exception("Expected a list of gap answers."); JSONArray answers = (JSONArray) answerObject, correct = question.getJSONArray("correct"); if (answers.length() != correct.length()) throw new Exception("Wrong number of answers."); String type = question.getString("type"); int matched = 0; Set<Integer> usedOrdering = new HashSet<>();
        for (int slot = 0; slot < correct.length(); slot++) {
            Object value = answers.get(slot);
            // Choice answers are option indexes, with -1 for an unanswered slot. An ordering
            // answer that uses the same item twice is rejected rather than scored, while several
            // -1 entries are allowed.
            if (type.equals("ordering") || type.equals("missingwords")) { int choiceCount = (type.equals("ordering") ? question.getJSONArray("options") : question.getJSONArray("gaps").getJSONObject(slot).getJSONArray("options")).length(); index(value, choiceCount, true); int chosen = (int) value; if (type.equals("ordering") && chosen != -1 && !usedOrdering.add(chosen)) throw new Exception("Ordering items cannot repeat."); if (chosen == correct.getInt(slot)) matched++; continue; }
            // Mixed answers must be strings of at most 20000 characters, and a blank answer earns
            // nothing for its gap. Word, date and time gaps compare the canonical form of the
            // answer with each accepted entry; an answer that canonical rejects earns nothing.
            if (!(value instanceof String) || ((String) value).length() > 20000) throw new Exception("Invalid mixed gap answer."); String answer = ((String) value).trim(); String kind = question.getJSONArray("gaps").getJSONObject(slot).getString("kind"); JSONObject key = correct.getJSONObject(slot); if (answer.isEmpty()) continue;
            // A comma is read as a decimal point, and the tolerance match is inclusive. With value
            // 10 and tolerance 0.5, "10,5" differs by 0.5 and counts. Text that does not parse
            // earns nothing.
            if (kind.equals("number")) { try { double number = Double.parseDouble(answer.replace(',', '.')); if (Double.isFinite(number) && Math.abs(number - key.getDouble("value")) <= key.optDouble("tolerance", 0)) matched++; } catch (NumberFormatException ignored) {} }
            else try { String normalized = canonical(kind, answer); JSONArray accepted = key.getJSONArray("accepted"); for (int option = 0; option < accepted.length(); option++) if (normalized.equals(canonical(kind, accepted.getString(option)))) { matched++; break; } } catch (Exception ignored) {}
        }
        // Ordering is all or nothing. Other types earn the share of matched gaps, so 2 of 3 gives
        // about 0.667.
        return type.equals("ordering") ? matched == correct.length() ? 1 : 0 : (double) matched / correct.length();
    }

    /**
     * sequence and gapDrafts exist only in drafts, so they are removed here.
     */
    static void redact(JSONObject question) { question.remove("sequence"); question.remove("gapDrafts"); }

    /**
     * For gap types, each entry of gapDrafts copies a gap and adds answer as text. That text is
     * the chosen option for missing words, the number for number gaps, or the accepted answers one
     * per line, and toleranceText is added too. A new draft gets one word gap with two blank
     * options.
     */
    static JSONObject draft(String type, JSONObject source) throws Exception {
        // A new draft gets a random id and default text whose single [[1]] marker matches the one
        // default gap. An existing question is copied through its JSON text, so edits to the draft
        // do not change the source.
        JSONObject draft = source == null ? new JSONObject().put("id", "q-" + UUID.randomUUID()).put("type", type).put("text", type.equals("ordering") ? "Put these items in the correct order." : "Complete the gaps: [[1]]").put("marks", 1) : new JSONObject(source.toString());
        // marksText holds marks as editor text, so marks of 1 becomes "1.0".
        draft.put("marksText", String.valueOf(draft.getDouble("marks")));
        // sequence lists the option texts in correct order, read through correct, because position
        // i of correct names the option for place i. A new ordering draft starts with two blank
        // items.
        if (type.equals("ordering")) { JSONArray sequence = new JSONArray(); if (source != null) { JSONArray correct = source.getJSONArray("correct"); for (int i = 0; i < correct.length(); i++) sequence.put(source.getJSONArray("options").getString(correct.getInt(i))); } else sequence.put("").put(""); draft.put("sequence", sequence); }
        else { JSONArray gapDrafts = new JSONArray(); if (source != null) { JSONArray gaps = source.getJSONArray("gaps"), correct = source.getJSONArray("correct"); for (int i = 0; i < gaps.length(); i++) { JSONObject gap = new JSONObject(gaps.getJSONObject(i).toString()); if (type.equals("missingwords")) gap.put("answer", gap.getJSONArray("options").getString(correct.getInt(i))); else { JSONObject key = correct.getJSONObject(i); gap.put("answer", gap.getString("kind").equals("number") ? String.valueOf(key.getDouble("value")) : join(key.getJSONArray("accepted"))).put("toleranceText", String.valueOf(key.optDouble("tolerance", 0))); } gapDrafts.put(gap); } } else gapDrafts.put(new JSONObject().put("kind", "word").put("answer", "").put("toleranceText", "0").put("options", new JSONArray().put("").put(""))); draft.put("gapDrafts", gapDrafts); }
        return draft;
    }

    /**
     * Splits on LF or CRLF, trims each line and drops blank ones; join reverses this except for
     * the trimming.
     */
    static JSONArray lines(String text) { JSONArray result = new JSONArray(); for (String line : text.split("\\r?\\n")) if (!line.trim().isEmpty()) result.put(line.trim()); return result; }
    static String join(JSONArray values) throws Exception { List<String> result = new ArrayList<>(); for (int i = 0; i < values.length(); i++) result.add(values.getString(i)); return String.join("\n", result); }

    /**
     * A missing-word answer is matched to an option by trimmed, case-sensitive text, with the last
     * match winning, and a gap whose answer matches no option throws. Mixed gaps keep only their
     * kind; number keys are read through BasicBuilder.number, and text keys are split into lines.
     */
    static JSONObject question(JSONObject draft) throws Exception {
        // Marks are taken from marksText, not from marks, so the editor's text is what gets saved.
        JSONObject question = new JSONObject().put("id", draft.getString("id")).put("type", draft.getString("type")).put("text", draft.getString("text").trim()).put("marks", BasicBuilder.positive(draft.optString("marksText"))); JSONArray correct = new JSONArray(); String type = draft.getString("type");
        // Items are shuffled into options, and correct[i] becomes the option position of the i-th
        // item in sequence. With sequence [A, B, C] and order [2, 0, 1], options is [C, A, B] and
        // correct is [1, 2, 0]. A shuffle that leaves every item in place is rotated one step, so
        // with two or more items the options never match the order of sequence.
        if (type.equals("ordering")) { JSONArray sequence = draft.getJSONArray("sequence"); List<Integer> order = new ArrayList<>(); for (int i = 0; i < sequence.length(); i++) order.add(i); Collections.shuffle(order); boolean unchanged = true; for (int i = 0; i < order.size(); i++) if (order.get(i) != i) unchanged = false; if (unchanged && order.size() > 1) Collections.rotate(order, 1); JSONArray options = new JSONArray(); for (int index : order) options.put(sequence.getString(index).trim()); for (int i = 0; i < sequence.length(); i++) correct.put(order.indexOf(i)); question.put("options", options); }
        else { JSONArray drafted = draft.getJSONArray("gapDrafts"), gaps = new JSONArray(); for (int i = 0; i < drafted.length(); i++) { JSONObject source = drafted.getJSONObject(i); if (type.equals("missingwords")) { JSONArray options = source.getJSONArray("options"); int answer = -1; for (int option = 0; option < options.length(); option++) if (options.getString(option).trim().equals(source.optString("answer").trim())) answer = option; if (answer < 0) throw new Exception("The correct answer must match an option in gap " + (i + 1) + "."); gaps.put(new JSONObject().put("options", options)); correct.put(answer); } else { String kind = source.getString("kind"); gaps.put(new JSONObject().put("kind", kind)); correct.put(kind.equals("number") ? new JSONObject().put("value", BasicBuilder.number(source.optString("answer"), "Enter the correct number for gap " + (i + 1))).put("tolerance", BasicBuilder.number(source.optString("toleranceText", "0"), "Enter a nonnegative tolerance.")) : new JSONObject().put("accepted", lines(source.optString("answer")))); } } question.put("gaps", gaps); }
        // The question is wrapped in a one-question quiz and checked with the key required, so a
        // draft that Engine.validate rejects throws here instead of being returned.
        question.put("correct", correct); Engine.validate(new JSONObject().put("id", "validation").put("title", "Validation").put("questions", new JSONArray().put(question)), true); return question;
    }
}
