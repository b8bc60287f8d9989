/*
 * Checks the rules that the quiz engine and crypto helpers keep, without a screen. Quiz validation
 * for teacher and learner forms, marking per question type, one normal form for phones and codes,
 * seals that open only for their phone, code and purpose, quiz packing, and CSV cell quoting are
 * each exercised with small hand-built inputs.
 */
package za.co.renvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EngineRulesTest {
    /**
     * PHONE is the normalised +27 form and CODE is 32 lowercase hex digits, the same form
     * randomCode is checked against.
     */
    static final String PHONE = "+27821234567", CODE = "0123456789abcdef0123456789abcdef";

    private static JSONObject quiz(JSONObject... questions) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject q : questions) list.put(q);
        return new JSONObject().put("id", "q").put("title", "T").put("questions", list);
    }
    private static JSONObject question(String id, String type, double marks) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("text", "?").put("marks", marks);
    }
    /**
     * fail throws an AssertionError, which is not an Exception, so an accepted quiz still fails
     * the test instead of being swallowed by the catch.
     */
    private static void refused(JSONObject quiz, boolean teacher) {
        try { Engine.validate(quiz, teacher); fail("accepted " + quiz); } catch (Exception expected) { }
    }

    @Test public void validateRefusesBrokenQuizzesAndAcceptsTheLearnersForm() throws Exception {
        JSONObject choice = question("a", "choice", 1).put("options", new JSONArray().put("x").put("y")).put("correct", 1);
        // Refused in turn: no questions, an unknown type, the id "a" repeated, correct index 2 of
        // two options, options "x" and " X " that differ only in spacing and case, and zero marks.
        refused(quiz(), true);
        refused(quiz(question("a", "riddle", 1)), true);
        refused(quiz(choice, new JSONObject(choice.toString())), true);
        refused(quiz(new JSONObject(choice.toString()).put("correct", 2)), true);
        refused(quiz(new JSONObject(choice.toString()).put("options", new JSONArray().put("x").put(" X "))), true);
        refused(quiz(new JSONObject(choice.toString()).put("marks", 0)), true);
        // The learner's form drops "correct". It then fails teacher validation but passes learner
        // validation.
        JSONObject learner = Engine.publicQuiz(quiz(choice));
        assertFalse(learner.getJSONArray("questions").getJSONObject(0).has("correct"));
        refused(learner, true);
        Engine.validate(learner, false);
        // When the learner grades their own quiz, the answers stay in the learner's form.
        JSONObject selfGraded = quiz(choice).put("assessment", new JSONObject().put("gradingMode", "student"));
        assertTrue(Engine.publicQuiz(selfGraded).getJSONArray("questions").getJSONObject(0).has("correct"));
    }

    @Test public void gradeScoresEachTypeAndLeavesEssaysForTheTeacher() throws Exception {
        JSONObject quiz = quiz(
                question("m", "multi", 2).put("options", new JSONArray().put("a").put("b").put("c")).put("correct", new JSONArray().put(0).put(2)),
                question("n", "number", 1).put("correct", 2.5).put("tolerance", 0.1),
                question("p", "matching", 4).put("left", new JSONArray().put("1").put("2")).put("right", new JSONArray().put("x").put("y")).put("correct", new JSONArray().put(1).put(0)),
                question("s", "short", 1).put("correct", new JSONArray().put("cat")),
                question("e", "essay", 5),
                question("g", "missingwords", 2).put("text", "A [[1]] B [[2]]").put("gaps", new JSONArray()
                        .put(new JSONObject().put("options", new JSONArray().put("u").put("v")))
                        .put(new JSONObject().put("options", new JSONArray().put("u").put("v")))).put("correct", new JSONArray().put(0).put(1)));
        Engine.validate(quiz, true);
        // "m" is [2,0] against correct [0,2], so the order is ignored and it earns 2. "n" is
        // "2,45" with a decimal comma, within 0.1 of 2.5, for 1. "p" has one of two pairs right,
        // so 4 × ½ = 2. "s" is missing and earns 0. The essay "e" is left for the teacher. "g" has
        // one of two gaps right, so 2 × ½ = 1, for 6 in all.
        JSONObject answers = new JSONObject().put("m", new JSONArray().put(2).put(0)).put("n", "2,45")
                .put("p", new JSONArray().put(1).put(1)).put("e", "An essay").put("g", new JSONArray().put(0).put(0));
        JSONObject graded = Engine.grade(quiz, answers);
        assertEquals(2 + 1 + 2 + 0 + 0 + 1, graded.getDouble("score"), 1e-9);
        // 2 + 1 + 4 + 1 + 2 are the automatic marks, and the essay's 5 is the manual maximum.
        assertEquals(10, graded.getDouble("automaticMax"), 0);
        assertEquals(5, graded.getDouble("manualMax"), 0);
        assertTrue(graded.getJSONArray("detail").getJSONObject(4).getBoolean("manual"));
        // A multi answer with only one of the two correct options earns nothing.
        assertEquals(0, Engine.grade(quiz, answers.put("m", new JSONArray().put(0))).getJSONArray("detail").getJSONObject(0).getDouble("marks"), 0);
    }

    @Test public void phonesAndCodesAreReadInOneForm() throws Exception {
        assertEquals(PHONE, Crypto.phone("082 123 4567"));
        assertEquals(PHONE, Crypto.phone("0027 82 123-4567"));
        assertEquals(PHONE, Crypto.phone("+27 (82) 123 4567"));
        // A number that is too short is refused with IllegalArgumentException.
        try { Crypto.phone("12345"); fail(); } catch (IllegalArgumentException expected) { }
        // Spaces and dashes are dropped and uppercase hex is lowered.
        assertEquals(CODE, Crypto.code("0123 4567-89AB CDEF 0123 4567 89ab cdef"));
        try { Crypto.code("not-a-code"); fail(); } catch (Exception expected) { }
        assertTrue(Crypto.randomCode().matches("[0-9a-f]{32}"));
        // "0821234567" and PHONE are the same number once normalised, so the roster is refused and
        // the message names it.
        try {
            Engine.roster(new JSONArray().put(new JSONObject().put("name", "A").put("phone", "0821234567").put("code", CODE))
                    .put(new JSONObject().put("name", "B").put("phone", PHONE).put("code", CODE)));
            fail("the same phone twice was accepted");
        } catch (Exception expected) { assertTrue(expected.getMessage().contains(PHONE)); }
    }

    @Test public void sealedPacketsOpenOnlyForTheirPhoneCodeAndPurpose() throws Exception {
        JSONObject sealed = Crypto.seal(new JSONObject().put("x", 1), PHONE, CODE, "answer");
        assertEquals(1, Crypto.open(sealed, PHONE, CODE, "answer").getInt("x"));
        // Each row changes one of the phone, the code or the purpose, and each one alone stops the
        // seal from opening.
        for (String[] wrong : new String[][] {{"+27831112222", CODE, "answer"}, {PHONE, Crypto.randomCode(), "answer"}, {PHONE, CODE, "receipt"}})
            try { Crypto.open(sealed, wrong[0], wrong[1], wrong[2]); fail(); } catch (Exception expected) { }
        JSONObject quiz = quiz(question("s", "short", 1).put("correct", new JSONArray().put("cat")));
        JSONObject pack = Engine.pack(quiz, new JSONArray().put(new JSONObject().put("phone", PHONE).put("code", CODE)));
        // The unpacked digest is the hash of the learner's form of the quiz.
        assertEquals(Crypto.hash(Engine.publicQuiz(quiz).toString()), Engine.unpack(pack, PHONE, CODE).getString("digest"));
        // A changed version or kind makes unpack refuse the pack.
        try { Engine.unpack(new JSONObject(pack.toString()).put("version", 2), PHONE, CODE); fail(); } catch (Exception expected) { }
        try { Engine.unpack(new JSONObject(pack.toString()).put("kind", "graded"), PHONE, CODE); fail(); } catch (Exception expected) { }
    }

    @Test public void csvCellsQuoteOnlyWhatNeedsIt() {
        assertEquals("plain", Engine.csvCell("plain"));
        // Only the cell with a comma and quotes is quoted, with each inner quote doubled.
        assertEquals("\"a,\"\"b\"\"\"", Engine.csvCell("a,\"b\""));
        assertEquals("", Engine.csvCell(JSONObject.NULL));
    }
}
