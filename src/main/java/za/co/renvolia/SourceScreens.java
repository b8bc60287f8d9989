/*
 * Lets a teacher attach reading passages and labelled pictures ("sources") to questions of a quiz
 * draft kept in the app's JSON state, and shows those sources to whoever answers the quiz. A
 * typical path runs from list to edit, where "Stoor bron" saves the source, and then to link,
 * where questions are tied to it through their sourceId field. Picking an image leaves the app:
 * edit first stores the unsaved source under "sourceImagePick" in app.state, and receive later
 * rebuilds the editor from that entry. Every write first calls master(), so a draft that has
 * become locked, removed or parked is refused even if its screen is still open.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Source authoring for a quiz; returns to Build Quiz or to the serve options of a class. */
final class SourceScreens {
  /**
   * Request code sent with the image picker intent that edit starts.
   */
  static final int PICK = 43;
  /**
   * An empty serveClass means the screens were opened from Build Quiz; otherwise they serve a
   * class, which changes the editability check in master() and the target of back().
   */
  private final MainActivity app; private final String library, serveClass;

  SourceScreens(MainActivity app, String library) {
    this(app, library, "");
  }

  SourceScreens(MainActivity app, String library, String serveClass) {
    this.app = app; this.library = library; this.serveClass = serveClass;
  }

  /**
   * Returns the stored library item for this quiz, or throws when it may not be edited. With a
   * class it must not be removed and must not be locked by QuizLibrary; without one, QuizDrafts
   * decides. A parked item is refused in both cases.
   */
  private JSONObject master() throws Exception {
    JSONObject item = app.object("quizLibrary").getJSONObject(library);
    boolean editable = !serveClass.isEmpty()
        ? (!item.optBoolean("removed") && !QuizLibrary.locked(app.state, library))
        : QuizDrafts.editable(app.state, item);
    if (!editable || item.optBoolean("parked"))
      throw new Exception("Maak eers die oop konsep in Bou Toets oop.");
    return item;
  }

  void list() throws Exception {
    JSONObject sources = master().optJSONObject("sources");
    app.styledScreen("Bronne vir jou vasvra");
    app.button("Voeg teks by", () -> edit(newId(), empty("text")));
    app.button("Voeg prent by", () -> edit(newId(), empty("image")));
    if (sources != null) for (Iterator<String> it = sources.keys(); it.hasNext();) {
      String id = it.next(); JSONObject source = sources.getJSONObject(id);
      // Counts how many questions carry this source's id in sourceId, so the label can show how
      // many questions are linked.
      int linked = 0; JSONArray questions = master().getJSONArray("questions");
      for (int q = 0; q < questions.length(); q++)
        if (id.equals(questions.getJSONObject(q).optString("sourceId"))) linked++;
      app.label(caption(source) + " · " + source.getString("title")
          + (linked == 0 ? " · Geen vrae gekoppel nie" : " · Gekoppelde vrae: " + linked));
      app.button("Haak vrae", () -> link(id));
      // Passes a copy, so changes on the edit screen reach the stored draft only when the source
      // is saved.
      app.button("Wysig bron", () -> edit(id, new JSONObject(source.toString())));
    }
    app.button("Terug na vasvra", this::back);
  }

  private static String newId() { return "bron-" + UUID.randomUUID(); }
  /**
   * A new source has no "image" key, which is how edit tells that no picture has been chosen yet.
   */
  private static JSONObject empty(String type) throws Exception {
    return new JSONObject().put("type", type).put("title", "")
        .put("labels", new JSONArray());
  }

