/*
 * Reads and updates student photograph state inside the shared home JSON object. Portraits live
 * under home.studentPortraits, keyed by student code. A profile is complete only when that entry
 * has a non-empty jpeg and uniformApproved is true, and status turns this into display text.
 * savePhoto rewrites the portrait entry and then re-checks completeness to resolve or open a
 * follow-up in profileTasks. It also logs a profileEvents entry when an existing photograph is
 * removed with a reason.
 */
package za.co.renvolia;

import java.util.UUID;

import org.json.JSONObject;

final class ProfileRules {
    /**
     * Builds a multi-line label from the name, adding nickname and registration-number lines only
     * when those values are non-blank after trimming; the values that are added keep their
     * original untrimmed text.
     */
    static String identityLabel(JSONObject student) {
        String label = student.optString("name");
        if (!student.optString("nickname").trim().isEmpty()) label += "\nNickname: " + student.optString("nickname");
        if (!student.optString("schoolRegistrationNumber").trim().isEmpty()) {
            label += "\nSchool registration number: " + student.optString("schoolRegistrationNumber");
        }
        return label;
    }

    /**
     * Returns null both when home has no studentPortraits object and when the student's code has
     * no entry there.
     */
    static JSONObject portrait(JSONObject home, JSONObject student) {
        JSONObject portraits = home.optJSONObject("studentPortraits");
        return portraits == null ? null : portraits.optJSONObject(student.optString("code"));
    }

    static boolean complete(JSONObject home, JSONObject student) {
        JSONObject portrait = portrait(home, student);
        return portrait != null && !portrait.optString("jpeg").isEmpty()
                && portrait.optBoolean("uniformApproved");
    }

    static String status(JSONObject home, JSONObject student) {
        return complete(home, student)
                ? "Profile photograph approved"
                : "PROFILE INCOMPLETE · photograph requested (quizzes remain available)";
    }

    static JSONObject gradingWorkspace(JSONObject home) throws Exception {
        // The copy is made by serialising and reparsing, so removing the keys below never alters
        // the caller's home object.
        JSONObject copy = new JSONObject(home.toString());
        for (String key : new String[] {
                "questionImagePick", "sourceImagePick", "calculatedDatasets",
                "bookTitles", "bookCatalogues", "bookRequests", "bookLoans",
                "bookReceiptRevisions", "studentActivities", "studentSports", "studentPortraits",
                "profileEditor", "behaviourReports", "profileTasks", "profileEvents",
                "localStudentIds", "teacherProfile"
        }) copy.remove(key);
        return copy;
    }

    static void savePhoto(JSONObject home, JSONObject student, JSONObject portrait,
                          long now) throws Exception {
        if (!home.optString("role").equals("teacher")) {
            throw new Exception("Only a teacher can change student photographs.");
        }
        JSONObject teacher = Behaviour.teacher(home);
        String studentCode = student.getString("code");
        String studentId = Behaviour.identity(home, student);
        JSONObject previous = portrait(home, student);
        String reason = portrait.optString("removalReason");
        // A removal needs a teacher name because the removal event written at the end reads
        // teacherName with getString.
        if (!reason.isEmpty() && teacher.optString("name").trim().isEmpty()) {
            throw new Exception("Set your teacher name before removing a photograph.");
        }
        // removalReason only steers this call; it is dropped from the copy before the portrait is
        // stored.
        JSONObject stored = new JSONObject(portrait.toString());
        stored.remove("removalReason");
        boolean hasPhoto = !stored.optString("jpeg").isEmpty();
        if (hasPhoto) {
            // approvedAt is the save time only when the incoming portrait is marked
            // uniformApproved, and 0 otherwise; approvedBy is recorded in both cases.
            stored.put("approvedAt", stored.optBoolean("uniformApproved") ? now : 0L)
                    .put("approvedBy", teacher.getString("id"));
            QuizLibrary.obj(home, "studentPortraits").put(studentCode, stored);
        } else {
            // An empty jpeg means the photograph is deleted, so the entry is removed rather than
            // stored blank.
            QuizLibrary.obj(home, "studentPortraits").remove(studentCode);
        }
        JSONObject tasks = QuizLibrary.obj(home, "profileTasks");
        JSONObject task = tasks.optJSONObject(studentCode);
        // Completeness is checked after the store above, so it reflects the portrait just saved.
        if (complete(home, student)) {
            if (task != null) task.put("status", "resolved").put("resolvedAt", now)
                    .put("resolvedBy", teacher.getString("id"));
        } else if (task == null || !task.optString("status").equals("open") || !reason.isEmpty()) {
            tasks.put(studentCode, new JSONObject().put("studentId", studentId)
                    .put("studentName", student.getString("name"))
                    .put("teacherId", teacher.getString("id"))
                    .put("teacherName", teacher.optString("name"))
                    .put("reason", reason.isEmpty()
                            ? (hasPhoto ? "Photograph awaiting approval" : "Photograph requested")
                            : reason)
                    .put("status", "open").put("createdAt", now));
        }
        // The event is logged only when a reason was given and the portrait stored before this
        // save had image data; a random UUID serves as both its key and its id.
        if (!reason.isEmpty() && previous != null && !previous.optString("jpeg").isEmpty()) {
            String id = UUID.randomUUID().toString();
            QuizLibrary.obj(home, "profileEvents").put(id, new JSONObject().put("id", id)
                    .put("studentId", studentId).put("studentName", student.getString("name"))
                    .put("teacherId", teacher.getString("id"))
                    .put("teacherName", teacher.getString("name"))
                    .put("action", "Photograph removed").put("reason", reason)
                    .put("recordedAt", now));
        }
    }
}
