package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet read from an .ajo or .aej file, big-endian:
 * <pre>
 * short frameCount, then per frame: short x, y, width, height (a rectangle of the sheet)
 * short animCount, then per animation: short stepCount, then per step: short frame, short ms
 * the rest: the sheet, a PNG
 * </pre>
 * A frame is drawn from its top-left corner, an animation's frame centred on the point.
 */
public final class AnimSprite {
	private Image sheet;
	private short[][] frames;
	private short[][] anims;
	/** Added to every draw's transform: 1 mirrors. */
	private final int baseTransform;
	/** No step of an animation is held longer than this (ms). */
	private final int maxStep;

	/** transform: 1 mirrors every frame drawn. */
	public AnimSprite(byte[] data, char transform) {
		this(data, Integer.MAX_VALUE, transform == 1);
	}

	/** maxStep caps the length of each animation step in ms; mirrored mirrors every frame drawn. */
	public AnimSprite(byte[] data, int maxStep, boolean mirrored) {
		this.maxStep = maxStep;
		baseTransform = mirrored ? 1 : 0;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			frames = new short[in.readShort()][4];
			for (int i = 0; i < frames.length; i++) {
				for (int j = 0; j < 4; j++) {
					frames[i][j] = in.readShort();
				}
			}
			anims = new short[in.readShort()][];
			for (int i = 0; i < anims.length; i++) {
				anims[i] = new short[in.readShort() * 2];
				for (int j = 0; j < anims[i].length; j++) {
					anims[i][j] = in.readShort();
				}
			}
			int offset = data.length - in.available();
			sheet = Image.createImage(data, offset, data.length - offset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int width(int frame) {
		return frames[frame][2];
	}

	public int height(int frame) {
		return frames[frame][3];
	}

	/** transform 1 draws the frame mirrored. */
	public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
		short[] f = frames[frame];
		g.drawRegion(sheet, f[0], f[1], f[2], f[3],
				((transform ^ baseTransform) & 1) == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Plays the animation by time; without loop it stays on its last frame. */
	public void drawAnim(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {
		short[] steps = anims[anim];
		long total = 0;
		for (int i = 1; i < steps.length; i += 2) {
			total += Math.min(steps[i], maxStep);
		}
		long t = loop && total > 0 ? time % total : time;
		int step = 0;
		while (step < steps.length - 2 && t >= Math.min(steps[step + 1], maxStep)) {
			t -= Math.min(steps[step + 1], maxStep);
			step += 2;
		}
		int frame = steps[step];
		drawFrame(g, frame, x - (width(frame) >> 1), y - (height(frame) >> 1), transform);
	}

	public void drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop) {
		drawAnim(g, anim, time, x, y, (byte) 0, loop);
	}
}
