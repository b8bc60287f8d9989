/*
 * Handles a quiz's optional "sources" map, in which each question may point to one entry through
 * its sourceId. get resolves a question's source, and linked reports whether any question resolves
 * one. validate checks the map's size, its ids, the text and image entries, and that each
 * referenced id exists, throwing an exception with a user-facing message at the first problem.
 * pruneUnused drops the entries that no question references and removes the map once it is empty.
 */
package za.co.renvolia;

import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuizSources {
    /**
     * Limits the Base64 text length, not the decoded size: 230000 characters decode to at most
     * 172,500 bytes.
     */
    static final int MAX_IMAGE = 230000;
    static final int MAX_SOURCES = 16;

    private QuizSources() {
    }

    static JSONObject get(JSONObject quiz, JSONObject question) {
        JSONObject map = quiz.optJSONObject("sources");
        // Returns null when the quiz has no map, when there is no question, or when the question's
        // sourceId names no object entry.
        return map == null || question == null ? null : map.optJSONObject(question.optString("sourceId"));
    }

    static boolean linked(JSONObject quiz) {
        JSONArray questions = quiz.optJSONArray("questions");
        if (questions != null) {
            for (int i = 0; i < questions.length(); i++) {
                if (get(quiz, questions.optJSONObject(i)) != null) return true;
            }
        }
        return false;
    }

    static void validate(JSONObject quiz) throws Exception {
        // A missing map is validated as an empty one, so the final loop rejects any question that
        // still carries a sourceId.
        JSONObject sources = quiz.has("sources") ? quiz.getJSONObject("sources") : new JSONObject();
        if (sources.length() > MAX_SOURCES) {
            throw new Exception("Gebruik hoogstens " + MAX_SOURCES + " bronne per vasvra.");
        }
        Iterator<String> ids = sources.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            if (!id.matches("[A-Za-z0-9_-]{1,64}")) {
                throw new Exception("Ongeldige bron-ID.");
            }
            JSONObject source = sources.getJSONObject(id);
            String title = source.getString("title");
            if (title.trim().isEmpty() || title.length() > 100) {
                throw new Exception("Gee die bron ’n naam van 1–100 karakters.");
            }
            String type = source.getString("type");
            if (type.equals("text")) {
                String text = source.getString("text");
                if (text.trim().isEmpty() || text.length() > 30000) {
                    throw new Exception("Gebruik 1–30 000 karakters vir die leesteks.");
                }
            } else if (type.equals("image")) {
                String encoded = source.getString("image");
                if (encoded.length() > MAX_IMAGE) {
                    throw new Exception("Die prent is te groot.");
                }
                // Malformed Base64 makes the decoder throw IllegalArgumentException, which
                // propagates unwrapped rather than as one of the messages below.
                byte[] bytes = Base64.getDecoder().decode(encoded);
                // Requires at least four bytes starting with FF D8, the JPEG start-of-image
                // marker.
                if (bytes.length < 4 || (bytes[0] & 255) != 255 || (bytes[1] & 255) != 216) {
                    throw new Exception("Kies ’n geldige bronprent.");
                }
                if (source.optString("transcript").length() > 10000) {
                    throw new Exception("Die prentteks is te lank.");
                }
                JSONArray labels = source.getJSONArray("labels");
                if (labels.length() > 24) {
                    throw new Exception("Gebruik hoogstens 24 benoemings per prent.");
                }
                for (int i = 0; i < labels.length(); i++) {
                    JSONObject label = labels.getJSONObject(i);
                    String text = label.getString("text");
                    double x = label.getDouble("x");
                    double y = label.getDouble("y");
                    // Label positions are fractions of the image in the range 0 to 1. The negated
                    // range test also rejects NaN, which fails every comparison.
                    if (text.trim().isEmpty() || text.length() > 100 || !(x >= 0 && x <= 1 && y >= 0 && y <= 1)) {
                        throw new Exception("Ongeldige prentbenoeming.");
                    }
                }
            } else {
                throw new Exception("Onbekende soort bron.");
            }
        }
        JSONArray questions = quiz.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            // Only questions that carry a sourceId key are checked, so questions without a source
            // pass.
            if (question.has("sourceId") && !sources.has(question.getString("sourceId"))) {
                throw new Exception("Vraag " + (i + 1) + " se bron ontbreek.");
            }
        }
    }

    static void pruneUnused(JSONObject quiz) throws Exception {
        JSONObject sources = quiz.optJSONObject("sources");
        if (sources == null) return;
        Set<String> used = new HashSet<>();
        JSONArray questions = quiz.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            // Collects every question's sourceId. Questions without one contribute a value that
            // matches no valid id.
            used.add(questions.getJSONObject(i).optString("sourceId"));
        }
        Iterator<String> ids = sources.keys();
        while (ids.hasNext()) {
            // Removes through the key iterator rather than the map, so no entry is skipped and the
            // map is not changed underneath the loop.
            if (!used.contains(ids.next())) ids.remove();
        }
        // Drops the empty map so the quiz ends up in the same shape as one that never had sources.
        if (sources.length() == 0) quiz.remove("sources");
    }
}
