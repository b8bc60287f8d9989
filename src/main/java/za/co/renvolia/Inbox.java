/*
 * Turns one received pack into zero or more inbox items by matching the device role with the pack
 * kind, checking that the pack is addressed to this user and comparing it with what state already
 * holds. Each Item carries a key built from the ids that set one delivery apart from another, a
 * status of New, Collected, Already opened or Needs review, an action label and the pack to act
 * on. For graded and receipt packs each item gets a one-entry pack cut from the batch so it can be
 * imported alone. A role and kind pair with no branch yields an empty list.
 */
package za.co.renvolia;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class Inbox {
  private Inbox() { }

  public static final class Item {
    public final String key;
    public final String title;
    public final String detail;
    public final String status;
    public final String action;
    public final JSONObject pack;
    Item(String key, String title, String detail, String status, String action,
         JSONObject pack) {
      this.key = key; this.title = title; this.detail = detail;
      this.status = status; this.action = action; this.pack = pack;
    }
    /**
     * Only the exact status "New" counts; Collected, Already opened and Needs review do not.
     */
    public boolean isNew() { return "New".equals(status); }
  }

  /**
   * Verification and decryption calls may throw, which ends the whole call with no list; early
   * returns give an empty list when the pack is not for this student or quiz.
   */
  public static List<Item> describe(JSONObject state, JSONObject pack)
      throws Exception {
    List<Item> out = new ArrayList<>();
    String role = state.optString("role"), kind = pack.optString("kind");
    if (role.equals("student") && kind.equals(ClassVideos.KIND)) {
      JSONObject video = ClassVideos.ticket(state, pack);
      // A video is offered only while its id is absent from the saved classVideos; a null ticket
      // gives nothing.
      if (video != null && !object(state, "classVideos").has(video.getString("id")))
        out.add(new Item("video|" + video.getString("id"), video.getString("title"),
          "Klasvideo", "New", "Ontvang video", pack));
    } else if (role.equals("student") && kind.equals(TestSession.ZERO)) {
      JSONObject zeroEntries = pack.getJSONObject("entries");
      // Entries are keyed by the hash of the recipient phone, so a pack meant for other students
      // is skipped before any verification.
      if (!zeroEntries.has(Crypto.hash(state.getString("phone")))) return out;
      JSONObject payload = TestSession.verifyZero(state, pack);
      String quizId = payload.getString("id");
      JSONObject previous = object(state, "testZeroMarks").optJSONObject(quizId);
      // Only a decision newer than the stored mark is listed; the key holds decidedAt and
      // returnedAt so a later decision forms a distinct item.
      if (TestSession.newerZero(payload, previous))
        out.add(new Item("zero|" + quizId + "|" + payload.getLong("decidedAt") + "|" +
          payload.optLong("returnedAt"), "Punt · " + payload.getString("subject"),
          "Onderwyser se besluit oor ontbrekende werk", "New", "Ontvang punt", pack));
    } else if (role.equals("teacher") && kind.equals(TestSession.ACK)) {
      String quizId = pack.getString("id");
      if (!object(state, "testSessions").has(quizId)) return out;
      JSONObject payload = TestSession.verifyAck(state, pack);
      JSONObject session = TestSession.session(state, quizId);
      String phone = payload.getString("phone");
      // Receipts are listed only while the session still takes them and this phone has not yet
      // acknowledged.
      if (!session.has("receiptsClosed") && !session.getJSONObject("acks").has(phone))
        out.add(new Item("ack|" + quizId + "|" + phone, payload.getString("name"),
          "Ontvangskwitansie", "New", "Neem kwitansie in", pack));
    } else if (role.equals("student") && kind.equals(TestSession.RELEASE)) {
      String quizId = pack.getString("id");
      if (!object(state, "quizzes").has(quizId)) return out;
      if (!pack.getJSONObject("entries").has(Crypto.hash(state.getString("phone"))))
        return out;
      JSONObject payload = TestSession.verifyRelease(state, pack);
      JSONObject old = object(state, "testReleases").optJSONObject(quizId);
      if (TestSession.newerRelease(payload, old)) {
        String title = object(state, "quizzes").getJSONObject(quizId).getJSONObject("quiz")
          .getString("title");
        // The text depends on allowed and on whether an extended closing time exists; a missing
        // extendedClosesAt puts 0 into the key.
        String action = payload.getBoolean("allowed")
          ? (payload.has("extendedClosesAt") ? "Oopmaaktoestemming · verlengde eindtyd"
              : "Oopmaaktoestemming")
          : "Ontvangs nie bevestig nie";
        out.add(new Item("release|" + quizId + "|" + payload.optLong("extendedClosesAt"),
          title, action, "New", "Lees besluit", pack));
      }
    } else if (role.equals("teacher") && kind.equals("answer")) {
      JSONObject inspected = Engine.inspectAnswer(pack, object(state, "published"),
        object(state, "classSnapshots"));
      JSONObject answer = inspected.getJSONObject("answer"),
        student = inspected.getJSONObject("student"),
        quiz = inspected.getJSONObject("quiz");
      String quizId = answer.getString("quizId"), phone = student.getString("phone");
      String submissionId = answer.getString("submissionId");
      String key = quizId + "|" + phone;
      JSONObject already = object(state, "results").optJSONObject(key);
      // No stored result gives New, the same submissionId gives Collected, and a different one
      // gives Needs review with no action offered.
      String status = already == null ? "New"
        : already.getString("submissionId").equals(submissionId) ? "Collected"
          : "Needs review";
      String received = status.equals("Collected") ? "\n" + collectionLabel(already) : "";
      out.add(new Item("answer|" + quizId + "|" + phone + "|" + submissionId,
        student.getString("name"), quiz.getString("title") + "\nClass: " +
        object(state, "publishedClassNames").optString(quizId, "Original class") +
        "\nEdition: " + quizId + received, status,
        status.equals("New") ? "Collect answers" : "", pack));
    } else if (role.equals("student") && kind.equals("quiz")) {
      Engine.version(pack, "quiz");
      String phone = state.getString("phone");
      if (!pack.getJSONObject("entries").has(Crypto.hash(phone))) return out;
      JSONObject payload = Engine.unpack(pack, phone, state.getString("code"));
      JSONObject quiz = payload.getJSONObject("quiz");
      String id = quiz.getString("id");
      JSONObject old = object(state, "quizzes").optJSONObject(id);
      // An absent quiz gives New, an equal digest gives Already opened, and a changed digest gives
      // Needs review with an empty action.
      String status = old == null ? "New"
        : old.getString("digest").equals(payload.getString("digest"))
          ? "Already opened" : "Needs review";
      out.add(new Item("quiz|" + id + "|" + payload.getString("digest"),
        quiz.getString("title"), "Edition: " + id, status,
        status.equals("Needs review") ? "" : "Open quiz", pack));
    } else if (role.equals("student") && kind.equals("graded")) {
      Engine.version(pack, "graded");
      String phone = state.getString("phone"); boolean addressed = false;
      // Graded entries are keyed by the hash of quizId|phone, so the pack counts as addressed when
      // it holds an entry for any saved submission.
      for (Iterator<String> keys = object(state, "submissions").keys(); keys.hasNext();)
        if (pack.getJSONObject("entries").has(Crypto.hash(keys.next() + "|" + phone)))
          addressed = true;
      if (!addressed) return out;
      for (JSONObject payload : Gradebook.openBatch(pack, state)) {
        String id = payload.getString("quizId");
        JSONObject old = object(state, "returnedGrades").optJSONObject(id);
        String status = Gradebook.newer(payload, old) ? "New" : "Already opened";
        // A one-entry graded pack for this quiz only, so importing it handles just this result.
        JSONObject single = new JSONObject().put("version", 1).put("kind", "graded")
          .put("entries", new JSONObject().put(Crypto.hash(id + "|" + phone),
            pack.getJSONObject("entries").getJSONObject(Crypto.hash(id + "|" + phone))));
        // Revision and returnedAt in the key make a later return of the same quiz a separate item.
        out.add(new Item("graded|" + id + "|" + payload.getJSONObject("grade").getInt("revision") +
          "|" + payload.optLong("returnedAt"), "Punte · " + payload.getString("title"),
          "Class: " + payload.getString("className") + "\nEdition: " + id, status,
          "Import graded result", single));
      }
    } else if (role.equals("student") && kind.equals("receipt")) {
      Engine.version(pack, "receipt");
      String phone = state.getString("phone");
      String secret = state.getString("code");
      JSONObject submissions = object(state, "submissions"), entries = pack.getJSONObject("entries");
      for (Iterator<String> keys = submissions.keys(); keys.hasNext();) {
        String quizId = keys.next(); String address = Crypto.hash(quizId + "|" + phone);
        JSONObject encrypted = entries.optJSONObject(address);
        if (encrypted == null) continue;
        // The receipt and the saved attempt are both opened with the same phone and code so their
        // quizId and submissionId can be compared; a mismatch throws and no items are returned.
        JSONObject receipt = Crypto.open(encrypted, phone, secret, "receipt");
        JSONObject attempt = Crypto.open(submissions.getJSONObject(quizId).getJSONObject("payload"),
          phone, secret, "answer");
        if (!quizId.equals(receipt.getString("quizId")) || !attempt.getString("submissionId")
          .equals(receipt.getString("submissionId"))) throw new Exception("A teacher receipt does not match the saved attempt.");
        JSONObject quiz = object(state, "quizzes").optJSONObject(quizId);
        // Falls back to the quiz id when the quiz is no longer stored.
        String label = quiz == null ? quizId
          : quiz.getJSONObject("quiz").getString("title");
        JSONObject single = new JSONObject().put("version", 1).put("kind", "receipt")
          .put("entries", new JSONObject().put(address, encrypted));
        out.add(new Item("receipt|" + quizId + "|" + receipt.getString("submissionId"),
          "kwitansie · " + label, receiptLabel(receipt),
          object(state, "receipts").has(quizId) ? "Already opened" : "New", "Confirm receipt", single));
      }
    }
    return out;
  }
  /**
   * Formats receivedAtTeacher as day, short English month and two-digit year in the default time
   * zone; a missing or 0 time gives "date unavailable", and a missing quizId throws.
   */
  public static String receiptLabel(JSONObject receipt) throws Exception {
    long received = receipt.optLong("receivedAtTeacher", 0);
    String when = received > 0 ? new SimpleDateFormat("dd MMM yy",
      Locale.ENGLISH).format(new Date(received)) : "date unavailable";
    return "Teacher receipt confirmed for " + receipt.getString("quizId") + ", " + when;
  }
  /**
   * Same date rule as receiptLabel, for a stored result row that must carry name and quizId.
   */
  public static String collectionLabel(JSONObject result) throws Exception {
    long received = result.optLong("receivedAtTeacher", 0);
    String when = received > 0 ? new SimpleDateFormat("dd MMM yy",
      Locale.ENGLISH).format(new Date(received)) : "date unavailable";
    return "Answers received from " + result.getString("name") + " for " +
      result.getString("quizId") + ", " + when;
  }
  /**
   * A missing or non-object field yields a fresh empty object so lookups simply miss; anything put
   * into it is not stored in state.
   */
  private static JSONObject object(JSONObject state, String name) {
    JSONObject object = state.optJSONObject(name);
    return object == null ? new JSONObject() : object;
  }
}
