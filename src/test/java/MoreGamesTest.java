import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// "More games" (main menu item 9, pages of menu 59). The four links of GloftPKKR.jad reach
// appPropertyKeys; left and right turn the pages, wrapping; a page whose link is missing (null or
// "no") shows no call to action and the left soft key (or '5') does nothing there; the right soft
// key's menu 61 leads back to the main menu or to the page; on a page with its link the left soft
// key asks (menu 65), "no" returns to the page, and "yes" ends the game (state -1) and hands that
// page's address to platformRequest, which the headless emulator reports as an info message.
public class MoreGamesTest
{
	private GameCanvas c;

	@Test
	public void pagesTurnAndYesRequestsThePageLink() throws Exception
	{
		final List<String> requests = new ArrayList<String>();
		// The list is locked on both sides, because the test reads it while messages may still
		// arrive.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable t)
			{
				synchronized (requests)
				{
					requests.add(text);
				}
			}
		});
		assertTrue(Emu.toMainMenu(false, 60000));
		c = Emu.canvas();
		String[] links = {"http://localhost:8080/psdk", "http://localhost:8080/bbrk", "http://localhost:8080/mdpl",
				"http://localhost:8080/operator"};
		// By now the first loading step has replaced the property names with the JAD's values.
		assertArrayEquals("the JAD's links are read", links, GameCanvas.appPropertyKeys);
		// Two forms of a missing link, "no" and null, on pages 1 and 2.
		GameCanvas.appPropertyKeys[1] = "no";
		GameCanvas.appPropertyKeys[2] = null;
		// Eight frames per step so each slide ends before the next press. Up to 20 steps.
		for (int i = 0; i < 20 && c.itemBase + c.cursor != 9; i++)
		{
			Emu.press(Emu.DOWN);
			Emu.frames(8);
		}
		open();
		// the right soft key's menu 61: its second item goes back to the main menu, on this item
		Emu.press(Emu.SOFT_RIGHT);
		Emu.frames(4);
		assertEquals("menu 61", 61, c.menuId);
		// DOWN, then SELECT, takes menu 61's second item.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.SELECT);
		for (int i = 0; i < 300 && GameCanvas.currentState != 18; i++)
		{
			Emu.frames(1);
		}
		Emu.frames(4);
		assertEquals("back in the main menu", 1, c.menuId);
		assertEquals("on more games", 9, c.itemBase + c.cursor);
		open();
		int[] turns = {Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.LEFT};
		// Pages expected after each turn: right from 3 wraps to 0, and left from 0 wraps back to
		// 3.
		int[] pages = {1, 2, 3, 0, 3};
		for (int i = 0; i < turns.length; i++)
		{
			Emu.press(turns[i]);
			// Only pages 0 and 3 keep their links.
			page(pages[i], pages[i] == 0 || pages[i] == 3);
			if (pages[i] == 1 || pages[i] == 2)
			{
				Emu.press(Emu.SOFT_LEFT);
				// '5' is the other key for the call to action. Neither key may leave menu 59.
				Emu.press('5');
				Emu.frames(4);
				assertEquals("no confirmation without a link, page " + pages[i], 59, c.menuId);
			}
		}
		Emu.press(Emu.SOFT_LEFT);
		Emu.frames(4);
		assertEquals("the left soft key asks", 65, c.menuId);
		Emu.press(Emu.SOFT_LEFT);
		page(3, true);
		assertEquals("no: back on the page", 59, c.menuId);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.frames(4);
		// SELECT on menu 61's first item.
		Emu.press(Emu.SELECT);
		page(3, true);
		assertEquals("menu 61's first item: back on the page", 59, c.menuId);
		Emu.press(Emu.SOFT_LEFT);
		Emu.frames(4);
		assertEquals("asks again", 65, c.menuId);
		Emu.press(Emu.SOFT_RIGHT);
		for (int i = 0; i < 250 && GloftPKKR.instance != null; i++)
		{
			Emu.sleep(20);
		}
		assertEquals("yes ends the game", -1, GameCanvas.currentState);
		boolean asked = false;
		// The message can come after the MIDlet has ended, so wait up to about 5 s for it.
		for (int i = 0; i < 250 && !asked; i++)
		{
			Emu.sleep(20);
			synchronized (requests)
			{
				asked = requests.toString().contains(links[3]);
			}
		}
		assertTrue("the operator page's link is requested: " + requests, asked);
		assertFalse("no other link: " + requests, requests.toString().contains(links[0]));
	}

	// selects "more games" in the main menu: the first page opens
	private void open()
	{
		Emu.press(Emu.SELECT);
		for (int i = 0; i < 300 && GameCanvas.currentState != 33; i++)
		{
			Emu.frames(1);
		}
		assertEquals("the more-games pages are open", 33, GameCanvas.currentState);
		assertEquals(59, c.menuId);
		page(0, true);
	}

	// waits for the page to be drawn, then checks it and its call to action
	private void page(int page, boolean linked)
	{
		// subState 0 marks the page as drawn. Up to 40 frames.
		for (int i = 0; i < 40 && c.subState != 0; i++)
		{
			Emu.frames(1);
		}
		Emu.frames(2);
		assertEquals("page", page, c.moreGamesPage);
		assertEquals("page " + page + " shows its link", linked, GameCanvas.pageHasLink);
	}
}
