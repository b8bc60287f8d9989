/*
 * The start runner (not part of the default test run): boots MainActivity under Robolectric,
 * prints its screen, then carries out the steps in -Dsteps, separated by " | ", printing the
 * screen after each. Steps: "tap TEXT", "type FIELD = TEXT" (field number or hint),
 * "choose ITEM", "back", "pick NAME = FILE" (answer the open file picker with FILE),
 * "share NAME = FILE" (open FILE in the app), "scan TEXT" (the scanner's result) and
 * "nearby FILE" (a frame from a nearby phone, whose JSON is in FILE; frames the app sends are
 * printed). The app's data lasts for the run.
 */
package za.co.renvolia;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static BleClassroomLink.Events events;

    @Test public void run() throws Exception {
        NearbyClassroom.transport = (context, listener) -> {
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
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen screen = new Screen(app);
        System.out.println("=== start\n" + screen.text());
        String steps = System.getProperty("steps", "").trim();
        if (steps.isEmpty()) return;
        for (String step : steps.split("\\s+\\|\\s+")) {
            String verb = step.split(" ", 2)[0], rest = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
            String[] pair = rest.split("\\s*=\\s*", 2);
            switch (verb) {
                case "tap": screen.tap(rest); break;
                case "type": screen.type(pair[0], pair.length > 1 ? pair[1] : ""); break;
                case "choose": screen.choose(rest); break;
                case "back": screen.back(); break;
                case "pick": screen.pick(pair[0], read(pair[1])); break;
                case "share": screen.share(pair[0], read(pair[1])); break;
                case "scan": screen.scan(rest); break;
                case "nearby":
                    if (events == null) throw new AssertionError("No nearby session is open.");
                    events.connected("ble-1");
                    events.received("ble-1", read(rest).getBytes(StandardCharsets.UTF_8));
                    org.robolectric.shadows.ShadowLooper.idleMainLooper();
                    break;
                default: throw new AssertionError("Unknown step: " + step);
            }
            String toast = ShadowToast.getTextOfLatestToast();
            System.out.println("=== " + step + "\n" + screen.text() + (toast == null ? "" : "(toast: " + toast + ")\n"));
        }
    }

    private static String read(String file) throws Exception { return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8); }
}
