import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of an animation set from the Sprite tables, and draws, measures or hit-tests
 * the pieces of its current frame. The static buffers are shared by all instances, so these calls
 * must not overlap.
 */
public final class Animation {
	
      /**
	* The animation set id, corresponding to the loaded
	* resource to use.
	*/
	int animSetId;
	
      /**
	* Index of sequence to run.
	*/
	int currentIndex;

	/**
	* Transformation mode.
	*/
	int transform;
	
      // private variables used internally
      private int offsetX;
	private int offsetY;
	private int[] frameDurations;
	private boolean looping;
	private int direction;
	/**
	 * Ticks into the sequence. The current frame spans previousEnd to frameEnd, and accumulator
	 * moves toward frameEnd by direction (+1 or -1).
	 */
	private int accumulator;
	private int previousEnd;
	private int frameEnd;
	private int frameCount;
	private int frameIndex;
	private int totalDuration;
	private static Graphics targetGraphics;
	/**
	 * One entry holding a tile id plus an extra x/y offset. It is rewritten for every tile.
	 */
	private static short[][] pieceBuffer = new short[1][3];
	
	/**
	* If <b>alpha</b> is less than 100%, tile will be drawn
	* transparently.
	*/
	private int alpha;

	/**
	 * Layout: [0..3] query rect x, y, w, h; [4] tile type filter, -1 for any; [5] result tile id,
	 * -1 when nothing matched.
	 */
	public static int[] queryBuffer = new int[6];

	/**
	 * Layout: [0] left, [1] top, [2] right, [3] bottom, with right and bottom exclusive; [4]
	 * width, [5] height.
	 */
	public static int[] boundsResult = new int[6];

      /**
	* Default constructor.
	*/
	public Animation() {
		this( 0, 0 );
	}
	
      /**
	* Constructor specifying the animation set. The second
	* argument is unused.
	*/
	public Animation( int rid, int index ) {
		animSetId = rid;
		alpha = 100; // default to completely opaque
		// -1 means no sequence. Draw, computeBounds, findPieceAt and advanceFrames return early
		// until setSequence runs.
		currentIndex = -1;
	}

      /**
	* Loads the specified sequence without resetting the
	* playback mode.
	*
	* @param index Index of sequence to use.
	*/
	public final void playSequence( int index ) {
		setSequence( index, looping, transform );
	}

      /**
	* Play the specified sequence once, regardless of previous
	* playback mode.
	*
	* @param index Index of sequence to use.
	* @see #looping
	*/
	public final void playOnce( int index ) {
		setSequence( index, false, transform );
	}

	/**
	* Sets a sequence index for this Animation instance.
	*
	* @param index Index of sequence.
	* @param loop True sets the animation to looping, false disables it
	* @param transformMode Transformation mode
	*/
	public final void setSequence( int index, boolean loop, int transformMode ) {
		// personal sequence index
		currentIndex = index;
		// animSetId must already be loaded in the Sprite tables, and index must exist there.
		frameDurations = Sprite.sequenceDurations[ animSetId ][ currentIndex ];
		frameCount = frameDurations.length;

		// reset properties
		totalDuration = 0;
		// Sum of all frame durations, e.g. {3, 5, 2} gives 10. It is needed before setDirection,
		// which reads it for reverse playback.
		for( int i = 0; i < frameCount; ++i ) {
			totalDuration += frameDurations[ i ];
		}
		
		// attributes
		looping = loop;
		setDirection( 1 );
		transform = transformMode;
	}

	// draw animation at specified location
	public final void draw( Graphics aGraphics, int x, int y ) {
		// don't draw if there is no sequence
		if( currentIndex == -1 ) {
			return;
		}

		// offset positions
		offsetX += x;
		offsetY += y;
		
		// draw
		if( currentIndex != -1 ) {
			targetGraphics = aGraphics;
			processPieces( 0 );
			targetGraphics = null;
		}
		
		// The draw position is only added for this call, because processPieces adds
		// offsetX/offsetY to every piece.
		offsetX -= x;
		offsetY -= y;
	}

	/**
	 * Writes boundsResult relative to the draw offset. With no sequence, the previous contents
	 * stay.
	 */
	public final void computeBounds()
	{
		// no bounds without a sequence
		if( currentIndex == -1 )
		{
			return;
		}

		// compute sequence's bounds
		boundsResult[ 0 ] = Integer.MAX_VALUE;
		boundsResult[ 1 ] = Integer.MAX_VALUE;
		boundsResult[ 2 ] = Integer.MIN_VALUE;
		boundsResult[ 3 ] = Integer.MIN_VALUE;

		// collect bounds
		processPieces( 2 );

		// save width and height
		boundsResult[ 4 ] = boundsResult[ 2 ] - boundsResult[ 0 ];
		boundsResult[ 5 ] = boundsResult[ 3 ] - boundsResult[ 1 ];
	}

