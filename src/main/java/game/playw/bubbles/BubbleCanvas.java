package game.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.util.MusicPlayer;
import z.playw.j2me.util.ResourceReader;

public final class BubbleCanvas extends Canvas {
	public TextPanel screen;
	public static byte screenMode;
	public static byte stage;
	public static byte phase;
	public static byte byteFlag;
	
	static Image logoImage;
	public static int logoX;
	public static int logoY;
	public static int logoHeight;
	public static int logoWidth;
	
	static Image playwImage;
	public static int playwX;
	public static int playwY;
	public static int playwWidth;
	public static int playwHeight;
	public static int zoomStep;
	public static long lastStepTime;
	public static int subState;
	static Image splashImage;
	public static int arcOffset;
	public static int sunColorA;
	public static int sunColorB;
	public static int mapColorA;
	public static int mapColorB;
	public static int seaColorA;
	public static int seaColorB;
	public static int skyColorA;
	public static int skyColorB;
	
	public static z.playw.j2me.util.KeyBuffer keypad;
	public static Image menuBackground;
	public static Image titleImage;
	public static z.playw.j2me.graphics.AnimSprite triangleSprite;
	public static z.playw.j2me.graphics.AnimSprite characterSprite;
	public static int charFrameA;
	public static int charFrameB;
	
	public static String menuMusicName;
	public static int menuMusicId;
	public static boolean menuMusicLoaded;
	public static String gameMusicName;
	public static int gameMusicId;
	public static boolean gameMusicLoaded;
	public static byte menuFlags;
	public static short[][] stageTable;
	public short[] currentRows;
	public int topRow;
	public int bottomRow;
	public int selectedRow;
	public byte[] stackStages;
	public byte[] stackFlags;
	public byte[] stackRows;
	public int stackTop;
	public static int headerHeight;
	public static int visibleRows;
	public static int listTop;
	public static int listHeight;
	public int listY;
	public int rowGap;
	public static int triangleHeight;
	
	public static int loadProgress;
	public static int loadTotal;
	public static boolean loading;
	
	public static GameState game;
	static int currentAction;
	static int sprayMain;
	static int sprayA;
	static int sprayB;
	static int sprayC;
	StringBuffer textBuffer;
	int shakeX;
	int shakeY;
	
	static long stateStartA;
	static long stateStartB;
	static int previousAction;
	static Random random;
	
	static Image backgroundImage;
	int cameraX;
	int cameraY;
	
	public static boolean debugFlag;
	public static String levelText;
	public static short[] hintGlyphs;
	public static short[] labelGlyphs;
	/** 言語ファイルから読み込んだ文字列 (書記素列) */
	public static short[][] glyphTable;
	
	
	static boolean firstRun;
	static int drawX;
	static int drawY;
	static int frameIndex;
	static StringBuffer scratchBuffer;
	static long nextFlashTime;
	static int[] tornadoPos;
	static int[][] pathPoints;
	static int pathIndex;
	static int pathSlope;
	
	
	public PayTask paymentHelper;
	public static z.playw.j2me.graphics.TextLayout textRenderer;
	
	public static z.playw.j2me.graphics.AnimSprite spriteSheet;
	public static byte[] blueBubbleBytes;
	public static Image blueBubbleImage;
	public boolean menuLoaded;
	/** パレット置換用の色 (先頭行が元の色, 以降の行が置き換え後の色. RGB の組の並び) */
	static final short[][] colorTable = {
		{0,0,0, 1,69,180, 19,93,210, 27,102,221, 35,108,225, 63,135,251, 100,159,255, 109,164,255, 132,179,255, 159,196,255, 208,226,255, 255,255,255, },
		{0,0,0, 0,122,0, 1,169,1, 3,188,2, 3,188,2, 4,195,4, 11,215,10, 29,227,28, 29,227,28, 95,255,93, 167,255,165, 255,255,255, },
		{0,0,0, 235,3,223, 255,47,251, 255,60,255, 255,60,255, 255,73,255, 255,111,255, 255,124,255, 255,164,255, 255,188,255, 255,215,255, 255,255,255, },
		{0,0,0, 180,1,15, 210,19,35, 221,27,44, 225,35,51, 251,63,78, 255,100,112, 255,109,120, 255,132,142, 255,159,167, 255,208,212, 255,255,255, },
		{0,0,0, 167,77,0, 213,105,5, 232,118,8, 238,128,12, 255,164,31, 255,192,66, 255,197,75, 255,211,102, 255,227,138, 255,255,211, 255,255,255, },
		{0,0,0, 167,180,1, 197,210,19, 208,221,27, 212,225,35, 238,251,63, 243,255,100, 244,255,109, 246,255,132, 248,255,159, 252,255,208, 255,255,255, },
		{0,0,0, 110,110,110, 131,131,131, 139,139,139, 145,145,145, 168,168,168, 186,186,186, 190,190,190, 200,200,200, 212,212,212, 234,234,234, 255,255,255, },
	};
	

	public static z.playw.j2me.graphics.AnimSprite characterSheet;
	public static z.playw.j2me.graphics.AnimSprite coinSheet;
	public static z.playw.j2me.graphics.AnimSprite explosionSheet;
	public static z.playw.j2me.graphics.AnimSprite displaySheet;
	public static z.playw.j2me.graphics.AnimSprite bombSheet;
	public static z.playw.j2me.graphics.AnimSprite explodeSheet;
	public static z.playw.j2me.graphics.AnimSprite tornadoSheet;
	/** 色違いの泡画像 */
	public static Image[] bubbleImages;
	public static int bubbleFrame;
	/** {@linkplain #colorTable} の行数 */
	public static int colorRows;
	/** {@linkplain #colorTable} の 1 行分の要素数 */
	public static int colorCols;
	
	public boolean gameLoaded;
	static Image backBuffer;
	static Graphics backGraphics;
	public static Image winBackground;
	public static z.playw.j2me.graphics.AnimSprite charWinSprite;
	public static z.playw.j2me.graphics.AnimSprite winSprite;
	static final String[] winFiles;

	int keyRepeat;
	boolean ready;
	boolean splashPending;
	public static long now;
	Image zqLogo;
	static int logoTicks;
	public long deadline;
	int[] buttonRects;
	public static int centerX;
	public static int centerY;
	boolean pendingKey;
	static int lastDirection;
	static int lastCell;
	public static boolean timerArmed;
	public int idleTicks;
	public boolean idleTimedOut;
	public int cheatPosition;
	public static boolean cheatUnlocked;
	public char[] cheatCode;
	public static boolean running;
	public static boolean frameDrawn;
	public static long musicTimer;
	public static long totalTime;
	public static long lastFrameTime;
	public static int accumulatedTime;
	private static int[] crcTable;

	
	static {
		phase = 0;
		screenMode = 0;
		stage = 0;
		byteFlag = 0;
		logoWidth = 126;
		subState = 10000;
		arcOffset = 0;
		sunColorA = 0xffffff00;
		sunColorB = 0xfff3b201;
		mapColorA = 0xf37525;
		mapColorB = 0xffb223;
		seaColorA = 0x25f3af;
		seaColorB = 0x23fff0;
		skyColorA = 0xbe19ff;
		skyColorB = 0xfb23ff;
		keypad = new z.playw.j2me.util.KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
		
		menuMusicName = "m_music.mid";
		menuMusicLoaded = false;
		gameMusicName = "g_music.mid";
		gameMusicLoaded = false;
		menuFlags = 0;
		stageTable = new short[][] {
				{ 10, 20, 14, 15, 16 },
				{ 18, 17 }, 
				{ 20, 21 }, 
				Mid.languageRows, 
				{ 22, 23 },
				{ 26, 27, 9 }, 
				{ 24, 25 }, 
				{ 32, 20, 33 }, 
				{ 22, 23 }, 
				};
		headerHeight = 15;
		listTop = 3 + headerHeight;
		listHeight = 320 - listTop - 20;
		loadProgress = 0;
		loadTotal = 0;
		loading = false;
		
		random = new Random(System.currentTimeMillis());
		
		firstRun = true;
		drawX = 0;
		drawY = 0;
		frameIndex = 0;
		nextFlashTime = 0L;
		tornadoPos = new int[2];
		pathPoints = new int[4][2];
		pathIndex = 0;
		pathSlope = 0;
		
		charFrameA = 0;
		charFrameB = 4;
		colorRows = colorTable.length;
		colorCols = colorTable[0].length;
		
		backGraphics = null;
		backBuffer = null;
		winFiles = new String[] { "win10.ajo", "win20.ajo", "win30.ajo" };
		now = 0L;
		logoTicks = 0;
		lastDirection = - 1;
		lastCell = - 1;
		timerArmed = false;
		cheatUnlocked = false;
		running = false;
		frameDrawn = false;
		musicTimer = 0L;
		totalTime = 0L;
	}
	
