/**
 * Simulates and draws one object on the track: the player (state 0), a rival (state 1) or a
 * projectile (state 2). Each object is placed by trackSegment, by segmentProgress in 0-1023 and by
 * lateralOffset. tick drives a racer for one step: it runs update for the hit timers, then reads
 * keys or runs the rival pacing and passing logic, and hands the moving to updateMotion.
 * updateMotion runs the move-selection cycle, changes the speed, moves the actor through advance,
 * integrates jumps and classifies the boundary, and tick then ends with collideWithTrack.
 * Projectiles are taken from Game.shotPool by spawnShot, moved by updateShot and freed by
 * releaseShot, and paint reads the drawX, drawAnchorY and drawScale that computeProjection writes.
 * Many fields are static (lean, the popup queue, the steering carry, hoverHeight, the drift
 * timing), so each actor shares one copy of them and one actor's tick can change what the next one
 * reads.
 */
final class Actor {
	/**
	 * Identifier that targetId, shooterId and handOverKind are compared against. It also indexes
	 * Game.runnerTimes for checkpoint splits, and resetPlayers gives the player the last actor
	 * index, actors.length - 1.
	 */
	int kind;
	/**
	 * The no-argument constructor leaves -1, which neither branch of tick handles. releaseShot
	 * only frees SkillManager slots and leaves its particle when the state is 2.
	 */
	int state;               // 0 = player, 1 = rival, 2 = projectile

	/** Active flag; false means the slot is free. */
	boolean active;
	private boolean paused;

	/**
	 * Half-widths read at index 5 plus or minus lean to find the left and right edges of the body.
	 * extents[5] also serves as the span along the lateral axis in the overlap tests, and
	 * extents[11] as the body depth along the track in checkContact. spawnShot fills twelve
	 * entries for every shot.
	 */
	int[] extents;
	/**
	 * Deceleration base for updateMotion, before the terrain, heading and decelScale adjustments
	 * are applied. Phase 3 replaces it with 32000.
	 */
	int baseDecel;
	/**
	 * Steering grip. tick lowers it by the grip-loss percentage of the surface and doubles it to
	 * get the steering step of each tick.
	 */
	int baseGrip;
	/**
	 * Compared in onHit when two rivals bump sideways. Only the one with less energy is moved, by
	 * 100 units.
	 */
	int energy;
	/**
	 * Lowest currentSpeed at which holding a steering key can start a drift.
	 */
	int driftMinSpeed;
	int ammo;

	/** Top speed of each gear. */
	int[] gearSpeeds;
	/**
	 * Divisor for each gear in the acceleration rate of updateMotion. A larger weight makes the
	 * actor climb through that gear's speed span more slowly.
	 */
	int[] weights;

	/**
	 * Static, so it holds the gear of whichever actor last ran updateGear. updateGear compares it
	 * with the new gear to restart or close shiftTimer.
	 */
	static int prevGear;
	/** Current gear: index into gearSpeeds. */
	int gear;

	private boolean dirty;

	/**
	 * Drive phase that tick reads to choose targetSpeed: phases 0, 1 and 3 give a target of 0,
	 * phases 2 and 4 give the gear cap from computeCap. tick sets 1 while key 16 is held or
	 * Game.autoThrottle is on, and 2 otherwise. A crash hit also sets 1, updateMotion uses a 32000
	 * deceleration base in phase 3, and getEffectIndex reacts to phase 1.
	 */
	int phase;

	/**
	 * Speed in the same units as gearSpeeds. updateMotion moves it toward targetSpeed each tick,
	 * and the movement code turns it into forwardStep through computeSpeed.
	 */
	int currentSpeed;
	/** Health at the start of the current tick. */
	int prevSpeed;
	private static int lastSpeedChange;
	/**
	 * Signed speed change worked out on the braking paths of updateMotion. It is negative when the
	 * actor slows toward a zero target.
	 */
	private int speedChange;

	/**
	 * Distance moved along the track this tick, handed to advance. spawnShot passes the source's
	 * value to reset, which moves the new shot that far ahead of the source.
	 */
	private int forwardStep;
	private int offsetX;
	/**
	 * Heading of travel relative to the track direction, clamped to plus or minus Game.ANGLE_40 by
	 * setFacing. On the rival and shot paths its sine gives the lateral motion and its cosine the
	 * forward motion.
	 */
	int facing;
	/**
	 * Heading of the drawn body. It follows facing outside a drift and stays driftAngle away from
	 * it during one. updateSteering derives lean from it.
	 */
	int bodyAngle;
	int direction; // steering direction: -1, 0 or 1

	/**
	 * Drift side, -1 or 1 while a drift runs and 0 otherwise. tick sets it from the steering
	 * direction and clears it once endDrift or airborne is set.
	 */
	int driftSide;

	/**
	 * driftOpening marks the first part of a drift, in which the pull widens driftAngle. endDrift
	 * asks tick to end the drift at the end of the step, after the motion has run.
	 */
	private boolean driftOpening, endDrift, flagC;
	private int tickE, tickF;
	private static int tickG;

	// Track position: segment index, lateral offset and progress within the segment (0-1023)
	int trackSegment;
	/** Value of trackSegment at the start of the current tick. */
	private int prevTrackSegment;
	/** Value of lateralOffset at the start of the current tick. */
	private int prevLateralOffset;
	/**
	 * Sideways position on the track. The wall limits and the lane commands are measured from 0 at
	 * the centre line, negative to the left.
	 */
	int lateralOffset;
	/**
	 * Progress inside trackSegment in 1/1024 steps. The movement code carries values outside
	 * 0-1023 into the neighbouring segments and laps.
	 */
	int segmentProgress;
	/**
	 * bumpDrift is the sideways push left over from a bump, 10 or -10 when set; projectedY is the
	 * ground screen y from computeProjection; homingRate is the scratch lateral rate of a homing
	 * shot; slope is the scaled angle of the current segment after the move.
	 */
	private int bumpDrift, projectedY, homingRate, slope;
	/** Value of segmentProgress at the start of the current tick. */
	private int prevSegmentProgress;
	/** Highest jump height reached in the current jump. */
	private int maxJumpHeight;
	/** Vertical speed of the current jump. */
	int jumpSpeed;
	/** Current jump height. */
	int jumpHeight;
	/**
	 * Index into Game.trackOffsets that paint uses to choose a side or front view. A negative
	 * value skips the body drawing.
	 */
	int trackIndex;
	/**
	 * Lap counter. advance raises it when the segment index wraps forward and lowers it when the
	 * index wraps back.
	 */
	int lap;
	/** Value of lap at the start of the current tick. */
	int prevLap;
	/**
	 * Screen anchor and scale written by computeProjection and read by paint and by the effect
	 * drawing.
	 */
	int drawX, drawAnchorY, drawScale;
	/** True for the tick in which a jump lands. */
	private boolean landed;
	/** Boundary state: 0 = inside, 1 = partly outside, 2 = fully outside, 3 = within the margin. */
	int collisionState;
	/** Side of the boundary that was crossed: 1 = left, 2 = right. */
	int boundarySide;
	/**
	 * Set by onHit. update clears it once actionTimer runs out, and while it is set the flags 256,
	 * 2048 and 4096 stop forward motion in updateMotion.
	 */
	boolean blocked;
	/**
	 * airborne is set by a crash hit (bit 0x10) and makes onHit ignore further hits. crashedOnLeft
	 * records whether the crash happened left of centre; it mirrors the spin drawing and chooses
	 * the sign of the slide in advance.
	 */
	boolean airborne, crashedOnLeft;
	/**
	 * Countdown in ticks for the current hit reaction or crash spin. update takes delta off it
	 * each tick.
	 */
	int actionTimer;
	/**
	 * Code of the last hit reaction from onHit: 256, 512, 1024, 2048, 4096 or 16384. paint shows
	 * the flash frames while it holds one of these, and update resets it to 0.
	 */
	int flags;
	/**
	 * Track segment at which the last pass started, -1 when none.
	 */
	private int passSegment = 0;
	private Actor chainTarget = null;
	/**
	 * Side chosen for passing the racer ahead: 0 moves left, 1 moves right, 2 and 3 record a pass
	 * without a sideways step, and -1 means none.
	 */
	private int passSide = -1;
	/**
	 * Ticks during which key 16 and the steering keys are ignored. A landing sets it to
	 * Labels.inputLockTime.
	 */
	private int inputLockTicks;
	/**
	 * Static, so one value serves every actor: lean is the sprite lean from updateSteering,
	 * driftTime the drift timer, animFrame the index into the flash tables, animFrameMax the loop
	 * length for flag 512.
	 */
	static int driftTime, lean, animFrame, animFrameMax;
	/**
	 * animStep is a per-actor frame counter for rival attack and flash drawing, attackStage the
	 * stage 0-2 of the attack animation, and crashTicks the frames since a crash began.
	 */
	private int animStep, attackStage, crashTicks;
	/**
	 * Set when the actor lands on or drives onto a segment of surface type 6. After 20 crash ticks
	 * it is cleared and the actor respawns further on.
	 */
	boolean crashed;
	/**
	 * prevLean holds lean from before the last change made by updateSteering. score is cleared
	 * whenever an actor with state 0 is reset.
	 */
	static int prevLean, score, paletteTicks;
	/**
	 * trailTimer starts when the drive phase changes to 1 and keeps the trail drawn while
	 * positive. meterTimer counts down while paint draws the meter sprite clipped by it.
	 */
	static int trailTimer, meterTimer;
	/** Round counters that Game clears when a round starts; nothing reads them. */
	static int boostCount, coinCount;
	/** Input flags that Game clears when a round starts; nothing reads them. */
	static boolean leftPressed, rightPressed, firePressed;
	/** Stats that Game interpolates between their min and max values by difficulty. */
	static int topSpeed, acceleration, turnRate;
	static int minSpeed, maxSpeed, minAcceleration, maxAcceleration, minTurnRate, maxTurnRate;
	/** View offsets that Game clears when it resets the camera; nothing reads them. */
	static int viewOffsetX, viewOffsetY;
	/**
	 * Shared popup queue: popupFrame is the frame to draw, or -1 for none, and queuePopup and
	 * clearPopup are the only writers of the frame.
	 */
	private static int popupFrame;
	private static int popupElapsed;
	private static int popupDuration;
	private static boolean popupLoops;
	/**
	 * place is the race rank, 0 for the leader. carId selects the sprite data that activate loads.
	 */
	int place, carId;
	/**
	 * Percentages read from Game.speedPercents by activate. pacePercent scales a rival's target
	 * cap, decelPercent its deceleration and accelPercent its acceleration.
	 */
	private int pacePercent, paletteB, accelPercent;

	/**
	 * Shared sprite sheets: spriteSheet for the player body, popupSprites for the small popups,
	 * bigEffectSprites for the large popups and the trail sprites.
	 */
	static ImageOps spriteSheet, popupSprites;
	static ImageOps bigEffectSprites;
	/**
	 * Animation layers of this actor. applyEffects advances most of them each update and drawHalo
	 * draws them.
	 */
	ActionTimer dazeLayer, auraLayer, frameB, auraHitLayer, frameD;
	TimedSprite comboLostLayer, effects;
	/**
	 * Set while the player's hand-over to the racer one place behind is pending. handOverKind then
	 * holds that racer's kind.
	 */
	boolean handOverPending;
	boolean flagH;

	/**
	 * kills is set to 100 in fixed point when a hand-over or a fixed-target shot ends early.
	 */
	int kills, handOverKind;
	/**
	 * Shared crash-spin layers, advanced in update and drawn by drawLayers.
	 */
	static ActionTimer aimLayer;
	static TimedSprite cursorLayer;

	/**
	 * Shared table that each demo-mode tick zeroes.
	 */
	private static int[] tableD = new int[8];

	/** Current projectile type (-1 if none). */
	int action     = -1;  // move currently selected (-1 = none)
	int nextMove = -1;  // move chosen in advance for the next selection (-1 = none)
	/**
	 * Kind of the staged item: 3, 4 or 5, set by startStage for the moves 0, 3 and 6, and -1 when
	 * nothing is staged.
	 */
	int stagedKind;
	/** Uses left of the staged item. */
	int stagedUses;
	/** Slot index in SkillManager; -1 = none. */
	int lastMove   = -1;

	int routeIndex;

	/**
	 * Pickups collected. It is capped at 10 outside mode 2 and at Game.maxCombo in mode 2, and the
	 * boost keys spend it.
	 */
	int combo = 0;
	/** Set while a projectile is homing in on this actor. */
	private boolean homedOn = false;
	int usesLeft;       // remaining uses of the selected move
	/** Remaining lifetime; the actor is released when it reaches zero. */
	int remainingTime;        // remaining time of the move selection cycle
	/**
	 * Boost countdown. While it is positive, updateMotion multiplies deceleration by 4 and the
	 * acceleration rate by 16.
	 */
	int boostTimer;

	/**
	 * Current mode set by changeMode, 0 for none. The code compares it against 1, 4, 32, 64, 128,
	 * 256, 1024, 2048 and 4096, and lastParam times it out.
	 */
	int effect;
	/** Delay before the next use of a move; 65536 while a staged item has uses left. */
	private int useDelay;
	private int fadeStep;
	/**
	 * fixedTarget is 1 for a shot that loses no lifetime and stops on its target. targetId and
	 * shooterId hold the kind of the target and of the owner, with targetId -1 when there is none.
	 */
	int fixedTarget, targetId, shooterId;
	/**
	 * Row and column pairs of hit codes passed to onHit by checkContact.
	 */
	private static int[][] offsetPairs = { { 4, 2 }, { 128, 2 }, { 2, 4 }, { 64, 4 } };

	/**
	 * Segment flag bits refreshed through Game.updateSegmentFlags at the end of each tick and on
	 * reset.
	 */
	private int flagBits;

	/**
	 * The three scales come from computeDrag in resetPlayers. driftAngle is the gap between facing
	 * and bodyAngle that a running drift keeps.
	 */
	static int decelScale, accelScale, topGearScale, driftAngle;
	private static long seed2;
	/**
	 * Shared steering and throttle state: throttleTicks counts the ticks key 16 is held,
	 * carryDirection records which steering sign steerCarry belongs to, driftHoldTicks is the hold
	 * time needed to start a drift.
	 */
	private static int throttleTicks, carryDirection, driftHoldTicks, limit = 3000, steerCarry, appliedSteerCarry, counter3;
	/**
	 * True while a steering key is held. It halves the player's reduced acceleration rate on
	 * positive-angle segments.
	 */
	private static boolean steerHeld = false;
	/**
	 * Pulse ring state of effect 1024: the ring radius in unscaled units, the number of rings
	 * drawn and the restarts so far.
	 */
	private int ringRadius, ringCount, ringRestarts;
	/**
	 * Set when effect 1024 absorbs a signal or a shot and grants a move. drawHalo then draws each
	 * ring with white borders.
	 */
	private boolean chargeReady;
	/**
	 * Set when an actor respawns after a crash. updateMotion then lifts it and slides it to the
	 * centre instead of moving it normally.
	 */
	boolean exploding;
	private int chargeTimer;

	/**
	 * On a crash it holds the lateral position used at respawn. When the explosion ends it holds
	 * the screen y of the falling sprite, which paint moves up 16 pixels per frame while it stays
	 * positive.
	 */
	public int fallOffset;

	/**
	 * Row of LevelData.moveTable that holds this racer's move uses, durations and delays.
	 * racerIndex 2 also gets lower gravity on the player's charge jumps and is left out of the
	 * aura blast.
	 */
	public int racerIndex;

	/**
	 * Sprite group passed to Effects.drawFrame. Group 44 also uses the shared hoverHeight lift.
	 */
	public int group;

	public int scoreThree;
	public int scoreFour;

	public int cycleLength;

	public String label;

	/**
	 * Flash frame tables for hit reactions, indexed by animFrame: 6 entries for rivals and 10 for
	 * the player.
	 */
	private static int[] animStepsNormal = { 2, 5, 8, 8, 5, 2 };

	private static int[] animStepsPlayer = { 2, 3, 5, 7, 8, 2, 3, 5, 7, 8 };

	/**
	 * Copy of the position of the last state 0 actor that ticked.
	 */
	public static int playerSegment, playerLateralOffset, playerSegmentProgress;

	/**
	 * Shared hover lift of group 44, from 0 to 75. It grows while the actor is below its target
	 * speed.
	 */
	private static int hoverHeight;

	/**
	 * drawLayerA, boostRequested and drawAllLayers are one-shot effect flags: pickups set them,
	 * paint draws the matching timers, and updateMotion clears each flag when its animation
	 * finishes.
	 */
	static boolean drawLayerA;

	static boolean boostRequested;

	static boolean drawAllLayers;

	/**
	 * Marks the caster during move 13 so that the loop over actors skips it.
	 */
	private boolean casting = false;

	/**
	 * chargeCounter counts the ticks of effect 128 before it turns into effect 64. It is static,
	 * so every actor with that effect advances the same count.
	 */
	private static int chargeCounter = 0, thresholdA = GameCanvas.fixedScale / 4, thresholdB = GameCanvas.fixedScale / 2,
			boundA, boundB, boundC, boundD;
	/**
	 * Rival pacing mode, 1 to 4, chosen each tick from the player's progress and place, and -1
	 * until first set.
	 */
	int paceMode = -1;

	/**
	 * Speeds worked out once through Game.speedScaled when the class loads.
	 */
	static final int frameKeyA;
	static final int frameKeyB;
	static final int frameKeyC;
	static final int frameKeyD;
	static final int frameKeyE;
	static final int frameKeyF;

	/**
	 * Floors for the rival target speed in the pace modes 2, 4 and 3.
	 */
	static int modeCounterA, modeCounterB, modeCounterC;
	static {
		int[] patternA = { 0, 80, 10, 120, 10, thresholdA, 80, 10, 100, 10, thresholdB, 80, 10, 60, 10 };

		// 36 and 21 degrees converted to angle steps; with 3600 angle steps they would be 360 and
		// 210.
		boundA = 36 * GameCanvas.angleSteps / 360;
		boundB = 21 * GameCanvas.angleSteps / 360;

		int[] patternB = { (boundA - boundB) * 5, (boundA - boundB) << 3, (boundA - boundB) * 10 };

		// 35 and 19 as fixed-point values.
		boundC = 35 << GameConfig.fixedShift;
		boundD = 19 << GameConfig.fixedShift;

		int[] patternC = { GameCanvas.roundFixed(boundC - boundD) * 5, GameCanvas.roundFixed(boundC - boundD) << 3,
				GameCanvas.roundFixed(boundC - boundD) * 10 };

		frameKeyA = Game.speedScaled(130);
		frameKeyB = Game.speedScaled(150);
		frameKeyC = Game.speedScaled(185);
		frameKeyD = Game.speedScaled(215);
		frameKeyE = Game.speedScaled(195);
		frameKeyF = Game.speedScaled(215);
	}
	/**
	 * Lateral position that a lane command asked the rival to reach, -1 for none.
	 */
	private int laneTarget;

	/**
	 * Set by a roll of randomRange(0, 100) under 10 when a rival is on a curved segment that leads
	 * to a straight one. While it is set the rival moves toward the inside edge on curved
	 * segments, until it reaches a straight segment that leads to a curve.
	 */
	private boolean cuttingInside = false;

	/**
	 * Set while the racer one place ahead of this rival is the player and a passing side was
	 * chosen. It makes the rival shed 0 to 50 speed and skip its inside cut and edge clamp.
	 */
	private boolean playerAhead;

	/**
	 * Latched when actionState becomes nonzero. The next grounded pass of updateMotion then
	 * launches a jump.
	 */
	boolean jumpStarted;
	/**
	 * Jump or action trigger: 1 and 2 from the surface ahead, 3 a charge, 4 a sharp turn, 5 a
	 * shift key press, 6 caught by an effect record, 7 a grab. A landing resets it to 0.
	 */
	int actionState;
	private static int statE, statF, statG;

    private boolean locked;
    int baseY;
    int mass;
    int grip;
    /**
     * Speed that updateMotion moves currentSpeed toward; 0 means braking.
     */
    private int targetSpeed;
    private boolean stalled;
    private boolean freeze2;
    private boolean braking;
    private int idleTime;
    private boolean crashedLeft;
    static int tilt;
    private static boolean slowMotion;
    /**
     * Set to 4096 by a 0x4000 cell. startCharge gives a full jump while it is positive.
     */
    int boostTime;
    /** Set by Game's camera once it has shown the boost effect. */
    boolean boostEffectShown;
    public int model;
    static boolean goalReached;
    /**
     * Set once when an effect record of type 2 or 3 catches the actor.
     */
    boolean caught;

    int[] params;
    static int sharedFrequency;
    /**
     * A nonzero value draws the ground trail just as a running trailTimer does.
     */
    int boostLevel;
    int segment;
    int worldX;
    int worldZ;
    int heightOffset;
    int drawY;
    private boolean enabled;
    static int leanDir;
    static int animTick;
    private int attackPhase;
    private int crashFrames;
    private static int popupPriority;
    static ImageOps actorSprite;
    static ImageOps effectSprites;
    static ImageOps largeEffectSprites;
    ActionTimer primaryShape;
    ActionTimer secondaryShape;
    ActionTimer tertiaryShape;
    int targetKind;
    int variant = -1;
    int badgeType;
    int badgeCount;
    int status;
    private int charge;
    /**
     * paint draws a projectile only when this is 0.
     */
    int hideMode;
    public int spriteGroup;
    /**
     * Frames in the attack ramp and in its looping hold.
     */
    public int attackPhaseLength;
    public int attackLoopLength;
    private static int[] flashFrames = {2, 5, 8, 8, 5, 2};
    private static int[] playerFlashFrames = {2, 3, 5, 7, 8, 2, 3, 5, 7, 8};
    private static int extraHeight;
    static boolean auraEnabled;
    static boolean sparkleEnabled;
    static boolean ringsEnabled;
    /**
     * Keeps a rival on its front frame on curved segments.
     */
    boolean faceForward;

    /**
     * Set when a drift ends. tick then eases facing and bodyAngle back to the segment's turn and
     * clears it once lean is back at 0.
     */
    private boolean driftRecovering;
    private static boolean effectHit;
    /**
     * Percentage applied to a rival's deceleration, read from Game.speedPercents in activate.
     */
    private int decelPercent;
    ActionTimer attackSequence;
    ActionTimer blockLayer;
    /**
     * Remaining time of the current effect in ticks. When it runs out, updateMotion clears effect
     * and attackStage.
     */
    private int lastParam;
    /**
     * Shared: 0 after a gear rise, counting up while the target exceeds speed, and -1 once the
     * window closes or after a gear drop.
     */
    private static int shiftTimer;
    public int spriteSet;

    /**
     * Target value that the steering eases toward.
     */
    private int targetValue;
    /**
     * Ticks that a steering key has been held, compared with driftHoldTicks before a drift can
     * start.
     */
    private int elapsedTicks;
    private int steerValue;
    /**
     * Signed count of ticks in one steering direction: negative for left, positive for right, 0
     * after a change of side.
     */
    private static int steerBias;
    private static boolean wrapMode;
    private static int tickAM;
    /**
     * Set to fixed scale on every player step without a drift; it scales the player's
     * acceleration.
     */
    private static int speedMultiplier;
    /**
     * Set to fixed scale with speedMultiplier; it scales the forward step of the player and of the
     * straight and homing shots.
     */
    private static int regenScale;

    static int sharedState;
    int rankIndex;
    static ImageOps sharedResource;
    int lastSlot;

    int modelIndex;
    int paletteIndex;
    static int previousLevel;
    int targetLevel;
    int speed;
    int previousSpeed;
    int steerInput;
    int position;
    private boolean visible;
    static ImageOps bodySprite;
    static ImageOps shadowSprite;
    ActionTimer engineEffect;
    ActionTimer smokeEffect;
    TimedSprite trailEffects;
    ActionTimer sparkEffect;
    TimedSprite hitEffects;
    static ActionTimer sharedEffect;
    private boolean targeted = false;
    private static int[][] stateTransitions = {{4, 2}, {128, 2}, {2, 4}, {64, 4}};
    int routeTarget = -1;

	private int baseOffset;

	/**
	 * Non-strict wrapper around spansOverlap, using the single span from extents[5] on each
	 * side.
	 */
	private boolean overlaps(Actor peer, int gapBehind, int gapAhead) {
		return spansOverlap(peer, gapBehind, gapAhead, false);
	}

	/**
	 * True when this actor's span along the track reaches the peer's, taking
	 * the given gaps behind and ahead of the peer into account.
	 */
	private boolean spansOverlap(Actor peer, int gapBehind, int gapAhead, boolean strict) {
		// A peer in its respawn explosion never counts as touching.
		if (peer.exploding)
			return false;
		int backSpan = extents[5];
		int frontSpan = extents[5];
		// Strict mode doubles both spans, so an extents[5] of 120 becomes 240 on each side.
		if (strict) {
			backSpan <<= 1;
			frontSpan <<= 1;
		}
		// Only lateral positions are compared here; checkContact handles the distance along the
		// track.
		int myPos = lateralOffset;
		int peerPos = peer.lateralOffset;
		if (myPos == peerPos)
			return true;
		// When prevLateralOffset ordering is the reverse of the current order, the two have passed
		// each other and count as touching regardless of distance.
		if (myPos > peerPos && (prevLateralOffset < peer.prevLateralOffset || myPos - backSpan < peerPos + gapAhead))
			return true;
		// Mirror case: this actor is left of the peer and touches when its right edge passes the
		// peer's left edge less gapBehind. myPos 0, span 120, peerPos 200 and gap 90 give 120 >
		// 110.
		if (myPos < peerPos && (prevLateralOffset > peer.prevLateralOffset || myPos + frontSpan > peerPos - gapBehind))
			return true;
		return false;
	}

