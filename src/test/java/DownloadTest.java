/*
 * Checks that a map pack absent from the jar is fetched over HTTP, kept as record 1 of a store
 * named after it and listed in PACK_DB. It also checks that the pack is then read from that store
 * on later visits and that the star key removes its store. A second test builds a pack in memory,
 * stores it, and reads it back with PackReader, checking the pack layout byte by byte. The first
 * test sets the MIDlet's HTTP proxy to a local PackServer, so its requests reach that server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The far map's pack (m3.pak) is in no jar: LoadPack downloads it from the pack server stand-in,
 * reached as the HTTP proxy on a free local port, stores it and opens it.
 */
public class DownloadTest
{
  static RpgEngine game()
  {
    return MainCanvas.startScene;
  }

  /**
   * Changes map by setting the map variable and rerunning /Start.spt, then sets the script state
   * to 3. Map n loads pack m(n+1).pak, so go(2) asks for m3.pak.
   */
  static void go(int map)
  {
    game().runCommand("set(map," + map + ")");
    game().loadScript("/Start.spt");
    game().setScriptState(3);
  }

  @Test
  public void aPackNotInTheJarIsDownloadedStoredListedOpenedAndDeletedByStar() throws Exception
  {
    File folder = new File("target/netpacks");
    // Port 0 lets the system pick a free port. The two proxy properties then send the MIDlet's
    // HTTP requests to this server, which answers with the file named by the request path's last
    // part.
    HttpServer server = PackServer.start(folder, 0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    Phone.newGame(1);

    go(2);
    // Runs at most 10 frames to reach state 117. It then polls in real time, up to 200 sleeps of
    // 50 ms, without running frames, until the script state is back at 3.
    Phone.framesUntil(new Phone.Condition()
    {
      public boolean holds()
      {
        return game().state == 117;
      }
    }, 10);
    Phone.waitFor(new Phone.Condition()
    {
      public boolean holds()
      {
        return RpgEngine.scriptState == 3;
      }
    });
    Phone.idle();
    server.stop(0);
    assertEquals("m3.pak", RpgEngine.savePath);
    assertEquals(10, game().mapCols);
    assertEquals("隐士", game().getNpc(1).name);
    RecordStore store = RecordStore.openRecordStore("m3.pak", false);
    assertArrayEquals(Files.readAllBytes(new File(folder, "m3.pak").toPath()), store.getRecord(1));
    store.closeRecordStore();
    RecordStore list = RecordStore.openRecordStore("PACK_DB", false);
    assertEquals(1, list.getNumRecords());
    list.closeRecordStore();

    // The server is already stopped, so the second visit to map 2 can only read m3.pak from its
    // record store. The map still has 10 columns and statusText stays empty.
    RpgEngine.statusText = "";
    go(1);
    Phone.idle();
    go(2);
    Phone.idle();
    assertEquals("", RpgEngine.statusText);
    assertEquals(10, game().mapCols);

    // After loadGameAssets, KEY_STAR removes the m3.pak store while the PACK_DB list store
    // remains.
    Phone.canvas.loadGameAssets();
    Phone.press(Canvas.KEY_STAR);
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("m3.pak"));
    assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("PACK_DB"));
  }

  /** A stored pack of over 32 KB whose header ends with its last name and no separator. */
  @Test
  public void aStoredPackIsReadWholeWithItsLastNameAndItsText() throws Exception
  {
    // Booting is enough here, because PackReader reads the record store itself and no game is
    // started.
    Phone.boot();
    String[] names = {"a.spt", "b.i", "c.i"};
    // Two 20000-byte files take the pack past 32 KB. The script begins with a UTF-8 byte order
    // mark, and getTextByName returns the text without it.
    byte[][] files = {"\uFEFFsay(x)".getBytes("UTF-8"), new byte[20000], new byte[20000]};
    files[2][19999] = 7;
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(header);
    // Each header entry is a 4-byte length followed by the name's bytes. A carriage return sits
    // between names but not after the last one, so the last name must end at the header's end.
    for (int i = 0; i < names.length; i++)
    {
      h.writeInt(files[i].length);
      h.writeBytes(names[i]);
      if (i < names.length - 1)
      {
        h.write('\r');
      }
      body.write(files[i]);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream pack = new DataOutputStream(bytes);
    // The layout is total length (counting these three 12-byte ints), header size, file count,
    // then header and bodies. Here the header is 3×4 + 11 name bytes + 2 separators = 25, and the
    // bodies are 9 + 20000 + 20000 = 40009, so the first int is 40046.
    pack.writeInt(12 + header.size() + body.size());
    pack.writeInt(header.size());
    pack.writeInt(names.length);
    header.writeTo(pack);
    body.writeTo(pack);
    RecordStore store = RecordStore.openRecordStore("t.pak", true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();

    // The store is deleted right after construction, yet the asserts still pass, so the reader
    // holds the bytes it read when built.
    PackReader reader = new PackReader("t.pak");
    RecordStore.deleteRecordStore("t.pak");
    assertTrue(reader.loaded);
    assertEquals("say(x)", reader.getTextByName("/a.spt"));
    // The 7 in the very last byte shows the data past 32 KB is read whole.
    assertEquals(7, reader.getFile("/c.i")[19999]);
  }
}
