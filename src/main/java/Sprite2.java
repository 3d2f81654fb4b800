import javax.microedition.lcdui.Graphics;

public class Sprite2
{
	boolean inView, active;
		
	/**
	 * Fixed point with 10 fraction bits: pixel = worldX >> 10, so 5 px is 5120.
	 */
	int worldX;
	int worldY;

	Animation animation;

	private int lastSequence = -1;
	private int lastFrame = -1;
	private int boundsLeft, boundsRight;
	private int boundsTop, boundsBottom;

	// global variables to store related data instances
	public static GameScreen camera;
	public static TileMap tileMap;

      /**
	* Default constructor.
	*/
	Sprite2()
	{
	}

	/**
	* Loads the animation set and sets the animation.
	*/
	final void setAnimation( int animSetId, int animId, int frame, int transform )
	{
		Sprite.loadAnimSet( animSetId, 0 );
		// create animation and set sequence
		this.animation = new Animation( animSetId, frame );
		// The sequence always loops. frame goes to the constructor argument that Animation
		// ignores.
		this.animation.setSequence( animId, true, transform );
	}


	/**
	* Updates the sprite's visibility and draw coordinates.
	* The sprite may be completely invisible if all animation
	* pieces are outside the camera view.
	*
	* @param marginX Extra horizontal draw area added to camera view.
	* @param marginY Extra vertical draw area added to camera view.
	*/
	final void updateVisibility( int marginX, int marginY )
	{
		// Recompute the bounds if necessary
		if( lastSequence != animation.currentIndex || lastFrame != animation.getFrameIndex() )
		{
			lastSequence = animation.currentIndex;
			lastFrame = animation.getFrameIndex();

			// Bounds are cached until the sequence or frame changes.
			animation.computeBounds();
			// A zero-size result keeps the previous bounds.
			if( Animation.boundsResult[ 4 ] != 0 || Animation.boundsResult[ 5 ] != 0 )
			{
				boundsLeft = Animation.boundsResult[ 0 ];
				boundsTop = Animation.boundsResult[ 1 ];
				boundsRight = Animation.boundsResult[ 2 ];
				boundsBottom = Animation.boundsResult[ 3 ];
			}
		}

		int left = boundsLeft + ( worldX >> 10 );
		int top = boundsTop + ( worldY >> 10 );
		int right = boundsRight + ( worldX >> 10 );
		int bottom = boundsBottom + ( worldY >> 10 );

		// check if sprite is in view
		if( left < tileMap.pixelX + tileMap.viewWidth+marginX && right >= tileMap.pixelX-marginX && top < tileMap.pixelY + tileMap.viewHeight+marginY && bottom >= tileMap.pixelY-marginY )
		{
			// Visible when the bounds overlap the tile map's pixel view widened by the margins on
			// each side.
			inView = true;
		}
		else inView = false;  // not in view
	}

	void refreshVisibility() {
		updateVisibility( 0, 0 );
	}

	/**
	* Draws the sprite on the screen.
	* The sprite is drawn relative to the view defined by <b>camera</b>.
	*/
	void draw( Graphics aGraphics )
	{
		// Drawing is relative to the camera, while visibility uses the tile map position.
		int tmx = ( worldX >> 10 ) - camera.camX;
		int tmy = ( worldY >> 10 ) - camera.camY;
		
		// draw animation
		if( animation != null )
		{
			animation.draw( aGraphics, tmx, tmy );
		}
	}

	/**
	* Sets the position of the sprite.
	*
	* @param x The x position.
	* @param y The y position.
	*/
	final void setPosition( int x, int y ) 
	{
        // store co-ordinates as fixed point
		worldX = x << 10;
		// The shift overflows beyond ±2,097,151 pixels.
		worldY = y << 10;
	}


	/**
	* Advances the sprite's animation.
	*
	* @param tick Number of ticks to forward sprite.
	*/
	final void updateAnimation( int tick )
	{
		// handle animation
		if( animation != null )
		{
			animation.advanceFrames( tick );
		}
	}

	int getWorldY()
	{
		return worldY;
	}
}
