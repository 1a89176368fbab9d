final class Actor {
	int kind;
	int state;

	boolean active;
	private boolean paused;

	int[] animFrames;
	int baseDamage;
	int baseRate;
	int energy;
	int damage;
	int ammo;

	int[] levelValues;
	int[] weights;

	static int frameCounter;
	int level;

	private boolean dirty;

	int phase;

	int health;
	int lastHealth;
	private static int counter;
	private int healthDelta;

	private int offsetY;
	private int offsetX;
	int facing;
	int angle2;
	private int direction;

	int grounded;

	private boolean flagA, flagB, flagC;
	private int tickE, tickF;
	private static int tickG;

	int animFrame2;
	private int homeX, baseFrequency;
	int frequency;
	int age;
	private int baseDirection, angle, maxJumpHeight, projectedY, lastSpeed, burstCount, cooldown;
	int cooldown2, trackIndex;
	int cycles, baseX, drawX, baseSpeed, drawScale;
	private boolean active2;
	int collisionState;
	int armor;
	boolean blocked;
	private boolean airborne, flagF;
	private int actionTimer;
	int flags;
	private int animCounter = 0;
	private Actor chainTarget = null;
	private int lastCheckpoint = -1;
	private int tickO;
	static int globalAccumulator, gridOffset, animFrame, animFrameMax;
	private int animStep, attackCooldown, seed;
	boolean crashed;
	private static int lastDir, score, paletteTicks;
	static int bonusA, bonusB;
	private static int effectIndex;
	private static int effectX;
	private static int effectY;
	private static boolean paused2;
	int distance, originY;
	private int paletteA, paletteB, paletteC;

	static ImageOps spriteSheet, clock;
	static ImageOps bigEffectSprites;
	ActionTimer frameA, auraLayer, frameB, frameC, frameD;
	TimedSprite collisionBox, attackSequence;
	boolean finished;
	boolean flagH;

	int kills, bonus;
	static ActionTimer aimLayer;
	static TimedSprite cursorLayer;

	private static int[] tableD = new int[8];

	int action = -1, prevAttack = -1, lastEvent, blinkTimer, lastMove = -1;

	int routeIndex;

	int combo = 0;
	private boolean flagI = false;
	int frameCount, lastFrame, deathTimer;

	int effect;
	private int alphaFade, fadeStep;
	int anchorX, anchorY, anchorZ;
	/**
	 * Row and column pairs of hit codes passed to onHit by tryAvoid.
	 */
	private static int[][] offsetPairs = { { 4, 2 }, { 128, 2 }, { 2, 4 }, { 64, 4 } };

	private int flagBits;

	private static int healScale, damageFactor, lockScale, speedD;
	private static long seed2;
	private static int counter2, spawnCount, nextSpawn, limit = 3000, statC, statD, counter3;
	private static boolean debugMode = false;
	private int blinkTimer2, blinkCount, blinkRepeats;
	private boolean chargeReady;
	boolean exploding;
	private int chargeTimer;

	public int fallOffset;

	public int hitCount;

	public int group;

	public int scoreThree;
	public int scoreFour;

	public int cycleLength;

	public String label;

	private static int[] animStepsNormal = { 2, 5, 8, 8, 5, 2 };

	private static int[] animStepsPlayer = { 2, 3, 5, 7, 8, 2, 3, 5, 7, 8 };

	public static int modeA, modeB, modeC;

	private static int comboTimer;

	static boolean drawLayerA;

	static boolean boostRequested;

	static boolean drawAllLayers;

	private boolean flagN = false;

	private static int chargeCounter = 0, thresholdA = GameCanvas.fixedScale / 4, thresholdB = GameCanvas.fixedScale / 2,
			boundA, boundB, boundC, boundD;
	int previousIndex = -1;

	static final int frameKeyA;
	static final int frameKeyB;
	static final int frameKeyC;
	static final int frameKeyD;
	static final int frameKeyE;
	static final int frameKeyF;

	static int modeCounterA, modeCounterB, modeCounterC;
	static {
		int[] patternA = { 0, 80, 10, 120, 10, thresholdA, 80, 10, 100, 10, thresholdB, 80, 10, 60, 10 };

		// Converts 36 and 21 degrees into angle steps, e.g. with 1024 steps per turn they are 102
		// and 59.
		boundA = 36 * GameCanvas.angleSteps / 360;
		boundB = 21 * GameCanvas.angleSteps / 360;

		// Multiples of the angle gap, e.g. a gap of 43 gives 215, 344 and 430.
		int[] patternB = { (boundA - boundB) * 5, (boundA - boundB) << 3, (boundA - boundB) * 10 };

		// 35 and 19 shifted into fixed point so that their difference can be rounded back out.
		boundC = 35 << GameConfig.fixedShift;
		boundD = 19 << GameConfig.fixedShift;

		int[] patternC = { GameCanvas.roundFixed(boundC - boundD) * 5, GameCanvas.roundFixed(boundC - boundD) << 3,
				GameCanvas.roundFixed(boundC - boundD) * 10 };

		// Frame keys are scaled by the current level once, when the class loads, so later level
		// changes do not alter them.
		frameKeyA = Game.scaleByLevel(130);
		frameKeyB = Game.scaleByLevel(150);
		frameKeyC = Game.scaleByLevel(185);
		frameKeyD = Game.scaleByLevel(215);
		frameKeyE = Game.scaleByLevel(195);
		frameKeyF = Game.scaleByLevel(215);
	}
	private int lastTarget;

	private boolean flagO = false;

	private boolean flagP;

	boolean flagQ;
	int actionState;
	private static int statE, statF, statG;

	/**
	 * Non-strict wrapper around checkClearance, using the single span from animFrames[5] on each
	 * side.
	 */
	private boolean isClearOf(Actor peer, int gapBehind, int gapAhead) {
		return checkClearance(peer, gapBehind, gapAhead, false);
	}

	/**
	 * True when this actor's span along the track reaches the peer's, taking
	 * the given gaps behind and ahead of the peer into account.
	 */
	private boolean checkClearance(Actor peer, int gapBehind, int gapAhead, boolean strict) {
		// An exploding peer never counts as in reach, so it is never pushed or hit.
		if (peer.exploding)
			return false;
		int backSpan = animFrames[5];
		int frontSpan = animFrames[5];
		// Strict mode doubles the reach on both sides, e.g. a span of 12 becomes 24.
		if (strict) {
			backSpan <<= 1;
			frontSpan <<= 1;
		}
		int myPos = frequency;
		int peerPos = peer.frequency;
		// Equal track positions always count as touching, whatever the gaps.
		if (myPos == peerPos)
			return true;
		// When baseFrequency ordering is the reverse of the current order, the two have passed
		// each other and count as touching regardless of distance.
		if (myPos > peerPos && (baseFrequency < peer.baseFrequency || myPos - backSpan < peerPos + gapAhead))
			return true;
		if (myPos < peerPos && (baseFrequency > peer.baseFrequency || myPos + frontSpan > peerPos - gapBehind))
			return true;
		return false;
	}

	/**
	 * Tests this actor against a peer for contact. Unless strict is set, a
	 * contact pushes both apart along the track and reports the hit to each.
	 */
	private boolean tryAvoid(Actor peer, boolean strict) {
		if (this == peer || !active || (airborne && state != 0)) {
			return false;
		}

		// While a warp is pending, a peer in state 0 still gets pushed but receives no onHit in
		// the state 0 against state 1 branches.
		boolean peerLockedHover = (peer.state == 0) && (Game.pendingWarp > 0);

		Actor ref = peer;
		int r0 = getZone();
		int r1 = ref.getZone();
		// Zone 0 on this actor matches any peer zone; any other zone must match exactly.
		if (r0 != 0 && r0 != r1) {
			return false;
		}

		// Actors more than 100 apart in cooldown2 are never tested further.
		int dz = Math.abs(cooldown2 - ref.cooldown2);
		if (dz > 100) {
			return false;
		}

		int backSpan = animFrames[5];
		int frontSpan = animFrames[5];
		int bodyHeight = animFrames[11];
		int peerBack = ref.animFrames[5];
		int peerFront = ref.animFrames[5];
		int peerHeight = ref.animFrames[11];

		int myPos = frequency;
		int peerPos = ref.frequency;

		int offA = computeOffset(animFrame2, age, ref.animFrame2, ref.age);

		int oA = computeOffset(homeX, baseDirection, ref.homeX, ref.baseDirection);
		int diff = offA - oA;
		// The offset difference is shifted down by 10 bits before it is compared with half of
		// Game.maxGap, e.g. a difference of 20480 scales to 20.
		int diffScaled = Math.abs(diff) >> 10;
		if (diffScaled > Game.maxGap >> 1) {
			return false;
		}

		// Strict tests only accept offA in the range -5120 to 0, and then answer with the
		// doubled-span clearance check alone, without pushing anyone.
		if (strict && (offA > 0 || offA < -5120)) {
			return false;
		}

		if (strict && offA <= 0) {
			return checkClearance(ref, peerBack, peerFront, strict);
		}

		int absHealth = Math.abs(ref.health - health);

		int peerAngle = ref.angle2;

		int c1, c2, c3, c4, c5, c6, c7, c8;
		int leftReach, rightReach, innerReach;
		int negBack, heightA, totalSpan, heightB;

		// A peer in state 0 is treated as a box rotated by its angle2; c1 to c8 are its corner
		// offsets, rounded out of fixed point. The sine of (angle minus a quarter turn) supplies
		// the cosine term.
		if (ref.state == 0) {
			int sinA = GameCanvas.sin(peerAngle);
			int cosA = GameCanvas.sin(peerAngle - GameCanvas.angleQuarter);

			int edgeA = peerHeight * sinA;
			int edgeB = (peerHeight >> 1) * cosA;

			c1 = GameCanvas.roundFixed(edgeA + peerBack * cosA);
			c2 = GameCanvas.roundFixed(edgeA - peerFront * cosA);
			c3 = GameCanvas.roundFixed(edgeB - peerBack * sinA);
			c4 = GameCanvas.roundFixed(edgeB + peerFront * sinA);
			c5 = GameCanvas.roundFixed(peerBack * cosA);
			c6 = GameCanvas.roundFixed(-peerFront * cosA);
			c7 = GameCanvas.roundFixed(-edgeB - peerBack * sinA);
			c8 = GameCanvas.roundFixed(-edgeB + peerFront * sinA);

			int span1 = c1 - c6;
			int span2 = c2 - c5;
			leftReach = -(c3 < c7 ? c3 : c7);
			rightReach = c4 > c8 ? c4 : c8;
			innerReach = span1 > span2 ? span1 : span2;
			negBack = -backSpan;
			heightA = bodyHeight;
			totalSpan = backSpan + frontSpan;
			heightB = bodyHeight;
		} else {
			c1 = 0;
			c2 = 0;
			c3 = -GameCanvas.roundFixed(peerBack);
			c4 = GameCanvas.roundFixed(peerFront);
			c5 = 0;
			c6 = 0;
			c7 = -GameCanvas.roundFixed(peerBack);
			c8 = GameCanvas.roundFixed(peerFront);
			leftReach = -(c3 < c7 ? c3 : c7);
			rightReach = c4 > c8 ? c4 : c8;
			innerReach = 0;
			negBack = -backSpan;
			heightA = bodyHeight;
			totalSpan = backSpan + frontSpan;
			heightB = bodyHeight;
		}

		boolean depthConflict;

		// This branch handles the peer on the positive side of oA, with both offsets still inside
		// the peer's depth reach.
		if (oA >= 0 && oA - innerReach < 0 && offA - innerReach < 0) {
			if (isClearOf(ref, leftReach, rightReach)) {
				if (strict)
					return true;

				if (baseFrequency < ref.baseFrequency) {
					int dx1 = (peerPos - myPos) + c3;
					int dy1 = (-offA) + c1;
					int dx2 = (peerPos - myPos) + c7;
					int dy2 = (-offA) + c5;
					int dx3 = (peerPos - myPos) + c4;
					int dy3 = (-offA) + c2;

					// Each lineClip tests one peer edge against this actor's box; when every
					// tested edge returns 0, no edge crosses the box and the contact is discarded.
					depthConflict = GameCanvas.lineClip(dx1, dy1, dx2, dy2, negBack, heightA, totalSpan, heightB) == 0
							&& GameCanvas.lineClip(dx1, dy1, dx3, dy3, negBack, heightA, totalSpan, heightB) == 0;
					if (depthConflict) {
						return false;
					}

					// The pair is split about the midpoint of their positions, e.g. positions 80
					// and 100 give a midpoint of 90, this actor moves to 90 minus frontSpan, and
					// the peer moves to 90 plus leftReach.
					int mid = (peerPos + myPos) / 2;
					frequency = mid - frontSpan;
					ref.frequency = mid + leftReach;

					// offsetPairs holds the hit codes: column 0 goes to a state 0 peer hit by a
					// state 1 actor, column 1 to the other side. Row 2 is used when this actor is
					// behind by baseFrequency, row 0 when it is ahead.
					if (ref.state == 0 && state == 1) {
						if (!peerLockedHover)
							ref.onHit(offsetPairs[2][0], absHealth, this);
						onHit(offsetPairs[2][1], absHealth, ref);
					} else {
						ref.onHit(offsetPairs[2][1], absHealth, this);
						onHit(offsetPairs[2][1], absHealth, ref);
					}
					return true;
				} else {
					int dx1 = (peerPos - myPos) + c4;
					int dy1 = (-offA) + c2;
					int dx2 = (peerPos - myPos) + c8;
					int dy2 = (-offA) + c6;
					int dx3 = (peerPos - myPos) + c3;
					int dy3 = (-offA) + c1;

					depthConflict = GameCanvas.lineClip(dx1, dy1, dx2, dy2, negBack, heightA, totalSpan, heightB) == 0
							&& GameCanvas.lineClip(dx1, dy1, dx3, dy3, negBack, heightA, totalSpan, heightB) == 0;
					if (depthConflict) {
						return false;
					}

					int mid = (peerPos + frequency) / 2;
					frequency = mid + backSpan;
					ref.frequency = mid - rightReach;

					if (ref.state == 0 && state == 1) {
						if (!peerLockedHover)
							ref.onHit(offsetPairs[0][0], absHealth, this);
						onHit(offsetPairs[0][1], absHealth, ref);
					} else {
						ref.onHit(offsetPairs[0][1], absHealth, this);
						onHit(offsetPairs[0][1], absHealth, ref);
					}
					return true;
				}
			}
		} else if (oA >= 0 && offA - innerReach < 0 && isClearOf(ref, leftReach, rightReach)) {
			if (strict) {
				return true;
			}

			int dx1 = (peerPos - myPos) + c4;
			int dy1 = (-offA) + c2;
			int dx2 = (peerPos - myPos) + c8;
			int dy2 = (-offA) + c6;
			int dx3 = (peerPos - myPos) + c3;
			int dy3 = (-offA) + c1;
			int dx4 = (peerPos - myPos) + c7;
			int dy4 = (-offA) + c5;

			depthConflict = GameCanvas.lineClip(dx1, dy1, dx2, dy2, negBack, heightA, totalSpan, heightB) == 0
					&& GameCanvas.lineClip(dx1, dy1, dx3, dy3, negBack, heightA, totalSpan, heightB) == 0
					&& GameCanvas.lineClip(dx3, dy3, dx4, dy4, negBack, heightA, totalSpan, heightB) == 0;
			if (depthConflict) {
				return false;
			}

			ref.onHit(1, absHealth, this);
			onHit(8, absHealth, ref);
			return true;
		}

		// Mirror of the branch above for the negative side of oA, limited to within bodyHeight
		// below zero.
		if (oA <= 0 && oA > -bodyHeight && offA > -bodyHeight) {
			if (isClearOf(ref, leftReach, rightReach)) {
				if (strict)
					return true;

				if (baseFrequency < ref.baseFrequency) {
					int dx1 = (peerPos - myPos) + c7;
					int dy1 = (-offA) + c5;
					int dx2 = (peerPos - myPos) + c3;
					int dy2 = (-offA) + c1;
					int dx3 = (peerPos - myPos) + c8;
					int dy3 = (-offA) + c6;

					depthConflict = GameCanvas.lineClip(dx1, dy1, dx2, dy2, negBack, heightA, totalSpan, heightB) == 0
							&& GameCanvas.lineClip(dx1, dy1, dx3, dy3, negBack, heightA, totalSpan, heightB) == 0;
					if (depthConflict) {
						return false;
					}

					int mid = (peerPos + frequency) / 2;
					frequency = mid - frontSpan;
					ref.frequency = mid + leftReach;

					if (ref.state == 0 && state == 1) {
						if (!peerLockedHover)
							ref.onHit(offsetPairs[2][0], absHealth, this);
						onHit(offsetPairs[2][1], absHealth, ref);
					} else {
						ref.onHit(offsetPairs[2][1], absHealth, this);
						onHit(offsetPairs[2][1], absHealth, ref);
					}
					return true;
				} else {
					int dx1 = (peerPos - myPos) + c8;
					int dy1 = (-offA) + c6;
					int dx2 = (peerPos - myPos) + c4;
					int dy2 = (-offA) + c2;
					int dx3 = (peerPos - myPos) + c7;
					int dy3 = (-offA) + c5;

					depthConflict = GameCanvas.lineClip(dx1, dy1, dx2, dy2, negBack, heightA, totalSpan, heightB) == 0
							&& GameCanvas.lineClip(dx1, dy1, dx3, dy3, negBack, heightA, totalSpan, heightB) == 0;
					if (depthConflict) {
						return false;
					}

					int mid = (peerPos + frequency) / 2;
					frequency = mid + backSpan;
					ref.frequency = mid - rightReach;

					if (ref.state == 0 && state == 1) {
						if (!peerLockedHover)
							ref.onHit(offsetPairs[0][0], absHealth, this);
						onHit(offsetPairs[0][1], absHealth, ref);
					} else {
						ref.onHit(offsetPairs[0][0], absHealth, this);
						onHit(offsetPairs[0][1], absHealth, ref);
					}
					return true;
				}
			}
		} else if (oA <= 0 && offA > -bodyHeight && isClearOf(ref, leftReach, rightReach)) {
			if (strict)
				return true;

			int dx1 = (peerPos - myPos) + c8;
			int dy1 = (-offA) + c6;
			int dx2 = (peerPos - myPos) + c4;
			int dy2 = (-offA) + c2;
			int dx3 = (peerPos - myPos) + c7;
			int dy3 = (-offA) + c5;
			int dx4 = (peerPos - myPos) + c3;
			int dy4 = (-offA) + c1;

			depthConflict = GameCanvas.lineClip(dx1, dy1, dx2, dy2, negBack, heightA, totalSpan, heightB) == 0
					&& GameCanvas.lineClip(dx1, dy1, dx3, dy3, negBack, heightA, totalSpan, heightB) == 0
					&& GameCanvas.lineClip(dx3, dy3, dx4, dy4, negBack, heightA, totalSpan, heightB) == 0;
			if (depthConflict) {
				return false;
			}

			ref.onHit(8, absHealth, this);
			onHit(1, absHealth, ref);
			return true;
		}

		// No branch matched, so there is no contact and nothing is moved.
		return false;
	}

}
