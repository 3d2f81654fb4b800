import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text. The long given to the constructor packs the ids of a
 * bitmap font (image and glyph table) whose format is lost, so the phone's
 * system font is used instead, drawn in one fixed colour like a bitmap font.
 */
public class TextRenderer {
	/**
	 * Face 0, style 0, size 8 select the system font, plain and small.
	 */
	private final Font font = Font.getFont(0, 0, 8);

	/**
	 * The ids are not used.
	 */
	public TextRenderer(long ids) {
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String s) {
		// Measures the text as it is drawn, with control characters left out.
		return s == null ? 0 : font.stringWidth(printable(s));
	}

	public int charsWidth(char[] chars) {
		// Unlike stringWidth, this counts control characters and needs a non-null array.
		return font.charsWidth(chars, 0, chars.length);
	}

	/** Draws s at x,y with an lcdui anchor; VCENTER (2) is worked out here. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null)
			return;
		s = printable(s);
		// lcdui text drawing rejects VCENTER, so every anchor is worked into x and y here and the
		// text is drawn TOP|LEFT.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= font.stringWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= font.stringWidth(s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= font.getHeight() >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= font.getHeight();
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= font.getBaselinePosition();
		g.setFont(font);
		// The text is always drawn in black.
		g.setColor(0);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawStringAt(Graphics g, String s, int x, int y) {
		drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Drawn BOTTOM|LEFT, on the line of the text drawn before it. */
	public void drawChars(Graphics g, char[] chars, int x, int y) {
		drawString(g, new String(chars), x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Wraps text to width at spaces and at '\n'.
	 * Returns {chars, line starts, line lengths}; the line count is [1].length.
	 */
	public char[][] wrapText(String text, int width) {
		char[] chars = (text == null ? "" : text).toCharArray();
		// Each line moves start on by at least one, so chars.length + 1 lines always fit. Char
		// entries limit positions to 65535.
		char[] starts = new char[chars.length + 1];
		char[] lengths = new char[chars.length + 1];
		int lines = 0;
		int start = 0;
		int space = -1;
		int w = 0;
		// The loop runs one step past the end with a virtual '\n' so the last line gets stored.
		// Empty text gives one empty line.
		for (int i = 0; i <= chars.length; i++) {
			char c = i < chars.length ? chars[i] : '\n';
			if (c != '\n') {
				if (c == ' ')
					space = i;
				w += c < ' ' ? 0 : font.charWidth(c);
				// A line keeps at least one character, even one wider than width.
				if (w <= width || i == start)
					continue;
				// If there is no space after the line's start, the line breaks before the
				// character that overflowed.
				if (space <= start)
					space = i;
			} else {
				space = i;
			}
			starts[lines] = (char) start;
			lengths[lines++] = (char) (space - start);
			if (i == chars.length)
				break;
			// A breaking space or '\n' is dropped and the next line starts after it. The loop then
			// measures again from there.
			start = space + (space < chars.length && (chars[space] == ' ' || chars[space] == '\n') ? 1 : 0);
			i = start - 1;
			space = -1;
			w = 0;
		}
		char[] s = new char[lines];
		char[] l = new char[lines];
		System.arraycopy(starts, 0, s, 0, lines);
		System.arraycopy(lengths, 0, l, 0, lines);
		return new char[][] { chars, s, l };
	}

	/** Draws one wrapped line clipped to the rectangle, then restores the clip. */
	public void drawTextLine(Graphics g, char[] chars, int start, int length, int x, int y,
			int clipX, int clipY, int clipW, int clipH, int anchor) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the current clip, so the line also stays inside the caller's
		// clip.
		g.clipRect(clipX, clipY, clipW, clipH);
		drawString(g, new String(chars, start, length), x, y, anchor);
		g.setClip(cx, cy, cw, ch);
	}

	private static String printable(String s) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) >= ' ')
				b.append(s.charAt(i));
		}
		return b.toString();
	}
}
