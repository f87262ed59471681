/*
 * Loads a packed archive into memory and serves its entries by name as images, text or byte
 * copies. The constructor reads a 12-byte header (total size, index size and entry count). It
 * parses the index into names, lengths and offsets, then reads the remaining entry data into one
 * array. openStream supplies the bytes from a classpath resource, or else from record 1 of a
 * record store with the same name. Every getter finds its entry through indexOf, so the index must
 * be parsed before any lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PakFile
{
    /** Raw entry names (without leading marker byte) */
    private byte[][] entries;
    /** Byte length of each entry's data */
    private short[] lengths;
    /** Byte offset into {@link #data} for each entry */
    public int[] offsets;
    /** Concatenated raw entry data */
    public byte[] data;

    /**
     * Header fields, each built from 4 bytes by GameUtil.bytesToInt; totalSize includes the 12
     * header bytes themselves.
     */
    private int indexSize;
    private int count;
    private int totalSize;
    /**
     * Becomes true only after the header, index and data were all read; it stays false when no
     * stream was found or an IOException occurred.
     */
    public boolean loaded;
    public static byte key = 0x6D;

    public PakFile(String path)
    {
        InputStream in = openStream(path);
        if (in != null)
        {
            try
            {
                byte[] header = new byte[4];
                in.read(header);
                totalSize = GameUtil.bytesToInt(header);

                in.read(header);
                indexSize = GameUtil.bytesToInt(header);

                in.read(header);
                count = GameUtil.bytesToInt(header);

                byte[] index = new byte[indexSize];
                new DataInputStream(in).readFully(index);
                parseIndex(index);

                // Subtracting 12 removes the three 4-byte header fields, e.g. a total of 1000 with
                // an index of 88 leaves 900 data bytes.
                int dataSize = totalSize - indexSize - 12;
                data = new byte[dataSize];
                new DataInputStream(in).readFully(data);

                in.close();
                in = null;
                System.gc();
                loaded = true;
            }
            catch (IOException e)
            {
                loaded = false;
            }
        }
        System.gc();
    }

    public static InputStream openStream(String path)
    {
        // 0 means no stream has been found yet and 1 means one was found.
        int source = 0;
        InputStream result = null;
        try
        {
            result = "o".getClass().getResourceAsStream(path);
            source = (result == null ? 0 : 1);
        }
        catch (Exception e)
        {
            source = 0;
        }
        if (source == 0)
        {
            try
            {
                // Fallback is a record store named after the path, created if absent; only record
                // 1 is read, and an empty store leads to a null return.
                RecordStore rs = RecordStore.openRecordStore(path, true);
                if (rs.getNumRecords() > 0)
                {
                    byte[] saved = rs.getRecord(1);
                    result = new ByteArrayInputStream(saved);
                    source = 1;
                }
                rs.closeRecordStore();
            }
            catch (RecordStoreException ex)
            {
            }
        }
        if (source != 0)
        {
            return result;
        }
        return null;
    }

    public Image getImage(String name)
    {
        int idx = indexOf(name);
        if (idx == -1)
        {
            return null;
        }
        try
        {
            // Decodes straight out of the shared data array; an unknown name or undecodable bytes
            // give null.
            return Image.createImage(data, offsets[idx], lengths[idx]);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public String getString(String name)
    {
        return getStringAt(indexOf(name));
    }

    public String getStringAt(int idx)
    {
        return GameUtil.decodeUtf8(data, offsets[idx], lengths[idx]);
    }

    public byte[] getBytes(String name)
    {
        int idx = indexOf(name);
        // Builds a separate copy, so changes by the caller leave data untouched.
        byte[] copy = new byte[lengths[idx]];
        for (int i = 0; i < copy.length; i++)
        {
            copy[i] = data[offsets[idx] + i];
        }
        return copy;
    }

    public int indexOf(String name)
    {
        byte[] raw = name.getBytes();
        for (int i = 0; i < offsets.length; i++)
        {
            if (matchEntry(i, raw))
            {
                return i;
            }
        }
        return -1;
    }

    private boolean matchEntry(int entryIdx, byte[] raw)
    {
        // The query's first byte is skipped because stored names lack the marker byte, so a 6-byte
        // query matches a 5-byte stored name equal to query bytes 1 to 5.
        if (entries[entryIdx].length != raw.length - 1)
        {
            return false;
        }
        for (int i = 1; i < raw.length; i++)
        {
            if (entries[entryIdx][i - 1] != raw[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Each index segment is 4 length bytes followed by the name. Segments end at '\r', which is
     * not kept in the name, or with the last index byte. Offsets accumulate in index order.
     */
    private void parseIndex(byte[] index)
    {
        entries = new byte[count][];
        offsets = new int[count];
        lengths = new short[count];
        int dataOffset = 0;
        int segmentStart = 0;
        int idx = 0;
        for (int i = 0; i < index.length; i++)
        {
            // A segment closes only if it holds at least one byte beyond its four length bytes;
            // otherwise segmentStart stays put and scanning goes on.
            if (((index[i] == '\r' || i == index.length - 1) && i - segmentStart - 4 > 0))
            {
                // The four bytes are combined high byte first, but the cast to short keeps only
                // the low 16 bits.
                lengths[idx] = (short)((index[segmentStart] << 24) | (index[segmentStart + 1] << 16)
                        | (index[segmentStart + 2] << 8) | (index[segmentStart + 3] & 255));
                offsets[idx] = dataOffset;
                dataOffset += lengths[idx];
                // At '\r' the terminator is left out of the name, while at the last index byte
                // that byte is kept. E.g. with segmentStart 0, a '\r' at 6 gives 2 name bytes (4
                // and 5).
                int nameLen = i - segmentStart - (index[i] == '\r' ? 4 : 3);
                entries[idx] = new byte[nameLen];
                for (int j = 0; j < nameLen; j++)
                {
                    entries[idx][j] = index[segmentStart + 4 + j];
                }
                segmentStart = i + 1;
                idx++;
            }
        }
        System.gc();
    }
}
