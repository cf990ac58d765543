package game.playw.bubbles;

import javax.microedition.lcdui.Graphics;

/** A bubble of the chain: its colour, its special kind and its place on the track. */
public final class Bubble {
	/** The colour, an index of BubbleCanvas.bubbleImages. */
	public int variant;
	/** 0 plain, 1 bomb, 2 lightning, 3 tornado. */
	public int special;
	/** The next bubble away from the hero. */
	public Bubble next;
	/** The place on the track in 1/1024 of a cell; below 0 it has not rolled onto the track yet. */
	int pos;
	int x;
	int y;

	Bubble(int variant, int special) {
		this.variant = variant;
		this.special = special;
	}

	void place(int newPos) {
		pos = newPos;
		x = GameState.trackPoint(newPos, 0);
		y = GameState.trackPoint(newPos, 1);
	}

	public void render(Graphics g, boolean showSpecial) {
		if (pos < 0) {
			return;
		}
		drawCell(g, x, y, variant);
		if (showSpecial && special > 0) {
			BubbleCanvas.bombSheet.drawAnim(g, special - 1, BubbleCanvas.now, x, y, (byte) 0, true);
		}
	}

	public static void drawCell(Graphics g, int x, int y, int variant) {
		g.drawImage(BubbleCanvas.bubbleImages[variant], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
