/*
 * Builds every screen of an offline classroom quiz app on one activity, taking the teacher or
 * student path from the "role" key in the shared JSON state. Teacher screens keep classes under
 * "classes", keyed by random UUIDs, and edit a copied student list that is written back to both
 * the selected class and "roster" only on save. The JSON quiz editor publishes editions against
 * that roster. Student screens enrol the phone, then show the latest received quiz, receipts and
 * grade access. Button callbacks are typed as Job so they may throw, and state changes are written
 * out with persist.
 */
package za.co.renvolia;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout page;
    /**
     * Shared JSON store for this activity and the helper screens built with it; keys used here
     * include role, phone, code, classes, selectedClass, roster, editor, published and quizzes.
     */
    JSONObject state;
    private boolean studentMenuVisible;

    /**
     * Both stay at Long.MAX_VALUE, meaning no boundary is known, until studentHome sets them from
     * the latest quiz deadline and the receipt menu boundary.
     */
    private long todayTransition = Long.MAX_VALUE;
    private long receiptMenuTransition = Long.MAX_VALUE;

    /**
     * Unlike Runnable, run may throw checked exceptions, so callbacks can call JSONObject.put or
     * getString directly.
     */
    interface Job { void run() throws Exception; }

    /**
     * Reuses addButton for the label and click handling, then restyles it: a ripple over
     * outlinedSurface(primary), white text on primary buttons and 0xff6b2038 text otherwise.
     * Layout is full width (-1, MATCH_PARENT) by wrap-content height (-2), with at least 48dp
     * height and an 8dp gap below.
     */
    Button styledButton(String label, boolean primary, Job job) {
        Button b = addButton(label, job);
        int ripple = primary ? 0x33ffffff : 0x226b2038;
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple),
                outlinedSurface(primary), null));
        b.setTextColor(primary ? 0xffffffff : 0xff6b2038);
        b.setMinHeight(dp(48));
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = dp(8);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * optString returns "" for a missing key, so a phone with no stored role gets the role choice;
     * any other stored value than "teacher" goes to the student home through safe.
     */
    void home() {
        screen("Classroom Quiz · prototype");
        label("Works offline. Send quizzes directly or share class files through SHAREit or the Android share menu.");
        String role = state.optString("role");
        if (role.isEmpty()) {
            label("Choose this phone’s role. Teacher data and student data stay on their respective phones.");
            button("Onderwyser · koppel skoolrekening", () -> new SchoolClasses(this).open());
            button("Leerderregistrasie met klas-QR", () -> new SchoolRegistration(this).learner());
            // The role is stored and persisted before the teacher menu is built, so the next
            // launch skips this choice.
            button("Set up teacher phone", () -> { state.put("role", "teacher"); persist(); teacher(); });
            button("Set up student phone", this::enrol);
        } else if (role.equals("teacher")) teacher();
        else safe(this::studentHome);
    }

    void addControl(View view) { page.addView(view); }

    JSONObject sampleQuiz() throws Exception { return new JSONObject(asset("sample-quiz.json")); }

    void sharePrepared(String filename, JSONObject packet) throws Exception {
        sharePackage(filename, packet);
    }

    /**
     * Once-off enrolment: the phone and code are stored in the form Crypto.phone and Crypto.code
     * return, and the code field is masked as a password.
     */
    private void enrol() {
        screen("Student · once-off enrolment");
        label("Ask your teacher for your registered number and private enrolment code. Use +27… rather than a local 0… number.");
        EditText phone = input("Registered phone number", "");
        EditText code = input("32-character enrolment code", "");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("Register this phone", () -> {
            state.put("phone", Crypto.phone(phone.getText().toString()));
            state.put("code", Crypto.code(code.getText().toString()));
            // Role is written only after both Crypto calls return, so a throw from either leaves
            // the phone unenrolled and persist unreached.
            state.put("role", "student");
            persist();
            studentHome();
        });
        button("Back", this::home);
    }

    void teacher() {
        // If the class or quiz data cannot be prepared, the menu is not built at all and only the
        // error is shown.
        try { ensureClasses(); } catch (Exception e) { error("Could not load classroom lists: " + e.getMessage()); return; }
        safe(() -> {
            TestMenus menus = new TestMenus(this);
            menus.activeTest();
            styledScreen("Onderwyser");
            styledButton("Bou Toets", true, () -> new TeacherWorkflow(this).library());
            button("Bedien Toets", menus::serve);
            button("Roll call", () -> new RollCall(this).teacher());
            button("Quiz connection alerts", () -> new RollCall(this).quizAlerts());
            button("Toetsvordering", menus::teacherProgress);
            button("Quiz Argief", () -> new HistoryScreens(this).teacher());
            button("Ontvang webwerf Quiz", () -> new WebQuizReceiver(this).open());
            button("Skryfopdragte", () -> new WritingTasks(this).home());
            button("Bou vrae uit Beginmateriaal", () -> new WebSourceUpload(this).open());
            button("Klasse", this::classrooms);
            button("Punte", menus::teacherMarks);
        });
    }
    void runQuizMenu() throws Exception {
        styledScreen("Teacher · run a quiz");
        styledButton("Send a quiz", true, this::sendQuizzes);
        button("Submitted / outstanding · receipts", this::quizSubmissionMenu);
        button("Back", this::teacher);
    }

    /**
     * Marking entry point; Back returns to the teacher menu rather than to a caller.
     */
    private void markingMenu() throws Exception {
        styledScreen("Teacher · marking & results");
        button("View collected answers", this::results);
        button("Punte", () -> new TeacherWorkflow(this).desk());
        button("Back", this::teacher);
    }

    /**
     * Passes itself as the return callback to BehaviourScreens, so the profile screen comes back
     * here.
     */
    private void teacherTools() throws Exception {
        screen("Teacher · settings & tools");
        button("Klasregister · Siekeboeg/Siektesertifikaat", () -> new SchoolDay(this).open(false));
        button("Export Quiz Results", () -> new TestMenus(this).teacherMarks());
        button("Teacher profile · name and photo requests", () -> new BehaviourScreens(this).teacher(this::teacherTools));
        button("Voer vasvralêer in", "Kies ’n vasvralêer wat reeds op jou foon beskikbaar is.", () -> pick("author"));
        button("Stoor alle antwoorde en punte as sigbladlêer",
                "Stoor ’n CSV-lêer met besonderhede van alle ingediende antwoorde op hierdie toestel.", this::csv);
        button("Stoor rugsteun van onderwyserdata", () -> {
            new android.app.AlertDialog.Builder(this).setTitle("Stoor rugsteun")
                    .setMessage("Die lêer bevat klasse, vasvrae, punte, registrasiekodes en antwoordsleutels. Hou dit privaat.")
                    .setPositiveButton("Stoor", (d, w) -> safe(() -> write("teacher-private-backup.json", state.toString(2), "application/json")))
                    .setNegativeButton("Kanselleer", null).show();
        });
        button("Terug", this::teacher);
    }

    /**
     * Runs on entry to the teacher menu and the class screens and after creating or choosing a
     * class. Each call forces profilePhotoRequired to false, replaces billingPlan with the current
     * configuration and persists, so stored values for these two keys never survive it.
     */
    private void ensureClasses() throws Exception {
        Classrooms.ensure(state);
        QuizLibrary.ensure(state);
        state.put("profilePhotoRequired", false);
        state.put("billingPlan", BillingPlan.configuration());
        persist();
    }
    private JSONObject selectedClass() throws Exception { return Classrooms.selected(state); }

    /**
     * Lists every class as a label plus its own buttons. Each lambda captures that iteration's id
     * and item, so the buttons act on the right class even though they run later.
     */
    void classrooms() throws Exception {
        ensureClasses();
        styledScreen("Klasse");
        button("Skep klas", () -> {
            EditText name = new EditText(this); name.setHint("Class name, e.g. Grade 8 Afrikaans A");
            new android.app.AlertDialog.Builder(this).setTitle("New classroom").setView(name)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Create", (d, w) -> safe(() -> {
                        String title = name.getText().toString().trim();
                        if (title.isEmpty()) throw new Exception("Enter a classroom name.");
                        // A random UUID key keeps a new class from colliding with an existing one
                        // that has the same name.
                        String newId = UUID.randomUUID().toString();
                        object("classes").put(newId, new JSONObject().put("name", title).put("students", new JSONArray()));
                        state.put("selectedClass", newId);
                        // ensureClasses runs before classList so the new class and its selection
                        // are saved before its list editor opens.
                        ensureClasses(); classList();
                    })).show();
        });
        button("Skoolregistrasie · haal toewysings af", () -> new SchoolClasses(this).open());
        button("Voer ’n klas in", () -> pick("classroom"));
        button("Voer ’n klas uit", this::exportClassrooms);
        button("Laai klaslyste op na ClassRanger", () -> new WebClassRosters(this).open());
        JSONObject classes = object("classes"); Iterator<String> it = classes.keys();
        while (it.hasNext()) {
            String id = it.next(); JSONObject item = classes.getJSONObject(id);
            label(item.getString("name") + " · " + item.getJSONArray("students").length() + " students"
                    + (id.equals(state.getString("selectedClass")) ? " · SELECTED" : ""));
            // Only classes holding a schoolClaim get a registration button.
            if (item.has("schoolClaim")) {
                button("Registrasie · " + item.optString("schoolLabel"), () -> new SchoolRegistration(this).teacher(id));
            }
            button("Choose / edit this class", () -> { state.put("selectedClass", id); ensureClasses(); classList(); });
            button("Stel graad en vak · " + item.getString("name"), () -> {
                styledScreen("Graad en vak · " + item.getString("name"));
                // Prefills the stored grade when one exists; optString turns the stored integer
                // back into text.
                EditText grade = input("Graad (1–12)", item.has("grade") ? item.optString("grade") : "");
                EditText subject = input("Vak", item.optString("subject"));
                button("Stoor", () -> {
                    String value = grade.getText().toString().trim();
                    String name = subject.getText().toString().trim();
                    // The whole string must match: "7" and "12" pass, while "07", "0", "13" and ""
                    // fail. An empty subject also fails. The grade is stored as an int.
                    if (!value.matches("([1-9]|1[0-2])") || name.isEmpty()) {
                        throw new Exception("Kies ’n graad van 1 tot 12 en vul die vak in.");
                    }
                    item.put("grade", Integer.parseInt(value)).put("subject", name); persist(); classrooms();
                });
                button("Terug", this::classrooms);
            });
            button("Rename this class", () -> {
                EditText name = new EditText(this); name.setText(item.getString("name"));
                new android.app.AlertDialog.Builder(this).setTitle("Classroom name").setView(name)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Save", (d, w) -> safe(() -> {
                            String title = name.getText().toString().trim();
                            if (title.isEmpty()) throw new Exception("Enter a classroom name.");
                            item.put("name", title); persist(); classrooms();
                        })).show();
            });
        }
        button("Instellings en rugsteun", this::teacherTools);
        button("Terug", this::teacher);
    }

    /**
     * One button per class opens a dialog that either saves the exported packet to a file or
     * shares its UTF-8 bytes with the Android share menu.
     */
    private void exportClassrooms() throws Exception {
        styledScreen("Voer ’n klas uit");
        JSONObject classes = object("classes");
        Iterator<String> it = classes.keys();
        while (it.hasNext()) {
            JSONObject classroom = classes.getJSONObject(it.next());
            button(classroom.getString("name"), () -> {
                JSONObject packet = Classrooms.exportClass(classroom);
                new android.app.AlertDialog.Builder(this).setTitle("Voer klas uit")
                        .setMessage("Die lêer bevat telefoonnommers en private inskrywingskodes. Deel dit slegs met gemagtigde personeel.")
                        .setNegativeButton("Kanselleer", null)
                        .setNeutralButton("Stoor lêer", (d, w) -> write("ClassPower-klas.json", packet.toString(), "application/json"))
                        .setPositiveButton("Deel lêer", (d, w) -> safe(() -> shareFile("ClassPower-klas.json",
                                packet.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json",
                                "Deel klaslys met ’n onderwyser", true)))
                        .show();
            });
        }
        button("Terug", this::classrooms);
    }

    /**
     * Round-trips the students through a string to get a deep copy. Edits then touch only this
     * copy until saved, which lets "Back without saving edits" drop them.
     */
    private void classList() throws Exception {
        classListEditor(new JSONArray(selectedClass().getJSONArray("students").toString()));
    }

    /**
     * The same rows array is passed through the add, view, edit and remove screens, so edits build
     * up until saveClassRows. The 45 is only shown in the label.
     */
    void classListEditor(JSONArray rows) throws Exception {
        screen("Class list · " + selectedClass().getString("name"));
        label(rows.length() + " / 45 students. Save changes before publishing. Existing published quizzes retain their original students and keys.");
        button("Add a student to " + selectedClass().getString("name"), () -> studentForm(rows, -1));
        // Saves the working rows first, so the registration step sees the current list.
        button("Confirm registration", () -> {
            saveClassRows(rows);
            new SchoolRegistration(this).manualList(state.getString("selectedClass"), this::classList);
        });
        button("View existing students", () -> {
            screen("View existing students · " + selectedClass().getString("name"));
            button("Alphabetical list", () -> classStudents(rows, false));
            button("Thumbnail view · pick a student to edit", () -> classStudents(rows, true));
            button("Back", () -> classListEditor(rows));
        });
        button("Save class list and use this class", () -> {
            saveClassRows(rows); classrooms();
        });
        button("Back without saving edits", this::classrooms);
    }

    /**
     * Copies the rows again and runs Engine.roster only on a non-empty list. An exception there
     * stops before saveChange, leaving the stored class untouched. The roster key gets its own
     * copy, so the class and the roster never share one array.
     */
    private void saveClassRows(JSONArray rows) throws Exception {
        JSONArray saved = new JSONArray(rows.toString());
        if (saved.length() > 0) Engine.roster(saved);
        saveChange(() -> { selectedClass().put("students", saved); state.put("roster", new JSONArray(saved.toString())); });
    }

    /**
     * Sorts row indices instead of the rows, so each button still passes the real position in rows
     * to classStudent and a later remove deletes the right entry. Collator orders names by the
     * device locale.
     */
    private void classStudents(JSONArray rows, boolean thumbnails) throws Exception {
        screen((thumbnails ? "Thumbnail view · " : "Alphabetical list · ") + selectedClass().getString("name"));
        java.util.List<Integer> order = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) order.add(i);
        java.text.Collator alphabetical = java.text.Collator.getInstance();
        order.sort((first, second) -> alphabetical.compare(rows.optJSONObject(first).optString("name"), rows.optJSONObject(second).optString("name")));
        if (order.isEmpty()) label("No students in this class yet.");
        // Thumbnails go in a two-column grid. Each tile has width 0 and column weight 1, so the
        // two columns split the width evenly.
        GridLayout grid = new GridLayout(this); grid.setColumnCount(2);
        if (thumbnails) addControl(grid);
        for (int idx : order) {
            final int index = idx;
            JSONObject person = rows.getJSONObject(index);
            String caption = person.getString("name");
            if (!thumbnails) {
                button(caption, () -> classStudent(rows, index, false));
            } else {
                Button tile = new Button(this); tile.setText(caption); tile.setAllCaps(false);
                JSONObject photo = ProfileRules.portrait(state, person);
                if (photo != null) StudentProfiles.setThumbnail(tile, photo.optString("jpeg"));
                GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
                p.width = 0; grid.addView(tile, p);
                tile.setOnClickListener(button -> safe(() -> classStudent(rows, index, true)));
            }
        }
        button("Back", () -> classListEditor(rows));
    }

    /**
     * Shows one student from the working rows. Edits and removal change only those rows; nothing
     * is stored until the class list is saved.
     */
    void classStudent(JSONArray rows, int index, boolean thumbnails) throws Exception {
        JSONObject person = rows.getJSONObject(index);
        screen(person.getString("name"));
        label(ProfileRules.identityLabel(person) + "\nPhone: " + person.getString("phone") + "\n" + ProfileRules.status(state, person));
        JSONObject portrait = ProfileRules.portrait(state, person);
        if (portrait != null) StudentProfiles.showImage(this, portrait.optString("jpeg"));
        button("Edit student", () -> studentForm(rows, index));
        button("Student profile · behaviour", () -> new BehaviourScreens(this).profile(state.getString("selectedClass"), person,
                () -> classStudent(rows, index, thumbnails)));
        button("Show enrolment code", () -> {
            TextView code = new TextView(this); code.setText(person.getString("code"));
            code.setTextSize(20); code.setPadding(24, 24, 24, 24); code.setTextIsSelectable(true);
            new android.app.AlertDialog.Builder(this).setTitle("Private code · " + person.getString("name"))
                    .setView(code).setPositiveButton("Close", null).show();
        });
        button("Remove student", () -> new android.app.AlertDialog.Builder(this)
                .setTitle("Remove from this class?")
                .setMessage("Earlier published quizzes and results are kept.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (d, w) -> safe(() -> { rows.remove(index); classStudents(rows, thumbnails); })).show());
        button("Back", () -> classStudents(rows, thumbnails));
    }






    /**
     * Index -1 is passed from the add button; otherwise it is the row being edited.
     */
    private void studentForm(JSONArray rows, int index) throws Exception {
        new StudentProfiles(this).edit(rows, index);
    }

    private String asset(String name) throws Exception {
        // try-with-resources closes the asset stream even when read throws.
        try (InputStream in = getAssets().open(name)) { return read(in); }
    }
    /**
     * The sample asset is read each time this screen opens, even when a saved draft is used,
     * because it is the default argument to optString.
     */
    private void quizEditor() throws Exception {
        styledScreen("Teacher · quiz authoring");
        label("Question editor uses JSON for now. Publishing prepares the quiz for your saved class. If the quiz or class changed, a new edition is created automatically.");
        EditText text = editor(state.optString("editor", asset("sample-quiz.json")));
        button("Validate and save draft", () -> {
            // A draft is saved only if it parses as JSON and passes Engine.validate; it is stored
            // re-indented.
            JSONObject q = new JSONObject(text.getText().toString()); Engine.validate(q, true);
            state.put("editor", q.toString(2)); persist(); label("Draft saved.");
        });
        button("Publish and send quiz", () -> {
            JSONObject q = new JSONObject(text.getText().toString()); Engine.validate(q, true);
            // Publishing needs a roster, which only a saved class list creates.
            if (!state.has("roster")) throw new Exception("Save your class list before publishing a quiz.");
            org.json.JSONArray roster = Engine.roster(state.getJSONArray("roster"));
            JSONObject published = object("published"); JSONObject snapshots = object("classSnapshots");
            // publishEdition may return a different quiz object, so the id, the editor text and
            // the send all use the returned q.
            q = Engine.publishEdition(q, roster, published, snapshots);
            String id = q.getString("id");
            // Records which class name each published id was prepared for.
            object("publishedClassNames").put(id, selectedClass().getString("name"));
            state.put("editor", q.toString(2)); persist(); sendQuiz(id);
        });
        button("Back", this::teacher);
    }
    // ---- Student ----
    void studentHome() throws Exception {
        reconcileAttempts(false);
        if (showActiveWait()) return;
        styledScreen("Leerder"); studentMenuVisible = true;
        String latest = latestReceivedQuiz();
        // latestReceivedQuiz returns "" when nothing has been received; then the main button shows
        // no quiz title.
        if (!latest.isEmpty()) {
            JSONObject quiz = object("quizzes").getJSONObject(latest).getJSONObject("quiz");
            // Sets the deadline the student menu waits on; it stays Long.MAX_VALUE if no quiz has
            // been received.
            todayTransition = submissionDeadline(quiz, TestSession.timing(state, quiz));
            styledButton((quiz.optBoolean("formalAssignment") ? "Formele Opdrag" : "Toetsvordering")
                    + " · " + quiz.getString("title"), true, this::today);
            TestMenus.showIssuedAt(this, quiz);
        } else styledButton("Toetsvordering", true, this::today);
        long now = System.currentTimeMillis();
        // The receipts button is shown only while receiptMenuActive(now) holds, and the next
        // boundary is stored for later checks.
        receiptMenuTransition = receiptMenuBoundary(now, true);
        if (receiptMenuActive(now)) {
            button("My kwitansies", "Wys bewys dat jou onderwyser jou antwoorde ontvang het.", this::studentReceipts);
        }
        button("Leerderregistrasie met klas-QR", () -> new SchoolRegistration(this).learner());
        button("Kontroleer aanlyn toetse", () -> new OnlineQuiz(this).student(null));
        button("My punte", () -> new TestMenus(this).studentArchive());
        button("Quiz Argief", this::studentHistory);
        button("Sin, paragraaf of opstel", () -> new WritingTasks(this).home());
    }
    /**
     * A grade counts as released exactly when gradeAccessMessage finds no reason to block it.
     */
    boolean gradeReleased(String id, JSONObject result) throws Exception {
        return gradeAccessMessage(id, result).isEmpty();
    }
    /**
     * Checks in order: first the availableAt time against attemptNow for this quiz's attempt,
     * then, for offline-review results only, any active radio or quiet mode. With availableAt 1000
     * and attemptNow 999, the opening-time message is returned. Once the time has passed, an
     * offline review still returns the switch-off message while radioCheck(true) is non-empty or
     * quiet mode is on.
     */
    String gradeAccessMessage(String id, JSONObject result) throws Exception {
        long opensAt = result.getLong("availableAt");
        JSONObject draft = attempt(id);
        if (attemptNow(draft) < opensAt) {
            return "Hierdie punt maak oop op " + TestMenus.dateTime(opensAt) + ".";
        }
        if (result.optBoolean("offlineReview")
                && (!radioCheck(true).isEmpty() || quietModeEnabled())) {
            return "Skakel Wi-Fi, mobiele data, Bluetooth en Moenie steur nie af. "
                    + "Maak ook jou e-posprogram toe.";
        }
        return "";
    }
    // A receipt counts as recent for ten minutes after it was received.
    boolean receiptIsRecent(JSONObject receipt, long now) {
        // Uses receivedOnLearner, falling back to receivedAtTeacher and then 0. A zero or negative
        // time is never recent. Received at 1,000,000 ms, the receipt is recent while now is below
        // 1,600,000.
        long received = receipt.optLong("receivedOnLearner", receipt.optLong("receivedAtTeacher"));
        return received > 0L && now < received + 600000L;
    }
}
