package za.co.renvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    @Before public void room() {
        NearbyClassroom.transport = new Room();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    private static ImageView image(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { ImageView found = image(((ViewGroup) view).getChildAt(i)); if (found != null) return found; }
        return null;
    }

    /** Reads the QR that the screen shows, as a learner's camera does. */
    private static String readQr(MainActivity app) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image(app.getWindow().getDecorView()).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test public void aLearnerRegistersWithTheClassQrAndAForgedQrIsRefused() throws Exception {
        MainActivity teacher = QuizJourneyTest.phone(new JSONObject().put("role", "teacher").put("selectedClass", "c1").put("classes", new JSONObject().put("c1",
                new JSONObject().put("name", "8A").put("schoolClaim", "claim-8a").put("schoolLabel", "Hoërskool Renvolia · 8A").put("students", new JSONArray()))));
        Screen desk = new Screen(teacher);
        desk.tap("Klasse");
        desk.tap("Registrasie · Hoërskool Renvolia · 8A");
        desk.tap("Wys of stoor klas-QR vir druk");
        String qr = readQr(teacher);
        desk.tap("Terug");
        desk.tap("Ontvang aansoeke en gee kwitansies");

        MainActivity learner = QuizJourneyTest.phone(new JSONObject());
        Screen screen = new Screen(learner);
        screen.tap("Leerderregistrasie met klas-QR");
        screen.tap("Skandeer klas-QR");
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
        assertTrue(desk.text().contains("1 aansoeke ontvang vir dié klas."));

        desk.tap("Keur hangende aansoeke goed");
        desk.tap("Sipho Dlamini");
        desk.tap("Keur gekose aansoeke goed");
        screen.tap("Haal ontsluitkwitansie af");
        assertTrue(screen.text().contains("Ontsluitkwitansie ontvang."));
        assertEquals("+27825551234", learner.state.getString("phone"));
        assertEquals("student", learner.state.getString("role"));
        assertEquals("Sipho Dlamini", Classrooms.selected(teacher.state).getJSONArray("students").getJSONObject(0).getString("name"));
    }
}