	/**
	 * Tests this actor against a peer for contact. Unless strict is set, a
	 * contact pushes both apart along the track and reports the hit to each.
	 */
	private boolean checkContact(Actor peer, boolean strict) {
		// Contact is skipped for the same object, for an inactive actor, and for a crash-spinning
		// actor other than the player.
		if (this == peer || !active || (airborne && state != 0)) {
			return false;
		}

		// When the peer is the player and Game.pendingWarp is positive, a state 1 actor that
		// strikes it still takes its own push while the player gets no hit.
		boolean peerLockedHover = (peer.state == 0) && (Game.pendingWarp > 0);

		Actor ref = peer;
		// getZone returns -1, 0 or 1. An actor inside a zone only touches peers in the same zone,
		// while one in zone 0 can touch any peer.
		int r0 = getZone();
		int r1 = ref.getZone();
		if (r0 != 0 && r0 != r1) {
			return false;
		}

		// Actors more than 100 apart in jumpHeight are never tested further.
		int dz = Math.abs(jumpHeight - ref.jumpHeight);
		// A difference in jumpHeight over 100, such as one actor at 150 and the other on the
		// ground, means no contact.
		if (dz > 100) {
			return false;
		}

		// Both bodies are symmetric about their centre: the back and front spans are both
		// extents[5], and extents[11] is the depth along the track.
		int backSpan = extents[5];
		int frontSpan = extents[5];
		int bodyHeight = extents[11];
		int peerBack = ref.extents[5];
		int peerFront = ref.extents[5];
		int peerHeight = ref.extents[11];

		int myPos = lateralOffset;
		int peerPos = ref.lateralOffset;

		// offA is the signed distance from the peer to this actor along the track, in 1/1024
		// segment units. This actor at segment 5 progress 100 with the peer at segment 4 progress
		// 900 gives 1024 + 100 - 900 = 224.
		int offA = computeOffset(trackSegment, segmentProgress, ref.trackSegment, ref.segmentProgress);

		// oA is the same distance between the positions saved at the start of the tick, so
		// comparing oA with offA shows whether the two crossed during this tick.
		int oA = computeOffset(prevTrackSegment, prevSegmentProgress, ref.prevTrackSegment, ref.prevSegmentProgress);
		int diff = offA - oA;
		// The offset difference is shifted down by 10 bits before it is compared with half of
		// Game.trackLength, e.g. a difference of 20480 scales to 20.
		int diffScaled = Math.abs(diff) >> 10;
		// A change in relative distance larger than half the track means one side wrapped across
		// the lap boundary, and the pair is not compared.
		if (diffScaled > Game.trackLength >> 1) {
			return false;
		}

		// The strict probe used for choosing a passing side only looks at peers up to five
		// segments ahead, with offA between -5120 and 0.
		if (strict && (offA > 0 || offA < -5120)) {
			return false;
		}

		// Every strict call that passes the check above ends here, with the doubled-span lateral
		// test and no push and no hit.
		if (strict && offA <= 0) {
			return spansOverlap(ref, peerBack, peerFront, strict);
		}

		// Speed difference between the two, passed to onHit as its playerHP argument.
		int absHealth = Math.abs(ref.currentSpeed - currentSpeed);

		int peerAngle = ref.bodyAngle;

		int c1, c2, c3, c4, c5, c6, c7, c8;
		int leftReach, rightReach, innerReach;
		int negBack, heightA, totalSpan, heightB;

		// A peer in state 0 is treated as a box rotated by its bodyAngle; c1 to c8 are its corner
		// offsets, rounded out of fixed point. The cosine of (angle minus a quarter turn) supplies
		// the sine term.
		if (ref.state == 0) {
			int cosA = GameCanvas.cos(peerAngle);
			int sinA = GameCanvas.cos(peerAngle - GameCanvas.angleQuarter);

			int edgeA = peerHeight * cosA;
			int edgeB = (peerHeight >> 1) * sinA;

			c1 = GameCanvas.roundFixed(edgeA + peerBack * sinA);
			c2 = GameCanvas.roundFixed(edgeA - peerFront * sinA);
			c3 = GameCanvas.roundFixed(edgeB - peerBack * cosA);
			c4 = GameCanvas.roundFixed(edgeB + peerFront * cosA);
			c5 = GameCanvas.roundFixed(peerBack * sinA);
			c6 = GameCanvas.roundFixed(-peerFront * sinA);
			c7 = GameCanvas.roundFixed(-edgeB - peerBack * cosA);
			c8 = GameCanvas.roundFixed(-edgeB + peerFront * cosA);

			// The two diagonal extents of the rotated box along the track; the larger becomes
			// innerReach, how far the box reaches past the peer's centre.
			int span1 = c1 - c6;
			int span2 = c2 - c5;
			// leftReach and rightReach are how far the box reaches to each side of the peer's
			// centre; overlaps uses them as the gaps.
			leftReach = -(c3 < c7 ? c3 : c7);
			rightReach = c4 > c8 ? c4 : c8;
			innerReach = span1 > span2 ? span1 : span2;
			negBack = -backSpan;
			heightA = bodyHeight;
			totalSpan = backSpan + frontSpan;
			heightB = bodyHeight;
		} else {
			// A peer that is not the player is an axis-aligned box: no depth terms, only its
			// lateral span, so innerReach is 0.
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

		// First case: this actor was level with or ahead of the peer at the start of the tick, and
		// both offsets are inside innerReach. For a box peer innerReach is 0, so only a rotated
		// player peer can enter here.
		if (oA >= 0 && oA - innerReach < 0 && offA - innerReach < 0) {
			if (overlaps(ref, leftReach, rightReach)) {
				if (strict)
					return true;

				// The side test uses the saved lateral positions: this actor was left of the peer,
				// so it ends on the left and the peer on the right.
				if (prevLateralOffset < ref.prevLateralOffset) {
					// The three points are corners of the peer box relative to this actor; the two
					// edges from the first corner are tested against this actor's rectangle.
					int dx1 = (peerPos - myPos) + c3;
					int dy1 = (-offA) + c1;
					int dx2 = (peerPos - myPos) + c7;
					int dy2 = (-offA) + c5;
					int dx3 = (peerPos - myPos) + c4;
					int dy3 = (-offA) + c2;

					// lineClip returning 0 for both edges means neither edge meets the rectangle,
					// so the two only came close and there is no contact.
					depthConflict = GameCanvas.lineClip(dx1, dy1, dx2, dy2, negBack, heightA, totalSpan, heightB) == 0
							&& GameCanvas.lineClip(dx1, dy1, dx3, dy3, negBack, heightA, totalSpan, heightB) == 0;
					if (depthConflict) {
						return false;
					}

					// The pair is split around their midpoint. peerPos 300, myPos 100, frontSpan
					// 120 and leftReach 130 put this actor at 80 and the peer at 330.
					int mid = (peerPos + myPos) / 2;
					lateralOffset = mid - frontSpan;
					ref.lateralOffset = mid + leftReach;

					// offsetPairs holds the hit codes: column 0 goes to a state 0 peer hit by a
					// state 1 actor, column 1 to the other side. Row 2 is used when this actor is
					// behind by prevLateralOffset, row 0 when it is ahead.
					if (ref.state == 0 && state == 1) {
						// offsetPairs[2] is {2, 4} and offsetPairs[0] is {4, 2}. onHit treats code
						// 2 as a bump that pushes right and code 4 as one that pushes left.
						if (!peerLockedHover)
							ref.onHit(offsetPairs[2][0], absHealth, this);
						onHit(offsetPairs[2][1], absHealth, ref);
					} else {
						ref.onHit(offsetPairs[2][1], absHealth, this);
						onHit(offsetPairs[2][1], absHealth, ref);
					}
					return true;
				} else {
					// Mirror case: this actor was right of the peer, so the right-hand corners are
					// tested and it ends up on the right.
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

					// lateralOffset still equals myPos here, so the midpoint is the same as in the
					// other branch.
					int mid = (peerPos + lateralOffset) / 2;
					lateralOffset = mid + backSpan;
					ref.lateralOffset = mid - rightReach;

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
		} else if (oA >= 0 && offA - innerReach < 0 && overlaps(ref, leftReach, rightReach)) {
			// Second case: this actor was level or ahead and has dropped behind within innerReach
			// with lateral overlap. Three edges of the box's near side are tested.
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

			// The peer receives code 1 and this actor code 8. onHit only shakes the screen for
			// these, with no push.
			ref.onHit(1, absHealth, this);
			onHit(8, absHealth, ref);
			return true;
		}

		// Third case: this actor was behind by less than its body depth and still is within it, so
		// the two are side by side along the track.
		if (oA <= 0 && oA > -bodyHeight && offA > -bodyHeight) {
			if (overlaps(ref, leftReach, rightReach)) {
				if (strict)
					return true;

				// Same left and right split as the first case, with the rear corners tested
				// instead.
				if (prevLateralOffset < ref.prevLateralOffset) {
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

					int mid = (peerPos + lateralOffset) / 2;
					lateralOffset = mid - frontSpan;
					ref.lateralOffset = mid + leftReach;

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

					int mid = (peerPos + lateralOffset) / 2;
					lateralOffset = mid + backSpan;
					ref.lateralOffset = mid - rightReach;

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
		} else if (oA <= 0 && offA > -bodyHeight && overlaps(ref, leftReach, rightReach)) {
			if (strict)
				return true;

			// Fourth case: this actor was behind and has now reached into the peer with lateral
			// overlap; all three rear edges are tested.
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

			// The codes are swapped from the second case: the peer gets 8 and this actor 1.
			ref.onHit(8, absHealth, this);
			onHit(1, absHealth, ref);
			return true;
		}

		// No case matched, so the two are apart along the track or sideways.
		return false;
	}

    /**
     * Keeps the actor inside the walls of its segment, then applies each grid cell of the segment
     * and finally the matching Game.effectRecords. The friendly argument is not read. Pushes write
     * prevLateralOffset as well, so checkContact does not see a crossing that a push caused.
     */
    final void collideWithTrack(boolean friendly) {
        // Nothing collides while the game is paused or while the actor is in its respawn
        // explosion.
        if (Game.paused || exploding) {
            return;
        }
        // In game mode 6 only the player reacts to the track.
        if (Game.gameMode == 6 && state != 0) {
            return;
        }
        // half widths of the sprite on both sides, picked by the current lean
        int rightIndex = 5 + lean;
        int leftIndex = 5 - lean;
        int length = extents.length;
        int halfX;
        // An index past either end takes the nearest end entry instead of failing.
        if (rightIndex < 0) {
            halfX = extents[0];
        } else if (rightIndex > length - 1) {
            halfX = extents[length - 1];
        } else {
            halfX = extents[5 + lean];
        }
        int halfY;
        if (leftIndex < 0) {
            halfY = extents[0];
        } else if (leftIndex > length - 1) {
            halfY = extents[length - 1];
        } else {
            halfY = extents[5 - lean];
        }
        // left and right are this actor's edges; lateralOffset 200 with half-widths 100 and 120
        // gives 100 to 320.
        int left = lateralOffset - halfX;
        int right = lateralOffset + halfY;

        // Bits 0 and 1 of the segment flags each narrow the drivable width by one lane on the left
        // or the right side. With trackHalfWidth 1536, laneWidth 512 and edgeOffset 0, bit 0 moves
        // the left limit from -1536 to -1024.
        int block = Game.segmentFlags[trackSegment] & 1;
        int wrap = Game.segmentFlags[trackSegment] >> 1 & 1;
        int leftLimit = -Game.trackHalfWidth + block * Game.laneWidth - Game.edgeOffset;
        int rightLimit = Game.trackHalfWidth - wrap * Game.laneWidth + Game.edgeOffset;
        // Clamping the position to the walls comes before the cell loop, so the left and right
        // extents computed above can be up to one clamp stale for this frame. Hitting a wall while
        // drifting sets endDrift only for the player actor (state 0).
        if (lateralOffset < leftLimit + halfX) {
            lateralOffset = leftLimit + halfX;
            if (state == 0 && driftSide != 0) {
                endDrift = true;
            }
        }
        if (lateralOffset > rightLimit - halfY) {
            lateralOffset = rightLimit - halfY;
            if (state == 0 && driftSide != 0) {
                endDrift = true;
            }
        }

        // busy blocks the goal, the grab and the 0x4000 and 0xA000 cells, which need the actor
        // with no action running.
        boolean busy = actionState != 0;
        // Each segment owns Game.itemsPerRow consecutive cells of Game.itemGrid, starting at
        // trackSegment * itemsPerRow.
        for (int i = 0; i < Game.itemsPerRow; i++) {
            short cell = Game.itemGrid[trackSegment * Game.itemsPerRow + i];
            // The low nibble is the lane column the cell sits in.
            int column = cell & 0xf;
            // the high nibble of a cell selects its behaviour
            int cellType = cell & 0xf000;
            // In hex the cell types are 0x4000, 0xA000, 0x5000, 0x7000 and 0x1000; each handler
            // gets the actor's edges and the cell's column.
            if (cellType == 16384) {
                applyStun(left, right, column);
            } else if (cellType == 40960) {
                checkHazard(left, right, column);
            } else if (cellType == 20480) {
                checkGrab(left, right, column);
            } else if (cellType == 28672) {
                startCharge(left, right, column);
            } else if (cellType == 4096) {
                // projectSprite reports through Game.projectedX and projectedY the lateral span
                // the obstacle covers. They are sorted because either of them may be the lower
                // one.
                if (Game.projectSprite(cell, trackSegment)) {
                    int hitLow = Game.projectedX;
                    int hitHigh = Game.projectedY;
                    int low = Math.min(hitLow, hitHigh);
                    int high = Math.max(hitLow, hitHigh);
                    int overlapLeft = high - left;
                    int overlapRight = right - low;
                    // Only tiles whose low byte is above 2 push the actor out sideways. Pushing
                    // also resets prevLateralOffset so the new position holds. Above the crash speed
                    // and facing threshold, the hit becomes a crash (bit 0x10). Otherwise it is a
                    // side bump, 0x40 from the left or 0x80 from the right.
                    if ((cell & 0xff) > 2) {
                        if (high < 0 && overlapLeft > 0) {
                            lateralOffset = high + halfX;
                            prevLateralOffset = lateralOffset;
                            if (state == 0) {
                                if (currentSpeed > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                    onHit(16, currentSpeed, null);
                                } else {
                                    onHit(64, currentSpeed, null);
                                }
                            }
                            // A bouncing projectile (state 2, action 0) that meets an obstacle
                            // mirrors its facing.
                            if (state == 2 && action == 0) {
                                setFacing(-facing, Game.ANGLE_40);
                            }
                        } else if (low > 0 && overlapRight > 0) {
                            lateralOffset = low - halfY;
                            prevLateralOffset = lateralOffset;
                            if (state == 0) {
                                if (currentSpeed > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                    onHit(16, currentSpeed, null);
                                } else {
                                    onHit(128, currentSpeed, null);
                                }
                            }
                            if (state == 2 && action == 0) {
                                setFacing(-facing, Game.ANGLE_40);
                            }
                        }
                    }
                } else if ((cell & 0xff) == Game.goalTileId) {
                    // A goal only counts once per segment through goalsPassed, and only in game
                    // mode 0.
                    boolean open = Game.goalsPassed[trackSegment] != 1 && Game.gameMode == 0;
                    // The goal is 256 wide, centred on Game.goalPos, or on Game.goalPosAlt when
                    // bit 0x800 is set; a goalPos of 0 gives -128 to 128.
                    int goalStart = ((cell & 0x800) != 0 ? Game.goalPosAlt : Game.goalPos) - 128;
                    int goalEnd = goalStart + 256;
                    // In race kind 3 the goal triggers even while the actor is busy with a jump or
                    // other action.
                    boolean timeTrial = Game.raceKindAt(0) == 3;
                    if (open && (!busy || timeTrial) && rangesOverlap(left, right, goalStart, goalEnd)) {
                        // Effects 1, 4 and 32 pass the goal without the hit; the race kind 3
                        // clean-up below still runs for the player.
                        if (effect != 1 && effect != 4 && effect != 32) {
                            if (state == 0 && Game.raceKindAt(0) == 3) {
                                drawAllLayers = true;
                                Game.playTrack(0, -1, false, 0);
                                Game.effects[0].finish();
                                Game.effects[1].finish();
                                Game.effects[2].finish();
                                Game.effects[3].finish();
                                Game.effects[4].finish();
                                // Halving speed never takes it below speedScaled(40), and it only
                                // happens above speedScaled(80). targetSpeed is kept equal to speed.
                                if (currentSpeed > Game.speedScaled(80)) {
                                    currentSpeed = targetSpeed = Math.max(Game.speedScaled(40), currentSpeed >> 1);
                                }
                            } else if (Game.raceKindAt(0) != 13 || Game.focusSprite.elapsed >= 2600) {
                                // Outside race kind 3, passing the goal is a 0x4000 hit at the
                                // current speed. In race kind 13 it only fires once
                                // Game.focusSprite.elapsed has reached 2600.
                                onHit(16384, currentSpeed, null);
                            }
                            // Race kind 13 never marks the goal passed, so it can hit again on a
                            // later pass.
                            if (Game.raceKindAt(0) != 13) {
                                Game.goalsPassed[trackSegment] = 1;
                            }
                        } else if (state == 0 && Game.raceKindAt(0) == 3) {
                            drawAllLayers = true;
                            Game.playTrack(0, -1, false, 0);
                            Game.effects[0].finish();
                            Game.effects[1].finish();
                            Game.effects[2].finish();
                            Game.effects[3].finish();
                            Game.effects[4].finish();
                            Game.goalsPassed[trackSegment] = 1;
                        }
                    }
                }
            } else if ((cell & 0xf000) == 8192 && Game.isOnEventRow(cell) && Game.cellLap(cell) == Game.player.lap) {
                // Type 0x2000 cells apply only on event rows whose lap matches the player's lap,
                // even when this actor is a rival. Their low byte indexes Game.spriteTable for the
                // current track and row.
                int tile = Game.spriteTable[Game.trackAt(0)][Game.rowAt(0)][cell & 0xff];
                // A tile that projects acts like an obstacle, with no check on its low byte.
                if (Game.projectSprite(tile, trackSegment)) {
                    int low = Game.projectedX;
                    int high = Game.projectedY;
                    int overlapLeft = high - left;
                    int overlapRight = right - low;
                    if (high < 0 && overlapLeft > 0) {
                        lateralOffset = high + halfX;
                        prevLateralOffset = lateralOffset;
                        if (state == 0) {
                            if (currentSpeed > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                onHit(16, currentSpeed, null);
                            } else {
                                onHit(64, currentSpeed, null);
                            }
                        }
                    } else if (low > 0 && overlapRight > 0) {
                        lateralOffset = low - halfY;
                        prevLateralOffset = lateralOffset;
                        if (state == 0) {
                            if (currentSpeed > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                onHit(16, currentSpeed, null);
                            } else {
                                onHit(128, currentSpeed, null);
                            }
                        }
                    }
                } else if ((tile & ~0xffffff) == -16777216) {
                    // object tile: low byte is the object type, then slot and parameter nibbles
                    int objectType = tile & 0xff;
                    // slot is bits 16 to 19 and param bits 20 to 23. The slot's x is -1536 + slot
                    // * 512, so slot 3 sits at 0 and slot 0 at -1536.
                    int slot = (tile & 0xf0000) >> 16;
                    int param = (tile & 0xf00000) >> 20;
                    switch (objectType) {
                        case 1:
                            // Type 1 works for racers only, and in mode 6 only in tutorial stage
                            // 4.
                            if (state != 2 && (Game.gameMode != 6 || Game.tutorialStage == 4)) {
                                int objectX = -1536 + (slot << 9);
                                // Each bit of collected per segment records a slot that has already
                                // been collected, which stops repeat pickups.
                                boolean unclaimed = (Game.collected[trackSegment] & 1 << slot) == 0;
                                // laneTarget and the slot's grab time are reset whenever the actor
                                // passes over this tile, whether it collects it or not.
                                laneTarget = -1;
                                Game.lastGrabTime[slot] = -9999;
                                if (unclaimed && rangesOverlap(left, right, objectX - 128, objectX + 128)) {
                                    if (state == 0) {
                                        drawLayerA = true;
                                        Game.playTrack(0, -1, false, 7);
                                    }
                                    // A new selection cycle of 8192 ticks starts only when no move
                                    // is selected and nothing is staged; a param of 0 to 8 forces
                                    // that move at the end of the cycle.
                                    if (action == -1 && stagedKind == -1) {
                                        remainingTime = 8192;
                                        if (param >= 0 && param < 9) {
                                            nextMove = param;
                                        } else {
                                            nextMove = -1;
                                        }
                                    }
                                    // In this sub-mode the two players swap. Whichever of players
                                    // 0 and 1 is not state 0 becomes actors[0] and is moved 5
                                    // segments ahead, wrapping by trackLength. Game.player then
                                    // goes into actors[1].
                                    if (Game.gameMode == 6 && Game.tutorialStage == 4) {
                                        remainingTime = 8192;
                                        nextMove = 3;
                                        Actor partner = Game.actors[0].state == 0 ? Game.actors[1] : Game.actors[0];
                                        partner.active = true;
                                        partner.trackSegment = (Game.player.trackSegment + 5) % Game.trackLength;
                                        Game.actors[0] = partner;
                                        Game.actors[1] = Game.player;
                                    }
                                    // The shift binds before the &, so this ors in (1 << slot) &
                                    // 0xff.
                                    Game.collected[trackSegment] |= 1 << slot & 0xff;
                                }
                            }
                            break;
                        case 2:
                        case 10: {
                            // In the tutorial, type 2 pickups wait for stage 7 and type 10 pickups
                            // for stage 8.
                            if (objectType == 10 ? Game.gameMode == 6 && Game.tutorialStage < 8 : Game.gameMode == 6 && Game.tutorialStage < 7) {
                                break;
                            }
                            // Type 10 has a reach of 250 instead of 128, adds 10 to combo instead
                            // of 1, and only works during actionState 7, 3 or 2.
                            boolean heart = objectType == 10;
                            if (state != 2) {
                                int objectX = -1536 + (slot << 9);
                                boolean unclaimed = (Game.collectedFlags[trackSegment] & 1 << slot) == 0;
                                int reach = 128;
                                if (heart) {
                                    reach = 250;
                                    if (actionState != 7 && actionState != 3 && actionState != 2) {
                                        break;
                                    }
                                }
                                if (unclaimed && rangesOverlap(left, right, objectX - reach, objectX + reach)) {
                                    if (state == 0) {
                                        boostRequested = true;
                                        Game.playTrack(0, 20, false, heart ? 0 : 15);
                                    }
                                    if (heart) {
                                        combo += 10;
                                        if (Game.gameMode == 6 && Game.tutorialStage == 8) {
                                            Game.bonusMeter = Game.bonusMax;
                                        }
                                    } else {
                                        combo++;
                                    }
                                    // A combo of 8 plus a type 10 pickup gives 18, which is cut
                                    // back to 10 outside mode 2.
                                    if (combo > 10 && Game.gameMode != 2) {
                                        combo = 10;
                                    }
                                    if (combo > Game.maxCombo && Game.gameMode == 2) {
                                        combo = Game.maxCombo;
                                    }
                                    Game.collectedFlags[trackSegment] |= 1 << slot & 0xff;
                                }
                            }
                            break;
                        }
                        // Types 3, 7, 8 and 11 reuse the grid handlers, with the slot taking the
                        // place of the column.
                        case 3:
                            applyStun(left, right, slot);
                            break;
                        case 7:
                            if (Game.gameMode == 6 && Game.tutorialStage < 8) {
                                break;
                            }
                            checkGrab(left, right, slot);
                            break;
                        case 8:
                            startCharge(left, right, slot);
                            break;
                        case 11:
                            checkHazard(left, right, slot);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Without effect records the method ends here.
        if (Game.effectRecords == null) {
            return;
        }
        // effectRecords holds groups of 4 ints: segment and type, position, and two more values
        int removeIndex = -1;
        for (int i = 0; i < Game.effectRecords.length; i += 4) {
            int segment = Game.effectRecords[i] & 0xffff;
            int type = Game.effectRecords[i] >>> 24;
            // A record only acts on this actor's segment, and only once the actor is past progress
            // 400.
            if (trackSegment == segment && segmentProgress > 400) {
                int size = 256;
                // Types 2 and 3 cover 2048 units, types 4 and 5 are ignored, and other types cover
                // 256; each is centred on the record's position.
                switch (type) {
                    case 2:
                    case 3:
                        size = 2048;
                        break;
                    case 4:
                    case 5:
                        continue;
                    default:
                        break;
                }
                int start = -(size >> 1) + Game.effectRecords[i + 1];
                int end = start + size;
                if (rangesOverlap(left, right, start, end)) {
                    // A type 1 record spawns a sprite and is removed after the loop. Model 5
                    // actors leave it alone and end the scan.
                    if (type == 1) {
                        if (model == 5) {
                            break;
                        }
                        Game.addSprite(2, segment, Game.effectRecords[i + 1], Game.effectRecords[i + 2], 0);
                        removeIndex = i;
                    }
                    // A 0x4000 hit with playerHP 0 zeroes a rival's speed in onHit. Types 2 and 3
                    // also catch the actor once, grounding it and setting actionState 6.
                    if (effect != 1 && effect != 4 && effect != 32) {
                        onHit(16384, 0, null);
                        if (type != 2 && type != 3 || caught) {
                            break;
                        }
                        caught = true;
                        jumpHeight = 0;
                        actionState = 6;
                    }
                    break;
                }
            }
        }
        // Removing after the scan keeps the indices valid during the loop; only the last matched
        // record is removed.
        if (removeIndex != -1) {
            Game.effectRecords = Game.removeQuad(Game.effectRecords, removeIndex, 4);
        }
    }

    /**
     * Mode 6 keeps the combo. Without a comboLostLayer the combo is not cleared either.
     */
    private void stopCombo() {
        if (Game.gameMode == 6) {
            return;
        }
        if (comboLostLayer == null) {
            return;
        }
        // The lost-combo animation only starts when the layer is active and there was a combo to
        // lose.
        if (comboLostLayer.active && combo > 0) {
            comboLostLayer.start(29, 2, 3000, 1);
        }
        combo = 0;
    }

    /**
     * Charge zone: launches a charge jump (actionState 3) and sets phase 2, with a jump speed that
     * depends on speed and boost.
     */
    private void startCharge(int startCol, int endCol, int targetCol) {
        // Before the zone check, a player below minimum speed is raised to twice the minimum.
        if (state == 0 && currentSpeed < Game.nearDistance) {
            currentSpeed = targetSpeed = Game.nearDistance << 1;
        }
        // A player already above height 512 gets no new charge.
        if (state == 0 && jumpHeight > 512) {
            return;
        }
        // The zone is 820 units either side of the column's x, which is -1536 + column * 512.
        int center = -1536 + (targetCol << 9);
        if (rangesOverlap(startCol, endCol, center - 820, center + 820)) {
            actionState = 3;
            // limit is 80 percent of this actor's top scaled speed; 1000 gives 800.
            int limit = (getScaledLevelValue() << 3) / 10;
            // Rivals always get the full jump speed. The player gets half of it when below limit
            // with no boostTime left.
            jumpSpeed = 1024 << GameConfig.fixedShift;
            if (state == 0) {
                jumpSpeed = (boostTime <= 0 && currentSpeed < limit ? 512 : 1024) << GameConfig.fixedShift;
            }
            // A slow player with no boost has speed cut to a sixteenth, and the jumpSpeed is then
            // set to that reduced speed, replacing the shifted value assigned above.
            if (state == 0 && boostTime <= 0 && jumpHeight <= 0 && currentSpeed < limit) {
                currentSpeed >>= 4;
                jumpSpeed = currentSpeed;
            }
            // A fast or boosted actor keeps its speed, but no more than speedScaled(150).
            if (boostTime > 0 || currentSpeed >= limit) {
                currentSpeed = Math.min(Game.speedScaled(150), currentSpeed);
            }
            // throttleTicks is static, so any actor that charges clears the player's throttle
            // count.
            throttleTicks = 0;
            phase = 2;
            airborne = false;
        }
    }

    /**
     * Grab zone: an idle actor within 160 units of the column's x gets actionState 7, the highest
     * launch speed in updateMotion; effect 32 blocks it.
     */
    private void checkGrab(int startCol, int endCol, int targetCol) {
        if (effect == 32) {
            return;
        }
        boolean busy = actionState != 0;
        int center = -1536 + (targetCol << 9);
        if (!busy && rangesOverlap(startCol, endCol, center - 160, center + 160) && actionState == 0) {
            actionState = 7;
        }
    }

    /**
     * Cell of type 0x4000: gives an idle actor boostTime 4096 and lifts the player's speed. Mode 6
     * and effect 32 skip it.
     */
    private void applyStun(int startCol, int endCol, int targetCol) {
        if (effect == 32) {
            return;
        }
        if (Game.gameMode == 6) {
            return;
        }
        boolean busy = actionState != 0;
        int halfCell = Game.laneWidth >> 1;
        // The cell centre is measured from the board origin. With laneWidth 512, origin 1536 and
        // column 0, it is 256 - 1536 = -1280.
        int center = halfCell + targetCol * Game.laneWidth - Game.trackHalfWidth;
        // An idle actor crossing the cell gets boostTime. The player is raised to at least
        // speedScaled(135) and gets a shake, a sound and the large popup, priority 999.
        if (!busy && rangesOverlap(startCol, endCol, center - halfCell, center + halfCell)) {
            boostTime = 4096;
            if (state == 0) {
                currentSpeed = Math.max(Game.speedScaled(135), currentSpeed);
                Game.startShake(Game.DURATION_800, 0, 2, 1);
                Game.playTrack(0, 13, false, 0);
                queuePopup(0, Labels.bumpTime >> 1, false, 999);
            }
        }
    }

    /**
     * Cell of type 0xA000: a 0x4000 hit for an idle actor crossing it. Mode 6 skips it, and
     * effects 1 and 32 protect against it.
     */
    private void checkHazard(int startCol, int endCol, int targetCol) {
        if (effect == 1 || effect == 32) {
            return;
        }
        if (Game.gameMode == 6) {
            return;
        }
        boolean busy = actionState != 0;
        int halfCell = Game.laneWidth >> 1;
        int center = halfCell + targetCol * Game.laneWidth - Game.trackHalfWidth;
        // An actor already in a 0x4000 reaction is not hit again.
        if (!busy && rangesOverlap(startCol, endCol, center - halfCell, center + halfCell) && flags != 16384) {
            onHit(16384, currentSpeed, null);
        }
    }

    /**
     * Applies a hit given as a bit mask. Only the first of 0x20, 1, 2, 4, 8, 0x40, 0x80, 0x100,
     * 0x200, 0x400, 0x4000, 0x800 and 0x1000 that is set is handled, while the crash bit 0x10 is
     * tested on its own and combines with any of them. playerHP is a speed read by the 0x4000
     * case, and enemy is the other actor, null for track hits.
     */
    final void onHit(int interactions, int playerHP, Actor enemy) {
        // A crash-spinning actor ignores further hits until update clears airborne.
        if (airborne) {
            return;
        }
        // blocked stays set until actionTimer runs out in update.
        blocked = true;
        airborne = false;
        boolean pushRight = false;
        boolean pushLeft = false;
        // Code 0x20 costs a 25th of speed above speedScaled(50) and gives the player a long shake.
        if ((interactions & 0x20) != 0) {
            if (state == 0) {
                Game.startShake(1000, 1, 0, 4);
            }
            if (currentSpeed > Game.speedScaled(50)) {
                // Losing a 25th: a speed of 1000 becomes 960.
                currentSpeed -= currentSpeed / 25;
            }
            actionTimer = Labels.bumpTime;
        } else if ((interactions & 1) != 0) {
            if (state == 0) {
                Game.startShake(Game.DURATION_250, 1, 0, 2);
            }
        } else if ((interactions & 2) != 0) {
            if (state == 0) {
                queuePopup(0, Labels.bumpTime >> 1, false, 8);
                Game.startShake(Game.DURATION_250, 1, 0, 2);
            }
            // Between two rivals only the one with less energy moves, by 100 units. With any other
            // enemy the push is 200 and is applied only to the player, further down.
            if (enemy != null && enemy.state == 1) {
                if (enemy.energy > energy) {
                    lateralOffset += 100;
                } else {
                    enemy.lateralOffset -= 100;
                }
            } else {
                pushRight = true;
            }
            // A bumpDrift of 10 adds 5 and then 5 more over the next two updates.
            bumpDrift = 10;
            actionTimer = Labels.bumpTime;
        } else if ((interactions & 4) != 0) {
            if (state == 0) {
                queuePopup(1, Labels.bumpTime >> 1, false, 8);
                Game.startShake(Game.DURATION_250, 1, 0, 2);
            }
            if (enemy != null && enemy.state == 1) {
                if (enemy.energy > energy) {
                    lateralOffset -= 100;
                } else {
                    enemy.lateralOffset += 100;
                }
            } else {
                pushLeft = true;
            }
            bumpDrift = -10;
            actionTimer = Labels.bumpTime;
        } else if ((interactions & 8) != 0) {
            if (state == 0) {
                Game.startShake(Game.DURATION_250, 1, 0, 2);
            }
        } else if ((interactions & 0x40) != 0) {
            if (state == 0) {
                queuePopup(0, Labels.bumpTime >> 1, false, 8);
                Game.startShake(Game.DURATION_250, 1, 0, 2);
                pushRight = true;
            }
            if (currentSpeed > Game.speedScaled(50)) {
                currentSpeed -= currentSpeed / 25;
            }
            actionTimer = Labels.bumpTime;
        } else if ((interactions & 0x80) != 0) {
            if (state == 0) {
                queuePopup(1, Labels.bumpTime >> 1, false, 8);
                Game.startShake(Game.DURATION_250, 1, 0, 2);
                pushLeft = true;
            }
            if (currentSpeed > Game.speedScaled(50)) {
                currentSpeed -= currentSpeed / 25;
            }
            actionTimer = Labels.bumpTime;
        } else if ((interactions & 0x100) != 0) {
            // Flags 256, 512 and 1024 set a reaction time from Labels.hitTime, the last two an
            // eighth of it.
            flags = 256;
            actionTimer = Labels.hitTime;
        } else if ((interactions & 0x200) != 0) {
            flags = 512;
            actionTimer = Labels.hitTime >> 3;
        } else if ((interactions & 0x400) != 0) {
            flags = 1024;
            actionTimer = Labels.hitTime >> 3;
        } else if ((interactions & 0x4000) != 0) {
            // A 0x4000 hit ends the combo and uses up one staged item without the block flash.
            stopCombo();
            flags = 16384;
            actionTimer = Labels.bumpTime;
            animFrame = 0;
            // Passing playerHP 0 zeroes the speed of any actor other than the player. Otherwise
            // speed is halved only when it is above speedScaled(80) and above half of playerHP.
            if (playerHP == 0 && this != Game.player) {
                currentSpeed = targetSpeed = Game.speedScaled(0);
            } else if (currentSpeed > Game.speedScaled(80) && currentSpeed > playerHP >> 1) {
                currentSpeed = targetSpeed = Math.max(Game.speedScaled(40), currentSpeed >> 1);
            }
            spendStagedUse(false);
        } else if ((interactions & 0x800) != 0) {
            flags = 2048;
            actionTimer = Labels.stunTime;
        } else if ((interactions & 0x1000) != 0) {
            flags = 4096;
            actionTimer = Labels.stunTime;
        }
        // The crash bit is tested after the others.
        if ((interactions & 0x10) != 0) {
            // crashedOnLeft records which side of centre the crash happened on. actionTimer then
            // counts down the crash recovery in update.
            crashedOnLeft = lateralOffset < 0;
            airborne = true;
            actionTimer = Labels.crashTime;
            phase = 1;
            if (state == 0) {
                Game.startShake(GameCanvas.randomRange(0, 1000), 0, 2, 4);
                aimLayer.finish();
                cursorLayer.restart();
            }
        }
        // Player-only follow-up: the side push is applied, a drift ends when the other actor is
        // known and not a rival, and a sound and vibration play unless the game is paused.
        if (state == 0) {
            if (driftSide != 0 && enemy != null && enemy.state != 1) {
                endDrift = true;
            }
            if (pushRight) {
                lateralOffset += 200;
            }
            if (pushLeft) {
                lateralOffset -= 200;
            }
            if (!Game.paused) {
                Game.playTrack(0, -1, false, 0);
                if (Game.vibrationEnabled) {
                    GameCanvas.vibrate(100);
                }
            }
        }
    }

    /**
     * Per-tick timers that tick runs before anything else.
     */
    final void update(int delta) {
        // While crash-spinning, actionTimer counts down and stops at exactly 0.
        if (airborne) {
            if (actionTimer > delta) {
                actionTimer -= delta;
            } else {
                actionTimer = 0;
            }
            if (state == 0) {
                // Each tick removes about a tenth of speed, scaled by min(2 * delta,
                // GameCanvas.maxStep) in fixed point. A negative delta removes nothing.
                int step = Math.max(delta << 1, 0);
                currentSpeed = currentSpeed + (Math.min(step, GameCanvas.maxStep) * (-currentSpeed / 10) >> GameConfig.fixedShift);
                // facing loses half of itself each tick, so the spin straightens out.
                facing -= facing >> 1;
                // When the spin ends the player is stopped and straightened, and all hit state and
                // the popup are cleared.
                if (actionTimer == 0) {
                    currentSpeed = 0;
                    targetSpeed = 0;
                    facing = 0;
                    blocked = false;
                    airborne = false;
                    actionTimer = 0;
                    flags = 0;
                    clearPopup();
                }
                aimLayer.advance(delta);
                cursorLayer.advance(delta);
                // Hits and spins count as activity for Game.idleTimer.
                Game.idleTimer = 0;
            }
        } else if (actionTimer > 0) {
            // Outside a spin the hit reaction ends once actionTimer reaches 0 or less, clearing
            // flags and blocked.
            actionTimer -= delta;
            if (actionTimer <= 0) {
                flags = 0;
                blocked = false;
            }
            if (state == 0) {
                Game.idleTimer = 0;
            }
        }
        // sideways drift left over from a bump
        if (bumpDrift != 0) {
            lateralOffset += bumpDrift > 0 ? 5 : -5;
            bumpDrift += bumpDrift > 0 ? -5 : 5;
        }
        // The two SkillManager timers advance with the player, and each is restarted whenever it
        // reports active.
        if (state == 0) {
            if (SkillManager.topTimer != null) {
                SkillManager.topTimer.advance(delta);
                if (SkillManager.topTimer.active) {
                    SkillManager.topTimer.restart();
                }
            }
            if (SkillManager.bottomTimer != null) {
                SkillManager.bottomTimer.advance(delta);
                if (SkillManager.bottomTimer.active) {
                    SkillManager.bottomTimer.restart();
                }
            }
        }
        if (Game.focusSprite != null && state == 0) {
            // On track 5 focusSprite advances only on frames where frameCount % 10 is 8 or 9.
            if (Game.trackAt(0) == 5 && Game.frameCount % 10 < 8) {
                return;
            }
            if (Game.frameTick2 == 42) {
                Game.focusSprite.advance(delta);
            }
        }
    }

    /**
     * Strict overlap of two ranges: touching ends do not count, and two identical ranges return
     * false because every test is strict. 0-10 against 5-15 is true through the second test.
     */
    private static boolean rangesOverlap(int startA, int endA, int startB, int endB) {
        // The longer range becomes range 1, so the containment test only has to check one
        // direction.
        boolean aLonger = endA - startA >= endB - startB;
        int rs1 = aLonger ? startA : startB;
        int re1 = aLonger ? endA : endB;
        int rs2 = aLonger ? startB : startA;
        int re2 = aLonger ? endB : endA;
        return rs1 < re2 && re1 > re2
                || re1 > rs2 && rs1 < rs2
                || re1 > re2 && rs1 < rs2;
    }

    /**
     * Perspective projection of the actor's world position to screen coordinates.
     * Sets drawX / drawAnchorY (sprite anchor), projectedY (ground point) and drawScale.
     * Returns false when the actor lies behind the camera.
     */
    final boolean computeProjection(int camIndex) {
        int dist;
        int screenX;
        // The camera-mode clause passes for any mode, so the rotated-camera path depends on the
        // actor being the player, on the race state, and on the camera segment's type not being 39
        // or 40.
        if (state == 0
                && (!Game.raceFinished || Game.raceKindAt(0) != 0 && Game.raceKindAt(0) != 2)
                && (Game.getCameraMode() != 0 || Game.getCameraMode() == 0)
                && Game.segmentType(Game.cameraSegment) != 39
                && Game.segmentType(Game.cameraSegment) != 40) {
            // normal track actor: project via the rotated camera
            Game.advanceSegments(lateralOffset, segmentProgress, trackSegment, Game.cameraSegment);
            // The angle to the actor is measured from the camera heading plus yaw; dist here is
            // the set follow distance, not the distance from camera to actor.
            int dx = Game.outX - Game.cameraX;
            int dz = Game.outY - Game.cameraZ;
            int angle = GameCanvas.atan2(dz, dx) - (Game.cameraAngle + Game.cameraYaw);
            dist = Game.followDistance + Game.extraFollowDistance;
            if (dist <= 0) {
                return false;
            }
            // cos(angle - quarter turn) is the sine of the angle, which gives the sideways offset.
            screenX = GameCanvas.roundFixed(GameCanvas.cos(angle - GameCanvas.angleQuarter) * dist);
        } else {
            // forced even so the projected centre lands on a whole pixel
            if ((dist = GameCanvas.roundFixed(Game.camDepthScale[camIndex] * segmentProgress) + Game.pointY[camIndex] + 1 >> 1 << 1) <= 0) {
                return false;
            }
            // The camera tables for this index give per-progress slopes for x, y and depth plus
            // base points.
            screenX = GameCanvas.roundFixed(Game.camXScale[camIndex] * segmentProgress) + lateralOffset + Game.pointX[camIndex];
        }
        int screenY = GameCanvas.roundFixed(Game.camYScale[camIndex] * segmentProgress) + Game.pointZ[camIndex];
        // Perspective divide: a focalLength of 200, screenX 50 and dist 100 put the centre 100
        // pixels right of CENTER_X.
        int cx = Game.CENTER_X + screenX * Game.focalLength / dist;
        int groundY = Game.horizonY - screenY * Game.focalLength / dist;
        int sy;
        // jumpHeight raises the sprite anchor, while groundY keeps the ground point.
        if (jumpHeight == 0) {
            sy = groundY;
            // Sprite group 44 is lifted by the shared hoverHeight even when the actor has no
            // height offset of its own.
            if (group == 44) {
                int y = screenY + hoverHeight;
                sy = Game.horizonY - y * Game.focalLength / dist;
            }
        } else {
            int y = screenY + jumpHeight;
            sy = Game.horizonY - y * Game.focalLength / dist;
        }
        int nearDist = Game.followDistance;
        int scale;
        // Past the near distance, 40 is taken off before the scale is computed, so far actors are
        // drawn slightly larger than their plain depth gives. If that subtraction falls below the
        // near distance, the fixed minimum scale is used instead. Within the near distance the
        // scale is 1087 shifted by fixedShift, divided by the unchanged depth.
        if (dist > nearDist) {
            dist -= 40;
            if (dist < nearDist) {
                scale = GameCanvas.fixedScale;
            } else {
                scale = (1087 << GameConfig.fixedShift) / dist;
            }
        } else {
            scale = (1087 << GameConfig.fixedShift) / dist;
        }
        this.drawX = cx;
        this.drawAnchorY = sy;
        this.projectedY = groundY;
        this.drawScale = scale;
        return true;
    }

    /**
     * Draws the actor according to its state (player, rival or projectile),
     * together with its effects, popups and badges.
     */
    final void paint() {
        switch (state) {
            case 0: {
                // A nonzero camera mode leaves the player undrawn.
                if (Game.getCameraMode() != 0 && Game.getCameraMode() != 0) {
                    if (Game.getCameraMode() == 0) {
                        return;
                    }
                    break;
                }
                int x = drawX;
                int y = drawAnchorY;
                // The meter sprite shows a part of its width that grows as meterTimer falls from
                // Layout.meterHeight to 0.
                if (meterTimer > 0) {
                    drawClippedSprite(Game.sprites[0], 0, x, y, Layout.meterHeight - meterTimer, Layout.meterHeight);
                }
                // red-alert screen flash
                if (Game.flashTimer > 0 && (Game.flashTimer / Game.flashDuration % 2 == 1 || Game.flashTimer < Game.flashMin)) {
                    GameCanvas.currentGraphics.setColor(Integer.MIN_VALUE);
                    GameCanvas.fillRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                }
                // The ground trail is drawn before the body, and only on the ground, while moving
                // and outside effect 32.
                if (jumpHeight == 0 && effect != 32 && (trailTimer > 0 || boostLevel != 0) && currentSpeed > 0) {
                    drawTrail(2, 0);
                }
                // The body frame is lean + 5, so lean -4 to 4 gives frames 1 to 9.
                int sheet = 0;
                int frame = lean + 5;
                // A lean that flips straight from -1 to 1 or back is drawn centred for one frame
                // and reset to 0.
                if (lean == 1 && prevLean == -1 || lean == -1 && prevLean == 1) {
                    lean = 0;
                    frame = 5;
                }
                if (effect == 32) {
                    // Effect 32 replaces the body with the attack animation: stage 0 ramps up on
                    // sheet 3, stage 1 holds on sheet 4 with frame 0, 2 or 3 picked by lean, and
                    // stage 2 plays sheet 3 again.
                    int phaseLength = attackPhaseLength;
                    // attack animation: ramp-up, looping hold, retract
                    if (attackStage == 0) {
                        sheet = 3;
                        if (animFrame >= phaseLength) {
                            attackStage++;
                            animFrame = 0;
                        }
                        frame = animFrame;
                    }
                    if (attackStage == 1) {
                        animFrame %= attackLoopLength;
                        sheet = 4;
                        // The hold ends once the effect has fewer than 2457 ticks left.
                        if (lastParam < 2457) {
                            attackStage++;
                            animFrame = 0;
                        }
                        if (lean > 1) {
                            frame = 3;
                        } else if (lean < -1) {
                            frame = 2;
                        } else {
                            frame = 0;
                        }
                    }
                    if (attackStage == 2) {
                        sheet = 3;
                        // At the end of the retract the effect ends, and in mode 4 or with menu
                        // choice 4 Game is told.
                        if (animFrame >= phaseLength) {
                            lastParam = 0;
                            effect = 0;
                            attackStage = 0;
                            animFrame = 0;
                            if (!Game.raceFinished && (Game.gameMode == 4 || Game.menuChoices[0] == 4)) {
                                Game.notifyAttackEnd();
                            }
                        }
                        frame = animFrame;
                    }
                    // frameOf turns the sheet and step into a frame number of the main sheet.
                    frame = spriteSheet.frameOf(sheet, frame);
                }
                // These flag values override the pose with a flash table indexed by animFrame.
                // animFrame must stay below the table length, which is 10 for the player and 6 for
                // others.
                if (flags == 16384 || flags == 1024 || flags == 512 || flags == 2048 || flags == 4096) {
                    int[] table;
                    if (this == Game.player) {
                        table = animStepsPlayer;
                    } else {
                        table = animStepsNormal;
                    }
                    frame = table[animFrame];
                }
                // Frames 0 to 10 have a matching overlay frame 11 higher, which blinks every other
                // pair of frames while moving.
                int overlayFrame = -1;
                if (frame >= 0 && frame <= 10) {
                    overlayFrame = frame + 11;
                }
                boolean blinkOverlay = Game.frameTick2 == 42 && (Game.frameCounter & 2) == 0 && overlayFrame > 0 && currentSpeed > 0;
                int palette;
                // Effect 64 draws with palette 3.
                if (effect == 64) {
                    palette = 3;
                } else {
                    palette = 0;
                }
                // background effects behind the sprite
                if (drawLayerA && !crashed && !exploding) {
                    SkillManager.rightTimer.draw(x, y, drawScale, 0);
                }
                if (boostRequested && !crashed && !exploding) {
                    SkillManager.centerTimer.draw(x, y, drawScale, 0);
                }
                if (drawAllLayers) {
                    Game.effects[0].draw(x, y, drawScale, 0);
                    Game.effects[1].draw(x, y, drawScale, 0);
                    Game.effects[2].draw(x, y, drawScale, 0);
                    Game.effects[3].draw(x, y, drawScale, 0);
                    Game.effects[4].draw(x, y, drawScale, 0);
                }
                int spriteY = y;
                if (airborne && effect != 32) {
                    drawLayers(x, spriteY);
                } else {
                    // Effects.drawFrame is used for scaled drawing and after a crash; otherwise
                    // the sheet is drawn directly at its native size.
                    boolean scaled = isScaled() || crashed;
                    if (flags == 16384) {
                        scaled = true;
                    }
                    if (scaled) {
                        Effects.setPalette(palette);
                        if (crashed) {
                            // crash: shrink the sprite each frame, then respawn on the next segment
                            crashTicks++;
                            if (crashTicks == 0) {
                                crashTicks = 1;
                            }
                            // For the player the crash countdown runs here in paint: the scale is
                            // divided by the tick count, half size on tick 2 and a tenth on tick
                            // 10.
                            drawScale /= crashTicks;
                            spriteY += 8;
                            if (crashTicks == 20) {
                                int next = trackSegment;
                                // pairBytes holds two entries per segment, and the odd entry is
                                // compared with 6. Segments whose entry is 6 are skipped, so the
                                // respawn never lands on one. The loop only ends if a segment with
                                // another value lies ahead.
                                do {
                                    if (++next >= Game.trackLength) {
                                        next = 0;
                                        lap++;
                                    }
                                } while (Game.pairBytes[(next << 1) + 1] == 6);
                                // After 20 frames the actor respawns at rest on the new segment,
                                // at the lateral position kept in fallOffset.
                                trackSegment = next;
                                currentSpeed = 0;
                                targetSpeed = 0;
                                facing = 0;
                                lateralOffset = fallOffset;
                                crashed = false;
                                // This reset is the no-argument one: it stops the combo, clears
                                // the effect and spends a staged use. exploding then starts the
                                // rise in updateMotion.
                                reset();
                                exploding = true;
                            }
                        }
                        if (effect == 4) {
                            Effects.setPalette(1);
                        }
                        // Body, steering overlay from getEffectIndex and blink overlay all use the
                        // palette set above; Effects.reset restores it afterwards.
                        Effects.drawFrame(group, frame, drawScale, x, spriteY, 0);
                        int effect;
                        if ((effect = getEffectIndex()) >= 0) {
                            Effects.drawFrame(group, effect, drawScale, x, spriteY, 0);
                        }
                        if (blinkOverlay) {
                            Effects.drawFrame(group, overlayFrame, drawScale, x, spriteY, 0);
                        }
                        Effects.reset();
                    } else if (effect == 4) {
                        Effects.setPalette(1);
                        Effects.drawFrame(group, frame, drawScale, x, spriteY, 0);
                        int effect;
                        if ((effect = getEffectIndex()) >= 0) {
                            Effects.drawFrame(group, effect, drawScale, x, spriteY, 0);
                        }
                        if (blinkOverlay) {
                            Effects.drawFrame(group, overlayFrame, drawScale, x, spriteY, 0);
                        }
                        Effects.reset();
                    } else {
                        // Effect 1 switches the sheet palette between 0 and 1 on each paint,
                        // except when frameTick2 is 33 or 34.
                        if (effect == 1 && effect != 64 && Game.frameTick2 != 33 && Game.frameTick2 != 34) {
                            // blink by toggling the sheet palette
                            if (spriteSheet.getPalette() != 1) {
                                spriteSheet.setPalette(1);
                            } else {
                                spriteSheet.setPalette(0);
                            }
                        } else {
                            spriteSheet.setPalette(palette);
                        }
                        spriteSheet.drawFrame(GameCanvas.currentGraphics, frame, x, spriteY, 0, 0, 0);
                        int effect;
                        if ((effect = getEffectIndex()) >= 0) {
                            spriteSheet.drawFrame(GameCanvas.currentGraphics, effect, x, spriteY, 0, 0, 0);
                        }
                        if (blinkOverlay) {
                            spriteSheet.drawFrame(GameCanvas.currentGraphics, overlayFrame, x, spriteY, 0, 0, 0);
                        }
                    }
                }
                // explosion animation (3-frame pulse)
                if (exploding) {
                    // frameCounter / 8 % 3 changes the explosion frame every 8 frames.
                    Effects.drawFrame(28, Game.frameCounter / 8 % 3, drawScale, drawX, drawAnchorY - spriteSheet.frameHeight(5) / 2, 0);
                } else if (fallOffset > 0) {
                    // After the explosion fallOffset is a screen y; the sprite moves up 16 pixels
                    // per paint until it reaches 0.
                    fallOffset -= 16;
                    Effects.drawFrame(28, Game.frameCounter / 8 % 3, drawScale, drawX, fallOffset, 0);
                }
                // Popups, the trail lines and the halo are only drawn while the race runs.
                if (!Game.raceFinished) {
                    drawTrail(0, 0);
                    // The popup is anchored at layer 0 or 1 of the body frame, scaled like the
                    // body.
                    if (popupFrame >= 0) {
                        int effectFrame = 5 + lean;
                        int effectLayer = popupFrame == 0 ? 0 : 1;
                        if (isScaled()) {
                            int pivotX = spriteSheet.frameX(effectFrame, effectLayer);
                            int pivotY = spriteSheet.frameY(effectFrame, effectLayer);
                            x += GameCanvas.roundFixed(pivotX * drawScale);
                            y += GameCanvas.roundFixed(pivotY * drawScale);
                        } else {
                            x += spriteSheet.frameX(effectFrame, effectLayer);
                            y += spriteSheet.frameY(effectFrame, effectLayer);
                        }
                    }
                    // small popup at the actor, large popup above the player
                    if (popupFrame >= 0 && popupPriority < 999) {
                        drawClippedSprite(popupSprites, popupFrame, x, y, popupElapsed, popupDuration);
                    }
                    // The large popup is drawn 30 pixels below the player's anchor.
                    int playerX = Game.player.drawX;
                    int playerY = Game.player.drawAnchorY + 30;
                    if (popupFrame >= 0 && popupPriority >= 999) {
                        drawClippedSprite(bigEffectSprites, popupFrame, playerX, playerY, popupElapsed, popupDuration);
                    }
                    drawHalo();
                }
                // Staged item icons: kinds 2 and 5 use column 25 row 21, the others column 30 row
                // 19, and kind 4 draws the SkillManager timer.
                if (!Game.raceFinished && stagedKind != -1) {
                    int iconRow = 19;
                    int iconCol = 30;
                    switch (stagedKind) {
                        case 2:
                            iconCol = 25;
                            iconRow = 21;
                            break;
                        case 3:
                            iconRow = 19;
                            iconCol = 30;
                            break;
                        case 5:
                            iconCol = 25;
                            iconRow = 21;
                            break;
                        default:
                            break;
                    }
                    // One icon per remaining use, 8 scaled units apart, starting 33 below the
                    // anchor: 33, 41, 49.
                    for (int n = 0; n < stagedUses; n++) {
                        int offsetX = lean * -8;
                        if (stagedKind == 4) {
                            SkillManager.extraTimer.draw(drawX + GameCanvas.roundFixed(offsetX * drawScale), drawAnchorY + GameCanvas.roundFixed(((n + 1 << 3) + 25) * drawScale), drawScale,
                                    0);
                        } else {
                            Renderer.drawFrame(iconCol, iconRow, drawScale, drawX + GameCanvas.roundFixed(offsetX * drawScale),
                                    drawAnchorY + GameCanvas.roundFixed(((n + 1 << 3) + 25) * drawScale), 0, false);
                        }
                    }
                    return;
                }
                break;
            }
            case 1: {
                // During the player's hand-over, the rival it targets is pinned to the horizontal
                // screen centre.
                if (this.kind == Game.player.handOverKind && Game.player.handOverPending) {
                    this.drawX = Game.CENTER_X;
                }
                // Rivals always go through Effects.drawFrame, so scaling applies at any distance.
                int scale = this.drawScale;
                int y = this.drawAnchorY;
                int x = this.drawX;
                draw: {
                    if (airborne && effect != 32) {
                        drawLayers(x, y);
                    } else {
                        boolean straight = true;
                        int curve = 0;
                        // The rival is drawn sideways only on segments whose total bend is at
                        // least ANGLE_15.
                        if (Game.segmentTurns[trackSegment] != 0) {
                            straight = false;
                            int bend;
                            if ((bend = Game.bendTotal(trackSegment)) < 0) {
                                bend = -bend;
                            }
                            if (bend < Game.ANGLE_15) {
                                straight = true;
                            }
                            curve = Game.bendTotal(trackSegment);
                        }
                        int frame;
                        boolean flip;
                        // On a bend the rival shows side frame 2, flipped by the bend's sign. It
                        // shows front frame 5 when it is within sideViewAngle of the camera and
                        // within 50 + 10 * trackIndex of the player sideways, which is 70 for
                        // trackIndex 2.
                        if (!straight && !faceForward) {
                            int track;
                            if ((track = trackIndex) < 0) {
                                // A negative trackIndex skips the body, the halo and the
                                // explosion; the staged icon below is still drawn.
                                break draw;
                            }
                            int laneOffset = Game.trackOffsets[track] - Game.cameraAngle - Game.cameraYaw;
                            int gap = lateralOffset - Game.player.lateralOffset;
                            if (Math.abs(laneOffset) < Labels.sideViewAngle) {
                                if (Math.abs(gap) >= 50 + track * 10) {
                                    frame = 2;
                                    flip = curve < 0;
                                } else {
                                    frame = 5;
                                    flip = false;
                                }
                            } else {
                                frame = 2;
                                flip = curve < 0;
                            }
                        } else {
                            frame = 5;
                            flip = false;
                        }
                        Effects.setPalette(0);
                        // Same shrink as the player's crash; for rivals the respawn count runs in
                        // tick.
                        if (crashed) {
                            if (crashTicks == 0) {
                                crashTicks = 1;
                            }
                            scale /= crashTicks;
                            y += 8;
                        }
                        // Without a hit flag the rival shows its attack animation under effect 32,
                        // or its normal frame.
                        if (flags != 16384 && flags != 1024 && flags != 512 && flags != 2048 && flags != 4096) {
                            if (effect == 32) {
                                int phaseLength = attackPhaseLength;
                                int sheet = 0;
                                if (attackStage == 0) {
                                    sheet = 3;
                                    if (animStep >= phaseLength) {
                                        attackStage++;
                                    }
                                }
                                if (attackStage == 1) {
                                    animStep %= attackLoopLength;
                                    sheet = 4;
                                    if (lastParam < 2457) {
                                        attackStage++;
                                    }
                                    // The hold loop keeps only frames 0 and 1.
                                    animStep &= 1;
                                }
                                if (attackStage == 2) {
                                    sheet = 3;
                                    if (animStep >= phaseLength) {
                                        lastParam = 0;
                                        effect = 0;
                                        attackStage = 0;
                                    }
                                }
                                frame = spriteSheet.frameOf(sheet, animStep);
                                if (effect == 4) {
                                    Effects.setPalette(0);
                                    Effects.drawFrame(group, frame, scale, x, y, flip ? 1 : 0);
                                    Effects.setPalette(0);
                                } else {
                                    Effects.drawFrame(group, frame, scale, x, y, flip ? 1 : 0);
                                }
                                Effects.setPalette(0);
                            } else if (effect == 4) {
                                Effects.setPalette(0);
                                Effects.drawFrame(group, frame, scale, x, y, flip ? 1 : 0);
                                Effects.setPalette(0);
                            } else {
                                Effects.drawFrame(group, frame, scale, x, y, flip ? 1 : 0);
                            }
                        } else {
                            // Hit flags switch between frames 2 and 5 by the parity of animStep;
                            // flags 512 and 4096 use the transformed draw.
                            int flashFrame;
                            if ((animStep & 1) == 0) {
                                flashFrame = 2;
                            } else {
                                flashFrame = 5;
                            }
                            if (flags != 512 && flags != 4096) {
                                if (effect == 4) {
                                    Effects.setPalette(0);
                                    Effects.drawFrame(group, flashFrame, scale, x, y, flip ? 1 : 0);
                                    Effects.setPalette(0);
                                } else {
                                    Effects.drawFrame(group, flashFrame, scale, x, y, flip ? 1 : 0);
                                }
                            } else {
                                Effects.drawFrameTransformed(group, flashFrame, scale, x, y, flip ? 1 : 0, false, -1, true);
                            }
                        }
                        if (Game.frameTick2 == 42 && (Game.frameCounter & 2) == 0) {
                            Effects.drawFrame(group, frame + 11, scale, x, y, flip ? 1 : 0);
                        }
                        Effects.reset();
                        // place number, shown while this actor is not ahead of the player
                        if (!Game.raceFinished && place <= Game.player.place) {
                            int number = place;
                            // The place number comes from sprite sheet 14, centred over the sprite
                            // and placed above the body's height at this scale.
                            int width = Game.sprites[14].frameWidth(number + 0);
                            int height = Game.sprites[14].frameHeight(0);
                            int textY = y - Effects.getFrameHeight(group, frame, 1, scale) - height;
                            Game.measureSpriteWidth(Game.sprites[14], 0, number, x - (width >> 1), textY);
                        }
                    }
                    drawHalo();
                    // explosion animation (3-frame pulse)
                    if (exploding) {
                        Effects.drawFrame(28, Game.frameCounter / 8 % 3, scale, x, y - 10, 0);
                    } else if (fallOffset > 0) {
                        fallOffset -= 16;
                        Effects.drawFrame(28, Game.frameCounter / 8 % 3, scale, x, fallOffset, 0);
                    }
                }
                if (!Game.raceFinished && stagedKind != -1) {
                    int iconRow = 19;
                    int iconCol = 30;
                    switch (stagedKind) {
                        case 2:
                            iconCol = 25;
                            iconRow = 21;
                            break;
                        case 3:
                            iconRow = 19;
                            iconCol = 30;
                            break;
                        case 5:
                            iconCol = 25;
                            iconRow = 21;
                            break;
                        default:
                            break;
                    }
                    // The icon sits 10 units left of the anchor, moved 8 further toward the bend
                    // on bends over ANGLE_15.
                    int offsetX = -10;
                    int bend;
                    if (Math.abs(bend = Game.bendTotal(trackSegment)) > Game.ANGLE_15) {
                        offsetX = -10 + (bend > 0 ? 8 : -8);
                    }
                    if (stagedKind == 4) {
                        SkillManager.extraTimer.draw(drawX + GameCanvas.roundFixed(offsetX * drawScale), drawAnchorY + GameCanvas.roundFixed(23 * drawScale), drawScale, 0);
                        break;
                    }
                    Renderer.drawFrame(iconCol, iconRow, drawScale, drawX + GameCanvas.roundFixed(offsetX * drawScale), drawAnchorY + GameCanvas.roundFixed(23 * drawScale), 0, false);
                    return;
                }
                break;
            }
            case 2:
                // Projectiles are drawn only when hideMode is 0.
                if (hideMode == 0) {
                    int scale = this.drawScale;
                    int y = this.drawAnchorY;
                    int x = this.drawX;
                    int frontFrame = 1;
                    int sideFrame = 0;
                    if (hideMode == 1) {
                        frontFrame = 3;
                        sideFrame = 2;
                    }
                    boolean straight = true;
                    int curve = 0;
                    if (Game.segmentTurns[trackSegment] != 0) {
                        straight = false;
                        int bend;
                        if ((bend = Game.bendTotal(trackSegment)) < 0) {
                            bend = -bend;
                        }
                        if (bend < Game.ANGLE_15) {
                            straight = true;
                        }
                        curve = Game.bendTotal(trackSegment);
                    }
                    int frame;
                    boolean flip;
                    // Bouncing shots (action 0) always use the front frame.
                    if (!straight && action != 0) {
                        int track;
                        if ((track = trackIndex) < 0) {
                            break;
                        }
                        int laneOffset = Game.trackOffsets[track] - Game.cameraAngle - Game.cameraYaw;
                        int gap = lateralOffset - Game.player.lateralOffset;
                        if (Math.abs(laneOffset) < Labels.sideViewAngle) {
                            if (Math.abs(gap) >= 50 + track * 10) {
                                frame = sideFrame;
                                flip = curve < 0;
                            } else {
                                frame = frontFrame;
                                flip = false;
                            }
                        } else {
                            frame = sideFrame;
                            flip = curve < 0;
                        }
                    } else {
                        frame = frontFrame;
                        flip = false;
                    }
                    // Action 6 cycles frames 0 to 2 with GameCanvas.frameCount.
                    if (action == 6) {
                        frame = GameCanvas.frameCount % 3;
                        flip = false;
                    }
                    if (action != 0) {
                        Effects.setPalette(0);
                    }
                    Effects.drawFrame(group, frame, scale, x, y, flip ? 1 : 0);
                    Effects.reset();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the current effect to this tick's acceleration v and returns it, and advances the
     * actor's animation layers. updateMotion calls it once per tick, for rivals and the player
     * alike.
     */
    private int applyEffects(int v) {
        // While the player is in effect 32 or 2048, every other actor gets no acceleration.
        if ((Game.player.effect == 32 || Game.player.effect == 2048) && this != Game.player) {
            v = 0;
        }
        if (effect == 32) {
            // Effects 32 and 2048 reset speed to a percentage of the top level value each update,
            // 130% and 115%; with a scaled value of 1000 that is 1300 and 1150, and targetSpeed
            // follows the same number.
            currentSpeed = getScaledLevelValue() * 130 / 100;
            targetSpeed = currentSpeed;
        }
        if (effect == 2048) {
            currentSpeed = getScaledLevelValue() * 115 / 100;
            targetSpeed = currentSpeed;
        }
        // Effects 64 and 256 each halve the acceleration.
        if (effect == 64) {
            v >>= 1;
        }
        if (effect == 256) {
            v >>= 1;
        }
        // Effect 1 toggles animStep between 0 and 1 for the shield frame.
        if (effect == 1) {
            animStep++;
            if (animStep > 1) {
                animStep = 0;
            }
        }
        if (effect == 1024) {
            Actor self = this;
            ActionTimer auraHitLayer;
            // Under effect 1024, a finished auraHitLayer run with sequence 2 grants move 5 when no
            // move is selected; the finished flag is then cleared.
            if ((auraHitLayer = this.auraHitLayer).finished) {
                if (self.action == -1) {
                    if (self.auraHitLayer.sequenceId == 2) {
                        self.action = 5;
                    }
                    if (self.action != -1) {
                        self.chargeReady = true;
                        self.usesLeft = LevelData.moveTable[self.racerIndex][self.action][0];
                        if (self.usesLeft > 1) {
                            self.useDelay = LevelData.moveTable[self.racerIndex][self.action][2];
                        }
                    }
                }
                ActionTimer auraHitLayer2;
                (auraHitLayer2 = self.auraHitLayer).finished = false;
            }
            // Effect 1024 absorbs one active shot per update: a homing shot (action 3) aimed at
            // this actor without a fixed target, or any bouncing shot (action 0). The actor takes
            // that move when it has none selected.
            for (int i = 0; i < Game.shotPool.length; i++) {
                if (!Game.shotPool[i].active) {
                    continue;
                }
                // Only the first matching active actor in Game.shotPool is consumed: its signals are
                // released and the scan stops, so one update reacts to at most one signal.
                if (Game.shotPool[i].action == 3 && Game.shotPool[i].targetId == self.kind && Game.shotPool[i].fixedTarget == 0) {
                    if (self.action == -1) {
                        self.chargeReady = true;
                        self.action = 3;
                        self.usesLeft = LevelData.moveTable[self.racerIndex][self.action][0];
                        if (self.usesLeft > 1) {
                            self.useDelay = LevelData.moveTable[self.racerIndex][self.action][2];
                        }
                    }
                    Game.shotPool[i].releaseShot();
                    break;
                }
                if (Game.shotPool[i].action == 0) {
                    if (self.action == -1) {
                        self.chargeReady = true;
                        self.action = 0;
                        self.usesLeft = LevelData.moveTable[self.racerIndex][self.action][0];
                        if (self.usesLeft > 1) {
                            self.useDelay = LevelData.moveTable[self.racerIndex][self.action][2];
                        }
                    }
                    Game.shotPool[i].releaseShot();
                    break;
                }
            }

            // Shrink the pulse rings; restart them up to twice, then end the effect
            // The rings shrink by 20 per update and restart at 200 while ringRestarts is below 2,
            // so the effect runs three cycles before effect is cleared to 0.
            ringRadius -= 20;
            if (ringCount < 10) {
                ringCount += 1;
            }
            if (ringRadius < 20) {
                if (ringRestarts < 2) {
                    ringRadius = 200;
                    ringCount = 1;
                    ringRestarts += 1;
                } else {
                    effect = 0;
                }
            }
        }
        // These layers advance by Game.frameDelta, not by the tick count given to updateMotion.
        dazeLayer.advance(Game.frameDelta);
        comboLostLayer.advance(Game.frameDelta);
        attackSequence.advance(Game.frameDelta);
        ActionTimer auraHitLayer;
        // auraHitLayer is only checked for completion while it is active, and only advanced while
        // it is not.
        if ((auraHitLayer = this.auraHitLayer).active) {
            ActionTimer auraHitLayer3;
            if ((auraHitLayer3 = this.auraHitLayer).finished) {
                ActionTimer auraHitLayer4;
                (auraHitLayer4 = this.auraHitLayer).finished = false;
                // A finished auraHitLayer run started with target count 2 and index 30 triggers the
                // follow-up mode change, except under effects 1 and 32. The finished flag is
                // cleared first so the trigger fires only once per run.
                if (this.auraHitLayer.sequenceId == 2 && this.auraHitLayer.spriteId == 30) {
                    if (this == Game.player) {
                        Game.playTrack(0, -1, false, 0);
                    }
                    if (effect != 1 && effect != 32) {
                        changeMode(256, 6144 * LevelData.moveTable[racerIndex][5][1]);
                        dazeLayer.start(30, 0, 1536, -1);
                    }
                }
            }
        } else {
            this.auraHitLayer.advance(Game.frameDelta);
        }
        ActionTimer auraLayer;
        if ((auraLayer = this.auraLayer).active) {
            ActionTimer auraLayer2;
            if ((auraLayer2 = this.auraLayer).finished) {
                ActionTimer auraLayer3;
                (auraLayer3 = this.auraLayer).finished = false;
                // For auraLayer, index 31 changes this actor's mode, and index 30 starts auraHitLayer on
                // every other actor outside group 2. The player is hit only when a roll of 1 to 10
                // comes up 9 or 10, about one time in five.
                if (this.auraLayer.sequenceId == 1 && this.auraLayer.spriteId == 31) {
                    changeMode(4, 18432 * LevelData.moveTable[racerIndex][7][1]);
                } else if (this.auraLayer.sequenceId == 1 && this.auraLayer.spriteId == 30) {
                    int i = 0;
                    while (i < Game.actors.length) {
                        if (this != Game.actors[i] && Game.actors[i].racerIndex != 2) {
                            boolean eligible = Game.actors[i] != Game.player || (Game.actors[i] == Game.player && GameCanvas.randomRange(1, 10) > 8);
                            if (eligible) {
                                Game.actors[i].auraHitLayer.start(30, 2, 3000, 1);
                            }
                        }
                        i++;
                    }
                }
            }
        } else {
            this.auraLayer.advance(Game.frameDelta);
        }
        if (effects != null) {
            effects.advance(Game.frameDelta);
        }
        ActionTimer blockLayer;
        // blockLayer advances only while its active flag is clear.
        if (!(blockLayer = this.blockLayer).active) {
            this.blockLayer.advance(Game.frameDelta);
        }

        return v;
    }

    /**
     * Draws the effect layers around the actor after its body; nothing is drawn once the race is
     * finished.
     */
    private void drawHalo() {
        if (Game.raceFinished) {
            return;
        }
        // Effect 256 shows the daze layer.
        if (effect == 256) {
            dazeLayer.draw(drawX, drawAnchorY, drawScale, 0);
        }
        if (effect == 1) {
            Effects.drawFrameTransformed(31, animStep, drawScale, drawX, drawAnchorY, 0, false, 0, false);
        }
        // Effects 2048 and 4096 show a halo at anchor layers 6 and 7 on the player, except during
        // a 0x4000 reaction; effect 4096 draws it with palette 1.
        if ((effect == 2048 || effect == 4096) && this == Game.player && flags != 0x4000) {
            if (effect == 4096) {
                Effects.setPalette(1);
            }
            int frame = 5 + lean;
            int xL6 = Game.sprites[group].frameX(frame, 6);
            int yL6 = Game.sprites[group].frameY(frame, 6);
            int xL7 = Game.sprites[group].frameX(frame, 7);
            int yL7 = Game.sprites[group].frameY(frame, 7);

            xL6 = GameCanvas.roundFixed(xL6 * drawScale);
            yL6 = GameCanvas.roundFixed(yL6 * drawScale);
            xL7 = GameCanvas.roundFixed(xL7 * drawScale);
            yL7 = GameCanvas.roundFixed(yL7 * drawScale);

            boolean flipped = lean > 0;
            // Frame index and mirroring come from lean: the sign picks the flip and the
            // magnitude halved picks the frame, so offsets 3 and -3 both use frame 1.
            int frameIndex = Math.abs(lean) / 2;

            // The halo is drawn twice per anchor point, first with view offset frameCounter minus 5 and
            // then at frameCounter, so the second copy overlays the first.
            Renderer.drawFixed(53, frameIndex, -1, Game.frameCounter - 5, drawScale, xL7 + drawX, yL7 + drawAnchorY, flipped ? 1 : 0, false, false);
            Renderer.drawFixed(53, frameIndex, -1, Game.frameCounter - 5, drawScale, xL6 + drawX, yL6 + drawAnchorY, flipped ? 1 : 0, false, false);
            Renderer.drawFixed(53, frameIndex, -1, Game.frameCounter, drawScale, xL7 + drawX, yL7 + drawAnchorY, flipped ? 1 : 0, false, false);
            Renderer.drawFixed(53, frameIndex, -1, Game.frameCounter, drawScale, xL6 + drawX, yL6 + drawAnchorY, flipped ? 1 : 0, false, false);

            if (effect == 4096) {
                Effects.setPalette(0);
            }
        }
        // The aura layers are drawn while their finished flag is set; applyEffects clears the flag
        // once it has acted on it.
        ActionTimer auraLayer = this.auraLayer;
        if (auraLayer.finished) {
            this.auraLayer.draw(drawX, drawAnchorY, drawScale, 0);
        }
        ActionTimer auraHitLayer = this.auraHitLayer;
        if (auraHitLayer.finished) {
            this.auraHitLayer.draw(drawX, drawAnchorY, drawScale, 0);
        }
        if (effect == 1024) {
            int x = drawX;
            int y = drawAnchorY;
            int xL0 = x;
            Actor self = this;
            // The radius and the step between rings are scaled by drawScale, so at full scale the
            // rings start at ringRadius.
            int radius = GameCanvas.roundFixed(self.ringRadius * self.drawScale);
            int inner = GameCanvas.roundFixed(20 * self.drawScale);
            int thresh = GameCanvas.roundFixed(20 * self.drawScale);

            // Each ring steps inward by the same amount the threshold uses, so at most ringCount
            // rings are drawn and none smaller than 20 scaled units; with ringRadius at 200 and
            // full scale that is rings 200, 180, 160 and so on down to 20.
            for (int indexL3 = 0; indexL3 < self.ringCount && radius >= thresh; radius -= inner, indexL3++) {
                int color = 5940453;
                if (self.chargeReady) {
                    GameCanvas.currentGraphics.setColor(16777215);
                    // With chargeReady each ring also gets a white ring 1 pixel inside and 1 pixel
                    // outside.
                    GameCanvas.drawCircle(xL0 - (radius >> 1) + 1,
                            y - (radius >> 1) + 1,
                            radius - 2, radius - 2, 0, 360);
                }
                GameCanvas.currentGraphics.setColor(color);
                GameCanvas.drawCircle(xL0 - (radius >> 1),
                        y - (radius >> 1),
                        radius, radius, 0, 360);
                if (self.chargeReady) {
                    GameCanvas.currentGraphics.setColor(16777215);
                    GameCanvas.drawCircle(xL0 - (radius >> 1) - 1,
                            y - (radius >> 1) - 1,
                            radius + 2, radius + 2, 0, 360);
                }
            }
        }
        comboLostLayer.draw(drawX, drawAnchorY, drawScale, 0);
        attackSequence.draw(drawX, drawAnchorY, drawScale, 0);
        // A homed-on actor shows the targeting layer at a scale of at least 1024.
        if (homedOn) {
            int sc = drawScale;
            int sc2 = Math.max(sc, 1024);
            effects.draw(drawX, drawAnchorY, sc2, 0);
        }
        ActionTimer blockLayer2 = this.blockLayer;
        if (!blockLayer2.active) {
            this.blockLayer.draw(drawX, drawAnchorY, drawScale, 0);
        }
    }

    /**
     * Draws a horizontal part of a frame, clipNum / clipDen of its width: 10 / 40 of a 40-pixel
     * frame is 10 pixels. The width is capped one pixel short of the full frame, and the return
     * value reports that cap.
     */
    private static boolean drawClippedSprite(ImageOps sprites, int frame, int x, int y, int clipNum, int clipDen) {
        int width = sprites.frameWidth(frame);
        int clipWidth = clipNum * width / clipDen;
        boolean clipped = false;
        if (clipWidth > width - 1) {
            clipWidth = width - 1;
            clipped = true;
        }
        sprites.drawFramePart(GameCanvas.currentGraphics, frame, clipWidth, x, y, 0, 0, 0);
        return clipped;
    }

    /**
     * The spin layers are mirrored unless the crash happened left of centre.
     */
    private void drawLayers(int x, int y) {
        ActionTimer layer = aimLayer;
        layer.palette = 0;
        aimLayer.draw(x, y, drawScale, crashedOnLeft ? 0 : 1);
        cursorLayer.draw(x, y, drawScale, crashedOnLeft ? 0 : 1);
    }

    /**
     * Draws the ground trail: sprites at anchors 6 and 7 when bit 4 of mask is set, and slanted
     * coloured bars from anchors 4 and 5 (and 2 and 3 during a drift) when bit 2 is set. baseY
     * offsets every anchor vertically.
     */
    private void drawTrail(int mask, int baseY) {
        if (jumpHeight > 0 || crashed) {
            return;
        }
        int prevX = 0;
        int prevY = 0;
        // The colours come from Game.terrainStyles for the surface under the actor, with the
        // boundary override.
        int paletteIndex = surfaceAt(trackSegment, true);

        // Sprites at anchor points 6 and 7, once per distinct position
        for (int pass = 0; pass < 2; pass++) {
            // paint passes masks 2 and 0, so the sprite pass only runs for callers that set bit 4.
            if ((mask & 4) == 0) {
                continue;
            }
            int frame = 5 + lean;
            // secondary picks the second anchor on the second pass.
            boolean secondary = (pass == 1) || (pass == 2);
            int xPos;
            int yPos;
            if (isScaled()) {
                int xL0 = spriteSheet.frameX(frame, secondary ? 7 : 6);
                int yL0 = spriteSheet.frameY(frame, secondary ? 7 : 6);
                xPos = GameCanvas.roundFixed(xL0 * drawScale);
                yPos = baseY + GameCanvas.roundFixed(yL0 * drawScale);
            } else {
                xPos = spriteSheet.frameX(frame, secondary ? 7 : 6);
                yPos = baseY + spriteSheet.frameY(frame, secondary ? 7 : 6);
            }
            // When both anchors sit at the same place only one sprite is drawn.
            if (xPos == prevX && yPos == prevY) {
                continue;
            }
            prevX = xPos;
            prevY = yPos;

            int absGrid = Math.abs(lean) << 1;
            // The frame is 2 * |lean| plus randomRange(0, 2), capped at 9; lean -3 starts from 6.
            int frameNum = absGrid + GameCanvas.randomRange(0, 2);
            int bigFrame = Math.min(frameNum, 9);

            boolean flipped = lean < 0;
            ImageOps bigSprites = bigEffectSprites;
            bigSprites.drawFrame(GameCanvas.currentGraphics,
                    bigFrame,
                    drawX + xPos,
                    drawAnchorY + yPos,
                    flipped ? 1 : 0,
                    0, 0);
        }

        // Slanted lines from anchor points 4 and 5, and also from 2 and 3 when driftSide is nonzero
        if (handOverPending || Game.noBars) {
            return;
        }
        for (int pass = 0; pass < 2; pass++) {
            if ((group == 44 && hoverHeight > 15) || (mask & 2) == 0) {
                continue;
            }
            int frame = 5 + lean;
            boolean secondary = (pass == 1) || (pass == 2);
            int xL0;
            int yL0;
            if (isScaled()) {
                int xPos = spriteSheet.frameX(frame, secondary ? 5 : 4);
                int yPos = spriteSheet.frameY(frame, secondary ? 5 : 4);
                int hX = GameCanvas.roundFixed(xPos * drawScale);
                int hY = baseY + GameCanvas.roundFixed(yPos * drawScale);
                xL0 = hX;
                yL0 = hY;
            } else {
                xL0 = spriteSheet.frameX(frame, secondary ? 5 : 4);
                yL0 = baseY + spriteSheet.frameY(frame, secondary ? 5 : 4);
            }
            // The bars lean with facing: a facing of 100 with barScale 50 gives 16 pixels.
            int fillSize = 8 * facing / Game.barScale;
            int xL1 = xL0;
            int yL1 = yL0;
            int offset = fillSize;
            if (driftSide != 0) {
                if (isScaled()) {
                    int bx0 = spriteSheet.frameX(frame, secondary ? 3 : 2);
                    int by0 = spriteSheet.frameY(frame, secondary ? 3 : 2);
                    xL1 = GameCanvas.roundFixed(bx0 * drawScale);
                    yL1 = GameCanvas.roundFixed(by0 * drawScale);
                } else {
                    xL1 = spriteSheet.frameX(frame, secondary ? 3 : 2);
                    yL1 = spriteSheet.frameY(frame, secondary ? 3 : 2);
                }
            }

            int fillColor = Game.terrainStyles[paletteIndex][0];
            GameCanvas.currentGraphics.setColor(fillColor);
            int cx0 = drawX + xL0;
            int cy0 = drawAnchorY + yL0;
            int half = GameConfig.screenWidth >> 1;
            int delta = (cx0 - half);
            int dyOffset = delta * 60 / 100;
            int xL4 = cx0;
            int yL4 = cy0;
            int yOffset = dyOffset;

            for (int i = -4; i < 4; i++) {
                GameCanvas.currentGraphics.drawLine(cx0 + i, cy0, cx0 + i + offset + dyOffset, cy0 + 70);
            }

            if (driftSide != 0) {
                int cx1 = drawX + xL1;
                int cy1 = drawAnchorY + yL1;
                delta = (cx1 - half);
                int offset2 = delta * 60 / 100;
                xL4 = cx1;
                yL4 = cy1;
                yOffset = offset2;
            }
            if (driftSide != 0) {
                for (int i = -4; i < 4; i++) {
                    GameCanvas.currentGraphics.drawLine(xL4 + i, yL4, xL4 + i + offset + yOffset, yL4 + 70);
                }
            }

            int strokeColor = Game.terrainStyles[paletteIndex][1];
            GameCanvas.currentGraphics.setColor(strokeColor);
            GameCanvas.currentGraphics.drawLine(cx0 - 4, cy0, cx0 - 4 + offset + dyOffset, cy0 + 70);
            GameCanvas.currentGraphics.drawLine(cx0 + 4, cy0, cx0 + 4 + offset + dyOffset, cy0 + 70);
            if (driftSide != 0) {
                GameCanvas.currentGraphics.drawLine(xL4 - 4, yL4, xL4 - 4 + offset + yOffset, yL4 + 70);
                GameCanvas.currentGraphics.drawLine(xL4 + 4, yL4, xL4 + 4 + offset + yOffset, yL4 + 70);
            }
        }
    }

    private boolean isScaled() {
        if (drawScale > GameCanvas.fixedScale + (GameCanvas.fixedScale >> 5) ||
                drawScale < GameCanvas.fixedScale - (GameCanvas.fixedScale >> 5)) {
            return true;
        }
        return false;
    }

    /**
     * A queued popup is replaced only when the queue is empty (frame -1) or the new priority is
     * lower, so lower values take priority. Equal values keep the first one queued.
     */
    private static void queuePopup(int actionArg, int stateArg, boolean z, int levelArg) {
        if (popupFrame == -1 || popupPriority > levelArg) {
            popupFrame = actionArg;
            popupElapsed = 0;
            popupDuration = stateArg;
            popupLoops = false;
            popupPriority = levelArg;
        }
    }

    static void clearPopup() {
        popupFrame = -1;
        popupElapsed = 0;
        popupPriority = 100;
    }

    Actor(int initialState) {
        state = initialState;
    }

    Actor() {
        state = -1;
    }

    /**
     * Uses the last entry of gearSpeeds as a percentage of Game.levelScale; the array must not be
     * empty.
     */
    public final int getScaledLevelValue() {
        return gearSpeeds[gearSpeeds.length - 1] * Game.levelScale / 100;
    }

    public final void activate(int index) {
        state = 1;
        Game.initSprite(carId, this);
        active = true;

        int slot = index % 5;

        pacePercent = Game.speedPercents[slot * 7 + 1];
        decelPercent = Game.speedPercents[slot * 7 + 2];
        accelPercent = Game.speedPercents[slot * 7 + 3];
    }

    static void resetPlayers() {
        Actor[] actors = Game.actors;
        int last = Game.trackLength - 1;
        int slot = 0;
        int step = -1024;
        int startX = 0;

        int half = Game.laneCount >> 1;
        int v0 = Game.segmentFlags[0];
        startX = -(half - (v0 & 0x1)) + (half - (v0 >> 1 & 0x1));
        startX <<= GameConfig.fixedShift;
        startX >>= 1;
        startX = GameCanvas.roundFixed(startX * Game.laneWidth);

        int spread = Game.laneWidth >> 2;
        if (actors.length == 1) {
            spread = 0;
        }
        int leftX = startX + spread;
        int rightX = startX - spread;

        int mode = Game.raceKindAt(0);
        switch (mode) {
            case 1:
            case 12:
                last = Game.mode1StartSegment;
                step = 0;
                break;
            case 2:
            case 4:
                step = 0;
                break;
            case 3:
                last = Game.mode3StartSegment;
                step = 0;
                break;
            case 7:
            case 8:
            case 9:
            case 11:
                last = Game.trackEvents
                        [Game.trackAt(0)]
                        [Game.rowAt(0)]
                        [6];
                step = 0;
                break;
            case 10:
                last = Game.trackEvents
                        [Game.trackAt(0)]
                        [Game.rowAt(0)]
                        [6];
                step = 0;
                leftX = -500;
                rightX = 500;
                break;
        }

        for (int k = 0; k < actors.length; k++) {
            actors[k].reset(0, last, 512, k % 2 == 0 ? leftX : rightX, slot);
            actors[k].place = k;
            slot += step;
        }
        // The player is given the last index as its kind, the same value as its place when it
        // is the last actor.
        Game.player.kind = actors.length - 1;
        Game.player.phase = 0;

        accelScale = computeDrag(Game.dragLevel, 15, 40, Labels.damageFactorCut);
        decelScale = computeDrag(Game.dragLevel, 15, 40, Labels.healScaleCut);
        topGearScale = computeDrag(Game.dragLevel, 15, 40, Labels.lockScaleCut);
        driftHoldTicks = 2000;
        carryDirection = 0;
        steerHeld = false;
        shiftTimer = 0;
    }

    final void reset(int startLap, int startSegment, int startProgress, int startOffset, int startAngle) {
        int zero = 0;
        int sAngle = startAngle;
        int segmentProgress = startProgress;
        int lateralOffset = startOffset;
        int segment = startSegment;
        int lap = startLap;
        Actor self = this;
        laneTarget = -1;
        self.cuttingInside = false;
        Game.rightLimit = Game.laneWidth - Game.laneOffset;
        Game.leftLimit = -Game.laneWidth + Game.laneOffset;
        self.crashed = false;
        self.handOverPending = false;
        self.fallOffset = zero;
        self.exploding = false;
        self.flagH = false;
        self.handOverKind = -1;
        self.boostTimer = zero;
        self.remainingTime = zero;
        self.action = -1;
        self.nextMove = -1;
        self.lastMove = -1;
        self.stagedKind = -1;
        self.stagedUses = zero;
        self.lastParam = zero;
        self.effect = zero;
        self.actionTimer = zero;
        self.flags = zero;
        self.combo = zero;
        self.jumpStarted = zero != 0;
        self.actionState = zero;
        // lean, lastSpeedChange, hoverHeight and prevGear are static, so resetting any actor
        // resets them for every actor.
        lean = zero;
        self.facing = zero;
        self.bodyAngle = zero;
        self.lateralOffset = lateralOffset;
        self.prevLateralOffset = self.lateralOffset;
        self.bumpDrift = zero;
        self.lap = lap;
        self.trackSegment = segment;
        self.segmentProgress = segmentProgress;
        // The actor is placed on the track before prevLap, prevSegmentProgress and prevTrackSegment are captured, and
        // facing and bodyAngle are cleared again in case placement set them.
        self.advance(self.trackSegment, sAngle, true, false);
        self.facing = zero;
        self.bodyAngle = zero;
        self.prevLap = self.lap;
        self.prevSegmentProgress = self.segmentProgress;
        self.prevTrackSegment = self.trackSegment;
        self.jumpHeight = zero;
        self.jumpSpeed = zero;
        self.slope = zero;
        self.currentSpeed = zero;
        self.prevSpeed = zero;
        lastSpeedChange = zero;
        self.speedChange = zero;
        self.forwardStep = zero;
        self.phase = 2;
        self.targetSpeed = self.getScaledLevelValue();
        hoverHeight = zero;
        self.gear = 1;
        prevGear = 1;
        self.blocked = zero != 0;
        self.airborne = zero != 0;
        self.actionTimer = zero;
        self.driftSide = zero;
        self.driftOpening = zero != 0;
        self.endDrift = zero != 0;
        self.driftRecovering = zero != 0;
        // The shared score and trailTimer are cleared only when an actor with state 0 is reset.
        if (self.state == 0) {
            score = zero;
            trailTimer = zero;
        }
        self.collisionState = zero;
        self.active = true;
        self.paused = zero != 0;

        // The tutorial's racers wait inactive: step 4's item box brings the partner in.
        if (Game.gameMode == 6) {
            self.active = false;
        }

        GameCanvas.randomRange(0, 2);
        self.flagBits = zero;

        self.flagBits = Game.updateSegmentFlags(self.trackSegment, self.flagBits);
        self.dirty = zero != 0;
    }

    /**
     * The cap is reduced by boundarySide except in collision states 0 and 3. It is scaled by topGearScale
     * only at the top level with no collision, and it never exceeds a percentage of the scaled top
     * value taken from terrainStyles[0][7].
     */
    private int computeCap() {
        int pct = 0;
        if (collisionState != 0 && collisionState != 3) {
            pct = Game.lookupTableValue(boundarySide, trackSegment, 8);
        }
        int cap = gearSpeeds[gear] * (100 - pct) / 100;
        if (collisionState == 0 && gear == gearSpeeds.length - 1) {
            cap = GameCanvas.roundFixed(cap * topGearScale);
        }

        int limit = getScaledLevelValue() * Game.terrainStyles[0][7] / 100;
        return Math.min(cap, limit);
    }

    final void tick(int ticks) {
        update(ticks);

        if (this.group == 44) {
            int currentHealth = this.currentSpeed;
            int threshold = targetSpeed + (state == 0 ? 0 : 1);
            if (currentHealth >= threshold) {
                // The shift binds after the subtraction, so the decay is the speed surplus over
                // the target divided by 4096, with a floor of 15 per tick. For example, a surplus
                // of 81920 gives 20. The timer never goes below 0. When the actor is under the
                // threshold, the timer instead rises by 10 per tick and is capped at 75.
                hoverHeight = Math.max(hoverHeight - Math.max(15, this.currentSpeed - this.targetSpeed >> 12), 0);

            } else
                hoverHeight = Math.min(hoverHeight + 10, 75);
        }



    if(state==0)
	{
        if (popupFrame >= 0)
        {
            popupElapsed += ticks;
            // popupElapsed adds up ticks until it passes popupDuration. In loop mode only popupDuration is
            // subtracted, so the overshoot carries into the next period. Otherwise the timer fires
            // once through clearPopup.
            if (popupElapsed > popupDuration) {
                if (popupLoops) {
                    popupElapsed -= popupDuration;
                } else {
                    clearPopup();
                }
            }
        }
        if (inputLockTicks > 0 && (inputLockTicks -= ticks) <= 0)
        {
            inputLockTicks = 0;
        }



        if (meterTimer > 0)
        {
            meterTimer -= ticks;
        }
        if (Game.demoMode)
        {
            int facingGap = facing - bodyAngle;
            bodyAngle += facingGap >> 1;


            switch (Game.raceKindAt(0))
            {
                case 0:
                    this.targetSpeed = this.gearSpeeds[3];
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    this.targetSpeed = 0;
                    break;
                default:
                    break;
            }

            facing = 8 * GameCanvas.angleSteps / 360;

            int offset = startCentre() - this.lateralOffset;
            this.facing = this.facing * offset / Game.trackHalfWidth;
            updateMotion(ticks);
            if (Game.raceKindAt(0) != 10)
            {
                Game.updateCamera(ticks);
                this.updateSteering();
            }
            for (int en = 0; en < 8; en++)
            {
                tableD[en] = 0;
            }
            updateGear();
        }
        else
        {


            updateGear();
            if (airborne)
            {
                targetSpeed = 0;
            }
            else
            {

                int moveTicks = ticks;
                Actor driver = this;

                boolean accelHeld = GameCanvas.isKeyHeld(16);
                boolean leftHeld = GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10);
                boolean rightHeld = GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12);

                // Input is ignored while locked or in demo mode
                if (driver.inputLockTicks > 0 || Game.demoMode)
                {
                    accelHeld = false;
                    leftHeld = false;
                    rightHeld = false;
                }
                // Effect 256 swaps the steering directions
                if (driver.effect == 256)
                {
                    boolean swap = leftHeld;
                    leftHeld = rightHeld;
                    rightHeld = swap;
                }


                if (!leftHeld && !rightHeld)
                {
                    driver.steerValue = Game.clampBetween(driver.steerValue, 0, moveTicks << 2);
                    driver.elapsedTicks = 0;
                    driver.direction = 0;
                }
                if (!driver.crashed)
                {

                    if (!leftHeld && !rightHeld || driver.currentSpeed <= Labels.minSteerSpeed)
                    {
                        steerBias = 0;
                    }
                    else
                    {
                        if (leftHeld)
                        {
                            driver.direction = -1;
                            if (steerBias <= 0)
                            {
                                steerBias -= moveTicks;
                            }
                            else
                            {
                                steerBias = 0;
                            }
                            driver.steerValue = Game.clampBetween(driver.steerValue, -Game.maxSteer, moveTicks << 3);
                        }
                        else if (rightHeld)
                        {
                            driver.direction = 1;
                            if (steerBias >= 0)
                            {
                                steerBias += moveTicks;
                            }
                            else
                            {
                                steerBias = 0;
                            }
                            driver.steerValue = Game.clampBetween(driver.steerValue, Game.maxSteer, moveTicks << 3);
                        }
                        int addTicks = moveTicks;
                        Actor peer = driver;
                        driver.elapsedTicks += addTicks;
                        // Start a drift when steering into a curve long enough at speed
                        if (peer.isOnGround() && Game.driftEnabled && peer.elapsedTicks > driftHoldTicks && peer.currentSpeed >= peer.driftMinSpeed)
                        {
                            int curveSign = Game.segmentTurns[peer.trackSegment] > 0 ? -1 : Game.segmentTurns[peer.trackSegment] < 0 ? 1 : 0;

                            if ((peer.direction >= 0 || curveSign <= 0)
                                    && (peer.direction <= 0 || curveSign >= 0)
                                    && curveSign != 0)
                            {
                                int driftDir = peer.direction < 0 ? -1 : 1;
                                Actor drifter = peer;
                                // A drift starts only when none is running. driftSide holds the
                                // drift side as -1 or 1, and 0 means no drift.
                                if (peer.driftSide == 0)
                                {
                                    drifter.driftSide = driftDir;
                                    drifter.driftOpening = true;
                                    Game.driftStartFrame = Game.frameCounter;
                                    drifter.endDrift = false;
                                    drifter.driftRecovering = false;
                                    // driftAngle starts as the current gap between facing and bodyAngle,
                                    // and it acts as the drift angle from here on.
                                    driftAngle = Math.abs(drifter.facing - drifter.bodyAngle);
                                    Actor nearest = drifter;
                                    int speedMax = Labels.driftTimeSpeedMax;
                                    int speedMin = Labels.driftTimeSpeedMin;
                                    int timeMax = Labels.driftTimeMax;
                                    int timeMin = Labels.driftTimeMin;

                                    if (nearest.currentSpeed <= speedMin)
                                    {
                                        driftTime = timeMin;

                                    }
                                    else if (nearest.currentSpeed >= speedMax)
                                    {
                                        driftTime = timeMax;

                                    }
                                    else
                                    {
                                        // The drift time grows linearly with speed. For example,
                                        // with speed limits 100..300 and time limits 10..30, a
                                        // speed of 200 gives 10 + 100*20/200 = 20. The two
                                        // earlier branches catch every case where speedMax <=
                                        // speedMin, so this division is never by zero.
                                        driftTime = timeMin + (nearest.currentSpeed - speedMin) * (timeMax - timeMin) / (speedMax - speedMin);

                                    }
                                    if (!Game.demoMode && drifter.effect != 32)
                                    {
                                        Game.playTrack(0, 19, false, 7);
                                    }
                                }
                            }
                        }
                    }
                    if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(14))
                    {
                        int blocked = 0;
                        if (Game.gameMode == 6 && Game.tutorialStage != 6)
                            blocked = 1;


                        Actor target;

                        int canHandOver = (target = findByPlace(Game.player.placeBehind())) != null && target.active ? 1 : 0;
                        // A hand-over needs no block from mode 6, a bonus that is still unset
                        // (-1), stagedKind 4, and a player who is not in the last position.
                        if (blocked == 0 && canHandOver != 0 && driver.handOverKind == -1 && driver.stagedKind == 4 && driver.place != Game.actors.length - 1)
                        {
                            Game.player.handOverPending = true;
                            Game.player.flagH = false;
                            Game.handoverTimer = 0;
                            Game.player.handOverKind = target.kind;
                        }
                    }
                    if (!accelHeld && !Game.autoThrottle || Game.player.handOverPending || driver.jumpHeight > 0)
                    {
                        throttleTicks = 0;
                        driver.phase = 2;
                        if (GameCanvas.isPressed(6))
                        {
                            int gear = driver.gear;
                            int upShift = 1;
                            int idx = gear;
                            Actor peer = driver;
                            // gearSpeeds[idx - 1] is read here, so gear must be at least 1 when
                            // this runs.
                            int span = driver.gearSpeeds[idx] - peer.gearSpeeds[idx - 1];
                            // upShift is always 1, so the even entry of shiftPercents for this
                            // gear is used. For example, with bounds 100..200 and 60 percent, the
                            // threshold is 100 + 100*60/100 = 160.
                            int threshold = upShift != 0 ? peer.gearSpeeds[idx - 1] + span * Labels.shiftPercents[idx << 1] / 100 : peer.gearSpeeds[idx - 1] + span * Labels.shiftPercents[(idx << 1) + 1] / 100;

                            if (driver.actionState == 0 && driver.effect != 32)
                                driver.actionState = 5;
                            // The gear never goes past the last entry of gearSpeeds.
                            if (driver.currentSpeed >= threshold && driver.gear < driver.gearSpeeds.length - 1)
                            {
                                driver.gear++;
                            }
                        }
                    }
                    else
                    {
                        seed2 = System.currentTimeMillis();
                        throttleTicks += moveTicks;
                        if (driver.phase != 1)
                        {
                            // trailTimer is set only on the tick the actor enters the accelerating
                            // phase, not on every tick the key is held.
                            trailTimer = Labels.launchTrailTime;
                            driver.phase = 1;
                            if (GameCanvas.isPressed(16))
                            {
                                Game.playTrack(0, -1, false, 0);
                            }
                        }
                        // Accelerating at or below the low speed sets endDrift, which ends any
                        // running drift further down.
                        if (driver.currentSpeed <= Game.DISTANCE_20)
                        {
                            driver.endDrift = true;
                        }
                    }
                }
                else
                {
                    steerBias = 0;
                    phase = 2;
                }
                if (Game.penaltyTicks > 0 && (Game.penaltyTicks -= moveTicks) < 0)
                {
                    Game.penaltyTicks = 0;
                }
                if (this.isOnGround())
                {
                    switch (this.phase)
                    {
                        case 0:
                        case 3:
                            this.targetSpeed = 0;
                            break;
                        case 1:
                            this.targetSpeed = 0;
                            break;
                        case 2:
                        case 4:
                            this.targetSpeed = this.computeCap();
                            if (this.driftSide != 0 && this.targetSpeed < this.currentSpeed)
                            {
                                this.targetSpeed = this.currentSpeed;
                            }
                            break;

                        default:
                            break;
                    }
                }

                else
                {
                    // While in the air, the target follows the current speed, which holds
                    // the speed steady.
                    this.targetSpeed = this.currentSpeed;
                }
            }
            int stepDelta = ticks;
            Actor actor = this;
            int turnDelta = stepDelta;
            Actor peer = this;
            int freq = Game.terrainStyles[Game.pairBytes[(peer.trackSegment << 1) + 1]][8];

            if (peer.collisionState != 0 && peer.collisionState != 3)
            {
                freq = Game.lookupTableValue(peer.boundarySide, peer.trackSegment, 5);
            }
            // The shift applies after the division. For example, baseGrip 50 with a loss of 20
            // gives 50*80/100 = 40, then 80.
            int grip = peer.baseGrip * (100 - freq) / 100 << 1;

            int speed = GameCanvas.mulFixed(grip, turnDelta) >> 1;
            if (actor.driftSide != 0)
            {
                speed <<= 1;
            }

            int lateral = actor.direction * speed;
            if (actor.direction == 1 || actor.direction == -1)
            {
                int currentSpeed = actor.currentSpeed;
                int lateralIn = lateral;

                int tMin = Game.DISTANCE_20;
                int tMid = Game.DISTANCE_200;
                int tMax = Game.DISTANCE_320;
                int pBase;
                // pAlt and pBase start equal and neither changes, so every branch below yields
                // FIXED_0_4.
                int pAlt = pBase = Game.FIXED_0_4;
                int pScale;
                if (currentSpeed < tMin)
                {
                    pScale = pBase;
                }
                else if (currentSpeed < tMid)
                {
                    pScale = interpolate(currentSpeed, tMin, tMid, pBase, pBase);
                }
                else if (currentSpeed >= tMax)
                {
                    pScale = pAlt;
                }
                else
                {
                    pScale = interpolate(currentSpeed, tMid, tMax, pBase, pAlt);
                }
                int t1;

                // steerCarry carries this tick's scaled steering so that later ticks in the same
                // direction can add it.
                steerCarry = t1 = GameCanvas.roundFixed(lateralIn * pScale);
                if (Math.abs(carryDirection) == 1)
                {
                    // Reversing direction against the stored sign clears the carry and marks
                    // carryDirection as -2.
                    if (actor.direction != carryDirection)
                    {
                        steerCarry = 0;
                        carryDirection = -2;
                    }
                }
                else if (carryDirection != -2)
                {
                    carryDirection = actor.direction;
                }
                steerHeld = true;
            }
            else
            {
                if (Math.abs(steerCarry) == 1)
                {
                    steerCarry = 0;
                }
                else
                {
                    steerCarry >>= 1;
                }
                carryDirection = -3;
                steerHeld = false;
            }
            if (appliedSteerCarry != steerCarry)
            {
                appliedSteerCarry = steerCarry;
            }
            steering:
            {
                if (actor.driftSide == 0)
                {
                    tickAM = GameCanvas.fixedScale;
                    speedMultiplier = GameCanvas.fixedScale;
                    regenScale = GameCanvas.fixedScale;

                    // With no lateral input, or when the actor has stopped, bodyAngle only eases
                    // halfway toward facing and the lateral step is skipped.
                    if (lateral == 0 || actor.currentSpeed == 0)
                    {

                        int diffA = actor.facing - actor.bodyAngle;
                        actor.setBodyAngle(actor.bodyAngle + (diffA >> 1), Game.ANGLE_40);
                        break steering;
                    }
                    int currentSpeed = actor.currentSpeed;
                    int lateralB = lateral;
                    int tMin = Game.DISTANCE_20;
                    int tMid = Game.DISTANCE_200;
                    int tMax = Game.DISTANCE_320;
                    int qBase;
                    // qAlt equals qBase, so qScale is always FIXED_1_5 whichever speed band
                    // applies.
                    int qAlt = qBase = Game.FIXED_1_5;
                    int qScale;
                    if (currentSpeed < tMin)
                    {
                        qScale = qBase;
                    }
                    else if (currentSpeed < tMid)
                    {
                        qScale = interpolate(currentSpeed, tMin, tMid, qBase, qBase);
                    }
                    else if (currentSpeed >= tMax)
                    {
                        qScale = qAlt;
                    }
                    else
                    {
                        qScale = interpolate(currentSpeed, tMid, tMax, qBase, qAlt);
                    }
                    int t1;

                    int moved = t1 = GameCanvas.roundFixed(lateralB * qScale);

                    // The stored carry is added only while steering keeps the direction recorded
                    // in carryDirection.
                    if (actor.direction == carryDirection)
                    {
                        moved += appliedSteerCarry;
                    }

                    actor.setFacing(actor.facing + moved, Game.ANGLE_40);
                    actor.setBodyAngle(actor.bodyAngle + moved, Game.ANGLE_40);
                }
                else
                {
                    driftTime -= stepDelta;
                    int fricA = (actor.trackSegment + 3) % Game.trackLength;
                    int fricB = (actor.trackSegment + 4) % Game.trackLength;
                    int fricC = (actor.trackSegment + 5) % Game.trackLength;
                    int gA;
                    int sA = (gA = Game.segmentTurns[fricA]) * 360 >> GameConfig.angleBits;
                    int gB;
                    int sB = (gB = Game.segmentTurns[fricB]) * 360 >> GameConfig.angleBits;
                    int gC;
                    int sC = (gC = Game.segmentTurns[fricC]) * 360 >> GameConfig.angleBits;
                    // The drift ends when the next three segments are nearly straight
                    if (Math.abs(sA) < 2)
                    {
                        if (Math.abs(sB) < 2)
                        {
                            if (Math.abs(sC) < 2)
                            {
                                actor.effect = 4096;
                                actor.endDrift = true;
                            }
                        }
                    }
                    if (lateral != 0)
                    {
                        int limit;
                        // Steering toward the drift side uses the inward limit, and steering away
                        // uses the outward limit. For a left drift the sign is flipped so the
                        // effect on driftAngle matches.
                        if (actor.driftSide == -1 && lateral < 0 || actor.driftSide == 1 && lateral > 0)
                        {
                            limit = Labels.driftSteerIn;
                        }
                        else
                        {
                            limit = Labels.driftSteerOut;
                        }
                        if (actor.driftSide == -1)
                        {
                            limit = -limit;
                        }
                        int t1 = GameCanvas.roundFixed(lateral * limit);
                        driftAngle += t1;
                        int zMin = Labels.driftTurnSpeedMin;
                        int zMax = Labels.driftTurnSpeedMax;
                        int wBase = Labels.driftTurnMax;
                        int vBase = Labels.driftTurnMin;
                        int t2 = GameCanvas.roundFixed(lateral * interpolate(actor.currentSpeed, zMin, zMax, vBase, wBase));
                        actor.facing += t2;


                        // When facing is clamped, bodyAngle moves with it, so the drift gap is kept.
                        if (Math.abs(actor.facing) > Game.ANGLE_40)
                        {
                            int facingDiff = actor.facing - actor.bodyAngle;
                            actor.facing = actor.facing > 0 ? Game.ANGLE_40 : -Game.ANGLE_40;
                            actor.bodyAngle = actor.facing - facingDiff;
                        }
                    }
                    int angLo = Game.ANGLE_5;
                    int angHi = 60 * GameCanvas.angleSteps / 360;
                    int angStepLo = GameCanvas.fixedScale / 10;
                    int angStepHi = GameCanvas.fixedScale / 2;
                    int sway = interpolate(driftAngle, angLo, angHi, angStepLo, angStepHi);
                    int pullSpeedMin = Labels.driftSwaySpeedMin;
                    int pullSpeedMax = Labels.driftSwaySpeedMax;
                    int pushSpeedMin = Labels.driftSwaySpeedMin;
                    int pushSpeedMax = Labels.driftSwaySpeedMax;
                    int accelA;
                    int t1;
                    int accelB;
                    int accelC;
                    // driftOpening marks the opening phase, in which the pull widens the drift angle.
                    // After that phase, negative pull narrows it.
                    if (actor.driftOpening)
                    {
                        accelA = 0;
                        t1 = GameCanvas.roundFixed(speed * Labels.driftOpenPull);
                        accelB = speed;
                        accelC = speed * 7 / 5;
                    }
                    else
                    {
                        accelA = -speed / 5;
                        t1 = -speed / 10;
                        accelB = GameCanvas.roundFixed(speed * Labels.driftPushFast);
                        accelC = GameCanvas.roundFixed(speed * Labels.driftPushSlow);
                    }
                    int pull = interpolate(actor.currentSpeed, pullSpeedMin, pullSpeedMax, accelA, t1);
                    driftAngle += pull;
                    int push;
                    int t2 = GameCanvas.roundFixed((push = interpolate(actor.currentSpeed, pushSpeedMin, pushSpeedMax, accelC, accelB)) * sway);
                    if (actor.driftSide == -1)
                    {
                        actor.facing -= t2;
                    }
                    else
                    {
                        actor.facing += t2;
                    }


                    if (actor.driftOpening && pull == 0)
                    {
                        actor.driftOpening = false;
                    }
                    int maxAngle = Labels.maxDriftAngle;
                    if (driftAngle <= 0)
                    {
                        driftAngle = 0;
                        actor.effect = 4096;
                    }
                    else if (driftAngle > maxAngle)
                    {
                        driftAngle = maxAngle;
                        actor.driftOpening = false;
                    }
                    // bodyAngle is rebuilt from facing and the drift angle on the drift side.
                    if (actor.driftSide == -1)
                    {
                        actor.bodyAngle = actor.facing - driftAngle;
                    }
                    else
                    {
                        actor.bodyAngle = actor.facing + driftAngle;
                    }
                }
                int angleGap = actor.bodyAngle - actor.facing;
                // This clamp runs on every path out of the block and keeps the gap between facing
                // and bodyAngle.
                if (Math.abs(actor.facing) > Game.ANGLE_40)
                {
                    actor.facing = actor.facing > 0 ? Game.ANGLE_40 : -Game.ANGLE_40;
                    actor.bodyAngle = actor.facing + angleGap;
                }
            }
            updateMotion(ticks);
            if (landed)
            {
                inputLockTicks = Labels.inputLockTime;
                Game.startShake(Game.DURATION_800, 0, 2, 1);
            }
            if (trailTimer > 0)
            {
                trailTimer -= ticks;
            }
            // The drift ends when endDrift or airborne is set. The side is recorded, and a recovery
            // phase starts with driftRecovering.
            if (driftSide != 0 && (endDrift || airborne))
            {
                Game.lastDriftDirection = driftSide;
                driftSide = 0;
                driftOpening = false;
                endDrift = false;
                driftRecovering = true;
                Game.driftRecoverTicks = 0;
                elapsedTicks = 0;
            }
            if (driftRecovering)
            {
                Game.driftRecoverTicks++;
                bodyAngle += Game.segmentTurns[trackSegment] - bodyAngle >> 2;
                facing += Game.segmentTurns[trackSegment] - facing >> 2;
                targetSpeed += 10;
                currentSpeed = targetSpeed;


                // After 16 recovery ticks the angles snap to the curve. Recovery ends only once
                // lean is 0.
                if (Game.driftRecoverTicks > 16)
                {
                    bodyAngle = facing = Game.segmentTurns[trackSegment];


                    if (lean == 0)
                    {
                        driftRecovering = false;
                    }
                }
            }
            if (collisionState != 0 && collisionState != 3)
            {
                if (Game.shakeTime <= 0 && currentSpeed > 0)
                {
                    Actor mover = this;
                    int surfaceHit = 0;

                    if (mover.collisionState != 0 && mover.collisionState != 3)
                        surfaceHit = Game.lookupTableValue(mover.boundarySide, mover.trackSegment, 11);


                    if (surfaceHit != 0)
                        Game.startShake(Game.DURATION_400, 0, 1, 1);
                }
            }
        }
        int checkpoint;
        // Checkpoints are not counted in demo mode or while the actor is on its starting segment.
        if (!Game.demoMode && trackSegment != prevTrackSegment)
            if ((checkpoint = Game.findCheckpoint(trackSegment, lap)) >= 0)
                Game.recordSplit(checkpoint, Game.runnerTimes[kind], true);

        playerSegment = trackSegment;
        playerLateralOffset = lateralOffset;
        playerSegmentProgress = segmentProgress;
        // lastSpeedChange is shared by all actors and holds the change against prevSpeed from the
        // actor that ticked most recently.
        lastSpeedChange = currentSpeed - prevSpeed;
    }
        else if(state==1)
	{
        int ticksIn = ticks;
        Actor self = this;



        aiUpdate:
        if (active)
        {
            if (Game.gameMode == 6 && Game.tutorialStage > 6)
            {
                if (Game.player.handOverPending)
                {
                    Game.player.kills = 100 << GameConfig.fixedShift;
                    Game.player.handOverPending = false;
                }
                self.active = false;
            }
            else
            {
                if ((Game.player.handOverPending || Game.gameMode == 6 && Game.tutorialStage == 6) && self.kind == Game.player.handOverKind)
                {

                    self.prevTrackSegment = self.trackSegment = (Game.trackLength + Game.player.trackSegment - 3) % Game.trackLength;
                    self.currentSpeed = Game.player.currentSpeed;
                    if (Game.player.trackSegment - 3 >= 0)
                    {
                        self.prevLap = self.lap = Game.player.lap;
                    }
                    self.segmentProgress = Game.player.segmentProgress + 512;
                    self.lateralOffset = 0;
                }
                if (Game.gameMode == 6 && Game.tutorialStage >= 4 && !Game.player.handOverPending)
                {
                    self.trackSegment = (Game.player.trackSegment + 6) % Game.trackLength;
                    self.segmentProgress = Game.player.segmentProgress;
                    self.lateralOffset = Game.player.lateralOffset;
                }

                if (self.crashed)
                {
                    self.crashTicks++;

                    // Twenty ticks after a crash, the actor respawns at rest on the next segment
                    // whose type is not 6. The do-while always moves it at least one segment, and
                    // past the last segment it wraps to 0 on the next lap.
                    if (self.crashTicks == 20)
                    {
                        int p1 = self.trackSegment;
                        do
                        {
                            if (++p1 >= Game.trackLength)
                            {
                                p1 = 0;
                                self.lap++;
                            }
                        } while (Game.pairBytes[(p1 << 1) + 1] == 6);
                        self.trackSegment = p1;
                        self.currentSpeed = 0;
                        self.targetSpeed = 0;
                        self.facing = 0;
                        self.lateralOffset = self.fallOffset;
                        int one = 1;
                        self.paceMode = one;
                        self.crashed = false;
                        self.reset();
                        self.exploding = true;
                    }
                }

                if (Game.demoMode)
                {
                    self.currentSpeed = self.targetSpeed = Game.player.currentSpeed;
                    self.updateMotion(ticksIn);
                }
                else
                {
                    if (self.airborne)
                    {
                        self.updateMotion(ticksIn);
                    }
                    else
                    {

                        while (self.gear < self.gearSpeeds.length - 1 && self.currentSpeed >= self.gearSpeeds[self.gear])
                        {
                            self.gear++;
                        }
                        while (self.gear > 1 && self.currentSpeed < self.gearSpeeds[self.gear - 1])
                        {
                            self.gear--;
                        }

                        int e = self.computeCap();
                        // pacePercent is a percentage of the gear cap.
                        self.targetSpeed = self.pacePercent * e / 100;
                        Actor actor = self;
                        // Pace this opponent relative to the player
                        if (self.active && !actor.airborne && !actor.exploding && !actor.crashed && actor.flags != 16384 && actor.jumpHeight <= 0 && actor.actionState == 0)
                        {
                            if (actor.passSide != -1)
                            {
                                actor.targetSpeed = actor.currentSpeed;
                            }

                            Actor aFar = Game.player;
                            Actor[] aList = Game.actors;
                            if (!aFar.handOverPending)
                            {
                                int aMax = aFar.getScaledLevelValue();
                                int aMax2 = aFar.getScaledLevelValue();
                                int kCap;
                                if ((kCap = aFar.currentSpeed) > aMax)
                                {
                                    kCap = aMax;
                                }
                                int dist = actor.distanceTo(aFar);
                                int rankFactor = GameCanvas.fixedScale * (aList.length - actor.place) / aList.length;
                                int bMid = Game.clampBetween((kCap << 1) / 3, kCap, rankFactor);
                                int bMix = Game.clampBetween(-2, 8, GameCanvas.fixedScale * Game.difficultyPercent / 100);
                                int penalty = 0;
                                if (aFar.airborne || aFar.currentSpeed > aFar.targetSpeed)
                                {
                                    penalty = 10;
                                }
                                short style = Game.menuChoices[18];
                                int rank;
                                int band;
                                if ((rank = aFar.lap - 1 < 0 ? 0 : (aFar.lap - 1) * Game.trackLength + aFar.trackSegment) <= 20)
                                {
                                    band = 0;
                                }
                                else if (rank <= Game.totalSegments / 3)
                                {
                                    band = 1;
                                }
                                else if (rank <= (Game.totalSegments << 1) / 3)
                                {
                                    band = 2;
                                }
                                else
                                {
                                    band = 3;
                                }
                                if (aFar.lap - 1 < 0)
                                {
                                    band = 0;
                                }
                                int slotLimit;
                                if (band == 3)
                                {
                                    slotLimit = 0;
                                }
                                else if (band == 2)
                                {
                                    slotLimit = 1;
                                }
                                else
                                {
                                    slotLimit = 3;
                                }
                                if (aFar.place <= slotLimit)
                                {
                                    if (actor.place > aFar.place)
                                    {
                                        int nextIndex = 4;
                                        actor.paceMode = nextIndex;
                                        if (dist < -8192)
                                        {
                                            int laterIndex = 3;
                                            actor.paceMode = laterIndex;
                                            if (dist < -6144 && aFar.trackSegment > 6 && actor.place == aFar.place + 1)
                                            {
                                                actor.trackSegment = aFar.trackSegment - 4;
                                                actor.lap = aFar.lap;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        switch (style)
                                        {
                                            case 0:
                                            case 1:
                                                {
                                                    int nextIndex = 2;
                                                    actor.paceMode = nextIndex;
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    int nextIndex = 4;
                                                    actor.paceMode = nextIndex;
                                                    break;
                                                }

                                            default:
                                                break;
                                        }
                                    }
                                }
                                int wrapped;
                                if ((wrapped = dist < -1024 * Game.trackLength / 2 ? 1 : 0) != 0 && aFar.trackSegment > 6)
                                {
                                    actor.trackSegment = aFar.trackSegment - 4;
                                    actor.lap = aFar.lap;
                                }
                                if (band == 3)
                                {
                                    int forced;
                                    switch (style)
                                    {
                                        case 0:
                                            {
                                                if (actor.place > aFar.place)
                                                {
                                                    if (actor.paceMode == 3)
                                                    {
                                                        forced = 4;
                                                        actor.paceMode = forced;
                                                    }
                                                }
                                                else
                                                {
                                                    int nextIndex = 2;
                                                    actor.paceMode = nextIndex;
                                                }
                                                break;
                                            }
                                        case 1:
                                            {
                                                if (actor.place > aFar.place)
                                                {
                                                    if (actor.paceMode == 3)
                                                    {
                                                        forced = 4;
                                                        actor.paceMode = forced;
                                                    }
                                                }
                                                else
                                                {
                                                    int nextIndex = 4;
                                                    actor.paceMode = nextIndex;
                                                }
                                                break;
                                            }
                                        case 2:
                                            {
                                                if (actor.place > aFar.place)
                                                {
                                                    int nextIndex = 3;
                                                    actor.paceMode = nextIndex;
                                                }
                                                else
                                                {
                                                    forced = 4;
                                                    actor.paceMode = forced;
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    if (Game.trackLength - aFar.trackSegment <= 50 && actor.paceMode == 3)
                                    {
                                        int nextIndex = 4;
                                        actor.paceMode = nextIndex;
                                    }
                                }
                                int behind = actor.place > Game.player.place ? 1 : 0;
                                // During the player's hand-over, actors behind the player fall back
                                // to mode 2.
                                if (behind != 0 && aFar.handOverPending)
                                {
                                    int nextIndex = 2;
                                    actor.paceMode = nextIndex;
                                }
                                switch (actor.paceMode)
                                {
                                    case 1:
                                        actor.targetSpeed = bMid * Game.clampBetween(90, 100, rankFactor) / 100;
                                        if (actor.targetSpeed <= aMax2 * 20 / 100)
                                        {
                                            actor.targetSpeed = aMax2 * 20 / 100;
                                        }
                                        actor.phase = 2;
                                        break;
                                    case 2:
                                        actor.targetSpeed = bMid * (Game.clampBetween(85, 90, rankFactor) + bMix - penalty) / 100;
                                        if (actor.targetSpeed < modeCounterA / 2)
                                        {
                                            actor.targetSpeed = modeCounterA / 2;
                                        }
                                        actor.phase = 2;
                                        actor.currentSpeed = actor.targetSpeed;
                                        break;
                                    case 3:
                                        {
                                            int pace;

                                            if (!aFar.airborne)
                                            {
                                                if (dist > 1024)
                                                    pace = Game.clampBetween(95, 100, rankFactor);
                                                else
                                                    pace = Game.clampBetween(100, 105, rankFactor);
                                                actor.targetSpeed = bMid * (pace + bMix - penalty) / 100;
                                            }
                                            else
                                            {
                                                actor.targetSpeed = aMax2;
                                            }
                                            if (actor.targetSpeed < modeCounterC)
                                            {
                                                actor.targetSpeed = modeCounterC;
                                            }
                                            if (actor.targetSpeed < aMax2)
                                            {
                                                actor.targetSpeed = aMax2;
                                            }
                                            actor.phase = 2;
                                            actor.currentSpeed = actor.targetSpeed;
                                            if (dist <= 0 && actor.place >= aFar.place)
                                            {
                                                break;
                                            }
                                            int nextIndex = 2;
                                            actor.paceMode = nextIndex;
                                            actor.targetSpeed >>= 1;
                                            break;
                                        }
                                    case 4:
                                        actor.phase = 2;
                                        actor.targetSpeed = bMid * (Game.clampBetween(95, 100, rankFactor) + bMix - penalty) / 100;
                                        if (actor.targetSpeed < modeCounterB)
                                        {
                                            actor.targetSpeed = modeCounterB;
                                        }
                                        if (actor.targetSpeed > aMax2)
                                        {
                                            actor.targetSpeed = aMax2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        self.playerAhead = false;
                        Actor peer = self;
                        int laneStep = 15;
                        peer.passSide = -1;
                        Actor mover = peer;
                        int avoidSide = -1;
                        int nearestGap = 5120;
                        int nearestSpeed = 0;
                        Actor nearest;
                        // Pick a side to pass the racer ranked just ahead
                        if ((nearest = findByPlace(mover.place - 1)) != null)
                        {
                            Actor nearestRef = nearest;
                            Actor other = mover;
                            int side = -1;
                            if (other.checkContact(nearestRef, true))
                            {
                                if (nearestRef.prevLateralOffset >= nearestRef.lateralOffset)
                                {
                                    if (nearestRef.prevLateralOffset > nearestRef.lateralOffset)
                                    {
                                        side = 1;
                                    }
                                    else if (other.lateralOffset > nearestRef.lateralOffset)
                                    {
                                        side = 1;
                                    }
                                    else
                                    {
                                        side = 0;
                                    }
                                }
                                else
                                {
                                    side = 0;
                                }
                            }
                            int sideCopy = side;
                            int dNear;
                            int absNear;
                            if (side != -1 && (absNear = Math.abs(dNear = mover.distanceTo(nearest))) < 5120 && absNear > 0)
                            {
                                avoidSide = sideCopy;
                                nearestGap = absNear;
                                nearestSpeed = nearest.currentSpeed;
                                if (mover.state == 1 && nearest.state == 0)
                                {
                                    mover.playerAhead = true;
                                }
                            }
                        }
                        if (nearestGap < 512 && mover.currentSpeed > nearestSpeed && nearest.state != 0)
                        {
                            avoidSide = 2;
                        }
                        int chosenSide = avoidSide;
                        if (avoidSide != -1)
                        {
                            peer.laneTarget = -1;
                            peer.passSide = chosenSide;
                            peer.passSegment = peer.trackSegment;
                            if (peer.passSide == 0)
                            {
                                int margin = (Game.trackHalfWidth << 1) / 10;
                                peer.lateralOffset -= 25;
                                int q = peer.lateralOffset;
                                if (q < Game.leftOuterEdge(peer.trackSegment) + margin)
                                {
                                    peer.lateralOffset = Game.leftOuterEdge(peer.trackSegment) + margin;
                                }
                                else
                                {
                                    int q1 = peer.lateralOffset;
                                    if (q1 > Game.rightOuterEdge(peer.trackSegment) - margin)
                                    {
                                        peer.lateralOffset = Game.rightOuterEdge(peer.trackSegment) - margin;
                                    }
                                }
                            }
                            else if (peer.passSide == 1)
                            {
                                int margin = (Game.trackHalfWidth << 1) / 10;
                                peer.lateralOffset += 25;
                                int q = peer.lateralOffset;
                                if (q < Game.leftOuterEdge(peer.trackSegment) + margin)
                                {
                                    peer.lateralOffset = Game.leftOuterEdge(peer.trackSegment) + margin;
                                }
                                else
                                {
                                    int q1 = peer.lateralOffset;
                                    if (q1 > Game.rightOuterEdge(peer.trackSegment) - margin)
                                    {
                                        peer.lateralOffset = Game.rightOuterEdge(peer.trackSegment) - margin;
                                    }
                                }
                            }
                            if (peer.playerAhead)
                            {
                                peer.currentSpeed -= GameCanvas.randomRange(0, 50);
                            }
                        }
                        else
                        {
                            if (peer.trackSegment < peer.passSegment)
                            {
                                peer.passSide = -1;
                                if (peer.passSegment != peer.trackSegment + 1)
                                { }
                                else
                                {
                                    laneStep = 20;
                                }
                                if (peer.passSide == -1)
                                {
                                    peer.passSide = 3;
                                }
                            }
                            else if (peer.trackSegment <= peer.passSegment && peer.trackSegment != 0)
                            { }
                            else
                            {
                                peer.passSide = -1;
                            }
                            if (peer.passSide == 0)
                            {
                                int margin = (Game.trackHalfWidth << 1) / 10;
                                peer.lateralOffset -= laneStep;
                                int q = peer.lateralOffset;
                                if (q < Game.leftOuterEdge(peer.trackSegment) + margin)
                                {
                                    peer.lateralOffset = Game.leftOuterEdge(peer.trackSegment) + margin;
                                }
                                else
                                {
                                    int q1 = peer.lateralOffset;
                                    if (q1 > Game.rightOuterEdge(peer.trackSegment) - margin)
                                    {
                                        peer.lateralOffset = Game.rightOuterEdge(peer.trackSegment) - margin;
                                    }
                                }
                            }
                            else if (peer.passSide == 1)
                            {
                                int margin = (Game.trackHalfWidth << 1) / 10;
                                peer.lateralOffset += laneStep;
                                int q = peer.lateralOffset;
                                if (q < Game.leftOuterEdge(peer.trackSegment) + margin)
                                {
                                    peer.lateralOffset = Game.leftOuterEdge(peer.trackSegment) + margin;
                                }
                                else
                                {
                                    int q1 = peer.lateralOffset;
                                    if (q1 > Game.rightOuterEdge(peer.trackSegment) - margin)
                                    {
                                        peer.lateralOffset = Game.rightOuterEdge(peer.trackSegment) - margin;
                                    }
                                }
                            }
                            if (peer.passSide == -1)
                            {
                                peer.passSegment = -1;
                            }
                        }
                        self.updateMotion(ticksIn);
                        if (!self.exploding)
                        {
                            if (self.laneTarget != -1)
                            {
                                int laneSpeed = 25 * self.currentSpeed / self.getScaledLevelValue();
                                int laneMove = laneSpeed << 2;
                                if (self.lateralOffset < self.laneTarget)
                                {
                                    self.lateralOffset = Math.min(self.laneTarget, self.lateralOffset + laneMove);

                                    break aiUpdate;
                                }
                                else if (self.lateralOffset > self.laneTarget)
                                {
                                    self.lateralOffset = Math.max(self.laneTarget, self.lateralOffset - laneMove);

                                    break aiUpdate;
                                }
                            }
                            else
                            {
                                Actor host = self;
                                if (Game.laneCommandsPending)
                                {
                                    host.laneTarget = -1;
                                    // Take the first unconsumed lane command and mark it used
                                    for (int slot = 0; slot < Game.laneCommands.length; slot++)
                                    {
                                        if (Game.laneCommands[slot] != -99999)
                                        {
                                            if (Game.laneCommands[slot] != -9999)
                                            {
                                                host.laneTarget = Game.laneCommands[slot];
                                            }
                                            Game.laneCommands[slot] = -99999;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (self.playerAhead)
                            { }
                            else
                            {
                                if (!self.cuttingInside && Game.segmentTurns[self.trackSegment] != 0 && Game.segmentTurns[Game.nextIndex(self.trackSegment)] == 0)
                                {
                                    self.cuttingInside = GameCanvas.randomRange(0, 100) < 10;
                                }
                                else if (self.cuttingInside && Game.segmentTurns[self.trackSegment] == 0 && Game.segmentTurns[Game.nextIndex(self.trackSegment)] != 0)
                                {
                                    self.cuttingInside = false;
                                }
                                else if (self.cuttingInside)
                                {
                                    int drift = 25 * self.currentSpeed / self.getScaledLevelValue();
                                    int halfWidth = self.extents[5];
                                    if (Game.segmentTurns[self.trackSegment] > 0)
                                    {
                                        int edge = Game.rightEdge(self.trackSegment) - (halfWidth << 1);
                                        int limit = Game.trackHalfWidth - (halfWidth << 1);
                                        int bound = edge < limit ? edge : limit;
                                        if (self.lateralOffset < bound)
                                        {
                                            self.lateralOffset += drift << 1;
                                        }
                                    }
                                    else if (Game.segmentTurns[self.trackSegment] < 0)
                                    {
                                        int edge = Game.leftEdge(self.trackSegment) + (halfWidth << 1);
                                        int limit = -Game.trackHalfWidth + (halfWidth << 1);
                                        int bound = edge > limit ? edge : limit;
                                        if (self.lateralOffset > bound)
                                        {
                                            self.lateralOffset -= drift << 1;
                                        }
                                    }
                                }
                                int minLane = Game.leftOuterEdge(self.trackSegment) + 100;
                                int maxLane = Game.rightOuterEdge(self.trackSegment) - 100;
                                if (self.lateralOffset < minLane)
                                {
                                    self.lateralOffset = minLane;
                                }
                                if (self.lateralOffset > maxLane)
                                {
                                    self.lateralOffset = maxLane;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!airborne && Game.gameMode != 6)
        {
            if (Game.player.effect != 4 && effect != 4)
            {
                if (checkContact(Game.player, false))
                {
                    if ((Game.player.effect == 2048 || Game.player.effect == 1 || Game.player.effect == 32) && effect != 1 && effect != 32)
                        onHit(1 << 14, currentSpeed, null);
                    if ((effect == 2048 || effect == 1 || effect == 32) && Game.player.effect != 1 && Game.player.effect != 32)
                        Game.player.onHit(1 << 14, Game.player.currentSpeed, null);
                    if (Game.player.place > place && Game.player.stagedKind != -1)
                    {
                        onHit(1 << 14, currentSpeed, null);
                        Game.player.spendStagedUse(true);
                    }
                    if (Game.player.place < place && stagedKind != -1)
                    {
                        Game.player.onHit(1 << 14, Game.player.currentSpeed, null);

                        spendStagedUse(true);
                    }
                }
                Actor ahead;
                if (place >= 1 && (ahead = findByPlace(place - 1)) != null && checkContact(ahead, false))
                {
                    if (ahead.stagedKind != -1)
                    {
                        if (effect != 1 && effect != 32)
                        {
                            onHit(1 << 14, currentSpeed, null);
                        }
                        ahead.spendStagedUse(true);
                    }
                    if ((effect == 1 || effect == 32) && ahead.effect != 1 && ahead.effect != 32)
                    {
                        ahead.onHit(1 << 14, ahead.currentSpeed, null);
                    }
                }
            }
        }
        int checkpoint;
        if (!Game.demoMode && trackSegment != prevTrackSegment && Game.gameMode != 6)
            if ((checkpoint = Game.findCheckpoint(trackSegment, lap)) >= 0)
                Game.recordSplit(checkpoint, Game.runnerTimes[kind], false);
		
    		
        }
		
        collideWithTrack(false);

        flagBits = Game.updateSegmentFlags(trackSegment, flagBits);
    }

    private void updateMotion(int step) {
        // After a crash only the comboLostLayer advances.
        if (crashed) {
            comboLostLayer.advance(Game.frameDelta);
            return;
        }
        // Explosion phase: only height and sideways drift are updated.
        if (exploding) {
            Actor self = this;
            if (exploding) {
                if (self.jumpHeight < 384) { self.jumpHeight += 64; return; }
                if (self.jumpHeight < 400) self.jumpHeight += 2;
                else self.jumpHeight -= 2;
                if (self.lateralOffset < 0)
                    self.lateralOffset = Math.min(self.lateralOffset + 48, 0);
                else if (self.lateralOffset > 0)
                    self.lateralOffset = Math.max(self.lateralOffset - 48, 0);
                else {
                    self.exploding  = false;
                    self.fallOffset = self.drawAnchorY;
                }
            }
            return;
        }

        prevLateralOffset = lateralOffset;
        prevSegmentProgress = segmentProgress;
        prevTrackSegment         = trackSegment;
        prevLap         = lap;
        prevSpeed    = currentSpeed;

        if (step <= 0) step = 1;

        // --- Move selection cycle ---
        int steps = step;
        Actor self = this;
        if (remainingTime <= 0) {
            if (self.useDelay > 0 && (self.useDelay -= steps) <= 0)
                self.useDelay = 0;
            self.remainingTime = 0;
        } else {
            // The player's event is queued while the cycle is still running, but only when no slot
            // is bound or none is selected and nothing is playing on sound channel 0.
            if (self.state == 0 && self.remainingTime > 0
                    && (AppState.getPlayingSound(0) == -1 || Game.selectedSlot == -1)
                    && !Game.canPlayMusic(0))
                Game.playTrack(0, -1, false, 0);
            self.remainingTime -= steps;
            Game.onPlayerKey(self);
            if (self.remainingTime <= 0) {
                if (self.state == 0) Game.playTrack(0, -1, false, 0);
                if (self.nextMove == -1) {
                    // Weighted random pick of the move
                    int dist = self.place;
                    int side = self == Game.player ? 0 : 1;
                    int col = dist;
                    int lane = side;
                    int cur = -1;
                    int acc = 0;
                    int roll = GameCanvas.randomRange(1, 100);
                    if (col > LevelData.moveWeights[lane].length - 1) col = LevelData.moveWeights[lane].length - 1;
                    // The pick walks the nine moves in a ring, adding each move's weight from the
                    // row for this side and place until the total reaches a roll of 1 to 100.
                    // Example: weights 10, 20, 70 and a roll of 25 stop on the second move. If a
                    // row's weights sum to less than the roll, the walk wraps past move 8 and
                    // keeps adding, so it ends only if some weight in the row is positive.
                    for (; acc < roll; acc += LevelData.moveWeights[lane][col][cur])
                        if (++cur >= 9) cur = 0;
                    self.action = cur;
                } else {
                    self.action     = self.nextMove;
                    self.nextMove = -1;
                }

                self.usesLeft = LevelData.moveTable[self.racerIndex][self.action][0];
                if (self.usesLeft > 1) self.useDelay = LevelData.moveTable[self.racerIndex][self.action][2];
                if (self.effect != 32) {
                    switch (self.action) {
                        case 0: case 3: case 6:
                            self.startStage(self.action);
                            self.lastMove = self.action;
                            self.lastSlot = LevelData.noSlot;
                            self.action = -1;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                self.action++;
                if (self.action >= 9) self.action = 0;
            }
        }

        // --- Drain and gain rates ---
        Actor owner = this;
        int penalty = Game.terrainStyles[Game.pairBytes[(owner.trackSegment << 1) + 1]][6];
        if (owner.collisionState != 0 && owner.collisionState != 3)
            penalty = Game.lookupTableValue(owner.boundarySide, owner.trackSegment, 10);
        int heading;
        int headingBonus = (heading = Game.getScaledAngle(owner.trackSegment)) * 360 >> GameConfig.angleBits;
        int base = owner.baseDecel;
        if (owner.phase == 3) base = 32000;
        // Deceleration is the base reduced by the cost percentage, then raised by four percent per unit
        // of the heading term. Example: base 1000, penalty 20, heading term 5 gives 1000 * 80 /
        // 100 * 120 / 100 = 960.
        int value = base * (100 - penalty) / 100 * (100 + (headingBonus << 2)) / 100;
        if (owner.collisionState == 0 || owner.collisionState == 3) {
            int scaled;
            value = GameCanvas.roundFixed(scaled = value * decelScale);
        }
        int decel = value;

        Actor actorB = this;
        int speedPenalty = Game.terrainStyles[Game.pairBytes[(actorB.trackSegment << 1) + 1]][5];
        if (actorB.collisionState != 0 && actorB.collisionState != 3)
            speedPenalty = Game.lookupTableValue(actorB.boundarySide, actorB.trackSegment, 9);
        int lvl = actorB.gear;
        int weight = actorB.weights[lvl];
        int lowerBound = lvl <= 1 ? 0 : actorB.gearSpeeds[lvl - 1];
        int heading2;
        int rate = ((actorB.gearSpeeds[lvl] - lowerBound) * 100 << 4)
                 / (speedPenalty * weight)
                 * (100 + ((heading2 = Game.getScaledAngle(actorB.trackSegment)) * 360 >> GameConfig.angleBits << 2))
                 / 100;
        if (actorB.collisionState == 0 || actorB.collisionState == 3) {
            int scaled2;
            rate = GameCanvas.roundFixed(scaled2 = rate * accelScale);
        }
        if (rate == 0) rate = 1;
        int boosted = rate;

        // While boostTimer runs or a bonus is pending, decel is multiplied by 4 and the boosted
        // rate by 16.
        if (boostTimer > 0 || Game.pendingBonus > 0) { decel <<= 2; boosted <<= 4; }

        int accel;
        if (state == 1) {
            // For actor state 1, being airborne clears both the speed target and the speed.
            if (airborne) { targetSpeed = 0; currentSpeed = 0; }
            decel = decel * decelPercent / 100;
            if (trackSegment < Game.trackLength >> 3 && lap == 1
                    || lap == 0) {
                int half = boosted >> 1;
                // Near the start, the rate is raised by up to half. The raise shrinks linearly
                // with place. Example: boosted 100 and place 2 of 4 actors gives 100 + 50 -
                // 25 = 125.
                boosted += half - half * place / Game.actors.length;
            }
            accel = applyEffects(boosted * accelPercent / 100);
            if (isIdle() && (action != -1 || stagedKind != -1) && useDelay == 0)
                tryUseMove();
        } else {
            int turn = Game.getScaledAngle(trackSegment);
            if (boostTimer <= 0 && turn < 0) boostTimer = 1;
            boolean holdA = GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10);
            boolean holdB = GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12);
            if (turn > 0 || holdA || (holdB && boostTimer <= 0)) {
                int shifted; boosted = (shifted = boosted << 3) / 10;
                if (steerHeld) boosted >>= 1;
            }
            int cap = applyEffects(boosted);
            if ((GameCanvas.isKeyHeld(8) || GameCanvas.isPressed(1))
                    && Game.frameTick2 == 42 && effect != 32 && combo > 0 && Game.gameMode != 2) {
                changeMode(2048, 9830 * LevelData.moveTable[racerIndex][2][1] * combo / 10);
                int bump = 9830 * LevelData.moveTable[racerIndex][2][1] * combo / 10;
                int bumpCopy = bump;
                boostTimer  = bumpCopy;
                currentSpeed      = currentSpeed * 115 / 100;
                targetSpeed = targetSpeed * 115 / 100;
                if (state == 0) {
                    Game.startShake(Game.DURATION_800, 0, 2, 1);
                    Game.playTrack(0, 13, false, 0);
                    queuePopup(0, Labels.bumpTime >> 1, false, 999);
                }
                if (Game.gameMode != 6) combo = 0;
            }
            if (Game.autoAdvance && GameCanvas.isPressed(15)) {
                action++;
                if (action >= 9) action = 0;
                usesLeft = LevelData.moveTable[racerIndex][action][0];
                if (usesLeft > 1) useDelay = LevelData.moveTable[racerIndex][action][2];
            }
            if ((GameCanvas.isPressed(11) || GameCanvas.isPressed(5)) && isIdle()) {
                if (action != -1) Game.playTrack(0, -1, false, 7);
                tryUseMove();
            }
            accel = GameCanvas.roundFixed(speedMultiplier * cap);
            // On the last level, once speed is past the midpoint of the final span, the target
            // drops to a restore ratio of current speed. It stays at least one above the previous
            // threshold.
            if (targetSpeed != 0 && direction != 0 && boostTimer <= 0
                    && gear == gearSpeeds.length - 1
                    && currentSpeed >= gearSpeeds[gear - 1]
                                + (gearSpeeds[gear] - gearSpeeds[gear - 1] >> 1)) {
                targetSpeed = GameCanvas.roundFixed(currentSpeed * Labels.restoreRatio);
                if (targetSpeed < gearSpeeds[gear - 1]) targetSpeed = gearSpeeds[gear - 1] + 1;
            }
            // The shared combo window closes when the target no longer exceeds speed, or when the
            // accumulated steps pass the window length.
            if (targetSpeed <= currentSpeed) {
                shiftTimer = -1;
            } else if (shiftTimer >= 0 && (shiftTimer += step) > Labels.comboWindow) {
                shiftTimer = -1;
            }
        }

        // --- Apply speed change ---
        if (targetSpeed == 0) {
            speedChange = -GameCanvas.roundFixed(decel * step);
            if (throttleTicks != 0 && state == 0) {
                if (throttleTicks > Labels.stackLimit) throttleTicks = Labels.stackLimit;
                speedChange += GameCanvas.roundFixed(speedChange * Labels.stackBonus / Labels.stackLimit * throttleTicks);
            }
            currentSpeed += speedChange;
            int speedCap = getScaledLevelValue();
            if (currentSpeed > speedCap) currentSpeed = speedCap;
            if (currentSpeed < 0) currentSpeed = 0;
        } else if (targetSpeed < currentSpeed) {
            speedChange = GameCanvas.roundFixed(decel * step) >> 2;
            if (Game.segmentTurns[trackSegment] != 0 && (driftSide == 0 || collisionState == 2)) {
                if (state == 0 && (Game.segmentTurns[trackSegment] > 0 && direction != 0
                                || Game.segmentTurns[trackSegment] < 0 && direction != 0))
                    currentSpeed -= speedChange + (speedChange >> 1) + (speedChange >> 2);
                else
                    currentSpeed -= speedChange + (speedChange >> 2);
            } else {
                currentSpeed -= speedChange;
            }
            if (currentSpeed < targetSpeed) currentSpeed = targetSpeed;
        } else {
            currentSpeed += step * accel >> 4;
            if (currentSpeed > targetSpeed) currentSpeed = targetSpeed;
        }

        // --- Timers ---
        if (boostTimer > 0 && (boostTimer -= step) < 0) boostTimer = 0;
        // When the effect timer expires, effects 32 and 2048 restore full scaled speed and set
        // the target to match.
        if (lastParam > 0 && (lastParam -= step) <= 0) {
            lastParam = 0;
            if (effect == 32 || effect == 2048) {
                currentSpeed = getScaledLevelValue();
                targetSpeed = currentSpeed;
            }
            effect         = 0;
            attackStage = 0;
        }

        int snapshot = currentSpeed;

        // --- Movement ---
        int turnRate;
        if (state == 0) {
            if (currentSpeed >= gearSpeeds[gearSpeeds.length - 1])
                Game.startShake(Game.DURATION_400, 0, 2, 1);
            // A blocking flag 256 zeroes speed, which stops the forward speed computed from the
            // snapshot.
            if (flags == 256 && blocked) {
                lateralOffset = lateralOffset;
                currentSpeed = 0;
            }
            forwardStep    = GameCanvas.roundFixed(computeSpeed(snapshot, step) * regenScale);
            turnRate   = Game.getScaledAngle(trackSegment);
            applyVelocity(forwardStep);
            slope = Game.getScaledAngle(trackSegment);
            if (effect == 128 && ++chargeCounter > 30) { changeMode(64, 19660); chargeCounter = 0; }
        } else {
            if (effect == 64) snapshot >>= 1;
            int face = facing;
            forwardStep  = computeSpeed(snapshot, step);
            int twist = GameCanvas.mulFixed(GameCanvas.cos(face - GameCanvas.angleQuarter), forwardStep);
            int spin  = GameCanvas.roundFixed(GameCanvas.cos(face < 0 ? face + GameCanvas.angleSteps : face) * forwardStep);
            if ((flags == 256 || flags == 2048 || flags == 4096) && blocked) {
                int timer = actionTimer;
                int fullTurn = 36864;
                int tv = timer;
                int bonus = timer <= 18432
                        ? tv * 300 / 18432
                        : (fullTurn - tv) * 300 / 18432;
                int extra = 0;
                if (flags == 256) {
                    extra = bonus;
                }
                twist += extra;
                spin = 0;
                currentSpeed = 0;
            }
            lateralOffset += twist;
            turnRate   = Game.getScaledAngle(trackSegment);
            applyVelocity(spin);
            slope = Game.getScaledAngle(trackSegment);
        }

        // --- Jump triggers ---
        if (actionState != 3 && jumpHeight == 0) {
            int next;
            if ((next = surfaceAt(trackSegment + 1, false)) == 6) {
                actionState = 2;
            } else if (next == 5) {
                actionState = 1;
            }
            if (turnRate - slope > Labels.sharpTurnAngle && forwardStep > 0 && effect != 32)
                actionState = 4;
        }
        if (!jumpStarted) {
            jumpStarted = actionState != 0;
            if (currentSpeed > 0 && state == 0 && surfaceAt(trackSegment, false) == 4
                    && Game.shakeTime <= 0 && group != 44) {
                Game.startShake(1000, 0, 2, 1);
            }
        }

        // --- Airborne ---
        landed = false;
        if (jumpHeight == 0) {
            if (!crashed && surfaceAt(trackSegment, false) == 6
                    && surfaceAt(prevTrackSegment, false) != 6) {
                crashed = true; reset();
                if (state == 0) Game.resetSpin();
                fallOffset = (lateralOffset <= 0 ? -Game.slideSpeed : Game.slideSpeed) * 6 / 5;
                crashTicks = 0;
            }
            if (jumpStarted) {
                if (state == 0 && actionState != 6 && Game.frameTick2 == 42)
                    Game.playTrack(0, 12, false, 7);
                jumpSpeed = 512 << GameConfig.fixedShift;
                if (actionState == 7) jumpSpeed = 1024 << GameConfig.fixedShift;
                if (actionState == 4 || actionState == 1) jumpSpeed = 768 << GameConfig.fixedShift;
                jumpHeight     = GameCanvas.roundFixed(GameCanvas.roundFixed(jumpSpeed) * step);
                maxJumpHeight = jumpHeight;
            }
        } else {
            jumpHeight += GameCanvas.roundFixed(GameCanvas.roundFixed(jumpSpeed) * step);
            if (jumpHeight > maxJumpHeight) maxJumpHeight = jumpHeight;
            int decay = actionState == 3 ? 1800 : 2200;
            if (state == 0 && racerIndex == 2 && actionState == 3)
                decay >>= 1;
            jumpSpeed -= step * decay;
            if (jumpHeight <= 0) {
                if (!crashed && surfaceAt(trackSegment, false) == 6) {
                    crashed = true; reset();
                    if (state == 0) Game.resetSpin();
                    fallOffset = (lateralOffset <= 0 ? -Game.slideSpeed : Game.slideSpeed) * 6 / 5;
                    crashTicks = 0;
                }
                // Landed
                landed     = true;
                jumpStarted       = false;
                actionState = 0;
                if (jumpSpeed < -GameCanvas.fixedScale * 1200 && slope == 0) {
                    jumpSpeed  = -(jumpSpeed / 3);
                    jumpHeight = 1;
                } else {
                    jumpSpeed  = 0;
                    jumpHeight = 0;
                }
            }
        }

        // --- Boundary zone classification ---
        Actor actorC = this;
        collisionState = 0;
        // The extents are read at index 5 plus or minus lean. Out-of-range indices fall back
        // to the last entry rather than failing.
        int slotHi = 5 + lean;
        int slotLo = 5 - lean;
        int length = actorC.extents.length;
        int valueA;
        if (slotHi < 0) valueA = actorC.extents[length - 1];
        else if (slotHi > length - 1) valueA = actorC.extents[length - 1];
        else valueA = actorC.extents[5 + lean];
        int leftEdge = actorC.lateralOffset - valueA;
        int valueB;
        if (slotLo < 0) valueB = actorC.extents[length - 1];
        else if (slotLo > length - 1) valueB = actorC.extents[length - 1];
        else valueB = actorC.extents[5 - lean];
        int rightEdge = actorC.lateralOffset + valueB;

        int limitA = Game.leftEdge(actorC.trackSegment);
        if (leftEdge < limitA) {
            actorC.boundarySide = 1;
            if ((Game.mapFlags[actorC.trackSegment] & 2) != 0) {
                if (rightEdge < limitA - Game.edgeOffset) actorC.collisionState = 2;
                else if (leftEdge >= limitA - Game.edgeOffset) actorC.collisionState = 3;
                else actorC.collisionState = 1;
            } else {
                if (rightEdge < limitA) actorC.collisionState = 2;
                else actorC.collisionState = 1;
            }
        }
        int limitB = Game.rightEdge(actorC.trackSegment);
        if (rightEdge > limitB) {
            actorC.boundarySide = 2;
            if ((Game.mapFlags[actorC.trackSegment] & 1) != 0) {
                if (leftEdge > limitB + Game.edgeOffset) actorC.collisionState = 2;
                else if (rightEdge <= limitB + Game.edgeOffset) actorC.collisionState = 3;
                else actorC.collisionState = 1;
            } else {
                if (leftEdge > limitB) actorC.collisionState = 2;
                else actorC.collisionState = 1;
            }
        }

        // --- Display timers ---
        if (state == 0 && drawLayerA) {
            SkillManager.rightTimer.advance(step);
            if (SkillManager.rightTimer.finished) { SkillManager.rightTimer.restart(); drawLayerA = false; }
        }
        if (state == 0 && boostRequested) {
            SkillManager.centerTimer.advance(step);
            if (SkillManager.centerTimer.finished) { SkillManager.centerTimer.restart(); boostRequested = false; }
        }
        if (state == 0 && drawAllLayers && Game.effects != null) {
            Game.effects[0].advance(step); Game.effects[1].advance(step);
            Game.effects[2].advance(step); Game.effects[3].advance(step);
            Game.effects[4].advance(step);
            if (Game.effects[4].finished) drawAllLayers = false;
        }
    }

    private void startStage(int stage) {
        switch (stage) {
            // Staged moves keep their remaining uses in stagedUses and clear usesLeft.
            // tryUseMove later fires them by stagedKind.
            case 0: stagedKind = 3; stagedUses = usesLeft; usesLeft = 0; useDelay = 16384; return;
            case 3: stagedKind = 4; stagedUses = usesLeft; usesLeft = 0; useDelay = 16384; break;
            case 6: stagedKind = 5; stagedUses = usesLeft; usesLeft = 0; useDelay = 16384; return;
            default: break;
        }
    }

    private boolean isIdle() {
        return actionState == 0 && effect != 32 && !crashed && !Game.paused;
    }

    private void reset() {
        stopCombo();
        effect = 0;
        spendStagedUse(false);
    }

    private boolean tryUseMove() {
        Actor self = this;
        boolean spawned = false;
        switch (self.stagedKind) {
            case 3:
                spawnShot(0, self, 0, false); spawned = true; break;
            case 4:
                if (Game.gameMode == 6 && (Game.tutorialStage == 6 || Game.tutorialStage == 4)) break;
                spawnShot(3, self, 0, false); spawned = true; break;
            case 5:
                spawnShot(6, self, 0, false); spawned = true; break;
            default:
                break;
        }
        if (spawned) {
            self.spendStagedUse(false);
            if (self.state == 0) Game.playTrack(0, 17, false, 0);
        }
        if (spawned) return true;
        if (remainingTime > 0) { remainingTime = 50; return false; }
        if (usesLeft <= 0) return false;
        if (state == 0 && action != 4 && action != 1 && action != 2 && action != 8)
            Game.playTrack(0, 17, false, 0);
        switch (action) {
            case 0: case 3: case 6:
                startStage(action);
                break;
            case 1:
                if (state == 0 && !Game.paused) Game.playTrack(0, 22, false, 0);
                changeMode(1, 18432 * LevelData.moveTable[racerIndex][action][1]);
                break;
            case 2: {
                if (state == 0 && !Game.paused) Game.resetSpin();
                changeMode(2048, 9830 * LevelData.moveTable[racerIndex][action][1]);
                int chargeBase = 9830 * LevelData.moveTable[racerIndex][action][1];
                int chargeAmount = chargeBase;
                boostTimer  = chargeAmount;
                // Charging raises both speed and its target by 15 percent, so the boost survives
                // the decay toward the target.
                currentSpeed      = currentSpeed * 115 / 100;
                targetSpeed = targetSpeed * 115 / 100;
                if (state == 0) {
                    Game.startShake(Game.DURATION_800, 0, 2, 1);
                    Game.playTrack(0, 13, false, 0);
                    queuePopup(0, Labels.bumpTime >> 1, false, 999);
                }
                break;
            }
            case 4: {
                Actor owner = this;
                ringRadius = 200;
                owner.ringCount   = 1;
                owner.ringRestarts = 1;
                owner.chargeReady  = false;
                if (state == 0 && !Game.paused) Game.playTrack(0, 21, false, 0);
                changeMode(1024, 18432 * LevelData.moveTable[racerIndex][action][1]);
                break;
            }
            case 5:
                auraLayer.start(30, 1, 3000, 1);
                break;
            case 7:
                auraLayer.start(31, 1, 6000, 1);
                currentSpeed      = currentSpeed * 105 / 100;
                targetSpeed = targetSpeed * 105 / 100;
                break;
            case 8: {
                lateralOffset = 0;
                if (state == 0 && !Game.paused) Game.playTrack(0, 4, true, 0);
                changeMode(32, 19660 * LevelData.moveTable[racerIndex][action][1]);
                // Move 8 halts sideways motion and sets speed to 130 percent of the scaled
                // maximum.
                currentSpeed      = getScaledLevelValue() * 130 / 100;
                targetSpeed = currentSpeed;
                int chargeBase = 9830 * LevelData.moveTable[racerIndex][action][1];
                int chargeAmount = chargeBase;
                boostTimer = chargeAmount;
                break;
            }
            case 13:
                // Applies an effect to every other actor; casting marks the caster.
                casting = true;
                for (int idx = 0; idx < Game.actors.length; idx++) {
                    if (!Game.actors[idx].casting
                            && Game.actors[idx].effect != 1
                            && Game.actors[idx].effect != 1024
                            && Game.actors[idx].effect != 32) {
                        if (Game.actors[idx].state == 0) Game.actors[idx].changeMode(128, 78640);
                        else                             Game.actors[idx].changeMode(64, 19660);
                    }
                }
                casting = false;
                break;
            default:
                break;
        }
        usesLeft--;
        if (usesLeft <= 0) {
            lastMove = action;
            lastSlot = LevelData.noSlot;
            action   = -1;
        } else {
            useDelay = LevelData.moveTable[racerIndex][action][2];
        }
        return true;
    }

    private void changeMode(int newMode, int param) {
        switch (effect) {
            case 1:
            case 4:
            case 1024:
                if (newMode != 256 && newMode != 512) {
                    break;
                }
                return;
            case 32:
                if (newMode != 256 && newMode != 512) {
                    currentSpeed = getScaledLevelValue();
                    targetSpeed = currentSpeed;
                    break;
                }
                return;
            default:
                break;
        }
        switch (newMode) {
            case 1:
            case 4:
            case 32:
                actionTimer = 10;
                animFrame = 0;
                break;
            case 256:
                if (state != 0 && currentSpeed > Game.speedScaled(100)) {
                    currentSpeed = Math.min(Game.speedScaled(60), currentSpeed >> 2);
                }
                break;
            default:
                break;
        }
        effect = newMode;
        lastParam = param;
    }

    /**
     * Spends a use of the staged item, and starts the block flash if flash is set and one was left;
     * the use delay is 65536 while uses remain, and stagedKind is cleared once they run out.
     */
    final void spendStagedUse(boolean flash) {
        if (stagedUses > 0 && flash) {
            blockLayer.start(30, 6, 3000, 1);
        }
        stagedUses--;
        if (stagedUses <= 0) {
            stagedKind = -1;
            useDelay = 0;
        } else {
            useDelay = 65536;
        }
    }

    /**
     * Releases a projectile: frees its SkillManager slot, clears the targeted flag on a homing
     * target and, in state 42, spawns a particle for kind 6; the slot is then marked free for
     * every state.
     */
    final void releaseShot() {
        if (state == 2) {
            if (lastMove != -1) {
                SkillManager.clearSlot(lastMove);
            }
            Actor target;
            if (action == 3 && (target = Game.findRacerById(targetId)) != null) {
                target.homedOn = false;
            }
            if (action == 6 && Game.frameTick2 == 42) {
                Game.addSprite(2, trackSegment, lateralOffset, segmentProgress, 0);
            }
        }
        active = false;
    }

    static void releaseAllShots() {
        Actor[] shots = Game.shotPool;
        for (int i = 0; i < shots.length; i++) {
            Actor shot;
            if ((shot = shots[i]).active) {
                shot.releaseShot();
            }
        }
    }

    final void updateShot(int step) {
        int oldAction = action;
        // Lifetime counts down only for actors whose fixedTarget is 0 and never goes below zero; at
        // zero the actor is released before any movement.
        if (fixedTarget == 0) {
            remainingTime -= step;
            remainingTime = Math.max(remainingTime, 0);
        }
        if (remainingTime == 0) {
            releaseShot();
            return;
        }
        if (oldAction == 3
                && computeOffset(trackSegment, segmentProgress, Game.findRacerById(shooterId).trackSegment, Game.findRacerById(shooterId).segmentProgress) >= 1024
                && targetId == -1) {
            Actor lp = this;
            Actor lp1;
            int idx = (lp1 = Game.findRacerById(shooterId)).place - 1;
            Actor found;
            while (true) {
                if (idx < 0) {
                    found = null;
                    break;
                }
                if (Game.actors[idx].trackSegment - lp.trackSegment >= 0) {
                    found = Math.abs(Game.actors[idx].lateralOffset - lp.lateralOffset) == 0
                            ? Game.actors[idx]
                            : Game.actors[idx];
                    break;
                }
                idx--;
            }
            Actor best = found;
            if (found != null) {
                targetId = best.kind;
                if (trackSegment < Game.player.trackSegment && targetId == Game.player.kind) {
                    lastMove = SkillManager.findFreeSlot();
                    int dq = lateralOffset - Game.player.lateralOffset;
                    SkillManager.addSlot(lastMove, dq, 1);
                }
            }
        }
        movement: {
            if (oldAction == 6 || oldAction == 0 || oldAction == 3 || oldAction == 11) {
                int lateral = 0;
                if (flags != 0) {
                    releaseShot();
                } else {
                    if (action == 0 || action == 6) {
                        forwardStep = GameCanvas.roundFixed(computeSpeed(currentSpeed, step) * regenScale);
                        lateral = GameCanvas.mulFixed(GameCanvas.cos(facing - GameCanvas.angleQuarter), forwardStep);
                    } else if (targetId == -1) {
                        currentSpeed = 341333;
                        forwardStep = GameCanvas.roundFixed(computeSpeed(currentSpeed, step) * regenScale);
                        lateral = 0;
                    } else if (action == 3 || action == 11) {
                        Actor target = Game.findRacerById(targetId);
                        if (action == 3) {
                            if (target.effect == 4) {
                                releaseShot();
                                if (fixedTarget == 1) {
                                    Game.player.kills = 100 << GameConfig.fixedShift;
                                }
                                break movement;
                            }
                            currentSpeed = 341333;
                            if (fixedTarget == 1) {
                                currentSpeed = 0;
                            }
                        } else {
                            currentSpeed = target.currentSpeed + Game.speedScaled(20);
                        }
                        forwardStep = GameCanvas.roundFixed(computeSpeed(currentSpeed, step) * regenScale);
                        int gap;
                        if ((gap = Math.abs(this.distanceTo(target))) == 0) {
                            gap = 1;
                        }
                        int gain = (this.forwardStep << GameConfig.fixedShift) / gap;
                        homingRate = target.lateralOffset - this.lateralOffset;
                        if (gain == 0) {
                            gain = 1 << GameConfig.fixedShift;
                        }
                        if (step == 0) {
                            lateral = 0;
                        } else {
                            homingRate = (homingRate << GameConfig.fixedShift) / step;
                            homingRate = GameCanvas.roundFixed(homingRate * gain);
                            if ((lateral = GameCanvas.roundFixed(homingRate * step)) > 200) {
                                lateral = 200;
                            }
                            if (lateral < -200) {
                                lateral = -200;
                            }
                        }
                    }
                    Actor lp1 = this;
                    prevSegmentProgress = lp1.segmentProgress;
                    prevTrackSegment = lp1.trackSegment;
                    prevLateralOffset = lp1.lateralOffset;
                    prevLap = lp1.lap;
                    lp1.prevSpeed = lp1.currentSpeed;
                    lateralOffset += lateral;
                    if (action == 0 || action == 6) {
                        int leftNarrow = Game.segmentFlags[trackSegment] & 1;
                        int rightNarrow = Game.segmentFlags[trackSegment] >> 1 & 1;
                        int leftWall = -Game.trackHalfWidth + leftNarrow * Game.laneWidth - Game.edgeOffset;
                        int rightWall = Game.trackHalfWidth - rightNarrow * Game.laneWidth + Game.edgeOffset;
                        if (lateralOffset > rightWall || lateralOffset < leftWall) {
                            if (action == 6) {
                                releaseShot();
                                break movement;
                            } else {
                                setFacing(-facing, Game.ANGLE_40);
                            }
                        }
                    }

                    applyVelocity(forwardStep);
                    if (action == 3 && targetId != -1) {
                        Actor target = Game.findRacerById(targetId);
                        if (trackSegment > target.trackSegment
                                || trackSegment == target.trackSegment && segmentProgress > target.segmentProgress) {
                            trackSegment = target.trackSegment;
                            segmentProgress = target.segmentProgress;
                        }
                    }
                    if (action == 0 || action == 6) {
                        if (prevTrackSegment != trackSegment) {
                            int turn = 0;
                            int walk;
                            int segment = prevTrackSegment;
                            // Sum the curvature of the segments passed since the last frame
                            if (Math.abs((walk = trackSegment - segment)) > Game.trackLength >> 1) {
                                if (walk > 0) {
                                    walk -= Game.trackLength;
                                } else {
                                    walk += Game.trackLength;
                                }
                            }
                            // The loop walks one segment at a time, wrapping at both ends, and
                            // ends only on reaching trackSegment, so walk must not be zero here; the
                            // guard prevTrackSegment != trackSegment ensures that.
                            while (segment != trackSegment) {
                                if (walk > 0) {
                                    segment++;
                                    if (segment >= Game.trackLength) {
                                        segment = 0;
                                    }
                                    turn += Game.segmentTurns[segment];
                                } else if (walk < 0) {
                                    segment--;
                                    if (segment < 0) {
                                        segment = Game.trackLength - 1;
                                    }
                                    turn -= Game.segmentTurns[segment];
                                }
                            }
                            turn += facing;
                            setFacing(turn, Game.ANGLE_40);
                        }
                    }
                    if (action == 3 && fixedTarget != 1) {
                        if ((Game.frameCount % 2) == 0) {
                            Game.addSprite(4, trackSegment, lateralOffset, segmentProgress, jumpHeight);
                        }
                    }
                    if (action == 6 && (Game.frameCount % 2) == 0) {
                        Game.addSprite(5, trackSegment, lateralOffset, segmentProgress, jumpHeight);
                    }
                }
            }
        }
        if ((oldAction == 0 || oldAction == 3)
                && lastMove != -1) {
            if (trackSegment < Game.player.trackSegment) {
                int dq = lateralOffset - Game.player.lateralOffset;
                SkillManager.setSlotOffset(lastMove, dq);
            } else {
                SkillManager.clearSlot(lastMove);
                lastMove = -1;
            }
        }
    }

    static Actor spawnShot(int kind, Actor source, int extra, boolean z) {
        Actor shot = null;
        for (int i = 0; i < Game.shotPool.length; i++) {
            if (!Game.shotPool[i].active) {
                shot = Game.shotPool[i];
                break;
            }
            if (i == Game.shotPool.length - 1) {
                shot = Game.shotPool[0];
            }
        }
        // The new actor starts from the source's lap, segment, in-segment offset, lateral position
        // and forwardStep.
        shot.reset(source.lap, source.trackSegment, source.segmentProgress, source.lateralOffset, source.forwardStep);
        shot.extents = (new int[12]);
        shot.extents[0] = (100);
        shot.extents[1] = (97);
        shot.extents[2] = (93);
        shot.extents[3] = (87);
        shot.extents[4] = (82);
        shot.extents[5] = (120);
        shot.extents[6] = (82);
        shot.extents[7] = (87);
        shot.extents[8] = (93);
        shot.extents[9] = (97);
        shot.extents[10] = (100);
        shot.extents[11] = (240);
        shot.fixedTarget = (extra);
        shot.active = (true);
        shot.action = (kind);
        shot.lastMove = (-1);
        shot.shooterId = (source.kind);
        shot.remainingTime = (40960);
        if (kind == 6) {
            shot.group = (35);
            shot.remainingTime = (40960);
            shot.targetId = (-1);
            if (source.state == 0) {
                shot.setFacing(source.facing, Game.ANGLE_40);
            } else {
                shot.setFacing(Game.segmentTurns[shot.trackSegment], Game.ANGLE_40);
            }
            shot.currentSpeed = (341333);
            shot.jumpHeight = (0);
        } else if (kind == 0) {
            shot.group = (33);
            shot.remainingTime = (20480);
            shot.targetId = (-1);
            if (shot.trackSegment < Game.player.trackSegment
                    && (Game.player.trackSegment - shot.trackSegment < 15)) {
                shot.lastMove = (SkillManager.findFreeSlot());
                int dq = shot.lateralOffset - Game.player.lateralOffset;
                SkillManager.addSlot(shot.lastMove, (dq), 0);
            }
            if (source.state == 0) {
                shot.setFacing(source.facing, Game.ANGLE_40);
            } else {
                shot.setFacing(Game.segmentTurns[shot.trackSegment], Game.ANGLE_40);
            }
            shot.currentSpeed = (341333);
            shot.jumpHeight = (0);
        } else if (kind == 3) {
            Actor target = null;
            if (extra == 1) {
                target = Actor.findByPlace(source.placeBehind());
            }
            if (Game.raceKindAt(0) == 6) {
                target = Game.actors[0].state == 0 ? Game.actors[1] : Game.actors[0];
            }
            if (target != null) {
                if (target == Game.player) {
                    int np = shot.trackSegment - 10;
                    shot.trackSegment = (np < 0 ? 0 : np);
                }
                target.effects.start(30, 3, 1000, -1);
                target.homedOn = (true);
            }
            shot.targetId = (target == null ? -1 : target.kind);
            shot.group = (34);
            shot.jumpHeight = (150);
        }
        return shot;
    }

    final void setPaceMode(int target) {
        paceMode = target;
    }

    /**
     * Signed track distance from another actor to this one:
     * whole segments (laps included) shifted left by 10, plus the in-segment offset.
     */
    final int distanceTo(Actor other) {
        int segments = (this.lap - other.lap) * Game.trackLength + (this.trackSegment - other.trackSegment);
        return (segments << 10) + this.segmentProgress - other.segmentProgress;
    }

    /**
     * Looks a car up by rank (place), not by array index; an out-of-range rank gives null.
     */
    static Actor findByPlace(int idx) {
        if (idx < 0 || idx > Game.actors.length - 1) {
            return null;
        }
        for (int i = 0; i < Game.actors.length; i++) {
            if (Game.actors[i].place == (idx)) {
                return Game.actors[i];
            }
        }
        return null;
    }

    final int placeAhead() {
        if (place <= 0) {
            return -1;
        }
        return place - 1;
    }

    /**
     * The bound is actors.length + 1, so values past the last rank can be returned; findByPlace
     * turns those into null.
     */
    final int placeBehind() {
        if (place >= Game.actors.length + 1) {
            return -1;
        }
        return place + 1;
    }

    private boolean isOnGround() {
        if (jumpHeight == 0) {
            return true;
        }
        return false;
    }

    private void updateGear() {
        prevGear = gear;
        dirty = false;
        if (currentSpeed == 0) {
            gear = 1;
        } else {
            if (gear <= 0) {
                gear = 1;
            }
            while (gear < gearSpeeds.length - 1
                    && currentSpeed >= gearSpeeds[gear]) {
                gear++;
            }
            while (gear > 1 && currentSpeed < gearSpeeds[gear - 1]) {
                gear--;
            }
        }
        // shiftTimer is 0 after a level rise and -1 after a drop; it is unchanged when the level
        // stays the same.
        if (prevGear != gear) {
            if (gear > prevGear) {
                shiftTimer = 0;
            } else {
                shiftTimer = -1;
            }
        }
    }

    public final void updateSteering() {
        int steer = bodyAngle - Game.cameraAngle - Game.cameraYaw;
        if (trackSegment != Game.cameraSegment) {
            int curOff = Game.cameraSegment;
            while (curOff != trackSegment) {
                curOff = Game.nextIndex(curOff);
                steer -= Game.segmentTurns[curOff];
            }
        }
        if (direction == 0) {
            steer = 0;
        }
        prevLean = lean;
        lean = 0;
        // On segments with no curvature the error becomes just its sign times ANGLE_5.
        if ((Game.segmentTurns[trackSegment] * 360) >> GameConfig.angleBits == 0) {
            if (steer < 0) {
                steer = -Game.ANGLE_5;
            }
            if (steer > 0) {
                steer = Game.ANGLE_5;
            }
        }
        if (Math.abs((Game.segmentTurns[trackSegment] * 360) >> GameConfig.angleBits) < Game.straightAngle) {
            if (currentSpeed > Game.speedScaled(200)) {
                if (steer < 0) {
                    steer = Math.max(-Game.ANGLE_10, steer);
                }
                if (steer > 0) {
                    steer = Math.min(Game.ANGLE_10, steer);
                }
            } else if (currentSpeed > Game.speedScaled(100)) {
                if (steer < 0) {
                    steer = Math.max(-Game.ANGLE_15, steer);
                }
                if (steer > 0) {
                    steer = Math.min(Game.ANGLE_15, steer);
                }
            } else {
                if (steer < 0) {
                    steer = Math.max(-Game.ANGLE_25, steer);
                }
                if (steer > 0) {
                    steer = Math.min(Game.ANGLE_25, steer);
                }
            }
        }
        if (effect == 32) {
            animFrame++;
        } else if (flags == 512) {
            animFrame++;
            if (animFrame > animFrameMax) {
                animFrame = 0;
            }
        } else if (flags == 16384 || effect == 1 || flags == 1024
                || flags == 2048 || flags == 4096) {
            animFrame++;
            int[] anim = animStepsNormal;
            if (this == Game.player) {
                anim = animStepsPlayer;
            }
            if (animFrame >= anim.length) {
                actionTimer = 10;
                animFrame = 0;
            }
        } else {
            animFrame = 0;
        }
        // The error is bucketed into -4..4 with 5, 10, 15 and 20 degrees as thresholds; smaller
        // errors keep the previous value.
        if (steer <= -Game.steerAngle) {
            lean = -4;
        } else if (steer <= -Game.ANGLE_15) {
            lean = -3;
        } else if (steer <= -Game.ANGLE_10) {
            lean = -2;
        } else if (steer <= -Game.ANGLE_5) {
            lean = -1;
        } else if (steer >= Game.steerAngle) {
            lean = 4;
        } else if (steer >= Game.ANGLE_15) {
            lean = 3;
        } else if (steer >= Game.ANGLE_10) {
            lean = 2;
        } else if (steer >= Game.ANGLE_5) {
            lean = 1;
        }
        switch (driftSide) {
            case -1:
                lean = -4;
                break;
            case 1:
                lean = 4;
                break;
            default:
                if (Math.abs(lean) < 2) {
                    lean = direction;
                }
                break;
        }
        // Change by at most one step per frame
        if (lean < prevLean) {
            lean = prevLean - 1;
        } else if (lean > prevLean) {
            lean = prevLean + 1;
        }
        int limit = 3;
        if (driftSide != 0) {
            limit = 4;
        }
        if (lean > limit) {
            lean = limit;
        }
        if (lean < -limit) {
            lean = -limit;
        }
        // Recovery overrides the lean by driftRecoverTicks: 3, 2, then 1 times lastDriftDirection at timer
        // under 4, 8, 12; over 16 it is zeroed and 12..16 keep the computed value.
        if (driftRecovering) {
            if (Game.driftRecoverTicks < 4) {
                lean = Game.lastDriftDirection * 3;
            } else if (Game.driftRecoverTicks < 8) {
                lean = (Game.lastDriftDirection << 1);
            } else if (Game.driftRecoverTicks < 12) {
                lean = (Game.lastDriftDirection);
            } else if (Game.driftRecoverTicks > 16) {
                lean = 0;
            }
        }
    }

    private int surfaceAt(int idx, boolean z) {
        if (idx >= Game.trackLength) {
            idx -= Game.trackLength;
        }
        int a = Game.pairBytes[(idx << 1) + 1];
        if (z && collisionState != 0 && collisionState != 3) {
            a = Game.lookupTableValue(boundarySide, idx, 12);
        }
        return (a);
    }

    private static int interpolate(int x, int x0, int x1, int y0, int y1) {
        if (x <= x0) {
            return y0;
        } else if (x >= x1) {
            return y1;
        } else {
            return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
        }
    }

    private boolean setFacing(int value, int limit) {
        facing = (value);
        if (facing > limit) {
            facing = limit;
            return false;
        }
        if (facing < -limit) {
            facing = -limit;
            return false;
        }
        return true;
    }

    private boolean setBodyAngle(int value, int limit) {
        bodyAngle = (value);
        if (bodyAngle > limit) {
            bodyAngle = limit;
            return false;
        }
        if (bodyAngle < -limit) {
            bodyAngle = -limit;
            return false;
        }
        return true;
    }

    public static int scaleSpeed(int value) {
        return value * 10 >> 10;
    }

    public static int computeSpeed(int value, int step) {
        return GameCanvas.roundFixed(GameCanvas.mulFixed(value, step) / 10 << 10);
    }

    private static int computeDrag(int speed, int a, int b, int c) {
        if (speed < 15) {
            speed = 15;
        } else if (speed > 40) {
            speed = 40;
        }
        int angle;
        angle = ((speed - 15) * GameCanvas.angleHalf) / 25;
        int drag = -GameCanvas.cos(angle);
        int unit = GameCanvas.cos(0);
        drag += unit;
        drag >>= 1;
        drag *= c;

        int tmp = (GameCanvas.fixedScale - c) * unit;
        drag += tmp;

        int y = drag / unit;

        if (y > GameCanvas.fixedScale) {
            y = GameCanvas.fixedScale;
        } else if (y < GameCanvas.fixedScale - c) {
            y = GameCanvas.fixedScale - c;
        }
        return y;
    }

    private int speedCurveValue() {
        int kMax = Game.ANGLE_3;
        int lMax = Game.ANGLE_2;
        int mMax = Game.DISTANCE_300;
        int nMax = Game.DISTANCE_80;
        int result;
        // Linear from ANGLE_2 at DISTANCE_80 to ANGLE_3 at DISTANCE_300, held flat
        // outside; min and max must differ.
        if (currentSpeed < nMax) {
            result = lMax;
        } else if (currentSpeed > mMax) {
            result = kMax;
        } else {
            result = lMax + ((currentSpeed - nMax) * (kMax - lMax) / (mMax - nMax));
        }
        return result;
    }

    private void applyVelocity(int i) {
        boolean safe = (effect == 32);
        advance(prevTrackSegment, i, false, safe);
    }

	/**
	 * Moves along the track by one tick. Normal path (state 0, not immediate) steps through
	 * Game.moveWithCurve; otherwise progress is scaled by the current segment's curvature and added
	 * directly.
	 */
	private void advance(int target, int steps, boolean immediate, boolean flagTwo) {
		if (state == 0 && !immediate) {
			boolean newLap;
			// While airborne with speed left, a fixed drift speed replaces steps and facing; its
			// sign follows crashedOnLeft, and a zero step count does not stop the move.
			if (airborne && currentSpeed > 0) {
				if (crashedOnLeft) {
					newLap = Game.moveWithCurve(trackSegment, lateralOffset, segmentProgress, 100, Labels.airborneFacing, false, flagTwo);
				} else {
					newLap = Game.moveWithCurve(trackSegment, lateralOffset, segmentProgress, 100, -Labels.airborneFacing, false, flagTwo);
				}
			} else {
				if (steps == 0)
					return;
				newLap = Game.moveWithCurve(trackSegment, lateralOffset, segmentProgress, steps, facing, false, flagTwo);
			}
			// moveWithCurve reports its result through Game.movedSegment, movedX and movedY,
			// so these must be read straight after the call.
			trackSegment = Game.movedSegment;
			lateralOffset = Game.movedX;
			segmentProgress = Game.movedY;
			if (driftSide != 0) {
				// Example: offset 90 from prevLateralOffset 0 gives distance 30; at lateralPercent 50,
				// shift is 15.
				int distance = Math.abs(lateralOffset - prevLateralOffset) / 3;
				int shift = distance * Game.lateralPercent / 100;
				boolean towards = false;
				switch (direction) {
				case -1:
					if (driftSide < 0) {
						towards = true;
						driftTime += Game.stepFraction >> 1;
						Game.traction += GameCanvas.mulFixed(3, GameCanvas.tractionFactor) / 2;
						break;
					}
					Game.traction -= GameCanvas.mulFixed(1, GameCanvas.tractionFactor);
					break;
				case 0:
					shift = shift * 3 >> 1;
					towards = true;
					Game.traction = Game.tractionDefault;
					break;
				case 1:
					if (driftSide > 0) {
						towards = true;
						driftTime += Game.stepFraction >> 1;
						Game.traction += GameCanvas.mulFixed(3, GameCanvas.tractionFactor) / 2;
						break;
					}
					Game.traction -= GameCanvas.mulFixed(1, GameCanvas.tractionFactor);
					break;
				default:
					break;
				}
				if (Game.traction > Game.tractionMax) {
					Game.traction = Game.tractionMax;
				}
				if (Game.traction < Game.tractionMin) {
					Game.traction = Game.tractionMin;
				}
				// The offset is rebuilt from prevLateralOffset each tick, not accumulated, so the lateral
				// pull never compounds.
				lateralOffset = prevLateralOffset;
				if (towards) {
					lateralOffset += shift * driftSide;
				} else {
					lateralOffset -= shift * driftSide;
				}
			}
			// Carry progress over into neighbouring segments
			while (segmentProgress >= 1024) {
				segmentProgress -= 1024;
				trackSegment++;
				if (trackSegment >= Game.trackLength) {
					lap++;
					trackSegment = 0;
				}
			}
			while (segmentProgress < 0) {
				segmentProgress += 1024;
				trackSegment--;
				if (trackSegment < 0) {
					trackSegment = Game.trackLength - 1;
					lap--;
				}
			}
			if (target != trackSegment) {
				int laneGap = bodyAngle - facing;
				int turn = 0;
				int stepDir = 1;
				if ((target > trackSegment && target - trackSegment < Game.trackLength / 2)
						|| (target < trackSegment && -(target - trackSegment) > Game.trackLength / 2)) {
					stepDir = -1;
				}
				int segment = target;
				// Sum the curvature of every segment passed on the way to the new one
				while (segment != trackSegment) {
					segment += stepDir;
					if (segment >= Game.trackLength) {
						segment -= Game.trackLength;
						// Forward wraps in this walk report a lap; backward wraps keep lap from
						// going below zero.
						Game.lapCompleted();
						lap++;
					} else if (segment < 0) {
						segment += Game.trackLength;
						lap--;
						if (lap < 0) {
							lap = 0;
						}
					}
					turn += Game.segmentTurns[segment];
				}
				if (driftSide != 0) {
					facing += turn;
					bodyAngle = facing + laneGap;
				} else {
					setFacing(facing + turn, Game.ANGLE_40);
					setBodyAngle(facing + laneGap, Game.ANGLE_40);
				}
			}
			// On a new lap the heading is reset from the speed curve, mirrored when the offset is
			// positive; bodyAngle gets half of it.
			if (newLap) {
				int speedValue = speedCurveValue();
				if (lateralOffset > 0) speedValue = -speedValue;
				facing = speedValue;
				bodyAngle = speedValue >> 1;
			}
		} else {
			if (steps == 0)
				return;
			int abs = Math.abs(Game.segmentTurns[trackSegment]);
			int reduced = GameCanvas.roundFixed((((1024 - steps) * abs) << GameConfig.fixedShift) / 1024);
			if (reduced != abs) {
				abs -= reduced;
			}
			if (abs != 0) {
				int scaled = GameCanvas.roundFixed(((Game.ANGLE_SCALE * steps) << GameConfig.fixedShift) / abs);
				int total = scaled + (Game.segmentTurns[trackSegment] > 0 ? lateralOffset : -lateralOffset);
				int adjusted = steps;
				if (total != 0) {
					adjusted = scaled * steps / total;
				}
				steps = adjusted;
			}
			segmentProgress += steps;
			while (segmentProgress >= 1024) {
				segmentProgress -= 1024;
				trackSegment++;
				if (trackSegment >= Game.trackLength) {
					lap++;
					trackSegment = 0;
					if (state == 0) {
						Game.lapCompleted();
					}
				}
			}
			while (segmentProgress < 0) {
				segmentProgress += 1024;
				trackSegment--;
				if (trackSegment < 0) {
					trackSegment = Game.trackLength - 1;
					lap--;
				}
			}
		}
	}

	/**
	 * Like advance, but the move comes from Game.moveSegment; the curvature is subtracted when
	 * walking backwards.
	 */
	final void seek(int target, int speed, int phase, int startPos, int endPos) {
		boolean newLap = Game.moveSegment(target, speed, phase, startPos, endPos, false);
		trackSegment = Game.movedSegment;
		lateralOffset = Game.movedX;
		segmentProgress = Game.movedY;
		if (target != trackSegment) {
			int turn = 0;
			int diff = trackSegment - target;
			if (Math.abs(diff) > (Game.trackLength >> 1)) {
				diff = (diff > 0) ? diff - Game.trackLength : diff + Game.trackLength;
			}
			while (target != trackSegment) {
				if (diff > 0) {
					target++;
					if (target >= Game.trackLength) {
						target = 0;
						lap++;
					}
					turn += Game.segmentTurns[target];
				} else if (diff < 0) {
					if (--target < 0) {
						target = Game.trackLength - 1;
						lap--;
					}
					turn -= Game.segmentTurns[target];
				}
			}

			if (driftSide != 0) {
				facing += turn;
				bodyAngle += turn;
			} else {
				setFacing(facing + turn, Game.ANGLE_40);
				setBodyAngle(facing + turn, Game.ANGLE_40);
			}
		}
		if (newLap) {
			int speedValue = speedCurveValue();
			if (lateralOffset > 0) speedValue = -speedValue;
			facing = speedValue;
			bodyAngle = speedValue >> 1;
		}
	}

	private static int computeOffset(int offSlot, int base, int target, int pos) {
		int delta = offSlot - target;
		if (Math.abs(delta) > (Game.trackLength >> 1)) {
			if (delta > 0) {
				delta -= Game.trackLength;
			} else {
				delta += Game.trackLength;
			}
		}
		return ((delta) << 10) + base - pos;
	}

	private int getZone() {
		if (Game.gridY == null || Game.gridX == null)
			return 0;
		if (trackSegment >= Game.firstZoneStart(0) && trackSegment <= Game.firstZoneEnd(0))
			return -1;
		if (trackSegment >= Game.secondZoneStart(0) && trackSegment <= Game.secondZoneEnd(0))
			return 1;
		return 0;
	}

	static int startCentre() {
		int halfWidth = Game.laneCount >> 1;
		int diff = -(halfWidth - (Game.segmentFlags[0] & 1))
				+ (halfWidth - ((Game.segmentFlags[0] >> 1) & 1));
		return GameCanvas.roundFixed((diff << GameConfig.fixedShift >> 1) * Game.laneWidth);
	}

	private int getEffectIndex() {
		if (effect == 32) return -1;
		int idx;
		// Effect indexes depend only on lean -4 or 4 and the steering direction; other
		// offsets give -1.
		if (lean == -4) {
			idx = (direction == -1) ? 48 : (direction == 1) ? 46 : 47;
		} else if (lean == 4) {
			idx = (direction == 1) ? 45 : (direction == -1) ? 43 : 44;
		} else {
			idx = -1;
		}
		if (phase == 1 && lean == 0 && flags != 16384) idx = 23;
		return idx;
	}
}
