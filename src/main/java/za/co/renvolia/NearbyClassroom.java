/*
 * Moves quizzes, answers, graded results, practice marks and test decisions between the
 * teacher's phone and learners' phones over the nearby link. The teacher's phone advertises a
 * session for one mode and serves one learner at a time; a learner's phone looks for that mode,
 * says hello with its phone number, is offered the session and accepts it. The teacher then
 * seals a ClassSend challenge for that learner's phone and code, and the learner proves it opened
 * it by sealing it back. Only then does the payload travel, as ClassSend chunks followed by one
 * small control frame; the receiving side saves it through the Listener and confirms. statuses
 * is keyed by learner phone on the teacher's side; teachers lists the sessions offered to a
 * learner. Frames are UTF-8 JSON, one at a time, since the link carries one frame in flight.
 */
package za.co.renvolia;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance plays either the teacher's role or the learner's role. host sets teacherSide,
 * while join leaves it as it is, and received and fail branch on it.
 */
final class NearbyClassroom implements BleClassroomLink.Events {
    /**
     * Callbacks run from received; any exception a throwing callback raises goes to fail and ends
     * that learner's exchange.
     */
    interface Listener {
        void changed();
        /**
         * Called on the learner's side after saved-ok, only for a delivered quiz.
         */
        void quizReceived(String quizId, boolean cancellationAllowed) throws Exception;
        /**
         * May return null; the confirm frame then carries a revision of 0 and JSON-null grades.
         */
        JSONObject submissionGrade(String quizId, String learnerPhone) throws Exception;
        void savedByStudent(String studentPhone, JSONObject announcement) throws Exception;
        /**
         * Called on the learner's side with the receipt and grades from the confirm payload.
         */
        void submissionConfirmed(String quizId, JSONObject receipt, JSONObject returnedGrades, int gradeRevision) throws Exception;
        void submissionFinished();
        void releaseReceived(JSONObject snapshot) throws Exception;
        void quizCancelled(String quizId, String digest) throws Exception;
        void receiptSent(String quizId);
        void receiptConfirmed(String quizId);
        void receiptByStudent(String studentPhone, String quizId) throws Exception;
        /**
         * Called on the teacher's side when the learner's final frame arrives after a collection.
         */
        void finalReceiptConfirmed(String quizId, String studentPhone, int gradeRevision) throws Exception;
        /**
         * Stores the assembled submission on the teacher's side and returns the receipt sent back
         * to the learner.
         */
        JSONObject collectAnswer(JSONObject submission, String quizId, JSONObject student) throws Exception;
        /**
         * Receives every assembled delivery except a release and a cancellation.
         */
        void saveQuiz(JSONObject envelope, JSONObject announcement) throws Exception;
    }

    /** The frame carrier; the phone's Bluetooth LE link unless a test or the start runner puts a pair of phones in its place. */
    interface Link { void advertise(String id); void discover(String id); void send(String endpoint, byte[] frame, long token); void drop(String endpoint); void close(); }
    /**
     * Links are made through this factory, so a test can replace transport before a
     * NearbyClassroom is built.
     */
    interface Transport { Link open(Context context, BleClassroomLink.Events events); }
    /**
     * By default the Bluetooth LE link is wrapped in Queued.
     */
    static Transport transport = Queued::new;

