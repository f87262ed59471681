package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: only the member this MIDlet calls.
 */
public interface DirectGraphics
{
    void setARGBColor(int argb);
}
