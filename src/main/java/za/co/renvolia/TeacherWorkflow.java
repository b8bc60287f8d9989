/*
 * Drives the teacher's screens for building quiz drafts and for marking quizzes already issued;
 * each method rebuilds the activity's screen and wires its buttons to the next step. Drafts flow
 * from library() through chooseCourse and course to newDraft or restoreDraft, and openDraft hands
 * the chosen draft to TeacherQuestions, while importAuthored joins that path carrying a title,
 * questions and sources. All data is read from the activity's JSON objects through obj(), and
 * every write is wrapped in a.saveChange. On the marking side, issueDesk lists each student of a
 * published quiz and branches to markWritten or attendance, both of which lead back to issueDesk.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class TeacherWorkflow {
    private final MainActivity app;
    TeacherWorkflow(MainActivity app) { this.app = app; }
    /**
     * Every lookup goes through the activity, so the screens here share one state and see each
     * other's saved changes.
     */
    private JSONObject obj(String name) throws Exception { return app.object(name); }
    private long now() { return System.currentTimeMillis(); }
    /**
     * Builds the checkbox and also places it on the current screen, so callers only keep it to
     * read its state later.
     */
    private CheckBox check(String text, boolean checked) { CheckBox c = new CheckBox(app); c.setText(text); c.setChecked(checked); app.addControl(c); return c; }

    void library() throws Exception {
        QuizLibrary.ensure(app.state); app.styledScreen("Bou Toets"); app.styledButton("Bou nuwe toets", true, () -> chooseCourse(true, null)); app.button("Oop toets", () -> chooseCourse(false, null)); app.button("Terug", app::teacher);
    }
    void openIssueDesk(String id, MainActivity.Job back) throws Exception { issueDesk(id, back); }
    void importAuthored(JSONObject doc) throws Exception {
        // Re-parsing the questions from their text gives the draft its own array, so later edits
        // to the draft do not reach back into doc.
        JSONObject draft = new JSONObject().put("title", doc.optString("title")).put("questions", new JSONArray(doc.getJSONArray("questions").toString()));
        if (doc.has("sources")) draft.put("sources", doc.getJSONObject("sources"));
        chooseCourse(true, draft);
    }

    private void chooseCourse(boolean starting, JSONObject pending) throws Exception {
        app.styledScreen(starting ? "Bou nuwe toets" : "Oop toets");
        app.label("Kies jou klas. Die graad en vak verskyn langs die klasnaam.");
        JSONObject classes = obj("classes");
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
            JSONObject course = classes.getJSONObject(it.next());
            // Only classes with a positive grade and a non-blank subject are offered; optInt
            // yields 0 for a missing grade, so such a class is skipped.
            if (course.optInt("grade") > 0 && !course.optString("subject").trim().isEmpty()) app.button(course.getString("name") + " · Graad " + course.getInt("grade") + " · " + course.getString("subject"), () -> course(course, starting, pending));
        }
        // Offer older drafts only when at least one editable draft is parked or has no grade.
        if (!starting) { JSONObject library = obj("quizLibrary"); for (Iterator<String> it = library.keys(); it.hasNext(); ) { JSONObject item = library.getJSONObject(it.next()); if (QuizDrafts.editable(app.state, item) && (item.optBoolean("parked") || item.optInt("grade") <= 0)) { app.button("Ouer konsepte", this::olderDrafts); break; } } }
        app.button("Terug", this::library);
    }
    private void course(JSONObject course, boolean starting, JSONObject pending) throws Exception {
        // drafts holds the library ids that QuizDrafts matches to this class, and its size picks
        // one of three layouts below.
        List<String> drafts = QuizDrafts.forCourse(app.state, course); app.styledScreen(starting ? "Begin ’n nuwe quiz" : "Oop quiz");
        // With several drafts, picking one parks all the others before it opens; openDraft refuses
        // parked drafts, so the order matters. For example, with d1, d2 and d3, picking d2 parks
        // d1 and d3, and they then show under older drafts.
        if (drafts.size() > 1) { app.label("Kies die ou konsep waarmee jy wil voortgaan. Die ander gaan na Ouer konsepte."); for (String id : drafts) app.button(name(obj("quizLibrary").getJSONObject(id)), () -> { app.saveChange(() -> { for (String other : drafts) if (!other.equals(id)) obj("quizLibrary").getJSONObject(other).put("parked", true); }); openDraft(id); }); }
        else if (drafts.size() == 1) { String id = drafts.get(0); String title = name(obj("quizLibrary").getJSONObject(id)); if (starting) { app.label(title); app.button("Gaan voort met hierdie quiz", () -> openDraft(id)); app.button("Skrap hierdie konsep en begin nuut", () -> new AlertDialog.Builder(app).setTitle("Skrap “" + title + "”?").setMessage("Die app skrap die konsep wanneer jy die nuwe quiz begin.").setNegativeButton("Kanselleer", null).setPositiveButton("Skrap", (d, w) -> app.safe(() -> newDraft(course, pending, id))).show()); } else app.button(title, () -> openDraft(id)); }
        else if (starting) { newDraft(course, pending, ""); return; } else app.label("Geen oop quiz vir dié graad en vak nie.");
        app.button("Terug", () -> chooseCourse(starting, pending));
    }
    /**
     * An empty replacedId means nothing is replaced; otherwise that draft is marked removed and
     * its question-builder entries are dropped while the new draft is created.
     */
    private void newDraft(JSONObject course, JSONObject pending, String replacedId) {
        // The device's current year only fills the hint in the term field.
        app.styledScreen("Begin ’n nuwe quiz"); String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        EditText term = app.input("Termyn, bv. " + year + " Termyn 4", ""); EditText title = app.input("Quiznaam", pending == null ? "" : pending.optString("title"));
        // created is a one-slot array because the lambda cannot assign a local variable. If the
        // replaced draft is not editable, the exception is thrown before it is marked removed and
        // before the new draft is saved. Question-builder keys starting with the old id followed
        // by '|' belong to that draft and are removed through the iterator.
        app.styledButton("Begin quiz", true, () -> { JSONObject draft = new JSONObject().put("id", "draft-" + UUID.randomUUID()).put("grade", course.getInt("grade")).put("subject", course.getString("subject")).put("term", term.getText().toString().trim()).put("title", title.getText().toString().trim()).put("ready", false).put("questions", pending == null ? new JSONArray() : pending.getJSONArray("questions")); if (pending != null && pending.has("sources")) draft.put("sources", pending.getJSONObject("sources")); String[] created = new String[1]; app.saveChange(() -> { if (!replacedId.isEmpty()) { JSONObject old = obj("quizLibrary").getJSONObject(replacedId); if (!QuizDrafts.editable(app.state, old)) throw new Exception("Dié konsep kan nie geskrap word nie."); old.put("removed", true); for (Iterator<String> keys = obj("questionBuilderDrafts").keys(); keys.hasNext(); ) if (keys.next().startsWith(replacedId + "|")) keys.remove(); } created[0] = QuizLibrary.save(app.state, "", draft, now()); }); openDraft(created[0]); });
        app.button("Terug", this::library);
    }
    private void olderDrafts() throws Exception {
        // Uses the same test as the older-drafts button in chooseCourse, so every draft that
        // triggered that button is listed here.
        app.styledScreen("Ouer konsepte"); JSONObject library = obj("quizLibrary"); for (Iterator<String> it = library.keys(); it.hasNext(); ) { String id = it.next(); JSONObject item = library.getJSONObject(id); if (QuizDrafts.editable(app.state, item) && (item.optBoolean("parked") || item.optInt("grade") <= 0)) app.button(name(item), () -> restoreDraft(id)); } app.button("Terug", this::library);
    }
    private void restoreDraft(String id) throws Exception {
        JSONObject draft = obj("quizLibrary").getJSONObject(id); app.styledScreen(name(draft)); app.label("Kies die klas om hierdie ou konsep weer oop te maak."); JSONObject classes = obj("classes");
        // A class matches when its subject equals the draft's, ignoring case and surrounding
        // spaces, and the draft's grade is unset or the same. For example, a draft with subject "
        // wiskunde" and grade 0 matches class "Wiskunde", grade 7; restoring it sets grade 7,
        // clears ready and removes parked, after requireFreeCourse has run.
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) { JSONObject course = classes.getJSONObject(it.next()); if (course.optInt("grade") > 0 && draft.optString("subject").trim().equalsIgnoreCase(course.optString("subject").trim()) && (draft.optInt("grade") <= 0 || draft.optInt("grade") == course.optInt("grade"))) app.button(course.getString("name") + " · Graad " + course.getInt("grade"), () -> { app.saveChange(() -> { QuizDrafts.requireFreeCourse(app.state, course, id); draft.put("grade", course.getInt("grade")).put("ready", false).remove("parked"); }); openDraft(id); }); }
        app.button("Stel ’n klas op", app::classrooms); app.button("Terug", this::olderDrafts);
    }
    /**
     * Guard shared by every path that opens a draft: non-editable or parked drafts throw, and the
     * question editor returns to library().
     */
    private void openDraft(String id) throws Exception { JSONObject draft = obj("quizLibrary").getJSONObject(id); if (!QuizDrafts.editable(app.state, draft) || draft.optBoolean("parked")) throw new Exception("Dié konsep is nie oop nie."); new TeacherQuestions(app, id, this::library).list(); }
    /**
     * Blank or whitespace-only titles are shown as a fixed placeholder.
     */
    private static String name(JSONObject item) { String title = item.optString("title").trim(); return title.isEmpty() ? "Naamlose quiz" : title; }

    void desk() throws Exception { new TestMenus(app).teacherMarks(); }
    private void issueDesk(String id, MainActivity.Job back) throws Exception {
        JSONObject quiz = obj("published").getJSONObject(id); app.styledScreen("Nasien en bywoning"); app.label(quiz.getString("title") + " · " + obj("publishedClassNames").getString(id)); TestMenus.showIssuedAt(app, quiz);
        // Answering counts as ended when there is no session at all or the session carries
        // submissionsClosed; ready becomes true once any student's grade is finalised.
        JSONArray students = obj("classSnapshots").getJSONArray(id); JSONObject results = obj("results"), grades = obj("grades"); JSONObject session = obj("testSessions").optJSONObject(id); boolean answeringEnded = session == null || session.has("submissionsClosed"); boolean ready = false;
        // Results without written answers are graded automatically.
        for (int i = 0; i < students.length(); i++) { JSONObject student = students.getJSONObject(i); String phone = student.getString("phone"), key = id + "|" + phone; JSONObject result = QuizStatus.result(results, id, phone); JSONObject grade = grades.optJSONObject(key); if (result != null && grade == null && result.optDouble("manualMax", -1D) == 0D) { app.saveChange(() -> Gradebook.saveMobileGrade(app.state, result, null, now())); grade = grades.optJSONObject(key); } String received = result == null && grade == null ? (answeringEnded ? "Geen antwoorde ontvang vir dié toetssessie nie" : "Wag vir antwoorde") : "Antwoorde ontvang"; app.label(student.getString("name") + "\n" + received); if (result != null && result.optLong("receivedAtTeacher") > 0) app.label("Ontvang op " + TestMenus.dateTime(result.optLong("receivedAtTeacher"))); if (grade != null && grade.optBoolean("finalised")) { ready = true; app.label(Assessment.score(grade.getDouble("score"), grade.getDouble("total"))); }
            // The attendance button only appears when nothing arrived and answering has ended. The
            // written-marking button appears when the result has manual marks and no finalised
            // grade.
            if (result == null && grade == null && answeringEnded) app.button("Wysig A/N · " + student.getString("name"), () -> attendance(id, phone, back));
            else if (result != null && result.optDouble("manualMax", 0D) > 0D && (grade == null || !grade.optBoolean("finalised"))) app.button("Sien geskrewe antwoorde na · " + student.getString("name"), () -> markWritten(result, back)); }
        // Marks can only be sent once answering has ended and at least one grade shown above is
        // finalised.
        if (answeringEnded && ready) app.button("Stuur punte", () -> app.returnGradedClass(id)); app.button("Terug", back);
    }
    private void markWritten(JSONObject result, MainActivity.Job back) throws Exception {
        String id = result.getString("quizId"); JSONObject quiz = obj("published").getJSONObject(id); app.styledScreen("Sien geskrewe antwoorde na"); app.label(result.getString("name")); Map<String, EditText> marks = new LinkedHashMap<>(); JSONArray questions = quiz.getJSONArray("questions");
        // Only essay questions get a mark field. The LinkedHashMap keys each field by question id
        // and keeps the fields in question order.
        for (int i = 0; i < questions.length(); i++) { JSONObject question = questions.getJSONObject(i); if ("essay".equals(question.getString("type"))) { String key = question.getString("id"); app.label(question.getString("text") + "\n" + ReadableAnswers.answer(question, ReadableAnswers.submitted(result, key))); ExtendedForms.evidence(app, question, ReadableAnswers.submitted(result, key)); marks.put(key, app.input("Punt uit " + question.getDouble("marks"), "")); } }
        // Double.parseDouble throws on a blank or non-numeric field, and that happens before
        // saveChange, so nothing is saved for this student.
        app.button("Stoor punte", () -> { JSONObject values = new JSONObject(); for (Map.Entry<String, EditText> item : marks.entrySet()) values.put(item.getKey(), Double.parseDouble(item.getValue().getText().toString().trim())); app.saveChange(() -> Gradebook.saveMobileGrade(app.state, result, values, now())); issueDesk(id, back); }); app.button("Terug", () -> issueDesk(id, back));
    }
    private void attendance(String id, String phone, MainActivity.Job back) throws Exception {
        // If a result or grade for this student already exists, there is nothing to record, and
        // the screen goes back to the desk.
        if (QuizStatus.result(obj("results"), id, phone) != null || obj("grades").has(id + "|" + phone)) { issueDesk(id, back); return; }
        app.styledScreen("Ontbrekende punt"); app.label(Engine.student(obj("classSnapshots").getJSONArray(id), phone).getString("name"));
        // options holds the stored status values and labels the displayed text; the two arrays are
        // matched by index, so both must keep the same order.
        String[] options = {"Absent — not received", "Received — not submitted", "Maliciously absent — teacher decision"};
        String[] labels = {"A · Afwesig", "N · Versuim", "N · Opsetlike afwesigheid"}; JSONObject previous = obj("attendance").optJSONObject(id + "|" + phone);
        Spinner status = new Spinner(app); status.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, labels)); app.addControl(status);
        // A stored status that is not in options gives indexOf -1, which is clamped to the first
        // entry.
        if (previous != null) status.setSelection(Math.max(0, Arrays.asList(options).indexOf(previous.optString("status"))));
        // A student who acknowledged the session but sent nothing defaults to "not submitted".
        if (previous == null) { JSONObject session = obj("testSessions").optJSONObject(id); if (session != null && session.getJSONObject("acks").has(phone)) status.setSelection(1); }
        EditText reason = app.input("Rede vir besluit", previous == null ? "" : previous.optString("reason")); CheckBox confirmed = check("Bevestig ’n nulpunt vir hierdie toets", previous != null && previous.optBoolean("confirmedZero"));
        // A confirmed zero is rejected while index 0, Absent, is chosen. The attendance entry is
        // read with getJSONObject right after resolve, so this relies on resolve having stored an
        // entry under id|phone.
        app.button("Stoor besluit", () -> { int index = status.getSelectedItemPosition(); if (confirmed.isChecked() && index == 0) throw new Exception("Bevestig eers die omstandighede van die ontbrekende werk."); app.saveChange(() -> { QuizLibrary.resolve(app.state, id, phone, options[index], reason.getText().toString(), now()); obj("attendance").getJSONObject(id + "|" + phone).put("confirmedZero", confirmed.isChecked()); }); issueDesk(id, back); }); app.button("Terug", () -> issueDesk(id, back));
    }
}
