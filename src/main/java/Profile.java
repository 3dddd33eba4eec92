import javax.microedition.media.Player;

// Plays the sound effects GameCanvas.players on its own thread: play and stop only leave a
// request, so a slow or failing player never holds up the game loop.
public final class Profile implements Runnable
{
	private static final int NONE = -1;
	private static final int STOP = -2;

	// the next request: NONE, STOP or the index of the player to start
	private int request = NONE;
	private Player current;

	public Profile()
	{
	}

	// Starts GameCanvas.players[i], stopping the one playing.
	public synchronized void play(int i)
	{
		// A newer request replaces one not yet served, so only the latest counts.
		request = i;
		notify();
	}

	// Stops the player that is playing; a pending play is dropped.
	public synchronized void stop()
	{
		request = STOP;
		notify();
	}

	public void run()
	{
		while (GloftPKKR.instance != null)
		{
			int r;
			synchronized (this)
			{
				if (request == NONE)
				{
					try
					{
						// The timeout makes the loop test GloftPKKR.instance again at least once a
						// second.
						wait(1000);
					}
					catch (InterruptedException e)
					{
					}
					continue;
				}
				// The request is taken under the lock, but the player calls below run outside it,
				// so play and stop never wait on them.
				r = request;
				request = NONE;
			}
			if (current != null)
			{
				try
				{
					current.stop();
				}
				catch (Throwable e)
				{
				}
				current = null;
			}
			Player p = r >= 0 && r < GameCanvas.players.length ? GameCanvas.players[r] : null;
			if (p != null)
			{
				try
				{
					p.realize();
					p.prefetch();
					try
					{
						// A failed rewind is ignored on its own, so the start still happens.
						p.setMediaTime(0);
					}
					catch (Throwable e)
					{
					}
					current = p;
					p.start();
				}
				catch (Throwable e)
				{
				}
			}
		}
	}
}
