/*
 * Turns files that Android apps share, or that the user picks, into changes to the app's JSON
 * state, and writes exports to documents the user chooses. Incoming JSON is routed by
 * importPackage according to the phone's role and the packet's kind. Most branches change the
 * state, persist it, and restore the old state if persisting fails. After that, a copy of the
 * packet is kept in the inbox cache. The document pickers work in two steps: pick, write or
 * saveExport store pendingAction or the export fields, and onActivityResult later reads those
 * fields when the matching request code returns.
 */
package za.co.renvolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The app's live data. Several import paths replace this reference outright, or put a snapshot
     * back when persist throws, so read the field each time instead of keeping an old reference.
     */
    JSONObject state;
    /**
     * Set by pick and read only when request 11 returns. The values backup, moderation, classroom
     * and author choose a special import; any other value imports the file as a package.
     */
    private String pendingAction = "";
    /**
     * These describe the export that is waiting for request 12. write uses exportText, while
     * saveExport sets exportFile to the name of a temporary file in the cache directory. The
     * temporary file is deleted after it is copied or when the user cancels.
     */
    private String exportText = "", exportFile = "";
    /**
     * While answering is true, incoming intents are not imported and onNewIntent saves a draft
     * instead. todayVisible lets onResume refresh the today screen.
     */
    private boolean todayVisible, answering;
    /**
     * Opened at most once, on the next resume where quiet mode is enabled.
     */
    private String quietQuizId;
    private NearbyClassroom nearby;
    /**
     * When this is non-empty, resuming reopens the test control screen for this quiz, but only if
     * no nearby session or permission job is active.
     */
    private String progressNearbyQuizId = "";
    private Job nearbyPermissionJob;
    /**
     * Runs on the main looper, so assessmentTick can update the UI directly.
     */
    private final Handler assessmentHandler =
            new Handler(Looper.getMainLooper());
    /**
     * When this is non-empty, the today refresh on resume is skipped and incoming intents are
     * ignored.
     */
    private String assessmentScreenId = "";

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
        if (role.equals("student") && (kind.equals("roll-call")
                || kind.equals("roll-call-ack"))) {
            RollCall rollcall = new RollCall(this);
            if (kind.equals("roll-call")) rollcall.receive(p);
            else rollcall.receiveAcknowledgement(p);
            // The today screen is refreshed only when no quiz is being answered, so the answer
            // screen stays in place.
            if (!answering) today(); return;
        }
        if (role.equals("teacher") && kind.equals("roll-call-report")) {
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
        if (role.equals("student") && kind.equals("class-video")) {
            receiveClassVideo(p); return;
        }
        // The mark is stored only when it is newer. If persist fails, the previous mark is put
        // back, or the new id is removed if there was none. The archive is shown in either case.
        if (role.equals("student") && kind.equals("test-zero")) {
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
        } else if (role.equals("teacher") && kind.equals("test-ack")) {
            // A deep copy made by round-tripping through text. receiveAck changes the live state,
            // so this copy is what a failed persist restores.
            JSONObject old = new JSONObject(state.toString());
            try {
                TestSession.receiveAck(state, p, System.currentTimeMillis());
                persist();
            } catch (Exception e) { state = old; throw e; }
            new TestMenus(this).control(p.getString("id"));
        } else if (role.equals("student") && kind.equals("test-release")) {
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
     * Collects one inbox scan. items keeps the first item for each key, in the order the items
     * were found.
     */
    private static final class InboxScan {
        boolean folderUnavailable;
        final LinkedHashMap<String, Inbox.Item> items = new LinkedHashMap<>();
        final Map<String, Uri> videoSources = new HashMap<>();
        final List<String> diagnostics = new ArrayList<>();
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
                && !"class-video".equals(packet.optString("kind"))) {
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
                    try (OutputStream stream = new java.io.FileOutputStream(temporary)) {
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
     * The result comes back as request 11, and pendingAction chooses how that result is handled.
     */
    void pick(String action) {
        pendingAction = action;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 11);
    }

    /**
     * Clears exportFile so that request 12 writes exportText.
     */
    void write(String name, String text, String mime) {
        exportFile = "";
        exportText = text;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(intent, 12);
    }

    /**
     * The bytes are written to a cache file first; request 12 then streams that file into the
     * chosen document.
     */
    void saveExport(String name, byte[] data, String mime) throws Exception {
        File temporary = File.createTempFile(
                "marks-export-", ".tmp", getCacheDir());
        try (OutputStream out = new java.io.FileOutputStream(temporary)) {
            out.write(data);
        }
        exportFile = temporary.getName(); exportText = "";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(mime).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(intent, 12);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // These request codes are handled before the generic cancel check below, because each one
        // deals with its own result.
        if (request == 7136) { safe(() -> new SchoolRegistration(this).scan(result, data)); return; }
        if (request == 7132) { if (result == RESULT_OK && data != null) safe(() -> {
            WritingTasks writing=new WritingTasks(this); ClipData c=data.getClipData(); int saved=0; List<String>issues=new ArrayList<>();
            // With no clip data, the loop runs once on getData. A file that fails adds its message
            // to issues and does not stop the remaining files.
            for(int i=0,n=c==null?1:c.getItemCount();i<n;i++){ Uri uri=c==null?data.getData():c.getItemAt(i).getUri(); if(uri!=null)try(InputStream in=getContentResolver().openInputStream(uri)){writing.receive(new JSONObject(read(in)));saved++;}catch(Exception e){issues.add(e.getMessage()==null?"Ongeldige lêer.":e.getMessage());}}
            writing.home(); label(saved+" skryflêer(s) ontvang."); if(!issues.isEmpty())label(String.join("\n",issues));
        }); return; }
        // Ignored unless the phone is a teacher's and a content URI was returned.
        if (request == 7134 || request == 7135) { if (state.optString("role").equals("teacher") && result == RESULT_OK && data != null && data.getData() != null && "content".equals(data.getData().getScheme())) new WebSourceUpload(this).selected(data.getData(), request == 7134); return; }
        if (request == 49374 || request == 7131 || request == 7133) { new WebQuizReceiver(this).scanResult(request, result, data); return; }
        // A cancelled or empty result clears the saved video or image pick marker, and for request
        // 12 deletes the temporary export file.
        if (result != RESULT_OK || data == null || data.getData() == null) { if (request == 73) safe(() -> saveChange(() -> state.remove("classVideoPick"))); if (request == 43) safe(() -> saveChange(() -> state.remove("sourceImagePick"))); if (request == 12 && !exportFile.isEmpty()) { new File(getCacheDir(), exportFile).delete(); exportFile = ""; } return; }
        if (request == 73) { safe(() -> sendClassVideo(data.getData())); return; }
        if (request == 43) { safe(() -> SourceScreens.receive(this, data.getData())); return; }
        if (request == 42) { safe(() -> ExtendedForms.receive(this, data.getData())); return; }
        if (request == 41) {
            safe(() -> new StudentProfiles(this).receive(data.getData()));
            return;
        }
        safe(() -> {
            if (request == 12) {
                try (OutputStream out = getContentResolver()
                        .openOutputStream(data.getData(), "wt")) {
                    if (out == null) throw new Exception("Cannot open destination.");
                    if (exportFile.isEmpty()) {
                        out.write(exportText.getBytes(StandardCharsets.UTF_8));
                    } else {
                        File temporary = new File(getCacheDir(), exportFile);
                        try (InputStream in = new java.io.FileInputStream(temporary)) {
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
            if (out.size() + r > 32 * 1024 * 1024) throw new Exception("Die lêer is groter as 32 MB.");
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
}
