package z.playw.j2me.graphics;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.playw.bubbles.BubbleCanvas;

/**
 * Metric fields are static, so every instance shares them and constructing a new one resets them
 * to the values set below.
 */
public final class TextLayout {

	public static int lineHeight; // font height
	public static int lineSpacing; // spacing between lines
	public static int charSpacing; // spacing between characters
	public static int iconWidth;
	public Font font;
	public BitmapFont symbols;
	public static int color; // text colour

	/**
	 * Falls back to the platform default font when the small system font cannot be obtained.
	 */
	public TextLayout() {
		try {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
		} catch (Exception e) {
			font = Font.getDefaultFont();
		}
		lineHeight = 14;
		lineSpacing = 3;
		charSpacing = 2;
		iconWidth = 14;
		symbols = new BitmapFont();
	}

	/**
	 * Draws pre-split segments on one line. Segments are drawn bottom-anchored, so TOP adds
	 * lineHeight to turn the given y into a baseline. Left-anchored calls return the accumulated
	 * width, which includes one trailing charSpacing; right and centred calls return the measured
	 * width, which does not.
	 */
	private int drawStringLines(Graphics g, String[] word, int x, int y,
			int anchor) {
		int startY = y;

		int len = 0;

		if ((anchor & Graphics.TOP) != 0) {
			startY += lineHeight;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			startY -= (lineSpacing);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			startY += (lineHeight / 2);
		}

		if ((anchor & Graphics.RIGHT) != 0) {
			len = measureStrings(word);
			x -= len;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			len = measureStrings(word);
			x -= len / 2;
		}
		// len stays 0 only for left anchoring, or when the measured width is 0; then the width is
		// summed while drawing.
		if (len == 0)
			for (int i = 0; i < word.length; i++) {
				len += drawStringSegment(g, word[i], x + len, startY)
						+ charSpacing;
			}
		else
			for (int i = 0; i < word.length; i++) {
				x += drawStringSegment(g, word[i], x, startY) + charSpacing;
			}
		return len; // return drawn width
	}

	/**
	 * Symbol version of drawStringLines with a fixed glyph height of 14; 7 is half of that for
	 * VCENTER.
	 */
	public final int drawShortLines(Graphics g, short symbols[], int x, int y,
			int anchor) {
		int startY = y;

		int len = 0;

		if ((anchor & Graphics.TOP) != 0) {
			startY += 14;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			startY -= (lineSpacing);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			startY += (7);
		}

		if ((anchor & Graphics.RIGHT) != 0) {
			len = measureShorts(symbols);
			x -= len;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			len = measureShorts(symbols);
			x -= len / 2;
		}
		if (len == 0)
			for (int i = 0; i < symbols.length; i++) {
				len += drawSymbol(g, symbols[i], x + len, startY) + charSpacing;
			}
		else
			for (int i = 0; i < symbols.length; i++) {
				x += this.drawSymbol(g, symbols[i], x, startY) + charSpacing;
			}
		return len; // return drawn width
	}

	/**
	 * Draw a string at the requested position with specified anchor
	 * 
	 * @param g
	 *            The graphics to draw the string on
	 * @param s
	 *            The string to draw
	 * @param x
	 *            The horizontal position to draw the string at
	 * @param y
	 *            The vertical position to draw the string at
	 * @param anchor
	 *            The Graphics anchor constant
	 * @return pixels drawn width
	 */
	public final int drawText(Graphics g, String s, int x, int y, int anchor) {
		return drawStringLines(g, splitChars(s), x, y, anchor);
	}

	/**
	 * Wrap and draw a string in one area with specified alignment
	 * 
	 * @param g
	 *            The graphics to draw the lines on
	 * @param s
	 *            The text, may contain linebreaks
	 * @param x
	 *            The horizontal position to place the lines at
	 * @param y
	 *            The vertical position to place the lines at
	 * @param width
	 *            The maximum width available for the text
	 * @param height
	 *            The maximum height available for the text
	 * @param anchor
	 *            The alignment to use for the drawn lines
	 * @return the computed line positions
	 */
	public final short[][] layoutText(Graphics g, String s, int x, int y,
			int width, int height, int anchor) {
		return layoutLines(g, splitChars(s), x, y, width, height, anchor);
	}

