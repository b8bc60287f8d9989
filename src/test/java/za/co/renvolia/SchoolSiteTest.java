/*
 * Runs the journeys that reach the school's web site against a local site restarted before each
 * test from the sample school.json, driving phones through Screen taps and typed text.
 * pairedTeacher pairs a fresh phone with the first sample teacher's pairing code and takes over
 * the site's class, and most tests start from it. Assertions read screen text after Screen waits
 * for the app's network threads, and some also check the activity's stored state. The last test
 * moves the main looper's clock forward so a served quiz opens and its test time ends.
 */
package za.co.renvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import schoolsite.SchoolSite;

/** The jobs that talk to the school's web site, through the stand-in in stubs/school-site and its sample data. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSiteTest {
    /**
     * Reads the same file the site starts from, so codes taken from it are ones the site knows.
     */
    static JSONObject school() throws Exception { return new JSONObject(Files.readString(Paths.get("stubs/school-site/school.json"))); }

    /**
     * Restarts the site for every test so no pairing or upload carries over, and grants the nearby
     * permissions.
     */
    @Before public void site() throws Exception { SchoolSite.start(Paths.get("stubs/school-site/school.json"), null); Screen.allowNearby(); }

    /** A new phone linked to the sample teacher's school account, with the school's class taken over. */
    static MainActivity pairedTeacher() throws Exception {
        MainActivity teacher = QuizJourneyTest.phone(new JSONObject());
        Screen screen = new Screen(teacher);
        screen.tap("Onderwyser · koppel skoolrekening");
        // Takes the pairing code of the first teacher listed in the sample data.
        screen.type("Eenmalige kode", school().getJSONArray("teachers").getJSONObject(0).getString("pairingCode"));
        screen.tap("Koppel foon");
        screen.tap("Graad 8A · Wiskunde");
        return teacher;
    }

    @Test public void aTeacherPairsAndTakesOverTheSchoolsClassAndAWrongCodeIsRefused() throws Exception {
        Screen refused = new Screen(QuizJourneyTest.phone(new JSONObject()));
        refused.tap("Onderwyser · koppel skoolrekening");
        // A made-up code, "7." followed by 64 letters a, which the site has not issued; the phone
        // refuses it and asks for the account to be paired again.
        refused.type("Eenmalige kode", "7." + "a".repeat(64));
        refused.tap("Koppel foon");
        assertTrue(refused.text().contains("Koppel jou geverifieerde skoolrekening weer."));

        MainActivity teacher = pairedTeacher();
        // The class taken over from the sample site has four learners on its roll.
        assertTrue(new Screen(teacher).text().contains("4 leerlinge op die klaslys."));
        // The selected class now carries the site's class key as its schoolClaim.
        assertEquals("gr8a-wiskunde", Classrooms.selected(teacher.state).getString("schoolClaim"));
    }

    @Test public void theSharedClassListAndThePhonesClassListsAreUploaded() throws Exception {
        Screen screen = new Screen(pairedTeacher());
        screen.tap("Laai die gedeelde klaslys op");
        assertTrue(screen.text().contains("4 leerlinge in die gedeelde klaslys gestoor."));
        screen.tap("Terug");
        screen.tap("Laai klaslyste op na ClassRanger");
        screen.tap("Kies klasse");
        // Only this one class is chosen, so the upload reports 1 list.
        screen.tap("8A Wiskunde");
        screen.tap("Laai op");
        assertTrue(screen.text().contains("1 klaslys gestoor vir "));
    }

    @Test public void todaysTimetableAllowsARollCallAndItsIncidentsAreSynced() throws Exception {
        MainActivity teacher = pairedTeacher();
        Screen screen = new Screen(teacher);
        // Two Terug taps go back from the class screens pairedTeacher left open.
        screen.tap("Terug");
        screen.tap("Terug");
        screen.tap("Roll call");
        screen.tap("Refresh school timetable");
        screen.tap("Share roll call with this class");
        // The issued roll calls are keyed by session; after a single share the first key is that
        // session.
        JSONObject session = teacher.object("rollCallIssued").getJSONObject(teacher.object("rollCallIssued").keys().next());
        // As the link does when a learner's report carries a connection incident.
        teacher.queueClassIncident(session.getString("id"), session.getString("claim"), QuizJourneyTest.LEARNER, "Thandi Mokoena", session.getString("title"), System.currentTimeMillis(), "Wi-Fi on");
        // The one queued incident is sent, and the site confirms it.
        screen.tap("Sync incidents to WordPress");
        assertTrue(screen.text().contains("1 incidents confirmed by WordPress."));
    }

    @Test public void aQuizMadeOnTheSiteIsReceivedAfterScanningTheSitesCode() throws Exception {
        Screen screen = new Screen(QuizJourneyTest.phone(QuizJourneyTest.teacherState()));
        screen.tap("Ontvang webwerf Quiz");
        screen.tap("Skandeer QR-kode");
        // Gives the scanner the same pairing code pairedTeacher types, behind the classpower-pair:
        // prefix.
        screen.scan("classpower-pair:" + school().getJSONArray("teachers").getJSONObject(0).getString("pairingCode"));
        assertTrue(screen.text().contains("Foon gekoppel"));
        screen.tap("Terug");
        screen.tap("Ontvang webwerf Quiz");
        // The received heading and the quiz title sit on consecutive lines.
        assertTrue(screen.text().contains("Web Quiz ontvang\nBreuke en oppervlak"));
    }

    @Test public void aTypedSourceIsSentToTheSite() throws Exception {
        Screen screen = new Screen(pairedTeacher());
        screen.tap("Terug");
        screen.tap("Terug");
        screen.tap("Bou vrae uit Beginmateriaal");
        screen.tap("Tik of plak teks");
        screen.type("Beginmateriaal", "Hoofstuk 3: Breuke");
        screen.tap("Dien teks in by Assessment Power");
        assertTrue(screen.text().contains("Gestuur."));
    }

    /**
     * Idles the main looper for this long, running anything posted for that time.
     */
    private static void clock(Duration ahead) { Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(ahead); }

    /** Both phones and the site read the clock that the test runs on, which starts at today's time. */
    @Config(instrumentedPackages = {"za.co.renvolia", "schoolsite"})
    @Test public void aQuizServedOnlineIsAnsweredThroughTheLearnersMailboxAndGraded() throws Exception {
        // Sets the Android clock to now, so times the phones and site compare line up with the
        // real day.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        MainActivity teacher = pairedTeacher();
        Screen desk = new Screen(teacher);
        desk.tap("Terug");
        desk.tap("Terug");
        desk.tap("Ontvang webwerf Quiz");
        desk.tap("Terug");
        desk.tap("Bedien Toets");
        desk.choose("8");
        desk.choose("8A Wiskunde · Wiskunde");
        desk.choose("Breuke en oppervlak");
        desk.tap("Gaan voort");
        desk.tap("Stel tyd en duur");
        // The quiz starts in one minute, runs one minute and takes submissions for 60; 90 seconds
        // later it is open, and 2 minutes after that (at 3.5 minutes) its test time is over but
        // submission still is not.
        desk.type("Minute tot begintyd", "1");
        desk.type("Toetstyd in minute", "1");
        desk.type("Indiening in minute", "60");
        desk.tap("Bedien aanlyn via Assessment Power");
        desk.tap("Stuur");

        MainActivity learner = QuizJourneyTest.learnerPhone();
        Screen screen = new Screen(learner);
        // The learner checks once before the desk syncs and sends its open permission, then checks
        // again, so the second check picks up what the desk sent.
        screen.tap("Kontroleer aanlyn toetse");
        desk.tap("Sinkroniseer aanlyn");
        desk.tap("Sluit ontvangserkennings en stuur oopmaaktoestemming");
        screen.tap("Kontroleer weer");

        // The phone is put in Do Not Disturb with Wi-Fi and Bluetooth off before the quiz is
        // opened.
        Screen.doNotDisturb(true);
        Screen.wifi(false);
        Screen.bluetooth(false);
        clock(Duration.ofSeconds(90));
        screen.tap("Toetsvordering");
        screen.tap("Maak oop · Breuke en oppervlak");
        screen.tap("1/2");
        // "1" and "4" select the first and fourth visible fields, counted from 1.
        screen.type("1", "1/2");
        screen.type("4", "A = 12");
        screen.tap("Stoor en wag");
        clock(Duration.ofMinutes(2));
        screen.tap("Dien in");
        assertTrue(screen.text().contains("Indiening op die bediener gestoor."));

        desk.tap("Sinkroniseer aanlyn");
        // Step 6 is ticked with one submission out of one learner.
        assertTrue(desk.text().contains("✓  6. Antwoorde ingedien · 1/1"));
        String id = teacher.state.getString("activeTest");
        // Results are keyed by test id and learner joined with "|"; the graded score is 2.
        assertEquals(2.0, teacher.object("results").getJSONObject(id + "|" + QuizJourneyTest.LEARNER).getDouble("score"), 0);
    }
}
