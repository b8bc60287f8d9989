/*
 * Applies the teacher-side rules for cleaning rosters, class polls and duty records, and the
 * student side of receiving and answering them. All of it works on one JSON state object s, whose
 * role field decides which operations may run, and teacher operations first pass teacher(). Data
 * moves between devices as versioned packets. The teacher's packets carry one sealed entry per
 * student, keyed by a hash of the phone. A student's vote or acknowledgement carries one sealed
 * payload, which receive() opens with the code stored for that phone in the poll's eligible map,
 * fixed when the poll was created.
 */
package za.co.renvolia;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure teacher-admin and student-response rules.  A class-poll object contains an explicit
 * roster map of the students allowed to respond. */
final class ClassPower {
    /**
     * Delegates to QuizLibrary.obj for the named sub-object of the state.
     */
    static JSONObject obj(JSONObject s, String k) throws Exception {
        return QuizLibrary.obj(s, k);
    }

    /**
     * Guard run by every teacher operation here: the role must be teacher and a teacher name must
     * be set, and only then is QuizLibrary.ensure applied to the state.
     */
    static void teacher(JSONObject s) throws Exception {
        if (!"teacher".equals(s.optString("role"))) throw new Exception("Net die onderwyser kan hierdie rekord verander.");
        if (Behaviour.teacher(s).optString("name").trim().isEmpty()) throw new Exception("Stel eers jou onderwysernaam onder Settings & tools.");
        QuizLibrary.ensure(s);
    }

    static JSONObject person(JSONObject s, String cid, String phone) throws Exception {
        return Engine.student(s.getJSONObject("classes").getJSONObject(cid).getJSONArray("students"), phone);
    }

    /**
     * Length is checked before trimming, so padding counts toward the 2000-character limit, and
     * the returned text is trimmed.
     */
    static String required(String v) throws Exception {
        if (v.trim().isEmpty() || v.length() > 2000) throw new Exception("Vul die vereiste teks in (hoogstens 2000 karakters).");
        return v.trim();
    }

    /**
     * Deep copy made by serialising and reparsing.
     */
    static JSONArray copy(JSONArray a) throws Exception { return new JSONArray(a.toString()); }

    /**
     * Each student gets the same body sealed with their own phone and code, with kind passed to
     * seal. The entry key is the hashed phone, so receive() finds a student's entry without the
     * phones being listed.
     */
    static JSONObject envelope(JSONObject s, JSONObject body, String kind, JSONArray roster) throws Exception {
        JSONObject entries = new JSONObject();
        for (int i=0;i<roster.length();i++) {
            JSONObject p = roster.getJSONObject(i);
            entries.put(Crypto.hash(p.getString("phone")), Crypto.seal(body, p.getString("phone"), p.getString("code"), kind));
        }
        return new JSONObject().put("version", 1).put("kind", kind).put("entries", entries);
    }

    /**
     * These are the only statuses cleaningRecord accepts, and only STATUS_NO_SHOW and
     * STATUS_REFUSED may be recorded as confirmed incidents.
     */
    final static String STATUS_DONE = "voltooi", STATUS_ABSENT = "afwesig", STATUS_EXCUSED = "verskoon",
            STATUS_NO_SHOW = "nie_opgedaag", STATUS_REFUSED = "geweier";

    static JSONArray roster(JSONObject s, String cid) throws Exception {
        return Engine.roster(s.getJSONObject("classes").getJSONObject(cid).getJSONArray("students"));
    }

