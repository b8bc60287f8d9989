/*
 * Writing tasks: the teacher sets a sentence, a paragraph or an essay for the selected class and
 * shares it as a packet that seals the task for each learner under the hash of their phone; the
 * learner writes an answer on the phone and shares it back sealed with their own phone and code;
 * the teacher receives answers as packets or as files picked with request 7132 and sees them
 * under the task. Tasks and answers stay in the state's "writing" object; the role decides the
 * view.
 */
package za.co.renvolia;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TASK and ANSWER are the two "kind" values that receive branches on. They are also the purpose
 * strings passed to Crypto.seal and Crypto.open, and EngineRulesTest shows that opening with
 * another purpose fails, so a sealed task cannot be opened as an answer.
 */
final class WritingTasks {
    static final String TASK = "writing-task", ANSWER = "writing-answer";
    /**
     * KINDS and NAMES are parallel by index. The spinner in create shows NAMES, its position picks
     * the stored KINDS value, and name() maps that value back. Position 2 stores "essay" and is
     * shown as "Opstel", so reordering one array without the other mislabels tasks.
     */
    private static final String[] KINDS = {"sentence", "paragraph", "essay"}, NAMES = {"Sin", "Paragraaf", "Opstel"};
    private final MainActivity app;
    WritingTasks(MainActivity app) { this.app = app; }

    /**
     * A packet with no "kind" gives "" from optString, which matches neither value, so it is not a
     * writing packet.
     */
    static boolean isWriting(JSONObject packet) {
        return TASK.equals(packet.optString("kind")) || ANSWER.equals(packet.optString("kind"));
    }

    /**
     * Tasks are keyed by task id on both phones.
     */
    private JSONObject tasks() throws Exception { return QuizLibrary.obj(app.object("writing"), "tasks"); }
    /**
     * Answers are keyed differently by role. On the teacher's phone the key is taskId + "|" +
     * phone, written in receive. On the learner's phone the key is the task id alone, written in
     * home.
     */
    private JSONObject answers() throws Exception { return QuizLibrary.obj(app.object("writing"), "answers"); }
    /**
     * An unknown kind falls through and is shown as its raw string rather than refused.
     */
    private static String name(String kind) {
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return NAMES[i];
        return kind;
    }

    /** Stores a task on a learner's phone or an answer on the teacher's; anything else is refused. */
    void receive(JSONObject packet) throws Exception {
        // This check runs before getString("kind"), so a packet without a kind gets this message
        // instead of a JSON exception.
        if (!isWriting(packet)) throw new Exception("Dié lêer is nie ’n skryfopdrag of skryfantwoord nie.");
        String kind = packet.getString("kind");
        Engine.version(packet, kind);
        // A missing role counts as a learner.
        boolean teacher = "teacher".equals(app.state.optString("role"));
        if (kind.equals(TASK)) {
            if (teacher) throw new Exception("’n Skryfopdrag is vir ’n leerder se foon.");
            String phone = app.state.getString("phone");
            // Entries are keyed by the hash of each roster phone, as built in taskPacket. The
            // lookup only finds this learner's entry when the stored phone has the same form as
            // the roster phone, and any other number gets null and is refused.
            JSONObject entry = packet.getJSONObject("entries").optJSONObject(Crypto.hash(phone));
            if (entry == null) throw new Exception("Dié skryfopdrag is nie vir jou nommer nie.");
            // The seal is opened with this learner's own phone and code. What comes out is the
            // shared task copy, without a roster.
            JSONObject task = Crypto.open(entry, phone, app.state.getString("code"), TASK);
            // The task is stored under its id, so receiving the same task again replaces it.
            app.saveChange(() -> tasks().put(task.getString("id"), task));
        } else {
            if (!teacher) throw new Exception("’n Skryfantwoord is vir die onderwyser se foon.");
            // Only answers to tasks that are stored on this phone are accepted.
            JSONObject task = tasks().optJSONObject(packet.getString("taskId"));
            if (task == null) throw new Exception("Dié antwoord hoort by ’n skryfopdrag wat nie op hierdie foon gestel is nie.");
            String phone = packet.getString("phone");
            // The roster entry for the phone in the clear gives both the code that opens the seal
            // and the name shown with the answer.
            JSONObject student = Engine.student(task.getJSONArray("roster"), phone);
            JSONObject answer = Crypto.open(packet.getJSONObject("payload"), phone, student.getString("code"), ANSWER);
            // The taskId inside the sealed answer must equal the one in the clear. A packet whose
            // outer taskId was changed to point at another task is therefore refused.
            if (!task.getString("id").equals(answer.getString("taskId"))) throw new Exception("Die antwoord pas nie by die skryfopdrag nie.");
            answer.put("name", student.getString("name")).put("phone", phone).put("receivedAt", System.currentTimeMillis());
            // There is one answer per learner per task. A resend under "writing-…|+27821234567"
            // overwrites the earlier one.
            app.saveChange(() -> answers().put(task.getString("id") + "|" + phone, answer));
        }
    }

