/*
 * Models a game character whose stats, sprite size, collision box and event script come from one
 * configuration text in a pack resource. The constructor reads every field through ConfigParser,
 * assigns frames from RpgEngine.loadCachedImages and calls resetState. Movement goes through
 * adjustOffset, which moves a screen offset and calls moveStep to advance the position and the
 * walk frame together. Drawing picks a frame from direction or frameState plus frameIndex. From
 * the way moveStep changes x and y, directions are coded 1 up, 2 right, 3 down and 4 left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player
{



    public Image frames[];
    public int x;
    public int y;
    public String name;
    public String defeatScript;
    public String imageFile;
    public String eventScript;
    public int level;
    public int exp;
    public int money;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int id;
    /**
     * rectX through rectH form the collision box relative to x and y, read from the comma list FR.
     */
    public int rectX;
    public int rectY;
    public int rectW;
    public int rectH;
    public int width;
    public int height;
    public int frameCols;
    /**
     * Number of frames in each direction block of the sheet; frameIndex cycles below this value.
     */
    public int frameRows;
    /**
     * Pixels moved per step, used for both the position and the screen offset.
     */
    public int frameSize;
    public boolean hostile;
    public boolean visible;
    public boolean alive;
    public int frameIndex;
    public int direction;
    public int frameState;
    public int screenX;
    public int screenY;

    public Player(String fileName, int npcId)
    {
        // Id 0, the player, reads from resourceLoader and any other id from packLoader; every field
        // below comes from section "X" and falls back to the default shown when the key is absent.
        PackReader loader = npcId != 0 ? RpgEngine.packLoader : RpgEngine.resourceLoader;
        int idx = loader.indexOf(fileName);
        ConfigParser parser = new ConfigParser(loader.getText(idx));
        id = npcId;
        name = parser.getString("X", "NM", "NAME");
        level = parser.getInt("X", "LV", 1);
        exp = parser.getInt("X", "E", 10);
        money = parser.getInt("X", "MO", 10);
        hp = parser.getInt("X", "HP", 10);
        maxHp = parser.getInt("X", "XP", 10);
        mp = parser.getInt("X", "MP", 10);
        maxMp = parser.getInt("X", "XM", 10);
        attack = parser.getInt("X", "AK", 10);
        defense = parser.getInt("X", "DF", 10);
        width = parser.getInt("X", "WI", 24);
        height = parser.getInt("X", "HE", 24);
        frameCols = parser.getInt("X", "XR", 1);
        frameRows = parser.getInt("X", "RF", 1);
        frameSize = parser.getInt("X", "SZ", 4);
        hostile = parser.getBoolean("X", "IA", false);
        // A trailing comma is appended so that the fourth field is also followed by its delimiter
        // when split.
        String frameStr = new StringBuffer().append(parser.getString("X", "FR", "0,0,0,0")).append(",").toString();
        imageFile = parser.getString("X", "IM", "");
        eventScript = parser.getString("X", "SF", "");
        rectX = Tool.parseIntSafe(Tool.splitField(frameStr, 1, ","));
        rectY = Tool.parseIntSafe(Tool.splitField(frameStr, 2, ","));
        rectW = Tool.parseIntSafe(Tool.splitField(frameStr, 3, ","));
        rectH = Tool.parseIntSafe(Tool.splitField(frameStr, 4, ","));
        frames = new Image[frameCols * frameRows];
        frames = RpgEngine.loadCachedImages(loader, imageFile, 0, width, height);
        resetState();
    }

    /**
     * Puts the character at the origin facing up (direction 1), alive and visible; stats are not
     * touched.
     */
    public void resetState()
    {
        screenY = 0;
        screenX = 0;
        y = 0;
        x = 0;
        direction = 1;
        alive = true;
        visible = true;
    }

    public void drawFrame(Graphics g, int tx, int ty)
    {
        // Frames are stored row-major, with frameRows frames per direction block. With frameRows 3
        // and frameIndex 2, walkIdx is 5 and battleIdx is 11; each falls back to the last frame
        // when the sheet has fewer blocks.
        int walkIdx = 1 * frameRows + frameIndex;
        int battleIdx = 3 * frameRows + frameIndex;
        if(walkIdx >= frames.length)
            walkIdx = frames.length - 1;
        if(battleIdx >= frames.length)
            battleIdx = frames.length - 1;
        if(frameState == 1)
            Tool.drawImageCentered(g, frames[walkIdx], 90 + tx, 50 + ty);
        else
            Tool.drawImageCentered(g, frames[battleIdx], 20 + tx, 50 + ty);
    }

    public void draw(Graphics g)
    {
        drawFrame(g, 0, 0);
    }

    public void drawWithShadow(Graphics g, int tx, int ty)
    {
        // Draws a filled ellipse inside the collision box, moved 2 pixels down and made 2 pixels
        // shorter, in the current colour, before the sprite is drawn on top.
        g.fillArc(x + tx + rectX, y + ty + rectY + 2, rectW, rectH - 2, 0, 360);
        // Direction selects the block: direction 3, frameRows 3 and frameIndex 1 give frame 7.
        int idx = (direction - 1) * frameRows + frameIndex;
        if(idx >= frames.length)
            idx = frames.length - 1;
        Tool.drawImageCentered(g, frames[idx], x + tx, y + ty);
    }

    /**
     * Each direction steps only while its bound is not yet reached, and the check comes before the
     * step, so the value can pass the bound by less than frameSize: screenY 2, minY 0 and
     * frameSize 4 end at -2.
     */
    public void adjustOffset(int dir, int minX, int minY, int maxX, int maxY)
    {
        switch(dir)
        {
        case 1:
            if(screenY > minY)
            {
                screenY -= frameSize;
                moveStep(dir);
            }
            break;

        case 2:
            if(screenX < maxX)
            {
                screenX += frameSize;
                moveStep(dir);
            }
            break;

        case 3:
            if(screenY < maxY)
            {
                screenY += frameSize;
                moveStep(dir);
            }
            break;

        case 4:
            if(screenX > minX)
            {
                screenX -= frameSize;
                moveStep(dir);
            }
            break;
        }
    }

    public void moveStep(int dir)
    {
        // frameIndex wraps to 0 on reaching frameRows, so with frameRows 3 it runs 0, 1, 2, 0.
        frameIndex++;
        if(frameIndex >= frameRows)
            frameIndex = 0;
        switch(dir)
        {
        case 1:
            y -= frameSize;
            break;

        case 2:
            x += frameSize;
            break;

        case 3:
            y += frameSize;
            break;

        case 4:
            x -= frameSize;
            break;
        }
    }

    public boolean containsPoint(int px, int py)
    {
        // All four edges are inclusive, so with rectX 0 and rectW 10 at x 0 the box holds px 0
        // through 10.
        return px >= (x + rectX) && py >= (y + rectY) && px <= (x + rectX + rectW) && py <= (y + rectY + rectH);
    }

    /**
     * Only values 1 to 4 are taken; any other value leaves direction unchanged.
     */
    public void setDirection(int dir)
    {
        switch(dir)
        {
        case 1:
            direction = 1;
            break;

        case 2:
            direction = 2;
            break;

        case 3:
            direction = 3;
            break;

        case 4:
            direction = 4;
            break;
        }
    }

    /**
     * Faces the opposite way to dir: 1 and 3 swap, as do 2 and 4; other values leave direction
     * unchanged.
     */
    public void setDirectionBack(int dir)
    {
        switch(dir)
        {
        case 1:
            direction = 3;
            break;

        case 2:
            direction = 4;
            break;

        case 3:
            direction = 1;
            break;

        case 4:
            direction = 2;
            break;
        }
    }


}
