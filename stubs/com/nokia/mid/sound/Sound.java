package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: a speaker can't be had here, so it keeps the bytes and
 * its state and plays nothing. stop() ends playback and tells the listener.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public final byte[] data;
    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public int getState()
    {
        return state;
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        if (state == SOUND_PLAYING)
        {
            state = SOUND_STOPPED;
            if (listener != null)
            {
                listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }
}
