import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The options (main menu item 8, menu 34; pause menu item 84, menu 88)
// change language, input mode, guide, assist, digit style, grid style, background and sound at
// once and save them in record "kakuro" (bytes 0-8); the help pages (menu 73) turn with select
// and the left soft key goes back to the main menu.
public class OptionsTest
{
	private GameCanvas c;

	@Test
	public void optionsTakeEffectAndAreSaved() throws Exception
	{
		start();
		enter(8, 34, 18);
		// language: menu 43 opens on English; the next one is Deutsch
		String title = c.texts[29];
		enter(35, 43, 18);
		enter(45, 34, 18);
		assertEquals("language 1 chosen", 1, c.languageIndex);
		assertNotEquals("the texts are reloaded in the other language", title, c.texts[29]);
		assertNotNull("all of them", c.texts[214]);
		// Byte 8 of the record holds the language.
		assertEquals("language saved", 1, Emu.record()[8]);
		// input mode, guide, assist: the two-value choosers 50, 51, 52, saved at bytes 0, 4, 5
		int[] bytes = {0, 4, 5};
		for (int i = 0; i < 3; i++)
		{
			boolean before = flag(i);
			// Items 36, 37 and 38 open choosers 50, 51 and 52.
			enter(36 + i, 50 + i, 18);
			choose(Emu.RIGHT, 34, 18);
			assertEquals("option " + (36 + i) + " turned", !before, flag(i));
			// Saved as 1 when turned on, 0 when turned off.
			assertEquals("option " + (36 + i) + " saved", before ? 0 : 1, Emu.record()[bytes[i]]);
		}
		// digit style: the preview loads fntp.dat's next variant, select keeps it, back drops it
		enter(39, 53, 18);
		choose(Emu.RIGHT, 34, 18);
		assertEquals("digit style 1", 1, c.digitStyle);
		// digitStyle 1 gives variant 1 + 1 = 2.
		assertEquals("the digit font is variant mode + 1", 2, GameCanvas.fonts[5].variant);
		assertEquals("digit style saved", 1, Emu.record()[6]);
		enter(39, 53, 18);
		// Turned right but not selected, so only the preview changes.
		turn(Emu.RIGHT);
		assertEquals("the preview shows variant 3", 3, GameCanvas.fonts[5].variant);
		Emu.press(Emu.SOFT_LEFT);
		waitMenu(34, 18);
		assertEquals("back keeps the digit style", 1, c.digitStyle);
		assertEquals("back restores the digit font", 2, GameCanvas.fonts[5].variant);
		// grid style: cursor 0 (both on) turns left to 3 (both off)
		enter(40, 54, 18);
		choose(Emu.LEFT, 34, 18);
		assertFalse("auto check off", c.openGridCorners);
		assertFalse("error highlight off", c.tintedCells);
		byte[] r = Emu.record();
		// Both bytes are 0 only when both settings are off.
		assertEquals("grid style saved", 0, r[1] + r[2]);
		// background: 12 is locked without its award and select passes over it; 0 is chosen
		enter(41, 55, 18);
		enter(57, 58, 18);
		// At most four left turns to reach 12.
		for (int i = 0; i < 4 && c.cursor != 12; i++)
		{
			turn(Emu.LEFT);
		}
		assertTrue("background 12 is locked", GameCanvas.itemLocked);
		Emu.press(Emu.SELECT);
		Emu.frames(4);
		assertTrue("a locked background is not taken", c.subState < 9 && c.menuId == 58);
		// chosenBackground holds the background + 1, with 0 meaning random: background 0 is stored
		// as 1.
		choose(Emu.RIGHT, 55, 18);
		assertEquals("background 0 chosen", 1, c.chosenBackground);
		assertEquals("background saved", 1, Emu.record()[7]);
		enter(56, 34, 18);
		assertEquals("random background", 0, c.chosenBackground);
		// sound
		boolean sound = GameCanvas.soundEnabled;
		Emu.turnTo(42);
		Emu.press(Emu.SELECT);
		// Up to 20 frames for the sound flag to flip.
		for (int i = 0; i < 20 && GameCanvas.soundEnabled == sound; i++)
		{
			Emu.frames(1);
		}
		assertEquals("sound turned", !sound, GameCanvas.soundEnabled);
		Emu.press(Emu.SOFT_LEFT);
		waitMenu(1, 18);
	}