    /** Holds frames until the link reports the one in flight as sent. */
    private static final class Queued implements Link, BleClassroomLink.Events {
        private final BleClassroomLink ble; private final BleClassroomLink.Events events;
        /**
         * Each queue entry is {endpoint, frame, token}; busy is true while one frame is in flight.
         */
        private final ArrayDeque<Object[]> queue = new ArrayDeque<>(); private boolean busy;
        Queued(Context context, BleClassroomLink.Events events) { this.events = events; ble = new BleClassroomLink(context, this); }
        public void advertise(String id) { ble.advertise(id); }
        public void discover(String id) { ble.discover(id); }
        /**
         * All endpoints share one queue, so frames leave in the order they were sent, whichever
         * learner they are for.
         */
        public void send(String endpoint, byte[] frame, long token) { queue.add(new Object[] {endpoint, frame, token}); pump(); }
        private void pump() { if (busy || queue.isEmpty()) return; Object[] next = queue.poll(); busy = true; ble.send((String) next[0], (byte[]) next[1], (Long) next[2]); }
        public void drop(String endpoint) { ble.drop(endpoint); }
        public void close() { queue.clear(); ble.close(); }
        public void connected(String endpoint) { events.connected(endpoint); }
        /**
         * A disconnect clears every queued frame, for whatever endpoint, and frees the link for
         * the next send.
         */
        public void disconnected(String endpoint) { queue.clear(); busy = false; events.disconnected(endpoint); }
        public void received(String endpoint, byte[] frame) { events.received(endpoint, frame); }
        /**
         * busy is cleared before the event is passed on, and pump runs afterwards, so any frame
         * queued while the event is handled still goes in order.
         */
        public void sent(String endpoint, long token) { busy = false; events.sent(endpoint, token); pump(); }
        public void problem(String message) { events.problem(message); }
    }

    /**
     * The token marks the last frame of a teacher exchange: saved-ok, or an error frame from fail.
     * When it is reported sent, that learner is dropped. All other frames use token 0.
     */
    private static final long LAST = 1;
    /**
     * The status line shown on screen, overwritten by each step and each error.
     */
    String message = "";
    /**
     * Values are Waiting, Connected, Sending…, Sent ✓, Sent earlier, Sent · answers received and
     * Failed · followed by the reason. The linked map keeps the roster order.
     */
    final Map<String, String> statuses = new LinkedHashMap<>();
    /**
     * Endpoint to session name, filled from offer frames on the learner's side.
     */
    final Map<String, String> teachers = new LinkedHashMap<>();
    String selectedTeacher = "";

    private final MainActivity app;
    private final Listener listener;
    private final Link link;
    /**
     * mode is the step chosen by the caller. family is the id advertised or discovered, and also
     * the sealing context, so release and cancel share "decision".
     */
    private String mode = "", family = "", session = "";
    private boolean teacherSide;
    // Teacher side
    private JSONObject quiz, gradedBatch, grades, result, release, deliveries = new JSONObject();
    private JSONArray students = new JSONArray();
    /**
     * One Peer per connected learner endpoint, made on connect and removed on disconnect.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    // Learner side
    private String phone = "", code = "", quizId = "", nonce = "";
    private JSONObject submission, challenge;
    /**
     * The learner keeps one assembly for the whole instance; assembled holds whatever its latest
     * add returned.
     */
    private ClassSend.Assembly assembly = new ClassSend.Assembly();
    private JSONObject assembled;

    /** confirmed: the quiz whose receipt the teacher's screen is told of once saved-ok has left. */
    private static final class Peer { String phone, confirmed; JSONObject person, challenge; ClassSend.Assembly assembly = new ClassSend.Assembly(); JSONObject assembled; }

    /**
     * The link opens as soon as the object is built, so transport must be set before this.
     */
    NearbyClassroom(MainActivity app, Listener listener) {
        this.app = app; this.listener = listener;
        this.link = transport.open(app, this);
    }

    /**
     * On the learner's side this is the offered name of the chosen teacher, or empty before a
     * choice.
     */
    String sessionName() { return teacherSide ? session : teachers.getOrDefault(selectedTeacher, ""); }
    boolean isDecisionWatcher() { return mode.equals("watch"); }

