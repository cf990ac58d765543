/*
 * Plays the game through the canvas's own loop, feeding it keys and pointer events and waiting on
 * its static state. Tests run in name order on the single emulator that is started and paid for
 * before the class, each beginning where the one before it ended: level one in play, then level
 * two, the pause menu, the main menu and so on. clearByShot and hitHero end a level with a win or
 * with a hit by editing the chain while paused and then resuming. A failing test therefore leaves
 * the later ones starting from the wrong screen.
 */
package game.playw.bubbles;

import static game.playw.bubbles.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game as the canvas runs it, played through its keys and touch, in that order on one emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void paid() throws Exception {
		start();
		// With the payment recorded, Start leads into the game instead of the purchase offer.
		pay();
	}

	/** Pops the whole chain with a shot up and waits for the level's end. */
	static void clearByShot() throws Exception {
		// Two bubbles of colour 0 and a held 0 make three, which empties the chain.
		shootUp(new int[] { 0, 0 }, null, 0);
		waitPhase(3);
	}

	static void hitHero() throws Exception {
		pauseGame();
		// Ten units short of the track's end, the rolling chain reaches the hero soon after play
		// resumes.
		BubbleCanvas.game.tailPos = GameState.cellCount * GameState.CELL - 10;
		continueGame();
	}

	@Test
	public void a_newGameShowsLevelOneThenTheChainRolls() throws Exception {
		canvas.selectedRow = 0;
		press('5');
		// Phase 6 shows the level number before play, phase 2.
		waitPhase(6);
		assertSame(BubbleCanvas.glyphTable[49], BubbleCanvas.labelGlyphs);
		assertEquals("1", BubbleCanvas.levelText);
		assertTrue(GameState.showBars);
		Thread.sleep(300L);
		// 160 is half the screen's 320 height; after 300 ms the top bar must sit above it and the
		// bottom bar below it.
		assertTrue("the bars open", GameState.barTop < 160 && GameState.barBottom > 160);
		waitPhase(2);
		int head = GameState.bubbles.pos;
		Thread.sleep(300L);
		// The head's pos grows as the chain rolls toward the hero.
		assertTrue(GameState.bubbles.pos > head);
	}

	@Test
	public void b_directionKeysAndTouchFireAndFireSwaps() throws Exception {
		final GameState game = BubbleCanvas.game;
		int held = game.shooterVariant;
		int next = game.nextBubble;
		// 5 swaps the held and next colours without shooting, so the first shot below is counted
		// as 1.
		press('5');
		assertEquals(next, game.shooterVariant);
		assertEquals(held, game.nextBubble);
		// Each row holds a key code, or 0 for a tap, then the expected signs of the shot's x and y
		// offsets from the centre: -1 goes up, '9' down and right, and a tap 40 pixels left of the
		// centre goes left.
		int[][] shots = { { -1, 0, -1 }, { '9', 1, 1 }, { 0, -1, 0 } };
		for (int i = 0; i < shots.length; i++) {
			if (shots[i][0] != 0) {
				canvas.keyPressed(shots[i][0]);
				canvas.keyReleased(shots[i][0]);
			} else {
				canvas.pointerPressed(BubbleCanvas.centerX - 40, BubbleCanvas.centerY);
				canvas.pointerReleased(BubbleCanvas.centerX - 40, BubbleCanvas.centerY);
			}
			waitFor("the shot to fly", 2000L, new Condition() {
				boolean met() {
					// Waits until the shot has left the centre so the offsets have a sign to
					// check.
					return game.flying && (game.shooterX != BubbleCanvas.centerX || game.shooterY != BubbleCanvas.centerY);
				}
			});
			assertEquals(shots[i][1], Integer.signum(game.shooterX - BubbleCanvas.centerX));
			assertEquals(shots[i][2], Integer.signum(game.shooterY - BubbleCanvas.centerY));
			waitFor("the shot to end", 5000L, new Condition() {
				boolean met() {
					return !game.flying;
				}
			});
			assertEquals(i + 1, GameState.shotCount);
		}
	}

	@Test
	public void c_clearedLevelSweepsSavesAndGoesToTheNext() throws Exception {
		clearByShot();
		assertNull(GameState.bubbles);
		// While the chain is empty, cellIds[0] must keep rising.
		int sweep = BubbleCanvas.game.cellIds[0];
		Thread.sleep(200L);
		assertTrue(BubbleCanvas.game.cellIds[0] > sweep);
		// The save record's first int is the next level's index: 1 after level one.
		assertEquals(1, Mid.openRecord("BBSave").readInt());
		press('5');
		waitPhase(6);
		assertEquals("2", BubbleCanvas.levelText);
	}

	@Test
	public void d_pauseKeepsTheClockOffersSoundAndLeaves() throws Exception {
		press('5');
		waitPhase(2);
		// Level two has goal kind 1, the timed goal, so its clock can be checked across the pause.
		assertEquals(1, GameState.goalKind);
		pauseGame();
		long played = BubbleCanvas.now - GameState.timeStart;
		Thread.sleep(1000L);
		// Row 1 of the pause menu opens stage 8; 8 then 5 answers there and returns to the pause
		// menu.
		canvas.selectedRow = 1;
		press('5');
		waitStage(8);
		press('8');
		press('5');
		waitStage(7);
		continueGame();
		// The second and more spent paused must not count, so the play time may grow by under half
		// a second.
		assertTrue("the clock kept", BubbleCanvas.now - GameState.timeStart < played + 500L);
		// hideNotify during play must bring up the pause menu, stage 7; row 2 of that menu leaves
		// for the main menu.
		canvas.hideNotify();
		waitStage(7);
		canvas.selectedRow = 2;
		press('5');
		waitStage(0);
	}

	@Test
	public void e_startOffersContinueAndNewGameAsksFirst() throws Exception {
		canvas.selectedRow = 0;
		press('5');
		// With a save, 5 on stage 1's first row continues from level index 1.
		waitStage(1);
		press('5');
		waitPhase(6);
		assertEquals("the saved level", 1, GameState.levelIndex);
		press('5');
		waitPhase(2);
		pauseGame();
		canvas.selectedRow = 2;
		press('5');
		waitStage(0);
		press('5');
		waitStage(1);
		// Row 1 asks first: -7 on its panel returns to stage 1, while 5 starts over at level index
		// 0.
		canvas.selectedRow = 1;
		press('5');
		waitPanel();
		press(-7);
		waitStage(1);
		press('5');
		waitPanel();
		press('5');
		waitPhase(6);
		assertEquals(0, GameState.levelIndex);
	}

	@Test
	public void f_aHitCostsALifeAndTheLastEndsTheGame() throws Exception {
		press('5');
		waitPhase(2);
		hitHero();
		waitPhase(4);
		// After the hit the same level restarts with one life fewer.
		waitPhase(6);
		assertEquals(2, GameState.lives);
		assertEquals(0, GameState.levelIndex);
		press('5');
		waitPhase(2);
		// With one life left, the next hit ends the game at the main menu, and lives are back at
		// 3.
		GameState.lives = 1;
		hitHero();
		waitPhase(4);
		waitStage(0);
		assertEquals(3, GameState.lives);
	}

	@Test
	public void g_chapterScreensAfterTenAndTwentyThenTheFinalAfterThirty() throws Exception {
		play();
		pauseGame();
		// Index 9 is the tenth level; clearing it shows phase 7 before the next level's intro.
		GameState.levelIndex = 9;
		continueGame();
		clearByShot();
		press('5');
		waitPhase(7);
		press('5');
		waitPhase(6);
		assertEquals(10, GameState.levelIndex);
		press('5');
		waitPhase(2);
		pauseGame();
		// Clearing index 29 shows phase 7 and then phase 5 before returning to the main menu.
		GameState.levelIndex = 29;
		continueGame();
		clearByShot();
		press('5');
		waitPhase(7);
		press('5');
		waitPhase(5);
		press('5');
		waitStage(0);
		// pickLevel reads the progress again, and -1 shows that finishing wiped it.
		GameState.pickLevel();
		assertEquals("progress cleared", -1, GameState.levelIndex);
	}
}
