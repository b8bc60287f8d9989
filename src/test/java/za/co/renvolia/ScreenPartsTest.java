/*
 * Checks single screens of the teacher's app on a phone with the sample teacher state: the class
 * roll, the attendance register with a sick note, the gradebook with its CSV export, and a picture
 * question whose targets are placed and answered by touch. touch lays a DropPicture out at 400 by
 * 300 pixels and sends a single up event at fractions of that size.
 */
package za.co.renvolia;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    /**
     * Fractions map onto the laid-out size: x 0.2 and y 0.2 land at 80, 60. Only an up event is
     * sent, with no down before it.
     */
    static void touch(DropPicture p, double x, double y) {
        // Lays the view out on every call so the fractions always map onto the same 400 by 300
        // area.
        p.layout(0, 0, 400, 300);
        p.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) (x * 400), (float) (y * 300), 0));
    }

    @Test public void theSelectedClassShowsItsRoll() throws Exception {
        MainActivity teacher = QuizJourneyTest.phone(QuizJourneyTest.teacherState());
        Screen screen = new Screen(teacher);
        screen.tap("Klasse");
        screen.tap("Choose / edit this class");
        screen.tap("View existing students");
        screen.tap("Alphabetical list");
        assertTrue(screen.text().contains("Thandi Mokoena"));
    }

    @Test public void attendanceAndASickNoteAreRecordedAndShownAgain() throws Exception {
        MainActivity teacher = QuizJourneyTest.phone(QuizJourneyTest.teacherState());
        Screen screen = new Screen(teacher);
        screen.tap("Klasse");
        screen.tap("Instellings en rugsteun");
        screen.tap("Klasregister · Siekeboeg/Siektesertifikaat");
        // Tapping the row changes Thandi's mark, so after saving the register reads 0 of 1
        // present.
        screen.tap("Thandi Mokoena · teenwoordig");
        screen.tap("Stoor register");
        screen.type("Siektesertifikaat of nota", "Griep, sertifikaat gesien");
        screen.tap("Voeg siekbrief by");
        assertTrue(screen.text().contains("0 van 1 teenwoordig"));
        assertTrue(screen.text().contains("Thandi Mokoena: "));
        assertTrue(screen.text().contains("Griep, sertifikaat gesien"));
    }

    @Test public void theGradebookShowsTheResultColumnAndExportsTheMarks() throws Exception {
        MainActivity teacher = QuizJourneyTest.phone(QuizJourneyTest.teacherState());
        // The id of the issued quiz, used to check that its result column counts.
        String id = QuizJourneyTest.issue(teacher);
        Screen screen = new Screen(teacher);
        screen.tap("Punte");
        screen.tap("Graad onbekend");
        screen.tap("8A");
        // The grid reads in order: the count header, its tick, surname, first name, D and the mark
        // 0/2.
        assertTrue(screen.text().contains("Tel vir uitslae\n✓\nMokoena\nThandi\nD\n0/2"));
        screen.tap("Voer uit");
        screen.tap("Sigblad (CSV)");
        screen.tap("Stoor op hierdie toestel");
        // CSV rows end in CRLF; 0/2 is exported as 0%.
        assertTrue(screen.save().contains("\r\nMokoena,Thandi,D,0/2,0%\r\n"));
        assertTrue(ResultColumns.counts(teacher.state, id));
        // A serve with no class snapshot still leaves the grid open, with no D for it.
        teacher.object("classSnapshots").remove(id);
        teacher.teacher();
        screen.tap("Punte");
        screen.tap("Graad onbekend");
        screen.tap("8A");
        assertTrue(screen.text().contains("Tel vir uitslae\n✓\nMokoena\nThandi\nKlastotaal"));
    }

    @Test public void aPictureQuestionWithTargetsIsMadeAndAnsweredByTapping() throws Exception {
        MainActivity teacher = QuizJourneyTest.phone(QuizJourneyTest.teacherState());
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 PNG that the picker hands back as the background picture.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String background = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        long now = System.currentTimeMillis();
        String library = QuizLibrary.save(teacher.state, "", new JSONObject().put("id", "draft-2").put("title", "Huis").put("subject", "Kuns").put("term", "1").put("questions", new JSONArray()), now);
        // Opens a new dragmarkers question in a freshly saved empty draft quiz.
        new TeacherQuestions(teacher, library, teacher::teacher).edit("", "dragmarkers");
        Screen screen = new Screen(teacher);
        screen.tap("Choose / replace background picture");
        screen.pick("huis.png", png.toByteArray());
        double[][] places = {{0.2, 0.2}, {0.5, 0.8}, {0.8, 0.4}};
        String[] names = {"1 · Roof", "2 · Door", "3 · Tree"};
        // Each target is chosen and then touched at its place: Roof at 80, 60, Door at 200, 240,
        // Tree at 320, 120.
        for (int i = 0; i < 3; i++) { screen.choose(names[i]); touch(Screen.find(teacher.getWindow().getDecorView(), DropPicture.class), places[i][0], places[i][1]); }
        assertTrue(screen.text().contains("3 · Tree · Position set") || !screen.text().contains("NOT SET"));
        screen.tap("Preview as student");
        // The preview answers only Roof and Door, at their set places, and leaves Tree unplaced.
        for (int i = 0; i < 2; i++) { screen.tap(new String[] {"Roof", "Door"}[i]); touch(Screen.find(teacher.getWindow().getDecorView(), DropPicture.class), places[i][0], places[i][1]); }
        screen.tap("Test marking");
        // Two of three targets answered give 3.33 out of 5.00, two thirds of the total.
        assertTrue(screen.text().contains("3.33 / 5.00"));
    }
}
