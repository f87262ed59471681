/*
 * A scrollable grid of image or text cells, drawn on a framed, optionally translucent panel. The
 * constructors call initLayout, which sets a fixed cell size, loads the static cursor and corner
 * images once for all instances, and counts the rows of items. handleKey moves selectedIndex
 * inside the visible rows×columns window and shifts scrollRow to change which items are shown. The
 * fire keys pass the absolute item index to the listener. paint is meant to run every frame: it
 * advances animPhase and cursorFrame, and only the instance held in the static focused draws its
 * cursor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu
{

	/**
	 * Cycles through 0..3, one step per paint of the focused cell, and shifts the cursor and
	 * tooltip sideways by that many pixels.
	 */
	private int cursorFrame;
	public int currentRow;

	/**
	 * Number of item rows, not screens: itemCount divided by columns, rounded up.
	 */
	public int pageCount;
	public int offsetX = 0;

	/**
	 * Slot inside the visible window (row * columns + col), not an item index; -1 means nothing is
	 * selected.
	 */
	public int selectedIndex = -1;

	public static Image cursorImage;

	public Image[] images;
	public String[] labels;
	public String[] tooltips;

	public boolean selectable = true;

	public int originX;
	public int originY;

	public GameListener listener;
	public static GridMenu focused;

	public int rows;
	public int columns;
	public int itemCount;
	public int cellWidth;
	public int cellHeight;

	/**
	 * First item row shown at the top of the window; scrollOffset is a pixel shift subtracted from
	 * cell y during smooth scrolling.
	 */
	public int scrollRow;
	public int scrollOffset;
	public boolean scrolling;

	public boolean showBackground = true;
	public boolean showProgress;
	public boolean translucent = true;

	/**
	 * A value of 1 centres each label across the full grid width; any other value leaves labels
	 * left aligned.
	 */
	public byte labelAlign;

	public static Image cornerTopLeft;
	public static Image cornerTopRight;
	public static Image cornerBottomLeft;
	public static Image cornerBottomRight;

	public boolean showCursor;
	public String title = null;
	public int animPhase;

	public int scrollDelay;

	public GridMenu(Image[] images, int offsetX, int offsetY, int rowCount,
					int colCount)
	{
		this.images = images;
		initLayout(this.images.length, offsetX, offsetY, rowCount, colCount);
	}

	public GridMenu(String[] labels, int offsetX, int offsetY, int rowCount,
					int colCount)
	{
		// A null label array is allowed and gives a menu with zero items.
		this.labels = labels;
		initLayout((this.labels == null) ? 0 : this.labels.length, offsetX,
				   offsetY, rowCount, colCount);
	}

	public void tickScroll()
	{
		// Because of the post-increment, the first 4 px step happens on the 8th call. With
		// cellHeight 16, a row finishes after 4 steps, and then the delay restarts. Scrolling
		// stops once scrollRow reaches pageCount - rows.
		if (scrolling && (scrollDelay++ > 6))
		{
			scrollOffset += 4;
			if (scrollOffset >= cellHeight)
			{
				scrollOffset = 0;
				scrollRow++;
				scrollDelay = 0;
			}
			if (scrollRow >= (pageCount - rows))
			{
				scrolling = false;
			}
		}
	}

	private void initLayout(int itemCount, int offsetX, int offsetY,
							int rowCount, int colCount)
	{
		originX = offsetX;
		originY = offsetY;
		rows = rowCount;
		columns = colCount;


		// Cell size is fixed here and ignores the constructor arguments.
		cellWidth = 35;
		cellHeight = 16;
		showCursor = true;

		// Static images are loaded only while null, so every menu shares one copy.
		if (cursorImage == null)
		{
			cursorImage = iApp.commonPak.getImage("/h.i");
		}

		if (cornerTopLeft == null)
		{
			cornerTopLeft = iApp.commonPak.getImage("/r0.i");
		}
		if (cornerTopRight == null)
		{
			cornerTopRight = iApp.commonPak.getImage("/r1.i");
		}
		if (cornerBottomLeft == null)
		{
			cornerBottomLeft = iApp.commonPak.getImage("/r2.i");
		}
		if (cornerBottomRight == null)
		{
			cornerBottomRight = iApp.commonPak.getImage("/r3.i");
		}

		this.itemCount = itemCount;
		// Example: 7 items in 3 columns gives 7 / 3 = 2, and since 6 < 7 the count becomes 3 rows.
		pageCount = itemCount / columns;
		if ((pageCount * columns) < itemCount)
		{
			pageCount++;
		}
	}

	public final void notifyListener(int type, int index)
	{
		if (listener != null)
		{
			listener.onMenuEvent(this, type, index);
		}
	}

	public void paint(Graphics g)
	{
		// Phase passed to drawGradientBorder; it wraps to 0 after passing 10000.
		animPhase += 70;
		if (animPhase > 10000)
		{
			animPhase = 0;
		}
		g.setFont(MainCanvas.smallFont);

		// A title reserves 15 px above the first row of cells.
		int extraPadding = (title == null) ? 0 : 15;

		if (showBackground)
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);

			if (translucent)
			{
				// semi-transparent black
				dg.setARGBColor(0x85000000);
			}
			else
			{
				g.setColor(0);
			}

			int bottomPadding = 8;
			if ((rows == 0) || (columns == 0) || (labels == null))
			{
				bottomPadding = 6;
			}

			// Example: 3 columns and 4 rows with labels and no title give a 113 × 72 fill.
			g.fillRect(originX, originY - 1, 8 + (cellWidth * columns),
					  (cellHeight * rows) + bottomPadding + extraPadding);


			g.setColor(0);
			g.drawRoundRect(originX - 2, originY - 3,
							11 + (cellWidth * columns),
							(cellHeight * rows) + bottomPadding +
							extraPadding + 3, 3, 3);

			// Anchor points for the right-hand and bottom corner images; the edge lines below run
			// between the corners.
			int outlineRight = originX + (cellWidth * columns) - 1;
			int outlineBottom =
					originY + (cellHeight * rows) + bottomPadding - 3 +
					extraPadding - 5;

			GameUtil.drawImageIfPresent(g, cornerTopLeft, originX - 1,
										originY - 2);
			GameUtil.drawImageIfPresent(g, cornerTopRight, outlineRight,
										originY - 2);
			GameUtil.drawImageIfPresent(g, cornerBottomLeft, originX - 1,
										outlineBottom);
			GameUtil.drawImageIfPresent(g, cornerBottomRight, outlineRight,
										outlineBottom);

			// Three coloured lines per edge (light, mid, dark) form a bevelled frame inside the
			// rounded outline.
			g.setColor(0xffbd43);
			g.drawLine(originX - 2 + 11, originY - 3 + 1, outlineRight - 1,
					   originY - 3 + 1);
			g.drawLine(originX - 2 + 11, outlineBottom + 7, outlineRight - 1,
					   outlineBottom + 7);
			g.drawLine(originX - 2 + 1, originY + 6, originX - 2 + 1,
					   outlineBottom - 1);
			g.drawLine(outlineRight + 9, originY + 6, outlineRight + 9,
					   outlineBottom - 1);

			g.setColor(0xad8c03);
			g.drawLine(originX - 2 + 10, originY - 3 + 2, outlineRight,
					   originY - 3 + 2);
			g.drawLine(originX - 2 + 10, outlineBottom + 6, outlineRight,
					   outlineBottom + 6);
			g.drawLine(originX - 2 + 2, originY + 6, originX - 2 + 2,
					   outlineBottom - 1);
			g.drawLine(outlineRight + 8, originY + 6, outlineRight + 8,
					   outlineBottom - 1);

			g.setColor(0x67411f);
			g.drawLine(originX - 2 + 11, originY - 3 + 3, outlineRight - 1,
					   originY - 3 + 3);
			g.drawLine(originX - 2 + 11, outlineBottom + 5, outlineRight - 1,
					   outlineBottom + 5);
			g.drawLine(originX - 2 + 3, originY + 5, originX - 2 + 3,
					   outlineBottom + 1);
			g.drawLine(outlineRight + 7, originY + 5, outlineRight + 7,
					   outlineBottom + 1);

		}

		if (title != null)
		{
			g.setColor(0xffffff);
			g.drawString(title, originX + 6, originY + 3,
						 Graphics.TOP | Graphics.LEFT);
		}

		int labelOffset = 0;
		int currCol = 0;
		int currRow = 0;

		for (currRow = 0; currRow < rows; currRow++)
		{
			for (currCol = 0; currCol < columns; currCol++)
			{
				int intendedX = originX + (cellWidth * currCol) + labelOffset;
				int intendedY = originY + (cellHeight * currRow) + labelOffset;

				// Highlighting compares against the window slot, so it stays on screen position
				// while the content scrolls.
				if ((selectedIndex == ((currRow * columns) + currCol)) &&
					selectable)
				{
					g.setColor(0xffff64);
				}
				else
				{
					g.setColor(0xffffff);
				}

				// The item index is (scrollRow + currRow) * columns + currCol. The bounds check
				// leaves cells past the last item empty.
				if ((images != null) &&
					(((scrollRow * columns) + (currRow * columns) + currCol) <
					 images.length))
				{

					g.drawImage(images[(scrollRow * columns) +
										(currRow * columns) + currCol],
								(intendedX + labelOffset) + offsetX,
								(intendedY + extraPadding - scrollOffset),
								Graphics.TOP | Graphics.LEFT);

				}
				if (labels != null)
				{
					int extraOffset = 0;
					if ((labelAlign == 1) &&
						(((scrollRow * columns) + (currRow * columns) + currCol) <
						 labels.length))
					{
						// Example: 3 columns (105 px) and a 40 px label give (105 - 40) / 2 - 3 =
						// 29, and drawString then adds a further 13.
						extraOffset = (((cellWidth * columns) -
										GameUtil.textWidth(labels[
								(scrollRow * columns) + (currRow * columns) +
								currCol])) / 2) - 3;
					}
					if (((scrollRow * columns) + (currRow * columns) + currCol) <
						labels.length)
					{
						g.drawString(labels[(scrollRow * columns) +
											(currRow * columns) + currCol], (
							(intendedX + labelOffset) + offsetX + 13 +
							extraOffset), (intendedY + extraPadding -
										   scrollOffset + 5), Graphics.TOP | Graphics.LEFT);
					}
				}

				// Cursor, tooltip and progress border appear only on the menu last passed to
				// focus().
				if ((focused == this) && (selectedIndex ==
										  ((currRow * columns) + currCol)) &&
					selectable)
				{
					if (showCursor)
					{

						// Drawn values go 1, 2, 3, 0 and then repeat.
						if (cursorFrame++ > 2)
						{
							cursorFrame = 0;
						}
						GameUtil.drawImageIfPresent(g, cursorImage,
													intendedX + cursorFrame +
													offsetX,
													(intendedY +
													 extraPadding - scrollOffset +
													 4));
					}
					if (tooltips != null && ((scrollRow * columns) +
						(currRow * columns) + currCol) < tooltips.length)
					{
						GameUtil.drawOutlinedText(g,
												  tooltips[(scrollRow *
						columns) + (currRow * columns) + currCol],
												  intendedX + cursorFrame +
												  offsetX,
												  (intendedY + extraPadding -
												   16), 0, 0, 0, 255, 255, 255);
					}
					if (showProgress)
					{
						GameUtil.drawGradientBorder(g, animPhase, intendedX +
							cursorFrame + offsetX, (intendedY + extraPadding),
													cellWidth - 2, cellHeight -
													1);
					}

				}
			}

		}


	}

	public int getSelectedIndex()
	{
		// Returns -1 when there is no content, no items, or the slot lies past the last item, as
		// on a partly filled final row.
		if ((labels == null) && (images == null))
		{
			return -1;
		}
		else if (itemCount <= 0)
		{
			return -1;
		}
		else if (((scrollRow * columns) + selectedIndex) >= itemCount)
		{
			return -1;
		}
		else
		{
			return (scrollRow * columns) + selectedIndex;
		}
	}

	public void reset()
	{
		currentRow = 0;
		selectedIndex = 0;
		scrollRow = 0;
	}

	public void handleKey(int key)
	{
		// Any key cancels automatic scrolling and snaps the pixel offset back to a whole row.
		scrollOffset = 0;
		scrolling = false;
		if (selectable)
		{
    		switch (key)
    		{
    			// right
    			case -4:
    			case '6':
    				// Right and left walk the flat slot index, so they wrap across visible rows
    				// but never scroll.
    				if (selectedIndex < (rows * columns) - 1)
    				{
    					selectedIndex++;
    				}
    				break;
    			// left
    			case -3:
    			case '4':
    				if (selectedIndex >= 1)
    				{
    					selectedIndex--;
    				}
    				break;
    			// down
    			case -2:
    			case '8':
    				// currentRow tracks the cursor row separately from selectedIndex. Moving down
    				// from the last visible row scrolls instead, and the slot index only grows
    				// while it is above the last row.
    				if (currentRow < (rows - 1))
    				{
    					currentRow++;
    				}
    				else if (scrollRow < (pageCount - currentRow - 1))
    				{
    					scrollRow++;
    				}
    				if (selectedIndex < (columns * (rows - 1)))
    				{
    					selectedIndex += columns;
    				}
    				break;
    			// up
    			case -1:
    			case '2':
    				if (currentRow >= 1)
    				{
    					currentRow--;
    				}
    				else if (scrollRow >= 1)
    				{
    					scrollRow--;
    				}
    				if (selectedIndex >= columns)
    				{
    					selectedIndex -= columns;
    				}
    				break;
    			// soft key, fire or '5' selects the current item
    			case -6:
    			case -5:
    			case '5':
    				// Fire sends event type 0 only for a valid item index.
    				if (getSelectedIndex() < 0 || getSelectedIndex() >= itemCount)
    				{
    					break;
    				}
    				notifyListener(0, getSelectedIndex());
    				break;
    		}
    	}
    	else
    	{
    		switch(key)
    		{
    			case -2:
    			case '8':
    				// A menu that is not selectable only scrolls, bounded so the last row of items
    				// stays at the bottom of the window.
    				if (scrollRow < (pageCount - rows))
					{
						scrollRow++;
					}
					break;
				case -1:
				case '2':
					if (scrollRow > 0)
					{
						scrollRow--;
					}
					break;
			}
		}
	}

	public void focus()
	{
		// Static field, so focusing this menu takes the cursor away from whichever menu was
		// focused before.
		focused = this;
	}

	public void setListener(GameListener listener)
	{
		this.listener = listener;
	}

}
