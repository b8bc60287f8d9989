/*
 * Lets a teacher build and edit one quiz in the shared library. The quiz is read fresh from app
 * state on every call, and the "questionBuilderDrafts" object holds unfinished per-question edits
 * under keys of the form library|target. list draws the quiz with reorder, remove, edit and resume
 * buttons. edit picks a stored draft or builds a new one, and form turns that draft into widgets
 * whose read closures copy their values back into it. capture and captureDraft write a copy of the
 * draft to the drafts object and persist it. saveQuestion and saveList commit changes through
 * app.saveChange, then rebase the drafts' baseRevision so edits made on the previous revision stay
 * current. preview and readOnly render student-facing controls from a question object.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no quiz data of its own: each screen redraw re-reads the quiz with master(), so any saved
 * change appears on the next redraw.
 */
final class TeacherQuestions {
    private final MainActivity app;
    /**
     * Id of the quiz inside app.object("quizLibrary"), and also the prefix of this quiz's draft
     * keys.
     */
    private final String library;
    /**
     * Job run to leave the builder, from "Terug na In Proses" and after a successful save for
     * serving.
     */
    private final MainActivity.Job back;

    TeacherQuestions(MainActivity activity, String id, MainActivity.Job back) {
        app = activity; library = id; this.back = back;
    }

    /**
     * Looks the quiz up again on each call rather than caching it, so callers always see what the
     * last save stored.
     */
    private JSONObject master() throws Exception {
        return app.object("quizLibrary").getJSONObject(library);
    }

    /**
     * Builds the drafts key: library "L1" with target "q7" gives "L1|q7", and with an empty target
     * and type "short" gives "L1|new-short". So each library holds at most one unsaved
     * new-question draft per type.
     */
    private String key(String target, String type) {
        return library + "|" + (target.isEmpty() ? "new-" + type : target);
    }

    /**
     * Throws when QuizLibrary reports the quiz locked; list, chooseType, saveList and edit call
     * this before doing anything else.
     */
    private void unlocked() throws Exception {
        if (QuizLibrary.locked(app.state, library))
            throw new Exception("This quiz is locked until all issued classes have completed grading.");
    }

