/*
 * Holds and advances the whole game. Static fields carry the level, the chain, the lives and the
 * clock; instance fields hold the shot, the coins and the effects. BubbleCanvas.phase selects what
 * tick does, and handleInput turns queued key presses into swaps, shots and menu steps. In play
 * the chain moves each tick by shifting tailPos and repacking every bubble from it, and the shot
 * moves in small steps until it joins the chain, where pop removes runs and chain reactions.
 * Clearing a level saves a level index through Mid's record store, and pickLevel reads it back.
 */
package game.playw.bubbles;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The game: a chain of bubbles rolls along the level's track toward the hero, who shoots bubbles
 * into it; three or more of one colour together pop. Phases: 1 set up, 6 intro, 2 play, 3 cleared,
 * 4 hit, 7 chapter won, 5 game won.
 */
public final class GameState {
	/** A cell, and a segment of 14 cells, in track position units. */
	static final int CELL = 1 << 10;
	/**
	 * Each segment between two waypoints spans 14 cells whatever its length in pixels, so the
	 * chain moves faster on screen along longer segments.
	 */
	static final int SEGMENT = 14 << 10;
	/** The three track shapes, one per ten levels; the hero stands on the last waypoint. */
	static final int[][] TRACKS = {
		{ 20, 50, 220, 50, 20, 110, 220, 170, 20, 230, 220, 290 },
		{ 20, 40, 220, 40, 220, 290, 20, 290, 20, 120, 120, 190 },
		{ 216, 300, 216, 100, 120, 280, 24, 100, 24, 300 },
	};
	/** Keys that fire (left, right, up, down, then 1-4, 6-9) and the direction each gives. */
	static final char[] FIRE_KEYS = { 3, 4, 5, 6, '1', '2', '3', '4', '6', '7', '8', '9' };
	/**
	 * FIRE_X and FIRE_Y are read at the same index as FIRE_KEYS; entries 4 to 11 give the eight
	 * directions around the centre, which also aim the sparks of a pop.
	 */
	static final int[] FIRE_X = { -1, 1, 0, 0, -1, 0, 1, -1, 1, -1, 0, 1 };
	static final int[] FIRE_Y = { 0, 0, -1, 1, -1, -1, -1, 0, 0, 1, 1, 1 };
	/** Pixels a shot moves per step, three steps a tick. */
	static final int SHOT_STEP = 4;
	/** Distance at which a shot touches a bubble or a coin. */
	static final int TOUCH = 14;
	/**
	 * While a tornado lasts, play pushes the chain back SEGMENT * 30 / TORNADO_TIME = 286 units a
	 * tick, which over TORNADO_TIME / 30 = 50 ticks comes to 14300, nearly one segment.
	 */
	static final int TORNADO_TIME = 1500;
	static final String SAVE_RECORD = "BBSave";

	/**
	 * The current level's waypoints as x, y pairs, one of TRACKS; cellCount is the track's length
	 * in cells at 14 a segment, so 70 on the first track and 56 on the third.
	 */
	public static int[] track;
	public static int cellCount;
	/** The chain, the bubble nearest the hero first. */
	public static Bubble bubbles;
	/** Screen shake after a bomb. */
	public static long shakeUntil;
	/** The tornado after a tornado bubble. */
	public static long tornadoUntil;
	/**
	 * goalKind is level % 4: 0 wins once goalCount bubbles of goalColour have popped, 1 loses when
	 * timeLeft ms have passed since timeStart, 3 loses when all shotLimit shots are used; for
	 * every kind an empty chain clears the level.
	 */
	public static int goalKind;
	public static int goalColour;
	public static int goalCount;
	public static int goalPopped;
	public static int timeLeft;
	public static long timeStart;
	public static int shotLimit;
	public static int shotCount;
	/**
	 * A hit costs one life, a coin adds one up to 9, and resetRound puts back 3.
	 */
	public static int lives = 3;
	/**
	 * -1 means no level; setUp adds one when nextLevel is set, so -1 leads to level 0.
	 */
	public static int levelIndex = -1;
	public static boolean showBars;
	public static int barTop;
	public static int barBottom;
	/** Phase 1 advances to the next level. */
	public static boolean nextLevel;
	public static boolean restartFlag;
	public static boolean resumeMusic;
	/**
	 * When the pause menu opened, so saveProgress can move timeStart past the paused time.
	 */
	static long pausedAt;
	static Random random = new Random();

