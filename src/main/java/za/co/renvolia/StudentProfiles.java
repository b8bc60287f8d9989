/*
 * Runs the teacher's student-registration form, keeping the draft in activity.state under
 * profileEditor so it survives redraws and the trip to the system photo picker. edit snapshots the
 * class rows and the student, and show draws the form from that draft. receive loads a chosen
 * picture into the draft and redraws it. The Apply button checks the phone number against this
 * class and other classes, then hands the updated rows to the class list editor. Apply and Cancel
 * both delete the draft. registrationPhone normalises numbers for every comparison, and the static
 * helpers render stored base64 JPEGs.
 */
package za.co.renvolia;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudentProfiles {
    /**
     * Request code passed to startActivityForResult when the photo chooser opens.
     */
    static final int PICK=41;
    private final MainActivity activity;
    StudentProfiles(MainActivity activity){this.activity=activity;}

    void edit(JSONArray rows,int index)throws Exception{
        // A negative index means a new student, who gets a fresh enrolment code from
        // Crypto.randomCode. An existing row is deep-copied through its JSON text, so form edits
        // do not touch the roster before Apply.
        JSONObject student=index<0?new JSONObject().put("code",Crypto.randomCode()):new JSONObject(rows.getJSONObject(index).toString());
        // The draft holds a copy of every row, the index, the class selected when the form opened,
        // the person, and a copy of the current portrait (or an empty photo object when there is
        // none). It is persisted before drawing so the form can be rebuilt after leaving the app.
        JSONObject current=ProfileRules.portrait(activity.state,student);activity.state.put("profileEditor",new JSONObject().put("rows",new JSONArray(rows.toString())).put("index",index).put("classId",activity.state.getString("selectedClass")).put("person",student).put("photo",current==null?new JSONObject():new JSONObject(current.toString())));activity.persist();show();
    }
    void show()throws Exception{
        // Every field is prefilled from the draft's person object, so a redraw after capture keeps
        // what was typed.
        JSONObject editor=activity.object("profileEditor");JSONObject student=editor.getJSONObject("person"),photo=editor.getJSONObject("photo");activity.screen("Teacher · student registration");activity.label("A clear school-uniform photograph is requested, but optional. Missing or unapproved photographs flag the profile without blocking registration or quizzes.");activity.label("Official student name");EditText name=activity.input("Name on school records",student.optString("name"));activity.label("School registration number · optional");EditText schoolNumber=activity.input("Formal school number, e.g. 001234",student.optString("schoolRegistrationNumber"));schoolNumber.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);activity.label("Nickname / preferred name · optional");EditText nickname=activity.input("Nickname",student.optString("nickname"));activity.label("Registered phone number");EditText number=activity.input("+27821234567",student.optString("phone"));number.setInputType(InputType.TYPE_CLASS_PHONE);activity.label("The school registration number is separate from the phone number and the private app enrolment code. Adding these details does not change quiz access.");
        if(!photo.optString("jpeg").isEmpty()){showImage(activity,photo.getString("jpeg"));}else{activity.label("Profile incomplete · photograph requested. Quizzes remain available.");}
        // The approval box is disabled while there is no photo. capture copies the typed fields
        // and the approval state into the draft and persists it. Each button runs capture first,
        // so redraws and the picker do not lose typing.
        CheckBox approved=new CheckBox(activity);approved.setText("I confirm this is a clear photograph of this student, neatly dressed in school uniform");approved.setChecked(photo.optBoolean("uniformApproved"));approved.setEnabled(!photo.optString("jpeg").isEmpty());activity.addControl(approved);MainActivity.Job capture=()->{student.put("name",name.getText().toString().trim()).put("schoolRegistrationNumber",schoolNumber.getText().toString().trim()).put("nickname",nickname.getText().toString().trim()).put("phone",number.getText().toString().trim());photo.put("uniformApproved",approved.isChecked());activity.persist();};
        activity.button("Choose / replace profile photograph",()->{capture.run();Intent chooser=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);activity.startActivityForResult(chooser,PICK);});
        // Decodes the photo, turns it 90 degrees, re-encodes it as JPEG at quality 85 and replaces
        // the draft photo. Every turn recompresses the image. Both bitmaps are recycled after
        // encoding.
        if(!photo.optString("jpeg").isEmpty())activity.button("Rotate photograph",()->{capture.run();byte[]bytes=Base64.decode(photo.getString("jpeg"),Base64.DEFAULT);Bitmap source=BitmapFactory.decodeByteArray(bytes,0,bytes.length),turned;Matrix matrix=new Matrix();matrix.postRotate(90);turned=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);ByteArrayOutputStream stream=new ByteArrayOutputStream();turned.compress(Bitmap.CompressFormat.JPEG,85,stream);photo.put("jpeg",Base64.encodeToString(stream.toByteArray(),Base64.NO_WRAP));turned.recycle();source.recycle();activity.persist();show();});
        // A teacher name is required first; without one, the teacher screen opens and returns here
        // through show. The chosen reason is stored with the photo and approval is cleared. A
        // checked position of -1 falls back to the first reason.
        if(!photo.optString("jpeg").isEmpty())activity.button("Remove photograph · request replacement",()->{capture.run();if(Behaviour.teacher(activity.state).optString("name").trim().isEmpty()){new BehaviourScreens(activity).teacher(this::show);return;}String[]reasons={"Wrong student","Unclear photograph","Outdated photograph","Replacement requested"};new AlertDialog.Builder(activity).setTitle("Remove photograph and record responsibility").setSingleChoiceItems(reasons,0,null).setNegativeButton("Cancel",null).setPositiveButton("Remove from form",(dialog,index)->activity.safe(()->{int choice=((AlertDialog)dialog).getListView().getCheckedItemPosition();photo.remove("jpeg");photo.put("uniformApproved",false).put("removalReason",reasons[choice>=0?choice:0]);activity.persist();show();})).show();});
        // The class check stops a draft opened for one class being written into another. In the
        // loop, another row with the same phone is an error when editing. When adding, the draft
        // is dropped and the classmate who already has that number is opened instead.
        activity.button("Apply student registration",()->{capture.run();if(!activity.state.getString("selectedClass").equals(editor.getString("classId")))throw new Exception("The selected class changed. Reopen this student's registration.");String phone=registrationPhone(student.getString("phone"));student.put("phone",phone);if(student.optString("name").isEmpty())throw new Exception("Enter the student's name.");JSONArray updated=new JSONArray(editor.getJSONArray("rows").toString());int selected=editor.getInt("index");for(int i=0;i<updated.length();i++){if(i==selected||!phone.equals(registrationPhone(updated.getJSONObject(i).getString("phone"))))continue;if(selected>=0)throw new Exception("That phone number is already in this class.");activity.state.remove("profileEditor");activity.persist();activity.classStudent(updated,i,false);return;}
        // Runs only for a new student or a changed number. If another class holds that number,
        // editing fails. Adding instead appends a copy of that existing profile, keeping its code,
        // in place of the typed details and photo.
        if(selected<0||!phone.equals(registrationPhone(updated.getJSONObject(selected).getString("phone")))){JSONObject existing=existingStudent(phone,editor.getString("classId"));if(existing!=null){JSONObject linked=new JSONObject(existing.toString());if(selected>=0)throw new Exception("That number belongs to another student. Add their existing profile instead.");updated.put(linked);Engine.roster(updated);activity.state.remove("profileEditor");activity.persist();activity.classListEditor(updated);return;}}
        // Otherwise the typed student is added or replaces its row, and Engine.roster is applied
        // to the list. The draft photo is then saved against the student with the current time,
        // before the draft is removed.
        if(selected<0)updated.put(new JSONObject(student.toString()));else updated.put(selected,new JSONObject(student.toString()));Engine.roster(updated);ProfileRules.savePhoto(activity.state,student,photo,System.currentTimeMillis());activity.state.remove("profileEditor");activity.persist();activity.classListEditor(updated);});
        // Reopens the class list from the snapshot taken in edit, discarding every change made in
        // this form.
        activity.button("Cancel registration edits",()->{JSONArray restored=new JSONArray(editor.getJSONArray("rows").toString());activity.state.remove("profileEditor");activity.persist();activity.classListEditor(restored);});
    }
    /**
     * Strips spaces, parentheses and hyphens, then rewrites a ten-digit local number that starts
     * with 0 in +27 form. For example, "082 123 4567" becomes "0821234567" and then "+27821234567"
     * before Crypto.phone is applied.
     */
    static String registrationPhone(String input){String number=input.trim().replaceAll("[\\s()\\-]","");if(number.matches("0[0-9]{9}"))number="+27"+number.substring(1);return Crypto.phone(number);}
    /**
     * Scans every class except the selected one for a student whose normalised phone matches.
     * Several matches are allowed only if they share one enrolment code; differing codes throw.
     * Returns the last match, or null when there is none.
     */
    private JSONObject existingStudent(String phone,String selectedClass)throws Exception{JSONObject classes=activity.object("classes");JSONObject found=null;for(Iterator<String>classIds=classes.keys();classIds.hasNext();){String classId=classIds.next();if(classId.equals(selectedClass))continue;JSONArray students=classes.getJSONObject(classId).getJSONArray("students");for(int i=0;i<students.length();i++){JSONObject candidate=students.getJSONObject(i);if(!phone.equals(registrationPhone(candidate.getString("phone"))))continue;if(found!=null&&!found.getString("code").equals(candidate.getString("code")))throw new Exception("This number has conflicting enrolment codes in other classes. Check the existing records first.");found=candidate;}}return found;}
    /**
     * Shows the picture as a 64 dp square above the button text. Bad base64 or undecodable bytes
     * leave the button unchanged.
     */
    static void setThumbnail(Button view,String encoded){try{byte[]bytes=Base64.decode(encoded,Base64.DEFAULT);Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);if(bitmap==null)return;Drawable drawable=new BitmapDrawable(view.getResources(),bitmap);int size=(int)(64*view.getResources().getDisplayMetrics().density);drawable.setBounds(0,0,size,size);view.setCompoundDrawables(null,drawable,null,null);}catch(IllegalArgumentException ignored){}}

    void receive(Uri uri)throws Exception{
        // Only a teacher with an open draft can receive a photo, because the draft is where it
        // goes. The stream is read in 8 KB chunks and stops with an error once the total would
        // pass 12 MB (12,582,912 bytes).
        if(!activity.state.optString("role").equals("teacher")||!activity.state.has("profileEditor"))throw new Exception("Reopen the student registration form and choose the photograph again.");byte[]bytes;try(InputStream input=activity.getContentResolver().openInputStream(uri);ByteArrayOutputStream buffer=new ByteArrayOutputStream()){if(input==null)throw new Exception("Cannot read this picture.");byte[]part=new byte[8192];int read;while((read=input.read(part))!=-1){if(buffer.size()+read>12*1024*1024)throw new Exception("Choose a photograph smaller than 12 MB.");buffer.write(part,0,read);}bytes=buffer.toByteArray();}
        // A bounds-only decode checks the size first; an unreadable image reports -1 there and
        // fails the 240 × 240 check. The sample size doubles until the longest side is at most
        // 1024: a 4000 × 3000 photo gives 4000, 2000, 1000, so 4, decoding to 1000 × 750. The
        // ratio then caps the longest side at 512 (0.512 gives 512 × 384) and never enlarges. The
        // new photo replaces the whole photo object, so approval resets to false and any removal
        // reason is dropped.
        BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);if(bounds.outWidth<240||bounds.outHeight<240)throw new Exception("Choose a clear photograph at least 240 × 240 pixels.");BitmapFactory.Options sample=new BitmapFactory.Options();sample.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/sample.inSampleSize>1024)sample.inSampleSize*=2;Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,sample);if(bitmap==null)throw new Exception("This image format could not be opened. Choose a JPEG or PNG photograph.");float ratio=Math.min(1f,512f/Math.max(bitmap.getWidth(),bitmap.getHeight()));Bitmap scaled=Bitmap.createScaledBitmap(bitmap,Math.max(1,Math.round(bitmap.getWidth()*ratio)),Math.max(1,Math.round(bitmap.getHeight()*ratio)),true);ByteArrayOutputStream output=new ByteArrayOutputStream();scaled.compress(Bitmap.CompressFormat.JPEG,85,output);if(scaled!=bitmap)scaled.recycle();bitmap.recycle();activity.object("profileEditor").put("photo",new JSONObject().put("jpeg",Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP)).put("uniformApproved",false));activity.persist();show();
    }
    /**
     * Height is capped at 220 dp with the aspect ratio kept. A null decode adds nothing, while any
     * exception adds a label asking for the photo again.
     */
    static void showImage(MainActivity activity,String encoded){try{byte[]bytes=Base64.decode(encoded,Base64.DEFAULT);Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);if(bitmap==null)return;ImageView image=new ImageView(activity);image.setImageBitmap(bitmap);image.setAdjustViewBounds(true);image.setMaxHeight((int)(220*activity.getResources().getDisplayMetrics().density));image.setContentDescription("Private student registration photograph");activity.addControl(image);}catch(Exception ignored){activity.label("Photograph could not be displayed. Choose it again.");}}
}
