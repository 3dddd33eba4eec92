import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The resource packs' header and entries, '^' line breaks and anchors, digits inside their
// cells, and a failed load. Layout is checked on digit strings, which the pixel routine draws without
// a device; system Font text goes through the same layout with the Font's widths and height.
public class TextFontTest
{
	// records the bounding box of everything drawn, and the colour left set
	static final class Box extends Graphics
	{
		/**
		 * The bounds start inverted so the first fillRect sets the box; with no fill, box()
		 * returns MAX, MAX, -1, -1.
		 */
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1, draws, color;

		public void fillRect(int x, int y, int w, int h)
		{
			draws++;
			x0 = Math.min(x0, x);
			y0 = Math.min(y0, y);
			// Right and bottom edges are inclusive: a 3 px wide rectangle at x = 10 ends at 12.
			x1 = Math.max(x1, x + w - 1);
			y1 = Math.max(y1, y + h - 1);
		}

		/**
		 * Text and image draws are only counted; only pixel rectangles widen the box.
		 */
		public void drawString(String s, int x, int y, int anchor)
		{
			draws++;
		}

		public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a)
		{
			draws++;
		}

		public void setColor(int c)
		{
			color = c;
		}

		public int getColor()
		{
			return color;
		}

		public void setFont(Font f)
		{
		}

		public Font getFont()
		{
			return null;
		}