    private JSONObject taskPacket(JSONObject task) throws Exception {
        // shared is a separate copy made by a toString round trip, so removing the roster from it
        // leaves the stored task untouched.
        JSONObject entries = new JSONObject(), shared = new JSONObject(task.toString());
        // Each learner's sealed copy carries no roster, so it holds no other learner's phone or
        // code.
        shared.remove("roster");
        JSONArray roster = task.getJSONArray("roster");
        for (int i = 0; i < roster.length(); i++) {
            JSONObject student = roster.getJSONObject(i);
            // There is one entry per roster learner, sealed with that learner's phone and code and
            // keyed by the phone's hash, which is the key receive looks up.
            entries.put(Crypto.hash(student.getString("phone")), Crypto.seal(shared, student.getString("phone"), student.getString("code"), TASK));
        }
        // The outer packet has only version, kind and entries. The task id and text travel only
        // inside the seals.
        return new JSONObject().put("version", 1).put("kind", TASK).put("entries", entries);
    }

    void home() throws Exception {
        boolean teacher = "teacher".equals(app.state.optString("role"));
        app.styledScreen(teacher ? "Skryfopdragte" : "Sin, paragraaf of opstel");
        if (teacher) {
            app.button("Nuwe skryfopdrag", this::create);
            // Several files of any type can be picked, and the result comes back to the activity
            // under request code 7132.
            app.button("Ontvang antwoordlêers", () -> app.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 7132));
        }
        JSONObject tasks = tasks(), answers = answers();
        if (tasks.length() == 0) app.label(teacher ? "Nog geen skryfopdragte nie." : "Nog geen skryfopdragte ontvang nie.");
        for (Iterator<String> ids = tasks.keys(); ids.hasNext();) {
            JSONObject task = tasks.getJSONObject(ids.next());
            String id = task.getString("id");
            app.label(name(task.getString("kind")) + " · " + task.getString("title") + "\n" + task.getString("prompt"));
            if (teacher) {
                // For each task the teacher's view scans every stored answer and matches on the
                // answer's taskId field rather than on its key.
                for (Iterator<String> keys = answers.keys(); keys.hasNext();) {
                    JSONObject answer = answers.getJSONObject(keys.next());
                    if (id.equals(answer.getString("taskId"))) app.label(answer.getString("name") + ":\n" + answer.getString("text"));
                }
                // Sharing again builds a new packet from the stored task and its roster as they
                // were saved at creation.
                app.button("Deel weer · " + task.getString("title"), () -> app.sharePrepared(app.transferName(task.getString("title"), "Skryfopdrag", ".json"), taskPacket(task)));
                // Skips the learner's editor and send button.
                continue;
            }
            JSONObject mine = answers.optJSONObject(id);
            // The editor is pre-filled with the saved text, so sending again starts from the last
            // answer.
            EditText text = app.editor(mine == null ? "" : mine.getString("text"));
            text.setHint("Jou " + name(task.getString("kind")).toLowerCase(Locale.ROOT));
            text.setTypeface(Typeface.DEFAULT);
            app.button((mine == null ? "Stoor en stuur · " : "Stuur weer · ") + task.getString("title"), () -> {
                // The text is trimmed, so an answer made only of spaces is refused.
                String written = text.getText().toString().trim();
                if (written.isEmpty()) throw new Exception("Skryf eers jou antwoord.");
                String phone = app.state.getString("phone");
                JSONObject answer = new JSONObject().put("taskId", id).put("text", written).put("writtenAt", System.currentTimeMillis());
                // The answer is stored locally before the share is prepared, and a resend
                // overwrites it under the same task id.
                app.saveChange(() -> answers().put(id, answer));
                // taskId and phone are left in the clear so the teacher's phone can find the task
                // and the roster code. The text is sealed under the learner's phone, code and the
                // ANSWER purpose.
                app.sharePrepared(app.transferName(task.getString("title"), "Skryfantwoord", ".json"), new JSONObject().put("version", 1)
                        .put("kind", ANSWER).put("taskId", id).put("phone", phone)
                        .put("payload", Crypto.seal(answer, phone, app.state.getString("code"), ANSWER)));
            });
        }
        app.button("Terug", () -> { if (teacher) app.teacher(); else app.studentHome(); });
    }

    private void create() throws Exception {
        JSONObject classroom = Classrooms.selected(app.state);
        app.styledScreen("Nuwe skryfopdrag · " + classroom.getString("name"));
        Spinner kind = new Spinner(app);
        kind.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, NAMES));
        app.addControl(kind);
        EditText title = app.input("Titel", ""), prompt = app.input("Opdrag", "");
        app.button("Stoor en deel met die klas", () -> {
            if (title.getText().toString().trim().isEmpty() || prompt.getText().toString().trim().isEmpty())
                throw new Exception("Vul die titel en die opdrag in.");
            // getSelectedItemPosition returns -1 when nothing is selected. Math.max turns that
            // into 0, which stores "sentence".
            JSONObject task = new JSONObject().put("id", "writing-" + UUID.randomUUID()).put("kind", KINDS[Math.max(0, kind.getSelectedItemPosition())])
                    .put("title", title.getText().toString().trim()).put("prompt", prompt.getText().toString().trim())
                    .put("className", classroom.getString("name")).put("issuedAt", System.currentTimeMillis())
                    .put("roster", Engine.roster(classroom.getJSONArray("students")));
            app.saveChange(() -> tasks().put(task.getString("id"), task));
            // The list is redrawn with the new task before the share starts.
            home();
            app.sharePrepared(app.transferName(task.getString("title"), "Skryfopdrag", ".json"), taskPacket(task));
        });
        app.button("Terug", this::home);
    }
}
