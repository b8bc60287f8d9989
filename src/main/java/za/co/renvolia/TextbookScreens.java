/*
 * Builds the textbook loan screens on the activity's view, with separate flows for teachers and
 * students. Teachers keep department titles, send a class catalogue packet, verify student
 * requests into loans, and manage each student's loans through return, office-review and
 * phone-free issue actions. Students open received catalogues, pick titles by grade, send a
 * request packet, and view received receipts. All records live in JSON objects read through
 * activity.object(...). Each action that changes data calls a Textbooks function, then
 * activity.persist(), then redraws a screen. Screens move by calling each other, and a
 * MainActivity.Job is passed along so a student's profile returns to whichever screen opened it.
 */
package za.co.renvolia;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Textbook accountability screens for teachers and students. */
final class TextbookScreens {
    /**
     * Owning activity; it holds the JSON state and builds every widget that these screens add.
     */
    final MainActivity activity;
    TextbookScreens(MainActivity activity) { this.activity = activity; }

    /**
     * Formats epoch milliseconds as a date and time in the device's default locale style.
     */
    String date(long x) {
        return DateFormat.getDateTimeInstance().format(new Date(x));
    }
    /**
     * Button actions call this, so it reads the text at the moment of the press, not when the
     * screen was built.
     */
    String value(EditText x) { return x.getText().toString(); }

