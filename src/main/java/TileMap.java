import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
      // map co-ordinates in pixels
	int pixelX, pixelY;
	int viewWidth, viewHeight;
	
      // big data holders, released on cleanup
	byte[] visibleRows;
	byte[] visibleCols;
	
      // layer related data
	byte	layerCount;
	byte	currentLayer;
	byte[]	layerTypes;
	short[]	layerCounts;
	byte[]	scaleY;
	byte[]	scaleX;
	short[]	layerOriginX;
	short[]	layerOriginY;
	short[]	layerWidths;
	short[]	layerHeights;
	/**
	 * Per layer, stored column-major: index = col * layerHeight + row. An entry holds a tileTypes
	 * index in the low 12 bits and a transform in bits 12-14; -1 is empty.
	 */
	short[][]	tileGrid;
	
	boolean[]	layerSorted;
	short[]		visibleCounts;
	/**
	 * Per sprite layer, the indices into layerSprites of the sprites visible this update, in draw
	 * order. visibleCounts holds how many are valid.
	 */
	short[][]	sortedIndices;
	
      // tile and sprite information
	Sprite[]	tileTypes;
	Sprite2[][] layerSprites;
	
	Image bufferImage;
	
	// target graphics context
	Graphics targetGraphics;
	
	// wrapping parameters
	int bufferWidth;
	int bufferHeight;
	
      // number of cells in view
	int viewRadiusX;
	int viewRadiusY;
	
	// last drawn cell range
	int lastCellX, lastCellY;
	/**
	 * The cell range drawn in the last update, shared by all tile layers.
	 */
	private int lastRangeEndX, lastRangeEndY;
	byte activeLayer;
	boolean autoScroll;
	int scrollOffset;
	int scrollSpeed;
	
      /**
	* Clears map and associated data.
	*/
	final void releaseArrays()
	{
            // drop all references
		layerTypes=null; 
		layerCounts=null; 
		scaleY=null; 
		scaleX=null;
		layerOriginX=null; layerOriginY=null; 
		layerWidths=null; layerHeights=null; 
		tileGrid=null; 
		layerSorted=null; 
                visibleCounts=null; sortedIndices=null; 
		visibleRows=null; visibleCols=null; 
		layerSprites=null;
	}

      /**
	* Adds a dynamic sprite to the map.
	*
	* @param layer Animation layer.
	* @param entity Sprite to add.
	*/
	final void addSprite( int layer, Sprite2 entity )
	{
            // store sprite in buffer
		layerSprites[ layer ][ layerCounts[ layer ]++ ] = entity;
	}


	/**
	* Resets the map position and sets the view size.
	*/
	final void setDimensions( int width, int height )
	{
		pixelX=0; pixelY=0; 
		viewWidth=width; viewHeight=height; 
	}

	/**
	* Advances the map state by <b>tick</b> frames. This updates the visible
	* sprites of all sprite layers and draws the newly exposed cells of
	* all tile layers.
	*/
	final void update( int tick )
	{
		int	ct, i, s;
		boolean	swapped;
		short	t, t2;
		Sprite2 s2a, s2b;

            // updates are suspended in this state
		if( Sprite.gameMode == 104 )
		{
			return;
		}

		// update auto-scrolling
		if( autoScroll ) 
		{
			scrollOffset += scrollSpeed;
			// Once the offset passes a whole layer width to the left, it jumps to +width: with 20
			// cells of 16 px, an offset of -321 resets to 320.
			if( scrollOffset + layerWidths[ 0 ] * scaleX[ activeLayer ] < 0 )
			{
				// reset scroll
				scrollOffset = layerWidths[ 0 ] * scaleX[ activeLayer ];
			}
		}

            // calculate top-left tile index
		int cellX = ( pixelY + scrollOffset ) / scaleX[ activeLayer ];
		// Axes are swapped: cellX comes from pixelY and scaleX, cellY from pixelX and scaleY.
		// drawTiles likewise draws x cells along the buffer's vertical axis.
		int cellY = ( pixelX ) / scaleY[ activeLayer ];
		
            // move to start of level for auto-scrolling
		if( cellX < 0 )
		{
			// A negative column becomes the absolute remainder: -3 with width 20 gives 3.
			cellX = Math.abs( cellX % layerWidths[ 0 ] );
		}

		// calculate sizes of map rectangles
		int maxCols = cellX + viewRadiusX - 1;
		int maxRows = cellY + viewRadiusY - 1;
			
            // update each layer
		for( ct = 0 ; ct < layerCount; ++ct )
		{
                  // layer type is stored in the low nibble
			int type = ( layerTypes[ ct ] & 0xf );
			if( type == 1 )
			{
                        // iterate through sprites and update the visible ones
				visibleCounts[ ct ] = 0;
				// Only active, animated sprites in view get their animation advanced this tick.
				for( i = 0; i < layerCounts[ ct ]; ++i )
				{
					Sprite2 s2 = layerSprites[ ct ][ i ];
					// check if drawable
					if( s2.animation != null && s2.active )
					{
						s2.refreshVisibility();

						// check if within bounds
						if( s2.inView )
						{
							// update if visible
							s2.updateAnimation( tick );
							// store in sort buffer
							sortedIndices[ ct ][ visibleCounts[ ct ]++ ] = (short)i;
						}
					}
				}
			
                        // sort elements by y-index (ie. bubble sort)
				if( layerSorted[ ct ] )
				{
					// Sorts by ascending worldY, so lower sprites come later in draw order. Equal
					// values keep their order, and with no visible sprites the loop stops after
					// one pass.
					i = visibleCounts[ ct ] - 1;
					do
					{
						swapped = false;
						for( s = 0; s < i; ++s )
						{
							t = sortedIndices[ ct ][ s ];
							t2 = sortedIndices[ ct ][ s + 1 ];
							s2a = layerSprites[ ct ][ t ];
							s2b = layerSprites[ ct ][ t2 ];
							if( s2a.getWorldY() > s2b.getWorldY() )
							{
                                                // swap the indices
								sortedIndices[ ct ][ s ] = (short)t2;
								sortedIndices[ ct ][ s + 1 ] = (short)t;
								swapped = true;
							}
						}
						--i;
					} while( swapped );
				}
			}
			else if( type == 0 )
			{
                        // tile layer
                        // check if the view moved by less than the buffered range
					if( Math.abs( lastCellX - cellX ) <= viewRadiusX
                        && Math.abs( lastCellY - cellY ) <= viewRadiusY )
					{
                        // scrolled, so patch retained graphics buffer
                        // check horizontal scroll
						if( lastCellX != cellX )
						{
							int	startCol, endCol;
							// Moving forward draws from one past the last range end to the new
							// end. Moving back draws from the new start to just before the old
							// start.
							if( lastCellX < cellX )
							{
								// add cells after the last range
                                                            startCol = lastRangeEndX + 1;
								endCol = maxCols;
							}
							else
							{
							// add cells before the last start
								startCol = cellX;
								endCol = lastCellX - 1;
							}
							
							// draw newly scrolled section
							drawTiles( ct, startCol, cellY, endCol, maxRows );
						}

						// check vertical scroll
						if( lastCellY != cellY )
						{
							int	startRow, endRow;
							if( lastCellY < cellY )
							{
								startRow = lastRangeEndY + 1;
								endRow = maxRows;
							}
							else
							{
								// add cells before the last start
								startRow = cellY;
								endRow = lastCellY - 1;
							}
							
							// draw newly scrolled section
							drawTiles( ct, cellX, startRow, maxCols, endRow );
						}
                        }
                        else // draw whole buffer
                        {
                    
			drawTiles( ct, cellX, cellY, maxCols, maxRows );
                        }
		}
		}
            // store screen props for next scroll, once every tile layer is drawn
		lastCellX = cellX;
		lastCellY = cellY;
		lastRangeEndX = maxCols;
		lastRangeEndY = maxRows;
	}

	/**
	 * Draws the tiles of the specified map region onto the target
	 * graphics context, wrapping around the buffer size.
	 *
	 * @param layer Layer index.
	 * @param sx lowest x-index.
	 * @param sy lowest y-index.
	 * @param nx highest x-index.
	 * @param ny highest y-index.
	 */
	private void drawTiles(int layer, int sx, int sy, int nx, int ny)
	{
		// Buffer positions wrap as cell * scale modulo buffer size: cell 12 at 16 px in a 176 px
		// buffer lands at 16.
		int accX = (sx * scaleX[layer]) % bufferHeight;
		int	accY;
		int	gridIndex;
		
		for( ; sx <= nx; ++sx )
		{
			accY = ( sy * scaleY[ layer ] ) % bufferWidth;
			
			for( int y = sy; y <= ny; ++ y )
			{
				// bounds check and draw tile
				// if tile is within current map
				int col = sx % layerWidths[ layer ];
				// Map indices wrap, so the map repeats past its edge.
				int row = y % layerHeights[ layer ];
				if( row < layerHeights[ layer ] && col < layerWidths[ layer ] )
				{
					gridIndex = col * layerHeights[ layer ] + row;
					if( tileGrid[ layer ][ gridIndex ] != -1 )
					{
						// Bits 12-14 of the entry are passed as the transform.
						Sprite tsi = tileTypes[ tileGrid[ layer ][ gridIndex ] & 0xfff ];
						int frame = ( tileGrid[ layer ][ gridIndex ] >> 12) & 0x7;
						tsi.drawTransformed( targetGraphics, accY, accX, frame );
					}
				}
				
				// goto next row
				if( ( accY += scaleY[ layer ] ) >= bufferWidth )
				{
					// Subtracting once assumes a scale no larger than the buffer size.
					accY -= bufferWidth;
				}
			}
			
			if( ( accX += scaleX[ layer ] ) >= bufferHeight )
			{
				accX -= bufferHeight;
			}
		}
	}

	/**
	 * Copies the specified section of the map image to the graphics
	 * context specified.
	 *
	 * @param g Graphics context to paint on.
	 * @param mx Map x-position where copy should start.
	 * @param my Map y-position where copy should start.
	 * @param sw Amount of map to copy in width axis.
	 * @param sh Amount of map to copy in height axis.
	 * @param dx Destination context's x-position for drawing.
	 * @param dy Destination context's y-position for drawing.
	 */
	final void drawBuffer( Graphics g, int mx, int my, int sw, int sh, int dx, int dy )
	{
            // save old clip
		Sprite.pushClip( g );

		// crop to drawable rectangle
		g.setClip( dx, dy, sw, sh );
		
            // paint the backbuffer
		g.drawImage( bufferImage, dx - mx, dy - my, Graphics.TOP | Graphics.LEFT );
		
            // restore clip
		Sprite.popClip( g );
	}
}