    static JSONObject plan(JSONObject s, String cid, JSONArray teams, String start) throws Exception {
        // LocalDate.parse runs only to reject a start that is not an ISO date before anything is
        // stored.
        teacher(s); LocalDate.parse(start);
        if (teams.length() == 0) throw new Exception("Voeg minstens een span by.");
        Set<String> all = new HashSet<>(); JSONArray clean = new JSONArray();
        for (int i=0;i<teams.length();i++) {
            JSONArray source = teams.getJSONArray(i), members = new JSONArray();
            if (source.length() < 4 || source.length() > 8) throw new Exception("Elke span moet vier tot agt leerders h\u00ea.");
            for (int j=0;j<source.length();j++) {
                // Phones are normalised with Crypto.phone before the duplicate check and the
                // lookup, so the same number written two ways counts as one student.
                String phone = Crypto.phone(source.getString(j)); JSONObject p = person(s, cid, phone);
                if (!all.add(phone)) throw new Exception("\u2019n Leerder kan net in een span wees.");
                members.put(new JSONObject().put("phone", phone).put("name", p.getString("name")));
            }
            clean.put(members);
        }
        // Together with the no-duplicate rule, this requires the number of assigned students to
        // equal the roster size. For example, 25 students split 8, 8 and 5 leaves 4 out and fails.
        if (all.size() != roster(s, cid).length()) throw new Exception("Ken elke leerder op die klaslys presies een keer aan \u2019n span toe.");
        // Revision counts up from 1 per class. The replaced plan is moved to cleaningPlanHistory
        // under its own id, so every earlier plan id can still be looked up.
        JSONObject old = obj(s, "cleaningPlans").optJSONObject(cid), plan = new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("classId", cid).put("className", s.getJSONObject("classes").getJSONObject(cid).getString("name"))
                .put("registerId", s.getString("workspaceId")).put("teacherName", Behaviour.teacher(s).getString("name"))
                .put("revision", old == null ? 1 : old.getInt("revision") + 1).put("start", start).put("teams", clean);
        if (old != null) obj(s, "cleaningPlanHistory").put(old.getString("id"), old);
        obj(s, "cleaningPlans").put(cid, plan);
        return plan;
    }

    /** Counts Monday-Friday duties only; weekends and days before the start have no team (-1). */
    static int team(JSONObject plan, String day) throws Exception {
        LocalDate start = LocalDate.parse(plan.getString("start")), date = LocalDate.parse(day);
        if (date.isBefore(start) || date.getDayOfWeek()==DayOfWeek.SATURDAY || date.getDayOfWeek()==DayOfWeek.SUNDAY) return -1;
        // Each whole week adds five duties, and the remaining zero to six days are walked one by
        // one. Example: starting on a Monday, the Wednesday of the next week is 9 days on; 1 week
        // gives 5, walking Monday and Tuesday gives 7, so with 3 teams the duty falls to team 7 %
        // 3 = 1.
        long days = ChronoUnit.DAYS.between(start, date);
        long weeks = days / 7, weekdays = weeks * 5L;
        LocalDate cursor = start.plusDays(weeks * 7L);
        while (cursor.isBefore(date)) {
            if (cursor.getDayOfWeek()!=DayOfWeek.SATURDAY && cursor.getDayOfWeek()!=DayOfWeek.SUNDAY) weekdays++;
            cursor = cursor.plusDays(1);
        }
        return (int)(weekdays % plan.getJSONArray("teams").length());
    }

    static JSONObject cleaningPacket(JSONObject s, String cid) throws Exception {
        teacher(s); JSONObject plan = obj(s, "cleaningPlans").getJSONObject(cid);
        JSONArray roster = roster(s, cid); JSONObject entries = new JSONObject();
        for (int i=0;i<roster.length();i++) {
            // Each student gets their own copy of the plan, so changing one view does not alter
            // the stored plan or another student's view.
            JSONObject p = roster.getJSONObject(i), view = new JSONObject(plan.toString()); int myTeam=-1;
            JSONArray names = new JSONArray();
            for (int t=0;t<plan.getJSONArray("teams").length();t++) {
                // Teams are rebuilt as name lists, so the view a student receives holds names in
                // teams rather than other students' phones.
                JSONArray team = plan.getJSONArray("teams").getJSONArray(t), one = new JSONArray();
                for (int j=0;j<team.length();j++) {
                    JSONObject member = team.getJSONObject(j); one.put(member.getString("name"));
                    if (member.getString("phone").equals(p.getString("phone"))) myTeam=t;
                }
                names.put(one);
            }
            // A roster student missing from every team means the roster changed after the plan was
            // saved, so the whole packet is refused until the plan is saved again.
            if (myTeam<0) throw new Exception("Die klaslys het verander. Hersien en stoor die spanindeling weer.");
            view.put("teams", names).put("myTeam", myTeam).put("phone", p.getString("phone"));
            entries.put(Crypto.hash(p.getString("phone")), Crypto.seal(view, p.getString("phone"), p.getString("code"), "power-cleaning"));
        }
        return new JSONObject().put("version", 1).put("kind", "power-cleaning").put("entries", entries);
    }

