/*
 * Walks a writing task from teacher to learner and back under Robolectric. A teacher phone makes a
 * paragraph task and shares it. A learner phone opens that shared file, answers it and shares the
 * answer. A third phone, started from the teacher's saved state, opens the answer. It then takes
 * two answer files picked together through an activity result, and checks that one is saved and
 * one is refused.
 */
package za.co.renvolia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WritingTasksTest {
    @Test public void aTaskGoesOutAndTheLearnersAnswerComesBack() throws Exception {
        MainActivity teacher = QuizJourneyTest.phone(QuizJourneyTest.teacherState());
        Screen desk = new Screen(teacher);
        desk.tap("Skryfopdragte");
        desk.tap("Nuwe skryfopdrag");
        desk.choose("Paragraaf");
        desk.type("Titel", "My vakansie");
        desk.type("Opdrag", "Skryf ’n paragraaf oor jou vakansie.");
        desk.tap("Stoor en deel met die klas");
        String task = desk.shared();
        // Taken as text here, so the third phone starts from the teacher's data as it stood once
        // the task was shared.
        String teacherData = teacher.state.toString();

        MainActivity learner = QuizJourneyTest.learnerPhone();
        Screen screen = new Screen(learner);
        screen.share("Skryfopdrag.json", task);
        screen.tap("Maak oop");
        assertTrue(screen.text().contains("Paragraaf · My vakansie"));
        screen.type("1", "Ons het see toe gegaan.");
        screen.tap("Stoor en stuur · My vakansie");
        String answer = screen.shared();

        MainActivity back = QuizJourneyTest.phone(new JSONObject(teacherData));
        desk = new Screen(back);
        desk.share("Skryfantwoord.json", answer);
        desk.tap("Maak oop");
        assertTrue(desk.text().contains("Thandi Mokoena:\nOns het see toe gegaan."));

        // Answer files picked together: one is not a writing file and is refused, the other is saved.
        desk.tap("Ontvang antwoordlêers");
        // The tap started a file picker for a result; this takes that request so the picked files
        // can be handed back to it.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(back).getNextStartedActivityForResult();
        Uri good = Uri.parse("content://test/answer"), bad = Uri.parse("content://test/other");
        Shadows.shadowOf(back.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
        // This stream holds a file of kind "quiz", which the assertions expect to be refused.
        Shadows.shadowOf(back.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("{\"version\":1,\"kind\":\"quiz\"}".getBytes(StandardCharsets.UTF_8)));
        // Both URIs go in one ClipData, the way several picked files come back together.
        ClipData clip = ClipData.newRawUri("a", good); clip.addItem(new ClipData.Item(bad));
        Intent picked = new Intent(); picked.setClipData(clip);
        Shadows.shadowOf(back).receiveResult(request.intent, Activity.RESULT_OK, picked);
        // Runs what the result posted to the main thread before the screen is read.
        ShadowLooper.idleMainLooper();
        assertTrue(desk.text().contains("1 skryflêer(s) ontvang."));
        assertTrue(desk.text().contains("Dié lêer is nie ’n skryfopdrag of skryfantwoord nie."));
    }
}
