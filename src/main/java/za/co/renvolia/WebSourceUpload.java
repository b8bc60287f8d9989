/*
 * Lets a linked phone pick an image, pick a text file or type text, then uploads it as JSON to the
 * web service. open shows the choices only when a stored credential exists, and otherwise offers
 * linking. A chosen document returns through selected, while typed text goes straight to send.
 * send builds the payload on a background thread, where read or textPayload validate it, adds the
 * credential and posts it, then reports back on the UI thread with retry, relink or back buttons.
 */
package za.co.renvolia;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;

/** Sends a user-chosen phone photo or text to the linked Assessment Power profile. */
final class WebSourceUpload {
    static final int QR_REQUEST = 7133;
    /**
     * Request codes for the two document pickers started in choose, so the activity result can
     * tell image from text.
     */
    static final int IMAGE = 7134;
    static final int TEXT = 7135;

    private static final String TITLE = "Bou vrae uit Beginmateriaal";
    /**
     * Limits are raw byte counts: 2,097,152 bytes for images and 24,000 bytes (not 24 KiB) for
     * text.
     */
    private static final int IMAGE_LIMIT = 2 * 1024 * 1024;
    private static final int TEXT_LIMIT = 24_000;

    private final MainActivity app;
    private final WebQuizReceiver connection;

    WebSourceUpload(MainActivity activity) {
        app = activity;
        connection = new WebQuizReceiver(activity);
    }

    void open() {
        app.styledScreen(TITLE);
        // Without a credential, only linking and back are offered, so no upload can start.
        if (connection.credential().isEmpty()) {
            app.label("Koppel eers hierdie foon aan jou Assessment Power-profiel.");
            app.button("Koppel ClassPower", connection::linkSource);
        } else {
            app.label("Stuur ’n foto of teks na jou Assessment Power-profiel. Gebruik Download a ClassPower file op die webwerf om jou jongste lêer in te laai.");
            app.button("Kies foto of prent", () -> choose(true));
            app.button("Kies teksl\u00eaer", () -> choose(false));
            app.button("Tik of plak teks", this::paste);
            app.button("Koppel ClassPower", connection::linkSource);
        }
        app.button("Terug", app::teacher);
    }

