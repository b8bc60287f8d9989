/*
 * Builds the teacher-facing behaviour screens: a teacher profile page listing open
 * photo-replacement tasks and incomplete student profiles, a per-student profile with a behaviour
 * history filterable by reporting term, and a form for adding a behaviour report. Every screen is
 * drawn through the shared MainActivity and reads or writes its JSON state, calling persist after
 * changes. Navigation is passed as MainActivity.Job callbacks, so each screen can return to its
 * caller, and the profile screen redraws itself with a chosen period. The add form opens only
 * after a teacher name exists; otherwise the teacher screen is shown first and leads on to the
 * form.
 */
package za.co.renvolia;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the activity reference, so a new instance can be created for each
 * navigation without losing anything.
 */
final class BehaviourScreens {
    private final MainActivity activity;

    BehaviourScreens(MainActivity activity) { this.activity = activity; }

    /**
     * Draws the teacher screen; back runs after a successful save and from the Back button, which
     * lets callers chain onto another screen.
     */
    void teacher(MainActivity.Job back) throws Exception {
        JSONObject t = Behaviour.teacher(activity.state);
        activity.screen("Teacher \u00b7 profile and outstanding tasks");
        activity.label("Your name is recorded automatically on behaviour reports and photograph removals.");
        EditText name = activity.input("Teacher's name", t.optString("name"));
        activity.button("Save teacher profile", () -> {
            if (name.getText().toString().trim().isEmpty()) throw new Exception("Enter your teacher name.");
            t.put("name", name.getText().toString().trim());
            // The teacher name is also stored on each task, so every task whose teacherId matches
            // this teacher is rewritten to keep the displayed responsible-teacher name in step
            // with the profile.
            JSONObject all = activity.object("profileTasks");
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                JSONObject task = all.getJSONObject(it.next());
                if (t.getString("id").equals(task.optString("teacherId"))) task.put("teacherName", t.getString("name"));
            }
            activity.persist(); back.run();
        });
        JSONObject tasks = activity.object("profileTasks");
        int count = 0;
        for (Iterator<String> it = tasks.keys(); it.hasNext(); ) {
            JSONObject task = tasks.getJSONObject(it.next());
            // Only tasks that are still open and assigned to this teacher are counted and listed.
            if (task.optString("status").equals("open") && task.optString("teacherId").equals(t.getString("id"))) {
                count++;
                activity.label("PHOTO REPLACEMENT OUTSTANDING\n" + task.optString("studentName") + "\n"
                        + task.optString("reason") + "\nResponsible teacher: " + task.optString("teacherName"));
            }
        }
        activity.label(count + " outstanding photograph replacement request(s). Quizzes are not blocked.");
        JSONObject classes = activity.object("classes");
        Set<String> missing = new HashSet<>();
        activity.label("Incomplete student profiles in your classes");
        for (Iterator<String> classIds = classes.keys(); classIds.hasNext(); ) {
            JSONArray roster = classes.getJSONObject(classIds.next()).getJSONArray("students");
            for (int i = 0; i < roster.length(); i++) {
                JSONObject person = roster.getJSONObject(i);
                // The set is keyed by student code, so a student who appears in several class
                // rosters is listed and counted once; add runs only for incomplete profiles
                // because of the short-circuit.
                if (!ProfileRules.complete(activity.state, person) && missing.add(person.getString("code")))
                    activity.label(person.getString("name") + " \u00b7 photograph requested");
            }
        }
        activity.label(missing.size() + " student profile(s) flagged. Registration and quizzes remain available.");
        activity.button("Back", back);
    }

    /**
     * Entry point that opens the profile with no period filter, where an empty period means all
     * reporting periods.
     */
    void profile(String classId, JSONObject person, MainActivity.Job back) throws Exception { profile(classId, person, back, ""); }

    private void profile(String classId, JSONObject person, MainActivity.Job back, String period) throws Exception {
        activity.screen(person.getString("name") + " \u00b7 student profile");
        activity.label(ProfileRules.identityLabel(person));
        activity.label("Class: " + activity.object("classes").getJSONObject(classId).getString("name")
                + "\n" + ProfileRules.status(activity.state, person));
        JSONObject photo = ProfileRules.portrait(activity.state, person);
        if (photo != null) StudentProfiles.showImage(activity, photo.optString("jpeg"));
        // Photo tasks are looked up by the student's code, so a student has at most one task entry
        // here.
        JSONObject task = activity.object("profileTasks").optJSONObject(person.getString("code"));
        if (task != null && task.optString("status").equals("open"))
            activity.label("Photograph requested \u00b7 responsible teacher: " + task.optString("teacherName")
                    + "\n" + task.optString("reason"));
        JSONObject photoEvents = activity.object("profileEvents");
        String studentId = Behaviour.identity(activity.state, person);
        for (Iterator<String> it = photoEvents.keys(); it.hasNext(); ) {
            JSONObject event = photoEvents.getJSONObject(it.next());
            // History entries are matched by the identity from Behaviour.identity, not by the code
            // used for tasks.
            if (studentId.equals(event.optString("studentId")))
                activity.label("Photograph history: " + event.optString("action") + "\nTeacher: "
                        + event.optString("teacherName") + "\n"
                        + DateFormat.getDateTimeInstance().format(new Date(event.optLong("recordedAt")))
                        + "\nReason: " + event.optString("reason"));
        }
        activity.button("Skoolgeskiedenis \u00b7 Siekeboeg/Siektesertifikaat", () ->
                new SchoolDay(activity).open(false));
        activity.button("Textbooks \u00b7 issues and returns", () ->
                new TextbookScreens(activity).profile(classId, person,
                        () -> profile(classId, person, back, period)));
        activity.button("Important Events & Dates \u00b7 Active Sports", () ->
                new StudentActivitiesScreens(activity).show(classId, person,
                        () -> profile(classId, person, back, period)));
        activity.label("Local phone records only. Reports from other teachers will appear after school synchronisation is connected.");
        activity.button("Add behaviour report", () -> {
            // Without a teacher name the teacher screen opens first, and its save or Back then
            // continues to the report form.
            if (Behaviour.teacher(activity.state).optString("name").trim().isEmpty())
                teacher(() -> add(classId, person, back));
            else add(classId, person, back);
        });
        // Fetched unfiltered only to build the list of distinct terms for the filter, in
        // first-seen order after the all-periods entry.
        JSONArray all = Behaviour.reports(activity.state, person, "");
        List<String> terms = new ArrayList<>(); terms.add("All reporting periods");
        for (int i = 0; i < all.length(); i++) {
            String t = all.getJSONObject(i).getString("term"); if (!terms.contains(t)) terms.add(t);
        }
        Spinner filter = new Spinner(activity);
        filter.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, terms));
        // A period that is no longer among the terms gives index -1, which Math.max turns into 0,
        // the all-periods entry.
        filter.setSelection(!period.isEmpty() ? Math.max(0, terms.indexOf(period)) : 0);
        activity.addControl(filter);
        activity.button("Show selected period", () -> profile(classId, person, back,
                filter.getSelectedItemPosition() == 0 ? "" : String.valueOf(filter.getSelectedItem())));
        JSONArray rows = Behaviour.reports(activity.state, person, period);
        JSONObject totals = Behaviour.totals(rows);
        activity.label("Positive reports");
        // The first two categories are shown as positive and every remaining category as a
        // concern, so the order of Behaviour.CATEGORIES decides the grouping.
        for (int i = 0; i < 2; i++) summary(totals, Behaviour.CATEGORIES[i]);
        activity.label("Concerns and disciplinary records");
        for (int i = 2; i < Behaviour.CATEGORIES.length; i++) summary(totals, Behaviour.CATEGORIES[i]);
        activity.label("Dated report history");
        if (rows.length() == 0) activity.label("No reports for this period.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject e = rows.getJSONObject(i);
            activity.label(e.getString("category") + "\n"
                    + DateFormat.getDateTimeInstance().format(new Date(e.getLong("recordedAt")))
                    + " \u00b7 " + e.getString("term") + "\nTeacher: " + e.getString("teacherName")
                    + " \u00b7 " + e.getString("className")
                    + (e.optString("note").isEmpty() ? "" : "\nNote: " + e.getString("note"))
                    + (e.optString("action").isEmpty() ? "" : "\nAction: " + e.getString("action"))
                    + (e.optString("outcome").isEmpty() ? "" : "\nOutcome: " + e.getString("outcome")));
        }
        activity.persist();
        activity.button("Back to class", back);
    }

    /**
     * Expects totals to map each category to an object with count, teachers and a byTeacher map of
     * name and count entries; a missing category throws.
     */
    private void summary(JSONObject totals, String category) throws Exception {
        JSONObject t = totals.getJSONObject(category);
        activity.label(category + ": " + t.getInt("count") + " reports from " + t.getInt("teachers") + " teacher(s)");
        JSONObject contributors = t.getJSONObject("byTeacher");
        for (Iterator<String> it = contributors.keys(); it.hasNext(); ) {
            JSONObject teacher = contributors.getJSONObject(it.next());
            activity.label("  " + teacher.getString("name") + ": " + teacher.getInt("count"));
        }
    }

    private void add(String classId, JSONObject person, MainActivity.Job back) throws Exception {
        activity.screen("Behaviour report \u00b7 " + person.getString("name"));
        activity.label("Teacher: " + Behaviour.teacher(activity.state).getString("name")
                + "\nClass: " + activity.object("classes").getJSONObject(classId).getString("name")
                + "\nDate recorded automatically on save.");
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so dividing by 3 gives the quarter: May is month 4, 4 / 3
        // + 1 = 2, giving "<year> Term 2".
        String defaultTerm = now.get(Calendar.YEAR) + " Term " + (now.get(Calendar.MONTH) / 3 + 1);
        List<String> periods = new ArrayList<>();
        // Offers four terms for each of last year, this year and next year, twelve entries in all.
        for (int y = now.get(Calendar.YEAR) - 1; y <= now.get(Calendar.YEAR) + 1; y++)
            for (int term = 1; term <= 4; term++) periods.add(y + " Term " + term);
        activity.label("Reporting term");
        Spinner term = new Spinner(activity);
        term.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, periods));
        // The last term used is preselected when it is still in the list; otherwise the current
        // term is, which is always present because the current year is included.
        term.setSelection(periods.indexOf(activity.state.optString("behaviourTerm", defaultTerm)) >= 0
                ? periods.indexOf(activity.state.optString("behaviourTerm", defaultTerm)) : periods.indexOf(defaultTerm));
        activity.addControl(term);
        List<CheckBox> options = new ArrayList<>();
        // Checkboxes are added in CATEGORIES order, so checkbox index i maps straight back to
        // CATEGORIES[i] when saving.
        for (String category : Behaviour.CATEGORIES) {
            CheckBox c = new CheckBox(activity); c.setText(category); activity.addControl(c); options.add(c);
        }
        activity.label("Factual note \u00b7 optional");
        EditText note = activity.input("Note", "");
        note.setSingleLine(false);
        LinearLayout discipline = new LinearLayout(activity);
        discipline.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Disciplinary action and outcome \u00b7 optional");
        discipline.addView(title);
        EditText action = new EditText(activity), outcome = new EditText(activity);
        action.setHint("Action taken"); outcome.setHint("Outcome / follow-up");
        discipline.addView(action); discipline.addView(outcome);
        discipline.setVisibility(LinearLayout.GONE);
        activity.addControl(discipline);
        // The sixth category reveals the disciplinary action and outcome fields.
        options.get(5).setOnCheckedChangeListener((v, checked) ->
                discipline.setVisibility(checked ? LinearLayout.VISIBLE : LinearLayout.GONE));
        activity.button("Save report", () -> {
            List<String> chosen = new ArrayList<>();
            // Action and outcome text are passed even when the disciplinary fields are hidden, so
            // text typed before unticking is still saved.
            for (int i = 0; i < options.size(); i++) if (options.get(i).isChecked()) chosen.add(Behaviour.CATEGORIES[i]);
            Behaviour.add(activity.state, classId, person, chosen, String.valueOf(term.getSelectedItem()),
                    note.getText().toString(), action.getText().toString(), outcome.getText().toString(),
                    System.currentTimeMillis());
            // Remembers the chosen term so the next report form opens on it.
            activity.state.put("behaviourTerm", String.valueOf(term.getSelectedItem()));
            activity.persist();
            // After saving, the profile opens filtered to the term just used, so the new report is
            // visible at once.
            profile(classId, person, back, String.valueOf(term.getSelectedItem()));
        });
        // Cancel opens the unfiltered profile instead of any earlier filter.
        activity.button("Cancel", () -> profile(classId, person, back));
    }
}
