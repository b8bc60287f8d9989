/*
 * Lets the teacher record a practice mark for one learner, queue it for sending, and lets the
 * learner receive and list the marks. The teacher screens go from class to roster to learner to
 * entry. enter builds a result with a random UUID, validates it, stores it under practiceToSend
 * and hands it to app.sendPractice. packet seals each result under an entry key hashed from its id
 * and the learner's phone. receive opens that entry on the learner's phone, validates it, and
 * checks its id and digest against the ack. It then stores the result in practiceReceived and
 * refuses a different result under an id that already exists. digest fixes the field order so both
 * phones compute the same hash.
 */
package za.co.renvolia;

import android.text.InputType;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PracticeResults {
    private final MainActivity app;

    PracticeResults(MainActivity app) { this.app = app; }

    void teacher() throws Exception {
        app.styledScreen("Oefenpunte");
        JSONObject classes = app.object("classes"); Iterator<String> names = classes.keys();
        while (names.hasNext()) {
            JSONObject classroom = classes.getJSONObject(names.next());
            app.button(classroom.getString("name") + " · " + classroom.optString("subject"), () -> roster(classroom));
        }
        app.button("Terug", app::teacher);
    }
    private void roster(JSONObject classroom) throws Exception {
        app.styledScreen("Oefenpunte · " + classroom.getString("name"));
        JSONArray students = classroom.getJSONArray("students");
        if (students.length() == 0) app.label("Geen leerders in hierdie klas nie.");
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            app.button(student.getString("name"), () -> learner(classroom, student));
        }
        app.button("Terug", this::teacher);
    }
    private void learner(JSONObject classroom, JSONObject student) throws Exception {
        app.styledScreen("Oefenpunte · " + student.getString("name"));
        app.button("Voeg oefenpunt by", () -> enter(classroom, student));
        JSONObject sent = app.object("practiceToSend"); Iterator<String> ids = sent.keys();
        while (ids.hasNext()) {
            String id = ids.next(); JSONObject row = sent.getJSONObject(id);
            JSONObject result = row.getJSONObject("result");
            // A queued result is listed only when the phone, class name and subject all match.
            // subject() supplies the same placeholder used when the result was stored, so classes
            // without a subject still match.
            if (student.getString("phone").equals(row.getString("phone"))
                    && classroom.getString("name").equals(result.getString("className"))
                    && subject(classroom).equals(result.getString("subject"))) {
                JSONObject receipts = app.object("practiceDeliveries").optJSONObject(id);
                // The label reads received once practiceDeliveries for this id contains the
                // learner's phone; otherwise it offers to send.
                boolean received = receipts != null && receipts.has(student.getString("phone"));
                app.button(result.getString("title") + " · " + score(result)
                        + (received ? " · Ontvang" : " · Stuur"),
                        () -> app.sendPractice(result, student, () -> learner(classroom, student)));
            }
        }
        app.button("Terug", () -> roster(classroom));
    }
    private void enter(JSONObject classroom, JSONObject student) {
        app.styledScreen("Voeg oefenpunt by · " + student.optString("name"));
        EditText titleField = app.input("Naam van oefening", "");
        EditText scoreField = app.input("Punt behaal", "");
        EditText totalField = app.input("Maksimum punt", "");
        EditText feedbackField = app.input("Terugvoer (opsioneel)", "");
        // Decimal input is allowed; mark also accepts a comma as the decimal separator.
        scoreField.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        totalField.setInputType(scoreField.getInputType());
        app.button("Stoor en stuur", () -> {
            // UUID.randomUUID().toString() gives 36 lowercase hex and hyphen characters, which
            // matches the id pattern in validate.
            JSONObject result = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("title", titleField.getText().toString().trim()).put("subject", subject(classroom))
                    .put("className", classroom.getString("name")).put("issuedAt", System.currentTimeMillis())
                    .put("score", mark(scoreField)).put("total", mark(totalField))
                    .put("feedback", feedbackField.getText().toString().trim());
            // Validation happens before the save, so bad input throws and nothing is queued or
            // sent.
            validate(result);
            app.saveChange(() -> app.object("practiceToSend").put(result.getString("id"),
                    new JSONObject().put("phone", student.getString("phone")).put("result", result)));
            app.sendPractice(result, student, () -> learner(classroom, student));
        });
        app.button("Terug", () -> learner(classroom, student));
    }
    private static String subject(JSONObject classroom) {
        String subject = classroom.optString("subject").trim();
        // An empty or blank subject becomes a placeholder, so stored results and the roster filter
        // agree.
        return subject.isEmpty() ? "Vak onbekend" : subject;
    }
    private static double mark(EditText field) throws Exception {
        // For example, "7,5" becomes "7.5" and parses to 7.5. Blank or non-numeric text throws a
        // readable message.
        try { return Double.parseDouble(field.getText().toString().trim().replace(',', '.')); }
        catch (NumberFormatException e) { throw new Exception("Vul die punt behaal en die maksimum punt in."); }
    }
    static String score(JSONObject result) throws Exception {
        // Uses locale formatting with at most two decimals, so 7.456 of 10 shows as 7.46/10 and
        // 8.0 shows as 8.
        NumberFormat format = NumberFormat.getNumberInstance(); format.setMaximumFractionDigits(2);
        return format.format(result.getDouble("score")) + "/" + format.format(result.getDouble("total"));
    }
    static String digest(JSONObject result) throws Exception {
        JSONArray values = new JSONArray();
        // Key order is fixed. Marks go through Double.toString, so 7 and 7.0 both hash as "7.0",
        // whether the JSON held an int or a double.
        for (String key : new String[]{"id", "title", "subject", "className", "feedback"}) values.put(result.getString(key));
        values.put(result.getLong("issuedAt")); values.put(Double.toString(result.getDouble("score")));
        values.put(Double.toString(result.getDouble("total")));
        return Crypto.hash(values.toString());
    }
    static JSONObject packet(JSONObject result, JSONObject student) throws Exception {
        // The entry key hashes "id|phone". receive recomputes it with the receiving phone, so only
        // the intended learner's phone finds this entry.
        String phone = student.getString("phone"), entry = Crypto.hash(result.getString("id") + "|" + phone);
        return new JSONObject().put("version", 1).put("kind", "practice").put("entries",
                new JSONObject().put(entry, Crypto.seal(result, phone, student.getString("code"), "practice")));
    }
    static void receive(MainActivity app, JSONObject packet, JSONObject ack) throws Exception {
        Engine.version(packet, "practice"); String id = ack.getString("quizId");
        String phone = app.state.getString("phone"), entry = Crypto.hash(id + "|" + phone);
        JSONObject result = Crypto.open(packet.getJSONObject("entries").getJSONObject(entry),
                phone, app.state.getString("code"), "practice");
        validate(result);
        // The opened result must carry the quiz id from the ack and produce the same digest, which
        // ties the packet to what the teacher sent.
        if (!id.equals(result.getString("id")) || !digest(result).equals(ack.getString("digest")))
            throw new Exception("Oefenpunt en ontvangserkenning stem nie ooreen nie.");
        JSONObject store = app.object("practiceReceived"); JSONObject existing = store.optJSONObject(id);
        // A second copy with an identical digest is ignored without saving. A different result
        // under the same id throws.
        if (existing != null) { if (!digest(existing).equals(digest(result))) throw new Exception("Hierdie oefenpunt bestaan reeds."); return; }
        app.saveChange(() -> store.put(id, result));
    }
    private static void validate(JSONObject result) throws Exception {
        double score = result.getDouble("score"), total = result.getDouble("total");
        String title = result.getString("title");
        // Rules: a 36-character hex and hyphen id; a title of 1 to 200 characters; finite marks
        // with total above 0 and 0 ≤ score ≤ total; a positive issuedAt; and feedback of at most
        // 2,000 characters.
        if (!result.getString("id").matches("[a-f0-9-]{36}") || title.isEmpty() || title.length() > 200
                || !Double.isFinite(score) || !Double.isFinite(total) || total <= 0 || score < 0 || score > total
                || result.getLong("issuedAt") <= 0 || result.getString("feedback").length() > 2000)
            throw new Exception("Vul ’n oefennaam en geldige punte in. Terugvoer mag hoogstens 2 000 karakters wees.");
    }

    void learnerMarks() throws Exception {
        app.styledScreen("Oefenpunte"); app.button("Ontvang oefenpunt", app::receivePractice);
        JSONObject received = app.object("practiceReceived");
        if (received.length() == 0) app.label("Nog geen oefenpunte ontvang nie.");
        Iterator<String> ids = received.keys();
        while (ids.hasNext()) {
            JSONObject result = received.getJSONObject(ids.next());
            // Empty feedback adds no extra line to the label.
            String feedback = result.getString("feedback");
            app.label(result.getString("title") + " · " + score(result) + "\n"
                    + result.getString("subject") + " · " + TestMenus.dateTime(result.getLong("issuedAt"))
                    + (feedback.isEmpty() ? "" : "\n" + feedback));
        }
        app.button("Terug", () -> new TestMenus(app).studentArchive());
    }
}
