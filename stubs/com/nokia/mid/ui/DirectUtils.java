package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils on MicroEmulator: only the members this MIDlet calls.
 */
public class DirectUtils
{
    /** MIDP colours have no alpha: the colour is set with its alpha dropped. */
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void setARGBColor(int argb)
            {
                g.setColor(argb & 0xffffff);
            }
        };
    }

    /**
     * A mutable image filled with argb. MicroEmulator's mutable images are opaque, so the image's
     * pixels are swapped for ones with an alpha channel, which stay transparent where alpha is 0.
     */
    public static Image createImage(int w, int h, int argb)
    {
        Image image = Image.createImage(w, h);
        BufferedImage pixels = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                pixels.setRGB(x, y, argb);
            }
        }
        try
        {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception e)
        {
            throw new IllegalStateException("not MicroEmulator's mutable image: " + e);
        }
        return image;
    }
}
