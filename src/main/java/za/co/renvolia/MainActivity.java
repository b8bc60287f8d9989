/*
 * Runs the app from one activity: all app data lives in one JSON state object, stored as a string
 * in shared preferences, and each screen is rebuilt in code on a new vertical page. A one-second
 * main-thread tick drives the student-side work: radio rules that freeze open attempts, Bluetooth
 * incident exchange, and screen changes at scheduled times. The same tick drives the teacher's
 * incident upload and scheduled test-control screens. Changes to state go through saveChange,
 * which rolls back to a copy if the change or the save fails. screen() must run before any label,
 * input or button helper, because it resets per-screen fields and creates the page those helpers
 * add to.
 */
package za.co.renvolia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    private static final int OPEN = 11, SAVE = 12;
    private static final String SHAREIT = "com.lenovo.anyshare.gps";

    /**
     * Shared JSON store for this activity and the helper screens built with it; keys used here
     * include role, phone, code, classes, selectedClass, roster, editor, published and quizzes.
     */
    /**
     * Shared store for every screen here; besides the `object(...)` sections it holds the
     * learner's "phone" and "code", which are used to unpack quizzes and open submitted answers.
     */
    /**
     * Root JSON state; the code reads `role`, `phone`, `code` and `roster` directly from it.
     */
    /**
     * App data as one JSON tree; receiptByStudent replaces the whole object on a failed save, so
     * references taken from the old tree stop matching state after that.
     */
    /**
     * The app's live data. Several import paths replace this reference outright, or put a snapshot
     * back when persist throws, so read the field each time instead of keeping an old reference.
     */
    /**
     * Root data document; QuizLibrary, TestSession, QuizHistory and Gradebook calls receive it
     * directly, and the object(...) sections are read from the same store.
     */
    private SharedPreferences prefs; JSONObject state;
    /**
     * Deferred read of a control's current answer, called only when answers are collected.
     */
    /**
     * Reader and Job let lambdas throw checked exceptions; readers keeps insertion order, so
     * values can be read back in the order their controls were added, and screen() empties it.
     */
    interface Reader { Object value() throws Exception; }
    /**
     * Unlike Runnable, run may throw checked exceptions, so callbacks can call JSONObject.put or
     * getString directly.
     */
    /**
     * Screen action that may throw, used for button callbacks and back navigation.
     */
    /**
     * Callback that may throw, used for button actions and for work run after transferPermissions.
     */
    /**
     * A callback that may throw checked exceptions, used for share-cancel actions and the pending
     * permission step.
     */
    /**
     * Callback type taken by button and saveChange; it may throw checked exceptions, so screen
     * methods can be passed as method references.
     */
    /**
     * A deferred action that may throw checked exceptions, so a UI step can be held until a
     * permission is granted and then run, usually wrapped in `safe`.
     */
    interface Job { void run() throws Exception; }
    /**
     * Question id to answer reader. Insertion order is kept, so collect() visits questions in the
     * order they were rendered.
     */
    private final Map<String, Reader> readers = new LinkedHashMap<>();
    /**
     * Raised by each call to today(); a scan callback whose captured generation no longer matches
     * is dropped, so a slower, older scan cannot add buttons to a newer screen.
     */
    /**
     * Departure count restored from the draft when a quiz opens, or 0 without a draft.
     */
    /**
     * True while the answer screen is live; it controls draft saving in `changed`, departure
     * counting in `onPause`, back-button handling and the cancellation watcher.
     */
    /**
     * Set while a screen is being built, so that filling in inputs programmatically does not
     * trigger draft saves through `changed`.
     */
    /**
     * Counts pauses of the activity while answering; `saveDraft` copies the count into the draft.
     */
    /**
     * Set by pick and read only when OPEN returns. The values backup, moderation, classroom
     * and author choose a special import; any other value imports the file as a package.
     */
    /**
     * These describe the export that is waiting for the SAVE request. write uses exportText, while
     * saveExport sets exportFile to the name of a temporary file in the cache directory. The
     * temporary file is deleted after it is copied or when the user cancels.
     */
    /**
     * inboxGeneration is incremented on every screen() call, so a value captured earlier no longer
     * matches once the screen changes.
     */
    private String pendingAction = "", exportText = "", exportFile = ""; private boolean answering = false, rendering = false; private int inboxGeneration = 0; private int departures;
    /**
     * The received quiz record (the wrapper holding "quiz") most recently opened for answering.
     */
    /**
     * Label with the assessment description, created by quiz() or waitForTest(); assessmentScreenId
     * names the quiz it belongs to.
     */
    /**
     * The quiz body being answered, whose `quiz` object carries the `id`; while it is null,
     * `saveDraft` and `finishQuiz` do nothing.
     */
    /**
     * Carries refreshes from listener callbacks onto the main looper.
     */
    /**
     * Runs on the main looper; onStop and onDestroy both remove assessmentTick from it so the tick
     * does not keep firing after the screen is gone.
     */
    /**
     * Runs on the main looper, so assessmentTick can update the UI directly.
     */
    private final Handler assessmentHandler = new Handler(Looper.getMainLooper()); private JSONObject active; private TextView assessmentClock;
    /**
     * Both stay at Long.MAX_VALUE, meaning no boundary is known, until studentHome sets them from
     * the latest quiz deadline and the receipt menu boundary.
     */
    /**
     * Long.MAX_VALUE until waitForTest() stores the quiz's closesAt.
     */
    /**
     * Long.MAX_VALUE means nothing is scheduled, because the tick's now >= check can never pass;
     * screen() resets all three to it.
     */
    private long todayTransition = Long.MAX_VALUE, receiptMenuTransition = Long.MAX_VALUE, teacherTransition = Long.MAX_VALUE;
    /**
     * Id of the quiz whose clock is on screen, or empty when none is; `reconcileAttempts` matches
     * quiz ids against it.
     */
    /**
     * When this is non-empty, the today refresh on resume is skipped and incoming intents are
     * ignored.
     */
    private String assessmentScreenId = "", teacherTransitionId = "";
    /**
     * On any exception in the student checks, this shows an error and returns before the
     * postDelayed at the end, so the tick is not reposted from here.
     */
    private final Runnable assessmentTick = new Runnable() { public void run() {
        if (state != null && state.optString("role").equals("student")) { try {
            enforceQuizRadios(); exchangeClassIncidents(); reconcileAttempts(true); watchForCancelledQuiz();
            long now = System.currentTimeMillis();
            // todayTransition is shared by the today list and the student menu, and whichever of
            // the two is visible is rebuilt once it passes.
            if (todayVisible && now >= todayTransition) today();
            else if (studentMenuVisible && now >= todayTransition) studentHome();
            // When the receipt time passes, the student goes home unless receipts are showing;
            // receipts stay if still active at now, otherwise the archive replaces them.
            if (now >= receiptMenuTransition) {
                if (!showingReceipts) studentHome();
                else if (receiptMenuActive(now)) studentReceipts();
                else new TestMenus(MainActivity.this).studentArchive();
            }
        } catch (Exception e) { error("Unable to complete the timed save. Free storage space, then reopen Classroom Quiz. " + e.getMessage()); return; } }
        // syncClassIncidents moves nextIncidentSync 60 seconds ahead on entry, even when nothing
        // is sent, so a teacher uploads at most about once a minute.
        if (state != null && "teacher".equals(state.optString("role")) && System.currentTimeMillis() >= nextIncidentSync) safe(() -> syncClassIncidents(null));
        if (!teacherTransitionId.isEmpty() && System.currentTimeMillis() >= teacherTransition) {
            String id = teacherTransitionId;
            // The id is cleared before control runs, so the scheduled control screen opens once
            // rather than on every later tick.
            teacherTransitionId = ""; safe(() -> new TestMenus(MainActivity.this).control(id));
        }
        assessmentHandler.postDelayed(this, 1000);
    }};
    
    /**
     * Set by listenOnTestProgress and checked again inside the permission job, so a late grant for
     * an earlier quiz does not open a connection.
     */
    /**
     * These two keep the title and id of the last teacher quiz that saveQuiz stored.
     */
    /**
     * Quiz whose class snapshot and test session the status rows describe; it is read through
     * activeNearbyQuiz and is not cleared by stopNearby.
     */
    /**
     * When this is non-empty, resuming reopens the test control screen for this quiz, but only if
     * no nearby session or permission job is active.
     */
    private String nearbyPracticeLearner = "", progressNearbyQuizId = "", nearbyQuizId = "", nearbySavedQuizTitle = "", nearbySavedQuizId = "";
    RegistrationNearby registrationLink;
    private NearbyClassroom nearby;
    private LinearLayout nearbyTeachers; private TextView nearbyRows; private Job nearbyPermissionJob;
    private TextView nearbyMessage; private LinearLayout page; private ScrollView screenScroll;
    private TextView nearbyProgress; private LinearLayout screenRoot;
    private boolean styledPage;
    /**
     * Quiz id held while the BLUETOOTH_CONNECT request (code 23) is outstanding.
     */
    private String quizAwaitingBluetoothPermission;
    /**
     * True only when sendNearby was reached through receiveTestAcknowledgements; receiptConfirmed
     * uses it to decide whether to open the control screen.
     */
    /**
     * When true, onStop tears the session down but keeps the quiz id in progressNearbyQuizId.
     */
    /**
     * While answering is true, incoming intents are not imported and onNewIntent saves a draft
     * instead. todayVisible lets onResume refresh the today screen.
     */
    /**
     * Opened at most once, on the next resume where quiet mode is enabled.
     */
    private boolean receivingTestAcknowledgements, todayVisible, showingReceipts, studentMenuVisible; private String quietQuizId;
    /**
     * Wall-clock time in milliseconds before which `watchForCancelledQuiz` will not start a new
     * watcher.
     */
    private long nextCancellationCheck;
    
    private static final int LIMIT = 32 * 1024 * 1024;
    private static final int NEARBY_PERMISSIONS = 21, QUIZ_BLUETOOTH_PERMISSION = 23;
    private static final int CHARCOAL = 0xFF29252A, IVORY = 0xFFFAF6F0, MAROON = 0xFF6B2038, GOLD = 0xFFB08A48;
    /**
     * Ten minutes: 10 × 60000 = 600000 ms.
     */
    private static final long RECEIPT_GRACE = 10 * 60000L;
    /**
     * Keeps the VideoView made by the latest watchClassVideo call.
     */
    private VideoView classVideoPlayer;

    /**
     * Returns an empty string when no radio is found, otherwise the first reason in the order
     * Wi-Fi, mobile data, Bluetooth. Any Wi-Fi state other than DISABLED counts, so a radio that
     * is switching on or off also fails.
     */
    private String radioCheck(boolean includeBluetooth) {
        try {
            WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
            if (wifi != null && wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED) return "Wi-Fi is on or is changing state.";
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                TelephonyManager telephony = getSystemService(TelephonyManager.class);
                // On a device with telephony, a missing manager or an Android version below P
                // gives a non-empty reason instead of passing the check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || telephony == null) {
                    return "Mobile data status cannot be verified.";
                }
                if (telephony.isDataEnabled()) return "Mobile data is on.";
            }
            if (includeBluetooth) {
                BluetoothManager bluetooth = getSystemService(BluetoothManager.class);
                BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
                if (adapter != null && adapter.getState() != BluetoothAdapter.STATE_OFF) return "Bluetooth is on or is changing state.";
            }
            return "";
        } catch (SecurityException | UnsupportedOperationException e) {
            // The exceptions also produce a non-empty reason, so a check that cannot read the
            // settings is treated like a radio being on.
            return "The phone’s connection settings could not be verified.";
        }
    }

    /**
     * Bluetooth is left out here because the quiz file itself arrives over Bluetooth; only Wi-Fi
     * and mobile data block reception.
     */
    private void requireQuizReceptionOffline() throws Exception {
        String reason = radioCheck(false);
        if (!reason.isEmpty()) throw new Exception(reason + " Switch off Wi-Fi and mobile data before receiving a quiz. Use ordinary Bluetooth to transfer the quiz file.");
    }

    /**
     * RollCall gets the reason on every tick, even when it is empty. After that, each started
     * draft that has a quiz body and no submission is frozen if RollCall.detectedRadio accepts the
     * reason before the attempt's deadline.
     */
    private void enforceQuizRadios() throws Exception {
        String reason = radioCheck(true);
        new RollCall(this).tick(reason);
        JSONObject drafts = object("drafts"), quizzes = object("quizzes");
        for (Iterator<String> ids = drafts.keys(); ids.hasNext();) {
            String id = ids.next();
            JSONObject draft = drafts.getJSONObject(id);
            JSONObject body = quizzes.optJSONObject(id);
            if (!draft.has("startedAt") || body == null || object("submissions").has(id)) continue;
            JSONObject quiz = body.getJSONObject("quiz");
            long now = attemptNow(draft);
            // The deadline comes from the quiz timing and the draft itself. A draft already past
            // it is skipped, so a radio switched on after time is up records no incident.
            if (now >= Assessment.deadline(TestSession.timing(state, quiz), draft) || !RollCall.detectedRadio(reason)) continue;
            boolean currentAttempt = answering && active != null && id.equals(active.getJSONObject("quiz").getString("id"));
            // Save what is on screen for the open quiz before the attempt is frozen.
            if (currentAttempt) saveDraft();
            // The draft is read again after saveDraft, so the incident is written onto the draft
            // object now held in state.
            draft = object("drafts").getJSONObject(id);
            draft.put("connectionIncident", new JSONObject().put("reason", reason).put("detectedAt", now));
            freezeAttempt(id, "Connection rule: " + reason);
            // The student is moved home with the lock message only if the frozen quiz was on
            // screen or the today list was visible.
            if (currentAttempt || todayVisible) { studentHome(); label("Quiz locked. The connection incident is saved with your answers. " + reason); }
        }
    }
    
    /**
     * An empty id turns the scheduled control off, since the tick only checks non-empty ids.
     */
    void updateTestControlAt(String id, long time) { teacherTransitionId = id; teacherTransition = time; }
    
    @Override public void onCreate(Bundle saved) { super.onCreate(saved);
        prefs = getSharedPreferences("classroom-v1", MODE_PRIVATE);
        // If the stored string cannot be parsed, this returns before building any screen and state
        // stays null, so the stored text remains as it was.
        try { state = new JSONObject(prefs.getString("state", "{}")); } catch (Exception e) {
            error("Stored data could not be read. Do not clear storage before recovering your files.");
            return;
        }
        if (saved != null) {
            pendingAction = saved.getString("pending", "");
            exportFile = saved.getString("exportFile", "");
            exportText = saved.getString("export", "");
            // Large exports are restored from the cache file only when the flag was set; a read
            // failure leaves the export empty.
            if (saved.getBoolean("exportCached")) try (InputStream in = new FileInputStream(new File(getCacheDir(), "pending-private-export.txt"))) {
                exportText = read(in);
            } catch (Exception ignored) { exportText = ""; }
        }
        home();
        // The launching intent is handled only on a fresh start, so a recreated activity does not
        // process it a second time.
        if (saved == null) receiveIntent(getIntent());
    }

    private boolean quietModeEnabled() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        int filter = notifications.getCurrentInterruptionFilter();
        // The PRIORITY, ALARMS and NONE filters count as quiet; ALL or UNKNOWN do not.
        return filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
            || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
            || filter == NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    private void promptForQuietMode(String id) {
        styledScreen("Turn on Do Not Disturb");
        // This is set after styledScreen, because screen() clears quietQuizId.
        quietQuizId = id;
        label("Jy gaan nou na jou foon se instellings. Skakel Do Not Disturb aan om kennisgewings stil te maak en keer terug na ClassPower.");
        button("Open Do Not Disturb settings", this::openQuietSettings);
        // Check again re-runs quiz(id), so the quiet-mode test is repeated on return from
        // settings.
        button("Check again", () -> quiz(id));
        button("Back to Ontvang", this::today);
    }

    private void openQuietSettings() {
        try { startActivity(new Intent("android.settings.ZEN_MODE_SETTINGS")); }
        catch (ActivityNotFoundException | SecurityException e) {
            new AlertDialog.Builder(this).setTitle("Turn on Do Not Disturb")
                .setMessage("Swipe down to open Quick Settings and tap Do Not Disturb. Then return to ClassPower.")
                .setPositiveButton("OK", null).show();
        }
    }
    
    /**
     * An open attempt is saved before the state is written into the bundle.
     */
    @Override protected void onSaveInstanceState(Bundle out) { if (answering) safe(this::saveDraft); out.putString("pending", pendingAction); out.putString("exportFile", exportFile);
        // Exports over 100000 characters go to a cache file instead of the bundle. If writing
        // fails, an empty export is stored and the flag is not set.
        if (exportText.length() > 100_000) { try (FileOutputStream file = new FileOutputStream(new File(getCacheDir(), "pending-private-export.txt"))) {
            file.write(exportText.getBytes(StandardCharsets.UTF_8)); out.putBoolean("exportCached", true);
        } catch (Exception ignored) { out.putString("export", ""); } }
        else out.putString("export", exportText); super.onSaveInstanceState(out); }
    /**
     * Reports any failure of the job in a dialog, using a generic message when the exception has
     * none.
     */
    void safe(Job job) { try { job.run(); } catch (Exception e) { error(e.getMessage() == null ? "File or operation could not be completed." : e.getMessage()); } }
    private void error(String text) { new AlertDialog.Builder(this).setTitle("Please check").setMessage(text).setPositiveButton("OK", null).show(); }
    /**
     * commit() writes synchronously and returns false on failure, which becomes an exception here.
     */
    void persist() throws Exception {
        if (!prefs.edit().putString("state", state.toString()).commit()) throw new Exception("Unable to save. Free storage space and retry.");
    }

    void saveChange(Job change) throws Exception {
        // Copying through toString and parse gives an independent snapshot. On failure state
        // points back to it and the error is rethrown, so objects fetched during the change belong
        // to the discarded tree.
        JSONObject checkpoint = new JSONObject(state.toString());
        try { change.run(); persist(); } catch (Exception e) { state = checkpoint; throw e; }
    }

    void readOnlyControls(Job render) throws Exception {
        // Only children added from this index on are disabled, and the finally block disables them
        // even when render throws partway.
        int first = page.getChildCount();
        try { render.run(); } finally {
            for (int i = first; i < page.getChildCount(); i++) disableInput(page.getChildAt(i));
        }
    }

    private void disableInput(View view) {
        view.setEnabled(false);
        view.setFocusable(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) disableInput(group.getChildAt(i));
        }
    }

    /**
     * Creates and stores an empty object when the key is absent. This changes state in memory only
     * until persist runs.
     */
    JSONObject object(String key) throws Exception {
        if (!state.has(key)) state.put(key, new JSONObject());
        return state.getJSONObject(key);
    }

    private long nextClassExchange;
    private boolean preferQuizIncident;

    private void exchangeClassIncidents() throws Exception {
        long now = SystemClock.elapsedRealtime();
        // Returns early while a nearby or registration session is open, during an answer, before
        // the next slot, or without phone, code or permissions.
        if (nearby != null || registrationLink != null || answering || now < nextClassExchange
            || !state.has("phone") || !state.has("code") || !missingNearbyPermissions().isEmpty()) return;
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetooth = manager == null ? null : manager.getAdapter();
        if (bluetooth == null || !bluetooth.isEnabled()) return;
        // The 35-second gap is set only after all checks pass, so a blocked attempt is tried again
        // on the next tick. elapsedRealtime is unaffected by changes to the wall clock.
        nextClassExchange = now + 35_000;
        // Alternate which kind of exchange is tried first on each pass.
        RollCall roll = new RollCall(this);
        // Flips on each pass, so each kind of exchange goes first every other time; the second
        // runs only if the first returns false.
        preferQuizIncident = !preferQuizIncident;
        if (preferQuizIncident) { if (!roll.exchangeQuizIncident()) roll.exchangePending(); }
        else { if (!roll.exchangePending()) roll.exchangeQuizIncident(); }
    }

    void queueClassIncident(String session, String claim, String phone, String name, String title,
        long at, String reason) throws Exception {
        JSONObject queue = object("classIncidentQueue");
        // The key is a hash of session and phone, so each phone gets one queued incident per
        // session and later ones are ignored; nothing is persisted here.
        String key = Crypto.hash(session + "|" + phone);
        if (queue.has(key)) return;
        queue.put(key, new JSONObject().put("event", key).put("claim", claim).put("phone", phone)
            .put("name", name).put("title", title).put("at", at).put("reason", reason));
    }

    private boolean incidentSyncRunning; private long nextIncidentSync;
    void syncClassIncidents(final TextView result) throws Exception {
        nextIncidentSync = System.currentTimeMillis() + 60_000;
        if (incidentSyncRunning) return;
        String code = new WebQuizReceiver(this).credential();
        JSONObject queue = object("classIncidentQueue");
        JSONArray batch = new JSONArray();
        // Sends up to 20 unsynced rows that have a claim, as copies, so the background thread
        // never touches the live state.
        for (Iterator<String> keys = queue.keys(); keys.hasNext() && batch.length() < 20;) {
            JSONObject row = queue.getJSONObject(keys.next());
            if (!row.optBoolean("synced") && !row.optString("claim").isEmpty()) batch.put(new JSONObject(row.toString()));
        }
        // With no credential or nothing to send, it only updates the optional status text, and the
        // running flag stays clear.
        if (code.isEmpty() || batch.length() == 0) {
            if (result != null) result.setText(code.isEmpty() ? "Link the school account to sync." : "No linked-class incidents waiting to sync.");
            return;
        }
        incidentSyncRunning = true;
        new Thread(() -> {
            try {
                JSONArray accepted = WebQuizReceiver.post("school-classes", new JSONObject()
                    .put("code", code).put("action", "incidents").put("events", batch)).getJSONArray("accepted");
                // The running flag is cleared on the UI thread in both paths; if the activity is
                // gone, accepted rows are not marked.
                runOnUiThread(() -> { incidentSyncRunning = false; if (isDestroyed()) return;
                    // Only keys the server returns as accepted are marked synced. Rejected or
                    // failed rows stay queued and are sent again after the next 60-second window.
                    safe(() -> saveChange(() -> { for (int i = 0; i < accepted.length(); i++) {
                        JSONObject row = object("classIncidentQueue").optJSONObject(accepted.getString(i));
                        if (row != null) row.put("synced", true);
                    } }));
                    if (result != null) result.setText(accepted.length() + " incidents confirmed by WordPress."); });
            } catch (Exception e) { runOnUiThread(() -> { incidentSyncRunning = false;
                if (result != null) result.setText("Sync pending. ClassPower will retry."); }); }
        }, "ClassPower incident sync").start();
    }

    private void stopRegistration() { if (registrationLink != null) { registrationLink.close(); registrationLink = null; } }

    void screen(String title) {
        // Resets every per-screen field, stops registration, nearby work and video, and clears
        // readers. It then builds a scroll view and page that fill the window, with system insets
        // applied as padding. The heading is always the page's first child.
        stopRegistration(); styledPage = false; quietQuizId = null; todayVisible = false; todayTransition = Long.MAX_VALUE; showingReceipts = false; studentMenuVisible = false; if (classVideoPlayer != null) { classVideoPlayer.stopPlayback(); classVideoPlayer = null; } receiptMenuTransition = Long.MAX_VALUE; teacherTransitionId = ""; stopNearby(); assessmentClock = null; assessmentScreenId = ""; inboxGeneration++; answering = false; readers.clear(); active = null; ScrollView scroll = new ScrollView(this); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); int pad = (int)(20 * getResources().getDisplayMetrics().density); page.setPadding(pad, pad, pad, pad); page.setBackgroundColor(0xFFF4F7FA); scroll.setFillViewport(true);
        scroll.addView(page); screenScroll = scroll; screenRoot = new LinearLayout(this); screenRoot.setOrientation(LinearLayout.VERTICAL); screenRoot.addView(scroll, new LinearLayout.LayoutParams(-1,0,1)); screenRoot.setOnApplyWindowInsetsListener((v,insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }); setContentView(screenRoot); TextView heading = label(title); heading.setTextSize(26); heading.setTextColor(0xFF164C69);
    }
    /**
     * Text is set to charcoal only on styled pages; plain pages keep the default color.
     */
    TextView label(String text) { TextView v = new TextView(this); v.setText(text); v.setTextSize(17); if (styledPage) v.setTextColor(CHARCOAL); v.setPadding(0,12,0,12); page.addView(v); return v; }
    EditText input(String hint, String value) { EditText v = new EditText(this); v.setHint(hint); v.setText(value); v.setTextSize(16); v.setSingleLine(true); page.addView(v); return v; }
    /**
     * The editor reuses input(), then switches it to multi-line monospace with at least eight
     * lines.
     */
    EditText editor(String value) { EditText v = input("JSON", value); v.setSingleLine(false); v.setMinLines(8); v.setTypeface(Typeface.MONOSPACE); return v; }
    void button(String text, Job job) { button(text, "", job); }
    void button(String text, String description, Job job) {
        Button control = styledPage ? styledButton(text, false, job) : addButton(text, job);
        // A non-empty description is shown as a short toast on long press.
        if (!description.isEmpty()) control.setOnLongClickListener(view -> { Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT).show(); return true; });
    }
    /**
     * The click runs through safe(), so a failing job shows a dialog instead of throwing.
     */
    private Button addButton(String text, Job job) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); page.addView(button); button.setOnClickListener(v -> safe(job)); return button; }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * styledPage is set after screen(), which resets it, so only helpers called afterwards use the
     * styled look. The heading is found as child 0, and a 3 dp gold rule goes under it.
     */
    void styledScreen(String title) { screen(title); styledPage = true; page.setBackgroundColor(IVORY); TextView heading = (TextView)page.getChildAt(0); heading.setTextColor(Color.WHITE); heading.setBackgroundColor(MAROON); heading.setPadding(dp(16), dp(14), dp(16), dp(14)); View rule = new View(this); rule.setBackgroundColor(GOLD); page.addView(rule, new LinearLayout.LayoutParams(-1, dp(3))); }
    private GradientDrawable outlinedSurface(boolean primary) { GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(8)); shape.setColor(primary ? MAROON : IVORY); shape.setStroke(dp(1), MAROON); return shape; }
    /**
     * The spinner sits in an outlined ivory frame with a 12 dp bottom margin, a 48 dp minimum
     * height and the given name as its content description.
     */
    Spinner framedDropdown(String name) { FrameLayout frame = new FrameLayout(this); frame.setBackground(outlinedSurface(false)); frame.setPadding(dp(12), 0, dp(8), 0); LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(-1, -2); frameParams.bottomMargin = dp(12); frame.setLayoutParams(frameParams); Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN); spinner.setContentDescription(name); spinner.setMinimumHeight(dp(48)); spinner.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK)); frame.addView(spinner, new FrameLayout.LayoutParams(-1, -2)); addControl(frame); return spinner; }

    /*
     * Builds every screen of an offline classroom quiz app on one activity, taking the teacher or
     * student path from the "role" key in the shared JSON state. Teacher screens keep classes under
     * "classes", keyed by random UUIDs, and edit a copied student list that is written back to both
     * the selected class and "roster" only on save. The JSON quiz editor publishes editions against
     * that roster. Student screens enrol the phone, then show the latest received quiz, receipts and
     * grade access. Button callbacks are typed as Job so they may throw, and state changes are written
     * out with persist.
     */

    /**
     * Reuses addButton for the label and click handling, then restyles it: a ripple over
     * outlinedSurface(primary), white text on primary buttons and MAROON text otherwise.
     * Layout is full width (-1, MATCH_PARENT) by wrap-content height (-2), with at least 48dp
     * height and an 8dp gap below.
     */
    Button styledButton(String label, boolean primary, Job job) {
        Button b = addButton(label, job);
        int ripple = primary ? 0x33ffffff : 0x226b2038;
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple),
                outlinedSurface(primary), null));
        b.setTextColor(primary ? Color.WHITE : MAROON);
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
            button("Oefenpunte", () -> new PracticeResults(this).teacher());
            button("ClassPower", () -> new ClassPowerScreens(this).home());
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
            new AlertDialog.Builder(this).setTitle("Stoor rugsteun")
                    .setMessage("Die lêer bevat klasse, vasvrae, punte, registrasiekodes en antwoordsleutels. Hou dit privaat.")
                    .setPositiveButton("Stoor", (d, w) -> safe(() -> write("teacher-private-backup.json", state.toString(2), "application/json")))
                    .setNegativeButton("Kanselleer", null).show();
        });
        button("Herstel rugsteun van onderwyserdata", () -> pick("backup"));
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
            new AlertDialog.Builder(this).setTitle("New classroom").setView(name)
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
                new AlertDialog.Builder(this).setTitle("Classroom name").setView(name)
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
                new AlertDialog.Builder(this).setTitle("Voer klas uit")
                        .setMessage("Die lêer bevat telefoonnommers en private inskrywingskodes. Deel dit slegs met gemagtigde personeel.")
                        .setNegativeButton("Kanselleer", null)
                        .setNeutralButton("Stoor lêer", (d, w) -> write("ClassPower-klas.json", packet.toString(), "application/json"))
                        .setPositiveButton("Deel lêer", (d, w) -> safe(() -> shareFile("ClassPower-klas.json",
                                packet.toString().getBytes(StandardCharsets.UTF_8), "application/json",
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
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) order.add(i);
        Collator alphabetical = Collator.getInstance();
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
            new AlertDialog.Builder(this).setTitle("Private code · " + person.getString("name"))
                    .setView(code).setPositiveButton("Close", null).show();
        });
        button("Remove student", () -> new AlertDialog.Builder(this)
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
            JSONArray roster = Engine.roster(state.getJSONArray("roster"));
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
        button("ClassPower", () -> new ClassPowerScreens(this).home());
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
        return received > 0L && now < received + RECEIPT_GRACE;
    }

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
    /**
     * Holds the results of one inbox scan. `items` keeps scan order and is keyed by item key, and
     * `videoSources` maps the same keys to content URIs for video arrivals. Only `items` and
     * `videoSources` are read in this class body.
     */
    /**
     * Collects one inbox scan. items keeps the first item for each key, in the order the items
     * were found.
     */
    /**
     * Accumulator for one inbox scan; the LinkedHashMap keeps items in the order they were added.
     */
    /**
     * Result of one inbox scan. items is a LinkedHashMap, so it keeps the order in which items
     * were added, which is newest file first within each source. videoSources maps an item key to
     * the document it was read from, diagnostics collects per-file messages so one bad file does
     * not end the scan, and folderUnavailable is set when reading the chosen folder as a whole
     * fails.
     */
    private static final class InboxScan {
        final LinkedHashMap<String, Inbox.Item> items = new LinkedHashMap<>();
        final Map<String, Uri> videoSources = new HashMap<>();
        final List<String> diagnostics = new ArrayList<>();
        boolean folderUnavailable;
    }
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
                result = Math.min(result, receipt.optLong("receivedOnLearner", receipt.optLong("receivedAtTeacher")) + RECEIPT_GRACE);
        }
        JSONObject submissions = object("submissions");
        JSONObject quizzes = object("quizzes");
        for (Iterator<String> keys = submissions.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject packet = quizzes.optJSONObject(id);
            // Quizzes that already have a receipt were counted in the loop above, and submissions
            // without a stored package carry no timing.
            if (receipts.has(id) || packet == null) continue;
            JSONObject timing = TestSession.timing(state, packet.getJSONObject("quiz"));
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
                long receiptEnds = frozen + RECEIPT_GRACE;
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
            String id = keys.next(); JSONObject receipt = receipts.getJSONObject(id); JSONObject packet = quizzes.optJSONObject(id);
            if (!receiptIsRecent(receipt, now)) continue;
            any = true;
            // Uses a generic title when the quiz package is no longer stored. It shows
            // receivedAtTeacher, while recency and the ten-minute window prefer receivedOnLearner.
            label((packet == null ? "Toetskwitansie" : packet.getJSONObject("quiz").getString("title")) + "\nIndiening bevestig · " + DateFormat.getDateTimeInstance().format(new Date(receipt.getLong("receivedAtTeacher"))));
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
    private void showQuizProgress(String id, JSONObject packet, JSONObject submissions) throws Exception {
        JSONObject quiz = packet.getJSONObject("quiz"); JSONObject timing = TestSession.timing(state, quiz);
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
        if (gated && release == null) { if (now >= closes) label("Gesluit · oopmaaktoestemming nie ontvang nie."); else if (!OnlineQuiz.online(quiz) && object("nearbyAcknowledgements").optBoolean(id)) label("Ontvangs bevestig · wag op oopmaaktoestemming."); else if (!OnlineQuiz.online(quiz) && sent) label("Ontvangskwitansie gestuur · wag vir die onderwyser se bevestiging of oopmaaktoestemming."); else if (online) styledButton("Kontroleer ontvangs en oopmaaktoestemming", true, () -> new OnlineQuiz(this).student(null)); else { boolean prepared = object("testAckPrepared").has(id); if (prepared) label("Wag op oopmaaktoestemming. As jy die deelvenster gesluit het, stuur weer."); styledButton(prepared ? "Stuur ontvangskwitansie weer" : "Bevestig Ontvangs", true, () -> { JSONObject ack = TestSession.ack(state, packet); object("testAckPrepared").put(id, true); persist(); today(); sharePrepared(transferName(quiz.getString("title"), "Ontvangs", ".creceipt"), ack); }); } }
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
    void saveOnlineQuiz(String id, JSONObject packet) throws Exception {
        JSONObject opened = Engine.unpack(packet, state.getString("phone"), state.getString("code"));
        JSONObject quiz = opened.getJSONObject("quiz");
        if (!OnlineQuiz.online(quiz) || !id.equals(quiz.getString("id"))) throw new Exception("Die aanlyn toets pas nie by dié sessie nie.");
        JSONObject existing = object("quizzes").optJSONObject(id);
        if (existing != null && !existing.getString("digest").equals(opened.getString("digest"))) throw new Exception("’n Ander weergawe van dié toets is reeds gestoor.");
        if (existing == null) saveChange(() -> { object("quizzes").put(id, opened); recordSchoolQuizReceipt(id, quiz.getString("title")); });
    }
    void saveOnlineRelease(JSONObject packet) throws Exception { storeTestRelease(packet); }
    void saveOnlineReceipt(JSONObject packet) throws Exception { saveChange(() -> importReceipt(packet)); }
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
            case TestSession.RELEASE: return "Lees oopmaaktoestemming · " + item.title;
            case "receipt": return "Lees " + item.title;
            case ClassVideos.KIND: return "Ontvang video · " + item.title;
            default: return "Ontvang · " + item.title;
        }
    }

    /**
     * The name is trimmed and must be 1 to 120 characters. The pending pick is saved in state
     * before the document picker opens with ClassVideos.PICK, so sendClassVideo can read the class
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
            startActivityForResult(pick, ClassVideos.PICK);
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
    private void receiveClassVideo(JSONObject packet) throws Exception {
        JSONObject ticket = ClassVideos.ticket(state, packet);
        if (ticket == null) throw new Exception("Dié video is nie aan jou leerderprofiel toegewys nie.");
        String id = ticket.getString("id");
        File encrypted = classVideoFile(id);
        if (!object("classVideos").has(id) || !encrypted.isFile()) {
            byte[] video = ClassVideos.decode(packet, ticket);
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
    private String studentScore(String id) throws Exception { JSONObject grade = object("returnedGrades").optJSONObject(id); long now = attemptNow(attempt(id)); if (grade != null && gradeReleased(id, grade)) { JSONObject result = grade.getJSONObject("grade"); return Assessment.score(result.getDouble("score"), result.getDouble("total")); } if (grade == null && object("submissions").has(id)) { JSONObject quiz = object("quizzes").getJSONObject(id).getJSONObject("quiz"); JSONObject timing = TestSession.timing(state, quiz); if (timing.optString("gradingMode").equals("student") && now >= timing.optLong("feedbackAt", Long.MAX_VALUE)) { JSONObject result = Engine.grade(quiz, Crypto.open(object("submissions").getJSONObject(id).getJSONObject("payload"), state.getString("phone"), state.getString("code"), "answer").getJSONObject("answers")); return Assessment.score(result.getDouble("score"), Assessment.total(quiz)) + " · provisional"; } } return grade == null ? "Grade not yet received" : "Grade awaiting release"; }
    /**
     * Lists only quizzes with a submission, each with its score line and a feedback button.
     */
    void studentResults() throws Exception { styledScreen("Student · my results"); button("My registers en Siekeboeg/Siektesertifikaat", () -> new SchoolDay(this).open(true)); JSONObject quizzes = object("quizzes"); for (Iterator<String> keys = quizzes.keys(); keys.hasNext(); ) { String id = keys.next(); if (!object("submissions").has(id)) continue; JSONObject quiz = quizzes.getJSONObject(id).getJSONObject("quiz"); label(QuizHistory.identity(quiz) + "\n" + studentScore(id)); button("View grades / feedback · " + quiz.getString("title"), () -> studentFeedback(id)); } button("Back", this::studentHome); }
    private void studentHistoryQuiz(String id) throws Exception { showAnswerComparison(id, MainActivity.this::studentHistory); }

    /*
     * Builds the student screens of a classroom quiz: taking an open quiz, waiting while a gated test
     * is still running, reviewing archived answers, and a date-ordered grade table. quiz() runs a
     * fixed chain of gates (cancellation, open permission, prior submission, time window, quiet mode,
     * Bluetooth permission, radios off) before it draws one control per question. Each control
     * registers a Reader under its question id in readers, and collect() later reads them all. The
     * screens share the persisted state object, the page layout, and the flags and fields declared
     * after quiz().
     */
  // Student-side review of an archived quiz and the submitted answers.
  private void showAnswerComparison(String id, Job back) throws Exception { JSONObject q=object("quizzes").getJSONObject(id).getJSONObject("quiz"), ans=object("submissions").getJSONObject(id).getJSONObject("payload"); JSONObject answers=Crypto.open(ans, state.getString("phone"), state.getString("code"), "answer").getJSONObject("answers"); JSONObject g=object("returnedGrades").optJSONObject(id); boolean visible = g != null && gradeReleased(id, g), localAfterClose=false; JSONObject timing=TestSession.timing(state, q); JSONObject correct = visible ? g.optJSONObject("correctAnswers") : null; JSONArray legacy = visible && correct == null ? g.optJSONArray("questions") : null; if(g==null && "student".equals(timing.optString("gradingMode")) && attemptNow(attempt(id)) >= timing.optLong("feedbackAt", Long.MAX_VALUE)) localAfterClose=true; Map<String, JSONObject> by=new HashMap<>(); if(legacy != null)for(int i=0;i<legacy.length();i++){ JSONObject entry=legacy.getJSONObject(i); by.put(entry.getString("id"), entry); } styledScreen("Quiz Argief"); label(QuizHistory.identity(q));
    // A grade that was returned but not released gets an access message and a retry that redraws
    // this screen. localAfterClose is set only when no grade came back, grading mode is "student",
    // and the attempt clock has reached feedbackAt; a missing feedbackAt defaults to
    // Long.MAX_VALUE, so it is never reached.
    if(g != null && !visible) { label(gradeAccessMessage(id, g)); button("Kyk weer", () -> showAnswerComparison(id, back)); }
    else if(!visible && !localAfterClose) label("Korrekte antwoorde verskyn sodra dit vrygestel en ontvang is.");
  // The correct answer comes from the first available source: the released correctAnswers map,
  // then the legacy per-question entry matched by id (read only when that map is absent), then the
  // quiz item itself after a local close. Otherwise only the student's own answer is shown.
  JSONArray questions=q.getJSONArray("questions"); for(int i=0;i<questions.length();i++){ JSONObject item=questions.getJSONObject(i), legacyItem=by.get(item.getString("id")); String itemId=item.getString("id"); label((i+1)+". "+item.getString("text")); JSONObject source=QuizSources.get(q,item); if(source != null) button(SourceScreens.caption(source), () -> SourceScreens.show(this, source)); Object answer=answers.opt(itemId); ExtendedForms.evidence(this, item, answer); label("Jou antwoord: "+ReadableAnswers.answer(item,answer)); if(correct != null && correct.has(itemId)) label("Korrekte antwoord: "+correct.getString(itemId)); else if(legacyItem!=null)label("Korrekte antwoord: "+ReadableAnswers.correct(legacyItem)); else if(localAfterClose) label("Korrekte antwoord: "+ReadableAnswers.correct(item)); } button("Terug", back); }
  /**
   * Rows are sorted by issuedAt ascending, and a missing issuedAt counts as 0. The grade cell is
   * chosen in order: a released grade, then a provisional local grade, then "Awaiting release",
   * then "Awaiting grade", else "Not submitted". For example, an unreleased returned grade in
   * student mode past feedbackAt with a submission shows the provisional score, because that
   * branch is tested first. The provisional score uses Assessment.total(q), not a returned total.
   */
  private void studentGradeSummary(JSONObject quizzes, JSONObject submissions) throws Exception { label("Quiz summary"); if(quizzes.length()==0){ label("No quizzes yet."); return; } List<String> order=new ArrayList<>(); Iterator<String> it=quizzes.keys(); while(it.hasNext())order.add(it.next()); Collections.sort(order,(x,y)->Long.compare(quizzes.optJSONObject(x).optJSONObject("quiz").optLong("issuedAt"), quizzes.optJSONObject(y).optJSONObject("quiz").optLong("issuedAt"))); TableLayout table=new TableLayout(this); table.setStretchAllColumns(true); table.setShrinkAllColumns(true); gradeSummaryRow(table, "Date", "Grade", true); SimpleDateFormat df=new SimpleDateFormat("dd MMM yy, HH:mm", Locale.ENGLISH); for(String id:order){ JSONObject q=quizzes.getJSONObject(id).getJSONObject("quiz"), timing=TestSession.timing(state,q), result=object("returnedGrades").optJSONObject(id); long observed=attemptNow(attempt(id)); String grade="Not submitted"; if(result != null && gradeReleased(id, result)){ JSONObject g=result.getJSONObject("grade"); grade=Assessment.score(g.getDouble("score"), g.getDouble("total")); } else if(timing.optString("gradingMode").equals("student") && observed >= timing.optLong("feedbackAt", Long.MAX_VALUE) && submissions.has(id)){ JSONObject local=Engine.grade(q, Crypto.open(submissions.getJSONObject(id).getJSONObject("payload"), state.getString("phone"), state.getString("code"), "answer").getJSONObject("answers")); grade=Assessment.score(local.getDouble("score"), Assessment.total(q))+"\nProvisional"; if(local.getDouble("manualMax")>0)grade+=" · manual marks pending"; } else if(result != null) grade="Awaiting release"; else if(submissions.has(id)) grade="Awaiting grade"; gradeSummaryRow(table, q.optLong("issuedAt")>0?df.format(new Date(q.getLong("issuedAt"))):"Date unavailable", grade, false); } page.addView(table); }
  /**
   * Both cells get width 0 and weight 1, so the date and grade columns split the row width
   * equally. Only the heading row is bold.
   */
  private void gradeSummaryRow(TableLayout table,String date,String grade,boolean heading){ TableRow row=new TableRow(this); for(String t:new String[]{date,grade}){ TextView cell=new TextView(this); cell.setText(t); cell.setTextSize(16); cell.setPadding(8,12,8,12); if(heading)cell.setTypeface(null,Typeface.BOLD); row.addView(cell,new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,1)); } table.addView(row); }
  /**
   * The gates run in this order and each one returns early, so every later step can assume the
   * earlier ones passed. The Bluetooth request (code 23) records which quiz was being opened. A
   * non-empty radioCheck result blocks the quiz behind a retry screen. startedAt is written only
   * on the first entry, so reopening keeps the original start and persist() stores it.
   */
  private void quiz(String id) throws Exception { if(nearby!=null&&nearby.isDecisionWatcher())stopNearby(); if(object("cancelledStudentQuizzes").optBoolean(id)){today();return;} JSONObject received=object("quizzes").getJSONObject(id), q=received.getJSONObject("quiz"); if(TestSession.gated(q)&&!TestSession.allowed(state,id)) throw new Exception("Wag op die onderwyser se oopmaaktoestemming."); if(object("submissions").has(id)){today();return;} JSONObject att=attempt(id), timing=TestSession.timing(state,q); long observed=attemptNow(att); String window=Assessment.status(timing,att,observed); if(!window.equals("open")){assessmentGate(id,window);return;} if(!quietModeEnabled()){promptForQuietMode(id);return;} quietQuizId=null; if(Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { quizAwaitingBluetoothPermission=id; requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},23); return; } String adapterIssue=radioCheck(true); if(!adapterIssue.isEmpty()){styledScreen("Switch off connections to begin");label(adapterIssue+" Turn off Wi-Fi, mobile data and Bluetooth in Quick Settings, then try again.");button("Check again", ()->quiz(id));button("My quizzes", this::studentHome);return;} if(!att.has("startedAt")){att.put("startedAt",observed);persist();} styledScreen(q.getString("title")); active=received; if(q.has("assessment")){ assessmentScreenId=id; assessmentClock=label(assessmentDescription(q)); JSONObject release=object("testReleases").optJSONObject(id); if(release!=null&&release.has("extensionCodes"))button("Voer verlengingskode in", ()->enterExtensionCode(id,q)); if(timing.optBoolean("allowBreaks"))button("Request a break · teacher PIN", ()->requestBreak(id,false)); } label("☑ Quiz received   ☑ Connections off   ☐ Quiz ended");
    // Saved answers and the departure count come from the draft, and both start empty or at zero
    // without one. rendering stays true while controls are built and restored, and is cleared only
    // after the question loop.
    if(!q.optString("instructions").isEmpty())label(q.getString("instructions")); JSONObject old=object("drafts").optJSONObject(id); JSONObject ans=old==null?new JSONObject():old.getJSONObject("answers"); departures=old==null?0:old.optInt("departures"); rendering=true; label("Answer offline. Answers save as you work. Leaving the quiz is recorded, but this app cannot lock your personal phone."); JSONArray qs=q.getJSONArray("questions");
      // Headings are added in question order, so heading index i matches question index i for
      // pinQuizSource. shownSourceIds is shared across all questions in one rendering.
      List<View> questionHeadings=new ArrayList<>(); Set<String> shownSourceIds=new HashSet<>();
      // Dispatch order matters: math items first, then extended types, then gap types, then the
      // built-in types below. Each `continue` skips the rest. The string quiz id|phone|question id
      // is passed to the extended and gap renderers.
      for(int i=0;i<qs.length();i++){JSONObject item=qs.getJSONObject(i); String qid=item.getString("id"), type=item.getString("type"); String prefix=(i+1)+". ", marksText=("  ["+item.getDouble("marks")+"]"); String text=(type.equals("mixed")||type.equals("missingwords")) ? "Complete the gaps" : item.getString("text"); TextView heading=label(prefix+text+marksText); if(item.has("math"))heading.setText(MathQuestion.styledText(prefix,text,marksText)); questionHeadings.add(heading); JSONObject linkedSource=QuizSources.get(q,item); if(linkedSource != null) SourceScreens.presentForQuestion(this, item, linkedSource, shownSourceIds); if(item.has("math")){ if(linkedSource != null && item.getJSONObject("math").optString("mode").equals("graph") && !linkedSource.optString("transcript").isEmpty()) label(linkedSource.getString("transcript")); readers.put(qid, MathQuestion.render(this, page, item, ans.optString(qid,""), this::changed)); continue;}      if(ExtendedQuestions.supports(type)){readers.put(qid,ExtendedControls.render(this,item,ans.opt(qid),id+"|"+state.getString("phone")+"|"+qid,this::changed));continue;} if(GapQuestions.supports(type)){readers.put(qid,GapControls.render(this,item,ans.opt(qid),id+"|"+state.getString("phone")+"|"+qid,this::changed));continue;} if(type.equals("choice")||type.equals("truefalse")){
      // The answer is an option index, and -1 means nothing is restored. The listener is attached
      // after the restore check, so restoring does not call changed(). The reader returns
      // JSONObject.NULL when no button is checked, else the checked button's position.
      RadioGroup g=new RadioGroup(this); JSONArray opts=item.getJSONArray("options"); int old2=ans.optInt(qid,-1); for(int k=0;k<opts.length();k++){RadioButton r=new RadioButton(this); r.setId(View.generateViewId()); r.setText(opts.getString(k)); g.addView(r); if(old2==k)g.check(r.getId());} page.addView(g); readers.put(qid,()->{int sel=g.getCheckedRadioButtonId(); return sel==-1?JSONObject.NULL:g.indexOfChild(g.findViewById(sel));}); g.setOnCheckedChangeListener((x,y)->changed());
    } else if(type.equals("multi")){
      // Stored answers are arrays of option indices. Each box is checked before its listener is
      // attached, and the reader emits the checked indices in ascending option order.
      List<CheckBox> boxes=new ArrayList<>(); JSONArray opts=item.getJSONArray("options"); JSONArray old2=ans.optJSONArray(qid); for(int k=0;k<opts.length();k++){CheckBox b=new CheckBox(this);b.setText(opts.getString(k));if(old2!=null)for(int index=0;index<old2.length();index++)if(old2.getInt(index)==k)b.setChecked(true);boxes.add(b);page.addView(b);b.setOnCheckedChangeListener((x,y)->changed());} readers.put(qid,()->{JSONArray out=new JSONArray();for(int k=0;k<boxes.size();k++)if(boxes.get(k).isChecked())out.put(k);return out;});
    } else if(type.equals("matching")){
      // Right-hand options are shown in the order from MatchingOrder.choices, seeded by quiz,
      // phone and question. Position 0 is a placeholder, so option positions sit one after the
      // display order.
      List<Spinner> spinners=new ArrayList<>(); JSONArray left=item.getJSONArray("left"), right=item.getJSONArray("right"); JSONArray oldMatches=ans.optJSONArray(qid); List<Integer> order=MatchingOrder.choices(right.length(), id+"|"+state.getString("phone")+"|"+qid); List<String> options=new ArrayList<>(); options.add("Choose a match…"); for(int o:order)options.add(right.getString(o));
      // One spinner is made per left item. The stored match for item j (or -1 when absent) is
      // turned into a spinner position by MatchingOrder.selection.
      for(int j=0;j<left.length();j++){label(left.getString(j)); Spinner choice=new Spinner(this); ArrayAdapter<String> adapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); choice.setAdapter(adapter); choice.setSelection(oldMatches==null?0:MatchingOrder.selection(order, oldMatches.optInt(j,-1))); page.addView(choice); spinners.add(choice); choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long rowId){changed();} public void onNothingSelected(AdapterView<?> p){}});}
      // The answer array has one entry per left item in left-item order, each mapped back from the
      // spinner position by MatchingOrder.answer.
      readers.put(qid,()->{JSONArray out=new JSONArray(); for(Spinner c:spinners) out.put(MatchingOrder.answer(order,c.getSelectedItemPosition())); return out;});
    } else { EditText e=input(type.equals("number")?"Number (use . for decimals)":"Your answer", ans.optString(qid,"")); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20000)}); if(type.equals("essay")){e.setSingleLine(false); e.setMinLines(5);} if(type.equals("number"))e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL); e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){changed();}public void afterTextChanged(Editable s){}}); readers.put(qid,()->e.getText().toString());} }
      // The pinned source button is added only when the quiz has linked sources.
      if(QuizSources.linked(q))pinQuizSource(q,qs,questionHeadings);
      // Saving a gated quiz that has no submission goes to the waiting screen; otherwise it
      // returns to today. Only ungated quizzes get the finalise button.
      rendering=false; answering=true; styledButton("Stoor en wag", true, ()->{saveDraft(); if(!object("submissions").has(id)&&TestSession.gated(q))waitForTest(id); else today();}); if(!TestSession.gated(q))button("Finaliseer antwoorde", this::finishQuiz); }

  /**
   * Inserts a full-width 48dp button at index 0 of screenRoot, above the scrolling content, so it
   * stays fixed while the questions scroll.
   */
  private void pinQuizSource(JSONObject quiz, JSONArray questions, List<View> headings){ ScrollView scroller=screenScroll; Button pinned=new Button(this); pinned.setAllCaps(false); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(48)); p.setMargins(dp(20),0,dp(20),0); screenRoot.addView(pinned,0,p);
      // A one-element array so the lambdas below can replace the current source.
      final JSONObject[] active={null};
      pinned.setVisibility(View.GONE);
      pinned.setOnClickListener(v -> { if(active[0] != null) safe(() -> SourceScreens.show(this, active[0])); });
      // Picks the last heading whose top is at or above scrollY plus 12dp. With heading tops 0,
      // 400 and 900 and scrollY 500, heading 1 qualifies and heading 2 does not, so current is 1.
      // The early return skips redraws when the same source object is already shown.
      Runnable update=()->{ int offset=scroller.getScrollY()+dp(12), current=0; for(int i=0;i+1<headings.size()&&headings.get(i+1).getTop()<=offset;i++)current=i+1; JSONObject source=QuizSources.get(quiz,questions.optJSONObject(current)); if(source==active[0] && pinned.getText().length() != 0)return; active[0]=source; pinned.setVisibility(source==null?View.GONE:View.VISIBLE); if(source!=null){pinned.setText(SourceScreens.caption(source)); pinned.setContentDescription(SourceScreens.caption(source)+" · "+source.optString("title"));} };
      scroller.setOnScrollChangeListener((v,l,t,o,ol)->update.run());
      // Grows the bottom padding so the last heading can scroll up to the top, making its source
      // selectable. With a scroller height of 800 and 300px of content below the last heading's
      // top, padding becomes 500. It never drops below the original padding and is skipped before
      // the first layout.
      LinearLayout content=page; int basePadding=content.getPaddingBottom(); Runnable fitLastQuestion=()->{ if(headings.isEmpty()||scroller.getHeight()==0)return; int lastTop=headings.get(headings.size()-1).getTop(), contentAfterTop=content.getHeight()-content.getPaddingBottom()-lastTop, needed=Math.max(basePadding,scroller.getHeight()-contentAfterTop); if(needed!=content.getPaddingBottom())content.setPadding(content.getPaddingLeft(),content.getPaddingTop(),content.getPaddingRight(),needed); };
      // Runs on every layout change of the scroller, and once after the first layout via post().
      scroller.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{fitLastQuestion.run(); update.run();}); scroller.post(()->{fitLastQuestion.run(); update.run();}); }
  /**
   * Returns true only when it opened the waiting screen: the latest received quiz has a draft with
   * startedAt, is gated, and the attempt clock is still before closesAt.
   */
  private boolean showActiveWait() throws Exception { String id=latestReceivedQuiz(); if(id.isEmpty())return false; JSONObject draft=object("drafts").optJSONObject(id); if(draft==null||!draft.has("startedAt"))return false; JSONObject q=object("quizzes").getJSONObject(id).getJSONObject("quiz"); if(!TestSession.gated(q)||attemptNow(draft)>=TestSession.timing(state,q).getLong("closesAt"))return false; waitForTest(id); return true; }
  /**
   * todayTransition is set to closesAt. An unsubmitted quiz gets a resume button back into quiz(),
   * which returns to today once a submission exists.
   */
  private void waitForTest(String id) throws Exception{ boolean submitted=object("submissions").has(id); styledScreen(submitted?"Toets gesluit · wag vir indiening":"Antwoorde gestoor"); todayVisible=true; JSONObject quiz=object("quizzes").getJSONObject(id).getJSONObject("quiz"); assessmentScreenId=id; assessmentClock=label(assessmentDescription(quiz)); todayTransition=TestSession.timing(state,quiz).getLong("closesAt"); if(submitted)label("Die indieningsvenster maak op sluitingstyd oop."); else {label("Jy sal nie jou Bluetooth kan aanskakel totdat die toetstyd verstreke is nie. Jy kan jou antwoorde verander terwyl daar nog tyd oor is."); styledButton("Hervat toets", true, ()->quiz(id));} label("Skakel jou Bluetooth aan nadat die toetstyd verstreke is. Dit laat jou foon toe om jou toets in te dien."); }

  /**
   * Builds one entry per registered reader; an exception from any reader stops the collection.
   */
  private JSONObject collect() throws Exception { JSONObject out=new JSONObject(); for(Map.Entry<String,Reader>e:readers.entrySet())out.put(e.getKey(),e.getValue().value()); return out; }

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
     * the job. The job is kept in `nearbyPermissionJob` until NEARBY_PERMISSIONS returns.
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
                    requestPermissions(missing.toArray(new String[0]), NEARBY_PERMISSIONS);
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
     * QUIZ_BLUETOOTH_PERMISSION resumes the quiz waiting on a Bluetooth check, looking only at the
     * first result. NEARBY_PERMISSIONS resumes the stored nearby job.
     */
    @Override public void onRequestPermissionsResult(int requestId, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestId, permissions, results);
        if (requestId == QUIZ_BLUETOOTH_PERMISSION) {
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

    /*
     * Runs the teacher and learner screens that move quizzes, delivery receipts, answers, grades and
     * cancellations between nearby phones. Each entry point builds a screen with the label and button
     * helpers, creates a new NearbyClassroom tied to a listener from nearbyListener, keeps the screen
     * on and starts one transfer mode on it. Listener callbacks write into the shared state JSON
     * through saveChange or persist. Screen refreshes are posted to the main-looper handler and
     * dropped if the activity is finishing or destroyed, or if another connection has been assigned to
     * nearby by then.
     */

    /**
     * The screen is drawn at once, but the connection is only created when the permission job
     * runs; the class snapshot for the quiz is the list of phones to notify.
     */
    void announceCancelledQuiz(String quizId) throws Exception {
        styledScreen("Toets gestaak");
        label("Hou hierdie skerm oop sodat nabygeleë leerderfone die kansellasie kan ontvang.");
        button("Terug", this::teacher);
        transferPermissions(() -> {
            nearby = new NearbyClassroom(this, nearbyListener());
            nearbyMessage = label("Begin kansellasie stuur…");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            nearby.announceCancellation(TestSession.quiz(state, quizId),
                    object("classSnapshots").getJSONArray(quizId));
        });
    }

    /**
     * A new listener is made for each connection, so each connection gets its own instance.
     */
    private NearbyClassroom.Listener nearbyListener() {return new NearbyClassroom.Listener() {
        public void changed() { updateNearby(); }
        public void quizReceived(String quizId, boolean cancellationAllowed) throws Exception {
            // Both acknowledgement flags are written in one saveChange when cancellation is
            // allowed.
            if (cancellationAllowed) {
                saveChange(() -> {
                    object("nearbyAcknowledgements").put(quizId, true);
                    object("testAckPrepared").put(quizId, true);
                });
            }
            // Captured now so the posted refresh can tell whether nearby still points to this
            // connection when the handler runs.
            NearbyClassroom connection = nearby;
            assessmentHandler.post(() -> {
                if (!isFinishing() && !isDestroyed() && nearby == connection) safe(MainActivity.this::today);
            });
        }
        public JSONObject submissionGrade(String quizId,String learnerPhone) throws Exception {
            // A session without the returnGradeOnSubmission key counts as true, so grades are
            // returned by default.
            if (!TestSession.session(state,quizId).optBoolean("returnGradeOnSubmission",true)) return null;
            JSONObject grade=Gradebook.submissionGrade(state,quizId,learnerPhone,System.currentTimeMillis());
            // Oversized grade packets are withheld instead of sent.
            if(grade!=null&&grade.toString().getBytes(StandardCharsets.UTF_8).length
                    >4194304)return null;
            return grade;
        }
        public void savedByStudent(String studentPhone, JSONObject announcement) throws Exception {
            // The timestamp is taken once, so the receipt and the ledger entry share the same
            // time.
            String quizId=announcement.getString("quizId"); long now=System.currentTimeMillis();
            saveChange(() -> {
                if(announcement.optBoolean("receiptGate"))TestSession.acceptReceipt(state,quizId,studentPhone,now);
                // Kind "practice" picks practiceDeliveries, "graded" picks gradedDeliveries, and
                // any other or missing kind falls back to classDeliveries.
                String deliveryName="practice".equals(announcement.optString("kind"))?"practiceDeliveries"
                        :"graded".equals(announcement.optString("kind"))?"gradedDeliveries":"classDeliveries";
                JSONObject ledger=object(deliveryName); JSONObject item=QuizLibrary.obj(ledger,quizId);
                // Entries are keyed by quiz id, then by student phone, so a repeat save by the
                // same student overwrites the earlier digest and time.
                item.put(studentPhone,new JSONObject().put("digest",announcement.getString("digest")).put("savedAt",now));
            });
        }
        public void submissionConfirmed(String quizId, JSONObject receipt, JSONObject returnedGrades,
                                        int gradeRevision) throws Exception {
            JSONObject matchingGrade=null;
            // A revision of zero or less means no grade came back with the confirmation. Otherwise
            // the batch must hold exactly one grade for this quiz at that revision, or the method
            // throws before anything is saved.
            if(gradeRevision>0){
                List<JSONObject> batch=Gradebook.openBatch(returnedGrades,state);
                if(batch.size()!=1||!quizId.equals(batch.get(0).getString("quizId"))
                        ||gradeRevision!=batch.get(0).getJSONObject("grade").getInt("revision"))
                    throw new Exception("Die punt pas nie by jou ingediende toets nie.");
                matchingGrade=batch.get(0);
            }
            // An effectively final copy is needed because the lambda below captures it.
            JSONObject savedGrade=matchingGrade;
            saveChange(() -> {
                if(receipt!=null)importReceipt(receipt); object("nearbyConfirmedSubmissions").put(quizId, true);
                if(savedGrade!=null){ JSONObject returned=object("returnedGrades");
                    // A stored grade is replaced only when Gradebook.newer accepts the incoming
                    // one.
                    if(Gradebook.newer(savedGrade,returned.optJSONObject(quizId)))returned.put(quizId,savedGrade);}
            });
        }
        public void submissionFinished() {
            NearbyClassroom connection = nearby;
            assessmentHandler.post(() -> {
                if (!isFinishing() && !isDestroyed() && nearby == connection) safe(() -> {
                    today(); Toast.makeText(MainActivity.this,"Antwoorde ontvang. Beskikbare punte wys onder My punte.",Toast.LENGTH_LONG).show();
                });
            });
        }
        public void releaseReceived(JSONObject snapshot) throws Exception {
            // The release is stored at once. After 1500 ms the connection is stopped if it is
            // still current, and the screen is redrawn only when storeTestRelease reported a
            // change.
            boolean updated=storeTestRelease(snapshot); NearbyClassroom connection=nearby;
            assessmentHandler.postDelayed(() -> {
                if(isFinishing()||isDestroyed()||nearby!=connection)return; stopNearby();
                if(updated)safe(MainActivity.this::today);
            },1500);
        }
        public void quizCancelled(String quizId,String digest) throws Exception {
            // getJSONObject throws for an unknown quiz id, so a cancellation for a quiz that was
            // never saved is rejected as well.
            JSONObject exact=object("quizzes").getJSONObject(quizId);
            if(!digest.equals(exact.getString("digest"))) throw new Exception("Die kansellasie pas nie by hierdie toets nie.");
            saveChange(() -> object("cancelledStudentQuizzes").put(quizId,true));
            NearbyClassroom connection=nearby;
            assessmentHandler.post(() -> { if(!isFinishing()&&!isDestroyed()&&nearby==connection)safe(() -> {
                today(); Toast.makeText(MainActivity.this,"Die onderwyser het die toets gestaak.",Toast.LENGTH_LONG).show();});});
        }
        // safe wraps the save because this callback declares no exceptions; updateNearby then
        // redraws the status.
        public void receiptSent(String quizId) { safe(() -> saveChange(() -> object("nearbySentReceipts").put(quizId, true))); updateNearby(); }
        public void receiptConfirmed(String quizId) { safe(() -> {
            // Acts only when the quiz is both the active test and the quiz of the current
            // connection.
            if(!quizId.equals(state.optString("activeTest"))||!quizId.equals(activeNearbyQuiz()))return;
            // The control screen opens once the ack count equals the class size; with 30 students
            // in the snapshot, the 30th acknowledgement triggers it.
            if(receivingTestAcknowledgements&&TestSession.session(state,quizId).getJSONObject("acks").length()
                    ==object("classSnapshots").getJSONArray(quizId).length())new TestMenus(MainActivity.this).control(quizId);
        }); }
        public void receiptByStudent(String studentPhone, String quizId) throws Exception {
            // A failed save rolls the state back.
            JSONObject before=new JSONObject(state.toString());
            try{TestSession.acceptReceipt(state,quizId,studentPhone,System.currentTimeMillis());persist();}
            catch(Exception first){state=before;throw first;}
        }
        public void finalReceiptConfirmed(String quizId,String studentPhone,int gradeRevision) throws Exception {
            saveChange(() -> {
                QuizLibrary.obj(TestSession.session(state,quizId),"finalReceiptAcks").put(studentPhone,true);
                // A positive revision also records a graded delivery, with the same digest and
                // savedAt shape that savedByStudent writes.
                if(gradeRevision>0)QuizLibrary.obj(object("gradedDeliveries"),quizId).put(studentPhone,
                        new JSONObject().put("digest",Gradebook.deliveryDigest(
                                TestSession.quiz(state,quizId),gradeRevision)).put("savedAt",System.currentTimeMillis()));});
        }
        public JSONObject collectAnswer(JSONObject submission, String quizId, JSONObject student) throws Exception {
            String phone=student.getString("phone"); MainActivity.this.importAnswer(submission,quizId,phone);
            // Only this student is passed in, so the receipts cover just the answer that was
            // imported.
            return QuizStatus.receipts(quizId,new JSONArray().put(student),object("results"));
        }
        public void saveQuiz(JSONObject envelope, JSONObject announcement) throws Exception {
            // Practice results are handed off whole. Graded results and class quizzes are handled
            // below.
            if("practice".equals(announcement.optString("kind"))) { PracticeResults.receive(MainActivity.this,envelope,announcement); return; }
            if(announcement.optString("kind").equals("graded")){
                List<JSONObject> grades=Gradebook.openBatch(envelope,state);
                if(grades.size()!=1)throw new Exception("Unexpected graded result count.");
                JSONObject grade=grades.get(0); String quizId=announcement.getString("quizId");
                // The announcement digest must equal the hash of the grade digest, "|graded|" and
                // the revision; for revision 3 that is the hash of the grade digest followed by
                // "|graded|3".
                if(!quizId.equals(grade.getString("quizId"))||grade.getJSONObject("grade").getInt("revision")!=announcement.getInt("resultRevision")||
                        !Crypto.hash(grade.getString("digest")+"|graded|"+announcement.getInt("resultRevision")).equals(announcement.getString("digest")))
                    throw new Exception("Graded delivery mismatch.");
                JSONObject returned=object("returnedGrades"),old=returned.optJSONObject(quizId);
                // If the grade is not newer, a stored higher revision is an error; an equal
                // revision returns quietly as a duplicate.
                if(old!=null&&!Gradebook.newer(grade,old)){
                    if(old.getJSONObject("grade").getInt("revision")>grade.getJSONObject("grade").getInt("revision"))
                        throw new Exception("A newer graded result is already saved.");return;}
                returned.put(quizId,grade);
                // persist is called directly, so a failure is undone by hand: the old grade is put
                // back, or the entry is removed if there was none.
                try{persist();}catch(Exception first){
                    if(old==null)returned.remove(quizId);else returned.put(quizId,old);throw first;}
                return;
            }
            JSONObject quizzes = object("quizzes");
            // The learner's phone and code from state go to ClassSend.accept along with the
            // quizzes map. An online quiz is refused after this check and is not stored.
            JSONObject record = ClassSend.accept(envelope, state.getString("phone"),
                    state.getString("code"), announcement, quizzes);
            if (OnlineQuiz.online(record.getJSONObject("quiz")))
                throw new Exception("Ontvang dié toets aanlyn.");
            String quizId = announcement.getString("quizId");
            saveChange(() -> { quizzes.put(quizId, record);
                recordSchoolQuizReceipt(quizId, record.getJSONObject("quiz").getString("title")); });
            // Set only after saveChange returns, so a failed save leaves the earlier values in
            // place.
            nearbySavedQuizTitle = record.getJSONObject("quiz").getString("title");
            nearbySavedQuizId = quizId;
        }}; }

    void shareTest(String quizId) throws Exception {
        JSONObject quiz=object("published").getJSONObject(quizId);
        if(OnlineQuiz.online(quiz))throw new Exception("Die onderwyser het aanlyn bediening vir dié sessie gekies.");
        // The published quiz and its class snapshot are packed into a file named from the quiz
        // title; quizzes marked online are refused first.
        sharePackage(QuizFilename.fromTitle(quiz.getString("title")),Engine.pack(quiz,object("classSnapshots").getJSONArray(quizId)));
    }

    void listenOnTestProgress(String quizId,String status) throws Exception {
        // Both ids are set before the start so that the quiz check inside startProgressNearby
        // passes.
        progressNearbyQuizId=quizId; nearbyQuizId=quizId; nearbyRows=label(status);
        nearbyMessage=label("Wag vir leerders…"); startProgressNearby(quizId);
    }

    private void startProgressNearby(String quizId) throws Exception {
        transferPermissions(() -> {
            // Also returns when a connection already exists, so repeated calls do not open a
            // second one.
            if (!quizId.equals(progressNearbyQuizId) || nearby != null) return;
            JSONObject quiz = TestSession.quiz(state, quizId);
            JSONObject deliveries = object("classDeliveries").optJSONObject(quizId);
            nearby = new NearbyClassroom(this, nearbyListener());
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            JSONArray snapshot=object("classSnapshots").getJSONArray(quizId);
            // Once receipts are closed, the phone announces the release until closesAt and
            // collects answers after it; before that it keeps delivering the quiz with the
            // deliveries recorded so far.
            if(TestSession.session(state,quizId).has("receiptsClosed")){
                if(System.currentTimeMillis()<TestSession.timing(state,quiz).getLong("closesAt"))
                    nearby.announceRelease(quiz,snapshot,TestSession.release(state,quizId));
                else nearby.collect(quiz,snapshot,quiz.optString("className"));
            }else nearby.teach(quiz,snapshot,quiz.optString("className"),deliveries==null?new JSONObject():deliveries);
            updateNearby();});
    }

    void receiveTestAcknowledgements(String quizId)throws Exception{
        // Reaches the three-argument sendNearby with acknowledgements true and gradedResults
        // false.
        transferPermissions(()->sendNearby(quizId,false,true));}

    private void sendNearby(String quizId)throws Exception{sendNearby(quizId,false);}
    private void sendNearby(String quizId,boolean gradedResults)throws Exception{sendNearby(quizId,gradedResults,false);}
    private void sendNearby(String quizId,boolean gradedResults,boolean acknowledgements)throws Exception {
        JSONObject quiz=object("published").getJSONObject(quizId);
        JSONArray students=object("classSnapshots").getJSONArray(quizId);
        // Only computed in graded mode; the batch time is the moment the screen opens.
        JSONObject gradedBatch=gradedResults?Gradebook.batch(state,quizId,System.currentTimeMillis()):null;
        // In graded mode the class list is cut down to students whose anonymous key, the hash of
        // quizId, "|" and phone, has an entry in the batch.
        if(gradedResults){JSONArray limited=new JSONArray();for(int i=0;i<students.length();i++){
                JSONObject s=students.getJSONObject(i);String anon=Crypto.hash(quizId+"|"+s.getString("phone"));
                if(gradedBatch.getJSONObject("entries").has(anon))limited.put(s);}students=limited;}
        // Quizzes without a stored class name show the fallback label.
        String className=object("publishedClassNames").optString(quizId,"Original class");
        // The receipt-acknowledgement layout applies only to gated quizzes sent in non-graded
        // mode.
        boolean acknowledgement=!gradedResults&&TestSession.gated(quiz);
        // Title priority is acknowledgements, then graded results, then a gated quiz, then a plain
        // send.
        styledScreen(acknowledgements?"Kry ontvangserkennings":gradedResults?"Teacher · return graded class batch":acknowledgement?"Erken Ontvangs":"Teacher · send to class");
        receivingTestAcknowledgements=acknowledgements;nearbyQuizId=quizId;
        label(quiz.getString("title")+"\nClass: "+className);if(!gradedResults)TestMenus.showIssuedAt(this,quiz);
        if(gradedResults)label("Hou hierdie skerm oop. Laat leerders My punte → Ontvang toetspunte kies.");
        else label("Keep this screen open. All students open ClassPower → Toetsvordering → Laai toets af and choose the session shown below. Switch on Wi-Fi and Bluetooth on every phone; on older Android versions also switch on Location. No internet or shared Wi-Fi router is required.");
        nearbyMessage = label("Starting…"); nearbyRows = label("");
        // Retry reuses the live connection; without one, it restarts this send in the same graded
        // or plain mode after permissions. It is hidden in acknowledgements mode.
        if(!acknowledgements)button("Retry unsent", () -> { if (nearby != null) nearby.retryUnsent(); else transferPermissions(() -> sendNearby(quizId,gradedResults)); });
        if(acknowledgement)styledButton("Sluit ontvangserkennings",true,()->new TestMenus(this).confirmReceiptClosure(quizId));
        if(acknowledgement)button("Toetsvordering",()->new TestMenus(this).control(quizId)); else button("Terug", this::teacher);
        if(!acknowledgement)label("Sent means the quiz was saved on that student's phone. "
                + "It does not mean their answers have been submitted. Waiting students can "
                + "join while this session remains open. Completed deliveries are remembered "
                + "after reopening.");
        // Graded sends and quiz sends keep separate ledgers, so delivery records for one do not
        // mark the other as sent.
        JSONObject deliveries = object(gradedResults?"gradedDeliveries":"classDeliveries").optJSONObject(quizId);
        nearby = new NearbyClassroom(this, nearbyListener());
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(gradedResults)nearby.teachResults(quiz,students,className,deliveries==null?new JSONObject():deliveries,gradedBatch,object("grades"));
        else nearby.teach(quiz,students,className,deliveries==null?new JSONObject():deliveries);
        updateNearby();
    }

    void returnGradedClass(String quizId)throws Exception{transferPermissions(()->sendNearby(quizId,true));}

    void sendPractice(JSONObject result, JSONObject student, Job back) throws Exception {
        transferPermissions(() -> {
            styledScreen("Stuur oefenpunt");
            nearbyPracticeLearner=student.optString("name");
            label(result.getString("title")+" · "+PracticeResults.score(result));
            label("Hou hierdie skerm oop. Laat die leerder My punte → Oefenpunte → Ontvang oefenpunt kies.");
            nearbyMessage=label("Begin oordrag…"); nearbyRows=label("");
            button("Terug", back);
            // Practice deliveries are keyed by the result id rather than a quiz id.
            JSONObject deliveries = object("practiceDeliveries").optJSONObject(result.getString("id"));
            nearby = new NearbyClassroom(this, nearbyListener());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            nearby.teachPractice(result, student, deliveries == null ? new JSONObject() : deliveries);
            updateNearby();
        });
    }

    void receivePractice() throws Exception {
        transferPermissions(() -> receiveNearby(true));
    }

    private void receiveNearby() throws Exception {receiveNearby(false);}
    void receiveReturnedGrades()throws Exception{transferPermissions(()->receiveNearby(false,true));}
    private void receiveNearby(boolean practice)throws Exception{receiveNearby(practice,false);}
    private void receiveNearby(boolean practice,boolean gradedResults) throws Exception {
        // Mode priority is practice, then graded results, then downloading a quiz.
        styledScreen(practice?"Ontvang oefenpunt":gradedResults?"Ontvang toetspunte":"Laai toets af");
        if(practice) label("Kies die oefening wat jou onderwyser stuur. ClassPower bevestig ontvangs nadat die punt gestoor is.");else if(gradedResults)label("Kies die puntesessie wat jou onderwyser stuur. Jou punt word onder My punte gestoor.");
        else label("Tik Accept by die sessienaam wat jou onderwyser wys. "
                + "Hou Wi-Fi en Bluetooth aan terwyl die toets aflaai. ClassPower stuur jou ontvangserkenning outomaties.");
        // The progress line is shown only when downloading a quiz.
        if(!practice&&!gradedResults)nearbyProgress=label(quizProgress(false,false,false,false,"wag",false));
        // nearbyTeachers is a fresh vertical container added to the page for this screen.
        nearbyMessage = label("Starting…"); nearbyTeachers = new LinearLayout(this); nearbyTeachers.setOrientation(LinearLayout.VERTICAL); page.addView(nearbyTeachers);
        // Searching again rebuilds the whole screen and connection with the same mode flags.
        button("Soek weer", () -> transferPermissions(()->receiveNearby(practice,gradedResults)));
        if(practice)button("Terug na Oefenpunte",()->new PracticeResults(this).learnerMarks()); else if(gradedResults)button("Terug na My punte",()->new TestMenus(this).studentArchive());else button("Terug na Toetsvordering",this::today);
        nearby = new NearbyClassroom(this, nearbyListener());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The learner's phone and code from state identify them to the sender in every mode.
        String phone=state.getString("phone"),code=state.getString("code");
        if(practice)nearby.receivePractice(phone,code);else if(gradedResults)nearby.receiveGrades(phone,code);else nearby.receive(phone,code);
    }

    /*
     * Part of the main activity that drives classroom file transfer: it renders a nearby session into
     * up to three views, tears that session down when the activity stops or is destroyed, offers
     * outgoing packages to share targets, and gathers incoming transfer files into an inbox.
     * updateNearby reads the nearby object, the nearby* fields and the activity's JSON state, and
     * stopNearby resets most of those same fields, so the two must be changed together. Every share
     * path ends in one shareFile overload, which copies the bytes into a fresh random directory before
     * it builds any intent. scanInbox reads the chosen document folder first and the local cache
     * second.
     */

    /**
     * Does nothing until both nearby and nearbyMessage are set. Each view is null-checked
     * separately because stopNearby nulls them independently of the session.
     */
    private void updateNearby() {
        if (nearby != null && nearbyMessage != null) {
            if (nearbyProgress != null) safe(() -> {
                // The receipt and acknowledgement flags are looked up only when a quiz id is saved
                // on this phone; otherwise they are false.
                boolean phoneHasQuiz = !nearbySavedQuizId.isEmpty();
                nearbyProgress.setText(quizProgress(phoneHasQuiz || !nearby.selectedTeacher.isEmpty(), phoneHasQuiz,
                        phoneHasQuiz && object("nearbySentReceipts").optBoolean(nearbySavedQuizId),
                        phoneHasQuiz && object("nearbyAcknowledgements").optBoolean(nearbySavedQuizId), "wag", false));
            });
            nearbyMessage.setText((nearbySavedQuizTitle.isEmpty() ? "" : "Toets op jou foon gestoor · " + nearbySavedQuizTitle + "\n\n")
                    + nearby.message
                    + (nearby.sessionName().isEmpty() ? "" : "\n\nSession: " + nearby.sessionName()));
            // Practice mode has a single learner, so only the first status is read, defaulting to
            // "Waiting" when no endpoint has reported. A "Sent" prefix maps to a received label, a
            // "Failed" status is shown as is, and anything else shows a waiting label.
            if (nearbyRows != null && !nearbyPracticeLearner.isEmpty()) {
                String status = nearby.statuses.values().stream().findFirst().orElse("Waiting");
                nearbyRows.setText(nearbyPracticeLearner + " · " + (status.startsWith("Sent") ? "Ontvang" : status.startsWith("Failed") ? status : "Wag vir ontvangs"));
            } else if (nearbyRows != null) safe(() -> {
                StringBuilder rows = new StringBuilder();
                int sent = 0;
                int failed = 0;
                // Statuses are counted by prefix, and the waiting count is derived as size minus
                // sent minus failed. Example: 5 endpoints with 3 "Sent" and 1 "Failed" gives 1
                // waiting or sending.
                for (String endpoint : nearby.statuses.keySet()) {
                    String status = nearby.statuses.get(endpoint);
                    if (status.startsWith("Sent")) sent++;
                    else if (status.startsWith("Failed")) failed++;
                    // The learner row is found by hashing the endpoint against the active quiz's
                    // class snapshot; getJSONArray and getString throw if the snapshot or name is
                    // missing.
                    JSONObject learner = ClassSend.person(object("classSnapshots").getJSONArray(activeNearbyQuiz()), Crypto.hash(endpoint));
                    rows.append(learner.getString("name")).append(" · ").append(endpoint).append("\n")
                            .append(status).append("\n\n");
                }
                JSONObject session = object("testSessions").optJSONObject(activeNearbyQuiz());
                // A paper test is being collected when a session exists and either progress mode
                // is active or receipts are still open.
                boolean collectedPaperTest = session != null && (!progressNearbyQuizId.isEmpty() || !session.has("receiptsClosed"));
                if (collectedPaperTest) {
                    JSONArray recipients = object("classSnapshots").getJSONArray(activeNearbyQuiz());
                    JSONObject receipts = session.getJSONObject("acks");
                    // Answers count as coming from phones only once receipts are closed and the
                    // quiz timing's closesAt has passed.
                    boolean answersFromPhones = session.has("receiptsClosed")
                            && System.currentTimeMillis() >= TestSession.timing(state, TestSession.quiz(state, activeNearbyQuiz())).getLong("closesAt");
                    JSONObject results = object("results");
                    List<String> missing = new ArrayList<>();
                    for (int index = 0; index < recipients.length(); index++) {
                        JSONObject learner = recipients.getJSONObject(index);
                        String learnerPhone = learner.getString("phone");
                        boolean outstanding;
                        // The meaning of outstanding changes with the phase. After closing, a
                        // learner is outstanding when a receipt exists but there is no result
                        // under "quizId|phone" (for example "q1|0821234567"). Before that, a
                        // learner is outstanding when no receipt exists at all.
                        if (answersFromPhones) {
                            boolean submitted = receipts.has(learnerPhone);
                            boolean graded = results.has(activeNearbyQuiz() + "|" + learnerPhone);
                            outstanding = submitted && !graded;
                        } else {
                            outstanding = !receipts.has(learnerPhone);
                        }
                        if (outstanding) missing.add(learner.getString("name"));
                    }
                    String summary = new TestMenus(this).teacherProgressText(activeNearbyQuiz(), session, recipients);
                    // When receipts are closed but closesAt has not yet been reached, only the
                    // summary is shown, without a list of names.
                    if (!session.has("receiptsClosed") || answersFromPhones) {
                        nearbyRows.setText(summary
                                + (answersFromPhones ? "\n\nAntwoorde uitstaande\n" : "\n\nOntvangskwitansies uitstaande\n")
                                + (missing.isEmpty() ? "Geen uitstaande name nie." : String.join("\n", missing)));
                    } else nearbyRows.setText(summary);
                } else nearbyRows.setText(sent + " sent · " + (nearby.statuses.size() - sent - failed)
                        + " waiting / sending · " + failed + " failed\n\n" + rows);
            });
            if (nearbyTeachers != null) {
                // The buttons are rebuilt on each call, and clearing first prevents duplicates.
                // Teachers are offered only while none has been selected.
                nearbyTeachers.removeAllViews();
                if (nearby.selectedTeacher.isEmpty()) {
                    for (Map.Entry<String, String> teacher : nearby.teachers.entrySet()) {
                        Button choice = new Button(this);
                        choice.setAllCaps(false);
                        choice.setText("Accept · " + teacher.getValue());
                        String endpoint = teacher.getKey();
                        // nearby is checked again on click because stopNearby may have cleared it
                        // after the button was created.
                        choice.setOnClickListener(v -> { if (nearby != null) nearby.choose(endpoint); });
                        nearbyTeachers.addView(choice);
                    }
                }
            }
        }
    }

    private String activeNearbyQuiz() {
        return nearbyQuizId;
    }

    /**
     * Clears every session field except nearbyQuizId and drops the keep-screen-on flag that the
     * transfer screen holds.
     */
    private void stopNearby() {
        progressNearbyQuizId = "";
        receivingTestAcknowledgements = false;
        nearbyPermissionJob = null;
        if (nearby != null) {
            nearby.close();
            nearby = null;
        }
        nearbyMessage = null;
        nearbyRows = null;
        nearbyTeachers = null;
        nearbySavedQuizId = "";
        nearbySavedQuizTitle = "";
        nearbyPracticeLearner = "";
        nearbyProgress = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * There are three cases. In progress mode only the connection is closed, and the views and
     * fields stay in place. While receiving acknowledgements the session is fully torn down and
     * the quiz id is then restored. Otherwise the session is torn down and the old message view is
     * told that the transfer stopped.
     */
    @Override protected void onStop() {
        super.onStop();
        stopRegistration();
        assessmentHandler.removeCallbacks(assessmentTick);
        if (nearby != null) {
            if (!progressNearbyQuizId.isEmpty()) {
                nearby.close();
                nearby = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (receivingTestAcknowledgements) {
                String quizId = nearbyQuizId;
                stopNearby();
                // This is set after stopNearby, because stopNearby blanks progressNearbyQuizId.
                progressNearbyQuizId = quizId;
            } else {
                // The view is captured before stopNearby nulls the field, so the message can still
                // be written to it.
                TextView status = nearbyMessage;
                stopNearby();
                if (status != null) status.setText("Die oordrag het gestop toe ClassPower die skerm verlaat het. Maak die oordragskerm weer oop.");
            }
        }
    }

    @Override protected void onDestroy() {
        assessmentHandler.removeCallbacks(assessmentTick);
        stopRegistration();
        stopNearby();
        super.onDestroy();
    }

    /**
     * getLaunchIntentForPackage returns null when that package is not installed.
     */
    private Intent shareItLaunch() {
        return getPackageManager().getLaunchIntentForPackage(SHAREIT);
    }

    /**
     * Cuts the length of ".cquiz" off the end of the filename-safe title, whatever the name ends
     * with. Example: "Maths.cquiz" with prefix "answer" and type ".canswer" gives
     * "answer-Maths.canswer".
     */
    String transferName(String title, String prefix, String type) {
        String nativeName = QuizFilename.fromTitle(title);
        String base = nativeName.substring(0, nativeName.length() - ".cquiz".length());
        return prefix + "-" + base + type;
    }

    private void sharePackage(String fileName, JSONObject pack) throws Exception {
        sharePackage(fileName, pack, null);
    }

    /**
     * The package is serialized as UTF-8 JSON. A non-null cancel forces the option dialog, so the
     * user can abort through it.
     */
    void sharePackage(String fileName, JSONObject pack, Job cancel) throws Exception {
        try (InputStream stream =
                     new ByteArrayInputStream(pack.toString().getBytes(StandardCharsets.UTF_8))) {
            shareFile(fileName, stream,
                    "application/octet-stream", "Kies ’n deelopsie", true, cancel);
        }
    }

    void shareExport(String fileName, byte[] bytes, String mimeType) throws Exception {
        shareFile(fileName, bytes, mimeType, "Deel puntelys", true);
    }

    /**
     * Unlike shareExport, this never offers the direct app, so without a cancel action it goes
     * straight to the chooser.
     */
    void emailMarks(String fileName, byte[] bytes, String mimeType) throws Exception {
        shareFile(fileName, bytes, mimeType, "Kies jou e-posprogram", false);
    }

    private void shareFile(String fileName, byte[] bytes, String mimeType, String title, boolean preferDirectApp) throws Exception {
        shareFile(fileName, new ByteArrayInputStream(bytes), mimeType, title, preferDirectApp);
    }

    private void shareFile(String fileName, InputStream input, String mimeType, String title, boolean preferDirectApp) throws Exception {
        shareFile(fileName, input, mimeType, title, preferDirectApp, null);
    }

    /**
     * Each share gets its own UUID directory under files/outgoing, so files with the same name do
     * not collide; mkdirs returning false is treated as a storage failure.
     */
    private void shareFile(String fileName, InputStream input, String mimeType, String title, boolean preferDirectApp, Job cancel) throws Exception {
        String id = UUID.randomUUID().toString();
        File directory = new File(new File(getFilesDir(), "outgoing"), id);
        if (!directory.mkdirs()) throw new Exception("Unable to prepare the file. Check free storage.");
        // Path separators, reserved characters and control characters become "-". Example: "Gr 7:
        // Toets/1" becomes "Gr 7- Toets-1", which stays a single path segment.
        String safeName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-");
        File file = new File(directory, safeName);
        try (FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
        } catch (IOException error) {
            // On a copy failure the partial file and its directory are removed before the error is
            // rethrown; the input stream itself is closed by the caller.
            file.delete();
            directory.delete();
            throw error;
        }
        // The copy is served as a content:// URI by this app's ".transfer" provider.
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getPackageName() + ".transfer")
                .appendPath(id)
                .appendPath(safeName)
                .build();
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, safeName);
        // The URI is also placed in ClipData so that the read-permission grant covers it for the
        // receiving app.
        intent.setClipData(ClipData.newRawUri(safeName, uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A copy of the same intent limited to one sharing package; it only counts as available if
        // something resolves it.
        Intent directShare = new Intent(intent).setPackage(SHAREIT);
        boolean sendDirectly = preferDirectApp
                && directShare.resolveActivity(getPackageManager()) != null;
        // With no direct app and no cancel action, the system chooser opens directly without the
        // option dialog.
        if (!sendDirectly && cancel == null) {
            startActivity(Intent.createChooser(intent, title));
            return;
        }
        // Index 0 is the direct app only when sendDirectly is true; otherwise the single option at
        // index 0 opens the chooser.
        String[] options = sendDirectly
                ? new String[]{"SHAREit", "Ander deelopsies"}
                : new String[]{"Ander deelopsies"};
        new AlertDialog.Builder(this)
                .setTitle(safeName.endsWith(".creceipt")
                        ? safeName.substring(0, safeName.length() - ".creceipt".length())
                        : safeName)
                .setItems(options, (dialog, which) -> safe(() -> startActivity(
                        sendDirectly && which == 0
                                ? directShare
                                : Intent.createChooser(intent, title))))
                .setNegativeButton(cancel == null ? "Kanselleer" : "Kanselleer en staak toets",
                        (dialog, which) -> {
                            // Dismissing with the negative button runs the cancel job only when
                            // one was supplied.
                            if (cancel != null) safe(cancel);
                        })
                .show();
    }

    /**
     * Reads up to 500 of the newest matching files from the chosen folder, then up to 500 cached
     * .json packets, using one seen set for both passes. Errors are recorded in diagnostics
     * instead of being thrown.
     */
    private InboxScan scanInbox(JSONObject settings) {
        InboxScan scan = new InboxScan();
        Set<String> seen = new HashSet<>();
        File cache = new File(getFilesDir(), "inbox");
        try {
            if (settings.has("receivedFolder")) {
                try {
                    Uri tree = Uri.parse(settings.getString("receivedFolder"));
                    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                            tree, DocumentsContract.getTreeDocumentId(tree));
                    List<String[]> files = new ArrayList<>();
                    try (Cursor rows = getContentResolver().query(children,
                            new String[]{
                                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                    DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                            null, null, null)) {
                        // A null cursor is turned into an exception so that the whole folder is
                        // marked unavailable.
                        if (rows == null) throw new Exception("Receiving folder is unavailable.");
                        while (rows.moveToNext()) {
                            String name = rows.getString(1);
                            // The extension check is case-insensitive, and other names are skipped
                            // before any file is opened.
                            if (name == null || !name.toLowerCase(Locale.ROOT)
                                    .matches(".*\\.(cquiz|canswer|creceipt|cgraded|cpvideo)$")) continue;
                            files.add(new String[]{rows.getString(0), name, String.valueOf(rows.getLong(2))});
                        }
                    }
                    // Files are sorted newest first by last-modified time, so the 500-file cap
                    // keeps the most recent ones.
                    files.sort((first, second) -> Long.compare(Long.parseLong(second[2]), Long.parseLong(first[2])));
                    if (files.size() > 500) scan.diagnostics.add("Only the 500 most recent transfer files were checked.");
                    for (int index = 0; index < Math.min(500, files.size()); index++) {
                        String[] file = files.get(index);
                        Uri source = DocumentsContract.buildDocumentUriUsingTree(tree, file[0]);
                        try (InputStream input = getContentResolver().openInputStream(source)) {
                            JSONObject pack = new JSONObject(read(input));
                            // Video packets are used only when the role is student; the media
                            // field is removed before describe is called, and the source is
                            // recorded only for a key's first item.
                            if (ClassVideos.KIND.equals(pack.optString("kind"))) {
                                if (!settings.optString("role").equals("student")) continue;
                                pack.remove("media");
                                for (Inbox.Item item : Inbox.describe(settings, pack)) {
                                    if (scan.items.putIfAbsent(item.key, item) == null) {
                                        scan.videoSources.put(item.key, source);
                                    }
                                }
                            } else {
                                addInboxPacket(settings, pack, seen, scan, cache, true);
                            }
                        } catch (Exception error) {
                            // A failure in one file is recorded with its name, and the loop moves
                            // on to the next file.
                            scan.diagnostics.add(file[1] + ": " + error.getMessage());
                        }
                    }
                } catch (Exception error) {
                    // Reached when the tree URI, the query or the listing fails. Files already
                    // read stay in the scan, and the cache is still read afterwards.
                    scan.folderUnavailable = true;
                    scan.diagnostics.add("Receiving folder: " + error.getMessage());
                }
            }
            // listFiles returns null when the cache directory does not exist, and the scan then
            // ends with only the folder results.
            File[] saved = cache.listFiles((directory, name) -> name.endsWith(".json"));
            if (saved == null) return scan;
            Arrays.sort(saved, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
            // The same 500 cap applies here, but no diagnostic is added when it is exceeded.
            for (int index = 0; index < Math.min(500, saved.length); index++) {
                File savedFile = saved[index];
                try (InputStream stream = new FileInputStream(savedFile)) {
                    addInboxPacket(settings, new JSONObject(read(stream)), seen, scan, cache, false);
                } catch (Exception error) {
                    scan.diagnostics.add("Saved inbox item: " + error.getMessage());
                }
            }
        } catch (Exception error) {
            scan.diagnostics.add("Inbox: " + error.getMessage());
        }
        return scan;
    }

    /*
     * Turns files that Android apps share, or that the user picks, into changes to the app's JSON
     * state, and writes exports to documents the user chooses. Incoming JSON is routed by
     * importPackage according to the phone's role and the packet's kind. Most branches change the
     * state, persist it, and restore the old state if persisting fails. After that, a copy of the
     * packet is kept in the inbox cache. The document pickers work in two steps: pick, write or
     * saveExport store pendingAction or the export fields, and onActivityResult later reads those
     * fields when the matching request code returns.
     */

    @Override protected void onResume() {
        super.onResume();
        if (quietQuizId != null && quietModeEnabled()) {
            // The id is cleared before the quiz opens, so a failure does not reopen the same quiz
            // on every resume.
            String id = quietQuizId; quietQuizId = null; safe(() -> quiz(id));
        }
        // Removing the tick before posting it keeps only one tick chain pending, however many
        // times the activity resumes.
        assessmentHandler.removeCallbacks(assessmentTick);
        assessmentHandler.post(assessmentTick);
        if (!progressNearbyQuizId.isEmpty() && nearby == null
                && nearbyPermissionJob == null) {
            safe(() -> new TestMenus(this).control(
                    progressNearbyQuizId));
        } else if (todayVisible && assessmentScreenId.isEmpty()) safe(this::today);
    }

    /**
     * The first receipt for a quiz id wins, so importing the same quiz again keeps the original
     * received_at. This method does not persist anything; its caller runs it inside saveChange.
     */
    private void recordSchoolQuizReceipt(String quizId, String title)
    throws Exception {
        JSONObject receipts = object("schoolQuizReceipts");
        if (receipts.has(quizId)) return;
        receipts.put(quizId, new JSONObject()
                .put("quiz_id", quizId).put("title", title)
                .put("received_at", System.currentTimeMillis())
                .put("status",
                        "Voorlopige quiz-ontvangsbewys · onderwyserbevestiging benodig"));
    }

    /**
     * Stores a release only when TestSession.newerRelease rates it newer than the copy already
     * stored under the same id, and reports whether it stored it.
     */
    private boolean storeTestRelease(JSONObject pack) throws Exception {
        JSONObject release = TestSession.verifyRelease(state, pack);
        String id = release.getString("id");
        JSONObject releases = object("testReleases");
        if (!TestSession.newerRelease(release, releases.optJSONObject(id))) {
            return false;
        }
        saveChange(() -> releases.put(id, release));
        return true;
    }
    /**
     * The checks run in order, so roll-call, writing, power, books and class-video packets are
     * handled before the role and kind chain below. Each of those early branches returns before
     * the inbox copy is made at the end. Every other handled kind falls through to that copy.
     */
    private void importPackage(JSONObject p) throws Exception {
        String role = state.optString("role");
        String kind = p.optString("kind");
        if (role.equals("student") && (kind.equals(RollCall.REQUEST)
                || kind.equals(RollCall.ACK))) {
            RollCall rollcall = new RollCall(this);
            if (kind.equals(RollCall.REQUEST)) rollcall.receive(p);
            else rollcall.receiveAcknowledgement(p);
            // The today screen is refreshed only when no quiz is being answered, so the answer
            // screen stays in place.
            if (!answering) today(); return;
        }
        if (role.equals("teacher") && kind.equals(RollCall.REPORT)) {
            new RollCall(this).collect(p); return;
        }
        if (WritingTasks.isWriting(p)) {
            WritingTasks writing = new WritingTasks(this);
            writing.receive(p);
            // Teachers always return to the writing home screen. Students go there only when
            // showActiveWait returns false.
            if (!answering && (role.equals("teacher")
                    || !showActiveWait())) writing.home();
            return;
        }
        if (kind.startsWith("power-")) {
            ClassPower.receive(state, p); persist();
            new ClassPowerScreens(this).home(); return;
        }
        if (kind.startsWith("books-")) {
            Textbooks.receive(state, p); persist();
            new TextbookScreens(this).home(); return;
        }
        if (role.equals("student") && kind.equals(ClassVideos.KIND)) {
            receiveClassVideo(p); return;
        }
        // The mark is stored only when it is newer. If persist fails, the previous mark is put
        // back, or the new id is removed if there was none. The archive is shown in either case.
        if (role.equals("student") && kind.equals(TestSession.ZERO)) {
            JSONObject mark = TestSession.verifyZero(state, p);
            JSONObject marks = object("testZeroMarks");
            String id = mark.getString("id");
            JSONObject old = marks.optJSONObject(id);
            if (TestSession.newerZero(mark, old)) {
                marks.put(id, mark);
                try { persist(); } catch (Exception e) {
                    if (old == null) marks.remove(id); else marks.put(id, old);
                    throw e;
                }
            }
            new TestMenus(this).studentArchive();
        } else if (role.equals("teacher") && kind.equals(TestSession.ACK)) {
            // A deep copy made by round-tripping through text. receiveAck changes the live state,
            // so this copy is what a failed persist restores.
            JSONObject old = new JSONObject(state.toString());
            try {
                TestSession.receiveAck(state, p, System.currentTimeMillis());
                persist();
            } catch (Exception e) { state = old; throw e; }
            new TestMenus(this).control(p.getString("id"));
        } else if (role.equals("student") && kind.equals(TestSession.RELEASE)) {
            storeTestRelease(p); today();
        } else if (role.equals("student") && kind.equals("quiz")) {
            String phone = state.getString("phone");
            // The entry, keyed by the hash of the registered phone number, is checked before
            // unpacking. That separates a file meant for another learner from one that fails
            // because of the enrolment code or damage.
            if (!p.getJSONObject("entries").has(Crypto.hash(phone))) {
                throw new Exception("This file has no quiz for your registered number "
                    + phone + ". It may be an older export or for a different "
                    + "class. Ask the teacher to send the quiz from Send a quiz "
                    + "and check the assigned students shown there. Renaming the "
                    + "file will not change its assignments.");
            }
            JSONObject q;
            // Any unpack error is replaced with one message about the code or file damage; the
            // original exception is dropped.
            try { q = Engine.unpack(p, phone,
                state.getString("code"));
            } catch (Exception e) { throw new Exception("This quiz includes "
                + "your number, but could not be opened. Check your enrolment "
                + "code with the teacher; the file may also be damaged. Your "
                + "saved work has not been changed."); }
            if (OnlineQuiz.online(q.getJSONObject("quiz"))) {
                throw new Exception("Ontvang dié toets aanlyn.");
            }
            // Only ungated quizzes go through requireQuizReceptionOffline before they are stored.
            if (!TestSession.gated(q.getJSONObject("quiz"))) requireQuizReceptionOffline();
            String id = q.getJSONObject("quiz").getString("id");
            JSONObject old = object("quizzes").optJSONObject(id);
            // A quiz id that is already stored with a different digest is rejected. Importing the
            // same digest again overwrites the quiz with identical content, and the receipt keeps
            // its first time.
            if (old != null && !old.getString("digest")
                    .equals(q.getString("digest"))) {
                throw new Exception("A different quiz already uses this edition. Ask the teacher to publish a new edition."); }
            saveChange(() -> {
                object("quizzes").put(id, q);
                if (!q.optString("name").isEmpty()) state.put("learnerName", q.getString("name"));
                recordSchoolQuizReceipt(id, q.getJSONObject("quiz").getString("title"));
            }); today();
        } else if (role.equals("student") && kind.equals("graded")) {
            // The batch is merged into a copy of returnedGrades, one quiz id at a time, and only
            // where Gradebook.newer prefers the incoming item. The copy is swapped in, and the old
            // object goes back if persist fails.
            List<JSONObject> grades = Gradebook.openBatch(p, state);
            JSONObject old = object("returnedGrades");
            JSONObject next = new JSONObject(old.toString());
            for (JSONObject item : grades) {
                String id = item.getString("quizId");
                JSONObject existing = next.optJSONObject(id);
                if (Gradebook.newer(item, existing)) next.put(id, item);
            }
            state.put("returnedGrades", next);
            try { persist(); } catch (Exception e) {
                state.put("returnedGrades", old); throw e; }
            new TestMenus(this).studentArchive();
        } else if (role.equals("teacher") && kind.equals("moderation")) {
            applyModeration(p); new TeacherWorkflow(this).desk();
            label("PC moderation imported into the class gradebooks.");
        } else if (role.equals("teacher") && kind.equals("answer")) {
            String receipt = importAnswer(p);
            // After an answer is imported, the teacher returns to the active test's control screen
            // if there is one, and otherwise to the results.
            if (state.optString("activeTest").isEmpty()) results();
            else new TestMenus(this).control(
                    state.getString("activeTest"));
            new AlertDialog.Builder(this).setTitle("Answers collected")
                    .setMessage(receipt).setPositiveButton("OK", null).show();
        } else if (role.equals("student") && kind.equals("receipt")) {
            List<String> messages = new ArrayList<>();
            // Messages are gathered inside saveChange, so the confirmation dialog is reached only
            // after the change has been saved.
            saveChange(() -> messages.addAll(importReceipt(p)));
            studentReceipts();
            new AlertDialog.Builder(this).setTitle("Indiening bevestig")
                    .setMessage(String.join("\n\n", messages))
                    .setPositiveButton("OK", null).show();
        }
        else if (role.isEmpty()) throw new Exception("Set up this phone first, then open the received file again.");
        else throw new Exception("This is " + kind + ". " + (role.equals("teacher") ? "The answer inbox accepts student answers." : "The quiz inbox accepts quizzes and teacher receipts."));
        // Reached only by the kinds handled in the chain above. The import has already been saved,
        // so failing to keep a copy produces only a toast.
        try {
            // The post-import state is passed as the before argument of addInboxPacket, so
            // Inbox.describe sees the packet as it is after the import.
            JSONObject after = new JSONObject(state.toString());
            InboxScan scan = new InboxScan();
            File cache = new File(getFilesDir(), "inbox");
            addInboxPacket(after, p, new HashSet<>(), scan, cache, true);
        } catch (Exception e) {
            Toast.makeText(this,
                    "Imported, but could not keep a separate inbox copy. Check free storage.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The copy is named by the hash of the packet text. This means the same packet is handled only
     * once per seen set, and an existing copy with that name is never written again.
     */
    private void addInboxPacket(JSONObject before, JSONObject packet,
            Set<String> seen, InboxScan scan, File cache, boolean keepCopy)
            throws Exception {
        String copyName = Crypto.hash(packet.toString());
        if (!seen.add(copyName)) return;
        List<Inbox.Item> found = Inbox.describe(before, packet);
        for (Inbox.Item item : found) {
            // When two packets describe the same key, the first item found is kept.
            scan.items.putIfAbsent(item.key, item);
        }
        // Class videos are listed but never copied into the inbox cache.
        if (keepCopy && !found.isEmpty()
                && !ClassVideos.KIND.equals(packet.optString("kind"))) {
            // The directory is created only when there is something to copy.
            if (!cache.exists() && !cache.mkdirs()) {
                throw new Exception("Unable to keep an inbox copy. Check storage.");
            }
            File target = new File(cache, copyName + ".json");
            if (!target.exists()) {
                // The temporary file is created in the same directory, so renameTo moves it within
                // one directory and the target never appears half written.
                File temporary = File.createTempFile(
                        "incoming-", ".tmp", cache);
                try {
                    try (OutputStream stream = new FileOutputStream(temporary)) {
                        stream.write(packet.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // If the rename succeeds, the temporary name no longer exists, so the delete
                    // in the finally block only cleans up after a failure.
                    if (!temporary.renameTo(target)) {
                        throw new Exception("Could not save inbox copy.");
                    }
                } finally { temporary.delete(); }
            }
        }
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        // An incoming file is ignored while a quiz or assessment screen is open; a quiz in
        // progress also has its draft saved. setIntent still records the new intent.
        if (answering || (todayVisible && !assessmentScreenId.isEmpty())) {
            if (answering) safe(this::saveDraft); return;
        }
        receiveIntent(intent);
    }

    private void receiveIntent(Intent intent) {
        // clip is true only for a SEND whose type starts with image/. Such shares go to
        // SourceScreens instead of the package import.
        if (intent == null) return; boolean clip = Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null && intent.getType().startsWith("image/"); Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction())) { Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM); if (p instanceof Uri) uri = (Uri) p; if (uri == null && intent.getClipData() != null && intent.getClipData().getItemCount() == 1) uri = intent.getClipData().getItemAt(0).getUri(); }
        // Effectively final copies of uri are needed by the lambdas below.
        Uri shared = uri;
        if (clip) { safe(() -> { if (shared == null || !"content".equals(shared.getScheme())) throw new Exception("Deel die prent self vanuit Galery of Foto’s."); SourceScreens.shareImage(this, shared); }); return; }
        if (uri == null) return;
        // URIs that are not content URIs, such as file: URIs, are dropped without a message.
        if (!"content".equals(uri.getScheme())) return;
        Uri safeUri = uri;
        // The file is read and imported only after the user confirms in the dialog.
        new AlertDialog.Builder(this).setTitle("Maak ontvangde lêer in ClassPower oop?")
                .setMessage("ClassPower kyk of die lêer vir jou bedoel is.")
                .setNegativeButton("Kanselleer", null)
                .setPositiveButton("Maak oop", (d, w) -> safe(() -> {
                    if (!"content".equals(safeUri.getScheme()))
                        throw new Exception("Choose a file shared by an Android file app.");
                    try (InputStream in = getContentResolver()
                            .openInputStream(safeUri)) {
                        importPackage(new JSONObject(read(in)));
                    }
                })).show();
    }

    /**
     * The result comes back as OPEN, and pendingAction chooses how that result is handled.
     */
    void pick(String action) {
        pendingAction = action;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, OPEN);
    }

    /**
     * Clears exportFile so that the SAVE request writes exportText.
     */
    void write(String name, String text, String mime) {
        exportFile = "";
        exportText = text;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(intent, SAVE);
    }

    /**
     * The bytes are written to a cache file first; the SAVE request then streams that file into the
     * chosen document.
     */
    void saveExport(String name, byte[] data, String mime) throws Exception {
        File temporary = File.createTempFile(
                "marks-export-", ".tmp", getCacheDir());
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(data);
        }
        exportFile = temporary.getName(); exportText = "";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(mime).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(intent, SAVE);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // These request codes are handled before the generic cancel check below, because each one
        // deals with its own result.
        if (request == SchoolRegistration.SCAN) { safe(() -> new SchoolRegistration(this).scan(result, data)); return; }
        if (request == 7132) { if (result == RESULT_OK && data != null) safe(() -> {
            WritingTasks writing=new WritingTasks(this); ClipData c=data.getClipData(); int saved=0; List<String>issues=new ArrayList<>();
            // With no clip data, the loop runs once on getData. A file that fails adds its message
            // to issues and does not stop the remaining files.
            for(int i=0,n=c==null?1:c.getItemCount();i<n;i++){ Uri uri=c==null?data.getData():c.getItemAt(i).getUri(); if(uri!=null)try(InputStream in=getContentResolver().openInputStream(uri)){writing.receive(new JSONObject(read(in)));saved++;}catch(Exception e){issues.add(e.getMessage()==null?"Ongeldige lêer.":e.getMessage());}}
            writing.home(); label(saved+" skryflêer(s) ontvang."); if(!issues.isEmpty())label(String.join("\n",issues));
        }); return; }
        // Ignored unless the phone is a teacher's and a content URI was returned.
        if (request == WebSourceUpload.IMAGE || request == WebSourceUpload.TEXT) { if (state.optString("role").equals("teacher") && result == RESULT_OK && data != null && data.getData() != null && "content".equals(data.getData().getScheme())) new WebSourceUpload(this).selected(data.getData(), request == WebSourceUpload.IMAGE); return; }
        if (request == IntentIntegrator.REQUEST_CODE || request == WebClassRosters.QR_REQUEST || request == WebSourceUpload.QR_REQUEST) { new WebQuizReceiver(this).scanResult(request, result, data); return; }
        // A cancelled or empty result clears the saved video or image pick marker, and for SAVE
        // deletes the temporary export file.
        if (result != RESULT_OK || data == null || data.getData() == null) { if (request == ClassVideos.PICK) safe(() -> saveChange(() -> state.remove("classVideoPick"))); if (request == SourceScreens.PICK) safe(() -> saveChange(() -> state.remove("sourceImagePick"))); if (request == SAVE && !exportFile.isEmpty()) { new File(getCacheDir(), exportFile).delete(); exportFile = ""; } return; }
        if (request == ClassVideos.PICK) { safe(() -> sendClassVideo(data.getData())); return; }
        if (request == SourceScreens.PICK) { safe(() -> SourceScreens.receive(this, data.getData())); return; }
        if (request == ExtendedForms.PICK) { safe(() -> ExtendedForms.receive(this, data.getData())); return; }
        if (request == StudentProfiles.PICK) {
            safe(() -> new StudentProfiles(this).receive(data.getData()));
            return;
        }
        safe(() -> {
            if (request == SAVE) {
                try (OutputStream out = getContentResolver()
                        .openOutputStream(data.getData(), "wt")) {
                    if (out == null) throw new Exception("Cannot open destination.");
                    if (exportFile.isEmpty()) {
                        out.write(exportText.getBytes(StandardCharsets.UTF_8));
                    } else {
                        File temporary = new File(getCacheDir(), exportFile);
                        try (InputStream in = new FileInputStream(temporary)) {
                            byte[] buffer = new byte[8192]; int read;
                            while ((read = in.read(buffer)) != -1)
                                out.write(buffer, 0, read);
                        }
                    }
                }
                // The cache file is deleted only after the whole copy has been written; then both
                // export fields are cleared.
                if (!exportFile.isEmpty())
                    new File(getCacheDir(), exportFile).delete();
                exportFile = ""; exportText = ""; label("Lêer gestoor."); return;
            }
            if (request != 11) return;
            String content;
            try (InputStream in = getContentResolver()
                    .openInputStream(data.getData())) { content = read(in); }
            if (pendingAction.equals("backup")) {
                // Restoring requires a role of teacher, and the roster is checked with
                // Engine.roster before the user is asked. Confirming replaces the whole state with
                // the backup.
                JSONObject backup = new JSONObject(content);
                if (!backup.optString("role").equals("teacher"))
                    throw new Exception("Not a teacher backup.");
                if (backup.has("roster"))
                    Engine.roster(backup.getJSONArray("roster"));
                new AlertDialog.Builder(this)
                        .setTitle("Replace all teacher data?")
                        .setMessage("Export your current backup first. Restore replaces the current class, quizzes and results.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Restore", (d, w) -> safe(() -> {
                            state = backup; persist(); teacher();
                        })).show();
            } else if (pendingAction.equals("moderation")) {
                applyModeration(new JSONObject(content));
                new TeacherWorkflow(this).desk();
                label("PC moderation imported. Final results are now in the class gradebooks.");
            } else if (pendingAction.equals("classroom")) {
                if (!state.optString("role").equals("teacher"))
                    throw new Exception("Slegs onderwysers kan klaslyste invoer.");
                JSONObject envelope = new JSONObject(content);
                saveChange(() -> Classrooms.importClass(state, envelope)); classrooms();
            } else if (pendingAction.equals("author")) {
                JSONObject imported = new JSONObject(content);
                // The file is validated before TeacherWorkflow.importAuthored receives it.
                Engine.validate(imported, true);
                new TeacherWorkflow(this).importAuthored(imported);
            } else { importPackage(new JSONObject(content)); }
        });
    }

    /**
     * The 32 MB limit is checked before each chunk is added. For example, with 32 MB minus 100
     * bytes already buffered, an 8192-byte read throws. A null stream from the resolver gives its
     * own message.
     */
    private String read(InputStream in) throws Exception {
        if (in == null) throw new Exception("File is unavailable.");
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int r;
        while ((r = in.read(buffer)) != -1) {
            if (out.size() + r > LIMIT) throw new Exception("Die lêer is groter as 32 MB.");
            out.write(buffer, 0, r);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Works on a deep copy, so if importModeration throws, the live state is unchanged. If persist
     * fails, the previous reference is put back.
     */
    private void applyModeration(JSONObject backup)
            throws Exception {
        JSONObject updated = new JSONObject(state.toString());
        Gradebook.importModeration(updated, backup, System.currentTimeMillis());
        JSONObject old = state;
        state = updated;
        try {
            persist();
        } catch (Exception exception) {
            state = old;
            throw exception;
        }
    }

    /**
     * File imports pass no expected quiz or phone and an accepted time of 0L.
     */
    private String importAnswer(JSONObject envelope) throws Exception {
        return importAnswer(envelope, null, null);
    }

    private String importAnswer(JSONObject envelope, String expectedQuiz,
            String expectedPhone) throws Exception {
        return importAnswer(envelope, expectedQuiz, expectedPhone, 0L);
    }

    /**
     * A time of zero or less is rejected, so 0L reaches the four-argument importAnswer only
     * through the file-import overloads.
     */
    void importOnlineAnswer(JSONObject envelope, String id, String phone,
            long accepted) throws Exception {
        if (accepted <= 0L) throw new Exception("Ongeldige indieningstyd.");
        importAnswer(envelope, id, phone, accepted);
    }

    /*
     * Handles the teacher's side of collecting quiz answers and the learner's side of confirming
     * receipts, and draws the screens that list submissions and results and export them as CSV. Every
     * method reads and writes the shared state document, mostly through object(...) sections such as
     * "results", "published", "classSnapshots", "grades" and "publishedClassNames". importAnswer
     * inspects an incoming answer and runs session, duplicate, route and timing checks before grading.
     * Only after all checks pass does it store the result, grade and any incident in one saveChange
     * block. The screen methods rebuild the view with screen/label/button and move between one another
     * through button callbacks that redraw from current state.
     */

    /**
     * Returns a collection label, and a repeat import of the same submissionId returns a label
     * without changing anything. A null quizId skips the session and learner match. A positive
     * acceptedAt marks an online delivery and is used as the receive time.
     */
    private String importAnswer(JSONObject env, String quizId, String expectedPhone, long acceptedAt) throws Exception {
        JSONObject inspected=Engine.inspectAnswer(env,object("published"),object("classSnapshots"));
        JSONObject payload=inspected.getJSONObject("answer");
        JSONObject student=inspected.getJSONObject("student");
        JSONObject quiz=inspected.getJSONObject("quiz");
        String phone=student.getString("phone");
        String sourceId=payload.getString("quizId");
        // With quizId "q1" and expectedPhone "0821", an answer for "q1" from any other phone, or
        // for any other quiz, is rejected; expectedPhone must be non-null whenever quizId is.
        if(quizId!=null&&(!quizId.equals(sourceId)||!expectedPhone.equals(phone))) throw new Exception("Die antwoorde pas nie by hierdie sessie of leerder nie.");
        // The key has the form quizId|phone, e.g. "q1|0821", the same format used for the
        // "attendance" and "grades" lookups elsewhere in this class.
        JSONObject resultRows=object("results");String key=sourceId+"|"+phone;
        if(resultRows.has(key)){
            // Only one attempt per learner per quiz is kept: a differing submissionId under the
            // same key is refused rather than overwriting the first.
            if(!resultRows.getJSONObject(key).getString("submissionId").equals(payload.getString("submissionId"))) throw new Exception("A different attempt from this student is already recorded. First submission retained.");
            return "Already collected. "+Inbox.collectionLabel(resultRows.getJSONObject(key));
        }
        // Reached only when no row exists under key, so an exact re-import has already returned
        // above instead of meeting this wider check.
        if(QuizLibrary.submittedFamily(state,QuizLibrary.originalIssue(quiz),phone)) throw new Exception("Hierdie leerling het reeds vir dié opdrag ingedien.");
        boolean onlineAnswer=OnlineQuiz.online(quiz);
        // The delivery route must match the quiz: an online quiz with acceptedAt 0 throws, and so
        // does an offline quiz given a positive acceptedAt.
        if(onlineAnswer!=(acceptedAt>0L)) throw new Exception("Gebruik die sessie se gekose oordragroete.");
        // Online answers keep their acceptance time, so the timing check below judges the moment
        // of acceptance rather than the moment of import.
        long seenAt=acceptedAt>0L?acceptedAt:System.currentTimeMillis();
        TestSession.checkSubmission(state,sourceId,phone,seenAt);
        JSONObject assignment=object("assignments").optJSONObject(sourceId);
        // A missing assignment entry lets the answer through; only an explicit gradingComplete
        // flag blocks late work.
        if(assignment!=null&&assignment.optBoolean("gradingComplete")) throw new Exception("Grading for this class issue is complete. A late submission requires a new assessment decision.");
        // Held in a one-element array so the saveChange lambda and the final return share the same
        // graded object.
        final JSONObject[] automatic={Engine.grade(quiz,payload.getJSONObject("answers"))};
        // An absent attempt is stored as an empty object. Any manual marks (manualMax above zero)
        // select the waiting-for-marking status instead of the automatic one.
        automatic[0].put("answers",payload.getJSONObject("answers")).put("digest",payload.getString("digest")).put("attempt",payload.optJSONObject("attempt")==null?new JSONObject():payload.getJSONObject("attempt")).put("gradingStatus",automatic[0].getDouble("manualMax")>0?"Geskrewe antwoorde wag vir nasien":"Outomaties nagesien");
        final String incidentSourceId=sourceId,incidentPhone=phone,incidentName=student.getString("name");
        final JSONObject incidentQuiz=quiz;
        // Absent departures and submittedAtDevice fall back to 0; receivedAtTeacher is the seenAt
        // chosen above.
        automatic[0].put("quizId",incidentSourceId).put("phone",incidentPhone).put("name",incidentName).put("submissionId",payload.getString("submissionId")).put("departures",payload.optInt("departures")).put("receivedAtTeacher",seenAt).put("submittedAtDevice",payload.optLong("submittedAtDevice"));
        // Every state change happens inside this block, after validation, so a rejected answer
        // leaves results, attendance and grades untouched.
        saveChange(()->{
            resultRows.put(key,automatic[0]);
            // A stored answer replaces any attendance entry for the same learner and quiz.
            object("attendance").remove(key);
            Gradebook.saveMobileGrade(state,automatic[0],null,System.currentTimeMillis());
            JSONObject attempt=payload.optJSONObject("attempt");
            JSONObject incident=attempt==null?null:attempt.optJSONObject("connectionIncident");
            // Only incidents detected no earlier than the quiz's issue time are queued. The
            // Math.max floor means that if issuedAt is missing or 0, the threshold is 1, so an
            // incident whose detectedAt is also 0 is skipped.
            if(incident!=null&&RollCall.detectedRadio(incident.optString("reason"))&&incident.optLong("detectedAt")>=Math.max(1L,incidentQuiz.optLong("issuedAt"))){
                JSONObject classroom=object("classes").optJSONObject(incidentQuiz.optString("classId"));
                // If the class record is gone, the incident is queued with an empty school claim
                // rather than failing the import.
                queueClassIncident(incidentSourceId,classroom==null?"":classroom.optString("schoolClaim"),incidentPhone,incidentName,incidentQuiz.getString("title"),incident.getLong("detectedAt"),incident.getString("reason"));
            }
        });
        return Inbox.collectionLabel(automatic[0]);
    }

    /**
     * Lists every published quiz that is not archived, with submitted and outstanding counts
     * computed fresh from its class snapshot and the collected results.
     */
    private void quizSubmissionMenu() throws Exception {
        screen("Teacher \u00b7 quiz submissions");
        label("Choose the published quiz and class. Submitted means answers collected and verified in Classroom Quiz; a transferred file still has to be imported.");
        // Ids sort as plain strings, so "Q10" comes before "Q2".
        JSONObject published=object("published");List<String>ids=new ArrayList<>();Iterator<String>it=published.keys();while(it.hasNext()){String value=it.next();if(!QuizHistory.teacherArchived(state,value))ids.add(value);}Collections.sort(ids);
        if(ids.isEmpty())label("No quizzes published yet. Create and publish a quiz for your chosen class first.");
        for(String id:ids){
            // Quizzes lacking a class snapshot are skipped. If every id is skipped this way, the
            // screen shows neither a quiz nor the empty message.
            if(!object("classSnapshots").has(id))continue;
            JSONObject lists=QuizStatus.lists(id,object("classSnapshots").getJSONArray(id),object("results"));
            label(published.getJSONObject(id).getString("title")+"\nClass: "+object("publishedClassNames").optString(id,"Original class")+"\nQuiz: "+id+"\n"+lists.getJSONArray("submitted").length()+" submitted · "+lists.getJSONArray("outstanding").length()+" outstanding");
            button("Open submission lists · "+id,()->quizSubmissionDesk(id));
        }
        button("Back",this::teacher);
    }

    private void quizSubmissionHeading(String id) throws Exception{
        label(object("published").getJSONObject(id).getString("title")+"\nClass: "+object("publishedClassNames").optString(id,"Original class")+"\nQuiz: "+id);
    }

    /**
     * Counts are recomputed each time the desk is drawn; the refresh button simply redraws it.
     */
    private void quizSubmissionDesk(String id) throws Exception{
        screen("Teacher · submissions for this quiz");quizSubmissionHeading(id);
        JSONObject lists=QuizStatus.lists(id,object("classSnapshots").getJSONArray(id),object("results"));
        button("Submitted ("+lists.getJSONArray("submitted").length()+")",()->quizSubmissionNames(id,true));
        button("Outstanding ("+lists.getJSONArray("outstanding").length()+")",()->quizSubmissionNames(id,false));
        button("Refresh counts",()->quizSubmissionDesk(id));
        label("Lists use the students assigned when this edition was published. Later class-list changes do not rewrite earlier assignments.");
        button("Back to quiz list",this::quizSubmissionMenu);
    }

    /**
     * The list is rebuilt from current results on every draw, so a newly imported answer moves a
     * learner from outstanding to submitted on refresh.
     */
    private void quizSubmissionNames(String id,boolean submittedList) throws Exception{
        JSONObject lists=QuizStatus.lists(id,object("classSnapshots").getJSONArray(id),object("results"));
        JSONArray students=lists.getJSONArray(submittedList?"submitted":"outstanding");
        screen((submittedList?"Submitted":"Outstanding")+" ("+students.length()+")");quizSubmissionHeading(id);
        if(students.length()==0)label(submittedList?"No submissions collected yet.":"Everyone assigned to this quiz has submitted.");
        // Entries are numbered from 1. The collection time is shown only when receivedAtTeacher is
        // positive, otherwise "unavailable".
        for(int i=0;i<students.length();i++){JSONObject student=students.getJSONObject(i);label((i+1)+". "+student.getString("name")+"\n"+student.getString("phone")+(submittedList?"\n"+Inbox.collectionLabel(student)+"\nCollected at: "+(student.optLong("receivedAtTeacher",0)>0?DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(student.getLong("receivedAtTeacher"))):"unavailable"):""));}
        button("Refresh list",()->quizSubmissionNames(id,submittedList));
        button("Back to this quiz",()->quizSubmissionDesk(id));
    }

    /**
     * The header count includes archived results, but rows for archived quizzes are skipped below.
     * A moderated grade is preferred. Without one, and without an assessment on the published
     * quiz, score 6, automaticMax 8 and manualMax 4 show 6 out of 12 with 4 pending; a quiz with
     * an assessment and no grade shows no score line.
     */
    private void results() throws Exception { styledScreen("Teacher · collected results"); JSONObject map=object("results");
      label(map.length()+" submissions collected. Essay answers require manual marking. Leaving-screen counts are advisory, not proof of cheating.");
      Iterator<String> keys=map.keys();while(keys.hasNext()){ JSONObject r=map.getJSONObject(keys.next()); if(QuizHistory.teacherArchived(state,r.getString("quizId")))continue;label(Inbox.collectionLabel(r)+"\n"+r.optString("gradingStatus","Legacy automatic result"));JSONObject moderated=object("grades").optJSONObject(r.getString("quizId")+"|"+r.getString("phone"));if(moderated!=null)label(Assessment.score(moderated.getDouble("score"),moderated.getDouble("total"))+(moderated.optBoolean("finalised")?"\nFinalised":"\nDraft moderation"));else if(!object("published").getJSONObject(r.getString("quizId")).has("assessment"))label(Assessment.score(r.getDouble("score"),r.getDouble("automaticMax")+r.getDouble("manualMax"))+"\nManual marks pending: "+r.getDouble("manualMax"));button("View answers · "+r.getString("name"),()->readableSubmission(r)); }
      button("Back",this::teacher); }


    /**
     * Opens the answer view with the results screen as its way back.
     */
    void readableSubmission(JSONObject r) throws Exception{readableSubmission(r,null);}

    /**
     * fromHistory decides the exit: null gives the marking desk and results buttons, otherwise a
     * single button that runs the given job.
     */
    void readableSubmission(final JSONObject r,final Job fromHistory) throws Exception{
      String quizId=r.getString("quizId"); JSONObject quiz=object("published").getJSONObject(quizId); JSONObject moderated=object("grades").optJSONObject(quizId+"|"+r.getString("phone"));
      styledScreen(r.getString("name")+" · answers");label(quiz.getString("title")+"\nClass: "+object("publishedClassNames").optString(quizId,"Original class")); if(r.optLong("receivedAtTeacher")>0)label("Received: "+DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT).format(new Date(r.getLong("receivedAtTeacher")))); if(moderated!=null)label((moderated.optBoolean("finalised")?"Finalised result":"Draft moderation")+"\n"+Assessment.score(moderated.getDouble("score"),moderated.getDouble("total"))); else label("Geskrewe antwoorde wag vir nasien. Automatic marks below are suggestions; written answers need teacher marking.");
      JSONArray questions=quiz.getJSONArray("questions");
      // For each question in published order, the evidence view is added first, then the question
      // text with its mark value in bold.
      for(int i=0;i<questions.length();i++){JSONObject question=questions.getJSONObject(i);String id=question.getString("id");JSONObject record=ReadableAnswers.detail(r,id);ExtendedForms.evidence(this,question,ReadableAnswers.submitted(r,id));label((i+1)+". "+question.getString("text")+"  ["+question.getDouble("marks")+" marks]").setTypeface(null,Typeface.BOLD);
        TextView answer=label("Student's answer:\n"+ReadableAnswers.answer(question,ReadableAnswers.submitted(r,id)));answer.setTextIsSelectable(true);label("Correct / accepted answer:\n"+ReadableAnswers.correct(question));JSONObject marks=moderated==null?null:moderated.optJSONObject("marks");
        // Mark precedence per question: a moderated mark, then "pending" for essays, then the
        // automatic suggestion if the grading detail holds one.
        if(marks!=null&&marks.has(id))label("Marks: "+marks.getDouble(id)+" / "+question.getDouble("marks"));else if(question.getString("type").equals("essay"))label("Marks: pending teacher marking / "+question.getDouble("marks"));else if(record.has("marks"))label("Automatic suggestion: "+record.getDouble("marks")+" / "+question.getDouble("marks"));
        if(moderated!=null&&moderated.optJSONObject("reasons")!=null&&!moderated.getJSONObject("reasons").optString(id).isEmpty())label("Marking / moderation comment: "+moderated.getJSONObject("reasons").getString(id));
        // The marking guide is shown only when non-empty.
        if(!question.optString("markingGuide").isEmpty())label("Private teacher marking guide:\n"+question.getString("markingGuide"));}
      label("Leaving-screen count: "+r.optInt("departures")+". This is advisory, not proof of cheating.");
      if(fromHistory==null){ button("Punte",()->new TeacherWorkflow(this).desk()); button("Back to results",this::results); }
      else button("Back to archived quiz",fromHistory);
    }

    /**
     * For each locally stored submission, the receipt entry is looked up by the hash of
     * quizId|phone and opened with the phone and code, and the learner's own stored payload is
     * opened too; quizId and submissionId must both match. An earlier local receipt keeps its
     * first receivedOnLearner, falling back to its receivedAtTeacher. The method throws if no
     * submission had a receipt and otherwise returns titles, or a fallback label when the quiz is
     * unknown.
     */
    private List<String> importReceipt(JSONObject receipt) throws Exception { List<String> confirmed=new ArrayList<>(); Engine.version(receipt,"receipt"); JSONObject entries=receipt.getJSONObject("entries"); JSONObject submissions=object("submissions"); int found=0; String phone=state.getString("phone"),pin=state.getString("code"); Iterator<String> ids=submissions.keys(); while(ids.hasNext()){String quizId=ids.next(); JSONObject one=entries.optJSONObject(Crypto.hash(quizId+"|"+phone)); if(one==null)continue; JSONObject opened=Crypto.open(one,phone,pin,"receipt"); JSONObject sent=Crypto.open(submissions.getJSONObject(quizId).getJSONObject("payload"),phone,pin,"answer"); if(!opened.getString("quizId").equals(quizId)||!opened.getString("submissionId").equals(sent.getString("submissionId"))) throw new Exception("Receipt does not match your submission."); JSONObject old=object("receipts").optJSONObject(quizId); opened.put("receivedOnLearner",old==null?System.currentTimeMillis():old.optLong("receivedOnLearner",old.getLong("receivedAtTeacher"))); object("receipts").put(quizId,opened); JSONObject stored=object("quizzes").optJSONObject(quizId); confirmed.add(stored==null?"Indiening bevestig":stored.getJSONObject("quiz").getString("title")); found++; } if(found==0) throw new Exception("No receipt for your submissions was found."); return confirmed; }

    /**
     * Writes one CSV row per graded question of every stored result, archived ones included. The
     * file starts with a byte-order mark, each line ends in CRLF, and each cell goes through
     * Engine.csvCell.
     */
    private void csv() throws Exception { StringBuilder b=new StringBuilder("\ufeffquiz_id,name,phone,submission_id,automatic_marks,automatic_max,manual_max_pending,departures,question_id,type,answer,question_marks,question_max,needs_manual_marking\r\n"); JSONObject map=object("results"); Iterator<String> keys=map.keys(); while(keys.hasNext()){ JSONObject r=map.getJSONObject(keys.next()); JSONArray d=r.getJSONArray("detail"); for(int i=0;i<d.length();i++){ JSONObject a=d.getJSONObject(i); Object[] row={r.getString("quizId"),r.getString("name"),r.getString("phone"),r.getString("submissionId"),r.getDouble("score"),r.getDouble("automaticMax"),r.getDouble("manualMax"),r.getInt("departures"),a.getString("id"),a.getString("type"),a.opt("answer"),a.getDouble("marks"),a.getDouble("max"),a.getBoolean("manual")}; for(int c=0;c<row.length;c++){ if(c>0)b.append(','); b.append(Engine.csvCell(row[c])); } b.append("\r\n"); } } write("classroom-results.csv",b.toString(),"text/csv"); }

    // Throws any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }
}
