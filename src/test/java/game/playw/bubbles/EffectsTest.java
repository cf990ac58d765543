/*
 * Drives the game through Emulator helpers and checks the effects in GameState: the debug line,
 * what bomb, lightning and tornado bubbles take, pop points, sparks and the combo mark, coins, and
 * how long effect slots live. The tests run in name order; the first ones work on the running game
 * in BubbleCanvas.game, the later ones on levels from level and chains set up by chain.
 */
package game.playw.bubbles;

import static game.playw.bubbles.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Special bubbles, coins, points, sparks, the combo mark and the debug line. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectsTest {
	/**
	 * Runs once before all the tests, with start and pay from Emulator.
	 */
	@BeforeClass
	public static void paid() throws Exception {
		start();
		pay();
	}

	/**
	 * True when any effect slot holds the kind: 0 lightning, 1 sparks.
	 */
	private static boolean anyLine(GameState game, int kind) {
		for (int i = 0; i < game.lineKinds.length; i++) {
			if (game.lineKinds[i] == kind) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_cheatCodeShowsTheDebugLineInPlay() throws Exception {
		Mid.debugMode = true;
		// The test expects this key sequence, typed with debugMode on, to unlock the debug line.
		int[] code = { '9', '7', '1', '0', '3' };
		for (int i = 0; i < code.length; i++) {
			press(code[i]);
		}
		GameState game = play();
		// The pause gives the running game time to tick, so the debug line is filled.
		Thread.sleep(100L);
		assertTrue(game.hudY > 0);
		// The debug line holds level 1 at index 2 and the chain length at index 6.
		assertEquals("1", game.hudLines[2]);
		assertEquals(String.valueOf(game.chainLength()), game.hudLines[6]);
	}

	@Test
	public void b_bombLightningAndTornadoTakeMoreWhenPopped() throws Exception {
		GameState game = BubbleCanvas.game;
		// Kind 2 has neither a time nor a shot limit, so neither can end the level during the
		// test.
		GameState.goalKind = 2;
		int[] colours = { 0, 0, 2, 2, 1, 1, 2, 0 };
		// With the shot joining the 2s, the three 2s pop: the bomb also takes two either side,
		// leaving 2,0; lightning also takes the last 2, leaving 0,0,1,1,0; the tornado takes
		// nothing more.
		String[] left = { "20", "00110", "001120" };
		for (int special = 1; special <= 3; special++) {
			int[] specials = new int[colours.length];
			specials[2] = special;
			shootUp(colours, specials, 2);
			assertEquals("special " + special, left[special - 1], colours());
		}
		assertTrue("the screen shook", GameState.shakeUntil > 0L);
		assertTrue("lightning bolts", anyLine(game, 0));
		assertTrue(GameState.tornadoUntil >= BubbleCanvas.now);
		int tail = game.tailPos;
		// Sleeping lets ticks apply the tornado's push-back.
		Thread.sleep(300L);
		assertTrue("the tornado pushes the chain back", game.tailPos < tail);
	}

	@Test
	public void c_popsShowPointsSparksAndTheComboMark() throws Exception {
		final GameState game = BubbleCanvas.game;
		// A shot beside the 2s gives 0,1,1,2,2,2,1,0: the 2s pop, then the 1s close up into three
		// and pop as combo 2, leaving 0,0.
		shootUp(new int[] { 0, 1, 1, 2, 2, 1, 0 }, null, 3);
		assertEquals("00", colours());
		assertEquals("x2", game.comboLabel);
		assertTrue(game.comboY > 0);
		assertTrue(anyLine(game, 1));
		boolean label = false;
		for (int i = 0; i < 5; i++) {
			label |= game.labelY[i] > 0 && game.labelBuffers[i].length() > 0;
		}
		assertTrue(label);
		// comboY returns to 0 a second after the combo mark was set.
		waitFor("the combo mark to go", 2000L, new Condition() {
			boolean met() {
				return game.comboY == 0;
			}
		});
	}

	@Test
	public void d_aShotThroughACoinGivesALife() throws Exception {
		GameState game = BubbleCanvas.game;
		int lives = GameState.lives;
		pauseGame();
		game.coinUntil[0] = BubbleCanvas.now + 10000L;
		// The coin sits 50 pixels above the hero, in the path of a shot fired straight up.
		game.coinPos[0] = BubbleCanvas.centerX;
		game.coinPos[1] = BubbleCanvas.centerY - 50;
		continueGame();
		shootUp(new int[] { 0, 1 }, null, 0);
		assertEquals(lives + 1, GameState.lives);
		assertTrue(game.coinUntil[0] < BubbleCanvas.now);
		pauseGame();
		canvas.selectedRow = 2;
		press('5');
		waitStage(0);
	}

	@Test
	public void e_specialsAtTheChainsEndsAndOffTheTrack() {
		GameState game = level(0);
		Bubble[] chain = chain(game, new int[] { 3, 2, 2 }, new int[] { 0, 0, 1 });
		// The bomb takes two before the run, reaching the 3, and nothing past the chain's end.
		shoot(game, 2, chain[2], false);
		assertEquals("the bomb takes the one before it, nothing past the end", "", colours());

		chain = chain(game, new int[] { 1, 1, 0, 1, 0, 1 }, new int[] { 2, 0, 0, 0, 0, 0 });
		// A tail at -CELL leaves the last bubble one cell before the track's start, with the
		// others at cells 0 to 4.
		game.tailPos = -GameState.CELL;
		game.placeChain();
		shoot(game, 1, chain[0], true);
		assertEquals("00", colours());
		int bolts = 0;
		for (int i = 0; i < game.lineKinds.length; i++) {
			bolts += game.lineKinds[i] == 0 ? game.lineSegments[i].length : 0;
		}
		// The five 1s, the shot included, include the one off the track, so four get a bolt.
		assertEquals("bolts only on the track", 4, bolts);

		game = level(0);
		chain = chain(game, new int[] { 3, 3, 0, 1 }, new int[] { 3, 0, 0, 0 });
		int tail = game.tailPos;
		shoot(game, 3, chain[0], true);
		// 50 ticks of 286 units make 14300, within 50 of one SEGMENT of 14336.
		for (int i = 0; i < GameState.TORNADO_TIME / 30; i++) {
			game.tick();
		}
		assertEquals("back a segment", tail - GameState.SEGMENT, game.tailPos, 50);
		GameState.tornadoUntil = BubbleCanvas.now - 1L;
		tail = game.tailPos;
		game.tick();
		// Once tornadoUntil has passed, one tick moves the tail forward by speed again.
		assertEquals(tail + game.speed, game.tailPos);
	}

	@Test
	public void f_coinsShowForTenSecondsAndLivesStopAtNine() {
		GameState game = level(0);
		int tail = game.tailPos;
		// Resetting tailPos each tick keeps the chain from reaching the hero while coin 0 waits on
		// its one in 400 chance.
		for (int i = 0; i < 20000 && game.coinUntil[0] < BubbleCanvas.now; i++) {
			game.tailPos = tail;
			game.tick();
		}
		// The coin lasts 10 s from the tick it appeared.
		assertTrue(game.coinUntil[0] - BubbleCanvas.now > 9000L);
		assertTrue(game.coinUntil[0] - BubbleCanvas.now <= 10000L);
		GameState.lives = 9;
		game.flying = true;
		// Four pixels left of the coin and moving 1 pixel a step, the shot touches it at once;
		// lives already at 9 stay there.
		game.shooterX = game.coinPos[0] - 4;
		game.shooterY = game.coinPos[1];
		game.shotDX = 1;
		game.shotDY = 0;
		game.tick();
		assertEquals(9, GameState.lives);
		assertTrue("the coin is taken", game.coinUntil[0] < BubbleCanvas.now);
	}

	@Test
	public void g_effectSlotsFreeWhenTheirLifeEnds() {
		GameState game = level(0);
		Bubble[] chain = chain(game, new int[] { 0, 1, 1, 2 }, null);
		shoot(game, 1, chain[1], true);
		assertTrue(anyLine(game, 1));
		// 17 ticks take a spark's life of 500 below zero at 30 a tick.
		for (int i = 0; i < 500 / 30 + 1; i++) {
			game.tick();
		}
		assertFalse(anyLine(game, 1));
		// 320 ticks at 2 pixels lift any label off, even one at the bottom of the screen.
		for (int i = 0; i < 320; i++) {
			game.tick();
		}
		for (int i = 0; i < 5; i++) {
			assertTrue(game.labelY[i] <= 0);
		}
	}
}
