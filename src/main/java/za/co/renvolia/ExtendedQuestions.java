/*
 * Turns editable recipes for calculated, random matching and drag-and-drop questions into fixed
 * question objects, and validates and scores those objects. build reads a spec, expands variable
 * ranges or a dataset through data, checks every variant, then uses a Random seeded from the given
 * seed to pick one variant, shuffle choices or pairs, and record the answer key. resolveQuiz
 * applies this per question with the seed joined to the question id, so the same seed reproduces
 * the same draw. Calculated, matching and text-drag questions are checked and graded by renaming
 * them to existing types through alias and handing them to Engine or GapQuestions; image and
 * marker questions are checked and scored here.
 */
package za.co.renvolia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calculated, random matching and native drag-and-drop question types. */
final class ExtendedQuestions {
    /**
     * Type names handled here; supports tests membership by exact, case-sensitive string match.
     */
    static final String[] TYPES = {"dragtext", "dragimage", "dragmarkers", "calc_simple", "calc_advanced", "calc_choice", "randommatching"};
    static boolean supports(String t) { return Arrays.asList(TYPES).contains(t); }
    static JSONArray lines(String s) { return GapQuestions.lines(s); }
    static String join(JSONArray a) throws Exception { return GapQuestions.join(a); }
    /**
     * Returns the trimmed text; text that is empty after trimming is rejected with the shared
     * message.
     */
    static String required(String s) throws Exception { if (s.trim().isEmpty()) throw new Exception("Complete all required question details."); return s.trim(); }

