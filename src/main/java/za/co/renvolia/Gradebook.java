/*
 * Moderation import opens a sealed PC result file. It checks the workspace, each row's submission
 * and base revision, and every question mark, then builds replacement grade rows with a change
 * history. Grades and subject-count settings are written to state only after all rows and counts
 * have passed, so an exception leaves them untouched. Phone grading writes to the same "grades"
 * ledger, keyed by quizId|phone. Batch packing seals each finalised student's grade under a hash
 * of quizId|phone, and openBatch recomputes that key on the student side and checks the result
 * against the saved attempt.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies teacher moderation to grades on a PC workspace and packs finalised grades for return to
 * students. It never changes submitted answers.
 */
public final class Gradebook {
  /**
   * Passed as the phone argument to Crypto.open for moderation payloads, in place of a student
   * phone.
   */
  public static final String WORKSPACE_PHONE = "+27800000000";
  private Gradebook() {}

  /**
   * Throws on the first bad row or count, before any write. Rows are collected in changed and only
   * stored after the counts check.
   */
  public static void importModeration(JSONObject state, JSONObject envelope, long now) throws Exception {
    Engine.version(envelope, "moderation"); QuizLibrary.ensure(state);
    JSONObject body = Crypto.open(envelope.getJSONObject("payload"), WORKSPACE_PHONE,
        state.getString("moderationSecret"), "moderation");
    // A file from another workspace is rejected even if it decrypts with the same moderation
    // secret.
    if (!state.getString("workspaceId").equals(body.getString("workspaceId")))
      throw new Exception("This result file belongs to a different teacher workspace.");
    JSONArray rows = body.getJSONArray("records"); List<JSONObject> changed = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject incoming = rows.getJSONObject(i); String id = incoming.getString("quizId");
      String phone = incoming.getString("phone"), key = id + "|" + phone;
      // Each quiz/student pair may appear once per file, so a later row cannot silently override
      // an earlier one.
      if (!seen.add(key)) throw new Exception("Duplicate moderation row.");
      // getJSONObject throws when there is no saved result or published quiz for the row, so
      // unknown pairs abort the whole import.
      JSONObject result = QuizLibrary.obj(state, "results").getJSONObject(key);
      JSONObject quiz = QuizLibrary.obj(state, "published").getJSONObject(id);
      JSONObject previous = QuizLibrary.obj(state, "grades").optJSONObject(key);
      if (!result.getString("submissionId").equals(incoming.getString("submissionId")))
        throw new Exception("Moderation does not match the saved submission.");
      // Optimistic revision check: with no prior grade the base is 0. For example, a stored
      // revision 2 requires baseRevision 2, and the new row becomes revision 3.
      int base = previous == null ? 0 : previous.getInt("revision");
      if (incoming.getInt("baseRevision") != base)
        throw new Exception("These marks are stale. Export a fresh PC workspace; no marks were changed.");
      // Automatic marks are recomputed from the saved answers rather than taken from the file.
      JSONObject automatic = Engine.grade(quiz, result.getJSONObject("answers"));
      JSONArray questions = quiz.getJSONArray("questions"), details = automatic.getJSONArray("detail");
      JSONArray corrections = new JSONArray(); JSONObject marks = incoming.getJSONObject("marks");
      JSONObject reasons = incoming.getJSONObject("reasons"); double total = 0;
      // The equal count, together with the per-question getDouble lookup below, rejects both
      // missing and extra mark keys.
      if (marks.length() != questions.length()) throw new Exception("Supply a mark for every question.");
      for (int q = 0; q < questions.length(); q++) {
        JSONObject question = questions.getJSONObject(q), detail = details.getJSONObject(q);
        String qid = question.getString("id"); double value = marks.getDouble(qid);
        // NaN and infinities are rejected. A mark equal to the question maximum is allowed.
        if (!Double.isFinite(value) || value < 0 || value > question.getDouble("marks"))
          throw new Exception("Question marks must be between zero and its maximum.");
        double automaticMark = detail.getDouble("marks");
        // The "from" value is the last moderated mark, or the automatic mark on first moderation.
        double original = previous == null ? automaticMark : previous.getJSONObject("marks").getDouble(qid);
        String reason = reasons.optString(qid).trim();
        // A reason is required for every essay, and for any mark that differs from the automatic
        // or previous mark by more than 1e-9. For example, automatic 2, previous 3 and incoming 3
        // still needs a reason because 3 differs from 2.
        if (question.getString("type").equals("essay") || Math.abs(value - automaticMark) > 1e-9
            || Math.abs(value - original) > 1e-9) {
          if (reason.isEmpty()) throw new Exception("Record a moderation/manual-marking reason for " + qid + ".");
        }
        // Every question is logged, including unchanged ones, so each history entry is a full
        // snapshot.
        corrections.put(new JSONObject().put("id", qid).put("automatic", automaticMark).put("from", original)
            .put("to", value).put("reason", reason));
        total += value;
      }
      // The history is copied through toString so the stored grade is not mutated before commit.
      JSONArray history = previous == null ? new JSONArray() : new JSONArray(previous.getJSONArray("history").toString());
      history.put(new JSONObject().put("at", now).put("revision", base + 1).put("changes", corrections));
      // Marks and reasons are copied. A missing "finalised" flag reads as false, so the grade
      // stays unreleased.
      changed.add(new JSONObject().put("quizId", id).put("phone", phone).put("submissionId", result.getString("submissionId"))
          .put("revision", base + 1).put("marks", new JSONObject(marks.toString())).put("reasons", new JSONObject(reasons.toString()))
          .put("score", total).put("total", Assessment.total(quiz)).put("finalised", incoming.optBoolean("finalised"))
          .put("moderatedAt", now).put("history", history));
    }
    JSONObject counts = body.optJSONObject("counts"); boolean countsChanged = false;
    if (counts != null) {
      for (Iterator<String> keys = counts.keys(); keys.hasNext();) { String id = keys.next();
        // Each count must name a quiz in quizLibrary and hold a real Boolean, not a string or
        // number.
        if (!QuizLibrary.obj(state, "quizLibrary").has(id) || !(counts.get(id) instanceof Boolean))
          throw new Exception("Invalid subject contribution setting.");
        // An absent subjectCounts entry counts as true, so sending true for a new id is not a
        // change.
        if (counts.getBoolean(id) != QuizLibrary.obj(state, "subjectCounts").optBoolean(id, true)) countsChanged = true;
      }
      // The revision guard applies only when a setting actually differs. A missing
      // countsBaseRevision reads as -1.
      if (countsChanged && body.optInt("countsBaseRevision", -1) != state.optInt("contributionRevision"))
        throw new Exception("Subject contribution settings changed since this PC export. Export a fresh workspace; no marks were changed.");
    }
    // Commit point: all rows replace their ledger entries whole.
    for (JSONObject row : changed) QuizLibrary.obj(state, "grades")
        .put(row.getString("quizId") + "|" + row.getString("phone"), row);
    // Every supplied count is written, even unchanged ones; the revision is bumped only if one
    // changed.
    if (counts != null) for (Iterator<String> keys = counts.keys(); keys.hasNext();) {
      String id = keys.next(); QuizLibrary.obj(state, "subjectCounts").put(id, counts.getBoolean(id));
    }
    if (countsChanged) state.put("contributionRevision", state.optInt("contributionRevision") + 1);
  }

  /** Phone-local grading writes to the same grade ledger as PC moderation. */
  static void saveMobileGrade(JSONObject state, JSONObject attention, JSONObject edits, long now) throws Exception {
    String id = attention.getString("quizId"), phone = attention.getString("phone"), key = id + "|" + phone;
    JSONObject grades = QuizLibrary.obj(state, "grades"), existing = grades.optJSONObject(key);
    // With no edits, it returns when a grade already exists or manual marks are still due
    // (manualMax > 0). Otherwise it records the automatic marks once.
    if (edits == null) { if (existing != null || attention.getDouble("manualMax") > 0) return; }
    JSONObject quiz = QuizLibrary.obj(state, "published").getJSONObject(id); JSONArray detail = attention.getJSONArray("detail");
    JSONObject marks = new JSONObject(), reasons = new JSONObject(); double score = 0;
    for (int i = 0; i < detail.length(); i++) {
      JSONObject entry = detail.getJSONObject(i); String qid = entry.getString("id"); boolean manual = entry.optBoolean("manual");
      // Manual entries take the teacher's edit; all others keep the automatic mark from the
      // attention detail.
      double value = manual ? edits.getDouble(qid) : entry.getDouble("marks");
      if (!Double.isFinite(value) || value < 0 || value > entry.getDouble("max"))
        throw new Exception("Tik ’n geldige punt vir elke geskrewe antwoord.");
      // Each manual entry gets a fixed reason recorded with its mark.
      marks.put(qid, value); if (manual) reasons.put(qid, "Op die onderwyserfoon nagesien."); score += value;
    }
    // Phone grades are finalised at once and bump the revision, but the history is carried over
    // without a new entry.
    grades.put(key, new JSONObject().put("quizId", id).put("phone", phone).put("submissionId", attention.getString("submissionId"))
        .put("revision", existing == null ? 1 : existing.getInt("revision") + 1).put("marks", marks)
        .put("reasons", reasons).put("score", score).put("total", Assessment.total(quiz)).put("finalised", true)
        .put("moderatedAt", now).put("history", existing == null ? new JSONArray() : existing.optJSONArray("history")));
  }

  /**
   * Packs every finalised student on the quiz roster.
   */
  public static JSONObject batch(JSONObject state, String quizId, long now) throws Exception {
    return batch(state, quizId, now, null);
  }

  /** Returns a graded pack for one student once their grade is finalised, otherwise null. */
  static JSONObject submissionGrade(JSONObject state, String quizId, String phone, long now) throws Exception {
    JSONObject grade = QuizLibrary.obj(state, "grades").optJSONObject(quizId + "|" + phone);
    // Unfinalised or missing grades return null instead of throwing.
    if (grade == null || !grade.optBoolean("finalised")) return null;
    // resultRevision lets callers compare the pack with the ledger revision it was built from.
    return batch(state, quizId, now, phone).put("resultRevision", grade.getInt("revision"));
  }

  /** Binds a graded release to both the delivered quiz and the exact marked revision. */
  static String deliveryDigest(JSONObject quiz, int revision) throws Exception {
    // The graded revision is hashed together with the public quiz hash, so a new revision yields a
    // new digest for the same quiz.
    return Crypto.hash(Crypto.hash(Engine.publicQuiz(quiz).toString()) + "|graded|" + revision);
  }

  private static JSONObject batch(JSONObject state, String quizId, long now, String onlyPhone) throws Exception {
    JSONObject quiz = QuizLibrary.obj(state, "published").getJSONObject(quizId), entries = new JSONObject();
    JSONArray roster = QuizLibrary.obj(state, "classSnapshots").getJSONArray(quizId);
    // Correct answers are built lazily, once, and only if at least one student is packed.
    JSONObject correct = null;
    JSONObject session = state.optJSONObject("testSessions") == null ? null
        : state.optJSONObject("testSessions").optJSONObject(quizId);
    // In student grading mode the quiz's feedbackAt applies, defaulting to now. Any other mode
    // releases at now.
    long feedbackAt = Assessment.rules(quiz).optString("gradingMode").equals("student")
        ? Assessment.rules(quiz).optLong("feedbackAt", now) : now;
    if (session != null && session.has("gradeReviewDelayMinutes")) {
      // Review opens after the close time plus the submission window and the review delay. For
      // example, 10 and 30 minutes add 2,400,000 ms to closesAt, and the later of this and
      // feedbackAt wins.
      long reviewOpens = TestSession.timing(state, quiz).getLong("closesAt")
          + session.getLong("submissionMinutes") * 60000L + session.getLong("gradeReviewDelayMinutes") * 60000L;
      feedbackAt = Math.max(feedbackAt, reviewOpens);
    }
    for (int i = 0; i < roster.length(); i++) {
      JSONObject participant = roster.getJSONObject(i); String phone = participant.getString("phone");
      String key = quizId + "|" + phone; JSONObject grade = QuizLibrary.obj(state, "grades").optJSONObject(key);
      // The phone filter comes first, so single-student packing ignores other students' grade
      // state.
      if (onlyPhone != null && !onlyPhone.equals(phone)) continue;
      if (grade == null || !grade.optBoolean("finalised")) continue;
      JSONObject result = QuizLibrary.obj(state, "results").getJSONObject(key);
      // A grade left from an older submission aborts the batch rather than returning mismatched
      // marks.
      if (!grade.getString("submissionId").equals(result.getString("submissionId")))
        throw new Exception("Final result does not match submission.");
      if (correct == null) { correct = new JSONObject();
        JSONArray questions = quiz.getJSONArray("questions");
        for (int q = 0; q < questions.length(); q++) {
          JSONObject question = questions.getJSONObject(q); correct.put(question.getString("id"),
              ReadableAnswers.correct(question)); } }
      // The saved result's digest is preferred, falling back to a hash of the current public quiz.
      JSONObject body = new JSONObject().put("quizId", quizId).put("submissionId", result.getString("submissionId"))
          .put("digest", result.optString("digest", Crypto.hash(Engine.publicQuiz(quiz).toString())))
          .put("grade", new JSONObject().put("revision", grade.getInt("revision")).put("score", grade.getDouble("score"))
              .put("total", grade.getDouble("total")).put("marks", grade.getJSONObject("marks"))
              .put("reasons", grade.getJSONObject("reasons"))).put("correctAnswers", correct)
          .put("name", participant.getString("name"))
          .put("className", QuizLibrary.obj(state, "publishedClassNames").optString(quizId, "Original class"))
          .put("title", quiz.getString("title")).put("counts", ResultColumns.counts(state, quizId))
          .put("availableAt", feedbackAt).put("offlineReview", true).put("returnedAt", now);
      // The entry key is the same hash openBatch recomputes, and the body is sealed with that
      // participant's phone and code.
      entries.put(Crypto.hash(quizId + "|" + phone), Crypto.seal(body, phone, participant.getString("code"), "graded"));
    }
    // Also thrown when submissionGrade asks for a phone that is not on the roster.
    if (entries.length() == 0) throw new Exception("Daar is nog geen punte gereed om terug te stuur nie.");
    return new JSONObject().put("version", 1).put("kind", "graded").put("entries", entries);
  }

  /** True when the candidate has a higher revision, or the same revision returned later. */
  static boolean newer(JSONObject candidate, JSONObject current) throws Exception {
    // Any candidate beats no current grade.
    if (current == null) return true;
    int cRevision = candidate.getJSONObject("grade").getInt("revision"), oRevision = current.getJSONObject("grade").getInt("revision");
    // For example, revision 3 beats revision 2. At equal revisions, the later returnedAt wins, and
    // a tie keeps the current one.
    return cRevision > oRevision || (cRevision == oRevision && candidate.optLong("returnedAt") > current.optLong("returnedAt"));
  }

  public static List<JSONObject> openBatch(JSONObject envelope, JSONObject student) throws Exception {
    // Iterates the student's own submissions, so entries for other quizzes or students are never
    // opened.
    Engine.version(envelope, "graded"); List<JSONObject> results = new ArrayList<>();
    String phone = student.getString("phone"), code = student.getString("code");
    JSONObject submissions = QuizLibrary.obj(student, "submissions");
    for (Iterator<String> quizIds = submissions.keys(); quizIds.hasNext();) {
      String quizId = quizIds.next();
      String key = Crypto.hash(quizId + "|" + phone); JSONObject entry = envelope.getJSONObject("entries").optJSONObject(key);
      if (entry == null) continue;
      // Both the graded entry and the saved answer are opened with the student's phone and code
      // under their own purpose labels.
      JSONObject grade = Crypto.open(entry, phone, code, "graded");
      JSONObject submission = Crypto.open(submissions.getJSONObject(quizId).getJSONObject("payload"), phone, code, "answer");
      // The quiz id, submission id and digest must all agree, or the whole open fails.
      if (!quizId.equals(grade.getString("quizId")) || !submission.getString("submissionId")
          .equals(grade.getString("submissionId")) || !submission.getString("digest").equals(grade.getString("digest")))
        throw new Exception("Graded quiz does not match your saved attempt.");
      results.add(grade);
    }
    // An envelope with nothing for this student is an error, not an empty list.
    if (results.isEmpty()) throw new Exception("No matching graded result for this student's submissions.");
    return results;
  }
}
