/*
 * Stand-in for the school's web site (not the real service): a small HTTPS server on this machine
 * that answers the app's routes under /wp-json/assessment-power/v1/ (pair, receive,
 * school-classes, phone-rosters, phone-source-upload, online-quiz). What only the school's own
 * records hold (teachers and their pairing codes, their classes and learners, the timetable and
 * quizzes made on the site) comes from the data file stubs/school-site/school.json, read afresh on
 * each request. What the phones send (links, class lists, rosters, sources, incidents and the
 * online-quiz mailboxes) is kept and answered from, in memory or, when a keep file is given, also
 * in that file so that it lasts between runs. start() points the app at it through the
 * classpower.api setting and lets the phone trust the site's certificate, made here by keytool.
 * Its clock is System.currentTimeMillis, which a test may put on the test's own clock.
 */
package schoolsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolSite {
    public static final String BASE = "/wp-json/assessment-power/v1/";
    private static final ZoneId SCHOOL = ZoneId.of("Africa/Johannesburg");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path data, keep;
    private JSONObject kept = new JSONObject();

    private SchoolSite(Path data, Path keep) throws Exception {
        this.data = data;
        this.keep = keep;
        if (keep != null && Files.exists(keep)) kept = new JSONObject(Files.readString(keep));
    }

    private static String address;

    /**
     * Starts the site once per class loader (a test sandbox has its own, with its own clock) and
     * sets classpower.api to its address, which it returns. All of them share one certificate.
     */
    public static synchronized String start(Path data, Path keep) throws Exception {
        if (address != null) { System.setProperty("classpower.api", address); return address; }
        char[] password = "school-site".toCharArray();
        String made = System.getProperty("school-site.keystore");
        Path store = made != null ? Paths.get(made) : Files.createTempDirectory("school-site").resolve("site.p12");
        if (made == null) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", "school-site", "-keypass", "school-site")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make the site's certificate");
            System.setProperty("school-site.keystore", store.toString());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        SchoolSite site = new SchoolSite(data, keep);
        server.createContext(BASE, site::handle);
        server.start();
        // The phone trusts this site's certificate, as a phone trusts a real site's.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        address = "https://127.0.0.1:" + server.getAddress().getPort() + BASE;
        System.setProperty("classpower.api", address);
        return address;
    }

    private static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private synchronized void handle(HttpExchange exchange) {
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refused(405, "POST only");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
            JSONObject request = new JSONObject(body.toString(StandardCharsets.UTF_8));
            String route = exchange.getRequestURI().getPath().substring(BASE.length());
            reply = answer(route, request, new JSONObject(Files.readString(data))).toString();
            if (keep != null) { Files.createDirectories(keep.toAbsolutePath().getParent()); Files.writeString(keep, kept.toString(1)); }
        } catch (Refused refused) {
            status = refused.status;
            reply = "{\"message\":" + JSONObject.quote(refused.getMessage()) + "}";
        } catch (Exception error) {
            status = 400;
            reply = "{\"message\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
        }
        try {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private JSONObject section(String name) throws Exception {
        if (!kept.has(name)) kept.put(name, new JSONObject());
        return kept.getJSONObject(name);
    }

    private static JSONObject child(JSONObject parent, String name) throws Exception {
        if (!parent.has(name)) parent.put(name, new JSONObject());
        return parent.getJSONObject(name);
    }

    /** The teacher whose current phone link this credential is; anything else is refused. */
    private JSONObject teacher(JSONObject school, JSONObject request) throws Exception {
        String code = request.optString("code");
        JSONArray teachers = school.getJSONArray("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject teacher = teachers.getJSONObject(i);
            if (!code.isEmpty() && code.equals(section("links").optString(String.valueOf(teacher.get("id"))))) return teacher;
        }
        throw new Refused(401, "This phone is not linked.");
    }

    private static JSONObject schoolClass(JSONObject teacher, String claim) throws Exception {
        JSONArray classes = teacher.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) if (classes.getJSONObject(i).getString("id").equals(claim)) return classes.getJSONObject(i);
        return null;
    }

    private JSONObject answer(String route, JSONObject request, JSONObject school) throws Exception {
        switch (route) {
            case "pair": {
                // A pairing code from the site's records links this phone and replaces the
                // teacher's earlier link.
                JSONArray teachers = school.getJSONArray("teachers");
                for (int i = 0; i < teachers.length(); i++) {
                    JSONObject teacher = teachers.getJSONObject(i);
                    if (!teacher.getString("pairingCode").equals(request.optString("code"))) continue;
                    byte[] secret = new byte[32];
                    RANDOM.nextBytes(secret);
                    StringBuilder credential = new StringBuilder(teacher.get("id") + ".");
                    for (byte b : secret) credential.append(String.format("%02x", b));
                    section("links").put(String.valueOf(teacher.get("id")), credential.toString());
                    return new JSONObject().put("code", credential.toString());
                }
                throw new Refused(403, "Unknown or expired pairing code.");
            }
            case "receive": {
                // The newest quiz the teacher exported on the site, or null.
                JSONArray quizzes = teacher(school, request).optJSONArray("quizzes");
                return new JSONObject().put("quiz", quizzes == null || quizzes.length() == 0 ? JSONObject.NULL : quizzes.get(quizzes.length() - 1));
            }
            case "school-classes": return schoolClasses(teacher(school, request), request);
            case "phone-rosters": {
                JSONObject teacher = teacher(school, request);
                int year = LocalDate.now(SCHOOL).getYear();
                JSONObject stored = child(child(section("rosters"), String.valueOf(teacher.get("id"))), String.valueOf(year));
                JSONArray classes = request.getJSONArray("classes");
                for (int i = 0; i < classes.length(); i++) stored.put(classes.getJSONObject(i).getString("id"), classes.getJSONObject(i));
                return new JSONObject().put("saved", classes.length()).put("year", year);
            }
            case "phone-source-upload": {
                JSONObject teacher = teacher(school, request);
                String kind = request.getString("kind");
                if (!kind.equals("text") && !kind.equals("image")) throw new Refused(400, "Unknown source kind.");
                JSONObject source = new JSONObject().put("kind", kind).put("name", request.getString("name"))
                        .put(kind, request.getString(kind)).put("at", System.currentTimeMillis());
                String teacherId = String.valueOf(teacher.get("id"));
                if (!section("sources").has(teacherId)) section("sources").put(teacherId, new JSONArray());
                section("sources").getJSONArray(teacherId).put(source);
                return new JSONObject().put("saved", true);
            }
            case "online-quiz": return onlineQuiz(school, request);
            default: throw new Refused(404, "No route " + route);
        }
    }

    private JSONObject schoolClasses(JSONObject teacher, JSONObject request) throws Exception {
        switch (request.getString("action")) {
            case "list": {
                // Each class of the teacher with its learners: the school's list, then what a
                // phone uploaded for it, by phone.
                JSONArray rows = new JSONArray(), classes = teacher.getJSONArray("classes");
                for (int i = 0; i < classes.length(); i++) {
                    JSONObject row = new JSONObject(classes.getJSONObject(i).toString()), learners = new JSONObject();
                    JSONArray uploaded = section("uploads").optJSONArray(row.getString("id"));
                    for (JSONArray list : new JSONArray[] {row.getJSONArray("students"), uploaded == null ? new JSONArray() : uploaded})
                        for (int j = 0; j < list.length(); j++) learners.put(list.getJSONObject(j).getString("phone"), list.getJSONObject(j));
                    JSONArray students = new JSONArray();
                    for (Iterator<String> phones = learners.keys(); phones.hasNext();) students.put(learners.getJSONObject(phones.next()));
                    rows.put(row.put("students", students));
                }
                return new JSONObject().put("classes", rows);
            }
            case "upload": {
                String claim = request.getString("claim");
                if (schoolClass(teacher, claim) == null) throw new Refused(403, "Not this teacher's class.");
                JSONArray students = request.getJSONArray("students"), clean = new JSONArray();
                for (int i = 0; i < students.length(); i++) {
                    JSONObject s = students.getJSONObject(i);
                    clean.put(new JSONObject().put("name", s.getString("name")).put("phone", s.getString("phone")).put("code", s.getString("code")));
                }
                section("uploads").put(claim, clean);
                return new JSONObject().put("saved", clean.length());
            }
            case "timetable": {
                // The teacher's periods on the asked date, with their times in the school's zone;
                // a period that ends at or before its start ends the next day.
                LocalDate date = LocalDate.parse(request.getString("date"));
                JSONArray periods = teacher.getJSONArray("timetable"), slots = new JSONArray();
                for (int i = 0; i < periods.length(); i++) {
                    JSONObject period = periods.getJSONObject(i);
                    LocalTime start = LocalTime.parse(period.getString("start")), end = LocalTime.parse(period.getString("end"));
                    ZonedDateTime from = date.atTime(start).atZone(SCHOOL), to = date.plusDays(end.isAfter(start) ? 0 : 1).atTime(end).atZone(SCHOOL);
                    slots.put(new JSONObject().put("period", period.opt("period")).put("start", period.getString("start")).put("end", period.getString("end"))
                            .put("startAt", from.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)).put("endAt", to.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)));
                }
                return new JSONObject().put("date", date.toString()).put("timezone", SCHOOL.getId()).put("slots", slots);
            }
            case "incidents": {
                // Incidents of the teacher's own classes are kept and confirmed by their key.
                JSONArray events = request.getJSONArray("events"), accepted = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (schoolClass(teacher, event.getString("claim")) == null) continue;
                    section("incidents").put(event.getString("event"), event);
                    accepted.put(event.getString("event"));
                }
                return new JSONObject().put("accepted", accepted);
            }
            default: throw new Refused(400, "Unknown action.");
        }
    }

    /**
     * One mailbox per learner, each holding an item per quiz: the teacher publishes the sealed
     * quiz, release and receipt into it and collects the learner's ack, answer and markers.
     */
    private JSONObject onlineQuiz(JSONObject school, JSONObject request) throws Exception {
        String action = request.getString("action"), mail = request.getString("mail"), id = request.getString("id");
        JSONObject box = child(section("mail"), mail), item = box.optJSONObject(id);
        long now = System.currentTimeMillis();
        JSONObject reply = new JSONObject();
        switch (action) {
            case "publish": {
                teacher(school, request);
                if (item == null) box.put(id, item = new JSONObject());
                for (String key : new String[] {"close", "deadline", "cancelled", "locked", "quiz", "release", "receipt"})
                    if (request.has(key)) item.put(key, request.get(key));
                reply.put("saved", true);
                for (String key : new String[] {"ack", "ackAt", "opened", "final", "answer", "answerAt"}) if (item.has(key)) reply.put(key, item.get(key));
                return reply;
            }
            case "list": {
                JSONArray ids = new JSONArray();
                for (Iterator<String> keys = box.keys(); keys.hasNext();) ids.put(keys.next());
                return reply.put("ids", ids);
            }
            case "get": {
                if (item == null || !item.has("quiz")) return reply.put("missing", true);
                if (!request.optBoolean("known")) reply.put("quiz", item.get("quiz"));
                for (String key : new String[] {"cancelled", "release", "receipt", "opened", "final", "ackAt"}) if (item.has(key)) reply.put(key, item.get(key));
                return reply;
            }
            case "ack": case "answer": {
                // An answer is taken once, while the item is open and before its deadline.
                boolean open = item != null && !item.has(action + "At") && (action.equals("ack")
                        || !item.optBoolean("locked") && !item.optBoolean("cancelled") && now <= item.optLong("deadline", Long.MAX_VALUE));
                if (open) item.put(action, request.getJSONObject("packet")).put(action + "At", now);
                return reply.put("saved", open);
            }
            case "opened": case "final": {
                if (item != null) item.put(action, true);
                return reply.put("saved", item != null);
            }
            default: throw new Refused(400, "Unknown action.");
        }
    }
}
