import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

	public int tileWidth, tileHeight;

	private int layerCount;

	private Sprite tileSet;

	private Sprite overlaySet;

	public int cols, rows;

	private int[][] tiles;

	private int viewX;
	private int viewY;

	private int lastViewX;
	private int lastViewY;

	private int viewWidth; //view width in pixels
	private int viewHeight; //view height in pixels

	public boolean useCache = true, dirty = true, smoothScroll = false;

	private byte[] filled;

	private Image cacheImage;

	public TileMap(GameData g, DataInputStream is, String tileSetName, String overlaySetName, int screenCols, int screenRows, int brdCols, int brdRows, int layers) throws Exception
	{

		smoothScroll = false;

		DataInputStream in = is;

		//read the columns and rows
		cols = in.readByte();
		rows = in.readByte();
		layerCount = layers;

		// Tiles are stored [column][row] while the file is row by row; stored values are one less,
		// so 0 becomes -1 for an empty cell.
		tiles = new int[cols][rows];

		for(int j = 0;j < rows;j++)
			for(int i = 0;i < cols;i++)
				tiles[i][j] = in.readShort() - 1;

		// One mask flag per frame below layerCount - 1, so layers must be at least 2; the last is
		// forced on because the tile size is read from that frame.
		boolean[] fetchPixels = new boolean[layerCount - 1];

		//skip the current layer byte
		in.readByte();
		//the layer flags
		for(int i = 0;i < layerCount - 1;i++)
			fetchPixels[i] = (in.readByte()) == 1;

		fetchPixels[layerCount - 2] = true;

		//set the tileset sprite and get the pixelmap
		tileSet = new Sprite(tileSetName, fetchPixels);

		tileWidth = tileSet.getWidth(layerCount - 2);
		tileHeight = tileSet.getHeight(layerCount - 2);

		//load the overlay graphics
		if(!overlaySetName.equals(".lmb"))
		{
			overlaySet = new Sprite(overlaySetName);
			overlaySet.getPalette();
		}


		viewX = 0;
		viewY = 0;

		viewWidth = screenCols*tileWidth;
		viewHeight = screenRows*tileHeight;

		cacheImage = Image.createImage(viewWidth, viewHeight);

		//now we need to read the array of filled tile
		filled = new byte[364];
		in = SystemUtil.openResource("filledTiles.dat");

		// Indexed by tile number in renderTiles, so tile numbers used there must be below 364.
		for(int k = 0;k < 364;k++)
			filled[k] = in.readByte();

		in.close();

	}

	public final void dispose()
	{

		filled = null;
		tiles = null;

		if(cacheImage != null)
			cacheImage = null;

		if(tileSet != null)
		{
			tileSet.release();
			tileSet = null;
		}

		if(overlaySet != null)
		{
			overlaySet.release();
			overlaySet = null;
		}

	}

	//move the view to ( x, y )
	public final boolean moveView(int x, int y)
	{

		//we just make it snap to the ( x, y ) pair
		if(!smoothScroll)
		{
			// Without smooth scrolling the view jumps by whole views, e.g. x = 250 with a width of
			// 176 gives 176; smooth scrolling moves halfway each call.
			viewX = (x/viewWidth)*viewWidth;
			viewY = (y/viewHeight)*viewHeight;
		}
		else
		{
			viewX = (viewX + x)/2;
			viewY = (viewY + y)/2;
		}

		// Compared before clamping; dirty stays set until paintCached clears it.
		if(viewX != lastViewX || viewY != lastViewY)
		{
			dirty = true;
			lastViewX = viewX;
			lastViewY = viewY;
		}

		//trim it if the View goes outside the map
		clampView();

		return dirty;

	}

	//set view width and map - pixels, not tiles
	public final void setViewSize(int x, int y, int w, int h)
	{
		// Only the size is stored; x and y are ignored.
		this.viewWidth = w;
		this.viewHeight = h;
	}

	//get the X value of the top left of the view
	public final int getViewX()
	{
		return viewX;
	}

	//get the Y value of the top left of the view
	public final int getViewY()
	{
		return viewY;
	}

	//clamp the view to the view bounds ( not to fall outside of the map )
	private void clampView()
	{

		//check bound on X
		if(viewX < 0)
			viewX = 0;
		else
		{
			int bound = cols*tileWidth - viewWidth; //right bound
			if(viewX > bound)
				viewX = bound;
		}

		//check bound on Y
		if(viewY < 0)
			viewY = 0;
		else
		{
			int bound = rows*tileHeight - viewHeight; //bottom bound
			if(viewY > bound)
				viewY = bound;
		}
	}

	//get the column of the X-th pixel on the map
	public final int tileColumn(int x)
	{
		if(x >= 0)
			return x/tileWidth;
		else
			return -1;
	}

	//get the row of the Y-th pixel on the map
	public final int tileRow(int y)
	{
		if(y >= 0)
			return y/tileHeight;
		else
			return -1;
	}

	//get the tile at the (x, y) pixel
	public final int getTileAt(int x, int y)
	{
		// Java division truncates toward zero, so pixels -1 to -(tileWidth - 1) land in column 0;
		// tileColumn returns -1 for them instead.
		return getTileIndex(x/tileWidth, y/tileHeight);
	}

	//get the index of the given column/row
	public final int getTileIndex(int x, int y)
	{
		// 10000 marks outside the map, apart from -1, which is an empty cell.
		if(x < 0 || y < 0 || x >= tiles.length || y >= tiles[0].length)
			return 10000; //out of bounds
		else
			return tiles[x][y];
	}

	//set the index of the given column/row
	public final void setTile(int x, int y, short index) throws Exception
	{
		tiles[x][y] = index;
	}

	//snap the pixel to the closes n-th row
	public final int snapToRow(int i)
	{
		return Math.abs(i/tileHeight)*tileHeight;
	}

	//snap the pixel to the closest n-th column
	public final int snapToColumn(int i)
	{
		// Returns the centre of the column, e.g. i = 37 with 16-pixel tiles gives 40.
		return (i/tileWidth)*tileWidth + tileWidth/2;
	}

	//renders the tiles and creates the "image" of the map
	public final void renderTiles(Graphics g, int startX, int startY, int width, int height) throws Exception
	{
		int x1 = viewX;
		int y1 = viewY;

		//pixel to column/row - first column, first row, end column, end row
		int firstCol = x1/tileWidth;
		int firstRow = y1/tileHeight;
		int endCol = (x1 + width)/tileWidth;
		int endRow = (y1 + height)/tileHeight;

		//offset values, used to compute the offset of the tile struct
		int ox = -x1 % tileWidth;
		int oy = -y1 % tileHeight;

		//clear
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);


		for(int y = firstRow,oY = oy;y < endRow;y++,oY += tileHeight)
		{
			for(int x = firstCol,oX = ox;x < endCol;x++,oX += tileWidth)
			{

				//try to paint the background for the tile
				try
				{
					// Overlay frames are chosen by position within the view, ten frames per view
					// row, and drawn under empty or filled tiles; errors per cell are swallowed,
					// so that cell stays blank and drawing goes on.
					if(overlaySet != null && ((tiles[x][y] >= 0 && filled[tiles[x][y]] == 1) || tiles[x][y] == -1))
					{

						//we paint the overlay frame here
						overlaySet.draw(g, (( y - firstRow )*10 + (x - firstCol)), oX + startX, oY + startY, Graphics.TOP | Graphics.LEFT,  0);

					}
				}
				catch(Exception ex)
				{
				}

				try
				{
					if(tiles[x][y] >= 0)
					{
						try
						{
							tileSet.draw(g, tiles[x][y], oX + startX, oY + startY, Graphics.TOP | Graphics.LEFT,  0);
						}
						catch(Exception ex)
						{
						}
					}

				}
				catch(Exception ex)
				{
				}

			}
		}

	}

	/**
	 * renders the map on the given graphics context
	 * @param g Graphics
	 * @param x int screen position, x
	 * @param y int screen position, y
	 */
	public final void paintMap(Graphics g, int x, int y)
	{
		if(useCache)
			g.drawImage(cacheImage, x, y, 0);
		else
		{
			try
			{
				renderTiles(g, x, y, viewWidth, viewHeight);
			}
			catch(Exception ex)
			{
			}

		}
	}

	//paint on the cached image
	public final void paintCached(Graphics g, int startX, int startY, int width, int height) throws Exception
	{
		//redraw if the tiles have been changed
		if(useCache)
		{
			if(dirty)
			{
				// Cleared before rendering, so a failed render into the cache is not retried until
				// the view moves again.
				dirty = false;

				try
				{
					renderTiles(cacheImage.getGraphics(), 0, 0, width, height);
				}
				catch(Exception ex)
				{
				}
			}

			//draw
			renderTiles(g, startX, startY, width, height);

		}
		else
		{
			renderTiles(g, startX, startY, width, height);
		}

	}

}
