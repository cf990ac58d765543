/*
 * Checks the purchase offer that Start shows when no payment is recorded. In the emulator no
 * message is delivered, so a send fails and the BBPay record's first byte stays 0 until the last
 * test writes a paid record through Emulator.pay. Tests run in name order on one emulator.
 */
package game.playw.bubbles;

import static game.playw.bubbles.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The purchase before the game: unpaid in the emulator, where no message is delivered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	@BeforeClass
	public static void mainMenu() throws Exception {
		start();
	}

	private static int savedProgress() throws Exception {
		return Mid.openRecord("BBPay").readByte();
	}

	@Test
	public void a_declinedOfferReturnsToTheMainMenu() throws Exception {
		press('5');
		waitPanel();
		// 5 on the main menu's first row opens the offer panel.
		assertSame(BubbleCanvas.glyphTable[82], canvas.screen.text);
		press(-7);
		waitStage(0);
		assertEquals(0, savedProgress());
	}

	@Test
	public void b_failedSendAsksAgainAndAddsNoProgress() throws Exception {
		canvas.selectedRow = 0;
		press('5');
		waitPanel();
		// Accepting the offer sends; the failed send turns the panel into the retry question.
		press('5');
		waitFor("the retry question", 5000L, new Condition() {
			boolean met() {
				return canvas.screen != null && canvas.screen.text == BubbleCanvas.glyphTable[79];
			}
		});
		assertEquals(0, savedProgress());
		press(-7);
		waitStage(0);
		assertFalse(canvas.paymentHelper.isLevelReached(0));
	}

	@Test
	public void c_paidRecordLetsStartThroughToTheGame() throws Exception {
		// A record whose first byte is 5 must not count as paid, while the 6 written by pay does.
		ByteArrayOutputStream five = new ByteArrayOutputStream();
		five.write(new byte[] { 5, 0, 0, 0, 0 }, 0, 5);
		Mid.saveRecord("BBTest", five);
		assertFalse(new PayTask("BBTest", canvas, 3).isLevelReached(0));
		pay();
		assertTrue(canvas.paymentHelper.isLevelReached(0));
		canvas.selectedRow = 0;
		press('5');
		waitPhase(6);
		assertNull(canvas.screen);
	}
}
