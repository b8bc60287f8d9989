/*
 * Derives per-quiz submission views from a results map keyed by "quizId|phone". result looks up
 * one student's entry and rejects entries whose stored quizId or phone disagree with the key.
 * lists splits the recipients into submitted and outstanding people. receipts builds a bundle
 * holding one sealed receipt for each recipient who has a result.
 */
package za.co.renvolia;

import org.json.JSONArray;
import org.json.JSONObject;

/** Submission status lists and sealed receipts derived from saved results. */
public final class QuizStatus {
    private QuizStatus() {
    }

    /**
     * With quiz "q7" and phone "555", the key is "q7|555". The stored fields must repeat both
     * parts, otherwise the call throws instead of returning a misfiled result.
     */
    static JSONObject result(JSONObject results, String quizId, String phone) throws Exception {
        JSONObject result = results.optJSONObject(quizId + "|" + phone);
        if (result != null && (!quizId.equals(result.getString("quizId"))
                || !phone.equals(result.getString("phone")))) {
            throw new Exception("A saved result has inconsistent quiz or student details.");
        }
        return result;
    }

    public static JSONObject lists(String quizId, JSONArray recipients, JSONObject results) throws Exception {
        JSONArray submitted = new JSONArray();
        JSONArray outstanding = new JSONArray();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject recipient = recipients.getJSONObject(i);
            String phone = recipient.getString("phone");
            JSONObject result = result(results, quizId, phone);
            JSONObject person = new JSONObject()
                    .put("name", recipient.getString("name"))
                    .put("phone", phone)
                    .put("quizId", quizId);
            if (result == null) {
                outstanding.put(person);
            } else {
                // Uses a default of 0 when receivedAtTeacher is absent, whereas receipts uses
                // getLong and throws for the same result.
                submitted.put(person.put("receivedAtTeacher", result.optLong("receivedAtTeacher", 0L))
                        .put("submissionId", result.getString("submissionId")));
            }
        }
        return new JSONObject().put("submitted", submitted).put("outstanding", outstanding);
    }

    public static JSONObject receipts(String quizId, JSONArray recipients, JSONObject results) throws Exception {
        JSONObject entries = new JSONObject();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject recipient = recipients.getJSONObject(i);
            String phone = recipient.getString("phone");
            JSONObject result = result(results, quizId, phone);
            if (result == null) continue;
            JSONObject receipt = new JSONObject()
                    .put("quizId", quizId)
                    .put("submissionId", result.getString("submissionId"))
                    .put("receivedAtTeacher", result.getLong("receivedAtTeacher"));
            // Entries are keyed by Crypto.hash of the same "quizId|phone" string. Each receipt is
            // sealed with the recipient's phone and code and the label "receipt".
            entries.put(Crypto.hash(quizId + "|" + phone),
                    Crypto.seal(receipt, phone, recipient.getString("code"), "receipt"));
        }
        // Throws rather than returning a bundle with no entries when no recipient has a saved
        // result.
        if (entries.length() == 0) {
            throw new Exception("No answers have been collected for this quiz yet. Collect them in Answer inbox first.");
        }
        return new JSONObject().put("version", 1).put("kind", "receipt").put("entries", entries);
    }
}
