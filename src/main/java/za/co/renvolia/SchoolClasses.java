/*
 * Manages the phone's link to a school server: pairing with a one-time code, listing the school's
 * classes, merging a chosen class into the local class list, uploading a roster and fetching a
 * day's timetable. Every network call goes through connect. It replaces the screen with a status
 * view, posts on a background thread and hands the JSON reply to a Result callback back on the UI
 * thread. Each public entry point except pair first gets the credential from WebQuizReceiver and
 * falls back to pair when it is empty. Local changes to app.state are made inside app.saveChange.
 */
package za.co.renvolia;

import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SchoolClasses {
    /** Opens, pairs, and exchanges school class lists with the server. */
    private final MainActivity app;

    SchoolClasses(MainActivity app) { this.app = app; }

    /** Pairs this phone with a one-time code and stores the returned credential. */
    void pair() throws Exception {
        app.styledScreen("Koppel skoolrekening");
        app.label("Meld by ClassPower Registrasie op ClassRanger aan en kies Kry ClassPower-koppelingskode.");
        EditText code = app.input("Eenmalige kode", "");
        app.button("Koppel foon", () -> {
            String value = code.getText().toString().trim();
            // The code must be a number of 1 to 19 digits with no leading zero, a dot, and 64
            // lowercase hex characters; anything else is rejected before any request is sent.
            if (!value.matches("[1-9][0-9]{0,18}\\.[a-f0-9]{64}"))
                throw new Exception("Tik of plak die volledige kode.");
            connect("pair", new JSONObject().put("code", value), result -> {
                String credential = result.getString("code");
                // The returned credential is checked against the same format, and commit() is used
                // so that a failed synchronous write is reported; open runs only after both
                // succeed.
                if (!credential.matches("[1-9][0-9]{0,18}\\.[a-f0-9]{64}") ||
                        !app.getSharedPreferences("assessment_power_connection", 0).edit()
                        .putString("phoneCode", credential).commit())
                    throw new Exception("Die foonkoppeling kon nie gestoor word nie.");
                open();
            });
        });
        app.button("Terug", app::home);
    }

    /** Lists the linked school classes and sets the teacher role if no role is set yet. */
    void open() throws Exception {
        String code = new WebQuizReceiver(app).credential();
        if (code.isEmpty()) { pair(); return; }
        connect("school-classes", new JSONObject().put("code", code).put("action", "list"), response -> {
            JSONArray rows = response.getJSONArray("classes");
            // The role is only filled in when empty, so an existing role is kept.
            if (app.state.optString("role").isEmpty())
                app.saveChange(() -> {
                    app.state.put("role", "teacher");
                    Classrooms.ensure(app.state);
                });
            app.styledScreen("Skoolregistrasie");
            if (rows.length() == 0) app.label("Kies eers jou klasse en vakke op die WordPress-registrasieblad.");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                // Each button captures its own row, so tapping it merges that specific class.
                app.button(row.getString("label"), () -> use(row));
            }
            app.button("Koppel skoolrekening", this::pair);
            app.button("Terug", app::classrooms);
        });
    }

    /** Merges a school class into the local class list and opens its registration screen. */
    private void use(JSONObject row) throws Exception {
        String claim = row.getString("id");
        // A name-based UUID from the server's claim id gives the same local id each time the same
        // class is chosen, so a repeat choice merges into the earlier local copy instead of adding
        // a second class.
        String id = UUID.nameUUIDFromBytes(("ClassPower school " + claim).getBytes(
                StandardCharsets.UTF_8)).toString();
        app.saveChange(() -> {
            JSONObject classes = app.object("classes");
            JSONObject local = classes.optJSONObject(id);
            JSONObject students = new JSONObject();
            // Local learners are merged first and server learners second, so for a phone present
            // in both, the server entry replaces the local one once their codes agree.
            if (local != null) merge(students, local.getJSONArray("students"));
            merge(students, row.getJSONArray("students"));
            // The 45-learner limit is checked on the merged union: 30 local plus 20 server
            // learners with 5 shared phones gives 45 and passes.
            if (students.length() > 45)
                throw new Exception("Die saamgevoegde klaslys is groter as 45 leerders.");
            JSONArray roster = new JSONArray();
            for (Iterator<String> phones = students.keys(); phones.hasNext();)
                roster.put(students.getJSONObject(phones.next()));
            // The class object is rebuilt from the server row and the merged roster, so other
            // fields of an earlier local entry are not carried over.
            classes.put(id, new JSONObject().put("name", row.getString("name"))
                    .put("grade", row.getInt("grade")).put("subject", row.getString("subject"))
                    .put("students", roster).put("schoolClaim", claim)
                    .put("schoolLabel", row.getString("label")));
            Classrooms.ensure(app.state);
        });
        new SchoolRegistration(app).teacher(id);
    }

    /** Merges a roster keyed by phone, rejecting learners whose codes conflict. */
    private static void merge(JSONObject into, JSONArray roster) throws Exception {
        // A phone repeated within one roster is handled the same way, so two entries with the same
        // phone but different codes also throw.
        for (int index = 0; index < roster.length(); index++) {
            JSONObject learner = roster.getJSONObject(index);
            String phone = learner.getString("phone");
            JSONObject old = into.optJSONObject(phone);
            if (old != null && !old.getString("code").equals(learner.getString("code")))
                throw new Exception("’n Leerling se plaaslike inskrywing verskil van die skoollys.");
            into.put(phone, learner);
        }
    }

    /** Uploads the class's students to the shared school class list. */
    void upload(String id) throws Exception {
        JSONObject classroom = app.object("classes").getJSONObject(id);
        String token = new WebQuizReceiver(app).credential();
        if (token.isEmpty()) { pair(); return; }
        // getString throws if the class has no schoolClaim, so the class must be linked to a
        // school class before it can be uploaded.
        connect("school-classes", new JSONObject().put("code", token).put("action", "upload")
                .put("claim", classroom.getString("schoolClaim"))
                .put("students", classroom.getJSONArray("students")), response -> {
            // The registration screen is rebuilt first, and the saved count is then added below
            // it.
            new SchoolRegistration(app).teacher(id);
            app.label(response.getInt("saved") + " leerlinge in die gedeelde klaslys gestoor.");
        });
    }

    /**
     * Fetches the school timetable for a date, checks it, and stores it before continuing with `back`.
     */
    void timetable(String date, MainActivity.Job back) throws Exception {
        String token = new WebQuizReceiver(app).credential();
        if (token.isEmpty()) { pair(); return; }
        connect("school-classes", new JSONObject().put("code", token).put("action", "timetable").put("date", date), response -> {
            // The reply must echo the requested date and the expected time zone, otherwise nothing
            // is stored.
            if (!date.equals(response.getString("date")) || !"Africa/Johannesburg".equals(response.getString("timezone")))
                throw new Exception("The school timetable date or time zone did not match.");
            // Called only for its check: it throws if slots is missing or not an array, before the
            // response is saved.
            response.getJSONArray("slots");
            app.saveChange(() -> app.state.put("rollCallTimetable", response));
            // back runs after the timetable is saved, so it can read rollCallTimetable from
            // app.state.
            back.run();
        });
    }

    /** Shows loading/failure UI, suppressing callbacks after teardown or navigation. */
    private void connect(String route, JSONObject request, Result next) {
        // The status screen replaces the current one, so status stays attached only while this
        // request's screen is shown.
        app.styledScreen("Skoolregistrasie");
        TextView status = app.label("Verbind met ClassRanger…");
        app.button("Terug", app::home);
        Result callback = next;
        new Thread(() -> {
            try {
                JSONObject response = WebQuizReceiver.post(route, request);
                app.runOnUiThread(() -> {
                    // If the activity is destroyed or the user has moved to another screen, the
                    // reply is dropped silently; otherwise the callback runs through app.safe.
                    if (!app.isDestroyed() && status.isAttachedToWindow()) app.safe(() -> callback.open(response));
                });
            } catch (Exception error) {
                app.runOnUiThread(() -> {
                    if (app.isDestroyed() || !status.isAttachedToWindow()) return;
                    // An Unlinked error asks for relinking, any other failure shows its message,
                    // and both add a button back to pairing.
                    status.setText(error instanceof WebQuizReceiver.Unlinked
                            ? "Koppel jou geverifieerde skoolrekening weer."
                            : "ClassRanger kon nie die versoek voltooi nie. " + error.getMessage());
                    app.button("Koppel skoolrekening", this::pair);
                });
            }
        }, "ClassPower skoolregistrasie").start();
    }

    /** Continues after a server response. */
    private interface Result { void open(JSONObject response) throws Exception; }
}
