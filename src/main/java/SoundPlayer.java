import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener 
{
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;

        /**
	 * Private current player.
	 */
	private static Player currentPlayer = null;
	
	   /**
	 * Cache of active players.
	 */
	private static Hashtable activePlayers = new Hashtable();
	
	/**
	 * Private flag for looping implementation.
	 */
	private static boolean loop;
	
	/**
	 * Private instance.
	 */
	private static SoundPlayer instance = new SoundPlayer();

        /**
	 * Private constructor
	 *
	 */
	private SoundPlayer() 
	{
		if( Sprite.listenersEnabled ) instance = this;
	}

	private static Player createPlayer( int id, byte[] soundData, int cacheKey )
	{
		Player p = null;
		String type;
		// The bits under 0x1f000000 in the id choose the content type. Any other value falls back
		// to WAV.
		switch( id & 0x1f000000 )
		{
			case 184549376:
				type = "audio/midi";
			break;
			case 167772160:
				type = "audio/mpeg";
			break;
			case 301989888:
				type = "audio/amr";
			break;
			case 268435456:
				type = "audio/adpcm";
			break;
			default:
				type = "audio/x-wav";
			break;
		}

		try
		{
			// open up stream and create player
			p = Manager.createPlayer( Sprite.openStream( id ), type );

			// Volume 0 skips realize and leaves the device level. Other values are clamped to
			// 0..100 and written back to Sprite.volume.
			if( Sprite.volume != 0 )
			{
				// manually set volume level
				p.realize();
				VolumeControl vc = (VolumeControl)((Controllable)p).getControl("VolumeControl");
				if( vc != null )
				{
					if( Sprite.volume < 0 ) Sprite.volume = 0;
					if( Sprite.volume > 100 ) Sprite.volume = 100;

					vc.setLevel( Sprite.volume );
				}
			}
		}
		catch (Exception ioe)
		{
		}	
		
		// Null when creation failed. play's own try then swallows the error and nothing plays.
		return p;
	}

	/**
	 * Play a specified sound. A new player is created for the sound
	 * and replaces the current one.
	 *
	 * @param soundEffect Sound index.
	 * @param loop Sound will keep playing until it is stopped if set to true.
	 */
	public static void play( int soundEffect, boolean loop )
	{
            // ignore sound disabled device
		if( Sprite.noSound )
		{
			return;
		}

            // ignore prohibited sounds
		if( !soundEnabled || soundEffect == 0 ) return;
		
		if( Sprite.noSound ) return;
		
		if( !soundEnabled || soundEffect == 0 ) return;

		// stop currently playing sound
		if( currentPlayer != null ) 
		{
			// The listener is detached before the old player is dropped, so its late events are
			// not handled.
			if( Sprite.listenersEnabled ) currentPlayer.removePlayerListener( instance );
			
			// Without closeSound, the old player is dropped without being stopped.
			if( Sprite.closeSound && currentPlayer.getState() != Player.CLOSED )
			{
				// close or deallocate sound only
				try
				{
					currentPlayer.stop();
					currentPlayer.close();
				}
				catch( Exception e ) { }
			}
			
			currentPlayer = null;
		}
			
            // create a player for the sound
		currentPlayer = createPlayer( soundEffect, null, 0 );
		Player p = currentPlayer;
		
		try
		{
			// -1 repeats without end; 1 plays once.
			if( loop )
			{
				// set repeat mode on
				p.setLoopCount( -1 );
			}
			else
			{
				// single-shot repeat count
				p.setLoopCount( 1 );
			}

            // state-specific handling
                  if( Sprite.prefetchSound )
			{
				p.prefetch();
			}
			
			if( Sprite.setMediaTime )
			{
				// rewind
				p.setMediaTime( 0L );
			}
			
			if( Sprite.listenersEnabled ) 
			{
				p.addPlayerListener( instance );
				// playerUpdate reads this flag. It is only updated while listeners are on.
				SoundPlayer.loop = loop;
			}

			// start playback
			p.start();
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Stop sound playback.
	 */
	public static void stop()
	{
            // reference to player exists, close active sound
		if( currentPlayer != null )
		{
			if( Sprite.listenersEnabled ) currentPlayer.removePlayerListener( instance );

			try
			{

			currentPlayer.stop();
			if( Sprite.closeSound && currentPlayer.getState() != Player.CLOSED )
			{
				currentPlayer.close();
			}
			}
			catch( Exception e )
			{
			}

			currentPlayer = null;
		}
	}

	/**
	 * Dispose of a specified sound. This removes its player from
	 * the active player pool and closes it.
	 *
	 * @param soundEffect Sound index.
	 */
	public static void release( int soundEffect ) {
            // Ignore sound disabled devices
		if( Sprite.noSound ) return;
		if( activePlayers == null ) return;
             
		// look up sound from active player pool
		Integer key = new Integer( soundEffect );
		Player p;
		// Nothing happens when no player is cached under this id.
		if( (p = (Player)activePlayers.remove( key )) != null )
		{
			// close sound only
			p.close();
		}
	}

	// receive player updates
	public final void playerUpdate( Player player, String event, Object eventData )
	{
			System.out.println( "" + event );
		try
		{
			// Events from any player other than currentPlayer are ignored.
			if( Sprite.listenersEnabled && player == currentPlayer )
			{
				// A looping sound is rewound to 0 and restarted whenever it reports endOfMedia.
				if( loop && event.equals( "endOfMedia" ) )
				{
					player.stop();
					player.prefetch();
					// rewind sound
					player.setMediaTime( 0L );
					player.start();
				}
			}
		}
		catch( Exception e )
		{
		}
	}
}
