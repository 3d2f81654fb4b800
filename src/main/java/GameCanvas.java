import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Forwards canvas events to Sprite and adds key hold timing.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
      // key codes ignored by the key handlers (space)
      private static int[] ignoredKeys = new int[] { 32 };

	public GameCanvas(  ) 
	{
		// use the whole screen
		setFullScreenMode( true );
	}

      /**
	* Pauses game.
	*/
	public final void hideNotify() 
	{
		// ignoreNotify lets visibility changes pass without pausing or resuming.
		if( !Sprite.ignoreNotify ) Sprite.pause( true );
	}

	/**
	* Resumes game.
	*/
	public final void showNotify() 
	{
		if( !Sprite.ignoreNotify ) Sprite.resume();
	}
	
	/**
	* Tracks key repeat timing and forwards the key press
	* to handleKey.
	*/
	public final void keyPressed( int keyCode )
	{
            // check if a key was not released earlier
		if( Sprite.keyReleaseType > 0 && keyCode != Sprite.lastKey )
		{
                  // simulate key release
			keyReleased( Sprite.lastKey );
		}

            // check for ignored key
		for( int i = 0; ignoredKeys != null && i < ignoredKeys.length; ++i )
		{
			if( keyCode == ignoredKeys[i] )
			{
				return;
			}
		}
		
		// keyReleaseType 0 disables hold tracking, and only positive key codes are tracked. With
		// type 2, a second press of the tracked key only refreshes hold timing and never reaches
		// handleKey.
		if( Sprite.keyReleaseType > 0 && keyCode > 0 )
		{
                  // mark time if key repeat
			if( Sprite.keyReleaseType == 2 && keyCode == Sprite.lastKey )
			{
				// simply set time difference
				Sprite.keyHoldTime = System.currentTimeMillis() - Sprite.keyTime;
				Sprite.keyTime = System.currentTimeMillis();

				// exit prematurely
				return;
			}

                  // remember key and time of press
			Sprite.lastKey = keyCode;
			Sprite.keyTime = System.currentTimeMillis();
		}
		// Ignored keys stop above. A press of another key while one is tracked has already sent
		// that key's release.
		Sprite.handleKey( keyCode, true );
	}

      /**
	* Records number of milliseconds since last key press.
	*
	* @param keyCode Code mapping to pressed key.
	*/
	public final void keyRepeated( int keyCode )
	{
            // check if repeat is supported before analyzing it
		if( Sprite.keyReleaseType == 1 && keyCode == Sprite.lastKey )
		{
                        // set difference between recorded time and now
			Sprite.keyHoldTime = System.currentTimeMillis() - Sprite.keyTime;
			Sprite.keyTime = System.currentTimeMillis();
		}
	}

	/**
	* Forwards keypress to handleKey.
	*/
	public final void keyReleased( int keyCode )
	{
            // check for ignored key
		for( int i = 0; ignoredKeys != null && i < ignoredKeys.length; ++i )
		{
			if( keyCode == ignoredKeys[i] )
			{
				return;
			}
		}

            // reset lastKey
		if( keyCode == Sprite.lastKey )
		{
			// lastKey 0 means no key is tracked.
			Sprite.lastKey = 0;
			Sprite.keyHoldTime = 1000; // reset hold time
		}
		
		Sprite.handleKey( keyCode, false );
	}
	
	/**
	* Calls platformRequest on specified URL.
	*/
	public static void openUrl(MIDlet midlet, String url)
	{
		try
		{
			// The first call while exitCountdown is negative opens the URL, sets the countdown to
			// 6 and keeps running. Later calls take the platformMode exit paths.
			if( Sprite.exitCountdown < 0 )
			{
				// open in special mode for later checking
				Sprite.exitCountdown = 6;
				
				try
				{
					// open url but keep midlet running
					midlet.platformRequest( url );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
				
				// do nothing
				return;
			}
		
			if( Sprite.platformMode == 1 ) // start url in a different thread
			{
				// Slot 2 in DRAGON.run opens the URL, waits 100 ms and exits.
				Sprite.startThread( 2, new Object[] { url } );
			}
			else if( Sprite.platformMode == 2 ) // open url, then exit
			{
				midlet.platformRequest( url );
				Sprite.sleep( 100 );
				midlet.notifyDestroyed();
			}
			else if( Sprite.platformMode == 3 ) // exit on another thread
			{
				// destroy midlet on platform thread
				Sprite.startThread( 3, null );
				
				// open URL in calling thread
				midlet.platformRequest( url );
			}
			else if( Sprite.platformMode == 4 ) // exit only if platform request asks for it
			{
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served.
				if( midlet.platformRequest( url ) )
				{
					midlet.notifyDestroyed();
				}
			}
			else // regular
			{
				midlet.platformRequest( url );
				midlet.notifyDestroyed();
			}
		}
		catch( Exception e )
		{
			// Any failure still ends the MIDlet.
			midlet.notifyDestroyed();
		}
	}

	/**
	* Starts game loop.
	*/
	public final void run()
	{
            // forward call to main game loop
		Sprite.gameLoop();
	}

	public final void paint( Graphics g )
	{
            // forward call to paint
		Sprite.paint( g );
	}
	
	public final void commandAction( Command cmd, Displayable d )
	{
            // forward call to UI logic
		Sprite.handleCommand( cmd );
	}
	
	public final void sizeChanged( int w, int h )
	{
		Sprite.setScreenSize( w, h );
	}

	public final void pointerDragged( int x, int y ) 
	{	
	}
	
	public final void pointerPressed( int x, int y ) 
	{	
	}
	
	public final void pointerReleased( int x, int y ) 
	{	
	}
}