	/**
	 * Wrap and draw multiple text segments in one area with specified
	 * alignment
	 * 
	 * @param g
	 *            The graphics to draw the lines on
	 * @param symbols
	 *            String array containing the text and any linebreaks
	 * @param x
	 *            The horizontal position to place the lines at
	 * @param y
	 *            The vertical position to place the lines at
	 * @param width
	 *            The maximum width available for the text
	 * @param height
	 *            The maximum height available for the text
	 * @param anchor
	 *            The alignment to use for the drawn lines
	 * @return the computed line positions
	 */
	public final short[][] layoutLines(Graphics g, String symbols[], int x,
			int y, int width, int height, int anchor) {
		short[][] positions = wrapText(symbols, width);
		return placeStringPages(g, symbols, x, y, width, height, anchor,
				positions);
	}

	/**
	 * Draw a range of already wrapped lines
	 * 
	 * @param g
	 *            The graphics to draw the lines on
	 * @param lines
	 *            String array containing the text and any linebreaks
	 * @param positions
	 *            first index, last index and width of each line
	 * @param x
	 *            The horizontal position to place the lines at
	 * @param y
	 *            The vertical position to place the lines at
	 * @param width
	 *            The width available for the text
	 * @param anchor
	 *            The alignment to use for the drawn lines
	 * @param start
	 *            The first line to draw
	 * @param count
	 *            The number of lines to draw
	 */
	public final void drawLines(Graphics g, String lines[], short[][] positions,
			int x, int y, int width, int anchor, int start, int count) {
		int end = start + count;
		if (end > positions.length)
			end = positions.length;

		int yStride = lineHeight + lineSpacing;
		y += lineHeight;
		if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x += (width / 2);
		}
		for (int i = start; i < end; i++) {
			// Lines of width 0 (blank lines after a "\n") are not drawn but still advance y, so
			// blank lines keep their spacing.
			if (positions[i][2] != 0) {
				drawStringLine(g, lines, x, y, anchor, positions[i]);
			}
			y += yStride;
		}
	}

	/**
	 * Draw a range of already wrapped symbol lines; a line holding an image
	 * code (symbol 11 followed by the image index) is drawn as a bubble with
	 * that image instead
	 * 
	 * @param g
	 * @param emotes
	 * @param lines
	 * @param x
	 * @param y
	 * @param width
	 * @param anchor
	 * @param start
	 * @param count
	 */
	public final void drawEmoteLines(Graphics g, short[] emotes,
			short[][] lines, int x, int y, int width, int anchor,
			int start, int count) {

		// Holds the state of the current line only and is reset after each bubble is drawn.
		boolean isImageCode = false;
		int imageCode = 0;

		// clamp to the available lines
		int end = start + count;
		if (end > lines.length)
			end = lines.length;

		int yStride = lineHeight + lineSpacing;
		y += lineHeight;
		if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x += (width / 2);
		}
		for (int j = start; j < end; j++) {
			if (lines[j][2] != 0) {
				// look for image code
				for (int i = lines[j][0]; i < lines[j][1] + 1; i++) {
					if (emotes[i] == 11) {
						isImageCode = true;
						imageCode = emotes[i + 1];
					}
				}
				if (isImageCode) {
					// The bubble and its frame are centred at x 120, ignoring the given x and anchor,
					// and are vertically centred half a bubble-height below the line's baseline.
					g.drawImage(
							BubbleCanvas.blueBubbleImage,
							120,
							y
									+ (BubbleCanvas.blueBubbleImage.getHeight() >> 1),
							Graphics.VCENTER | Graphics.HCENTER);
					BubbleCanvas.spriteSheet.drawAnimation(g, imageCode, BubbleCanvas.now,
							120, y + (BubbleCanvas.blueBubbleImage.getHeight() >> 1), true);
					isImageCode = false;
				}else{
					drawShortLine(g, emotes, x, y, anchor, lines[j]);
				}
			}
			y += yStride;

		}
	}

	/**
	 * Draw as many wrapped lines as fit in the given height
	 * 
	 * @param g
	 *            The graphics to draw the lines on
	 * @param lines
	 *            String array containing the text and any linebreaks
	 * @param x
	 *            The horizontal position to place the lines at
	 * @param y
	 *            The vertical position to place the lines at
	 * @param width
	 *            The maximum width available for the lines
	 * @param height
	 *            The maximum height available for the lines
	 * @param anchor
	 *            The alignment to use for the drawn lines
	 * @param positions
	 *            first index, last index and width of each line
	 * @return positions
	 */
	private short[][] placeStringPages(Graphics g, String lines[], int x,
			int y, int width, int height, int anchor, short[][] positions) {
		// Fits whole lines only. With height 50 and lineHeight 14 there are 3 lines; the remainder
		// of 8 drops one, leaving 2. A single line is never dropped.
		int lineCount = height / lineHeight;
		int vertical = lineCount;
		if (lineCount > 1 && (height % lineHeight != 0))
			vertical--;
		if (positions.length < vertical)
			vertical = positions.length;

		// One line needs only lineHeight. Several lines take lineHeight + lineSpacing each, e.g. 3
		// lines take 3 * 17 = 51.
		int linesHeight = (vertical == 1 ? vertical * lineHeight : vertical
				* (lineHeight + lineSpacing));

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= linesHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			// Centres the block in the area, then moves down one lineHeight because lines are
			// drawn from their baseline.
			y += lineHeight + ((height - linesHeight) >> 1);
		} else {
			y += lineHeight;
		}

		if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x += (width / 2);
		}

		int yStride = lineHeight + lineSpacing;
		for (int i = 0; i < vertical; i++) {
			if (positions[i][2] != 0) {
				drawStringLine(g, lines, x, y, anchor, positions[i]);
			}
			y += yStride;
		}
		return positions;
	}

	/**
	 * Draw as many wrapped symbol lines as fit in the given height
	 * 
	 * @param g
	 *            The graphics to draw the lines on
	 * @param lines
	 *            Symbol array containing the text and any linebreaks
	 * @param x
	 *            The horizontal position to place the lines at
	 * @param y
	 *            The vertical position to place the lines at
	 * @param width
	 *            The maximum width available for the lines
	 * @param height
	 *            The maximum height available for the lines
	 * @param anchor
	 *            The alignment to use for the drawn lines
	 * @param positions
	 *            first index, last index and width of each line
	 * @return positions
	 */
	private short[][] placeShortPages(Graphics g, short[] lines, int x, int y,
			int width, int height, int anchor, short[][] positions) {
		// Same page fitting as placeStringPages, but with the fixed glyph height of 14 instead of
		// lineHeight.
		int lineCount = height / 14;
		int vertical = lineCount;
		if (lineCount > 1 && (height % 14 != 0))
			vertical--;
		if (positions.length < vertical)
			vertical = positions.length;

		int linesHeight = (vertical == 1 ? vertical * 14 : vertical
				* (14 + lineSpacing));

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= linesHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y += (14 + ((height - linesHeight) >> 1));
		} else {
			y += 14;
		}

		if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// The extra 7 is half a glyph width.
			x += (width / 2) + 7;
		}

		int yStride = 14 + lineSpacing;
		for (int i = 0; i < vertical; i++) {
			if (positions[i][2] != 0) {
				drawShortLine(g, lines, x, y, anchor, positions[i]);
			}
			y += yStride;
		}
		return positions;
	}

	/**
	 * Draw one wrapped line of text
	 * 
	 * @param g
	 *            The graphics to draw the string on
	 * @param words
	 *            String array containing the text
	 * @param x
	 *            The horizontal position to draw the string at
	 * @param y
	 *            The vertical position to put the bottom at
	 * @param anchor
	 *            The graphics anchor for the string
	 * @param shorts
	 *            first index, last index and width of the line
	 */
	private void drawStringLine(Graphics g, String words[], int x, int y,
			int anchor, short[] shorts) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= shorts[2];
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// The centring offset also counts the width of the first segment and one iconWidth in
			// addition to the line width.
			x -= (shorts[2] + measureString(words[0]) + iconWidth) / 2;
		}
		for (int i = shorts[0]; i < shorts[1] + 1; i++) {
			x += drawStringSegment(g, words[i], x, y) + charSpacing;
		}
	}

	/**
	 * Draw a single string
	 * 
	 * @param g
	 *            The graphics to draw the string on
	 * @param words
	 *            String to draw
	 * @param x
	 *            The horizontal position to draw the string at
	 * @param y
	 *            The vertical position to put the bottom at
	 * @return the string width
	 */

	private int drawStringSegment(Graphics g, String words, int x, int y) {
		g.setColor(color);
		g.setFont(font);
		g.drawString(words, x, y, Graphics.BOTTOM | Graphics.LEFT);
		return font.stringWidth(words);
	}

	/**
	 * 
	 * @param g
	 *            The graphics to draw the symbol on
	 * @param symbol
	 *            A single symbol to draw
	 * @param x
	 *            The horizontal position to draw the symbol at
	 * @param y
	 *            The vertical position to put the bottom at
	 * @return the symbol width
	 */

	private int drawSymbol(Graphics g, short symbol, int x, int y) {
		// Negative symbols such as the -2 and -3 break codes draw nothing but still take up a
		// 14-pixel slot.
		if (symbols != null && symbol >= 0) {
			// Glyphs are drawn from their top, so the baseline y is raised by the glyph height.
			symbols.drawGlyph(symbol, g, x, y - 14);
		}
		return 14;
	}

	private int measureStrings(String[] lines) {
		if (lines.length < 1)
			return 0;
		int len = measureString(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			len += measureString(lines[i]) + charSpacing;
		}
		return len;
	}

	/**
	 * n symbols measure 14n + charSpacing(n-1). For example, 3 symbols give 42 + 4 = 46 with the
	 * default spacing.
	 */
	private static int measureShorts(short[] symbols) {
		if (symbols.length < 1)
			return 0;
		int len = 14;
		for (int i = 1; i < symbols.length; i++) {
			len += 14 + charSpacing;
		}
		return len;
	}

	private int measureString(String line) {
		return font.stringWidth(line);
	}

	/**
	 * Returns rows of {first index, last index, width}. A run stops at " " or "\n", or when adding
	 * the next segment plus one iconWidth would reach the width. Runs are joined onto the current
	 * row while they fit, with iconWidth + charSpacing between them. Otherwise they start a new
	 * row. "\n" always closes the row, and the break segment itself is skipped.
	 */
	public final short[][] wrapText(String[] lines, int width) {
		Vector positions = new Vector();
		short[] row = new short[3];
		row[0] = 0;
		row[1] = 0;

		int i = 0;
		int l = 0;

		while (i < lines.length) {
			l = 0;

			while (i < lines.length && !lines[i].equals("\n") && !lines[i].equals(" ")
					&& l + iconWidth + measureString(lines[i]) + charSpacing < width) {
				l += measureString(lines[i]) + charSpacing;
				i++;
			}
			if (row[2] == 0) {
				row[1] = (short) (i - 1);
				row[2] += l;
			} else if (row[2] + iconWidth + charSpacing + l < width) {
				row[1] = (short) (i - 1);
				row[2] += iconWidth + charSpacing + l;
			} else {
				positions.addElement(row);
				row = new short[3];
				// The new row starts right after the last index of the row just stored.
				row[0] = (short) (((short[]) positions.elementAt(positions.size() - 1))[1] + 1);
				row[1] = (short) (i - 1);
				row[2] = (short) l;
			}
			if (i < lines.length && lines[i].equals("\n")) {
				positions.addElement(row);
				row = new short[3];
				row[0] = (short) (i + 1);
				row[1] = (short) (i + 1);
				row[2] = 0;
			}
			// skip the break character
			i++;
		}
		// Clamps the final row into range. With empty input, indices of -1 become 0, so one row
		// {0, 0, 0} is always returned.
		if (row[0] > lines.length - 1)
			row[0] = (short) (lines.length - 1);
		if (row[1] > lines.length - 1)
			row[1] = (short) (lines.length - 1);
		if (row[0] < 0)
			row[0] = 0;
		if (row[1] < 0)
			row[1] = 0;
		positions.addElement(row);
		short[][] shortPositions = new short[positions.size()][];
		for (int k = 0; k < positions.size(); k++) {
			short[] temp = (short[]) positions.elementAt(k);
			shortPositions[k] = new short[3];
			shortPositions[k][0] = temp[0];
			shortPositions[k][1] = temp[1];
			// Removes the trailing charSpacing counted after the last segment of a row.
			shortPositions[k][2] = (temp[2] >= charSpacing ? (short) (temp[2] - charSpacing)
					: 0);
		}
		return shortPositions;
	}

	/**
	 * Same wrapping as wrapText for fixed 14-wide symbols. The limit l + 28 + charSpacing keeps
	 * room for one more glyph. Here a row's last index is i, so it includes the break symbol at
	 * that position.
	 */
	public static short[][] wrapShorts(short[] symbols, int width) {
		Vector positions = new Vector();
		short[] row = new short[3];
		row[0] = 0;
		row[1] = 0;
		int i = 0;
		int l = 0;

		while (i < symbols.length) {
			l = 0;

			// -2 breaks the line, -3 breaks a word
			while (i < symbols.length && symbols[i] != -2 && symbols[i] != -3
					&& l + 28 + charSpacing < width) {
				l += 14 + charSpacing;
				i++;
			}
			if (row[2] == 0) {
				row[1] = (short) i;
				row[2] += l;
			} else if (row[2] + 14 + charSpacing + l < width) {
				row[1] = (short) i;
				row[2] += 14 + charSpacing + l;
			} else {
				positions.addElement(row);
				row = new short[3];
				row[0] = (short) (((short[]) positions.elementAt(positions.size() - 1))[1] + 1);
				row[1] = (short) i;
				row[2] = (short) l;
			}
			// Only -2 forces a new row; -3 only ends the current run.
			if (i < symbols.length && symbols[i] == -2) {
				positions.addElement(row);
				row = new short[3];
				row[0] = (short) (i + 1);
				row[1] = (short) (i + 1);
				row[2] = 0;
			}
			// skip the break symbol
			i++;
		}
		if (row[0] > symbols.length - 1)
			row[0] = (short) (symbols.length - 1);
		if (row[1] > symbols.length - 1)
			row[1] = (short) (symbols.length - 1);
		if (row[0] < 0)
			row[0] = 0;
		if (row[1] < 0)
			row[1] = 0;
		positions.addElement(row);
		short[][] shortPositions = new short[positions.size()][];
		for (int k = 0; k < positions.size(); k++) {
			short[] temp = (short[]) positions.elementAt(k);
			shortPositions[k] = new short[3];
			shortPositions[k][0] = temp[0];
			shortPositions[k][1] = temp[1];
			shortPositions[k][2] = (temp[2] >= charSpacing ? (short) (temp[2] - charSpacing)
					: 0);
		}
		return shortPositions;
	}

	/**
	 * Splits into one-character strings so wrapping and drawing work per character.
	 */
	private static String[] splitChars(String s) {
		String[] lines = new String[s.length()];
		for (int k = 0; k < s.length(); k++)
			lines[k] = s.substring(k, k + 1);
		return lines;
	}

	/**
	 * Treats null like an empty array. Returns null, not an empty array, when both inputs are
	 * empty or null.
	 */
	public static final short[] concatShorts(short[] a, short[] b) {
		short[] concat = null;
		int aLen = 0, bLen = 0;
		if (a != null) {
			aLen = a.length;
		}
		if (b != null) {
			bLen = b.length;
		}
		if (aLen + bLen > 0) {
			concat = new short[aLen + bLen];
		}
		if (aLen > 0) {
			System.arraycopy(a, 0, concat, 0, aLen);
		}
		if (bLen > 0) {
			System.arraycopy(b, 0, concat, aLen, bLen);
		}
		return concat;
	}

	/**
	 * Cheap non-negative int to array of digits
	 * 
	 * @param val
	 *            The number to convert to digits
	 * @return an array of digits
	 */
	public static final short[] intToDigits(int val) {
		short[] symbols = null;
		int len = 1;
		int check = 10;
		while (check <= val) {
			len++;
			check *= 10;
		}
		symbols = new short[len];
		int base = check / 10;
		for (int i = 0; i < len; i++) {
			symbols[i] = (short) (val / base);
			val = val % base;
			base = base / 10;
		}
		return symbols;
	}

	private void drawShortLine(Graphics g, short[] symbols, int x, int y,
			int anchor, short[] shorts) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= shorts[2];
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// 28 is two glyph widths, added to the line width before halving.
			x -= (shorts[2] + 28) / 2;
		}
		for (int i = shorts[0]; i < shorts[1] + 1; i++) {
			x += this.drawSymbol(g, symbols[i], x, y) + charSpacing;
		}
	}

	public final short[][] layoutShorts(Graphics g, short[] lines, int x, int y,
			int width, int height, int anchor) {
		short[][] positions = wrapShorts(lines, width);
		return placeShortPages(g, lines, x, y, width, height, anchor, positions);
	}

}