    // ---- Teacher modes ----
    void teach(JSONObject quiz, JSONArray students, String className, JSONObject deliveries) throws Exception { host("teach", "quiz", quiz, students, className, deliveries); }
    /**
     * grades and gradedBatch are set before host, because host calls digest, which reads grades in
     * results mode.
     */
    void teachResults(JSONObject quiz, JSONArray students, String className, JSONObject deliveries, JSONObject gradedBatch, JSONObject grades) throws Exception {
        this.gradedBatch = gradedBatch; this.grades = grades;
        host("results", "graded", quiz, students, className, deliveries);
    }
    /**
     * Practice has no quiz: result supplies the title and the id, and the roster is the single
     * student.
     */
    void teachPractice(JSONObject result, JSONObject student, JSONObject deliveries) throws Exception {
        this.result = result;
        host("practice", "practice", null, new JSONArray().put(student), result.getString("className"), deliveries);
    }
    /**
     * The empty ledger means every learner starts as Waiting.
     */
    void collect(JSONObject quiz, JSONArray students, String className) throws Exception { host("collect", "answers", quiz, students, className, new JSONObject()); }
    /**
     * release is kept for payload, which cuts it down to each learner's own entry.
     */
    void announceRelease(JSONObject quiz, JSONArray students, JSONObject release) throws Exception {
        this.release = release;
        host("release", "decision", quiz, students, quiz.optString("className"), new JSONObject());
    }
    /**
     * A cancellation sends no payload, only the announce frame with kind "cancel".
     */
    void announceCancellation(JSONObject quiz, JSONArray students) throws Exception { host("cancel", "decision", quiz, students, quiz.optString("className"), new JSONObject()); }

    private void host(String mode, String family, JSONObject quiz, JSONArray students, String name, JSONObject deliveries) throws Exception {
        this.mode = mode; this.family = family; this.quiz = quiz; this.students = students; this.deliveries = deliveries; teacherSide = true;
        // Practice is the only mode with a null quiz; result then names the session.
        JSONObject about = quiz == null ? result : quiz;
        // Four random hex characters set apart sessions with the same class and title; a blank
        // class name becomes "Klas".
        session = QuizSessionName.format(name.isEmpty() ? "Klas" : name, about.getString("title"), Crypto.randomCode().substring(0, 4), about.optLong("issuedAt"));
        for (int i = 0; i < students.length(); i++) {
            String learner = students.getJSONObject(i).getString("phone");
            // A learner whose delivery is recorded under the current digest shows as Sent earlier
            // but can still connect and receive again.
            statuses.put(learner, ClassSend.sent(deliveries, learner, digest(learner)) ? "Sent earlier" : "Waiting");
        }
        message = "Sessie oop. Leerders kan nou aansluit.";
        // The family is advertised, not the mode, and learners discover by the same family.
        link.advertise(family);
        listener.changed();
    }

    /** What a learner's saved copy is recorded against in the delivery ledgers. */
    private String digest(String learner) throws Exception {
        // Practice copies are recorded under PracticeResults.digest of the result.
        if (mode.equals("practice")) return PracticeResults.digest(result);
        if (quiz == null) return "";
        // This is the same hash of publicQuiz that Engine.pack seals as the digest, so both sides
        // can compare it.
        String published = Crypto.hash(Engine.publicQuiz(quiz).toString());
        if (!mode.equals("results")) return published;
        JSONObject grade = grades.optJSONObject(quiz.getString("id") + "|" + learner);
        // The grade's revision is part of the hash: revision 2 hashes "<published>|graded|2". A
        // regraded learner therefore no longer matches the ledger, and a learner with no grade
        // gets an empty digest.
        return grade == null ? "" : Crypto.hash(published + "|graded|" + grade.getInt("revision"));
    }

    void retryUnsent() {
        // Only failed learners are reset; Sent and Waiting keep their status.
        for (Map.Entry<String, String> status : statuses.entrySet()) if (status.getValue().startsWith("Failed")) status.setValue("Waiting");
        // Every connected learner is dropped, so each one starts again from hello.
        for (String endpoint : peers.keySet().toArray(new String[0])) link.drop(endpoint);
        listener.changed();
    }

