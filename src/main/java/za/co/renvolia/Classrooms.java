/*
 * The teacher's classes in the app's JSON state: "classes" maps a class id to its name and
 * students, and "selectedClass" names the class the screens work on. ensure makes the map, turns
 * an older single "roster" into a class, and keeps the selection pointing at a stored class.
 * exportClass and importClass carry one class between teachers as a versioned packet.
 */
package za.co.renvolia;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Classrooms {
    private Classrooms() {}

    static void ensure(JSONObject state) throws Exception {
        JSONObject classes = QuizLibrary.obj(state, "classes");
        if (classes.length() == 0 && state.optJSONArray("roster") != null)
            classes.put(UUID.randomUUID().toString(), new JSONObject().put("name", "My class")
                    .put("students", new JSONArray(state.getJSONArray("roster").toString())));
        if (classes.length() > 0 && !classes.has(state.optString("selectedClass")))
            state.put("selectedClass", classes.keys().next());
    }

    static JSONObject selected(JSONObject state) throws Exception {
        JSONObject classes = state.optJSONObject("classes");
        String id = state.optString("selectedClass");
        if (classes == null || !classes.has(id)) throw new Exception("Skep of kies eers ’n klas onder Klasse.");
        return classes.getJSONObject(id);
    }

    static JSONObject exportClass(JSONObject classroom) throws Exception {
        return new JSONObject().put("version", 1).put("kind", "classroom").put("classroom", new JSONObject(classroom.toString()));
    }

    /** Adds the class under a new id and selects it; its list is checked like a saved class list. */
    static void importClass(JSONObject state, JSONObject envelope) throws Exception {
        Engine.version(envelope, "classroom");
        JSONObject classroom = new JSONObject(envelope.getJSONObject("classroom").toString());
        if (classroom.optString("name").trim().isEmpty()) throw new Exception("The class file has no class name.");
        JSONArray students = classroom.getJSONArray("students");
        if (students.length() > 0) classroom.put("students", Engine.roster(students));
        String id = UUID.randomUUID().toString();
        QuizLibrary.obj(state, "classes").put(id, classroom);
        state.put("selectedClass", id);
    }
}
