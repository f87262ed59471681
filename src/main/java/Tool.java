/*
 * Static helpers for splitting delimited strings, measuring and wrapping text in the small bold
 * system font, drawing outlined text and a gradient border, cutting a sprite sheet into frames,
 * and decoding UTF-8 bytes. splitField combines indexOfNth, which finds where a 1-based field
 * starts, with nthIndexEnd, which finds where it ends.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tool
{



    private Tool()
    {
    }

    /**
     * Returns the offset just after the (nth - 1)th delimiter, or -1 if there are fewer: for
     * "10,20,30," with delimiter ",", nth 3 gives 6.
     */
    public static int indexOfNth(String str, int nth, String delim)
    {
        if(nth < 1)
            return -1;
        if(nth == 1)
            return 0;
        int count = 1;
        for(int offset = 0;;)
        {
            int pos = str.indexOf(delim, offset);
            count++;
            if(pos == -1)
                return -1;
            offset = pos + delim.length();
            if(count == nth)
                return offset;
        }

    }

    /**
     * The bytes are read big-endian: {0, 0, 1, 2} gives 258. A length other than 4 only prints a
     * warning before the array is indexed.
     */
    public static int bytesToInt(byte bytes[])
    {
        if(bytes.length != 4)
            System.out.println("Tool.byteToInt Error!");
        return bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
    }

    /**
     * Draws a one-pixel frame around the rectangle, without its corners, in colours where red and
     * green both equal (colorVal + 10 * offset) mod 256 and blue is 0, so the shade steps along
     * each edge: colorVal 100 at offset 20 gives 44. The first loop draws the top edge left to
     * right and the bottom edge right to left. The second loop reuses col, now px + width - 1, for
     * the right edge and, through col - width + 1 = px, for the left edge.
     */
    public static void drawPattern(Graphics g, int colorVal, int px, int py, int width, int height)
    {
        int gr = colorVal;
        int gb = 0;
        int row = py + 1;
        int col = px + 1;
        int offset = 0;
        int off = 10;
        while(col <= (px + width) - 2) 
        {
            gr = ((colorVal + (offset * off)) % 256);
            gb = ((colorVal + (offset * off)) % 256);
            g.setColor(gr, gb, 0);
            g.drawLine(col, row - 1, col, row - 1);
            g.drawLine((px + width) - offset - 2, row + height - 2, (px + width) - offset - 2, row + height - 2);
            offset++;
            col++;
        }
        offset = 0;
        while(row <= (py + height) - 2) 
        {
            gr = ((colorVal + (offset * off)) % 256);
            gb = ((colorVal + (offset * off)) % 256);
            g.setColor(gr, gb, 0);
            g.drawLine(col, row, col, row);
            g.drawLine((col - width) + 1, (py + height) - offset - 2, (col - width) + 1, (py + height) - offset - 2);
            offset++;
            row++;
        }

    }

    public static void drawImageCentered(Graphics g, Image img, int x, int y)
    {
        // (x, y) is the image's top-left corner.
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the text four times, each offset by one pixel, in the outline colour, then once in
     * place in the fill colour, which leaves the graphics colour set to the fill.
     */
    public static void drawOutlinedText(Graphics g, String txt, int x, int y, int outlineR, int outlineG, int outlineB, int fillR, int fillG, int fillB)
    {
        g.setColor(outlineR, outlineG, outlineB);
        g.drawString(txt, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(txt, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(txt, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(txt, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(fillR, fillG, fillB);
        g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the position of the nth delimiter, or the string length if there are fewer: for
     * "10,20,30," and nth 3 it is 8, so splitField yields "30".
     */
    public static int nthIndexEnd(String str, int nth, String delim)
    {
        if(nth < 1)
            return -1;
        int count = 0;
        for(int offset = 0;;)
        {
            int pos = str.indexOf(delim, offset);
            count++;
            if(pos == -1)
                return str.length();
            if(count == nth)
                return pos;
            offset = pos + delim.length();
        }

    }

    public static String splitField(String str, int nth, String delim)
    {
        int start = indexOfNth(str, nth, delim);
        // Without enough delimiters the whole input comes back unchanged.
        if(start == -1)
            return str;
        else
            return str.substring(start, nthIndexEnd(str, nth, delim));
    }

    public static String[] wrapText(String text, int maxWidth)
    {
        int cursor = 0;
        int lastPos = 0;
        int segCount = 0;
        int lineCount = 0;
        Vector segments = new Vector();
        // The same font as smallTextWidth so measurements agree.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for(int i = 0; i < text.length(); i++)
        {
            segCount += font.charWidth(text.charAt(i));
            // The character that reaches maxWidth is not in the emitted line but starts the next
            // one; a newline ends a line and is skipped.
            if(segCount >= maxWidth || text.charAt(i) == '\n')
            {
                segments.addElement(text.substring(cursor, i));
                cursor = i;
                if(text.charAt(i) == '\n')
                    cursor++;
                lastPos = i;
                segCount = 0;
                lineCount++;
            }
        }

        // Empty text adds nothing here, so the result is an empty array.
        if(lastPos < text.length())
        {
            int trailStart = lastPos;
            if(text.charAt(lastPos) == '\n')
                trailStart++;
            segments.addElement(text.substring(trailStart, text.length()));
        }
        String result[] = new String[segments.size()];
        for(int j = 0; j < segments.size(); j++)
            result[j] = (String)segments.elementAt(j);

        return result;
    }

    public static Image[] splitImage(Image source, int startX, int frameW, int frameH)
    {
        // Frames are cut row-major. With a 72 by 48 sheet, 24-pixel frames and startX 0 there are
        // six frames; at i = 3 startX is -72, so the sheet is drawn at (0, -24), showing the
        // fourth cell (first column, second row).
        int cols = source.getWidth() / frameW;
        int rows = source.getHeight() / frameH;
        Image frames[] = new Image[cols * rows];
        for(int i = 0; i < cols * rows; i++)
        {
            // Each frame starts as a fully transparent ARGB image, so transparent parts of the
            // sheet stay transparent.
            frames[i] = DirectUtils.createImage(frameW, frameH, 0);
            int srcX = startX % source.getWidth();
            int srcY = (startX / source.getWidth()) * frameH;
            frames[i].getGraphics().drawImage(source, srcX, srcY, Graphics.TOP | Graphics.LEFT);
            startX -= frameW;
        }

        source = null;
        System.gc();
        return frames;
    }

    public static int smallTextWidth(String str)
    {
        int total = 0;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for(int i = 0; i < str.length(); i++)
            total += font.charWidth(str.charAt(i));

        return total;
    }

    public static int largeTextWidth(String str)
    {
        int total = 0;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        for(int i = 0; i < str.length(); i++)
            total += font.charWidth(str.charAt(i));

        return total;
    }

    public static int parseIntSafe(String str)
    {
        // Blank input gives 0. Other text goes to Integer.valueOf untrimmed, which throws
        // NumberFormatException when it is not a plain signed integer.
        if(str.trim().length() == 0 || str.length() <= 0)
            return 0;
        else
            return Integer.valueOf(str).intValue();
    }

    public static String decodeUtf8(byte raw[], int offset, int len)
    {
        int pos = 0;
        int idx = 0;
        char chars[] = new char[len * 2];
        do
            try
            {
                if(pos >= len)
                    break;
                char ch;
                // A set top bit starts a multibyte sequence; bit 0x20 then selects the three-byte
                // form, otherwise the two-byte form.
                if((raw[pos + offset] & 0x80) != 0)
                {
                    if((raw[pos + offset] & 0x20) != 0)
                    {
                        char c = (char)((raw[pos + offset] & 0xf) << 12);
                        c += (char)((raw[(pos + 1) + offset] & 0x3f) << 6);
                        c += (char)(raw[(pos + 2) + offset] & 0x3f);
                        ch = c;
                        pos += 3;
                    } else
                    {
                        char c = (char)((raw[pos + offset] & 0x1f) << 6);
                        c += (char)(raw[(pos + 1) + offset] & 0x3f);
                        ch = c;
                        pos += 2;
                    }
                } else
                {
                    ch = (char)raw[pos + offset];
                    pos++;
                }
                chars[idx++] = ch;
            }
            catch(Exception ex)
            {
                // truncated sequence: stop decoding instead of retrying the same byte forever
                break;
            }
        while(true);
        // The returned string leaves out the first decoded character; when nothing was decoded it
        // is empty.
        return idx > 0 ? new String(chars, 1, idx - 1) : "";
    }



}
