/*
 * Runs the classroom quiz for students and teachers. On the student side it times assessments,
 * keeps answer drafts, freezes each finished or expired attempt into a sealed submission and hands
 * that submission on by file share, online upload or a nearby transfer. On the teacher side it
 * lists published quiz editions and sends them to the class. The fields `state`, `active`,
 * `answering` and `assessmentScreenId` are shared by most methods and decide what is saved and
 * which screen a timer or back press leads to. Nearby work always goes through
 * `transferPermissions`, which checks runtime permissions, then Google Play services, then runs
 * the deferred job.
 */
package za.co.renvolia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * A deferred action that may throw checked exceptions, so a UI step can be held until a
     * permission is granted and then run, usually wrapped in `safe`.
     */
    interface Job { void run() throws Exception; }

    /**
     * Root JSON state; the code reads `role`, `phone`, `code` and `roster` directly from it.
     */
    JSONObject state;
    /**
     * The quiz body being answered, whose `quiz` object carries the `id`; while it is null,
     * `saveDraft` and `finishQuiz` do nothing.
     */
    private JSONObject active;
    /**
     * True while the answer screen is live; it controls draft saving in `changed`, departure
     * counting in `onPause`, back-button handling and the cancellation watcher.
     */
    private boolean answering = false;
    private LinearLayout page;
    private TextView assessmentClock;
    private VideoView classVideoPlayer;
    /**
     * Set while a screen is being built, so that filling in inputs programmatically does not
     * trigger draft saves through `changed`.
     */
    private boolean rendering = false;
    /**
     * Id of the quiz whose clock is on screen, or empty when none is; `reconcileAttempts` matches
     * quiz ids against it.
     */
    private String assessmentScreenId = "";

    private Job nearbyPermissionJob;
    private String quizAwaitingBluetoothPermission;

    private boolean studentMenuVisible;
    private boolean todayVisible;

    private NearbyClassroom nearby;
    private TextView nearbyMessage;
    private LinearLayout nearbyTeachers;
    /**
     * Wall-clock time in milliseconds before which `watchForCancelledQuiz` will not start a new
     * watcher.
     */
    private long nextCancellationCheck;
    private String quietQuizId;

    /**
     * Creates a draft on first use with empty answers and zero departures and stores it under
     * `drafts`, so later calls return the same object and edits land in that map. Nothing is
     * persisted here.
     */
    private JSONObject attempt(String id) throws Exception {
        JSONObject a = object("drafts").optJSONObject(id);
        if (a == null) {
            a = new JSONObject().put("answers", new JSONObject()).put("departures", 0);
            object("drafts").put(id, a);
        }
        return a;
    }

    /**
     * Counts pauses of the activity while answering; `saveDraft` copies the count into the draft.
     */
    private int departures;

    /**
     * Passes wall-clock time, elapsed time since boot and the boot count (0 when the setting is
     * absent) to `Assessment.now` with the attempt. The result is the time used for every status
     * and deadline check on that attempt.
     */
    long attemptNow(JSONObject attempt) throws Exception {
        long reboots = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        return Assessment.now(attempt, System.currentTimeMillis(), SystemClock.elapsedRealtime(), reboots);
    }

    /**
     * Lets a student apply an extension code to the quiz currently on screen, storing the new
     * closing time on that quiz's release record.
     */
    private void enterExtensionCode(String id, JSONObject quiz) {
        EditText code = new EditText(this); code.setSingleLine(); code.setHint("Verlengingskode");
        new AlertDialog.Builder(this).setTitle("Voer verlengingskode in").setView(code)
            .setNegativeButton("Kanselleer", null).setPositiveButton("Pas toe", (dialog, button) -> safe(() -> {
                JSONObject A = attempt(id), T = TestSession.timing(state, quiz);
                long time = attemptNow(A);
                // The code is refused unless this quiz is the one on screen, its closing time has
                // not passed and its status is still open.
                if (!id.equals(assessmentScreenId) || time >= T.getLong("closesAt") || !Assessment.status(T, A, time).equals("open"))
                    throw new Exception("Die skryftyd vir dié toets het verstryk.");
                JSONObject R = object("testReleases").getJSONObject(id);
                long added = TestSession.extensionDeadline(quiz, R, code.getText().toString());
                // A code must push the deadline past the current `closesAt`; a code whose deadline
                // is equal to or earlier than it is rejected.
                if (added <= T.getLong("closesAt")) throw new Exception("Dié kode gee geen verdere skryftyd nie.");
                saveChange(() -> R.put("extendedClosesAt", added));
                // Re-running reconciliation with screen updates redraws the clock against the
                // extended deadline.
                reconcileAttempts(true);
            })).show();
    }

    /**
     * A quiz with empty timing gets the legacy text; otherwise the description shows subject,
     * term, start, close and total marks.
     */
    private String assessmentDescription(JSONObject q) throws Exception {
        JSONObject t = TestSession.timing(state, q);
        if (t.length() == 0) return "Legacy quiz · no scheduled closing time";
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        return q.optString("subject")+" · "+q.optString("term")+"\nStart: "+f.format(new Date(t.getLong("opensAt")))+
               "\nClose: "+f.format(new Date(t.getLong("closesAt")))+"\nTotal: "+Assessment.total(q)+" marks";
    }

    /**
     * Only runs for students. It checks every received assessment that has no submission yet and
     * skips gated quizzes the student is not allowed into. Closed attempts are frozen, and for an
     * open attempt on screen the countdown is refreshed.
     */
    private void reconcileAttempts(boolean updateScreen) throws Exception {
        if (!state.optString("role").equals("student")) return;
        JSONObject quizzes = object("quizzes");
        boolean screenExpired = false, changed = false;
        Iterator<String> ids = quizzes.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject q = quizzes.getJSONObject(id).getJSONObject("quiz");
            if (!q.has("assessment") || object("submissions").has(id)) continue;
            if (TestSession.gated(q) && !TestSession.allowed(state, id)) continue;
            JSONObject a = attempt(id);
            long time = attemptNow(a);
            JSONObject t = TestSession.timing(state, q);
            String s = Assessment.status(t, a, time);
            if (s.equals("closed")) {
                if (id.equals(assessmentScreenId)) screenExpired = true;
                freezeAttempt(id, "Time expired");
                changed = true;
            } else if (updateScreen && id.equals(assessmentScreenId) && assessmentClock != null) {
                // Rounds up to whole seconds and never goes below zero: 61001 ms left gives
                // (61001+999)/1000 = 62 s, shown as "1:02".
                long left = Math.max(0, (Assessment.deadline(t, a) - time + 999) / 1000);
                assessmentClock.setText(assessmentDescription(q) + "\nTime remaining: " + (left / 60) + ":" + String.format(Locale.ENGLISH, "%02d", left % 60));
            }
        }
        // Expiry of the on-screen quiz wins over a plain menu refresh; the menu is redrawn only if
        // some attempt was frozen while it is visible.
        if (updateScreen && screenExpired) {
            today();
            label("Time expired. Your saved answers are frozen. Send them to the teacher, even if incomplete.");
        } else if (updateScreen && changed && studentMenuVisible) {
            studentHome();
        }
    }

    /**
     * Does nothing if a submission already exists for the id, so repeated calls are harmless. It
     * freezes a copy of the draft, wraps it in a submission sealed with the student's phone and
     * code, and stores both the envelope and the frozen draft.
     */
    private void freezeAttempt(String id, String reason) throws Exception {
        if (object("submissions").has(id)) return;
        JSONObject body = object("quizzes").getJSONObject(id);
        JSONObject q = body.getJSONObject("quiz");
        JSONObject a = attempt(id);
        long time = attemptNow(a);
        // Copying through a JSON string keeps `a` unchanged, so it can be put back if saving
        // fails.
        JSONObject frozen = new JSONObject(a.toString());
        Assessment.freeze(TestSession.timing(state, q), frozen, time);
        frozen.put("finishReason", reason);
        JSONObject submission = new JSONObject().put("quizId", id).put("digest", body.getString("digest"))
            .put("phone", state.getString("phone")).put("answers", frozen.getJSONObject("answers"))
            .put("departures", frozen.optInt("departures")).put("attempt", frozen)
            .put("submissionId", UUID.randomUUID().toString()).put("submittedAtDevice", frozen.getLong("frozenAt"));
        JSONObject packed = new JSONObject().put("version", 1).put("kind", "answer").put("phone", state.getString("phone"))
            .put("payload", Crypto.seal(submission, state.getString("phone"), state.getString("code"), "answer"));
        object("submissions").put(id, packed);
        object("drafts").put(id, frozen);
        // If persisting fails, both maps go back to their earlier entries, so the attempt stays
        // unsubmitted and can be frozen again later.
        try { persist(); } catch (Exception saveError) {
            object("submissions").remove(id);
            object("drafts").put(id, a);
            throw saveError;
        }
    }

    /**
     * Handles any status other than open. Closed freezes the attempt and returns to today's
     * screen. Paused offers a teacher-PIN resume, and any other status offers a retry through
     * `quiz`.
     */
    private void assessmentGate(String id, String status) throws Exception {
        JSONObject q = object("quizzes").getJSONObject(id).getJSONObject("quiz");
        attempt(id);
        if (status.equals("closed")) {
            freezeAttempt(id, "Time expired");
            today();
            return;
        }
        styledScreen(status.equals("paused") ? "Quiz paused · authorised break" : "Quiz has not opened yet");
        label(q.getString("title") + "\n" + assessmentDescription(q));
        if (status.equals("paused")) {
            label("Answers are locked during this break. The teacher must authorise resumption. The break and its duration will be included in your submission.");
            button("Resume · teacher PIN", () -> requestBreak(id, true));
        } else {
            label("You can begin when the scheduled start time is reached.");
            button("Check start time / begin", () -> quiz(id));
        }
        button("My quizzes", this::studentHome);
    }

    /**
     * Shows a teacher-PIN dialog to pause or resume an attempt. The timing is read when the dialog
     * opens, and the extension checkbox is shown only when resuming.
     */
    private void requestBreak(String id, boolean resume) throws Exception {
        JSONObject q = object("quizzes").getJSONObject(id).getJSONObject("quiz");
        JSONObject timing = TestSession.timing(state, q);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        EditText pin = new EditText(this); pin.setHint("Teacher's private PIN"); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); box.addView(pin);
        CheckBox extend = new CheckBox(this); extend.setText("Teacher approves extending this student's closing time by the break duration");
        if (resume) box.addView(extend);
        new AlertDialog.Builder(this).setTitle(resume ? "Teacher · resume quiz" : "Teacher · approve break").setView(box).setNegativeButton("Cancel", null).setPositiveButton(resume ? "Resume" : "Approve pause", (dialog, button) -> safe(() -> {
            JSONObject a = attempt(id); long time = attemptNow(a);
            if (resume) Assessment.resume(timing, a, pin.getText().toString(), time, extend.isChecked());
            else { saveDraft(); a = attempt(id); Assessment.pause(timing, a, pin.getText().toString(), time); }
            // After saving, `quiz(id)` reopens the quiz so the screen matches the new paused or
            // open status.
            persist(); quiz(id);
        })).show();
    }

    /**
     * The class name comes from the quiz, falling back to the returned record's name, or to empty
     * when `returned` is null. An issue time is added only when it is positive.
     */
    private String feedbackIdentity(JSONObject quiz, JSONObject returned) throws Exception {
        StringBuilder text = new StringBuilder(quiz.getString("title"));
        String className = quiz.optString("className", returned == null ? "" : returned.optString("className"));
        if (!className.isEmpty()) text.append("\nClass: ").append(className);
        if (quiz.optLong("issuedAt") > 0)
            text.append("\nIssued: ").append(new SimpleDateFormat("dd MMM yy, HH:mm", Locale.ENGLISH).format(new Date(quiz.getLong("issuedAt"))));
        return text.toString();
    }

    private void studentFeedback(String id) throws Exception {
        showAnswerComparison(id, this::studentResults);
    }

    /**
     * Essays show the model answer or "Teacher marked", and choice and true/false questions show
     * the option at the `correct` index. Any other type shows `correct` as text, which is "null"
     * when the key is missing.
     */
    private String correctLabel(JSONObject q) throws Exception {
        if (q.getString("type").equals("essay")) return q.optString("modelAnswer").isEmpty() ? "Teacher marked" : q.getString("modelAnswer");
        if (q.getString("type").equals("choice") || q.getString("type").equals("truefalse"))
            return q.getJSONArray("options").getString(q.getInt("correct"));
        return String.valueOf(q.opt("correct"));
    }

    /**
     * Called on input changes; saves only during real answering, not while a screen is being
     * filled in.
     */
    private void changed() {
        if (!rendering && answering) safe(this::saveDraft);
    }

    /**
     * Writes the collected answers and departure count only while the attempt is open. Otherwise
     * it checks the status at the attempt's stored `clockWall` time, freezes it if that is closed,
     * and returns to the student menu either way.
     */
    private void saveDraft() throws Exception {
        if (active == null) return;
        String id=active.getJSONObject("quiz").getString("id"); JSONObject a=attempt(id);
        if (!Assessment.status(TestSession.timing(state, active.getJSONObject("quiz")), a, attemptNow(a)).equals("open")) {
            if (Assessment.status(TestSession.timing(state, active.getJSONObject("quiz")), a, a.getLong("clockWall")).equals("closed")) freezeAttempt(id, "Time expired");
            studentHome(); return;
        }
        a.put("answers", collect()).put("departures", departures); persist();
    }

    /**
     * Saves first so the latest inputs are in the draft that `freezeAttempt` copies; then it shows
     * the menu and starts the export.
     */
    private void finishQuiz() throws Exception {
        if (active == null) return;
        String id=active.getJSONObject("quiz").getString("id");
        saveDraft(); freezeAttempt(id, "Finished by student"); studentHome(); exportAnswer(id);
    }

    /**
     * Refuses after the submission deadline and waits before the closing time. Otherwise it sends
     * the answers by online upload, a shared `.canswer` file for ungated quizzes, or a nearby
     * transfer for gated ones.
     */
    private void exportAnswer(String quizId) throws Exception {
        JSONObject q=object("quizzes").getJSONObject(quizId).getJSONObject("quiz");
        JSONObject t=TestSession.timing(state,q); long closes=t.optLong("closesAt");
        long now=attemptNow(attempt(quizId));
        if (now>=submissionDeadline(q,t)) throw new Exception("Die indieningsvenster is gesluit.");
        // A `closesAt` of 0 means no scheduled close, so the waiting dialog is skipped.
        if (closes>0&&now<closes) {
            new AlertDialog.Builder(this).setTitle("Answers saved · waiting for closing time")
                .setMessage("Keep Wi-Fi, mobile data and Bluetooth off until the scheduled closing time. After that, turn on Wi-Fi and Bluetooth and tap Dien in. Your answers are already saved and locked.")
                .setPositiveButton("OK",null).show(); return; }
        JSONObject submission = object("submissions").getJSONObject(quizId);
        if (OnlineQuiz.online(q)) { new OnlineQuiz(this).student(quizId); return; }
        if (!TestSession.gated(q)) {
            // The file name ends with the first 8 characters of the hash of the sealed payload
            // data.
            String digest=Crypto.hash(submission.getJSONObject("payload").getString("data"));
            sharePackage(transferName(q.getString("title"),"Antwoorde","-"+digest.substring(0,8)+".canswer"),submission);
            return; }
        transferPermissions(() -> {
            styledScreen("Dien antwoorde in"); nearbyMessage = label("Soek jou onderwyser…");
            nearbyTeachers = new LinearLayout(this); nearbyTeachers.setOrientation(LinearLayout.VERTICAL); page.addView(nearbyTeachers);
            button("Terug na Toetsvordering", this::today);
            nearby = new NearbyClassroom(this, nearbyListener());
            // Keeps the screen on while the nearby submission runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            nearby.submit(state.getString("phone"), state.getString("code"), quizId, submission);
        });
    }


    /**
     * Leaving the app while answering counts as one departure, which is saved at once.
     */
    @Override protected void onPause() {
        if (classVideoPlayer != null && classVideoPlayer.isPlaying()) classVideoPlayer.pause();
        if (answering) { departures++; safe(this::saveDraft); } super.onPause();
    }

    /**
     * Back leaves the quiet screen, saves and leaves an open quiz (to the waiting screen for an
     * unsubmitted gated test), is ignored on the assessment's today screen, leaves the video
     * screen, and otherwise goes home.
     */
    @Override public void onBackPressed() {
        if (quietQuizId != null) { safe(this::today); return; }
        if (answering) safe(() -> { String quizId=active.getJSONObject("quiz").getString("id"); boolean gated=TestSession.gated(active.getJSONObject("quiz")); saveDraft(); if(gated&&!object("submissions").has(quizId)) waitForTest(quizId); else today(); });
        else if (!assessmentScreenId.isEmpty() && todayVisible) return;
        else if (classVideoPlayer != null) safe(this::today);
        else home();
    }

    /**
     * Lists every published edition that the teacher has not archived, each with a send button.
     */
    private void sendQuizzes() throws Exception {
        styledScreen("Teacher · send a quiz");
        JSONObject quizzes = object("published");
        if (quizzes.length() == 0) label("No published quizzes yet. Create a quiz first.");
        Iterator<String> ids = quizzes.keys();
        while (ids.hasNext()) {
            String id = ids.next(); JSONObject q = quizzes.getJSONObject(id);
            if (QuizHistory.teacherArchived(state, id)) continue;
            label(q.getString("title")+"\nClass: "+object("publishedClassNames").optString(id,"Original class")+"\nEdition: "+id);
            button("Send this quiz", () -> sendQuiz(id));
        }
        button("Create or edit subject quiz", () -> new TeacherWorkflow(this).library());
        button("Back", this::teacher);
    }

    /**
     * Shows the edition's own roster snapshot before sending. The current roster counts as changed
     * when it is missing or its JSON text differs from the snapshot's.
     */
    void sendQuiz(String id) throws Exception {
        JSONObject q = object("published").getJSONObject(id);
        JSONArray roster=object("classSnapshots").getJSONArray(id);
        StringBuilder text=new StringBuilder(q.getString("title")+"\nClass: "+object("publishedClassNames").optString(id,"Original class")+"\nEdition: "+id+"\n\nAssigned students:\n");
        for(int i=0;i<roster.length();i++){JSONObject p=roster.getJSONObject(i);text.append(p.getString("name")).append(" · ").append(p.getString("phone")).append('\n');}
        boolean currentClassChanged=!(state.optJSONArray("roster")!=null && state.getJSONArray("roster").toString().equals(roster.toString()));
        if(currentClassChanged) text.append("\nYour class list has changed. This edition still uses the students shown above. Publish from Create or edit quiz to use your current class.");
        new AlertDialog.Builder(this).setTitle("Send quiz · "+roster.length()+" students").setMessage(text.toString())
            .setNegativeButton("Back",null)
            .setPositiveButton("Send to class", (d, w) -> safe(() -> transferPermissions(() -> sendNearby(id))))
            .setNeutralButton("Share quiz file", (d, w) -> safe(() -> shareTest(id))).show();
    }


    /**
     * Builds the runtime permissions needed for this SDK level and returns those not yet granted.
     * API 31 and 32 need both location and the three Bluetooth permissions; API 33 and above need
     * Bluetooth plus `NEARBY_WIFI_DEVICES` and no location.
     */
    private List<String> missingNearbyPermissions() {
        List<String> missing = new ArrayList<>();
        List<String> required = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= 32) {
            required.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            required.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            required.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            required.add(Manifest.permission.BLUETOOTH_CONNECT);
            required.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= 33)
            required.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        for (String permission : required)
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        return missing;
    }

    void transferPermissions(Job job) throws Exception { nearbyPermissions(job); }

    /**
     * Checks in order: permissions first, after an explanatory dialog, then Play services, then
     * the job. The job is kept in `nearbyPermissionJob` until the result for request 21 arrives.
     */
    private void nearbyPermissions(Job job) throws Exception {
        List<String> missing = missingNearbyPermissions();
        if (!missing.isEmpty()) {
            new AlertDialog.Builder(this)
                .setTitle("Allow nearby class transfers")
                .setMessage("Classroom Quiz needs Nearby devices permission to find classroom phones over Wi-Fi and Bluetooth. Older Android versions call this Location permission; the app does not record your location. Turn on Wi-Fi and Bluetooth on every phone. No internet connection is needed.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", (d, w) -> {
                    nearbyPermissionJob = job;
                    requestPermissions(missing.toArray(new String[0]), 21);
                })
                .show();
            return;
        }
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (available != ConnectionResult.SUCCESS) {
            // Request code 22 goes to the Play services resolution dialog; if no dialog can be
            // shown, an error is shown instead.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, available, 22);
            if (dialog != null) dialog.show();
            else error("Nearby transfers need working Google Play services. Jy kan steeds die toetslêer deel.");
            return;
        }
        job.run();
    }

    /**
     * Request 23 resumes the quiz waiting on a Bluetooth check, looking only at the first result.
     * Request 21 resumes the stored nearby job.
     */
    @Override public void onRequestPermissionsResult(int requestId, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestId, permissions, results);
        if (requestId == 23) {
            String quizId = quizAwaitingBluetoothPermission;
            quizAwaitingBluetoothPermission = null;
            if (quizId != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                safe(() -> quiz(quizId));
            } else error("Allow Nearby devices so Classroom Quiz can check that Bluetooth is off.");
            return;
        }
        if (requestId != 21) return;
        Job job = nearbyPermissionJob;
        // The pending job is cleared before the results are checked, so a denied or repeated
        // callback cannot run it later.
        nearbyPermissionJob = null;
        for (int result : results)
            if (result != PackageManager.PERMISSION_GRANTED) {
                error("Nearby permission was not granted. Allow it in Settings → Apps → Classroom Quiz → Permissions, then try again. Jy kan steeds die toetslêer deel.");
                return;
            }
        // Success goes back through `transferPermissions`, so permissions and Play services are
        // checked again before the job runs.
        if (results.length > 0 && job != null) safe(() -> transferPermissions(job));
    }

    /**
     * True only when both Wi-Fi and Bluetooth are on; a `SecurityException` from a revoked
     * permission counts as off.
     */
    private boolean decisionRadiosOn() {
        try {
            WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
            BluetoothManager manager = getSystemService(BluetoothManager.class);
            BluetoothAdapter bluetooth = manager == null ? null : manager.getAdapter();
            return wifi != null && wifi.isWifiEnabled() && bluetooth != null && bluetooth.isEnabled();
        } catch (SecurityException permissionWasRemoved) { return false; }
    }

    /**
     * Runs a nearby cancellation watcher for the latest received quiz only while a student menu is
     * shown. No quiz may be open, permissions must be granted and both radios must be on.
     */
    private void watchForCancelledQuiz() throws Exception {
        boolean studentWatching = (studentMenuVisible || todayVisible)
            && assessmentScreenId.isEmpty() && !answering && missingNearbyPermissions().isEmpty()
            && decisionRadiosOn();
        // A running cancellation watcher is stopped and started again every 25 seconds.
        long now = System.currentTimeMillis();
        // A watcher is stopped when the student is no longer watching or when its 25-second period
        // is over.
        if (nearby != null && nearby.isDecisionWatcher() && (!studentWatching || now >= nextCancellationCheck))
            stopNearby();
        // Does nothing when watching is off, when another nearby session is active, or before the
        // next check time.
        if (!studentWatching || nearby != null || now < nextCancellationCheck) return;
        // The next check time is set before starting, so calls within the next 25 s do not start
        // another watcher.
        nextCancellationCheck = System.currentTimeMillis() + 25000;
        String quizId = latestReceivedQuiz();
        if (quizId.isEmpty() || !missingNearbyPermissions().isEmpty()) return;
        JSONObject q = object("quizzes").getJSONObject(quizId).getJSONObject("quiz");
        // Online quizzes get no nearby cancellation watcher.
        if (OnlineQuiz.online(q)) return;
        nearby = new NearbyClassroom(this, nearbyListener());
        nearby.watchCancellation(quizId, state.getString("phone"), state.getString("code"));
    }

}
