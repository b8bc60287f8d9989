/*
 * Validates the label list of a labelling question and keeps per-label data aligned with it; it
 * also rotates marker positions by a quarter turn. labels parses optionsText into lines, checks
 * the count and case-insensitive uniqueness, then carries option images across from the previously
 * saved label order to the new one by matching label text. For dragmarkers it carries positions
 * across the same way. The new order is stored as savedLabels, so the next call maps against it.
 */
package za.co.renvolia;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuestionEditorRules {
    static void labels(JSONObject question) throws Exception {
        JSONArray labels = ExtendedQuestions.lines(question.optString("optionsText"));
        // dragtext questions allow up to 30 labels; every other type allows 12.
        int limit = question.optString("type").equals("dragtext") ? 30 : 12;
        if (labels.length() < 1 || labels.length() > limit) {
            throw new Exception("Enter 1–" + limit + " labels, one per line.");
        }
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < labels.length(); index++) {
            // Uniqueness ignores case, so "Heart" and "heart" together are rejected.
            if (!seen.add(labels.getString(index).toLowerCase(Locale.ROOT))) {
                throw new Exception("Each label must be different.");
            }
        }
        String type = question.getString("type");
        JSONArray key = ExtendedQuestions.lines(question.optString("keyText"));
        // The key counts as matching only if it has at least one line and every line is found
        // among the labels; any line for which ExtendedQuestions.find throws clears the flag.
        boolean keyUsesCurrentLabels = key.length() > 0;
        for (int index = 0; index < key.length(); index++) {
            try {
                ExtendedQuestions.find(labels, key.getString(index));
            } catch (Exception missing) {
                keyUsesCurrentLabels = false;
            }
        }
        JSONArray previous = question.optJSONArray("savedLabels");
        JSONArray oldImages = question.optJSONArray("optionImages");
        JSONArray images = new JSONArray();
        for (int index = 0; index < labels.length(); index++) {
            String image = "";
            if (oldImages != null) {
                // Without savedLabels, images are kept by position. With them, each image follows
                // its label text, and new labels get an empty string. Example: previous [A, B]
                // with images [a, b] and new labels [B, C] give [b, ""].
                if (previous == null) image = oldImages.optString(index, "");
                else for (int old = 0; old < previous.length(); old++) {
                    if (labels.getString(index).equals(previous.getString(old))) {
                        image = oldImages.optString(old, "");
                    }
                }
            }
            images.put(image);
        }
        question.put("optionsText", GapQuestions.join(labels)).put("savedLabels", labels)
                .put("optionImages", images);
        // For dragimage, a key that no longer matches is reset to all labels and the positions are
        // cleared.
        if (type.equals("dragimage") && !keyUsesCurrentLabels) {
            question.put("keyText", GapQuestions.join(labels)).put("positions", new JSONArray());
        }
        // dragmarkers positions are remapped only when the label list actually changed, compared
        // as serialised text; labels with no earlier match get JSON null.
        if (type.equals("dragmarkers") && previous != null
                && !previous.toString().equals(labels.toString())) {
            JSONArray oldPositions = question.optJSONArray("positions");
            JSONArray mapped = new JSONArray();
            for (int index = 0; index < labels.length(); index++) {
                Object value = JSONObject.NULL;
                for (int old = 0; old < previous.length(); old++) {
                    if (labels.getString(index).equals(previous.getString(old))
                            && oldPositions != null) {
                        value = oldPositions.opt(old) == null ? JSONObject.NULL : oldPositions.opt(old);
                    }
                }
                mapped.put(value);
            }
            question.put("positions", mapped);
        }
    }

    /**
     * Rotates each point by 90 degrees inside the unit square: clockwise maps (x, y) to (1 − y,
     * x), otherwise to (y, 1 − x). For example, (0.2, 0.1) becomes (0.9, 0.2) clockwise. Null
     * entries stay null so indexes still line up with labels, and each point is copied first,
     * leaving the input array unchanged.
     */
    static JSONArray rotated(JSONArray positions, boolean clockwise) throws Exception {
        JSONArray output = new JSONArray();
        if (positions == null) return output;
        for (int index = 0; index < positions.length(); index++) {
            if (positions.isNull(index)) { output.put(JSONObject.NULL); continue; }
            JSONObject point = new JSONObject(positions.getJSONObject(index).toString());
            ExtendedQuestions.point(point);
            double x = point.getDouble("x");
            double y = point.getDouble("y");
            output.put(point.put("x", clockwise ? 1 - y : y).put("y", clockwise ? x : 1 - x));
        }
        return output;
    }
}
