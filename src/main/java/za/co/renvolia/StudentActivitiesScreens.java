/*
 * Builds a student's events-and-dates screen from app state, plus the two form screens it opens
 * for project or homework items and for sports. show lists the first project not yet due, then
 * projects and homework grouped by subject, then placeholder sections and this student's sports.
 * edit and sport draw forms whose Save, Delete or Remove buttons change activity.state, persist it
 * and call show again with the same class, student and back job, so the list is redrawn after each
 * change. StudentActivities supplies the listed rows and does the saving.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudentActivitiesScreens {
    private final MainActivity activity;
    StudentActivitiesScreens(MainActivity activity){this.activity=activity;}
    /**
     * Formats epoch milliseconds in the default locale's medium date and short time style, so the
     * wording follows the phone's settings.
     */
    private String date(long v){return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT).format(new Date(v));}

    void show(String cls,JSONObject student,MainActivity.Job back)throws Exception{
        activity.screen(student.getString("name")+" · Important Events & Dates");
        activity.label("Saved on this phone. School accounts and automatic internet synchronisation are not connected yet.");
        activity.label("Next Upcoming Project");
        JSONArray projects=StudentActivities.rows(activity.state,cls,student,"Project");boolean any=false;
        // Takes the first row, in the order rows returns them, whose due time is now or later. The
        // any flag ignores later matches, so this is the earliest only if the rows are already
        // sorted by due time.
        for(int i=0;i<projects.length();i++){JSONObject item=projects.getJSONObject(i);if(item.getLong("due")>=System.currentTimeMillis()&&!any){any=true;activity.label(item.getString("subject")+" · "+item.getString("title")+" · "+date(item.getLong("due")));}}
        if(!any)activity.label("No upcoming project recorded.");
        for(String kind:new String[]{"Project","Homework"}){
            // The TreeSet drops duplicate subjects and sorts them, so each subject heading appears
            // once, in alphabetical order. The inner loop then rescans every row for each subject.
            activity.label(kind.equals("Homework")?"Homework · by subject":"Projects · all dates");JSONArray rows=StudentActivities.rows(activity.state,cls,student,kind);TreeSet<String>subjects=new TreeSet<>();for(int i=0;i<rows.length();i++)subjects.add(rows.getJSONObject(i).getString("subject"));if(rows.length()==0)activity.label("None recorded.");
            // Edit is offered only when the item's studentId equals this student's identity. Other
            // listed items are shown read-only.
            for(String subject:subjects){activity.label(subject);for(int i=0;i<rows.length();i++){JSONObject item=rows.getJSONObject(i);if(subject.equals(item.getString("subject"))){activity.label(item.getString("title")+"\nDue: "+date(item.getLong("due"))+"\n"+item.optString("instructions")+"\n"+(item.optBoolean("wholeClass")?"Whole class":"This student"));if(Behaviour.identity(activity.state,student).equals(item.optString("studentId")))activity.button("Edit "+item.getString("title"),()->edit(cls,student,item,back));}}}
            // A new item carries only its kind, so edit opens with empty fields and an empty id,
            // which hides the Delete button.
            activity.button("Add "+kind.toLowerCase(),()->edit(cls,student,new JSONObject().put("kind",kind),back));
        }
        activity.label("Exam timetable");activity.label("Awaiting school administrator schedule.");
        activity.label("Sport · school events and instructions");activity.label("Awaiting school organiser schedule. Individual participation is recorded below.");
        activity.label("Social");activity.label("Awaiting school organiser schedule.");
        // Sports for all students share one keyed object. Each entry is kept only when its
        // studentId matches this student's identity. count tracks how many were shown so the empty
        // message below can appear.
        activity.label("Active Sports");JSONObject sports=QuizLibrary.obj(activity.state,"studentSports");String id=Behaviour.identity(activity.state,student);int count=0;for(Iterator<String>keys=sports.keys();keys.hasNext();){JSONObject s=sports.getJSONObject(keys.next());if(!id.equals(s.optString("studentId")))continue;count++;activity.label((s.optBoolean("participating")?"✓ Participating · ":"Not currently participating · ")+s.getString("sport")+"\nSchool team: "+s.optString("schoolTeam","None recorded")+"\nTeam recognition: awaiting school confirmation\n"+s.optString("instructions"));activity.button("Edit sport · "+s.getString("sport"),()->sport(cls,student,s,back));}
        if(count==0)activity.label("No sports recorded.");activity.button("Add sport",()->sport(cls,student,new JSONObject(),back));
        activity.persist();activity.button("Back to profile",back);
    }
    private void edit(String cls,JSONObject student,JSONObject existing,MainActivity.Job back)throws Exception{
        // With no stored due time, the field is prefilled with 86400000 ms (24 hours) from now.
        // The formatter is strict and uses Locale.ROOT, while the time zone stays the phone's
        // default, as the label says.
        activity.screen(existing.optString("kind")+" · "+student.getString("name"));EditText subject=activity.input("Subject",existing.optString("subject"));EditText title=activity.input("Title",existing.optString("title"));SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ROOT);format.setLenient(false);activity.label("Due date and time · YYYY-MM-DD HH:MM · phone's local time");EditText due=activity.input("Due date and time",format.format(new Date(existing.optLong("due",System.currentTimeMillis()+86400000L))));EditText text=activity.input("Instructions",existing.optString("instructions"));text.setSingleLine(false);CheckBox whole=new CheckBox(activity);whole.setText("Apply to every student in this class");whole.setChecked(existing.optBoolean("wholeClass"));activity.addControl(whole);
        // Three checks reject the input: a failed parse, text left after the parsed part, or a
        // value that does not format back to the same text. For example, "2026-1-5 9:00" parses
        // but formats back as "2026-01-05 09:00", so it is refused. A new item passes an empty
        // existing id.
        activity.button("Save",()->{String value=due.getText().toString().trim();ParsePosition position=new ParsePosition(0);Date date=format.parse(value,position);if(date==null||position.getIndex()!=value.length()||!format.format(date).equals(value))throw new Exception("Use YYYY-MM-DD HH:MM, for example 2026-11-12 14:00.");StudentActivities.save(activity.state,cls,student,existing.optString("id"),existing.getString("kind"),subject.getText().toString(),title.getText().toString(),date.getTime(),text.getText().toString(),whole.isChecked(),System.currentTimeMillis());activity.persist();show(cls,student,back);});
        // Delete appears only for stored items. The dialog listener cannot throw checked
        // exceptions, so errors, including a failing guard, are caught and shown as a label. guard
        // runs before the item is removed from studentActivities by id.
        if(!existing.optString("id").isEmpty())activity.button("Delete this "+existing.getString("kind").toLowerCase(),()->{new AlertDialog.Builder(activity).setMessage("Delete this item? Whole-class items disappear from every profile in this class.").setPositiveButton("Delete",(dialog,which)->{try{StudentActivities.guard(activity.state,cls,student);QuizLibrary.obj(activity.state,"studentActivities").remove(existing.getString("id"));activity.persist();show(cls,student,back);}catch(Exception error){activity.label(error.getMessage());}}).setNegativeButton("Cancel",null).show();});
        activity.button("Cancel",()->show(cls,student,back));
    }
    private void sport(String cls,JSONObject student,JSONObject existing,MainActivity.Job back)throws Exception{
        // For a new sport, participating starts checked and the other fields start empty.
        activity.screen("Active sport · "+student.getString("name"));EditText sport=activity.input("Sport",existing.optString("sport"));CheckBox participating=new CheckBox(activity);participating.setText("Student participates in this sport");participating.setChecked(existing.optBoolean("participating",true));activity.addControl(participating);EditText team=activity.input("Recognised school team · name, if applicable",existing.optString("schoolTeam"));activity.label("Teacher-recorded team name; school recognition awaits confirmation from the school system.");EditText text=activity.input("Participation instructions",existing.optString("instructions"));text.setSingleLine(false);
        activity.button("Save sport",()->{StudentActivities.sport(activity.state,cls,student,existing.optString("id"),sport.getText().toString(),participating.isChecked(),team.getText().toString(),text.getText().toString(),System.currentTimeMillis());activity.persist();show(cls,student,back);});
        // Offered only for a stored sport. guard runs first, and any exception it throws stops the
        // entry being deleted from studentSports.
        if(!existing.optString("id").isEmpty())activity.button("Remove sport",()->{StudentActivities.guard(activity.state,cls,student);QuizLibrary.obj(activity.state,"studentSports").remove(existing.getString("id"));activity.persist();show(cls,student,back);});
        activity.button("Cancel",()->show(cls,student,back));
    }
}
