import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Task
{


	private FrameTimer timer;

	private String fontName, titleFont;

	private int[] color1, color2;


	private boolean finished;

	private byte count;

	private byte selected;

	public byte lastSelected;

	private boolean ready = true;

	private int phase;

	private int posX, posY, w, h, x, y, boxWidth, boxHeight, itemheight, textIndent, titleHeight;

	private String title;

	private boolean bordered;
	private String[] menuItems;

	private int[] orders; //option index returned for each displayed item

	private int frameCount;

	private Sprite back;

	private boolean redraw = false;

	/**
	 * Create a menu GUI object
	 * @param x int X-position of the menu
	 * @param y int Y-position of the menu
	 * @param titleFont String the ID of the title font to use
	 * @param fontName String the ID of the item font to use
	 * @param color2 int[] Title and selected option colors
	 * @param color1 int[] Unselected option colors
	 * @param startId int ID of the first menu option
	 * @param numItems int number of menu items
	 * @param bordered boolean title border
	 * @param title String title of the menu
	 * @param back Sprite background frames
	 */

	public MenuScreen(int x, int y, String titleFont, String fontName, int[] color2, int[] color1, int startId, int numItems, boolean bordered, String title, Sprite back) throws Exception
	{

		String[] items = new String[numItems];
		for(int i = 0;i < numItems;i++)
			items[i] = Text.getString(startId+i);
		setup(x, y, titleFont, fontName, color2, color1, items, bordered, title, back);

	}

	public MenuScreen(int x, int y, String titleFont, String fontName, int[] color2, int[] color1, boolean bordered, String title, Sprite back) throws Exception
	{
		String[] menuItem = new String[2];
		menuItem[0] = Text.getString(97);
		menuItem[1] = Text.getString(98);
		setup(x, y, titleFont, fontName, color2, color1, menuItem, bordered, title, back);
	}

	public MenuScreen(int x, int y, String titleFont, String fontName, int[] color2, int[] color1, String[] menuItems, boolean bordered, String title, Sprite back) throws Exception
	{
		String[] items = new String[menuItems.length];
		for(int i = 0;i < menuItems.length;i++)
			items[i] = menuItems[i];
		setup(x, y, titleFont, fontName, color2, color1, items, bordered, title, back);
	}

	/**
	 * Sets up the menu
	 * @param posX int X-position of the menu
	 * @param y int Y-position of the menu
	 * @param titleFont String the ID of the title font to use
	 * @param fontName String the ID of the item font to use
	 * @param color2 int[] Title and selected option colors
	 * @param color1 int[] Unselected option colors
	 * @param menuItems String[] menu items
	 * @param bordered boolean title border
	 * @param title String title of the menu
	 * @param back Sprite background frames
	 */
	public final void setup(int posX, int y, String titleFont, String fontName, int[] color2, int[] color1, String[] menuItems, boolean bordered, String title, Sprite back) throws Exception
	{
		// count and selected are bytes, so a menu holds at most 127 items; count must stay equal
		// to menuItems.length, because painting and the selection wrap use count.
		count = (byte) menuItems.length;

		// Orders start as the identity, so getSelected returns the displayed position until
		// setOrder or insertItem maps items to other option values.
		orders = new int[menuItems.length];
		for(int i = 0;i < orders.length;i++)
			orders[i] = i;

		this.back = back;

		this.fontName = fontName;
		this.titleFont = titleFont;

		Text.useFont(this.fontName);

		this.color2 = color2;

		this.color1 = color1;

		// The indent is the width of 'À' in the item font, so it must be measured after
		// useFont(fontName).
		textIndent = Text.charWidth('À');

		// Only "fontBig" rows use the full font height; the other fonts use 3 pixels less.
		if(fontName.equals("fontBig"))
			this.itemheight = Text.fontHeight();
		else
			this.itemheight = Text.fontHeight() - 3;

		this.posX = posX;
		this.posY = y;

		w = GameCanvas2.width - this.posX*2;

		this.title = title;


		this.menuItems = menuItems;
		//title
		if(this.title != null)
		{
			// wrap and textHeight use the active font, so the title font is selected first;
			// titleHeight adds 1 pixel above and 2 below the text.
			Text.useFont(this.titleFont);
			this.title = Text.wrap(this.title, w);
			titleHeight = 1 + Text.textHeight(this.title) + 2;
		}
		this.bordered = bordered;

	}

	/**
	 * A null item is ignored; otherwise s goes before the item at index, index equal to the
	 * current length appends it, and order is the value getSelected returns for it.
	 */
	public final void insertItem(String s, int index, int order)
	{
		if(s != null)
		{
			count++;
			String newItems[] = new String[menuItems.length+1];
			int newOrders[] = new int[menuItems.length+1];

			int i = 0;
			for(int j = 0;j < menuItems.length;j++)
			{
				if(i == index)
				{
					newItems[i] = s; //insert
					if(orders != null)
						newOrders[i] = order;
					i++;
				}
				newItems[i] = menuItems[j];
				if(orders != null)
					newOrders[i] = orders[j];
				i++;
			}
			if(i == index)
			{
				newItems[i] = s; //append
				if(orders != null)
					newOrders[i] = order;
			}
			menuItems = newItems;
			if(orders != null)
				orders = newOrders;
		}
	}

	/**
	 * The array is kept as given, not copied, and must have an entry for every displayed item.
	 */
	public final void setOrder(int[] order)
	{
		orders = order;
	}

	public final void prepare() throws Exception
	{

		selected = 0;
		// Each row takes 1 + itemheight pixels, plus the title and 2 pixels; e.g. itemheight 12,
		// three items and titleHeight 15 give h = 13*3 + 15 + 2 = 56.
		h = (1 + itemheight)*count + titleHeight + 2;
		//fix posY
		posY = this.posY > GameCanvas2.centerY - h/2 ? this.posY : GameCanvas2.centerY - h/2;

		x = GameCanvas2.width;
		// The box starts one pixel tall at the menu's vertical middle, and is kept even by
		// clearing the low bit, so each halving step in phase 2 grows it equally up and down.
		y = (posY + h/2) & 0xfffffffe;
		boxWidth = w;
		boxHeight = 1;

		phase = 1;

		// Clearing ready stops a key pressed before this point from causing a partial redraw in
		// phase 5.
		ready = false;
		finished = false;

	}

	//releases the timer and the menu items
	public final void release()
	{
		timer = null;
		menuItems = null;
	}

	//this function does the main work of this object, and is a blocking call
	public final void doWork() throws Exception
	{
		running = false;
		timer = new FrameTimer();
		try
		{
			//prepare
			prepare();
			running = true;
			while(true)
			{
				timer.reset();
				frameCount++;
				if(frameCount >= 100)
					frameCount = 0;

				update();

				//render
				endFrame();

				// Each loop takes at least 70 ms, counted from the reset at the top of the loop.
				timer.waitFor(70);

				if(finished)
					break;
			}
			//release
			running = false;

			// paintMenu clips text to the menu box, so the full screen is restored for whoever
			// draws next.
			Text.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);

			return;
		}
		catch(Exception ex)
		{
			throw ex;
		}

	}

	//updates the current frame
	public final void update()
	{

		switch(phase)
		{
		// x halves its distance to posX each frame, e.g. 176, 93, 51, 30, 20, 15, 12, 11, 10, then
		// phase 2 starts.
		case 1: //slide-in
			if(x > posX) //move
				x = (x + posX)/2;
			else
				phase = 2; //next phase
			break;
		case 2: //height change
			if(y > posY)
			{
				// y moves halfway up to posY and stays even, and the box grows by twice the step,
				// so it opens evenly about the middle.
				int step = y - (y + posY)/2;
				y = (y + posY)/2;
				y = (y & 0xfffffffe);
				boxHeight += step*2;
			}
			else
			{
				phase = 5;
				redraw = false;
				GameCanvas2.drawScreen(this);
			}
			break;
		case 3: //close (height)
			int target = posY + h/2;
			if(y < target - 3)
			{
				// Closing moves y back toward the middle by an even step while halving the height;
				// within 3 pixels it snaps to the start values of prepare.
				int step = ((target - y)/2) & 0xfffffffe;
				y += step;
				boxHeight = boxHeight/2;
			}
			else
			{
				phase = 4;
				y = (posY + h/2) & 0xfffffffe;
				boxHeight = 1;
				GameCanvas2.drawScreen(this);
			}
			break;
		// The box slides left until it is wholly off screen, and then doWork's loop ends.
		case 4: //close (x)
			if(x > -boxWidth - posX)
				x = -boxWidth - posX + (x + boxWidth)/2;
			else
				finished = true;
			break;
		case 5: //waiting for input
			if(ready)
			{
				redraw = true;
				GameCanvas2.drawScreen(this);
			}
			break;
		}

		// Cleared every frame, so each key press causes at most one partial repaint.
		ready = false;

	}

	protected final void onOverlay(Graphics g)
	{
		try
		{
			paintMenu(g);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//returns option currently selected
	public final int getSelected()
	{
		// Maps the highlighted row to its option value through orders, so orders must be at least
		// count long.
		return orders[selected];
	}

	//renders the menu
	public final void render(Graphics g, boolean refresh)
	{

		g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);

		switch(phase)
		{
		case 1: //slide-in
		case 2:
		case 3:
		case 4:

			paintBackground(g);
			drawCursor(g, x, y, boxWidth, boxHeight);

			break;
		case 5:

			if(refresh)
				GameCanvas2.drawScreen(this);

			break;
		}

	}


	protected final void paintBackground(Graphics g)
	{
		g.setColor(0x00000000);
		g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
		if(back != null)
		{
			for(int i = 0;i < back.getFrameCount();i++)
				back.draw(g, i, GameCanvas2.centerX, i*back.getHeight(0), Graphics.TOP | Graphics.HCENTER, 0);
		}
	}

	protected final void paintMenu(Graphics g) throws Exception
	{
		switch(phase)
		{
		case 1: //slide-in
		case 2:
		case 3:
		case 4:

			paintBackground(g);
			break;

		case 5:

			Text.useFont(fontName);

			Text.setClip(posX, posY, w, h);

			// A full repaint clears and draws everything; the partial path only redraws the
			// previous and current item text over what is already there.
			if(!redraw) //full repaint
			{
				paintBackground(g);

				g.setColor(0x00000000);

				if(bordered)
				{
					//draws a rectangle according to the current parameters
					drawCursor(g, posX - 1, posY - 1, w + 2, h + 2);
				}
				if(title != null)
				{

					Text.useFont(titleFont);
					Text.setPalette(color2);
					Text.drawString(g, posX + w/2, posY, Graphics.TOP | Graphics.HCENTER, title);

					g.setColor(0x0013C600);
					g.drawLine(posX - 1, posY + titleHeight - 2, posX + w + 2, posY + titleHeight - 2);

				}

				Text.useFont(fontName);

				for(int i = 0;i < count;i++)
				{
					if(selected == i)
					{ //selected
						Text.setPalette(color2);
						Text.drawString(g, posX + textIndent, posY + (1 + itemheight)*i + titleHeight, Graphics.TOP,  menuItems[i]);
					}
					else
					{
						Text.setPalette(color1);
						Text.drawString(g, posX + textIndent, posY + (1 + itemheight)*i + titleHeight, Graphics.TOP,  menuItems[i]);
					}
				}
			}
			else
			{
				Text.useFont(fontName);
				redraw = false;

				//redraw the last items
				Text.setPalette(color1);
				// The previous item is redrawn first, so when a key leaves the selection unchanged
				// the item still ends in the selected colours.
				Text.drawString(g, posX + textIndent, posY + (1 + itemheight)*lastSelected + titleHeight, Graphics.TOP,  menuItems[lastSelected]);
				//draw the current
				Text.setPalette(color2);
				Text.drawString(g, posX + textIndent, posY + (1 + itemheight)*selected + titleHeight, Graphics.TOP,  menuItems[selected]);

			}

			g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
			break;
		}
	}

	//draws a rectangle according to the given parameters
	private void drawCursor(Graphics g, int x, int y, int w, int h)
	{
		//hatched fill
		g.setColor(0x0012601D);

		g.setClip(x, y, w + 1, h + 1);

		// Lines start h pixels left of x so the diagonals cover the whole rectangle; the clip cuts
		// them to the box, and they are 2 pixels apart.
		for(int k = x - h;k < x + w;k += 2)
			g.drawLine(k, y + h, k + h, y); //diagonal lines

		g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);

		//border
		g.setColor(0x0095FD8A);
		g.drawRect(x - 1, y - 1, w + 2, h + 2);
		//border 2
		g.setColor(0x0013C600);
		g.drawRect(x - 2, y - 2, w + 4, h + 4);

	}

	//handles a key press; the screen is repainted on the next update
	public final void update(int keyCode)
	{

		ready = true;

		// Recorded before the key is handled, for the partial repaint; selection only changes in
		// phase 5.
		lastSelected = selected;

		switch(phase)
		{
		case 5: //waiting for input
			//move the selection up
			if(keyCode == 12288 || keyCode == 50)
			{
				// Moving up from the first item wraps to the last, and moving down from the last
				// wraps to the first.
				selected--;
				if(selected < 0)
					selected = (byte) (count-1);
			}

			//move the selection down
			if(keyCode == 16384 || keyCode == 56)
			{
				selected++;
				if(selected >= count)
					selected = 0;
			}

			if(keyCode == 5 || keyCode == 53)
				phase = 3; //close the menu

			break;

		}

	}


}
