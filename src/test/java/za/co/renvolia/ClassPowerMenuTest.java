/*
 * Walks a teacher through the ClassPower menu screens and a learner through their own entry to
 * them, driving each by tapping button labels and typing into fields by hint. It also saves a
 * teacher backup on one phone and restores it on a fresh one, after that phone has refused a file
 * that is not a backup. Each phone starts from a state written by QuizJourneyTest.phone, so the
 * shared helpers there set the class and learner.
 */
package za.co.renvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassPowerMenuTest {
    @Test public void theTeacherOpensClassPowerForAVoteACleaningRosterAndATextbook() throws Exception {
        // The teacher's profile is added on top of the standard class 8A state, which holds one
        // learner.
        JSONObject state = QuizJourneyTest.teacherState().put("teacherProfile", new JSONObject().put("id", "t1").put("name", "Mev. Botha"));
        JSONArray students = state.getJSONObject("classes").getJSONObject("c1").getJSONArray("students");
        // Adds learners "+27821234562" to "+27821234564" next to Thandi's "+27821234567", so the
        // class has four distinct phones.
        for (int i = 2; i <= 4; i++) students.put(new JSONObject().put("name", "Leerder " + i).put("phone", "+2782123456" + i).put("code", QuizJourneyTest.CODE));
        Screen screen = new Screen(QuizJourneyTest.phone(state));
        screen.tap("ClassPower");
        screen.tap("Stemdag / Vote");
        screen.tap("Nuwe klasstemming");
        screen.type("Onderwerp", "Klasuitstappie");
        screen.type("Opsies · een per reël", "Dieretuin\nMuseum");
        screen.tap("Skep en open stemming");
        // A newly opened vote shows no votes accepted out of the four learners.
        assertTrue(screen.text().contains("Stemme aanvaar: 0 / 4"));
        // Two taps on Terug lead back from the vote screen to the ClassPower menu.
        screen.tap("Terug");
        screen.tap("Terug");
        screen.tap("Skoonmaakregister");
        screen.tap("Stel spanne op / hersien rooster");
        screen.tap("Stoor spanindeling");
        // Saving the team split for the first time shows version 1.
        assertTrue(screen.text().contains("weergawe 1"));
        screen.tap("Terug");
        screen.tap("Handboekbeheer");
        screen.tap("Department book list");
        screen.type("Grade e.g. 8", "8");
        screen.type("Subject e.g. Afrikaans FAL", "Wiskunde");
        screen.type("Book title", "Platinum Wiskunde");
        screen.type("Edition", "2");
        screen.type("Department / supplied by", "DBE");
        screen.tap("Add title");
        // A title is listed under "Grade · subject" followed by "title · edition" on the next
        // line.
        assertTrue(screen.text().contains("Grade 8 · Wiskunde\nPlatinum Wiskunde · 2"));
    }

    @Test public void aLearnerReachesTheirRegistersThroughClassPower() throws Exception {
        Screen screen = new Screen(QuizJourneyTest.learnerPhone());
        screen.tap("ClassPower");
        screen.tap("Terug");
        screen.tap("My registers en Siekeboeg/Siektesertifikaat");
        // A learner with no received registers sees the empty message.
        assertTrue(screen.text().contains("Nog geen klasregisters ontvang nie."));
    }

    @Test public void aSavedBackupIsRestoredOnAnotherRunAndOtherFilesAreRefused() throws Exception {
        Screen screen = new Screen(QuizJourneyTest.phone(QuizJourneyTest.teacherState()));
        screen.tap("Klasse");
        screen.tap("Instellings en rugsteun");
        screen.tap("Stoor rugsteun van onderwyserdata");
        screen.tap("Stoor");
        // The text of the backup file that was just saved is kept for the restore on the other
        // phone.
        String backup = screen.save();

        // The second phone knows only that it is a teacher's, with no classes.
        MainActivity fresh = QuizJourneyTest.phone(new JSONObject().put("role", "teacher"));
        Screen other = new Screen(fresh);
        other.tap("Klasse");
        other.tap("Instellings en rugsteun");
        other.tap("Herstel rugsteun van onderwyserdata");
        // A JSON file whose role is student is refused with a message, and OK dismisses it.
        other.pick("notes.json", "{\"role\":\"student\"}");
        assertTrue(other.text().contains("Not a teacher backup."));
        other.tap("OK");
        other.tap("Herstel rugsteun van onderwyserdata");
        other.pick("teacher-private-backup.json", backup);
        other.tap("Restore");
        // After the restore, the selected class on the fresh phone has Thandi as its first
        // learner.
        assertEquals("Thandi Mokoena", Classrooms.selected(fresh.state).getJSONArray("students").getJSONObject(0).getString("name"));
    }
}