    static void cleaningRecord(JSONObject s, String cid, String day, String phone, String status, String note,
            boolean confirmed, long now) throws Exception {
        teacher(s); JSONObject plan = obj(s, "cleaningPlans").getJSONObject(cid);
        // The day must be a weekday on or after the plan start, and not later than today by this
        // device's clock.
        int team = team(plan, day); if (team<0) throw new Exception("Geen skoonmaakbeurt op hierdie datum nie.");
        if (LocalDate.parse(day).isAfter(LocalDate.now())) throw new Exception("Moenie toekomstige pligte reeds afteken nie.");
        JSONObject p = person(s, cid, phone); JSONArray members = plan.getJSONArray("teams").getJSONArray(team);
        // Only members of that day's team may be signed off.
        boolean assigned=false; for(int i=0;i<members.length();i++) if(phone.equals(members.getJSONObject(i).getString("phone"))) assigned=true;
        if(!assigned) throw new Exception("Hierdie leerder is nie vandag aan diens nie.");
        if(!Arrays.asList(STATUS_DONE,STATUS_ABSENT,STATUS_EXCUSED,STATUS_NO_SHOW,STATUS_REFUSED).contains(status))
            throw new Exception("Kies \u2019n geldige status.");
        // A confirmed incident needs STATUS_NO_SHOW or STATUS_REFUSED and a non-blank note.
        if(confirmed && (!Arrays.asList(STATUS_NO_SHOW,STATUS_REFUSED).contains(status) || note.trim().isEmpty()))
            throw new Exception("Bevestigde voorvalle vereis \u2019n feitlike aantekening en \u2019n toepaslike status.");
        // There is one record per plan, day and student, keyed by the hashed phone. A second
        // sign-off is rejected so that the first record is kept.
        String key = plan.getString("id")+"|"+day+"|"+Crypto.hash(phone); JSONObject records = obj(s, "cleaningRecords");
        if(records.has(key)) throw new Exception("Hierdie plig is reeds afgeteken. Die oorspronklike rekord word behou.");
        // The behaviour entry is written before the duty record, so if required(note) or
        // Behaviour.add throws, no record is stored and the duty can be signed off again.
        // day.substring(0, 4) is the year part of the ISO day string.
        if(confirmed) Behaviour.add(s, cid, p, Collections.singletonList("Cleaning duty"), day.substring(0, 4),
                "Skoonmaakplig "+day+" \u00b7 "+status+": "+required(note), "", "", now);
        records.put(key, new JSONObject().put("studentId", Behaviour.identity(s, p)).put("studentName", p.getString("name"))
                .put("classId", cid).put("day", day).put("status", status).put("note", note.trim()).put("incident", confirmed)
                .put("at", now).put("teacherName", Behaviour.teacher(s).getString("name")));
    }

    static JSONObject poll(JSONObject s, String cid, String title, JSONArray options, long now) throws Exception {
        teacher(s); if(roster(s,cid).length()==0) throw new Exception("Voeg eers leerders by die klaslys.");
        if(options.length()<2 || options.length()>12) throw new Exception("Gebruik twee tot twaalf antwoordopsies.");
        JSONArray safe = new JSONArray(); Set<String> seen=new HashSet<>();
        // Each option is trimmed and length-checked by required, then compared with the others
        // ignoring case.
        for(int i=0;i<options.length();i++){ String text=required(options.getString(i)); if(!seen.add(text.toLowerCase(Locale.ROOT))) throw new Exception("Antwoordopsies moet verskil."); safe.put(text);}
        JSONObject poll=new JSONObject().put("id",UUID.randomUUID().toString()).put("registerId",s.getString("workspaceId")).put("classId",cid)
                .put("className",s.getJSONObject("classes").getJSONObject(cid).getString("name")).put("title",required(title)).put("options",safe)
                .put("createdAt",now).put("closed",false).put("teacherName",Behaviour.teacher(s).getString("name")).put("votes",new JSONObject()).put("receipts",new JSONObject());
        // The eligible map copies every roster entry, keyed by phone, at creation time. Votes are
        // later opened with the codes stored here, and later roster changes do not alter who may
        // vote.
        JSONObject eligible=new JSONObject(); JSONArray roster=roster(s,cid);
        for(int i=0;i<roster.length();i++){JSONObject p=roster.getJSONObject(i);eligible.put(p.getString("phone"),new JSONObject(p.toString()));}
        poll.put("eligible",eligible); obj(s,"powerPolls").put(poll.getString("id"),poll); return poll;
    }

