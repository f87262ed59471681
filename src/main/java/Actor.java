/*
 * Represents a map or battle character whose stats, sprite layout and scripts come from a
 * key=value text entry in a pak archive. The constructor reads that text once through
 * readConfigValue and the typed readers, slices the sprite sheet into frames, then drops the text
 * and resets the position. After that, move and tryStep change the world coordinates (x, y) and
 * the screen coordinates, while setFacing and turn choose the sprite row. draw and drawPortrait
 * pick a frame from facing, frameCount and frameIndex, each clamped to the last frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    /**
     * Column within the current facing row; move cycles it from 0 to frameCount-1.
     */
    public int frameIndex;
    public int animTick;
    public int step;
    /**
     * Direction 1 to 4; draw uses facing-1 as the sprite row.
     */
    public byte facing;
    /**
     * A value of 1 puts the portrait on the right at x 90; anything else puts it on the left at x
     * 20.
     */
    public int facingSide;
    public int energy;
    public int expRate;
    public int width;
    public int height;
    /**
     * The hit box offset from x,y, taken with width and height from the tokens of the FR key.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Position at the previous draw; draw advances animTick only when x or y differ from it.
     */
    public int lastDrawX;
    public int lastDrawY;
    public int x;
    public int y;
    public Image frames[];
    private String configText;
    public boolean hostile;
    public boolean active;
    public boolean alive;
    public int screenY;
    public int screenX;
    public String imagePath;
    public String eventScript;
    public String defeatScript;
    public int id;
    public String name;
    public int hp;
    public int mp;
    public int level;
    public int maxHp;
    public int money;
    public int attackPower;
    public int defense;
    public int maxMp;

    // Returns the text after '=' of the first line containing the key, up to the next carriage return
    private String readConfigValue(String key)
    {
        String value = null;
        int valueStart = 0;
        int valueEnd = 0;
        int keyAt;
        // The key is found as a plain substring of the whole text. The value starts after the
        // first '=' at or after that match.
        if((keyAt = configText.indexOf(key)) >= 0)
        {
            for(int pos = keyAt; pos < configText.length(); pos++)
                if(configText.charAt(pos) == '=')
                {
                    valueStart = pos + 1;
                    break;
                }

            // valueStart stays 0 when no '=' follows the key, because a real value always starts
            // at index 1 or later.
            if(valueStart == 0)
                return null;
            for(int pos = valueStart; pos < configText.length(); pos++)
            {
                if(configText.charAt(pos) != '\r' && pos != configText.length() - 1)
                    continue;
                valueEnd = pos;
                break;
            }

            return configText.substring(valueStart, valueEnd);
        }
        else
        {
            return null;
        }
    }

    public Actor(String fileName, int actorId)
    {
        PakFile pak;
        // Id 0 reads from the common archive, and any other id reads from the current map's
        // archive.
        if(actorId == 0)
            pak = iApp.commonPak;
        else
            pak = GameScreen.mapArchive;
        configText = pak.getStringAt(pak.indexOf(fileName));
        id = actorId;
        name = readString("NM", "X");
        level = readInt("LV", 1);
        energy = readInt("E", 10);
        money = readInt("MO", 10);
        hp = readInt("HP", 10);
        maxHp = readInt("XP", 10);
        mp = readInt("MP", 10);
        maxMp = readInt("XM", 10);
        attackPower = readInt("AK", 10);
        defense = readInt("DF", 10);
        frameWidth = readInt("WI", 24);
        frameHeight = readInt("HE", 24);
        expRate = readInt("XR", 1);
        frameCount = readInt("RF", 1);
        step = readInt("SZ", 4);
        hostile = readBoolean("IA", false);
        // For FR=2,20,20,4 the string becomes "2,20,20,4,", and tokens 1 to 4 give offsetX 2,
        // offsetY 20, width 20 and height 4.
        String frameStr = (new StringBuffer()).append(readString("FR", "0,0,0,0")).append(",").toString();
        imagePath = readString("IM", "");
        eventScript = readString("SF", "");
        offsetX = GameUtil.parseIntOrZero(GameUtil.getToken(frameStr, 1, ","));
        offsetY = GameUtil.parseIntOrZero(GameUtil.getToken(frameStr, 2, ","));
        width = GameUtil.parseIntOrZero(GameUtil.getToken(frameStr, 3, ","));
        height = GameUtil.parseIntOrZero(GameUtil.getToken(frameStr, 4, ","));
        frames = GameScreen.loadFrames(pak, imagePath, 0, frameWidth, frameHeight);
        // After this line configText is null, so the read methods work only during construction.
        configText = null;
        System.gc();
        resetState();
    }

    public boolean containsPoint(int px, int py)
    {
        return px >= x + offsetX && py >= y + offsetY && px <= x + offsetX + width && py <= y + offsetY + height;
    }

    public void draw(Graphics g, int tx, int ty)
    {
        int bob = 0;
        // animTick is kept at or below 10000 by wrapping it to 0.
        if(animTick > 10000)
            animTick = 0;
        if(lastDrawX != x || lastDrawY != y)
            animTick++;
        // An ellipse of the hit box is filled in the current color before the sprite so it sits
        // underneath. It is shifted down 2 pixels and made 2 pixels shorter.
        g.fillArc(x + tx + offsetX, y + ty + offsetY + 2, width, height - 2, 0, 360);
        // For example, facing 3, frameCount 2 and frameIndex 1 select frame 5. The index is
        // clamped to the last frame if the sheet is shorter.
        int frame = (facing - 1) * frameCount + frameIndex;
        if(frame >= frames.length)
            frame = frames.length - 1;
        // Only a single-frame actor with expRate 4 bobs, rising 1 pixel on each odd animTick.
        if(active && expRate == 4 && frameCount == 1)
            bob = animTick % 2;
        GameUtil.drawImageIfPresent(g, frames[frame], x + tx, y + ty - bob);
        lastDrawX = x;
        lastDrawY = y;
    }

    public void draw(Graphics g)
    {
        drawPortrait(g, 0, 0);
    }

    public void drawPortrait(Graphics g, int tx, int ty)
    {
        // Rows 1 and 3 are the facing-2 and facing-4 rows of the sheet. Both are clamped to the
        // last frame, as in draw.
        int walkIdx = 1 * frameCount + frameIndex;
        int battleIdx = 3 * frameCount + frameIndex;
        if(walkIdx >= frames.length)
            walkIdx = frames.length - 1;
        if(battleIdx >= frames.length)
            battleIdx = frames.length - 1;
        if(facingSide == 1)
            GameUtil.drawImageIfPresent(g, frames[walkIdx], 90 + tx, 50 + ty);
        else
            GameUtil.drawImageIfPresent(g, frames[battleIdx], 20 + tx, 50 + ty);
    }

    public boolean readBoolean(String key, boolean defaultVal)
    {
        String value = null;
        if((value = readConfigValue(key)) == null)
            return defaultVal;
        // Any value other than FALSE, in any letter case, reads as true, including an empty value.
        return value.trim().toUpperCase().compareTo("FALSE") != 0;
    }

    public int readInt(String key, int defaultVal)
    {
        String value = null;
        // A blank value falls back to the default, but text that fails to parse becomes 0 through
        // parseIntOrZero.
        if((value = readConfigValue(key)) == null || value.trim().compareTo("") == 0)
            return defaultVal;
        else
            return GameUtil.parseIntOrZero(value);
    }

    public String readString(String key, String defaultVal)
    {
        String value = null;
        // The default is used only when the key is absent, and a blank default then returns null.
        // A key that is present with an empty value returns an empty string.
        if((value = readConfigValue(key)) == null)
        {
            value = defaultVal;
            if(value.trim().length() <= 0)
                return null;
        }
        return value.trim();
    }

    public void resetState()
    {
        screenY = 0;
        screenX = 0;
        y = 0;
        x = 0;
        facing = 1;
        alive = true;
        active = true;
    }

    public void move(int dir)
    {
        frameIndex++;
        // The frame column advances on every call, even for a dir outside 1 to 4 that moves
        // nothing.
        if(frameIndex >= frameCount)
            frameIndex = 0;
        // Directions are 1 up, 2 right, 3 down and 4 left, with y decreasing for up.
        switch(dir)
        {
        case 1:
            y -= step;
            break;

        case 3:
            y += step;
            break;

        case 2:
            x += step;
            break;

        case 4:
            x -= step;
            break;
        }
    }

    public void tryStep(int dir, int minX, int minY, int maxX, int maxY)
    {
        // Each bound is checked before stepping, so the screen coordinate can pass it by up to
        // step-1. With screenX 98, maxX 100 and step 4, screenX ends at 102.
        switch(dir)
        {
        case 1:
            if(screenY > minY)
            {
                screenY -= step;
                move(dir);
            }
            break;

        case 2:
            if(screenX < maxX)
            {
                screenX += step;
                move(dir);
            }
            break;

        case 3:
            if(screenY < maxY)
            {
                screenY += step;
                move(dir);
            }
            break;

        case 4:
            if(screenX > minX)
            {
                screenX -= step;
                move(dir);
            }
            break;
        }
    }

    public void setFacing(int dir)
    {
        // Values outside 1 to 4 leave facing unchanged.
        switch(dir)
        {
        case 1:
            facing = 1;
            break;

        case 2:
            facing = 2;
            break;

        case 3:
            facing = 3;
            break;

        case 4:
            facing = 4;
            break;
        }
    }

    public void turn(int dir)
    {
        // Sets facing to the opposite of dir; for example, dir 2 (right) gives facing 4 (left).
        switch(dir)
        {
        case 1:
            facing = 3;
            break;

        case 2:
            facing = 4;
            break;

        case 3:
            facing = 1;
            break;

        case 4:
            facing = 2;
            break;
        }
    }
}
