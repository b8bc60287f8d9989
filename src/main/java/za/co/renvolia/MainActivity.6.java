/*
 * Runs the teacher and learner screens that move quizzes, delivery receipts, answers, grades and
 * cancellations between nearby phones. Each entry point builds a screen with the label and button
 * helpers, creates a new NearbyClassroom tied to a listener from nearbyListener, keeps the screen
 * on and starts one transfer mode on it. Listener callbacks write into the shared state JSON
 * through saveChange or persist. Screen refreshes are posted to the main-looper handler and
 * dropped if the activity is finishing or destroyed, or if another connection has been assigned to
 * nearby by then.
 */
package za.co.renvolia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * App data as one JSON tree; receiptByStudent replaces the whole object on a failed save, so
     * references taken from the old tree stop matching state after that.
     */
    JSONObject state;
    private LinearLayout page;
    private TextView nearbyMessage;
    private TextView nearbyRows;
    private TextView nearbyProgress;
    private LinearLayout nearbyTeachers;
    /**
     * Set by listenOnTestProgress and checked again inside the permission job, so a late grant for
     * an earlier quiz does not open a connection.
     */
    private String progressNearbyQuizId = "";
    private String nearbyQuizId = "";
    private NearbyClassroom nearby;
    private String nearbyPracticeLearner = "";
    /**
     * Carries refreshes from listener callbacks onto the main looper.
     */
    private final Handler assessmentHandler = new Handler(Looper.getMainLooper());
    /**
     * These two keep the title and id of the last teacher quiz that saveQuiz stored.
     */
    private String nearbySavedQuizTitle = "";
    private String nearbySavedQuizId = "";
    /**
     * True only when sendNearby was reached through receiveTestAcknowledgements; receiptConfirmed
     * uses it to decide whether to open the control screen.
     */
    private boolean receivingTestAcknowledgements;
    /**
     * Callback that may throw, used for button actions and for work run after transferPermissions.
     */
    interface Job { void run() throws Exception; }

    /**
     * The screen is drawn at once, but the connection is only created when the permission job
     * runs; the class snapshot for the quiz is the list of phones to notify.
     */
    void announceCancelledQuiz(String quizId) throws Exception {
        styledScreen("Toets gestaak");
        label("Hou hierdie skerm oop sodat nabygeleë leerderfone die kansellasie kan ontvang.");
        button("Terug", this::teacher);
        transferPermissions(() -> {
            nearby = new NearbyClassroom(this, nearbyListener());
            nearbyMessage = label("Begin kansellasie stuur…");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            nearby.announceCancellation(TestSession.quiz(state, quizId),
                    object("classSnapshots").getJSONArray(quizId));
        });
    }

    /**
     * A new listener is made for each connection, so each connection gets its own instance.
     */
    private NearbyClassroom.Listener nearbyListener() {return new NearbyClassroom.Listener() {
        public void changed() { updateNearby(); }
        public void quizReceived(String quizId, boolean cancellationAllowed) throws Exception {
            // Both acknowledgement flags are written in one saveChange when cancellation is
            // allowed.
            if (cancellationAllowed) {
                saveChange(() -> {
                    object("nearbyAcknowledgements").put(quizId, true);
                    object("testAckPrepared").put(quizId, true);
                });
            }
            // Captured now so the posted refresh can tell whether nearby still points to this
            // connection when the handler runs.
            NearbyClassroom connection = nearby;
            assessmentHandler.post(() -> {
                if (!isFinishing() && !isDestroyed() && nearby == connection) safe(MainActivity.this::today);
            });
        }
        public JSONObject submissionGrade(String quizId,String learnerPhone) throws Exception {
            // A session without the returnGradeOnSubmission key counts as true, so grades are
            // returned by default.
            if (!TestSession.session(state,quizId).optBoolean("returnGradeOnSubmission",true)) return null;
            JSONObject grade=Gradebook.submissionGrade(state,quizId,learnerPhone,System.currentTimeMillis());
            // Oversized grade packets are withheld instead of sent.
            if(grade!=null&&grade.toString().getBytes(StandardCharsets.UTF_8).length
                    >4194304)return null;
            return grade;
        }
        public void savedByStudent(String studentPhone, JSONObject announcement) throws Exception {
            // The timestamp is taken once, so the receipt and the ledger entry share the same
            // time.
            String quizId=announcement.getString("quizId"); long now=System.currentTimeMillis();
            saveChange(() -> {
                if(announcement.optBoolean("receiptGate"))TestSession.acceptReceipt(state,quizId,studentPhone,now);
                // Kind "practice" picks practiceDeliveries, "graded" picks gradedDeliveries, and
                // any other or missing kind falls back to classDeliveries.
                String deliveryName="practice".equals(announcement.optString("kind"))?"practiceDeliveries"
                        :"graded".equals(announcement.optString("kind"))?"gradedDeliveries":"classDeliveries";
                JSONObject ledger=object(deliveryName); JSONObject item=QuizLibrary.obj(ledger,quizId);
                // Entries are keyed by quiz id, then by student phone, so a repeat save by the
                // same student overwrites the earlier digest and time.
                item.put(studentPhone,new JSONObject().put("digest",announcement.getString("digest")).put("savedAt",now));
            });
        }
        public void submissionConfirmed(String quizId, JSONObject receipt, JSONObject returnedGrades,
                                        int gradeRevision) throws Exception {
            JSONObject matchingGrade=null;
            // A revision of zero or less means no grade came back with the confirmation. Otherwise
            // the batch must hold exactly one grade for this quiz at that revision, or the method
            // throws before anything is saved.
            if(gradeRevision>0){
                List<JSONObject> batch=Gradebook.openBatch(returnedGrades,state);
                if(batch.size()!=1||!quizId.equals(batch.get(0).getString("quizId"))
                        ||gradeRevision!=batch.get(0).getJSONObject("grade").getInt("revision"))
                    throw new Exception("Die punt pas nie by jou ingediende toets nie.");
                matchingGrade=batch.get(0);
            }
            // An effectively final copy is needed because the lambda below captures it.
            JSONObject savedGrade=matchingGrade;
            saveChange(() -> {
                if(receipt!=null)importReceipt(receipt); object("nearbyConfirmedSubmissions").put(quizId, true);
                if(savedGrade!=null){ JSONObject returned=object("returnedGrades");
                    // A stored grade is replaced only when Gradebook.newer accepts the incoming
                    // one.
                    if(Gradebook.newer(savedGrade,returned.optJSONObject(quizId)))returned.put(quizId,savedGrade);}
            });
        }
        public void submissionFinished() {
            NearbyClassroom connection = nearby;
            assessmentHandler.post(() -> {
                if (!isFinishing() && !isDestroyed() && nearby == connection) safe(() -> {
                    today(); Toast.makeText(MainActivity.this,"Antwoorde ontvang. Beskikbare punte wys onder My punte.",Toast.LENGTH_LONG).show();
                });
            });
        }
        public void releaseReceived(JSONObject snapshot) throws Exception {
            // The release is stored at once. After 1500 ms the connection is stopped if it is
            // still current, and the screen is redrawn only when storeTestRelease reported a
            // change.
            boolean updated=storeTestRelease(snapshot); NearbyClassroom connection=nearby;
            assessmentHandler.postDelayed(() -> {
                if(isFinishing()||isDestroyed()||nearby!=connection)return; stopNearby();
                if(updated)safe(MainActivity.this::today);
            },1500);
        }
        public void quizCancelled(String quizId,String digest) throws Exception {
            // getJSONObject throws for an unknown quiz id, so a cancellation for a quiz that was
            // never saved is rejected as well.
            JSONObject exact=object("quizzes").getJSONObject(quizId);
            if(!digest.equals(exact.getString("digest"))) throw new Exception("Die kansellasie pas nie by hierdie toets nie.");
            saveChange(() -> object("cancelledStudentQuizzes").put(quizId,true));
            NearbyClassroom connection=nearby;
            assessmentHandler.post(() -> { if(!isFinishing()&&!isDestroyed()&&nearby==connection)safe(() -> {
                today(); Toast.makeText(MainActivity.this,"Die onderwyser het die toets gestaak.",Toast.LENGTH_LONG).show();});});
        }
        // safe wraps the save because this callback declares no exceptions; updateNearby then
        // redraws the status.
        public void receiptSent(String quizId) { safe(() -> saveChange(() -> object("nearbySentReceipts").put(quizId, true))); updateNearby(); }
        public void receiptConfirmed(String quizId) { safe(() -> {
            // Acts only when the quiz is both the active test and the quiz of the current
            // connection.
            if(!quizId.equals(state.optString("activeTest"))||!quizId.equals(activeNearbyQuiz()))return;
            // The control screen opens once the ack count equals the class size; with 30 students
            // in the snapshot, the 30th acknowledgement triggers it.
            if(receivingTestAcknowledgements&&TestSession.session(state,quizId).getJSONObject("acks").length()
                    ==object("classSnapshots").getJSONArray(quizId).length())new TestMenus(MainActivity.this).control(quizId);
        }); }
        public void receiptByStudent(String studentPhone, String quizId) throws Exception {
            // A failed save rolls the state back.
            JSONObject before=new JSONObject(state.toString());
            try{TestSession.acceptReceipt(state,quizId,studentPhone,System.currentTimeMillis());persist();}
            catch(Exception first){state=before;throw first;}
        }
        public void finalReceiptConfirmed(String quizId,String studentPhone,int gradeRevision) throws Exception {
            saveChange(() -> {
                QuizLibrary.obj(TestSession.session(state,quizId),"finalReceiptAcks").put(studentPhone,true);
                // A positive revision also records a graded delivery, with the same digest and
                // savedAt shape that savedByStudent writes.
                if(gradeRevision>0)QuizLibrary.obj(object("gradedDeliveries"),quizId).put(studentPhone,
                        new JSONObject().put("digest",Gradebook.deliveryDigest(
                                TestSession.quiz(state,quizId),gradeRevision)).put("savedAt",System.currentTimeMillis()));});
        }
        public JSONObject collectAnswer(JSONObject submission, String quizId, JSONObject student) throws Exception {
            String phone=student.getString("phone"); MainActivity.this.importAnswer(submission,quizId,phone);
            // Only this student is passed in, so the receipts cover just the answer that was
            // imported.
            return QuizStatus.receipts(quizId,new JSONArray().put(student),object("results"));
        }
        public void saveQuiz(JSONObject envelope, JSONObject announcement) throws Exception {
            // Practice results are handed off whole. Graded results and class quizzes are handled
            // below.
            if("practice".equals(announcement.optString("kind"))) { PracticeResults.receive(MainActivity.this,envelope,announcement); return; }
            if(announcement.optString("kind").equals("graded")){
                List<JSONObject> grades=Gradebook.openBatch(envelope,state);
                if(grades.size()!=1)throw new Exception("Unexpected graded result count.");
                JSONObject grade=grades.get(0); String quizId=announcement.getString("quizId");
                // The announcement digest must equal the hash of the grade digest, "|graded|" and
                // the revision; for revision 3 that is the hash of the grade digest followed by
                // "|graded|3".
                if(!quizId.equals(grade.getString("quizId"))||grade.getJSONObject("grade").getInt("revision")!=announcement.getInt("resultRevision")||
                        !Crypto.hash(grade.getString("digest")+"|graded|"+announcement.getInt("resultRevision")).equals(announcement.getString("digest")))
                    throw new Exception("Graded delivery mismatch.");
                JSONObject returned=object("returnedGrades"),old=returned.optJSONObject(quizId);
                // If the grade is not newer, a stored higher revision is an error; an equal
                // revision returns quietly as a duplicate.
                if(old!=null&&!Gradebook.newer(grade,old)){
                    if(old.getJSONObject("grade").getInt("revision")>grade.getJSONObject("grade").getInt("revision"))
                        throw new Exception("A newer graded result is already saved.");return;}
                returned.put(quizId,grade);
                // persist is called directly, so a failure is undone by hand: the old grade is put
                // back, or the entry is removed if there was none.
                try{persist();}catch(Exception first){
                    if(old==null)returned.remove(quizId);else returned.put(quizId,old);throw first;}
                return;
            }
            JSONObject quizzes = object("quizzes");
            // The learner's phone and code from state go to ClassSend.accept along with the
            // quizzes map. An online quiz is refused after this check and is not stored.
            JSONObject record = ClassSend.accept(envelope, state.getString("phone"),
                    state.getString("code"), announcement, quizzes);
            if (OnlineQuiz.online(record.getJSONObject("quiz")))
                throw new Exception("Ontvang dié toets aanlyn.");
            String quizId = announcement.getString("quizId");
            saveChange(() -> { quizzes.put(quizId, record);
                recordSchoolQuizReceipt(quizId, record.getJSONObject("quiz").getString("title")); });
            // Set only after saveChange returns, so a failed save leaves the earlier values in
            // place.
            nearbySavedQuizTitle = record.getJSONObject("quiz").getString("title");
            nearbySavedQuizId = quizId;
        }}; }

    void shareTest(String quizId) throws Exception {
        JSONObject quiz=object("published").getJSONObject(quizId);
        if(OnlineQuiz.online(quiz))throw new Exception("Die onderwyser het aanlyn bediening vir dié sessie gekies.");
        // The published quiz and its class snapshot are packed into a file named from the quiz
        // title; quizzes marked online are refused first.
        sharePackage(QuizFilename.fromTitle(quiz.getString("title")),Engine.pack(quiz,object("classSnapshots").getJSONArray(quizId)));
    }

    void listenOnTestProgress(String quizId,String status) throws Exception {
        // Both ids are set before the start so that the quiz check inside startProgressNearby
        // passes.
        progressNearbyQuizId=quizId; nearbyQuizId=quizId; nearbyRows=label(status);
        nearbyMessage=label("Wag vir leerders…"); startProgressNearby(quizId);
    }

    private void startProgressNearby(String quizId) throws Exception {
        transferPermissions(() -> {
            // Also returns when a connection already exists, so repeated calls do not open a
            // second one.
            if (!quizId.equals(progressNearbyQuizId) || nearby != null) return;
            JSONObject quiz = TestSession.quiz(state, quizId);
            JSONObject deliveries = object("classDeliveries").optJSONObject(quizId);
            nearby = new NearbyClassroom(this, nearbyListener());
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            JSONArray snapshot=object("classSnapshots").getJSONArray(quizId);
            // Once receipts are closed, the phone announces the release until closesAt and
            // collects answers after it; before that it keeps delivering the quiz with the
            // deliveries recorded so far.
            if(TestSession.session(state,quizId).has("receiptsClosed")){
                if(System.currentTimeMillis()<TestSession.timing(state,quiz).getLong("closesAt"))
                    nearby.announceRelease(quiz,snapshot,TestSession.release(state,quizId));
                else nearby.collect(quiz,snapshot,quiz.optString("className"));
            }else nearby.teach(quiz,snapshot,quiz.optString("className"),deliveries==null?new JSONObject():deliveries);
            updateNearby();});
    }

    void receiveTestAcknowledgements(String quizId)throws Exception{
        // Reaches the three-argument sendNearby with acknowledgements true and gradedResults
        // false.
        transferPermissions(()->sendNearby(quizId,false,true));}

    private void sendNearby(String quizId)throws Exception{sendNearby(quizId,false);}
    private void sendNearby(String quizId,boolean gradedResults)throws Exception{sendNearby(quizId,gradedResults,false);}
    private void sendNearby(String quizId,boolean gradedResults,boolean acknowledgements)throws Exception {
        JSONObject quiz=object("published").getJSONObject(quizId);
        JSONArray students=object("classSnapshots").getJSONArray(quizId);
        // Only computed in graded mode; the batch time is the moment the screen opens.
        JSONObject gradedBatch=gradedResults?Gradebook.batch(state,quizId,System.currentTimeMillis()):null;
        // In graded mode the class list is cut down to students whose anonymous key, the hash of
        // quizId, "|" and phone, has an entry in the batch.
        if(gradedResults){JSONArray limited=new JSONArray();for(int i=0;i<students.length();i++){
                JSONObject s=students.getJSONObject(i);String anon=Crypto.hash(quizId+"|"+s.getString("phone"));
                if(gradedBatch.getJSONObject("entries").has(anon))limited.put(s);}students=limited;}
        // Quizzes without a stored class name show the fallback label.
        String className=object("publishedClassNames").optString(quizId,"Original class");
        // The receipt-acknowledgement layout applies only to gated quizzes sent in non-graded
        // mode.
        boolean acknowledgement=!gradedResults&&TestSession.gated(quiz);
        // Title priority is acknowledgements, then graded results, then a gated quiz, then a plain
        // send.
        styledScreen(acknowledgements?"Kry ontvangserkennings":gradedResults?"Teacher · return graded class batch":acknowledgement?"Erken Ontvangs":"Teacher · send to class");
        receivingTestAcknowledgements=acknowledgements;nearbyQuizId=quizId;
        label(quiz.getString("title")+"\nClass: "+className);if(!gradedResults)TestMenus.showIssuedAt(this,quiz);
        if(gradedResults)label("Hou hierdie skerm oop. Laat leerders My punte → Ontvang toetspunte kies.");
        else label("Keep this screen open. All students open ClassPower → Toetsvordering → Laai toets af and choose the session shown below. Switch on Wi-Fi and Bluetooth on every phone; on older Android versions also switch on Location. No internet or shared Wi-Fi router is required.");
        nearbyMessage = label("Starting…"); nearbyRows = label("");
        // Retry reuses the live connection; without one, it restarts this send in the same graded
        // or plain mode after permissions. It is hidden in acknowledgements mode.
        if(!acknowledgements)button("Retry unsent", () -> { if (nearby != null) nearby.retryUnsent(); else transferPermissions(() -> sendNearby(quizId,gradedResults)); });
        if(acknowledgement)styledButton("Sluit ontvangserkennings",true,()->new TestMenus(this).confirmReceiptClosure(quizId));
        if(acknowledgement)button("Toetsvordering",()->new TestMenus(this).control(quizId)); else button("Terug", this::teacher);
        if(!acknowledgement)label("Sent means the quiz was saved on that student's phone. "
                + "It does not mean their answers have been submitted. Waiting students can "
                + "join while this session remains open. Completed deliveries are remembered "
                + "after reopening.");
        // Graded sends and quiz sends keep separate ledgers, so delivery records for one do not
        // mark the other as sent.
        JSONObject deliveries = object(gradedResults?"gradedDeliveries":"classDeliveries").optJSONObject(quizId);
        nearby = new NearbyClassroom(this, nearbyListener());
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(gradedResults)nearby.teachResults(quiz,students,className,deliveries==null?new JSONObject():deliveries,gradedBatch,object("grades"));
        else nearby.teach(quiz,students,className,deliveries==null?new JSONObject():deliveries);
        updateNearby();
    }

    void returnGradedClass(String quizId)throws Exception{transferPermissions(()->sendNearby(quizId,true));}

    void sendPractice(JSONObject result, JSONObject student, Job back) throws Exception {
        transferPermissions(() -> {
            styledScreen("Stuur oefenpunt");
            nearbyPracticeLearner=student.optString("name");
            label(result.getString("title")+" · "+PracticeResults.score(result));
            label("Hou hierdie skerm oop. Laat die leerder My punte → Oefenpunte → Ontvang oefenpunt kies.");
            nearbyMessage=label("Begin oordrag…"); nearbyRows=label("");
            button("Terug", back);
            // Practice deliveries are keyed by the result id rather than a quiz id.
            JSONObject deliveries = object("practiceDeliveries").optJSONObject(result.getString("id"));
            nearby = new NearbyClassroom(this, nearbyListener());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            nearby.teachPractice(result, student, deliveries == null ? new JSONObject() : deliveries);
            updateNearby();
        });
    }

    void receivePractice() throws Exception {
        transferPermissions(() -> receiveNearby(true));
    }

    private void receiveNearby() throws Exception {receiveNearby(false);}
    void receiveReturnedGrades()throws Exception{transferPermissions(()->receiveNearby(false,true));}
    private void receiveNearby(boolean practice)throws Exception{receiveNearby(practice,false);}
    private void receiveNearby(boolean practice,boolean gradedResults) throws Exception {
        // Mode priority is practice, then graded results, then downloading a quiz.
        styledScreen(practice?"Ontvang oefenpunt":gradedResults?"Ontvang toetspunte":"Laai toets af");
        if(practice) label("Kies die oefening wat jou onderwyser stuur. ClassPower bevestig ontvangs nadat die punt gestoor is.");else if(gradedResults)label("Kies die puntesessie wat jou onderwyser stuur. Jou punt word onder My punte gestoor.");
        else label("Tik Accept by die sessienaam wat jou onderwyser wys. "
                + "Hou Wi-Fi en Bluetooth aan terwyl die toets aflaai. ClassPower stuur jou ontvangserkenning outomaties.");
        // The progress line is shown only when downloading a quiz.
        if(!practice&&!gradedResults)nearbyProgress=label(quizProgress(false,false,false,false,"wag",false));
        // nearbyTeachers is a fresh vertical container added to the page for this screen.
        nearbyMessage = label("Starting…"); nearbyTeachers = new LinearLayout(this); nearbyTeachers.setOrientation(LinearLayout.VERTICAL); page.addView(nearbyTeachers);
        // Searching again rebuilds the whole screen and connection with the same mode flags.
        button("Soek weer", () -> transferPermissions(()->receiveNearby(practice,gradedResults)));
        if(practice)button("Terug na Oefenpunte",()->new PracticeResults(this).learnerMarks()); else if(gradedResults)button("Terug na My punte",()->new TestMenus(this).studentArchive());else button("Terug na Toetsvordering",this::today);
        nearby = new NearbyClassroom(this, nearbyListener());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The learner's phone and code from state identify them to the sender in every mode.
        String phone=state.getString("phone"),code=state.getString("code");
        if(practice)nearby.receivePractice(phone,code);else if(gradedResults)nearby.receiveGrades(phone,code);else nearby.receive(phone,code);
    }

}