		int[] box()
		{
			return new int[] {x0, y0, x1, y1};
		}
	}

	static byte[] bytes(String name) throws Exception
	{
		InputStream in = TextFontTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
		{
			out.write(b);
		}
		return out.toByteArray();
	}

	static int le(byte[] d, int at, int n)
	{
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
		{
			// Little-endian: the bytes 0x34, 0x12 give 0x1234; & 0xFF keeps a negative byte from
			// spreading its sign.
			v = v << 8 | d[at + i] & 0xFF;
		}
		return v;
	}

	// the entries of a pack: u16 LE count, count u32 LE offsets from the end of the header, the last
	// one a sentinel at the end of the data
	static byte[][] entries(String name, int real) throws Exception
	{
		byte[] d = bytes(name);
		// Offsets count from the end of the header: with count 17 the data starts at byte 70.
		int count = le(d, 0, 2), start = 2 + 4 * count;
		assertEquals(name + " count = entries + sentinel", real + 1, count);
		// The sentinel is the last offset and must equal the length of the data.
		assertEquals(name + " sentinel", d.length - start, le(d, 2 + 4 * real, 4));
		byte[][] e = new byte[real][];
		for (int i = 0; i < real; i++)
		{
			e[i] = Arrays.copyOfRange(d, start + le(d, 2 + 4 * i, 4), start + le(d, 6 + 4 * i, 4));
		}
		return e;
	}

	static boolean png(byte[] d)
	{
		// Bytes 1 to 3 of the PNG signature spell "PNG".
		return d.length > 8 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
	}

	static TextFont font(byte[][] pack, int index) throws Exception
	{
		TextFont f = new TextFont();
		f.read(pack[index], new byte[0]);
		return f;
	}

	@Test
	public void packsHoldDescriptorsAndImages() throws Exception
	{
		String[] packs = {"/res.dat", "/fntp.dat", "/win.dat"};
		int[] sizes = {16, 2, 12};
		for (int p = 0; p < packs.length; p++)
		{
			byte[][] e = entries(packs[p], sizes[p]);
			// Entries come in pairs: an even one is parsed as a font descriptor, and the odd one
			// after it is an empty or PNG sheet.
			for (int i = 0; i < e.length; i += 2)
			{
				font(e, i);
				assertTrue(packs[p] + " sheet " + (i + 1), e[i + 1].length == 0 || png(e[i + 1]));
			}
		}
		for (byte[] image : entries("/IGP.dat", 3))
		{
			assertTrue(png(image));
		}
		// Each image's IHDR is checked through the low halves of width and height (bytes 18-19 and
		// 22-23, big-endian): 0x0080 = 128 wide, 0x0074 = 116 high.
		for (int i = 1; i <= 13; i++)
		{
			byte[] d = bytes(i == 1 ? "/s.dat" : "/" + i + ".dat");
			// IHDR width and height, big-endian
			assertTrue(png(d) && (d[18] & 0xFF) == 0 && (d[19] & 0xFF) == 128 && d[22] == 0 && d[23] == 116);
		}
	}

	@Test
	public void caretRunsBreakLinesAndAnchorsPlaceTheBlock() throws Exception
	{
		TextFont f = font(entries("/res.dat", 16), 10);
		// a run of k carets is ceil(k/2) line feeds of 10 px: rows 0, 1 and 3; a pixel digit is 3x5
		f.measure("8^8^^^^88");
		assertEquals(7, TextFont.textWidth);
		// Rows start at 0, 10 and 30, so the last digit ends at 30 + 5 = 35; "88" is 3 + 1 + 3 = 7
		// wide.
		assertEquals(35, TextFont.textHeight);
		// "8^^8" is 3 by 15; BOTTOM|RIGHT at (100, 90) puts its last pixel at (99, 89).
		int[][] expected = {{10, 20, 12, 34}, {62, 43, 64, 57}, {97, 75, 99, 89}};
		int[] anchors = {Graphics.TOP | Graphics.LEFT, Graphics.VCENTER | Graphics.HCENTER, Graphics.BOTTOM | Graphics.RIGHT};
		int[][] at = {{10, 20}, {64, 50}, {100, 90}};
		for (int i = 0; i < 3; i++)
		{
			Box g = new Box();
			g.setColor(0x123456);
			f.drawString(g, "8^^8", at[i][0], at[i][1], anchors[i]);
			assertArrayEquals(expected[i], g.box());
			assertEquals("the caller's colour stays set", 0x123456, g.color);
		}
	}

	@Test
	public void clueAndNoteDigitsStayInsideTheirCells() throws Exception
	{
		byte[][] res = entries("/res.dat", 16);
		// clues (font 6): down at (8, 0), across at (4, 6), TOP|HCENTER, in an 11x11 cell
		Box g = new Box();
		// 17 is TOP | HCENTER; together the two clues fill the cell, 0..10 each way.
		font(res, 6).drawString(g, "45", 8, 0, 17);
		font(res, 6).drawString(g, "39", 4, 6, 17);
		assertArrayEquals(new int[] {0, 0, 10, 10}, g.box());
		// pencil notes (font 9): slot s at (3 + 5 (s % 2), 6 (s / 2)) inside its 5x6 quarter
		for (int s = 0; s < 4; s++)
		{
			g = new Box();
			font(res, 8).drawString(g, "8", 3 + 5 * (s % 2), 6 * (s / 2), 17);
			// Each note must stay in x 5(s%2)..+4 and y 6(s/2)..+5.
			assertTrue(g.x0 >= 5 * (s % 2) && g.x1 <= 5 * (s % 2) + 4 && g.y0 >= 6 * (s / 2) && g.y1 <= 6 * (s / 2) + 5);
		}
	}

	@Test
	public void failedLoadThrowsNothingAndDrawsNothing()
	{
		// Every call below runs on a font whose load failed and must neither throw nor draw.
		TextFont f = new TextFont();
		f.load("/missing.dat", 0);
		f.setPaletteCount(1);
		f.buildCache(-1);
		Box g = new Box();
		f.drawString(g, "text^^8", 0, 0, 3);
		f.drawIcon(g, 1, 0, 0);
		f.measure("text");
		Sprite s = new Sprite(f);
		s.play(0, 0, 0, true);
		assertEquals(0, g.draws);
		assertEquals(0, TextFont.textWidth + TextFont.textHeight + f.textWidth("8"));
		assertTrue("a missing animation counts as finished", s.finished);
	}
}
