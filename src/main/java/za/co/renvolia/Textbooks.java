/*
 * Keeps a textbook loan register inside a shared JSON state object, with teacher-only steps and
 * one student-only step. A teacher adds titles, then seals a per-class catalogue separately for
 * each enrolled student. A student's receive opens that catalogue, and request sends back a sealed
 * list of chosen book numbers. The teacher's receive matches that list to a stored catalogue and
 * queues it under bookRequests. Issue, returned and review change loan records under bookLoans,
 * and receipt seals a numbered snapshot of one student's loans, which the student's receive keeps
 * only when its revision is newer. Each sealed item is keyed by a hash of a phone and sealed with
 * that phone and its code.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Textbook catalogue, issue, return and receipt workflow. */
final class Textbooks {
    /**
     * Allowed condition labels; issue and returned reject any other string, and returned sets
     * officeReview for the last two.
     */
    static final String[] CONDITIONS = {"Good", "Fair / normal wear", "Damaged", "Unusable"};
    /**
     * Every register collection used below (bookTitles, bookCatalogues, bookLoans and the rest) is
     * reached through this helper, and callers put into what it returns.
     */
    static JSONObject obj(JSONObject s, String k) throws Exception { return QuizLibrary.obj(s,k); }
    /**
     * Guard run first by every teacher-side method: it needs the role "teacher" and a non-blank
     * teacher name, because that name is later stamped onto catalogues and loan events.
     */
    static void teacher(JSONObject s) throws Exception { if (!"teacher".equals(s.optString("role"))) throw new Exception("Only teachers may verify textbook records."); if (Behaviour.teacher(s).optString("name").trim().isEmpty()) throw new Exception("Set your teacher name in Settings & tools first."); }
    /**
     * Trims and rejects blank input, so padded values are stored without their surrounding spaces.
     */
    static String text(String x) throws Exception { if (x.trim().isEmpty()) throw new Exception("Complete all required book details."); return x.trim(); }
    /**
     * Book numbers are trimmed and upper-cased with the ROOT locale, so " b7" and "B7" count as
     * one physical book and the device language cannot change the match.
     */
    static String number(String x) throws Exception { return text(x).toUpperCase(Locale.ROOT); }

    /**
     * The year must be exactly four digits, so "24" or "20x4" is refused; returns the random id
     * under which the title is stored in bookTitles.
     */
    static String add(JSONObject s,String year,String grade,String subject,String title,String edition,String department,long now) throws Exception {
        teacher(s); if (!year.matches("[0-9]{4}")) throw new Exception("Enter a four-digit school year."); String id=UUID.randomUUID().toString();
        // The text() calls run left to right, so the first blank field throws before anything is
        // stored.
        JSONObject b=new JSONObject().put("id",id).put("year",year).put("grade",text(grade)).put("subject",text(subject)).put("title",text(title)).put("edition",text(edition)).put("departmentSource",text(department)).put("recordedAt",now);
        obj(s,"bookTitles").put(id,b); return id;
    }

    static JSONObject catalogue(JSONObject s,String classId,long now) throws Exception {
        // getJSONObject throws when classId is not a stored class, which stops the catalogue
        // before any sealing.
        teacher(s); QuizLibrary.ensure(s); JSONObject c=s.getJSONObject("classes").getJSONObject(classId); JSONArray people=Engine.roster(c.getJSONArray("students"));
        if (obj(s,"bookTitles").length()==0) throw new Exception("Add the department book list first.");
        // Titles are copied through a JSON string round trip, so later edits to bookTitles do not
        // alter a catalogue already built.
        String id=UUID.randomUUID().toString(); JSONObject body=new JSONObject().put("id",id).put("registerId",s.getString("workspaceId")).put("classId",classId).put("className",c.getString("name")).put("teacherName",Behaviour.teacher(s).getString("name")).put("createdAt",now).put("titles",new JSONObject(obj(s,"bookTitles").toString()));
        // Each entry is keyed by the hash of a student's phone, so receive on that phone can find
        // its own entry by hashing its phone the same way.
        JSONObject entries=new JSONObject(); for (int i=0;i<people.length();i++){JSONObject p=people.getJSONObject(i);entries.put(Crypto.hash(p.getString("phone")),Crypto.seal(body,p.getString("phone"),p.getString("code"),"books-catalogue"));}
        // The plain body stays in bookCatalogues so a later request naming this id can be matched;
        // the packet carries only the sealed entries.
        obj(s,"bookCatalogues").put(id,body); return new JSONObject().put("version",1).put("kind","books-catalogue").put("catalogueId",id).put("entries",entries);
    }