	/**
	 * coinPos holds x, y pairs, coin i at 2i and 2i+1; coinUntil[i] is when coin i goes away, and
	 * a time in the past means it is not shown.
	 */
	public int coinCount = 2;
	public int[] coinPos = new int[4];
	public long[] coinUntil = new long[2];
	/**
	 * Counters that phase 3 counts up; cleared starts them at 0, 3, 6, 9 and 12.
	 */
	public int[] cellIds = new int[5];
	public int combo;
	public int introShotLimit;
	public String[] hudLines;
	public int hudX;
	public int hudY;
	public int hudW = 240;
	/**
	 * Five rising points labels; labelY above 0 marks a slot in use, and updateEffects lifts it 2
	 * pixels a tick until it reaches 0 and the slot frees.
	 */
	public int[] labelX = new int[5];
	public int[] labelY = new int[5];
	public StringBuffer[] labelBuffers = new StringBuffer[5];
	public String comboLabel = "x0";
	public int comboX;
	public int comboY;
	long comboUntil;
	/**
	 * Eight effect slots: kind -1 is free, 0 holds lightning bolts, 1 sparks; each segment is x,
	 * y, dx, dy in 1/1024 pixel and a life that falls by 30 a tick from 500.
	 */
	public int[] lineKinds = { -1, -1, -1, -1, -1, -1, -1, -1 };
	public int[][][] lineSegments = new int[8][0][];
	/**
	 * The colour loaded in the shooter and the one after it; swap exchanges them and reload moves
	 * the second into the first.
	 */
	public int shooterVariant;
	public int nextBubble;
	/**
	 * Where the shot is in pixels; it sits on the hero while not flying, and shotDX and shotDY are
	 * its move per step.
	 */
	public int shooterX;
	public int shooterY;
	boolean flying;
	int shotDX;
	int shotDY;
	/** The place of the bubble farthest from the hero. */
	int tailPos;
	/**
	 * speed is the track units the chain advances per tick, 20 plus the level index; colours is
	 * how many colours the level deals, 3 plus one per six levels.
	 */
	int speed;
	int colours;
	long phaseStart;

	/**
	 * The background image is static on BubbleCanvas, so it is read once and shared by later
	 * instances.
	 */
	public GameState() {
		if (BubbleCanvas.backgroundImage == null) {
			BubbleCanvas.backgroundImage = BubbleCanvas.readImage("g_bg.png");
		}
		for (int i = 0; i < labelBuffers.length; i++) {
			labelBuffers[i] = new StringBuffer();
		}
	}

	public void tick() {
		long now = BubbleCanvas.now;
		// Phase 1 builds the level and moves to 6, 6 opens the bars and then starts play, 2 plays,
		// 3 animates the cleared screen, 4 plays the hit and then restarts or ends; other phases
		// only turn arcOffset.
		switch (BubbleCanvas.phase) {
			case 1:
				setUp(now);
			break;

			case 6:
				// The bars open 1 pixel per 5 ms from the middle: after 300 ms barTop is 100 and
				// barBottom 220, and from 600 ms on they stay at 40 and 280.
				barTop = 160 - (int) Math.min(120L, (now - phaseStart) / 5L);
				barBottom = 320 - barTop;
				if (now - phaseStart > 3000L) {
					startPlay(now);
				}
			break;

			case 2:
				play(now);
			break;

			case 3:
				// The counters advance only on ticks where now / 30 is even.
				if ((now / 30L & 1L) == 0L) {
					for (int i = 0; i < cellIds.length; i++) {
						cellIds[i]++;
					}
				}
			break;

			case 4:
				// The spray stays still for 390 ms, then spreads as the square of the time: 100 ms
				// later sprayMain is 10000 / 5 = 2000.
				int t = (int) (now - phaseStart - 390L);
				if (t > 0) {
					BubbleCanvas.sprayMain = t * t / 5;
					BubbleCanvas.sprayA = t * t / 4;
					BubbleCanvas.sprayB = t * t / 6;
					BubbleCanvas.sprayC = t * t / 3;
				}
				if (now - phaseStart > 2500L) {
					// After 2500 ms a life goes; with lives left, phase 1 builds the same level
					// again, since nextLevel is not set.
					lives--;
					if (lives > 0) {
						BubbleCanvas.phase = 1;
					} else {
						toMainMenu();
					}
				}
			break;

			default:
				BubbleCanvas.arcOffset = (BubbleCanvas.arcOffset + 2) % 360;
		}
		updateEffects(now);
	}