    private void choose(boolean image) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        if (image) {
            intent.setType("image/*").putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    new String[] {"image/jpeg", "image/png", "image/webp"}
            );
        } else {
            intent.setType("text/plain");
        }
        // The request code, IMAGE or TEXT, is the only thing that records which picker produced
        // the returned document.
        app.startActivityForResult(intent, image ? IMAGE : TEXT);
    }

    private void paste() {
        app.styledScreen(TITLE);
        var text = app.input("Beginmateriaal", "");
        text.setSingleLine(false);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setMinLines(6);
        app.button("Dien teks in by Assessment Power", () -> {
            String testo = text.getText().toString();
            textPayload(testo); // Catch size/empty errors before anything is sent.
            // The payload is rebuilt inside the supplier because send evaluates it again on its
            // worker thread and on every retry.
            send(() -> textPayload(testo).put("name", "Beginmateriaal.txt"));
        });
        app.button("Terug", this::open);
    }

    void selected(Uri uri, boolean image) {
        app.styledScreen(TITLE);
        app.label(
                image ? "Prent gekies. Gebruik JPEG, PNG of WebP van hoogstens 2 MB."
                        : "Teksl\u00eaer gekies. Gebruik UTF-8-teks van hoogstens 24 KB."
        );
        // Reading is deferred into send, so the document is opened and validated off the UI thread
        // and reread on retry.
        app.button("Dien in by Assessment Power", () -> send(() -> read(uri, image)));
        app.button("Terug", this::open);
    }

    private JSONObject read(Uri uri, boolean image) throws Exception {
        int limit = image ? IMAGE_LIMIT : TEXT_LIMIT;
        byte[] raw;
        try (var stream = app.getContentResolver().openInputStream(uri);
             var output = new ByteArrayOutputStream()) {
            if (stream == null) throw new Exception("Die lêer kon nie oopgemaak word nie.");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Checked before writing, so a file of exactly the limit passes. With text, after
                // 16,384 bytes another 8,192-byte read would make 24,576, which exceeds 24,000 and
                // aborts.
                if (output.size() + read > limit) {
                    throw new Exception(image ? "Kies ’n prent van hoogstens 2 MB."
                            : "Kies ’n teksl\u00eaer van hoogstens 24 KB.");
                }
                output.write(buffer, 0, read);
            }
            raw = output.toByteArray();
        }
        String name;
        JSONObject payload;
        if (image) {
            var bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Only the header is parsed, with no pixel allocation; outMimeType stays null for
            // unreadable data, which the next check rejects.
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            String mime = bounds.outMimeType;
            if (!"image/jpeg".equals(mime) && !"image/png".equals(mime)
                    && !"image/webp".equals(mime)) {
                throw new Exception("Kies ’n JPEG-, PNG- of WebP-prent.");
            }
            // Rejects missing or non-positive dimensions and any image whose longer side exceeds
            // 8192 pixels.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || Math.max(bounds.outWidth, bounds.outHeight) > 8192) {
                throw new Exception("Die prent moet hoogstens 8 192 pixels breed of hoog wees.");
            }
            // Strips the six-character "image/" prefix, so image/webp gives Beginmateriaal.webp.
            name = "Beginmateriaal." + mime.substring(6);
            payload = new JSONObject()
                    .put("kind", "image")
                    .put("image", "data:" + mime + ";base64,"
                            + Base64.getEncoder().encodeToString(raw));
        } else {
            String decoded;
            try {
                // A fresh CharsetDecoder reports malformed input instead of replacing it, so
                // invalid UTF-8 throws rather than uploading replacement characters.
                decoded = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw))
                        .toString();
            } catch (CharacterCodingException error) {
                throw new Exception("Kies ’n geldige UTF-8-teksl\u00eaer.");
            }
            // A leading byte-order mark is dropped before textPayload measures and stores the
            // text.
            if (decoded.startsWith("\uFEFF")) decoded = decoded.substring(1);
            name = "Beginmateriaal.txt";
            payload = textPayload(decoded);
        }
        try (var metadata = app.getContentResolver().query(
                uri,
                new String[] {OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null
        )) {
            if (metadata != null && metadata.moveToFirst() && !metadata.isNull(0)) {
                String actual = metadata.getString(0);
                // The provider's display name replaces the default only when it fits in 400 UTF-8
                // bytes; otherwise the generated name is kept.
                if (actual.getBytes(StandardCharsets.UTF_8).length <= 400) name = actual;
            }
        }
        return payload.put("name", name);
    }

    private static JSONObject textPayload(String text) throws Exception {
        // The size is measured in UTF-8 bytes, so 12,001 two-byte characters (24,002 bytes) fail.
        // Blank text and NUL characters get the same message.
        if (text.trim().isEmpty() || text.indexOf('\0') >= 0
                || text.getBytes(StandardCharsets.UTF_8).length > TEXT_LIMIT) {
            throw new Exception("Gebruik teks van hoogstens 24 KB.");
        }
        return new JSONObject().put("kind", "text").put("text", text);
    }

    private void send(MainActivity.Reader material) {
        String code = connection.credential();
        // An empty credential starts linking instead of sending.
        if (code.isEmpty()) {
            connection.linkSource();
            return;
        }
        app.styledScreen(TITLE);
        var progress = app.label("Dien beginmateriaal in…");
        new Thread(() -> {
            String result;
            boolean retry = false;
            boolean relink = false;
            try {
                // JSONObject.put mutates and returns the same object, so the credential travels
                // inside the validated payload.
                var payload = ((JSONObject) material.value()).put("code", code);
                WebQuizReceiver.post("phone-source-upload", payload);
                result = "Gestuur. Maak Bou vrae uit Beginmateriaal op die webwerf"
                        + " oop en klik Download a ClassPower file.";
            } catch (WebQuizReceiver.Unlinked unlinked) {
                result = "Die foon se koppeling het verval. Skandeer ’n nuwe QR-kode.";
                relink = true;
            } catch (Exception error) {
                // Network failures get a connectivity hint. Other exceptions, including the
                // validation errors above, show their own message.
                result = error instanceof IOException
                        ? "Kontroleer jou internetverbinding en probeer weer."
                        : error.getMessage();
                retry = true;
            }
            // Effectively final copies are required for capture by the UI-thread lambda.
            String finalResult = result;
            boolean finalRetry = retry;
            boolean finalRelink = relink;
            app.runOnUiThread(() -> {
                // Drops the result if the activity is closing or the progress label is detached,
                // so nothing is added to whatever is displayed instead.
                if (app.isFinishing() || app.isDestroyed() || !progress.isAttachedToWindow()) return;
                progress.setText(finalResult);
                // Retry calls send again with the same supplier, so the content is read, validated
                // and posted afresh.
                if (finalRetry) app.button("Probeer weer", () -> send(material));
                if (finalRelink) app.button("Koppel ClassPower", connection::linkSource);
                app.button("Terug", this::open);
            });
        }, "ClassPower beginmateriaal").start();
    }
}
