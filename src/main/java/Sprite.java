public abstract class Sprite
{

	/////////////
	//VARIABLES//
	/////////////

	public byte flags;

	//indexes of the animations
	public int[] frameIndexes, offsets;

	//a sprite is made of animations
	public Animation anim;

	//speed of the sprite
	public int speed;

	//is it active?
	public boolean active;

	//does it loop?
	public boolean looping;

	//is it visible?
	public boolean visible;

	//POSITION VARIABLES
	//coordinates on the screen
	public int posX, posY;
	//width and height
	public int width, height;

	//state of the sprite
	public byte state;

	//a sprite is associated with a PixelMap
	public short[] pixels;

	//frame info
	public int frame, frameCount, delay;

	//////////
	//METHODS/
	//////////
	public Sprite(GameData g)
	{
		frameIndexes = new int[1];
		frameIndexes[0] = 0;
	}

	//resets the sprite to the initial state
	public abstract void reset();

	//update
	public abstract void update();

	//draw
	public abstract void draw();

	//handle event
	public abstract void onEvent(int i);

}
