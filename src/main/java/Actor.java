import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
    public int frameWidth;
    public int maxHealth;
    public int frameCount;
    public int frameIndex;
    public int animTick;
    public int step;
    public byte facing;
    public int facingSide;
    public int energy;
    public int expRate;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int lastDrawX;
    public int lastDrawY;
    public int x;
    public int y;
    public Image frames[];
    private String configText;
    public boolean invincible;
    public boolean active;
    public boolean alive;
    public int posX;
    public int posY;
    public String imagePath;
    public String imageSetPath;
    public String label;
    public int kind;
    public String name;
    public int hp;
    public int mp;
    public int level;
    public int xp;
    public int money;
    public int attackPower;
    public int defense;
    public int maxMp;

    // Returns the text after '=' of the first line containing the key, up to the next carriage return
    private String readConfigValue(String s)
    {
        String s1 = null;
        int i = 0;
        int j = 0;
        int k;
        if((k = configText.indexOf(s)) >= 0)
        {
            for(int l = k; l < configText.length(); l++)
                if(configText.charAt(l) == '=')
                {
                    i = l + 1;
                    break;
                }

            if(i == 0)
                return null;
            for(int i1 = i; i1 < configText.length(); i1++)
            {
                if(configText.charAt(i1) != '\r' && i1 != configText.length() - 1)
                    continue;
                j = i1;
                break;
            }

            return new String(configText.substring(i, j));
        }
        else
        {
            return null;
        }
    }

    public Actor(String s, int i)
    {
        PakFile pakfile;
        if(i == 0)
            pakfile = iApp.commonPak;
        else
            pakfile = GameScreen.mapArchive;
        configText = pakfile.getStringAt(pakfile.indexOf(s));
        kind = i;
        name = readString("NM", "X");
        level = readInt("LV", 1);
        energy = readInt("E", 10);
        money = readInt("MO", 10);
        hp = readInt("HP", 10);
        xp = readInt("XP", 10);
        mp = readInt("MP", 10);
        maxMp = readInt("XM", 10);
        attackPower = readInt("AK", 10);
        defense = readInt("DF", 10);
        frameWidth = readInt("WI", 24);
        maxHealth = readInt("HE", 24);
        expRate = readInt("XR", 1);
        frameCount = readInt("RF", 1);
        step = readInt("SZ", 4);
        invincible = readBoolean("IA", false);
        String s1 = (new StringBuffer()).append(readString("FR", "0,0,0,0")).append(",").toString();
        imagePath = readString("IM", "");
        imageSetPath = readString("SF", "");
        offsetX = GameUtil.parseIntOrZero(GameUtil.getToken(s1, 1, ","));
        offsetY = GameUtil.parseIntOrZero(GameUtil.getToken(s1, 2, ","));
        width = GameUtil.parseIntOrZero(GameUtil.getToken(s1, 3, ","));
        height = GameUtil.parseIntOrZero(GameUtil.getToken(s1, 4, ","));
        frames = GameScreen.loadFrames(pakfile, imagePath, 0, frameWidth, maxHealth);
        configText = null;
        System.gc();
        resetState();
    }

    public boolean containsPoint(int i, int j)
    {
        return i >= x + offsetX && j >= y + offsetY && i <= x + offsetX + width && j <= y + offsetY + height;
    }

    public void draw(Graphics g, int i, int j)
    {
        int k = 0;
        if(animTick > 10000)
            animTick = 0;
        if(lastDrawX != x || lastDrawY != y)
            animTick++;
        g.fillArc(x + i + offsetX, y + j + offsetY + 2, width, height - 2, 0, 360);
        int l = (facing - 1) * frameCount + frameIndex;
        if(l >= frames.length)
            l = frames.length - 1;
        if(active && expRate == 4 && frameCount == 1)
            k = animTick % 2;
        GameUtil.drawImageIfPresent(g, frames[l], x + i, y + j - k);
        lastDrawX = x;
        lastDrawY = y;
    }

    public void draw(Graphics g)
    {
        drawPortrait(g, 0, 0);
    }

    public void drawPortrait(Graphics g, int i, int j)
    {
        int k = 1 * frameCount + frameIndex;
        int l = 3 * frameCount + frameIndex;
        if(k >= frames.length)
            k = frames.length - 1;
        if(l >= frames.length)
            l = frames.length - 1;
        if(facingSide == 1)
            GameUtil.drawImageIfPresent(g, frames[k], 90 + i, 50 + j);
        else
            GameUtil.drawImageIfPresent(g, frames[l], 20 + i, 50 + j);
    }

    public boolean readBoolean(String s, boolean flag)
    {
        String s1 = null;
        if((s1 = readConfigValue(s)) == null)
            return flag;
        return s1.trim().toUpperCase().compareTo("FALSE") != 0;
    }

    public int readInt(String s, int i)
    {
        String s1 = null;
        if((s1 = readConfigValue(s)) == null || s1.trim().compareTo("") == 0)
            return i;
        else
            return GameUtil.parseIntOrZero(s1);
    }

    public String readString(String s, String s1)
    {
        String s2 = null;
        if((s2 = readConfigValue(s)) == null)
        {
            s2 = s1;
            if(s2.trim().length() <= 0)
                return null;
        }
        return s2.trim();
    }

    public void resetState()
    {
        posX = 0;
        posY = 0;
        y = 0;
        x = 0;
        facing = 1;
        alive = true;
        active = true;
    }

    public void move(int i)
    {
        frameIndex++;
        if(frameIndex >= frameCount)
            frameIndex = 0;
        switch(i)
        {
        case 1: // '\001'
            y -= step;
            break;

        case 3: // '\003'
            y += step;
            break;

        case 2: // '\002'
            x += step;
            break;

        case 4: // '\004'
            x -= step;
            break;
        }
    }

    public void tryStep(int i, int j, int k, int l, int i1)
    {
        switch(i)
        {
        case 1: // '\001'
            if(posX > k)
            {
                posX -= step;
                move(i);
            }
            break;

        case 2: // '\002'
            if(posY < l)
            {
                posY += step;
                move(i);
            }
            break;

        case 3: // '\003'
            if(posX < i1)
            {
                posX += step;
                move(i);
            }
            break;

        case 4: // '\004'
            if(posY > j)
            {
                posY -= step;
                move(i);
            }
            break;
        }
    }

    public void setFacing(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            facing = 1;
            break;

        case 2: // '\002'
            facing = 2;
            break;

        case 3: // '\003'
            facing = 3;
            break;

        case 4: // '\004'
            facing = 4;
            break;
        }
    }

    public void turn(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            facing = 3;
            break;

        case 2: // '\002'
            facing = 4;
            break;

        case 3: // '\003'
            facing = 1;
            break;

        case 4: // '\004'
            facing = 2;
            break;
        }
    }
}
