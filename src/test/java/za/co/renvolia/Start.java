/*
 * The start runner (not part of the default test run): starts the school site stand-in
 * (stubs/school-site), boots MainActivity under Robolectric, prints its screen, then carries out
 * the steps in -Dsteps, separated by " | ", printing the screen after each. Steps: "tap TEXT",
 * "type FIELD = TEXT" (field number or hint), "choose ITEM", "back", "pick NAME = FILE" (answer
 * the open file picker with FILE), "share NAME = FILE" (open FILE in the app), "scan TEXT" (the
 * scanner's result), "nearby FILE" (a frame from a nearby phone, whose JSON is in FILE; frames the
 * app sends are printed), "saved FILE" (answer the open save dialog), "shared FILE" (the file the
 * app shared last; both print the file and write it to FILE), "setting NAME = on|off" (the
 * phone's wifi, bluetooth or dnd, Do Not Disturb) and "wait MINUTES" (the phone's clock runs on).
 * With -Dphone=NAME the phone starts from the data it kept at the end of its last run under that
 * name, in target/phones/NAME.json, and keeps its data there again; without it the app's data
 * lasts for the run. A step that begins "NAME: " goes to the phone of that name, booted and kept
 * the same way; the phones of one run meet in one nearby room (Room) and share the phone
 * settings. The site keeps what phones send it in target/phones/school-site.json.
 */
package za.co.renvolia;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import schoolsite.SchoolSite;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] PREFERENCES = {"classroom-v1", "assessment_power_connection"};
    private static BleClassroomLink.Events events;

    /** One phone of the run: its activity and screen, and the school-account link that it keeps apart from the other phones'. */
    private static final class Phone {
        MainActivity app; Screen screen; JSONObject connection;
    }

    @Test public void run() throws Exception {
        SchoolSite.start(Paths.get("stubs/school-site/school.json"), Paths.get("target/phones/school-site.json"));
        String steps = System.getProperty("steps", "").trim(), only = System.getProperty("phone", "").trim();
        List<String[]> plan = new ArrayList<>();
        Map<String, Phone> phones = new LinkedHashMap<>();
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+\\|\\s+")) {
            Matcher named = Pattern.compile("([\\w-]+):\\s+(.+)").matcher(step);
            plan.add(named.matches() ? new String[] {named.group(1), named.group(2)} : new String[] {only, step});
            phones.put(plan.get(plan.size() - 1)[0], new Phone());
        }
        if (phones.isEmpty()) phones.put(only, new Phone());
        // Phones named in the steps meet in one room; one phone alone prints its frames and takes "nearby FILE".
        if (phones.size() > 1 || !phones.containsKey(only)) NearbyClassroom.transport = new Room();
        else NearbyClassroom.transport = (context, listener) -> {
            events = listener;
            return new NearbyClassroom.Link() {
                public void advertise(String id) { System.out.println("· nearby: advertising " + id); }
                public void discover(String id) { System.out.println("· nearby: looking for " + id); }
                public void send(String endpoint, byte[] frame, long token) { System.out.println("· nearby → " + new String(frame, StandardCharsets.UTF_8)); listener.sent(endpoint, token); }
                public void drop(String endpoint) { listener.disconnected(endpoint); }
                public void close() { }
            };
        };
        Screen.allowNearby();
        for (Map.Entry<String, Phone> entry : phones.entrySet()) {
            Path kept = kept(entry.getKey());
            JSONObject data = kept != null && Files.exists(kept) ? new JSONObject(Files.readString(kept)) : new JSONObject();
            for (String name : PREFERENCES) restore(name, data.optJSONObject(name));
            Phone phone = entry.getValue();
            phone.app = Robolectric.buildActivity(MainActivity.class).setup().get();
            phone.screen = new Screen(phone.app);
            phone.connection = entries(PREFERENCES[1]);
            System.out.println("=== start" + (entry.getKey().isEmpty() ? "" : " · phone " + entry.getKey()) + "\n" + phone.screen.text());
        }
        try {
            for (String[] planned : plan) {
                Phone phone = phones.get(planned[0]);
                Screen screen = phone.screen;
                String step = planned[1], verb = step.split(" ", 2)[0], rest = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
                String[] pair = rest.split("\\s*=\\s*", 2);
                String file = null;
                // The phones share the preference files: the school-account link in them is this phone's while it takes the step.
                restore(PREFERENCES[1], phone.connection);
                switch (verb) {
                    case "tap": screen.tap(rest); break;
                    case "type": screen.type(pair[0], pair.length > 1 ? pair[1] : ""); break;
                    case "choose": screen.choose(rest); break;
                    case "back": screen.back(); break;
                    case "pick": screen.pick(pair[0], read(pair[1])); break;
                    case "share": screen.share(pair[0], read(pair[1])); break;
                    case "scan": screen.scan(rest); break;
                    case "saved": file = screen.save(); break;
                    case "shared": file = screen.shared(); break;
                    case "setting": setting(pair[0], pair.length > 1 && pair[1].equals("on")); break;
                    case "wait": Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(rest))); break;
                    case "nearby":
                        if (events == null) throw new AssertionError("No nearby session is open.");
                        events.connected("ble-1");
                        events.received("ble-1", read(rest).getBytes(StandardCharsets.UTF_8));
                        org.robolectric.shadows.ShadowLooper.idleMainLooper();
                        break;
                    default: throw new AssertionError("Unknown step: " + step);
                }
                if (file != null) {
                    Files.writeString(Paths.get(rest), file);
                    System.out.println("· file " + rest + ":\n" + file);
                }
                String toast = ShadowToast.getTextOfLatestToast();
                System.out.println("=== " + (planned[0].isEmpty() ? "" : planned[0] + ": ") + step + "\n" + screen.text() + (toast == null ? "" : "(toast: " + toast + ")\n"));
                phone.connection = entries(PREFERENCES[1]);
            }
        } finally {
            for (Map.Entry<String, Phone> entry : phones.entrySet()) {
                Path kept = kept(entry.getKey());
                if (kept == null) continue;
                Files.createDirectories(kept.getParent());
                Files.writeString(kept, keep(entry.getValue()).toString(1));
            }
        }
    }

    private static Path kept(String phone) { return phone.isEmpty() ? null : Paths.get("target/phones", phone + ".json"); }

    /** The phone's own settings that the app checks: wifi, bluetooth and dnd (Do Not Disturb). */
    private static void setting(String name, boolean on) {
        switch (name) {
            case "wifi": Screen.wifi(on); break;
            case "bluetooth": Screen.bluetooth(on); break;
            case "dnd": Screen.doNotDisturb(on); break;
            default: throw new AssertionError("Unknown setting: " + name);
        }
    }

    /** The phone's app data: its state from its own activity, and its school-account link, all strings. */
    private static JSONObject keep(Phone phone) throws Exception {
        return new JSONObject().put(PREFERENCES[0], new JSONObject().put("state", phone.app.state.toString())).put(PREFERENCES[1], phone.connection);
    }

    /** The entries of a preference file, all strings. */
    private static JSONObject entries(String name) throws Exception {
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, ?> entry : prefs(name).getAll().entrySet()) entries.put(entry.getKey(), String.valueOf(entry.getValue()));
        return entries;
    }

    /** Replaces the entries of a preference file with these (none when null). */
    private static void restore(String name, JSONObject entries) throws Exception {
        SharedPreferences.Editor editor = prefs(name).edit().clear();
        for (Iterator<String> keys = entries == null ? java.util.Collections.emptyIterator() : entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, entries.getString(key));
        }
        editor.commit();
    }

    private static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE); }

    private static String read(String file) throws Exception { return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8); }
}
