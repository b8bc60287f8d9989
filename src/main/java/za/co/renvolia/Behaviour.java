/*
 * Records, lists and counts behaviour reports about students, kept in the shared state JSON under
 * behaviourReports. Each student code maps to a random local id, and reports are matched by that
 * id rather than by name. add writes one report for each chosen category, linked by a shared
 * groupId. reports returns one student's reports, newest first and optionally for one term, and
 * totals counts a list of reports by category and teacher.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Behaviour {
    static final String[] CATEGORIES = {"Well behaved", "Mostly good", "Homework not done", "Uncooperative",
            "Disruptive", "Disciplinary history", "Project outstanding / late", "Cleaning duty"};

    /**
     * On first use it stores a profile with a random id and an empty name; add refuses to record
     * until a name is set.
     */
    static JSONObject teacher(JSONObject root) throws Exception {
        JSONObject profile = root.optJSONObject("teacherProfile");
        if (profile == null) {
            profile = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "");
            root.put("teacherProfile", profile);
        }
        return profile;
    }

    /**
     * The id is created and stored on first lookup, so even reading reports can add an entry to
     * state.
     */
    static String identity(JSONObject state, JSONObject student) throws Exception {
        JSONObject ids = QuizLibrary.obj(state, "localStudentIds");
        String code = student.getString("code");
        if (!ids.has(code)) ids.put(code, UUID.randomUUID().toString());
        return ids.getString(code);
    }

    static void add(JSONObject state, String classId, JSONObject student, List<String> categories,
                    String termId, String note, String action, String outcome,
                    long now) throws Exception {
        // Checks run in order: teacher role, teacher name, at least one category, a term, then
        // class membership by student code.
        if (!state.optString("role").equals("teacher")) throw new Exception("Only a teacher can record behaviour.");
        JSONObject teacher = teacher(state);
        if (teacher.optString("name").trim().isEmpty()) throw new Exception("Set your teacher name first.");
        if (categories.isEmpty()) throw new Exception("Choose at least one report option.");
        if (termId.trim().isEmpty()) throw new Exception("Choose a reporting term.");
        JSONArray students = state.getJSONObject("classes").getJSONObject(classId).getJSONArray("students");
        boolean members = false;
        for (int i = 0; i < students.length(); i++) if (students.getJSONObject(i).getString("code")
                .equals(student.getString("code"))) members = true;
        if (!members) throw new Exception("Save this student in the class list first.");
        // The LinkedHashSet drops repeated categories and keeps first-seen order. One unknown
        // category rejects the whole call before any report is written.
        Set<String> selected = new LinkedHashSet<>(categories);
        for (String category : selected) if (!Arrays.asList(CATEGORIES).contains(category))
            throw new Exception("Unknown behaviour option.");
        String studentId = identity(state, student), batch = UUID.randomUUID().toString();
        // Each category gets its own UUID key, while batch links all reports from this call under
        // one groupId.
        JSONObject reports = QuizLibrary.obj(state, "behaviourReports");
        for (String category : selected) {
            String id = UUID.randomUUID().toString();
            // Action and outcome are only recorded for disciplinary entries.
            boolean disciplinary = category.equals("Disciplinary history");
            reports.put(id, new JSONObject().put("id", id).put("groupId", batch)
                    .put("studentId", studentId).put("studentName", student.getString("name"))
                    .put("teacherId", teacher.getString("id")).put("teacherName", teacher.getString("name"))
                    .put("classId", classId).put("className", state.getJSONObject("classes")
                            .getJSONObject(classId).getString("name"))
                    .put("term", termId.trim()).put("category", category).put("note", note.trim())
                    .put("action", disciplinary ? action.trim() : "")
                    .put("outcome", disciplinary ? outcome.trim() : "")
                    .put("recordedAt", now));
        }
    }

    /**
     * An empty termId matches all terms; the matches are sorted by recordedAt, newest first.
     */
    static JSONArray reports(JSONObject state, JSONObject student, String termId) throws Exception {
        String studentId = identity(state, student); JSONArray result = new JSONArray();
        JSONObject stored = QuizLibrary.obj(state, "behaviourReports"); List<JSONObject> all = new ArrayList<>();
        Iterator<String> keys = stored.keys(); while (keys.hasNext()) {
            JSONObject report = stored.getJSONObject(keys.next());
            if (studentId.equals(report.optString("studentId")) && (termId.isEmpty()
                    || termId.equals(report.optString("term")))) all.add(report);
        }
        all.sort((a, b) -> Long.compare(b.optLong("recordedAt"), a.optLong("recordedAt")));
        for (JSONObject report : all) result.put(report); return result;
    }

    /**
     * Every category in CATEGORIES appears, with a count of 0 if it has no reports, and reports in
     * other categories are ignored. byTeacher is keyed by teacherId, using the name from that
     * teacher's first report. Three Disruptive reports, two of them by one teacher, give count 3,
     * teachers 2, and 2 for that teacher.
     */
    static JSONObject totals(JSONArray reports) throws Exception {
        JSONObject totals = new JSONObject();
        for (String category : CATEGORIES) {
            int count = 0; Set<String> teachers = new HashSet<>(); JSONObject per = new JSONObject();
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i); if (!category.equals(report.getString("category"))) continue;
                count++; String id = report.getString("teacherId"); teachers.add(id);
                JSONObject entry = per.optJSONObject(id);
                if (entry == null) { entry = new JSONObject().put("name", report.getString("teacherName")).put("count", 0); per.put(id, entry); }
                entry.put("count", entry.getInt("count") + 1);
            }
            totals.put(category, new JSONObject().put("count", count).put("teachers", teachers.size()).put("byTeacher", per));
        }
        return totals;
    }
}