    // ---- Learner modes ----
    void receive(String phone, String code) { join("receive", "quiz", phone, code, ""); }
    void receiveGrades(String phone, String code) { join("grades", "graded", phone, code, ""); }
    void receivePractice(String phone, String code) { join("practice-in", "practice", phone, code, ""); }
    /**
     * The submission is kept until the teacher sends ready after the proof.
     */
    void submit(String phone, String code, String quizId, JSONObject submission) { this.submission = submission; join("submit", "answers", phone, code, quizId); }
    /**
     * The quiz id limits which offers are accepted, and watch mode chooses the teacher by itself.
     */
    void watchCancellation(String quizId, String phone, String code) { join("watch", "decision", phone, code, quizId); }

    private void join(String mode, String family, String phone, String code, String quizId) {
        this.mode = mode; this.family = family; this.phone = phone; this.code = code; this.quizId = quizId;
        message = "Soek die onderwyser se foon…";
        // The learner's side discovers by family, the same id the teacher advertises.
        link.discover(family);
        listener.changed();
    }

    void choose(String endpoint) {
        // A fresh nonce on each choice keeps a challenge sealed for an earlier accept from passing
        // the check in learnerFrame.
        selectedTeacher = endpoint; nonce = Crypto.randomCode();
        try { send(endpoint, new JSONObject().put("type", "accept").put("studentNonce", nonce), 0); } catch (Exception e) { fail(endpoint, e); }
        message = "Aanvaar · " + teachers.get(endpoint);
        listener.changed();
    }

    void close() { link.close(); }

    // ---- Frames ----
    private void send(String endpoint, JSONObject frame, long token) {
        // Frames go out as UTF-8 JSON text, and the token rides along to the link's sent event.
        link.send(endpoint, frame.toString().getBytes(StandardCharsets.UTF_8), token);
    }

    /** Sends the payload as chunks, then the control frame that tells what it is. */
    private void deliver(String endpoint, JSONObject payload, JSONObject control, long token) throws Exception {
        // Chunks carry token 0, and only the control frame gets the caller's token, so a LAST
        // report comes after the whole payload. A null payload sends the control frame alone.
        if (payload != null) for (JSONObject frame : ClassSend.chunks(payload)) send(endpoint, frame, 0);
        send(endpoint, control, token);
    }

    @Override public void connected(String endpoint) {
        // The teacher waits for hello; the learner introduces itself at once.
        if (teacherSide) { peers.put(endpoint, new Peer()); return; }
        try { send(endpoint, new JSONObject().put("type", "hello").put("phone", phone), 0); } catch (Exception e) { fail(endpoint, e); }
    }

    @Override public void disconnected(String endpoint) {
        Peer peer = peers.remove(endpoint);
        // A learner who leaves mid-exchange goes back to Waiting, while Sent and Failed statuses
        // stay for the teacher to see.
        if (peer != null && peer.phone != null && !statuses.getOrDefault(peer.phone, "").startsWith("Sent")
                && !statuses.getOrDefault(peer.phone, "").startsWith("Failed")) statuses.put(peer.phone, "Waiting");
        // On the learner's side, the lost teacher's offer is forgotten, and so is the choice of
        // it.
        if (!teacherSide) { teachers.remove(endpoint); if (endpoint.equals(selectedTeacher)) selectedTeacher = ""; }
        listener.changed();
    }

    @Override public void received(String endpoint, byte[] bytes) {
        try {
            JSONObject frame = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Any failure while parsing or handling a frame goes to fail; changed runs either way.
            if (teacherSide) teacherFrame(endpoint, frame); else learnerFrame(endpoint, frame);
        } catch (Exception e) { fail(endpoint, e); }
        listener.changed();
    }