	@Test
	public void pauseMenuOptions() throws Exception
	{
		start();
		enter(3, 17, 18);
		enter(18, 21, 18);
		Emu.turnTo(22);
		Emu.press(Emu.SELECT);
		for (int i = 0; i < 1500 && GameCanvas.currentState != 21; i++)
		{
			if (GameCanvas.currentState == 39)
			{
				Emu.press(Emu.SELECT);
			}
			Emu.frames(1);
		}
		assertEquals("an Easy 6x6 game", 21, GameCanvas.currentState);
		// Up to five presses, because a press made while loading may be dropped.
		for (int i = 0; i < 5 && GameCanvas.currentState != 27; i++)
		{
			Emu.press(Emu.SOFT_RIGHT);
			Emu.frames(4);
		}
		waitMenu(79, 27);
		enter(84, 88, 27);
		enter(94, 100, 27);
		// The background after the current one, which one step right selects.
		int slot = c.cursor + 1;
		choose(Emu.RIGHT, 88, 27);
		// Stored and saved as index + 1, while backgroundIndex holds the index.
		assertEquals("background chosen in game", slot + 1, c.chosenBackground);
		assertEquals("and in force", slot, c.backgroundIndex);
		assertEquals("and saved", slot + 1, Emu.record()[7]);
		Emu.press(Emu.SOFT_LEFT);
		waitMenu(79, 27);
		enter(85, 102, 27);
		Emu.press(Emu.SOFT_RIGHT);
		waitMenu(1, 18);
	}

	@Test
	public void helpPagesTurnAndGoBack() throws Exception
	{
		start();
		enter(10, 73, 18);
		assertEquals("first page", 0, c.direction);
		for (int page = 1; page <= 11; page++)
		{
			Emu.press(Emu.SELECT);
			// After page 10 the next select wraps to page 0 (11 % 11).
			for (int i = 0; i < 20 && c.direction != page % 11; i++)
			{
				Emu.frames(1);
			}
			Emu.frames(2);
			assertEquals("select turns the page", page % 11, c.direction);
			if (page < 11)
			{
				// Pages 1 to 10 show texts 181 to 190.
				assertEquals("page text", c.texts[180 + page], c.pageText);
			}
		}
		Emu.press(Emu.SOFT_LEFT);
		waitMenu(1, 18);
		assertEquals("back on the help item", 10, c.itemBase + c.cursor);
	}

	private void start() throws Exception
	{
		assertTrue(Emu.toMainMenu(true, 60000));
		c = Emu.canvas();
	}

	private boolean flag(int i)
	{
		return i == 0 ? GameCanvas.directDigitEntry : i == 1 ? GameCanvas.guideEnabled : GameCanvas.assistEnabled;
	}

	// turns the menu to item, selects it and waits for menu in state
	private void enter(int item, int menu, int state)
	{
		Emu.turnTo(item);
		Emu.press(Emu.SELECT);
		waitMenu(menu, state);
	}

	// turns the chooser with key, selects the value and waits until menu is back
	private void choose(int key, int menu, int state)
	{
		turn(key);
		Emu.press(Emu.SELECT);
		for (int i = 0; i < 200 && c.menuId != menu; i++)
		{
			Emu.frames(1);
		}
		waitMenu(menu, state);
	}

	// turns a chooser's value with key; the choosers with a preview (not 50-52, 96, 97) take keys
	// only when it has loaded (phases 6 or 8, then 7, then 0)
	private void turn(int key)
	{
		settle();
		byte before = c.cursor;
		Emu.press(key);
		for (int i = 0; i < 50 && c.cursor == before; i++)
		{
			Emu.frames(1);
		}
		Emu.frames(2);
		settle();
	}

	private void settle()
	{
		// Choosers above 52, except 96 and 97, have a preview.
		boolean preview = c.menuId > 52 && c.menuId != 96 && c.menuId != 97;
		for (int i = 0; i < 100 && preview && c.subState != 0; i++)
		{
			Emu.frames(1);
		}
	}

	// waits until menu in state holds for three frames (openMenu sets menuId before it may move
	// on to the reload state 12)
	private void waitMenu(int menu, int state)
	{
		int seen = 0;
		for (int i = 0; i < 400 && seen < 3; i++)
		{
			Emu.frames(1);
			// Any frame with another menu or state sets the count back to zero.
			seen = c.menuId == menu && GameCanvas.currentState == state ? seen + 1 : 0;
		}
		assertEquals("menu", menu, c.menuId);
		assertEquals("state", state, GameCanvas.currentState);
	}
}
