/*
 * Calls TextPanel.answer directly, without the emulator, to see which key and flags close a
 * one-letter panel and with which answer: 1, 0, or -1 while it stays open. The TextLayout metrics
 * are set by hand because no layout is built.
 */
package game.playw.bubbles;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.j2me.graphics.TextLayout;

public class TextPanelTest {
	@BeforeClass
	public static void metrics() {
		// as a TextLayout sets them
		TextLayout.lineHeight = 14;
		TextLayout.lineSpacing = 3;
	}

	private static int answer(int flags, char key) {
		return new TextPanel(new short[] { 'a' }, new short[0], null, flags).answer(key, 0);
	}

	@Test
	public void selectAnswersOneOnlyWithTheOkFlag() {
		// Select keys (char) 0 and '5' answer 1 under flag 1, and (char) 2 under flags 3; flag 4
		// alone leaves '5' unanswered.
		assertEquals(1, answer(1, (char) 0));
		assertEquals(1, answer(3, (char) 2));
		assertEquals(1, answer(1, '5'));
		assertEquals(-1, answer(4, '5'));
	}

	@Test
	public void rightSoftKeyAnswersZeroWithNoBackOrThirdLabel() {
		assertEquals(0, answer(2, (char) 1));
		assertEquals(0, answer(4, (char) 1));
		assertEquals(0, answer(8, (char) 1));
		assertEquals(-1, answer(1, (char) 1));
	}

	@Test
	public void releasesAndOtherKeysLeaveThePanelOpen() {
		TextPanel panel = new TextPanel(new short[] { 'a' }, new short[0], null, 3);
		assertEquals(-1, panel.answer('5', 1));
		assertEquals(-1, panel.answer('7', 0));
	}
}
