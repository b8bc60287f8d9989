/*
 * Pairs the phone with the Assessment Power website through a scanned QR code, then fetches
 * exported quizzes over HTTPS and stores them in the app's quiz library. A scanned or already
 * stored credential feeds request. request calls post on a background thread, then returns to the
 * UI thread either to save the credential the server sent back or to hand a quiz converted by
 * toClassPower to showResult. showResult matches the incoming quiz against the library, by web id
 * or by title and course. It then stores the quiz directly or uses a dialog to offer restore,
 * overwrite or save-apart choices. The request code chosen when linking is carried through the
 * scan and the request, so follow-up and back buttons return to the screen that started the
 * pairing.
 */
package za.co.renvolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebQuizReceiver {
    /**
     * The action name is appended in post, so "pair" posts to this base followed by pair and
     * "receive" to this base followed by receive.
     */
    private static final String API = "https://quizsite.example/wp-json/assessment-power/v1/";
    /**
     * Scanned QR contents must start with this text; everything after it is used as the
     * credential.
     */
    private static final String QR_PREFIX = "classpower-pair:";
    /**
     * Preferences key for the paired credential; credential() falls back to an empty string when
     * it is absent, and open reads that as not paired.
     */
    private static final String CODE_KEY = "phoneCode";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the most response body post will buffer before giving
     * up.
     */
    private static final int MAX_RESPONSE = 10 * 1024 * 1024;

    private final MainActivity app;
    private final SharedPreferences settings;

    WebQuizReceiver(MainActivity app) {
        this.app = app;
        settings = app.getSharedPreferences(
            "assessment_power_connection",
            Activity.MODE_PRIVATE);
    }

    /**
     * Without a stored credential the default link screen is shown; otherwise the stored
     * credential goes straight to a receive request, skipping the scan.
     */
    void open() {
        String credential = credential();
        if (credential.isEmpty()) link();
        else request(credential, false);
    }

    String credential() {
        return settings.getString(CODE_KEY, "");
    }

    private void link() {
        link(false);
    }

    /**
     * true maps to WebClassRosters.QR_REQUEST, which leads to WebClassRosters after pairing; false
     * maps to the scanner's default IntentIntegrator.REQUEST_CODE path that ends on the plain
     * paired screen.
     */
    void link(boolean classRosters) {
        link(classRosters ? WebClassRosters.QR_REQUEST : IntentIntegrator.REQUEST_CODE);
    }

    void linkSource() {
        link(WebSourceUpload.QR_REQUEST);
    }

    /**
     * The same request code also picks the back target in backFromLink and the follow-up screen in
     * request, so a new code needs matching branches in all three places.
     */
    private static String linkTitle(int requestCode) {
        if (requestCode == WebSourceUpload.QR_REQUEST) return "Bou vrae uit Beginmateriaal";
        if (requestCode == WebClassRosters.QR_REQUEST) return "Laai klaslyste op na ClassRanger";
        return "Ontvang webwerf Quiz";
    }

    private void backFromLink(int requestCode) {
        if (requestCode == WebSourceUpload.QR_REQUEST) {
            app.button("Terug", () -> new WebSourceUpload(app).open());
        } else if (requestCode == WebClassRosters.QR_REQUEST) {
            app.button("Terug", app::classrooms);
        } else app.button("Terug", app::teacher);
    }

    private void link(int requestCode) {
        app.styledScreen(linkTitle(requestCode));
        app.label("Maak Assessment Power → Quiz Builder → Koppel ClassPower op die webwerf oop en kies Wys QR-kode.");
        app.button("Skandeer QR-kode", () -> {
            IntentIntegrator scan = new IntentIntegrator(app);
            // The request code travels with the scan so the activity result can pass it back into
            // scanResult, which keeps the flow on the same path.
            scan.setRequestCode(requestCode);
            scan.setDesiredBarcodeFormats("QR_CODE");
            scan.setPrompt("Rig die kamera op die ClassPower QR-kode.");
            scan.setBeepEnabled(false);
            scan.initiateScan();
        });
        backFromLink(requestCode);
    }

    /**
     * A cancelled scan gives null contents and just redraws the link screen. Otherwise the text
     * after the prefix must be a non-zero digit plus up to 18 more digits, a dot, and 64 lowercase
     * hex characters. For example, 42 followed by a dot and 64 hex characters passes, while a
     * leading zero or uppercase hex fails.
     */
    void scanResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(
            resultCode,
            data);
        String contents = result == null ? null : result.getContents();
        if (contents == null) {
            link(requestCode);
            return;
        }
        if (!contents.startsWith(QR_PREFIX) ||
            !contents.substring(QR_PREFIX.length())
                .matches("[1-9][0-9]{0,18}\\.[a-f0-9]{64}")) {
            link(requestCode);
            // link(requestCode) has just redrawn the screen, so this hint is added beneath the
            // scan button.
            app.label("Skandeer die QR-kode onder Koppel ClassPower op die webwerf.");
            return;
        }
        // The scanned credential is only sent to the pair action; nothing is stored until the
        // server's reply has been checked.
        request(contents.substring(QR_PREFIX.length()), true,
            requestCode);
    }

    private void request(String credential, boolean isNewPairing) {
        request(credential, isNewPairing, IntentIntegrator.REQUEST_CODE);
    }

    private void request(
        String credential,
        boolean isNewPairing,
        int requestCode
    ) {
        final String title = linkTitle(requestCode);
        app.styledScreen(title);
        app.label(isNewPairing ? "Koppel tans aan Assessment Power…"
            : "Soek na jou uitgevoerde quiz…");
        // post blocks for up to 15 s to connect and 30 s per read, so it runs off the UI thread,
        // and every screen change is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject response = post(isNewPairing
                        ? "pair" : "receive",
                    new JSONObject().put("code", credential));
                // Only the pair reply carries a code, and it must match the same pattern as a
                // scanned credential before it can be saved.
                final String pairedCredential = isNewPairing
                    ? response.getString("code") : null;
                if (pairedCredential != null &&
                    !pairedCredential.matches(
                        "[1-9][0-9]{0,18}\\.[a-f0-9]{64}"
                    )) {
                    throw new Exception(
                        "Die webwerf het ’n ongeldige koppeling teruggestuur.");
                }
                // Pairing never yields a quiz. For a receive, a JSON null quiz means nothing has
                // been exported yet and becomes null for showResult. Conversion happens here, so a
                // malformed quiz lands in the catch block as an error screen.
                final JSONObject quiz = isNewPairing
                        || response.get("quiz") == JSONObject.NULL
                    ? null : toClassPower(
                        response.getJSONObject("quiz"));
                app.runOnUiThread(() -> {
                    // The activity may have closed while the request was running; in that case
                    // nothing is drawn.
                    if (app.isFinishing() || app.isDestroyed()) return;
                    app.safe(() -> {
                        if (isNewPairing) {
                            // commit writes synchronously and reports success, so a failed save
                            // surfaces as an error instead of leaving the phone silently unpaired.
                            if (!settings.edit()
                                .putString(
                                    CODE_KEY,
                                    pairedCredential)
                                .commit()) {
                                throw new Exception(
                                    "Die foonkode kon nie gestoor word nie."
                                );
                            }
                            if (requestCode == WebSourceUpload.QR_REQUEST) {
                                new WebSourceUpload(app).open();
                            } else if (requestCode == WebClassRosters.QR_REQUEST) {
                                new WebClassRosters(app).open();
                            } else {
                                app.styledScreen(title);
                                app.label("Foon gekoppel");
                                app.button("Ontvang webwerf Quiz", this::open);
                                app.button("Terug", app::teacher);
                            }
                        } else showResult(quiz);
                    });
                });
            } catch (Exception error) {
                app.runOnUiThread(() -> {
                    if (app.isFinishing() || app.isDestroyed()) return;
                    app.styledScreen(title);
                    // Unlinked comes from HTTP 401 or 403 and gets a pairing-specific message. An
                    // IOException gets connectivity advice. Any other error shows its own message,
                    // such as the HTTP status text from post or a validation message from
                    // toClassPower.
                    app.label(error instanceof Unlinked
                        ? (isNewPairing
                            ? "Die QR-kode is ongeldig, verstryk of reeds gebruik. Wys ’n nuwe QR-kode op die webwerf."
                            : "Die koppeling is vervang. Skandeer ’n nuwe QR-kode.")
                        : "Ontvangs het misluk. " + (error instanceof IOException
                            ? "Gaan die internetverbinding na en probeer weer."
                            : error.getMessage()));
                    app.button("Koppel ClassPower", () -> link(requestCode));
                    // There is no retry after Unlinked, because the server would reject the same
                    // credential again; only a new scan can help.
                    if (!(error instanceof Unlinked)) {
                        app.button("Probeer weer", () ->
                            request(credential, isNewPairing, requestCode));
                    }
                    backFromLink(requestCode);
                });
            }
        }, "ClassPower web quiz").start();
    }

    /**
     * A null quiz means the site had nothing exported. Otherwise the quiz is matched against the
     * library, and the outcome decides between an immediate store and a dialog.
     */
    private void showResult(JSONObject quiz) throws Exception {
        if (quiz == null) {
            result("Geen quiz is gereed nie. Kies eers Voer Quiz uit op die webwerf.", null);
            return;
        }

        JSONObject library = app.object("quizLibrary");
        String existingId = matchingQuiz(library, quiz);
        if (existingId == null) {
            String duplicateId = quiz.getString("id");
            // With no match the quiz is normally stored under its web id. If a library key with
            // that id already exists, an empty id is passed to QuizLibrary.save instead.
            if (library.has(duplicateId)) duplicateId = "";
            storeQuiz(duplicateId, quiz);
            return;
        }

        JSONObject existing = library.getJSONObject(existingId);
        // sameVersion is false when matchingQuiz found the entry only through the title and course
        // fallback.
        boolean sameVersion = quiz.getString("id").equals(
            existing.optString("id")
        );
        boolean unavailable = existing.optBoolean("removed") ||
            existing.optBoolean("archiveHidden");
        boolean locked = QuizLibrary.locked(app.state, existingId);
        // The result screen is drawn under the dialog, so Kanselleer or dismissing the dialog
        // still leaves a usable screen.
        result("Kies wat met die aflaai moet gebeur.", quiz);
        AlertDialog.Builder builder = new AlertDialog.Builder(app)
            .setTitle(quiz.getString("title"))
            .setNegativeButton("Kanselleer", null);
        // While the existing quiz is locked it is never overwritten. Only restoring the same
        // version or saving the web copy separately is offered, and for a visible same version
        // only Kanselleer remains.
        if (locked) {
            if (sameVersion && unavailable) {
                builder.setMessage("Hierdie quiz is reeds ontvang, maar is uit jou lys verwyder.")
                    .setPositiveButton("Herstel", (dialog, which) -> app.safe(() -> {
                        app.saveChange(() -> {
                            existing.remove("removed");
                            existing.remove("archiveHidden");
                        });
                        result("Web Quiz herstel", quiz);
                    }));
            } else if (!sameVersion) {
                builder.setMessage("Die bestaande quiz is gesluit terwyl ’n klas se uitslae afgehandel word. Stoor die webweergawe as ’n aparte quiz?")
                    .setPositiveButton("Stoor as aparte quiz", (dialog, which) -> app.safe(() -> storeQuiz("", quiz)));
            } else {
                builder.setMessage("Hierdie quiz is reeds ontvang en is gesluit terwyl ’n klas se uitslae afgehandel word.");
            }
        } else {
            // When unlocked, overwriting the matched key is always offered; the extra save-apart
            // button appears only for a visible quiz of a different version.
            String message = unavailable
                ? "Die quiz is uit jou lys verwyder. Wil jy dit weer vanaf die webwerf stoor?"
                : sameVersion
                    ? "Jy het reeds dié weergawe ontvang. Wil jy die kopie op jou foon oorskryf?"
                    : "’n Webquiz met dieselfde naam, vak en graad is reeds op jou foon. Wil jy dit met hierdie weergawe vervang?";
            builder.setMessage(message)
                .setPositiveButton(unavailable ? "Ontvang weer" : "Oorskryf",
                    (dialog, which) -> app.safe(() -> storeQuiz(existingId, quiz)));
            if (!unavailable && !sameVersion) {
                builder.setNeutralButton("Stoor apart", (dialog, which) -> app.safe(() -> storeQuiz("", quiz)));
            }
        }
        builder.show();
    }

    /**
     * An entry whose stored id equals the incoming web id is returned at once. Otherwise the
     * fallback is the newest entry whose stored id starts with "web-", whose title matches
     * ignoring case, and which QuizDrafts.sameCourse accepts. For example, candidates with
     * updatedAt 100 and 250 yield the key of the 250 one. Ties keep the first one iterated. The
     * returned value is the library key, which can differ from the stored id.
     */
    private static String matchingQuiz(
        JSONObject library,
        JSONObject incoming
    ) throws Exception {
        String fallbackId = null;
        // Starting at Long.MIN_VALUE lets a candidate with a missing updatedAt, which optLong
        // reads as 0, still qualify.
        long fallbackUpdate = Long.MIN_VALUE;
        Iterator<String> keys = library.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            JSONObject stored = library.getJSONObject(id);
            String storedWebId = stored.optString("id");
            if (storedWebId.equals(incoming.getString("id"))) return id;
            if (storedWebId.startsWith("web-") &&
                stored.optString("title").equalsIgnoreCase(
                    incoming.getString("title")) &&
                QuizDrafts.sameCourse(stored, incoming) &&
                stored.optLong("updatedAt") > fallbackUpdate) {
                fallbackId = id;
                fallbackUpdate = stored.optLong("updatedAt");
            }
        }
        return fallbackId;
    }

    private void storeQuiz(String existingId, JSONObject quiz) throws Exception {
        // The save uses the current time and runs inside app.saveChange; the confirmation screen
        // is drawn only after it returns.
        app.saveChange(() -> QuizLibrary.save(
            app.state,
            existingId,
            quiz,
            System.currentTimeMillis()));
        result("Web Quiz ontvang", quiz);
    }

    /**
     * When quiz is null the title and the archive button are left out, leaving only the relink and
     * back buttons.
     */
    private void result(String message, JSONObject quiz) {
        app.styledScreen("Ontvang webwerf Quiz");
        app.label(message);
        if (quiz != null) {
            app.label(quiz.optString("title"));
            app.button("Quiz Argief", () -> new HistoryScreens(app).teacher());
        }
        app.button("Koppel ClassPower", this::link);
        app.button("Terug", app::teacher);
    }

    /**
     * Sends body as a UTF-8 JSON POST to API plus action and parses the reply as a JSON object. It
     * blocks, so callers must be off the UI thread.
     */
    static JSONObject post(String action, JSONObject body) throws Exception {
        // The setting classpower.api, when given, replaces API, e.g. with the school site
        // stand-in on this machine.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
            System.getProperty("classpower.api", API) + action
        ).openConnection();
        try {
            // Redirects are not followed, so any 3xx reply fails the HTTP_OK check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                "Content-Type",
                "application/json");
            connection.setDoOutput(true);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, which matters once the
            // body contains multi-byte characters.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int status = connection.getResponseCode();
            // 401 and 403 mean the credential was refused, and request reads Unlinked as needing a
            // fresh QR scan.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new Unlinked();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("Assessment Power het HTTP " + status + " teruggestuur.");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream response =
                     new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The size is checked before each write, so the buffer never grows past
                    // MAX_RESPONSE even when a chunk would cross it.
                    if (response.size() + count > MAX_RESPONSE) {
                        throw new Exception("Die webquiz is te groot.");
                    }
                    response.write(buffer, 0, count);
                }
                return new JSONObject(response.toString("UTF-8"));
            }
        } finally {
            // Runs on success, on Unlinked and on every other exception, so the connection is
            // released on all paths.
            connection.disconnect();
        }
    }

    /**
     * Marker type carrying no message; request tells it apart by instanceof.
     */
    static final class Unlinked extends Exception {}

    /**
     * Builds the app's quiz format from the web export. It checks the id and grade, converts each
     * question by type, re-encodes source images, and runs Engine.validate. Any bad field throws,
     * which rejects the whole quiz.
     */
    static JSONObject toClassPower(JSONObject source) throws Exception {
        String id = source.getString("id");
        // Accepts only "web-" followed by exactly 52 lowercase hex characters.
        if (!id.matches("web-[a-f0-9]{52}")) {
            throw new Exception("Ongeldige webquiz-ID.");
        }

        int grade = source.getInt("grade");
        if (grade < 1 || grade > 12) {
            throw new Exception("Die webquiz se graad is ongeldig.");
        }
        JSONObject quiz = new JSONObject()
            .put("id", id)
            .put("title", source.getString("title"))
            .put("grade", grade)
            .put("subject", source.getString("subject"))
            .put("term", "Web Quiz")
            .put("ready", true);

        JSONArray input = source.getJSONArray("questions");
        JSONArray questions = new JSONArray();
        // Question ids are positional, so the third question becomes q3; the web points value
        // becomes marks.
        for (int index = 0; index < input.length(); index++) {
            JSONObject original = input.getJSONObject(index);
            String type = original.getString("type");
            String expected = original.getString("answer");
            JSONObject question = new JSONObject()
                .put("id", "q" + (index + 1))
                .put("type", type)
                .put("text", original.getString("text"))
                .put("marks", original.getDouble("points"));
            switch (type) {
                // The web answer is 1-based, so "2" becomes correct index 1; a non-numeric answer
                // throws NumberFormatException.
                case "choice" -> question
                    .put("options", original.getJSONArray("options"))
                    .put("correct", Integer.parseInt(expected.trim()) - 1);
                case "multi" -> {
                    JSONArray correct = new JSONArray();
                    // An answer of "1, 3" becomes [0, 2]. Each piece is trimmed, and an empty
                    // piece such as one from a trailing comma throws.
                    for (String choice : expected.split(",")) {
                        correct.put(Integer.parseInt(choice.trim()) - 1);
                    }
                    question.put("options", original.getJSONArray("options"))
                        .put("correct", correct);
                }
                case "truefalse" -> {
                    // Only the exact strings Waar and Onwaar are accepted; the options are fixed,
                    // so Waar maps to 0 and Onwaar to 1.
                    if (!expected.equals("Waar") && !expected.equals("Onwaar")) {
                        throw new Exception("Ongeldige Waar/Onwaar-antwoord.");
                    }
                    question.put("options", new JSONArray().put("Waar").put("Onwaar"))
                        .put("correct", expected.equals("Waar") ? 0 : 1);
                }
                // Short answers store the single expected text wrapped in an array.
                case "short" -> question.put("correct", new JSONArray().put(expected));
                case "number" -> question.put("correct", Double.parseDouble(expected));
                // Math questions are stored as essays that keep the math object, with the answer
                // used as the marking guide.
                case "math" -> question
                    .put("type", "essay")
                    .put("math", original.getJSONObject("math"))
                    .put("markingGuide", expected);
                case "essay" -> question.put("markingGuide", expected);
                default -> throw new Exception("Die webquiz bevat ’n onbekende vraagtipe.");
            }
            // sourceId ties a question to an entry in the sources map built below, which uses the
            // same keys.
            if (original.has("sourceId")) {
                question.put("sourceId", original.getString("sourceId"));
            }
            questions.put(question);
        }
        quiz.put("questions", questions);

        JSONObject incomingSources = source.optJSONObject("sources");
        JSONObject sources = new JSONObject();
        if (incomingSources != null) {
            Iterator<String> keys = incomingSources.keys();
            while (keys.hasNext()) {
                String sourceId = keys.next();
                JSONObject original = incomingSources.getJSONObject(sourceId);
                String image = original.optString("image");
                String text = original.optString("text");
                JSONObject entry = new JSONObject()
                    .put("title", "Beginmateriaal");
                // A source without an image becomes a text entry. With an image, the picture is
                // re-encoded and the text is kept as its transcript.
                if (image.isEmpty()) {
                    entry.put("type", "text").put("text", text);
                } else {
                    entry.put("type", "image")
                        .put("image", jpeg(image))
                        .put("transcript", text)
                        .put("labels", new JSONArray());
                }
                sources.put(sourceId, entry);
            }
        }
        // The sources key is left out entirely when the export had none.
        if (sources.length() > 0) quiz.put("sources", sources);
        Engine.validate(quiz, true);
        return quiz;
    }

    // Re-encodes a base64 data URL image as a downscaled JPEG small enough to store.
    private static String jpeg(String dataUrl) throws Exception {
        // Everything after the first comma is taken as the base64 payload. Invalid base64 makes
        // the decoder throw IllegalArgumentException.
        int comma = dataUrl.indexOf(',');
        if (comma < 0) throw new Exception("Ongeldige bronprent.");
        byte[] data = Base64.getDecoder()
            .decode(dataUrl.substring(comma + 1));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The bounds-only decode reads dimensions without allocating pixels; undecodable data
        // leaves a negative size, so largest falls below 1 and is rejected.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        if (largest < 1 || largest > 8192) {
            throw new Exception("Ongeldige bronprent.");
        }
        BitmapFactory.Options options =
            new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longest side divided by it is at most 1400. A
        // 4000-pixel side goes 1, 2, 4, ending at 4 and giving about 1000 pixels.
        while (largest / options.inSampleSize > 1400) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory
            .decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new Exception("Die bronprent kon nie oopgemaak word nie.");
        }

        try {
            // Tries quality 90, 80, down to 30, seven attempts in all, and returns the first
            // base64 text of at most 230000 characters, about 172,500 JPEG bytes. A failed
            // compress ends the loop and reaches the too-large error.
            for (int quality = 90; quality >= 30; quality -= 10) {
                ByteArrayOutputStream stream =
                    new ByteArrayOutputStream();
                if (!bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    quality,
                    stream
                )) {
                    break;
                }
                String encoded = Base64.getEncoder()
                    .encodeToString(stream.toByteArray());
                if (encoded.length() <= QuizSources.MAX_IMAGE) return encoded;
            }
            throw new Exception("Die bronprent is te groot vir ClassPower.");
        } finally {
            // Releases the bitmap's pixels whether encoding succeeded or threw.
            bitmap.recycle();
        }
    }
}
