/*
 * Checks the rules of play directly on GameState objects built by Emulator.level, so each test
 * calls tick or shoot itself instead of waiting on the canvas's loop. The emulator is started once
 * before the class, so the canvas and its statics exist while it stays on the main menu. GameState
 * keeps its chain, goal counters and level index in static fields, so each test rebuilds what it
 * needs with level and chain before asserting. Chains are compared as the digit string from
 * Emulator.colours, starting with the bubble nearest the hero.
 */
package game.playw.bubbles;

import static game.playw.bubbles.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, run on levels set up beside the canvas while it shows the main menu. */
public class GameRulesTest {
	@BeforeClass
	public static void mainMenu() throws Exception {
		start();
	}

	@Test
	public void aShotJoinsBesideTheBubbleItTouchesAndPushesTheFrontOn() {
		GameState game = level(0);
		Bubble[] chain = chain(game, new int[] { 0, 1, 2, 3 }, null);
		int front = chain[0].pos;
		// Colour 4 shot at chain[1] on its side away from the hero lands between 1 and 2, so 0123
		// becomes 01423.
		shoot(game, 4, chain[1], false);
		assertEquals("01423", colours());
		// The bubbles in front, nearer the hero, move on one cell to make room.
		assertEquals(front + GameState.CELL, chain[0].pos);
		// On the hero side of the last bubble, 3, the shot lands between 2 and 3.
		shoot(game, 4, chain[3], true);
		assertEquals("014243", colours());
	}

	@Test
	public void threeOfAColourPopAndTwoDoNot() {
		GameState game = level(0);
		Bubble[] chain = chain(game, new int[] { 0, 1, 2, 3 }, null);
		// Two 1s side by side stay; a third 1 beside them makes three in a row, which pop to leave
		// 023 with combo 1.
		shoot(game, 1, chain[1], false);
		assertEquals("01123", colours());
		shoot(game, 1, chain[1], true);
		assertEquals("023", colours());
		assertEquals(1, game.combo);
	}

	@Test
	public void endsThatCloseUpAndMatchPopWithComboTwo() {
		GameState game = level(0);
		Bubble[] chain = chain(game, new int[] { 0, 1, 1, 2, 2, 1, 3 }, null);
		// Trace: 0,1,1,2,2,1,3 plus a 2 between chain[2] and chain[3] gives three 2s, which pop;
		// the 1,1 and 1 that then meet pop too, leaving 03 with combo 2.
		shoot(game, 2, chain[3], true);
		assertEquals("03", colours());
		assertEquals(2, game.combo);
	}

	@Test
	public void newColoursComeOnlyFromThoseLeftInTheChain() {
		GameState game = level(0);
		// Repeated ten times so the result does not rest on a single pick of the next colour.
		for (int i = 0; i < 10; i++) {
			Bubble[] chain = chain(game, new int[] { 2, 2, 5, 5 }, null);
			// nextBubble 0 moves into the hand after the shot; once the 2s pop only 5 is left, so
			// the new next colour must be 5.
			game.nextBubble = 0;
			shoot(game, 2, chain[0], true);
			assertEquals("55", colours());
			assertEquals("the next bubble is now held", 0, game.shooterVariant);
			assertEquals(5, game.nextBubble);
		}
	}

	@Test
	public void eachGoalClearsTheLevelOrHitsTheHero() {
		GameState game = level(0);
		assertEquals(0, GameState.goalKind);
		// Phase 2 is play; the assertion messages show phase 3 for a met goal and phase 4 for a
		// loss.
		GameState.goalPopped = GameState.goalCount - 1;
		game.tick();
		assertEquals(2, BubbleCanvas.phase);
		GameState.goalPopped = GameState.goalCount;
		game.tick();
		assertEquals("colour count reached", 3, BubbleCanvas.phase);

		game = level(1);
		assertEquals(1, GameState.goalKind);
		// Backdating the start by the whole time left makes the clock run out on the next tick.
		GameState.timeStart = BubbleCanvas.now - GameState.timeLeft;
		game.tick();
		assertEquals("time out", 4, BubbleCanvas.phase);

		game = level(2);
		assertEquals(2, GameState.goalKind);
		game.tick();
		assertEquals(2, BubbleCanvas.phase);
		GameState.bubbles = null;
		game.tick();
		assertEquals("chain cleared", 3, BubbleCanvas.phase);

		game = level(3);
		assertEquals(3, GameState.goalKind);
		GameState.shotCount = GameState.shotLimit;
		game.flying = true;
		// With every shot used, a shot still flying upward keeps the level in play; only once it
		// lands is the level lost.
		game.shooterY = 160;
		game.shotDY = -1;
		game.tick();
		assertEquals("the last shot still flies", 2, BubbleCanvas.phase);
		game.flying = false;
		game.tick();
		assertEquals("shots used up", 4, BubbleCanvas.phase);

		game = level(2);
		// On a level of a different goal kind, a tail at the track's last cell still loses the
		// level.
		game.tailPos = GameState.cellCount * GameState.CELL;
		game.tick();
		assertEquals("the chain reached the hero", 4, BubbleCanvas.phase);
	}

	@Test
	public void thirtyLevelsFromThreeTracksGrowHarder() {
		// Level i must use track i/10, have goal kind i%4, a longer chain and a higher speed than
		// the level before, and no fewer colours; colours start from 3 and reach 7 at level 29.
		int length = 0;
		int speed = 0;
		int colours = 3;
		for (int i = 0; i < 30; i++) {
			GameState game = level(i);
			assertSame(GameState.TRACKS[i / 10], GameState.track);
			assertEquals(i % 4, GameState.goalKind);
			assertTrue(game.chainLength() > length);
			assertTrue(game.speed > speed);
			assertTrue(game.colours >= colours);
			length = game.chainLength();
			speed = game.speed;
			colours = game.colours;
		}
		assertEquals(7, colours);
	}
}
