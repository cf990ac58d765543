package game.playw.bubbles;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.TextLayout;

/** A modal panel over the canvas: a title, a text paged by up and down, and the bottom bar. */
public final class TextPanel {
	short[] text;
	private short[] title;
	private TextLayout layout;
	private int flags;
	private short[][] lines;
	int firstLine;
	private int pageLines;

	TextPanel(short[] text, short[] title, TextLayout layout, int flags) {
		this.text = text;
		this.title = title;
		this.layout = layout;
		this.flags = flags;
		lines = TextLayout.wrapShorts(text, 224);
		pageLines = (300 - textTop() - BubbleCanvas.triangleHeight) / (TextLayout.lineHeight + TextLayout.lineSpacing);
	}

	private static int textTop() {
		return BubbleCanvas.headerHeight + BubbleCanvas.triangleHeight + 3;
	}

	/**
	 * Shows the panel until it is answered: select gives 1 when flags has bit 1 (OK), the right
	 * soft key 0 when flags has bit 2, 4 or 8 (No, Back and the third label).
	 */
	public static int showPanel(int type, int id, String textString, String titleString,
			short[] text, short[] title, TextLayout layout, BubbleCanvas canvas, int flags) {
		TextPanel panel = new TextPanel(text, title, layout, flags);
		canvas.screen = panel;
		int answer = -1;
		while (answer < 0) {
			panel.show(canvas);
			while (answer < 0 && BubbleCanvas.keypad.hasKey) {
				answer = panel.answer(BubbleCanvas.keypad.nextChar(), BubbleCanvas.keypad.lastKind);
			}
		}
		canvas.screen = null;
		return answer;
	}

	/** Shows the panel, with no keys, while the thread runs. */
	public static void showWaiting(String textString, String titleString, short[] text,
			short[] title, TextLayout layout, Thread thread, BubbleCanvas canvas) {
		TextPanel panel = new TextPanel(text, title, layout, 0);
		canvas.screen = panel;
		while (thread.isAlive()) {
			panel.show(canvas);
		}
		canvas.screen = null;
	}

	private void show(BubbleCanvas canvas) {
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(30L);
		} catch (InterruptedException e) {
		}
	}

	/** The answer to a key event, or -1 while the panel stays. */
	int answer(char key, int kind) {
		if (kind != 0) {
			return -1;
		}
		switch (key) {
			case 0:
			case 2:
			case '5':
				return (flags & 1) == 1 ? 1 : -1;
			case 1:
				return (flags & 14) != 0 ? 0 : -1;
			case 5:
			case '2':
				firstLine = Math.max(firstLine - pageLines, 0);
				break;
			case 6:
			case '8':
				if (firstLine + pageLines < lines.length) {
					firstLine += pageLines;
				}
		}
		return -1;
	}

	public void paint(Graphics g) {
		BubbleCanvas.paintMenuBackground(g);
		g.setClip(0, 0, 240, 320);
		g.setColor(0xff432c07);
		g.fillRect(0, 3, 240, BubbleCanvas.headerHeight);
		g.setColor(0xffe8c90f);
		g.drawLine(0, BubbleCanvas.headerHeight, 240, BubbleCanvas.headerHeight);
		layout.layoutShorts(g, title, 0, 3, 240, BubbleCanvas.headerHeight, 3);
		layout.drawEmoteLines(g, text, lines, 8, textTop(), 224, Graphics.TOP | Graphics.LEFT, firstLine, pageLines);
		if (firstLine > 0) {
			BubbleCanvas.triangleSprite.drawFrame(g, 0, 46, BubbleCanvas.headerHeight + 2, (byte) 0);
		}
		if (firstLine + pageLines < lines.length) {
			BubbleCanvas.triangleSprite.drawFrame(g, 1, 46, 300 - BubbleCanvas.triangleHeight, (byte) 0);
		}
		BubbleCanvas.paintBottomBar(g, flags);
	}
}
