/*
 * Answers archive questions about issued quizzes and reissues a published quiz to chosen students
 * of a class. Student-side archiving is detected from receipts or returnedGrades keyed by quiz id,
 * and teacher-side archiving from the assignment's gradingComplete flag. reissue checks the role,
 * the rules, the closing time and the selection, then copies the published master under a new
 * issue id. It writes the issue, the roster snapshot, the assignment metadata and the class name
 * under that id, the same four maps QuizLibrary.issue fills.
 */
package za.co.renvolia;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuizHistory {
    static boolean studentArchived(JSONObject home, String quizId) {
        JSONObject receipts = home.optJSONObject("receipts");
        JSONObject grades = home.optJSONObject("returnedGrades");
        // && binds tighter than ||, so an entry for the quiz id in either map is enough.
        return receipts != null && receipts.has(quizId) || grades != null && grades.has(quizId);
    }

    static boolean teacherArchived(JSONObject home, String quizId) {
        JSONObject assignments = home.optJSONObject("assignments");
        JSONObject assignment = assignments == null ? null : assignments.optJSONObject(quizId);
        return assignment != null && assignment.optBoolean("gradingComplete");
    }

    static String identity(JSONObject quiz) {
        // issuedAt is preferred and createdAt is the fallback; a value of 0 or less prints "Date
        // unavailable". The date is formatted in the default locale.
        long date = quiz.optLong("issuedAt", quiz.optLong("createdAt"));
        return quiz.optString("title") + " · "
                + (date > 0 ? DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date))
                : "Date unavailable") + "\n" + quiz.optString("className");
    }

    static String reissue(JSONObject home, String quizId, String classId,
                          List<String> phones, JSONObject rules, long now) throws Exception {
        if (!home.optString("role").equals("teacher")) {
            throw new Exception("Only teachers can reissue quizzes.");
        }
        Assessment.validate(rules);
        if (rules.getLong("closesAt") <= now) {
            throw new Exception("Choose a future closing time.");
        }
        if (phones.isEmpty()) throw new Exception("Select at least one student.");
        JSONObject master = home.getJSONObject("published").getJSONObject(quizId);
        JSONObject selectedClass = home.getJSONObject("classes").getJSONObject(classId);
        Engine.validate(master, true);
        JSONArray students = Engine.roster(new JSONArray(
                selectedClass.getJSONArray("students").toString()));
        JSONArray roster = new JSONArray();
        Set<String> seen = new HashSet<>();
        // Each selected phone is resolved with Engine.student against a copy of the class roster
        // and copied again into the snapshot; a repeated phone is rejected before any issue entry
        // is written.
        for (String phone : phones) {
            if (!seen.add(phone)) throw new Exception("Duplicate student selection.");
            roster.put(new JSONObject(Engine.student(students, phone).toString()));
        }
        // Reissuing needs the original assignment to supply libraryId and revision; a quiz without
        // one is refused.
        JSONObject originalAssignment = QuizLibrary.obj(home, "assignments").optJSONObject(quizId);
        if (originalAssignment == null) {
            throw new Exception("Legacy quiz: import it into the subject library before reissuing.");
        }
        String issueId = "issue-" + UUID.randomUUID().toString();
        JSONObject issue = new JSONObject(master.toString()).put("id", issueId)
                .put("sourceIssueId", quizId)
                .put("issuedAt", now).put("classId", classId)
                .put("className", selectedClass.getString("name"))
                .put("assessment", new JSONObject(rules.toString()));
        // The metadata links back through sourceIssueId and starts with gradingComplete false,
        // which keeps the library quiz locked through QuizLibrary.locked until grading is done.
        JSONObject meta = new JSONObject().put("libraryId", originalAssignment.getString("libraryId"))
                .put("revision", originalAssignment.getInt("revision")).put("classId", classId)
                .put("issuedAt", now).put("gradingComplete", false)
                .put("sourceIssueId", quizId);
        // These four writes happen only after every check above has passed, so a failure leaves no
        // partial issue under issueId.
        QuizLibrary.obj(home, "published").put(issueId, issue);
        QuizLibrary.obj(home, "classSnapshots").put(issueId, roster);
        QuizLibrary.obj(home, "assignments").put(issueId, meta);
        QuizLibrary.obj(home, "publishedClassNames")
                .put(issueId, selectedClass.getString("name"));
        return issueId;
    }
}
