/*
 * Runs quiz delivery through a per-learner server mailbox, for both the teacher's phone and the
 * learner's phone. On the teacher side, the progress screen routes every action through
 * syncTeacher. syncTeacher copies the app state and posts one publish request per roster learner
 * on a background thread. It then merges the saved replies on the UI thread through mergeTeacher
 * and runs an optional follow-up job. On the learner side, student may upload a pending
 * submission, then lists and fetches mailbox items; mergeStudent stores them and queues
 * confirmation requests that are posted afterwards. Every payload is sealed and opened with the
 * learner's phone and code under a "cloud|kind|id" label, so both sides must use the same kind and
 * id for a payload.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineQuiz {
    private final MainActivity app;

    OnlineQuiz(MainActivity app) { this.app = app; }

    /**
     * A missing flag reads as false, so quizzes count as offline unless they opt in.
     */
    static boolean online(JSONObject q) { return q.optBoolean("onlineDelivery"); }

    /**
     * The teacher derives the address from a roster entry and the learner from their own state.
     * Both reach the same mailbox without exchanging it, as long as phone and code normalise the
     * same way. Changing the prefix text moves every mailbox.
     */
    private static String mailbox(JSONObject learner) throws Exception {
        return Crypto.hash("ClassPower online mailbox v1|" + Crypto.phone(learner.getString("phone")) + "|"
                + Crypto.code(learner.getString("code")));
    }

    /**
     * The label binds a sealed payload to one kind and one quiz id.
     */
    private static JSONObject packet(JSONObject plain, JSONObject learner, String kind, String id)
            throws Exception {
        return Crypto.seal(plain, learner.getString("phone"), learner.getString("code"), "cloud|" + kind + "|" + id);
    }

    /**
     * Must be called with the same kind and id that packet used for this payload.
     */
    private static JSONObject open(JSONObject packet, JSONObject learner, String kind, String id)
            throws Exception {
        return Crypto.open(packet, learner.getString("phone"), learner.getString("code"), "cloud|" + kind + "|" + id);
    }

    /* Teacher */
    void teacher(String id) throws Exception {
        JSONObject quiz = TestSession.quiz(app.state, id), session = TestSession.session(app.state, id);
        long closes = TestSession.timing(app.state, quiz).getLong("closesAt");
        // Submissions stay open for submissionMinutes after closing; for example, 30 minutes adds
        // 1,800,000 ms to closesAt.
        long deadline = closes + session.getLong("submissionMinutes") * 60000L;
        JSONArray roster = app.object("classSnapshots").getJSONArray(id);
        app.styledScreen("Aanlyn toetsvordering");
        app.label(quiz.getString("title") + " · " + roster.length() + " leerlinge");
        app.label("Begin " + TestMenus.dateTime(Assessment.rules(quiz).getLong("opensAt"))
                + "\nSluit " + TestMenus.dateTime(closes) + "\nIndiening tot " + TestMenus.dateTime(deadline));
        app.label(new TestMenus(app).teacherProgressText(id, session, roster));
        app.button("Sinkroniseer aanlyn", () -> syncTeacher(id, null, true));
        // Goes through syncTeacher first, so the newest acks are merged before closeReceipts
        // counts them.
        if (!session.has("receiptsClosed") && !session.optBoolean("cancelled")) {
            app.button("Sluit ontvangserkennings en stuur oopmaaktoestemming",
                    () -> syncTeacher(id, () -> closeReceipts(id), false));
        }
        if (!session.optBoolean("cancelled") && !session.has("receiptsCompletedAt")) {
            app.button("Staak aanlyn toets", () -> new AlertDialog.Builder(app).setTitle("Staak dié toets?")
                    .setNegativeButton("Terug", null).setPositiveButton("Staak", (d, w) -> app.safe(() -> {
                        // The flag is saved before the sync, so the sync's copy of the state sends
                        // cancelled=true to every mailbox before finish runs.
                        app.saveChange(() -> TestSession.session(app.state, id).put("cancelled", true));
                        syncTeacher(id, () -> finish(id), false);
                    })).show());
        }
        // Cancellation takes precedence over the deadline. Once receiptsCompletedAt is set,
        // neither closing button is shown. The deadline path passes chainSubmissions=true so late
        // answers trigger one more pass.
        if (session.optBoolean("cancelled") && !session.has("receiptsCompletedAt"))
            app.button("Stuur kansellasie en handel af", () -> syncTeacher(id, () -> finish(id), false));
        else if (System.currentTimeMillis() >= deadline && !session.has("receiptsCompletedAt"))
            app.button("Versamel laaste indienings en handel af", () -> syncTeacher(id, () -> finish(id), true));
        app.button("Bekyk uitslae", () -> new TeacherWorkflow(app).openIssueDesk(id, () -> teacher(id)));
        app.button("Terug", app::teacher);
    }

    private void closeReceipts(String id) throws Exception {
        JSONObject session = TestSession.session(app.state, id);
        // With no acks, this throws before anything is saved, so receipts stay open.
        if (session.getJSONObject("acks").length() == 0) throw new Exception("Geen leerder het reeds ontvangs erken nie.");
        app.saveChange(() -> session.put("receiptsClosed", System.currentTimeMillis()));
        // Syncs again because release envelopes are only built once receiptsClosed is set in the
        // copied state.
        syncTeacher(id, null, false);
    }

    private void finish(String id) throws Exception {
        app.saveChange(() -> {
            JSONObject session = TestSession.session(app.state, id);
            long now = System.currentTimeMillis();
            // Setting submissionsClosed makes later publish requests carry locked=true.
            session.put("receiptsCompletedAt", now).put("submissionsClosed", now);
            // Clears the active test only when it points at this quiz.
            if (id.equals(app.state.optString("activeTest"))) app.state.remove("activeTest");
        });
        teacher(id);
    }

    /**
     * The after job runs only when both the posts and the merges succeed. chainSubmissions allows
     * one extra pass when new answers were imported.
     */
    void syncTeacher(String id, MainActivity.Job after, boolean chainSubmissions) throws Exception {
        String token = new WebQuizReceiver(app).credential();
        if (token.isEmpty()) throw new Exception("Koppel eers die onderwyserfoon aan Assessment Power.");
        // JSON round trip gives the worker thread its own copy, because the UI thread may keep
        // changing app.state.
        JSONObject state = new JSONObject(app.state.toString());
        app.styledScreen("Sinkroniseer aanlyn toets");
        TextView status = app.label("Stuur toets en haal ontvangserkennings en indienings af…");
        new Thread(() -> {
            JSONArray responses = new JSONArray(); String error = null;
            try {
                JSONObject quiz = TestSession.quiz(state, id), session = TestSession.session(state, id);
                long closes = TestSession.timing(state, quiz).getLong("closesAt");
                JSONArray roster = QuizLibrary.obj(state, "classSnapshots").getJSONArray(id);
                // Release envelopes are included only after receipts are closed.
                JSONObject release = session.has("receiptsClosed") ? TestSession.release(state, id) : null;
                JSONObject results = QuizLibrary.obj(state, "results");
                JSONObject published = session.optJSONObject("cloudPublished");
                for (int i = 0; i < roster.length(); i++) {
                    JSONObject learner = roster.getJSONObject(i);
                    String phone = learner.getString("phone");
                    JSONObject request = request("publish", learner, id).put("code", token)
                            .put("close", closes).put("deadline", closes + session.getLong("submissionMinutes") * 60000L)
                            .put("cancelled", session.optBoolean("cancelled")).put("locked", session.has("submissionsClosed"));
                    // A learner gets the quiz packet until mergeTeacher marks them in
                    // cloudPublished. That happens only after a saved reply, so a failed post
                    // resends the quiz on the next sync.
                    if (published == null || !published.optBoolean(phone))
                        request.put("quiz", packet(Engine.pack(quiz, new JSONArray().put(learner)), learner, "quiz", id));
                    if (release != null) {
                        // Copies the envelope and keeps only this learner's entry, keyed by the
                        // phone hash, so no mailbox receives other learners' entries. If a learner
                        // has no entry, getJSONObject throws and the outer catch ends the whole
                        // loop.
                        JSONObject oneEnvelope = new JSONObject(release.toString());
                        oneEnvelope.put("entries", new JSONObject().put(Crypto.hash(phone),
                                release.getJSONObject("entries").getJSONObject(Crypto.hash(phone))));
                        request.put("release", packet(oneEnvelope, learner, "release", id));
                    }
                    // A receipt is sent only once a result exists under the "id|phone" key.
                    if (results.has(id + "|" + phone)) {
                        JSONObject receipts = QuizStatus.receipts(id, new JSONArray().put(learner), results);
                        request.put("receipt", packet(receipts, learner, "receipt", id));
                    }
                    try {
                        JSONObject response = post(request);
                        // Only saved replies are merged. The learner is attached so mergeTeacher
                        // can open the packets with that learner's phone and code.
                        if (response.optBoolean("saved")) responses.put(response.put("learner", learner));
                    } catch (Exception postError) {
                        // Keeps only the first error message. An IOException or an unlinked phone
                        // stops the loop, since later posts would fail the same way. Other errors
                        // skip just this learner.
                        if (error == null) error = postError instanceof WebQuizReceiver.Unlinked
                                ? "Koppel die onderwyserfoon weer aan Assessment Power."
                                : "Sommige posbusse kon nie gesinkroniseer word nie. " + postError.getMessage();
                        if (postError instanceof IOException || postError instanceof WebQuizReceiver.Unlinked) break;
                    }
                }
            } catch (Exception e) { error = e.getMessage(); }
            String message = error;
            // Merges are skipped if the activity is closing.
            app.runOnUiThread(() -> { if (!app.isFinishing() && !app.isDestroyed()) app.safe(() -> {
                boolean submissions = false; String mergeError = null;
                for (int i = 0; i < responses.length(); i++) {
                    // One failed merge does not stop the others. Only the last merge error is
                    // reported, and submissions becomes true if any reply imported an answer.
                    try { submissions |= mergeTeacher(id, responses.getJSONObject(i)); }
                    catch (Exception e) { mergeError = e.getMessage(); }
                }
                // A detached status label means the user has left this screen. Merges are already
                // saved, but no navigation happens.
                if (!status.isAttachedToWindow()) return;
                if (message != null || mergeError != null) {
                    status.setText(message != null ? message : mergeError);
                    app.button("Terug", () -> teacher(id));
                } else if (submissions && chainSubmissions) syncTeacher(id, after, false);
                else if (after != null) after.run(); else teacher(id);
            }); });
        }, "ClassPower online teacher").start();
    }

    /**
     * Returns true only when a new answer was imported.
     */
    private boolean mergeTeacher(String id, JSONObject response) throws Exception {
        JSONObject learner = response.getJSONObject("learner");
        JSONObject session = TestSession.session(app.state, id);
        String phone = learner.getString("phone"), student = id + "|" + phone;
        app.saveChange(() -> {
            QuizLibrary.obj(session, "cloudPublished").put(phone, true);
            // Acks that arrive after receipts close are ignored. An accepted ack must name this
            // quiz and this learner's phone.
            if (response.has("ack") && !session.has("receiptsClosed")) {
                JSONObject ack = open(response.getJSONObject("ack"), learner, "ack", id);
                if (!id.equals(ack.getString("id")) || !phone.equals(ack.getString("phone")))
                    throw new Exception("Die aanlyn ontvangserkenning pas nie by dié leerder nie.");
                TestSession.receiveAck(app.state, ack, response.getLong("ackAt"));
            }
            if (response.optBoolean("opened"))
                QuizLibrary.obj(session, "releaseAcks").put(phone, true);
            if (response.optBoolean("final"))
                QuizLibrary.obj(session, "finalReceiptAcks").put(phone, true);
        });
        // Skips the answer if the test is cancelled or a result already exists, so repeated syncs
        // do not import it twice.
        if (!response.has("answer") || session.optBoolean("cancelled")
                || app.object("results").has(student)) return false;
        JSONObject submission = open(response.getJSONObject("answer"), learner, "answer", id);
        app.importOnlineAnswer(submission, id, phone, response.getLong("answerAt"));
        return true;
    }

    /* Student */
    void student(String processId) throws Exception {
        // The learner's identity comes from this phone's own saved phone and code.
        JSONObject learner = new JSONObject().put("phone", app.state.getString("phone"))
                .put("code", app.state.getString("code"));
        // A non-null processId means the stored submission is uploaded before the mailbox is read.
        JSONObject submission = processId == null ? null : app.object("submissions").getJSONObject(processId);
        // The set of locally stored quiz ids is taken on the UI thread. For each listed id, the
        // request tells the server whether a copy already exists here.
        Set<String> known = new HashSet<>(); Iterator<String> old = app.object("quizzes").keys();
        while (old.hasNext()) known.add(old.next());
        app.styledScreen("Aanlyn toetse"); TextView status = app.label("Kontroleer aanlyn posbus…");
        new Thread(() -> {
            String error = null; JSONArray answers = new JSONArray();
            try {
                if (submission != null) {
                    JSONObject response = post(request("answer", learner, processId).put("packet",
                            packet(submission, learner, "answer", processId)));
                    // An unsaved upload throws before the listing, so nothing is fetched on that
                    // attempt.
                    if (!response.optBoolean("saved")) throw new Exception("Dié indiening kon nie gestoor word nie.");
                }
                JSONArray ids = post(request("list", learner, "")).getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    JSONObject response = post(request("get", learner, id).put("known", known.contains(id)));
                    // Items the server reports missing are dropped.
                    if (!response.optBoolean("missing")) answers.put(response.put("id", id));
                }
            } catch (Exception e) { error = e.getMessage(); }
            String message = error;
            app.runOnUiThread(() -> { if (!app.isFinishing() && !app.isDestroyed()) app.safe(() -> {
                JSONArray confirmations = new JSONArray();
                // Merging runs on the UI thread. An exception from one item leaves the remaining
                // items unmerged.
                for (int i = 0; i < answers.length(); i++) mergeStudent(learner, answers.getJSONObject(i), confirmations);
                // Confirmations are posted only after local saves, on their own thread, and their
                // failures are ignored. The next check queues them again while the server's
                // opened, final or ackAt markers stay unset.
                if (confirmations.length() > 0) new Thread(() -> {
                    for (int i = 0; i < confirmations.length(); i++) try { post(confirmations.getJSONObject(i)); }
                    catch (Exception ignored) {} }, "ClassPower online confirmations").start();
                if (!status.isAttachedToWindow()) return;
                // The error wins, then upload success, then an empty or non-empty mailbox.
                status.setText(message != null ? message : submission != null
                        ? "Indiening op die bediener gestoor. Kontroleer weer vir die onderwyser se kwitansie."
                        : answers.length() == 0 ? "Geen aanlyn toets beskikbaar nie." : "Aanlyn posbus nagegaan.");
                app.button("Kontroleer weer", () -> student(null));
                app.button("Toetsvordering", app::onlineQuizProgress);
                app.button("My kwitansies", app::onlineQuizReceipts);
            }); });
        }, "ClassPower online learner").start();
    }

    /**
     * Steps run in this order: store quiz, handle cancellation, store release, store receipt, then
     * ack. Cancellation returns early, so a cancelled quiz gets no release, receipt or ack
     * processing.
     */
    private void mergeStudent(JSONObject learner, JSONObject response, JSONArray confirmations) throws Exception {
        String id = response.getString("id");
        if (response.has("quiz")) app.saveOnlineQuiz(id, open(response.getJSONObject("quiz"), learner, "quiz", id));
        if (response.optBoolean("cancelled")) { app.saveChange(() -> app.object("cancelledStudentQuizzes").put(id, true)); return; }
        if (response.has("release")) {
            app.saveOnlineRelease(open(response.getJSONObject("release"), learner, "release", id));
            if (!response.optBoolean("opened")) confirmations.put(request("opened", learner, id));
        }
        if (response.has("receipt")) {
            app.saveOnlineReceipt(open(response.getJSONObject("receipt"), learner, "receipt", id));
            if (!response.optBoolean("final")) confirmations.put(request("final", learner, id));
        }
        // An ack is queued only when the server has none, no release has been sent, the quiz is
        // stored locally, and its closing time has not passed.
        if (!response.has("ackAt") && !response.has("release") && app.object("quizzes").has(id)) {
            JSONObject processed = app.object("quizzes").getJSONObject(id);
            if (System.currentTimeMillis() < Assessment.rules(processed.getJSONObject("quiz")).getLong("closesAt"))
                confirmations.put(request("ack", learner, id).put("packet",
                        packet(TestSession.ack(app.state, processed), learner, "ack", id)));
        }
    }
    private static JSONObject request(String action, JSONObject learner, String id) throws Exception {
        // The list request passes an empty id.
        return new JSONObject().put("action", action).put("mail", mailbox(learner)).put("id", id);
    }
    private static JSONObject post(JSONObject request) throws Exception {
        return WebQuizReceiver.post("online-quiz", request);
    }

}
