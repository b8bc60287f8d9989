/*
 * Builds the ClassPower screens for the cleaning roster and class votes, and picks the teacher or
 * learner path from the "role" string in the shared state. Each screen clears the view with
 * styledScreen and then adds labels, inputs and buttons whose handlers read or change the state.
 * Every handler that changes the state calls persist before it redraws a screen. Rosters, votes,
 * results and receipts move between devices only as prepared packets shared through sharePrepared
 * and read back through pick("received"). The teacher screens need "selectedClass" to be set in
 * the state, because classId reads it with getString.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClassPowerScreens {
    private final MainActivity a;
    ClassPowerScreens(MainActivity a){this.a=a;}

    /**
     * Shows the ClassPower menu. The role is read from the state each time a button is pressed, so
     * the Back button goes to the teacher or learner screen that matches the current role.
     */
    void home() throws Exception {
        a.styledScreen("ClassPower · "+("teacher".equals(a.state.optString("role"))?"Onderwyser":"Leerder"));
        a.label("Plaaslike proef. Deel lêers deur Android se deelkieslys; die webwerf word nie outomaties gesinkroniseer nie.");
        a.button("Skoonmaakregister",this::cleaning);
        a.button("Stemdag / Vote",this::polls);
        // Both the attendance button and the sick-note button open the same SchoolDay screen, and
        // they pass true only when the role is not "teacher".
        a.button("Attendance · Klasregister",()->new SchoolDay(a).open(!"teacher".equals(a.state.optString("role"))));
        a.button("Siekeboeg/Siektesertifikaat",()->new SchoolDay(a).open(!"teacher".equals(a.state.optString("role"))));
        a.button("Handboekbeheer",()->new TextbookScreens(a).home());
        a.button("Voer ’n ClassPower-lêer in",()->a.pick("received"));
        a.label("Ouerbetrokkenheid en Klaskamervideo’s: nog nie beskikbaar in hierdie proef nie.");
        a.button("Terug",()->{
            if ("teacher".equals(a.state.optString("role"))) a.teacher(); else a.studentResults();
        });
    }
    /**
     * getString throws when "selectedClass" is absent, so each teacher screen that calls this
     * fails unless a class has been selected first.
     */
    private String classId() throws Exception {
        return a.state.getString("selectedClass");
    }
    /**
     * Adds the caption label and then the spinner, and returns the spinner so the caller can read
     * its selection when a button is pressed.
     */
    private Spinner choice(String label,String[] values){
        a.label(label);
        Spinner s=new Spinner(a);
        s.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,values));
        a.addControl(s);
        return s;
    }

    void cleaning() throws Exception {
        a.styledScreen("Skoonmaakregister");
        // Learners see each roster they have imported under "powerMyCleaning". An empty store
        // shows the import hint, and the loop below then does nothing.
        if (!"teacher".equals(a.state.optString("role"))) {
            JSONObject plans=a.object("powerMyCleaning");
            if (plans.length()==0) a.label("Voer eers jou onderwyser se skoonmaakrooster in.");
            Iterator<String> keys=plans.keys();
            while (keys.hasNext()) {
                JSONObject p=plans.getJSONObject(keys.next());
                // A negative team index means that no team is on duty on today's date.
                int team=ClassPower.team(p,LocalDate.now().toString());
                a.label(p.getString("className")+" · "+p.getString("teacherName")+
                    "\nJou span: "+(p.getInt("myTeam")+1)+
                    "\n"+(team<0?"Geen diens vandag":"Span "+(team+1)+" is vandag aan diens"));
                JSONArray teams=p.getJSONArray("teams");
                for (int t=0;t<teams.length();t++) a.label("Span "+(t+1)+": "+
                    teams.getJSONArray(t).join(", "));
                a.label("Weeksdae roteer vanaf "+p.getString("start")+
                    "; vakansiedae is nog nie uitgesluit nie.");
            }
        } else {
            ClassPower.teacher(a.state);
            String cid=classId();
            a.label("Klas: "+Classrooms.selected(a.state).getString("name"));
            a.button("Stel spanne op / hersien rooster",this::teams);
            // optJSONObject returns null until a plan has been saved for this class, so the share
            // and sign-off controls appear only once a plan exists.
            JSONObject plan=a.object("cleaningPlans").optJSONObject(cid);
            if (plan!=null) {
                a.label("Rooster vanaf "+plan.getString("start")+" · weergawe "+plan.getInt("revision"));
                a.button("Deel persoonlike roosters met die klas",()->
                    a.sharePrepared("Skoonmaakrooster.cpower",ClassPower.cleaningPacket(a.state,cid)));
                // The default comes from LocalDate.toString, which is already in the yyyy-MM-dd
                // form the label asks for.
                EditText day=a.input("Datum · JJJJ-MM-DD",LocalDate.now().toString());
                // The date text is read and trimmed when the button is pressed, not when the
                // screen is built.
                a.button("Teken hierdie dag se pligte af",()->duties(plan,day.getText().toString().trim()));
            }
        }
        a.button("Terug",this::home);
    }

    private void teams() throws Exception {
        a.styledScreen("Skoonmaakspanne · klaslys");
        String cid=classId();
        JSONArray people=ClassPower.roster(a.state,cid);
        a.label("Kies ’n span vir elke leerder. Elke span moet vier tot agt leerders bevat. Stoor behou die vorige rooster in die plaaslike geskiedenis.");
        EditText start=a.input("Eerste roosterdatum · JJJJ-MM-DD",LocalDate.now().toString());
        // The team count rounds n/8 up. For n=9 it is (9+7)/8=2, and any n from 4 to 8 gives one
        // team.
        int n=people.length(),max=8,min=4,teamCount=(n+max-1)/max;
        // With fewer than four learners, only a Back button is shown and no spinners are built.
        if(n<min){a.label("Voeg minstens vier leerders by hierdie klaslys.");
            a.button("Terug",this::cleaning);return;}
        String[] options=new String[teamCount];
        for(int i=0;i<options.length;i++)options[i]="Span "+(i+1);
        ArrayList<Spinner> assigners=new ArrayList<>();
        // Default assignment spreads learners round-robin over the teams
        for(int i=0;i<n;i++){
            Spinner s=choice(people.getJSONObject(i).getString("name"),options);
            // The default assignment deals learners round-robin over the teams. With n=9 and two
            // teams, learners 0, 2, 4, 6 and 8 start in Span 1 (five learners) and the other four
            // start in Span 2.
            s.setSelection(i%teamCount);
            assigners.add(s);
        }
        // The handler builds one empty array per team and then appends each learner's phone to the
        // array at that learner's spinner position. This works only because assigners was filled
        // in the same order as people.
        a.button("Stoor spanindeling",()->{
            JSONArray teams=new JSONArray();
            for(int i=0;i<teamCount;i++)teams.put(new JSONArray());
            for(int i=0;i<n;i++)teams.getJSONArray(assigners.get(i).getSelectedItemPosition())
                .put(people.getJSONObject(i).getString("phone"));
            ClassPower.plan(a.state,cid,teams,start.getText().toString().trim());
            a.persist();cleaning();});
        a.button("Kanselleer",this::cleaning);
    }

    private void duties(JSONObject plan,String day) throws Exception {
        // ClassPower.team gives a negative index for a date with no rotation, and the method then
        // throws with a message instead of drawing an empty screen.
        int t=ClassPower.team(plan,day);
        if(t<0)throw new Exception("Geen beurt op hierdie datum nie.");
        a.styledScreen(day+" · Span "+(t+1));
        JSONArray team=plan.getJSONArray("teams").getJSONArray(t);
        // Each member is read as an object with a name and a phone. Declaring s inside the loop
        // gives each button its own learner.
        for(int i=0;i<team.length();i++){var s=team.getJSONObject(i);
            a.button(s.getString("name"),()->duty(plan,day,s));}
        a.button("Terug",this::cleaning);
    }
    private void duty(JSONObject plan,String day,JSONObject s) throws Exception {
        a.styledScreen("Skoonmaakplig · "+s.getString("name"));
        // The selected status word itself is passed on to be stored, so these strings must stay as
        // they are.
        Spinner status=choice("Status",new String[]{"voltooi","afwesig","verskoon","nie_opgedaag","geweier"});
        EditText note=a.input("Feitlike aantekening","");note.setSingleLine(false);
        CheckBox confirm=new CheckBox(a);
        confirm.setText("Ek het die omstandighede bevestig: voeg ’n gedragsaantekening by");
        a.addControl(confirm);
        a.label("Afwesigheid alleen word nie as wangedrag aangeteken nie. ’n Reeds afgetekende rekord kan nie hier oorskryf word nie.");
        a.button("Stoor",()->{
            // The confirm checkbox state and the current epoch milliseconds are passed along with
            // the status and the note.
            ClassPower.cleaningRecord(a.state,plan.getString("classId"),day,
                s.getString("phone"),status.getSelectedItem().toString(),
                note.getText().toString(),confirm.isChecked(),System.currentTimeMillis());
            // After saving, the screen goes back to the team list for the same day.
            a.persist();duties(plan,day);});
        a.button("Terug",()->duties(plan,day));
    }

    void polls() throws Exception {
        a.styledScreen("Stemdag / Vote");
        a.label("Hierdie eerste proef is ’n benoemde klasstemming. Dit bied nog nie ’n geheime klaskapteinverkiesing nie. Ontvangserkenning bevestig die uitslag se ontvangs, nie ’n ekstra stem nie.");
        if ("teacher".equals(a.state.optString("role"))) {
            ClassPower.teacher(a.state);
            a.label("Klas: "+Classrooms.selected(a.state).getString("name"));
            a.button("Nuwe klasstemming",this::newPoll);
            // Teachers see only the polls whose classId matches the selected class, and classId is
            // read again for each poll.
            JSONObject polls=a.object("powerPolls");
            Iterator<String> keys=polls.keys();
            while(keys.hasNext()){JSONObject p=polls.getJSONObject(keys.next());
                if(classId().equals(p.getString("classId")))
                    a.button(p.getString("title"),()->teacherPoll(p));}
        } else {
            // Learners see received polls and received results as two separate lists of buttons.
            JSONObject received=a.object("powerReceivedPolls");
            if(received.length()==0)a.label("Voer eers die onderwyser se stemlêer in.");
            Iterator<String> keys=received.keys();
            while(keys.hasNext()){JSONObject p=received.getJSONObject(keys.next());
                a.button(p.getString("title"),()->studentPoll(p));}
            JSONObject results=a.object("powerResults");
            Iterator<String> resultKeys=results.keys();
            while(resultKeys.hasNext()){JSONObject r=results.getJSONObject(resultKeys.next());
                a.button("Uitslag · "+r.getString("title"),()->result(r));}
        }
        a.button("Terug",this::home);
    }
    private void newPoll() throws Exception {
        a.styledScreen("Nuwe benoemde klasstemming");
        EditText title=a.input("Onderwerp","");
        EditText options=a.input("Opsies · een per reël","");
        options.setSingleLine(false);options.setMinLines(4);
        a.button("Skep en open stemming",()->{
            JSONArray list=new JSONArray();
            // Options are split on LF or CRLF, then trimmed, and blank lines are dropped. For
            // example, "Ja\r\n\r\n Nee " becomes ["Ja","Nee"].
            for(String o:options.getText().toString().split("\\r?\\n"))
                if(!o.trim().isEmpty())list.put(o.trim());
            // The poll that ClassPower.poll returns is persisted and then opened straight away on
            // the teacher poll screen.
            JSONObject poll=ClassPower.poll(a.state,classId(),title.getText().toString(),
                list,System.currentTimeMillis());a.persist();teacherPoll(poll);});
        a.button("Terug",this::polls);
    }
    private void teacherPoll(JSONObject poll) throws Exception {
        a.styledScreen(poll.getString("title"));
        String id=poll.getString("id");
        a.label(poll.getBoolean("closed")?"Gesluit":"Oop · die onderwyser moet sluit nadat stemlêers versamel is.");
        // Both numbers are key counts: the entries in "votes" against the entries in "eligible".
        a.label("Stemme aanvaar: "+poll.getJSONObject("votes").length()+" / "+
            poll.getJSONObject("eligible").length());
        if(!poll.getBoolean("closed")){
            a.button("Deel stemming",()->a.sharePrepared("Stemdag.cpower",
                ClassPower.pollPacket(a.state,id,false)));
            // The dialog sets "closed" on the poll object that was passed in, persists, and
            // redraws. After that the screen takes the results branch.
            a.button("Sluit stemming",()->new AlertDialog.Builder(a)
                .setTitle("Sluit stemming?").setMessage("Versamel eers alle stemlêers. Nuwe stemme word daarna verwerp.")
                .setNegativeButton("Kanselleer",null).setPositiveButton("Sluit",(d,w)->a.safe(()->{
                    poll.put("closed",true);a.persist();teacherPoll(poll);})).show());
        } else {
            // The result packet is built once when the screen is drawn and is shared as built when
            // the button is pressed.
            JSONObject result=ClassPower.pollPacket(a.state,id,true);
            showCounts(ClassPower.resultView(poll));
            a.button("Deel uitslag met die klas",()->a.sharePrepared("Stemdag-uitslag.cpower",result));
            a.label("Uitslag ontvangserkennings: "+poll.getJSONObject("receipts").length()+" / "+
                poll.getJSONObject("eligible").length());
        }
        a.button("Voer stemme / ontvangserkennings in",()->a.pick("received"));
        a.button("Terug",this::polls);
    }
    private void studentPoll(JSONObject poll) throws Exception {
        a.styledScreen(poll.getString("title"));
        a.label(poll.getString("className")+" · "+poll.getString("teacherName"));
        String id=poll.getString("id");
        // There are three cases: a closed poll shows only "Gesluit", a poll with an entry in
        // "powerSentVotes" offers to resend that packet, and any other poll shows the voting form.
        if(poll.optBoolean("closed"))a.label("Gesluit");
        else if(a.object("powerSentVotes").has(id)){
            // Resending shares the stored packet unchanged, so no new vote is created.
            a.button("Stuur my oorspronklike stem weer",()->a.sharePrepared(
                "My-stem.cpower",a.object("powerSentVotes").getJSONObject(id)));
        } else {
            JSONArray opts=poll.getJSONArray("options");
            String[] labels=new String[opts.length()];
            for(int i=0;i<labels.length;i++)labels[i]=opts.getString(i);
            Spinner choice=choice("Kies een",labels);
            a.button("Bevestig my stem",()->new AlertDialog.Builder(a)
                .setTitle("Bevestig stem?").setMessage("Jou keuse: "+choice.getSelectedItem()+
                    ". Die keuse kan nie daarna verander word nie. Stuur die lêer terug om jou stem te laat tel.")
                .setNegativeButton("Kanselleer",null).setPositiveButton("Stem",(d,w)->a.safe(()->{
                    // The spinner position is passed as the option index. The response is
                    // persisted before it is shared, and the screen is redrawn afterwards.
                    JSONObject response=ClassPower.response(a.state,id,choice.getSelectedItemPosition(),System.currentTimeMillis());
                    a.persist();a.sharePrepared("My-stem.cpower",response);studentPoll(poll);})).show());
        }
        a.button("Terug",this::polls);
    }
    private void showCounts(JSONObject result) throws Exception {
        // "options" and "counts" are read as parallel arrays, so count i belongs to option i.
        JSONArray opts=result.getJSONArray("options"),counts=result.getJSONArray("counts");
        for(int i=0;i<opts.length();i++)a.label(opts.getString(i)+": "+counts.getInt(i));
        a.label("Totaal: "+result.getInt("total"));
    }
    private void result(JSONObject result) throws Exception {
        a.styledScreen("Uitslag · "+result.getString("title"));showCounts(result);
        // The acknowledgement is built for this result's id only when the button is pressed.
        a.button("Erken ontvangs · stuur aan onderwyser",()->a.sharePrepared("Uitslag-ontvang.cpower",
            ClassPower.resultAck(a.state,result.getString("id"))));
        a.button("Terug",this::polls);
    }
}
