/*
 * Stores records a teacher enters for one student (homework or project activities, and sport
 * participation) in id-keyed maps within the shared state JSON. Each write first runs guard and,
 * for an existing id, checks that the record belongs to the same profile; a blank id gets a random
 * UUID. Saved records are marked LOCAL_ONLY. rows reads activities back for one student, filtered
 * and sorted.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudentActivities {
  /**
   * Passes only for the teacher role and when the student's code matches an entry in the stored
   * student list of the class. A class id that is not stored makes getJSONObject throw.
   */
  static void guard(JSONObject state, String classId, JSONObject student) throws Exception {
    if (!"teacher".equals(state.optString("role"))) throw new Exception("Only teachers can edit these records.");
    JSONArray enrolled = state.getJSONObject("classes").getJSONObject(classId).getJSONArray("students");
    boolean found = false;
    for (int i = 0; i < enrolled.length(); i++) if (student.getString("code").equals(enrolled.getJSONObject(i).optString("code"))) found = true;
    if (!found) throw new Exception("Student is not in this saved class.");
  }

  static void save(JSONObject state, String classId, JSONObject student, String id, String type,
      String subject, String title, long dueAt, String text, boolean wholeClass, long now) throws Exception {
    guard(state, classId, student);
    // Only Project and Homework may be written here. Any other kind is rejected with a message
    // that administrators manage it.
    if (!type.equals("Project") && !type.equals("Homework"))
      throw new Exception("School administrators manage exams, sport events and social events.");
    if (subject.trim().isEmpty() || title.trim().isEmpty() || dueAt <= 0)
      throw new Exception("Enter a subject, title and valid due date.");
    JSONObject activities = QuizLibrary.obj(state, "studentActivities");
    JSONObject previous = activities.optJSONObject(id);
    // Overwriting an existing id requires the same class and the same student identity. A new id
    // skips this check.
    if (previous != null && (!classId.equals(previous.optString("classId")) ||
        !Behaviour.identity(state, student).equals(previous.optString("studentId"))))
      throw new Exception("This record belongs to another profile.");
    if (id.isEmpty()) id = UUID.randomUUID().toString();
    JSONObject teacher = Behaviour.teacher(state);
    // The whole record is replaced on each save, and updatedAt is set to the given time.
    activities.put(id, new JSONObject().put("id", id).put("kind", type)
        .put("subject", subject.trim()).put("title", title.trim()).put("due", dueAt)
        .put("instructions", text.trim()).put("classId", classId)
        .put("studentId", Behaviour.identity(state, student)).put("wholeClass", wholeClass)
        .put("teacherId", teacher.getString("id")).put("teacherName", teacher.optString("name"))
        .put("updatedAt", now).put("syncStatus", "LOCAL_ONLY"));
  }

  static JSONArray rows(JSONObject state, String classId, JSONObject student, String type) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    JSONObject activities = QuizLibrary.obj(state, "studentActivities");
    String studentId = Behaviour.identity(state, student);
    Iterator<String> keys = activities.keys();
    while (keys.hasNext()) {
      JSONObject row = activities.getJSONObject(keys.next());
      // A whole-class row is included for every student of its class; other rows only for the
      // student who owns them.
      if (classId.equals(row.optString("classId")) && type.equals(row.optString("kind"))
          && (row.optBoolean("wholeClass") || studentId.equals(row.optString("studentId"))))
        found.add(row);
    }
    // Sorted by due time, earliest first; a missing due value counts as 0.
    found.sort(Comparator.comparingLong(x -> x.optLong("due")));
    JSONArray out = new JSONArray(); for (JSONObject row : found) out.put(row); return out;
  }

  static void sport(JSONObject state, String classId, JSONObject student, String id, String sport,
      boolean participating, String team, String notes, long now) throws Exception {
    guard(state, classId, student);
    if (sport.trim().isEmpty()) throw new Exception("Enter the sport name.");
    String studentId = Behaviour.identity(state, student);
    JSONObject sports = QuizLibrary.obj(state, "studentSports");
    JSONObject previous = sports.optJSONObject(id);
    // Only the student identity is compared here; unlike activities, the class is not checked.
    if (previous != null && !studentId.equals(previous.optString("studentId")))
      throw new Exception("This sport belongs to another student.");
    if (id.isEmpty()) id = UUID.randomUUID().toString();
    // teamRecognition is set back to awaiting school confirmation on every save, including edits.
    sports.put(id, new JSONObject().put("id", id).put("studentId", studentId)
        .put("sport", sport.trim()).put("participating", participating)
        .put("schoolTeam", team.trim()).put("teamRecognition", "AWAITING_SCHOOL_CONFIRMATION")
        .put("instructions", notes.trim()).put("teacherId", Behaviour.teacher(state).getString("id"))
        .put("updatedAt", now).put("syncStatus", "LOCAL_ONLY"));
  }
}
