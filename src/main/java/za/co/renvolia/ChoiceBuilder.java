/*
 * Edits and validates multiple-choice questions held as JSON drafts. A draft comes from draft()
 * and is changed by the editor and by removeOption(). question() then turns it into a stored
 * snapshot with numeric marks. save() puts that snapshot into a copy of the quiz only if the quiz
 * revision still matches the draft's baseRevision, and hands the copy to QuizLibrary.save. Drafts
 * keep marks as text in marksText so that half-typed input can be edited, while the stored form
 * keeps only the parsed number.
 */
package za.co.renvolia;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure multiple-choice quiz-editor operations. */
final class ChoiceBuilder {
    static final boolean AVAILABLE = true;

    /** An existing question is copied into an editable draft; otherwise a blank four-choice draft is made. */
    static JSONObject draft(JSONObject saved) throws Exception {
        // The string round trip makes a separate copy, so editing the draft leaves the saved
        // question untouched. Marks become text, e.g. 2.5 gives "2.5" and 1 gives "1.0".
        if (saved != null) return new JSONObject(saved.toString()).put("marksText", String.valueOf(saved.getDouble("marks")));
        // A new question gets a random id and a correct index of -1, meaning no answer is chosen
        // yet, which question() rejects until one is picked.
        return new JSONObject().put("id", "q-" + UUID.randomUUID()).put("type", "choice")
                .put("text", "").put("marksText", "1")
                .put("options", new JSONArray().put("").put("").put("").put(""))
                .put("correct", -1);
    }

    /** Builds one normative snapshot only after the whole draft is valid. */
    static JSONObject question(JSONObject draft) throws Exception {
        // Starts from a copy of the whole draft so any extra keys it carries survive, and drops
        // only the editor-only keys.
        JSONObject saved = new JSONObject(draft.toString());
        saved.remove("baseRevision");
        saved.remove("marksText");

        String text = draft.optString("text").trim();
        if (text.isEmpty())
            throw new Exception("Enter the question text.");
        double marks;
        try {
            // A comma is accepted as the decimal mark, so "2,5" parses as 2.5. Blank or other text
            // fails to parse and is reported as a marks error.
            marks = Double.parseDouble(draft.optString("marksText").trim().replace(',', '.'));
        } catch (Exception e) {
            throw new Exception("Enter a positive number of marks, for example 1 or 2.5.");
        }
        // parseDouble accepts "NaN" and "Infinity", which this check rejects along with zero and
        // negative values.
        if (!Double.isFinite(marks) || marks <= 0)
            throw new Exception("Marks must be a finite number greater than zero.");

        JSONArray source = draft.getJSONArray("options");
        JSONArray options = new JSONArray();
        Set<String> seen = new HashSet<>();
        if (source.length() < 2 || source.length() > 30)
            throw new Exception("Use between 2 and 30 answer choices.");
        for (int i = 0; i < source.length(); i++) {
            String option = source.getString(i).trim();
            if (option.isEmpty())
                throw new Exception("Enter answer choice " + (i + 1) + ", or remove that choice.");
            // Duplicates are found after trimming and ignoring case, so " Paris" and "paris"
            // clash, and the message names the later choice counted from 1.
            if (!seen.add(option.toLowerCase(Locale.ROOT)))
                throw new Exception("Answer choices must be different. Check choice " + (i + 1) + ".");
            options.put(option);
        }

        int correct = draft.optInt("correct", -1);
        // Checked against the cleaned list, whose length equals the source length because any
        // blank choice has already thrown.
        if (correct < 0 || correct >= options.length())
            throw new Exception("Select exactly one correct answer.");
        saved.put("type", "choice").put("text", text).put("marks", marks)
                .put("options", options).put("correct", correct);
        return saved;
    }

    /** Keep the selected correct option when possible; otherwise force re-selection. */
    static void removeOption(JSONObject draft, int index) throws Exception {
        JSONArray old = draft.getJSONArray("options");
        if (old.length() <= 2)
            throw new Exception("Keep at least two answer choices.");
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) if (i != index) next.put(old.getString(i));
        // Example: with four choices and correct 2, removing 0 shifts it to 1, removing 2 clears
        // it to -1, and removing 3 leaves it at 2.
        int correct = draft.optInt("correct", -1);
        if (correct == index) correct = -1;
        else if (correct > index) correct--;
        draft.put("options", next).put("correct", correct);
    }

    /** Writes the question only into a still-current master quiz snapshot. */
    static void save(JSONObject state, String quizId, String questionId,
            JSONObject draft, long now) throws Exception {
        JSONObject oldQuiz = state.getJSONObject("quizLibrary").getJSONObject(quizId);
        // The draft must carry the revision it was opened from. A different current revision means
        // the quiz was saved in the meantime, so this edit is refused.
        if (oldQuiz.getInt("revision") != draft.getInt("baseRevision"))
            throw new Exception("The quiz has changed. Return to the question list and reopen this editor before saving.");
        JSONObject quiz = new JSONObject(oldQuiz.toString());
        JSONObject saved = question(draft);
        // An empty questionId marks a new question: nothing needs replacing, and the question is
        // appended after the loop.
        boolean found = questionId.isEmpty();
        JSONArray old = oldQuiz.getJSONArray("questions");
        JSONArray questions = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject current = old.getJSONObject(i);
            // An existing question is replaced in place, so it keeps its position in the list.
            if (current.getString("id").equals(questionId)) {
                questions.put(saved);
                found = true;
            } else questions.put(current);
        }
        if (!found)
            throw new Exception("This question is no longer in the quiz.");
        if (questionId.isEmpty()) questions.put(saved);
        quiz.put("questions", questions);
        QuizLibrary.save(state, quizId, quiz, now);
    }
}
