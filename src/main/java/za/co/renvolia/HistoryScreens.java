/*
 * Builds the teacher's archive list, a read-only view of one published edition with its roster and
 * marks, and a flow that copies an edition into a new one for chosen students. teacher() merges
 * library quizzes with published editions into one entry per library quiz, or per standalone
 * edition, and offers read-only viewing and removal from the list. view() leads to chooseClass()
 * and then reissue(), which gathers students, dates and rules and hands them to
 * QuizHistory.reissue before persisting. Each screen reads and writes the shared activity state
 * through activity.object and redraws itself by calling its own screen method again.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryScreens {
  /**
   * Mutable holder so the picker callbacks can change the chosen time after time() returns;
   * callers read value when a button is pressed, not when the screen is built.
   */
  static final class Time { long value; }

  final MainActivity activity;

  HistoryScreens(MainActivity activity) { this.activity = activity; }

  void teacher() throws Exception {
    activity.styledScreen("Quiz Argief");
    JSONObject library = activity.object("quizLibrary"), published = activity.object("published"),
      assignments = activity.object("assignments"), sessions = activity.object("testSessions"),
      hidden = activity.object("removedArchiveQuizzes"), classes = activity.object("classes");
    // Keyed by library id, or by edition id when an edition names no library quiz; insertion order
    // lasts only until the sort below.
    Map<String, ArchiveEntry> entries = new LinkedHashMap<>();
    Iterator<String> libraryKeys = library.keys();
    while (libraryKeys.hasNext()) {
      String id = libraryKeys.next();
      JSONObject quiz = library.getJSONObject(id);
      // A library quiz is listed only if it is not removed, not hidden from the archive and has a
      // non-blank title.
      if (!quiz.optBoolean("removed") && !quiz.optBoolean("archiveHidden") &&
          !quiz.optString("title").trim().isEmpty())
        entries.put(id, new ArchiveEntry(quiz, id));
    }
    Iterator<String> publishedKeys = published.keys();
    while (publishedKeys.hasNext()) {
      String id = publishedKeys.next();
      JSONObject quiz = published.getJSONObject(id),
        issue = assignments.optJSONObject(id);
      // The assignment record's libraryId wins over the published quiz's, which is the fallback
      // when the assignment lacks the field.
      String libraryId = issue == null ? quiz.optString("libraryId") :
        issue.optString("libraryId", quiz.optString("libraryId"));
      // An edition whose library quiz exists but was filtered out above is dropped, so hiding the
      // library quiz hides all of its editions.
      if (library.has(libraryId) && !entries.containsKey(libraryId)) continue;
      boolean standalone = !library.has(libraryId);
      // Editions with no library quiz behind them are filtered by the per-edition removal map and
      // by their own title instead.
      if (standalone && (hidden.optBoolean(id) || quiz.optString("title").trim().isEmpty())) continue;
      // Standalone editions that share a libraryId missing from the library merge into one entry
      // under that id; an empty libraryId gives each edition its own entry.
      String key = libraryId.isEmpty() ? id : libraryId;
      ArchiveEntry entry = entries.get(key);
      // Entries made from the library are never replaced because standalone is false for them;
      // standalone editions issued at 100 and then 300 leave the 300 edition as the shown quiz.
      if (entry == null || standalone && quiz.optLong("issuedAt") > entry.quiz.optLong("issuedAt")) {
        // A later standalone edition takes over the entry, keeping the editions and classes gathered so far.
        ArchiveEntry latest = new ArchiveEntry(quiz, "");
        if (entry != null) {
          latest.editions.addAll(entry.editions);
          latest.servedClasses.addAll(entry.servedClasses);
          latest.served = entry.served;
        }
        entry = latest;
        entries.put(key, entry);
      }
      entry.editions.add(id);
      JSONObject session = sessions.optJSONObject(id);
      // An edition with no session record counts as served; only a cancelled session keeps its
      // class out of servedClasses.
      if (session == null || !session.optBoolean("cancelled")) {
        entry.served = true;
        String classId = issue == null ? quiz.optString("classId") :
          issue.optString("classId", quiz.optString("classId"));
        if (!classId.isEmpty()) entry.servedClasses.add(classId);
      }
    }

    List<ArchiveEntry> ordered = new ArrayList<>(entries.values());
    // Newest createdAt first, ties by title ignoring case: createdAt 200 comes before 100, and
    // with equal times "apple" comes before "Banana"; a missing createdAt reads as 0 and sorts
    // last.
    ordered.sort(Comparator
      .comparingLong((ArchiveEntry entry) -> entry.quiz.optLong("createdAt")).reversed()
      .thenComparing(entry -> entry.quiz.optString("title"), String.CASE_INSENSITIVE_ORDER));

    for (ArchiveEntry entry : ordered) {
      String title = entry.quiz.getString("title");
      long createdAt = entry.quiz.optLong("createdAt");
      String created = createdAt > 0 ? "Geskep op " + TestMenus.dateTime(createdAt) :
        "Skeppingsdatum onbekend";
      activity.button(title + "\n" + created, () -> TeacherQuestions.readOnly(activity,
        entry.quiz, this::teacher));
      // Each edition opens its own view, with its learners' results and Copy and reissue.
      for (String editionId : entry.editions)
        activity.button("Uitgawe · " + TestMenus.dateTime(published.getJSONObject(editionId).optLong("issuedAt")), () -> view(editionId));
      // Classes of the same course that no non-cancelled edition reached, sorted by name.
      List<String> pending = new ArrayList<>();
      Iterator<String> classKeys = classes.keys();
      while (classKeys.hasNext()) {
        String id = classKeys.next();
        JSONObject classRoom = classes.getJSONObject(id);
        if (!entry.servedClasses.contains(id) && QuizDrafts.sameCourse(entry.quiz, classRoom))
          pending.add(classRoom.getString("name"));
      }
      pending.sort(String.CASE_INSENSITIVE_ORDER);
      if (!entry.served) activity.label("Nog aan geen klas bedien nie.");
      if (!pending.isEmpty())
        activity.label("Nog nie bedien aan: " + String.join(", ", pending));
      activity.button("Verwyder uit argieflys", () -> new AlertDialog.Builder(activity)
        .setTitle("Verwyder uit argieflys?")
        .setMessage(title + "\n\nPunte en antwoorde bly beskikbaar.")
        .setNegativeButton("Kanselleer", null)
        .setPositiveButton("Verwyder", (dialog, choice) -> activity.safe(() -> {
          // Hides the library quiz and marks every gathered edition as removed in one saveChange,
          // then teacher() rebuilds so the entry disappears; results and grades are not touched.
          activity.saveChange(() -> {
            if (!entry.libraryId.isEmpty())
              activity.object("quizLibrary").getJSONObject(entry.libraryId).put("archiveHidden", true);
            for (String editionId : entry.editions)
              activity.object("removedArchiveQuizzes").put(editionId, true);
          });
          teacher();
        })).show());
    }
    if (ordered.isEmpty()) activity.label("Geen benoemde toetse in die argieflys nie.");
    activity.button("Terug", activity::teacher);
  }

  /**
   * One archive row: the quiz shown, its library id or empty when standalone, every edition id
   * merged into it, the classes those editions reached and whether any edition was served.
   */
  private static final class ArchiveEntry {
    final JSONObject quiz;
    final String libraryId;
    final List<String> editions = new ArrayList<>();
    final Set<String> servedClasses = new HashSet<>();
    boolean served;

    ArchiveEntry(JSONObject quiz, String libraryId) {
      this.quiz = quiz;
      this.libraryId = libraryId;
    }
  }

  void view(String id) throws Exception {
    JSONObject q = activity.object("published").getJSONObject(id);
    activity.screen("Teacher · archived quiz · read-only");
    activity.label(QuizHistory.identity(q));
    activity.label(q.optString("instructions"));
    JSONArray qs = q.getJSONArray("questions");
    for (int i = 0; i < qs.length(); i++) {
      JSONObject question = qs.getJSONObject(i);
      // i + 1 is added as numbers before joining the string, so index 0 prints as "1. ".
      activity.label(i + 1 + ". " + question.getString("text") + " [" + question.getDouble("marks") + " marks]");
      String type = question.getString("type");
      if (question.has("options")) {
        JSONArray options = question.getJSONArray("options");
        for (int j = 0; j < options.length(); j++)
          activity.label(j + 1 + ". " + options.getString(j));
      }
      if (type.equals("matching")) {
        activity.label("Match prompts: " + question.getJSONArray("left").join(" · "));
        activity.label("Options: " + question.getJSONArray("right").join(" · "));
      }
      ExtendedForms.evidence(activity, question, question.opt("correct"));
      activity.label("Accepted answer: " + ReadableAnswers.correct(question));
      if (!question.optString("markingGuide").isEmpty())
        activity.label("Teacher guide: " + question.getString("markingGuide"));
    }
    // Walks the roster snapshot taken for this edition; results and grades share the key id|phone,
    // and the answers button appears only when a result row exists.
    JSONArray roster = activity.object("classSnapshots").getJSONArray(id);
    for (int i = 0; i < roster.length(); i++) {
      JSONObject p = roster.getJSONObject(i);
      String key = id + "|" + p.getString("phone");
      JSONObject row = activity.object("results").optJSONObject(key),
        g = activity.object("grades").optJSONObject(key);
      activity.label(p.getString("name") + " · " +
        QuizLibrary.attendance(activity.state, id, p.getString("phone"), System.currentTimeMillis()) +
        (g == null ? "" :
          "\n" + Assessment.score(g.getDouble("score"), g.getDouble("total"))));
      if (row != null)
        activity.button("View answers · " + p.getString("name"),
          () -> activity.readableSubmission(row, () -> view(id)));
    }
    activity.button("Copy and reissue", () -> chooseClass(id));
    activity.button("Back to History", this::teacher);
  }

  /**
   * One button per class opens reissue for that class; Cancel goes back to the read-only view.
   */
  void chooseClass(String source) throws Exception {
    activity.screen("Reissue · choose a class");
    JSONObject classes = activity.object("classes");
    Iterator<String> classKeys = classes.keys();
    while (classKeys.hasNext()) { String c=classKeys.next(); activity.button(classes.getJSONObject(c).getString("name"),()->reissue(source,c));}
    activity.button("Cancel",()->view(source));
  }
  /**
   * Adds a button showing the time and returns its holder; tapping it changes the holder and the
   * button text.
   */
  Time time(String title, long initial) {
    Time t=new Time(); t.value=initial; Button b=new Button(activity); b.setText(title+": "+new Date(initial));
    activity.addControl(b); b.setOnClickListener(v->{Calendar c=Calendar.getInstance();c.setTimeInMillis(t.value);
      // The date is picked first, then the time dialog opens seeded from the same Calendar;
      // seconds and milliseconds are zeroed so the stored value is a whole minute.
      new DatePickerDialog(activity,(d,y,m,day)->{c.set(y,m,day);new TimePickerDialog(activity,(dd,h,min)->{c.set(Calendar.HOUR_OF_DAY,h);c.set(Calendar.MINUTE,min);c.set(Calendar.SECOND,0);c.set(Calendar.MILLISECOND,0);t.value=c.getTimeInMillis();b.setText(title+": "+new Date(t.value));},c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),true).show();},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();});
    return t;
  }
  void reissue(String source,String classId) throws Exception {
    activity.screen("Copy and reissue · choose students");
    activity.label("Original questions and marks stay unchanged. This creates a new edition with new dates. Question editing remains in Build a quiz, subject to the grading lock.");
    JSONArray roster=activity.object("classes").getJSONObject(classId).getJSONArray("students");
    Map<String,CheckBox> selected=new LinkedHashMap<>();
    // Checkboxes are keyed by phone in roster order; a repeated phone keeps only the later box.
    for(int i=0;i<roster.length();i++){JSONObject p=roster.getJSONObject(i);CheckBox box=new CheckBox(activity);box.setText(p.getString("name"));activity.addControl(box);selected.put(p.getString("phone"),box);}
    activity.button("Select whole class",()->{for(CheckBox box:selected.values())box.setChecked(true);});
    // Now is cut to the whole minute and moved two minutes ahead: at 10:00:30 opening defaults to
    // 10:02, with closing and grade release one hour (3,600,000 ms) later.
    long start=(System.currentTimeMillis()/60_000L+2L)*60_000L;Time opens=time("Opens",start),closes=time("Closes",start+3_600_000L),feedback=time("Auto-grade release",start+3_600_000L);
    EditText minutes=activity.input("Working minutes · blank or 0 uses closing time","0");
    CheckBox auto=new CheckBox(activity);auto.setText("Include student automatic marking");activity.addControl(auto);
    CheckBox breaks=new CheckBox(activity);breaks.setText("Allow PIN-approved breaks");activity.addControl(breaks);
    EditText pin=activity.input("New private break PIN · 6–12 digits","");pin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    // Boxes and time holders are read at press time, so changes made after the screen was built
    // count.
    activity.button("Create new edition",()->{List<String>phones=new ArrayList<>();for(String p:selected.keySet())if(selected.get(p).isChecked())phones.add(p);
      JSONObject rules=new JSONObject().put("opensAt",opens.value).put("closesAt",closes.value)
        .put("durationMinutes",Assessment.durationMinutes(minutes.getText().toString()))
        .put("gradingMode",auto.isChecked()?"student":"teacher").put("feedbackAt",auto.isChecked()?feedback.value:0L).put("allowBreaks",breaks.isChecked());
      // The PIN text becomes a verifier only when breaks are allowed; otherwise it is ignored.
      if(breaks.isChecked())rules.put("pauseVerifier",Assessment.pin(pin.getText().toString()));
      // QuizHistory.reissue returns the new edition id, and state is persisted before the
      // confirmation screen offers to send it.
      String id=QuizHistory.reissue(activity.state,source,classId,phones,rules,System.currentTimeMillis());activity.persist();
      activity.screen("New edition ready");activity.label("The original remains in History. Only selected students are assigned to this new edition.");
      activity.button("Send to selected students",()->activity.sendQuiz(id));activity.button("Teacher menu",activity::teacher);});
    activity.button("Cancel",()->view(source));
  }
}
