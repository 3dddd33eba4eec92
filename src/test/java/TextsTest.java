import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import org.junit.Test;

/** Loads each language of /text.dat through GameCanvas.loadTexts and checks what the code relies on. */
public class TextsTest {
	static final int[] UNREAD = {54, 172, 176, 206, 207, 208};

	@Test
	public void everyLanguageLoadsWithItsMarkers() throws Exception {
		// openPack reads the pack through String.class.getResourceAsStream, which on Java 9+ sees
		// only java.base: then the checks run in a JVM whose java.base holds a copy of text.dat.
		if ("".getClass().getResourceAsStream("/text.dat") != null) {
			check();
			return;
		}
		Path dir = Files.createTempDirectory("texts");
		try (InputStream in = TextsTest.class.getResourceAsStream("/text.dat")) {
			assertNotNull("/text.dat is not on the class path", in);
			Files.copy(in, dir.resolve("text.dat"));
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--patch-module", "java.base=" + dir, "-cp", System.getProperty("java.class.path"),
				"TextsTest").redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		for (int b; (b = in.read()) >= 0;) out.write(b);
		assertEquals(out.toString("UTF-8"), 0, p.waitFor());
	}

	public static void main(String[] args) {
		try {
			check();
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.exit(1);
		}
		System.exit(0);
	}

	static GameCanvas canvas() throws Exception {
		// The canvas is made without its constructor (no display); loadTexts needs none of it.
		return (GameCanvas) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(GameCanvas.class, Object.class.getDeclaredConstructor())
				.newInstance();
	}

	static void check() throws Exception {
		GameCanvas c = canvas();
		String[] en = null;
		for (int lang = 0; lang < 6; lang++) {
			String l = "language " + lang + ": ";
			// the first load stops after the start-screen texts 0..25
			c.lastKey = (byte) lang;
			c.loadTexts("/text.dat", true);
			assertEquals(l + "count", 215, c.texts.length);
			for (int i = 0; i <= 25; i++) assertTrue(l + i, c.texts[i] != null && c.texts[i].length() > 0);
			assertNull(l + "early load reads only 0..25", c.texts[26]);

			c.loadTexts("/text.dat", false);
			String[] t = c.texts;
			assertEquals(l + "count", 215, t.length);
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
			for (int i = 5; i <= 10; i++) assertEquals(l + i, en[i], t[i]);
		}
		GameCanvas.closePack();
	}
}