  /**
   * Edits a detached source object. Each button runs collect first, so typed text is kept whenever
   * the screen is rebuilt or left, for example after removing a label or while the picker is open.
   */
  private void edit(String id, JSONObject source) throws Exception {
    boolean image = source.getString("type").equals("image");
    app.styledScreen(image ? "Prentbron" : "Teksbron");
    EditText title = app.input("Bronnaam", source.optString("title"));
    EditText body = app.input(image ? "Leesbare prentteks (opsioneel)"
        : "Plak die leesteks hier", source.optString(image ? "transcript" : "text"));
    body.setSingleLine(false); body.setMinLines(image ? 2 : 5);
    MainActivity.Job collect = () -> source
        .put("title", title.getText().toString().trim())
        .put(image ? "transcript" : "text", body.getText().toString());
    if (image) {
      if (source.has("image")) {
        app.button("Bekyk prent", () -> { collect.run(); show(app, source); });
        app.button("Voeg ’n benoeming by", () -> {
          collect.run(); placeLabel(id, source);
        });
        JSONArray labels = source.getJSONArray("labels");
        for (int i = 0; i < labels.length(); i++) {
          final int index = i;
          // The captured index stays valid because removing a label immediately rebuilds the
          // screen, which renumbers the buttons.
          app.button("Verwyder benoeming · "
              + labels.getJSONObject(i).getString("text"), () -> {
            collect.run(); labels.remove(index); edit(id, source);
          });
        }
      }
      app.button(source.has("image") ? "Kies ’n ander prent" : "Kies prent", () -> {
        collect.run();
        // Persists the library, id, unsaved source and serveClass before the picker opens, so
        // receive can resume the editor once the picked image comes back.
        app.saveChange(() -> app.state.put("sourceImagePick", new JSONObject()
            .put("library", library).put("id", id).put("source", source)
            .put("serveClass", serveClass)));
        app.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
          PICK);
      });
    }
    app.styledButton("Stoor bron", true, () -> {
      collect.run();
      // An image source cannot be saved without a picture; a text source may be saved with empty
      // text.
      if (image && !source.has("image")) throw new Exception("Kies eers ’n prent.");
      app.saveChange(() -> {
        JSONObject draft = master();
        // Writes the source under its id and validates the whole draft inside the same saveChange,
        // then opens the link screen so questions can be tied to it straight away.
        QuizLibrary.obj(draft, "sources").put(id, source); QuizSources.validate(draft);
      });
      link(id);
    });
    // The delete button appears only when a source with this id is already stored, not for a new
    // one.
    if (master().optJSONObject("sources") != null && master()
        .getJSONObject("sources").has(id))
      app.button("Verwyder bron", () -> new AlertDialog.Builder(app)
          .setTitle("Verwyder dié bron?")
          .setMessage("Die vrae bly behoue en word van die bron losgemaak.")
          .setNegativeButton("Kanselleer", null)
          .setPositiveButton("Verwyder", (dialog, which) -> app.safe(() -> {
            app.saveChange(() -> {
              // Removes the source and clears sourceId on each question that pointed to it. The
              // questions themselves are kept.
              JSONObject draft = master(); draft.getJSONObject("sources").remove(id);
              JSONArray questions = draft.getJSONArray("questions");
              for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                if (id.equals(question.optString("sourceId"))) question.remove("sourceId");
              }
            });
            list();
          })).show());
    app.button("Terug", this::list);
  }

  /**
   * Shows one checkbox per question, ticked when the question already uses this source. When a
   * question uses a different source, that source's title is added to its text.
   */
  private void link(String id) throws Exception {
    JSONObject item = master(); JSONObject source = item.getJSONObject("sources")
        .getJSONObject(id); JSONArray questions = item.getJSONArray("questions");
    app.styledScreen("Haak vrae · " + source.getString("title"));
    if (questions.length() == 0)
      app.label("Voeg eers vrae by. Jy kan die bron daarna hier aan die vrae haak.");
    else {
      app.label("Merk al die vrae wat hierdie bron moet gebruik.");
      List<CheckBox> boxes = new ArrayList<>();
      for (int i = 0; i < questions.length(); i++) {
        JSONObject question = questions.getJSONObject(i);
        JSONObject existing = QuizSources.get(item, question);
        CheckBox check = new CheckBox(app);
        check.setText((i + 1) + ". " + question.getString("text")
            + (existing == null || id.equals(question.optString("sourceId"))
            ? "" : "\nHuidige bron · " + existing.getString("title")));
        check.setChecked(id.equals(question.optString("sourceId")));
        boxes.add(check); app.addControl(check);
      }
      app.styledButton("Stoor gekoppelde vrae", true, () -> {
        app.saveChange(() -> {
          // Re-checks editability at save time. The questions array read when the screen was built
          // is then changed in place.
          master();
          for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            String previous = question.optString("sourceId");
            // Unticking clears the link only when it pointed to this source. For example, a
            // question linked to source A stays on A when its box is left unticked on source B's
            // screen.
            if (boxes.get(i).isChecked()) question.put("sourceId", id);
            else if (id.equals(previous)) question.remove("sourceId");
            // When a question's link changes, its saved question-builder draft, keyed
            // "library|questionId", drops its sourceSelection.
            if (!previous.equals(question.optString("sourceId"))) {
              JSONObject answer = app.object("questionBuilderDrafts").optJSONObject(
                  library + "|" + question.getString("id"));
              if (answer != null) answer.remove("sourceSelection");
            }
          }
          QuizSources.validate(item);
        }); list();
      });
    }
    app.button("Terug na bronne", this::list);
    app.button("Terug na vasvra", this::back);
  }

  /**
   * Adds one label: the teacher types its text and then taps the picture, and the tap position
   * becomes the label's x and y. At most 24 labels are allowed, and the text must be 1–100
   * characters after trimming.
   */
  private void placeLabel(String id, JSONObject source) throws Exception {
    if (source.getJSONArray("labels").length() >= 24)
      throw new Exception("Gebruik hoogstens 24 benoemings.");
    app.styledScreen("Benoem prent");
    app.label("Tik die benoeming en tik dan op die plek waar dit moet verskyn.");
    EditText text = app.input("Benoeming", "");
    DropPicture picture = new DropPicture(app, source.getString("image"),
        (x, y) -> {
          String trimmed = text.getText().toString().trim();
          if (trimmed.isEmpty() || trimmed.length() > 100)
            throw new Exception("Tik ’n benoeming van 1–100 karakters.");
          source.getJSONArray("labels").put(new JSONObject().put("text", trimmed)
              .put("x", x).put("y", y));
          edit(id, source);
        });
    // Gives the picture the existing labels so they are drawn while a new one is being placed.
    // show treats x and y as fractions of the picture's width and height.
    picture.positions = source.getJSONArray("labels");
    picture.labels = new String[picture.positions.length()];
    for (int i = 0; i < picture.labels.length; i++)
      picture.labels[i] = picture.positions.getJSONObject(i).getString("text");
    app.addControl(picture);
    app.button("Terug", () -> edit(id, source));
  }

  /**
   * Resumes the editor after the picker returns. master() rejects a quiz that stopped being
   * editable while the picker was open. The labels are reset because their positions belonged to
   * the previous picture. The pending entry is cleared before the editor is shown.
   */
  static void receive(MainActivity app, Uri picked) throws Exception {
    JSONObject pending = app.state.getJSONObject("sourceImagePick");
    SourceScreens screens = new SourceScreens(app, pending.getString("library"),
        pending.optString("serveClass"));
    screens.master();
    JSONObject source = new JSONObject(pending.getJSONObject("source").toString());
    source.put("image", readImage(app, picked)).put("labels", new JSONArray());
    app.saveChange(() -> app.state.remove("sourceImagePick"));
    screens.edit(pending.getString("id"), source);
  }

  /**
   * Handles an image shared into the app. Only the teacher role may use it, and it offers every
   * non-parked editable draft. The chosen draft opens a new image source without serveClass, so
   * "back" leads to Build Quiz.
   */
  static void shareImage(MainActivity app, Uri picked) throws Exception {
    if (!"teacher".equals(app.state.optString("role")))
      throw new Exception("Gebruik ClassPower op die onderwyserfoon om ’n prentbron by te voeg.");
    JSONObject library = app.object("quizLibrary");
    List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
    for (Iterator<String> it = library.keys(); it.hasNext();) {
      String id = it.next(); JSONObject item = library.getJSONObject(id);
      if (!item.optBoolean("parked") && QuizDrafts.editable(app.state, item)) {
        ids.add(id);
        labels.add(item.optString("title") + " · Graad " + item.optInt("grade")
            + " · " + item.optString("subject"));
      }
    }
    if (ids.isEmpty())
      throw new Exception("Begin eers ’n konsep onder Bou Toets. Deel dan die prent weer.");
    new AlertDialog.Builder(app).setTitle("Kies ’n toets vir die prentbron")
        .setItems(labels.toArray(new String[0]), (dialog, which) -> app.safe(() -> {
          SourceScreens screens = new SourceScreens(app, ids.get(which));
          screens.master();
          JSONObject source = empty("image").put("image", readImage(app, picked));
          screens.edit(newId(), source);
        })).setNegativeButton("Kanselleer", null).show();
  }

  /**
   * Reads at most 12 MB, decodes a downsampled bitmap, and scales it so its longest side is at
   * most 1280 px. It then encodes a JPEG at falling qualities until the Base64 text is at most
   * 230,000 characters, and throws if even quality 52 is too large.
   */
  private static String readImage(MainActivity app, Uri picked) throws Exception {
    byte[] readable;
    try (InputStream input = app.getContentResolver().openInputStream(picked);
         ByteArrayOutputStream encoded = new ByteArrayOutputStream()) {
      if (input == null) throw new Exception("Die prent kon nie oopmaak nie.");
      byte[] buffer = new byte[8192]; int size;
      while ((size = input.read(buffer)) != -1) {
        if (encoded.size() + size > 12 * 1024 * 1024)
          throw new Exception("Kies ’n prent kleiner as 12 MB.");
        encoded.write(buffer, 0, size);
      }
      readable = encoded.toByteArray();
    }
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(readable, 0, readable.length, bounds);
    int longest = Math.max(bounds.outWidth, bounds.outHeight);
    if (longest <= 0) throw new Exception("Kies ’n geldige prent.");
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    while (longest / options.inSampleSize > 2560) options.inSampleSize *= 2;
    Bitmap decoded = BitmapFactory.decodeByteArray(readable, 0, readable.length, options);
    if (decoded == null) throw new Exception("Die prent kon nie gelees word nie.");
    // Scales down but never up. A 1500×1000 bitmap uses a factor of 1280/1500 ≈ 0.853 and becomes
    // 1280×853.
    float reduce = Math.min(1f, 1280f / Math.max(decoded.getWidth(), decoded.getHeight()));
    Bitmap small = Bitmap.createScaledBitmap(decoded,
        Math.max(1, Math.round(decoded.getWidth() * reduce)),
        Math.max(1, Math.round(decoded.getHeight() * reduce)), true);
    try {
      for (int quality : new int[] { 88, 78, 65, 52 }) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, quality, output);
        String encoded = Base64.getEncoder().encodeToString(output.toByteArray());
        if (encoded.length() <= QuizSources.MAX_IMAGE) return encoded;
      }
    } finally {
      // Frees both bitmaps whether an encoding fit or not. The scaled one is recycled only when it
      // is a separate object from the decoded one.
      if (small != decoded) small.recycle(); decoded.recycle();
    }
    throw new Exception("Dié prent bly te groot. Knip dit kleiner en probeer weer.");
  }

  static String caption(JSONObject source) {
    return source.optString("type").equals("image") ? "Prent" : "Teks";
  }

  /**
   * Within one session, the first question that uses a source shows it inline. Later questions
   * with the same sourceId get only a button that opens it, because Set.add returns false for an
   * id already seen.
   */
  static void presentForQuestion(MainActivity app, JSONObject question,
      JSONObject source, Set<String> sessionShown) throws Exception {
    if (sessionShown.add(question.getString("sourceId")))
      previewInline(app, source);
    else
      app.button(caption(source) + " · " + source.getString("title"),
        () -> show(app, source));
  }

  static void previewInline(MainActivity app, JSONObject source) throws Exception {
    previewInline(app, source, null);
  }

  /**
   * The optional cache keeps decoded bitmaps per source object, so rebuilding a screen does not
   * decode the Base64 image again.
   */
  static void previewInline(MainActivity app, JSONObject source,
      Map<JSONObject, Bitmap> cache) throws Exception {
    app.button(caption(source) + " · " + source.getString("title"),
        () -> show(app, source));
    if (!"image".equals(source.getString("type"))) {
      TextView text = app.label(source.getString("text"));
      // Inline text is cut off after 12 lines; the button above it opens the full text.
      text.setMaxLines(12);
      text.setEllipsize(TextUtils.TruncateAt.END);
      return;
    }
    Bitmap picture = cache == null ? null : cache.get(source);
    if (picture == null) {
      picture = DropPicture.decode(source.getString("image"));
      if (cache != null) cache.put(source, picture);
    }
    // Tapping anywhere on the preview opens the full-size dialog.
    DropPicture preview = new DropPicture(app, picture, (x, y) -> show(app, source));
    preview.positions = source.getJSONArray("labels");
    preview.labels = new String[preview.positions.length()];
    for (int i = 0; i < preview.labels.length; i++)
      preview.labels[i] = preview.positions.getJSONObject(i).getString("text");
    preview.setContentDescription("Bekyk bronprent · " + source.getString("title"));
    app.addControl(preview);
    String transcript = source.optString("transcript");
    if (!transcript.isEmpty()) app.label(transcript);
  }

  /**
   * Text sources open in a scrollable dialog. Image sources open in a zoomable WebView with file,
   * content and network loads switched off. Its HTML is built from the Base64 data URI, the labels
   * and the transcript, all HTML-escaped.
   */
  static void show(MainActivity app, JSONObject source) throws Exception {
    if (!source.getString("type").equals("image")) {
      ScrollView scroll = new ScrollView(app);
      TextView text = new TextView(app); text.setPadding(32, 12, 32, 12);
      text.setTextSize(17); text.setText(source.getString("text"));
      scroll.addView(text);
      new AlertDialog.Builder(app).setTitle(source.getString("title"))
          .setView(scroll).setPositiveButton("Maak toe", null).show();
      return;
    }
    WebView picture = new WebView(app);
    picture.getSettings().setAllowFileAccess(false);
    picture.getSettings().setAllowContentAccess(false);
    picture.getSettings().setBlockNetworkLoads(true);
    picture.setMinimumHeight((int)(
        app.getResources().getDisplayMetrics().heightPixels * 0.6));
    picture.getSettings().setSupportZoom(true);
    picture.getSettings().setBuiltInZoomControls(true);
    picture.getSettings().setDisplayZoomControls(false);
    picture.getSettings().setUseWideViewPort(true);
    StringBuilder html = new StringBuilder("<meta charset=utf-8><meta name=viewport "
        + "content='width=device-width, initial-scale=1, maximum-scale=5'>"
        + "<style>body{font:17px sans-serif;margin:10px}p{white-space:pre-wrap}span{position:absolute;"
        + "background:#fff;color:#222;padding:2px 4px;border:1px solid #777;"
        + "border-radius:3px;max-width:55%;overflow-wrap:anywhere;font-size:13px}</style>"
        + "<div style='position:relative'><img alt='Bronprent' style='width:100%;display:block' "
        + "src='data:image/jpeg;base64,")
        .append(TextUtils.htmlEncode(source.getString("image")))
        .append("'>");
    JSONArray labels = source.getJSONArray("labels");
    for (int i = 0; i < labels.length(); i++) {
      JSONObject item = labels.getJSONObject(i);
      // Each label is placed at x·100 % and y·100 %, then shifted back by the same percentage of
      // its own size. At x=0.5 the label is centred on the point; at x=1 its right edge lines up
      // with the picture edge and stays inside.
      double left = item.getDouble("x") * 100, top = item.getDouble("y") * 100;
      html.append("<span style='left:").append(left).append("%;top:").append(top)
          .append("%;transform:translate(-").append(left).append("%,-")
          .append(top).append("%)'>")
          .append(TextUtils.htmlEncode(item.getString("text")))
          .append("</span>");
    }
    html.append("</div><p>")
        .append(TextUtils.htmlEncode(source.optString("transcript")))
        .append("</p>");
    picture.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    AlertDialog dialog = new AlertDialog.Builder(app).setTitle(source.getString("title"))
        .setView(picture).setPositiveButton("Maak toe", null).create();
    // Destroys the WebView when the dialog closes, so it does not outlive the dialog.
    dialog.setOnDismissListener(closed -> picture.destroy());
    dialog.show();
    // A width of -1 means match parent; the height is 88 % of the screen height.
    dialog.getWindow().setLayout(-1,
        (int)(app.getResources().getDisplayMetrics().heightPixels * 0.88));
  }

  /**
   * Returns to the teacher's question list when there is no class, and otherwise to that class's
   * serve options.
   */
  private void back() throws Exception {
    if (serveClass.isEmpty()) {
      new TeacherQuestions(app, library, () -> new TeacherWorkflow(app).library()).list();
    } else new TestMenus(app).serveOptions(serveClass, library);
  }
}