	public void handleInput() {
		z.playw.j2me.util.KeyBuffer keypad = BubbleCanvas.keypad;
		while (keypad.hasKey) {
			char key = keypad.nextChar();
			// Releases are skipped, so each key acts once per press.
			if (keypad.lastKind == 1) {
				continue;
			}
			// The left soft key, fire and 5 confirm on the intro and end screens; in play, fire
			// and 5 swap the shooter's colours instead, and the right soft key pauses.
			boolean select = key == 0 || key == 2 || key == '5';
			switch (BubbleCanvas.phase) {
				case 2:
					if (key == 1) {
						pause();
						return;
					}
					if (key == 2 || key == '5') {
						swap();
					}
					// Each direction key fires; fire ignores keys while a shot is in the air.
					for (int d = 0; d < FIRE_KEYS.length; d++) {
						if (key == FIRE_KEYS[d]) {
							fire(FIRE_X[d], FIRE_Y[d]);
						}
					}
				break;

				case 6:
					if (select) {
						startPlay(BubbleCanvas.now);
						return;
					}
				break;

				case 3:
				case 5:
				case 7:
					if (select) {
						goOn();
						return;
					}
				break;
			}
		}
	}

	private void setUp(long now) {
		if (nextLevel) {
			levelIndex++;
			nextLevel = false;
		}
		int level = levelIndex;
		// Levels 0-9 use the first track, 10-19 the second, 20-29 the third; the hero stands on
		// the last waypoint.
		track = TRACKS[level / 10];
		cellCount = 14 * (track.length / 2 - 1);
		BubbleCanvas.centerX = track[track.length - 2];
		BubbleCanvas.centerY = track[track.length - 1];
		// Level 0, for instance, deals 3 colours and 15 bubbles at speed 20, with a goal of 6
		// pops, 75 s or 15 shots.
		colours = 3 + level / 6;
		speed = 20 + level;
		int count = 15 + level;
		bubbles = null;
		for (int i = 0; i < count; i++) {
			// Each bubble has a one in ten chance to be special, then an equal chance of each of
			// the three kinds.
			Bubble b = new Bubble(random.nextInt(colours), random.nextInt(10) == 0 ? 1 + random.nextInt(3) : 0);
			b.next = bubbles;
			bubbles = b;
		}
		// With the chain packed a cell apart, this puts the head at position 0 and the rest behind
		// it, off the track until they roll on.
		tailPos = -(count - 1) * CELL;
		placeChain();
		goalKind = level % 4;
		goalColour = random.nextInt(colours);
		goalCount = 6 + level / 4;
		goalPopped = 0;
		timeLeft = (30 + count * 3) * 1000;
		shotLimit = count;
		introShotLimit = shotLimit;
		shotCount = 0;
		// nextBubble is picked first so that reload can move it into the shooter and pick a fresh
		// next one.
		nextBubble = pickColour();
		reload();
		// Indexed by goalKind, the number shown in the level's hint: the pop count, the seconds,
		// the bubble count or the shots.
		int[] goalNumbers = { goalCount, timeLeft / 1000, count, shotLimit };
		BubbleCanvas.labelGlyphs = BubbleCanvas.glyphTable[49];
		BubbleCanvas.levelText = String.valueOf(level + 1);
		BubbleCanvas.hintGlyphs = BubbleCanvas.composeGlyph(50 + goalKind, goalNumbers[goalKind], null);
		showBars = true;
		barTop = barBottom = 160;
		// Clearing the labels, effect slots and combo mark keeps a new level from showing the last
		// one's effects.
		for (int i = 0; i < 5; i++) {
			labelY[i] = 0;
		}
		for (int i = 0; i < lineKinds.length; i++) {
			lineKinds[i] = -1;
		}
		comboY = 0;
		BubbleCanvas.resetGame();
		BubbleCanvas.phase = 6;
		phaseStart = now;
	}

	private void startPlay(long now) {
		BubbleCanvas.phase = 2;
		timeStart = now;
	}

