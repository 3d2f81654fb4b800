/*
 * MIDlet entry point: the constructor registers this MIDlet with Sprite and builds the canvas,
 * startApp makes it current and resumes the game, pauseApp pauses it, and run carries out the
 * background task picked by Sprite.threadSlot.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DRAGON extends MIDlet implements Runnable
{
	private static GameCanvas gameCanvas;
	
	private static Displayable currentDisplayable;

    public DRAGON() 
	{
		Sprite.midlet = this;
		currentDisplayable = gameCanvas = Sprite.createCanvas();
    }

    public void destroyApp(boolean unconditional) 
	{ 
    }

    public void pauseApp() 
	{ 
		Sprite.pause( true );
	}

    public void startApp() 
	{
		if( currentDisplayable != null )
		{
			if( Sprite.display.getCurrent() != currentDisplayable )
			{
				Sprite.display.setCurrent( currentDisplayable );
			}
		}
		
		// Resume is skipped when another displayable is current.
		if( currentDisplayable == gameCanvas )
		{
			// only resume if this is a GameCanvas
			Sprite.resume();
		}
    }
	
    public void run() 
	{
		// Raised for the task's duration; the finally block always lowers it.
		Sprite.frameMode++;
		
		try
		{
			switch( Sprite.threadSlot )
			{
				case 0:
					Sprite.loadSplash();
				break;
				
				case 2:
					// The URL is read from the first thread argument.
					platformRequest( (String)Sprite.threadArgs[ 0 ] );
					Sprite.sleep( 100L );
					notifyDestroyed();
				break;
				
				case 3:
					notifyDestroyed();
				break;			
			}
		}
		catch( Exception e )
		{
		}
		finally
		{		
			Sprite.frameMode--;
			
			// clean up thread when terminating
			Sprite.threads[ Sprite.threadSlot ] = null;
		}
    }
}
