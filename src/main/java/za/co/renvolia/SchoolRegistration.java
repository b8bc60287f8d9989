/*
 * Runs class registration between a teacher's phone and learners' phones, using QR codes to carry
 * an invitation and a nearby link to exchange requests and replies. Each invitation holds an EC
 * P-256 key pair. The QR carries only the id, label and public key, while the private key stays
 * with the teacher and signs the link binding in proof(). The learner checks that signature with
 * verify() before sending anything. Scanning leads either to the application flow (form, send,
 * then the teacher's listen, receive and approve) or to the manual flow with a one-time secret
 * (sendManualConfirmation paired with receiveManualConfirmation and joinManual). All stored state
 * lives in JSON objects on app.state and is changed only inside app.saveChange.
 */
package za.co.renvolia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SchoolRegistration {
    /**
     * Request code set on the scan intent in learner(), so the scanner's result can be told apart
     * from other activity results.
     */
    static final int SCAN = 7136;
    /**
     * Marks QR contents as a class invitation: inviteContents() prepends it, and scan() rejects
     * any scan whose contents lack it.
     */
    private static final String PREFIX = "classpower-klas:";
    private final MainActivity app;

    SchoolRegistration(MainActivity app) { this.app = app; }

    /**
     * Teacher menu for one class. It refuses non-teacher roles and classes without a school claim,
     * and throws with a user-facing message in both cases.
     */
    void teacher(String id) throws Exception {
        if (!app.state.optString("role").equals("teacher")) throw new Exception("Slegs vir onderwysers.");
        JSONObject item = app.object("classes").getJSONObject(id);
        if (item.optString("schoolClaim").isEmpty()) throw new Exception("Laai eers ’n toewysing vanaf jou skoolrekening.");
        app.styledScreen("Registrasie · " + item.getString("schoolLabel"));
        app.label(item.getJSONArray("students").length() + " leerlinge op die klaslys.");
        app.button("Wys of stoor klas-QR vir druk", () -> showQr(id));
        app.button("Ontvang aansoeke en gee kwitansies", () -> app.transferPermissions(() -> listen(id)));
        app.button("Keur hangende aansoeke goed", () -> approve(id));
        app.button("Laai die gedeelde klaslys op", () -> new SchoolClasses(app).upload(id));
        app.button("Terug", app::classrooms);
    }

    /**
     * Returns the invitation stored under this class id, or creates and persists one on first use.
     * Reusing it keeps the same id and key pair, so a QR printed earlier keeps matching the key
     * that listen() signs with.
     */
    private JSONObject invitation(String id) throws Exception {
        JSONObject existing = app.object("schoolInvitations").optJSONObject(id);
        if (existing != null) return existing;
        JSONObject created = newInvitation(app.object("classes").getJSONObject(id).getString("schoolLabel"));
        app.saveChange(() -> app.object("schoolInvitations").put(id, created));
        return created;
    }

    /**
     * Builds the invitation object with two parts. "invite" holds a random UUID id, the label and
     * the X.509 public key in unpadded base64url, and is the only part put in a QR. "private"
     * holds the PKCS#8 private key in standard base64. proof() and verify() decode with these
     * exact encodings, so they must change together.
     */
    private static JSONObject newInvitation(String label) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        JSONObject invite = new JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("label", label)
            .put("public", Base64.getUrlEncoder().withoutPadding().encodeToString(pair.getPublic().getEncoded()));
        return new JSONObject().put("invite", invite).put("private",
            Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
    }

    /**
     * Lists each student with the receipt status stored for them. A status is missing until a QR
     * has been shown for that student, so it falls back to "Pending confirmation". Tapping a
     * student asks for transfer permissions and then opens that student's private confirmation QR.
     */
    void manualList(String classId, MainActivity.Job back) throws Exception {
        JSONObject schoolClass = app.object("classes").getJSONObject(classId);
        JSONArray students = schoolClass.getJSONArray("students");
        app.styledScreen("Confirm registration · " + schoolClass.getString("name"));
        if (students.length() == 0) app.label("Add a student to this class first.");
        // Receipt statuses for this class, looked up under the class id and keyed by receiptKey().
        JSONObject receipts = QuizLibrary.obj(app.object("manualRegistrationReceipts"), classId);
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            String receiptKey = receiptKey(student);
            String status = receipts.optString(receiptKey, "Pending confirmation");
            app.button(student.getString("name") + " · " + status,
                () -> app.transferPermissions(() -> sendManualConfirmation(classId, student, back)));
        }
        app.button("Student still needs ClassPower", () -> installation(classId, back));
        app.button("Back", back);
    }

    /**
     * Keys receipts by a hash of phone and code joined with "|". If either value changes, the key
     * changes and that student shows as pending again.
     */
    private static String receiptKey(JSONObject student) throws Exception {
        return Crypto.hash(student.getString("phone") + "|" + student.getString("code"));
    }

    /**
     * Shows a QR and a share action for the installation link, using the saved link or else the
     * built-in default. The input lets the teacher replace the link. Saving it redraws this screen
     * by calling installation() again, so the new QR appears at once.
     */
    private void installation(String classId, MainActivity.Job back) throws Exception {
        app.styledScreen("Install ClassPower");
        app.label("Scan the QR to open the installation link. Add your school’s ClassPower download link below if you have one. Once ClassPower is installed, return to Confirm registration and show the learner their private registration QR.");
        String link = app.state.optString("classPowerInstallLink", "https://quizapp.example/");
        Bitmap image = qrBitmap(link);
        showQrImage(image, "ClassPower installation link QR");
        app.button("Share installation link", () -> {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            app.startActivity(Intent.createChooser(share, "Share installation link"));
        });
        EditText addressInput = app.input("School’s ClassPower download link", link);
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        app.button("Update installation QR", () -> {
            String address = addressInput.getText().toString().trim();
            URI uri = new URI(address);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || address.length() > 1024)
                throw new Exception("Enter the HTTPS address for your school’s ClassPower download.");
            app.saveChange(() -> app.state.put("classPowerInstallLink", address));
            installation(classId, back);
        });
        app.button("Back", () -> manualList(classId, back));
    }

    /**
     * Builds a fresh, unsaved key pair for each showing and adds a manual flag and a random
     * secret. Only a learner who scans this exact QR can match the secret. The registration class
     * id is made once per class and reused, so every learner confirmed for a class gets the same
     * id.
     */
    private void sendManualConfirmation(String classId, JSONObject student, MainActivity.Job back) throws Exception {
        String className = app.object("classes").getJSONObject(classId).getString("name");
        String phone = student.getString("phone");
        String code = student.getString("code");
        String receiptKey = receiptKey(student);
        JSONObject classIds = app.object("manualRegistrationClassIds");
        // A new UUID is only a candidate here. It is stored in the saveChange below, and later
        // calls read the stored one.
        String registrationClassId = classIds.optString(classId, UUID.randomUUID().toString());
        JSONObject invitation = newInvitation(className);
        invitation.getJSONObject("invite").put("manual", true).put("secret", Crypto.randomCode());
        Bitmap qr = qrBitmap(inviteContents(invitation.getJSONObject("invite")));
        JSONObject receipts = QuizLibrary.obj(app.object("manualRegistrationReceipts"), classId);
        app.saveChange(() -> {
            classIds.put(classId, registrationClassId);
            // Keeps an earlier "Receipt confirmed" status, so showing the QR again does not move a
            // confirmed student back to awaiting.
            if (!"Receipt confirmed".equals(receipts.optString(receiptKey)))
                receipts.put(receiptKey, "Awaiting receipt");
        });
        app.styledScreen("Confirm registration · " + student.getString("name"));
        app.label("Ask this learner to open Leerderregistrasie met klas-QR and scan this private QR. Keep both phones nearby.");
        showQrImage(qr, "Private student registration QR");
        TextView status = app.label("Awaiting receipt");
        app.button("Back", () -> manualList(classId, back));
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The binding callback signs with this showing's private key. The request callback checks
        // the learner's secret and phone and then returns the enrolment details. The
        // acknowledgement callback records the receipt, and the last callback reports progress
        // text.
        app.registrationLink = new RegistrationNearby(app);
        app.registrationLink.hostWithReceipt(invitation.getJSONObject("invite").getString("id"),
            binding -> proof(invitation, binding),
            request -> {
                // Both the secret and the normalised phone must match. Either mismatch throws the
                // same message, so no enrolment details are returned.
                if (!invitation.getJSONObject("invite").getString("secret").equals(request.optString("secret")) ||
                    !phone.equals(StudentProfiles.registrationPhone(request.optString("phone"))))
                    throw new Exception("The registered phone number does not match this student.");
                return new JSONObject().put("phone", phone).put("code", code)
                    .put("class", className).put("registrationClass", registrationClassId);
            },
            acknowledgement -> {
                if (!acknowledgement.optBoolean("receipt")) throw new Exception("Registration receipt missing.");
                app.saveChange(() -> QuizLibrary.obj(app.object("manualRegistrationReceipts"), classId)
                    .put(receiptKey, "Receipt confirmed"));
                status.setText("Receipt confirmed");
            }, status::setText);
    }

    /**
     * Prefills the phone from "phone", or else "schoolLearnerPhone". The field can be edited only
     * when neither is stored, so a device that is already registered answers with its stored
     * number.
     */
    private void receiveManualConfirmation(JSONObject invite) throws Exception {
        app.styledScreen("Receive registration · " + invite.getString("label"));
        String defaultPhone = app.state.optString("phone", app.state.optString("schoolLearnerPhone"));
        EditText phoneInput = app.input("Your registered phone number", defaultPhone);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setEnabled(defaultPhone.isEmpty());
        app.button("Receive registration", () -> {
            String enteredPhone = StudentProfiles.registrationPhone(phoneInput.getText().toString());
            app.transferPermissions(() -> joinManual(invite, enteredPhone));
        });
        app.button("Back", this::learner);
    }

    /**
     * Learner side of the manual flow. It accepts the teacher only if verify() passes, and sends
     * the entered phone with the QR's secret. The first reply handler checks and saves the
     * enrolment. The second handler waits for the teacher's receipt acknowledgement. "Try again"
     * rebuilds the whole screen and link.
     */
    private void joinManual(JSONObject invite, String enteredPhone) throws Exception {
        app.styledScreen("Receive registration · " + invite.getString("label"));
        TextView status = app.label("Looking for your teacher’s phone…");
        app.button("Try again", () -> joinManual(invite, enteredPhone));
        app.button("Back", this::learner);
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.registrationLink = new RegistrationNearby(app);
        app.registrationLink.joinWithReceipt(invite.getString("id"),
            (binding, proof) -> verify(invite, binding, proof),
            new JSONObject().put("phone", enteredPhone).put("secret", invite.getString("secret")),
            reply -> {
                if (reply.has("error")) throw new Exception(reply.getString("error"));
                // Rejects a reply whose phone differs from what was entered, or whose class name
                // differs from the label in the scanned QR.
                if (!enteredPhone.equals(reply.getString("phone")) || !invite.getString("label").equals(reply.getString("class")))
                    throw new Exception("Registration details do not match the teacher’s QR.");
                // The received code and any code already on the phone both pass through
                // Crypto.code, so they are compared in the same form. A phone that already holds a
                // different code is refused rather than overwritten.
                String code = Crypto.code(reply.getString("code"));
                String existingCode = app.state.optString("code", app.state.optString("schoolLearnerCode"));
                if (!existingCode.isEmpty() && !Crypto.code(existingCode).equals(code))
                    throw new Exception("This phone already has a different enrolment code. Ask your teacher to check your existing registration.");
                // UUID.fromString throws on text that is not a UUID. Round-tripping through it
                // stores the id in UUID's standard string form.
                String registrationClassId = UUID.fromString(reply.getString("registrationClass")).toString();
                JSONObject manualRegistration = new JSONObject()
                    .put("label", invite.getString("label")).put("phone", enteredPhone);
                app.saveChange(() -> {
                    app.state.put("phone", enteredPhone).put("code", code).put("role", "student");
                    app.object("manualLearnerRegistrations").put(registrationClassId, manualRegistration);
                });
                status.setText("Registration saved. Sending receipt…");
            },
            reply -> {
                if (!reply.optBoolean("received"))
                    throw new Exception(reply.optString("error", "Receipt was not confirmed. Try again."));
                status.setText("Registration saved. Your teacher received the receipt.");
                app.button("Go to student menu", app::studentHome);
            }, status::setText);
    }

    /**
     * Produces PREFIX followed by the unpadded base64url of the invite JSON's UTF-8 bytes. scan()
     * reverses exactly this and allows at most 1800 characters in total.
     */
    private static String inviteContents(JSONObject invite) {
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(invite.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Draws the persisted class invitation as a QR and offers to save it as a PNG. Because
     * invitation() reuses the stored key pair, the saved image stays usable for later receiving
     * sessions.
     */
    private void showQr(String id) throws Exception {
        JSONObject invite = invitation(id).getJSONObject("invite");
        Bitmap bitmap = qrBitmap(inviteContents(invite));
        app.styledScreen(invite.getString("label"));
        app.label("Stoor die prent en druk dit vooraf. Die QR-kode werk wanneer jy ontvangs op jou foon oopmaak.");
        showQrImage(bitmap, "Klasregistrasie-QR");
        app.button("Stoor QR-prent", () -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes))
                throw new Exception("Die QR-prent kon nie gemaak word nie.");
            app.saveExport("ClassPower-klasregistrasie.png", bytes.toByteArray(), "image/png");
        });
        app.button("Terug", () -> teacher(id));
    }

    /**
     * Encodes the contents into a 640x640 matrix and copies it pixel by pixel: set modules become
     * black and all others white. The array is row-major, so the pixel at x=3, y=2 sits at index
     * 2*640+3 = 1283.
     */
    private static Bitmap qrBitmap(String contents) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 640, 640);
        Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[640 * 640];
        for (int y = 0; y < 640; y++)
            for (int x = 0; x < 640; x++) pixels[y * 640 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        bitmap.setPixels(pixels, 0, 640, 0, 0, 640, 640);
        return bitmap;
    }

    private void showQrImage(Bitmap bitmap, String description) {
        ImageView image = new ImageView(app);
        image.setAdjustViewBounds(true);
        // Caps the view at the bitmap's own 640-pixel height. Adjusting view bounds keeps the
        // square shape when the view is narrower.
        image.setMaxHeight(640);
        image.setImageBitmap(bitmap);
        image.setContentDescription(description);
        app.addControl(image);
    }

    /**
     * Teachers get no learner screen, because the method returns before drawing anything. It lists
     * every stored application request, keyed by invite id, with its approval state, and each one
     * reopens form() for that invite.
     */
    void learner() throws Exception {
        if (app.state.optString("role").equals("teacher")) return;
        app.styledScreen("Leerderregistrasie");
        app.button("Skandeer klas-QR", () -> {
            IntentIntegrator scanner = new IntentIntegrator(app);
            scanner.setRequestCode(SCAN);
            scanner.setDesiredBarcodeFormats("QR_CODE").setBeepEnabled(false).initiateScan();
        });
        JSONObject requests = app.object("schoolLearnerRequests");
        Iterator<String> names = requests.keys();
        while (names.hasNext()) {
            JSONObject item = requests.getJSONObject(names.next());
            app.button(item.getJSONObject("invite").getString("label") +
                (item.optBoolean("approved") ? " · Ontsluit" : " · Wag op kwitansie"),
                () -> form(item.getJSONObject("invite")));
        }
        app.button("Terug", app::home);
    }

    /**
     * Returns quietly when there is no result or no contents. The prefix and length checks run
     * before any decoding.
     */
    void scan(int result, Intent data) throws Exception {
        if (app.state.optString("role").equals("teacher")) return;
        IntentResult scan = IntentIntegrator.parseActivityResult(result, data);
        String contents = scan == null ? null : scan.getContents();
        if (contents == null) return;
        if (!contents.startsWith(PREFIX) || contents.length() > 1800)
            throw new Exception("Skandeer die onderwyser se klasregistrasie-QR.");
        JSONObject invite = new JSONObject(new String(Base64.getUrlDecoder()
            .decode(contents.substring(PREFIX.length())), StandardCharsets.UTF_8));
        // These two calls are run only for their checks: a bad id or an unparseable public key
        // throws here, before any screen is shown.
        UUID.fromString(invite.getString("id"));
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
            Base64.getUrlDecoder().decode(invite.getString("public"))));
        // The manual flag sends the learner to the one-time-secret flow, and the secret must pass
        // Crypto.code first. Any other invite goes to the application form.
        if (invite.optBoolean("manual")) {
            Crypto.code(invite.getString("secret"));
            receiveManualConfirmation(invite);
        } else form(invite);
    }

    /**
     * Shows one of three states for this invite. An approved request shows a done message, a
     * stored but unapproved request offers a resend, and no request shows the application form.
     */
    private void form(JSONObject invite) throws Exception {
        String inviteId = invite.getString("id");
        JSONObject request = app.object("schoolLearnerRequests").optJSONObject(inviteId);
        app.styledScreen(invite.getString("label"));
        if (request != null && request.optBoolean("approved"))
            app.label("Ontsluitkwitansie ontvang. Jy kan nou uitgereikte toetse ontvang.");
        else if (request != null)
            app.button("Stuur weer of haal ontsluitkwitansie af", () -> app.transferPermissions(() -> send(request)));
        else {
            EditText name = app.input("Jou volle naam", app.state.optString("schoolLearnerName"));
            EditText phone = app.input("Jou selfoonnommer (+27)",
                app.state.optString("phone", app.state.optString("schoolLearnerPhone")));
            // A stored phone locks the field, so a learner cannot apply under a different number
            // from this device.
            boolean verifiedPhone = app.state.has("phone") || app.state.has("schoolLearnerPhone");
            phone.setEnabled(!verifiedPhone);
            app.button("Stuur registrasie-aansoek", () -> {
                String enteredName = name.getText().toString().trim();
                // The 400-byte UTF-8 limit matches receive(), so any name this form accepts passes
                // the teacher's check. For example, 200 two-byte characters make exactly 400 bytes
                // and are accepted.
                if (enteredName.isEmpty() || enteredName.getBytes(StandardCharsets.UTF_8).length > 400)
                    throw new Exception("Vul jou volle naam in.");
                String enteredPhone = Crypto.phone(phone.getText().toString());
                String learnerCode = app.state.optString("code", app.state.optString("schoolLearnerCode", ""));
                // Reuses the learner's existing code when there is one. A random code is made only
                // for a first application.
                if (learnerCode.isEmpty()) learnerCode = Crypto.randomCode();
                JSONObject newRequest = new JSONObject().put("invite", invite).put("name", enteredName)
                    .put("phone", enteredPhone).put("code", learnerCode);
                // The lambda below needs an effectively final copy, because learnerCode may have
                // been reassigned.
                String finalCode = learnerCode;
                // The request is saved before sending, so a failed transfer can be retried from
                // the pending branch of this screen.
                app.saveChange(() -> {
                    app.state.put("schoolLearnerName", enteredName).put("schoolLearnerPhone", enteredPhone)
                        .put("schoolLearnerCode", finalCode);
                    app.object("schoolLearnerRequests").put(inviteId, newRequest);
                });
                app.transferPermissions(() -> send(newRequest));
            });
        }
        app.button("Terug", this::learner);
    }

    /**
     * Hosts a receiving session for the class invitation. Each connection's binding is signed by
     * proof(), and each learner's request is handed to receive(), which also updates the status
     * label.
     */
    private void listen(String id) throws Exception {
        JSONObject invitation = invitation(id);
        JSONObject invite = invitation.getJSONObject("invite");
        app.styledScreen("Ontvang registrasie-aansoeke");
        TextView status = app.label("Wag vir leerlinge…");
        app.button("Keur hangende aansoeke goed", () -> approve(id));
        app.button("Terug", () -> teacher(id));
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.registrationLink = new RegistrationNearby(app);
        app.registrationLink.host(invite.getString("id"),
            binding -> proof(invitation, binding),
            request -> receive(id, request, status),
            status::setText);
    }

    /**
     * Normalises phone and code and checks the name, then files the application under the phone.
     * Sending again with the same code changes nothing and just reports the current approval. The
     * same phone with a different code is refused.
     */
    private JSONObject receive(String id, JSONObject body, TextView status) throws Exception {
        String phone = Crypto.phone(body.getString("phone"));
        String code = Crypto.code(body.getString("code"));
        String name = body.getString("name").trim();
        if (name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 400)
            throw new Exception("Ongeldige leerdernaam.");
        JSONObject applications = QuizLibrary.obj(app.object("schoolApplications"), id);
        JSONObject old = applications.optJSONObject(phone);
        if (old != null && !code.equals(old.getString("code")))
            throw new Exception("Dié nommer het reeds ’n ander aansoek.");
        if (old == null) {
            // The cap counts every stored application for the class, approved ones included,
            // because approval never removes entries.
            if (applications.length() >= 100) throw new Exception("Te veel hangende aansoeke.");
            JSONObject applicant = new JSONObject().put("phone", phone).put("code", code).put("name", name);
            app.saveChange(() -> applications.put(phone, applicant));
        }
        status.setText(applications.length() + " aansoeke ontvang vir dié klas.");
        // Tells the learner whether this phone is approved yet; send() saves the enrolment only
        // when this is true.
        return new JSONObject().put("approved", applications.getJSONObject(phone).optBoolean("approved"));
    }

    /**
     * Offers every application not yet approved. For each selected applicant it finds a student
     * with the same phone, refuses a differing code, adds the applicant if the phone is new, and
     * marks the application approved.
     */
    private void approve(String id) throws Exception {
        JSONObject applications = QuizLibrary.obj(app.object("schoolApplications"), id);
        JSONArray available = new JSONArray();
        Iterator<String> names = applications.keys();
        while (names.hasNext()) available.put(applications.getJSONObject(names.next()));
        LearnerSelection.choose(app, available, phone -> !applications.getJSONObject(phone).optBoolean("approved"), selected -> {
            JSONObject schoolClass = app.object("classes").getJSONObject(id);
            app.saveChange(() -> {
                JSONArray students = schoolClass.getJSONArray("students");
                for (int i = 0; i < selected.length(); i++) {
                    JSONObject applicant = selected.getJSONObject(i);
                    String phone = applicant.getString("phone");
                    JSONObject existing = null;
                    for (int j = 0; j < students.length(); j++) {
                        JSONObject student = students.getJSONObject(j);
                        // The loop does not stop at a match, so with duplicate phones the last
                        // matching student is the one compared.
                        if (student.getString("phone").equals(phone)) existing = student;
                    }
                    if (existing != null && !existing.getString("code").equals(applicant.getString("code")))
                        throw new Exception("Dié nommer is reeds met ’n ander kode op die klaslys.");
                    if (existing == null) students.put(applicant);
                    applications.getJSONObject(phone).put("approved", true);
                }
                // Runs inside the same saveChange, after all selected applicants have been added.
                Engine.roster(students); Classrooms.ensure(app.state);
            });
            app.label(selected.length() + " leerlinge goedgekeur. Hou ontvangs oop vir hul ontsluitkwitansies.");
        }, "Merk leerlinge vir goedkeuring", "Geen hangende aansoeke nie.", true);
    }

    /**
     * Sends the stored request to the teacher once verify() accepts the teacher's signature. If
     * the reply is not approved, the learner is told to return later and gets a retry button. If
     * approved, the request is marked and the phone, code and student role are saved.
     */
    private void send(JSONObject request) throws Exception {
        JSONObject invite = request.getJSONObject("invite");
        app.styledScreen("Stuur registrasie-aansoek");
        TextView status = app.label("Soek jou onderwyser se foon…");
        app.button("Terug", () -> form(invite));
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.registrationLink = new RegistrationNearby(app);
        app.registrationLink.join(invite.getString("id"),
            (binding, proof) -> verify(invite, binding, proof),
            new JSONObject().put("name", request.getString("name"))
                .put("phone", request.getString("phone")).put("code", request.getString("code")),
            reply -> {
                if (reply.has("error")) throw new Exception(reply.getString("error"));
                if (!reply.getBoolean("approved")) {
                    status.setText("Aansoek ontvang. Kom terug vir jou ontsluitkwitansie ná goedkeuring.");
                    app.button("Haal ontsluitkwitansie af", () -> send(request));
                    return;
                }
                app.saveChange(() -> { request.put("approved", true);
                    app.state.put("phone", request.getString("phone")).put("code", request.getString("code"))
                        .put("role", "student"); });
                status.setText("Ontsluitkwitansie ontvang.");
                app.button("Gaan na leerdermenu", app::studentHome);
            }, status::setText);
    }

    /**
     * Builds the exact bytes that are signed and verified: a fixed version tag, the invite id and
     * the link binding, joined by "|". For example, id "a" and binding "b" give the tag followed
     * by "|a|b". proof() and verify() must produce identical bytes.
     */
    private static byte[] signedText(String id, String binding) {
        return ("classpower-school-v1|" + id + "|" + binding).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes the standard-base64 PKCS#8 private key, signs signedText with SHA256withECDSA, and
     * returns the signature in standard base64, which verify() decodes.
     */
    private static String proof(JSONObject invitation, String binding) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
            Base64.getDecoder().decode(invitation.getString("private")))));
        signer.update(signedText(invitation.getJSONObject("invite").getString("id"), binding));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * Checks a signature against the public key carried in the QR, which is decoded from unpadded
     * base64url. It returns false when the signature does not match, and throws when the key or
     * base64 text is malformed.
     */
    private static boolean verify(JSONObject invite, String binding, String proof) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
            Base64.getUrlDecoder().decode(invite.getString("public")))));
        verifier.update(signedText(invite.getString("id"), binding));
        return verifier.verify(Base64.getDecoder().decode(proof));
    }
}