    private void teacherFrame(String endpoint, JSONObject frame) throws Exception {
        Peer peer = peers.get(endpoint);
        // Frames from an endpoint with no Peer, for example after it disconnected, are ignored.
        if (peer == null) return;
        String type = frame.getString("type");
        if (type.equals("hello")) {
            peer.phone = frame.getString("phone");
            // The roster entry is found by the hash of the phone; person stays null when it is not
            // there.
            peer.person = ClassSend.person(students, Crypto.hash(peer.phone));
            statuses.put(peer.phone, "Connected");
            // The offer is sent even to a phone not on the roster; its next frame then fails the
            // hello check below.
            send(endpoint, new JSONObject().put("type", "offer").put("session", session).put("quizId", quiz == null ? "" : quiz.getString("id")), 0);
        } else if (peer.person == null) {
            throw new Exception("Say hello first.");
        } else if (type.equals("accept")) {
            JSONObject announcement = announcement(peer.phone);
            // The challenge binds the learner's nonce, a fresh teacher code, the quiz id and the
            // digest, plus kind, resultRevision and receiptGate when the announcement has them.
            peer.challenge = ClassSend.challenge(frame.getString("studentNonce"), Crypto.randomCode(), announcement.getString("quizId"), announcement.getString("digest"));
            for (String key : new String[] {"kind", "resultRevision", "receiptGate"}) if (announcement.has(key)) peer.challenge.put(key, announcement.get(key));
            // The challenge is sealed with the learner's phone and code under the family context,
            // so only that learner can open it.
            send(endpoint, new JSONObject().put("type", "challenge").put("sealed", ClassSend.seal(peer.challenge, peer.person, family)), 0);
        } else if (type.equals("proof")) {
            // The learner sealed the challenge back under family + "-proof"; it is opened with the
            // roster code and checked against the kept challenge through ClassSend.match before
            // anything is sent.
            ClassSend.match(peer.challenge, ClassSend.open(frame.getJSONObject("sealed"), peer.phone, peer.person.getString("code"), family + "-proof"));
            statuses.put(peer.phone, "Sending…");
            // When collecting, the teacher asks for the answers instead of sending anything.
            if (mode.equals("collect")) send(endpoint, new JSONObject().put("type", "ready"), 0);
            else deliver(endpoint, payload(peer), new JSONObject().put("type", "announce").put("announcement", announcement(peer.phone)), 0);
        } else if (type.equals("chunk")) {
            // A null here, as when a payload is not yet complete, makes the following announce
            // fail.
            peer.assembled = peer.assembly.add(frame);
        } else if (type.equals("announce") && mode.equals("collect")) {
            if (peer.assembled == null) throw new Exception("Incomplete answers.");
            String id = quiz.getString("id");
            JSONObject receipt = listener.collectAnswer(peer.assembled, id, peer.person);
            JSONObject grade = listener.submissionGrade(id, peer.phone);
            // The revision comes from the grade's resultRevision and is 0 when there is no grade.
            int revision = grade == null ? 0 : grade.optInt("resultRevision");
            deliver(endpoint, new JSONObject().put("receipt", receipt).put("grades", grade == null ? JSONObject.NULL : grade),
                    new JSONObject().put("type", "confirm").put("quizId", id).put("gradeRevision", revision), 0);
        } else if (type.equals("final")) {
            listener.finalReceiptConfirmed(quiz.getString("id"), peer.phone, frame.optInt("gradeRevision"));
            statuses.put(peer.phone, "Sent · answers received");
            // The collection ends with the teacher dropping the learner; no saved-ok is sent.
            link.drop(endpoint);
        } else if (type.equals("saved")) {
            JSONObject announcement = frame.getJSONObject("announcement");
            // The echoed announcement must match the challenge in every field, with only kind
            // taken from it.
            ClassSend.match(peer.challenge, new JSONObject(peer.challenge.toString()).put("kind", announcement.opt("kind")));
            // Only quiz, graded and practice deliveries are recorded; releases and cancellations
            // are not.
            if (mode.equals("teach") || mode.equals("results") || mode.equals("practice")) listener.savedByStudent(peer.phone, announcement);
            statuses.put(peer.phone, "Sent ✓");
            // The receipt is reported only when sent sees saved-ok leave, not as soon as this
            // frame arrives.
            if (mode.equals("teach") && announcement.optBoolean("receiptGate")) peer.confirmed = announcement.getString("quizId");
            // LAST makes sent drop the learner once saved-ok has gone.
            send(endpoint, new JSONObject().put("type", "saved-ok").put("receiptGate", announcement.optBoolean("receiptGate")), LAST);
        }
    }

