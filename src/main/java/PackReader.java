/*
 * Loads a resource pack from the JAR, or, when the resource is absent, from record 1 of a record
 * store with the same name. The stream starts with three 4-byte ints: total pack size, header
 * length and file count. The header comes next and is parsed into parallel name, offset and size
 * arrays; the remaining file data is read whole into one byte array. Lookups scan the names and
 * return raw bytes, an Image or text, each sliced from that array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PackReader
{

  /** 存放数据库里面的打包数据 */
  private byte[] data;

  /** 是否加载成功 */
  public boolean loaded;

  /** 每个文件的名称 */
  private byte[][] names;

  /** 每个文件的大小及位置 */
  private int[] offsets;
  /**
   * Length of each entry; as a short it caps an entry at 32767 bytes.
   */
  private short[] sizes;

  /** 存储的包文件总字节数*/
  private int packSize;

  /** 存储的包文件描述信息字节数 */
  private int infoSize;

  /** 存储的子文件个数 */
  private int fileCount;

  public PackReader(String packFileName)
  {
    InputStream fis = null;
    try
    {
      /** 先从JAR包中加载资源文件 */
      fis = getClass().getResourceAsStream(packFileName);
      // available() throws NullPointerException when getResourceAsStream returned null, which
      // sends a missing resource to the catch.
      fis.available();
      loaded = true;
    } catch (Exception error)
    {
      /** 找不到则置加载为\"失败\"并报错 */
      loaded = false;
      System.out.println("Jar Not Found Pack:" + packFileName);
    }

    if (!loaded)
    {
      /** 如果从JAR包中加载素材失败，则从RMS中加载 */
      try
      {
        // Opening with create set to true makes an empty store if none exists, which then takes
        // the not-found branch.
        RecordStore rs = RecordStore.openRecordStore(packFileName, true);
        if (rs.getNumRecords() > 0)
        {
          fis = new ByteArrayInputStream(rs.getRecord(1));
          loaded = true;
        } else
        {
          System.out.println("RMS Not Found Pack:" + packFileName);
        }
        rs.closeRecordStore();
      } catch (RecordStoreException error)
      {
        System.out.println("Pack RMS Open " + packFileName + " error:"
            + error.getMessage());
      }
    }
    /** 已找到 */
    if (loaded)
    {
      try
      {
        System.out.println("----------" + packFileName + "----------");
        byte[] buffer = new byte[4];
        fis.read(buffer);
        packSize = Tool.bytesToInt(buffer);//解析出存储的包文件总字节数
        System.out.println("Pack Size:" + packSize);
        fis.read(buffer);
        infoSize = Tool.bytesToInt(buffer);//解析出存储的包文件描述信息字节数
        System.out.println("Pack infoBytes:" + infoSize);
        fis.read(buffer);
        fileCount = Tool.bytesToInt(buffer);//解析出存储的子文件个数
        System.out.println("Pack files:" + fileCount);
        byte[] headerData = new byte[infoSize];
        new DataInputStream(fis).readFully(headerData);
        parseHeader(headerData);//解析头文件
        // Data length is the total minus the header and the 12 bytes of the three leading ints;
        // for example, 1000 - 100 - 12 = 888.
        data = new byte[packSize - infoSize - 12];
        new DataInputStream(fis).readFully(data);
        fis.close();
        fis = null;
        System.gc();
        /** 成功 */
        loaded = true;
      } catch (java.io.IOException error)
      {
        loaded = false;
        System.out.println("readData Error!");
      }
    }
  }

  /**
   * 比较二进制索引与文件名
   * @param index
   * @param fileName
   */
  private boolean matchEntry(int index, byte[] fileName)
  {
    //如果文件名大小不相等
    if (names[index].length != fileName.length - 1)
    {
      return false;
    }
    //如果名称的字节大小一样，再判断每个字节的值相不相等
    for (int i = 1; i < fileName.length; i++)
    {
      //如果每个字节的值不相等
      if (names[index][i - 1] != fileName[i])
        return false;
    }
    return true;
  }

  /**
   * 获取二进制数据
   * @param fileName String
   * @return byte[]
   */
  public byte[] getFile(String fileName)
  {
    //获取文件名索引
    int fileIndex = indexOf(fileName);
    //创建一个新的字符缓冲区
    byte[] buffer = new byte[sizes[fileIndex]];
    int size = buffer.length;
    //循环获取数据
    for (int i = 0; i < size; i++)
    {
      buffer[i] = data[offsets[fileIndex] + i];
    }
    return buffer;
  }

  /**
   * 获取文件名索引
   * @param fileName String
   * @return int
   */
  public int indexOf(String fileName)
  {
    // Names are compared as bytes in the platform's default encoding.
    byte[] buffer = fileName.getBytes();
    int size = offsets.length;
    for (int i = 0; i < size; i++)
    {
      if (matchEntry(i, buffer))
      {
        return i;
      }
    }
    throw new PackException(fileName + " not found");
  }

  /**
   * 解析头文件
   * @param data byte[]
   */
  private void parseHeader(byte[] data)
  {
    names = new byte[fileCount][];
    offsets = new int[fileCount];
    sizes = new short[fileCount];

    int index = 0;//索引
    int last = 0;//上一个分隔符的位置+1
    int offset = 0;
    int headerSize = 0;
    //循环识别所有分隔符
    for (int i = 0; i < data.length; i++)
    {
      if (data[i] == 13 || i == data.length - 1)
      {
        headerSize = i - last - (data[i] == 13 ? 4 : 3);
        // A separator that leaves no name bytes is skipped.
        if (headerSize <= 0)
        {
          continue;
        }
        // Builds the size with the first byte most significant; the short cast keeps only the low
        // 16 bits.
        sizes[index] = (short) (data[last] << 24 | data[last + 1] << 16 |
                                data[last + 2] << 8 | data[last + 3] & 0xFF);
        offsets[index] = offset;
        offset += sizes[index];
        names[index] = new byte[headerSize];
        for (int j = 0; j < headerSize; j++)
        {
          names[index][j] = data[last + 4 + j];
        }

        last = i + 1;
        index++;
      }
    }
  }

  /**
   * 加载图片
   * @param fileName String
   * @return Image
   */
  public Image getImage(String fileName)
  {
    Image img = null;
    int fileIndex = indexOf(fileName);
    try
    {
      // Decodes straight from the shared array using the entry's offset and length; a decode
      // failure is logged and returns null, while an unknown name still throws from indexOf.
      img = Image.createImage(data, offsets[fileIndex], sizes[fileIndex]);

    } catch (Exception error)
    {
      System.out.println("Pack LoadImage error, " + error.getMessage() + " " +
                         fileName + ", index:" + fileIndex);
      return null;
    }
    return img;
  }

  /**
   * 获取文件文字内容
   * @param index int
   * @return String
   */
  public String getText(int index)
  {
    // Takes an index rather than a name and decodes the entry's byte range with Tool.decodeUtf8.
    return Tool.decodeUtf8(data, offsets[index], sizes[index]);
  }


  /**
   * 根据文件名获取文件文字内容
   * @param fileName String
   * @return String
   */
  public String getTextByName(String fileName)
  {
    return getText(indexOf(fileName));
  }
}
