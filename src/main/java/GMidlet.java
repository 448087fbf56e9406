/*
 * Starts the game as a MIDP application. The constructor reads three link properties and the
 * version from the descriptor and loads the string table. On its first call, startApp shows a
 * GameScreen and runs it on its own thread; on later calls it resumes that screen. pauseApp
 * forwards the pause to the game screen, and destroyApp clears the static references.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet
{
	static GMidlet instance = null;
	static GameScreen gameScreen = null;

	public static String version = "0.0.0";
	public static String[] moreLinks = {null, null, null};

	public GMidlet()
	{
		moreLinks[0] = getAppProperty("MoreDemo");
		moreLinks[1] = getAppProperty("MoreGame");
		moreLinks[2] = getAppProperty("MoreGamesDemo");

		try
		{
			StringTable.loadStrings("/lng");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		version = getAppProperty("MIDlet-Version");
		if (version == null)
		{
			version = "1.0.0";
		}
	}

	public final void startApp()
	{
		// instance doubles as a first-start flag, and destroyApp resets it to null.
		if (instance == null)
		{
			instance = this;

			gameScreen = new GameScreen();		// игровой экран
			Display.getDisplay(this).setCurrent(gameScreen);

			Thread gameThread = new Thread(gameScreen);
			gameThread.start();

		}
		else
		{
			// Setting the screen that is still current makes MicroEmulator queue a hideNotify
			// after the showNotify, which would pause the game again.
			if (Display.getDisplay(this).getCurrent() != gameScreen)
			{
				Display.getDisplay(this).setCurrent(gameScreen);
			}
			gameScreen.onResume();
		}
	}

	public final void pauseApp()
	{
		if ( !gameScreen.paused)
		{
			gameScreen.onPause();
		}
	}

	public final void openMoreLink(int target)
	{
		if (target < 0 || target >= moreLinks.length)
		{
			return;
		}

		System.out.println("target=" + target + " " + moreLinks[target]);
		if (moreLinks[target] != null)
		{
			boolean error = false;
			try
			{
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served, so that case and any exception end the application.
				error = platformRequest(moreLinks[target]);
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				error = true;
				System.out.println("error: toBrowser()");
			}
			if (error)
			{
				destroyApp(true);
			}
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		GameScreen.clearRepaint();
		instance = null;
		gameScreen = null;
		notifyDestroyed();
	}
}