      /**
	* Returns whether or not the animation is set to looping.
	*
	* @see #playOnce
	*/
	public final boolean isLooping() {
		return looping;
	}

      /**
	* Returns whether or not the animation has finished.
	*/
	public final boolean isFinished() {
		// A one-shot sequence counts as finished only once advanceFrames pinned accumulator to the
		// end of the last frame in the playing direction.
		if( !looping && frameIndex == ( direction > 0 ? frameCount - 1 : 0 ) && accumulator == frameEnd ) {
			return true;
		}
		return false;
	}

      /**
	* Returns the index of the current frame.
	*/
	public final int getFrameIndex()
	{
		return frameIndex;
	}

	/**
	 * Update animation.
	 *
	 * @param tick Number of ticks to advance.
	 * @return True if a non-looping animation has reached its end.
	 */
	public final boolean advanceFrames( int tick )
	{
		// uninitialized animations don't support status updates
		if( currentIndex == -1 ) return false;
		if( isFinished() || tick == 0 ) return false;

		// One call may pass several frames. With durations {3, 5, 2}, accumulator 0 and tick 9,
		// frame 1 ends at 8 and frame 2 at 10, so playback stops in frame 2.
		accumulator += direction * tick;
		while( ( direction > 0 && accumulator >= frameEnd )
			|| ( direction < 0 && accumulator <= frameEnd ) )
		{
                  // don't advance if at last frame
			if( frameIndex == ( direction > 0 ? frameCount - 1 : 0 ) )
			{
                        // last frame and not looping
				if( looping )
				{
					// The overshoot is kept: with total 10, accumulator 12 restarts frame 0 at 2.
					accumulator-= direction * totalDuration;
					resetFrame( direction );
				}
				else // not looping
				{
                        // return to first or last frame
					accumulator = direction > 0 ? totalDuration : 0;

					// don't continue
					return true;
				}
			}
			else // advance to next frame
			{
				frameIndex += direction;
				previousEnd = frameEnd;
				frameEnd += direction * frameDurations[ frameIndex ];
			}
		}
		return false;
	}
	
	/**
	 * Only placeholder tiles match. On a hit, their rectangle is also written to
	 * queryBuffer[0..3]; otherwise -1 is returned.
	 */
	public final int findPieceAt( int tileType ) {
		// check animation
		if( currentIndex == -1 ) {
			return -1;
		}

		queryBuffer[ 4 ] = tileType;
		queryBuffer[ 5 ] = -1;
		processPieces( 3 );
		return queryBuffer[ 5 ];
	}

      /**
	* Restarts the current sequence in its current direction.
	*/
	public final void stepForward() {
		setDirection( direction );
	}

      /**
	* Reverses current sequence, starting at the end.
	*/
	public final void reverse() {
		setDirection( -1 * direction );
		int swap = previousEnd;
		previousEnd = frameEnd;
		frameEnd = swap;
		direction = -direction;
	}

