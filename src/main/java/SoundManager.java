/*
 * Plays one sound track at a time through MIDP Players and can pause and resume it. The single
 * instance, created by init, loads one realized Player per entry in soundNames. The static volume
 * also acts as the sound-on switch: at 0, play only selects a track. stopCurrent records the
 * playing track and its media time in pendingIndex and pendingTime, so restoreVolume can restart
 * it from there through resumeCurrent.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	public static SoundManager instance = null;

	/**
	 * A value of 0 means muted; restoreVolume sets 60, a level in VolumeControl's 0 to 100 range.
	 */
	private static int volume = 0;
	private static final String[] extensions = {".mid",".wav"};
	private static final String[] soundNames = {"s0","s1","s2","s3","s4","s5"};
	/**
	 * Indexes both extensions and the MIME choice in loadPlayer; all six are MIDI.
	 */
	private static final int[] soundTypes = {0,0,0,0,0,0}; // 0 - midi, 1 - wav
	private Player[] players;
	private int currentIndex = -1;
	private static int pendingIndex = -1;
	private static long pendingTime = -1;

	static void init()
	{
		if (instance == null)
		{
			instance = new SoundManager();
		}
	}

	static boolean isSoundOn()
	{
		return (volume != 0);
	}

	static void restoreVolume()
	{
		volume = 60;
		resumePending();
	}

	static void muteAll()
	{
		stopAll();

		volume = 0;
	}

	public static void stopAll()
	{
		if (instance != null)
		{
			instance.stopCurrent();
		}
	}

	public static void play(int index)
	{
		if (instance != null)
		{
			instance.playIndex(index);
		}
	}

	public static void resumePending()
	{
		if (instance != null)
		{
			instance.resumeCurrent();
		}
	}

	private SoundManager()
	{
		players = new Player[soundNames.length];

		for(int i = 0; i < players.length; i++)
		{
			// A missing or broken resource leaves a null slot, which playIndex ignores.
			players[i] = loadPlayer("/" + soundNames[i] + extensions[soundTypes[i]], soundTypes[i], 1);
		}
	}

	private final Player loadPlayer(String filename, int type, int loopCount)
	{
		Player player = null;
		InputStream is = null;

		is = getClass().getResourceAsStream(filename);

		if (is != null)
		{
			try
			{
				player = Manager.createPlayer(is, (type == 0) ? "audio/midi" : "audio/x-wav");
				if (player != null)
				{
					// Realizing at load time means a later stop and deallocate only drop the
					// player back to REALIZED, which resumeCurrent relies on.
					player.realize();
				}
				player.setLoopCount(loopCount);
			}
			catch(Exception e)
			{
				System.out.println("wrong sound:" + filename);
				e.printStackTrace();
				// A failed player and its stream are released here, as nothing else holds them.
				if (player != null) player.close();
				player = null;
				try { is.close(); } catch (Exception ex) { }
			}
		}

		return player;
	}

	private void playIndex(int index)
	{
		System.out.println("Sound._play(" + index + ")");

		if (players == null || index < 0 || index >= players.length || players[index] == null)
		{
			return;
		}

		try
		{
			// Switching tracks stops the old one first; asking for the same track restarts it only
			// if it is not already running.
			if (currentIndex != index)
			{
				// Выключаю текущую
				stopCurrent();
			}
			else if ((players[index].getState()) == Player.STARTED)
			{
				// Выходим, если уже играет
				return;
			}

			// Запускаю с начала
			currentIndex = index;
			VolumeControl vc = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(volume);
			}
			// With volume 0 the track is still recorded as current but is not started.
			if (volume > 0)
			{
				players[index].prefetch();
				players[index].start();
			}
		}
		catch(Exception e)
		{
			currentIndex = -1;
			e.printStackTrace();
		}
	}

	private void stopCurrent()
	{
		if (players != null && currentIndex >= 0 && players[currentIndex] != null)
		{
			try
			{
				// Проверяем, играет ли
				if ((players[currentIndex].getState()) == Player.STARTED)
				{
					// Запоминаем позицию
					pendingIndex = currentIndex;
					pendingTime = players[currentIndex].getMediaTime();
					// getMediaTime returns -1 when the time is unknown; 0 makes a resume start
					// from the beginning.
					if (pendingTime == -1) pendingTime = 0;
				}
				else
				{
					pendingIndex = -1;
				}

				// Выключаем звук вне зависимости от текущего состояния
				if (players[currentIndex].getState() != Player.UNREALIZED)
				{
					players[currentIndex].stop();
					players[currentIndex].deallocate();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();				
			}
		}
	}

	private void resumeCurrent()
	{
		if (pendingIndex < 0 )
		{
			// Ничего не было запомнено
			return;
		}
		
		// Nothing resumes while muted, and the pending position is kept for the next call.
		if (players != null && currentIndex >= 0 && currentIndex < players.length && players[currentIndex] != null && volume > 0)
		{
			try
			{
				VolumeControl vc = (VolumeControl) ((Controllable) players[currentIndex]).getControl("VolumeControl");
				if (vc != null)
				{
					vc.setLevel(volume);
				}

				if (players[currentIndex].getState() != Player.UNREALIZED)
				{
					// Продолжаем проигрывание
					players[currentIndex].prefetch();
					players[currentIndex].setMediaTime(pendingTime);
					players[currentIndex].start();
				}

				// Воспроизведение восстановлено
				pendingIndex = -1;
			}
			catch(Exception ex)
			{
				// On failure the player is released and both indices are reset, so the next play
				// starts fresh.
				if (players[currentIndex].getState() != Player.UNREALIZED)
				{
					players[currentIndex].deallocate();
				}
				currentIndex = -1;
				pendingIndex = -1;
				ex.printStackTrace();				
			}
		}
	}
}
