/*
 * Builds the teacher editor controls for calculated, random-matching and drag-and-drop picture
 * questions, and draws a read-only picture of a student's answer. fields() collects each input
 * into an ordered map and adds a job to j that later copies the typed text back into the question
 * JSON q. Each editing button calls capture before it changes q and redraw afterwards, so the form
 * is rebuilt from q. Choosing a picture takes two steps. pick() saves which draft and field are
 * being edited in persisted state and opens the system picker; receive() reads that record back,
 * checks it, shrinks and encodes the image, stores it in the draft and reopens the editor.
 */
package za.co.renvolia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calculated, pictures, drag editors and answer renderings. */
final class ExtendedForms {
  /**
   * Request code that pick passes to startActivityForResult, so the returned result can be told
   * apart from other requests.
   */
  static final int PICK = 42;
  /**
   * Shows the label, then the input; multiline inverts setSingleLine, so a true value allows line
   * breaks.
   */
  static EditText field(MainActivity c, String label, String text, boolean multiline) { c.label(label); EditText e = c.input(label, text); e.setSingleLine(!multiline); return e; }

  /**
   * Chooses inputs by type: any "calc_" type gets formula, data and tolerance fields;
   * "randommatching" gets a bank and count; every other type is handled as a drag question. The
   * LinkedHashMap keeps the fields in the order shown, so the job at the end writes the keys in
   * that order.
   */
  static void fields(MainActivity c, String library, String target, JSONObject q, List<MainActivity.Job> j, List<EditText> tagged, MainActivity.Job capture, MainActivity.Job redraw) throws Exception {
    String t = q.getString("type");
    Map<String,EditText> f = new LinkedHashMap<>();
    if (t.startsWith("calc_")) {
      c.label("Use {variables}, + - * / ^ and parentheses. One set of values is fixed for the issued class edition, so reopening never changes an attempt.");
      f.put("formula", field(c, "Correct-answer formula", q.optString("formula"), false));
      if (t.equals("calc_advanced")) {
        f.put("datasetName", field(c, "Reusable dataset name", q.optString("datasetName"), false));
        f.put("datasetText", field(c, "Dataset: header names, then numeric CSV rows", q.optString("datasetText"), true));
        // The dataset is stored under its trimmed name, so a second save under the same trimmed
        // name replaces the first. ExtendedQuestions.data(q) runs before the put, so if it throws,
        // nothing is stored or persisted.
        c.button("Save named dataset for reuse", () -> { capture.run(); ExtendedQuestions.data(q); c.object("calculatedDatasets").put(q.getString("datasetName").trim(), q.getString("datasetText")); c.persist(); c.label("Dataset saved. Questions retain their own fixed copy."); });
        JSONObject datasets = c.object("calculatedDatasets"); Iterator<String> names = datasets.keys();
        // Adds one button per saved dataset, and each lambda keeps its own name. capture runs
        // before both keys are overwritten, so the loaded name and text replace what the form held
        // when redraw rebuilds it.
        while (names.hasNext()) { String name = names.next(); c.button("Load dataset · " + name, () -> { capture.run(); q.put("datasetName", name).put("datasetText", datasets.getString(name)); redraw.run(); }); }
      } else f.put("variablesText", field(c, "Integer ranges · name: minimum: maximum", q.optString("variablesText"), true));
      // Falls back to "0" when the question has no tolerance yet.
      f.put("toleranceText", field(c, "Absolute tolerance ±", q.optString("toleranceText", "0"), false));
      if (t.equals("calc_choice")) f.put("distractorsText", field(c, "Incorrect-choice formulae · one per line", q.optString("distractorsText"), true));
    } else if (t.equals("randommatching")) {
      f.put("bankText", field(c, "Short-answer bank · prompt | answer, one per line", q.optString("bankText"), true));
      f.put("countText", field(c, "Number of prompts selected per issued edition", q.optString("countText", "3"), false));
      c.label("A subset is fixed at issue time, with shuffled answer choices. Each correct match earns an equal share.");
    } else {
      f.put("optionsText", field(c, "Draggable labels · one per line", q.optString("optionsText"), true));
      // dragmarkers gets no answer-key field; dragtext keys map to numbered gaps in order, and the
      // other picture types map to one target per line.
      if (!t.equals("dragmarkers")) f.put("keyText", field(c, t.equals("dragtext") ? "Correct label for [[1]], [[2]], etc. · one per line" : "Correct label for each picture target · one per line", q.optString("keyText"), true));
      if (t.equals("dragtext")) { c.label("Place [[1]], [[2]], etc. once each, in order. Drag or tap to place words; each correct gap earns an equal share."); c.button("Save draggable labels", () -> { capture.run(); QuestionEditorRules.labels(q); redraw.run(); Toast.makeText(c, "Labels saved as a draft. Save question to quiz when finished.", Toast.LENGTH_LONG).show(); }); }
      else {
        // Defaults to 10 when unset; the 2–25 range shown in the label is not checked here.
        f.put("radiusText", field(c, "Marker accepted radius · % (2–25)", q.optString("radiusText", "10"), false));
        c.button("Choose / replace background picture", () -> { capture.run(); pick(c, library, target, q, "background", -1); });
        if (!q.optString("background").isEmpty()) {
          // rotate rewrites both background and positions in q, and redraw then rebuilds the
          // buttons and editor from the new values.
          c.button("Rotate picture left ↶", () -> { capture.run(); rotate(q, false); capture.run(); redraw.run(); });
          c.button("Rotate picture right ↷", () -> { capture.run(); rotate(q, true); capture.run(); redraw.run(); });
        }
        // For dragmarkers, the option labels are the targets; otherwise there is one target per
        // key line. The picture editor is shown only when a background exists and at least one
        // label is present.
        JSONArray labels = ExtendedQuestions.lines(q.optString(t.equals("dragmarkers") ? "optionsText" : "keyText"));
        if (!q.optString("background").isEmpty() && labels.length() > 0) pictureEditor(c, q, labels, capture);
        c.button("Save labels / update targets", () -> { capture.run(); QuestionEditorRules.labels(q); redraw.run(); Toast.makeText(c, "Labels saved as a draft. Check target positions, then save the question.", Toast.LENGTH_LONG).show(); });
        // For dragimage, each option gets a pick button that carries its index n, copied into a
        // final for the lambda. The preview and rotate buttons appear only when optionImages has a
        // non-empty entry at that index.
        if (t.equals("dragimage")) { JSONArray options = ExtendedQuestions.lines(q.optString("optionsText")); for (int i = 0; i < options.length(); i++) { final int n = i; c.button("Choose optional image · " + options.getString(i), () -> { capture.run(); pick(c, library, target, q, "option", n); }); JSONArray existing = q.optJSONArray("optionImages"); if (existing != null && !existing.optString(i).isEmpty()) { showImage(c, existing.getString(i), "Option image · " + options.getString(i)); c.button("Rotate option image left · " + options.getString(i), () -> { capture.run(); rotateOption(q, n, false); capture.run(); redraw.run(); }); c.button("Rotate option image right · " + options.getString(i), () -> { capture.run(); rotateOption(q, n, true); capture.run(); redraw.run(); }); } } }
        c.label("Pictures are compressed and embedded so they travel offline. Keep labels concise and targets well separated.");
      }
    }
    // Every field is added to tagged. The job copies each field's current text into q under its
    // map key, so it must run before q is read or saved.
    tagged.addAll(f.values()); j.add(() -> { for (String k : f.keySet()) q.put(k, f.get(k).getText().toString()); });
  }

