/*
 * Supplies the shared phone builders, class state and quiz-issuing helpers that the other tests
 * use, and runs two quiz journeys from teacher to learner. One journey sends a two-question quiz
 * as a file, shows that another number cannot open it, and grades the returned answer on a teacher
 * phone rebuilt from saved state. The other turns a web math question into a class quiz and checks
 * that the learner's copy holds neither the marking guide nor the hidden expression. The radios
 * and Do Not Disturb are set before each test.
 */
package za.co.renvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class QuizJourneyTest {
    /**
     * Thandi's number and code, shared by teacherState, learnerPhone and the other test classes.
     */
    static final String LEARNER = "+27821234567", CODE = "0123456789abcdef0123456789abcdef";

    /** A phone whose saved app data is this state, with its radios off and Do Not Disturb on. */
    static MainActivity phone(JSONObject state) {
        Application context = RuntimeEnvironment.getApplication();
        // The state is written under "state" in the "classroom-v1" preferences with commit, which
        // returns only after the write, so the activity built next reads it at setup.
        context.getSharedPreferences("classroom-v1", Context.MODE_PRIVATE).edit().putString("state", state.toString()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Before public void radiosOff() {
        Screen.wifi(false);
        Screen.bluetooth(false);
        Screen.doNotDisturb(true);
        // The Bluetooth connect permission is granted before each test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Thandi's phone, registered with her number and code. */
    static MainActivity learnerPhone() throws Exception {
        return phone(new JSONObject().put("role", "student").put("phone", LEARNER).put("code", CODE));
    }

    static JSONObject teacherState() throws Exception {
        // Class c1, named 8A, is selected and holds only Thandi.
        return new JSONObject().put("role", "teacher").put("selectedClass", "c1").put("classes", new JSONObject().put("c1",
                new JSONObject().put("name", "8A").put("students", new JSONArray()
                        .put(new JSONObject().put("name", "Thandi Mokoena").put("phone", LEARNER).put("code", CODE)))));
    }

    /** The quiz below, under open rules. */
    static String issue(MainActivity teacher) throws Exception { return issue(teacher, openRules()); }

    /** Open since a minute ago, for ten more minutes, graded by the teacher. */
    static JSONObject openRules() throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("opensAt", now - 60_000).put("closesAt", now + 600_000).put("gradingMode", "teacher");
    }

    /** The phone's clock, which an attempt reads from its uptime, runs on past a quiz's close without waiting for it. */
    static void pastClose() {
        // Eleven minutes of main-looper time pass, one more than the ten-minute window of
        // openRules.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(11));
    }

    /** A two-question quiz built by the editors' builders and issued to class 8A under these rules; returns its edition id. */
    static String issue(MainActivity teacher, JSONObject rules) throws Exception {
        // The correct option is index 1, "4", and the short question accepts "four". The journey
        // types "Four" and still scores 2.
        JSONObject choice = BasicBuilder.draft("choice", null).put("text", "2 + 2 = ?").put("options", new JSONArray().put("3").put("4")).put("correct", 1);
        JSONObject words = BasicBuilder.draft("short", null).put("text", "Write 4 in words.").put("accepted", new JSONArray().put("four"));
        return issue(teacher, new JSONObject().put("id", "draft-1").put("title", "Getalle").put("subject", "Wiskunde").put("term", "1")
                .put("questions", new JSONArray().put(BasicBuilder.question(choice)).put(BasicBuilder.question(words))), rules);
    }

    static String issue(MainActivity teacher, JSONObject quiz, JSONObject rules) throws Exception {
        long now = System.currentTimeMillis();
        String library = QuizLibrary.save(teacher.state, "", quiz, now);
        // The quiz is issued to class c1 only, and the first edition id is returned.
        String id = QuizLibrary.issue(teacher.state, library, Collections.singletonList("c1"), rules, now).getString(0);
        // Persisted so the issued quiz is in the teacher's saved state.
        teacher.persist();
        return id;
    }

    @Test public void aQuizReachesTheLearnerAndTheAnswerComesBackGraded() throws Exception {
        MainActivity teacher = phone(teacherState());
        String id = issue(teacher);
        teacher.shareTest(id);
        String packet = new Screen(teacher).shared();
        // The teacher's state is kept as issued, before any answer arrives.
        String teacherData = teacher.state.toString();

        // This phone has the same code but another number, so the packet holds no entry for it.
        MainActivity stranger = phone(new JSONObject().put("role", "student").put("phone", "+27831112222").put("code", CODE));
        new Screen(stranger).share("Getalle.cquiz", packet);
        new Screen(stranger).tap("Maak oop");
        assertTrue(new Screen(stranger).text().contains("This file has no quiz for your registered number"));

        MainActivity learner = learnerPhone();
        Screen screen = new Screen(learner);
        screen.share("Getalle.cquiz", packet);
        screen.tap("Maak oop");
        screen.tap("Maak oop · Getalle");
        screen.tap("4");
        screen.type("1", "Four");
        screen.tap("Finaliseer antwoorde");
        // Time passes beyond the close before the learner submits.
        pastClose();
        screen.tap("OK");
        screen.tap("Toetsvordering · Getalle");
        screen.tap("Dien in");
        String answer = screen.shared();

        // A teacher phone rebuilt from the saved state is enough to open and grade the answer
        // file.
        MainActivity back = phone(new JSONObject(teacherData));
        Screen desk = new Screen(back);
        desk.share("Antwoorde.canswer", answer);
        desk.tap("Maak oop");
        assertTrue(desk.text().contains("Answers received from Thandi Mokoena"));
        JSONObject result = back.object("results").getJSONObject(id + "|" + LEARNER);
        assertEquals(2.0, result.getDouble("score"), 0);
        // Neither question is marked by hand, so there is no manual maximum.
        assertEquals(0.0, result.getDouble("manualMax"), 0);
    }

    @Test public void aWebMathQuestionReachesTheLearnerWithoutTheGuideOrTheHiddenExpression() throws Exception {
        JSONObject math = new JSONObject().put("mode", "live").put("latex", "A = \\frac{1}{2} b h").put("variables", new JSONArray().put("b").put("h"))
                .put("expression", "{b}*{h}/2").put("show", false);
        // The web quiz's id is "web-" followed by 52 letters. It has one math question worth 3
        // points with a marking answer and a hidden expression.
        JSONObject web = new JSONObject().put("id", "web-" + "a".repeat(52)).put("title", "Oppervlak").put("grade", 8).put("subject", "Wiskunde")
                .put("questions", new JSONArray().put(new JSONObject().put("type", "math").put("text", "Bereken die oppervlak.").put("points", 3).put("answer", "A = 12").put("math", math)));
        MainActivity teacher = phone(teacherState());
        String id = issue(teacher, WebQuizReceiver.toClassPower(web), openRules());
        teacher.shareTest(id);
        String packet = new Screen(teacher).shared();

        MainActivity learner = learnerPhone();
        Screen screen = new Screen(learner);
        screen.share("Oppervlak.cquiz", packet);
        screen.tap("Maak oop");
        // The learner's stored copy is read straight from state after the packet is opened.
        JSONObject question = learner.object("quizzes").getJSONObject(id).getJSONObject("quiz").getJSONArray("questions").getJSONObject(0);
        assertFalse(question.has("markingGuide"));
        assertFalse(question.getJSONObject("math").has("expression"));
        screen.tap("Maak oop · Oppervlak");
        assertTrue(screen.text().contains("1. Bereken die oppervlak."));
        assertTrue(Screen.find(learner.getWindow().getDecorView(), android.webkit.WebView.class) != null);

        // A LaTeX string of only a space makes the conversion fail with the math-question message.
        math.put("latex", " ");
        try { WebQuizReceiver.toClassPower(web); fail(); } catch (Exception e) { assertEquals("Ongeldige wiskundevraag.", e.getMessage()); }
    }
}
