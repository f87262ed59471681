/*
 * Static helpers for measuring and wrapping text in the small bold system font, splitting
 * delimited strings into 1-based tokens, parsing integers leniently, decoding UTF-8, slicing
 * sprite sheets, and a few drawing routines. getToken takes a token's start from findNthDelimiter
 * and its end from findDelimiterPos. Actor combines it with parseIntOrZero to read comma-separated
 * numbers.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil
{
  public static byte[] HEADER_BYTES = { 45, 74, 97, 114 };

  /**
   * Measures with the same font as wrapText, so the widths the two methods compute agree.
   */
  public static int textWidth(String str)
  {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int total = 0;
    for (int i = 0; i < str.length(); i++) {
      total += font.charWidth(str.charAt(i));
    }
    return total;
  }

  /**
   * Tokens are 1-based. getToken("5,6,7,", 2, ",") starts after the first comma at index 2 and
   * ends at the second comma at index 3, giving "6". Asking for a token beyond the last delimiter
   * plus one gives null.
   */
  public static String getToken(String str, int nth, String delim)
  {
    int start;
    if ((start = findNthDelimiter(str, nth, delim)) == -1) {
      return null;
    }
    int end = findDelimiterPos(str, nth, delim);
    return str.substring(start, end);
  }

  /**
   * Returns the index just after the (nth-1)th delimiter, or 0 for nth 1. Returns -1 when nth is
   * below 1 or the string holds too few delimiters.
   */
  public static int findNthDelimiter(String str, int nth, String delim)
  {
    int offset = 0;
    if (nth < 1)
      return -1;
    if (nth == 1) {
      return 0;
    }
    int count = 1;
    do {
      if ((offset = str.indexOf(delim, offset)) == -1)
        return -1;
      offset += delim.length();
      if (++count == nth)
      {
        return offset;
      }
    }
    while (true);
  }

  /**
   * Returns the index of the nth delimiter, or the string's length when there are fewer, so the
   * last token runs to the end.
   */
  public static int findDelimiterPos(String str, int nth, String delim)
  {
    int offset = 0;
    if (nth < 1) {
      return -1;
    }
    int count = 0;
    do {
      if ((offset = str.indexOf(delim, offset)) == -1) {
        return str.length();
      }
      if (++count == nth) {
        return offset;
      }
      offset += delim.length();
    } while (true);
  }

  public static int parseIntOrZero(String str)
  {
    try
    {
      // Blank input gives 0. Null, or text that Integer.valueOf rejects, throws an exception that
      // is caught, which also gives 0.
      if ((str.trim().length() == 0) || (str.length() <= 0)) {
        return 0;
      }
      return Integer.valueOf(str).intValue();
    }
    catch (Exception ex) {
    }
    return 0;
  }

  // Decodes UTF-8 bytes; the first decoded character is left out of the result
  public static String decodeUtf8(byte[] buf, int start, int len)
  {
    int pos = 0;
    // Each decoded char consumes at least one byte, so len*2 slots are always enough.
    char chars[] = new char[len * 2];
    int count = 0;
    do
    {
      if (pos >= len) {
        break;
      }
      try
      {
        char ch;
        // A byte with the top bit clear is a single ASCII char. Otherwise bit 0x20 selects a
        // three-byte sequence (4+6+6 bits) over a two-byte one (5+6 bits); for example, bytes E4
        // B8 AD give (4<<12)+(0x38<<6)+0x2D = 0x4E2D.
        if ((buf[(pos + start)] & 0x80) != 0)
        {
          if ((buf[(pos + start)] & 0x20) != 0)
          {
            ch = (char)(((buf[(pos + start)] & 0xF) << 12) + ((buf[(1 + pos + start)] & 0x3F) << 6));
            ch = (char)(ch + (buf[(2 + pos + start)] & 0x3F));
            pos += 3;
          }
          else
          {
            ch = (char)(((buf[(start + pos)] & 0x1F) << 6) + (buf[(1 + start + pos)] & 0x3F));
            pos += 2;
          }
        }
        else
        {
          ch = (char)buf[(start + pos)];
          pos++;
        }
        chars[count] = ch;
        count++;
      }
      catch (Exception exception)
      {
      }
    }
    while (true);

    return count > 0 ? new String(chars, 1, count - 1) : "";
  }

  private GameUtil()
  {
  }

  public static void drawImageIfPresent(Graphics g, Image image, int x, int y)
  {
    if (image != null)
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static String[] wrapText(String text, int wrapWidth)
  {
    int cursor = 0;
    int lastPos = 0;
    int lineWidth = 0;
    int lineCount = 0;
    Vector lines = new Vector();
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    for (int j = 0; j < text.length(); j++) {
      lineWidth += font.charWidth(text.charAt(j));
      // A line breaks when its accumulated width reaches wrapWidth or at a newline. A char that
      // overflows starts the next line, while a newline is skipped.
      if ((lineWidth >= wrapWidth) || (text.charAt(j) == '\n')) {
        lastPos = j;
        lines.addElement(text.substring(cursor, lastPos));
        cursor = j;
        if (text.charAt(j) == '\n') {
          cursor++;
        }
        lineCount++;
        lineWidth = 0;
      }
    }

    // Adds the tail after the last break, stepping over a newline found at that break. With no
    // breaks at all, lastPos is 0 and the whole text becomes one line.
    if (lastPos < text.length()) {
      if (text.charAt(lastPos) == '\n') {
        lastPos++;
      }
      lines.addElement(text.substring(lastPos, text.length()));
    }

    String result[] = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++)
      result[i] = ((String)lines.elementAt(i));

    return result;
  }

  public static void drawOutlinedText(Graphics g, String txt, int x, int y, int outlineR, int outlineG, int outlineB, int midR, int midG, int midB)
  {
    // The text is stamped in the outline color one pixel left, right, up and down, then once in
    // the middle color on top.
    g.setColor(outlineR, outlineG, outlineB);
    g.drawString(txt, x - 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(txt, x + 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(txt, x, y - 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(txt, x, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(midR, midG, midB);
    g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawGradientBorder(Graphics g, int startColor, int x, int y, int width, int height)
  {
    int color = 0;
    int offset = 0;
    // Colors ramp up from startColor by 10 per pixel and wrap at 256. The top edge is drawn left
    // to right and the bottom edge right to left with the same colors, and the four corner pixels
    // stay unpainted.
    for (int col = x + 1; col <= x + width - 2; col++) {
      color = (startColor + offset * 10) % 256;
      g.setColor(color, color, 0);
      g.drawLine(col, y + 0, col, y + 0);
      g.drawLine(x + width - offset - 2, y + height - 1, x + width - offset - 2, y + height - 1);
      offset++;
    }

    offset = 0;
    // The right edge runs downward and the left edge upward, using the same color ramp.
    for (int row = y + 1; row <= y + height - 2; row++) {
      color = (startColor + offset * 10) % 256;
      g.setColor(color, color, 0);
      g.drawLine(x + width - 1, row, x + width - 1, row);
      g.drawLine(x + 0, y + height - offset - 2, x + 0, y + height - offset - 2);
      offset++;
    }
  }

  public static Image[] splitImage(Image image, int offset, int imageWidth, int imageHeight)
  {
    int cols = image.getWidth() / imageWidth;
    int rows = image.getHeight() / imageHeight;
    Image frames[] = new Image[cols * rows];
    // Each frame starts as a transparent image (ARGB 0) and draws the whole sheet shifted so the
    // wanted cell lands at 0,0. offset moves one cell left per frame. With a 48-wide sheet,
    // 24-pixel cells and offset 0, the shifts are (0,0), (-24,0), then (0,-24) for the second row.
    for (int i = 0; i < cols * rows; i++) {
      frames[i] = DirectUtils.createImage(imageWidth, imageHeight, 0);
      int srcX = offset % image.getWidth();
      int srcY = offset / image.getWidth() * imageHeight;
      Graphics g = frames[i].getGraphics();
      g.drawImage(image, srcX, srcY, Graphics.TOP | Graphics.LEFT);
      offset -= imageWidth;
    }

    image = null;
    System.gc();
    return frames;
  }

  public static int bytesToInt(byte bytes[])
  {
    // Combines the bytes big-endian. The sign of bytes[0] only fills bits that the shift by 24
    // already covers, and the other bytes are masked to 0 to 255.
    return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
  }
}