	private void play(long now) {
		// A live tornado pulls the tail back instead of pushing it on.
		tailPos += tornadoUntil >= now ? -SEGMENT * 30 / TORNADO_TIME : speed;
		placeChain();
		// The head has reached the end of the track, where the hero stands.
		if (bubbles != null && bubbles.pos >= cellCount * CELL) {
			hit(now);
			return;
		}
		moveShot(now);
		for (int i = 0; i < coinCount; i++) {
			// Each hidden coin has a one in 400 chance each tick to appear at a random cell of the
			// track, for 10 s.
			if (coinUntil[i] < now && random.nextInt(400) == 0) {
				int pos = random.nextInt(cellCount) * CELL;
				coinPos[i << 1] = trackPoint(pos, 0);
				coinPos[(i << 1) + 1] = trackPoint(pos, 1);
				coinUntil[i] = now + 10000L;
			}
		}
		// Clearing is checked first, so it wins over a loss on the same tick; a shot goal fails
		// only once the last shot has landed or left the screen, so that shot can still clear the
		// chain.
		if (bubbles == null || goalKind == 0 && goalPopped >= goalCount) {
			cleared();
		} else if (goalKind == 1 && now - timeStart >= timeLeft
				|| goalKind == 3 && shotCount >= shotLimit && !flying) {
			hit(now);
		}
		// With cheatUnlocked, the debug line carries the level number and how many bubbles remain,
		// and hudY above 0 marks it shown.
		if (BubbleCanvas.cheatUnlocked) {
			hudLines = new String[] { "Level", " ", String.valueOf(levelIndex + 1), " ", "left", " ", String.valueOf(chainLength()) };
			hudY = 26;
		} else {
			hudY = 0;
		}
	}

	/** Packs the chain one cell apart from its tail. */
	void placeChain() {
		// The tail keeps its place and the head sits n - 1 cells ahead, so adding a bubble moves
		// the head a cell toward the hero and popping moves it back.
		int pos = tailPos + (chainLength() - 1) * CELL;
		for (Bubble b = bubbles; b != null; b = b.next) {
			b.place(pos);
			pos -= CELL;
		}
	}

	int chainLength() {
		int n = 0;
		for (Bubble b = bubbles; b != null; b = b.next) {
			n++;
		}
		return n;
	}

	/** A colour still in the chain. */
	int pickColour() {
		// A random bubble weights each colour by how many bubbles carry it and never deals a
		// colour the chain no longer has; an empty chain falls back to any colour.
		int n = chainLength();
		if (n == 0) {
			return random.nextInt(colours);
		}
		Bubble b = bubbles;
		for (int i = random.nextInt(n); i > 0; i--) {
			b = b.next;
		}
		return b.variant;
	}

	void fire(int dx, int dy) {
		if (flying) {
			return;
		}
		flying = true;
		// Three steps of 4 pixels make a shot move 12 pixels a tick; a diagonal moves 4 on each
		// axis.
		shotDX = dx * SHOT_STEP;
		shotDY = dy * SHOT_STEP;
		// Every shot counts against a shot goal, whether or not it hits.
		shotCount++;
		BubbleCanvas.setAction(1);
	}

	void swap() {
		if (flying) {
			return;
		}
		int held = shooterVariant;
		shooterVariant = nextBubble;
		nextBubble = held;
		BubbleCanvas.setAction(2);
	}

	private void moveShot(long now) {
		if (!flying) {
			return;
		}
		// Testing after each small step keeps a 12-pixel move from jumping past a bubble or coin
		// that the 14-pixel touch distance would catch.
		for (int step = 0; step < 3; step++) {
			shooterX += shotDX;
			shooterY += shotDY;
			for (int i = 0; i < coinCount; i++) {
				if (coinUntil[i] >= now && near(coinPos[i << 1], coinPos[(i << 1) + 1])) {
					lives = Math.min(lives + 1, 9);
					// A time far in the past hides the coin, so one shot takes it only once.
					coinUntil[i] = -10000L;
				}
			}
			// Only bubbles already on the track can be hit; the first found, nearest the hero,
			// takes the shot.
			for (Bubble b = bubbles; b != null; b = b.next) {
				if (b.pos >= 0 && near(b.x, b.y)) {
					join(b, now);
					return;
				}
			}
			// A shot more than TOUCH off the 240 by 320 screen is lost and the shooter reloads.
			if (shooterX < -TOUCH || shooterX > 240 + TOUCH || shooterY < -TOUCH || shooterY > 320 + TOUCH) {
				reload();
				return;
			}
		}
	}

	private boolean near(int x, int y) {
		// Comparing squares avoids a square root: the shot touches when the squared distance is
		// under 14 * 14 = 196.
		return (shooterX - x) * (shooterX - x) + (shooterY - y) * (shooterY - y) < TOUCH * TOUCH;
	}