    static JSONObject pollView(JSONObject p) throws Exception {
        // Strips the eligibility map, votes and receipts, so packets built from this view carry
        // none of them.
        JSONObject v=new JSONObject(p.toString()); v.remove("eligible");v.remove("votes");v.remove("receipts"); return v;
    }

    static JSONObject pollPacket(JSONObject s,String id,boolean result) throws Exception {
        // A result packet can only be built once the poll is closed.
        teacher(s); JSONObject p=obj(s,"powerPolls").getJSONObject(id); if(result && !p.getBoolean("closed")) throw new Exception("Sluit eers die stemming.");
        JSONObject body=pollView(p); String kind=result?"power-result":"power-poll";
        if(result){ body=resultView(p); }
        // The packet goes to the poll's eligible students, not to the current roster.
        JSONArray roster=new JSONArray(); JSONObject e=p.getJSONObject("eligible");for(Iterator<String>it=e.keys();it.hasNext();)roster.put(e.getJSONObject(it.next()));
        return envelope(s,body,kind,roster);
    }

    static JSONObject resultView(JSONObject p) throws Exception {
        JSONObject body=pollView(p), votes=p.getJSONObject("votes"); JSONArray counts=new JSONArray();
        for(int i=0;i<p.getJSONArray("options").length();i++)counts.put(0);
        // Each stored vote adds one at its choice index, and total is the number of stored votes.
        // For example, votes 0, 2, 2 on three options give counts [1,0,2] and total 3.
        for(Iterator<String> it=votes.keys();it.hasNext();){ int c=votes.getJSONObject(it.next()).getInt("choice"); counts.put(c,counts.getInt(c)+1);}
        return body.put("counts",counts).put("total",votes.length());
    }

    static JSONObject response(JSONObject s,String id,int choice,long now) throws Exception {
        if(!"student".equals(s.optString("role"))) throw new Exception("Net \u2019n leerder kan stem.");
        // Closed here reflects the student's own copy, which receive() closes when a result
        // arrives.
        JSONObject poll=obj(s,"powerReceivedPolls").getJSONObject(id); if(poll.optBoolean("closed")) throw new Exception("Die stemming is gesluit.");
        if(choice<0||choice>=poll.getJSONArray("options").length()) throw new Exception("Kies een antwoord.");
        // A poll that was already answered returns the first packet unchanged, so resending keeps
        // the original choice even when a different one is passed.
        JSONObject sent=obj(s,"powerSentVotes"); if(sent.has(id)) return sent.getJSONObject(id);
        JSONObject body=new JSONObject().put("id",id).put("registerId",poll.getString("registerId")).put("phone",s.getString("phone")).put("choice",choice).put("at",now);
        // The phone stays readable outside the sealed payload so the teacher can find the matching
        // code before opening it.
        JSONObject packet=new JSONObject().put("version",1).put("kind","power-vote").put("id",id).put("phone",s.getString("phone"))
                .put("payload",Crypto.seal(body,s.getString("phone"),s.getString("code"),"power-vote")); sent.put(id,packet); return packet;
    }

    static JSONObject resultAck(JSONObject s,String id) throws Exception {
        // Requires a result already received for this poll id. The sealed body repeats id,
        // register and phone for the teacher's checks.
        JSONObject result=obj(s,"powerResults").getJSONObject(id), body=new JSONObject().put("id",id).put("registerId",result.getString("registerId")).put("phone",s.getString("phone"));
        return new JSONObject().put("version",1).put("kind","power-result-ack").put("id",id).put("phone",s.getString("phone"))
                .put("payload",Crypto.seal(body,s.getString("phone"),s.getString("code"),"power-result-ack"));
    }

