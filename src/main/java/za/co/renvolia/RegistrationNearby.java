/*
 * A short request and reply between two phones over the nearby link, used for school
 * registration, roll call and quiz connection alerts. The host advertises under the session name
 * and greets each phone that connects with a fresh binding and its proof for that binding; the
 * joining phone checks the proof before it sends its request, and the host's handler answers it
 * (an exception becomes {"error": message}). The receipt forms add one more round: the joiner
 * confirms what it saved and the host acknowledges that confirmation. Frames are UTF-8 JSON.
 */
package za.co.renvolia;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance plays one role, host or joiner, decided by whether host or join is called after
 * construction; the endpoint map, the handlers and the closed flag are shared by both roles'
 * callbacks below.
 */
final class RegistrationNearby implements BleClassroomLink.Events {
    /**
     * The host calls the prover once per connection to prove the binding it sends in the hello
     * frame; the joiner's verifier checks that pair before any request leaves the phone.
     */
    interface Prover { String proof(String binding) throws Exception; }
    interface Verifier { boolean verify(String binding, String proof) throws Exception; }
    /**
     * This form gets only the request body; host and hostWithReceipt wrap it as a BoundHandler
     * that ignores the binding.
     */
    interface Handler_ { JSONObject answer(JSONObject request) throws Exception; }
    interface BoundHandler { JSONObject answer(String binding, JSONObject request) throws Exception; }
    /**
     * On the joiner this takes the reply body and the receipt-reply body; on the host it takes the
     * joiner's receipt body as the acknowledgement.
     */
    interface Reply { void reply(JSONObject reply) throws Exception; }
    interface Status { void status(String text); }

    /** A joiner that finds no host in this time gives up, so a later attempt can start. */
    private static final long JOIN_TIMEOUT = 30_000;
    private final MainActivity app;
    private final Runnable onClose;
    private final NearbyClassroom.Link link;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Endpoint to binding: on the host, the code sent in hello; on the joiner, an empty string
     * from connection until the verified binding replaces it. Frames from an endpoint missing here
     * are ignored, and the join timeout treats an empty map as no host found.
     */
    private final Map<String, String> bindings = new HashMap<>();
    /**
     * A null receiptHandler on the host means there is no receipt round, so the reply is the last
     * frame sent to that phone.
     */
    private Prover prover; private Verifier verifier; private BoundHandler handler; private Reply receiptHandler;
    /**
     * Status starts as a no-op so link callbacks that arrive before host or join are set up do not
     * fail.
     */
    private JSONObject request; private Reply reply, receiptReply; private Status status = text -> { };
    /**
     * Closed makes close run once and stops the join timeout from acting after the session ended.
     */
    private boolean hosting, closed;

    RegistrationNearby(MainActivity app) { this(app, () -> { }); }
    RegistrationNearby(MainActivity app, Runnable onClose) {
        this.app = app; this.onClose = onClose;
        // The link gets this object as its event sink at construction, so callbacks can come in
        // before host or join is called.
        this.link = NearbyClassroom.transport.open(app, this);
    }

    void host(String name, Prover prover, Handler_ handler, Status status) { hostBound(name, prover, (binding, body) -> handler.answer(body), status); }
    void hostBound(String name, Prover prover, BoundHandler handler, Status status) { hostWithReceipt(name, prover, handler, null, status); }
    void hostWithReceipt(String name, Prover prover, Handler_ handler, Reply acknowledgement, Status status) {
        hostWithReceipt(name, prover, (binding, body) -> handler.answer(body), acknowledgement, status);
    }
    /**
     * Every public host form ends here; the binding-aware handler is what the request branch
     * calls.
     */
    private void hostWithReceipt(String name, Prover prover, BoundHandler handler, Reply acknowledgement, Status status) {
        this.prover = prover; this.handler = handler; this.receiptHandler = acknowledgement; this.status = status; hosting = true;
        // Host and joiner both use "registration|" plus the session name, so they only meet when
        // the names match exactly.
        link.advertise("registration|" + name);
        status.status("Wag vir ’n foon…");
    }

    void join(String name, Verifier verifier, JSONObject request, Reply reply, Status status) { joinWithReceipt(name, verifier, request, reply, null, status); }
    void joinWithReceipt(String name, Verifier verifier, JSONObject request, Reply reply, Reply receiptReply, Status status) {
        this.verifier = verifier; this.request = request; this.reply = reply; this.receiptReply = receiptReply; this.status = status;
        link.discover("registration|" + name);
        // After 30 s the joiner closes itself unless a host endpoint is still in the map; one that
        // connected and then disconnected was removed, so it no longer prevents the timeout.
        main.postDelayed(() -> { if (!closed && bindings.isEmpty()) { status.status("Geen foon gevind nie. Probeer weer."); close(); } }, JOIN_TIMEOUT);
    }

