/*
 * Handles direct quiz delivery to one student. It finds the student by phone hash, builds and
 * seals a challenge bound to a purpose, checks that both sides hold the same challenge fields, and
 * packs and accepts the quiz. It also records whether a saved copy was confirmed. The quiz JSON
 * travels as numbered Base64 frames: chunks produces them and Assembly rebuilds the JSON from
 * them. Both sides rely on the same CHUNK and MAX_BYTES values, because Assembly checks each
 * frame's count and length against them.
 */
package za.co.renvolia;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClassSend {
    /**
     * CHUNK counts raw bytes per frame before Base64 encoding. MAX_BYTES is 4*1024*1024 = 4194304
     * bytes of UTF-8 quiz JSON.
     */
    public static final int CHUNK=12000,MAX_BYTES=4*1024*1024;
    private ClassSend(){}
    /**
     * This is a linear search that compares the hash of each phone with the given hash. It returns
     * the first match and throws if none matches.
     */
    public static JSONObject person(JSONArray array,String hash) throws Exception {
        for(int i=0;i<array.length();i++){JSONObject value=array.getJSONObject(i);
            if(Crypto.hash(value.getString("phone")).equals(hash))return value;}
        throw new Exception("This phone is not assigned to this quiz. Check its registration with the teacher.");
    }
    public static JSONObject challenge(String studentNonce,String binding,String quizId,String digest) throws Exception {
        // The student nonce must be exactly 32 lowercase hex characters. Anything else is rejected
        // before the challenge is built.
        if(!studentNonce.matches("[0-9a-f]{32}"))throw new Exception("Invalid student challenge.");
        return new JSONObject().put("studentNonce",studentNonce).put("nonce",Crypto.randomCode())
            .put("binding",binding).put("quizId",quizId).put("digest",digest);
    }
    public static JSONObject seal(JSONObject challenge,JSONObject person,String purpose) throws Exception {
        // The purpose is prefixed with "class-send-", so open must be called with the same purpose
        // that seal used.
        return Crypto.seal(challenge,person.getString("phone"),person.getString("code"),"class-send-"+purpose);
    }
    public static JSONObject open(JSONObject sealed,String phone,String code,String purpose) throws Exception {
        return Crypto.open(sealed,phone,code,"class-send-"+purpose);
    }
    public static void match(JSONObject reference,JSONObject other) throws Exception {
        // The five challenge fields are required on both sides, because getString throws if either
        // side lacks one.
        for(String key:new String[]{"studentNonce","nonce","binding","quizId","digest"})
            if(!reference.getString(key).equals(other.getString(key)))
                throw new Exception("Delivery authentication did not match. Retry the connection.");
        // Optional result fields must agree whenever either side carries them
        for(String key:new String[]{"kind","resultRevision","receiptGate","confirmSavedReceipt"})
            if((reference.has(key)||other.has(key))&&
                !String.valueOf(reference.opt(key)).equals(String.valueOf(other.opt(key))))
                throw new Exception("Result delivery identity mismatch.");
    }
    public static JSONObject packet(JSONObject quiz,JSONObject recipient) throws Exception {
        // The packet is built through Engine.pack with a single recipient.
        return Engine.pack(quiz,new JSONArray().put(recipient));
    }
    public static JSONObject accept(JSONObject packet,String phone,String code,JSONObject notice,JSONObject quizzes) throws Exception {
        JSONObject opened=Engine.unpack(packet,phone,code);
        // The unpacked quiz id and digest must both match the notice.
        if(!opened.getJSONObject("quiz").getString("id").equals(notice.getString("quizId"))||
            !opened.getString("digest").equals(notice.getString("digest")))
            throw new Exception("Unexpected quiz in class transfer.");
        String id=notice.getString("quizId");
        JSONObject old=quizzes.optJSONObject(id);
        // A stored quiz with the same id is accepted only when its digest is the same. Receiving
        // the same edition again is allowed.
        if(old!=null&&!old.getString("digest").equals(opened.getString("digest")))
            throw new Exception("A different quiz uses this edition. Ask the teacher to publish a new edition.");
        return opened;
    }
    public static boolean sent(JSONObject deliveries,String phone,String digest){
        JSONObject confirmation=deliveries.optJSONObject(phone);
        // A missing confirmation, a different digest, or a savedAt that is absent or zero (optLong
        // gives 0) all count as not sent.
        return confirmation!=null&&digest.equals(confirmation.optString("digest"))&&
            confirmation.optLong("savedAt")>0;
    }
    public static List<JSONObject> chunks(JSONObject quiz) throws Exception {
        byte[] bytes=quiz.toString().getBytes(StandardCharsets.UTF_8);
        if(bytes.length>MAX_BYTES)throw new Exception("Quiz is too large for class sending (4 MB limit per student).");
        // The frame count rounds the size up to whole chunks. 25000 bytes give
        // (25000+11999)/12000=3 frames of 12000, 12000 and 1000 bytes.
        String transfer=Crypto.randomCode();int count=(bytes.length+CHUNK-1)/CHUNK;
        ArrayList<JSONObject> frames=new ArrayList<>();
        // Each frame repeats the transfer id, count and total size, so a receiver can check any
        // frame on its own.
        for(int i=0;i<count;i++)frames.add(new JSONObject().put("type","chunk").put("transfer",transfer)
            .put("count",count).put("index",i).put("size",bytes.length).put("data",Base64.getEncoder()
                .encodeToString(Arrays.copyOfRange(bytes,i*CHUNK,Math.min(bytes.length,(i+1)*CHUNK)))));
        return frames;
    }
    /**
     * Holds the state of one transfer. The first valid frame fixes the transfer id, size and part
     * count, and any frame from a different transfer is then rejected.
     */
    public static final class Assembly {
        private String transfer;private int size;private byte[][] parts;private int received;
        public JSONObject add(JSONObject frame) throws Exception {
            int count=frame.getInt("count"),bytes=frame.getInt("size"),index=frame.getInt("index");
            // The declared count must equal the one chunks would compute for the declared size,
            // and the index must fall inside it.
            if(bytes<=0||bytes>MAX_BYTES||count!=(bytes+CHUNK-1)/CHUNK||index<0||index>=count)
                throw new Exception("Invalid quiz transfer size.");
            if(parts==null){transfer=frame.getString("transfer");size=bytes;parts=new byte[count][];}
            if(!transfer.equals(frame.getString("transfer"))||parts.length!=count||size!=bytes)
                throw new Exception("Mixed quiz transfers. Retry receiving.");
            String encoded=frame.getString("data");
            // The 24000-character limit is checked before decoding. A full 12000-byte chunk
            // encodes to 16000 characters.
            if(encoded.length()>CHUNK*2)throw new Exception("Invalid transfer chunk.");
            byte[] data=Base64.getDecoder().decode(encoded);
            // Each part must have exactly its expected length. For a size of 25000, index 2 must
            // hold 25000-24000=1000 bytes.
            if(data.length!=Math.min(CHUNK,size-index*CHUNK))
                throw new Exception("Incomplete transfer chunk.");
            // A repeated frame is accepted only if its bytes are identical, and it does not raise
            // the received count.
            if(parts[index]!=null){if(!Arrays.equals(parts[index],data))
                throw new Exception("Conflicting transfer chunk.");}
            else{parts[index]=data;received++;}
            // add returns null until every index has arrived, and then joins the parts and parses
            // them as a JSON object.
            if(received!=count)return null;
            byte[] out=new byte[size];
            for(int i=0;i<count;i++)System.arraycopy(parts[i],0,out,i*CHUNK,parts[i].length);
            return new JSONObject(new String(out,StandardCharsets.UTF_8));
        }
    }
}
