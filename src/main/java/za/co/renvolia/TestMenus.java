/*
 * Drives the teacher's screens for serving a saved quiz to a class, running the live in-class
 * session, serving it again later to chosen learners and reviewing marks, plus the learner's own
 * marks pages. Every screen reads and changes the shared app.state JSON through data(key), using
 * sections such as classes, quizLibrary, published, testSessions, classSnapshots, results and
 * grades. A serve goes from serveSelection through serveOptions to serveDetails, which writes the
 * session and sets activeTest. control then moves the session through receipt acknowledgement,
 * receiptsClosed, submissionsClosed and receiptsCompletedAt. Both activeTest and control close a
 * submission window that has run out before deciding what to show, and classMarks builds a grid
 * whose cell strings also feed the export.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Teacher test menus and issue/grade desks. */
final class TestMenus {
    /**
     * Owning activity; supplies the screen builders, dialogs and the shared state that the methods
     * here read and change.
     */
    private final MainActivity app;
    TestMenus(MainActivity app) { this.app = app; }

    /**
     * Looks up one named section of the shared state through the activity, e.g. data("classes")
     * for the class records.
     */
    private JSONObject data(String key) throws Exception { return app.object(key); }
    /**
     * Copies the keys into a new list so callers can sort it or change the object while iterating;
     * the order is whatever the JSONObject iterator yields.
     */
    private static List<String> keys(JSONObject object) {
        List<String> result = new ArrayList<>(); object.keys().forEachRemaining(result::add); return result;
    }
    /**
     * Delegates the quiz-to-class fit check to QuizDrafts.sameCourse; it is used both to fill the
     * quiz list and again when Continue is pressed.
     */
    static boolean matches(JSONObject quiz, JSONObject classroom) { return QuizDrafts.sameCourse(quiz, classroom); }
    /**
     * A quiz can be served only when it is not flagged removed, its ready flag is true or absent
     * (a missing flag counts as ready), and it has at least one question; an empty questions array
     * leaves it out of the list.
     */
    private boolean ready(JSONObject quiz) {
        return !quiz.optBoolean("removed") && quiz.optBoolean("ready", true) && quiz.optJSONArray("questions") != null && quiz.optJSONArray("questions").length() > 0;
    }
    /**
     * Opens the serve screen with no class or quiz preselected.
     */
    void serve() throws Exception { serveSelection("", ""); }
    /**
     * Builds three linked dropdowns, grade then class then quiz, where each choice refills the
     * next. selectedClass and selectedQuiz, when known, are chosen again, so returning from
     * serveOptions lands on the same choice; either may be empty.
     */
    private void serveSelection(String selectedClass, String selectedQuiz) throws Exception {
        app.styledScreen("Bedien Toets");
        JSONObject classes = data("classes");
        JSONObject library = data("quizLibrary");
        Map<Integer, List<String>> classesByGrade = new TreeMap<>();
        for (String id : keys(classes)) {
            JSONObject item = classes.getJSONObject(id);
            int grade = item.optInt("grade");
            // Only grades 1 to 12 are offered, so a class with grade 0 or no grade never appears
            // here; the TreeMap keeps grades in ascending order.
            if (grade >= 1 && grade <= 12) classesByGrade.computeIfAbsent(grade, ignored -> new ArrayList<>()).add(id);
        }
        // With no graded class the dropdowns would all be empty, so the screen offers class setup
        // instead and stops.
        if (classesByGrade.isEmpty()) { app.label("Stel eers die graad vir ’n klas onder Klasse in."); app.button("Klasse", app::classrooms); app.button("Terug", app::teacher); return; }
        Spinner gradeSpinner = app.framedDropdown("Graad");
        Spinner classSpinner = app.framedDropdown("Klas");
        Spinner quizSpinner = app.framedDropdown("Toetsnaam");
        // grades, classIds and quizIds run parallel to the spinner entries that follow the prompt
        // at position 0, so spinner position p maps to list index p - 1.
        List<Integer> grades = new ArrayList<>(classesByGrade.keySet());
        List<String> classIds = new ArrayList<>();
        List<String> quizIds = new ArrayList<>();
        List<String> gradeLabels = new ArrayList<>(); for (int grade : grades) gradeLabels.add(String.valueOf(grade));
        setChoices(gradeSpinner, "Graad: Kies die graad", "Graad: ", gradeLabels);
        setChoices(classSpinner, "Klas: Kies ’n klas", "Klas: ", Collections.emptyList());
        setChoices(quizSpinner, "Toetsnaam: Kies ’n toets", "Toets: ", Collections.emptyList());
        TextView warning = app.label("");
        // refreshAvailability enables this only once both a class and a quiz are chosen.
        Button nextButton = app.styledButton("Gaan voort", true, () -> {
            String classId = selectedId(classSpinner, classIds), quizId = selectedId(quizSpinner, quizIds);
            // Checks the class and quiz match again with the objects as they are at click time;
            // with no match nothing happens.
            if (!classId.isEmpty() && !quizId.isEmpty() && matches(library.getJSONObject(quizId), classes.getJSONObject(classId))) serveOptions(classId, quizId);
        });
        Button videoButton = app.styledButton("Bedien video", false, () -> {
            String classId = selectedId(classSpinner, classIds);
            if (!classId.isEmpty()) app.chooseClassVideo(classId);
        });
        app.button("Bedien later aan gekose leerlinge", this::laterIssues);
        app.button("Terug", app::teacher);
        // Must be declared before refreshQuizzes, which ends by running it, and both before the
        // listeners that call them.
        MainActivity.Job refreshAvailability = () -> {
            String classId = selectedId(classSpinner, classIds), quizId = selectedId(quizSpinner, quizIds);
            nextButton.setEnabled(!classId.isEmpty() && !quizId.isEmpty());
            videoButton.setEnabled(!classId.isEmpty());
            // The warning shows only when a class is chosen but no ready quiz in the library
            // matches it.
            warning.setText(!classId.isEmpty() && quizIds.isEmpty() ? "Geen gestoorde toetse vir dié graad en vak nie." : "");
        };
        // Refills the quiz list for the chosen class, keeping only ready quizzes that match it;
        // their titles become the labels in library key order.
        MainActivity.Job refreshQuizzes = () -> {
            String classId = selectedId(classSpinner, classIds);
            quizIds.clear(); List<String> labels = new ArrayList<>();
            if (!classId.isEmpty()) {
                JSONObject chosen = classes.getJSONObject(classId);
                for (String id : keys(library)) {
                    JSONObject quiz = library.getJSONObject(id);
                    if (ready(quiz) && matches(quiz, chosen)) { quizIds.add(id); labels.add(quiz.getString("title")); }
                }
            }
            setChoices(quizSpinner, "Toetsnaam: Kies ’n toets", "Toets: ", labels);
            // Restores the remembered quiz only when the chosen class is the remembered one.
            // indexOf gives -1 when that quiz is no longer listed, so the +1 falls back to the
            // prompt at 0.
            quizSpinner.setSelection(classId.equals(selectedClass) ? quizIds.indexOf(selectedQuiz) + 1 : 0);
            refreshAvailability.run();
        };
        // Listeners are attached from the bottom up so each handler can cascade into the next: a
        // grade change refills classes, which refills quizzes, which updates the buttons.
        watchSelection(quizSpinner, refreshAvailability);
        watchSelection(classSpinner, refreshQuizzes);
        watchSelection(gradeSpinner, () -> {
            int index = gradeSpinner.getSelectedItemPosition();
            classIds.clear(); List<String> labels = new ArrayList<>();
            if (index > 0) {
                // index - 1 skips the prompt; e.g. with grades [8, 10], position 2 gives grade
                // 10's class ids.
                classIds.addAll(classesByGrade.get(grades.get(index - 1)));
                for (String id : classIds) {
                    JSONObject item = classes.getJSONObject(id); String name = item.getString("name"), subject = item.optString("subject");
                    // A class with a subject shows as "name · subject", so two classes with one
                    // name in different subjects stay apart.
                    labels.add(subject.isEmpty() ? name : name + " · " + subject);
                }
            }
            setChoices(classSpinner, "Klas: Kies ’n klas", "Klas: ", labels);
            // Preselects the remembered class when it is in this grade, otherwise the prompt (-1 +
            // 1 = 0).
            classSpinner.setSelection(classIds.indexOf(selectedClass) + 1);
            refreshQuizzes.run();
        });
        JSONObject existingClass = classes.optJSONObject(selectedClass);
        // Starts the cascade from a remembered class by selecting its grade; a class whose grade
        // is outside 1 to 12 is absent from grades, so the prompt stays selected.
        if (existingClass != null) gradeSpinner.setSelection(grades.indexOf(existingClass.optInt("grade")) + 1);
        // Sets the buttons and warning for the state the spinners are in at this moment.
        refreshAvailability.run();
    }
    /**
     * Puts the prompt at position 0 ahead of the labels. The closed spinner shows the prompt on
     * its own, or labelPrefix plus the label, while the open list shows the bare entries; both use
     * black text. A spinner with no labels is disabled, leaving only its prompt.
     */
    private void setChoices(Spinner spinner, String prompt, String labelPrefix, List<String> labels) {
        List<String> values = new ArrayList<>(labels.size() + 1); values.add(prompt); values.addAll(labels);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(app, android.R.layout.simple_spinner_item, values) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, view, parent);
                text.setText(position == 0 ? prompt : labelPrefix + getItem(position)); text.setTextColor(Color.BLACK); return text;
            }
            @Override public View getDropDownView(int position, View view, ViewGroup parent) {
                TextView text = (TextView) super.getDropDownView(position, view, parent); text.setTextColor(Color.BLACK); return text;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter); spinner.setEnabled(!labels.isEmpty());
    }
    /**
     * Maps the spinner position back to an id, giving an empty string for the prompt (position 0
     * becomes -1) or for any position past the list.
     */
    private static String selectedId(Spinner spinner, List<String> ids) {
        int position = spinner.getSelectedItemPosition() - 1;
        return position >= 0 && position < ids.size() ? ids.get(position) : "";
    }
    /**
     * Runs the callback through app.safe both when an item is selected and when the selection is
     * cleared, so either case refreshes the controls that depend on it.
     */
    private void watchSelection(Spinner spinner, MainActivity.Job callback) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { app.safe(callback); }
            @Override public void onNothingSelected(AdapterView<?> parent) { app.safe(callback); }
        });
    }
    /**
     * Shows the actions for one chosen quiz and class: set timing, view questions, attach sources
     * while the quiz is not locked, delete, or go back. Back and Delete return to serveSelection
     * with the class kept, so the dropdowns reopen on it.
     */
    void serveOptions(String classId, String quizId) throws Exception {
        JSONObject classroom = data("classes").getJSONObject(classId);
        JSONObject quiz = data("quizLibrary").getJSONObject(quizId);
        app.styledScreen("Bedien Toets · " + classroom.getString("name"));
        app.label(quiz.getString("title"));
        app.styledButton("Stel tyd en duur", true, () -> schedule(quizId, classId));
        // The read-only question viewer gets a callback that rebuilds this screen when it closes.
        app.button("Bekyk vrae", () -> TeacherQuestions.readOnly(app, quiz, () -> serveOptions(classId, quizId)));
        if (!QuizLibrary.locked(app.state, quizId)) app.button("Voeg ’n bron by / Haak vrae", () ->
                new SourceScreens(app, quizId, classId).list());
        app.button("Vee uit", () -> new AlertDialog.Builder(app).setTitle("Verwyder uit jou toetslys?")
            .setMessage("Gestuurde sessies en hulle punte bly beskikbaar.").setNegativeButton("Kanselleer", null)
            .setPositiveButton("Verwyder", (ignored, which) -> app.safe(() -> { app.saveChange(() -> quiz.put("removed", true)); serveSelection(classId, ""); })).show());
        app.button("Terug", () -> serveSelection(classId, quizId));
    }
    /**
     * Opens the timing form with defaults: the quiz's stored instructions, 5 minutes to start, 30
     * minutes of test, 5 minutes for submission, immediate results on and 0 minutes of review
     * delay. This six-element draft has no formal or online flag, so serveDetails treats both as
     * false.
     */
    private void schedule(String quizId, String classId) throws Exception {
        JSONObject quiz = data("quizLibrary").getJSONObject(quizId);
        serveDetails(quizId, classId, new String[]{quiz.optString("instructions"), "5", "30", "5", "true", "0"});
    }
    /**
     * draft holds the form values as strings in the order instructions, start delay, duration,
     * submission window, immediate results, review delay, formal assignment, online delivery; the
     * last two are optional. Viewing the questions rebuilds the form from the current inputs so
     * nothing typed is lost.
     */
    private void serveDetails(String quizId, String classId, String[] draft) throws Exception {
        JSONObject quiz = data("quizLibrary").getJSONObject(quizId);
        app.styledScreen("Stel tyd en duur");
        app.label(quiz.getString("title"));
        EditText instructions = app.input("Leerderinstruksies (opsioneel)", draft[0]);
        instructions.setSingleLine(false);
        app.label("Die begintyd gee jou tyd om ontvangskwitansies te versamel en oopmaaktoestemming te stuur.");
        EditText warningMinutes = app.input("Minute tot begintyd", draft[1]);
        EditText durationMinutes = app.input("Toetstyd in minute", draft[2]);
        EditText submissionMinutes = app.input("Indiening in minute", draft[3]);
        CheckBox immediateResults = new CheckBox(app); immediateResults.setText("Stuur punte dadelik ná indiening");
        immediateResults.setChecked(Boolean.parseBoolean(draft[4])); app.addControl(immediateResults);
        CheckBox formalAssignment = new CheckBox(app); formalAssignment.setText("Bedien as Formele Opdrag");
        // The length check covers the shorter draft from schedule, so the box starts unticked
        // there.
        formalAssignment.setChecked(draft.length > 6 && Boolean.parseBoolean(draft[6])); app.addControl(formalAssignment);
        CheckBox onlineDelivery = onlineChoice(draft.length > 7 && Boolean.parseBoolean(draft[7]));
        app.label("Ontmerk om die punte later vir die klas te stuur.");
        EditText reviewDelay = app.input("Minute ná indieningsluit voor punte oopmaak", draft[5]); reviewDelay.setInputType(InputType.TYPE_CLASS_NUMBER);
        app.button("Bekyk vrae", () -> TeacherQuestions.readOnly(app, quiz, () -> serveDetails(quizId, classId, new String[]{instructions.getText().toString(), warningMinutes.getText().toString(), durationMinutes.getText().toString(), submissionMinutes.getText().toString(), Boolean.toString(immediateResults.isChecked()), reviewDelay.getText().toString(), Boolean.toString(formalAssignment.isChecked()), Boolean.toString(onlineDelivery.isChecked())})));
        app.styledButton("Stuur", true, () -> {
            // Only one test may be active at a time; if activeTest reports one, a dialog explains
            // it and offers its progress screen instead of serving.
            String activeTestId = activeTest();
            if (!activeTestId.isEmpty()) {
                JSONObject activeQuiz = TestSession.quiz(app.state, activeTestId), activeSession = TestSession.session(app.state, activeTestId);
                // A session that is still active after submissionsClosed is waiting for its
                // receipts to be handled, which changes the dialog's title and advice.
                boolean receiptsPending = activeSession.has("submissionsClosed");
                JSONObject activeTiming = TestSession.timing(app.state, activeQuiz);
                // The time submissions close by themselves is the timing closesAt plus the
                // session's window, e.g. a 5-minute window puts it 300,000 ms after closesAt.
                long automaticClosure = activeTiming.getLong("closesAt") + activeSession.getLong("submissionMinutes") * 60_000L;
                new AlertDialog.Builder(app).setTitle(receiptsPending ? "Kwitansies wag om afgehandel te word" : "Daar is reeds ’n aktiewe toets")
                    .setMessage(activeQuiz.getString("title") + "\nBedien op " + dateTime(activeQuiz.optLong("issuedAt"))
                        + (receiptsPending ? "\nIndiening gesluit op " + dateTime(activeSession.optLong("submissionsClosed"))
                           : "\nIndiening sluit op " + dateTime(automaticClosure)) + "\n\nNog nie gestuur nie: " + quiz.getString("title") + (receiptsPending ? "\n\nHandel die ontvangde antwoorde se kwitansies af." : "\n\nHandel die aktiewe toets af of staak dit onder Toetsvordering."))
                    .setNegativeButton("Terug", null).setPositiveButton("Gaan na Toetsvordering", (ignored, which) -> app.safe(() -> control(activeTestId))).show();
                return;
            }
            // Validation runs before anything is written, so a missing online link or an
            // out-of-range value leaves state as it was.
            requireOnlineLink(onlineDelivery);
            // Allowed ranges are 1–120 minutes to start, 1–360 minutes of test, 1–60 minutes for
            // submission and 0–43,200 minutes (30 days) of review delay. With the defaults 5 and
            // 30, the test opens 5 minutes from now and closes 35 minutes from now.
            long prepareMinutes = minutes(warningMinutes, 1, 120), intendedMinutes = minutes(durationMinutes, 1, 360), submissionWindow = minutes(submissionMinutes, 1, 60),
                reviewWindow = minutes(reviewDelay, 0, 43_200), now = System.currentTimeMillis(), openAt = now + prepareMinutes * 60_000L;
            JSONObject rules = new JSONObject().put("opensAt", openAt).put("closesAt", openAt + intendedMinutes * 60_000L)
                .put("gradingMode", "teacher").put("receiptGate", true).put("submissionMinutes", submissionWindow);
            // A deep copy made by writing state out and parsing it back; if any step of serving
            // fails, state is replaced by it so no half-served test remains, and the exception
            // goes on to the caller.
            JSONObject timingBackup = new JSONObject(app.state.toString()); String testId = "";
            try {
                // Serves to this one class and takes the first id of the returned array as the
                // test id.
                testId = QuizLibrary.issue(app.state, quizId, Collections.singletonList(classId), rules, now, instructions.getText().toString()).getString(0);
                if (formalAssignment.isChecked()) data("published").getJSONObject(testId).put("formalAssignment", true);
                if (onlineDelivery.isChecked()) data("published").getJSONObject(testId).put("onlineDelivery", true);
                // Each session starts with an empty acks object; control and teacherProgressText
                // read it with getJSONObject and treat its keys as learners who acknowledged
                // receipt.
                data("testSessions").put(testId, new JSONObject().put("acks", new JSONObject())
                    .put("submissionMinutes", submissionWindow).put("returnGradeOnSubmission", immediateResults.isChecked())
                    .put("gradeReviewDelayMinutes", reviewWindow));
                // Marks the new test as the one active test and persists inside the same guarded
                // block.
                app.state.put("activeTest", testId); app.persist();
            } catch (Exception exception) { app.state = timingBackup; throw exception; }
            // Online tests go to the online sync; the rest go to the in-class progress screen.
            if (onlineDelivery.isChecked()) new OnlineQuiz(app).syncTeacher(testId, null, false); else control(testId);
        });
        app.button("Terug", () -> serveOptions(classId, quizId));
    }
    private long minutes(EditText input, int minimum, int maximum) throws Exception {
        return boundedMinutes(input.getText().toString().trim(), minimum, maximum);
    }
    /**
     * Accepts only a whole number inside [minimum, maximum]; text that does not parse and numbers
     * out of range both throw the same message naming the range, e.g. "90" against 1–60 fails.
     */
    private long boundedMinutes(String value, int minimum, int maximum) throws Exception {
        try { long minutes = Long.parseLong(value); if (minutes >= minimum && minutes <= maximum) return minutes; }
        catch (NumberFormatException expected) { }
        throw new Exception("Vul ’n heelgetal tussen " + minimum + " en " + maximum + " minute in.");
    }
    /**
     * Returns the active test id after clearing stale pointers: the pointer is dropped when the
     * session, published entry or class snapshot is missing, or receipts are already completed.
     * Online tests come back with no timing checks. For the rest, a cancelled session clears the
     * pointer, a run-out submission window is closed, and a closed test with no submissions is
     * completed and reported as none.
     */
    String activeTest() throws Exception {
        String testId = app.state.optString("activeTest"); if (testId.isEmpty()) return testId;
        JSONObject session = data("testSessions").optJSONObject(testId);
        if (session == null || session.has("receiptsCompletedAt") || !data("published").has(testId) || !data("classSnapshots").has(testId))
        { app.saveChange(() -> app.state.remove("activeTest")); return ""; }
        JSONObject quiz = TestSession.quiz(app.state, testId);
        if (OnlineQuiz.online(quiz)) return testId;
        if (session.optBoolean("cancelled")) { app.saveChange(() -> app.state.remove("activeTest")); return ""; }
        long now = System.currentTimeMillis(); closeExpiredSubmissions(testId, session, quiz, now);
        if (session.has("submissionsClosed") && !hasSubmissions(testId, data("classSnapshots").getJSONArray(testId))) {
            completeReceipts(testId); return "";
        }
        return testId;
    }
    /**
     * Goes straight to the active test's controls, otherwise shows the no-active-test menu.
     */
    void teacherProgress() throws Exception {
        String testId = activeTest();
        if (!testId.isEmpty()) { control(testId); return; }
        app.styledScreen("Toetsvordering"); app.label("Geen aktiewe toets nie.");
        app.button("Bedien Toets", this::serve); app.button("Bedien later aan gekose leerlinge", this::laterIssues); app.button("Terug", app::teacher);
    }
    /**
     * Lists earlier serves newest first by issuedAt, skipping later re-serves (those with
     * originalIssue) and serves with no class snapshot, because the learner picker needs that
     * roster.
     */
    private void laterIssues() throws Exception {
        app.styledScreen("Bedien later aan gekose leerlinge");
        JSONObject published = data("published"), snapshots = data("classSnapshots");
        List<String> ids = keys(published);
        ids.sort(Comparator.comparingLong((String id) -> published.optJSONObject(id).optLong("issuedAt")).reversed());
        int shown = 0;
        for (String id : ids) {
            JSONObject issue = published.getJSONObject(id);
            if (issue.has("originalIssue") || !snapshots.has(id)) continue;
            shown++;
            // Each button names the kind, title, class name (the published class name first,
            // falling back to the serve's own) and serve time; the picker offers only learners for
            // whom submittedFamily is false on this serve.
            app.button((issue.optBoolean("formalAssignment") ? "Formele Opdrag" : "Quiz") + " · " + issue.getString("title") + " · "
                + data("publishedClassNames").optString(id, issue.optString("className")) + " · "
                + dateTime(issue.optLong("issuedAt")), () ->
                LearnerSelection.choose(app, snapshots.getJSONArray(id),
                    phone -> !QuizLibrary.submittedFamily(app.state, id, phone),
                    selected -> laterSchedule(id, selected)));
        }
        if (shown == 0) app.label("Geen uitgereikte toetse of formele opdragte nie.");
        app.button("Terug", this::serve);
    }
    /**
     * Prefills a later session for the chosen learners from the original. The duration is the
     * original open-to-close span in whole minutes, e.g. 2,700,000 ms gives 45, used only when it
     * lies in 1–360, otherwise 30; the submission window defaults to the original session's value
     * or 5.
     */
    private void laterSchedule(String originalIssueId, JSONArray selected) throws Exception {
        JSONObject original = data("published").getJSONObject(originalIssueId);
        JSONObject originalRules = Assessment.rules(original);
        JSONObject originalSession = data("testSessions").optJSONObject(originalIssueId);
        long minutes = (originalRules.optLong("closesAt") - originalRules.optLong("opensAt")) / 60_000L;
        app.styledScreen("Stel ’n latere sessie op");
        app.label(original.getString("title") + " · " + selected.length() + " gekose leerlinge");
        EditText warning = app.input("Minute tot begintyd", "5");
        EditText duration = app.input("Werktyd in minute", minutes > 0 && minutes <= 360 ? String.valueOf(minutes) : "30");
        EditText submission = app.input("Indiening in minute",
            String.valueOf(originalSession != null ? originalSession.optLong("submissionMinutes", 5) : 5));
        CheckBox onlineDelivery = onlineChoice(OnlineQuiz.online(original));
        app.styledButton("Bedien aan gekose leerlinge", true, () -> {
            requireOnlineLink(onlineDelivery);
            // Checked at click time, after the online check, because another test may have become
            // active since this screen was built.
            if (!activeTest().isEmpty()) throw new Exception("Handel die aktiewe toets onder Toetsvordering af.");
            long now = System.currentTimeMillis();
            long opensAt = now + minutes(warning, 1, 120) * 60_000L;
            long submissionWindow = minutes(submission, 1, 60);
            JSONObject rules = new JSONObject().put("opensAt", opensAt).put("closesAt", opensAt + minutes(duration, 1, 360) * 60_000L)
                .put("gradingMode", "teacher").put("receiptGate", true).put("submissionMinutes", submissionWindow);
            // A one-element array lets the lambda passed to saveChange hand the new id back out.
            String[] latestIds = new String[1];
            app.saveChange(() -> {
                // The later serve gets its own id; online delivery follows this screen's checkbox,
                // while result return and review delay are copied from the original session,
                // defaulting to off and 0.
                latestIds[0] = QuizLibrary.issueLater(app.state, originalIssueId, selected, rules, now);
                JSONObject latest = data("published").getJSONObject(latestIds[0]);
                if (onlineDelivery.isChecked()) latest.put("onlineDelivery", true);
                else latest.remove("onlineDelivery");
                data("testSessions").put(latestIds[0], new JSONObject().put("acks", new JSONObject())
                    .put("submissionMinutes", submissionWindow)
                    .put("returnGradeOnSubmission", originalSession != null && originalSession.optBoolean("returnGradeOnSubmission"))
                    .put("gradeReviewDelayMinutes", originalSession == null ? 0 : originalSession.optLong("gradeReviewDelayMinutes")));
                // Set in the same saveChange block as the session it points to, so control and
                // syncTeacher see it afterwards.
                app.state.put("activeTest", latestIds[0]);
            });
            if (onlineDelivery.isChecked()) new OnlineQuiz(app).syncTeacher(latestIds[0], null, false);
            else control(latestIds[0]);
        });
        app.button("Terug", this::laterIssues);
    }
    /**
     * Adds the online-delivery checkbox and its hint to the screen and returns it so the caller
     * can read it on submit.
     */
    private CheckBox onlineChoice(boolean selected) {
        CheckBox option = new CheckBox(app); option.setText("Bedien aanlyn via Assessment Power");
        option.setChecked(selected); app.addControl(option);
        app.label("Laat oop vir vanlyn oordrag in die klas."); return option;
    }
    /**
     * Passes when online delivery is off or a web credential is stored; otherwise it throws,
     * stopping the serve before any state changes.
     */
    private void requireOnlineLink(CheckBox option) throws Exception {
        if (!option.isChecked() || !new WebQuizReceiver(app).credential().isEmpty()) return;
        throw new Exception("Koppel die onderwyserfoon eers via Ontvang webwerf Quiz.");
    }
    /**
     * Builds the nine-step checklist for one test by counting over the class snapshot roster. Each
     * step shows ✓ when its count reaches its target and ○ otherwise. Counts nest: release
     * approvals count only among learners who acknowledged receipt, final receipts only among
     * submitters, and mark receipts only among finalised marks.
     */
    String teacherProgressText(String testId, JSONObject session, JSONArray roster) throws Exception {
        JSONObject acks = session.getJSONObject("acks");
        JSONObject expectedReceiptLinks = data("classDeliveries").optJSONObject(testId);
        JSONObject results = data("results");
        JSONObject openApprovalLinks = session.optJSONObject("releaseAcks");
        JSONObject submissionLinks = session.optJSONObject("finalReceiptAcks");
        JSONObject completedRequests = data("gradedDeliveries").optJSONObject(testId);
        JSONObject allGrades = data("grades");
        int receipts = 0, receiptsAcknowledged = 0, submitted = 0, releaseAcknowledged = 0,
            finalReceipts = 0, markable = 0, markReceiptsAcknowledged = 0; String publicTestDigest = null;
        for (int index = 0; index < roster.length(); index++) {
            String phone = roster.getJSONObject(index).getString("phone");
            boolean receiptAcknowledged = acks.has(phone);
            // A learner counts as received if they acknowledged or a class delivery record expects
            // them, which is why step 2 can run ahead of step 3.
            if (receiptAcknowledged || expectedReceiptLinks != null && expectedReceiptLinks.has(phone)) receipts++;
            if (receiptAcknowledged) {
                receiptsAcknowledged++;
                if (openApprovalLinks != null && openApprovalLinks.optBoolean(phone)) releaseAcknowledged++;
            }
            if (QuizStatus.result(results, testId, phone) != null) {
                submitted++;
                if (submissionLinks != null && submissionLinks.optBoolean(phone)) finalReceipts++;
                JSONObject mark = allGrades.optJSONObject(testId + "|" + phone);
                if (mark != null && mark.optBoolean("finalised")) {
                    markable++;
                    if (completedRequests != null && completedRequests.has(phone)) {
                        // The public quiz hash is computed once, on the first learner who needs
                        // it, and reused for the rest of the roster.
                        if (publicTestDigest == null) publicTestDigest = Crypto.hash(Engine.publicQuiz(TestSession.quiz(app.state, testId)).toString());
                        // A mark receipt matches only the current revision, since the expected
                        // value hashes the quiz digest with "|graded|" and the mark's revision; a
                        // re-marked grade needs a new receipt.
                        if (ClassSend.sent(completedRequests, phone, Crypto.hash(publicTestDigest + "|graded|" + mark.getInt("revision"))))
                            markReceiptsAcknowledged++;
                    }
                }
            }
        }
        boolean receiptsClosed = session.has("receiptsClosed"), submissionsClosed = session.has("submissionsClosed");
        // Targets differ by step: 2 and 3 compare with the roster size, 5 and 6 with learners who
        // acknowledged, 8 with submitters and 9 with finalised marks. Step 5 also needs receipts
        // closed and at least one acknowledgement, so with none it stays ○ although 0/0 would
        // match.
        return "✓  1. Toetssessie oopgemaak\n" + (receipts == roster.length() ? "✓" : "○") + "  2. Toetsontvangs aangeteken · " + receipts + "/" + roster.length() + "\n"
            + (receiptsAcknowledged == roster.length() ? "✓" : "○") + "  3. Ontvangskwitansies gekry · " + receiptsAcknowledged + "/" + roster.length() + "\n" + (receiptsClosed ? "✓" : "○") + "  4. Ontvangserkennings gesluit\n"
            + (receiptsClosed && receiptsAcknowledged > 0 && releaseAcknowledged == receiptsAcknowledged ? "✓" : "○") + "  5. Oopmaaktoestemming · " + (receiptsClosed ? releaseAcknowledged + "/" + receiptsAcknowledged + " bevestig" : "wag") + "\n"
            + (receiptsAcknowledged > 0 && submitted == receiptsAcknowledged ? "✓" : "○") + "  6. Antwoorde ingedien · " + submitted + "/" + receiptsAcknowledged + "\n" + (submissionsClosed ? "✓" : "○") + "  7. Indiening gesluit\n"
            + (submitted > 0 && finalReceipts == submitted ? "✓" : "○") + "  8. Finale kwitansies · " + finalReceipts + "/" + submitted + " bevestig\n"
            + (markable > 0 && markReceiptsAcknowledged == markable ? "✓" : "○") + "  9. Punte ontvang · " + markReceiptsAcknowledged + "/" + markable + " bevestig";
    }
    /**
     * Routes the test to the right screen: online tests to the online view, cancelled or completed
     * ones back home, and closed tests with no submissions are completed at once. Otherwise it
     * draws the in-class phase, closing a run-out submission window first, and schedules its own
     * refresh at the next phase boundary.
     */
    void control(String testId) throws Exception {
        JSONObject session = TestSession.session(app.state, testId), quiz = TestSession.quiz(app.state, testId);
        if (OnlineQuiz.online(quiz)) { new OnlineQuiz(app).teacher(testId); return; }
        if (session.optBoolean("cancelled") || session.has("receiptsCompletedAt")) { app.teacher(); return; }
        JSONObject timing = TestSession.timing(app.state, quiz);
        long now = System.currentTimeMillis(), submitClosedAt = timing.getLong("closesAt"); closeExpiredSubmissions(testId, session, quiz, now);
        boolean receiptOpen = !session.has("receiptsClosed"); boolean submitOpen = !session.has("submissionsClosed");
        // Once submissions are closed with nothing submitted there are no receipts to handle, so
        // receipts are completed and the teacher home screen opens.
        if (!submitOpen && !hasSubmissions(testId, data("classSnapshots").getJSONArray(testId))) { finishReceipts(testId); return; }
        app.styledScreen("Toetsvordering");
        // Schedules the next refresh at the next boundary: while receipts are open, opensAt if
        // still ahead, else closesAt; once receipts are closed, closesAt. After closesAt it
        // targets the end of the submission window, e.g. with a 5-minute window, 300,000 ms after
        // closesAt.
        if (submitOpen) app.updateTestControlAt(testId, now < (receiptOpen ? timing.getLong("opensAt") : submitClosedAt) ? (receiptOpen ? timing.getLong("opensAt") : submitClosedAt) : (now < submitClosedAt ? submitClosedAt : submitClosedAt + session.getLong("submissionMinutes") * 60_000L));
        app.label(quiz.getString("title") + " · " + quiz.getString("className")); showIssuedAt(app, quiz);
        app.label("Begin " + time(timing.getLong("opensAt")) + " · Sluit " + time(submitClosedAt) + " · Indiening tot " + time(timing.getLong("closesAt") + session.getLong("submissionMinutes") * 60_000));
        // progressWaiting holds while submissions are open and either receipts are closed or
        // closesAt has not been reached; then the checklist is not drawn here but handed to
        // listenOnTestProgress at the end of this method.
        JSONArray roster = data("classSnapshots").getJSONArray(testId); boolean progressWaiting = submitOpen && (!receiptOpen || now < submitClosedAt);
        if (!progressWaiting) app.label(teacherProgressText(testId, session, roster));
        if (submitOpen && !progressWaiting) {
            // Given progressWaiting, this block runs only while receipts are still open at or
            // after closesAt, so it lists learners with no receipt acknowledgement yet.
            int active = 0; app.label(receiptOpen ? "Leerlinge erken toetsontvangs" : "Wag vir leerlingtoetse");
            for (int index = 0; index < roster.length(); index++) {
                JSONObject learner = roster.getJSONObject(index); String phone = learner.getString("phone");
                boolean receipt = session.getJSONObject("acks").has(phone);
                if (receiptOpen ? !receipt : receipt && !data("results").has(testId + "|" + phone)) { active++; app.label(learner.getString("name")); }
            }
            if (active == 0) app.label("Geen uitstaande name nie.");
        }
        // Closed submissions (with some submitted) complete the receipts; open receipts offer
        // fetching acknowledgements and closing receipt; otherwise the phase is described and,
        // from closesAt on, a manual close is offered.
        if (!submitOpen) completeReceipts(testId);
        else if (receiptOpen) { app.button("Kry ontvangserkennings", () -> app.receiveTestAcknowledgements(testId)); app.button("Sluit leerlingtoetsontvangs", () -> confirmReceiptClosure(testId)); }
        else {
            if (now < timing.getLong("opensAt")) app.label("Hou Toetsvordering oop terwyl leerders oopmaaktoestemming ontvang.");
            else if (now < submitClosedAt) app.label("Toets aan die gang. Indiening open ná sluitingstyd.");
            // The manual close stamps the current time, unlike the automatic close, and redraws
            // the screen.
            if (now >= submitClosedAt) app.button("Sluit toetsontvangs", () -> new AlertDialog.Builder(app).setTitle("Sluit toetsontvangs?")
                .setMessage("Nuwe antwoordlêers vir dié sessie sal geweier word.").setNegativeButton("Kanselleer", null)
                .setPositiveButton("Sluit", (ignored, which) -> app.safe(() -> { closeSubmissions(testId, System.currentTimeMillis()); control(testId); })).show());
        }
        // Results can be viewed once receipts are closed.
        if (!receiptOpen) app.button("Bekyk dié toets se uitslae", () -> new TeacherWorkflow(app).openIssueDesk(testId, this::teacherProgress));
        // Extending is offered only between opensAt and closesAt while submissions are open; the
        // code button appears only after an extension has been stored alongside a secret.
        if (submitOpen && now >= timing.getLong("opensAt") && now < submitClosedAt) {
            app.button("Verleng Toets", () -> extendTest(testId));
            if (session.has("extensionSecret") && session.has("extendedClosesAt"))
                app.button("Wys verlengingskode", () -> showExtensionCode(testId));
        }
        if (submitOpen) app.button("Staak toets", () -> new AlertDialog.Builder(app).setTitle("Staak dié toets?").setMessage("Die sessie sluit en die toets tel nie by die klaspunte nie.")
            .setNegativeButton("Kanselleer", null).setPositiveButton("Staak toets", (ignored, which) -> app.safe(() -> abandon(testId))).show());
        app.button("Terug", app::teacher);
        // Creates the extension secret the first time this screen is drawn after receipts close
        // and before closesAt; later draws keep it because it is only added when absent.
        if (submitOpen && !receiptOpen && now < submitClosedAt && !session.has("extensionSecret"))
            app.saveChange(() -> session.put("extensionSecret", Crypto.randomCode()));
        // Registered last, after any secret is saved, with the checklist text as it stands now.
        if (progressWaiting) app.listenOnTestProgress(testId, teacherProgressText(testId, session, roster));
    }
    /**
     * Adds minutes to the current end while the test runs. The handler reads the session and
     * timing again and refuses unless this test is still active, submissions are open and now lies
     * in [opensAt, closesAt).
     */
    private void extendTest(String testId) throws Exception {
        JSONObject quiz = TestSession.quiz(app.state, testId);
        EditText addedMinutes = new EditText(app); addedMinutes.setInputType(InputType.TYPE_CLASS_NUMBER); addedMinutes.setHint("Ekstra minute");
        new AlertDialog.Builder(app).setTitle("Verleng Toets").setMessage("Voeg minute by die huidige eindtyd. Lees daarna die kode vir die klas voor.")
            .setView(addedMinutes).setNegativeButton("Kanselleer", null).setPositiveButton("Verleng", (ignored, which) -> app.safe(() -> {
                JSONObject session = TestSession.session(app.state, testId); JSONObject timing = TestSession.timing(app.state, quiz); long now = System.currentTimeMillis();
                if (!testId.equals(activeTest()) || session.has("submissionsClosed") || now < timing.getLong("opensAt") || now >= timing.getLong("closesAt"))
                    throw new Exception("Jy kan die tyd verleng terwyl die toets aan die gang is.");
                // The 120-minute cap is measured from the rules' official closesAt rather than
                // from timing's closesAt; if timing already includes an earlier 90-minute
                // extension, adding 40 more gives 130 and is refused.
                long officialClosesAt = Assessment.rules(quiz).getLong("closesAt");
                long extendedClosesAt = timing.getLong("closesAt") + minutes(addedMinutes, 1, TestSession.MAX_EXTRA_MINUTES) * 60_000L;
                if (extendedClosesAt - officialClosesAt > TestSession.MAX_EXTRA_MINUTES * 60_000L)
                    throw new Exception("Die toets kan altesaam met hoogstens 120 minute verleng word.");
                // After saving the new end the screen is redrawn, then either the code dialog or a
                // label with the new end time is shown.
                app.saveChange(() -> session.put("extendedClosesAt", extendedClosesAt)); control(testId);
                if (session.has("extensionSecret")) showExtensionCode(testId);
                else app.label("Nuwe eindtyd: " + dateTime(extendedClosesAt) + ". Leerderfone het die oopmaaktoestemming van hierdie weergawe nodig om hul aftellers te verleng.");
            })).show();
    }
    /**
     * Derives the class code from the test id, the session secret and the total extension in whole
     * minutes past the official close, then shows it in groups of four, e.g. ABCDEFGHIJ as
     * ABCD-EFGH-IJ; substring(8) needs a code of at least 8 characters.
     */
    private void showExtensionCode(String testId) throws Exception {
        JSONObject session = TestSession.session(app.state, testId);
        long extendedClosesAt = session.getLong("extendedClosesAt");
        long officialClosesAt = Assessment.rules(TestSession.quiz(app.state, testId)).getLong("closesAt");
        String code = TestSession.extensionCode(testId, session.getString("extensionSecret"),
            (int) ((extendedClosesAt - officialClosesAt) / 60_000L));
        String formatted = code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8);
        new AlertDialog.Builder(app).setTitle("Verlengingskode")
            .setMessage(formatted + "\n\nNuwe eindtyd: " + dateTime(extendedClosesAt) + "\nLeerders tik Voer verlengingskode in terwyl hul toets nog oop is.")
            .setPositiveButton("Klaar", null).show();
    }
    /**
     * Cancels by setting cancelled and stamping both closing times with one now, clears the active
     * pointer only when it is this test, then announces the cancellation.
     */
    private void abandon(String testId) throws Exception {
        app.saveChange(() -> { long now = System.currentTimeMillis();
            TestSession.session(app.state, testId).put("cancelled", true).put("submissionsClosed", now).put("receiptsClosed", now);
            if (testId.equals(app.state.optString("activeTest"))) app.state.remove("activeTest"); });
        app.announceCancelledQuiz(testId);
    }
    /**
     * Completes receipts and returns to the teacher home screen.
     */
    private void finishReceipts(String testId) throws Exception {
        completeReceipts(testId); app.teacher();
    }

    /**
     * Stamps receiptsCompletedAt, which activeTest and control treat as finished, and clears the
     * active pointer only when it still points at this test.
     */
    private void completeReceipts(String testId) throws Exception {
        app.saveChange(() -> {
            TestSession.session(app.state, testId).put("receiptsCompletedAt", System.currentTimeMillis());
            if (testId.equals(app.state.optString("activeTest"))) {
                app.state.remove("activeTest");
            }
        });
    }

    /**
     * The dialog text depends on acks when it opens, but the handler checks acks again when Close
     * is pressed: with none the session is abandoned, otherwise receiptsClosed is stamped and the
     * screen redrawn.
     */
    void confirmReceiptClosure(String testId) throws Exception {
        boolean noReceipts = TestSession.session(app.state, testId).getJSONObject("acks").length() == 0;
        new AlertDialog.Builder(app).setTitle("Sluit ontvangserkennings?")
            .setMessage(noReceipts ? "As geen ontvangserkennings by sluiting ingekom het nie, word die toetssessie gestaak." : "Net leerders wie se kwitansies reeds ontvang is, sal oopmaaktoestemming kry.")
            .setNegativeButton("Kanselleer", null).setPositiveButton("Sluit", (dialog, which) -> app.safe(() -> {
                JSONObject session = TestSession.session(app.state, testId);
                if (session.getJSONObject("acks").length() == 0) { abandon(testId); return; }
                app.saveChange(() -> session.put("receiptsClosed", System.currentTimeMillis())); control(testId);
            })).show();
    }
    /**
     * True as soon as one roster learner has a result for this test; an empty roster gives false.
     */
    private boolean hasSubmissions(String testId, JSONArray roster) throws Exception {
        JSONObject results = data("results");
        for (int index = 0; index < roster.length(); index++)
            if (QuizStatus.result(results, testId, roster.getJSONObject(index).getString("phone")) != null) return true;
        return false;
    }
    /**
     * Closes submissions once closesAt plus the submission window has passed, stamping the expiry
     * time rather than now so the record shows when the window ended; a session already closed is
     * left alone.
     */
    private void closeExpiredSubmissions(String testId, JSONObject session, JSONObject quiz, long now) throws Exception {
        JSONObject timing = TestSession.timing(app.state, quiz);
        long expiry = timing.getLong("closesAt") + session.getLong("submissionMinutes") * 60_000;
        if (!session.has("submissionsClosed") && now >= expiry) closeSubmissions(testId, expiry);
    }
    /**
     * Stamps submissionsClosed and, if not yet set, receiptsClosed with the same time, then
     * persists; on failure state is restored from a deep copy so neither change stays.
     */
    private void closeSubmissions(String testId, long closedAt) throws Exception {
        JSONObject backup = new JSONObject(app.state.toString());
        try { JSONObject session = TestSession.session(app.state, testId);
            session.put("submissionsClosed", closedAt); if (!session.has("receiptsClosed")) session.put("receiptsClosed", closedAt);
            app.persist(); } catch (Exception exception) { app.state = backup; throw exception; }
    }
    /**
     * Lists one button per distinct class grade. The comparator maps 0 to Integer.MAX_VALUE, so
     * classes with no grade sort last, e.g. {0, 8, 10} shows 8, 10, then Graad onbekend.
     */
    void teacherMarks() throws Exception {
        app.styledScreen("Punte");
        SortedSet<Integer> grades = new TreeSet<>(Comparator.comparingInt((Integer grade) -> grade == 0 ? Integer.MAX_VALUE : grade));
        JSONObject classes = data("classes");
        for (String id : keys(classes)) grades.add(classes.getJSONObject(id).optInt("grade"));
        for (int grade : grades)
            app.button(grade == 0 ? "Graad onbekend" : "Graad " + grade, () -> marksClasses(grade));
        app.button("Terug", app::teacher);
    }
    /**
     * Lists the classes of one grade; grade 0 gathers classes with no grade, since optInt gives 0
     * for them.
     */
    private void marksClasses(int grade) throws Exception {
        app.styledScreen(grade == 0 ? "Punte · graad onbekend" : "Punte · Graad " + grade);
        JSONObject classes = data("classes");
        for (String id : keys(classes)) {
            JSONObject classroom = classes.getJSONObject(id);
            if (classroom.optInt("grade") == grade)
                app.button(classroom.getString("name"), () -> classMarks(id));
        }
        app.button("Terug", this::teacherMarks);
    }
    /**
     * Builds the marks grid for one class: one column per visible closed test, one row per
     * learner, then row totals and a class total row. The same cell strings fill exportRows, which
     * both export buttons reuse.
     */
    private void classMarks(String classroomId) throws Exception {
        JSONObject allIssues = data("published"), grades = data("grades"), sessions = data("testSessions"),
            results = data("results"), attendance = data("attendance"),
            classroom = data("classes").getJSONObject(classroomId);
        app.styledScreen("Punte · " + classroom.getString("name"));
        List<String> issueIds = keys(allIssues);
        // Orders serves by served date and breaks ties by id, so the numbering stays stable.
        issueIds.sort(Comparator.comparingLong((String id) -> servedDate(allIssues.optJSONObject(id)))
            .thenComparing(Comparator.naturalOrder()));
        List<String> testIds = new ArrayList<>(); Map<String, Integer> testNumber = new HashMap<>();
        Map<String, Integer> numberOnServeDate = new HashMap<>();
        for (String id : issueIds) {
            JSONObject issue = allIssues.getJSONObject(id);
            if (!classroomId.equals(issue.optString("classId"))) {
                continue;
            }
            // Numbers this class's tests 1, 2, 3 within each term key in served order, e.g. two
            // tests in term 2 become 1 and 2 and a term 3 test starts again at 1. Numbers are
            // given before the session filter, so an open or cancelled test still takes one.
            String term = termKey(issue);
            testNumber.put(id, numberOnServeDate.merge(term, 1, Integer::sum));
            JSONObject session = sessions.optJSONObject(id);
            // A column is kept for serves with no session record, or whose submissions closed
            // without cancellation; open and cancelled sessions are left out.
            if (session == null || session.has("submissionsClosed") && !session.optBoolean("cancelled")) {
                testIds.add(id);
            }
        }
        // Finds results for these tests that need no manual marking (manualMax 0) but have no
        // grade entry yet, and saves a grade for each before the grid is read.
        List<JSONObject> missedResults = new ArrayList<>();
        for (String resultKey : keys(results)) {
            JSONObject submission = results.getJSONObject(resultKey);
            if (testIds.contains(submission.optString("quizId")) && !grades.has(resultKey)
                && submission.optDouble("manualMax", -1) == 0.0)
                missedResults.add(submission);
        }
        if (!missedResults.isEmpty()) app.saveChange(() -> {
            for (JSONObject submission : missedResults)
                Gradebook.saveMobileGrade(app.state, submission, null, System.currentTimeMillis());
        });
        List<String> visibleTestIds = new ArrayList<>();
        for (String testId : testIds)
            if (!ResultColumns.hidden(app.state, testId)) visibleTestIds.add(testId);
        // Starts with the class's current learners in list order; learners found only in a test
        // snapshot are added after them with their snapshot name.
        Map<String, String> studentNames = new LinkedHashMap<>();
        JSONArray currentStudents = classroom.getJSONArray("students");
        for (int index = 0; index < currentStudents.length(); index++)
            studentNames.put(currentStudents.getJSONObject(index).getString("phone"),
                currentStudents.getJSONObject(index).getString("name"));
        // activeByTest records who was on each test's roster; it decides the D placeholder and the
        // class total's possible marks. A serve with no stored snapshot has an empty roster.
        Map<String, Set<String>> activeByTest = new HashMap<>();
        for (String testId : testIds) {
            Set<String> currentActive = new HashSet<>();
            activeByTest.put(testId, currentActive);
            JSONArray roster = data("classSnapshots").has(testId)
                ? data("classSnapshots").getJSONArray(testId) : new JSONArray();
            for (int index = 0; index < roster.length(); index++) {
                JSONObject student = roster.getJSONObject(index);
                String phone = student.getString("phone");
                currentActive.add(phone);
                studentNames.putIfAbsent(phone, student.getString("name"));
            }
        }
        // Each name is split into surname and given names; the sort then uses an Afrikaans
        // collator at primary strength, which ignores case and accents, by surname and then given
        // names.
        Map<String, List<String>> namesByPhone = new LinkedHashMap<>();
        studentNames.forEach((p, fullName) -> namesByPhone.put(p, splitName(fullName)));
        Collator alphabet = Collator.getInstance(Locale.forLanguageTag("af-ZA"));
        alphabet.setStrength(Collator.PRIMARY);
        List<String> orderedPhones = new ArrayList<>(studentNames.keySet());
        orderedPhones.sort(Comparator.comparing((String p) -> namesByPhone.get(p).get(0), alphabet)
            .thenComparing(p -> namesByPhone.get(p).get(1), alphabet));
        // Export rows mirror the grid: dates, test numbers and counted flags, then one row per
        // learner and the class total, each starting with two name columns.
        List<List<String>> exportRows = new ArrayList<>();
        List<String> dateRow = new ArrayList<>(Arrays.asList("Datum", "")),
            numberRow = new ArrayList<>(Arrays.asList("Van", "Voorname")),
            includedRow = new ArrayList<>(Arrays.asList("Tel vir uitslae", ""));
        TableLayout table = table();
        TableRow header = new TableRow(app), controls = new TableRow(app);
        header.addView(cell("Van", true)); header.addView(cell("Voorname", true));
        controls.addView(cell("Tel vir uitslae", true)); controls.addView(cell("", true));
        // Hidden tests collapse into one placeholder column at the position where they would have appeared.
        Map<Integer, List<String>> hiddenTestsAfterColumn = new TreeMap<>();
        // Keys are positions in the grid without placeholders, counting the two name columns; e.g.
        // tests A, B (hidden), C (hidden), D move the offset to 3 after A, so B and C share key 3
        // and one placeholder.
        int visibleColumnOffset = 2;
        for (String id : testIds) {
            if (ResultColumns.hidden(app.state, id))
                hiddenTestsAfterColumn.computeIfAbsent(visibleColumnOffset, ignored -> new ArrayList<>()).add(id);
            else visibleColumnOffset++;
        }
        // totalByTest holds each test's possible mark; earnedByTest sums earned marks per test
        // over every row for the class total; includedScoredTests are the tests counted in row and
        // class totals.
        Map<String, Double> totalByTest = new HashMap<>(); Map<String, Double> earnedByTest = new HashMap<>();
        Set<String> includedScoredTests = new HashSet<>();
        SimpleDateFormat columnDate = new SimpleDateFormat("dd/MM", Locale.forLanguageTag("af-ZA"));
        for (String testId : visibleTestIds) {
            JSONObject issue = allIssues.getJSONObject(testId); totalByTest.put(testId, Assessment.total(issue));
            if (ResultColumns.counts(app.state, testId)) includedScoredTests.add(testId);
            long serveDate = servedDate(issue);
            // Dates show as dd/MM; a serve with no served time gets an empty cell.
            dateRow.add(serveDate > 0 ? columnDate.format(new Date(serveDate)) : "");
            String number = String.valueOf(testNumber.get(testId)); numberRow.add(number);
            TextView heading = cell(number, true); heading.setContentDescription("Toets " + number + " · " + issue.getString("title"));
            // Tapping the number opens the test's desk or its term note; tapping the ✓/✗ control
            // below it opens the count and hide options.
            heading.setOnClickListener(ignored -> app.safe(() -> testColumn(classroomId, testId, issue)));
            header.addView(heading);
            String included = includedScoredTests.contains(testId) ? "✓" : "✗"; includedRow.add(included);
            TextView includeControl = cell(included, true); includeControl.setContentDescription("Tel vir uitslae · Toets " + number + " · " + included);
            includeControl.setOnClickListener(ignored -> columnOptions(classroomId, testId, issue.optString("title")));
            controls.addView(includeControl);
        }
        dateRow.add(""); dateRow.add(""); numberRow.add("Som"); numberRow.add("Gemiddeld");
        includedRow.add(""); includedRow.add(""); header.addView(cell("Som", true)); header.addView(cell("Gemiddeld", true));
        controls.addView(cell("", true)); controls.addView(cell("", true));
        exportRows.add(dateRow); exportRows.add(numberRow); exportRows.add(includedRow);
        // The date row is added before the header so it sits on top, and passes through marksRow
        // to get the same placeholder gaps.
        marksRow(table, dateRow, hiddenTestsAfterColumn, true);
        int hiddenColumns = 0;
        for (Map.Entry<Integer, List<String>> collapsed : hiddenTestsAfterColumn.entrySet()) {
            // Adds the count of placeholders already inserted, since each shifts later columns
            // right by one; e.g. keys 3 and 5 go in at columns 3 and 6.
            int column = collapsed.getKey() + hiddenColumns++;
            TextView placeholder = cell("⋯", true); placeholder.setContentDescription("Unhide · Wys versteekte toetse");
            placeholder.setTooltipText("Unhide");
            // Tap and long press both open the unhide list for the tests behind this placeholder.
            placeholder.setOnClickListener(ignored -> unhideColumns(classroomId, collapsed.getValue(), allIssues, testNumber));
            placeholder.setOnLongClickListener(ignored -> {
                unhideColumns(classroomId, collapsed.getValue(), allIssues, testNumber); return true;
            });
            header.addView(placeholder, column); controls.addView(cell("", true), column);
        }
        table.addView(header); table.addView(controls);
        for (String phone : orderedPhones) {
            List<String> row = new ArrayList<>(namesByPhone.get(phone));
            double rowEarned = 0, rowPossible = 0;
            // Cell rules in order: a finalised grade shows score/total; a result with manualMax 0
            // shows its score over the test total; any other result shows Nasien; an attendance
            // decision shows A or N and counts 0 only if confirmedZero; a roster learner with none
            // of these shows D and counts 0; anyone else is blank and counts nowhere.
            for (String testId : visibleTestIds) {
                String attemptId = testId + "|" + phone; JSONObject mark = grades.optJSONObject(attemptId);
                JSONObject submission = QuizStatus.result(results, testId, phone); JSONObject decision = attendance.optJSONObject(attemptId);
                double possible = totalByTest.get(testId); Double earned = null;
                // A finalised grade's own total replaces the test's total for this learner's cell
                // and row sum.
                if (mark != null && mark.optBoolean("finalised")) { earned = mark.getDouble("score"); possible = mark.getDouble("total"); }
                else if (submission != null && submission.has("manualMax") && submission.getDouble("manualMax") == 0.0) earned = submission.getDouble("score");
                if (earned != null) row.add(number(earned) + "/" + number(possible));
                else if (submission != null) row.add("Nasien");
                else if (decision != null) { row.add("Absent — not received".equals(decision.optString("status")) ? "A" : "N"); if (decision.optBoolean("confirmedZero")) earned = 0.0; }
                else {
                    boolean uncertain = activeByTest.get(testId).contains(phone); row.add(uncertain ? "D" : ""); if (uncertain) earned = 0.0;
                }
                if (earned != null) {
                    earnedByTest.merge(testId, earned, Double::sum);
                    // Only counted tests feed the row's sum and average, while earnedByTest takes
                    // every earned value for the class total.
                    if (includedScoredTests.contains(testId)) { rowEarned += earned; rowPossible += possible; }
                }
            }
            addTotals(row, rowEarned, rowPossible); exportRows.add(row); marksRow(table, row, hiddenTestsAfterColumn, false);
        }
        List<String> totalRow = new ArrayList<>(Arrays.asList("Klastotaal", "")); double classEarned = 0, classPossible = 0;
        for (String testId : visibleTestIds) {
            double testEarned = earnedByTest.getOrDefault(testId, 0.0);
            // The class possible is roster size times the test total, e.g. 25 learners on a
            // 20-mark test give 500; blank and Nasien cells add nothing to earned.
            double testPossible = activeByTest.get(testId).size() * totalByTest.get(testId);
            totalRow.add(testPossible > 0 ? number(testEarned) + "/" + number(testPossible) : "");
            if (includedScoredTests.contains(testId)) { classEarned += testEarned; classPossible += testPossible; }
        }
        addTotals(totalRow, classEarned, classPossible); exportRows.add(totalRow); marksRow(table, totalRow, hiddenTestsAfterColumn, true);
        app.label("A = afwesig · N = nalatig · D = Decision please: A or N? (tel voorlopig as 0)");
        if (testIds.isEmpty()) app.label("Nog geen toetspunte vir dié klas nie.");
        // The export name base is class name and subject; the email path uses a fixed file name
        // instead.
        String filenameBase = classroom.getString("name") + " · " + classroom.optString("subject");
        app.button("Voer uit", () -> exportMarks(filenameBase, exportRows, false));
        app.button("E-pos", () -> exportMarks(filenameBase, exportRows, true));
        app.button("Terug", () -> marksClasses(classroom.optInt("grade")));
    }
    /**
     * A comma splits surname from given names; otherwise the last word is the surname, e.g. "A B
     * C" gives [C, A B]. A one-word name gives [name, ""], so the result always has two entries
     * for the sort.
     */
    private static List<String> splitName(String fullName) {
        String text = fullName.trim(); int comma = text.indexOf(',');
        if (comma >= 0) return Arrays.asList(text.substring(0, comma).trim(), text.substring(comma + 1).trim());
        String[] pieces = text.split("\\s+(?=\\S+$)", 2);
        return pieces.length == 1 ? Arrays.asList(text, "") : Arrays.asList(pieces[1], pieces[0]);
    }
    /**
     * issuedAt when set, otherwise the rules' opening time, then 0.
     */
    private static long servedDate(JSONObject issue) {
        long issuedAt = issue.optLong("issuedAt");
        return issuedAt > 0 ? issuedAt : testDate(issue);
    }
    /**
     * Builds a year|term key. Term text made only of an optional four-digit year, an optional word
     * termyn, kwartaal, term or quarter, and a digit 1–4 becomes year|digit, e.g. "Term 2" gives
     * servedYear|2. Any other text is kept whole after the served year, and with no served time
     * the year is 0.
     */
    private static String termKey(JSONObject issue) {
        String normalized = issue.optString("term").trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Matcher numbered = Pattern.compile("(?:(\\d{4}) )?(?:(?:termyn|kwartaal|term|quarter) )?([1-4])").matcher(normalized);
        Calendar served = Calendar.getInstance(); long serveTime = servedDate(issue); if (serveTime > 0) served.setTimeInMillis(serveTime);
        int serveYear = serveTime > 0 ? served.get(Calendar.YEAR) : 0;
        if (numbered.matches())
            return (numbered.group(1) == null ? serveYear : numbered.group(1)) + "|" + numbered.group(2);
        return serveYear + "|" + normalized;
    }
    /**
     * Appends sum and percentage, e.g. 15 of 20 gives 15/20 and 75%; with nothing possible both
     * cells stay empty.
     */
    private static void addTotals(List<String> row, double earned, double possible) {
        row.add(possible > 0 ? number(earned) + "/" + number(possible) : "");
        row.add(possible > 0 ? number(100.0 * earned / possible) + "%" : "");
    }
    /**
     * Inserts an empty cell before each column that has a hidden-test placeholder, so every row
     * lines up with the header that gained those placeholders.
     */
    private void marksRow(TableLayout table, List<String> values, Map<Integer, List<String>> hiddenTestsAfterColumn, boolean header) {
        List<String> visibleValues = new ArrayList<>();
        for (int column = 0; column < values.size(); column++) {
            if (hiddenTestsAfterColumn.containsKey(column)) visibleValues.add("");
            visibleValues.add(values.get(column));
        }
        row(table, visibleValues, header);
    }
    /**
     * Tests with an assignments entry open their desk and return here; others show their title and
     * term.
     */
    private void testColumn(String classroomId, String testId, JSONObject issue) throws Exception {
        if (data("assignments").has(testId)) new TeacherWorkflow(app).openIssueDesk(testId, () -> classMarks(classroomId));
        else new AlertDialog.Builder(app).setTitle(issue.getString("title")).setMessage(issue.optString("term"))
            .setPositiveButton("Terug", null).show();
    }
    /**
     * Option 0 flips whether the test counts and leaves it visible; option 1 hides it and keeps
     * its counting.
     */
    private void columnOptions(String classroomId, String testId, String title) {
        boolean included = ResultColumns.counts(app.state, testId);
        new AlertDialog.Builder(app).setTitle(title).setItems(new String[]{included ? "✗ Tel nie vir uitslae nie" : "✓ Tel vir uitslae", "Versteek toets"}, (dialog, option) -> app.safe(() ->
            updateColumn(testId, classroomId, option == 0 ? !included : included, option == 1))).setNegativeButton("Terug", null).show();
    }
    /**
     * Labels each hidden test by number, title and served date; picking one shows it again with
     * its counting unchanged.
     */
    private void unhideColumns(String classroomId, List<String> hiddenTests, JSONObject allIssues, Map<String, Integer> testNumber) {
        String[] labels = hiddenTests.stream().map(id -> {
            JSONObject issue = allIssues.optJSONObject(id);
            return testNumber.get(id) + " · " + issue.optString("title") + " · " + date(servedDate(issue));
        }).toArray(String[]::new);
        new AlertDialog.Builder(app).setTitle("Unhide").setItems(labels, (dialog, option) -> app.safe(() -> {
            String testId = hiddenTests.get(option); updateColumn(testId, classroomId, ResultColumns.counts(app.state, testId), false);
        })).setNegativeButton("Terug", null).show();
    }
    /**
     * Saves the column flags; when counting changes it bumps contributionRevision and removes the
     * test's gradedDeliveries record, then rebuilds the grid. Hiding alone changes neither.
     */
    private void updateColumn(String testId, String classroomId, boolean included, boolean hidden) throws Exception {
        app.saveChange(() -> { boolean totalChanged = ResultColumns.counts(app.state, testId) != included;
            ResultColumns.set(app.state, testId, included, hidden);
            if (totalChanged) { app.state.put("contributionRevision", app.state.optInt("contributionRevision") + 1); data("gradedDeliveries").remove(testId); }
        });
        classMarks(classroomId);
    }
    /**
     * Asks for a file format, then either emails a file named Toets-punte with the format's
     * extension or offers save or share. The saved name turns each run of characters outside
     * letters, digits, dot, underscore and hyphen into one hyphen, e.g. "8A · Science" becomes
     * Toets-punte-8A-Science.
     */
    private void exportMarks(String classroomName, List<List<String>> rows, boolean email) {
        MarksExport.Format[] formats = MarksExport.Format.values(); String[] labels = new String[formats.length];
        for (int index = 0; index < formats.length; index++) labels[index] = formats[index].label;
        new AlertDialog.Builder(app).setTitle("Uitvoer · kies lêerformaat").setItems(labels, (dialog, option) -> {
            MarksExport.Format format = formats[option];
            if (email) { app.safe(() -> app.emailMarks("Toets-punte." + format.extension,
                    MarksExport.make(format, classroomName, rows), format.mime)); return; }
            new AlertDialog.Builder(app).setTitle(format.label).setItems(new String[]{"Stoor op hierdie toestel", "Deel"}, (target, destination) ->
                app.safe(() -> {
                    String filename = "Toets-punte-" + classroomName.replaceAll("[^A-Za-z0-9._-]+", "-") + "." + format.extension;
                    byte[] bytes = MarksExport.make(format, classroomName, rows);
                    if (destination == 0) app.saveExport(filename, bytes, format.mime);
                    else app.shareExport(filename, bytes, format.mime);
                })).show();
        }).show();
    }
    /**
     * Learner side: shows held-grade messages, one per distinct text, for returned grades whose
     * quiz is stored, then a button for all subjects and one per subject.
     */
    void studentArchive() throws Exception {
        app.styledScreen("My punte");
        app.button("Ontvang toetspunte", app::receiveReturnedGrades);
        app.button("Oefenpunte", () -> new PracticeResults(app).learnerMarks());
        Map<String, List<JSONObject>> grades = studentGrades();
        JSONObject returned = data("returnedGrades");
        Set<String> heldMessages = new LinkedHashSet<>();
        for (String quizId : keys(returned)) {
            if (!data("quizzes").has(quizId)) continue;
            String held = app.gradeAccessMessage(quizId, returned.getJSONObject(quizId));
            if (!held.isEmpty()) heldMessages.add(held);
        }
        for (String held : heldMessages) app.label(held);
        if (!heldMessages.isEmpty()) app.button("Kyk weer", this::studentArchive);
        if (grades.isEmpty() && heldMessages.isEmpty()) app.label("Nog geen punte ontvang nie.");
        if (!grades.isEmpty()) {
            app.button("Alle vakke", () -> studentMarksPage(grades));
            for (String subject : grades.keySet())
                app.button(subject, () -> studentMarksPage(Collections.singletonMap(subject, grades.get(subject))));
        }
        app.button("Terug", app::studentHome);
    }
    /**
     * Gathers the learner's rows: released returned grades, declared absences with a code or
     * confirmation that have no returned grade, and receipt-only rows for quizzes with an older
     * receipt but no grade. Rows are sorted by date and grouped by subject, with subject keys
     * compared ignoring case.
     */
    private Map<String, List<JSONObject>> studentGrades() throws Exception {
        Map<String, List<JSONObject>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JSONObject published = data("quizzes"), grades = data("returnedGrades");
        List<JSONObject> rows = new ArrayList<>();
        Set<String> gradedQuizIds = new HashSet<>();
        JSONObject storedReceipts = data("receipts"); long receiptNow = System.currentTimeMillis();
        for (String id : keys(grades)) {
            JSONObject grade = grades.getJSONObject(id), body = published.optJSONObject(id);
            if (body != null) {
                if (!app.gradeReleased(id, grade)) continue;
                // Copies the nested grade before adding subject and date, so the stored returned
                // grade is left as it was.
                JSONObject quiz = body.getJSONObject("quiz"); JSONObject row = new JSONObject(grade.getJSONObject("grade").toString()).put("subject", subject(quiz)).put("date", testDate(quiz));
                // receiptShown marks a graded row whose stored receipt is not recent; the page
                // then adds ✓ after its mark.
                row.put("receiptShown", storedReceipts.has(id) && !app.receiptIsRecent(storedReceipts.getJSONObject(id), receiptNow));
                rows.add(row);
                gradedQuizIds.add(id);
            }
        }
        JSONObject declaredAbsences = data("testZeroMarks");
        for (String absenceKey : keys(declaredAbsences)) {
            JSONObject mark = declaredAbsences.getJSONObject(absenceKey);
            if (!grades.has(absenceKey) && (mark.has("missingCode") || mark.optBoolean("confirmed"))) rows.add(mark);
        }
        for (String id : keys(storedReceipts)) {
            JSONObject body = published.optJSONObject(id);
            if (!gradedQuizIds.contains(id) && body != null && !app.receiptIsRecent(storedReceipts.getJSONObject(id), receiptNow)) {
                JSONObject quiz = body.getJSONObject("quiz");
                rows.add(new JSONObject().put("subject", subject(quiz)).put("date", testDate(quiz)).put("receiptOnly", true));
            }
        }
        // Sorting before grouping keeps each subject's list in date order; subjects that differ
        // only in case share the first one's key.
        rows.sort(Comparator.comparingLong(row -> row.optLong("date"))); for (JSONObject row : rows) result.computeIfAbsent(row.getString("subject"), ignored -> new ArrayList<>()).add(row); return result;
    }
    /**
     * Rebuilds from current state and keeps only the requested subjects; if none remain it returns
     * to the archive screen.
     */
    private void studentMarksPage(Map<String, List<JSONObject>> selected) throws Exception {
        Map<String, List<JSONObject>> all = studentGrades(); all.keySet().retainAll(selected.keySet());
        if (all.isEmpty()) { studentArchive(); return; } app.styledScreen("My punte");
        String learnerName = app.state.optString("learnerName"); JSONObject quizzes = data("quizzes");
        // Uses the stored learner name, else the first non-empty name among stored quizzes, else
        // among declared absences.
        for (String quizId : keys(quizzes)) {
            if (!learnerName.isEmpty()) break; learnerName = quizzes.getJSONObject(quizId).optString("name");
        }
        if (learnerName.isEmpty()) {
            JSONObject declaredAbsences = data("testZeroMarks");
            for (String absenceKey : keys(declaredAbsences)) {
                learnerName = declaredAbsences.getJSONObject(absenceKey).optString("learnerName");
                if (!learnerName.isEmpty()) break;
            }
        }
        if (!learnerName.isEmpty()) app.label(learnerName).setTypeface(null, Typeface.BOLD);
        boolean anyReceiptShown = false;
        for (Map.Entry<String, List<JSONObject>> section : all.entrySet()) {
            app.label(section.getKey() + " Quizzes").setTypeface(null, Typeface.BOLD);
            List<String> dates = new ArrayList<>(); List<String> marks = new ArrayList<>();
            // Decided absences show their code or —, receipt-only rows ✓, receipted grades
            // score/total ✓, and other grades score/total.
            for (JSONObject grade : section.getValue()) { dates.add(date(grade.optLong("date")));
                if (grade.has("decidedAt")) marks.add(grade.optString("missingCode", "—"));
                else if (grade.optBoolean("receiptOnly")) { marks.add("✓"); anyReceiptShown = true; }
                else if (grade.optBoolean("receiptShown")) { marks.add(mark(grade) + " ✓"); anyReceiptShown = true; }
                else marks.add(mark(grade)); }
            TableLayout table = table(); row(table, dates, true); row(table, marks, false);
        }
        app.label("A = Afwesig    N = Niks ingedien" + (anyReceiptShown ? "    ✓ = Ingedien" : ""));
        app.button("Terug", this::studentArchive);
    }
    /**
     * Wraps the table in a horizontal scroller so wide grids scroll sideways.
     */
    private TableLayout table() {
        HorizontalScrollView scroller = new HorizontalScrollView(app); TableLayout table = new TableLayout(app);
        scroller.addView(table); app.addControl(scroller); return table;
    }
    /**
     * A table cell with size 16 text and 12 px padding on each side.
     */
    private TextView cell(String text, boolean bold) {
        TextView value = new TextView(app); value.setText(text); value.setTextSize(16); value.setPadding(12, 12, 12, 12);
        if (bold) value.setTypeface(null, Typeface.BOLD); return value;
    }
    private void row(TableLayout table, List<String> values, boolean bold) {
        TableRow tableRow = new TableRow(app); for (String value : values) tableRow.addView(cell(value, bold)); table.addView(tableRow);
    }
    /**
     * Formats a grade object as score/total.
     */
    private static String mark(JSONObject grade) throws Exception {
        return number(grade.getDouble("score")) + "/" + number(grade.getDouble("total"));
    }
    /**
     * Formats with the Afrikaans locale and at most two decimals, so 2/3 prints with two decimal
     * places.
     */
    private static String number(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag("af-ZA")); format.setMaximumFractionDigits(2); return format.format(value);
    }
    /**
     * Blank subjects become Vak onbekend so every row still has a section.
     */
    private static String subject(JSONObject quiz) {
        String value = quiz.optString("subject").trim(); return value.isEmpty() ? "Vak onbekend" : value;
    }
    /**
     * Adds no label when the serve has no positive issuedAt.
     */
    static void showIssuedAt(MainActivity app, JSONObject issue) {
        long issuedAt = issue.optLong("issuedAt"); if (issuedAt <= 0) return;
        app.label("Bedien op " + dateTime(issuedAt));
    }
    /**
     * Non-positive times show as Onbekend.
     */
    static String dateTime(long time) {
        if (time <= 0) return "Onbekend"; SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy 'om' HH:mm", Locale.forLanguageTag("af-ZA"));
        return format.format(new Date(time));
    }
    /**
     * Short Afrikaans date; non-positive times show as —.
     */
    private static String date(long time) {
        return time > 0 ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag("af-ZA")).format(new Date(time)) : "—";
    }

    /**
     * Short time in the device's default locale.
     */
    private static String time(long value) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(value));
    }

    /**
     * The rules' opensAt, falling back to the packet's issuedAt, then 0.
     */
    private static long testDate(JSONObject packet) {
        return Assessment.rules(packet).optLong("opensAt", packet.optLong("issuedAt"));
    }

    /**
     * Returns the keys ordered by each entry's test date, earliest first.
     */
    private static List<String> byDate(JSONObject source) {
        List<String> ids = keys(source); ids.sort(Comparator.comparingLong(id -> testDate(source.optJSONObject(id))));
        return ids;
    }
}