    static JSONObject request(JSONObject s,String catalogueId,JSONArray lines,long now) throws Exception {
        // The catalogue must have been received earlier; getJSONObject throws for an unknown
        // catalogueId.
        if (!"student".equals(s.optString("role"))) throw new Exception("Use the student textbook form."); JSONObject cat=obj(s,"receivedBookCatalogues").getJSONObject(catalogueId); validateLines(cat.getJSONObject("titles"),lines);
        String id=UUID.randomUUID().toString(); JSONObject body=new JSONObject().put("id",id).put("catalogueId",catalogueId).put("registerId",cat.getString("registerId")).put("phone",s.getString("phone")).put("acknowledgedAt",now).put("lines",new JSONArray(lines.toString()));
        // The phone travels unsealed in the packet, so the teacher can find which student's code
        // opens the payload.
        JSONObject packet=new JSONObject().put("version",1).put("kind","books-request").put("phone",s.getString("phone")).put("payload",Crypto.seal(body,s.getString("phone"),s.getString("code"),"books-request"));
        obj(s,"sentBookRequests").put(id,new JSONObject().put("body",body).put("packet",packet)); return packet;
    }

    /**
     * An empty list is refused, each titleId must exist in the given titles, and numbers are
     * compared after normalising, so "b7" and "B7 " on two lines fail as a duplicate.
     */
    static void validateLines(JSONObject titles,JSONArray lines) throws Exception { if(lines.length()==0) throw new Exception("Select at least one book."); Set<String> numbers=new HashSet<>(); for(int i=0;i<lines.length();i++){JSONObject l=lines.getJSONObject(i); if(!titles.has(l.getString("titleId"))) throw new Exception("Unknown book title."); if(!numbers.add(number(l.getString("number")))) throw new Exception("The same physical book number appears twice.");}} 
    static JSONObject person(JSONObject s,String classId,String phone) throws Exception { return Engine.student(s.getJSONObject("classes").getJSONObject(classId).getJSONArray("students"),phone); }

