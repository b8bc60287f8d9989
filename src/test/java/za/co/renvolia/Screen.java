/*
 * Drives MainActivity the way a person does, for the start runner and the tests: prints the
 * visible text of the screen and of an open dialog, taps the view or dialog button with a text,
 * types into a field, chooses a spinner item, and hands the activity a picked or shared file or a
 * scanned code. Each look at the screen first waits for the app's network calls to finish.
 */
package za.co.renvolia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

final class Screen {
    private final MainActivity app;
    Screen(MainActivity app) { this.app = app; }

    /** The phone's user has allowed nearby devices. */
    static void allowNearby() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    /** The phone's Wi-Fi, Bluetooth and Do Not Disturb, which the app checks around a quiz. */
    static void wifi(boolean on) { RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(on); }
    static void bluetooth(boolean on) {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }
    static void doNotDisturb(boolean on) {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Shadows.shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(on ? NotificationManager.INTERRUPTION_FILTER_PRIORITY : NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    /** The first view of this type in the tree under view, depth first, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = find(((ViewGroup) view).getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    /** The dialog that this phone shows last, when phones share the run. */
    private Dialog dialog() {
        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context owner = d.getContext();
            while (owner instanceof android.content.ContextWrapper && owner != app) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (d.isShowing() && owner == app) shown = d;
        }
        return shown;
    }

    private static void views(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
    }

    /** Lets the app's own background threads (its network calls) finish and their results reach the screen. */
    static void settle() {
        for (boolean busy = true; busy; ) {
            // Threads listed before the looper runs have either posted their results already, or
            // are waited for and the looper runs again; so do threads started while it ran, and
            // what a thread that started and ended meanwhile left in the queue.
            List<Thread> running = networkThreads();
            ShadowLooper.idleMainLooper();
            busy = !running.isEmpty() || !networkThreads().isEmpty() || !ShadowLooper.shadowMainLooper().isIdle();
            for (Thread thread : running)
                try { thread.join(60_000); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static List<Thread> networkThreads() {
        List<Thread> out = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("ClassPower ") && thread.isAlive()) out.add(thread);
        return out;
    }

    private List<View> visible() {
        settle();
        List<View> out = new ArrayList<>();
        Dialog d = dialog();
        views(d != null ? d.getWindow().getDecorView() : app.getWindow().getDecorView(), out);
        return out;
    }

    String text() {
        StringBuilder b = new StringBuilder();
        int field = 0;
        for (View v : visible()) {
            if (v instanceof EditText) b.append("  [field ").append(++field).append(": ").append(((EditText) v).getHint()).append(" = ").append(((EditText) v).getText()).append("]\n");
            else if (v instanceof CheckBox) b.append("  [").append(((CheckBox) v).isChecked() ? "x" : " ").append("] ").append(((CheckBox) v).getText()).append('\n');
            else if (v instanceof Button) b.append("  (").append(((Button) v).getText()).append(")\n");
            else if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
            else if (v instanceof Spinner) {
                Spinner s = (Spinner) v; b.append("  [choice:");
                for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) b.append(i == s.getSelectedItemPosition() ? " *" : " ").append(s.getAdapter().getItem(i));
                b.append("]\n");
            } else if (v instanceof ListView) {
                ListView l = (ListView) v;
                for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) b.append("  (").append(l.getAdapter().getItem(i)).append(")\n");
            }
        }
        return b.toString();
    }

    /** Taps the button or view whose text is this, or failing that the first that contains it. */
    void tap(String label) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) d;
            ListView list = alert.getListView();
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (String.valueOf(list.getAdapter().getItem(i)).contains(label)) { list.performItemClick(list.getChildAt(i), i, i); ShadowLooper.idleMainLooper(); return; }
        }
        List<View> views = visible();
        for (int pass = 0; pass < 2; pass++)
            for (View v : views)
                if (v instanceof TextView && !(v instanceof EditText) && (pass == 0 ? ((TextView) v).getText().toString().equals(label) : ((TextView) v).getText().toString().contains(label))) {
                    v.performClick(); ShadowLooper.idleMainLooper(); return;
                }
        throw new AssertionError("Nothing shows \"" + label + "\":\n" + text());
    }

    /** Types into the n-th field (counted from 1) or into the field with this hint. */
    void type(String field, String value) {
        int n = 0;
        for (View v : visible())
            if (v instanceof EditText && (String.valueOf(++n).equals(field) || String.valueOf(((EditText) v).getHint()).equals(field))) { ((EditText) v).setText(value); return; }
        throw new AssertionError("No field " + field + ":\n" + text());
    }

    void choose(String item) {
        for (View v : visible())
            if (v instanceof Spinner) {
                Spinner s = (Spinner) v;
                for (int i = 0; i < s.getAdapter().getCount(); i++) if (String.valueOf(s.getAdapter().getItem(i)).equals(item)) { s.setSelection(i); ShadowLooper.idleMainLooper(); return; }
            }
        throw new AssertionError("No choice " + item + ":\n" + text());
    }

    void back() { Dialog d = dialog(); if (d != null) d.dismiss(); else app.onBackPressed(); ShadowLooper.idleMainLooper(); }

    private static Uri document(String name, byte[] content) {
        Uri uri = Uri.parse("content://za.co.renvolia.test/" + Uri.encode(name));
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(content));
        return uri;
    }
    private static Uri document(String name, String content) { return document(name, content.getBytes(StandardCharsets.UTF_8)); }

    /** Answers the document picker that the app opened last with this file. */
    void pick(String name, String content) { pick(name, content.getBytes(StandardCharsets.UTF_8)); }
    void pick(String name, byte[] content) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(app).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("No picker is open.");
        Shadows.shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document(name, content)));
        ShadowLooper.idleMainLooper();
    }

    /** Answers the save dialog that the app opened last and returns what the app wrote. */
    String save() {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(app).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("No save dialog is open.");
        Uri uri = Uri.parse("content://za.co.renvolia.test/saved");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Shadows.shadowOf(app.getContentResolver()).registerOutputStream(uri, out);
        Shadows.shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Opens the file in the app, as when it is shared to it from another app. */
    void share(String name, String content) {
        app.onNewIntent(new Intent(Intent.ACTION_VIEW).setData(document(name, content)));
        ShadowLooper.idleMainLooper();
    }

    /** The text of the file the app shared last, read from where its share intent points. */
    String shared() throws Exception {
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        if (chooser == null) throw new AssertionError("Nothing was shared:\n" + text());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = (share == null ? chooser : share).getParcelableExtra(Intent.EXTRA_STREAM);
        java.io.File file = new java.io.File(new java.io.File(app.getFilesDir(), "outgoing"), uri.getPathSegments().get(0) + "/" + uri.getLastPathSegment());
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Answers the scanner that the app opened last with this code. */
    void scan(String contents) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(app).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("No scanner is open.");
        Shadows.shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        ShadowLooper.idleMainLooper();
    }
}