    /**
     * Every kind carries the learner's digest and a quiz id, which the challenge binds and the
     * learner's announce check compares.
     */
    private JSONObject announcement(String learner) throws Exception {
        JSONObject out = new JSONObject().put("digest", digest(learner));
        switch (mode) {
            case "practice": return out.put("kind", "practice").put("quizId", result.getString("id"));
            case "results": {
                JSONObject grade = grades.optJSONObject(quiz.getString("id") + "|" + learner);
                // Without a grade for this learner, results mode can neither announce nor deliver.
                if (grade == null) throw new Exception("Daar is nog geen punt vir dié leerder nie.");
                return out.put("kind", "graded").put("quizId", quiz.getString("id")).put("resultRevision", grade.getInt("revision"));
            }
            // The receipt gate comes from TestSession.gated, and the learner reports it back in
            // saved.
            case "teach": return out.put("kind", "quiz").put("quizId", quiz.getString("id")).put("receiptGate", TestSession.gated(quiz));
            // Collect, release and cancel announce their mode as the kind.
            default: return out.put("kind", mode).put("quizId", quiz.getString("id"));
        }
    }

    private JSONObject payload(Peer peer) throws Exception {
        switch (mode) {
            // A quiz is packed for this one learner only.
            case "teach": return ClassSend.packet(quiz, peer.person);
            case "practice": return PracticeResults.packet(result, peer.person);
            case "results": {
                // Graded entries are keyed by the hash of "<quizId>|<phone>", and only this
                // learner's entry is sent.
                String key = Crypto.hash(quiz.getString("id") + "|" + peer.phone);
                JSONObject entry = gradedBatch.getJSONObject("entries").optJSONObject(key);
                if (entry == null) throw new Exception("Daar is nog geen punt vir dié leerder nie.");
                return new JSONObject().put("version", 1).put("kind", "graded").put("entries", new JSONObject().put(key, entry));
            }
            case "release": {
                String key = Crypto.hash(peer.phone);
                // The release is copied with its entries cut to this learner's; getJSONObject
                // throws if that entry is missing.
                return new JSONObject(release.toString()).put("entries", new JSONObject().put(key, release.getJSONObject("entries").getJSONObject(key)));
            }
            // Collect and cancel send no payload.
            default: return null;
        }
    }

