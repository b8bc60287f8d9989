/*
 * Builds the answer controls for the extended question types and returns a reader that snapshots
 * the learner's current answer as JSON. render dispatches on the question's type string:
 * drag-and-drop word gaps, drag-and-drop onto a picture (free markers or numbered targets),
 * randomised matching, calculated multiple choice, or a free numeric entry. In the drag modes, a
 * word bank and the drop targets share a one-element selected array; the bank writes the chosen
 * option index into it, and a tap or drop reads it. Every edit calls the changed callback, and
 * each reader builds its value from the live controls or state when it is called.
 */
package za.co.renvolia;

import android.content.ClipData;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExtendedControls {
    /**
     * Reads a saved answer from old when it has the matching JSON type, and otherwise starts
     * empty. Returns a reader whose result is detached from the working state, so later edits do
     * not alter a value that has already been read.
     */
    static MainActivity.Reader render(MainActivity activity, JSONObject q, Object old,
                                      String seed, Runnable changed) throws Exception {
        String type = q.getString("type");
        if (type.startsWith("drag")) {
            JSONArray options = q.getJSONArray("options");
            if (type.equals("dragtext")) {
                JSONObject question = ExtendedQuestions.alias(q);
                // Parses a copy of the saved answer so that edits never mutate the caller's
                // object. The array is then padded with -1, meaning unplaced, until it has at
                // least one slot per gap.
                JSONArray answer = old instanceof JSONArray ? new JSONArray(old.toString())
                        : new JSONArray();
                while (answer.length() < question.getJSONArray("gaps").length()) {
                    answer.put(-1);
                }
                final int[] selected = {-1};
                final List<Button> gapButtons = new ArrayList<>();
                activity.label("Drag a word onto a gap, or select a word and tap a gap. "
                        + "A word may be reused.");
                bank(activity, q, seed, selected);
                for (int i = 0; i < answer.length(); i++) {
                    final int gap = i;
                    final Button place = new Button(activity);
                    place.setAllCaps(false);
                    place.setText("Gap " + (i + 1) + ": " + option(options, answer.optInt(i, -1)));
                    activity.addControl(place);
                    gapButtons.add(place);
                    // Both a tap and a drop assign the currently selected option to this gap.
                    // Other gaps are not cleared, so the same word can fill several gaps.
                    Runnable put = () -> activity.safe(() -> {
                        if (selected[0] < 0) throw new Exception("Choose a word first.");
                        answer.put(gap, selected[0]);
                        place.setText("Gap " + (gap + 1) + ": "
                                + option(options, selected[0]));
                        changed.run();
                    });
                    place.setOnClickListener(v -> put.run());
                    place.setOnDragListener((v, event) -> {
                        // Returning true on DRAG_STARTED makes Android keep sending this view the
                        // later drag events, including the drop. The drop ignores the clip data
                        // and uses selected[0], which the bank's long-click sets before the drag
                        // begins.
                        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return true;
                        if (event.getAction() == DragEvent.ACTION_DROP) put.run();
                        return true;
                    });
                }
                activity.button("Clear word placements", () -> {
                    for (int i = 0; i < answer.length(); i++) {
                        answer.put(i, -1);
                        gapButtons.get(i).setText("Gap " + (i + 1) + ": Not placed");
                    }
                    changed.run();
                });
                return () -> new JSONArray(answer.toString());
            }
            // In marker mode there is one slot per option, holding null or an {x, y} point.
            // Otherwise there is one slot per target, holding an option index or -1.
            boolean markers = type.equals("dragmarkers");
            int count = markers ? options.length() : q.getJSONArray("targets").length();
            JSONArray answer = old instanceof JSONArray ? new JSONArray(old.toString())
                    : new JSONArray();
            while (answer.length() < count) {
                answer.put(markers ? JSONObject.NULL : -1);
            }
            final int[] selected = {-1};
            activity.label("Drag a label/image onto the picture, or select it and tap "
                    + "the picture. Each correct target earns an equal share.");
            bank(activity, q, seed, selected);
            // The drop callback needs a reference to the picture that is still being constructed,
            // so it reads it through this one-element array once the array has been filled.
            final DropPicture[] picture = new DropPicture[1];
            picture[0] = new DropPicture(activity, q.getString("background"), (x, y) -> {
                if (selected[0] < 0) throw new Exception("Select a label first.");
                if (markers) {
                    answer.put(selected[0], new JSONObject().put("x", x).put("y", y));
                } else {
                    JSONArray targets = q.getJSONArray("targets");
                    int nearest = -1;
                    double distance = Double.MAX_VALUE;
                    for (int i = 0; i < targets.length(); i++) {
                        JSONObject t = targets.getJSONObject(i);
                        double d = Math.hypot(x - t.getDouble("x"), y - t.getDouble("y"));
                        // Picks the closest target within 0.14 of the drop, in the same units as
                        // the targets' x and y. For example, a drop at (0.5, 0.5) with targets at
                        // (0.6, 0.5) and (0.7, 0.5) gives distances 0.1 and 0.2, so the first
                        // target is chosen and the second is too far away.
                        if (d < distance && d <= 0.14) {
                            distance = d;
                            nearest = i;
                        }
                    }
                    if (nearest < 0) throw new Exception("Drop near a numbered target.");
                    // Removes the selected option from any target it already occupies, so each
                    // option sits on at most one target. The chosen target's previous option is
                    // overwritten.
                    for (int i = 0; i < answer.length(); i++) {
                        if (answer.optInt(i, -1) == selected[0]) answer.put(i, -1);
                    }
                    answer.put(nearest, selected[0]);
                }
                refresh(picture[0], q, answer, markers);
                changed.run();
            });
            final DropPicture drop = picture[0];
            refresh(drop, q, answer, markers);
            activity.addControl(drop);
            activity.button("Clear placements", () -> {
                for (int i = 0; i < count; i++) {
                    answer.put(i, markers ? JSONObject.NULL : -1);
                }
                refresh(drop, q, answer, markers);
                changed.run();
            });
            return () -> new JSONArray(answer.toString());
        }
        JSONObject question = ExtendedQuestions.alias(q);
        if (type.equals("randommatching")) return matches(activity, question, old, seed, changed);
        if (type.equals("calc_choice")) {
            JSONArray options = question.getJSONArray("options");
            RadioGroup g = new RadioGroup(activity);
            activity.addControl(g);
            for (int i = 0; i < options.length(); i++) {
                RadioButton r = new RadioButton(activity);
                r.setId(View.generateViewId());
                r.setText(options.getString(i));
                g.addView(r);
                // Restores the saved choice only when old is an Integer that equals this option's
                // position.
                if (old instanceof Integer && (int) old == i) g.check(r.getId());
            }
            g.setOnCheckedChangeListener((group, ignored) -> changed.run());
            // Maps the checked button's id back to its position in the group. When nothing is
            // checked, the reader returns JSONObject.NULL.
            return () -> {
                int id = g.getCheckedRadioButtonId();
                return id < 0 ? JSONObject.NULL : g.indexOfChild(g.findViewById(id));
            };
        }
        // Accepts signed decimal input, and the reader returns the raw text without parsing it.
        EditText e = activity.input("Numerical answer", old instanceof String ? (String) old : "");
        e.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        e.addTextChangedListener(watcher(changed));
        return () -> e.getText().toString();
    }

    /**
     * Rebuilds the picture's overlay from the answer, then invalidates the view so it redraws. In
     * marker mode the positions are the answer entries, which may be null, and the labels are the
     * option names. In target mode the positions are the targets and the labels read as "1: word",
     * or "1: Not placed" for an empty target.
     */
    private static void refresh(DropPicture picture, JSONObject q, JSONArray answer, boolean markers)
            throws Exception {
        JSONArray positions = new JSONArray();
        String[] labels = new String[answer.length()];
        for (int i = 0; i < answer.length(); i++) {
            if (markers) {
                positions.put(answer.opt(i));
                labels[i] = q.getJSONArray("options").getString(i);
            } else {
                positions.put(q.getJSONArray("targets").getJSONObject(i));
                labels[i] = (i + 1) + ": " + option(q.getJSONArray("options"), answer.optInt(i, -1));
            }
        }
        picture.positions = positions;
        picture.labels = labels;
        picture.invalidate();
    }
    static String option(JSONArray options, int index) {
        // Any index outside the list, such as the -1 used for an unplaced slot, shows as "Not
        // placed".
        return index < 0 || index >= options.length() ? "Not placed" : options.optString(index);
    }
    private static void bank(MainActivity activity, JSONObject q, String seed, int[] selected)
            throws Exception {
        JSONArray options = q.getJSONArray("options");
        JSONArray images = q.optJSONArray("optionImages");
        TextView status = activity.label("No label selected");
        // Chips appear in the seed-derived order from MatchingOrder.choices, but i stays the
        // original option index, so the selection and the drag clip always carry the index into
        // options.
        for (int i : MatchingOrder.choices(options.length(), seed)) {
            Button chip = new Button(activity);
            chip.setAllCaps(false);
            chip.setText(options.getString(i));
            activity.addControl(chip);
            // An option image is shown only when optionImages exists and has a non-empty entry for
            // this index. It selects and drags exactly like the chip beside it.
            if (images != null && !images.optString(i).isEmpty()) {
                ImageView source = ExtendedForms.showImage(activity, images.getString(i),
                        "Draggable image · " + options.getString(i));
                if (source != null) {
                    source.setOnClickListener(v -> { selected[0] = i;
                        status.setText("Selected: " + options.optString(i)); });
                    source.setOnLongClickListener(v -> {
                        selected[0] = i;
                        status.setText("Selected: " + options.optString(i));
                        source.startDragAndDrop(ClipData.newPlainText("option", String.valueOf(i)),
                                new View.DragShadowBuilder(source), null, 0);
                        return true;
                    });
                }
            }
            chip.setOnClickListener(v -> {
                selected[0] = i;
                status.setText("Selected: " + options.optString(i));
            });
            chip.setOnLongClickListener(v -> {
                selected[0] = i;
                status.setText("Selected: " + options.optString(i));
                // The long-click sets the selection before starting the drag, which is what the
                // drop handlers rely on, and it returns true to consume the long-press.
                chip.startDragAndDrop(ClipData.newPlainText("option", String.valueOf(i)),
                        new View.DragShadowBuilder(chip), null, 0);
                return true;
            });
        }
    }
    /**
     * Fires changed on every text change. The before and after callbacks do nothing.
     */
    static TextWatcher watcher(Runnable changed) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            public void onTextChanged(CharSequence s,int start,int before,int count){changed.run();}
            public void afterTextChanged(Editable s){}
        };
    }

    private static MainActivity.Reader matches(MainActivity activity, JSONObject q, Object old,
                                               String seed, Runnable changed) throws Exception {
        JSONArray left = q.getJSONArray("left"), right = q.getJSONArray("right");
        JSONArray saved = old instanceof JSONArray ? (JSONArray) old : new JSONArray();
        List<Integer> choices = MatchingOrder.choices(right.length(), seed);
        // Position 0 of every spinner is a placeholder, and the right-hand items follow it in the
        // seed-derived order. MatchingOrder.selection and MatchingOrder.answer convert between
        // spinner positions and original right-hand indexes through that same choices list.
        List<String> labels = new ArrayList<>(); labels.add("Choose a match…");
        for (int i : choices) labels.add(right.getString(i));
        List<Spinner> spinners = new ArrayList<>();
        for (int i = 0; i < left.length(); i++) {
            activity.label(left.getString(i));
            Spinner s = new Spinner(activity);
            s.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
            // A missing saved entry is passed to MatchingOrder.selection as -1.
            s.setSelection(MatchingOrder.selection(choices, saved.optInt(i, -1)));
            activity.addControl(s); spinners.add(s);
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> a, View v, int p, long i) { changed.run(); }
                public void onNothingSelected(AdapterView<?> a) { }
            });
        }
        // Produces one entry per left-hand item, in order.
        return () -> { JSONArray answer = new JSONArray();
            for (Spinner s : spinners) answer.put(MatchingOrder.answer(choices, s.getSelectedItemPosition()));
            return answer; };
    }
}
