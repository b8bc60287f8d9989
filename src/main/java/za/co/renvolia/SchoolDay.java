/*
 * The school-day register and sick-note book. The teacher marks the selected class present or
 * absent for today and records sick notes (from, to, certificate or note); both stay in the
 * state's "schoolDay" object and are listed again on this screen. The learner's view lists the
 * roll calls received on this phone and the learner's own sick-note book.
 */
package za.co.renvolia;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each call to open rebuilds the whole screen from the state held by the activity; saving a change
 * calls open again to redraw.
 */
final class SchoolDay {
    private final MainActivity app;
    SchoolDay(MainActivity app) { this.app = app; }

    /**
     * Registers are kept by the key "date|classId", so each class has at most one register per day
     * and a second save that day replaces the first.
     */
    private JSONObject book() throws Exception { return QuizLibrary.obj(app.object("schoolDay"), "registers"); }
    private JSONArray notes() throws Exception {
        JSONObject day = app.object("schoolDay");
        // The array is put into the state object first, so notes added later land in the saved
        // state rather than in a loose copy.
        if (day.optJSONArray("sickNotes") == null) day.put("sickNotes", new JSONArray());
        return day.getJSONArray("sickNotes");
    }

    void open(boolean learner) throws Exception {
        app.styledScreen(learner ? "My registers · Siekeboeg" : "Klasregister · Siekeboeg");
        String today = LocalDate.now().toString();
        // Phone to name in insertion order; it filters which sick notes are listed and feeds the
        // spinner, so the order here must match the phones list below.
        Map<String, String> people = new LinkedHashMap<>();
        String classId = learner ? "" : app.state.optString("selectedClass");
        if (learner) {
            JSONObject received = app.object("rollCallReceived");
            app.label(received.length() == 0 ? "Nog geen klasregisters ontvang nie." : "Klasregisters ontvang:");
            for (Iterator<String> ids = received.keys(); ids.hasNext();) {
                JSONObject token = received.getJSONObject(ids.next());
                // closesAt is read as epoch milliseconds; a token without it shows the epoch
                // start.
                app.label(token.optString("title") + " · sluit " + new Date(token.optLong("closesAt")));
            }
            // A learner's list holds only their own phone, so the spinner stays off screen and a
            // new note is booked for that one entry.
            people.put(app.state.optString("phone"), app.state.optString("name", "Ek"));
        } else {
            JSONObject classroom = Classrooms.selected(app.state);
            JSONArray students = classroom.getJSONArray("students");
            for (int i = 0; i < students.length(); i++)
                people.put(students.getJSONObject(i).getString("phone"), students.getJSONObject(i).getString("name"));
            app.label("Klas: " + classroom.getString("name") + " · " + today);
            JSONObject register = book().optJSONObject(today + "|" + classId);
            List<CheckBox> boxes = new ArrayList<>();
            for (Map.Entry<String, String> person : people.entrySet()) {
                CheckBox box = new CheckBox(app); box.setText(person.getValue() + " · teenwoordig");
                // With no register for today every box starts ticked; once one is saved, a phone
                // absent from it, such as a learner added later, starts unticked.
                box.setChecked(register == null || register.getJSONObject("present").optBoolean(person.getKey()));
                app.addControl(box); boxes.add(box);
            }
            String key = today + "|" + classId, name = classroom.getString("name");
            app.button("Stoor register", () -> {
                JSONObject present = new JSONObject(); int i = 0;
                // Boxes were added while walking the same map, so the i-th box belongs to the i-th
                // phone.
                for (String phone : people.keySet()) present.put(phone, boxes.get(i++).isChecked());
                // The whole register for today's key is replaced, including the class name as it
                // is at save time.
                app.saveChange(() -> book().put(key, new JSONObject().put("date", today).put("classId", classId).put("className", name).put("present", present)));
                open(false);
            });
            for (Iterator<String> keys = book().keys(); keys.hasNext();) {
                JSONObject saved = book().getJSONObject(keys.next());
                if (!classId.equals(saved.getString("classId"))) continue;
                JSONObject present = saved.getJSONObject("present"); int here = 0;
                // Only entries marked true are counted, against every phone in that register;
                // three true out of four entries shows "3 van 4".
                for (Iterator<String> phones = present.keys(); phones.hasNext();) if (present.getBoolean(phones.next())) here++;
                app.label("Register " + saved.getString("date") + ": " + here + " van " + present.length() + " teenwoordig");
            }
        }
        app.label("Siekeboeg");
        JSONArray notes = notes();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            // A teacher sees notes for the selected class's learners and a learner sees only their
            // own, because both are filtered by phone.
            if (people.containsKey(note.getString("phone")))
                app.label(note.getString("name") + ": " + note.getString("from") + " tot " + note.getString("to") + " · " + note.getString("note"));
        }
        // The spinner's names and this list come from the same map order, so a spinner position
        // indexes the matching phone.
        List<String> phones = new ArrayList<>(people.keySet());
        Spinner who = new Spinner(app);
        who.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(people.values())));
        if (!learner) app.addControl(who);
        EditText from = app.input("Van (JJJJ-MM-DD)", today), to = app.input("Tot (JJJJ-MM-DD)", today);
        EditText note = app.input("Siektesertifikaat of nota", "");
        app.button("Voeg siekbrief by", () -> {
            int index = who.getSelectedItemPosition();
            if (phones.isEmpty() || index < 0) throw new Exception("Daar is geen leerling om ’n siekbrief voor te boek nie.");
            LocalDate start, end;
            try { start = LocalDate.parse(from.getText().toString().trim()); end = LocalDate.parse(to.getText().toString().trim()); }
            catch (Exception e) { throw new Exception("Tik die datums as JJJJ-MM-DD."); }
            // A note may start and end on the same day; only an end before the start is refused.
            if (end.isBefore(start)) throw new Exception("Die einddatum kom voor die begindatum.");
            if (note.getText().toString().trim().isEmpty()) throw new Exception("Beskryf die siektesertifikaat of nota.");
            String phone = phones.get(index);
            // The learner's name is copied into the note at booking time, next to the recording
            // time in epoch milliseconds.
            app.saveChange(() -> notes.put(new JSONObject().put("phone", phone).put("name", people.get(phone))
                    .put("from", start.toString()).put("to", end.toString()).put("note", note.getText().toString().trim())
                    .put("recordedAt", System.currentTimeMillis())));
            open(learner);
        });
        // A learner goes back to the results screen and a teacher to the teacher screen.
        app.button("Terug", () -> { if (learner) app.studentResults(); else app.teacher(); });
    }
}