      /**
	* Helper method. Loops through animation pieces to
	* execute draw operation or bound checking. See callers
	* for more information.
	*
	* @param mode Set to 0 to draw pieces, 1 to check if
	* collision exists with specified region, 2 to update bounds
	* and 3 set to find tile piece containing screen coords.
	*/
	private void processPieces( int mode )
	{
		short[] piece;
		int x,y,w,h;
		// Pieces and tiles are walked from the highest index down, so index 0 is drawn last and
		// ends up on top.
		short pieceSet = Sprite.sequencePieceSets[ animSetId ][ currentIndex ][ frameIndex ];
		for( int ct = Sprite.pieceSetSizes[ animSetId ][ pieceSet ] - 1; ct >= 0; --ct )
		{
			// sequence data
			final short pieceId = Sprite.pieceSetPieces[ animSetId ][ pieceSet ][ ct ];
			final int pieceOffset = Sprite.pieceSetOffsets[ animSetId ][ pieceSet ][ ct ];
			// Signed x is in the high 16 bits and signed y in the low 16 bits: 0x0005FFFE is x 5,
			// y -2.
			final int subPieceX = ( pieceOffset >> 16 );
			final short subPieceY = (short)pieceOffset;

			// loop through pieces data
			for( int i = Sprite.pieceTileCounts[ animSetId ][ pieceId ] - 1; i >= 0; --i )
			{
				final short sprId = Sprite.pieceTiles[ animSetId ][ pieceId ][ i ];
				pieceBuffer[ 0 ][ 0 ] = sprId; // first piece is identical to tile
				pieceBuffer[ 0 ][ 1 ] = 0;
				pieceBuffer[ 0 ][ 2 ] = 0;
				for( int k = 0; k < pieceBuffer.length; ++k )
				{
					// read piece coords
					int tileId = pieceBuffer[ k ][ 0 ];
					int xy =  Sprite.pieceTileOffsets[ animSetId ][ pieceId ][ i ];
					x = subPieceX + (xy>>16) + pieceBuffer[ k ][ 1 ];
					y = subPieceY + (short)xy + pieceBuffer[ k ][ 2 ];
					// Width in the high 16 bits and height in the low 16 bits, both unsigned.
					xy = Sprite.getTileSize( tileId );
					w = xy >>> 16;
					h = xy & 0xffff;
					
					// flip positions
					if( ( transform & 2 ) != 0 )
					{
						// Flips mirror around the sprite origin: x 3 with w 10 becomes -13,
						// covering -13 to -3.
						x = -( x + w );
					}
					if( ( transform & 1 ) != 0 )
					{
						y = -( y + h );
					}

					// swap coordinates, as rendering will require
					if( ( transform & 4 ) != 0 )
					{
						// The axis swap follows the flips and precedes the draw offset.
						xy = x;
						x = y;
						y = xy;

						xy = w;
						w = h;
						h = xy;
					}
					
					// offset by draw position
					x += offsetX;
					y += offsetY;

					if( mode == 0 ) // drawing only
					{
						// paint tiles and animation frames if not transparent
						if( Sprite.isTile( tileId ) )
						{
							if( alpha == 100 )
							{
								Sprite.getSprite( tileId, false ).drawTransformed( targetGraphics, x, y, Sprite.combineTransform(transform, Sprite.getTileFlags(tileId)) );
							}
							else
							{
								Sprite.getSprite( tileId, false ).drawScaled( targetGraphics, x, y, Sprite.combineTransform(transform, Sprite.getTileFlags(tileId)), alpha );
							}
						}
						else // draw rectangles
						{
							// Ids that are not tiles index objectIds after subtracting 1272. The
							// entry is the fill color, and -1 draws nothing.
							if( (xy=Sprite.objectIds[ tileId - 1272 ]) != -1 )
							{
								targetGraphics.setColor( xy );
								targetGraphics.fillRect( x, y, w, h );
							}
						}
					}
					else if( mode == 1 ) // collision detection
					{
						// query region
						int rectX = queryBuffer[ 0 ];
						int rectY = queryBuffer[ 1 ];
						int rectWidth = queryBuffer[ 2 ];
						int rectHeight = queryBuffer[ 3 ];

						// check collision
						if( rectX + rectWidth > x && rectX < x + w && rectY + rectHeight > y && rectY < y + h )
						{
							// compare to tile of specified type or any tile
							if( queryBuffer[ 4 ] == -1 || queryBuffer[ 4 ] == Sprite.getTileType( tileId ) )
							{
								// The overlap test is strict, so shared edges do not count. There
								// is no early exit, so the match checked last wins.
								queryBuffer[ 5 ] = tileId;
							}
						}
					}
					else if( mode == 3 ) // tile lookup
					{
						// compare tile's type
						if( Sprite.isPlaceholder( tileId ) && (queryBuffer[ 4 ] == -1 || queryBuffer[ 4 ] == Sprite.getTileType( tileId )) )
						{
							queryBuffer[ 0 ] = x;
							queryBuffer[ 1 ] = y;
							queryBuffer[ 2 ] = w;
							queryBuffer[ 3 ] = h;
							queryBuffer[ 5 ] = tileId;

							// skip all remaining pieces- we've found our tile
							return;
						}
					}
					else // bounds
					{
						// add to bounds
						boundsResult[ 0 ] = x < boundsResult[ 0 ] ? x : boundsResult[ 0 ];
						boundsResult[ 2 ] = ( x + w ) < boundsResult[ 2 ] ? boundsResult[ 2 ] : x+w;
						boundsResult[ 1 ] = y < boundsResult[ 1 ] ? y : boundsResult[ 1 ];
						boundsResult[ 3 ] = ( y + h ) < boundsResult[ 3 ] ? boundsResult[ 3 ] : y+h;
					}
				} // end for rectset
			} // end for piece
		}
	}
	  
      /**
       * Starts sequence in specified direction.
       */
	private void setDirection( int dir )
	{
		// resetFrame must run first, because accumulator starts at the previousEnd it writes: 0
		// forward, totalDuration in reverse.
		resetFrame( dir );
		accumulator = previousEnd;
		direction = dir;
	}
	
      /**
	* Reloads current frame.
	*/
	private void resetFrame( int dir )
	{
		// Any value other than 1 takes the reverse branch.
		if( dir == 1 )
		{
			frameIndex = 0;
			previousEnd = 0;
			frameEnd = frameDurations[ 0 ];
		}
		else // -1, reverse
		{
			frameIndex = frameCount - 1; // last frame
			previousEnd = totalDuration;
			// Reverse frames run downward: durations {3, 5, 2} start in frame 2 with previousEnd
			// 10 and frameEnd 8.
			frameEnd = totalDuration - frameDurations[ frameCount - 1 ];
		}
	}
}
