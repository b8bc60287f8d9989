/*
 * Builds the answer controls for mixed, ordering and missing-word questions, and returns a reader
 * that collects the current answers as a JSON array with one entry per slot. For ordering and
 * missing-word questions, each slot gets a spinner whose choices are shuffled through
 * MatchingOrder, seeded with the token and the slot number. Mixed questions get one text field per
 * gap. The question text is cut at each [[n]] marker so the text before a gap appears just above
 * it, and every edit or selection calls refreshScore.
 */
package za.co.renvolia;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GapControls {
    /**
     * When priorObject is a JSON array, its entries restore earlier answers by slot; any other
     * value starts every slot empty.
     */
    static MainActivity.Reader render(MainActivity activity, JSONObject question, Object priorObject, String token, Runnable refreshScore) throws Exception {
        // updating is a one-element array so the anonymous spinner listeners can share and change
        // the same flag.
        String type = question.getString("type"); JSONArray prior = priorObject instanceof JSONArray ? (JSONArray) priorObject : new JSONArray(); List<MainActivity.Reader> readers = new ArrayList<>(); List<Spinner> spinners = new ArrayList<>(); List<List<Integer>> maps = new ArrayList<>(); boolean[] updating = {false};
        // consumed is the offset in text up to which labels have already been shown.
        JSONArray slots = type.equals("ordering") ? question.getJSONArray("options") : question.getJSONArray("gaps"); String text = question.getString("text"); int consumed = 0;
        for (int slot = 0; slot < slots.length(); slot++) {
            int current = slot;
            if (type.equals("ordering")) activity.label("Position " + (slot + 1));
            else {
                // If the marker is missing (index is -1) or lies before consumed, nothing is
                // labelled here and consumed is kept, which leaves that text for a later gap or
                // the trailing label.
                String gapCode = "[[" + (slot + 1) + "]]"; int index = text.indexOf(gapCode);
                if (index >= consumed) { String before = text.substring(consumed, index); if (!before.isEmpty()) activity.label(before); consumed = index + gapCode.length(); }
                activity.label("Gap " + (slot + 1));
            }
            if (type.equals("mixed")) {
                String kind = slots.getJSONObject(slot).getString("kind"); String hint = kind.equals("date") ? "Date · YYYY-MM-DD" : kind.equals("time") ? "Time · HH:MM (24-hour)" : kind.equals("number") ? "Number" : "Word / short text";
                // The hint names the expected format, and number gaps switch to a signed decimal
                // keyboard. Every field is capped at 20000 characters, the same limit fraction
                // enforces on mixed answers.
                EditText field = activity.input(hint, prior.optString(slot, "")); if (kind.equals("number")) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20000)}); readers.add(() -> field.getText().toString()); field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){refreshScore.run();}public void afterTextChanged(Editable s){}});
            } else {
                // Item 0 of labels is a placeholder, so spinner position p shows
                // choices[map[p-1]]. Each slot's map is kept so its positions can be turned back
                // into option indexes.
                JSONArray choices = type.equals("ordering") ? question.getJSONArray("options") : slots.getJSONObject(slot).getJSONArray("options"); List<Integer> map = MatchingOrder.choices(choices.length(), token + "|" + slot); maps.add(map); List<String> labels = new ArrayList<>(); labels.add("Choose an option…"); for (int value : map) labels.add(choices.getString(value));
                // MatchingOrder.selection turns a prior option index into a spinner position, and
                // a missing prior reads as -1. The reader turns the selected position back into an
                // option index through the same map.
                Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels)); spinner.setSelection(MatchingOrder.selection(map, prior.optInt(slot, -1))); spinners.add(spinner); activity.addControl(spinner); readers.add(() -> MatchingOrder.answer(map, spinner.getSelectedItemPosition()));
                // For ordering, picking an item resets any other spinner holding that same item to
                // the placeholder, so each item sits in one position at a time. updating is set
                // during that loop, so listener calls made while it runs return before clearing or
                // rescoring. Choosing the placeholder (position 0) skips the clearing.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (updating[0]) return; if (type.equals("ordering") && position > 0) { int selectedItem = MatchingOrder.answer(map, position); updating[0] = true; for (int other = 0; other < spinners.size(); other++) { if (other == current) continue; int otherChoice = MatchingOrder.answer(maps.get(other), spinners.get(other).getSelectedItemPosition()); if (otherChoice == selectedItem) spinners.get(other).setSelection(0); } updating[0] = false; } refreshScore.run(); } public void onNothingSelected(AdapterView<?> parent) {} });
            }
        }
        // Any text after the last consumed marker is shown below the final gap.
        if (!type.equals("ordering") && consumed < text.length()) activity.label(text.substring(consumed));
        activity.label(type.equals("ordering") ? "Choose each item once. Full marks require the complete correct order." : "Each correct gap earns an equal share of this question's marks.");
        // The reader reads each control when it is called, in slot order.
        return () -> { JSONArray out = new JSONArray(); for (MainActivity.Reader reader : readers) out.put(reader.value()); return out; };
    }
}
