import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreWrapper
{

    public RecordStoreWrapper()
    {
    }

    public void openStore(String s)
    {
        storeName = s;
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception exception) { }
    }

    public byte[] readRecord(int i)
    {
        try
        {
            return recordStore.getRecord(i);
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    public int addRecord(byte abyte0[])
    {
        int i = 0;
        try
        {
            i = recordStore.addRecord(abyte0, 0, abyte0.length);
        }
        catch(Exception exception) { }
        return i;
    }

    public int addUtfRecord(String s)
    {
        int i = 0;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeUTF(s);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            i = recordStore.addRecord(abyte0, 0, abyte0.length);
        }
        catch(Exception exception) { }
        return i;
    }

    public String readUtfRecord(int i)
    {
        String s = null;
        try
        {
            byte abyte0[] = recordStore.getRecord(i);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            s = datainputstream.readUTF();
        }
        catch(Exception exception) { }
        return s;
    }

    public int getRecordCount()
    {
        int i = 0;
        try
        {
            i = recordStore.getNumRecords();
        }
        catch(Exception exception) { }
        return i;
    }

    public void closeStore()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    public static void deleteStore(String s)
    {
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception e) { }
    }

    private RecordStore recordStore;
    private String storeName;
}