    /**
     * Adds the dropdown to the current screen and returns it, so callers can read getSelectedItem
     * or getSelectedItemPosition when a button is pressed.
     */
    Spinner choices(String[] values) {
        Spinner s = new Spinner(activity);
        s.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, values));
        activity.addControl(s);
        return s;
    }

    void home() throws Exception {
        // Only a role of exactly "teacher" opens the teacher screen. A missing role gives "" from
        // optString, which opens the student screen.
        if (activity.state.optString("role").equals("teacher")) teacher();
        else student();
    }

    void teacher() throws Exception {
        activity.screen("Teacher \u00b7 textbooks");
        activity.label("Local register only. School-wide stock, office payment status and clearance are not connected. No school-fee or enrolment blocks are applied. Do not treat this phone as the complete school register.");
        activity.button("Department book list", this::titles);
        activity.button("Send book list to selected class", () -> {
            // Textbooks.catalogue stores the catalogue under bookCatalogues, as manual() reads it
            // back from there. That is why persist runs before the packet is shared.
            JSONObject packet = Textbooks.catalogue(activity.state,
                    activity.state.getString("selectedClass"),
                    System.currentTimeMillis());
            activity.persist();
            activity.sharePrepared("Textbook-list.cbooks", packet);
        });
        activity.button("Receive textbook request", () -> activity.pick("received"));
        // Only requests with no verifiedAt get a button, so a request drops off this list once
        // verify() stamps it. Each request's catalogue is found by catalogueId, and the student is
        // found by phone within that catalogue's class.
        JSONObject requests = activity.object("bookRequests");
        for (Iterator<String> it = requests.keys(); it.hasNext(); ) {
            JSONObject request = requests.getJSONObject(it.next());
            if (request.has("verifiedAt")) continue;
            JSONObject cat = activity.object("bookCatalogues")
                    .getJSONObject(request.getString("catalogueId"));
            JSONObject p = Textbooks.person(activity.state, cat.getString("classId"),
                    request.getString("phone"));
            // The lambda captures the stored request object itself, so the verifiedAt that
            // verify() writes lands in bookRequests.
            activity.button("Verify handover \u00b7 " + p.getString("name"),
                    () -> verify(request));
        }
        activity.label("Students \u00b7 selected class");
        // getString throws if no class is selected, and the screen then stops building at this
        // point.
        String c = activity.state.getString("selectedClass");
        JSONArray roster = activity.object("classes").getJSONObject(c)
                .getJSONArray("students");
        for (int i = 0; i < roster.length(); i++) {
            JSONObject p = roster.getJSONObject(i);
            activity.button(p.getString("name") + " \u00b7 books / returns",
                    () -> profile(c, p, this::teacher));
        }
        // Writes the entire bookLoans object, indented two spaces, under a fixed status marker and
        // the workspace id.
        activity.button("Export private textbook office report", () -> activity.write(
                "textbook-office-review.json",
                new JSONObject().put("status", "LOCAL_REGISTER_OFFICE_REVIEW_REQUIRED")
                        .put("registerId", activity.state.getString("workspaceId"))
                        .put("loans", activity.object("bookLoans")).toString(2),
                "application/json"));
        // Returns to the activity's own teacher screen, which is a different method from teacher()
        // here.
        activity.button("Back", activity::teacher);
    }

    /**
     * Lists every stored title, then shows a form. After an add it persists and rebuilds this
     * screen, so the new title appears and the fields clear.
     */
    void titles() throws Exception {
        activity.screen("Textbooks \u00b7 department list");
        activity.label("Transcribe the approved department list. These entries are local; this is not administrator approval.");
        JSONObject books = activity.object("bookTitles");
        for (Iterator<String> it = books.keys(); it.hasNext(); )
            activity.label(label(books.getJSONObject(it.next())));
        // The year field defaults to the current calendar year; the other fields start empty.
        EditText year = activity.input("School year",
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        EditText grade = activity.input("Grade e.g. 8", "");
        EditText subject = activity.input("Subject e.g. Afrikaans FAL", "");
        EditText title = activity.input("Book title", "");
        EditText edition = activity.input("Edition", "");
        EditText dept = activity.input("Department / supplied by", "");
        activity.button("Add title", () -> {
            Textbooks.add(activity.state, value(year), value(grade), value(subject),
                    value(title), value(edition), value(dept),
                    System.currentTimeMillis());
            activity.persist();
            titles();
        });
        activity.button("Back", this::teacher);
    }

    /**
     * Loans are passed in here as well as title entries, so loans carry the same descriptive
     * fields. optString turns a missing field into an empty string. For example, grade "8" and
     * subject "Maths" give "… · Grade 8 · Maths" on the first line and the title and edition on
     * the second.
     */
    String label(JSONObject b) {
        return b.optString("year") + " \u00b7 Grade " + b.optString("grade") + " \u00b7 "
                + b.optString("subject") + "\n" + b.optString("title") + " \u00b7 "
                + b.optString("edition");
    }

    /**
     * Re-resolves the catalogue and student from the request, as teacher() does.
     */
    void verify(JSONObject request) throws Exception {
        JSONObject cat = activity.object("bookCatalogues")
                .getJSONObject(request.getString("catalogueId"));
        JSONObject p = Textbooks.person(activity.state, cat.getString("classId"),
                request.getString("phone"));
        activity.screen("Verify textbook handover \u00b7 " + p.getString("name"));
        activity.label("Check each physical book, its number and condition. Edit incorrect numbers below. Payment: office status unavailable; do not assume paid or unpaid.");
        JSONArray lines = request.getJSONArray("lines");
        // One number input and one condition dropdown are added per request line. These lists
        // share the order of lines, so index i pairs each line with its widgets.
        List<EditText> numbers = new ArrayList<>();
        List<Spinner> conditions = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            activity.label(label(cat.getJSONObject("titles")
                    .getJSONObject(l.getString("titleId"))));
            // Prefilled with the number the student reported; the teacher can overwrite it.
            numbers.add(activity.input("Physical book number", l.getString("number")));
            conditions.add(choices(Textbooks.CONDITIONS));
        }
        CheckBox checked = new CheckBox(activity);
        checked.setText("I checked the student, each book title, number and initial condition");
        activity.addControl(checked);
        activity.button("Confirm handover", () -> {
            // Without the tick the action throws before anything is built or written.
            if (!checked.isChecked()) throw new Exception("Verify the handover first.");
            JSONArray verified = new JSONArray();
            // Builds the verified lines from the current inputs, keeping each line's titleId and
            // its original order.
            for (int i = 0; i < lines.length(); i++)
                verified.put(new JSONObject()
                        .put("titleId", lines.getJSONObject(i).getString("titleId"))
                        .put("number", value(numbers.get(i)))
                        .put("condition", String.valueOf(conditions.get(i).getSelectedItem())));
            // Issues against the catalogue id and the student's phone, then stamps the request as
            // verified. Persist runs after both, so the two changes are saved together.
            Textbooks.issue(activity.state, cat.getString("id"), p.getString("phone"),
                    verified, System.currentTimeMillis());
            request.put("verifiedAt", System.currentTimeMillis());
            activity.persist();
            profile(cat.getString("classId"), p, this::teacher);
        });
        activity.button("Back", this::teacher);
    }

    /**
     * The phone number is the key that ties loans to a student: every loan whose phone matches is
     * shown. outstanding counts loans whose status is not exactly "Returned". review counts loans
     * flagged officeReview, whatever their status. For example, one returned loan with
     * officeReview set plus two loans with any other status give "2 book(s) outstanding · 1
     * condition concern(s)".
     */
    void profile(String classId, JSONObject p, MainActivity.Job back) throws Exception {
        activity.screen(p.getString("name") + " \u00b7 textbook record");
        activity.label("Office payment and clearance: not connected. Return evidence below is local and awaits office review.");
        JSONObject loans = activity.object("bookLoans");
        int outstanding = 0, review = 0;
        for (Iterator<String> it = loans.keys(); it.hasNext(); ) {
            JSONObject b = loans.getJSONObject(it.next());
            if (!p.getString("phone").equals(b.getString("phone"))) continue;
            if (!b.getString("status").equals("Returned")) outstanding++;
            if (b.optBoolean("officeReview")) review++;
            showLoan(b);
            // Only loans that are not returned get the return and review actions; returned loans
            // show just their history.
            if (!b.getString("status").equals("Returned")) {
                activity.button("Accept return \u00b7 " + b.getString("number"),
                        () -> returnBook(classId, p, b, back));
                activity.button("Report lost / request office review \u00b7 "
                                + b.getString("number"),
                        () -> review(classId, p, b, back));
            }
        }
        activity.label(outstanding + " book(s) outstanding \u00b7 " + review
                + " condition concern(s). Final clearance is an office decision.");
        activity.button("Send issue / return receipt", () -> {
            // Builds a receipt packet for this class and phone, then persists before sharing it,
            // as the catalogue action does.
            JSONObject packet = Textbooks.receipt(activity.state, classId,
                    p.getString("phone"), System.currentTimeMillis());
            activity.persist();
            activity.sharePrepared("Textbook-receipt.cbooks", packet);
        });
        activity.button("Save alternative textbook receipt", () -> activity.write(
                "Textbook-receipt-" + p.getString("name").replaceAll("[^a-zA-Z0-9]", "-") + ".txt",
                paperReceipt(p), "text/plain"));
        activity.button("Record handover for student without phone",
                () -> manual(classId, p, back));
        // back is whatever job the caller supplied, so this returns to the teacher list or another
        // caller.
        activity.button("Back", back);
    }

    /**
     * Uses the same phone filter as profile(). Loans without officeReceiptReference print a fixed
     * fallback note instead.
     */
    String paperReceipt(JSONObject p) throws Exception {
        StringBuilder out = new StringBuilder("TEXTBOOK HANDOVER / RETURN RECORD\n"
                + "Student: " + p.getString("name") + "\nGenerated: "
                + date(System.currentTimeMillis())
                + "\nLocal teacher register; office clearance pending.\n");
        JSONObject loans = activity.object("bookLoans");
        for (Iterator<String> it = loans.keys(); it.hasNext(); ) {
            JSONObject b = loans.getJSONObject(it.next());
            if (!p.getString("phone").equals(b.getString("phone"))) continue;
            out.append("\n").append(label(b)).append("\nNumber: ")
                    .append(b.getString("number")).append(" \u00b7 ")
                    .append(b.getString("status"))
                    .append("\nIssued: ").append(date(b.getLong("issuedAt")))
                    .append(" \u00b7 ").append(b.optString("teacherName"))
                    .append("\nInitial condition: ").append(b.optString("initialCondition"))
                    .append("\nOffice receipt reference: ")
                    .append(b.optString("officeReceiptReference",
                            "Not recorded for phone request"))
                    .append("\n");
            // A return line is added only when the loan carries returnedAt.
            if (b.has("returnedAt"))
                out.append("Returned: ").append(date(b.getLong("returnedAt")))
                        .append(" \u00b7 ").append(b.optString("returnCondition"))
                        .append("\n");
        }
        return out.toString();
    }

    /**
     * Shows one summary label, then one label per event in stored order. A note is appended only
     * when it is non-empty. getJSONArray throws if a loan has no events array. The student screen
     * uses this for loans inside received receipts too.
     */
    void showLoan(JSONObject b) throws Exception {
        activity.label(label(b) + "\nBook number: " + b.getString("number")
                + " \u00b7 " + b.getString("status")
                + "\nIssued: " + date(b.getLong("issuedAt")) + " \u00b7 "
                + b.optString("teacherName")
                + "\nInitial condition: " + b.optString("initialCondition")
                + (b.has("returnedAt") ? "\nReturned: " + date(b.getLong("returnedAt"))
                + " \u00b7 " + b.optString("returnCondition") : ""));
        JSONArray events = b.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            activity.label(e.getString("action") + " \u00b7 "
                    + e.getString("teacherName") + " \u00b7 "
                    + date(e.getLong("at"))
                    + (e.optString("note").isEmpty() ? "" : "\n" + e.getString("note")));
        }
    }

    void returnBook(String c, JSONObject p, JSONObject b,
                    MainActivity.Job back) throws Exception {
        activity.screen("Accept return \u00b7 " + b.getString("number"));
        activity.label(label(b) + "\nVerify the physical number before confirming.");
        // The return condition is picked from the same list used at issue, so the two can be
        // compared.
        Spinner condition = choices(Textbooks.CONDITIONS);
        EditText note = activity.input("Factual note \u00b7 optional", "");
        CheckBox confirm = new CheckBox(activity);
        confirm.setText("I have received and checked this physical book");
        activity.addControl(confirm);
        activity.button("Confirm return", () -> {
            if (!confirm.isChecked()) throw new Exception("Check the physical book first.");
            // The return is keyed by the loan's id. The profile then reopens with the same back
            // job, so the navigation chain is kept.
            Textbooks.returned(activity.state, b.getString("id"),
                    String.valueOf(condition.getSelectedItem()), value(note),
                    System.currentTimeMillis());
            activity.persist();
            profile(c, p, back);
        });
        activity.button("Cancel", () -> profile(c, p, back));
    }

    void review(String c, JSONObject p, JSONObject b,
                MainActivity.Job back) throws Exception {
        activity.screen("Textbook \u00b7 office review");
        activity.label("Book " + b.getString("number") + " \u00b7 " + b.getString("title")
                + ". Do not delete or silently reassign a disputed book. Record the problem for office resolution; the original issue history stays intact.");
        // Offers only the two concern states shown; the loan is updated through Textbooks.review
        // rather than removed.
        Spinner status = choices(new String[]{"Under review", "Lost"});
        EditText reason = activity.input("Factual reason \u00b7 required", "");
        activity.button("Record concern", () -> {
            Textbooks.review(activity.state, b.getString("id"),
                    String.valueOf(status.getSelectedItem()), value(reason),
                    System.currentTimeMillis());
            activity.persist();
            profile(c, p, back);
        });
        activity.button("Cancel", () -> profile(c, p, back));
    }

    void manual(String c, JSONObject p, MainActivity.Job back) throws Exception {
        activity.screen("Teacher-recorded handover \u00b7 " + p.getString("name"));
        activity.label("Student must present the administrative office receipt. Check it and record its reference below. Record one physical book at a time and supply an alternative textbook receipt.");
        // A fresh catalogue for the class is built and persisted each time this screen opens. It
        // is then read back by catalogueId to get its id and titles.
        JSONObject packet = Textbooks.catalogue(activity.state, c,
                System.currentTimeMillis());
        activity.persist();
        JSONObject cat = activity.object("bookCatalogues")
                .getJSONObject(packet.getString("catalogueId"));
        JSONObject chosen = cat;
        EditText officeReceipt = activity.input(
                "Administrative office receipt reference \u00b7 required", "");
        // ids and labels are filled in the same key order, so a dropdown position picks the
        // matching title id.
        List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        JSONObject titles = chosen.getJSONObject("titles");
        for (Iterator<String> it = titles.keys(); it.hasNext(); ) {
            String id = it.next();
            ids.add(id);
            labels.add(label(titles.getJSONObject(id)));
        }
        Spinner book = choices(labels.toArray(new String[0]));
        EditText number = activity.input("Book number", "");
        Spinner condition = choices(Textbooks.CONDITIONS);
        CheckBox confirmed = new CheckBox(activity);
        confirmed.setText("I checked the administrative office receipt; the student received and acknowledged this book");
        activity.addControl(confirmed);
        activity.button("Confirm issue", () -> {
            if (!confirmed.isChecked()) throw new Exception("Witness acknowledgement first.");
            // Each confirmation issues exactly one book, wrapped in a single-element lines array,
            // together with the office receipt reference.
            Textbooks.issueWithoutPhone(activity.state, chosen.getString("id"),
                    p.getString("phone"), new JSONArray().put(new JSONObject()
                            .put("titleId", ids.get(book.getSelectedItemPosition()))
                            .put("number", value(number))
                            .put("condition", String.valueOf(condition.getSelectedItem()))),
                    value(officeReceipt), System.currentTimeMillis());
            activity.persist();
            profile(c, p, back);
        });
        activity.button("Cancel", () -> profile(c, p, back));
    }

    /**
     * Builds three sections: a request button per received catalogue, a resend button per sent
     * request, and the loans inside each received receipt.
     */
    void student() throws Exception {
        activity.screen("Student \u00b7 my textbooks");
        activity.label("Select the department books for your grade and subjects. Requests are not verified receipts until the teacher checks the physical handover. Office payment proof is not connected.");
        activity.button("Receive book list / receipt", () -> activity.pick("received"));
        JSONObject cats = activity.object("receivedBookCatalogues");
        for (Iterator<String> it = cats.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject cat = cats.getJSONObject(id);
            activity.button("Request books \u00b7 " + cat.getString("className")
                    + " \u00b7 " + cat.getString("teacherName"), () -> request(id));
        }
        JSONObject requests = activity.object("sentBookRequests");
        for (Iterator<String> it = requests.keys(); it.hasNext(); ) {
            JSONObject r = requests.getJSONObject(it.next());
            // The request's time comes from its body's acknowledgedAt field.
            activity.label("Request: "
                    + date(r.getJSONObject("body").getLong("acknowledgedAt"))
                    + " \u00b7 check verified receipts below");
            // Resends the stored packet as it is, without rebuilding it from current state.
            activity.button("Send request again",
                    () -> activity.sharePrepared("Textbook-request.cbooks", r.getJSONObject("packet")));
        }
        JSONObject receipts = activity.object("receivedBookReceipts");
        for (Iterator<String> it = receipts.keys(); it.hasNext(); ) {
            JSONObject receipt = receipts.getJSONObject(it.next());
            activity.label("Verified textbook receipt \u00b7 "
                    + date(receipt.getLong("createdAt")));
            JSONArray rows = receipt.getJSONArray("loans");
            for (int i = 0; i < rows.length(); i++) showLoan(rows.getJSONObject(i));
        }
        activity.button("Back", activity::home);
    }

    /**
     * Collects distinct grades in first-seen order. For example, titles with grades 8, 9, 8 give
     * the choices ["8", "9"].
     */
    void request(String id) throws Exception {
        JSONObject cat = activity.object("receivedBookCatalogues").getJSONObject(id);
        activity.screen("Request textbooks \u00b7 grade and subjects");
        List<String> grades = new ArrayList<>();
        JSONObject titles = cat.getJSONObject("titles");
        for (Iterator<String> it = titles.keys(); it.hasNext(); ) {
            String g = titles.getJSONObject(it.next()).getString("grade");
            if (!grades.contains(g)) grades.add(g);
        }
        Spinner grade = choices(grades.toArray(new String[0]));
        activity.button("Show this grade's subjects",
                () -> requestGrade(id, String.valueOf(grade.getSelectedItem())));
        activity.button("Back", this::student);
    }

    void requestGrade(String id, String grade) throws Exception {
        JSONObject titles = activity.object("receivedBookCatalogues")
                .getJSONObject(id).getJSONObject("titles");
        activity.screen("Textbooks \u00b7 Grade " + grade);
        // LinkedHashMaps keyed by title id keep the display order and pair each checkbox with its
        // number input.
        Map<String, CheckBox> selected = new LinkedHashMap<>();
        Map<String, EditText> numbers = new LinkedHashMap<>();
        for (Iterator<String> it = titles.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject b = titles.getJSONObject(key);
            // Titles from other grades are skipped, so only this grade's books are offered.
            if (!grade.equals(b.getString("grade"))) continue;
            CheckBox cb = new CheckBox(activity);
            cb.setText(label(b));
            activity.addControl(cb);
            selected.put(key, cb);
            numbers.put(key, activity.input("Number printed in this book", ""));
        }
        CheckBox consent = new CheckBox(activity);
        consent.setText("I received these books and acknowledge the listed numbers");
        activity.addControl(consent);
        activity.button("Submit to supervising teacher", () -> {
            if (!consent.isChecked()) throw new Exception("Acknowledge receipt of your selected books.");
            JSONArray lines = new JSONArray();
            // Only ticked titles become lines, and numbers typed for unticked titles are ignored.
            // If nothing is ticked, an empty lines array is still passed on.
            for (String key : selected.keySet())
                if (selected.get(key).isChecked())
                    lines.put(new JSONObject().put("titleId", key)
                            .put("number", value(numbers.get(key))));
            // Textbooks.request builds the packet from the catalogue id and the lines. It is
            // persisted before sharing, like the teacher-side packets.
            JSONObject packet = Textbooks.request(activity.state, id, lines,
                    System.currentTimeMillis());
            activity.persist();
            activity.sharePrepared("Textbook-request.cbooks", packet);
        });
        activity.button("Back", this::student);
    }
}
