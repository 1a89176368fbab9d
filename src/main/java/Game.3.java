import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
	private static int tickerIndex;
	static short[] settings;
	private static int[] mode1TargetTable;
	private static int[] mode4TargetTable;
	private static int[] mode5TargetTable;
	private static long lastFrameTime;
	private static long fpsStartTime;
	private static int fpsFrames;
	private static boolean showFps;
	private static int blinkPeriod;
	private static int blinkTimer;
	private static boolean blinkForever;
	/**
	 * The default blink period is 500 ms, converted to ticks.
	 */
	private static int defaultBlinkPeriod = msToTicks(500);
	private static String messageText;
	private static String shownMessage;
	private static int tickerX;
	/**
	 * The ticker sits 28 pixels above the bottom of the screen.
	 */
	private static int tickerY = Screen.height - 28;
	private static int[] tickerTextIds;
	private static int[] tickerTextWidths;
	private static int[][] tickerTextIdSets;
	private static int[][] tickerTextWidthSets;
	private static int[] menuTextIds = {158, 160, 161, 279, 162, 163, 164};
	private static String infoText;
	private static int[] valueTable;
	private static int[] offsetTable;
	private static boolean lapCountFixed;
	private static int[][] pathPoints;
	private static int[] frameTable;
	private static int[] delayTable;
	private static int[] colorTable;
	private static int targetValue;
	static int[] routeCache;
	private static boolean eventTriggered;
	static final int FRAME_DURATION;
	private static int tickerClearWidth;
	private static int mode8StartSegment;
	private static int mode8EndSegment;
	private static int[] mode8TimeTargets;
	private static int mode8Count;
	private static int mode7StartSegment;
	private static int mode7EndSegment;
	private static int[] mode7TimeTargets;
	private static int mode7Count;
	static int mode1StartSegment;
	private static int mode1EndSegment;
	private static int[] mode1Targets;
	private static int mode1Count;
	private static boolean noTarget;
	static int mode3StartSegment;
	private static int mode3EndSegment;
	private static int[] mode3Targets;
	private static int mode3Count;
	static boolean countdownDone;
	private static int mode4Target;
	private static int mode4Count;
	private static int mode4Misses;
	private static int mode5Count;
	private static int mode5Target;
	private static long mode5StartTime;
	private static int mode9StartSegment;
	private static int mode9EndSegment;
	private static int[] mode9TimeTargets;
	private static int mode9Count;
	private static int mode10Count;
	static int mode10Hits;
	static int mode10Misses;
	private static int[] mode10TimeTargets;
	private static int mode10Timer;
	private static int mode11StartSegment;
	private static int mode11EndSegment;
	private static byte[] currentWorld;
	private static byte[] currentLevel;
	private static byte[] currentMode;
	static int levelTarget;
	static boolean debugEnabled;
	private static int eventIndex;
	private static int hudIcon;
	private static int hudFlags;
	private static short[][][] levelObjects;
	private static int[] objectStates;
	private static int collectedObject;
	private static int collectedTimer;
	private static int hitObject;
	private static int hitTimer;
	private static int labelWidth;
	private static int elapsedTicks;
	private static boolean introActive;
	static int introTimer;
	private static Sprite[] fonts;
	static Sprite[] sprites;
	static int collisionCount;
	static int boostCount;
	private static int bonusTimer;
	static int positionChanges;
	static int bestPosition;
	static int startPosition;
	private static int overtakeTimer;
	private static int overtakeFlash;
	static int lapCount;
	static int segmentCount;
	static int totalSegments;
	private static int[][] worldSettings;
	static int[][][] levelData;
	private static int[][][] pickups;
	private static int[][] pickupCounts;
	static byte[] segmentFlags;
	static byte[] segmentMarks;
	static int[] segmentTimes;
	private static int effectTimer;
	private static int flashTimer;
	private static int shakeTimer;
	private static int shakeOffset;
	static Actor player;
	static Actor[] racers;
	private static int[] racerOrder;
	private static int crashTimer;
	static boolean finished;
	private static boolean timerRunning;
	static int finishTimer;
	static int[] racerResults;
	static int difficultyPercent;
	private static int lapTimerTicks;
	private static int lastLap;
	private static long lapStartTime;
	static boolean newRecord;
	private static int[] lapTimes;
	private static int currentLap;
	private static boolean firstLap;
	private static int lapTick;
	private static int lapTimeLimit;
	private static boolean timeUp;

	private static void startRound() {
		Actor.leftPressed = false;
		Actor.rightPressed = false;
		Actor.firePressed = false;
		clearSegmentState();
		routeCache = null;
		Track.unload();
		Actor.clearAll();
		elapsedTicks = 0;
		lapCount = levelData[currentWorld[0]][currentLevel[0]][5];
		if (currentMode[0] == 0 && !lapCountFixed) {
			lapCount = settings[13] + 1;
		}
		racerResults = new int[racers.length];
		lapTimes = new int[lapCount];
		currentLap = 0;
		lapTick = 0;
		firstLap = true;
		// The world setting is multiplied by 10 and converted from milliseconds to ticks.
		lapTimeLimit = msToTicks(worldSettings[currentWorld[0]][0] * 10);
		timerRunning = true;
		timeUp = false;
		newRecord = false;
		countdownDone = false;
		// per-mode goals; start/end values -1 fall back to the track's segment count
		switch (currentMode[0]) {
			case 0:
			case 2:
				levelTarget = levelData[currentWorld[0]][currentLevel[0]][1];
				break;
			case 1:
			case 12:
				mode1Count = 0;
				mode1StartSegment = levelData[currentWorld[0]][currentLevel[0]][6];
				mode1EndSegment = levelData[currentWorld[0]][currentLevel[0]][7];
				// A start of -1 means the last segment, so the window begins just before the
				// finish line.
				if (mode1StartSegment == -1) {
					mode1StartSegment = segmentCount - 1;
				}
				if (mode1EndSegment == -1) {
					mode1EndSegment = segmentCount;
				}
				// The end value is stored as a length and becomes an absolute segment here. With
				// 10 segments and both values -1, start is 9 and end is 10 + 9 + 1 = 20.
				mode1EndSegment += mode1StartSegment + 1;
				mode1Targets = new int[3];
				for (int i1 = 0; i1 < mode1Targets.length; i1++) {
					// The table holds three targets per settings[12] value, so value 2 reads
					// entries 6, 7 and 8.
					mode1Targets[i1] = mode1TargetTable[settings[12] * 3 + i1];
				}
				// A first target of 0 means this setting has no goal, and targetValue is left
				// unchanged.
				if (mode1Targets[0] == 0) {
					noTarget = true;
					break;
				}
				noTarget = false;
				targetValue = mode1Targets[0];
				break;
			case 3:
				mode3Count = 0;
				mode3StartSegment = levelData[currentWorld[0]][currentLevel[0]][6];
				mode3EndSegment = levelData[currentWorld[0]][currentLevel[0]][7];
				if (mode3StartSegment == -1) {
					mode3StartSegment = segmentCount - 1;
				}
				if (mode3EndSegment == -1) {
					mode3EndSegment = segmentCount;
				}
				mode3EndSegment += mode3StartSegment + 1;
				mode3Targets = new int[3];
				for (int i1 = 0; i1 < mode3Targets.length; i1++) {
					mode3Targets[i1] = levelData[currentWorld[0]][currentLevel[0]][i1 + 1];
				}
				break;
			case 4:
				// The mode 4 countdown lasts a random whole number of seconds, from 8 upward.
				startTimer(0, msToTicks(GameCanvas.randomInt(8, 12) * 1000));
				countdownDone = false;
				mode4Count = 0;
				mode4Misses = 0;
				if ((mode4Target = mode4TargetTable[settings[12]]) == 0) {
					noTarget = true;
					break;
				}
				targetValue = mode4Target;
				noTarget = false;
				break;
			case 5:
				mode5Count = 0;
				mode5StartTime = System.currentTimeMillis();
				if ((mode5Target = mode5TargetTable[settings[12]]) == 0) {
					noTarget = true;
					break;
				}
				noTarget = false;
				break;
			case 7:
				mode7Count = 0;
				// Unlike modes 1 and 3, this has no -1 fallback and no +1: end is start plus
				// length.
				mode7EndSegment = (mode7StartSegment = levelData[currentWorld[0]][currentLevel[0]][6]) + levelData[currentWorld[0]][currentLevel[0]][7];
				mode7TimeTargets = new int[3];
				for (int i1 = 0; i1 < mode7TimeTargets.length; i1++) {
					mode7TimeTargets[i1] = msToTicks(levelData[currentWorld[0]][currentLevel[0]][i1 + 1]);
				}
				break;
			case 8:
				mode8Count = 0;
				mode8EndSegment = (mode8StartSegment = levelData[currentWorld[0]][currentLevel[0]][6]) + levelData[currentWorld[0]][currentLevel[0]][7];
				mode8TimeTargets = new int[3];
				for (int i1 = 0; i1 < mode8TimeTargets.length; i1++) {
					mode8TimeTargets[i1] = msToTicks(levelData[currentWorld[0]][currentLevel[0]][i1 + 1]);
				}
				break;
			case 9:
				mode9Count = 0;
				mode9EndSegment = (mode9StartSegment = levelData[currentWorld[0]][currentLevel[0]][6]) + levelData[currentWorld[0]][currentLevel[0]][7];
				mode9TimeTargets = new int[3];
				for (int i1 = 0; i1 < mode9TimeTargets.length; i1++) {
					mode9TimeTargets[i1] = msToTicks(levelData[currentWorld[0]][currentLevel[0]][i1 + 1]);
				}
				break;
			case 10:
				mode10Count = 0;
				mode10Hits = 0;
				mode10Misses = 0;
				mode10TimeTargets = new int[3];
				for (int i1 = 0; i1 < mode10TimeTargets.length; i1++) {
					mode10TimeTargets[i1] = msToTicks(levelData[currentWorld[0]][currentLevel[0]][i1 + 1]);
				}
				mode10Timer = 0;
				break;
			case 11:
				mode11EndSegment = (mode11StartSegment = levelData[currentWorld[0]][currentLevel[0]][6]) + levelData[currentWorld[0]][currentLevel[0]][7];
				break;
			default:
				break;
		}
		// remember the racer order once, later rounds restore it by id
		if (racerOrder == null) {
			racerOrder = new int[racers.length];
			for (int i1 = 0; i1 < racers.length; i1++) {
				racerOrder[i1] = racers[i1].id;
			}
		} else {
			for (int i1 = 0; i1 < racers.length; i1++) {
				if (racers[i1].id != racerOrder[i1]) {
					for (int i2 = i1 + 1; i2 < racers.length; i2++) {
						if (racers[i2].id == racerOrder[i1]) {
							Actor swap = racers[i1];
							racers[i1] = racers[i2];
							racers[i2] = swap;
							break;
						}
					}
				}
			}
		}
		// Track.build runs after the per-mode goals are read and before the grid placement that
		// uses it.
		Track.build();
		Actor.placeOnGrid();
		lapTimerTicks = 0;
		lastLap = -1;
		lapStartTime = -1L;
		// settings[18] of 1, 2 or 3 gives 50, 75 or 100 percent. The blend scales speedScale by
		// that percent before the min and max stats are interpolated.
		difficultyPercent = 50 + (settings[18] - 1) * 25;
		int blend = GameCanvas.speedScale * difficultyPercent / 100;
		Actor.topSpeed = interpolate(Actor.minSpeed, Actor.maxSpeed, blend);
		Actor.acceleration = interpolate(Actor.minAcceleration, Actor.maxAcceleration, blend);
		Actor.turnRate = interpolate(Actor.minTurnRate, Actor.maxTurnRate, blend);
		setView(1);
		player.active = true;
		player.lap = 1;
		Actor.hitCount = 0;
		Actor.boostCount = 0;
		resetEffects();
		bonusTimer = 0;
		overtakeTimer = 0;
		overtakeFlash = 0;
		eventTriggered = false;
		crashTimer = 0;
		collisionCount = 0;
		boostCount = 0;
		startPosition = player.position;
		bestPosition = 0;
		positionChanges = 0;
		flashTimer = 0;
		shakeTimer = 0;
		shakeOffset = 0;
		effectTimer = 0;
		resetCamera();
		Actor.resetStats();
		placePickups();
		finishTimer = 0;
		Actor.coinCount = 0;
		if (pickups[currentWorld[0]][currentLevel[0]] != null) {
			for (int i2 = 0; i2 < pickupCounts[currentWorld[0]][currentLevel[0]]; i2++) {
				// Each pickup takes six ints, and entry 5 is cleared so every pickup is available
				// again.
				pickups[currentWorld[0]][currentLevel[0]][i2 * 6 + 5] = 0;
			}
		}
		finished = false;
		introActive = true;
		introTimer = 0;
		setFinished(false);
		initHud();
		int icon = 0;
		int flags = 0;
		// HUD icon and element flags for the current mode
		switch (currentMode[0]) {
			case 0:
				icon = 0;
				flags = 0x11002f | 0x80000;
				break;
			case 1:
				icon = 4;
				flags = 1640486;
				break;
			case 2:
				icon = 1;
				flags = 1049126;
				break;
			case 3:
				icon = 5;
				flags = 1642630;
				break;
			case 4:
				icon = 9;
				flags = 1703968;
				break;
			case 5:
				icon = 10;
				flags = 1900591;
				break;
			case 6:
				icon = 0;
				flags = 0x11002f | 0x80000;
				break;
			case 7:
				icon = 3;
				flags = 1115206;
				break;
			case 8:
				icon = 2;
				flags = 1114438;
				break;
			case 9:
				icon = 6;
				flags = 73798;
				break;
			case 10:
				icon = 7;
				flags = 16384;
				break;
			case 11:
				icon = 8;
				flags = 1146886;
				break;
			case 12:
				icon = 11;
				flags = 65583;
				break;
			default:
				break;
		}
		hudIcon = icon;
		hudFlags = flags;
		showHint(0);
		// labelWidth reads Sprite.lastTextWidth, so it must come directly after this layout call.
		fonts[2].layoutText(GameCanvas.getString(30), null);
		labelWidth = Sprite.lastTextWidth;
		updateHud();
		// This counts every segment the race passes over all laps, for example 3 laps of 12
		// segments gives 36.
		totalSegments = lapCount * segmentCount;
		eventIndex = 0;
		if (levelObjects != null && levelObjects[currentWorld[0]][currentLevel[0]] != null && levelObjects[currentWorld[0]][currentLevel[0]].length > 0) {
			// Object states take three ints per level object. The array is reused and zeroed when
			// the size matches, and is reallocated otherwise.
			if (objectStates != null && objectStates.length == levelObjects[currentWorld[0]][currentLevel[0]].length * 3) {
				for (int i6 = 0; i6 < objectStates.length; i6++) {
					objectStates[i6] = 0;
				}
			} else {
				objectStates = null;
				objectStates = new int[levelObjects[currentWorld[0]][currentLevel[0]].length * 3];
			}
		}
		collectedObject = -1;
		hitObject = -1;
		collectedTimer = 0;
		hitTimer = 0;
	}

	/**
	 * segmentTimes, segmentFlags and segmentMarks must each hold at least segmentCount entries.
	 */
	public static void clearSegmentState() {
		for (int i1 = 0; i1 < segmentCount; i1++) {
			segmentTimes[i1] = 0;
			segmentFlags[i1] = 0;
			segmentMarks[i1] = 0;
		}
	}

	private static void drawFps() {
		// Nothing is drawn unless both flags are set, and lastFrameTime only advances when
		// something is drawn.
		if (showFps && debugEnabled) {
			Font defaultFont = Font.getDefaultFont();
			GameCanvas.graphics.setFont(defaultFont);
			int frameTime;
			// Clamping to 1 ms avoids dividing by zero when two frames land in the same
			// millisecond.
			if ((frameTime = (int) (System.currentTimeMillis() - lastFrameTime)) <= 0) {
				frameTime = 1;
			}
			// frames per second times 100
			int fps = 100000 / frameTime;
			fpsFrames++;
			int totalTime;
			if ((totalTime = (int) (System.currentTimeMillis() - fpsStartTime)) <= 0) {
				totalTime = 1;
			}
			// The average runs over every counted frame since fpsStartTime.
			int avgFps = fpsFrames * 100000 / totalTime;
			GameCanvas.graphics.setColor(0);
			int width = Screen.width;
			int height = GameCanvas.graphics.getFont().getHeight();
			GameCanvas.fillRect(GameCanvas.graphics, 0, 0, width, height);
			GameCanvas.graphics.setColor(16777215);
			// Anchor 20 is TOP | LEFT, so the text starts at the screen's top-left corner.
			GameCanvas.drawString(new StringBuffer().append("Fps:").append(fps / 100).append(".").append(fps % 100).append(" - Avg fps:")
					.append(avgFps / 100).append(".").append(avgFps % 100).append("seg:").append(player.segment).toString(), 0, 0, 20);
			lastFrameTime = System.currentTimeMillis();
			return;
		}
	}

	private static void toggleFps() {
		showFps = !showFps;
	}

	private static void startBlink() {
		int period = defaultBlinkPeriod;
		// The timer starts at two periods, so a repeating blink opens with a visible half.
		blinkTimer = period << 1;
		blinkForever = true;
		blinkPeriod = period;
	}

	/**
	 * A repeating blink is visible while the timer is above one period, which is the first half of
	 * each two-period cycle. A one-shot blink toggles once per period and shows on even quotients.
	 */
	private static boolean isBlinkVisible() {
		if (blinkForever) {
			if (blinkTimer > blinkPeriod) {
				return true;
			}
			return false;
		}
		if (blinkTimer > 0) {
			if (blinkTimer / blinkPeriod % 2 == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	// returns true once a non-repeating blink has run out
	private static boolean updateBlink(int elapsed) {
		if ((blinkTimer -= elapsed) < 0) {
			if (!blinkForever) {
				blinkTimer = 0;
				return true;
			}
			blinkTimer += blinkPeriod << 1;
		}
		return false;
	}

	private static void setMessage(int textId) {
		messageText = GameCanvas.getString(textId);
		fonts[0].layoutText(messageText, null);
	}

	private static void drawMessage() {
		if (shownMessage != messageText) {
			shownMessage = messageText;
		}
		GameCanvas.graphics.setClip(0, 0, Screen.width, Screen.height);
		int centerX = Screen.width >> 1;
		sprites[7].drawFrame(GameCanvas.graphics, 0, centerX, 0, 0, 0, 0);
		fonts[0].setPalette(0);
		fonts[0].layoutText(shownMessage, null);
		// Anchor 17 is HCENTER | TOP, drawn 4 pixels left of the screen centre and 8 pixels down.
		fonts[0].drawText(GameCanvas.graphics, shownMessage, centerX - 4, 8, 17, true);
	}

	private static void setTicker(int[] textIds) {
		tickerTextIds = textIds;
		// Widths are measured once here so that scrolling does not have to lay out the text again.
		tickerTextWidths = new int[textIds.length];
		for (int i1 = 0; i1 < tickerTextIds.length; i1++) {
			fonts[2].layoutText(GameCanvas.getString(tickerTextIds[i1]), null);
			tickerTextWidths[i1] = Sprite.lastTextWidth;
		}
		// Each ticker text starts just past the right edge of the screen.
		tickerX = Screen.width;
	}

	private static void drawTicker() {
		// An index outside the text list draws nothing.
		if (tickerIndex < tickerTextIds.length && tickerIndex >= 0) {
			fonts[2].setPalette(1);
			fonts[2].layoutText(GameCanvas.getString(tickerTextIds[tickerIndex]), null);
			fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(tickerTextIds[tickerIndex]), tickerX, tickerY, 0, true);
			return;
		}
	}

	// scrolls left and restarts from the right edge once the text is gone
	private static void scrollTicker() {
		if (tickerIndex < tickerTextIds.length && tickerIndex >= 0) {
			// The text moves 5 pixels per call and restarts once it is fully off the left edge.
			// With a width of 80, that happens when tickerX drops below -80.
			if (-(tickerX -= 5) > tickerTextWidths[tickerIndex]) {
				tickerX = Screen.width;
			}
			return;
		}
	}

	private static void setTickerSets(int[][] textIdSets) {
		tickerTextIdSets = textIdSets;
		tickerTextWidthSets = new int[textIdSets.length][];
		for (int i1 = 0; i1 < textIdSets.length; i1++) {
			tickerTextWidthSets[i1] = new int[textIdSets[i1].length];
			for (int i2 = 0; i2 < textIdSets[i1].length; i2++) {
				fonts[2].layoutText(GameCanvas.getString(textIdSets[i1][i2]), null);
				tickerTextWidthSets[i1][i2] = Sprite.lastTextWidth;
			}
		}
		tickerX = Screen.width;
	}

	private static void drawTickerLine(int set, int line) {
		GameCanvas.graphics.setColor(0);
		// This clears a 3-pixel strip just above the ticker line.
		GameCanvas.graphics.fillRect(0, tickerY - 3, tickerClearWidth, 3);
		fonts[2].setPalette(1);
		fonts[2].layoutText(GameCanvas.getString(tickerTextIdSets[0][line]), null);
		fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(tickerTextIdSets[0][line]), tickerX, tickerY, 0, true);
	}

	private static void scrollTickerLine(int set, int line) {
		// Only line widths from the first set are measured against here.
		if (-(tickerX -= 5) > tickerTextWidthSets[0][line]) {
			tickerX = Screen.width;
		}
	}
}