  /**
   * Writes one line per label, numbered from 1. A slot counts as set only when positions exists
   * and holds a JSON object at that index. Example: labels [A, B] with only slot 0 filled gives "1
   * · A · Position set" and "2 · B · NOT SET".
   */
  static String targetStatus(JSONObject q, JSONArray labels) throws Exception {
    StringBuilder b = new StringBuilder(); JSONArray p = q.optJSONArray("positions");
    for (int i = 0; i < labels.length(); i++) b.append(i + 1).append(" · ").append(labels.getString(i)).append(p == null || p.optJSONObject(i) == null ? " · NOT SET" : " · Position set").append("\n");
    return b.toString();
  }

  /**
   * A target position can be set in two ways, by tapping the picture or by entering percentages,
   * and both go through the same place callback, which keeps q, the picture and the status text in
   * step.
   */
  static void pictureEditor(MainActivity c, JSONObject q, JSONArray labels, MainActivity.Job capture) throws Exception {
    c.label("Choose the target below, then tap its correct place on the picture. Every target must say Position set before saving.");
    Spinner which = new Spinner(c); List<String> names = new ArrayList<>(); for (int i = 0; i < labels.length(); i++) names.add((i + 1) + " · " + labels.getString(i)); which.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item, names)); c.addControl(which);
    TextView status = c.label(targetStatus(q, labels));
    EditText xf = field(c, "Selected target · horizontal position % (0–100)", "", false), yf = field(c, "Selected target · vertical position % (0–100)", "", false); xf.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); yf.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // The one-slot holder lets the callback reach the DropPicture, which is built only on the next
    // line. Coordinates are fractions from 0 to 1, and the fields show them as percentages with
    // one decimal, so 0.253 becomes "25.3". If q has no positions array, one is created and put
    // into q before the selected slot is written, and the picture then gets that same array.
    final DropPicture[] holder = new DropPicture[1]; DropPicture.Placer place = (px, py) -> { capture.run(); JSONArray p = q.optJSONArray("positions"); if (p == null) { p = new JSONArray(); q.put("positions", p); } int i = which.getSelectedItemPosition(); if (i < 0 || i >= labels.length()) throw new Exception("Select a target first."); JSONObject position = new JSONObject().put("x", px).put("y", py); ExtendedQuestions.point(position); p.put(i, position); holder[0].positions = p; holder[0].selected = i; holder[0].invalidate(); xf.setText(String.format(Locale.ROOT, "%.1f", px * 100)); yf.setText(String.format(Locale.ROOT, "%.1f", py * 100)); status.setText(targetStatus(q, labels)); capture.run(); };
    // When q already has positions, the picture holds that same array object. Otherwise it gets a
    // new empty array that is not yet in q, until place adds one.
    DropPicture pic = new DropPicture(c, q.getString("background"), place); holder[0] = pic; pic.editor = true; pic.selected = 0; pic.positions = q.optJSONArray("positions") == null ? new JSONArray() : q.getJSONArray("positions"); pic.labels = names.toArray(new String[0]); c.addControl(pic);
    // Choosing a spinner item highlights that target and fills both fields from its stored
    // position, or blanks them when no position is stored.
    which.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int index, long id) { pic.selected = index; pic.invalidate(); JSONObject p = q.optJSONArray("positions") == null ? null : q.optJSONArray("positions").optJSONObject(index); xf.setText(p == null ? "" : String.format(Locale.ROOT, "%.1f", p.optDouble("x") * 100)); yf.setText(p == null ? "" : String.format(Locale.ROOT, "%.1f", p.optDouble("y") * 100)); } public void onNothingSelected(AdapterView<?> parent) {} });
    // Divides the typed percentages by 100, so 40 becomes 0.4, the same scale as a tap on the
    // picture.
    c.button("Set selected target position from percentages", () -> place.place(BasicBuilder.number(xf.getText().toString(), "Enter horizontal position 0–100%.") / 100, BasicBuilder.number(yf.getText().toString(), "Enter vertical position 0–100%.") / 100));
  }

  /**
   * The background is re-encoded with a 180,000-character Base64 limit. Positions go through
   * QuestionEditorRules.rotated with the same direction, and both keys are replaced together.
   */
  static void rotate(JSONObject q, boolean right) throws Exception {
    String stored = rotatedImage(q.getString("background"), right, 180_000);
    JSONArray positions = QuestionEditorRules.rotated(q.optJSONArray("positions"), right);
    q.put("background", stored).put("positions", positions);
  }

  /**
   * Option images use the smaller 24,000-character limit. getJSONArray throws if the question has
   * no optionImages.
   */
  static void rotateOption(JSONObject q, int index, boolean right) throws Exception {
    JSONArray images = q.getJSONArray("optionImages"); String stored = rotatedImage(images.getString(index), right, 24_000); images.put(index, stored);
  }

  /**
   * Decodes the Base64 image, turns it 90° one way or the other, and re-encodes it as JPEG at
   * quality 75, then 60, then 45, stopping at the first result that fits maximumLength. Example:
   * with a limit of 180,000, a result of 200,000 characters at 75 and 170,000 at 60 is stored at
   * quality 60. If it is still too long at 45, it throws.
   */
  private static String rotatedImage(String encoded, boolean right, int maximumLength) throws Exception {
    byte[] source = Base64.getDecoder().decode(encoded); Bitmap original = BitmapFactory.decodeByteArray(source, 0, source.length);
    if (original == null) throw new Exception("This picture cannot be rotated. Choose it again.");
    Bitmap rotated = null; try { Matrix matrix = new Matrix(); matrix.postRotate(right ? 90 : -90); rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true); String image = ""; for (int quality : new int[]{75, 60, 45}) { ByteArrayOutputStream out = new ByteArrayOutputStream(); rotated.compress(Bitmap.CompressFormat.JPEG, quality, out); image = Base64.getEncoder().encodeToString(out.toByteArray()); if (image.length() <= maximumLength) break; } if (image.length() > maximumLength) throw new Exception("Rotated picture is too large; choose a smaller source."); return image; }
    finally { if (rotated != null && rotated != original) rotated.recycle(); original.recycle(); }
  }

  /**
   * option is -1 for the background. The pick record is persisted before the picker opens, because
   * receive reads it back when the result arrives.
   */
  private static void pick(MainActivity c, String library, String target, JSONObject q, String field, int option) throws Exception {
    c.state.put("questionImagePick", new JSONObject().put("library", library).put("target", target).put("type", q.getString("type")).put("field", field).put("index", option)); c.persist();
    c.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK);
  }

  /**
   * Refuses the picture unless the role is teacher, the quiz is not locked and the draft's
   * baseRevision still matches the library revision. The draft key is "library|target", or
   * "library|new-type" when target is empty, for a question not yet saved.
   */
  static void receive(final MainActivity c, Uri uri) throws Exception {
    if (!c.state.optString("role").equals("teacher")) throw new Exception("Teacher editor required.");
    JSONObject pick = c.state.getJSONObject("questionImagePick"); String library = pick.getString("library"); String target = pick.getString("target"); String type = pick.getString("type");
    if (QuizLibrary.locked(c.state, library)) throw new Exception("Quiz is now locked; picture not changed.");
    String key = library + "|" + (target.isEmpty() ? "new-" + type : target); JSONObject draft = c.object("questionBuilderDrafts").getJSONObject(key);
    if (draft.getInt("baseRevision") != c.object("quizLibrary").getJSONObject(library).getInt("revision")) throw new Exception("Quiz changed; reopen the editor.");
    // Reads the stream in 8 KB chunks and stops above 8 MB. A decode of the bounds alone gives the
    // size, and the longest side is capped at 800 px for backgrounds and 128 px for options.
    // inSampleSize doubles while the side divided by it exceeds twice the cap. Example: for 4000
    // px with a cap of 800, it goes 4000 → 2000 → 1000 at a sample of 4, and a scale of 0.8 gives
    // 800. A new background resets positions to empty; option images pad the array with "" up to
    // the option count.
    try (InputStream in = c.getContentResolver().openInputStream(uri); ByteArrayOutputStream full = new ByteArrayOutputStream()) { if (in == null) throw new Exception("Cannot read picture."); byte[] chunk = new byte[8192]; int n; while ((n = in.read(chunk)) != -1) { if (full.size() + n > 8 * 1024 * 1024) throw new Exception("Choose a picture under 8 MB."); full.write(chunk, 0, n); } byte[] bytes = full.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("Choose a JPEG or PNG picture."); int max = pick.getString("field").equals("background") ? 800 : 128; BitmapFactory.Options samples = new BitmapFactory.Options(); samples.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / samples.inSampleSize > max * 2) samples.inSampleSize *= 2; Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, samples); if (decoded == null) throw new Exception("Picture could not be decoded."); float scale = Math.min(1f, (float) max / Math.max(decoded.getWidth(), decoded.getHeight())); Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)), Math.max(1, Math.round(decoded.getHeight() * scale)), true); ByteArrayOutputStream stored = new ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG, 75, stored); if (scaled != decoded) scaled.recycle(); decoded.recycle(); String image = Base64.getEncoder().encodeToString(stored.toByteArray()); if (image.length() > (max == 800 ? 180_000 : 24_000)) throw new Exception("Picture remains too detailed; choose a smaller or simpler image."); if (!pick.getString("field").equals("background")) { JSONArray options = ExtendedQuestions.lines(draft.optString("optionsText")); JSONArray images = draft.optJSONArray("optionImages"); if (images == null) images = new JSONArray(); while (images.length() < options.length()) images.put(""); if (pick.getInt("index") >= options.length()) throw new Exception("Options changed; pick again."); images.put(pick.getInt("index"), image); draft.put("optionImages", images); } else draft.put("background", image).put("positions", new JSONArray()); }
    // The pick record is removed and persisted before the editor is reopened for the same target
    // and type.
    c.state.remove("questionImagePick"); c.persist(); new TeacherQuestions(c, library, () -> new TeacherWorkflow(c).library()).edit(target, type);
  }

  /**
   * If the data does not decode to a bitmap, it returns null and adds nothing; any exception adds
   * an "Image unavailable." label instead. The height is capped at 160 density-independent pixels.
   */
  static ImageView showImage(MainActivity c, String base64, String description) {
    try { byte[] bytes = Base64.getDecoder().decode(base64); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); if (bitmap == null) return null; ImageView view = new ImageView(c); view.setImageBitmap(bitmap); view.setAdjustViewBounds(true); view.setMaxHeight((int) (160 * c.getResources().getDisplayMetrics().density)); view.setContentDescription(description); c.addControl(view); return view; }
    catch (Exception e) { c.label("Image unavailable."); return null; }
  }

  /**
   * Draws nothing for questions without a background. The no-op placer and a touch listener that
   * always returns true make the picture display-only. For dragmarkers, the answer array is the
   * marker positions, labelled from options. Otherwise the stored targets are drawn, each labelled
   * with its number and the option chosen at that index, with -1 passed when unanswered. A
   * non-array answer is treated as empty.
   */
  static void evidence(MainActivity c, JSONObject q, Object answer) throws Exception {
    if (!q.has("background")) return; boolean drag = q.optString("type").equals("dragmarkers"); DropPicture pic = new DropPicture(c, q.getString("background"), (x, y) -> {}); pic.setOnTouchListener((v, e) -> true); JSONArray a = answer instanceof JSONArray ? (JSONArray) answer : new JSONArray(); JSONArray targets = drag ? a : q.getJSONArray("targets"); pic.positions = targets; pic.labels = new String[targets.length()]; for (int i = 0; i < targets.length(); i++) pic.labels[i] = drag ? q.getJSONArray("options").optString(i) : (i + 1) + ": " + ExtendedControls.option(q.getJSONArray("options"), a.optInt(i, -1)); c.addControl(pic);
  }
}