	private void reload() {
		flying = false;
		shooterX = BubbleCanvas.centerX;
		shooterY = BubbleCanvas.centerY;
		shooterVariant = nextBubble;
		nextBubble = pickColour();
		BubbleCanvas.setAction(0);
	}

	/** The shot joins the chain beside the bubble it touched, on the side nearer to it, then pops. */
	void join(Bubble touched, long now) {
		// The chain list runs from the hero's end, so index k + 1 is one cell farther from the
		// hero.
		Vector chain = chainVector();
		int k = chain.indexOf(touched);
		// Points one cell toward and one cell away from the hero; when the forward one is no
		// nearer to the shot, the shot goes after the touched bubble, else before it.
		int fx = trackPoint(touched.pos + CELL, 0) - shooterX;
		int fy = trackPoint(touched.pos + CELL, 1) - shooterY;
		int bx = trackPoint(touched.pos - CELL, 0) - shooterX;
		int by = trackPoint(touched.pos - CELL, 1) - shooterY;
		if (fx * fx + fy * fy >= bx * bx + by * by) {
			k++;
		}
		Bubble shot = new Bubble(shooterVariant, 0);
		// The shot takes the touched bubble's place until pop repacks the chain, so a bolt or
		// spark started on it appears there.
		shot.place(touched.pos);
		chain.insertElementAt(shot, k);
		combo = 0;
		pop(chain, k, now);
		// The combo mark shows from the second pop of one shot, for one second at the point of
		// impact.
		if (combo >= 2) {
			comboLabel = "x" + combo;
			comboX = shooterX;
			comboY = shooterY;
			comboUntil = now + 1000L;
		}
		reload();
	}

	private Vector chainVector() {
		Vector chain = new Vector();
		for (Bubble b = bubbles; b != null; b = b.next) {
			chain.addElement(b);
		}
		return chain;
	}

	private static int colourAt(Vector chain, int i) {
		return ((Bubble) chain.elementAt(i)).variant;
	}

	/**
	 * Pops the run of one colour around index k when it holds three or more, with what its
	 * specials take; then the two ends that close up pop too when they make three or more.
	 */
	void pop(Vector chain, int k, long now) {
		// Each pass pops one run and sets k where the ends meet, or to -1. Example: a 2 shot
		// beside the 2s of 0,1,1,2,2,1,0 gives 0,1,1,2,2,2,1,0; the 2s pop, the 1s close up into
		// 0,1,1,1,0 and pop as combo 2, leaving 0,0, too short to go on.
		while (k >= 0) {
			int colour = colourAt(chain, k);
			int s = k;
			int e = k;
			while (s > 0 && colourAt(chain, s - 1) == colour) {
				s--;
			}
			while (e < chain.size() - 1 && colourAt(chain, e + 1) == colour) {
				e++;
			}
			// Fewer than three alike ends the loop, the first run included, so a shot that makes
			// no run stays in the chain.
			if (e - s < 2) {
				break;
			}
			// Specials act only when their bubble is inside the popping run.
			boolean[] gone = new boolean[chain.size()];
			for (int i = s; i <= e; i++) {
				gone[i] = true;
				switch (((Bubble) chain.elementAt(i)).special) {
					case 1:
						// A bomb also takes two bubbles past each end of the run, fewer at the
						// chain's ends, and shakes the screen for 600 ms.
						for (int j = Math.max(s - 2, 0); j <= Math.min(e + 2, gone.length - 1); j++) {
							gone[j] = true;
						}
						shakeUntil = now + 600L;
					break;

					case 2:
						// Lightning takes every bubble of the run's colour in the whole chain and,
						// when an effect slot is free, draws a bolt from each one on the track.
						int bolts = lineSlot(0);
						for (int j = 0; j < gone.length; j++) {
							if (colourAt(chain, j) == colour) {
								gone[j] = true;
								Bubble b = (Bubble) chain.elementAt(j);
								if (bolts >= 0 && b.pos >= 0) {
									addSegment(bolts, b.x, b.y, 0, -20);
								}
							}
						}
					break;

					case 3:
						// A tornado only starts the push-back that play applies over the next
						// TORNADO_TIME ms.
						BubbleCanvas.resetTornado();
						tornadoUntil = now + TORNADO_TIME;
					break;
				}
			}
			combo++;
			Bubble centre = (Bubble) chain.elementAt(s);
			int gap = s;
			int popped = 0;
			// Removing from the end keeps lower indices valid; gap ends as the index of the first
			// bubble after the removed stretch, that is s less those a bomb removed before s.
			for (int i = gone.length - 1; i >= 0; i--) {
				if (gone[i]) {
					if (colourAt(chain, i) == goalColour) {
						goalPopped++;
					}
					chain.removeElementAt(i);
					popped++;
					if (i < s) {
						gap--;
					}
				}
			}
			// Points are the bubbles removed times 10 times the combo: three in the second pop of
			// a shot give 3 * 10 * 2 = 60.
			effects(centre.x, centre.y, popped * 10 * combo);
			// A chain reaction is checked only where the bubbles either side of the gap match; the
			// next pass then needs three or more of them.
			k = gap > 0 && gap < chain.size() && colourAt(chain, gap - 1) == colourAt(chain, gap) ? gap : -1;
		}
		// Rebuilding back to front keeps the head first in the linked list.
		bubbles = null;
		for (int i = chain.size() - 1; i >= 0; i--) {
			Bubble b = (Bubble) chain.elementAt(i);
			b.next = bubbles;
			bubbles = b;
		}
		placeChain();
	}

