/*
 * Builds the student screens of a classroom quiz: taking an open quiz, waiting while a gated test
 * is still running, reviewing archived answers, and a date-ordered grade table. quiz() runs a
 * fixed chain of gates (cancellation, open permission, prior submission, time window, quiet mode,
 * Bluetooth permission, radios off) before it draws one control per question. Each control
 * registers a Reader under its question id in readers, and collect() later reads them all. The
 * screens share the persisted state object, the page layout, and the flags and fields declared
 * after quiz().
 */
package za.co.renvolia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  // Student-side review of an archived quiz and the submitted answers.
  private void showAnswerComparison(String id, Job back) throws Exception { JSONObject q=object("quizzes").getJSONObject(id).getJSONObject("quiz"), ans=object("submissions").getJSONObject(id).getJSONObject("payload"); JSONObject answers=Crypto.open(ans, state.getString("phone"), state.getString("code"), "answer").getJSONObject("answers"); JSONObject g=object("returnedGrades").optJSONObject(id); boolean visible = g != null && gradeReleased(id, g), localAfterClose=false; JSONObject timing=TestSession.timing(state, q); JSONObject correct = visible ? g.optJSONObject("correctAnswers") : null; JSONArray legacy = visible && correct == null ? g.optJSONArray("questions") : null; if(g==null && "student".equals(timing.optString("gradingMode")) && attemptNow(attempt(id)) >= timing.optLong("feedbackAt", Long.MAX_VALUE)) localAfterClose=true; Map<String, JSONObject> by=new HashMap<>(); if(legacy != null)for(int i=0;i<legacy.length();i++){ JSONObject entry=legacy.getJSONObject(i); by.put(entry.getString("id"), entry); } styledScreen("Quiz Argief"); label(QuizHistory.identity(q));
    // A grade that was returned but not released gets an access message and a retry that redraws
    // this screen. localAfterClose is set only when no grade came back, grading mode is "student",
    // and the attempt clock has reached feedbackAt; a missing feedbackAt defaults to
    // Long.MAX_VALUE, so it is never reached.
    if(g != null && !visible) { label(gradeAccessMessage(id, g)); button("Kyk weer", () -> showAnswerComparison(id, back)); }
    else if(!visible && !localAfterClose) label("Korrekte antwoorde verskyn sodra dit vrygestel en ontvang is.");
  // The correct answer comes from the first available source: the released correctAnswers map,
  // then the legacy per-question entry matched by id (read only when that map is absent), then the
  // quiz item itself after a local close. Otherwise only the student's own answer is shown.
  JSONArray questions=q.getJSONArray("questions"); for(int i=0;i<questions.length();i++){ JSONObject item=questions.getJSONObject(i), legacyItem=by.get(item.getString("id")); String itemId=item.getString("id"); label((i+1)+". "+item.getString("text")); JSONObject source=QuizSources.get(q,item); if(source != null) button(SourceScreens.caption(source), () -> SourceScreens.show(this, source)); Object answer=answers.opt(itemId); ExtendedForms.evidence(this, item, answer); label("Jou antwoord: "+ReadableAnswers.answer(item,answer)); if(correct != null && correct.has(itemId)) label("Korrekte antwoord: "+correct.getString(itemId)); else if(legacyItem!=null)label("Korrekte antwoord: "+ReadableAnswers.correct(legacyItem)); else if(localAfterClose) label("Korrekte antwoord: "+ReadableAnswers.correct(item)); } button("Terug", back); }
  /**
   * Rows are sorted by issuedAt ascending, and a missing issuedAt counts as 0. The grade cell is
   * chosen in order: a released grade, then a provisional local grade, then "Awaiting release",
   * then "Awaiting grade", else "Not submitted". For example, an unreleased returned grade in
   * student mode past feedbackAt with a submission shows the provisional score, because that
   * branch is tested first. The provisional score uses Assessment.total(q), not a returned total.
   */
  private void studentGradeSummary(JSONObject quizzes, JSONObject submissions) throws Exception { label("Quiz summary"); if(quizzes.length()==0){ label("No quizzes yet."); return; } List<String> order=new ArrayList<>(); Iterator<String> it=quizzes.keys(); while(it.hasNext())order.add(it.next()); Collections.sort(order,(x,y)->Long.compare(quizzes.optJSONObject(x).optJSONObject("quiz").optLong("issuedAt"), quizzes.optJSONObject(y).optJSONObject("quiz").optLong("issuedAt"))); TableLayout table=new TableLayout(this); table.setStretchAllColumns(true); table.setShrinkAllColumns(true); gradeSummaryRow(table, "Date", "Grade", true); java.text.SimpleDateFormat df=new java.text.SimpleDateFormat("dd MMM yy, HH:mm", Locale.ENGLISH); for(String id:order){ JSONObject q=quizzes.getJSONObject(id).getJSONObject("quiz"), timing=TestSession.timing(state,q), result=object("returnedGrades").optJSONObject(id); long observed=attemptNow(attempt(id)); String grade="Not submitted"; if(result != null && gradeReleased(id, result)){ JSONObject g=result.getJSONObject("grade"); grade=Assessment.score(g.getDouble("score"), g.getDouble("total")); } else if(timing.optString("gradingMode").equals("student") && observed >= timing.optLong("feedbackAt", Long.MAX_VALUE) && submissions.has(id)){ JSONObject local=Engine.grade(q, Crypto.open(submissions.getJSONObject(id).getJSONObject("payload"), state.getString("phone"), state.getString("code"), "answer").getJSONObject("answers")); grade=Assessment.score(local.getDouble("score"), Assessment.total(q))+"\nProvisional"; if(local.getDouble("manualMax")>0)grade+=" · manual marks pending"; } else if(result != null) grade="Awaiting release"; else if(submissions.has(id)) grade="Awaiting grade"; gradeSummaryRow(table, q.optLong("issuedAt")>0?df.format(new java.util.Date(q.getLong("issuedAt"))):"Date unavailable", grade, false); } page.addView(table); }
  /**
   * Both cells get width 0 and weight 1, so the date and grade columns split the row width
   * equally. Only the heading row is bold.
   */
  private void gradeSummaryRow(TableLayout table,String date,String grade,boolean heading){ TableRow row=new TableRow(this); for(String t:new String[]{date,grade}){ TextView cell=new TextView(this); cell.setText(t); cell.setTextSize(16); cell.setPadding(8,12,8,12); if(heading)cell.setTypeface(null,android.graphics.Typeface.BOLD); row.addView(cell,new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT,1)); } table.addView(row); }
  /**
   * The gates run in this order and each one returns early, so every later step can assume the
   * earlier ones passed. The Bluetooth request (code 23) records which quiz was being opened. A
   * non-empty radioCheck result blocks the quiz behind a retry screen. startedAt is written only
   * on the first entry, so reopening keeps the original start and persist() stores it.
   */
  private void quiz(String id) throws Exception { if(nearby!=null&&nearby.isDecisionWatcher())stopNearby(); if(object("cancelledStudentQuizzes").optBoolean(id)){today();return;} JSONObject received=object("quizzes").getJSONObject(id), q=received.getJSONObject("quiz"); if(TestSession.gated(q)&&!TestSession.allowed(state,id)) throw new Exception("Wag op die onderwyser se oopmaaktoestemming."); if(object("submissions").has(id)){today();return;} JSONObject att=attempt(id), timing=TestSession.timing(state,q); long observed=attemptNow(att); String window=Assessment.status(timing,att,observed); if(!window.equals("open")){assessmentGate(id,window);return;} if(!quietModeEnabled()){promptForQuietMode(id);return;} quietQuizId=null; if(Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { quizAwaitingBluetoothPermission=id; requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},23); return; } String adapterIssue=radioCheck(true); if(!adapterIssue.isEmpty()){styledScreen("Switch off connections to begin");label(adapterIssue+" Turn off Wi-Fi, mobile data and Bluetooth in Quick Settings, then try again.");button("Check again", ()->quiz(id));button("My quizzes", this::studentHome);return;} if(!att.has("startedAt")){att.put("startedAt",observed);persist();} styledScreen(q.getString("title")); active=received; if(q.has("assessment")){ assessmentScreenId=id; assessmentClock=label(assessmentDescription(q)); JSONObject release=object("testReleases").optJSONObject(id); if(release!=null&&release.has("extensionCodes"))button("Voer verlengingskode in", ()->enterExtensionCode(id,q)); if(timing.optBoolean("allowBreaks"))button("Request a break · teacher PIN", ()->requestBreak(id,false)); } label("☑ Quiz received   ☑ Connections off   ☐ Quiz ended");
    // Saved answers and the departure count come from the draft, and both start empty or at zero
    // without one. rendering stays true while controls are built and restored, and is cleared only
    // after the question loop.
    if(!q.optString("instructions").isEmpty())label(q.getString("instructions")); JSONObject old=object("drafts").optJSONObject(id); JSONObject ans=old==null?new JSONObject():old.getJSONObject("answers"); departures=old==null?0:old.optInt("departures"); rendering=true; label("Answer offline. Answers save as you work. Leaving the quiz is recorded, but this app cannot lock your personal phone."); JSONArray qs=q.getJSONArray("questions");
      // Headings are added in question order, so heading index i matches question index i for
      // pinQuizSource. shownSourceIds is shared across all questions in one rendering.
      List<View> questionHeadings=new ArrayList<>(); Set<String> shownSourceIds=new HashSet<>();
      // Dispatch order matters: math items first, then extended types, then gap types, then the
      // built-in types below. Each `continue` skips the rest. The string quiz id|phone|question id
      // is passed to the extended and gap renderers.
      for(int i=0;i<qs.length();i++){JSONObject item=qs.getJSONObject(i); String qid=item.getString("id"), type=item.getString("type"); String prefix=(i+1)+". ", marksText=("  ["+item.getDouble("marks")+"]"); String text=(type.equals("mixed")||type.equals("missingwords")) ? "Complete the gaps" : item.getString("text"); TextView heading=label(prefix+text+marksText); if(item.has("math"))heading.setText(MathQuestion.styledText(prefix,text,marksText)); questionHeadings.add(heading); JSONObject linkedSource=QuizSources.get(q,item); if(linkedSource != null) SourceScreens.presentForQuestion(this, item, linkedSource, shownSourceIds); if(item.has("math")){ if(linkedSource != null && item.getJSONObject("math").optString("mode").equals("graph") && !linkedSource.optString("transcript").isEmpty()) label(linkedSource.getString("transcript")); readers.put(qid, MathQuestion.render(this, page, item, ans.optString(qid,""), this::changed)); continue;}      if(ExtendedQuestions.supports(type)){readers.put(qid,ExtendedControls.render(this,item,ans.opt(qid),id+"|"+state.getString("phone")+"|"+qid,this::changed));continue;} if(GapQuestions.supports(type)){readers.put(qid,GapControls.render(this,item,ans.opt(qid),id+"|"+state.getString("phone")+"|"+qid,this::changed));continue;} if(type.equals("choice")||type.equals("truefalse")){
      // The answer is an option index, and -1 means nothing is restored. The listener is attached
      // after the restore check, so restoring does not call changed(). The reader returns
      // JSONObject.NULL when no button is checked, else the checked button's position.
      RadioGroup g=new RadioGroup(this); JSONArray opts=item.getJSONArray("options"); int old2=ans.optInt(qid,-1); for(int k=0;k<opts.length();k++){RadioButton r=new RadioButton(this); r.setId(View.generateViewId()); r.setText(opts.getString(k)); g.addView(r); if(old2==k)g.check(r.getId());} page.addView(g); readers.put(qid,()->{int sel=g.getCheckedRadioButtonId(); return sel==-1?JSONObject.NULL:g.indexOfChild(g.findViewById(sel));}); g.setOnCheckedChangeListener((x,y)->changed());
    } else if(type.equals("multi")){
      // Stored answers are arrays of option indices. Each box is checked before its listener is
      // attached, and the reader emits the checked indices in ascending option order.
      List<CheckBox> boxes=new ArrayList<>(); JSONArray opts=item.getJSONArray("options"); JSONArray old2=ans.optJSONArray(qid); for(int k=0;k<opts.length();k++){CheckBox b=new CheckBox(this);b.setText(opts.getString(k));if(old2!=null)for(int index=0;index<old2.length();index++)if(old2.getInt(index)==k)b.setChecked(true);boxes.add(b);page.addView(b);b.setOnCheckedChangeListener((x,y)->changed());} readers.put(qid,()->{JSONArray out=new JSONArray();for(int k=0;k<boxes.size();k++)if(boxes.get(k).isChecked())out.put(k);return out;});
    } else if(type.equals("matching")){
      // Right-hand options are shown in the order from MatchingOrder.choices, seeded by quiz,
      // phone and question. Position 0 is a placeholder, so option positions sit one after the
      // display order.
      List<Spinner> spinners=new ArrayList<>(); JSONArray left=item.getJSONArray("left"), right=item.getJSONArray("right"); JSONArray oldMatches=ans.optJSONArray(qid); List<Integer> order=MatchingOrder.choices(right.length(), id+"|"+state.getString("phone")+"|"+qid); List<String> options=new ArrayList<>(); options.add("Choose a match…"); for(int o:order)options.add(right.getString(o));
      // One spinner is made per left item. The stored match for item j (or -1 when absent) is
      // turned into a spinner position by MatchingOrder.selection. The listener parameter is named
      // id2 so it does not hide the quiz id.
      for(int j=0;j<left.length();j++){label(left.getString(j)); Spinner choice=new Spinner(this); ArrayAdapter<String> adapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); choice.setAdapter(adapter); choice.setSelection(oldMatches==null?0:MatchingOrder.selection(order, oldMatches.optInt(j,-1))); page.addView(choice); spinners.add(choice); choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id2){changed();} public void onNothingSelected(AdapterView<?> p){}});}
      // The answer array has one entry per left item in left-item order, each mapped back from the
      // spinner position by MatchingOrder.answer.
      readers.put(qid,()->{JSONArray out=new JSONArray(); for(Spinner c:spinners) out.put(MatchingOrder.answer(order,c.getSelectedItemPosition())); return out;});
    } else { EditText e=input(type.equals("number")?"Number (use . for decimals)":"Your answer", ans.optString(qid,"")); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20000)}); if(type.equals("essay")){e.setSingleLine(false); e.setMinLines(5);} if(type.equals("number"))e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_SIGNED|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){changed();}public void afterTextChanged(Editable s){}}); readers.put(qid,()->e.getText().toString());} }
      // The pinned source button is added only when the quiz has linked sources.
      if(QuizSources.linked(q))pinQuizSource(q,qs,questionHeadings);
      // Saving a gated quiz that has no submission goes to the waiting screen; otherwise it
      // returns to today. Only ungated quizzes get the finalise button.
      rendering=false; answering=true; styledButton("Stoor en wag", true, ()->{saveDraft(); if(!object("submissions").has(id)&&TestSession.gated(q))waitForTest(id); else today();}); if(!TestSession.gated(q))button("Finaliseer antwoorde", this::finishQuiz); }
  /**
   * The received quiz record (the wrapper holding "quiz") most recently opened for answering.
   */
  private JSONObject active;
  /**
   * Label with the assessment description, created by quiz() or waitForTest(); assessmentScreenId
   * names the quiz it belongs to.
   */
  private TextView assessmentClock;
  /**
   * Departure count restored from the draft when a quiz opens, or 0 without a draft.
   */
  private int departures;
  private NearbyClassroom nearby;
  private LinearLayout page;
  private String quietQuizId;
  /**
   * Quiz id held while the BLUETOOTH_CONNECT request (code 23) is outstanding.
   */
  private String quizAwaitingBluetoothPermission;
  private LinearLayout screenRoot;
  private ScrollView screenScroll;
  JSONObject state;
  private boolean todayVisible;
  /**
   * Question id to answer reader. Insertion order is kept, so collect() visits questions in the
   * order they were rendered.
   */
  private final Map<String, Reader> readers = new LinkedHashMap<>();
  private boolean answering = false;
  private boolean rendering = false;
  /**
   * Long.MAX_VALUE until waitForTest() stores the quiz's closesAt.
   */
  private long todayTransition = Long.MAX_VALUE;
  private String assessmentScreenId = "";

  /**
   * Inserts a full-width 48dp button at index 0 of screenRoot, above the scrolling content, so it
   * stays fixed while the questions scroll.
   */
  private void pinQuizSource(JSONObject quiz, JSONArray questions, List<View> headings){ ScrollView scroller=screenScroll; Button pinned=new Button(this); pinned.setAllCaps(false); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(48)); p.setMargins(dp(20),0,dp(20),0); screenRoot.addView(pinned,0,p);
      // A one-element array so the lambdas below can replace the current source.
      final JSONObject[] active={null};
      pinned.setVisibility(View.GONE);
      pinned.setOnClickListener(v -> { if(active[0] != null) safe(() -> SourceScreens.show(this, active[0])); });
      // Picks the last heading whose top is at or above scrollY plus 12dp. With heading tops 0,
      // 400 and 900 and scrollY 500, heading 1 qualifies and heading 2 does not, so current is 1.
      // The early return skips redraws when the same source object is already shown.
      Runnable update=()->{ int offset=scroller.getScrollY()+dp(12), current=0; for(int i=0;i+1<headings.size()&&headings.get(i+1).getTop()<=offset;i++)current=i+1; JSONObject source=QuizSources.get(quiz,questions.optJSONObject(current)); if(source==active[0] && pinned.getText().length() != 0)return; active[0]=source; pinned.setVisibility(source==null?View.GONE:View.VISIBLE); if(source!=null){pinned.setText(SourceScreens.caption(source)); pinned.setContentDescription(SourceScreens.caption(source)+" · "+source.optString("title"));} };
      scroller.setOnScrollChangeListener((v,l,t,o,ol)->update.run());
      // Grows the bottom padding so the last heading can scroll up to the top, making its source
      // selectable. With a scroller height of 800 and 300px of content below the last heading's
      // top, padding becomes 500. It never drops below the original padding and is skipped before
      // the first layout.
      LinearLayout content=page; int basePadding=content.getPaddingBottom(); Runnable fitLastQuestion=()->{ if(headings.isEmpty()||scroller.getHeight()==0)return; int lastTop=headings.get(headings.size()-1).getTop(), contentAfterTop=content.getHeight()-content.getPaddingBottom()-lastTop, needed=Math.max(basePadding,scroller.getHeight()-contentAfterTop); if(needed!=content.getPaddingBottom())content.setPadding(content.getPaddingLeft(),content.getPaddingTop(),content.getPaddingRight(),needed); };
      // Runs on every layout change of the scroller, and once after the first layout via post().
      scroller.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{fitLastQuestion.run(); update.run();}); scroller.post(()->{fitLastQuestion.run(); update.run();}); }
  /**
   * Returns true only when it opened the waiting screen: the latest received quiz has a draft with
   * startedAt, is gated, and the attempt clock is still before closesAt.
   */
  private boolean showActiveWait() throws Exception { String id=latestReceivedQuiz(); if(id.isEmpty())return false; JSONObject draft=object("drafts").optJSONObject(id); if(draft==null||!draft.has("startedAt"))return false; JSONObject q=object("quizzes").getJSONObject(id).getJSONObject("quiz"); if(!TestSession.gated(q)||attemptNow(draft)>=TestSession.timing(state,q).getLong("closesAt"))return false; waitForTest(id); return true; }
  /**
   * todayTransition is set to closesAt. An unsubmitted quiz gets a resume button back into quiz(),
   * which returns to today once a submission exists.
   */
  private void waitForTest(String id) throws Exception{ boolean submitted=object("submissions").has(id); styledScreen(submitted?"Toets gesluit · wag vir indiening":"Antwoorde gestoor"); todayVisible=true; JSONObject quiz=object("quizzes").getJSONObject(id).getJSONObject("quiz"); assessmentScreenId=id; assessmentClock=label(assessmentDescription(quiz)); todayTransition=TestSession.timing(state,quiz).getLong("closesAt"); if(submitted)label("Die indieningsvenster maak op sluitingstyd oop."); else {label("Jy sal nie jou Bluetooth kan aanskakel totdat die toetstyd verstreke is nie. Jy kan jou antwoorde verander terwyl daar nog tyd oor is."); styledButton("Hervat toets", true, ()->quiz(id));} label("Skakel jou Bluetooth aan nadat die toetstyd verstreke is. Dit laat jou foon toe om jou toets in te dien."); }

  /**
   * Builds one entry per registered reader; an exception from any reader stops the collection.
   */
  private JSONObject collect() throws Exception { JSONObject out=new JSONObject(); for(Map.Entry<String,Reader>e:readers.entrySet())out.put(e.getKey(),e.getValue().value()); return out; }

  /**
   * Deferred read of a control's current answer, called only when answers are collected.
   */
  interface Reader { Object value() throws Exception; }
  /**
   * Screen action that may throw, used for button callbacks and back navigation.
   */
  interface Job { void run() throws Exception; }
}
