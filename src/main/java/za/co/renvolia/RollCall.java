/*
 * Runs an offline roll call between a teacher's device and learners' devices, plus a relay for
 * quiz connection alerts. The teacher issues one session per class and period, giving every roster
 * phone a random token, and shares a sealed request file that each learner opens with their own
 * phone and code. Learners then confirm receipt over a nearby exchange, which returns the token.
 * After that, tick watches radio status: it activates the token once every radio is off, and
 * records an incident if a radio reappears before the period closes. Incidents and receipts flow
 * back either by the nearby exchange or by shared files, which the teacher collects and
 * acknowledges. All persistent state lives in objects reached through app.state and app.object,
 * and every write to them goes through app.saveChange.
 */
package za.co.renvolia;

import android.widget.TextView;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RollCall {
    /**
     * Packet kinds written into shared files and checked by Engine.version; REQUEST is also the
     * label that issue seals entries with and receive opens them with.
     */
    static final String REQUEST = "roll-call";
    static final String REPORT = "roll-call-report";
    static final String ACK = "roll-call-ack";

    /**
     * Prefix for the nearby exchange's seal labels, suffixed with "-request" and "-reply" so each
     * direction uses its own label.
     */
    private static final String EXCHANGE = "roll-call-nearby-v2";
    /**
     * Only decides which calendar date counts as today; slot times carry their own offsets and are
     * parsed independently of this zone.
     */
    private static final ZoneId SCHOOL = ZoneId.of("Africa/Johannesburg");
    private final MainActivity app;

    RollCall(MainActivity app) {
        this.app = app;
    }

    /**
     * Rebuilds the whole teacher screen on every call, and collect and the timetable refresh call
     * it again to redraw after their changes.
     */
    void teacher() throws Exception {
        app.styledScreen("Roll call · " + Classrooms.selected(app.state).getString("name"));
        JSONObject schedule = app.state.optJSONObject("rollCallTimetable");
        // Today is taken in the school zone, so at 23:30 UTC the date is already the next day,
        // because Johannesburg is two hours ahead.
        String today = LocalDate.now(SCHOOL).toString();
        app.button("Refresh school timetable", () ->
            new SchoolClasses(app).timetable(today, this::teacher));
        // Null when the stored timetable is missing, belongs to another date, or no teaching
        // period contains the current time.
        JSONObject slot = currentSlot(schedule, today, System.currentTimeMillis());
        if (slot == null) {
            app.label("No teaching period found. Refresh the timetable before class. Breaks and gaps cannot issue roll call.");
        } else {
            app.label("Period " + slot.getInt("period") + " · closes " + slot.getString("end"));
            app.button("Share roll call with this class", () -> issue(today, slot));
        }
        // Lists every stored session, but only those whose classId equals the selected class are
        // shown below.
        JSONObject sessions = app.object("rollCallIssued");
        for (Iterator<String> ids = sessions.keys(); ids.hasNext(); ) {
            JSONObject session = sessions.getJSONObject(ids.next());
            if (!app.state.getString("selectedClass").equals(session.optString("classId"))) continue;
            app.label(session.getString("title"));
            app.button("Listen for roll-call receipts and alerts", () ->
                app.transferPermissions(() -> listen(session)));
            JSONArray roster = session.getJSONArray("roster");
            JSONObject reports = session.optJSONObject("reports");
            for (int i = 0; i < roster.length(); i++) {
                JSONObject student = roster.getJSONObject(i);
                // Reports are keyed by phone, and a session has no reports object until the first
                // receipt arrives.
                JSONObject report = reports == null ? null : reports.optJSONObject(student.getString("phone"));
                String status = report == null ? "No receipt" : "Receipt received";
                // An incident replaces the plain receipt status, since the report then means the
                // token is forfeited.
                if (report != null && report.has("incident")) {
                    status = "Token forfeited · " + report.getString("incident");
                }
                app.label(student.getString("name") + " · " + status);
                // Acknowledgement is offered only once a report exists, because the sealed
                // acknowledgement echoes that report's incidentAt.
                if (report != null) {
                    app.button("Share acknowledgement · " + student.getString("name"), () ->
                        acknowledge(session, student, report));
                }
            }
        }
        app.button("Back", app::teacher);
    }

    /**
     * Returns the first slot whose half-open window startAt <= now < endAt contains now, and only
     * when the schedule's date matches; slots with a null period are breaks or gaps and are
     * skipped. For a slot from 08:00 to 08:45, a call at exactly 08:45 falls outside it.
     */
    static JSONObject currentSlot(JSONObject schedule, String date, long now)
        throws Exception {
        if (schedule == null || !date.equals(schedule.optString("date"))) return null;
        JSONArray slots = schedule.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            if (!slot.isNull("period")
                && millis(slot, "startAt") <= now && now < millis(slot, "endAt")) return slot;
        }
        return null;
    }

    /**
     * Parses ISO-8601 text with an offset into epoch milliseconds; text without an offset makes
     * OffsetDateTime.parse throw.
     */
    private static long millis(JSONObject slot, String key) throws Exception {
        return OffsetDateTime.parse(slot.getString(key)).toInstant().toEpochMilli();
    }

    /**
     * The button captured the slot when the screen was drawn, so the window is checked again here
     * in case the period ended while the screen stayed open.
     */
    private void issue(String date, JSONObject slot) throws Exception {
        long now = System.currentTimeMillis();
        long closesAt = millis(slot, "endAt");
        if (now < millis(slot, "startAt") || now >= closesAt) {
            throw new Exception("This period has ended. Open Roll call again.");
        }
        JSONObject classroom = Classrooms.selected(app.state);
        String classId = app.state.getString("selectedClass");
        JSONObject sessions = app.object("rollCallIssued");
        JSONObject periods = app.object("rollCallPeriodIds");
        // One session per class and period, reused if roll call is shared again
        String periodKey = classId + "|" + date + "|" + closesAt;
        // Reuses the session id already stored for this class, date and closing time; a fresh UUID
        // is used only when no id is stored, so sharing again keeps the same tokens.
        String id = periods.optString(periodKey, UUID.randomUUID().toString());
        JSONObject session = sessions.optJSONObject(id);
        if (session == null) {
            // The roster is built from a new array parsed from the students' JSON text, so the
            // stored classroom array is not the one placed into the session.
            JSONArray roster = Engine.roster(new JSONArray(
                classroom.getJSONArray("students").toString()));
            session = new JSONObject()
                .put("id", id).put("classId", classId).put("closesAt", closesAt)
                .put("title", classroom.getString("name") + " · " + date
                    + " · Period " + slot.getInt("period"))
                .put("roster", roster).put("claim", classroom.optString("schoolClaim"))
                .put("tokens", new JSONObject());
            // Each roster phone gets its own random token, which the teacher later returns in
            // nearby replies and acknowledgements, and which learner reports must echo.
            for (int i = 0; i < roster.length(); i++) {
                session.getJSONObject("tokens").put(roster.getJSONObject(i).getString("phone"),
                    Crypto.randomCode());
            }
            // The period mapping and the new session are written together in one saveChange, so a
            // stored period key always points to a stored session.
            JSONObject saved = session;
            app.saveChange(() -> {
                periods.put(periodKey, id);
                sessions.put(id, saved);
            });
        }

        // Sealing runs on every share, for new and reused sessions alike, so a reshared file
        // carries the same id, title and closing time.
        JSONArray roster = session.getJSONArray("roster");
        JSONObject sealed = new JSONObject();
        for (int i = 0; i < roster.length(); i++) {
            JSONObject student = roster.getJSONObject(i);
            String phone = student.getString("phone");
            JSONObject token = new JSONObject()
                .put("id", id).put("title", session.getString("title")).put("closesAt", closesAt);
            // Entries are keyed by the hash of the phone, so each learner finds theirs by hashing
            // their own phone, and each entry is sealed with that student's phone and code.
            sealed.put(Crypto.hash(phone),
                Crypto.seal(token, phone, student.getString("code"), REQUEST));
        }
        JSONObject sharedSession = session;
        app.transferPermissions(() -> {
            // The teacher starts listening for receipts before the file is shared, so learners who
            // answer quickly find the host already running.
            listen(sharedSession);
            app.sharePrepared("Roll-call.cquiz", new JSONObject()
                .put("version", 1).put("kind", REQUEST).put("entries", sealed));
        });
    }

    /**
     * Learner side: opens only the entry for this device's phone and stores the decoded token
     * under its session id.
     */
    void receive(JSONObject packet) throws Exception {
        Engine.version(packet, REQUEST);
        String phone = app.state.getString("phone");
        JSONObject token = Crypto.open(packet.getJSONObject("entries").getJSONObject(Crypto.hash(phone)),
            phone, app.state.getString("code"), REQUEST);
        // UUID.fromString rejects an id that is not a UUID and rewrites a valid one in canonical
        // form, so ids stored here match the teacher's keys.
        String id = UUID.fromString(token.getString("id")).toString();
        JSONObject received = app.object("rollCallReceived");
        // A repeated request for a stored session is accepted silently when the closing time is
        // unchanged, even after expiry; a changed closing time is rejected.
        if (received.has(id)) {
            JSONObject existing = received.getJSONObject(id);
            if (existing.getLong("closesAt") != token.getLong("closesAt")) {
                throw new Exception("This roll-call request has changed.");
            }
            return;
        }
        // The expiry check applies only to sessions not stored yet.
        if (System.currentTimeMillis() >= token.getLong("closesAt")) {
            throw new Exception("This roll call has expired.");
        }
        app.saveChange(() -> received.put(id, token));
    }

    /**
     * Recognises only these three exact status messages; any other non-empty text is ignored by
     * tick.
     */
    static boolean detectedRadio(String status) {
        return status.equals("Bluetooth is on or is changing state.")
            || status.equals("Mobile data is on.")
            || status.equals("Wi-Fi is on or is changing state.");
    }

    void tick(String radio) throws Exception {
        // An empty string means no radio is on; unrecognised non-empty statuses return early
        // without changing anything.
        if (!detectedRadio(radio) && !radio.isEmpty()) return;
        JSONObject received = app.object("rollCallReceived");
        for (Iterator<String> ids = received.keys(); ids.hasNext(); ) {
            JSONObject data = received.getJSONObject(ids.next());
            long now = app.attemptNow(data);
            // Only open sessions with a confirmed receipt, a held token and no incident yet are
            // watched; every other entry is skipped.
            if (now >= data.getLong("closesAt") || data.has("incident")
                || !data.optBoolean("receiptConfirmed") || !data.has("token")) continue;
            // The token activates once all radios are off; a radio seen afterwards is an incident
            if (!data.has("activatedAt") && radio.isEmpty()) {
                // Activation is stamped with the time from app.attemptNow for this entry, which
                // later bounds a valid incidentAt from below.
                app.saveChange(() -> data.put("activatedAt", now));
            } else if (data.has("activatedAt") && !radio.isEmpty()) {
                // With activatedAt = 1000 and a radio status seen at 1500, the incident is stored
                // with incidentAt 1500, and the entry is skipped from then on.
                app.saveChange(() -> data.put("incident", radio).put("incidentAt", now));
            }
        }
    }

    void learner() throws Exception {
        app.styledScreen("Roll call");
        showChecklist();
        // After the transfer permissions are granted, the learner screen is redrawn.
        app.button("Enable nearby roll-call exchange", () -> app.transferPermissions(this::learner));
        app.button("Refresh checklist", this::learner);
        app.button("Back", app::studentHome);
    }

    void showChecklist() throws Exception {
        JSONObject received = app.object("rollCallReceived");
        // Shows the empty message but still falls through to the loop, which then has nothing to
        // draw.
        if (received.length() == 0) {
            app.label("No roll-call request received.");
        }
        for (Iterator<String> ids = received.keys(); ids.hasNext(); ) {
            JSONObject data = received.getJSONObject(ids.next());
            long now = app.attemptNow(data);
            // Expiry uses the same attemptNow clock that tick uses, so the checklist and incident
            // detection agree on when the period ended.
            boolean expired = now >= data.getLong("closesAt");
            app.label(data.getString("title") + "\n"
                + "☑ Request received\n"
                + (data.optBoolean("receiptConfirmed") ? "☑ Attendance receipt confirmed" : "☐ Attendance receipt pending") + "\n"
                + (data.has("token") ? "☑ Token received" : "☐ Waiting for token") + "\n"
                + (data.has("activatedAt") ? "☑ Token activated offline" : "☐ Switch off Wi-Fi, mobile data and Bluetooth") + "\n"
                + (expired ? "☑" : "☐") + " Period ended · "
                + TestMenus.dateTime(data.getLong("closesAt"))
                + (data.has("incident") ? "\nConnection incident saved: " + data.getString("incident") : "")
                + (data.optBoolean("incidentConfirmed")
                    ? "\n☑ Teacher confirmed incident · token forfeited"
                    : (data.optBoolean("receiptConfirmed")
                        ? "\n☑ Teacher confirmed attendance receipt" : "")));
            // The share button is hidden only while a token is activated, the period is open and
            // no incident exists; that is, while the learner is still waiting offline.
            if (data.has("token") && (!data.has("activatedAt") || expired || data.has("incident"))) {
                app.button("Share receipt / incident with teacher", () -> report(data));
            }
        }
    }

    /**
     * Hosts a nearby session named from the session id, answers each learner frame with a sealed
     * reply, and passes progress text to the status label.
     */
    private void listen(JSONObject session) throws Exception {
        app.styledScreen(session.getString("title"));
        TextView status = app.label("Listening for attendance receipts and queued connection alerts…");
        app.button("Sync incidents to WordPress", () -> app.syncClassIncidents(status));
        app.button("Back", this::teacher);
        app.registrationLink = new RegistrationNearby(app);
        app.registrationLink.hostBound("roll-" + session.getString("id"),
            binding -> session.getString("id"), (binding, frame) -> {
            // The phone is normalised by Crypto.phone before the roster lookup and the token
            // lookup, so both use the same key.
            String phone = Crypto.phone(frame.getString("phone"));
            JSONObject student = Engine.student(session.getJSONArray("roster"), phone);
            String code = student.getString("code");
            String id = session.getString("id");
            String token = session.getJSONObject("tokens").getString(phone);
            JSONObject request = Crypto.open(frame.getJSONObject("sealed"), phone, code,
                EXCHANGE + "-request");
            // The sealed request must echo this connection's binding and this session's id; a
            // request sealed for another session or connection is refused.
            if (!binding.equals(request.getString("binding")) || !id.equals(request.getString("id"))) {
                throw new Exception("Incorrect roll-call session.");
            }
            JSONObject reports = QuizLibrary.obj(session, "reports");
            JSONObject existing = reports.optJSONObject(phone);
            // The first contact creates a receipt holding the token; later contacts work on a copy
            // of the stored receipt, so the stored one changes only inside saveChange.
            JSONObject receipt = existing == null ? new JSONObject()
                .put("id", id).put("token", token).put("receivedAt", System.currentTimeMillis())
                : new JSONObject(existing.toString());
            if (request.has("incident")) {
                long incidentAt = request.getLong("incidentAt");
                long activatedAt = request.getLong("activatedAt");
                // An incident needs an earlier receipt, the matching token, a recognised radio
                // message, and activatedAt <= incidentAt < closesAt. For example, activatedAt
                // 1000, incidentAt 1500 and closesAt 2000 pass, while incidentAt 900 is rejected.
                if (existing == null || !token.equals(request.optString("token"))
                    || !detectedRadio(request.getString("incident")) || activatedAt <= 0
                    || incidentAt < activatedAt || incidentAt >= session.getLong("closesAt")) {
                    throw new Exception("Invalid connection incident.");
                }
                // The first recorded incident is kept; a later report does not replace its reason
                // or time.
                if (!receipt.has("incident")) {
                    receipt.put("incident", request.getString("incident"))
                        .put("incidentAt", incidentAt);
                }
            } else if (existing == null && System.currentTimeMillis() >= session.getLong("closesAt")) {
                throw new Exception("This period has closed.");
            }
            store(reports, phone, receipt, id, session, student);
            status.setText(student.getString("name") + (receipt.has("incident")
                ? " · token forfeited · " + receipt.getString("incident") : " · attendance received"));
            // With no incident, optLong yields 0 for incidentAt; the learner compares that field
            // only when it sent an incident.
            return new JSONObject().put("sealed", Crypto.seal(new JSONObject()
                .put("binding", binding).put("id", id).put("token", token)
                .put("incidentAt", receipt.optLong("incidentAt")),
                phone, code, EXCHANGE + "-reply"));
        }, status::setText);
    }

    /**
     * Learner side: starts a nearby exchange for the first stored session that still needs a
     * receipt confirmed or an incident acknowledged, and returns true; returns false when none
     * needs one. Only one exchange starts per call.
     */
    boolean exchangePending() throws Exception {
        String phone = app.state.getString("phone");
        String code = app.state.getString("code");
        JSONObject received = app.object("rollCallReceived");
        for (Iterator<String> ids = received.keys(); ids.hasNext(); ) {
            JSONObject data = received.getJSONObject(ids.next());
            boolean incident = data.has("incident") && !data.optBoolean("incidentConfirmed");
            // A receipt is still pending only before the period closes; after that, only
            // unconfirmed incidents trigger an exchange.
            boolean pending = !data.optBoolean("receiptConfirmed")
                && System.currentTimeMillis() < data.getLong("closesAt");
            if (!incident && !pending) continue;
            String id = data.getString("id");
            JSONObject request = new JSONObject().put("phone", phone);
            // A one-element array lets the join callback record the binding so the reply handler
            // can check that it matches.
            String[] bindings = new String[1];
            app.registrationLink = new RegistrationNearby(app,
                () -> app.registrationLink = null);
            app.registrationLink.join("roll-" + id, (binding, proof) -> {
                // The host's proof must be this session id; otherwise the connection is declined
                // by returning false.
                if (!id.equals(proof)) return false;
                bindings[0] = binding;
                JSONObject payload = new JSONObject().put("id", id).put("binding", binding);
                if (incident) {
                    payload.put("incident", data.getString("incident"))
                        .put("incidentAt", data.getLong("incidentAt"))
                        .put("activatedAt", data.getLong("activatedAt"))
                        .put("token", data.getString("token"));
                }
                request.put("sealed", Crypto.seal(payload, phone, code, EXCHANGE + "-request"));
                return true;
            }, request, reply -> {
                if (reply.has("error")) throw new Exception(reply.getString("error"));
                JSONObject ack = Crypto.open(reply.getJSONObject("sealed"), phone, code, EXCHANGE + "-reply");
                if (!id.equals(ack.getString("id")) || !bindings[0].equals(ack.getString("binding"))) {
                    throw new Exception("Incorrect roll-call acknowledgement.");
                }
                // For incidents, the teacher's reply must echo the same incidentAt, which confirms
                // the teacher stored this incident.
                if (incident && ack.optLong("incidentAt") != data.getLong("incidentAt")) {
                    throw new Exception("Incident acknowledgement does not match.");
                }
                String token = Crypto.code(ack.getString("token"));
                // Storing the token and setting receiptConfirmed makes tick start watching this
                // session.
                app.saveChange(() -> {
                    data.put("token", token).put("receiptConfirmed", true);
                    if (incident) data.put("incidentConfirmed", true);
                });
            }, message -> { });
            return true;
        }
        return false;
    }

    /**
     * Lists published quizzes that have a class snapshot, each opening a listener, then shows
     * every queued class incident.
     */
    void quizAlerts() throws Exception {
        app.styledScreen("Quiz connection alerts");
        JSONObject published = app.object("published");
        JSONObject snapshots = app.object("classSnapshots");
        for (Iterator<String> ids = published.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (!snapshots.has(id)) continue;
            app.button(published.getJSONObject(id).getString("title"), () ->
                app.transferPermissions(() -> listenQuiz(id)));
        }
        JSONObject queue = app.object("classIncidentQueue");
        for (Iterator<String> ids = queue.keys(); ids.hasNext(); ) {
            JSONObject data = queue.getJSONObject(ids.next());
            app.label(data.getString("name") + " · " + data.getString("title")
                + " · " + data.getString("reason"));
        }
        app.button("Back", app::teacher);
    }

    void listenQuiz(String id) throws Exception {
        JSONObject quiz = app.object("published").getJSONObject(id);
        JSONArray roster = app.object("classSnapshots").getJSONArray(id);
        String classId = quiz.optString("classId");
        JSONObject classroom = app.object("classes").optJSONObject(classId);
        // A quiz without a known class sends an empty claim with its incidents.
        String claim = classroom == null ? "" : classroom.optString("schoolClaim");
        app.styledScreen("Connection alerts · " + quiz.getString("title"));
        TextView status = app.label("Listening for queued quiz alerts…");
        app.button("Back", app::teacher);
        app.registrationLink = new RegistrationNearby(app);
        app.registrationLink.hostBound("quiz-alert-" + id, binding -> id,
            (binding, frame) -> {
            String phone = Crypto.phone(frame.getString("phone"));
            JSONObject student = Engine.student(roster, phone);
            String code = student.getString("code");
            JSONObject request = Crypto.open(frame.getJSONObject("sealed"), phone, code,
                "quiz-alert-request");
            long detectedAt = request.getLong("detectedAt");
            String reason = request.getString("reason");
            // Allow up to two minutes of clock drift into the future
            if (!id.equals(request.getString("id")) || !binding.equals(request.getString("binding"))
                || !detectedRadio(reason) || detectedAt < quiz.optLong("issuedAt")
                || detectedAt > System.currentTimeMillis() + 120_000) {
                throw new Exception("Invalid quiz connection alert.");
            }
            app.saveChange(() -> app.queueClassIncident(id, claim, phone,
                student.getString("name"), quiz.getString("title"), detectedAt, reason));
            status.setText(student.getString("name") + " · token forfeited · " + reason);
            // The reply echoes detectedAt as "at", which the learner checks before marking the
            // alert acknowledged.
            return new JSONObject().put("sealed", Crypto.seal(new JSONObject()
                .put("binding", binding).put("id", id).put("at", detectedAt),
                phone, code, "quiz-alert-reply"));
        }, status::setText);
    }

    /**
     * Learner side: sends the first quiz draft incident not yet acknowledged and returns true, or
     * false when none remain; one exchange per call.
     */
    boolean exchangeQuizIncident() throws Exception {
        JSONObject drafts = app.object("drafts");
        String phone = app.state.getString("phone");
        String code = app.state.getString("code");
        for (Iterator<String> ids = drafts.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject incident = drafts.getJSONObject(id).optJSONObject("connectionIncident");
            if (incident == null || app.object("quizIncidentAcknowledged").optBoolean(id)) continue;
            JSONObject frame = new JSONObject().put("phone", phone);
            String[] bindings = new String[1];
            app.registrationLink = new RegistrationNearby(app,
                () -> app.registrationLink = null);
            app.registrationLink.join("quiz-alert-" + id, (binding, proof) -> {
                if (!id.equals(proof)) return false;
                bindings[0] = binding;
                // Seals a copy of the incident with id and binding added, so the stored draft is
                // left unchanged.
                frame.put("sealed", Crypto.seal(new JSONObject(incident.toString())
                    .put("id", id).put("binding", binding), phone, code, "quiz-alert-request"));
                return true;
            }, frame, reply -> {
                JSONObject ack = Crypto.open(reply.getJSONObject("sealed"), phone, code, "quiz-alert-reply");
                if (!id.equals(ack.getString("id")) || !bindings[0].equals(ack.getString("binding"))
                    || ack.getLong("at") != incident.getLong("detectedAt")) {
                    throw new Exception("Incorrect quiz acknowledgement.");
                }
                app.saveChange(() -> app.object("quizIncidentAcknowledged").put(id, true));
            }, message -> { });
            return true;
        }
        return false;
    }

    /**
     * File-based fallback: seals the whole stored entry (token, activation and any incident) for
     * the teacher's collect.
     */
    private void report(JSONObject data) throws Exception {
        String phone = app.state.getString("phone");
        app.sharePrepared("Roll-call-receipt.canswer", new JSONObject()
            .put("version", 1).put("kind", REPORT).put("id", data.getString("id"))
            .put("phone", phone).put("payload", Crypto.seal(data, phone,
                app.state.getString("code"), REPORT)));
    }

    /**
     * File-based counterpart of the nearby reply; incidentAt is 0 when the report has no incident.
     */
    private void acknowledge(JSONObject session, JSONObject student, JSONObject report) throws Exception {
        String phone = student.getString("phone");
        JSONObject ack = new JSONObject()
            .put("id", session.getString("id"))
            .put("token", session.getJSONObject("tokens").getString(phone))
            .put("incidentAt", report.optLong("incidentAt"));
        app.sharePrepared("Roll-call-ack.cquiz", new JSONObject()
            .put("version", 1).put("kind", ACK).put("id", session.getString("id"))
            .put("payload", Crypto.seal(ack, phone, student.getString("code"), ACK)));
    }

    void receiveAcknowledgement(JSONObject packet) throws Exception {
        Engine.version(packet, ACK);
        // getJSONObject throws when the acknowledgement names a session this device never
        // received.
        JSONObject receipt = app.object("rollCallReceived").getJSONObject(packet.getString("id"));
        JSONObject ack = Crypto.open(packet.getJSONObject("payload"), app.state.getString("phone"),
            app.state.getString("code"), ACK);
        if (!receipt.getString("id").equals(ack.getString("id"))
            || !receipt.getString("token").equals(ack.getString("token"))) {
            throw new Exception("This acknowledgement does not match your roll call.");
        }
        app.saveChange(() -> {
            receipt.put("receiptConfirmed", true);
            // The incident is confirmed only when the teacher echoed the same incidentAt;
            // otherwise only the receipt is confirmed.
            if (receipt.has("incident")
                && receipt.optLong("incidentAt") == ack.optLong("incidentAt")) {
                receipt.put("incidentConfirmed", true);
            }
        });
    }

    /**
     * Stores a learner's receipt or report and, whenever it carries an incident, queues that
     * incident for the class together with the session's claim, both in one saveChange.
     */
    private void store(JSONObject reports, String phone, JSONObject report, String id,
            JSONObject session, JSONObject student) throws Exception {
        app.saveChange(() -> {
            reports.put(phone, report);
            if (report.has("incident")) {
                app.queueClassIncident(id, session.optString("claim"), phone,
                    student.getString("name"), session.getString("title"),
                    report.getLong("incidentAt"), report.getString("incident"));
            }
        });
    }

    void collect(JSONObject packet) throws Exception {
        Engine.version(packet, REPORT);
        String id = packet.getString("id");
        String phone = Crypto.phone(packet.getString("phone"));
        JSONObject session = app.object("rollCallIssued").getJSONObject(id);
        JSONObject student = Engine.student(session.getJSONArray("roster"), phone);
        JSONObject report = Crypto.open(packet.getJSONObject("payload"), phone,
            student.getString("code"), REPORT);
        // The report must name this session and carry the token issued to this phone.
        if (!id.equals(report.getString("id"))
            || !session.getJSONObject("tokens").getString(phone).equals(report.getString("token"))) {
            throw new Exception("This receipt does not match your roll call.");
        }
        // Uses the same activation and closing bounds as the nearby incident check, with missing
        // times read as 0.
        if (report.has("incident")
            && (report.optLong("activatedAt") <= 0
                || report.optLong("incidentAt") < report.optLong("activatedAt")
                || report.optLong("incidentAt") >= session.getLong("closesAt"))) {
            throw new Exception("Invalid incident time.");
        }
        JSONObject reports = QuizLibrary.obj(session, "reports");
        JSONObject existing = reports.optJSONObject(phone);
        // A stored report is replaced only when the new one adds an incident the old one lacked,
        // so duplicates never erase an incident; as with the nearby exchange, an incident is
        // queued for the class with the session's claim.
        if (existing == null || (!existing.has("incident") && report.has("incident"))) {
            store(reports, phone, report, id, session, student);
        }
        // Redraws the teacher screen so the new status appears.
        teacher();
    }
}