    static void receive(JSONObject s,JSONObject pack) throws Exception {
        // optInt gives 0 when version is missing, so an unversioned package is refused here.
        if (pack.optInt("version")!=1) throw new Exception("Unsupported textbook package."); String kind=pack.getString("kind");
        // getJSONObject throws if this phone has no entry; a catalogue with the same id replaces
        // the stored copy.
        if (kind.equals("books-catalogue") && s.optString("role").equals("student")) { JSONObject b=Crypto.open(pack.getJSONObject("entries").getJSONObject(Crypto.hash(s.getString("phone"))),s.getString("phone"),s.getString("code"),kind); obj(s,"receivedBookCatalogues").put(b.getString("id"),b); return; }
        // A receipt replaces the stored one for its register only with a strictly higher revision:
        // with 3 stored, an incoming 3 is ignored and 4 replaces it, so older or repeated files
        // cannot roll back.
        if (kind.equals("books-receipt") && s.optString("role").equals("student")) { JSONObject b=Crypto.open(pack.getJSONObject("entries").getJSONObject(Crypto.hash(s.getString("phone"))),s.getString("phone"),s.getString("code"),kind); if(!s.getString("phone").equals(b.getString("phone"))) throw new Exception("Receipt belongs to another student."); JSONObject old=obj(s,"receivedBookReceipts").optJSONObject(b.getString("registerId")); if(old==null||b.getLong("revision")>old.getLong("revision")) obj(s,"receivedBookReceipts").put(b.getString("registerId"),b); return; }
        // Each stored catalogue is tried in turn: the sender is looked up in that catalogue's
        // class, and the payload is opened with that student's code. Any failure, such as not
        // being enrolled there or a wrong code, is swallowed and the next catalogue is tried; the
        // first whose id equals the decrypted catalogueId wins.
        if (!kind.equals("books-request") || !s.optString("role").equals("teacher")) throw new Exception("This textbook file is not for this phone's role."); teacher(s); String phone=Crypto.phone(pack.getString("phone")); JSONObject cats=obj(s,"bookCatalogues"),found=null,b=null; for(Iterator<String> it=cats.keys();it.hasNext();){JSONObject cat=cats.getJSONObject(it.next()); try{JSONObject p=person(s,cat.getString("classId"),phone); JSONObject test=Crypto.open(pack.getJSONObject("payload"),phone,p.getString("code"),kind); if(cat.getString("id").equals(test.optString("catalogueId"))){found=cat;b=test;break;}}catch(Exception ignored){}}
        // The decrypted body must also name this teacher's workspace and the same phone as the
        // unsealed header. A request id already pending is not replaced, so importing the same
        // file twice changes nothing.
        if(found==null||b==null||!s.getString("workspaceId").equals(b.optString("registerId"))||!phone.equals(b.optString("phone"))) throw new Exception("Request does not match this teacher register and current enrolment."); validateLines(found.getJSONObject("titles"),b.getJSONArray("lines")); JSONObject pending=obj(s,"bookRequests"); if(!pending.has(b.getString("id"))) pending.put(b.getString("id"),b);
    }

    static String issue(JSONObject s,String catalogueId,String phone,JSONArray lines,long now) throws Exception {
        // Unknown catalogue or student lookups throw here, before any line is checked.
        teacher(s); JSONObject cat=obj(s,"bookCatalogues").getJSONObject(catalogueId),p=person(s,cat.getString("classId"),phone),titles=cat.getJSONObject("titles"); validateLines(titles,lines);
        // A number stays blocked while any loan with it has a status other than Returned, so Lost
        // or Under review loans also block reissue; every line scans all loans.
        JSONObject loans=obj(s,"bookLoans"); for(int i=0;i<lines.length();i++){JSONObject l=lines.getJSONObject(i); if(!Arrays.asList(CONDITIONS).contains(l.optString("condition"))) throw new Exception("Select the initial condition for every book."); String n=number(l.getString("number")); for(Iterator<String> it=loans.keys();it.hasNext();){JSONObject loan=loans.getJSONObject(it.next()); if(n.equals(loan.getString("number"))&&!loan.optString("status").equals("Returned")) throw new Exception("Book "+n+" is already assigned. Resolve it before issuing again."); }}
        // One group id links every loan made by this call and is returned to the caller.
        String group=UUID.randomUUID().toString(); JSONObject teacher=Behaviour.teacher(s);
        // Each loan starts as a copy of its title record; the title's id moves to titleId and id
        // becomes the new loan id, and the events history opens with an "Issue verified" entry.
        List<JSONObject> prepared=new ArrayList<>(); for(int i=0;i<lines.length();i++){JSONObject l=lines.getJSONObject(i),raw=titles.getJSONObject(l.getString("titleId")); String id=UUID.randomUUID().toString(); JSONObject b=new JSONObject(raw.toString()).put("titleId",raw.getString("id")).put("id",id).put("number",number(l.getString("number"))).put("phone",phone).put("studentName",p.getString("name")).put("classId",cat.getString("classId")).put("catalogueId",catalogueId).put("groupId",group).put("status","Issued").put("issuedAt",now).put("initialCondition",l.getString("condition")).put("teacherId",teacher.getString("id")).put("teacherName",teacher.getString("name")).put("events",new JSONArray().put(new JSONObject().put("action","Issue verified").put("at",now).put("teacherId",teacher.getString("id")).put("teacherName",teacher.getString("name")))); prepared.add(b);}
        // Loans are written only after every line has passed its checks, so a failing line leaves
        // bookLoans unchanged.
        for(JSONObject b:prepared) loans.put(b.getString("id"),b); return group;
    }

