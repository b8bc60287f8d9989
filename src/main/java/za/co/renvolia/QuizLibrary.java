/*
 * Manages the quiz library and the lifecycle of issued quizzes inside one mutable home JSON
 * object. save stores a revisioned copy of a library quiz. issue and issueLater copy a quiz into
 * published editions under a fresh issue id, storing a roster snapshot, assignment metadata and a
 * class name under the same id. Results, attendance decisions and grades are keyed by
 * "quizId|phone". An assignment whose grading is not complete locks its library quiz against
 * saving; complete lifts the lock once every rostered student has either a finalised grade or an
 * attendance decision.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuizLibrary {
    private QuizLibrary() {}

    /**
     * Get-or-create: a missing or non-object value is replaced with a new empty object stored in
     * home, so callers can write straight into the returned object.
     */
    public static JSONObject obj(JSONObject home, String key) throws Exception {
        JSONObject found = home.optJSONObject(key);
        if (found == null) { found = new JSONObject(); home.put(key, found); }
        return found;
    }

    /**
     * Repeatable setup, run at the start of save and issue: it creates the standard maps, the
     * workspace identifiers and the revision counter when they are absent, and migrates older
     * results.
     */
    public static void ensure(JSONObject home) throws Exception {
        for (String key : new String[] {"quizLibrary", "assignments", "subjectCounts", "attendance",
                "classDeliveries", "grades", "results", "published", "classSnapshots",
                "publishedClassNames"}) obj(home, key);
        if (!home.has("workspaceId")) home.put("workspaceId", UUID.randomUUID().toString());
        if (!home.has("moderationSecret")) home.put("moderationSecret", Crypto.randomCode());
        if (!home.has("contributionRevision")) home.put("contributionRevision", 0);
        JSONObject results = obj(home, "results");
        Iterator<String> keys = results.keys();
        while (keys.hasNext()) {
            JSONObject result = results.getJSONObject(keys.next());
            // Older results hold only a detail array; an answers object keyed by question id is
            // built from it, and results that already have answers are left alone.
            if (!result.has("answers") && result.has("detail")) {
                JSONObject answers = new JSONObject();
                JSONArray detail = result.getJSONArray("detail");
                for (int i = 0; i < detail.length(); i++) {
                    JSONObject item = detail.getJSONObject(i);
                    answers.put(item.getString("id"), item.opt("answer"));
                }
                result.put("answers", answers);
            }
        }
    }

    /**
     * A library quiz is locked while any assignment pointing to it has not completed grading; with
     * no assignments it is never locked.
     */
    public static boolean locked(JSONObject home, String libraryId) throws Exception {
        JSONObject assignments = obj(home, "assignments");
        Iterator<String> keys = assignments.keys();
        while (keys.hasNext()) {
            JSONObject assignment = assignments.getJSONObject(keys.next());
            if (libraryId.equals(assignment.optString("libraryId")) && !assignment.optBoolean("gradingComplete")) return true;
        }
        return false;
    }

    public static String save(JSONObject home, String libraryId, JSONObject quiz, long now) throws Exception {
        ensure(home);
        // A blank id means a new quiz, which cannot be locked yet.
        if (!libraryId.isEmpty() && locked(home, libraryId)) {
            throw new Exception("This quiz is locked until all issued classes have completed grading and missing submissions are resolved.");
        }
        if (quiz.optString("subject").trim().isEmpty() || quiz.optString("term").trim().isEmpty()
                || quiz.optString("title").trim().isEmpty()) {
            throw new Exception("Subject, term and quiz title are required.");
        }
        JSONArray keyQuestions = quiz.optJSONArray("questions");
        if (keyQuestions == null) throw new Exception("Question list is missing.");
        // An empty question list is allowed so that a draft can be saved before it has questions;
        // otherwise the whole quiz must validate.
        if (keyQuestions.length() > 0) Engine.validate(quiz, true);
        // Only an explicitly unready draft with a grade triggers the one-open-draft-per-course
        // check, and the check ignores this quiz's own id.
        if (quiz.has("ready") && !quiz.optBoolean("ready") && quiz.optInt("grade") > 0) {
            QuizDrafts.requireFreeCourse(home, quiz, libraryId);
        }
        JSONObject old = obj(home, "quizLibrary").optJSONObject(libraryId);
        JSONObject quizCopy = new JSONObject(quiz.toString());
        // New ids take the first 12 characters of a UUID. createdAt is kept from the stored copy
        // and the revision increments from it: a quiz at revision 3 saves as 4, and a first save
        // starts at 1.
        String id = libraryId.isEmpty() ? "quiz-" + UUID.randomUUID().toString().substring(0, 12) : libraryId;
        quizCopy.put("libraryId", id).put("createdAt", old == null ? now : old.getLong("createdAt"))
                .put("updatedAt", now).put("revision", old == null ? 1 : old.optInt("revision", 1) + 1);
        obj(home, "quizLibrary").put(id, quizCopy);
        // subjectCounts only records that an id exists; an existing entry is not overwritten.
        if (!obj(home, "subjectCounts").has(id)) obj(home, "subjectCounts").put(id, true);
        return id;
    }

    /**
     * Same as the full overload, with no instructions override.
     */
    public static JSONArray issue(JSONObject home, String libraryId, List<String> classIds,
                                  JSONObject assessment, long now) throws Exception {
        return issue(home, libraryId, classIds, assessment, now, null);
    }

    public static JSONArray issue(JSONObject home, String libraryId, List<String> classIds,
                                  JSONObject assessment, long now, String instruction) throws Exception {
        ensure(home);
        Assessment.validate(assessment);
        if (assessment.getLong("closesAt") <= now) throw new Exception("The closing time must be in the future.");
        if (classIds.isEmpty()) throw new Exception("Select at least one class.");
        JSONObject master = obj(home, "quizLibrary").getJSONObject(libraryId);
        Engine.validate(master, true);
        List<JSONObject> issuedVersions = new ArrayList<>();
        Set<String> selected = new HashSet<>();
        // The first pass builds and validates every class's edition without publishing anything,
        // so a duplicate class, an unknown class or an invalid quiz aborts the whole issue with no
        // edition written.
        for (String classId : classIds) {
            if (!selected.add(classId)) throw new Exception("Duplicate class selection.");
            JSONObject cls = home.getJSONObject("classes").getJSONObject(classId);
            JSONArray roster = Engine.roster(new JSONArray(cls.getJSONArray("students").toString()));
            // Each class gets its own deep copy of the master with a fresh id, which is passed to
            // resolveQuiz before the edition is validated again.
            JSONObject issued = new JSONObject(master.toString());
            String id = "issue-" + UUID.randomUUID().toString();
            issued.put("id", id).put("assessment", new JSONObject(assessment.toString()))
                    .put("issuedAt", now).put("classId", classId).put("className", cls.getString("name"));
            if (instruction != null) issued.put("instructions", instruction);
            ExtendedQuestions.resolveQuiz(issued, id);
            Engine.validate(issued, true);
            // The assignment records the master's revision at issue time, and its gradingComplete
            // false locks the library quiz.
            JSONObject assignment = new JSONObject().put("libraryId", libraryId)
                    .put("revision", master.getInt("revision")).put("classId", classId)
                    .put("issuedAt", now).put("gradingComplete", false);
            issuedVersions.add(new JSONObject().put("quiz", issued).put("roster", roster)
                    .put("meta", assignment).put("className", cls.getString("name")));
        }
        JSONArray ids = new JSONArray();
        // The second pass commits each edition to the four parallel maps under its id and returns
        // the ids in the order the classes were given.
        for (JSONObject version : issuedVersions) {
            String id = version.getJSONObject("quiz").getString("id");
            obj(home, "published").put(id, version.getJSONObject("quiz"));
            obj(home, "classSnapshots").put(id, version.getJSONArray("roster"));
            obj(home, "assignments").put(id, version.getJSONObject("meta"));
            obj(home, "publishedClassNames").put(id, version.getString("className"));
            ids.put(id);
        }
        return ids;
    }

    /**
     * Later editions store originalIssue, while a first issue falls back to its own id, so every
     * edition of one family shares the same value.
     */
    static String originalIssue(JSONObject quiz) throws Exception {
        return quiz.optString("originalIssue", quiz.getString("id"));
    }

    /**
     * Scans every published edition for a result from this phone and returns true if any such
     * edition belongs to the family; the cost grows with the number of published quizzes.
     */
    static boolean submittedFamily(JSONObject home, String originalIssue,
                                   String phone) throws Exception {
        JSONObject published = obj(home, "published");
        JSONObject results = obj(home, "results");
        Iterator<String> keys = published.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            if (results.has(id + "|" + phone) && originalIssue.equals(
                    originalIssue(published.getJSONObject(id)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Issues a further edition of an existing issue to selected students. Each selected phone is
     * passed to Engine.student with the original roster, and the request is refused if that
     * student has submitted in any edition of the family.
     */
    static String issueLater(JSONObject home, String originalIssue, JSONArray selected,
                             JSONObject assessment, long now) throws Exception {
        Assessment.validate(assessment);
        JSONObject original = obj(home, "published").getJSONObject(originalIssue);
        JSONArray originalRoster = obj(home, "classSnapshots").getJSONArray(originalIssue);
        JSONArray sources = Engine.roster(new JSONArray(selected.toString()));
        for (int index = 0; index < sources.length(); index++) {
            String phone = sources.getJSONObject(index).getString("phone");
            Engine.student(originalRoster, phone);
            if (submittedFamily(home, originalIssue, phone)) {
                throw new Exception("’n Gekose leerling het reeds ingedien.");
            }
        }
        String id = "issue-" + UUID.randomUUID();
        // The class name comes from publishedClassNames, then from the original's className, then
        // from a fixed default.
        String className = obj(home, "publishedClassNames")
                .optString(originalIssue, original.optString("className", "Klas"));
        JSONObject issued = new JSONObject(original.toString()).put("id", id)
                .put("issuedAt", now).put("className", className)
                .put("originalIssue", originalIssue).put("assessment", assessment);
        Engine.validate(issued, true);
        JSONObject assignments = obj(home, "assignments");
        JSONObject oldMeta = assignments.optJSONObject(originalIssue);
        // Copying the original assignment carries over fields such as libraryId, so this edition,
        // marked gradingComplete false, counts in locked; with no original assignment the copy
        // starts empty.
        JSONObject meta = oldMeta == null ? new JSONObject() : new JSONObject(oldMeta.toString());
        meta.put("classId", original.optString("classId")).put("issuedAt", now)
                .put("gradingComplete", false).put("originalIssue", originalIssue);
        obj(home, "published").put(id, issued);
        // The snapshot holds only the selected students, so complete for this id checks just them.
        obj(home, "classSnapshots").put(id, sources);
        obj(home, "publishedClassNames").put(id, className);
        assignments.put(id, meta);
        return id;
    }

    /**
     * Derives a status in priority order: a recorded result wins, then a teacher's attendance
     * decision, then receipt of the class delivery combined with whether the quiz has closed. A
     * missing or zero closesAt is treated as never closed.
     */
    public static String attendance(JSONObject home, String quizId, String phone, long now) throws Exception {
        if (obj(home, "results").has(quizId + "|" + phone)) return "Submitted";
        JSONObject decision = obj(home, "attendance").optJSONObject(quizId + "|" + phone);
        if (decision != null) return decision.getString("status");
        JSONObject deliveries = obj(home, "classDeliveries").optJSONObject(quizId);
        boolean received = deliveries != null && deliveries.has(phone);
        long closesAt = Assessment.rules(obj(home, "published").getJSONObject(quizId)).optLong("closesAt");
        if (closesAt > 0 && now >= closesAt) {
            return received ? "Received — not submitted" : "Receipt unconfirmed — check absence";
        }
        return received ? "Received — awaiting submission" : "Not yet received / unconfirmed";
    }

    public static void resolve(JSONObject home, String quizId, String phone, String status,
                               String reason, long now) throws Exception {
        Engine.student(obj(home, "classSnapshots").getJSONArray(quizId), phone);
        // A decision is accepted only for a student without a submission, with one of the three
        // listed statuses, a non-blank reason and a closed assessment; a later call overwrites an
        // earlier decision.
        if (obj(home, "results").has(quizId + "|" + phone)) {
            throw new Exception("A submission is already recorded.");
        }
        List<String> statuses = Arrays.asList(
                "Absent — not received", "Received — not submitted",
                "Maliciously absent — teacher decision");
        if (!statuses.contains(status) || reason.trim().isEmpty()) {
            throw new Exception("Choose an attendance decision and record a reason.");
        }
        long closesAt = Assessment.rules(obj(home, "published").getJSONObject(quizId)).optLong("closesAt");
        // closesAt equal to now counts as closed, matching the >= test in attendance; a missing
        // closesAt reads as 0 and never blocks.
        if (closesAt > now) throw new Exception("Wait until this assessment closes before resolving missing submissions.");
        obj(home, "attendance").put(quizId + "|" + phone, new JSONObject().put("status", status)
                .put("reason", reason.trim()).put("decidedAt", now));
    }

    /**
     * Marks grading complete only after checking each rostered student. A student without a result
     * needs an attendance decision, and one with a result needs a finalised grade whose
     * submissionId matches the result's, so a resubmission after finalising blocks completion.
     * Completing releases the library lock held by this assignment.
     */
    public static void complete(JSONObject home, String quizId, long now) throws Exception {
        JSONObject quiz = obj(home, "published").getJSONObject(quizId);
        if (Assessment.rules(quiz).optLong("closesAt") > now) throw new Exception("The assessment has not closed yet.");
        JSONArray roster = obj(home, "classSnapshots").getJSONArray(quizId);
        for (int i = 0; i < roster.length(); i++) {
            String phone = roster.getJSONObject(i).getString("phone");
            String key = quizId + "|" + phone;
            JSONObject result = obj(home, "results").optJSONObject(key);
            if (result == null) {
                if (!obj(home, "attendance").has(key)) {
                    throw new Exception("Resolve all missing submissions before completing grading.");
                }
            } else {
                JSONObject grade = obj(home, "grades").optJSONObject(key);
                if (grade == null || !grade.optBoolean("finalised")
                        || !grade.optString("submissionId").equals(result.getString("submissionId"))) {
                    throw new Exception("Finalise every received submission on the PC first.");
                }
            }
        }
        JSONObject assignment = obj(home, "assignments").optJSONObject(quizId);
        // Editions without assignment metadata cannot be completed.
        if (assignment == null) throw new Exception("This is a legacy edition; its existing record is retained.");
        assignment.put("gradingComplete", true).put("completedAt", now);
    }
}
