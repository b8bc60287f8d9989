/*
 * Runs teacher and learner phones side by side over the nearby transport, with the radios and Do
 * Not Disturb switched per step and the main looper idled to let the link's timed work run. The
 * four journeys are a class-QR registration, a receipt-gated quiz, a roll call with its receipt
 * and incident, and a practice mark. The QR test decodes the code the teacher's screen draws and
 * forges a copy with a new key to show it is refused. Each test gets a new Room as the transport
 * from the @Before method.
 */
package za.co.renvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * Before each test a new Room becomes the transport and Screen.allowNearby is called.
     */
    @Before public void room() {
        NearbyClassroom.transport = new Room();
        Screen.allowNearby();
    }

    /** Reads the QR that the screen shows, as a learner's camera does. */
    private static String readQr(MainActivity app) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) Screen.find(app.getWindow().getDecorView(), ImageView.class).getDrawable()).getBitmap();
        // The bitmap is copied into an ARGB pixel array for ZXing. PURE_BARCODE is set because the
        // image holds only the code, with nothing around it.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test public void aLearnerRegistersWithTheClassQrAndAForgedQrIsRefused() throws Exception {
        // Class 8A carries a school claim and label and has no students yet.
        MainActivity teacher = QuizJourneyTest.phone(new JSONObject().put("role", "teacher").put("selectedClass", "c1").put("classes", new JSONObject().put("c1",
                new JSONObject().put("name", "8A").put("schoolClaim", "claim-8a").put("schoolLabel", "Hoërskool Renvolia · 8A").put("students", new JSONArray()))));
        Screen desk = new Screen(teacher);
        desk.tap("Klasse");
        desk.tap("Registrasie · Hoërskool Renvolia · 8A");
        desk.tap("Wys of stoor klas-QR vir druk");
        String qr = readQr(teacher);
        desk.tap("Terug");
        // The teacher's phone is left on the screen that receives applications.
        desk.tap("Ontvang aansoeke en gee kwitansies");

        MainActivity learner = QuizJourneyTest.phone(new JSONObject());
        Screen screen = new Screen(learner);
        screen.tap("Leerderregistrasie met klas-QR");
        screen.tap("Skandeer klas-QR");
        // A URL that is not a class QR is refused.
        screen.scan("https://example.org/not-a-class");
        assertTrue(screen.text().contains("Skandeer die onderwyser se klasregistrasie-QR."));
        screen.back();

        // The same class id under another key: the teacher's phone cannot prove it, so nothing is sent.
        JSONObject invite = new JSONObject(new String(Base64.getUrlDecoder().decode(qr.substring(qr.indexOf(':') + 1)), StandardCharsets.UTF_8));
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        invite.put("public", Base64.getUrlEncoder().withoutPadding().encodeToString(keys.generateKeyPair().getPublic().getEncoded()));
        screen.tap("Skandeer klas-QR");
        screen.scan(qr.substring(0, qr.indexOf(':') + 1) + Base64.getUrlEncoder().withoutPadding().encodeToString(invite.toString().getBytes(StandardCharsets.UTF_8)));
        screen.type("Jou volle naam", "Sipho Dlamini");
        screen.type("Jou selfoonnommer (+27)", "082 555 1234");
        screen.tap("Stuur registrasie-aansoek");
        assertTrue(screen.text().contains("Dié foon is nie die onderwyser se sessie nie."));
        // No application reaches the teacher's phone.
        assertEquals(0, teacher.object("schoolApplications").length());

        learner = QuizJourneyTest.phone(new JSONObject());
        screen = new Screen(learner);
        screen.tap("Leerderregistrasie met klas-QR");
        screen.tap("Skandeer klas-QR");
        screen.scan(qr);
        screen.type("Jou volle naam", "Sipho Dlamini");
        screen.type("Jou selfoonnommer (+27)", "082 555 1234");
        screen.tap("Stuur registrasie-aansoek");
        assertTrue(screen.text().contains("Aansoek ontvang."));
        // The desk already shows one application for the class.
        assertTrue(desk.text().contains("1 aansoeke ontvang vir dié klas."));

        desk.tap("Keur hangende aansoeke goed");
        desk.tap("Sipho Dlamini");
        desk.tap("Keur gekose aansoeke goed");
        screen.tap("Haal ontsluitkwitansie af");
        assertTrue(screen.text().contains("Ontsluitkwitansie ontvang."));
        // "082 555 1234" is stored as "+27825551234", and the receipt also sets the learner's
        // role.
        assertEquals("+27825551234", learner.state.getString("phone"));
        assertEquals("student", learner.state.getString("role"));
        assertEquals("Sipho Dlamini", Classrooms.selected(teacher.state).getJSONArray("students").getJSONObject(0).getString("name"));
    }

    /**
     * Turns Wi-Fi and Bluetooth on or off together.
     */
    private static void radios(boolean on) {
        Screen.wifi(on);
        Screen.bluetooth(on);
    }

    /** Both phones read the clock that the test runs on: the app's classes are instrumented and the clock starts at today's time. */
    @Config(instrumentedPackages = "za.co.renvolia")
    @Test public void aGatedQuizTravelsToTheLearnerOverTheLinkAndItsAnswersComeBack() throws Exception {
        // The system clock is set to the real current time, so the open and close times below fall
        // around the clock both phones read.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        radios(false);
        Screen.doNotDisturb(true);
        MainActivity teacher = QuizJourneyTest.phone(QuizJourneyTest.teacherState());
        MainActivity learner = QuizJourneyTest.learnerPhone();
        long now = System.currentTimeMillis();
        // The quiz opened a minute ago and closes in ten minutes, is graded by the teacher, needs
        // receipts, and allows five submission minutes.
        String id = QuizJourneyTest.issue(teacher, new JSONObject().put("opensAt", now - 60_000).put("closesAt", now + 600_000)
                .put("gradingMode", "teacher").put("receiptGate", true).put("submissionMinutes", 5));
        // The test session is written straight into the teacher's state, with no acks yet, then
        // made active and persisted before the screens open.
        teacher.object("testSessions").put(id, new JSONObject().put("acks", new JSONObject()).put("submissionMinutes", 5)
                .put("returnGradeOnSubmission", false).put("gradeReviewDelayMinutes", 0));
        teacher.state.put("activeTest", id);
        teacher.persist();
        Screen desk = new Screen(teacher), screen = new Screen(learner);
        desk.tap("Toetsvordering");
        desk.tap("Kry ontvangserkennings");

        screen.tap("Toetsvordering");
        screen.tap("Laai klastoets af");
        screen.tap("Accept · 8A");
        assertTrue(screen.text().contains("Ontvangs bevestig · wag op oopmaaktoestemming."));
        // The learner's acceptance is recorded under their phone in the session's acks.
        assertTrue(teacher.object("testSessions").getJSONObject(id).getJSONObject("acks").has(QuizJourneyTest.LEARNER));

        // Receipts close; the teacher's phone announces the release, and the learner's phone, with its radios on, watches for it.
        desk.tap("Sluit leerlingtoetsontvangs");
        desk.tap("Sluit");
        radios(true);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        radios(false);
        screen.tap("Maak oop · Getalle");
        // "4" and "Four" are both correct, which gives the score of 2 checked below.
        screen.tap("4");
        screen.type("1", "Four");
        screen.tap("Stoor en wag");
        // Eleven minutes of looper time pass, beyond the ten-minute close.
        QuizJourneyTest.pastClose();
        screen.tap("Dien in");
        screen.tap("Accept · 8A");
        // Results are keyed by edition id and learner phone.
        JSONObject result = teacher.object("results").getJSONObject(id + "|" + QuizJourneyTest.LEARNER);
        assertEquals(2.0, result.getDouble("score"), 0);
        assertTrue(learner.object("nearbyConfirmedSubmissions").optBoolean(id));
    }

    @Test public void aRollCallReachesTheLearnerAndTheReceiptComesBackOverTheLink() throws Exception {
        OffsetDateTime now = OffsetDateTime.now();
        // Today's timetable, dated in Johannesburg time, has period 3, which started five minutes
        // ago and ends in forty.
        MainActivity teacher = QuizJourneyTest.phone(QuizJourneyTest.teacherState().put("rollCallTimetable", new JSONObject()
                .put("date", LocalDate.now(ZoneId.of("Africa/Johannesburg")).toString()).put("slots", new JSONArray()
                        .put(new JSONObject().put("period", 3).put("startAt", now.minusMinutes(5).toString()).put("endAt", now.plusMinutes(40).toString()).put("end", "10:40")))));
        Screen desk = new Screen(teacher);
        desk.tap("Roll call");
        desk.tap("Share roll call with this class");
        String request = desk.shared();

        radios(true);
        MainActivity learner = QuizJourneyTest.learnerPhone();
        Screen screen = new Screen(learner);
        // The learner's phone opens the shared roll call as a .cquiz file.
        screen.share("Roll-call.cquiz", request);
        screen.tap("Maak oop");
        // The learner's phone tries a nearby exchange at most every 35 seconds.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertTrue(desk.text().contains("Thandi Mokoena · attendance received"));
        JSONObject received = learner.object("rollCallReceived");
        JSONObject entry = received.getJSONObject(received.keys().next());
        // The learner's entry records that the teacher's phone confirmed the receipt.
        assertTrue(entry.getBoolean("receiptConfirmed"));
        radios(false);
        // Two seconds with the radios off mark the entry as activated.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(entry.has("activatedAt"));
        // A radio back on before the period closes is an incident; its report file queues it for the class.
        radios(true);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.tap("Roll call · receipts and incidents");
        screen.tap("Share receipt / incident with teacher");
        // The learner's report is shared back to the teacher as a .canswer file, and it adds one
        // entry to the class incident queue.
        desk.share("Roll-call-receipt.canswer", screen.shared());
        desk.tap("Maak oop");
        assertEquals(1, teacher.object("classIncidentQueue").length());
    }

    @Test public void aPracticeMarkReachesTheLearnerOverTheLink() throws Exception {
        Screen desk = new Screen(QuizJourneyTest.phone(QuizJourneyTest.teacherState()));
        desk.tap("Oefenpunte");
        desk.tap("8A · ");
        desk.tap("Thandi Mokoena");
        desk.tap("Voeg oefenpunt by");
        desk.type("Naam van oefening", "Breuke");
        desk.type("Punt behaal", "7,5");
        desk.type("Terugvoer (opsioneel)", "Let op die noemers.");
        desk.tap("Stoor en stuur");
        // Without a maximum mark the mark is refused, and back returns to the form to fill it in.
        assertTrue(desk.text().contains("Vul die punt behaal en die maksimum punt in."));
        desk.back();
        desk.type("Maksimum punt", "10");
        desk.tap("Stoor en stuur");

        Screen screen = new Screen(QuizJourneyTest.learnerPhone());
        screen.tap("My punte");
        screen.tap("Oefenpunte");
        screen.tap("Ontvang oefenpunt");
        // The session label is the class, the practice's title and date, and the code.
        screen.tap("Accept · 8A · Breuke · ");
        screen.tap("Terug na Oefenpunte");
        // The mark typed as "7,5" is shown as "7.5/10".
        assertTrue(screen.text().contains("Breuke · 7.5/10\n"));
        assertTrue(screen.text().contains("Let op die noemers."));
        // The teacher's desk shows that the learner received the mark.
        assertTrue(desk.text().contains("Thandi Mokoena · Ontvang"));
    }
}