	/** A rising points label and sparks where a pop happened. */
	private void effects(int x, int y, int points) {
		for (int i = 0; i < 5; i++) {
			// The first free label slot takes the points; with all five busy no label shows.
			if (labelY[i] <= 0) {
				labelX[i] = x;
				labelY[i] = y;
				labelBuffers[i].setLength(0);
				labelBuffers[i].append(points);
				break;
			}
		}
		int sparks = lineSlot(1);
		// Sparks fly out in the eight directions of FIRE_X and FIRE_Y at 3 pixels a tick, when an
		// effect slot is free.
		for (int d = 4; sparks >= 0 && d < FIRE_KEYS.length; d++) {
			addSegment(sparks, x, y, FIRE_X[d] * 3, FIRE_Y[d] * 3);
		}
	}

	/** A free effect slot of that kind, emptied, or -1. */
	private int lineSlot(int kind) {
		for (int i = 0; i < lineKinds.length; i++) {
			if (lineKinds[i] == -1) {
				lineKinds[i] = kind;
				// A reused slot starts with no segments, so nothing of the last effect shows.
				lineSegments[i] = new int[0][];
				return i;
			}
		}
		return -1;
	}

	private void addSegment(int slot, int x, int y, int dx, int dy) {
		int[][] old = lineSegments[slot];
		int[][] grown = new int[old.length + 1][];
		System.arraycopy(old, 0, grown, 0, old.length);
		// Position and speed are kept in 1/1024 pixel; 500 is the life that updateEffects counts
		// down.
		grown[old.length] = new int[] { x << 10, y << 10, dx << 10, dy << 10, 500 };
		lineSegments[slot] = grown;
	}

	private void updateEffects(long now) {
		for (int i = 0; i < 5; i++) {
			if (labelY[i] > 0) {
				labelY[i] -= 2;
			}
		}
		for (int i = 0; i < lineKinds.length; i++) {
			if (lineKinds[i] != -1) {
				boolean alive = false;
				for (int j = 0; j < lineSegments[i].length; j++) {
					int[] seg = lineSegments[i][j];
					// Sparks move by their speed; lightning bolts stay put and only fade.
					if (lineKinds[i] == 1) {
						seg[0] += seg[2];
						seg[1] += seg[3];
					}
					// At 30 a tick a segment lives 17 ticks: after 16 it has 20 left, after 17 it
					// is below zero, and the slot frees once all its segments are.
					seg[4] -= 30;
					alive |= seg[4] > 0;
				}
				if (!alive) {
					lineKinds[i] = -1;
				}
			}
		}
		// comboY 0 hides the combo mark once its second has passed.
		if (comboUntil < now) {
			comboY = 0;
		}
	}

	private void hit(long now) {
		BubbleCanvas.phase = 4;
		BubbleCanvas.setAction(5);
		phaseStart = now;
		// Stopping the shot keeps it from landing while the hit plays.
		flying = false;
	}

	private void cleared() {
		bubbles = null;
		flying = false;
		BubbleCanvas.phase = 3;
		BubbleCanvas.setAction(6);
		for (int i = 0; i < cellIds.length; i++) {
			cellIds[i] = i * 3;
		}
		// The record holds levelIndex + 1, so a later pickLevel returns the level after this one.
		save(levelIndex + 1);
	}

