import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test harness: runs the game MIDlet in MicroEmulator's headless mode inside the test JVM. The
// system class loader makes the game's static fields (GameCanvas.currentState, frameTicks, ...)
// the ones the tests read. Keys go in through the emulator's display as the device's key codes;
// the game polls them once a frame.
public final class Emu
{
	/**
	 * The device's key codes for these keys. Digit keys are pressed as their characters ('3',
	 * '5'), which MIDP uses as their key codes.
	 */
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;
	public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

	// every state the game has been in, in order, recorded by a watcher thread (synchronized, so a
	// test may print it while the watcher adds)
	public static final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Set once and guarded by the class lock, so Headless.main runs at most once per test JVM,
	 * however many tests call start.
	 */
	private static boolean started;
	// set when the main menu was not reached in time, so later tests fail at once
	private static boolean stuck;

	public static synchronized void start() throws Exception
	{
		if (started)
		{
			return;
		}
		started = true;
		// a locale that names none of EN DE FR IT PT ES, so the language menu opens
		System.setProperty("microedition.locale", "xx-XX");
		Thread watcher = new Thread()
		{
			public void run()
			{
				// Starts below any state, so the first state seen is always recorded.
				int last = Integer.MIN_VALUE;
				while (true)
				{
					int s = GameCanvas.currentState;
					if (s != last)
					{
						states.add(s);
						last = s;
					}
					// Polled every 2 ms, so a state held for less than that can be missing from
					// the list.
					Emu.sleep(2);
				}
			}
		};
		// The loop never ends, so it must be a daemon, or the test JVM would not exit.
		watcher.setDaemon(true);
		watcher.start();
		// With "--rms memory" the records live only in this JVM. Each run starts with no "kakuro"
		// store, and restart keeps the one there is.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "device/device.xml",
				"--propertiesjad", "GloftPKKR.jad", "GloftPKKR"});
		// Waits about 5 s at most and does not fail here. Callers see a missing canvas through
		// canvas() or toMainMenu.
		for (int i = 0; i < 500 && canvas() == null; i++)
		{
			sleep(10);
		}
	}

	// Starts the MIDlet again once it has ended, in the same emulator: the in-memory record store
	// is kept, and so are the game's static fields (a phone would load the classes anew). The first
	// loading step overwrites the property names in appPropertyKeys with their values, so they are
	// put back as a new class would have them.
	public static void restart() throws Exception
	{
		// Waits about 5 s for the ended MIDlet to clear instance before starting the next one.
		for (int i = 0; i < 500 && GloftPKKR.instance != null; i++)
		{
			sleep(10);
		}
		GameCanvas.appPropertyKeys = new String[] {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		for (int i = 0; i < 500 && canvas() == null; i++)
		{
			sleep(10);
		}
	}

	public static GameCanvas canvas()
	{
		DisplayAccess d = display();
		// Null until the game's canvas is the current displayable, and null while another one is
		// shown.
		return d != null && d.getCurrent() instanceof GameCanvas ? (GameCanvas) d.getCurrent() : null;
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Presses and releases a key and waits until a frame has taken it (a press before that would
	// replace it), or the game has ended (state -1) and takes no more.
	public static void press(int keyCode)
	{
		// Needs a running MIDlet. Without one, display() is null.
		display().keyPressed(keyCode);
		frames(2);
		display().keyReleased(keyCode);
		frames(2);
		// Both key masks at zero means a frame has consumed the press and the release.
		until(100, () -> (GameCanvas.heldKeys | GameCanvas.releasedKeys) == 0 || GameCanvas.currentState == -1);
	}

	// Waits up to the given number of frames for done; tells whether it came.
	public static boolean until(int frames, BooleanSupplier done)
	{
		// done is checked before the first frame, so a condition already true costs no frame.
		// After a timeout the last check is still returned.
		for (int i = 0; i < frames && !done.getAsBoolean(); i++)
		{
			frames(1);
		}
		return done.getAsBoolean();
	}

	// Turns the menu the short way round to the item (it wraps), letting each slide end: a sliding
	// menu takes no keys.
	public static void turnTo(int item)
	{
		GameCanvas c = canvas();
		for (int i = 0; i < 20 && c.itemBase + c.cursor != item; i++)
		{
			// Adding 2 * itemCount keeps the remainder non-negative. For example, with 12 items,
			// the cursor on 3 and item 11: (11 - 3 + 24) % 12 = 8 steps down, and 8 * 2 > 12, so
			// it goes up 4 steps instead.
			int ahead = (item - c.itemBase - c.cursor + 2 * c.itemCount) % c.itemCount;
			press(ahead * 2 > c.itemCount ? UP : DOWN);
			until(20, () -> c.scrollOffset == 0);
		}
		// Fails after 20 presses if the item was never reached.
		Assert.assertEquals("menu " + c.menuId + " shows item", item, c.itemBase + c.cursor);
	}

	// The game's one record in the record store "kakuro", found as the game finds it.
	public static byte[] record() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("kakuro", false);
		// Takes the first id the enumeration gives and assumes it is the game's only record. With
		// createIfNecessary false, a missing store throws.
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		byte[] r = rs.getRecord(re.nextRecordId());
		re.destroy();
		rs.closeRecordStore();
		return r;
	}

	// Waits until the game has run n more frames (at most about half a second a frame, so a loaded
	// machine does not let a press be replaced by the next before a frame has read it).
	public static void frames(int n)
	{
		// Counts from the tick seen now. Frames that already ran do not count.
		long end = GameCanvas.frameTicks + n;
		for (int i = 0; i < n * 250 && GameCanvas.frameTicks < end; i++)
		{
			sleep(2);
		}
	}

	// From wherever the start is, on to the main menu (state 18): the first language in the
	// language menu (state 5), and the answer soundOn to the sound question (state 8).
	public static boolean toMainMenu(boolean soundOn, long ms) throws Exception
	{
		start();
		// Once stuck, the budget is zero and the loop is skipped, so later tests fail at once
		// instead of each waiting ms.
		long end = System.currentTimeMillis() + (stuck ? 0 : ms);
		while (GameCanvas.currentState != 18 && System.currentTimeMillis() < end)
		{
			int s = GameCanvas.currentState;
			if (s == 5 || s == 8)
			{
				frames(2);
				// SELECT takes the first language and answers yes. SOFT_LEFT answers no to the
				// sound question.
				press(s == 8 && !soundOn ? SOFT_LEFT : SELECT);
			}
			else
			{
				sleep(5);
			}
		}
		// let the watcher see the state too
		frames(2);
		stuck = GameCanvas.currentState != 18;
		return !stuck;
	}

	public static void sleep(long ms)
	{
		try
		{
			// An interrupt only ends this sleep early.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
