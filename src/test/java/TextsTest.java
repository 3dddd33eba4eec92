import static org.junit.Assert.*;

import org.junit.Test;

/** Loads each language of /text.dat through GameCanvas.loadTexts and checks what the code relies on. */
public class TextsTest {
	/**
	 * Must stay sorted: it is searched with Arrays.binarySearch.
	 */
	static final int[] UNREAD = {54, 172, 176, 206, 207, 208};

	static GameCanvas canvas() throws Exception {
		// The canvas is made without its constructor (no display); loadTexts needs none of it.
		return (GameCanvas) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(GameCanvas.class, Object.class.getDeclaredConstructor())
				.newInstance();
	}

	@Test
	public void everyLanguageLoadsWithItsMarkers() throws Exception {
		GameCanvas c = canvas();
		String[] en = null;
		// Six languages, 0 to 5, each loaded twice: early, then in full.
		for (int lang = 0; lang < 6; lang++) {
			String l = "language " + lang + ": ";
			// the first load stops after the start-screen texts 0..25
			c.languageIndex = (byte) lang;
			c.loadTexts("/text.dat", true);
			assertEquals(l + "count", 215, c.texts.length);
			// Texts 0..25 must exist and be non-empty after the early load.
			for (int i = 0; i <= 25; i++) assertTrue(l + i, c.texts[i] != null && c.texts[i].length() > 0);
			// 26 is the first text past the early load.
			assertNull(l + "early load reads only 0..25", c.texts[26]);

			c.loadTexts("/text.dat", false);
			String[] t = c.texts;
			assertEquals(l + "count", 215, t.length);
			// Every entry is non-null, and it is empty exactly where UNREAD lists it.
			for (int i = 0; i < t.length; i++) {
				assertNotNull(l + i, t[i]);
				boolean unread = java.util.Arrays.binarySearch(UNREAD, i) >= 0;
				// everything read is non-empty: showMessage/setPagedText read charAt(0)
				assertEquals(l + i + " empty only where never read", unread, t[i].isEmpty());
			}
			assertTrue(l + "165 needs '$'", t[165].indexOf('$') >= 0);
			assertTrue(l + "180 needs '#'", t[180].indexOf('#') >= 0);
			for (int i = 102; i <= 103; i++) assertTrue(l + i + " needs a first line and '^'", t[i].indexOf('^') > 0);
			for (int i = 181; i <= 190; i++) {
				String s = t[i];
				assertTrue(l + i + " help page", s.length() > 2 && s.charAt(0) == '`' && s.charAt(1) != '^'
						&& !s.endsWith("^"));
			}
			assertTrue(l + "63 ends with ^^", t[63].endsWith("^^"));
			assertTrue(l + "148 is one line", t[148].indexOf('^') < 0);
			for (int i : new int[] {46, 51, 72, 74, 75, 80, 82, 173})
				assertFalse(l + i + " the code appends ':'", t[i].trim().endsWith(":"));
			// the language names of the language lists are the same in every entry
			if (en == null) en = t;
			// Language 0's texts 5..10 are the reference for the other five.
			for (int i = 5; i <= 10; i++) assertEquals(l + i, en[i], t[i]);
		}
		GameCanvas.closePack();
	}
}
