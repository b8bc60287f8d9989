/*
 * Packs a short MP4 video so that only students on a roster can open it. issue reads the stream,
 * checks its size and MP4 header, and seals the video bytes under one random key. It gives each
 * student that key in a grant sealed with the student's own phone and code. ticket opens the grant
 * for the device's own phone, and decode then uses the grant's key to open the media. decode needs
 * the grant that ticket returns.
 */
package za.co.renvolia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClassVideos {
    static final String KIND="class-video";
    static final int PICK=73;
    private static final int MAX_BYTES=8*1024*1024;
    /**
     * The media is sealed with these fixed values in the phone and context positions, so only the
     * random key changes from one video to another.
     */
    private static final String MEDIA_NAMESPACE="+27000000000",MEDIA_CONTEXT="class-video-media";
    private ClassVideos(){}
    static JSONObject issue(String title,JSONArray roster,InputStream video) throws Exception {
        Engine.roster(roster);
        if(video==null)throw new Exception("Die video kon nie oopmaak nie.");
        ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int read;
        while((read=video.read(buffer))!=-1){
            // The limit is checked before each write. A read that would take the total past
            // 8*1024*1024 = 8388608 bytes throws.
            if(out.size()+read>MAX_BYTES)throw new Exception("Kies ’n MP4-video van hoogstens 8 MB.");
            out.write(buffer,0,read);
        }
        byte[] bytes=out.toByteArray();
        // MP4 files carry an "ftyp" box type at offset 4
        if(bytes.length<12||bytes[4]!='f'||bytes[5]!='t'||bytes[6]!='y'||bytes[7]!='p')
            throw new Exception("Kies ’n MP4-video.");
        // One key is shared by all grants, and each student's seal differs only in the credentials
        // used.
        String id=UUID.randomUUID().toString(),key=Crypto.randomCode();
        JSONObject entries=new JSONObject();
        // Each student gets the media key sealed with their own credentials
        for(int i=0;i<roster.length();i++){
            JSONObject student=roster.getJSONObject(i);String phone=student.getString("phone");
            JSONObject grant=new JSONObject().put("id",id).put("title",title).put("key",key);
            // Entries are keyed by the phone hash, and ticket looks up its own entry with the same
            // hash.
            entries.put(Crypto.hash(phone),Crypto.seal(grant,phone,student.getString("code"),KIND));
        }
        JSONObject media=new JSONObject().put("id",id)
            .put("bytes",Base64.getEncoder().encodeToString(bytes));
        return new JSONObject().put("version",1).put("kind",KIND).put("id",id)
            .put("entries",entries).put("media",
                Crypto.seal(media,MEDIA_NAMESPACE,key,MEDIA_CONTEXT));
    }
    static JSONObject ticket(JSONObject state,JSONObject packet) throws Exception {
        Engine.version(packet,KIND);String phone=state.getString("phone");
        JSONObject entry=packet.getJSONObject("entries").optJSONObject(Crypto.hash(phone));
        // A null result means this device's phone has no entry in the packet.
        if(entry==null)return null;
        JSONObject value=Crypto.open(entry,phone,state.getString("code"),KIND);
        String id=value.getString("id");
        // The id inside the grant must be 36 characters of hex digits and dashes, and it must
        // equal the packet's outer id.
        if(!id.matches("[0-9a-f-]{36}")||!id.equals(packet.getString("id")))
            throw new Exception("Die video-identifikasie stem nie ooreen nie.");
        return value;
    }
    static byte[] decode(JSONObject packet,JSONObject grant) throws Exception {
        JSONObject media=Crypto.open(packet.getJSONObject("media"),MEDIA_NAMESPACE,
            grant.getString("key"),MEDIA_CONTEXT);
        // The id inside the media must match the grant's id, which ties the key to this particular
        // video.
        if(!grant.getString("id").equals(media.getString("id")))
            throw new Exception("Die video stem nie met die klaslêer ooreen nie.");
        byte[] bytes=Base64.getDecoder().decode(media.getString("bytes"));
        // The size is checked again after decoding, because the bytes come from the packet and not
        // from issue.
        if(bytes.length>MAX_BYTES)throw new Exception("Die klasvideo is groter as 8 MB.");
        return bytes;
    }
}