	/** Select after a cleared level and on the win screens. */
	private void goOn() {
		BubbleCanvas canvas = Mid.canvas;
		switch (BubbleCanvas.phase) {
			case 3:
				// After the tenth level of a chapter, levels 9, 19 and 29, the chapter's win
				// screen comes first; otherwise the next level follows.
				if (levelIndex % 10 == 9) {
					canvas.loadWinLevel(levelIndex / 10);
					BubbleCanvas.phase = 7;
					return;
				}
			break;

			case 7:
				BubbleCanvas.unloadWinLevel();
				// Only after level 29 does the game win screen follow; other chapters go on to
				// their next level.
				if (levelIndex == 29) {
					canvas.loadWin();
					BubbleCanvas.phase = 5;
					return;
				}
			break;

			// Reached from phase 5: the save is wiped and the game returns to the menu.
			default:
				BubbleCanvas.unloadWin();
				clearAll();
				toMainMenu();
				return;
		}
		nextLevel = true;
		BubbleCanvas.phase = 1;
	}

	static void toMainMenu() {
		BubbleCanvas canvas = Mid.canvas;
		resetRound();
		restartFlag = false;
		canvas.loadMenu();
		BubbleCanvas.screenMode = 1;
		canvas.stackTop = -1;
		canvas.enterStage((byte) 0, (byte) 1);
	}

	/** A point of the track: axis 0 gives x, 1 gives y. */
	static int trackPoint(int pos, int axis) {
		// Positions before the track map to its start, and those past it to its last point.
		// Example: on the first track 21504 is segment 1 with p % SEGMENT = 7168, so t = 512 and x
		// is halfway from 220 to 20, giving 120.
		int p = Math.min(Math.max(pos, 0), cellCount * CELL - 1);
		int idx = (p / SEGMENT << 1) + axis;
		return lerp(track[idx], track[idx + 2], 0L, 1024L, p % SEGMENT / 14);
	}

	public static int lerp(int a, int b, long t0, long t1, long t) {
		// Done in long so that (b - a) * (t - t0) cannot overflow.
		return a + (int) ((b - a) * (t - t0) / (t1 - t0));
	}

	public static long shiftValue(long value, int bits) {
		return value >> bits;
	}

	public static int isqrt(int value) {
		int root = 0;
		// Sets the root bit by bit from 2^15 down, keeping each bit whose square still fits:
		// isqrt(200) gives 14, since 14 * 14 = 196 and 15 * 15 = 225. The long product keeps the
		// square from overflowing; a negative value gives 0.
		for (int bit = 1 << 15; bit > 0; bit >>= 1) {
			if ((long) (root + bit) * (root + bit) <= value) {
				root += bit;
			}
		}
		return root;
	}

	/** Opens the pause menu over the game. */
	public static void pause() {
		// Only screen mode 2 can pause; other modes ignore it.
		if (BubbleCanvas.screenMode != 2) {
			return;
		}
		pausedAt = BubbleCanvas.now;
		BubbleCanvas.screenMode = 1;
		Mid.canvas.enterStage((byte) 7, (byte) 1);
	}

	/** The pause menu's Continue: saves the level and plays on with the clock kept. */
	public static void saveProgress() {
		save(levelIndex);
		// Moving timeStart by the paused span keeps the pause off a time goal: a 5000 ms pause
		// moves it 5000 ms later.
		timeStart += BubbleCanvas.now - pausedAt;
		BubbleCanvas.screenMode = 2;
	}

	public static void resetRound() {
		lives = 3;
	}

	/** Reads the saved level into levelIndex, -1 when there is none. */
	public static void pickLevel() {
		// Set before reading, so a missing store or a short record leaves -1: openRecord then
		// gives null, and the failed read is caught.
		levelIndex = -1;
		DataInputStream in = Mid.openRecord(SAVE_RECORD);
		try {
			levelIndex = in.readInt();
		} catch (Exception e) {
		}
	}

	public static void clearAll() {
		// The stored level becomes -1 as well.
		levelIndex = -1;
		save(-1);
	}

	static void save(int level) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The record holds the level as a 4-byte big-endian int, the form pickLevel reads;
			// failures are only printed.
			new DataOutputStream(bytes).writeInt(level);
			Mid.saveRecord(SAVE_RECORD, bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
