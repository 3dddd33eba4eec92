/*
 * Each test swaps the first ten GameCanvas.players for Proxy fakes that log every start call; a
 * fake can hold in start while the blocking flag is set, and player 6 then throws. setUp reaches
 * the main menu and keeps the real array and sound flag, which tearDown puts back after releasing
 * any held fake. Starts happen on another thread, so logged polls for an entry before it reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Profile plays GameCanvas.players on its own thread. With sound on playSound(i) starts
// player i, with sound off nothing; players that fail, block or are missing never stop the game.
public class ProfileTest
{
	// "start i" for every player start() call, in order
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Stays null if setUp fails before the clone, and then tearDown leaves players and
	 * soundEnabled as they are.
	 */
	private Player[] saved;
	private boolean savedSound;
	/**
	 * Volatile because the test thread writes it while the sound thread reads it inside a fake's
	 * start.
	 */
	private volatile boolean blocking;

	private Player fake(final int i, final boolean fails)
	{
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
				new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a) throws Throwable
					{
						if (m.getName().equals("start"))
						{
							log.add("start " + i);
							// Holds the calling sound thread in 5 ms sleeps until the test clears
							// the flag.
							while (blocking)
							{
								Emu.sleep(5);
							}
							if (fails)
							{
								throw new MediaException("no MIDI device");
							}
						}
						Class<?> r = m.getReturnType();
						// Primitive int and long returns get 0, since a null could not be unboxed;
						// every other method gets null.
						return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
					}
				});
	}

	@Before
	public void setUp() throws Exception
	{
		assertTrue("main menu reached", Emu.toMainMenu(true, 60000));
		Emu.frames(10);
		saved = GameCanvas.players.clone();
		savedSound = GameCanvas.soundEnabled;
		for (int i = 0; i < 10; i++)
		{
			GameCanvas.players[i] = fake(i, i == 6);
		}
	}

	@After
	public void tearDown()
	{
		// Cleared first so a fake held in start returns before the real players are restored.
		blocking = false;
		if (saved != null)
		{
			System.arraycopy(saved, 0, GameCanvas.players, 0, 10);
			GameCanvas.soundEnabled = savedSound;
		}
	}

	private boolean logged(String s)
	{
		// Polls up to 100 times at 10 ms, about one second, before giving up.
		for (int i = 0; i < 100 && !log.contains(s); i++)
		{
			Emu.sleep(10);
		}
		return log.contains(s);
	}

	@Test
	public void soundOnPlaysThePlayer()
	{
		GameCanvas.soundEnabled = true;
		Emu.canvas().playSound(3);
		assertTrue("player 3 started: " + log, logged("start 3"));
		Emu.canvas().playSound(7);
		assertTrue("player 7 started: " + log, logged("start 7"));
		assertEquals("[start 3, start 7]", log.toString());
	}

	@Test
	public void soundOffPlaysNothing()
	{
		GameCanvas.soundEnabled = false;
		Emu.canvas().playSound(3);
		Emu.canvas().playSound(5);
		// Gives the sound thread time to start anything before the log is checked.
		Emu.sleep(500);
		assertEquals("[]", log.toString());
	}

	@Test
	public void failingBlockingOrMissingPlayersLeaveTheGameRunning()
	{
		GameCanvas.soundEnabled = true;
		GameCanvas.players[2] = null;
		Emu.canvas().playSound(2);
		Emu.canvas().playSound(6);
		assertTrue("failing player 6 tried: " + log, logged("start 6"));
		blocking = true;
		Emu.canvas().playSound(1);
		assertTrue("player 1 started: " + log, logged("start 1"));
		long frame = GameCanvas.frameTicks;
		Emu.sleep(1000);
		// Player 1 is held for the whole second, so at least 10 frame ticks show the game loop
		// does not wait for it.
		assertTrue("frames run while a player blocks", GameCanvas.frameTicks - frame >= 10);
		Emu.canvas().playSound(4);
		blocking = false;
		assertTrue("player 4 started after the blocked one: " + log, logged("start 4"));
		assertEquals(18, GameCanvas.currentState);
	}

	@Test
	public void realPlayersFromSoundDatLeaveTheGameRunning()
	{
		System.arraycopy(saved, 0, GameCanvas.players, 0, 10);
		GameCanvas.soundEnabled = true;
		long frame = GameCanvas.frameTicks;
		for (int i = 0; i < 10; i++)
		{
			Emu.canvas().playSound(i);
		}
		Emu.canvas().stopSound();
		Emu.frames(5);
		assertTrue("frames run", GameCanvas.frameTicks - frame >= 5);
		assertEquals(18, GameCanvas.currentState);
	}
}