	static final void resetGame() {
		sprayB = sprayC = sprayMain = sprayA = 0;
		currentAction = 0;
		setAction(0);
		GameState.shakeUntil = - 10000L;
		GameState.tornadoUntil = - 10000L;
		resetTornado();
		if (game == null) { return; }
		if (game.coinUntil != null) {
			for (int i = 0; i < game.coinCount; i++) {
				game.coinUntil[i] = - 10000L;
			}
		}
		game.combo = 0;
	}
	
	static final void setAction(int action) {
		if (action == 6) {
			currentAction = action;
			if (firstRun) {
				stateStartA = now;
				firstRun = false;
			}
		} else {
			if (action == 5) {
				previousAction = currentAction;
				currentAction = action;
				stateStartB = now;
			} else if (currentAction != 6 && currentAction != 5) {
				currentAction = action;
				stateStartA = now;
			}
		}
	}
	
	static short[] composeGlyph(int glyphIndex, int number, short[] extra) {
		short[] glyphs = glyphTable[glyphIndex];
		int cutA = 0, cutB = 0;
		for (int k = 0; k < glyphTable[glyphIndex].length; k++) {
			if (glyphTable[glyphIndex][k] == '\n' && glyphTable[glyphIndex][k + 1] == 0) {
				cutA = k;
			}
		}
		if (cutA != 0) {
			short[] head = new short[cutA];
			short[] tail = new short[glyphTable[glyphIndex].length - cutA - 2];
			System.arraycopy(glyphTable[glyphIndex], 0, head, 0, head.length);
			System.arraycopy(glyphTable[glyphIndex], cutA + 2, tail, 0, tail.length);
			glyphs = z.playw.j2me.graphics.TextLayout.concatShorts(z.playw.j2me.graphics.TextLayout.concatShorts(head, z.playw.j2me.graphics.TextLayout.intToDigits(number)), tail);
		}
		for (int k = 0; k < glyphs.length; k++) {
			if (glyphs[k] == '\n' && glyphs[k + 1] == 1) {
				cutB = k;
			}
		}
		if (cutB != 0 && extra != null) {
			short[] head = new short[cutB];
			short[] tail = new short[glyphs.length - cutB - 2];
			System.arraycopy(glyphs, 0, head, 0, head.length);
			System.arraycopy(glyphs, cutB + 2, tail, 0, tail.length);
			glyphs = z.playw.j2me.graphics.TextLayout.concatShorts(z.playw.j2me.graphics.TextLayout.concatShorts(head, extra), tail);
		}
		return glyphs;
	}
	
	private static int parseDecimal(String text) {
		int result = 0;
		int[] digits = new int[text.length()];
		int place = 1;
		for (int idx = 0; idx < text.length(); idx++) {
			digits[idx] = text.charAt(idx) - '0';
			for (int k = 0; k < text.length() - idx - 1; k++) {
				place *= 10;
			}
			result += digits[idx] * place;
			place = 1;
		}
		return result;
	}
	
