/*
 * Handles the teacher's side of collecting quiz answers and the learner's side of confirming
 * receipts, and draws the screens that list submissions and results and export them as CSV. Every
 * method reads and writes the shared state document, mostly through object(...) sections such as
 * "results", "published", "classSnapshots", "grades" and "publishedClassNames". importAnswer
 * inspects an incoming answer and runs session, duplicate, route and timing checks before grading.
 * Only after all checks pass does it store the result, grade and any incident in one saveChange
 * block. The screen methods rebuild the view with screen/label/button and move between one another
 * through button callbacks that redraw from current state.
 */
package za.co.renvolia;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Callback type taken by button and saveChange; it may throw checked exceptions, so screen
     * methods can be passed as method references.
     */
    interface Job { void run() throws Exception; }
    interface Reader { Object value() throws Exception; }
    /**
     * Root data document; QuizLibrary, TestSession, QuizHistory and Gradebook calls receive it
     * directly, and the object(...) sections are read from the same store.
     */
    JSONObject state;

    /**
     * Returns a collection label, and a repeat import of the same submissionId returns a label
     * without changing anything. A null quizId skips the session and learner match. A positive
     * acceptedAt marks an online delivery and is used as the receive time.
     */
    private String importAnswer(JSONObject env, String quizId, String expectedPhone, long acceptedAt) throws Exception {
        JSONObject inspected=Engine.inspectAnswer(env,object("published"),object("classSnapshots"));
        JSONObject payload=inspected.getJSONObject("answer");
        JSONObject student=inspected.getJSONObject("student");
        JSONObject quiz=inspected.getJSONObject("quiz");
        String phone=student.getString("phone");
        String sourceId=payload.getString("quizId");
        // With quizId "q1" and expectedPhone "0821", an answer for "q1" from any other phone, or
        // for any other quiz, is rejected; expectedPhone must be non-null whenever quizId is.
        if(quizId!=null&&(!quizId.equals(sourceId)||!expectedPhone.equals(phone))) throw new Exception("Die antwoorde pas nie by hierdie sessie of leerder nie.");
        // The key has the form quizId|phone, e.g. "q1|0821", the same format used for the
        // "attendance" and "grades" lookups elsewhere in this class.
        JSONObject resultRows=object("results");String key=sourceId+"|"+phone;
        if(resultRows.has(key)){
            // Only one attempt per learner per quiz is kept: a differing submissionId under the
            // same key is refused rather than overwriting the first.
            if(!resultRows.getJSONObject(key).getString("submissionId").equals(payload.getString("submissionId"))) throw new Exception("A different attempt from this student is already recorded. First submission retained.");
            return "Already collected. "+Inbox.collectionLabel(resultRows.getJSONObject(key));
        }
        // Reached only when no row exists under key, so an exact re-import has already returned
        // above instead of meeting this wider check.
        if(QuizLibrary.submittedFamily(state,QuizLibrary.originalIssue(quiz),phone)) throw new Exception("Hierdie leerling het reeds vir dié opdrag ingedien.");
        boolean onlineAnswer=OnlineQuiz.online(quiz);
        // The delivery route must match the quiz: an online quiz with acceptedAt 0 throws, and so
        // does an offline quiz given a positive acceptedAt.
        if(onlineAnswer!=(acceptedAt>0L)) throw new Exception("Gebruik die sessie se gekose oordragroete.");
        // Online answers keep their acceptance time, so the timing check below judges the moment
        // of acceptance rather than the moment of import.
        long seenAt=acceptedAt>0L?acceptedAt:System.currentTimeMillis();
        TestSession.checkSubmission(state,sourceId,phone,seenAt);
        JSONObject assignment=object("assignments").optJSONObject(sourceId);
        // A missing assignment entry lets the answer through; only an explicit gradingComplete
        // flag blocks late work.
        if(assignment!=null&&assignment.optBoolean("gradingComplete")) throw new Exception("Grading for this class issue is complete. A late submission requires a new assessment decision.");
        // Held in a one-element array so the saveChange lambda and the final return share the same
        // graded object.
        final JSONObject[] automatic={Engine.grade(quiz,payload.getJSONObject("answers"))};
        // An absent attempt is stored as an empty object. Any manual marks (manualMax above zero)
        // select the waiting-for-marking status instead of the automatic one.
        automatic[0].put("answers",payload.getJSONObject("answers")).put("digest",payload.getString("digest")).put("attempt",payload.optJSONObject("attempt")==null?new JSONObject():payload.getJSONObject("attempt")).put("gradingStatus",automatic[0].getDouble("manualMax")>0?"Geskrewe antwoorde wag vir nasien":"Outomaties nagesien");
        final String incidentSourceId=sourceId,incidentPhone=phone,incidentName=student.getString("name");
        final JSONObject incidentQuiz=quiz;
        // Absent departures and submittedAtDevice fall back to 0; receivedAtTeacher is the seenAt
        // chosen above.
        automatic[0].put("quizId",incidentSourceId).put("phone",incidentPhone).put("name",incidentName).put("submissionId",payload.getString("submissionId")).put("departures",payload.optInt("departures")).put("receivedAtTeacher",seenAt).put("submittedAtDevice",payload.optLong("submittedAtDevice"));
        // Every state change happens inside this block, after validation, so a rejected answer
        // leaves results, attendance and grades untouched.
        saveChange(()->{
            resultRows.put(key,automatic[0]);
            // A stored answer replaces any attendance entry for the same learner and quiz.
            object("attendance").remove(key);
            Gradebook.saveMobileGrade(state,automatic[0],null,System.currentTimeMillis());
            JSONObject attempt=payload.optJSONObject("attempt");
            JSONObject incident=attempt==null?null:attempt.optJSONObject("connectionIncident");
            // Only incidents detected no earlier than the quiz's issue time are queued. The
            // Math.max floor means that if issuedAt is missing or 0, the threshold is 1, so an
            // incident whose detectedAt is also 0 is skipped.
            if(incident!=null&&RollCall.detectedRadio(incident.optString("reason"))&&incident.optLong("detectedAt")>=Math.max(1L,incidentQuiz.optLong("issuedAt"))){
                JSONObject classroom=object("classes").optJSONObject(incidentQuiz.optString("classId"));
                // If the class record is gone, the incident is queued with an empty school claim
                // rather than failing the import.
                queueClassIncident(incidentSourceId,classroom==null?"":classroom.optString("schoolClaim"),incidentPhone,incidentName,incidentQuiz.getString("title"),incident.getLong("detectedAt"),incident.getString("reason"));
            }
        });
        return Inbox.collectionLabel(automatic[0]);
    }

    /**
     * Accumulator for one inbox scan; the LinkedHashMap keeps items in the order they were added.
     */
    private static final class InboxScan {
        final LinkedHashMap<String,Inbox.Item> items=new LinkedHashMap<>();
        final Map<String,Uri> videoSources=new HashMap<>();
        final List<String> diagnostics=new ArrayList<>();
        boolean folderUnavailable;
    }

    /**
     * Lists every published quiz that is not archived, with submitted and outstanding counts
     * computed fresh from its class snapshot and the collected results.
     */
    private void quizSubmissionMenu() throws Exception {
        screen("Teacher \u00b7 quiz submissions");
        label("Choose the published quiz and class. Submitted means answers collected and verified in Classroom Quiz; a transferred file still has to be imported.");
        // Ids sort as plain strings, so "Q10" comes before "Q2".
        JSONObject published=object("published");List<String>ids=new ArrayList<>();java.util.Iterator<String>it=published.keys();while(it.hasNext()){String value=it.next();if(!QuizHistory.teacherArchived(state,value))ids.add(value);}Collections.sort(ids);
        if(ids.isEmpty())label("No quizzes published yet. Create and publish a quiz for your chosen class first.");
        for(String id:ids){
            // Quizzes lacking a class snapshot are skipped. If every id is skipped this way, the
            // screen shows neither a quiz nor the empty message.
            if(!object("classSnapshots").has(id))continue;
            JSONObject lists=QuizStatus.lists(id,object("classSnapshots").getJSONArray(id),object("results"));
            label(published.getJSONObject(id).getString("title")+"\nClass: "+object("publishedClassNames").optString(id,"Original class")+"\nQuiz: "+id+"\n"+lists.getJSONArray("submitted").length()+" submitted · "+lists.getJSONArray("outstanding").length()+" outstanding");
            button("Open submission lists · "+id,()->quizSubmissionDesk(id));
        }
        button("Back",this::teacher);
    }

    private void quizSubmissionHeading(String id) throws Exception{
        label(object("published").getJSONObject(id).getString("title")+"\nClass: "+object("publishedClassNames").optString(id,"Original class")+"\nQuiz: "+id);
    }

    /**
     * Counts are recomputed each time the desk is drawn; the refresh button simply redraws it.
     */
    private void quizSubmissionDesk(String id) throws Exception{
        screen("Teacher · submissions for this quiz");quizSubmissionHeading(id);
        JSONObject lists=QuizStatus.lists(id,object("classSnapshots").getJSONArray(id),object("results"));
        button("Submitted ("+lists.getJSONArray("submitted").length()+")",()->quizSubmissionNames(id,true));
        button("Outstanding ("+lists.getJSONArray("outstanding").length()+")",()->quizSubmissionNames(id,false));
        button("Refresh counts",()->quizSubmissionDesk(id));
        label("Lists use the students assigned when this edition was published. Later class-list changes do not rewrite earlier assignments.");
        button("Back to quiz list",this::quizSubmissionMenu);
    }

    /**
     * The list is rebuilt from current results on every draw, so a newly imported answer moves a
     * learner from outstanding to submitted on refresh.
     */
    private void quizSubmissionNames(String id,boolean submittedList) throws Exception{
        JSONObject lists=QuizStatus.lists(id,object("classSnapshots").getJSONArray(id),object("results"));
        JSONArray students=lists.getJSONArray(submittedList?"submitted":"outstanding");
        screen((submittedList?"Submitted":"Outstanding")+" ("+students.length()+")");quizSubmissionHeading(id);
        if(students.length()==0)label(submittedList?"No submissions collected yet.":"Everyone assigned to this quiz has submitted.");
        // Entries are numbered from 1. The collection time is shown only when receivedAtTeacher is
        // positive, otherwise "unavailable".
        for(int i=0;i<students.length();i++){JSONObject student=students.getJSONObject(i);label((i+1)+". "+student.getString("name")+"\n"+student.getString("phone")+(submittedList?"\n"+Inbox.collectionLabel(student)+"\nCollected at: "+(student.optLong("receivedAtTeacher",0)>0?DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(student.getLong("receivedAtTeacher"))):"unavailable"):""));}
        button("Refresh list",()->quizSubmissionNames(id,submittedList));
        button("Back to this quiz",()->quizSubmissionDesk(id));
    }

    /**
     * The header count includes archived results, but rows for archived quizzes are skipped below.
     * A moderated grade is preferred. Without one, and without an assessment on the published
     * quiz, score 6, automaticMax 8 and manualMax 4 show 6 out of 12 with 4 pending; a quiz with
     * an assessment and no grade shows no score line.
     */
    private void results() throws Exception { styledScreen("Teacher · collected results"); JSONObject map=object("results");
      label(map.length()+" submissions collected. Essay answers require manual marking. Leaving-screen counts are advisory, not proof of cheating.");
      java.util.Iterator<String> keys=map.keys();while(keys.hasNext()){ JSONObject r=map.getJSONObject(keys.next()); if(QuizHistory.teacherArchived(state,r.getString("quizId")))continue;label(Inbox.collectionLabel(r)+"\n"+r.optString("gradingStatus","Legacy automatic result"));JSONObject moderated=object("grades").optJSONObject(r.getString("quizId")+"|"+r.getString("phone"));if(moderated!=null)label(Assessment.score(moderated.getDouble("score"),moderated.getDouble("total"))+(moderated.optBoolean("finalised")?"\nFinalised":"\nDraft moderation"));else if(!object("published").getJSONObject(r.getString("quizId")).has("assessment"))label(Assessment.score(r.getDouble("score"),r.getDouble("automaticMax")+r.getDouble("manualMax"))+"\nManual marks pending: "+r.getDouble("manualMax"));button("View answers · "+r.getString("name"),()->readableSubmission(r)); }
      button("Back",this::teacher); }


    /**
     * Opens the answer view with the results screen as its way back.
     */
    void readableSubmission(JSONObject r) throws Exception{readableSubmission(r,null);}

    /**
     * fromHistory decides the exit: null gives the marking desk and results buttons, otherwise a
     * single button that runs the given job.
     */
    void readableSubmission(final JSONObject r,final Job fromHistory) throws Exception{
      String quizId=r.getString("quizId"); JSONObject quiz=object("published").getJSONObject(quizId); JSONObject moderated=object("grades").optJSONObject(quizId+"|"+r.getString("phone"));
      styledScreen(r.getString("name")+" · answers");label(quiz.getString("title")+"\nClass: "+object("publishedClassNames").optString(quizId,"Original class")); if(r.optLong("receivedAtTeacher")>0)label("Received: "+DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT).format(new Date(r.getLong("receivedAtTeacher")))); if(moderated!=null)label((moderated.optBoolean("finalised")?"Finalised result":"Draft moderation")+"\n"+Assessment.score(moderated.getDouble("score"),moderated.getDouble("total"))); else label("Geskrewe antwoorde wag vir nasien. Automatic marks below are suggestions; written answers need teacher marking.");
      JSONArray questions=quiz.getJSONArray("questions");
      // For each question in published order, the evidence view is added first, then the question
      // text with its mark value in bold.
      for(int i=0;i<questions.length();i++){JSONObject question=questions.getJSONObject(i);String id=question.getString("id");JSONObject record=ReadableAnswers.detail(r,id);ExtendedForms.evidence(this,question,ReadableAnswers.submitted(r,id));label((i+1)+". "+question.getString("text")+"  ["+question.getDouble("marks")+" marks]").setTypeface(null,Typeface.BOLD);
        TextView answer=label("Student's answer:\n"+ReadableAnswers.answer(question,ReadableAnswers.submitted(r,id)));answer.setTextIsSelectable(true);label("Correct / accepted answer:\n"+ReadableAnswers.correct(question));JSONObject marks=moderated==null?null:moderated.optJSONObject("marks");
        // Mark precedence per question: a moderated mark, then "pending" for essays, then the
        // automatic suggestion if the grading detail holds one.
        if(marks!=null&&marks.has(id))label("Marks: "+marks.getDouble(id)+" / "+question.getDouble("marks"));else if(question.getString("type").equals("essay"))label("Marks: pending teacher marking / "+question.getDouble("marks"));else if(record.has("marks"))label("Automatic suggestion: "+record.getDouble("marks")+" / "+question.getDouble("marks"));
        if(moderated!=null&&moderated.optJSONObject("reasons")!=null&&!moderated.getJSONObject("reasons").optString(id).isEmpty())label("Marking / moderation comment: "+moderated.getJSONObject("reasons").getString(id));
        // The marking guide is shown only when non-empty.
        if(!question.optString("markingGuide").isEmpty())label("Private teacher marking guide:\n"+question.getString("markingGuide"));}
      label("Leaving-screen count: "+r.optInt("departures")+". This is advisory, not proof of cheating.");
      if(fromHistory==null){ button("Punte",()->new TeacherWorkflow(this).desk()); button("Back to results",this::results); }
      else button("Back to archived quiz",fromHistory);
    }

    /**
     * For each locally stored submission, the receipt entry is looked up by the hash of
     * quizId|phone and opened with the phone and code, and the learner's own stored payload is
     * opened too; quizId and submissionId must both match. An earlier local receipt keeps its
     * first receivedOnLearner, falling back to its receivedAtTeacher. The method throws if no
     * submission had a receipt and otherwise returns titles, or a fallback label when the quiz is
     * unknown.
     */
    private java.util.List<String> importReceipt(JSONObject receipt) throws Exception { java.util.List<String> confirmed=new java.util.ArrayList<>(); Engine.version(receipt,"receipt"); JSONObject entries=receipt.getJSONObject("entries"); JSONObject submissions=object("submissions"); int found=0; String phone=state.getString("phone"),pin=state.getString("code"); java.util.Iterator<String> ids=submissions.keys(); while(ids.hasNext()){String quizId=ids.next(); JSONObject one=entries.optJSONObject(Crypto.hash(quizId+"|"+phone)); if(one==null)continue; JSONObject opened=Crypto.open(one,phone,pin,"receipt"); JSONObject sent=Crypto.open(submissions.getJSONObject(quizId).getJSONObject("payload"),phone,pin,"answer"); if(!opened.getString("quizId").equals(quizId)||!opened.getString("submissionId").equals(sent.getString("submissionId"))) throw new Exception("Receipt does not match your submission."); JSONObject old=object("receipts").optJSONObject(quizId); opened.put("receivedOnLearner",old==null?System.currentTimeMillis():old.optLong("receivedOnLearner",old.getLong("receivedAtTeacher"))); object("receipts").put(quizId,opened); JSONObject total=object("quizzes").optJSONObject(quizId); confirmed.add(total==null?"Indiening bevestig":total.getJSONObject("quiz").getString("title")); found++; } if(found==0) throw new Exception("No receipt for your submissions was found."); return confirmed; }

    /**
     * Writes one CSV row per graded question of every stored result, archived ones included. The
     * file starts with a byte-order mark, each line ends in CRLF, and each cell goes through
     * Engine.csvCell.
     */
    private void csv() throws Exception { StringBuilder b=new StringBuilder("\ufeffquiz_id,name,phone,submission_id,automatic_marks,automatic_max,manual_max_pending,departures,question_id,type,answer,question_marks,question_max,needs_manual_marking\r\n"); JSONObject map=object("results"); java.util.Iterator<String> keys=map.keys(); while(keys.hasNext()){ JSONObject r=map.getJSONObject(keys.next()); JSONArray d=r.getJSONArray("detail"); for(int i=0;i<d.length();i++){ JSONObject a=d.getJSONObject(i); Object[] row={r.getString("quizId"),r.getString("name"),r.getString("phone"),r.getString("submissionId"),r.getDouble("score"),r.getDouble("automaticMax"),r.getDouble("manualMax"),r.getInt("departures"),a.getString("id"),a.getString("type"),a.opt("answer"),a.getDouble("marks"),a.getDouble("max"),a.getBoolean("manual")}; for(int c=0;c<row.length;c++){ if(c>0)b.append(','); b.append(Engine.csvCell(row[c])); } b.append("\r\n"); } } write("classroom-results.csv",b.toString(),"text/csv"); }

    // Throws any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }
}
