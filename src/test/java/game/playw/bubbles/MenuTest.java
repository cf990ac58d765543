/*
 * Drives the emulator from launch to exit: startup steps, splash, the Sound question, the main
 * menu with its Help and About panels, then Exit. The first test calls launch rather than start so
 * it can watch the startup steps, and each later test, run in name order, begins on the screen
 * where the one before it ended. The last test ends the MIDlet, so nothing can run on this
 * emulator after it. Rows are picked either by setting selectedRow or with the same keys and taps
 * a player would use.
 */
package game.playw.bubbles;

import static game.playw.bubbles.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, sound, the main menu, its panels and Exit, in that order on one emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Test
	public void a_startShowsLogosSplashLoadingThenTheSoundQuestion() throws Exception {
		launch();
		// While screenMode is 0 the startup runs through subState; 10000 and 0 both mark step 0, 1
		// to 6 the rest, and every step must be seen.
		boolean[] seen = new boolean[7];
		while (BubbleCanvas.screenMode == 0) {
			if (BubbleCanvas.subState == 10000 || BubbleCanvas.subState < 7) {
				seen[BubbleCanvas.subState == 10000 ? 0 : BubbleCanvas.subState] = true;
			}
			Thread.sleep(5L);
		}
		for (int i = 0; i < seen.length; i++) {
			assertTrue("logo step " + i, seen[i]);
		}
		assertEquals(3, BubbleCanvas.screenMode);
		long deadline = canvas.deadline;
		press('5');
		assertEquals("5 in the splash's first second", deadline, canvas.deadline);
		// Waits until under 900 ms remain, so the next 5 falls in the splash's last second.
		while (BubbleCanvas.now < deadline - 900L) {
			Thread.sleep(5L);
		}
		press('5');
		assertTrue("5 in the last second skips it", canvas.deadline < deadline - 100L);
		waitSoundQuestion();
	}

	@Test
	public void b_soundOnPlaysOffStopsWithoutADevice() throws Exception {
		// 5 alone answers the question with On; start instead moves down to Off first.
		press('5');
		waitStage(0);
		assertTrue(Mid.musicOn);
		// -2 moves down to row 1 and 5 reopens the question; 8 moves to Off and -5 picks it.
		press(-2);
		press('5');
		waitStage(4);
		press('8');
		press(-5);
		waitStage(0);
		assertFalse(Mid.musicOn);
		// Turning the music off with no audio device must leave the game loop running.
		assertTrue(BubbleCanvas.running);
	}

	@Test
	public void c_keysAndTouchMoveSelectAndGoBack() throws Exception {
		assertEquals("back on the Sound row", 1, canvas.selectedRow);
		// '2' and -1 move up and -2 and '8' move down: 1, 0, 1, 2, 1, 0, then a second '2' stays
		// at 0, the top.
		press('2');
		press(-2);
		press('8');
		assertEquals(2, canvas.selectedRow);
		press(-1);
		assertEquals(1, canvas.selectedRow);
		press('2');
		press('2');
		assertEquals(0, canvas.selectedRow);
		// Each row takes 14 plus rowGap pixels, so this is 5 pixels inside row 2, Help.
		int helpRowY = canvas.listY + 2 * (14 + canvas.rowGap) + 5;
		canvas.pointerPressed(40, helpRowY);
		canvas.pointerReleased(40, helpRowY);
		Thread.sleep(150L);
		// The first tap only selects the row; a second tap on the selected row opens it, stage 5.
		assertEquals(2, canvas.selectedRow);
		assertEquals(0, BubbleCanvas.stage);
		canvas.pointerPressed(40, helpRowY);
		canvas.pointerReleased(40, helpRowY);
		waitStage(5);
		// A tap at the bottom right goes back, as -7 does, while -6 opens the selected row.
		canvas.pointerPressed(220, 300);
		canvas.pointerReleased(220, 300);
		waitStage(0);
		press(-6);
		waitStage(5);
		press(-7);
		waitStage(0);
	}

	@Test
	public void d_helpPanelsOpenPageAndGoBack() throws Exception {
		canvas.selectedRow = 2;
		press('5');
		waitStage(5);
		// Each of the three help rows opens a panel that 5 leaves open and -7 closes.
		for (int row = 0; row < 3; row++) {
			canvas.selectedRow = row;
			press('5');
			waitPanel();
			press('5');
			assertNotNull("select does not close an info panel", canvas.screen);
			if (row == 0) {
				// Row 0's text runs longer than one page: 8 scrolls it down and 2 returns to the
				// first line.
				press('8');
				assertTrue("down pages the text", canvas.screen.firstLine > 0);
				press('2');
				assertEquals(0, canvas.screen.firstLine);
			}
			if (row == 2) {
				// Row 2's panel is painted into a 240 by 320 image, and its middle column, x 120,
				// must hold at least one pixel of that colour.
				Image image = Image.createImage(240, 320);
				canvas.screen.paint(image.getGraphics());
				int[] column = new int[320];
				image.getRGB(column, 0, 1, 120, 0, 1, 320);
				int bubbleRows = 0;
				for (int y = 0; y < 320; y++) {
					bubbleRows += (column[y] & 0xffffff) == 0x3f87fb ? 1 : 0;
				}
				assertTrue("the item pictures", bubbleRows > 0);
			}
			press(-7);
			waitStage(5);
		}
		press(-7);
		waitStage(0);
	}

	@Test
	public void e_aboutPanelGoesBack() throws Exception {
		canvas.selectedRow = 3;
		press('5');
		waitPanel();
		assertSame(BubbleCanvas.glyphTable[30], canvas.screen.text);
		press(-7);
		waitStage(0);
	}

	@Test
	public void f_cheatCodeOnlyInDebugMode() throws Exception {
		// The code has no effect until debugMode is set; the same keys then unlock it.
		int[] code = { '9', '7', '1', '0', '3' };
		for (int i = 0; i < code.length; i++) {
			press(code[i]);
		}
		assertFalse(BubbleCanvas.cheatUnlocked);
		Mid.debugMode = true;
		for (int i = 0; i < code.length; i++) {
			press(code[i]);
		}
		assertTrue(BubbleCanvas.cheatUnlocked);
	}

	@Test
	public void g_exitAsksThenEndsTheMidlet() throws Exception {
		// Row 4 asks first: -7 keeps the MIDlet running, while 5 ends it and stops the game loop.
		canvas.selectedRow = 4;
		press('5');
		waitPanel();
		press(-7);
		waitStage(0);
		canvas.selectedRow = 4;
		press('5');
		waitPanel();
		press('5');
		waitFor("the MIDlet to end", 5000L, new Condition() {
			boolean met() {
				return MIDletBridge.getCurrentMIDlet() != Mid.instance;
			}
		});
		assertFalse(BubbleCanvas.running);
	}
}
