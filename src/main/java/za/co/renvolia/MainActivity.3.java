/*
 * Runs the learner side of the quiz screens. It picks the newest received quiz that can still be
 * submitted and shows a six-step progress checklist with the one action that fits its release and
 * submission state. It also lists recent receipts, imports arrivals found by a background inbox
 * scan, and receives and plays class videos. All methods read and write the shared JSON `state`
 * through `object(...)`, `saveChange` and `persist`. Time boundaries are kept in `todayTransition`
 * and `receiptMenuTransition`, where Long.MAX_VALUE means none is pending. The today screen draws
 * at once, then scans the inbox off the UI thread against a copy of `state`, and adds its buttons
 * only if that screen is still the current one.
 */
package za.co.renvolia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Holds the results of one inbox scan. `items` keeps scan order and is keyed by item key, and
     * `videoSources` maps the same keys to content URIs for video arrivals. Only `items` and
     * `videoSources` are read in this class body.
     */
    private static final class InboxScan {
        final LinkedHashMap<String, Inbox.Item> items = new LinkedHashMap<>();
        final Map<String, Uri> videoSources = new HashMap<>();
        final List<String> diagnostics = new ArrayList<>();
        boolean folderUnavailable;
    }
    /**
     * Shared store for every screen here; besides the `object(...)` sections it holds the
     * learner's "phone" and "code", which are used to unpack quizzes and open submitted answers.
     */
    JSONObject state;
    private LinearLayout page;
    private boolean showingReceipts;
    private boolean todayVisible;
    /**
     * Raised by each call to today(); a scan callback whose captured generation no longer matches
     * is dropped, so a slower, older scan cannot add buttons to a newer screen.
     */
    private int inboxGeneration;
    private long todayTransition = Long.MAX_VALUE;
    private long receiptMenuTransition = Long.MAX_VALUE;
    /**
     * Keeps the VideoView made by the latest watchClassVideo call.
     */
    private VideoView classVideoPlayer;
    // Receipts stay on the menu for ten minutes (600000 ms) after they arrive or the answers freeze.
    private long receiptMenuBoundary(long now, boolean includeFuture) throws Exception {
        // Returns the earliest future moment at which the receipt menu's content changes, or
        // Long.MAX_VALUE if there is none. Answered quizzes with no receipt count by gate phase:
        // the closing time (only when includeFuture is set), then the end of the submission
        // window, then ten minutes after freezing for quizzes with no closing time. Example:
        // closesAt 1,000,000, submissionMinutes 5, now 1,100,000 gives closes in the past and
        // gateEnds 1,300,000, so the result is at most 1,300,000.
        long result = Long.MAX_VALUE;
        JSONObject receipts = object("receipts");
        for (Iterator<String> keys = receipts.keys(); keys.hasNext(); ) {
            JSONObject receipt = receipts.getJSONObject(keys.next());
            if (receiptIsRecent(receipt, now))
                result = Math.min(result, receipt.optLong("receivedOnLearner", receipt.optLong("receivedAtTeacher")) + 600000L);
        }
        JSONObject submissions = object("submissions");
        JSONObject quizzes = object("quizzes");
        for (Iterator<String> keys = submissions.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject package_ = quizzes.optJSONObject(id);
            // Quizzes that already have a receipt were counted in the loop above, and submissions
            // without a stored package carry no timing.
            if (receipts.has(id) || package_ == null) continue;
            JSONObject timing = TestSession.timing(state, package_.getJSONObject("quiz"));
            long closes = timing.optLong("closesAt");
            long gateEnds = closes + timing.optLong("submissionMinutes") * 60_000;
            // A close still ahead does not make the menu active by itself; it only sets the next
            // transition when includeFuture is true.
            if (closes > now) { if (includeFuture) result = Math.min(result, closes); }
            else if (gateEnds > now) result = Math.min(result, gateEnds);
            else if (closes == 0) {
                // With no draft, frozen is 0, so receiptEnds is 600000 ms after the epoch and
                // never counts against a real clock.
                long frozen = object("drafts").optJSONObject(id) == null ? 0 : object("drafts").optJSONObject(id).optLong("frozenAt");
                long receiptEnds = frozen + 600000L;
                if (receiptEnds > now) result = Math.min(result, receiptEnds);
            }
        }
        return result;
    }
    /**
     * Active when some boundary other than a future close is still pending, so it uses
     * includeFuture false.
     */
    private boolean receiptMenuActive(long now) throws Exception { return receiptMenuBoundary(now, false) != Long.MAX_VALUE; }
    private void studentReceipts() throws Exception {
        long now = System.currentTimeMillis();
        // With nothing current, the learner gets the archive screen instead of an empty receipt
        // list.
        if (!receiptMenuActive(now)) { new TestMenus(this).studentArchive(); return; }
        styledScreen("My kwitansies");
        // Unlike the activity check, the stored transition includes future closing times, because
        // those are also moments when the list changes.
        showingReceipts = true; receiptMenuTransition = receiptMenuBoundary(now, true);
        JSONObject receipts = object("receipts"); JSONObject quizzes = object("quizzes"); boolean any = false;
        for (Iterator<String> keys = receipts.keys(); keys.hasNext(); ) {
            String id = keys.next(); JSONObject receipt = receipts.getJSONObject(id); JSONObject package_ = quizzes.optJSONObject(id);
            if (!receiptIsRecent(receipt, now)) continue;
            any = true;
            // Uses a generic title when the quiz package is no longer stored. It shows
            // receivedAtTeacher, while recency and the ten-minute window prefer receivedOnLearner.
            label((package_ == null ? "Toetskwitansie" : package_.getJSONObject("quiz").getString("title")) + "\nIndiening bevestig · " + DateFormat.getDateTimeInstance().format(new Date(receipt.getLong("receivedAtTeacher"))));
        }
        if (!any) label("Wag op jou onderwyser se kwitansie.");
        button("Ontvang ’n kwitansie", "Maak die Ontvang-skerm oop vir ’n kwitansie van jou onderwyser.", MainActivity.this::today); button("Terug", this::studentHome); }
    /**
     * Returns the id of the single quiz to show as active, or "" for none. It takes the
     * schoolQuizReceipts entry with the largest received_at among the stored quizzes; ties keep
     * the first one seen, since only a strictly greater time replaces it. It then rejects that one
     * quiz if it is archived, cancelled, already confirmed as submitted nearby, or past its
     * submission deadline. Example: A received at 100 and B at 200 selects B; if B is cancelled
     * the result is "", not A.
     */
    private String latestReceivedQuiz() throws Exception {
        JSONObject receipts = object("schoolQuizReceipts"); JSONObject quizzes = object("quizzes"); String id = ""; long newest = -1;
        for (Iterator<String> ids = receipts.keys(); ids.hasNext(); ) {
            String candidate = ids.next();
            if (!quizzes.has(candidate)) continue;
            long received = receipts.getJSONObject(candidate).optLong("received_at");
            if (received > newest) { id = candidate; newest = received; }
        }
        if (id.isEmpty() || QuizHistory.studentArchived(state, id) || object("cancelledStudentQuizzes").optBoolean(id) || object("nearbyConfirmedSubmissions").optBoolean(id)) return "";
        JSONObject quiz = quizzes.getJSONObject(id).getJSONObject("quiz");
        JSONObject timing = TestSession.timing(state, quiz);
        long deadline = submissionDeadline(quiz, timing);
        // The deadline is compared with attemptNow for this quiz's attempt, not with
        // System.currentTimeMillis.
        return attemptNow(attempt(id)) < deadline ? id : "";
    }
    /**
     * Ungated quizzes have no deadline. Gated ones close at closesAt plus submissionMinutes, so 15
     * minutes past a close gives closesAt + 900000 ms. getLong throws if either key is missing.
     */
    private long submissionDeadline(JSONObject quiz, JSONObject timing) throws Exception { return TestSession.gated(quiz) ? timing.getLong("closesAt") + timing.getLong("submissionMinutes") * 60_000 : Long.MAX_VALUE; }
    /**
     * Builds six checklist lines, each marked ✓ or ○. Step five counts as done only for the two
     * permission values showQuizProgress produces for an allowed release or an ungated quiz.
     */
    private String quizProgress(boolean selected, boolean saved, boolean sent, boolean acknowledged, String permission, boolean opened) {
        return (selected ? "✓" : "○") + "  1. Toets gekies of aanvaar\n"
                + (saved ? "✓" : "○") + "  2. Toets afgelaai en gestoor\n"
                + (sent ? "✓" : "○") + "  3. Ontvangskwitansie gestuur\n"
                + (acknowledged ? "✓" : "○") + "  4. Onderwyser het ontvangskwitansie gekry\n"
                + ("gereed".equals(permission) || "nie nodig nie".equals(permission) ? "✓" : "○") + "  5. Oopmaaktoestemming · " + permission + "\n"
                + (opened ? "✓" : "○") + "  6. Toets oopgemaak";
    }
    /**
     * Draws the checklist for one quiz and then exactly one follow-up: a status label or an action
     * button. The follow-up depends on gating, on the stored release, on whether answers were
     * submitted, and on whether the attempt has started.
     */
    private void showQuizProgress(String id, JSONObject package_, JSONObject submissions) throws Exception {
        JSONObject quiz = package_.getJSONObject("quiz"); JSONObject timing = TestSession.timing(state, quiz);
        JSONObject release = object("testReleases").optJSONObject(id); long now = attemptNow(attempt(id)); long closes = timing.optLong("closesAt");
        // Lowers todayTransition, which today() resets just before, so the screen's next change is
        // the earlier of the close and the submission deadline.
        if (closes > now) todayTransition = Math.min(todayTransition, closes);
        long deadline = submissionDeadline(quiz, timing); todayTransition = Math.min(todayTransition, deadline);
        String title = quiz.getString("title"); label((quiz.optBoolean("formalAssignment") ? "Formele Opdrag ontvang" : "Toets ontvang") + " · " + title + " · " + quiz.optString("subject")); if (quiz.has("originalIssue")) label("Latere sessie"); TestMenus.showIssuedAt(this, quiz); if (release != null && release.optBoolean("allowed") && release.has("extendedClosesAt")) label("Verlengde eindtyd: " + TestMenus.dateTime(closes));
        boolean online = OnlineQuiz.online(quiz); boolean gated = TestSession.gated(quiz);
        // Permission text: not gated needs none; no release means waiting; otherwise allowed or
        // refused, taken from the release's allowed flag.
        String permission = !gated ? "nie nodig nie" : release == null ? "wag" : release.optBoolean("allowed") ? "gereed" : "geweier";
        // An allowed release also counts as acknowledgement, because permission to open implies
        // the teacher received the receipt.
        boolean acknowledged = object("nearbyAcknowledgements").optBoolean(id) || release != null && release.optBoolean("allowed");
        // Acknowledgement implies the receipt was sent, so step three is ticked even without a
        // nearbySentReceipts flag.
        boolean sent = acknowledged || object("nearbySentReceipts").optBoolean(id);
        boolean opened = attempt(id).has("startedAt");
        label(quizProgress(true, true, sent, acknowledged, permission, opened));
        // Gated quiz with no release yet. After the close there is only a closed notice. An
        // offline quiz shows a wait state once acknowledged or sent. An online quiz offers a
        // server check. Otherwise the learner can send or resend the receipt, where the prepared
        // flag is persisted before sharing so the resend wording survives if the share sheet is
        // closed.
        if (gated && release == null) { if (now >= closes) label("Gesluit · oopmaaktoestemming nie ontvang nie."); else if (!OnlineQuiz.online(quiz) && object("nearbyAcknowledgements").optBoolean(id)) label("Ontvangs bevestig · wag op oopmaaktoestemming."); else if (!OnlineQuiz.online(quiz) && sent) label("Ontvangskwitansie gestuur · wag vir die onderwyser se bevestiging of oopmaaktoestemming."); else if (online) styledButton("Kontroleer ontvangs en oopmaaktoestemming", true, () -> new OnlineQuiz(this).student(null)); else { boolean prepared = object("testAckPrepared").has(id); if (prepared) label("Wag op oopmaaktoestemming. As jy die deelvenster gesluit het, stuur weer."); styledButton(prepared ? "Stuur ontvangskwitansie weer" : "Bevestig Ontvangs", true, () -> { JSONObject ack = TestSession.ack(state, package_); object("testAckPrepared").put(id, true); persist(); today(); sharePrepared(transferName(quiz.getString("title"), "Ontvangs", ".creceipt"), ack); }); } }
        else if (TestSession.gated(quiz) && !release.optBoolean("allowed")) label("Uitgesluit · ontvangs nie bevestig nie.");
        else if (submissions.has(id)) { if (closes > now) label("Antwoorde gevries · wag tot sluitingstyd."); else styledButton("Dien in", true, () -> exportAnswer(id)); }
        else { opened = attempt(id).has("startedAt"); styledButton((opened ? "Hervat · " : "Maak oop · ") + title, true, () -> quiz(id)); }
    }
    void onlineQuizProgress() throws Exception { today(); }
    void onlineQuizReceipts() throws Exception { studentReceipts(); }
    /**
     * Accepts an online quiz only if it unpacks with the learner's phone and code, is marked
     * online, and matches the session id. Re-saving the same digest does nothing, and a different
     * digest for a stored id is rejected.
     */
    void saveOnlineQuiz(String id, JSONObject package_) throws Exception {
        JSONObject opened = Engine.unpack(package_, state.getString("phone"), state.getString("code"));
        JSONObject quiz = opened.getJSONObject("quiz");
        if (!OnlineQuiz.online(quiz) || !id.equals(quiz.getString("id"))) throw new Exception("Die aanlyn toets pas nie by dié sessie nie.");
        JSONObject existing = object("quizzes").optJSONObject(id);
        if (existing != null && !existing.getString("digest").equals(opened.getString("digest"))) throw new Exception("’n Ander weergawe van dié toets is reeds gestoor.");
        if (existing == null) saveChange(() -> { object("quizzes").put(id, opened); recordSchoolQuizReceipt(id, quiz.getString("title")); });
    }
    void saveOnlineRelease(JSONObject package_) throws Exception { storeTestRelease(package_); }
    void saveOnlineReceipt(JSONObject package_) throws Exception { saveChange(() -> importReceipt(package_)); }
    private void today() throws Exception {
        // Attempts are reconciled before choosing the active quiz, so its timing and start state
        // are current.
        reconcileAttempts(false);
        if (showActiveWait()) return;
        String received = latestReceivedQuiz();
        styledScreen("Toetsvordering");
        // todayTransition is reset here, before showQuizProgress lowers it, so a stale earlier
        // boundary does not carry over.
        todayVisible = true; new RollCall(this).showChecklist(); button("Roll call · receipts and incidents", () -> new RollCall(this).learner()); todayTransition = Long.MAX_VALUE;
        JSONObject quizzes = object("quizzes");
        JSONObject submissions = object("submissions");
        if (received.isEmpty()) {
            label("Geen aktiewe toets nie");
            styledButton("Laai klastoets af", true, () -> transferPermissions(MainActivity.this::receiveNearby));
            button("Kontroleer aanlyn toetse", () -> new OnlineQuiz(this).student(null));
        }
        boolean any = false;
        if (!received.isEmpty()) {
            showQuizProgress(received, quizzes.getJSONObject(received), submissions);
            any = true;
            // Offline quizzes keep a second download button, so a later nearby quiz can still be
            // received.
            if (!OnlineQuiz.online(quizzes.getJSONObject(received).getJSONObject("quiz"))) button("Laai klastoets af", () -> transferPermissions(MainActivity.this::receiveNearby));
            button("Kontroleer aanlyn toetse", () -> new OnlineQuiz(this).student(null));
        }
        JSONObject videos = object("classVideos");
        for (Iterator<String> keys = videos.keys(); keys.hasNext(); ) {
            String id = keys.next();
            any = true;
            button("Kyk video · " + videos.getJSONObject(id).getString("title"), () -> watchClassVideo(id));
        }
        TextView status = label("Soek ontvangde lêers…");
        button("Terug", this::studentHome);
        // Copied into an effectively final local so the UI callback can tell whether the screen
        // already showed a quiz or video.
        boolean handled = any;
        int generation = ++inboxGeneration;
        // The string round trip makes a separate copy, so the scan thread never reads `state`
        // while the UI thread changes it.
        JSONObject snapshot = new JSONObject(state.toString());
        new Thread(() -> {
            InboxScan scan = scanInbox(snapshot);
            runOnUiThread(() -> {
                // Results are shown only if the activity is alive, this is still the latest scan,
                // and the today screen is still visible.
                if (!isFinishing() && generation == inboxGeneration && todayVisible) {
                    status.setVisibility(View.GONE);
                    safe(() -> {
                        boolean hasItems = false;
                        for (Inbox.Item item : scan.items.values()) {
                            // Items that are not new get no button.
                            if (!item.isNew()) continue;
                            hasItems = true;
                            Button arrival = styledButton(studentArrivalLabel(item), true, () -> {
                                Uri mediaUri = scan.videoSources.get(item.key);
                                // Non-video arrivals import the package the scan already read;
                                // video arrivals are read again from their content URI only when
                                // tapped.
                                if (mediaUri == null) {
                        importPackage(item.pack);
                                    return;
                                }
                                try (InputStream in = getContentResolver().openInputStream(mediaUri)) {
                                    importPackage(new JSONObject(read(in)));
                                }
                });
                            // styledButton appends at the end; moving each button to just above
                            // the status label keeps arrivals in scan order and ahead of Back.
                            page.removeView(arrival);
                            page.addView(arrival, page.indexOfChild(status));
                        }
                        if (!hasItems && !handled) {
                            status.setText("Nog niks ontvang nie.");
                            status.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }, "classroom-student-inbox").start();
    }

    /**
     * Picks the button text from the package's "kind"; unknown or missing kinds get the generic
     * receive label.
     */
    private String studentArrivalLabel(Inbox.Item item) {
        switch (item.pack.optString("kind")) {
            case "quiz": return "Maak toets oop · " + item.title;
            case "test-release": return "Lees oopmaaktoestemming · " + item.title;
            case "receipt": return "Lees " + item.title;
            case "class-video": return "Ontvang video · " + item.title;
            default: return "Ontvang · " + item.title;
        }
    }

    /**
     * The name is trimmed and must be 1 to 120 characters. The pending pick is saved in state
     * before the document picker opens with request code 73, so sendClassVideo can read the class
     * and title once a file is chosen.
     */
    void chooseClassVideo(String classId) throws Exception {
        styledScreen("Bedien video");
        EditText title = input("Videonaam", "");
        button("Kies MP4-video", () -> {
            String name = title.getText().toString().trim();
            if (name.isEmpty()) throw new Exception("Gee die video ’n naam.");
            if (name.length() > 120) throw new Exception("Gebruik ’n videonaam van hoogstens 120 karakters.");
            saveChange(() -> state.put("classVideoPick", new JSONObject().put("classId", classId).put("title", name)));
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("video/mp4")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, 73);
        });
        button("Terug", () -> new TestMenus(this).serve());
    }

    private void sendClassVideo(Uri movie) throws Exception {
        JSONObject pending = state.getJSONObject("classVideoPick");
        // The pending pick is removed before encoding, so it is gone even if reading or sharing
        // the video fails.
        saveChange(() -> state.remove("classVideoPick"));
        String title = pending.getString("title");
        // The video is issued to every student listed for the class recorded with the pick.
        JSONArray roster = object("classes").getJSONObject(pending.getString("classId")).getJSONArray("students");
        try (InputStream in = getContentResolver().openInputStream(movie)) {
            sharePrepared(transferName(title, "Klasvideo", ".cpvideo"), ClassVideos.issue(title, roster, in));
        }
    }

    /**
     * The file name depends only on the ticket id, so a second copy of the same video maps to the
     * same file.
     */
    private File classVideoFile(String id) { return new File(getFilesDir(), "class-video-" + id + ".mp4"); }

    /**
     * Rejects videos without a ticket for this profile. It decodes and writes the file only when
     * the video is not yet recorded or its file is missing, and records the title only after the
     * write succeeds.
     */
    private void receiveClassVideo(JSONObject package_) throws Exception {
        JSONObject ticket = ClassVideos.ticket(state, package_);
        if (ticket == null) throw new Exception("Dié video is nie aan jou leerderprofiel toegewys nie.");
        String id = ticket.getString("id");
        File encrypted = classVideoFile(id);
        if (!object("classVideos").has(id) || !encrypted.isFile()) {
            byte[] video = ClassVideos.decode(package_, ticket);
            try (OutputStream out = new FileOutputStream(encrypted)) { out.write(video); }
            saveChange(() -> object("classVideos").put(id, new JSONObject().put("title", ticket.getString("title"))));
        }
        today();
    }

    private void watchClassVideo(String id) throws Exception {
        File encrypted = classVideoFile(id);
        // A recorded video whose file is gone cannot be played, so the learner is asked to get it
        // again.
        if (!encrypted.isFile()) throw new Exception("Vra jou onderwyser om die klasvideo weer te stuur.");
        styledScreen(object("classVideos").getJSONObject(id).getString("title"));
        VideoView video = new VideoView(this);
        classVideoPlayer = video;
        addControl(video);
        video.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)));
        MediaController controller = new MediaController(this);
        video.setMediaController(controller);
        video.setVideoPath(encrypted.getAbsolutePath());
        video.start();
        button("Terug", MainActivity.this::today);
    }
    /**
     * Lists submitted quizzes whose package is still stored, newest issuedAt first; a quiz without
     * issuedAt counts as 0 and sorts last.
     */
    private void studentHistory() throws Exception {
        styledScreen("Quiz Argief"); JSONObject quizzes = object("quizzes"); JSONObject submissions = object("submissions"); List<JSONObject> completed = new ArrayList<>();
        for (Iterator<String> keys = submissions.keys(); keys.hasNext(); ) {
            JSONObject saved = quizzes.optJSONObject(keys.next());
            if (saved != null) completed.add(saved.getJSONObject("quiz"));
        }
        completed.sort(Comparator.comparingLong((JSONObject quiz) -> quiz.optLong("issuedAt")).reversed());
        if (completed.isEmpty()) label("Jy het nog geen voltooide toetse nie.");
        for (JSONObject quiz : completed) { String id = quiz.getString("id"); button(QuizHistory.identity(quiz), () -> studentHistoryQuiz(id)); }
        button("Terug", this::studentHome);
    }
    /**
     * Released grades show their score. With no grade yet, a submitted quiz in student grading
     * mode is graded locally once feedbackAt has passed, by opening the learner's own answers, and
     * is marked provisional; a missing feedbackAt never passes. Otherwise it returns a waiting
     * message.
     */
    private String studentScore(String id) throws Exception { JSONObject grade = object("returnedGrades").optJSONObject(id); long now = attemptNow(attempt(id)); if (grade != null && gradeReleased(id, grade)) { JSONObject result = grade.getJSONObject("grade"); return Assessment.score(result.getDouble("score"), result.getDouble("total")); } if (grade == null && object("submissions").has(id)) { JSONObject package_ = object("quizzes").getJSONObject(id).getJSONObject("quiz"); JSONObject timing = TestSession.timing(state, package_); if (timing.optString("gradingMode").equals("student") && now >= timing.optLong("feedbackAt", Long.MAX_VALUE)) { JSONObject result = Engine.grade(package_, Crypto.open(object("submissions").getJSONObject(id).getJSONObject("payload"), state.getString("phone"), state.getString("code"), "answer").getJSONObject("answers")); return Assessment.score(result.getDouble("score"), Assessment.total(package_)) + " · provisional"; } } return grade == null ? "Grade not yet received" : "Grade awaiting release"; }
    /**
     * Lists only quizzes with a submission, each with its score line and a feedback button.
     */
    void studentResults() throws Exception { styledScreen("Student · my results"); button("My registers en Siekeboeg/Siektesertifikaat", () -> new SchoolDay(this).open(true)); JSONObject quizzes = object("quizzes"); for (Iterator<String> keys = quizzes.keys(); keys.hasNext(); ) { String id = keys.next(); if (!object("submissions").has(id)) continue; JSONObject package_ = quizzes.getJSONObject(id).getJSONObject("quiz"); label(QuizHistory.identity(package_) + "\n" + studentScore(id)); button("View grades / feedback · " + package_.getString("title"), () -> studentFeedback(id)); } button("Back", this::studentHome); }
    private void studentHistoryQuiz(String id) throws Exception { showAnswerComparison(id, MainActivity.this::studentHistory); }
}
