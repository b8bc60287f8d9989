/*
 * The gradebook's per-test column settings, kept in the state's "resultColumns" map by test id: a
 * test counts towards the results unless switched off, and is shown unless hidden.
 */
package za.co.renvolia;

import org.json.JSONObject;

final class ResultColumns {
    private ResultColumns() {}

    private static JSONObject column(JSONObject state, String testId) {
        JSONObject columns = state.optJSONObject("resultColumns");
        return columns == null ? null : columns.optJSONObject(testId);
    }

    static boolean counts(JSONObject state, String testId) {
        JSONObject column = column(state, testId);
        return column == null || column.optBoolean("counts", true);
    }

    static boolean hidden(JSONObject state, String testId) {
        JSONObject column = column(state, testId);
        return column != null && column.optBoolean("hidden");
    }

    static void set(JSONObject state, String testId, boolean counts, boolean hidden) throws Exception {
        QuizLibrary.obj(state, "resultColumns").put(testId, new JSONObject().put("counts", counts).put("hidden", hidden));
    }
}
