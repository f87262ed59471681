/*
 * Wraps one RMS record store that holds strings, each stored as a modified-UTF-8 record. open must
 * run before the other instance methods. Every failure is printed and turned into a neutral result
 * rather than thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordStorage {

    private String storeName;




    private RecordStore store;





    public static void deleteStore(String storeName) {
    
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(storeName).append(" - ").append(e.getMessage()).toString());
        }
    }

  
    public void open(String storeName) {
        this.storeName = storeName;
        try {
            // Passing true creates the store when it does not exist; on failure store stays null,
            // and later calls fall into their catch blocks.
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
         
            System.out.println(new StringBuffer().append("open ").append(this.storeName).append(" error:").append(e.getMessage()).toString());
        }
    }

 
    public void close() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {

            System.out.println(new StringBuffer().append("close ").append(this.storeName).append(" error:").append(e.getMessage()).toString());
        }
    }


    public int getRecordCount() {
        int cnt = 0;
        try {
            cnt = this.store.getNumRecords();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("getNumRecord error:").append(e.getMessage()).toString());
        }
        return cnt;
    }

    /**
     * Returns the new record's ID, or 0 when writing fails; RMS IDs start at 1, so 0 never names a
     * record.
     */
    public int addRecord(String s) {
    	
        int len = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            //将数据写入字节数组
            dos.writeUTF(s);
            byte[] rData = baos.toByteArray();
            
            //将该字节数组放到最大索引的记录点
            len = this.store.addRecord(rData, 0, rData.length);
        } catch (Exception e) {
            System.out.println("Engine Error:addRecord");
        }
        return len;
    }


    /**
     * i is a record ID, not a zero-based index; a missing ID, or a record not in the form
     * addRecord writes, gives null.
     */
    public String getRecord(int i) {
       
        String s = null;
        try {
            byte[] data = this.store.getRecord(i);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            s = dis.readUTF();
        } catch (Exception e) {
            System.out.println("Engine Error:getRecord");
        }
        return s;

    }
}