    private void learnerFrame(String endpoint, JSONObject frame) throws Exception {
        String type = frame.getString("type");
        // An error frame from the teacher only replaces the status message.
        if (type.equals("error")) { message = frame.optString("message"); return; }
        if (type.equals("offer")) {
            String offered = frame.optString("quizId");
            // When the learner waits for a set quiz, an offer for any other quiz is dropped.
            if (!quizId.isEmpty() && !quizId.equals(offered)) { link.drop(endpoint); return; }
            teachers.put(endpoint, frame.getString("session"));
            message = "Onderwyser gevind.";
            // Watch mode accepts at once; other modes wait for the learner to call choose.
            if (mode.equals("watch")) choose(endpoint);
            return;
        }
        // After offers, only the chosen teacher's frames are handled.
        if (!endpoint.equals(selectedTeacher)) return;
        JSONObject me = new JSONObject().put("phone", phone).put("code", code);
        if (type.equals("challenge")) {
            // Opening fails unless the sealed challenge was made for this phone and code, and a
            // stale nonce is refused.
            challenge = ClassSend.open(frame.getJSONObject("sealed"), phone, code, family);
            if (!nonce.equals(challenge.getString("studentNonce"))) throw new Exception("Delivery authentication did not match. Retry the connection.");
            // The same challenge is sealed back under the proof context as proof that it was
            // opened.
            send(endpoint, new JSONObject().put("type", "proof").put("sealed", ClassSend.seal(challenge, me, family + "-proof")), 0);
            message = "Verbind · " + teachers.get(endpoint);
        } else if (type.equals("chunk")) {
            assembled = assembly.add(frame);
        } else if (type.equals("ready") && mode.equals("submit")) {
            // The learner's answers go as chunks, then an announce of kind "answer".
            deliver(endpoint, submission, new JSONObject().put("type", "announce").put("announcement", new JSONObject().put("kind", "answer").put("quizId", quizId)), 0);
            message = "Stuur antwoorde…";
        } else if (type.equals("announce")) {
            JSONObject announcement = frame.getJSONObject("announcement");
            // The teacher's announcement must repeat the quiz id and digest from the challenge it
            // sealed.
            if (!challenge.getString("quizId").equals(announcement.getString("quizId")) || !challenge.getString("digest").equals(announcement.getString("digest")))
                throw new Exception("Unexpected delivery in class transfer.");
            String kind = announcement.getString("kind");
            // A cancellation needs no payload; every other kind needs the assembled transfer.
            if (kind.equals("cancel")) listener.quizCancelled(announcement.getString("quizId"), challenge.getString("digest"));
            else {
                if (assembled == null) throw new Exception("Incomplete transfer. Retry receiving.");
                if (kind.equals("release")) listener.releaseReceived(assembled);
                else listener.saveQuiz(assembled, announcement);
            }
            // The announcement is echoed back for the teacher to compare with its challenge.
            send(endpoint, new JSONObject().put("type", "saved").put("announcement", announcement), 0);
            if (kind.equals("quiz")) listener.receiptSent(announcement.getString("quizId"));
            message = "Gestoor.";
        } else if (type.equals("saved-ok")) {
            // A quiz is reported as received only after the teacher has acknowledged the save.
            if (challenge.optString("kind").equals("quiz")) listener.quizReceived(challenge.getString("quizId"), frame.optBoolean("receiptGate"));
            finish();
        } else if (type.equals("confirm")) {
            // The confirm payload carries the receipt and any grades.
            if (assembled == null) throw new Exception("Incomplete confirmation.");
            int revision = frame.optInt("gradeRevision");
            listener.submissionConfirmed(frame.getString("quizId"), assembled.optJSONObject("receipt"), assembled.optJSONObject("grades"), revision);
            // final lets the teacher record the receipt and drop this learner.
            send(endpoint, new JSONObject().put("type", "final").put("gradeRevision", revision), 0);
            message = "Antwoorde ontvang.";
            listener.submissionFinished();
        }
    }

    /** The learner's phone stops looking once its exchange is done. */
    private void finish() { message = "Klaar."; link.close(); }

    private void fail(String endpoint, Exception e) {
        // A failure with no message gets a general text.
        String text = e.getMessage() == null ? "Die oordrag het misluk." : e.getMessage();
        Peer peer = peers.get(endpoint);
        if (teacherSide) {
            // On the teacher's side the learner is marked as failed, and the reason is sent with
            // LAST so the link drops it once sent. If building the frame fails, it is dropped at
            // once.
            if (peer != null && peer.phone != null) statuses.put(peer.phone, "Failed · " + text);
            try { send(endpoint, new JSONObject().put("type", "error").put("message", text), LAST); } catch (Exception ignored) { link.drop(endpoint); }
        } else { message = text; link.drop(endpoint); }
    }

    @Override public void sent(String endpoint, long token) {
        // Only the teacher's LAST frames need handling; everything else is left to the link.
        if (!teacherSide || token != LAST) return;
        // The peer is read before the drop, since a disconnect removes it from peers.
        Peer peer = peers.get(endpoint);
        link.drop(endpoint);
        if (peer != null && peer.confirmed != null) listener.receiptConfirmed(peer.confirmed);
    }
    /**
     * Link problems only replace the status message.
     */
    @Override public void problem(String text) { message = text; listener.changed(); }
}
