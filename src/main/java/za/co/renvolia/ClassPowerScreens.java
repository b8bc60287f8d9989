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
    private final MainActivity app;
    ClassPowerScreens(MainActivity app){this.app=app;}

    /**
     * Shows the ClassPower menu. The role is read from the state each time a button is pressed, so
     * the Back button goes to the teacher or learner screen that matches the current role.
     */
    void home() throws Exception {
        app.styledScreen("ClassPower · "+("teacher".equals(app.state.optString("role"))?"Onderwyser":"Leerder"));
        app.label("Plaaslike proef. Deel lêers deur Android se deelkieslys; die webwerf word nie outomaties gesinkroniseer nie.");
        app.button("Skoonmaakregister",this::cleaning);
        app.button("Stemdag / Vote",this::polls);
        // Both the attendance button and the sick-note button open the same SchoolDay screen, and
        // they pass true only when the role is not "teacher".
        app.button("Attendance · Klasregister",()->new SchoolDay(app).open(!"teacher".equals(app.state.optString("role"))));
        app.button("Siekeboeg/Siektesertifikaat",()->new SchoolDay(app).open(!"teacher".equals(app.state.optString("role"))));
        app.button("Handboekbeheer",()->new TextbookScreens(app).home());
        app.button("Voer ’n ClassPower-lêer in",()->app.pick("received"));
        app.label("Ouerbetrokkenheid en Klaskamervideo’s: nog nie beskikbaar in hierdie proef nie.");
        app.button("Terug",()->{
            if ("teacher".equals(app.state.optString("role"))) app.teacher(); else app.studentResults();
        });
    }
    /**
     * getString throws when "selectedClass" is absent, so each teacher screen that calls this
     * fails unless a class has been selected first.
     */
    private String classId() throws Exception {
        return app.state.getString("selectedClass");
    }
    /**
     * Adds the caption label and then the spinner, and returns the spinner so the caller can read
     * its selection when a button is pressed.
     */
    private Spinner choice(String label,String[] values){
        app.label(label);
        Spinner s=new Spinner(app);
        s.setAdapter(new ArrayAdapter<>(app,android.R.layout.simple_spinner_dropdown_item,values));
        app.addControl(s);
        return s;
    }

    void cleaning() throws Exception {
        app.styledScreen("Skoonmaakregister");
        // Learners see each roster they have imported under "powerMyCleaning". An empty store
        // shows the import hint, and the loop below then does nothing.
        if (!"teacher".equals(app.state.optString("role"))) {
            JSONObject plans=app.object("powerMyCleaning");
            if (plans.length()==0) app.label("Voer eers jou onderwyser se skoonmaakrooster in.");
            Iterator<String> keys=plans.keys();
            while (keys.hasNext()) {
                JSONObject p=plans.getJSONObject(keys.next());
                // A negative team index means that no team is on duty on today's date.
                int team=ClassPower.team(p,LocalDate.now().toString());
                app.label(p.getString("className")+" · "+p.getString("teacherName")+
                    "\nJou span: "+(p.getInt("myTeam")+1)+
                    "\n"+(team<0?"Geen diens vandag":"Span "+(team+1)+" is vandag aan diens"));
                JSONArray teams=p.getJSONArray("teams");
                for (int t=0;t<teams.length();t++) app.label("Span "+(t+1)+": "+
                    teams.getJSONArray(t).join(", "));
                app.label("Weeksdae roteer vanaf "+p.getString("start")+
                    "; vakansiedae is nog nie uitgesluit nie.");
            }
        } else {
            ClassPower.teacher(app.state);
            String cid=classId();
            app.label("Klas: "+Classrooms.selected(app.state).getString("name"));
            app.button("Stel spanne op / hersien rooster",this::teams);
            // optJSONObject returns null until a plan has been saved for this class, so the share
            // and sign-off controls appear only once a plan exists.
            JSONObject plan=app.object("cleaningPlans").optJSONObject(cid);
            if (plan!=null) {
                app.label("Rooster vanaf "+plan.getString("start")+" · weergawe "+plan.getInt("revision"));
                app.button("Deel persoonlike roosters met die klas",()->
                    app.sharePrepared("Skoonmaakrooster.cpower",ClassPower.cleaningPacket(app.state,cid)));
                // The default comes from LocalDate.toString, which is already in the yyyy-MM-dd
                // form the label asks for.
                EditText day=app.input("Datum · JJJJ-MM-DD",LocalDate.now().toString());
                // The date text is read and trimmed when the button is pressed, not when the
                // screen is built.
                app.button("Teken hierdie dag se pligte af",()->duties(plan,day.getText().toString().trim()));
            }
        }
        app.button("Terug",this::home);
    }

    private void teams() throws Exception {
        app.styledScreen("Skoonmaakspanne · klaslys");
        String cid=classId();
        JSONArray people=ClassPower.roster(app.state,cid);
        app.label("Kies ’n span vir elke leerder. Elke span moet vier tot agt leerders bevat. Stoor behou die vorige rooster in die plaaslike geskiedenis.");
        EditText start=app.input("Eerste roosterdatum · JJJJ-MM-DD",LocalDate.now().toString());
        // The team count rounds n/8 up. For n=9 it is (9+7)/8=2, and any n from 4 to 8 gives one
        // team.
        int n=people.length(),max=8,min=4,teamCount=(n+max-1)/max;
        // With fewer than four learners, only a Back button is shown and no spinners are built.
        if(n<min){app.label("Voeg minstens vier leerders by hierdie klaslys.");
            app.button("Terug",this::cleaning);return;}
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
        app.button("Stoor spanindeling",()->{
            JSONArray teams=new JSONArray();
            for(int i=0;i<teamCount;i++)teams.put(new JSONArray());
            for(int i=0;i<n;i++)teams.getJSONArray(assigners.get(i).getSelectedItemPosition())
                .put(people.getJSONObject(i).getString("phone"));
            ClassPower.plan(app.state,cid,teams,start.getText().toString().trim());
            app.persist();cleaning();});
        app.button("Kanselleer",this::cleaning);
    }

    private void duties(JSONObject plan,String day) throws Exception {
        // ClassPower.team gives a negative index for a date with no rotation, and the method then
        // throws with a message instead of drawing an empty screen.
        int t=ClassPower.team(plan,day);
        if(t<0)throw new Exception("Geen beurt op hierdie datum nie.");
        app.styledScreen(day+" · Span "+(t+1));
        JSONArray team=plan.getJSONArray("teams").getJSONArray(t);
        // Each member is read as an object with a name and a phone. Declaring s inside the loop
        // gives each button its own learner.
        for(int i=0;i<team.length();i++){var s=team.getJSONObject(i);
            app.button(s.getString("name"),()->duty(plan,day,s));}
        app.button("Terug",this::cleaning);
    }
    private void duty(JSONObject plan,String day,JSONObject s) throws Exception {
        app.styledScreen("Skoonmaakplig · "+s.getString("name"));
        // The selected status word itself is passed on to be stored, so these strings must stay as
        // they are.
        Spinner status=choice("Status",new String[]{"voltooi","afwesig","verskoon","nie_opgedaag","geweier"});
        EditText note=app.input("Feitlike aantekening","");note.setSingleLine(false);
        CheckBox confirm=new CheckBox(app);
        confirm.setText("Ek het die omstandighede bevestig: voeg ’n gedragsaantekening by");
        app.addControl(confirm);
        app.label("Afwesigheid alleen word nie as wangedrag aangeteken nie. ’n Reeds afgetekende rekord kan nie hier oorskryf word nie.");
        app.button("Stoor",()->{
            // The confirm checkbox state and the current epoch milliseconds are passed along with
            // the status and the note.
            ClassPower.cleaningRecord(app.state,plan.getString("classId"),day,
                s.getString("phone"),status.getSelectedItem().toString(),
                note.getText().toString(),confirm.isChecked(),System.currentTimeMillis());
            // After saving, the screen goes back to the team list for the same day.
            app.persist();duties(plan,day);});
        app.button("Terug",()->duties(plan,day));
    }

    void polls() throws Exception {
        app.styledScreen("Stemdag / Vote");
        app.label("Hierdie eerste proef is ’n benoemde klasstemming. Dit bied nog nie ’n geheime klaskapteinverkiesing nie. Ontvangserkenning bevestig die uitslag se ontvangs, nie ’n ekstra stem nie.");
        if ("teacher".equals(app.state.optString("role"))) {
            ClassPower.teacher(app.state);
            app.label("Klas: "+Classrooms.selected(app.state).getString("name"));
            app.button("Nuwe klasstemming",this::newPoll);
            // Teachers see only the polls whose classId matches the selected class, and classId is
            // read again for each poll.
            JSONObject polls=app.object("powerPolls");
            Iterator<String> keys=polls.keys();
            while(keys.hasNext()){JSONObject p=polls.getJSONObject(keys.next());
                if(classId().equals(p.getString("classId")))
                    app.button(p.getString("title"),()->teacherPoll(p));}
        } else {
            // Learners see received polls and received results as two separate lists of buttons.
            JSONObject received=app.object("powerReceivedPolls");
            if(received.length()==0)app.label("Voer eers die onderwyser se stemlêer in.");
            Iterator<String> keys=received.keys();
            while(keys.hasNext()){JSONObject p=received.getJSONObject(keys.next());
                app.button(p.getString("title"),()->studentPoll(p));}
            JSONObject results=app.object("powerResults");
            Iterator<String> resultKeys=results.keys();
            while(resultKeys.hasNext()){JSONObject r=results.getJSONObject(resultKeys.next());
                app.button("Uitslag · "+r.getString("title"),()->result(r));}
        }
        app.button("Terug",this::home);
    }
    private void newPoll() throws Exception {
        app.styledScreen("Nuwe benoemde klasstemming");
        EditText title=app.input("Onderwerp","");
        EditText options=app.input("Opsies · een per reël","");
        options.setSingleLine(false);options.setMinLines(4);
        app.button("Skep en open stemming",()->{
            JSONArray list=new JSONArray();
            // Options are split on LF or CRLF, then trimmed, and blank lines are dropped. For
            // example, "Ja\r\n\r\n Nee " becomes ["Ja","Nee"].
            for(String o:options.getText().toString().split("\\r?\\n"))
                if(!o.trim().isEmpty())list.put(o.trim());
            // The poll that ClassPower.poll returns is persisted and then opened straight away on
            // the teacher poll screen.
            JSONObject poll=ClassPower.poll(app.state,classId(),title.getText().toString(),
                list,System.currentTimeMillis());app.persist();teacherPoll(poll);});
        app.button("Terug",this::polls);
    }
    private void teacherPoll(JSONObject poll) throws Exception {
        app.styledScreen(poll.getString("title"));
        String id=poll.getString("id");
        app.label(poll.getBoolean("closed")?"Gesluit":"Oop · die onderwyser moet sluit nadat stemlêers versamel is.");
        // Both numbers are key counts: the entries in "votes" against the entries in "eligible".
        app.label("Stemme aanvaar: "+poll.getJSONObject("votes").length()+" / "+
            poll.getJSONObject("eligible").length());
        if(!poll.getBoolean("closed")){
            app.button("Deel stemming",()->app.sharePrepared("Stemdag.cpower",
                ClassPower.pollPacket(app.state,id,false)));
            // The dialog sets "closed" on the poll object that was passed in, persists, and
            // redraws. After that the screen takes the results branch.
            app.button("Sluit stemming",()->new AlertDialog.Builder(app)
                .setTitle("Sluit stemming?").setMessage("Versamel eers alle stemlêers. Nuwe stemme word daarna verwerp.")
                .setNegativeButton("Kanselleer",null).setPositiveButton("Sluit",(d,w)->app.safe(()->{
                    poll.put("closed",true);app.persist();teacherPoll(poll);})).show());
        } else {
            // The result packet is built once when the screen is drawn and is shared as built when
            // the button is pressed.
            JSONObject result=ClassPower.pollPacket(app.state,id,true);
            showCounts(ClassPower.resultView(poll));
            app.button("Deel uitslag met die klas",()->app.sharePrepared("Stemdag-uitslag.cpower",result));
            app.label("Uitslag ontvangserkennings: "+poll.getJSONObject("receipts").length()+" / "+
                poll.getJSONObject("eligible").length());
        }
        app.button("Voer stemme / ontvangserkennings in",()->app.pick("received"));
        app.button("Terug",this::polls);
    }
    private void studentPoll(JSONObject poll) throws Exception {
        app.styledScreen(poll.getString("title"));
        app.label(poll.getString("className")+" · "+poll.getString("teacherName"));
        String id=poll.getString("id");
        // There are three cases: a closed poll shows only "Gesluit", a poll with an entry in
        // "powerSentVotes" offers to resend that packet, and any other poll shows the voting form.
        if(poll.optBoolean("closed"))app.label("Gesluit");
        else if(app.object("powerSentVotes").has(id)){
            // Resending shares the stored packet unchanged, so no new vote is created.
            app.button("Stuur my oorspronklike stem weer",()->app.sharePrepared(
                "My-stem.cpower",app.object("powerSentVotes").getJSONObject(id)));
        } else {
            JSONArray opts=poll.getJSONArray("options");
            String[] labels=new String[opts.length()];
            for(int i=0;i<labels.length;i++)labels[i]=opts.getString(i);
            Spinner choice=choice("Kies een",labels);
            app.button("Bevestig my stem",()->new AlertDialog.Builder(app)
                .setTitle("Bevestig stem?").setMessage("Jou keuse: "+choice.getSelectedItem()+
                    ". Die keuse kan nie daarna verander word nie. Stuur die lêer terug om jou stem te laat tel.")
                .setNegativeButton("Kanselleer",null).setPositiveButton("Stem",(d,w)->app.safe(()->{
                    // The spinner position is passed as the option index. The response is
                    // persisted before it is shared, and the screen is redrawn afterwards.
                    JSONObject response=ClassPower.response(app.state,id,choice.getSelectedItemPosition(),System.currentTimeMillis());
                    app.persist();app.sharePrepared("My-stem.cpower",response);studentPoll(poll);})).show());
        }
        app.button("Terug",this::polls);
    }
    private void showCounts(JSONObject result) throws Exception {
        // "options" and "counts" are read as parallel arrays, so count i belongs to option i.
        JSONArray opts=result.getJSONArray("options"),counts=result.getJSONArray("counts");
        for(int i=0;i<opts.length();i++)app.label(opts.getString(i)+": "+counts.getInt(i));
        app.label("Totaal: "+result.getInt("total"));
    }
    private void result(JSONObject result) throws Exception {
        app.styledScreen("Uitslag · "+result.getString("title"));showCounts(result);
        // The acknowledgement is built for this result's id only when the button is pressed.
        app.button("Erken ontvangs · stuur aan onderwyser",()->app.sharePrepared("Uitslag-ontvang.cpower",
            ClassPower.resultAck(app.state,result.getString("id"))));
        app.button("Terug",this::polls);
    }
}
