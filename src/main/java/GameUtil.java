import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil
{
  public static byte[] HEADER_BYTES = { 45, 74, 97, 114 };

  public static int textWidth(String s)
  {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int i = 0;
    for (int j = 0; j < s.length(); j++) {
      i += font.charWidth(s.charAt(j));
    }
    return i;
  }

  public static String getToken(String s, int nth, String s1)
  {
    int i;
    if ((i = findNthDelimiter(s, nth, s1)) == -1) {
      return null;
    }
    int k;
    k = findDelimiterPos(s, nth, s1);
    return new String(s.substring(i, k));
  }

  public static int findNthDelimiter(String s, int nth, String s1)
  {
    int k = 0;
    if (nth < 1)
      return -1;
    if (nth == 1) {
      return 0;
    }
    int l = 1;
    do {
      if ((k = s.indexOf(s1, k)) == -1)
        return -1;
      k += s1.length();
      if (++l == nth)
      {
        return k;
      }
    }
    while (true);
  }

  public static int findDelimiterPos(String s, int nth, String s1)
  {
    int k = 0;
    if (nth < 1) {
      return -1;
    }
    int l = 0;
    do {
      if ((k = s.indexOf(s1, k)) == -1) {
        return s.length();
      }
      if (++l == nth) {
        return k;
      }
      k += s1.length();
    } while (true);
  }

  public static int parseIntOrZero(String s)
  {
    try
    {
      if ((s.trim().length() == 0) || (s.length() <= 0)) {
        return 0;
      }
      return Integer.valueOf(s).intValue();
    }
    catch (Exception ex) {
    }
    return 0;
  }

  // Decodes UTF-8 bytes; the first decoded character is left out of the result
  public static String decodeUtf8(byte[] buf, int start, int len)
  {
    int l = 0;
    char ac[] = new char[len * 2];
    int o = 0;
    do
    {
      if (l >= len) {
        break;
      }
      try
      {
        char c1;
        if ((buf[(l + start)] & 0x80) != 0)
        {
          if ((buf[(l + start)] & 0x20) != 0)
          {
            c1 = (char)(((buf[(l + start)] & 0xF) << '\f') + ((buf[(1 + l + start)] & 0x3F) << '\006'));
            c1 = (char)(c1 + (buf[(2 + l + start)] & 0x3F));
            l += 3;
          }
          else
          {
            c1 = (char)(((buf[(start + l)] & 0x1F) << '\006') + (buf[(1 + start + l)] & 0x3F));
            l += 2;
          }
        }
        else
        {
          c1 = (char)buf[(start + l)];
          l++;
        }
        ac[o] = c1;
        o++;
      }
      catch (Exception exception)
      {
      }
    }
    while (true);

    return o > 0 ? new String(ac, 1, o - 1) : "";
  }

  private GameUtil()
  {
  }

  public static void drawImageIfPresent(Graphics g, Image image, int x, int y)
  {
    if (image != null)
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static String[] wrapText(String s, int wrapWidth)
  {
    int i = 0;
    int k = 0;
    int l = 0;
    int i1 = 0;
    Vector vector = new Vector();
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    for (int j = 0; j < s.length(); j++) {
      l += font.charWidth(s.charAt(j));
      if ((l >= wrapWidth) || (s.charAt(j) == '\n')) {
        k = j;
        vector.addElement(new String(s.substring(i, k)));
        i = j;
        if (s.charAt(j) == '\n') {
          i++;
        }
        i1++;
        l = 0;
      }
    }

    if (k < s.length()) {
      if (s.charAt(k) == '\n') {
        k++;
      }
      vector.addElement(new String(s.substring(k, s.length())));
    }

    String as[] = new String[vector.size()];
    for (int j1 = 0; j1 < vector.size(); j1++)
      as[j1] = ((String)vector.elementAt(j1));

    return as;
  }

  public static void drawOutlinedText(Graphics g, String s, int x, int y, int outlineR, int outlineG, int outlineB, int midR, int midG, int midB)
  {
    g.setColor(outlineR, outlineG, outlineB);
    g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(midR, midG, midB);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawGradientBorder(Graphics g, int startColor, int x, int y, int width, int height)
  {
    int i = 0;
    int j = 0;
    for (int k = x + 1; k <= x + width - 2; k++) {
      i = (startColor + j * 10) % 256;
      g.setColor(i, i, 0);
      g.drawLine(k, y + 0, k, y + 0);
      g.drawLine(x + width - j - 2, y + height - 1, x + width - j - 2, y + height - 1);
      j++;
    }

    j = 0;
    for (int l = y + 1; l <= y + height - 2; l++) {
      i = (startColor + j * 10) % 256;
      g.setColor(i, i, 0);
      g.drawLine(x + width - 1, l, x + width - 1, l);
      g.drawLine(x + 0, y + height - j - 2, x + 0, y + height - j - 2);
      j++;
    }
  }

  public static Image[] splitImage(Image image, int offset, int imageWidth, int imageHeight)
  {
    int k = image.getWidth() / imageWidth;
    int l = image.getHeight() / imageHeight;
    Image aimage[] = new Image[k * l];
    for (int i1 = 0; i1 < k * l; i1++) {
      aimage[i1] = DirectUtils.createImage(imageWidth, imageHeight, 0);
      int j1 = offset % image.getWidth();
      int k1 = offset / image.getWidth() * imageHeight;
      Graphics g = aimage[i1].getGraphics();
      g.drawImage(image, j1, k1, Graphics.TOP | Graphics.LEFT);
      offset -= imageWidth;
    }

    image = null;
    System.gc();
    return aimage;
  }

  public static int bytesToInt(byte abyte0[])
  {
    if (abyte0.length != 4);
    return abyte0[0] << 24 | (abyte0[1] & 0xFF) << 16 | (abyte0[2] & 0xFF) << 8 | abyte0[3] & 0xFF;
  }
}