    static void receive(JSONObject s,JSONObject pack) throws Exception {
        if(pack.optInt("version")!=1) throw new Exception("Onbekende ClassPower-lêerweergawe.");
        String kind=pack.getString("kind");
        if("student".equals(s.optString("role")) && Arrays.asList("power-cleaning","power-poll","power-result").contains(kind)) {
            // The student opens only the entry under their own hashed phone, using their own phone
            // and code.
            JSONObject body=Crypto.open(pack.getJSONObject("entries").getJSONObject(Crypto.hash(s.getString("phone"))),s.getString("phone"),s.getString("code"),kind); String id=body.getString("id");
            // A cleaning view must name this student's phone. A result must be closed and have one
            // count per option; it is stored and closes the matching received poll so response()
            // refuses further choices. A poll is kept only the first time it arrives.
            if(kind.equals("power-cleaning")) {
                if(!s.getString("phone").equals(body.getString("phone"))) throw new Exception("Nie jou rooster nie.");
                // One roster is kept per register and class. An incoming plan replaces the stored
                // one only if its revision is higher, so older packets are ignored.
                String key=body.getString("registerId")+"|"+body.getString("classId"); JSONObject old=obj(s,"powerMyCleaning").optJSONObject(key);
                if(old==null || body.getInt("revision")>old.getInt("revision")) obj(s,"powerMyCleaning").put(key,body);
            } else if(kind.equals("power-result")){ if(!body.optBoolean("closed") || body.getJSONArray("counts").length()!=body.getJSONArray("options").length()) throw new Exception("Ongeldige uitslag."); obj(s,"powerResults").put(id,body); JSONObject p=obj(s,"powerReceivedPolls").optJSONObject(id); if(p!=null)p.put("closed",true); }
            else if(!obj(s,"powerReceivedPolls").has(id)) obj(s,"powerReceivedPolls").put(id,body);
            return;
        }
        // Anything else must be a vote or an acknowledgement arriving at a teacher.
        if(!"teacher".equals(s.optString("role")) || !Arrays.asList("power-vote","power-result-ack").contains(kind)) throw new Exception("Hierdie ClassPower-lêer pas nie by jou rol nie.");
        teacher(s); JSONObject poll=obj(s,"powerPolls").getJSONObject(pack.getString("id")); String phone=Crypto.phone(pack.getString("phone"));
        // The sender's code comes from the eligible map, so a phone that is not eligible for this
        // poll fails at this lookup.
        JSONObject p=poll.getJSONObject("eligible").getJSONObject(phone),body=Crypto.open(pack.getJSONObject("payload"),phone,p.getString("code"),kind);
        // The opened body must agree with the outer phone, this poll's id and this teacher's
        // workspace, so a payload cannot be reused for another poll or register.
        if(!phone.equals(body.getString("phone"))||!poll.getString("id").equals(body.getString("id"))||!s.getString("workspaceId").equals(body.getString("registerId"))) throw new Exception("Die antwoord pas nie by hierdie klasstemming nie.");
        // Acknowledgements are recorded only after closing, as a flag under the hashed phone.
        if(kind.equals("power-result-ack")){ if(!poll.getBoolean("closed")) throw new Exception("Nog geen uitslag nie."); poll.getJSONObject("receipts").put(Crypto.hash(phone),true); return; }
        JSONObject votes=poll.getJSONObject("votes"); String key=Crypto.hash(phone); int choice=body.getInt("choice");
        if(choice<0||choice>=poll.getJSONArray("options").length()) throw new Exception("Ongeldige keuse.");
        // The first accepted vote is final: the same choice again is ignored and a different one
        // is rejected. This check comes before the closed check, so resending an already counted
        // vote after closing raises no error.
        if(votes.has(key)) { if(votes.getJSONObject(key).getInt("choice")!=choice) throw new Exception("’n Stem is reeds aanvaar; die tweede keuse is verwerp."); return; }
        if(poll.getBoolean("closed")) throw new Exception("Die stemming is gesluit; laat stem verwerp."); votes.put(key,body);
    }
}