    /** Parse variable ranges or safe CSV dataset. */
    static List<JSONObject> data(JSONObject spec) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if (spec.getString("type").equals("calc_advanced")) {
            // A dataset needs a header plus 1–1000 rows, so 2 to 1001 lines; the dataset name must
            // be nonblank though its value is not used further here.
            required(spec.optString("datasetName")); JSONArray lines = lines(spec.optString("datasetText")); if (lines.length() < 2 || lines.length() > 1001) throw new Exception("Use a header and 1–1000 dataset rows.");
            // Splitting with limit -1 keeps trailing empty fields, so a header ending in a comma
            // yields an empty name that fails the identifier check instead of being dropped.
            String[] names = lines.getString(0).split(",", -1); Set<String> seen = new HashSet<String>(); for (int i = 0; i < names.length; i++) { names[i] = names[i].trim(); if (!names[i].matches("[A-Za-z][A-Za-z0-9_]*") || !seen.add(names[i])) throw new Exception("Use distinct variable names in the dataset header."); }
            // Each row becomes one object mapping header names to numbers; a row with a different
            // field count rejects the whole dataset.
            for (int i = 1; i < lines.length(); i++) { String[] f = lines.getString(i).split(",", -1); if (f.length != names.length) throw new Exception("Dataset row length differs from header."); JSONObject r = new JSONObject(); for (int j = 0; j < f.length; j++) r.put(names[j], BasicBuilder.number(f[j], "Dataset values must be numeric (use decimal points).")); rows.add(r); }
            return rows;
        }
        // Ranges start from one empty row so that the first variable's values seed the cross
        // product.
        JSONArray defs = lines(spec.optString("variablesText")); if (defs.length() < 1 || defs.length() > 6) throw new Exception("Use 1–6 variable ranges."); rows.add(new JSONObject()); Set<String> seen = new HashSet<String>();
        // Each line is name: lo: hi with integer limits. The size check runs before expansion
        // using the current row count, so the product never exceeds 5000; with a: 2: 8 and b: 3:
        // 10, a gives 7 rows and b then gives 7 × 8 = 56. Each new row is a fresh copy of its
        // parent made through toString, so rows share no object.
        for (int i=0;i<defs.length();i++) { String[] f=defs.getString(i).split(":",-1); if (f.length != 3) throw new Exception("Variable format: a: 2: 8"); String name=f[0].trim(); if (!name.matches("[A-Za-z][A-Za-z0-9_]*") || !seen.add(name)) throw new Exception("Use distinct variable names."); double lo=BasicBuilder.number(f[1],"Enter integer range limits."), hi=BasicBuilder.number(f[2],"Enter integer range limits."); if (lo != Math.rint(lo) || hi != Math.rint(hi) || lo > hi || Math.abs(lo) > 10000 || Math.abs(hi) > 10000 || (hi - lo + 1) * rows.size() > 5000) throw new Exception("Use integer ranges within ±10000 and at most 5000 combined variants. Use a dataset for larger ranges."); List<JSONObject> next=new ArrayList<JSONObject>(); for(JSONObject r:rows) for(int n=(int)lo;n<=hi;n++) next.add(new JSONObject(r.toString()).put(name,n)); rows=next; }
        return rows;
    }

    /** Replace each {name} with the row's value; unknown names are rejected. */
    static String expand(String text, JSONObject row) throws Exception { Matcher m=Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)\\}").matcher(text); StringBuffer b=new StringBuffer(); while(m.find()) { if(!row.has(m.group(1))) throw new Exception("Unknown prompt variable: "+m.group(1)); m.appendReplacement(b,Matcher.quoteReplacement(String.valueOf(row.get(m.group(1))))); } m.appendTail(b); return b.toString(); }

    /**
     * Returns an ordinary persisted question whose answer key was fixed for one
     * selected variable/dataset occurrence. A copy of the spec is retained.
     */
    static JSONObject build(JSONObject spec, String seed) throws Exception {
        // The question keeps a copy of the whole spec, and the random generator is seeded from the
        // seed string's hash, so one seed gives the same draw for one spec.
        String type=spec.getString("type"); JSONObject q=new JSONObject().put("id",spec.getString("id")).put("type",type).put("text",required(spec.optString("text"))).put("marks",BasicBuilder.positive(spec.optString("marksText"))).put("spec",new JSONObject(spec.toString())); Random random=new Random(seed.hashCode());
        // Every variant is checked before one is drawn: the formula and each distractor are
        // evaluated, and the prompt is expanded to catch unknown variables. For calc_choice each
        // distractor must differ by more than the tolerance from the answer and from all earlier
        // distractors, so no two choices coincide under that tolerance.
        if(type.startsWith("calc_")) { double tol=BasicBuilder.number(spec.optString("toleranceText","0"),"Enter a nonnegative tolerance."); if(tol<0) throw new Exception("Tolerance cannot be negative."); String expr=required(spec.optString("formula")); List<JSONObject> rows=data(spec); JSONArray distractors=lines(spec.optString("distractorsText")); if(type.equals("calc_choice") && (distractors.length()<1 || distractors.length()>7)) throw new Exception("Use 1–7 distractor formulae."); for(JSONObject row:rows){ double v=SafeFormula.evaluate(expr,row); expand(spec.getString("text"),row); if(type.equals("calc_choice")) { List<Double> values=new ArrayList<Double>(); values.add(v); for(int i=0;i<distractors.length();i++){double d=SafeFormula.evaluate(distractors.getString(i),row); for(Double old:values) if(Math.abs(d-old)<=tol) throw new Exception("Calculated choices overlap for dataset "+row+". Change distractor formulae.");values.add(d);} } }
            // One row is drawn uniformly. For calc_choice the values are shuffled and correct is
            // the index whose value equals the answer; for example, answer 12 shuffled with 7, 13
            // and 14 into 13, 7, 12, 14 gives correct 2. Other calculated types store the number
            // and the tolerance directly.
            JSONObject row=rows.get(random.nextInt(rows.size())); double answer=SafeFormula.evaluate(expr,row); q.put("text",expand(spec.getString("text"),row)); if(type.equals("calc_choice")){List<Double> values=new ArrayList<Double>();values.add(answer);for(int i=0;i<distractors.length();i++)values.add(SafeFormula.evaluate(distractors.getString(i),row));Collections.shuffle(values,random);JSONArray options=new JSONArray();int correct=-1;for(int i=0;i<values.size();i++){options.put(String.valueOf(values.get(i)));if(values.get(i)==answer)correct=i;}q.put("options",options).put("correct",correct);}else q.put("correct",answer).put("tolerance",tol); return q; }
        // Each bank line must contain exactly one |, and prompts and answers are each distinct
        // ignoring case, which keeps indexOf on the right column unambiguous. Pairs are shuffled
        // and the first count kept, then their answers are shuffled again so the columns do not
        // line up. key[i] is the position of prompt i's answer, so with right [cat, tree, dog], a
        // prompt whose answer is dog gets key 2.
        if(type.equals("randommatching")){ JSONArray bank=lines(spec.optString("bankText")); int count; try{count=Integer.parseInt(spec.optString("countText"));}catch(Exception e){throw new Exception("Enter the number of matching prompts.");} if(count<2||count>bank.length()||bank.length()>100) throw new Exception("Choose 2 or more prompts, no more than the bank (maximum 100)."); List<JSONObject> pairs=new ArrayList<JSONObject>();Set<String> prompts=new HashSet<String>();Set<String> answers=new HashSet<String>(); for(int i=0;i<bank.length();i++){String[] f=bank.getString(i).split("\\|",-1);if(f.length!=2)throw new Exception("Enter prompt | answer, one pair per line.");String l=required(f[0]),r=required(f[1]);if(!prompts.add(l.toLowerCase(Locale.ROOT))||!answers.add(r.toLowerCase(Locale.ROOT)))throw new Exception("Matching bank prompts and answers must be distinct.");pairs.add(new JSONObject().put("left",l).put("right",r));} Collections.shuffle(pairs,random); List<String> right=new ArrayList<String>(); for(int i=0;i<count;i++)right.add(pairs.get(i).getString("right")); Collections.shuffle(right,random); JSONArray left=new JSONArray(),r=new JSONArray(),key=new JSONArray(); for(String v:right)r.put(v); for(int i=0;i<count;i++){left.put(pairs.get(i).getString("left"));key.put(right.indexOf(pairs.get(i).getString("right")));} return q.put("left",left).put("right",r).put("correct",key);}
        // For dragtext each accepted line becomes a gap offering every option, and the key holds
        // the option index found by find. A copy typed missingwords is validated through
        // GapQuestions before the gaps are dropped, because alias rebuilds them from the key
        // length.
        JSONArray options=lines(spec.optString("optionsText")); q.put("options",options); if(type.equals("dragtext")){JSONArray accepted=lines(spec.optString("keyText"));JSONArray gaps=new JSONArray(),key=new JSONArray();for(int i=0;i<accepted.length();i++){gaps.put(new JSONObject().put("options",new JSONArray(options.toString())));key.put(find(options,accepted.getString(i)));}q.put("correct",key).put("gaps",gaps);JSONObject check=new JSONObject(q.toString()).put("type","missingwords");GapQuestions.validate(check,true);q.remove("gaps");return q;}
        // Remaining types place targets on a background picture: dragmarkers has one target per
        // option, the others one per key line, and each target index needs a position object. The
        // radius is entered as a percent and stored as a fraction, so the default 10 becomes 0.10.
        // optionImages, when given, is padded with empty strings to the option count. Markers
        // store x, y and radius as the key; dragimage stores bare targets and keys each one to an
        // option index.
        String image=spec.optString("background"); if(image.isEmpty())throw new Exception("Choose a background picture.");q.put("background",image); JSONArray positions=spec.optJSONArray("positions"), names=type.equals("dragmarkers")?options:lines(spec.optString("keyText")); for(int n=0;n<names.length();n++) if(positions==null || positions.optJSONObject(n)==null) throw new Exception("Position not set for target "+(n+1)+" ("+names.getString(n)+"). Choose it in the target selector, tap the picture or enter percentages, then confirm its position."); double radius=BasicBuilder.number(spec.optString("radiusText","10"),"Enter an accepted target radius.")/100.0; if(radius<0.02||radius>0.25)throw new Exception("Accepted radius must be 2–25%."); JSONArray targets=new JSONArray(),key=new JSONArray(); JSONArray pictures=spec.optJSONArray("optionImages"); if(pictures!=null){JSONArray images=new JSONArray();for(int j=0;j<options.length();j++)images.put(pictures.optString(j,""));q.put("optionImages",images);} for(int i=0;i<names.length();i++){JSONObject p=positions.getJSONObject(i);double x=p.getDouble("x"),y=p.getDouble("y");if(!Double.isFinite(x)||!Double.isFinite(y)||x<0||x>1||y<0||y>1)throw new Exception("Target must be on the picture.");if(type.equals("dragmarkers"))key.put(new JSONObject().put("x",x).put("y",y).put("r",radius));else{targets.put(new JSONObject().put("x",x).put("y",y));key.put(find(options,names.getString(i)));}} if(type.equals("dragimage"))q.put("targets",targets);return q.put("correct",key);
    }
    /**
     * Returns the first option equal to value after both are trimmed; a label absent from the
     * options is rejected.
     */
    static int find(JSONArray options,String value) throws Exception{for(int i=0;i<options.length();i++)if(value.trim().equals(options.getString(i).trim()))return i;throw new Exception("Correct label is not in the draggable options: "+value);}
    /** Replace calculated and random matching questions that carry a spec with fixed drawn forms. */
    static void resolveQuiz(JSONObject quiz,String seed)throws Exception{JSONArray q=quiz.getJSONArray("questions");for(int i=0;i<q.length();i++){JSONObject it=q.getJSONObject(i);String t=it.getString("type");if(it.has("spec")&&(t.startsWith("calc_")||t.equals("randommatching"))){JSONObject resolved=build(it.getJSONObject("spec"),seed+"|"+it.getString("id"));if(it.has("sourceId"))resolved.put("sourceId",it.getString("sourceId"));q.put(i,resolved);}}}
    /**
     * Returns a copy with calculated and matching types renamed to number, choice and matching, so
     * the existing checks and grading apply. dragtext becomes missingwords with one gap per key
     * entry, or, when correct is absent, one per [[n]] marker in the text, each offering the
     * question's options. Other types are copied unchanged.
     */
    static JSONObject alias(JSONObject q) throws Exception {JSONObject a=new JSONObject(q.toString());String t=q.getString("type");String s=t.equals("calc_simple")||t.equals("calc_advanced")?"number":t.equals("calc_choice")?"choice":t.equals("randommatching")?"matching":null;if(s!=null){a.put("type",s);}else if(t.equals("dragtext")){a.put("type","missingwords");JSONArray gaps=new JSONArray();int n=q.has("correct")?q.getJSONArray("correct").length():tokenCount(q.getString("text"));for(int i=0;i<n;i++)gaps.put(new JSONObject().put("options",q.getJSONArray("options")));a.put("gaps",gaps);}return a;}
    /**
     * Counts markers of the form [[digits]]; text without any gives 0.
     */
    static int tokenCount(String text){Matcher m=Pattern.compile("\\[\\[[0-9]+\\]\\]").matcher(text);int n=0;while(m.find())n++;return n;}
    /**
     * Image and marker questions are checked here: 1–12 distinct nonblank labels, a valid
     * background, an image list matching the options in length with blank entries allowed, and
     * 1–12 targets on the picture. Only the teacher check reads the key: marker keys need a point
     * and a radius of 0.02–0.25, and dragimage keys must be valid option indices used at most
     * once.
     */
    static void validate(JSONObject q,boolean teacher) throws Exception {String t=q.getString("type"); if(t.equals("dragimage")||t.equals("dragmarkers")){JSONArray options=q.getJSONArray("options");if(options.length()<1||options.length()>12)throw new Exception("Use 1–12 draggable items.");Set<String> seen=new HashSet<String>();for(int i=0;i<options.length();i++)if(!seen.add(required(options.getString(i)).toLowerCase(Locale.ROOT)))throw new Exception("Use different draggable labels.");String image=q.getString("background");checkImage(image); JSONArray pictures=q.optJSONArray("optionImages");if(pictures!=null){if(pictures.length()!=options.length())throw new Exception("Image list does not match option list.");for(int i=0;i<pictures.length();i++)if(!pictures.getString(i).isEmpty())checkImage(pictures.getString(i));} int n=t.equals("dragmarkers")?options.length():q.getJSONArray("targets").length();if(n<1||n>12)throw new Exception("Use 1–12 targets.");if(t.equals("dragimage"))for(int i=0;i<n;i++)point(q.getJSONArray("targets").getJSONObject(i));if(teacher){JSONArray key=q.getJSONArray("correct");if(key.length()!=n)throw new Exception("Invalid target key.");Set<Integer> used=new HashSet<Integer>();for(int i=0;i<n;i++) if(t.equals("dragmarkers")){JSONObject p=key.getJSONObject(i);point(p);double r=p.getDouble("r");if(!Double.isFinite(r)||r<0.02||r>0.25)throw new Exception("Invalid marker radius.");} else {GapQuestions.index(key.get(i),options.length(),false);if(!used.add(key.getInt(i)))throw new Exception("Use each image label once in the correct key.");}}return;}
        // Other types go through alias; apart from dragtext they are validated as the sole
        // question of a throwaway quiz, with sourceId removed from the copy first.
        JSONObject a=alias(q); if(t.equals("dragtext")){GapQuestions.validate(a,teacher);return;} a.remove("sourceId"); Engine.validate(new JSONObject().put("id","validation").put("title","Validation").put("questions",new JSONArray().put(a)),teacher);}
    /**
     * Accepts only base64 text of at most 600000 characters whose decoded bytes number at least 16
     * and begin with one of two fixed signatures. The inner throw is caught too, so every failure
     * after the first check reports the same message.
     */
    static void checkImage(String image)throws Exception{if(image.length()>600000||!image.matches("[A-Za-z0-9+/=]+"))throw new Exception("Invalid or oversized embedded image.");try{byte[] b=Base64.getDecoder().decode(image);if(b.length<16||(((b[0]&255)!=255||(b[1]&255)!=216||(b[2]&255)!=255)&&((b[0]&255)!=137||b[1]!=80||b[2]!=78||b[3]!=71||b[4]!=13||b[5]!=10||b[6]!=26||b[7]!=10)))throw new Exception();}catch(Exception e){throw new Exception("Invalid embedded image.");}}
    /**
     * Coordinates are fractions of the picture, finite and within 0 to 1 inclusive.
     */
    static void point(JSONObject p)throws Exception{double x=p.getDouble("x"),y=p.getDouble("y");if(!Double.isFinite(x)||!Double.isFinite(y)||x<0||x>1||y<0||y>1)throw new Exception("Marker coordinates must be on the picture.");}
    /**
     * Drag responses give one entry per target. For dragimage each entry is an option index
     * checked by GapQuestions.index with blanks allowed; -1 may repeat but a real index may not,
     * and a hit is an exact key match. For markers a null entry counts as unplaced, otherwise a
     * hit needs the drop within the key radius by straight-line distance. The result is hits over
     * targets, so 2 of 3 gives about 0.667.
     */
    static double fraction(JSONObject q,Object value)throws Exception{String t=q.getString("type");if(t.equals("dragimage")||t.equals("dragmarkers")){if(!(value instanceof JSONArray))throw new Exception("Invalid drag-and-drop response.");JSONArray a=(JSONArray)value,key=q.getJSONArray("correct");if(a.length()!=key.length())throw new Exception("Wrong number of drag targets.");int hits=0;Set<Integer> used=new HashSet<Integer>();for(int i=0;i<a.length();i++)if(t.equals("dragimage")){GapQuestions.index(a.get(i),q.getJSONArray("options").length(),true);int v=a.getInt(i);if(v!=-1&&!used.add(v))throw new Exception("A draggable image cannot be used twice.");if(v==key.getInt(i))hits++;}else if(!a.isNull(i)){JSONObject p=a.getJSONObject(i),k=key.getJSONObject(i);point(p);if(Math.hypot(p.getDouble("x")-k.getDouble("x"),p.getDouble("y")-k.getDouble("y"))<=k.getDouble("r"))hits++;}return (double)hits/key.length();}
        // Other types are graded through alias; those other than dragtext are scored as a
        // one-question quiz keyed by id, and the score is divided by marks, so 4 of 5 marks
        // returns 0.8.
        JSONObject a=alias(q); if(t.equals("dragtext"))return GapQuestions.fraction(a,value);return Engine.grade(new JSONObject().put("questions",new JSONArray().put(a)),new JSONObject().put(q.getString("id"),value)).getDouble("score")/q.getDouble("marks");}

    /**
     * With a source question, returns a copy of its stored spec and refuses questions that have
     * none. Otherwise builds a new spec with a random id and sample values for every type's
     * fields; the sample ranges yield 56 variants and the sample dataset 3 rows.
     */
    static JSONObject draft(String type,JSONObject source)throws Exception{if(source!=null){JSONObject spec=source.optJSONObject("spec");if(spec==null)throw new Exception("This imported question has no editable recipe; retain its fixed published form.");return new JSONObject(spec.toString());}return new JSONObject().put("id","q-"+UUID.randomUUID()).put("type",type).put("marksText","5").put("text",type.startsWith("calc_")?"Calculate {a} × {b}.":type.equals("dragtext")?"The [[1]] chases the [[2]].":"Match or place the labels correctly.").put("formula","{a}*{b}").put("variablesText","a: 2: 8\nb: 3: 10").put("datasetName","Example dataset").put("datasetText","a,b\n2,3\n4,5\n6,7").put("toleranceText","0").put("distractorsText","{a}+{b}\n{a}*{b}+1\n{a}*{b}+2").put("bankText","hond | dog\nkat | cat\nboom | tree\nhuis | house").put("countText","3").put("optionsText",type.equals("dragtext")?"dog\ncat\ntree":"Roof\nDoor\nTree").put("keyText",type.equals("dragtext")?"dog\ncat":"Roof\nDoor\nTree").put("radiusText","10").put("positions",new JSONArray());}
}
