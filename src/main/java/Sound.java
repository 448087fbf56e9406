import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

////////////////////////////////////////////////////////////////////////////////
// Sound abstracts the API concerning the audio subsystem.
////////////////////////////////////////////////////////////////////////////////
public final class Sound
{
	private static final String[] extensions		= { ".mid", ".wav" };
	private static final String[] names			= { "s0", "s1", "s2", "s3", "s4", "s5" };
	private static final int[] types			= { 0, 0, 0, 0, 0, 0 };
	private Player[] players;
	private int currentIndex			= -1;

	private static int volume     			= 0;
	private static int playingIndex			= -1;
	private static long savedMediaTime		= -1L;
	
	public static Sound instance			= null;

	static final void ensureInstance()
	{
		if ( instance == null )
			instance = new Sound();
	}
	
	static final boolean isEnabled()
	{
		if ( volume != 0 )
			return true;
		else
			return false;
	}
	
	static final void enable()
	{
		// Any nonzero volume counts as enabled. Volume starts at 0, so sound stays disabled until
		// enable() is called.
		volume = 60;
		resume();
	}
	
	static final void disable()
	{
		// Pausing first records the position while the player still reports STARTED, before the
		// volume is zeroed.
		pause();
		volume = 0;
	}

	public static final void pause()
	{
		if ( instance != null )
			instance.stopCurrent();
	}
	
	public static final void play( int index )
	{
		if ( instance != null )
			instance.playSound( index );
	}
					
	public static final void resume()
	{
		if ( instance != null )
			instance.resumeCurrent();
	}		
	
	

	////////////////////////////////////////////////////////////////////////////////
	// Private methods
	////////////////////////////////////////////////////////////////////////////////
	private Sound()
	{
		// Each index into names is a sound id for play(). types selects the extension and the MIME
		// type, and loops are set to 1.
		players = new Player[ names.length ];
		for ( int i = 0; i < players.length; i++ )
			players[i] = loadPlayer( "/" + names[i] + extensions[types[i]], types[i], 1 );
	}
		
	// load a music from a file
	private final Player loadPlayer( final String filename, final int type, final int loopCount )
	{
		InputStream is;
		Player player = null;
		
		// A missing resource leaves the slot null, and playSound ignores null slots.
		if ( ( is = getClass().getResourceAsStream( filename ) ) != null )
		{
			try
			{
				if ( ( player = Manager.createPlayer( is, type == 0 ? "audio/midi" : "audio/x-wav" ) ) != null )
					player.realize();
				// If createPlayer returned null, prefetch throws NullPointerException, which is
				// caught here and leaves the slot null.
				player.prefetch();
				player.setLoopCount( loopCount );
			}
			catch ( Exception e )
			{
				System.out.println( "wrong sound:" + filename );
				e.printStackTrace();
				// A failed player and its stream are released here, as nothing else holds them.
				if ( player != null ) player.close();
				player = null;
				try { is.close(); } catch ( Exception ex ) { }
			}
		}
		return player;
	}

	
	// play the given sound
	private void playSound( final int index )
	{
		System.out.println("Sound._play("+index+")");
		
		if ( players == null || index < 0 || index >= players.length || players[index] == null )
			return;
		try
		{	
			// is already playing?
			if ( currentIndex == index )
			{
				// still playing?
				if ( players[index].getState() == Player.STARTED )
					return;
			}
			else
			{
				// only stop the others if we're gonna play another sound
				stopCurrent();
			}
			// The index is recorded even when volume is 0, so a later resume or stop targets this
			// sound.
			currentIndex = index;
						
			// configurations
			final VolumeControl vc;
			if ( ( vc = (VolumeControl)((Controllable)players[index]).getControl( "VolumeControl" ) ) != null )
				vc.setLevel( volume );
			
			// play, if possible ...
			if ( volume > 0 )
			{
				players[index].prefetch();
				players[index].start();
			}
		}
		catch ( Exception e )
		{
			currentIndex = -1;
			e.printStackTrace();
		}
	}

	
	private void stopCurrent()
	{
		if ( players == null || currentIndex < 0 || players[currentIndex] == null )
			return;
		try 
		{
			// determine playing state
			if ( players[currentIndex].getState() == Player.STARTED )
			{
				// configure for resume
				playingIndex = currentIndex;
				savedMediaTime = players[currentIndex].getMediaTime();
				// A media time of -1 means the time is unknown, so it is stored as 0.
				if ( savedMediaTime == -1 ) // can't resume?
					savedMediaTime = 0;
			}
			else
			{
				// playingIndex stays -1 when nothing was playing, so resume() will not start a
				// stopped sound.
				playingIndex = -1;
			}
			
			// stop
			if ( players[currentIndex].getState() != Player.CLOSED )
				players[currentIndex].stop();

		}
		catch (Exception e)	{ e.printStackTrace(); }
	}
	
	
	private void resumeCurrent()
	{
		// Only a sound that stopCurrent() found playing gets restarted. The saved media time is
		// never reapplied, so playback carries on from wherever the player stopped.
		if ( playingIndex < 0 )
			return;
		
		if ( players == null || currentIndex < 0 || currentIndex >= players.length || players[currentIndex] == null )
			return;
		else if ( volume <= 0 )
			return;
		
		// restart the player that was stopped
		final VolumeControl vc;
		try 
		{
			// restore the volume level
			if ( ( vc = (VolumeControl)((Controllable)players[currentIndex]).getControl( "VolumeControl" ) ) != null )
				vc.setLevel( volume );
			
			// restart playback
			if ( players[currentIndex].getState() != Player.CLOSED )
				players[currentIndex].start();
			
			// Clearing the flag keeps a second resume() from restarting the sound.
			playingIndex = -1;
		}
		catch (Exception e)	
		{ 
			players[currentIndex].getState(); 
			// After a failed restart, both indices are reset, so a later pause or resume does
			// nothing until play() selects a sound again.
			currentIndex = -1;
			playingIndex = -1;
			
			e.printStackTrace(); 
		}		
	}	
}