	private void paintScreen(Graphics graphics) {
		switch (phase) {
			case 3:
				paintBackground(graphics);
				paintHero(graphics);
				paintLabels(graphics);
				paintBubbles(graphics, true);
				if (GameState.bubbles == null) {
					for (int i = 0; i < game.cellIds.length; i++) {
						int cell;
						if ((cell = game.cellIds[i]) < GameState.cellCount) {
							int col = ((cell % 14) << 10) / 14;
							int idx = ((cell / 14) << 1);
							int x = GameState.lerp(GameState.track[idx], GameState.track[idx + 2], 0L, 1024L, col);
							int y = GameState.lerp(GameState.track[idx + 1], GameState.track[idx + 3], 0L, 1024L, col);
							explosionSheet.drawAnim(graphics, 1, now, x, y, (byte)0, true);
						}
					}
				}
				if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
					textRenderer.layoutShorts(graphics, glyphTable[43], 10, 50, 220, 92, 3);
				}
				paintHud(graphics);
			break;
			
			case 4:
				paintBackground(graphics);
				paintHud(graphics);
				paintCoins(graphics);
				paintHero(graphics);
				paintBubbles(graphics, false);
				paintHeroHit(graphics);
				if (GameState.lives <= 1) {
					textRenderer.layoutShorts(graphics, glyphTable[42], 10, 50, 220, 92, 3);
				}
			break;
			
			case 5:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0xff432c07);
				graphics.fillRect(0, 0, 240, 40);
				graphics.setColor(0xffffffff);
				graphics.drawLine(0, 40, 240, 40);
				graphics.setColor(0xff432c07);
				graphics.fillRect(0, 280, 240, 40);
				graphics.setColor(0xffffffff);
				graphics.drawLine(0, 280, 240, 280);
				graphics.setClip(0, 41, 240, 239);
				for (int angle = 0; angle < 360; angle += 30) {
					graphics.setColor(
							angle / 30 % 2 == 0 ? sunColorA : sunColorB);
					graphics.fillArc(-120, -160, 480, 640, 
							angle + arcOffset, 30);
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.clipRect(0, 0, 240, 320);
				graphics.drawImage(winBackground, 
						120, 
						320 - (winBackground.getHeight() >> 1) - 40, 3);
				charWinSprite.drawAnimation(
						graphics, 0, now, 
						120, 
						320 - (winBackground.getHeight() >> 1) - 40 
							- (charWinSprite.height(0) >> 1), 
						true);
				graphics.setClip(0, 0, 240, 320);
				textRenderer.drawShortLines(graphics, glyphTable[47], 120, 20, 3);
				textRenderer.drawShortLines(graphics, glyphTable[48], 120, 300, 3);
			break;
			
			case 6:
				graphics.drawImage(backgroundImage, 0, 0, 0);
				int top = 53 + (z.playw.j2me.graphics.TextLayout.lineHeight >> 1);
				int bodyH = (z.playw.j2me.graphics.TextLayout.lineSpacing << 1) + z.playw.j2me.graphics.TextLayout.lineHeight;
				int iconY = 320 - top - ((displaySheet.height(bubbleFrame) >> 1) + (displaySheet.height(bubbleFrame) >> 2));
				int bottomH = 320 - ((top + bodyH) << 1) - (displaySheet.height(bubbleFrame) >> 2);
				textRenderer.layoutShorts(graphics, labelGlyphs, 0, top, 240, bodyH, 3);
				int levelNumber = parseDecimal(levelText);
				textRenderer.layoutShorts(graphics, z.playw.j2me.graphics.TextLayout.intToDigits(levelNumber), 
						(labelGlyphs.length + 1) * 12, 
						top, 
						240, 
						bodyH, 
						3);
				textRenderer.layoutShorts(graphics, hintGlyphs, 8, top + bodyH, 240, bottomH, 3);
				displaySheet.drawFrame(graphics, bubbleFrame, 120, iconY, (byte)0);
				switch (GameState.goalKind) {
					case 0:
						displaySheet.drawFrame(
								graphics, GameState.goalColour + 3, 
								120 - (displaySheet.width(GameState.goalColour + 3) >> 1), 
								iconY - displaySheet.width(GameState.goalColour + 3), 
								(byte) 0);
					break;
					
					case 3:
						textRenderer.drawShortLines(
								graphics, 
								z.playw.j2me.graphics.TextLayout.intToDigits(game.introShotLimit), 
								120, 
								iconY - (displaySheet.height(bubbleFrame) >> 2), 
								3);
					break;
					
					default:
					break;
				}
				if (GameState.showBars) {
					graphics.setColor(0xff000000);
					graphics.fillRect(0, 0, 240, GameState.barTop);
					graphics.setColor(0xffe8c90f);
					graphics.drawLine(0, GameState.barTop, 240, GameState.barTop);
					graphics.setColor(0xff000000);
					graphics.fillRect(0, GameState.barBottom, 240, 320 - GameState.barBottom);
					graphics.setColor(0xffe8c90f);
					graphics.drawLine(0, GameState.barBottom, 240, GameState.barBottom);
				}
			break;
			
			case 7:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0xff432c07);
				graphics.fillRect(0, 0, 240, 40);
				graphics.setColor(0xffffffff);
				graphics.drawLine(0, 40, 240, 40);
				graphics.setColor(0xff432c07);
				graphics.fillRect(0, 280, 240, 40);
				graphics.setColor(0xffffffff);
				graphics.drawLine(0, 280, 240, 280);
				graphics.setClip(0, 41, 240, 239);
				int colorA = sunColorA;
				int colorB = sunColorB;
				if (GameState.levelIndex == 9) {
					colorA = mapColorA;
					colorB = mapColorB;
				} else if (GameState.levelIndex == 19) {
					colorA = seaColorA;
					colorB = seaColorB;
				} else if (GameState.levelIndex == 29) {
					colorA = skyColorA;
					colorB = skyColorB;
				}
				for (int angle = 0; angle < 360; angle += 30) {
					graphics.setColor(
							angle / 30 % 2 == 0 ? colorB : colorA);
					graphics.fillArc(-120, -160, 480, 640, 
							angle + arcOffset, 30);
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.clipRect(0, 0, 240, 320);
				graphics.drawImage(winBackground, 
						120, 
						320 - (winBackground.getHeight() >> 1) - 40, 3);
				winSprite.drawAnimation(
						graphics, 0, now, 
						120, 
						320 - (winBackground.getHeight() >> 1) - 40 - 
							(winSprite.height(0) >> 1) - 10, 
						true);
				graphics.setClip(0, 0, 240, 320);
				textRenderer.drawShortLines(graphics, glyphTable[47], 120, 20, 3);
				textRenderer.drawShortLines(graphics, glyphTable[48], 120, 300, 3);
			break;
			
			default:
				if (GameState.levelIndex >= 0) {
					if (GameState.shakeUntil >= now) {
						shakeX = random.nextInt() % 3;
						shakeY = random.nextInt() % 3;
						graphics.translate(shakeX, shakeY);
					}
					paintBackground(graphics);
					graphics.setClip(0, 0, 240, 320);
					paintCoins(graphics);
					if (GameState.tornadoUntil >= now) {
						moveTornado();
						paintTornado(graphics);
					} else {
						paintHero(graphics);
					}
					paintBubbles(graphics, true);
					triangleSprite.drawFrame(
							graphics, 1, 
							240 - triangleSprite.width(1) - 7, 
							320 - triangleSprite.height(1) - 7, (byte)0);
					if (game != null) {
						if (Math.abs(game.shooterX - cameraX) > 15 || game.shooterY - cameraY > 15) {
							cameraX = game.shooterX;
							cameraY = game.shooterY - 10;
						}
					}
					paintLines(graphics);
					if (game != null) {
						paintLabels(graphics);
						paintHud(graphics);
						Bubble.drawCell(graphics, game.shooterX, game.shooterY, game.shooterVariant);
					}
				}
		}
	}
	
	private static void paintHero(Graphics graphics) {
		int tailX = GameState.track[GameState.track.length - 2];
		int tailY = GameState.track[GameState.track.length - 1];
		int facing = tailX > 120 ? 0 : 1;
		switch (currentAction) {
			case 5:
				if (stateStartB + 390L < now) {
					characterSheet.drawFrame(graphics, 31, tailX - 12, tailY + (sprayA >> 10), (byte)0);
					characterSheet.drawFrame(graphics, 32, tailX - 5, tailY + (sprayB >> 10), (byte)0);
					characterSheet.drawFrame(graphics, 33, tailX + 5, tailY + (sprayC >> 10), (byte)0);
					characterSheet.drawAnim(graphics, 5, now, tailX, tailY + (sprayMain >> 10), (byte)facing, true);
				}
			break;
			
			case 6:
				characterSheet.drawAnim(graphics, 6, now, tailX, tailY, (byte)facing, true);
			break;
			
			default:
				characterSheet.drawAnim(graphics, currentAction, now, tailX, tailY, (byte)facing, true);
		}
	}
	
	private static void paintHeroHit(Graphics graphics) {
		if (stateStartB + 390L > now) {
			int tailX = GameState.track[GameState.track.length - 2];
			int tailY = GameState.track[GameState.track.length - 1];
			int facing = tailX > 120 ? 0 : 1;
			characterSheet.drawAnim(graphics, previousAction, now, tailX, tailY, (byte)facing, true);
			int baseX = GameState.track[GameState.track.length - 2];
			int baseY = GameState.track[GameState.track.length - 1];
			explodeSheet.drawAnim(graphics, 0, now, baseX - 12, baseY + sprayMain, (byte)0, true);
		}
	}
	
	private static void paintBackground(Graphics graphics) {
		if (nextFlashTime < now) {
			nextFlashTime = now + 100L;
			if (backgroundImage != null) {
				backGraphics.drawImage(backgroundImage, 0, 0, 0);
			}
			int frame = frameIndex;
			for (int i = GameState.track.length - 2; i >= 0; i -= 2) {
				drawX = GameState.track[i] - 6;
				drawY = GameState.track[i + 1] - 6;
				frame = (frame + 1) % 5;
				coinSheet.drawFrame(backGraphics, frame, drawX, drawY, (byte)0);
			}
			frameIndex = (frameIndex + 1) % 5;
		}
		graphics.drawImage(backBuffer, 0, 0, 0);
	}
	
	private void paintHud(Graphics graphics) {
		graphics.setClip(0, 0, 240, displaySheet.height(0));
		switch (GameState.goalKind) {
			case 0: {
				displaySheet.drawFrame(graphics, 0, 0, 0, (byte)0);
				displaySheet.drawFrame(graphics, GameState.goalColour + 3, 4, 4, (byte)0);
				int value = parseDecimal(Integer.toString(GameState.goalCount - GameState.goalPopped > 0 ? GameState.goalCount - GameState.goalPopped : 0));
				textRenderer.drawShortLines(graphics, z.playw.j2me.graphics.TextLayout.intToDigits(value), 43, 2, 24);
			}
			break;
			
			case 1: {
				displaySheet.drawFrame(graphics, 2, 0, 0, (byte)0);
				int value = parseDecimal(Integer.toString(0L < GameState.timeLeft - (now - GameState.timeStart) ? GameState.timeLeft - (int) (now - GameState.timeStart) >> 10 : 0));
				textRenderer.drawShortLines(graphics, z.playw.j2me.graphics.TextLayout.intToDigits(value), 45, 5, 24);
			}
			break;
			
			case 2:
				displaySheet.drawFrame(graphics, 1, 0, 0, (byte)0);
			break;
			
			case 3: {
				displaySheet.drawFrame(graphics, 0, 0, 0, (byte)0);
				int value = parseDecimal(Integer.toString(GameState.shotLimit - GameState.shotCount > 0L ? (int) (GameState.shotLimit - GameState.shotCount) : 0));
				textRenderer.drawShortLines(graphics, z.playw.j2me.graphics.TextLayout.intToDigits(value), 43, 2, 24);
			}
			break;
			
			default:
			break;
		}
		textBuffer.delete(0, textBuffer.length());
		// 4 桁になるよう先頭を 0 で埋める
		int divisor = 1000;
		if (GameState.shotCount == 0) {
			textBuffer.append("0000");
		} else {
			while (GameState.shotCount / divisor == 0) {
				divisor /= 10;
				textBuffer.append("0");
			}
			textBuffer.append(GameState.shotCount);
		}
		int shotValue = parseDecimal(textBuffer.toString());
		textRenderer.drawShortLines(graphics, z.playw.j2me.graphics.TextLayout.intToDigits(shotValue), 169, 5, 20);
		graphics.setClip(0, 0, 240, 320);
		Bubble.drawCell(graphics, 240 / 2 - 1, 11, game.nextBubble);
		paintLives(graphics);
		graphics.setClip(0, 0, 240, 320);
	}
	
	
	private static void paintCoins(Graphics graphics) {
		if (game != null) {
			for (int i = 0; i < game.coinCount; i++) {
				if (game.coinUntil[i] >= now && (game.coinUntil[i] - 5000L >= now || (now / 500L & 1L) == 1L)) {
					int pos = i << 1;
					int x = game.coinPos[pos] - (coinSheet.width(0) >> 1);
					int y = game.coinPos[pos + 1] - (coinSheet.height(0) >> 1);
					coinSheet.drawFrame(graphics, 0, x, y, (byte)0);
				}
			}
		}
	}
	
	
	private static void paintBubbles(Graphics graphics, boolean showSpecial) {
		Bubble head = GameState.bubbles;
		while (head != null) {
			head.render(graphics, showSpecial);
			head = head.next;
		}
	}
	
	private static void paintLines(Graphics graphics) {
		if (game != null) {
			for (int i = 0; i < game.lineSegments.length; i++) {
				if (game.lineKinds[i] != - 1) {
					int[][] segments = game.lineSegments[i];
					for (int j = 0; j < segments.length; j++) {
						int[] seg;
						int life;
						if ((life = (seg = segments[j])[4]) > 0) {
							int x = (int)GameState.shiftValue(seg[0], 10);
							int y = (int)GameState.shiftValue(seg[1], 10);
							if (x > 0 && x < 239 && y > 0 && y < 319) {
								switch (game.lineKinds[i]) {
									case 0:
										if (j > 10) {
											return;
										}
										int px = x;
										int py = y;
										int dx = seg[2];
										int dy = seg[3];
										int len = GameState.isqrt(dx * dx + dy * dy);
										int offset = 0;
										int color = 0x60ff;
										if (len != 0) {
											// 3 本の折れ線でジグザグの稲妻を描く
											for (int k = 0; k < 3; k++) {
												if (offset != 40) {
													offset = Math.abs(random.nextInt() % (40 - offset));
												}
												color += 0x3000;
												graphics.setColor(color);
												int jx;
												int jy;
												while ((jx = random.nextInt() % 10) == 0) {}
												while ((jy = random.nextInt() % 10) == 0) {}
												int nx = px + offset * dx / len + jx;
												int ny = py + offset * dy / len + jy;
												graphics.drawLine(px, py, nx, ny);
												px = nx;
												py = ny;
											}
										}
									break;
									default:
										graphics.setColor(GameState.lerp(0xffff00, 0xff0000, 0L, 500L, 500 - life));
										graphics.drawLine(x, y, x + (int)GameState.shiftValue(seg[2], 10), y + (int)GameState.shiftValue(seg[3], 10));
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void paintLabels(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (game.hudY > 0) {
			textRenderer.layoutLines(graphics, game.hudLines, game.hudX, game.hudY, game.hudW, 320, 17);
		}
		for (int i = 0; i < 5; i++) {
			int labelX = game.labelX[i];
			int labelY;
			if ((labelY = game.labelY[i]) > 0) {
				if (labelY > 80 || (320 / labelY & 1) == 1) {
					int value = parseDecimal(game.labelBuffers[i].toString());
					textRenderer.drawShortLines(graphics, z.playw.j2me.graphics.TextLayout.intToDigits(value), labelX, labelY, 33);
				}
			}
		}
		if (game.comboY > 0) {
			short[] mark = { '#' };
			textRenderer.drawShortLines(graphics, mark, game.comboX, game.comboY, 33);
			int parsed = Integer.parseInt(new Character(game.comboLabel.charAt(1)).toString());
			textRenderer.drawShortLines(graphics, z.playw.j2me.graphics.TextLayout.intToDigits(parsed), game.comboX + 12, game.comboY, 33);
		}
	}
	
	static void resetTornado() {
		if (tornadoSheet != null) {
			tornadoPos[0] = GameState.track[GameState.track.length - 2] - (tornadoSheet.width(0) >> 1);
			tornadoPos[1] = GameState.track[GameState.track.length - 1] - tornadoSheet.height(0);
			pathPoints[0][0] = tornadoPos[0];
			pathPoints[0][1] = tornadoPos[1];
			pathPoints[1][0] = tornadoPos[0] > 120 ? 10 : 140;
			pathPoints[1][1] = tornadoPos[1];
			pathPoints[2][0] = tornadoPos[0];
			pathPoints[2][1] = tornadoPos[1] + 160;
			pathPoints[3][0] = pathPoints[1][0];
			pathPoints[3][1] = tornadoPos[1] + 160;
			pathSlope = (pathPoints[1][1] - tornadoPos[1]) / (pathPoints[1][0] - tornadoPos[0]);
		} else {
			tornadoPos[1] = tornadoPos[0] = 0;
		}
		pathIndex = 1;
	}
	
	/** 竜巻を経路の点に沿って 1 歩進める */
	private static void moveTornado() {
		int prevIndex = pathIndex - 1;
		int nextIndex;
		if ((nextIndex = pathIndex) == 4) {
			nextIndex = 0;
		}
		if (pathPoints[nextIndex][0] > pathPoints[prevIndex][0]) {
			tornadoPos[0] += 24;
			tornadoPos[1] = pathPoints[prevIndex][1] + (tornadoPos[0] - pathPoints[prevIndex][0]) * pathSlope;
			if (tornadoPos[0] < pathPoints[nextIndex][0] || pathIndex >= 4) {
				return;
			}
		} else {
			tornadoPos[0] -= 24;
			tornadoPos[1] = pathPoints[prevIndex][1] + (tornadoPos[0] - pathPoints[prevIndex][0]) * pathSlope;
			if (tornadoPos[0] > pathPoints[nextIndex][0] || pathIndex >= 4) {
				return;
			}
		}
		pathIndex++;
		int idx = pathIndex == 4 ? 0 : pathIndex;
		int slope = pathPoints[idx][1] - pathPoints[pathIndex - 1][1];
		pathSlope = slope / (pathPoints[idx][0] - pathPoints[pathIndex - 1][0]);
	}
	
	
	
	private static void paintTornado(Graphics graphics) {
		tornadoSheet.drawAnim(graphics, 0, now, tornadoPos[0], tornadoPos[1], (byte)0, true);
		characterSheet.drawFrame(
				graphics, 30, 
				GameState.track[GameState.track.length - 2] 
					- (characterSheet.width(30) >> 1), 
				GameState.track[GameState.track.length - 1], 
				(byte)0);
	}
	
	private void paintLives(Graphics graphics) {
		short[] mark = { '#' };
		short[] digit = { (short) GameState.lives };
		textRenderer.drawShortLines(graphics, mark, 86, 3, 20);
		textRenderer.drawShortLines(graphics, digit, 98, 3, 20);
	}
	
	private static short[][] loadTable(String name) {
		short[][] table = null;
		byte[] data = ResourceReader.getInstance().loadBytes(name);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);
		try {
			table = new short[in.readShort()][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new short[in.readShort()];
			}
			for (int i = 0; i < table.length; i++) {
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = in.readShort();
				}
			}
		} catch (Exception e) {
			;
		}
		return table;
	}
	
	public BubbleCanvas() {
		screen = null;
		topRow = 0;
		bottomRow = 0;
		selectedRow = 0;
		stackStages = new byte[4];
		stackFlags = new byte[4];
		stackRows = new byte[4];
		stackTop = -1;
		listY = 0;
		rowGap = 13;
		textBuffer = new StringBuffer();
		shakeX = 0;
		shakeY = 0;
		menuLoaded = false;
		gameLoaded = false;
		keyRepeat = 0;
		ready = false;
		splashPending = true;
		deadline = 0L;
		buttonRects = new int[] { 0, 288, 40, 32, 200, 288, 40, 32 };
		pendingKey = false;
		idleTicks = 0;
		idleTimedOut = false;
		cheatPosition = 0;
		cheatCode = new char[] { '9', '7', '1', '0', '3' };
		setFullScreen(true);
		phase = 0;
		screenMode = 0;
		stage = 0;
	}
	
	private void setFullScreen(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}
	
	public final void flushFrame() {
		if (loading) {
			repaint();
			serviceRepaints();
			loadProgress++;
		}
	}
	
	private void loadLogo() {
		if (paymentHelper == null) {
			paymentHelper = new PayTask("BBPay", this, 3);
		}
		loading = true;
		loadTotal = 3;
		loadProgress = 0;
		flushFrame();
		playwImage = ResourceReader.getInstance().loadImage("playw.png");
		playwWidth = playwImage.getWidth();
		playwHeight = playwImage.getHeight();
		playwX = 120 - (playwWidth >> 1);
		playwY = 160 - (playwHeight >> 1);
		flushFrame();
		if (Mid.showZedLogo) {
			logoImage = ResourceReader.getInstance().loadImage("zed.png");
		} else {
			logoWidth = (logoImage = playwImage).getWidth();
		}
		logoHeight = logoImage.getHeight();
		logoX = 120 - (logoWidth >> 1);
		logoY = 160 - (logoHeight >> 1);
		flushFrame();
		loading = false;
		System.out.println("load Logo done");
	}
	
	private void unloadLogo() {
		playwImage = logoImage = zqLogo = null;
		System.gc();
	}
	
	private void loadSplash() {
		System.out.println("load Splash");
		loading = true;
		loadTotal = 2;
		loadProgress = 0;
		flushFrame();
		splashImage = ResourceReader.getInstance().loadImage("pls.png");
		flushFrame();
		loading = false;
	}
	
	private static void unloadSplash() {
		splashImage = null;
	}
	
	private void loadCommon() {
		System.out.println("load common");
		loading = true;
		loadTotal = 9;
		loadProgress = 0;
		flushFrame();
		String[] files = { "bubblesitems.ajo", "blueBubble.png", menuMusicName,
				gameMusicName };
		ResourceReader.getInstance().preload(files);
		flushFrame();
		try {
			textRenderer = new z.playw.j2me.graphics.TextLayout();
		} catch (Exception e) {
			e.getMessage();
			e.toString();
		}
		flushFrame();
		new z.playw.j2me.graphics.TextLayout();
		flushFrame();
		spriteSheet = new z.playw.j2me.graphics.AnimSprite(
				readBytes("bubblesitems.ajo"), '\000');
		ResourceReader.getInstance().release("bubblesitems.ajo");
		flushFrame();
		blueBubbleBytes = readBytes("blueBubble.png");
		ResourceReader.getInstance().release("blueBubble.png");
		flushFrame();
		blueBubbleImage = Image.createImage(blueBubbleBytes, 0, blueBubbleBytes.length);
		flushFrame();
		menuMusicId = MusicPlayer.getInstance().loadMusic(menuMusicName);
		menuMusicLoaded = true;
		flushFrame();
		gameMusicId = MusicPlayer.getInstance().loadMusic(gameMusicName);
		gameMusicLoaded = true;
		flushFrame();
		triangleSprite = new z.playw.j2me.graphics.AnimSprite(readBytes("m_tri.ajo"), '\0');
		ResourceReader.getInstance().release("m_tri.ajo");
		flushFrame();
		triangleHeight = triangleSprite.height(0) + 2;
		loadProgress = loadTotal;
		flushFrame();
		loading = false;
		
	}
	
	public final void loadMenu() {
		System.out.println("load Menu");
		if (menuLoaded) return;
		loading = true;
		loadTotal = 6;
		loadProgress = 0;
		flushFrame();
		final String[] files = { "m_bg.png", menuMusicName, "m_ti.png",
				"m_cha.ajo", "m_tri.ajo" };
		ResourceReader.getInstance().preload(files);
		flushFrame();
		flushFrame();
		menuBackground = readImage("m_bg.png");
		ResourceReader.getInstance().release("m_bg.png");
		flushFrame();
		if (!menuMusicLoaded) {
			menuMusicId = MusicPlayer.getInstance().loadMusic(menuMusicName);
		}
		musicTimer = 0L;
		ResourceReader.getInstance().release(menuMusicName);
		titleImage = readImage("m_ti.png");
		ResourceReader.getInstance().release("m_ti.png");
		characterSprite = new z.playw.j2me.graphics.AnimSprite(readBytes("m_cha.ajo"), '\0');
		ResourceReader.getInstance().release("m_cha.ajo");
		ResourceReader.getInstance().release("m_tri.ajo");
		flushFrame();
		loadProgress = loadTotal;
		flushFrame();
		menuLoaded = true;
		loading = false;
	}
	
	public final void loadGame() {
		try {
			if (gameLoaded) {
				return;
			}
			loading = true;
			loadTotal = 10;
			loadProgress = 0;
			flushFrame();
			String[] files = { "character.ajo", "waycoins.ajo", "explosions.aej",
					"display.ajo", "bomcolos.ajo", gameMusicName,
					"explode.ajo", "tornado.ajo" };
			ResourceReader.getInstance().preload(files);
			flushFrame();
			characterSheet = new z.playw.j2me.graphics.AnimSprite(readBytes("character.ajo"),
					'\0');
			ResourceReader.getInstance().release("character.ajo");
			flushFrame();
			coinSheet = new z.playw.j2me.graphics.AnimSprite(readBytes("waycoins.ajo"),
					'\0');
			ResourceReader.getInstance().release("waycoins.ajo");
			flushFrame();
			explosionSheet = new z.playw.j2me.graphics.AnimSprite(readBytes("explosions.aej"),
					12000, false);
			ResourceReader.getInstance().release("explosions.aej");
			flushFrame();
			displaySheet = new z.playw.j2me.graphics.AnimSprite(readBytes("display.ajo"),
					'\0');
			ResourceReader.getInstance().release("display.ajo");
			flushFrame();
			bombSheet = new z.playw.j2me.graphics.AnimSprite(readBytes("bomcolos.ajo"),
					'\0');
			ResourceReader.getInstance().release("bomcolos.ajo");
			flushFrame();
			explodeSheet = new z.playw.j2me.graphics.AnimSprite(readBytes("explode.ajo"),
					'\0');
			ResourceReader.getInstance().release("explode.ajo");
			flushFrame();
			tornadoSheet = new z.playw.j2me.graphics.AnimSprite(readBytes("tornado.ajo"), '\0');
			ResourceReader.getInstance().release("tornado.ajo");
			
			flushFrame();
			
			backBuffer = Image.createImage(240, 320);
			if (backGraphics == null) {
				backGraphics = backBuffer.getGraphics();
			}
			flushFrame();
			if (!gameMusicLoaded) {
				gameMusicId = MusicPlayer.getInstance().loadMusic(gameMusicName);
			}
			musicTimer = 0L;
			ResourceReader.getInstance().release(gameMusicName);
			flushFrame();
			
			bubbleImages = new Image[colorRows];
			bubbleImages[0] = blueBubbleImage;
			flushFrame();
			short[][] patches = new short[colorCols / 3][4];
			for (int i = 1; i < colorRows; i++) {
				int j = 0, k = 0;
				while (j < colorCols) {
					patches[k][0] = findPaletteIndex(blueBubbleBytes, new short[] { colorTable[0][j], colorTable[0][j + 1], colorTable[0][j + 2] });
					patches[k][1] = colorTable[i][j];
					patches[k][2] = colorTable[i][j + 1];
					patches[k][3] = colorTable[i][j + 2];
					j += 3; k++;
				}
				byte[] patched;
				if ((patched = patchImage(blueBubbleBytes, patches)) != null) {
					bubbleImages[i] = Image.createImage(patched, 0, patched.length);
				}
			}
			loadProgress = loadTotal;
			flushFrame();
			gameLoaded = true;
			loading = false;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public final void loadWin() {
		loading = true;
		loadTotal = 3;
		loadProgress = 0;
		flushFrame();
		String[] files = { "g_w_pf.png", "charwin.ajo" };
		ResourceReader.getInstance().preload(files);
		flushFrame();
		winBackground = readImage("g_w_pf.png");
		ResourceReader.getInstance().release("g_w_pf.png");
		flushFrame();
		charWinSprite = new z.playw.j2me.graphics.AnimSprite(readBytes("charwin.ajo"), '\0');
		ResourceReader.getInstance().release("charwin.ajo");
		flushFrame();
		loadProgress = loadTotal;
		flushFrame();
		loading = false;
	}
	
	public static void unloadWin() {
		winBackground = null;
		charWinSprite = null;
	}
	
	public final void loadWinLevel(int level) {
		loading = true;
		loadTotal = 3;
		loadProgress = 0;
		flushFrame();
		String[] files = { "g_w_pf.png", winFiles[level] };
		ResourceReader.getInstance().preload(files);
		flushFrame();
		winBackground = readImage("g_w_pf.png");
		ResourceReader.getInstance().release("g_w_pf.png");
		flushFrame();
		winSprite = new z.playw.j2me.graphics.AnimSprite(readBytes(winFiles[level]), '\0');
		ResourceReader.getInstance().release(winFiles[level]);
		flushFrame();
		loadProgress = loadTotal;
		flushFrame();
		loading = false;
	}
	
	public static void unloadWinLevel() {
		winBackground = null;
		winSprite = null;
	}
	
	private void loadLanguage() {
		BubbleCanvas.glyphTable = BubbleCanvas.loadTable("lang.bin");
	}
	
	private static byte[] patchImage(byte[] image, short[][] patches) {
		byte[] patched = new byte[image.length];
		System.arraycopy(image, 0, patched, 0, image.length);
		return applyPatches(patched, patches) ? patched : null;
	}
	
	/** PNG の PLTE チャンクから指定色のパレット番号を探す */
	private static short findPaletteIndex(byte[] data, short[] palette) {
		int pos = 8;
		while (pos < data.length) {
			int chunkLen = (data[pos] << 24) + (data[pos + 1] << 16) + (data[pos + 2] << 8) + (data[pos + 3] & 255);
			if (data[pos + 4] == 80 && data[pos + 5] == 76 && data[pos + 6] == 84 && data[pos + 7] == 69) {
				int dataStart = pos + 8;
				int scan = 0, offset = 0;
				while (offset < chunkLen) {
					scan = dataStart + offset;
					if (data[scan] == (byte) palette[0] && data[scan + 1] == (byte) palette[1] && data[scan + 2] == (byte) palette[2]) {
						return (short)(offset / 3);
					}
					offset += 3;
				}
			}
			pos = pos + 8 + chunkLen + 4;
		}
		return -1;
	}
	
	public static final byte[] readBytes(String name) {
		return ResourceReader.getInstance().loadBytes(name);
	}
	
	public static final Image readImage(String name) {
		return ResourceReader.getInstance().loadImage(name);
	}
	
	public final void showNotify() {}

	public final void hideNotify() {
		keypad.clear();
		if (Mid.canvas != null && game != null && phase == 2) {
			GameState.pause();
		}
	}
	
	public final void paint(Graphics graphics) {
		if (pendingKey && ++keyRepeat > 3) {
			keyReleased(-3);
			keyReleased(-4);
			keyReleased(-2);
			keyReleased(-1);
			keyRepeat = 0;
			pendingKey = false;
		}
		if (!running) {
			graphics.setColor(0xff000000);
			graphics.fillRect(0, 0, 240, 320);
			return;
		}
		if (loading) {
			MusicPlayer.getInstance().stopMusic();
			paintLoading(graphics);
			return;
		}
		if (screen != null) {
			screen.paint(graphics);
			return;
		}
		switch (BubbleCanvas.screenMode) {
			case 0:
				paintLogo(graphics);
			break;
			
			case 1:
				paintMenuBackground(graphics);
				paintMenu(graphics);
			break;
			
			case 2:
				paintScreen(graphics);
			break;
			
			case 3:
				paintSplash(graphics);
		}
	}
	
	private void paintLogo(Graphics graphics) {
		ready = false;
		switch (subState) {
		case 1:
			if (Mid.showZedLogo) {
				graphics.setColor(0xff9ece0e);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(logoImage, logoX, logoY, 20);
			} else {
				graphics.setColor(0xff9900);
				graphics.fillRect(0, 0, 240, 320);
			}
		break;
		
		case 2:
			graphics.setColor(0x000000);
			if (Mid.showZedLogo) {
				drawHatch(graphics, logoX + logoWidth - 24, logoY + logoHeight, 24);
			}
			graphics.drawLine(
					logoX - (zoomStep >> 10), 
					logoY, 
					logoX + logoWidth + (zoomStep >> 10), 
					logoY);
			graphics.drawLine(
					logoX - (zoomStep >> 10), 
					logoY + logoHeight, 
					logoX + logoWidth + (zoomStep >> 10), 
					logoY + logoHeight);
			graphics.drawLine(
					logoX, 
					logoY - (zoomStep >> 10), 
					logoX, 
					logoY + logoHeight + (zoomStep >> 10));
			graphics.drawLine(
					logoX + logoWidth, 
					logoY - (zoomStep >> 10), 
					logoX + logoWidth, 
					logoY + logoHeight + (zoomStep >> 10));
		break;
		
		case 3:
			// ロゴの周りを 1 区画ずつ塗りつぶす
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0x000000);
			int x0;
			int y0;
			int rectW;
			int rectH;
			switch (zoomStep) {
			case 0:
				x0 = 0; y0 = logoY + logoHeight; rectW = logoX; rectH = 320 - 
				(logoY + logoHeight);
				break;
			case 1:
				x0 = logoX; y0 = 0; rectW = logoWidth; 
				rectH = logoY;
				break;
			case 2:
				x0 = logoX + logoWidth; y0 = logoY + logoHeight; rectW = 240 - 
				(logoX + logoWidth); rectH = 320 - (logoY + logoHeight);
				break;
			case 3:
				x0 = logoX + logoWidth; y0 = 0; rectW = 240 - 
				(logoX + logoWidth); rectH = logoY;
				break;
			case 4:
				x0 = 0; y0 = logoY; rectW = logoX; 
				rectH = logoHeight;
				break;
			case 5:
				x0 = logoX; y0 = logoY + logoHeight; rectW = logoWidth; 
				rectH = 320 - (logoY + logoHeight);
				break;
			case 6:
				x0 = 0; y0 = 0; rectW = logoX; 
				rectH = logoY;
				break;
			case 7:
				x0 = logoX + logoWidth; y0 = logoY; rectW = 
				240 - (logoX + logoWidth); rectH = logoHeight;
				break;
			default:
				ready = true;
				return;
			}
			graphics.fillRect(x0, y0, rectW, rectH);
		break;
		
		case 4:
			graphics.setColor(0);
			drawGrid(graphics, logoX, logoY, logoImage.getWidth(), logoHeight);
		break;
		
		case 5:
			graphics.setColor(0);
			graphics.drawImage(playwImage, playwX, playwY, 20);
			drawGrid(graphics, playwX, playwY, playwWidth, playwHeight);
		break;
		
		case 6:
			graphics.setColor(0);
			graphics.drawImage(playwImage, playwX, playwY, 20);
		break;
		
		case 10000:
			paintZqLogo(graphics);
		break;
		}
		ready = true;
	}
	
	private static void drawHatch(Graphics graphics, int x, int y, int length) {
		for (int i = 0; i < length; i++) {
			graphics.drawLine(x + i, y - i, x + length, y - i);
		}
	}
	
	private static void drawGrid(Graphics graphics, int x, int y, int width,
			int height) {
		for (int r = 0; r < height >> 1; r++) {
			graphics.drawLine(x, y + (r << 1), x + width, y + (r << 1));
		}
		for (int c = 0; c < width >> 1; c++) {
			graphics.drawLine(x + (c << 1), y, x + (c << 1), y + height);
		}
	}
	
	private void paintSplash(Graphics graphics) {
		if (splashPending) {
			graphics.drawImage(splashImage, 0, 0, 0);
			splashPending = false;
		}
	}
	
	private void paintMenu(Graphics graphics) {
		if (cheatUnlocked) {
			textRenderer.layoutText(graphics, ".", 0, 3 + headerHeight, 240, headerHeight, 3);
		}
		int rowY;
		if (BubbleCanvas.stage == 0) {
			graphics.drawImage(titleImage, 120, headerHeight >> 1, 3);
		} else {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xff432c07);
			graphics.fillRect(0, 3, 240, headerHeight);
			graphics.setColor(0xffe8c90f);
			graphics.drawLine(0, headerHeight, 240, headerHeight);
			textRenderer.layoutShorts(graphics, glyphTable[BubbleCanvas.stage], 0, 3, 240, headerHeight, 3);
		}
		if (BubbleCanvas.stage != 7 && BubbleCanvas.stage != 8) {
			graphics.setClip(0, 0, 240, 320);
			characterSprite.drawAnimation(graphics, 0, now, 135, 155, true);
			graphics.setClip(135, 155, characterSprite.width(BubbleCanvas.charFrameA), 
					characterSprite.width(BubbleCanvas.charFrameB));
			characterSprite.drawAnimation(graphics, 1, now, 135, 155, true);
			graphics.setClip(0, 0, 240, 320);
		}
		rowY = listY;
		for (int i = topRow; i <= bottomRow; i++) {
			if (i == selectedRow) {
				drawPill(graphics, -5, rowY, 
						(BubbleCanvas.stage == 3 
						? textRenderer.wrapText(Mid.languageNames, 240) 
								: z.playw.j2me.graphics.TextLayout.wrapShorts(glyphTable[currentRows[i]], 240) 
						)[0][2] + 46);
			}
			graphics.setClip(0, 0, 240, 320);
			if (BubbleCanvas.stage == 3) {
				textRenderer.drawText(graphics, Mid.languageNames[i], 23, rowY, 20);
			} else {
				textRenderer.drawShortLines(graphics, glyphTable[currentRows[i]], 23, rowY + 1, 20);
			}
			rowY += z.playw.j2me.graphics.TextLayout.lineHeight + rowGap;
		}
		if (topRow > 0) {
			triangleSprite.drawFrame(graphics, 0, 46, headerHeight + (triangleHeight >> 1), (byte)0);
		}
		if (bottomRow < currentRows.length - 1) {
			triangleSprite.drawFrame(graphics, 1, 46, 300 - triangleHeight - (triangleHeight >> 2), (byte)0);
		}
		paintBottomBar(graphics, menuFlags);
	}
	
	public static void paintMenuBackground(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		Image image;
		if (stage != 7 && BubbleCanvas.stage != 8 && screenMode != 2) {
			image = menuBackground;
		} else {
			image = backgroundImage;
		}
		graphics.drawImage(image, 0, 0, 20);
	}
	
	private static void drawPill(Graphics graphics, int x, int y, int width) {
		graphics.setColor(0xff3864d4);
		graphics.setClip(x, y, width, 19);
		graphics.clipRect(x, y, width, 19);
		graphics.fillRoundRect(x, y, width, 19, 10, 10);
	}
	
	public static void paintBottomBar(Graphics graphics, int flags) {
		graphics.setColor(0xff432c07);
		graphics.fillRect(-5, 300, 255, 25);
		graphics.setColor(0xffe8c90f);
		graphics.drawLine(0, 300, 240, 300);
		if ((flags & 1) == 1) {
			textRenderer.drawShortLines(graphics, glyphTable[34], 2, 310, 6);
		}
		if ((flags & 2) == 2) {
			textRenderer.drawShortLines(graphics, glyphTable[35], 238, 310, 10);
		} else if ((flags & 4) == 4) {
			textRenderer.drawShortLines(graphics, glyphTable[36], 238, 310, 10);
		} else if ((flags & 8) == 8) {
			textRenderer.drawShortLines(graphics, glyphTable[37], 238, 310, 10);
		}
	}
	
	private static void paintLoading(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xffff9900);
		graphics.fillRect(4, 314, 232, 4);
		graphics.setColor(0x000000);
		graphics.fillRect(5, 315, 230, 2);
		graphics.setColor(0xffff9900);
		graphics.fillRect(5, 315, loadProgress * 230 / loadTotal, 2);
	}
	
	private void updateFrame() {
		now += 30L;
		pumpInput();
		switch (screenMode) {
			case 0:
				updateLogo();
			break;
			
			case 1:
				if (stage != 7 && !loading) {
					maybePlayMusic(menuMusicId, 25000);
				} else if (stage == 7 && !loading) {
					MusicPlayer.getInstance().stopMusic();
					GameState.resumeMusic = true;
				}
			break;
			
			case 2:
				game.tick();
				if (loading || phase == 6) { break; }
				if (GameState.resumeMusic) {
					maybePlayMusic(gameMusicId, 0);
					GameState.resumeMusic = false;
				} else {
					maybePlayMusic(gameMusicId, 75000);
				}
			break;
			
			case 3:
				updateSplash();
		}
	}
	
	private static void setSubStateDelay(int delay) {
		lastStepTime = now;
		subState += delay;
	}
	
	private void paintZqLogo(Graphics graphics) {
		if (zqLogo == null) {
			zqLogo = ResourceReader.getInstance().loadImage("ZQlogo.png");
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(
				zqLogo, (240 - zqLogo.getWidth()) / 2, 
				(320 - zqLogo.getHeight()) / 2, 0);
		if (++logoTicks > 40) {
			subState = 0;
		}
	}
	
	private void updateLogo() {
		switch (subState) {
		case 0:
			loadLogo();
			setSubStateDelay(1);
		break;
		
		case 1:
			if (ready && now - lastStepTime > 1000L) {
				if (Mid.showZedLogo) {
					setSubStateDelay(1);
				} else {
					setSubStateDelay(2);
				}
			}
		break;
		
		case 2:
			zoomStep += 1843;
			if (zoomStep >> 10 > logoX && zoomStep >> 10 > logoY) {
				setSubStateDelay(1);
				zoomStep = 0;
			}
		break;
		
		case 3:
			if (ready && now - lastStepTime > 100L && zoomStep < 8) {
				zoomStep++;
				lastStepTime = now;
			}
			if (Mid.showZedLogo) {
				if (zoomStep >= 8 && now - lastStepTime > 1000L) {
					setSubStateDelay(1);
				}
			} else if (zoomStep >= 8) {
				setSubStateDelay(3);
			}
		break;
		
		case 4:
			if (ready && now - lastStepTime > 100L) {
				setSubStateDelay(1);
			}
		break;
		
		case 5:
			if (ready && now - lastStepTime > 100L) {
				setSubStateDelay(1);
			}
		break;
		
		case 6:
			if (ready && now - lastStepTime > 1000L) {
				setSubStateDelay(1);
			}
		break;
		
		case 7:
			unloadLogo();
			loadSplash();
			keypad.clear();
			screenMode = 3;
			deadline = now + 2000L;
		}
	}
	
	private void updateSplash() {
		if (now > deadline) {
			unloadSplash();
			loadCommon();
			loadMenu();
			loadLanguage();
			enterStage((byte) 4, (byte) 1);
			setScreen((byte)1);
		}
	}
	
	public final void enterStage(byte newStage, byte newFlags) {
		if ((newFlags & 4) == 4) {
			pushStage();
		} else {
			stackTop = -1;
		}
		selectedRow = 0;
		topRow = 0;
		BubbleCanvas.stage = newStage;
		currentRows = BubbleCanvas.stageTable[newStage];
		menuFlags = newFlags;
		layoutStage();
	}
	
	private static void setScreen(byte mode) {
		BubbleCanvas.screenMode = mode;
	}
	
	private void setPhase(byte newPhase, long time) {
		BubbleCanvas.phase = newPhase;
	}
	
	private void popStage() {
		topRow = stackRows[stackTop] >> 4;
		selectedRow = stackRows[stackTop] & 15;
		BubbleCanvas.stage = stackStages[stackTop];
		currentRows = stageTable[stackStages[stackTop]];
		menuFlags = stackFlags[stackTop];
		layoutStage();
		stackTop--;
	}
	
	private void layoutStage() {
		headerHeight = (BubbleCanvas.stage == 0 ? titleImage.getHeight() + 5 : (20 < z.playw.j2me.graphics.TextLayout.lineHeight + 2 ? z.playw.j2me.graphics.TextLayout.lineHeight + 2 : 20));
		listTop = 3 + headerHeight + triangleHeight;
		listHeight = 320 - listTop - 20 - triangleHeight;
		visibleRows = listHeight / (z.playw.j2me.graphics.TextLayout.lineHeight + rowGap);
		if (visibleRows > currentRows.length) {
			visibleRows = currentRows.length;
		}
		int usedH = visibleRows * (z.playw.j2me.graphics.TextLayout.lineHeight + rowGap) - rowGap;
		listY = listTop + (listHeight - usedH >> 1);
		clampBottomRow();
	}
	
	private void pushStage() {
		stackTop++;
		stackStages[stackTop] = BubbleCanvas.stage;
		stackFlags[stackTop] = menuFlags;
		stackRows[stackTop] = (byte)(topRow << 4);
		stackRows[stackTop] = (byte)(stackRows[stackTop] | selectedRow & 15);
	}
	
	private void clampBottomRow() {
		bottomRow = topRow + visibleRows - 1;
		if (bottomRow > currentRows.length - 1) {
			bottomRow = currentRows.length - 1;
		}
	}
	
	private static void maybePlayMusic(int musicId, int minGap) {
		if (Mid.musicOn && System.currentTimeMillis() - musicTimer > minGap) {
			MusicPlayer.getInstance().stopMusic();
			MusicPlayer.getInstance().playMusic((byte)musicId);
			musicTimer = System.currentTimeMillis();
		}
	}
	
	private int findButton(int x, int y) {
		for (int index = 0; index < buttonRects.length / 4; index++) {
			if (x >= buttonRects[index * 4] && x <= buttonRects[index * 4] + buttonRects[index * 4 + 2] && 
					y >= buttonRects[index * 4 + 1] && y <= buttonRects[index * 4 + 1] + buttonRects[index * 4 + 3]) {
				return index;
			}
		}
		return - 1;
	}
	
	private void handleTouchKeys(int x, int y, boolean release) {
		int dir;
		if (release) {
			switch (lastDirection) {
				case 0: keyReleased(-4); break;
				case 1: keyReleased(-3); break;
				case 2: keyReleased('1'); break;
				case 3: keyReleased('3'); break;
				case 4: keyReleased(-2); break;
				case 5: keyReleased('7'); break;
				case 6: keyReleased('9'); break;
			}
			dir = -1;
		} else if (x > centerX + 10 && y > centerY - 10 && y < centerY + 10) {
			keyPressed(-4);
			dir = 0;
		} else if (x < centerX - 10 && y > centerY - 10 && y < centerY + 10) {
			keyPressed(-3);
			dir = 1;
		} else if (y > centerY + 10 && x > centerX - 10 && x < centerX + 10) {
			keyPressed(-2);
			dir = 4;
		} else if (x < centerX - 10 && y < centerY - 10) {
			keyPressed('1');
			dir = 2;
		} else if (x > centerX + 10 && y < centerY - 10) {
			keyPressed('3');
			dir = 3;
		} else if (x < centerX - 10 && y > centerY + 10) {
			keyPressed('7');
			dir = 5;
		} else {
			if (x <= centerX + 10 || y <= centerY + 10) {
				return;
			}
			keyPressed('9');
			dir = 6;
		}
		lastDirection = dir;
	}
	
	private void handleListTouch(int x, int y) {
		if (findButton(x, y) > - 1) {
			return;
		}
		if (x > 80) {
			return;
		}
		selectedRow = (y - listY) / (z.playw.j2me.graphics.TextLayout.lineHeight + rowGap) + topRow;
		if (lastCell != selectedRow) {
			lastCell = selectedRow;
		} else {
			keyPressed(-5);
			lastCell = - 1;
		}
		if (selectedRow > currentRows.length - 1) {
			selectedRow = currentRows.length - 1;
		}
		if (selectedRow < 0) {
			selectedRow = topRow;
		}
		if (selectedRow + 1 > bottomRow && currentRows.length > bottomRow + 1) {
			topRow++;
			clampBottomRow();
		}
		if (selectedRow - 1 < topRow) {
			topRow--;
			if (topRow < 0) {
				topRow = 0;
			}
			clampBottomRow();
		}
	}
	
	public final void pointerPressed(int x, int y) {
		if (BubbleCanvas.screenMode == 1 || BubbleCanvas.screenMode == 2) {
			handleListTouch(x, y);
		}
		if (BubbleCanvas.screenMode != 1) {
			handleTouchKeys(x, y, false);
		}
		int button;
		int code;
		if ((button = findButton(x, y)) == 0) {
			code = -6;
		} else if (button == 1) {
			code = -7;
		} else {
			return;
		}
		keyPressed(code);
	}
	
	public final void pointerReleased(int x, int y) {
		if (BubbleCanvas.screenMode != 1) {
			handleTouchKeys(x, y, true);
		}
		int button;
		int code;
		if ((button = findButton(x, y)) == 0) {
			code = -6;
		} else if (button == 1) {
			code = -7;
		} else {
			return;
		}
		keyReleased(code);
	}
	
	public final void keyPressed(int key) {
		keypad.press(key);
	}
	
	public final void keyReleased(int key) {
		keypad.release(key);
	}
	
	private void pumpInput() {
		if (keypad == null) { return; }
		switch (BubbleCanvas.screenMode) {
			case 1:
				processMenuKeys();
			return;
			
			case 2:
				game.handleInput();
			break;
			
			case 3:
				processWinKeys();
		}
	}
	
	private void processMenuKeys() {
		while (keypad.hasKey) {
			char key = keypad.nextChar();
			if (keypad.lastKind == 1) {
				return;
			}
			checkCheat(key);
			switch (key) {
				case 0:
				case '\u0002':
				case '5':
					handleAction(currentRows[selectedRow]);
				break;
				
				case '\u0005':
				case '2':
					selectedRow = selectedRow - 1 >= 0 ? selectedRow - 1 : 0;
					if (selectedRow <= topRow) {
						topRow = topRow - 1 >= 0 ? topRow - 1 : 0;
						clampBottomRow();
					}
				break;
				
				case '\u0006':
				case '8':
					selectedRow = selectedRow + 1 < currentRows.length 
							 ? selectedRow + 1 
							 : currentRows.length - 1;
					if (selectedRow >= bottomRow && 
							currentRows.length > bottomRow + 1) {
						topRow = topRow + 1 < currentRows.length - visibleRows 
								 ? topRow + 1 
								 : currentRows.length - visibleRows;
						clampBottomRow();
					}
				break;
				
				case 1:
					switch (BubbleCanvas.screenMode) {
						case 1:
							if (stackTop >= 0) {
								popStage();
							}
						break;
					}
				break;
			}
		}
	}
	
	private void processWinKeys() {
		while (keypad.hasKey) {
			char key;
			if ((key = keypad.nextChar()) == 1) {
				return;
			}
			switch (key) {
				case 0:
				case '\u0002':
				case '5':
					if (deadline - 1000L < now) {
						deadline = now;
					}
			}
		}
	}
	
	private void tickIdle() {
		if (!timerArmed) {
			return;
		}
		if (++idleTicks > 600) {
			idleTimedOut = true;
		}
	}
	
	private void handleAction(int code) {
		if (BubbleCanvas.stage == 3) { return; }
		switch (code) {
		case 9:
			TextPanel.showPanel(
					0, 1, null, null, 
					glyphTable[45], glyphTable[26], 
					textRenderer, this, 4);
		break;
		
		case 20:
			if (BubbleCanvas.stage == 7) {
				enterStage((byte) 8, (byte) 5);
			} else {
				enterStage((byte) 4, (byte) 5);
			}
		break;
		
		case 66:
		break;
		
		case 13:
			try {
				openWebsite();
			} catch (Exception e) {
				e.printStackTrace();
			}
		break;
		
		case 15:
			TextPanel.showPanel(
					0, 1, null, null, 
					glyphTable[30], glyphTable[15], 
					textRenderer, this, 4);
		break;
		
		case 16:
			// 終了の確認
			if (TextPanel.showPanel(
					1, 1, null, null, 
					glyphTable[40], glyphTable[16], 
					textRenderer, this, 3) == 1) {
				running = false;
				return;
			}
			enterStage((byte) 0, (byte) 1);
		break;
		
		case 17:
			if (GameState.levelIndex != -1) {
				if (TextPanel.showPanel(
						1, 1, null, null, 
						glyphTable[19], glyphTable[18], 
						textRenderer, this, 3) == 1) {
					startGame(true);
				}
				return;
			}
			startGame(true);
		break;
		
		case 18:
			startGame(false);
		break;
		
		case 26:
			TextPanel.showPanel(
					0, 1, null, null, 
					glyphTable[28], glyphTable[26], 
					textRenderer, this, 4);
		break;
		
		case 27:
			TextPanel.showPanel(
					0, 1, null, null, 
					glyphTable[29], glyphTable[26], 
					textRenderer, this, 4);
		break;
		
		case 12:
			enterStage((byte) 6, (byte) 5);
		break;
		
		case 76:
		break;
		
		case 33:
			GameState.resetRound();
			GameState.restartFlag = false;
			loadMenu();
			setScreen((byte) 1);
			stackTop = -1;
			enterStage((byte) 0, (byte) 1);
		break;
		
		case 32:
			GameState.saveProgress();
		break;
		
		case 10:
			idleTimedOut = true;
			GameState.pickLevel();
			if (GameState.levelIndex == -1) {
				startGame(true);
				return;
			}
			enterStage((byte) 1, (byte) 5);
		break;
		
		case 23:
			Mid.musicOn = false;
			MusicPlayer.getInstance().stopMusic();
			if (stackTop >= 0) {
				popStage();
				return;
			}
			enterStage((byte) 0, (byte) 1);
		break;
		
		case 14:
			enterStage((byte) 5, (byte) 5);
		break;
		
		case 22:
			Mid.musicOn = true;
			maybePlayMusic(BubbleCanvas.screenMode != 2 && stage != 8 
					 ? menuMusicId 
					 : gameMusicId, 0);
			if (stackTop >= 0) {
				popStage();
				return;
			}
			enterStage((byte) 0, (byte) 1);
		break;
		
		case 21:
			enterStage((byte) 3, (byte) 5);
		break;
		
		case 11:
			enterStage((byte) 2, (byte) 5);
		break;
		}
	}
	
	private void startGame(boolean newRound) {
		loadGame();
		if (newRound) {
			GameState.clearAll();
			GameState.resetRound();
		} else {
			GameState.levelIndex--;
		}
		setScreen((byte) 2);
		setPhase((byte) 1, now);
		GameState.nextLevel = true;
		game = new GameState();
	}
	
	/** 隠しコードの入力を 1 文字ずつ照合する */
	private void checkCheat(char c) {
		if (!cheatUnlocked && Mid.debugMode) {
			if (c == cheatCode[cheatPosition]) {
				cheatPosition++;
				if (cheatPosition != cheatCode.length) {
					return;
				}
				cheatUnlocked = true;
			}
			cheatPosition = 0;
		}
	}
	
	public final void run() {
		keypad.clear();
		lastFrameTime = System.currentTimeMillis();
		accumulatedTime = 0;
		running = true;
		while (running) {
			frameDrawn = false;
			int pending = (int) (accumulatedTime + elapsedTicks());
			while (true) {
				accumulatedTime = pending;
				if (accumulatedTime < 30 || !running) {
					break;
				}
				tickIdle();
				frameDrawn = true;
				if (idleTimedOut) {
					if (!paymentHelper.isLevelReached(0) 
							&& !paymentHelper.beginPayment(0)) {
						loadMenu();
						setScreen((byte) 1);
						stackTop = -1;
						enterStage((byte) 0, (byte) 1);
					}
					idleTimedOut = false;
				}
				updateFrame();
				pending = accumulatedTime - 30;
			}
			if (frameDrawn) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		keypad.clear();
	}
	
	static long elapsedTicks() {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		totalTime+= delta;
		if (delta > 2000L && Mid.canvas != null) {
			Mid.canvas.hideNotify();
		}
		return delta < 60L ? delta : 60L;
	}
	
	/** PLTE チャンクの色を書き換え, そのチャンクの CRC を計算し直す */
	private static boolean applyPatches(byte[] data, short[][] patches) {
		int pos = 8;
		int chunkLen;
		int dataStart;
		long crc;
		while (pos < data.length) {
			chunkLen = (data[pos] << 24) + (data[pos + 1] << 16) + (data[pos + 2] << 8) + (data[pos + 3] & 255);
			if (data[pos + 4] == 80 && data[pos + 5] == 76 && data[pos + 6] == 84 && data[pos + 7] == 69) {
				dataStart = pos + 8;
				for (int p = 0; p < patches.length; p++) {
					int off = dataStart + patches[p][0] * 3;
					data[off] = (byte)(patches[p][1] & 255);
					data[off + 1] = (byte)(patches[p][2] & 255);
					data[off + 2] = (byte)(patches[p][3] & 255);
				}
				crc = crc32(data, pos + 4, chunkLen + 4);
				int crcPos = pos + 8 + chunkLen;
				data[crcPos] = (byte)((crc & 4278190080L) >> 24);
				data[crcPos + 1] = (byte)((crc & 16711680L) >> 16);
				data[crcPos + 2] = (byte)((crc & 65280L) >> 8);
				data[crcPos + 3] = (byte) (crc & 255L);
				return true;
			}
			pos = pos + 8 + chunkLen + 4;
		}
		return false;
	}
	
	private static long crc32(byte[] data, int offset, int length) {
		int n, k, c;
		if (crcTable == null) {
			crcTable = new int[256];
			for (n = 0; n < 256; n++) {
				c = n;
				k = 8;
				while (--k >= 0) {
					if ((c & 1) != 0) {
						c = - 306674912 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}
		c = - 1;
		while (--length >= 0) {
			c = crcTable[(c ^ data[offset++]) & 255] ^ c >>> 8;
		}
		return ~c & 4294967295L;
	}
	
	public static String[] splitString(String text, char separator) {
		Vector vector = new Vector();
		int start = 0;
		int pos = text.indexOf(separator);
		while (pos >= 0) {
			String part;
			if ((part = text.substring(start, pos)).equals("")) {
				part = null;
			}
			vector.addElement(part);
			start = pos + 1;
			pos = text.indexOf(separator, start);
		}
		String part;
		if ((part = text.substring(start, text.length())).equals("")) {
			part = null;
		}
		vector.addElement(part);
		String[] parts = new String[vector.size()];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = (String) vector.elementAt(i);
		}
		return parts;
	}
	
	private static void openWebsite() throws Exception {
		Mid.instance.platformRequest("http://portal.example/g/s?aid=g_index&cid=kjavagame");
		running = false;
	}
}
