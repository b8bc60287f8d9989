/*
 * Lets a teacher pick classes stored on the phone and upload their rosters to a linked web
 * register. open() first reads the saved link credential and starts linking when there is none.
 * Otherwise it shows a multi-choice dialog, copies the chosen classes with names and derived
 * learner ids, and upload() posts them on a background thread. show() draws the outcome back on
 * the UI thread.
 */
package za.co.renvolia;

import android.app.AlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uploads existing phone classes to a linked ClassRanger register. */
final class WebClassRosters {
    static final int QR_REQUEST = 7131;

    private final MainActivity app;
    private final WebQuizReceiver connection;

    WebClassRosters(MainActivity app) {
        this.app = app;
        connection = new WebQuizReceiver(app);
    }

    void open() throws Exception {
        String code = connection.credential();
        // An empty credential means no link yet, so the linking flow starts and no screen is
        // drawn.
        if (code.isEmpty()) { connection.link(true); return; }
        JSONObject classes = app.object("classes");
        // ids and labels are parallel lists in key order, so a dialog index maps back to its class
        // id.
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        for (Iterator<String> it = classes.keys(); it.hasNext();) {
            String id = it.next(); JSONObject c = classes.getJSONObject(id);
            ids.add(id);
            String subject = c.optString("subject");
            labels.add(c.getString("name") + (subject.isEmpty() ? "" : " · " + subject)
                + " · " + c.getJSONArray("students").length() + " leerders");
        }
        app.styledScreen("Laai klaslyste op na ClassRanger");
        app.label("Kies die klasse wat jy op ClassRanger wil stoor of bywerk.");
        app.button("Kies klasse", () -> {
            // The checked array is shared by the tick listener and the upload handler; the
            // listener enables the upload button only while at least one box is ticked.
            boolean[] checked = new boolean[ids.size()];
            AlertDialog.Builder dialog = new AlertDialog.Builder(app).setTitle("Kies klasse")
                .setMultiChoiceItems(labels.toArray(new String[0]), checked,
                    (d, which, value) -> {
                        checked[which] = value;
                        boolean selected = false;
                        for (boolean check : checked) selected |= check;
                        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(selected);
                    })
                .setNegativeButton("Kanselleer", null);
            String savedCode = code;
            // Selected classes are copied from the classes object read when the screen opened, and
            // the upload runs inside app.safe.
            dialog.setPositiveButton("Laai op", (d, which) -> app.safe(() -> {
                    JSONArray selected = new JSONArray();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            String id = ids.get(i);
                            selected.put(copyClass(id, classes.getJSONObject(id)));
                        }
                    }
                    upload(savedCode, selected);
                })).show().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        });
        app.button("Terug", app::classrooms);
    }

    /**
     * Each student is sent as a name and a derived id only; a missing grade becomes 0 and a
     * missing subject an empty string.
     */
    private static JSONObject copyClass(String classId, JSONObject source) throws Exception {
        JSONArray students = source.getJSONArray("students"),
            copy = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            copy.put(new JSONObject()
                .put("name", student.getString("name"))
                .put("id", learnerId(classId, student.getString("code"))));
        }
        return new JSONObject().put("id", classId)
            .put("name", source.getString("name"))
            .put("subject", source.optString("subject"))
            .put("grade", source.optInt("grade"))
            .put("students", copy);
    }

    private static String learnerId(String classId, String code) throws Exception {
        // SHA-256 over a fixed prefix, the class id and the student's code, so the same class and
        // code always give the same 64-character id on each upload.
        byte[] hash = MessageDigest.getInstance("SHA-256")
            .digest(("ClassPower PaperScore 1:" + classId + ":" + code)
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits; masking with 0xff keeps a negative byte
            // such as 0xA0 from sign-extending, giving "a0".
            id.append(Character.forDigit((b & 0xff) >>> 4, 16));
            id.append(Character.forDigit(b & 0x0f, 16));
        }
        return id.toString();
    }

    private void upload(String code, JSONArray classes) throws Exception {
        JSONObject request = new JSONObject().put("code", code).put("classes", classes);
        app.styledScreen("Laai klaslyste op na ClassRanger");
        app.label("Laai klaslyste op…");
        // The network call runs off the UI thread, and each outcome is passed to show().
        new Thread(() -> {
            try {
                JSONObject response = WebQuizReceiver.post("phone-rosters", request);
                int saved = response.getInt("saved"), year = response.getInt("year");
                show(saved + (saved == 1 ? " klaslys" : " klaslyste")
                    + " gestoor vir " + year + ".", false);
            } catch (WebQuizReceiver.Unlinked unlinked) {
                show("Die webkoppeling het verval. Skandeer ’n nuwe QR-kode.", true);
            } catch (Exception error) {
                show("Oplaai het misluk. " + (error instanceof IOException
                    ? "Kontroleer jou internetverbinding en probeer weer."
                    : error.getMessage()), false);
            }
        }, "ClassPower klaslyste").start();
    }

    private void show(String message, boolean unlinked) {
        app.runOnUiThread(() -> {
            // The thread may finish after the user has left, so nothing is drawn on a finishing or
            // destroyed activity.
            if (app.isFinishing() || app.isDestroyed()) return;
            app.styledScreen("Laai klaslyste op na ClassRanger");
            app.label(message);
            if (unlinked) app.button("Koppel ClassPower", () -> connection.link(true));
            app.button("Terug", app::classrooms);
        });
    }
}
