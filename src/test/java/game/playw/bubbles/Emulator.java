package game.playw.bubbles;

import java.io.ByteArrayOutputStream;

import org.microemu.app.Headless;

/** Starts the MIDlet once in the headless emulator and drives it through the canvas's input. */
final class Emulator {
	static BubbleCanvas canvas;

	static void launch() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"--resizableDevice", "240", "320", "game.playw.bubbles.Mid" });
		waitFor("the canvas", 10000L, new Condition() {
			boolean met() {
				return Mid.canvas != null;
			}
		});
		canvas = Mid.canvas;
	}

	static void waitSoundQuestion() throws InterruptedException {
		waitFor("the Sound question", 30000L, new Condition() {
			boolean met() {
				return BubbleCanvas.screenMode == 1 && BubbleCanvas.stage == 4 && !BubbleCanvas.loading;
			}
		});
	}

	/** Starts the MIDlet and answers the Sound question with Off: the main menu shows. */
	static BubbleCanvas start() throws Exception {
		if (canvas == null) {
			launch();
			waitSoundQuestion();
			press('8');
			press('5');
			waitStage(0);
		}
		return canvas;
	}

	static abstract class Condition {
		abstract boolean met();
	}

	static void waitFor(String what, long timeout, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in mode " + BubbleCanvas.screenMode
						+ ", stage " + BubbleCanvas.stage + ", phase " + BubbleCanvas.phase + ", panel " + canvas.screen);
			}
			Thread.sleep(10L);
		}
	}

	static void waitStage(final int stage) throws InterruptedException {
		waitFor("menu stage " + stage, 10000L, new Condition() {
			boolean met() {
				return BubbleCanvas.screenMode == 1 && BubbleCanvas.stage == stage && canvas.screen == null;
			}
		});
	}

	static void waitPanel() throws InterruptedException {
		waitFor("a panel", 10000L, new Condition() {
			boolean met() {
				return canvas.screen != null;
			}
		});
	}

	static void waitPhase(final int phase) throws InterruptedException {
		waitFor("phase " + phase, 20000L, new Condition() {
			boolean met() {
				return BubbleCanvas.screenMode == 2 && BubbleCanvas.phase == phase && !BubbleCanvas.loading;
			}
		});
	}

	/** Presses and releases the key, then gives the game thread time to read it. */
	static void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		Thread.sleep(150L);
	}

	/** Writes the paid record, as three sent messages would, and has the canvas read it. */
	static void pay() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(6);
		bytes.write(new byte[4], 0, 4);
		Mid.saveRecord("BBPay", bytes);
		canvas.paymentHelper = new PayTask("BBPay", canvas, 3);
	}

	/** From the main menu, paid: a new game at level 1, past its intro. */
	static GameState play() throws Exception {
		canvas.selectedRow = 0;
		press('5');
		if (BubbleCanvas.screenMode == 1) {
			waitStage(1);
			canvas.selectedRow = 1;
			press('5');
			waitPanel();
			press('5');
		}
		waitPhase(6);
		press('5');
		waitPhase(2);
		return BubbleCanvas.game;
	}

	/** A level set up for play outside the canvas's loop, while the canvas shows a menu. */
	static GameState level(int index) {
		GameState game = new GameState();
		GameState.levelIndex = index - 1;
		GameState.nextLevel = true;
		BubbleCanvas.phase = 1;
		game.tick();
		BubbleCanvas.phase = 2;
		return game;
	}

	/** Replaces the chain with bubbles of these colours, the first nearest the hero; the tail at cell 2. */
	static Bubble[] chain(GameState game, int[] colours, int[] specials) {
		Bubble[] chain = new Bubble[colours.length];
		GameState.bubbles = null;
		for (int i = colours.length - 1; i >= 0; i--) {
			chain[i] = new Bubble(colours[i], specials == null ? 0 : specials[i]);
			chain[i].next = GameState.bubbles;
			GameState.bubbles = chain[i];
		}
		game.tailPos = 2 * GameState.CELL;
		game.placeChain();
		return chain;
	}

	static String colours() {
		StringBuffer text = new StringBuffer();
		for (Bubble b = GameState.bubbles; b != null; b = b.next) {
			text.append(b.variant);
		}
		return text.toString();
	}

	static void pauseGame() throws Exception {
		press(-7);
		waitStage(7);
	}

	static void continueGame() throws Exception {
		canvas.selectedRow = 0;
		press('5');
		waitFor("play", 5000L, new Condition() {
			boolean met() {
				return BubbleCanvas.screenMode == 2;
			}
		});
	}

	/**
	 * Pauses, puts in a chain whose bubble at the index stands straight above the hero, holds that
	 * bubble's colour, plays on and shoots up.
	 */
	static void shootUp(int[] colours, int[] specials, int index) throws Exception {
		pauseGame();
		final GameState game = BubbleCanvas.game;
		int cell = 0;
		for (int c = 0; c < GameState.cellCount; c++) {
			if (GameState.trackPoint(c * GameState.CELL, 0) == BubbleCanvas.centerX
					&& GameState.trackPoint(c * GameState.CELL, 1) < BubbleCanvas.centerY) {
				cell = c;
			}
		}
		chain(game, colours, specials);
		GameState.tornadoUntil = -10000L;
		game.tailPos = (cell - (colours.length - 1 - index)) * GameState.CELL;
		game.placeChain();
		game.shooterVariant = colours[index];
		final int shots = GameState.shotCount + 1;
		continueGame();
		press(-1);
		waitFor("the shot to land", 5000L, new Condition() {
			boolean met() {
				return GameState.shotCount == shots && !game.flying;
			}
		});
	}

	/** The shot, of that colour, joins beside the bubble: on its side toward the hero, or away. */
	static void shoot(GameState game, int colour, Bubble touched, boolean towardHero) {
		game.shooterVariant = colour;
		int pos = touched.pos + (towardHero ? GameState.CELL : -GameState.CELL);
		game.shooterX = GameState.trackPoint(pos, 0);
		game.shooterY = GameState.trackPoint(pos, 1);
		game.join(touched, BubbleCanvas.now);
	}
}