    /**
     * The office reference is checked before issuing, so a blank reference issues nothing;
     * afterwards each loan in the new group is found by groupId and stamped.
     */
    static String issueWithoutPhone(JSONObject s,String catalogueId,String phone,JSONArray lines,String officeReceipt,long now) throws Exception { String reference=text(officeReceipt); String group=issue(s,catalogueId,phone,lines,now); JSONObject loans=obj(s,"bookLoans"); for(Iterator<String> it=loans.keys();it.hasNext();){JSONObject b=loans.getJSONObject(it.next()); if(group.equals(b.optString("groupId"))) b.put("officeReceiptReference",reference).put("handoverMethod","Teacher witnessed · office receipt checked");} return group; }

    /**
     * Returned is final and a second return throws; Damaged or Unusable set officeReview true,
     * while Good or Fair set it false. The note is trimmed and stored both on the loan and in its
     * event.
     */
    static void returned(JSONObject s,String id,String condition,String note,long now) throws Exception { teacher(s); if(!Arrays.asList(CONDITIONS).contains(condition)) throw new Exception("Choose the book condition."); JSONObject b=obj(s,"bookLoans").getJSONObject(id); if(b.optString("status").equals("Returned")) throw new Exception("Already returned; original receipt retained."); JSONObject t=Behaviour.teacher(s); b.put("status","Returned").put("returnCondition",condition).put("returnedAt",now).put("officeReview",condition.equals("Damaged")||condition.equals("Unusable")).put("returnNote",note.trim()); b.getJSONArray("events").put(new JSONObject().put("action","Return accepted").put("condition",condition).put("note",note.trim()).put("at",now).put("teacherId",t.getString("id")).put("teacherName",t.getString("name"))); }
    /**
     * Only Lost or Under review are accepted and a reason is required; a loan can move between
     * these two states any number of times, and each move keeps officeReview true.
     */
    static void review(JSONObject s,String id,String status,String reason,long now) throws Exception { teacher(s); if(!Arrays.asList("Lost","Under review").contains(status)) throw new Exception("Choose Lost or Under review."); String note=text(reason); JSONObject b=obj(s,"bookLoans").getJSONObject(id); if(b.getString("status").equals("Returned")) throw new Exception("A returned record cannot be overwritten. Refer corrections to the office."); JSONObject t=Behaviour.teacher(s); b.put("status",status).put("officeReview",true); b.getJSONArray("events").put(new JSONObject().put("action",status).put("note",note).put("at",now).put("teacherId",t.getString("id")).put("teacherName",t.getString("name"))); }

    /**
     * classId is used only to find the student's code; rows include every loan for that phone
     * across all classes. optLong gives 0 for a phone with no receipts yet, so the first revision
     * is 1. The counter is saved only after sealing succeeds.
     */
    static JSONObject receipt(JSONObject s,String classId,String phone,long now) throws Exception { teacher(s); JSONObject p=person(s,classId,phone); JSONArray rows=new JSONArray(); JSONObject loans=obj(s,"bookLoans"); for(Iterator<String> it=loans.keys();it.hasNext();){JSONObject b=loans.getJSONObject(it.next()); if(phone.equals(b.getString("phone"))) rows.put(new JSONObject(b.toString()));} JSONObject revisions=obj(s,"bookReceiptRevisions"); long r=revisions.optLong(phone)+1; JSONObject b=new JSONObject().put("registerId",s.getString("workspaceId")).put("phone",phone).put("revision",r).put("createdAt",now).put("loans",rows); JSONObject packet=new JSONObject().put("version",1).put("kind","books-receipt").put("entries",new JSONObject().put(Crypto.hash(phone),Crypto.seal(b,phone,p.getString("code"),"books-receipt"))); revisions.put(phone,r); return packet; }
}