    void close() {
        if (closed) return;
        closed = true;
        // Removing every pending message also cancels the join timeout, so it cannot call close a
        // second time or report a false failure.
        main.removeCallbacksAndMessages(null);
        link.close();
        onClose.run();
    }

    /**
     * The token comes back in sent(); the host uses 1 to mean "drop this phone once the frame is
     * out" and 0 to keep the connection.
     */
    private void send(String endpoint, JSONObject frame, long token) {
        link.send(endpoint, frame.toString().getBytes(StandardCharsets.UTF_8), token);
    }

    @Override public void connected(String endpoint) {
        // The joiner only records the endpoint and waits for the host's hello before sending
        // anything.
        if (!hosting) { bindings.put(endpoint, ""); status.status("Verbind…"); return; }
        try {
            // A fresh code per connection, so each phone's request is tied to its own binding; if
            // the proof fails the phone is dropped without a hello.
            String binding = Crypto.randomCode();
            bindings.put(endpoint, binding);
            send(endpoint, new JSONObject().put("type", "hello").put("binding", binding).put("proof", prover.proof(binding)), 0);
        } catch (Exception e) { problem(e.getMessage()); link.drop(endpoint); }
    }

    @Override public void disconnected(String endpoint) { bindings.remove(endpoint); }

    @Override public void received(String endpoint, byte[] bytes) {
        try {
            JSONObject frame = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String type = frame.getString("type");
            if (hosting) {
                String binding = bindings.get(endpoint);
                // An endpoint with no binding, such as one already disconnected, gets no answer.
                if (binding == null) return;
                if (type.equals("request")) {
                    JSONObject answer;
                    try { answer = handler.answer(binding, frame.getJSONObject("body")); }
                    catch (Exception refused) { answer = new JSONObject().put("error", String.valueOf(refused.getMessage())); }
                    // The reply is last when there is no receipt round or the answer is an error;
                    // for example, with a receipt handler set, {"ok":true} goes with token 0 and
                    // waits for a receipt, while {"error":"x"} goes with 1 and the phone is
                    // dropped.
                    send(endpoint, new JSONObject().put("type", "reply").put("body", answer), receiptHandler == null || answer.has("error") ? 1 : 0);
                } else if (type.equals("receipt") && receiptHandler != null) {
                    JSONObject answer = new JSONObject().put("received", true);
                    try { receiptHandler.reply(frame.getJSONObject("body")); }
                    catch (Exception refused) { answer = new JSONObject().put("received", false).put("error", String.valueOf(refused.getMessage())); }
                    // The receipt-reply always ends the host's part, with either received true or
                    // received false and the error.
                    send(endpoint, new JSONObject().put("type", "receipt-reply").put("body", answer), 1);
                }
                return;
            }
            if (type.equals("hello")) {
                String binding = frame.getString("binding");
                // A failed check drops only this endpoint; the joiner stays open until the timeout
                // or another event closes it.
                if (!verifier.verify(binding, frame.getString("proof"))) { status.status("Dié foon is nie die onderwyser se sessie nie."); link.drop(endpoint); return; }
                bindings.put(endpoint, binding);
                send(endpoint, new JSONObject().put("type", "request").put("body", request), 0);
            } else if (type.equals("reply")) {
                reply.reply(frame.getJSONObject("body"));
                // Without a receipt callback the reply ends the session; otherwise the joiner
                // confirms and waits for the host's acknowledgement.
                if (receiptReply == null) close();
                else send(endpoint, new JSONObject().put("type", "receipt").put("body", new JSONObject().put("receipt", true)), 0);
            } else if (type.equals("receipt-reply")) {
                receiptReply.reply(frame.getJSONObject("body"));
                close();
            }
        } catch (Exception e) {
            // Bad JSON, a missing key or a failing callback all land here; a null message gets the
            // fixed fallback text.
            status.status(e.getMessage() == null ? "Die oordrag het misluk." : e.getMessage());
            // A joiner's failure ends its whole session, while the host only drops that phone and
            // keeps advertising for the next one.
            if (!hosting) close(); else link.drop(endpoint);
        }
    }

    /** The host lets a phone go once its last answer has left, so the next phone can connect. */
    @Override public void sent(String endpoint, long token) { if (hosting && token == 1) link.drop(endpoint); }

    @Override public void problem(String message) { status.status(message); }
}