    /**
     * Rebuilds the whole builder screen. Every button below captures values from this render, so
     * any structural change ends by calling list() again.
     */
    void list() throws Exception {
        unlocked();
        JSONObject quiz = master();
        app.styledScreen("Bou Toets");
        app.label("Quiznaam");
        EditText title = app.input("Quiznaam", quiz.optString("title"));
        title.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            // Each keystroke stores the title at once through saveChange; app.safe handles any
            // exception thrown along the way.
            public void afterTextChanged(Editable e) { app.safe(() -> app.saveChange(() -> master().put("title", e.toString()))); }
        });
        app.button("Voeg ’n bron by / Haak vrae", () -> new SourceScreens(app, library).list());
        app.button("Voeg ’n vraag by", this::chooseType);
        JSONArray questions = quiz.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            String id = question.getString("id");
            String type = question.getString("type");
            // Fixed copy of the position for the move and remove lambdas, since the loop variable
            // changes on each pass.
            int index = i;
            app.label((i + 1) + ". " + question.getString("text") + "\n" + question.getDouble("marks") + " marks · " + BasicBuilder.name(type));
            JSONObject source = QuizSources.get(quiz, question);
            if (source != null)
                app.button(SourceScreens.caption(source) + " · " + source.getString("title"), () -> SourceScreens.show(app, source));
            if (BasicBuilder.available(type)) app.button("Edit question " + (i + 1), () -> edit(id, type));
            if (i > 0) app.button("Move up", () -> move(index, index - 1));
            if (i + 1 < questions.length()) app.button("Move down", () -> move(index, index + 1));
            // Removal is confirmed in a dialog; "Keep" does nothing.
            app.button("Remove question " + (i + 1), () -> new AlertDialog.Builder(app).setTitle("Remove this question?")
                    .setMessage(question.getString("text")).setNegativeButton("Keep", null)
                    .setPositiveButton("Remove", (d, w) -> app.safe(() -> {
                        // Copies the currently stored question array instead of the one captured
                        // at render time, then drops the entry at the position shown when the
                        // screen was drawn.
                        JSONArray next = new JSONArray(master().getJSONArray("questions").toString());
                        next.remove(index);
                        saveList(next);
                    })).show());
        }
        // Offers a resume button for each stored draft whose key starts with this library's
        // prefix; drafts of other quizzes are skipped.
        JSONObject unfinished = app.object("questionBuilderDrafts");
        Iterator<String> it = unfinished.keys();
        while (it.hasNext()) {
            String draftKey = it.next();
            if (!draftKey.startsWith(library + "|")) continue;
            JSONObject draft = unfinished.getJSONObject(draftKey);
            String type = draft.getString("type");
            // Strips "library|" to recover the target. A target of "new-<type>" maps back to "" so
            // edit treats the draft as a new question, not as an id to look up.
            String target = draftKey.substring(library.length()+1);
            String questionId = target.equals("new-" + type) ? "" : target;
            app.button("Hervat halfklaar vraag · " + BasicBuilder.name(type), () -> edit(questionId, type));
        }
        // Serving needs three things in turn: a non-blank title, no remaining drafts for this
        // library, and Engine.validate passing. Any failure throws before "ready" is set or back
        // runs.
        app.styledButton("Stoor vir Bedien Toets", true, () -> {
            JSONObject quizToSave = master();
            if (quizToSave.optString("title").trim().isEmpty()) throw new Exception("Gee die quiz ’n naam.");
            JSONObject drafts = app.object("questionBuilderDrafts");
            Iterator<String> incomplete = drafts.keys();
            while (incomplete.hasNext())
                if (incomplete.next().startsWith(library + "|"))
                    throw new Exception("Voltooi of verwyder eers jou halfklaar vrae.");
            Engine.validate(quizToSave, true);
            app.saveChange(() -> quizToSave.put("ready", true));
            back.run();
        });
        app.button("Terug na In Proses", back);
        // Footer summary: question count and the total marks that Assessment works out for the
        // stored quiz.
        app.label(quiz.getJSONArray("questions").length() + " vrae · Totaal "
                + Assessment.total(quiz) + " punte");
    }

    /**
     * Lists each available type once; the caption says "Continue draft" when a new-question draft
     * of that type is already stored.
     */
    private void chooseType() throws Exception {
        unlocked();
        app.screen("Teacher · question type");
        for (String type : BasicBuilder.TYPES)
            if (BasicBuilder.available(type))
                app.button((app.object("questionBuilderDrafts").has(key("", type))
                        ? "Continue draft · " : "Add · ") + BasicBuilder.name(type), () -> edit("", type));
        app.button("Terug", this::list);
    }

    /**
     * Commits a replacement question list. The revision is read before QuizLibrary.save so
     * updateDraftRevisions can find drafts that were current up to this save; list() then redraws.
     */
    private void saveList(JSONArray questions) throws Exception {
        unlocked();
        app.saveChange(() -> {
            int previous = master().getInt("revision");
            // Works on a deep copy through a toString round trip, so the stored quiz object is
            // only replaced by QuizLibrary.save.
            JSONObject revised = new JSONObject(master().toString()).put("questions", questions);
            QuizLibrary.save(app.state, library, revised, System.currentTimeMillis());
            updateDraftRevisions(previous);
        });
        list();
    }

    /**
     * Commits one draft through BasicBuilder.save, deletes that draft's key, and rebases the
     * remaining drafts. All of this runs inside one saveChange block, before the redraw.
     */
    private void saveQuestion(String target, JSONObject draft) throws Exception {
        app.saveChange(() -> {
            int previous = master().getInt("revision");
            BasicBuilder.save(app.state, library, target, draft, System.currentTimeMillis());
            // The key is rebuilt from the draft's own type, so it matches the key capture used
            // when storing it.
            app.object("questionBuilderDrafts").remove(key(target, draft.getString("type")));
            updateDraftRevisions(previous);
        });
        list();
    }

    /**
     * Runs after a save that may change the revision. Drafts aimed at a question id that no longer
     * exists are deleted; new-question drafts are kept. Drafts based on the revision just replaced
     * move to the current one. For example, if the save turns revision 4 into 5, a draft with base
     * 4 becomes 5, while a draft with base 3 keeps 3, and edit will later ask before it is
     * reopened.
     */
    private void updateDraftRevisions(int previous) throws Exception {
        JSONObject drafts = app.object("questionBuilderDrafts");
        JSONObject quiz = master();
        JSONArray questions = quiz.getJSONArray("questions");
        Set<String> existing = new HashSet<>();
        for (int i = 0; i < questions.length(); i++)
            existing.add(questions.getJSONObject(i).getString("id"));
        Iterator<String> it = drafts.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.startsWith(library + "|")) continue;
            JSONObject draft = drafts.getJSONObject(key);
            String target = key.substring(library.length()+1);
            if (!target.equals("new-" + draft.getString("type"))
                    && !existing.contains(target)) {
                // Removes through the iterator, so the keys loop keeps going after the deletion.
                it.remove();
                continue;
            }
            if (draft.optInt("baseRevision") == previous)
                draft.put("baseRevision", quiz.getInt("revision"));
        }
    }

    /**
     * Swaps the entries at from and to and leaves the rest in place: [A,B,C] with from 1 and to 2
     * gives A, then C, then B.
     */
    private void move(int from, int to) throws Exception {
        JSONArray old = master().getJSONArray("questions"); JSONArray next = new JSONArray();
        for (int i=0;i<old.length();i++) next.put(old.get(i==from?to:i==to?from:i));
        saveList(next);
    }

    /**
     * A stored draft whose baseRevision matches the quiz opens straight away from a copy. A stale
     * draft raises a dialog. With no draft, a fresh one is built from the saved question, or from
     * nothing when target is empty.
     */
    void edit(String target, String type) throws Exception {
        unlocked();
        if (!BasicBuilder.available(type)) throw new Exception("This editor is unavailable.");
        JSONObject saved = app.object("questionBuilderDrafts").optJSONObject(key(target, type));
        if (saved != null) {
            if (saved.optInt("baseRevision") == master().getInt("revision"))
                { form(target, new JSONObject(saved.toString())); return; }
            new AlertDialog.Builder(app).setTitle("Quiz changed since this draft")
                    .setMessage("Discard the old draft to reopen the current question, or keep it for now.")
                    .setNegativeButton("Keep draft", null)
                    .setPositiveButton("Discard old draft", (d,w) -> app.safe(() -> {
                        app.object("questionBuilderDrafts").remove(key(target, type));
                        app.persist(); edit(target, type); })).show();
            return;
        }
        JSONObject old = null; JSONArray questions = master().getJSONArray("questions");
        // Finds the saved question by id; with an empty target no id matches, so old stays null
        // and BasicBuilder.draft starts a blank question.
        for (int i=0;i<questions.length();i++) if (questions.getJSONObject(i).getString("id").equals(target)) old = questions.getJSONObject(i);
        // An id that is no longer in the quiz is an error, not a silent new question.
        if (!target.isEmpty() && old == null) throw new Exception("Question no longer exists.");
        form(target, BasicBuilder.draft(type, old).put("baseRevision", master().getInt("revision")));
    }

    /**
     * Adds a labelled input. Multiline fields also get at least two visible lines.
     */
    private EditText field(String title, String value, boolean multiline) {
        app.label(title); EditText text = app.input(title, value); text.setSingleLine(!multiline);
        if (multiline) text.setMinLines(2); return text;
    }

    /**
     * Draws the editor for one draft. reads collects closures that copy widget values into the
     * draft, and edits collects the text fields that get the shared watcher. Add and remove
     * buttons first run capture, then change the draft's arrays, store it with captureDraft and
     * call form again. This is needed because each widget list is sized from the draft arrays at
     * render time.
     */
    private void form(String target, JSONObject draft) throws Exception {
        String type = draft.getString("type");
        app.screen("Teacher · " + BasicBuilder.name(type));
        app.label(master().getString("title")); List<MainActivity.Job> reads = new ArrayList<>();
        List<EditText> edits = new ArrayList<>();
        EditText text = field(type.equals("truefalse") ? "Statement" : "Question text", draft.optString("text"), true);
        // Marks are kept as raw text under "marksText", defaulting to "1"; turning them into a
        // number is left to the builder's save and question code.
        EditText marks = field("Question value / maximum marks", draft.optString("marksText", "1"), false);
        marks.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edits.add(text); edits.add(marks);
        reads.add(() -> draft.put("text", text.getText().toString()).put("marksText", marks.getText().toString()));
        // Runs every read in order, then stores a copy of the draft under this target's key and
        // persists it, so later changes to the live draft do not reach the stored one.
        MainActivity.Job capture = () -> {
            for (MainActivity.Job read: reads) read.run();
            app.object("questionBuilderDrafts").put(key(target, type), new JSONObject(draft.toString()));
            app.persist();
        };
        addSourcePicker(target, draft, capture);
        // Drag types get an extra save button near the top of the form as well as the common one
        // at the bottom.
        if (type.startsWith("drag")) app.button("Save labels, picture and question to quiz", () -> { capture.run(); saveQuestion(target, draft); });
        // Extended types supply their own fields. The refresh callback stores the draft and
        // redraws, as the structural buttons below do.
        if (ExtendedQuestions.supports(type))
            ExtendedForms.fields(app, library, target, draft, reads, edits, capture,
                    () -> { captureDraft(target, draft); form(target, draft); });
        else if (type.equals("ordering")) {
            app.label("Enter the items in their CORRECT order, one per line. Students receive shuffled options; full marks require the complete order.");
            // The sequence is shown one item per line and read back through GapQuestions.lines.
            EditText sequence = field("Correct sequence", GapQuestions.join(draft.getJSONArray("sequence")), true);
            edits.add(sequence); reads.add(() -> draft.put("sequence", GapQuestions.lines(sequence.getText().toString())));
        } else if (type.equals("missingwords") || type.equals("mixed")) {
            app.label("Place [[1]], [[2]], etc. in the question text, in that order, once each. Each gap earns an equal share of the question's marks.");
            // For "mixed", each gap gets a kind spinner and a tolerance field. For "missingwords",
            // each gap gets an options field. Every gap has an answer field. The lists are
            // parallel and indexed by gap number.
            JSONArray gaps = draft.getJSONArray("gapDrafts"); List<EditText> answers = new ArrayList<>();
            List<EditText> tolerances = new ArrayList<>(); List<EditText> options = new ArrayList<>();
            List<Spinner> kinds = new ArrayList<>();
            for (int i = 0; i < gaps.length(); i++) {
                JSONObject g = gaps.getJSONObject(i); app.label("Gap [[" + (i + 1) + "]]");
                if (type.equals("mixed")) {
                    String[] values = {"word", "number", "date", "time"}; Spinner kind = new Spinner(app);
                    kind.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, values));
                    // An unknown stored kind gives indexOf -1, which Math.max turns into 0, so the
                    // spinner shows "word".
                    kind.setSelection(Math.max(0, Arrays.asList(values).indexOf(g.optString("kind", "word")))); app.addControl(kind); kinds.add(kind);
                    app.label("Word: accepted alternatives, one per line. Number: one answer plus tolerance. Date: YYYY-MM-DD. Time: HH:MM, 24-hour.");
                    tolerances.add(field("Number tolerance ± · ignored for other kinds", g.optString("toleranceText", "0"), false));
                } else options.add(field("Options · one per line", GapQuestions.join(g.getJSONArray("options")), true));
                answers.add(field(type.equals("missingwords") ? "Correct option · copy its exact text" : "Accepted answer(s)", g.optString("answer"), true));
            }
            // Only one of tolerances or options is filled for a given type; the read loop counts
            // by answers, which always has one entry per gap.
            edits.addAll(answers); edits.addAll(tolerances); edits.addAll(options);
            reads.add(() -> {
                JSONArray next = new JSONArray();
                for (int i = 0; i < answers.size(); i++) {
                    JSONObject g = new JSONObject().put("answer", answers.get(i).getText().toString());
                    if (type.equals("mixed"))
                        g.put("kind", String.valueOf(kinds.get(i).getSelectedItem()))
                         .put("toleranceText", tolerances.get(i).getText().toString());
                    else g.put("options", GapQuestions.lines(options.get(i).getText().toString()));
                    next.put(g);
                }
                draft.put("gapDrafts", next);
            });
            // Changing a gap's kind stores the draft at once, because a spinner selection fires no
            // text watcher.
            for (Spinner kind: kinds) kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { app.safe(capture); }
                public void onNothingSelected(AdapterView<?> p) {}
            });
            // Allows at most 30 gaps. A new gap is appended and its marker added to the text: with
            // two gaps, gap 3 is created and " [[3]]" is appended.
            if (gaps.length() < 30) app.button("Insert another gap", () -> {
                capture.run(); draft.getJSONArray("gapDrafts").put(
                    new JSONObject().put("kind", "word").put("answer", "").put("toleranceText", "0")
                    .put("options", new JSONArray().put("").put("")));
                draft.put("text", draft.getString("text") + " [[" + draft.getJSONArray("gapDrafts").length() + "]]");
                captureDraft(target, draft); form(target, draft);
            });
            // Only the highest gap can be removed, and at least one must remain. With n = 3, the
            // third gap entry is dropped and every "[[3]]" is deleted from the text.
            if (gaps.length() > 1) app.button("Remove last gap", () -> {
                capture.run(); int n = draft.getJSONArray("gapDrafts").length();
                draft.getJSONArray("gapDrafts").remove(n - 1);
                draft.put("text", draft.getString("text").replace("[[" + n + "]]", ""));
                captureDraft(target, draft); form(target, draft);
            });
        } else if (type.equals("choice") || type.equals("multi") || type.equals("truefalse")) {
            app.label(type.equals("multi")
                    ? "Select all the correct answers. Full marks require every correct option and no incorrect options."
                    : "Select the correct answer.");
            JSONArray options = draft.getJSONArray("options");
            List<EditText> fields = new ArrayList<>();
            List<CompoundButton> checks = new ArrayList<>();
            // Suppresses listener re-entry while other single-choice selections are cleared.
            boolean[] changing = {false};
            for (int i = 0; i < options.length(); i++) {
                final int index = i;
                LinearLayout row = new LinearLayout(app);
                row.setOrientation(LinearLayout.HORIZONTAL);
                CompoundButton check = type.equals("multi") ? new CheckBox(app) : new RadioButton(app);
                check.setContentDescription("Correct option " + (i + 1));
                // "multi" keeps "correct" as an array of option indices; choice and true/false
                // keep one index, with -1 meaning none chosen.
                boolean selected = type.equals("multi")
                        ? contains(draft.getJSONArray("correct"), i)
                        : draft.optInt("correct", -1) == i;
                check.setChecked(selected);
                checks.add(check); row.addView(check);
                EditText option = new EditText(app);
                option.setSingleLine(false); option.setText(options.getString(i));
                option.setHint("Option " + (i + 1)); option.setTextSize(16);
                // True/false option texts are fixed, so their fields are disabled; only the
                // correct choice can change.
                option.setEnabled(!type.equals("truefalse")); fields.add(option);
                // Zero width with weight 1 makes the option field take the space left after the
                // check box; -2 is WRAP_CONTENT for the height.
                row.addView(option, new LinearLayout.LayoutParams(0, -2, 1));
                app.addControl(row);
                // For single-answer types, checking one button unchecks all the others in code,
                // since these radio buttons are not inside a RadioGroup. Every change ends in one
                // capture.
                check.setOnCheckedChangeListener((b, value) -> {
                    if (changing[0]) return;
                    if (value && !type.equals("multi")) {
                        changing[0] = true;
                        for (CompoundButton other: checks) if (other != b) other.setChecked(false);
                        changing[0] = false;
                    }
                    app.safe(capture);
                });
                // Options can be removed only while more than two remain, and never for
                // true/false.
                if (!type.equals("truefalse") && options.length() > 2)
                    app.button("Remove option " + (i + 1), () -> { capture.run(); BasicBuilder.removeOption(draft, index); captureDraft(target, draft); form(target, draft); });
            }
            edits.addAll(fields);
            // Rebuilds the option texts and the answer from the widgets. When more than one button
            // is checked outside "multi", the last checked index is kept.
            reads.add(() -> {
                JSONArray clean = new JSONArray(); JSONArray correct = new JSONArray(); int one = -1;
                for (int i = 0; i < fields.size(); i++) {
                    clean.put(fields.get(i).getText().toString());
                    if (checks.get(i).isChecked()) { correct.put(i); one = i; }
                }
                draft.put("options", clean).put("correct", type.equals("multi") ? correct : one);
            });
            // Allows at most 30 options, and none can be added to true/false.
            if (!type.equals("truefalse") && options.length() < 30)
                app.button("Add another option", () -> { capture.run(); draft.getJSONArray("options").put(""); captureDraft(target, draft); form(target, draft); });
        } else if (type.equals("short")) {
            app.label("Any one accepted answer earns full marks. Capitals and surrounding spaces are ignored; other spelling and punctuation must match.");
            JSONArray accepted = draft.getJSONArray("accepted"); List<EditText> fields = new ArrayList<>();
            // One field per accepted answer. Remove buttons appear only when more than one exists,
            // so at least one answer always remains.
            for (int i = 0; i < accepted.length(); i++) {
                final int index = i;
                EditText e = field("Accepted answer " + (i + 1), accepted.getString(i), false); fields.add(e);
                if (accepted.length() > 1)
                    app.button("Remove answer " + (i + 1), () -> {
                        capture.run();
                        draft.getJSONArray("accepted").remove(index);
                        captureDraft(target, draft);
                        form(target, draft);
                    });
            }
            // All field texts are copied as they are, including blank ones; unlike lines(),
            // nothing is trimmed or dropped here.
            edits.addAll(fields); reads.add(() -> { JSONArray next = new JSONArray();
                for (EditText e: fields) next.put(e.getText().toString()); draft.put("accepted", next); });
            app.button("Add another accepted answer", () -> { capture.run(); draft.getJSONArray("accepted").put(""); captureDraft(target, draft); form(target, draft); });
        } else if (type.equals("number")) {
            // Answer and tolerance are stored as text under "numberText" and "toleranceText", with
            // the tolerance defaulting to "0".
            EditText answer = field("Correct numerical answer", draft.optString("numberText"), false);
            EditText tolerance = field("Allowed difference ± (0 for exact)", draft.optString("toleranceText", "0"), false);
            edits.add(answer); edits.add(tolerance);
            reads.add(() -> draft.put("numberText", answer.getText().toString())
                    .put("toleranceText", tolerance.getText().toString()));
            app.label("Students enter the number only. State any required unit in the question.");
        } else if (type.equals("essay")) {
            EditText guide = field("Marking guide · teacher only", draft.optString("markingGuide"), true);
            EditText model = field("Model answer · optional, for released feedback", draft.optString("modelAnswer"), true);
            edits.add(guide); edits.add(model);
            reads.add(() -> draft.put("markingGuide", guide.getText().toString())
                    .put("modelAnswer", model.getText().toString()));
            app.label("Marked by the teacher after submission. The marking guide is never included in student quiz or graded-result packages.");
        } else if (type.equals("matching")) {
            app.label("Enter the correct pairs. Each correct match earns an equal share of the marks.");
            // Left and right fields are parallel per pair, and at least one pair is always kept.
            JSONArray pairs = draft.getJSONArray("pairs"); List<EditText> left = new ArrayList<>(); List<EditText> right = new ArrayList<>();
            for (int i = 0; i < pairs.length(); i++) {
                final int index = i; JSONObject p = pairs.getJSONObject(i);
                left.add(field("Pair " + (i + 1) + " · item", p.optString("left"), false));
                right.add(field("Pair " + (i + 1) + " · correct answer", p.optString("right"), false));
                if (pairs.length() > 1) app.button("Remove pair " + (i + 1), () -> { capture.run(); draft.getJSONArray("pairs").remove(index); captureDraft(target, draft); form(target, draft); });
            }
            edits.addAll(left); edits.addAll(right);
            // Extra right-hand options are edited as one block of lines and read back through
            // lines(), which drops blank lines.
            EditText extras = field("Extra matching options · optional, one per line", join(draft.getJSONArray("extras")), true);
            edits.add(extras);
            reads.add(() -> {
                JSONArray next = new JSONArray();
                for (int i = 0; i < left.size(); i++) next.put(new JSONObject()
                        .put("left", left.get(i).getText().toString()).put("right", right.get(i).getText().toString()));
                draft.put("pairs", next).put("extras", lines(extras.getText().toString()));
            });
            // Allows at most 30 pairs; a new pair starts with empty left and right texts.
            if (pairs.length() < 30) app.button("Add another pair", () -> { capture.run(); draft.getJSONArray("pairs").put(new JSONObject().put("left", "").put("right", "")); captureDraft(target, draft); form(target, draft); });
        }
        // One shared watcher: every keystroke in any field runs capture, which re-reads the whole
        // form and persists the draft.
        TextWatcher watcher = new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable e) { app.safe(capture); }};
        for (EditText e: edits) e.addTextChangedListener(watcher);
        app.label("Unfinished edits are kept as a private draft. Save question to quiz adds the question's value to the quiz total.");
        // Preview, save and back to review all capture first, so the current field values reach
        // the draft before the next step.
        app.button("Preview as student", () -> { capture.run(); preview(target, draft); });
        app.button("Save question to quiz", () -> { capture.run(); saveQuestion(target, draft); });
        app.button("Review Quiz · keep draft", () -> { capture.run(); list(); });
        // Discarding deletes only this draft's key; the saved quiz is untouched and the builder
        // list is redrawn.
        app.button("Discard draft", () -> new AlertDialog.Builder(app).setTitle("Discard unsaved changes?")
                .setMessage("The saved quiz remains unchanged.").setNegativeButton("Keep editing", null)
                .setPositiveButton("Discard", (x,y) -> app.safe(() -> { app.object("questionBuilderDrafts").remove(key(target,type)); app.persist(); list(); })).show());
    }

    /**
     * Linear search for an int in a JSON array; used to tick "multi" options whose indices are
     * listed in "correct".
     */
    private static boolean contains(JSONArray list, int value) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getInt(i) == value) return true;
        return false;
    }

    /**
     * Joins strings with newlines: ["a","b"] gives "a\nb", and an empty array gives "".
     */
    private static String join(JSONArray list) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            if (i > 0) builder.append('\n');
            builder.append(list.getString(i));
        }
        return builder.toString();
    }

    /**
     * Splits on \n or \r\n, trims each line and drops blank ones: " a \r\n\n b" gives ["a","b"].
     */
    private static JSONArray lines(String text) {
        JSONArray result = new JSONArray();
        for (String line: text.split("\\r?\\n")) if (!line.trim().isEmpty()) result.put(line.trim());
        return result;
    }

    /**
     * Stores the draft without running the reads. Structural buttons use it after they have
     * already captured and then changed the draft themselves.
     */
    private void captureDraft(String target, JSONObject draft) throws Exception {
        app.object("questionBuilderDrafts").put(key(target, draft.getString("type")), new JSONObject(draft.toString()));
        app.persist();
    }

    /**
     * A "sourceSelection" in the draft wins over the source saved on the question. Returns null
     * when the quiz has no sources or the chosen id is not among them; an id of "" selects no
     * source.
     */
    private JSONObject selectedSource(String target, JSONObject draft) throws Exception {
        JSONObject quiz = master(); JSONObject sources = quiz.optJSONObject("sources");
        if (sources == null) return null;
        return sources.optJSONObject(draft.optString("sourceSelection", savedSourceId(quiz, target)));
    }

    /**
     * Returns the saved question's "sourceId", or "" when the target is new or not found.
     */
    private static String savedSourceId(JSONObject quiz, String target) throws Exception {
        JSONArray questions = quiz.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            if (target.equals(question.getString("id")))
                return question.optString("sourceId");
        }
        return "";
    }

    /**
     * With no sources, only a hint is shown. Otherwise the button opens a single-choice list whose
     * first row, "Geen bron", maps to id "".
     */
    private void addSourcePicker(String target, JSONObject draft, MainActivity.Job capture) throws Exception {
        JSONObject quiz = master(); JSONObject sources = quiz.optJSONObject("sources");
        if (sources == null || sources.length() == 0) {
            app.label("Om ’n bron te gebruik, voeg eers teks of ’n prent by onder Voeg ’n bron by / Haak vrae.");
            return;
        }
        JSONObject selected = selectedSource(target, draft);
        app.button(selected == null ? "Kies teks of prent" : "Bron · " + selected.getString("title"), () -> {
            List<String> ids = new ArrayList<>(); List<String> labels = new ArrayList<>();
            ids.add(""); labels.add("Geen bron");
            Iterator<String> it = sources.keys();
            while (it.hasNext()) {
                String id = it.next(); JSONObject source = sources.getJSONObject(id);
                ids.add(id); labels.add(SourceScreens.caption(source) + " · " + source.getString("title"));
            }
            // When the current id is not in the list, indexOf gives -1 and the dialog opens with
            // no row checked.
            String current = draft.optString("sourceSelection", savedSourceId(quiz, target));
            new AlertDialog.Builder(app).setTitle("Kies ’n bron vir dié vraag")
                .setSingleChoiceItems(labels.toArray(new String[0]), ids.indexOf(current), (dialog, index) -> {
                    dialog.dismiss();
                    // Records the choice, which may be "" for no source, then captures and redraws
                    // so the button caption shows the new source.
                    app.safe(() -> { draft.put("sourceSelection", ids.get(index)); capture.run(); form(target, draft); });
                }).setNegativeButton("Kanselleer", null).show();
        });
    }

    /**
     * Builds a student question from the draft. If the draft cannot become a valid question yet,
     * the exception's message is shown instead, and the back button still appears.
     */
    private void preview(String target, JSONObject draft) throws Exception {
        app.styledScreen("Student Preview");
        JSONObject quiz = master();
        JSONObject source = selectedSource(target, draft);
        showPreviewSource(app, quiz, source, null);
        try {
            JSONObject question = BasicBuilder.question(draft);
            MainActivity.Reader answer = renderPreview(app, question);
            if ("essay".equals(question.getString("type"))) app.label("Marked by your teacher after submission.");
            else app.button("Test marking", () -> {
                JSONObject grade = Engine.grade(new JSONObject().put("questions", new JSONArray().put(question)),
                        new JSONObject().put(question.getString("id"), answer.value()));
                app.label(Assessment.score(grade.getDouble("score"), question.getDouble("marks")));
            });
        } catch (Exception problem) {
            app.label("Vraagvoorskou wag. " + problem.getMessage());
        }
        app.button("Back to editor", () -> form(target, draft));
    }

    /**
     * Shows every question of a quiz with its source and non-editable controls. An error in one
     * question is shown as a label and the loop moves on to the next question.
     */
    static void readOnly(MainActivity app, JSONObject quiz, MainActivity.Job back) throws Exception {
        app.styledScreen(quiz.getString("title"));
        JSONArray questions = quiz.getJSONArray("questions");
        // One identity-keyed map is passed to every source preview on this screen, while the
        // editor preview passes null.
        Map<JSONObject,Bitmap> pictures = new IdentityHashMap<>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            app.label("Vraag " + (i + 1));
            showPreviewSource(app, quiz, QuizSources.get(quiz, question), pictures);
            try {
                app.readOnlyControls(() -> renderPreview(app, question));
            } catch (Exception problem) {
                app.label("Vraagvoorskou kon nie oopmaak nie. " + problem.getMessage());
            }
        }
        app.label(questions.length() + " vrae · Totaal " + Assessment.total(quiz) + " punte");
        app.button("Terug", back);
    }

    /**
     * A missing source gets a notice only when the quiz has sources at all. A source that fails to
     * render shows an error label instead of aborting the screen.
     */
    private static void showPreviewSource(MainActivity app, JSONObject quiz, JSONObject source,
            Map<JSONObject,Bitmap> pictures) {
        if (source == null) {
            JSONObject sources = quiz.optJSONObject("sources");
            if (sources != null && sources.length() > 0) app.label("Geen teks of prent aan dié vraag geheg nie.");
            return;
        }
        try {
            SourceScreens.previewInline(app, source, pictures);
        } catch (Exception problem) {
            app.label("Die gekoppelde bron kon nie vertoon word nie. " + problem.getMessage());
        }
    }

    /**
     * Draws answer controls and returns a Reader that gives the answer in the form grading takes:
     * an option index or NULL for choice and true/false, an index array for multi, an array of
     * mapped answers for matching, and plain text otherwise.
     */
    private static MainActivity.Reader renderPreview(MainActivity app, JSONObject question) throws Exception {
        String type = question.getString("type"); MainActivity.Reader reader;
        app.label((type.equals("mixed") || type.equals("missingwords")
                ? "Complete the gaps" : question.getString("text")) + "\n"
                + question.getDouble("marks") + " marks");
        if (ExtendedQuestions.supports(type)) reader = ExtendedControls.render(app, question, JSONObject.NULL, "preview", () -> {});
        else if (GapQuestions.supports(type)) reader = GapControls.render(app, question, JSONObject.NULL, "preview", () -> {});
        else if (type.equals("choice") || type.equals("truefalse")) {
            RadioGroup group = new RadioGroup(app); app.addControl(group); JSONArray options = question.getJSONArray("options");
            // Each button gets a generated id so getCheckedRadioButtonId can find it; the reader
            // turns that id back into the child index.
            for (int i=0;i<options.length();i++){ RadioButton b = new RadioButton(app); b.setId(View.generateViewId()); b.setText(options.getString(i)); group.addView(b); }
            reader = () -> { int id = group.getCheckedRadioButtonId(); return id < 0 ? JSONObject.NULL : group.indexOfChild(group.findViewById(id)); };
        } else if (type.equals("multi")) {
            List<CheckBox> checks = new ArrayList<>(); JSONArray options = question.getJSONArray("options");
            for (int i=0;i<options.length();i++){ CheckBox b = new CheckBox(app); b.setText(options.getString(i)); checks.add(b); app.addControl(b); }
            reader = () -> { JSONArray v = new JSONArray(); for (int i=0;i<checks.size();i++) if (checks.get(i).isChecked()) v.put(i); return v; };
        } else if (type.equals("matching")) {
            JSONArray right = question.getJSONArray("right");
            // Spinner position 0 is the placeholder row, so entries are offset by one from the
            // order list; MatchingOrder.answer receives the raw position together with that order.
            List<Integer> order = MatchingOrder.choices(right.length(), question.getString("id"));
            List<String> choices = new ArrayList<>(); choices.add("Choose a matching answer");
            for (int i: order) choices.add(right.getString(i)); List<Spinner> controls = new ArrayList<>();
            JSONArray left = question.getJSONArray("left");
            for (int i=0;i<left.length();i++){ app.label(left.getString(i)); Spinner spinner = new Spinner(app);
                spinner.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, choices));
                controls.add(spinner); app.addControl(spinner); }
            reader = () -> { JSONArray v = new JSONArray(); for (Spinner s: controls) v.put(MatchingOrder.answer(order, s.getSelectedItemPosition())); return v; };
        } else { EditText input = app.input("Jou antwoord", ""); input.setSingleLine(!type.equals("essay")); reader = () -> input.getText().toString(); }
        return reader;
    }

}
