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
package za.co.renvolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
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

    JSONObject state;
    /**
     * Runs on the main looper; onStop and onDestroy both remove assessmentTick from it so the tick
     * does not keep firing after the screen is gone.
     */
    private final Handler assessmentHandler = new Handler(Looper.getMainLooper());

    /**
     * A callback that may throw checked exceptions, used for share-cancel actions and the pending
     * permission step.
     */
    interface Job {
        void run() throws Exception;
    }

    private NearbyClassroom nearby;
    private TextView nearbyMessage;
    private TextView nearbyRows;
    private LinearLayout nearbyTeachers;
    private Job nearbyPermissionJob;
    /**
     * Quiz whose class snapshot and test session the status rows describe; it is read through
     * activeNearbyQuiz and is not cleared by stopNearby.
     */
    private String nearbyQuizId = "";
    private String nearbySavedQuizId = "";
    private String nearbySavedQuizTitle = "";
    private String nearbyPracticeLearner = "";
    /**
     * When true, onStop tears the session down but keeps the quiz id in progressNearbyQuizId.
     */
    private boolean receivingTestAcknowledgements;
    private String progressNearbyQuizId = "";
    private TextView nearbyProgress;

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
                    java.util.List<String> missing = new java.util.ArrayList<>();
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
                    for (java.util.Map.Entry<String, String> teacher : nearby.teachers.entrySet()) {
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
        return getPackageManager().getLaunchIntentForPackage("com.lenovo.anyshare.gps");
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
        try (java.io.InputStream stream =
                     new java.io.ByteArrayInputStream(pack.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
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
        shareFile(fileName, new java.io.ByteArrayInputStream(bytes), mimeType, title, preferDirectApp);
    }

    private void shareFile(String fileName, java.io.InputStream input, String mimeType, String title, boolean preferDirectApp) throws Exception {
        shareFile(fileName, input, mimeType, title, preferDirectApp, null);
    }

    /**
     * Each share gets its own UUID directory under files/outgoing, so files with the same name do
     * not collide; mkdirs returning false is treated as a storage failure.
     */
    private void shareFile(String fileName, java.io.InputStream input, String mimeType, String title, boolean preferDirectApp, Job cancel) throws Exception {
        String id = UUID.randomUUID().toString();
        File directory = new File(new File(getFilesDir(), "outgoing"), id);
        if (!directory.mkdirs()) throw new Exception("Unable to prepare the file. Check free storage.");
        // Path separators, reserved characters and control characters become "-". Example: "Gr 7:
        // Toets/1" becomes "Gr 7- Toets-1", which stays a single path segment.
        String safeName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-");
        File file = new File(directory, safeName);
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(file)) {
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
        Intent directShare = new Intent(intent).setPackage("com.lenovo.anyshare.gps");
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
                    try (android.database.Cursor rows = getContentResolver().query(children,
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
                            if (name == null || !name.toLowerCase(java.util.Locale.ROOT)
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
                        try (java.io.InputStream input = getContentResolver().openInputStream(source)) {
                            JSONObject pack = new JSONObject(read(input));
                            // Video packets are used only when the role is student; the media
                            // field is removed before describe is called, and the source is
                            // recorded only for a key's first item.
                            if ("class-video".equals(pack.optString("kind"))) {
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
                try (java.io.InputStream stream = new java.io.FileInputStream(savedFile)) {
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

}
