/*
 * Thin wrapper over one MIDP RecordStore that turns every failure into a default return value
 * instead of an exception. openStore must run first; it opens the named store, creating it if
 * needed. The read and write methods then act on that store, either with raw byte records or with
 * strings written by writeUTF and read back by readUTF, until closeStore is called.
 */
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

    public void openStore(String name)
    {
        storeName = name;
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception exception) { }
    }

    public byte[] readRecord(int recordId)
    {
        try
        {
            return recordStore.getRecord(recordId);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the new record id, or 0 when the add fails, since real ids start at 1.
     */
    public int addRecord(byte data[])
    {
        int recordId = 0;
        try
        {
            recordId = recordStore.addRecord(data, 0, data.length);
        }
        catch(Exception e) { }
        return recordId;
    }

    /**
     * writeUTF puts a two-byte length before the encoded bytes, so readUtfRecord is the matching
     * reader for these records.
     */
    public int addUtfRecord(String text)
    {
        int recordId = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeUTF(text);
            byte data[] = bytes.toByteArray();
            recordId = recordStore.addRecord(data, 0, data.length);
        }
        catch(Exception e) { }
        return recordId;
    }

    /**
     * Returns null if the record is absent or its bytes are not in addUtfRecord's format.
     */
    public String readUtfRecord(int recordId)
    {
        String text = null;
        try
        {
            byte data[] = recordStore.getRecord(recordId);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            text = in.readUTF();
        }
        catch(Exception e) { }
        return text;
    }

    public int getRecordCount()
    {
        int count = 0;
        try
        {
            count = recordStore.getNumRecords();
        }
        catch(Exception e) { }
        return count;
    }

    public void closeStore()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * Static and independent of openStore. Close the store first, because RMS refuses to delete an
     * open store and this failure is swallowed.
     */
    public static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception e) { }
    }

    private RecordStore recordStore;
    private String storeName;
}
