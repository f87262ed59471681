/*
 * Draws a bordered grid of images or text labels that shows a window of `rows` × `columns` cells
 * over a longer item list, moves a cursor with keys, and can scroll its rows up automatically.
 * Both constructors go through initLayout, which fixes the cell size, loads the shared static
 * border and cursor images once, and counts the item rows. The view state lives in three fields
 * that work together: firstRow, the index of the top item row shown; selectedIndex, the cursor
 * cell counted inside the window; and cursorRow, the cursor's row. handleKey changes these fields,
 * paint and getSelectedIndex read them, and a confirm key reports the absolute item index to the
 * listener.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedGrid {

    /**
     * Cycles through 1, 2, 3, 0 on each paint of the selected cell, and shifts the cursor, tooltip
     * and highlight right by that many pixels.
     */
    private int blinkPhase;
    /**
     * Set only by initLayout, from the length of the array passed to the constructor.
     */
    public int itemCount;
    /**
     * Grows by 40 on each paint and wraps to 0 once it passes 10000; it is handed to drawPattern
     * as the highlight's phase.
     */
    public int animationTick;
    public String[] labels;
    public GridListener listener;
    /**
     * Pixel lift of the cell content while auto-scrolling, in steps of 4; with rowHeight 16 it
     * takes the values 0, 4, 8 and 12.
     */
    public int scrollOffset;
    /**
     * Counts updateScroll calls, so the scroll waits eleven calls before each new row starts
     * moving.
     */
    public int scrollFrame;
    public Image[] images;
    /**
     * Shared by every instance and loaded by the first initLayout that finds it null.
     */
    public static Image cursorImage = null;
    public int originY;
    public int originX;
    public int firstRow;
    /**
     * -1 means no cell is marked; while items exist, getSelectedIndex then returns firstRow *
     * columns - 1.
     */
    public int selectedIndex = -1;
    public boolean cursorEnabled = true;
    public String caption = null;
    /**
     * Cursor row inside the window, kept from 0 to rows-1 by the Up and Down keys, separate from
     * selectedIndex.
     */
    public int cursorRow;
    public static Image cornerTopLeft;
    public static Image cornerTopRight;
    public static Image cornerBottomLeft;
    public static Image cornerBottomRight;
    /**
     * Turned on from outside; updateScroll turns it off at the last page and every handleKey call
     * turns it off.
     */
    public boolean scrolling;
    public boolean drawBackground = true;
    public boolean animateCursor;
    public int rowHeight;
    public int columnWidth;
    public boolean translucentBackground = true;
    /**
     * Moves cell content and the cursor sideways but not the background frame.
     */
    public int offsetX;
    public int itemRows;
    public int rows;
    public int columns;
    public String[] tooltips;
    public boolean showHighlight;

    /**
     * The images array must not be null because its length is read; labels stays null, so the
     * frame uses the smaller bottom padding.
     */
    public PagedGrid(Image[] images, int x, int y, int rows, int columns) {
        this.images = images;
        initLayout(this.images.length, x, y, rows, columns);
    }

    /**
     * The labels array must not be null; images stays null, so only text is drawn.
     */
    public PagedGrid(String[] labels, int x, int y, int rows, int columns) {
        this.labels = labels;
        initLayout(this.labels.length, x, y, rows, columns);
    }

    // Scrolls the content up by one row step-wise until the last page is reached
    public void updateScroll() {
        // The post-increment makes calls with scrollFrame 0 to 10 do nothing, so the first step
        // comes on the twelfth call; after that the offset grows by 4 on every call until a row is
        // done.
        if (scrolling && scrollFrame++ > 10) {
            scrollOffset += 4;
            // With rowHeight 16, a row finishes after four steps; firstRow then moves on and the
            // eleven-call pause starts again.
            if (scrollOffset >= rowHeight) {
                scrollOffset = 0;
                firstRow++;
                scrollFrame = 0;
            }
            // Stops once the last row of items is in view.
            if (firstRow >= itemRows - rows) {
                scrolling = false;
            }
        }
    }

    /**
     * Cell size is fixed at 35 by 16 pixels, whatever the contents.
     */
    private void initLayout(int count, int x, int y,
            int rows, int columns) {
        originX = x;
        originY = y;
        this.rows = rows;
        this.columns = columns;

        columnWidth = 35;
        rowHeight = 16;
        animateCursor = true;
        // Each null check loads an image only once, so later grids reuse the same static images.
        if (cursorImage == null) {
            cursorImage = RpgEngine.resourceLoader.getImage("/h.i");
        }
        if (cornerTopLeft == null) {
            cornerTopLeft = RpgEngine.resourceLoader.getImage("/rect0.png");
        }
        if (cornerTopRight == null) {
            cornerTopRight = RpgEngine.resourceLoader.getImage("/rect1.png");
        }
        if (cornerBottomLeft == null) {
            cornerBottomLeft = RpgEngine.resourceLoader.getImage("/rect2.png");
        }
        if (cornerBottomRight == null) {
            cornerBottomRight = RpgEngine.resourceLoader.getImage("/rect3.png");
        }
        itemCount = count;
        // itemRows is the number of rows the items fill, rounded up. For example, 7 items in 3
        // columns gives 2, then 3.
        itemRows = count / this.columns;
        if (itemRows * this.columns < count) {
            itemRows++;
        }
    }

    /**
     * Does nothing when no listener is set; handleKey always passes button 0.
     */
    public final void notifyClick(int button, int index) {
        if (listener != null) {
            listener.onSelect(this, button, index);
        }
    }

    public void paint(Graphics g) {
        animationTick += 40;
        if (animationTick > 10000) {
            animationTick = 0;
        }
        g.setFont(MainCanvas.smallFont);
        // A caption pushes every cell down by 15 pixels.
        int captionHeight;
        if (caption == null) {
            captionHeight = 0;
        } else {
            captionHeight = 15;
        }
        int bottomPadding;
        if (drawBackground) {
            DirectGraphics gx = DirectUtils.getDirectGraphics(g);
            // The translucent fill sets an ARGB color through the Nokia DirectGraphics wrapper;
            // the opaque fill uses plain black.
            if (translucentBackground) {
                gx.setARGBColor(-2063597568);
            } else {
                g.setColor(0);
            }
            // Grids built from images have no labels, so they get 6 pixels of bottom padding
            // instead of 8.
            if (rows == 0 || columns == 0 || labels == null) {
                bottomPadding = 6;
            } else {
                bottomPadding = 8;
            }
            // Example: 3 columns, 2 rows, labels and no caption give a fill 113 pixels wide and 40
            // high.
            g.fillRect(originX, originY - 1,
                    columnWidth * columns + 8, rowHeight * rows + bottomPadding + captionHeight);
            g.setColor(0);
            g.drawRoundRect(originX - 2, originY - 3,
                    columnWidth * columns + 11, rowHeight * rows + bottomPadding + captionHeight + 3, 3, 3);
            // The corner images sit at these points; for the example above, bottomY is originY +
            // 32.
            int rightX = originX + columnWidth * columns - 1;
            int bottomY = originY + rowHeight * rows + bottomPadding - 3 + captionHeight - 5;
            Tool.drawImageCentered(g, cornerTopLeft, originX - 1, originY - 2);
            Tool.drawImageCentered(g, cornerTopRight, rightX, originY - 2);
            Tool.drawImageCentered(g, cornerBottomLeft, originX - 1, bottomY);
            Tool.drawImageCentered(g, cornerBottomRight, rightX, bottomY);
            // Three 1-pixel lines per edge, inset 1, 2 and 3 pixels from the rounded outline, run
            // between the corner images and form a shaded border.
            g.setColor(255, 189, 67);
            g.drawLine(originX - 2 + 11, originY - 3 + 1, rightX - 1, originY - 3 + 1);
            g.drawLine(originX - 2 + 11, bottomY + 7, rightX - 1, bottomY + 7);
            g.drawLine(originX - 2 + 1, originY + 6, originX - 2 + 1, bottomY - 1);
            g.drawLine(rightX + 9, originY + 6, rightX + 9, bottomY - 1);
            g.setColor(173, 140, 3);
            g.drawLine(originX - 2 + 10, originY - 3 + 2, rightX, originY - 3 + 2);
            g.drawLine(originX - 2 + 10, bottomY + 6, rightX, bottomY + 6);
            g.drawLine(originX - 2 + 2, originY + 6, originX - 2 + 2, bottomY - 1);
            g.drawLine(rightX + 8, originY + 6, rightX + 8, bottomY - 1);
            g.setColor(103, 65, 31);
            g.drawLine(originX - 2 + 11, originY - 3 + 3, rightX - 1, originY - 3 + 3);
            g.drawLine(originX - 2 + 11, bottomY + 5, rightX - 1, bottomY + 5);
            g.drawLine(originX - 2 + 3, originY + 5, originX - 2 + 3, bottomY + 1);
            g.drawLine(rightX + 7, originY + 5, rightX + 7, bottomY + 1);
        }
        // The caption is drawn even when the background is off.
        if (caption != null) {
            g.setColor(255, 255, 255);
            g.drawString(caption, originX + 6, originY + 3, Graphics.TOP | Graphics.LEFT);
        }
        int cellInsetX = 0;
        int cellInsetY = 0;
        bottomPadding = 8;
        // The loops walk the cells of the window; the item in a cell is (firstRow + row) * columns
        // + col. For example, firstRow 2, 3 columns, row 1 and col 0 give item 9.
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                int cellX = originX + columnWidth * col + cellInsetX;
                int cellY = originY + rowHeight * row + cellInsetY;
                // selectedIndex counts cells of the visible window, not items. The absolute item
                // is firstRow * columns plus it.
                if (this.selectedIndex == row * this.columns + col && this.cursorEnabled) {
                    g.setColor(255, 255, 100);
                } else {
                    g.setColor(255, 255, 255);
                }
                // Cells past the end of the array stay blank, so the last page can be partly
                // empty.
                if (this.images != null && this.firstRow * this.columns + row * this.columns + col < this.images.length) {
                    // scrollOffset lifts content by up to one row while updateScroll runs.
                    g.drawImage(this.images[this.firstRow * this.columns + row * this.columns + col], cellX + cellInsetX + this.offsetX, cellY + captionHeight - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                }
                if (this.labels != null && this.firstRow * this.columns + row * this.columns + col < this.labels.length) {
                    // The 13-pixel shift leaves room for the cursor image, which is drawn at the
                    // cell's left edge.
                    g.drawString(this.labels[this.firstRow * this.columns + row * this.columns + col], cellX + cellInsetX + this.offsetX + 13, cellY + captionHeight - this.scrollOffset + 5, Graphics.TOP | Graphics.LEFT);
                }
                // The cursor is drawn after the cell content, so it sits on top of it.
                if (this.selectedIndex == row * this.columns + col && this.cursorEnabled) {
                    if (this.animateCursor) {
                        if (this.blinkPhase++ > 2) {
                            this.blinkPhase = 0;
                        }
                        Tool.drawImageCentered(g, cursorImage, cellX + this.blinkPhase + this.offsetX, cellY + captionHeight - this.scrollOffset + 4);
                    }
                    // The tooltip is placed 16 pixels above the cell's top and does not follow
                    // scrollOffset.
                    if (this.tooltips != null && this.firstRow * this.columns + row * this.columns + col < this.tooltips.length) {
                        Tool.drawOutlinedText(g, this.tooltips[this.firstRow * this.columns + row * this.columns + col], cellX + this.blinkPhase + this.offsetX, cellY + captionHeight - 16, 0, 0, 0, 255, 255, 255);
                    }
                    if (this.showHighlight) {
                        // The pattern covers the cell minus 2 pixels of width and 1 pixel of
                        // height.
                        Tool.drawPattern(g, this.animationTick, cellX + this.blinkPhase + this.offsetX, cellY + captionHeight, this.columnWidth - 2, this.rowHeight - 1);
                    }
                }
            }
        }
    }

    /**
     * Turns the window-relative cursor into an item index. For example, firstRow 2, 3 columns and
     * selectedIndex 4 give 10. On a partly empty last page the result can be itemCount or more.
     */
    public int getSelectedIndex() {
        if (labels != null || images != null) {
            if (itemCount > 0) {
                return firstRow * columns + selectedIndex;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor and the window back to the first cell.
     */
    public void reset() {
        selectedIndex = cursorRow = 0;
        firstRow = 0;
    }

    //handling key on grid
    public void handleKey(int key) {
        // Any key stops auto-scroll and puts the content back in place.
        scrollOffset = 0;

        scrolling = false;
        if (cursorEnabled) {
            switch (key) {
                case -6:
                case -5:
                case '5':
                    // Confirm does nothing when the cursor is on an empty cell or no cell is
                    // marked.
                    if (getSelectedIndex() < 0 || getSelectedIndex() >= itemCount) {
                        break;
                    }
                    notifyClick(0, getSelectedIndex());
                    break;
                case -4:
                case '6':
                    // Horizontal moves stay inside the visible window and never change firstRow.
                    if (selectedIndex < rows * columns - 1) {
                        selectedIndex++;
                    }
                    break;
                case -3:
                case '4':
                    if (selectedIndex >= 1) {
                        selectedIndex--;
                    }
                    break;
                case -2:
                case '8':
                    // Down first moves cursorRow to the bottom row, then scrolls firstRow. The
                    // selection moves only while it is above the last row.
                    if (cursorRow < rows - 1) {
                        cursorRow++;
                    } else if (firstRow < itemRows - cursorRow - 1) {
                        firstRow++;
                    }
                    // When the cursor is already on the bottom row, selectedIndex stays put while
                    // firstRow advances, so the absolute selection still moves down one row.
                    if (selectedIndex < (rows - 1) * columns) {
                        selectedIndex += columns;
                    }
                    break;
                case -1:
                case '2':
                    // Up mirrors Down: cursorRow goes to the top first, then firstRow scrolls back
                    // to 0.
                    if (cursorRow >= 1) {
                        cursorRow--;
                    } else if (firstRow >= 1) {
                        firstRow--;
                    }
                    if (selectedIndex >= columns) {
                        selectedIndex -= columns;
                    }
                    break;
            }
        } else {
            // With the cursor off, Up and Down only page the window, using the same limit as
            // updateScroll.
            switch (key) {
                case -2:
                case '8':
                    if (firstRow < itemRows - rows) {
                        firstRow++;
                    }
                    break;
                case -1:
                case '2':
                    if (firstRow > 0) {
                        firstRow--;
                    }
                    break;
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setListener(GridListener listener) {
        this.listener = listener;
    }
}
