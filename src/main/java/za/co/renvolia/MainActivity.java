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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int OPEN = 11, SAVE = 12;
    private static final String SHAREIT = "com.lenovo.anyshare.gps";

    private SharedPreferences prefs; JSONObject state;
    /**
     * Reader and Job let lambdas throw checked exceptions; readers keeps insertion order, so
     * values can be read back in the order their controls were added, and screen() empties it.
     */
    interface Reader { Object value() throws Exception; }
    interface Job { void run() throws Exception; }
    private final Map<String, Reader> readers = new LinkedHashMap<>();
    /**
     * inboxGeneration is incremented on every screen() call, so a value captured earlier no longer
     * matches once the screen changes.
     */
    private String pendingAction = "", exportText = "", exportFile = ""; private boolean answering = false, rendering = false; private int inboxGeneration = 0; private int departures;
    private final Handler assessmentHandler = new Handler(Looper.getMainLooper()); private JSONObject active; private TextView assessmentClock;
    /**
     * Long.MAX_VALUE means nothing is scheduled, because the tick's now >= check can never pass;
     * screen() resets all three to it.
     */
    private long todayTransition = Long.MAX_VALUE, receiptMenuTransition = Long.MAX_VALUE, teacherTransition = Long.MAX_VALUE;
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
    
    private String nearbyPracticeLearner = "", progressNearbyQuizId = "", nearbyQuizId = "", nearbySavedQuizTitle = "", nearbySavedQuizId = "";
    RegistrationNearby registrationLink;
    private NearbyClassroom nearby;
    private LinearLayout nearbyTeachers; private TextView nearbyRows; private Job nearbyPermissionJob;
    private TextView nearbyMessage; private LinearLayout page; private ScrollView screenScroll;
    private TextView nearbyProgress; private LinearLayout screenRoot;
    private boolean styledPage;
    private String quizAwaitingBluetoothPermission;
    private boolean receivingTestAcknowledgements, todayVisible, showingReceipts, studentMenuVisible; private String quietQuizId;
    private long nextCancellationCheck;
    
    private static final int LIMIT = (int)(32 * 1024 * 1024);
    private static final int NEARBY_PERMISSIONS = 21, QUIZ_BLUETOOTH_PERMISSION = 23;
    private static final int CHARCOAL = 0xFF29252A, IVORY = 0xFFFAF6F0, MAROON = 0xFF6B2038, GOLD = 0xFFB08A48;
    /**
     * Ten minutes: 10 × 60000 = 600000 ms.
     */
    private static final long RECEIPT_GRACE = 10 * 60000L;
    private VideoView classVideoPlayer;

    /**
     * Returns an empty string when no radio is found, otherwise the first reason in the order
     * Wi-Fi, mobile data, Bluetooth. Any Wi-Fi state other than DISABLED counts, so a radio that
     * is switching on or off also fails.
     */
    private String radioCheck(boolean includeBluetooth) {
        try {
            WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
            if (wifi != null && wifi.getWifiState() != android.net.wifi.WifiManager.WIFI_STATE_DISABLED) return "Wi-Fi is on or is changing state.";
            if (getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)) {
                TelephonyManager telephony = getSystemService(TelephonyManager.class);
                // On a device with telephony, a missing manager or an Android version below P
                // gives a non-empty reason instead of passing the check.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P || telephony == null) {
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

}
