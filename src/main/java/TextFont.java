import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font and frame bank loaded from two entries of a resource pack: a descriptor (system Font, line
// height, spacing, Font variants, frame table, animations) and a PNG sheet. Text is drawn with the
// MIDP system Font in GameCanvas.colorPalette[value]; a digit font draws digit-only strings with a
// built-in 3x5 pixel routine so they fit 11-pixel cells. A run of k '^' is ceil(k/2) line breaks.
// Descriptor (big-endian): u8 textMode (0 none, 1 system Font, 2 also pixel digits), u8 face, style,
// size, u8 lineHeight, u8 spacing, u8 n + n x (face, style, size) variants, u16 n + n x i16 (sx, sy,
// w, h, ox, oy) frames, u8 n animations, each u8 steps + steps x (u16 frame id, u8 ticks).
public final class TextFont
{
	// the characters the pixel routine draws, and their 3x5 glyphs: one octal digit per row, top first
	private static final String PIXEL_CHARS = "0123456789+-=/:%*#";
	private static final int[] PIXEL_GLYPHS = {075557, 026227, 071747, 071717, 055711, 074717, 074757, 071122,
			075757, 075717, 002720, 000700, 007070, 011244, 002020, 051245, 005250, 057575};

	public static int textWidth;
	public static int textHeight;
	public int variant;
	public int spacing;

	// animations for Sprite: per animation, pairs of (frame id, ticks)
	short[][] anims;
	private Font font;
	private Font[] variants;
	private boolean pixelDigits;
	private int lineHeight;
	private int[] palette;
	private int color;
	private Image image;
	private short[] frames;
	private int widest;
	// whether the last laid-out string was drawn with the pixel digits
	private boolean pixelLine;

	public TextFont()
	{
	}

	// Reads entries index (descriptor) and index + 1 (sheet) of the pack; on any failure the font
	// stays empty and draws nothing. The pack is opened afresh, so reading never has to rewind.
	public void load(String pack, int index)
	{
		try
		{
			GameCanvas.closePack();
			if (GameCanvas.openPack(pack))
			{
				// Any exception is only logged and leaves the font as it was.
				read(GameCanvas.readPackEntry(index), GameCanvas.readPackEntry(index + 1));
			}
		}
		catch (Exception e)
		{
			System.out.println("TextFont.load " + pack + " " + index + ": " + e);
		}
	}

	void read(byte[] descriptor, byte[] sheet) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(descriptor));
		int mode = in.readUnsignedByte();
		Font f = readFont(in);
		lineHeight = in.readUnsignedByte();
		spacing = in.readUnsignedByte();
		Font[] v = new Font[in.readUnsignedByte()];
		for (int i = 0; i < v.length; i++)
		{
			v[i] = readFont(in);
		}
		short[] fr = new short[in.readUnsignedShort() * 6];
		for (int i = 0; i < fr.length; i++)
		{
			fr[i] = in.readShort();
		}
		short[][] an = new short[in.readUnsignedByte()][];
		for (int a = 0; a < an.length; a++)
		{
			an[a] = new short[in.readUnsignedByte() * 2];
			for (int i = 0; i < an[a].length; i += 2)
			{
				an[a][i] = (short) in.readUnsignedShort();
				an[a][i + 1] = (short) in.readUnsignedByte();
			}
		}
		// The fields change only after the whole descriptor has been read, so a short descriptor
		// leaves the font as it was.
		variants = v;
		frames = fr;
		anims = an;
		// With mode 0 there is no font: layout returns 0 and nothing is drawn.
		font = mode > 0 ? f : null;
		pixelDigits = mode == 2;
		// An empty sheet leaves image as it was.
		if (sheet.length > 0)
		{
			image = Image.createImage(sheet, 0, sheet.length);
		}
	}

	private static Font readFont(DataInputStream in) throws IOException
	{
		return Font.getFont(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
	}

	// n = -1 sets up every palette slot, n >= 0 slot n; only slot 0 (the starting colour) and the
	// variant need any work here.
	public void buildCache(int n)
	{
		// variant is 1-based, and 0 keeps the descriptor's font; out-of-range values change
		// nothing. The replaced font is not kept.
		if (font != null && variant > 0 && variant <= variants.length)
		{
			font = variants[variant - 1];
		}
		// n of -1 or 0 resets the colour to palette[0].
		if (n <= 0 && palette != null && palette.length > 0)
		{
			setColor(palette[0]);
		}
	}

	public void setPaletteCount(int n)
	{
		palette = new int[n];
	}

	public void setPalette(int slot, int value)
	{
		if (palette != null && slot >= 0 && slot < palette.length)
		{
			palette[slot] = value;
		}
	}

	public void unload()
	{
		font = null;
		image = null;
		frames = null;
		anims = null;
	}

	// value is a palette value: the colour is GameCanvas.colorPalette[value]
	public void setColor(int value)
	{
		// An out-of-range value keeps the current colour.
		if (value >= 0 && value < GameCanvas.colorPalette.length)
		{
			color = GameCanvas.colorPalette[value];
		}
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// This first pass only measures; h is the block height.
		int h = layout(null, s, 0, 0, 0);
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			// the bottom line's box is lineHeight tall, as the game's 10-pixel label strips and help
			// lines expect; the system font's descent below it hangs out as a bitmap font's would
			y -= h - (pixelLine || font == null ? 0 : Math.max(0, font.getHeight() - lineHeight));
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			// VCENTER centres the whole block, not its first line.
			y -= h / 2;
		}
		// callers go on drawing with the colour they set before the text (bitmap text never changed it)
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		layout(g, s, x, y, anchor);
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		drawString(g, s, x, y, anchor);
	}

	// draws frame id of the bank with its top-left at (x + ox, y + oy)
	public void drawIcon(Graphics g, int id, int x, int y)
	{
		int i = id * 6;
		// Each frame is six shorts (sx, sy, w, h, ox, oy). An unknown id or a frame of zero width
		// or height draws nothing.
		if (image != null && frames != null && id >= 0 && i < frames.length && frames[i + 2] > 0 && frames[i + 3] > 0)
		{
			g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], 0, x + frames[i + 4],
					y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
		}
	}

	// width of the widest line, without trailing spacing
	public int textWidth(String s)
	{
		layout(null, s, 0, 0, 0);
		return widest;
	}

	public void measure(String s)
	{
		textHeight = layout(null, s, 0, 0, 0);
		textWidth = widest;
	}

	// Lays s out line by line from the block top y, drawing only when g is not null; returns the block
	// height and leaves the widest line's width in widest.
	private int layout(Graphics g, String s, int x, int y, int anchor)
	{
		widest = 0;
		if (font == null)
		{
			return 0;
		}
		if (s == null)
		{
			s = "";
		}
		boolean pixel = pixelDigits;
		// The pixel routine takes the whole string or none of it: one character outside
		// PIXEL_CHARS sends every line to the system Font.
		for (int i = 0; i < s.length() && pixel; i++)
		{
			pixel = s.charAt(i) == '^' || PIXEL_CHARS.indexOf(s.charAt(i)) >= 0;
		}
		pixelLine = pixel;
		if (g != null)
		{
			g.setColor(color);
			g.setFont(font);
		}
		int row = 0;
		int start = 0;
		while (true)
		{
			int end = s.indexOf('^', start);
			if (end < 0)
			{
				end = s.length();
			}
			String line = s.substring(start, end);
			// A pixel line is 3 per glyph plus spacing between glyphs: "12" with spacing 1 is 2 *
			// 4 - 1 = 7, and an empty line is 0.
			int w = pixel ? Math.max(0, line.length() * (3 + spacing) - spacing) : font.stringWidth(line);
			widest = Math.max(widest, w);
			if (g != null)
			{
				// HCENTER also counts half the spacing: with w 7 and spacing 1, the line starts at
				// x - 4.
				int lx = (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - (w + spacing) / 2 : x;
				// Pixel lines also step by lineHeight, though a glyph is only 5 pixels tall.
				int ly = y + row * lineHeight;
				if (pixel)
				{
					drawPixels(g, line, lx, ly);
				}
				else
				{
					g.drawString(line, lx, ly, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (end == s.length())
			{
				break;
			}
			// A whole run of '^' is skipped at once: '^' and '^^' give one break, and '^^^' gives
			// two.
			start = end;
			while (start < s.length() && s.charAt(start) == '^')
			{
				start++;
			}
			row += (start - end + 1) / 2;
		}
		// The height is the full rows of lineHeight above, then the last line's own height: two
		// pixel lines with lineHeight 6 give 6 + 5 = 11. A trailing '^' adds an empty last line.
		return row * lineHeight + (pixel ? 5 : font.getHeight());
	}

	private void drawPixels(Graphics g, String line, int x, int y)
	{
		for (int i = 0; i < line.length(); i++, x += 3 + spacing)
		{
			// Every character is in PIXEL_CHARS here, as layout checked before choosing pixels.
			int glyph = PIXEL_GLYPHS[PIXEL_CHARS.indexOf(line.charAt(i))];
			for (int bit = 0; bit < 15; bit++)
			{
				// Bit 14 is the top-left pixel and bit 0 the bottom-right: bit / 3 gives the row
				// and bit % 3 the column.
				if ((glyph >> (14 - bit) & 1) != 0)
				{
					g.fillRect(x + bit % 3, y + bit / 3, 1, 1);
				}
			}
		}
	}
}
