/*
 * Prevents a second open draft for the same grade and subject in the library. sameCourse compares
 * grade and trimmed subject, ignoring case, and editable decides whether a library quiz is still
 * an open draft. forCourse collects the ids that meet both tests and are not parked.
 * requireFreeCourse throws if any match other than the quiz being saved.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class QuizDrafts {
    private QuizDrafts() {}

    static boolean sameCourse(JSONObject first, JSONObject second) {
        // A grade of 0 or less, or a blank subject, never matches, so quizzes without a grade or
        // subject never block one another.
        return first.optInt("grade") > 0 && first.optInt("grade") == second.optInt("grade")
                && !first.optString("subject").trim().isEmpty()
                && first.optString("subject").trim().equalsIgnoreCase(second.optString("subject").trim());
    }

    // A quiz still counts as an open draft while it is not ready or lacks a grade or questions.
    static boolean editable(JSONObject home, JSONObject quiz) throws Exception {
        // Removed quizzes and quizzes locked by an ungraded assignment never count; a missing
        // ready flag is read as true.
        return !quiz.optBoolean("removed") && !QuizLibrary.locked(home, quiz.getString("libraryId"))
                && (!quiz.optBoolean("ready", true) || quiz.optInt("grade") <= 0
                        || quiz.getJSONArray("questions").length() == 0);
    }

    static List<String> forCourse(JSONObject home, JSONObject target) throws Exception {
        List<String> matches = new ArrayList<>();
        JSONObject quizzes = QuizLibrary.obj(home, "quizLibrary");
        Iterator<String> ids = quizzes.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject candidate = quizzes.getJSONObject(id);
            if (sameCourse(candidate, target) && editable(home, candidate)
                    && !candidate.optBoolean("parked")) matches.add(id);
        }
        return matches;
    }

    static void requireFreeCourse(JSONObject home, JSONObject target,
                                  String exceptQuizId) throws Exception {
        for (String id : forCourse(home, target)) {
            // exceptQuizId lets a draft be saved again without clashing with its own library
            // entry.
            if (!id.equals(exceptQuizId)) {
                throw new Exception("Daar is reeds ’n oop quiz vir dié graad en vak.");
            }
        }
    }
}
