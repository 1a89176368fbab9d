final class Actor {
    int kind;
    int state;
    boolean active;
    int[] animFrames;
    int baseRate;
    int energy;
    int damage;
    int ammo;
    int[] levelValues;
    int level;
    int phase;
    int health;
    int lastHealth;
    private static int healthDelta;
    private int targetValue;
    int facing;
    int angle2;
    private int direction;
    int grounded;
    private boolean flagA;
    private boolean flagB;
    private boolean boostEnabled;
    private int elapsedTicks;
    private int steerValue;
    private static int steerBias;
    int animFrame2;
    private int homeX;
    int frequency;
    private int baseFrequency;
    int age;
    int cooldown2;
    int cycles;
    int baseX;
    int baseSpeed;
    int drawScale;
    int trackIndex;
    private int lastSpeed;
    private boolean active2;
    int collisionState;
    int armor;
    private boolean airborne;
    private boolean flagF;
    int flags;
    private int animCounter = 0;
    private Actor chainTarget = null;
    private int lastCheckpoint = -1;
    private int tickO;
    static int globalAccumulator;
    static int gridOffset;
    static int animFrame;
    static int animFrameMax;
    private int seed;
    boolean crashed;
    static int bonusA;
    static int bonusB;
    private static int effectIndex;
    private static int effectX;
    private static int effectY;
    private static boolean wrapMode;
    int distance;
    private int paletteA;
    static ImageOps spriteSheet;
    static ImageOps clock;
    ActionTimer frameA;
    ActionTimer auraLayer;
    TimedSprite collisionBox;
    ActionTimer attackSequence;
    TimedSprite effects;
    boolean finished;
    boolean flagH;
    int kills;
    int bonus;
    private static int[] tableD = new int[8];
    int action = -1;
    int lastEvent;
    int deathTimer;
    int effect;
    private int flagBits;
    private static int speedD;
    private static long seed2;
    private static int counter2;
    private static int nextSpawn;
    private static int statC;
    private static int statD;
    private static int spawnCount;
    private static boolean debugMode = false;
    boolean exploding;
    private int fallOffset;
    public int group;
    public static int modeA;
    public static int modeB;
    public static int modeC;
    private static int comboTimer;
    int previousIndex = -1;
    static int modeCounterA;
    static int modeCounterB;
    static int modeCounterC;
    private int lastTarget;
    private boolean flagO = false;
    private boolean flagP;
    int actionState;
    private static int tickAM;
    private static int speedMultiplier;
    private static int regenScale;

    final void tick(int ticks) {
        update(ticks);

        if (this.group == 44) {
            int currentHealth = this.health;
            // When state is nonzero, the actor must be one unit above the target before the combo
            // timer starts to decay.
            int threshold = targetValue + (state == 0 ? 0 : 1);
            if (currentHealth >= threshold) {
                // The shift binds after the subtraction, so the decay is the health surplus over
                // the target divided by 4096, with a floor of 15 per tick. For example, a surplus
                // of 81920 gives 20. The timer never goes below 0. When the actor is under the
                // threshold, the timer instead rises by 10 per tick and is capped at 75.
                comboTimer = Math.max(comboTimer - Math.max(15, this.health - this.targetValue >> 12), 0);

            } else
                comboTimer = Math.min(comboTimer + 10, 75);
        }



    if(state==0)
	{
        if (effectIndex >= 0)
        {
            effectX += ticks;
            // effectX adds up ticks until it passes effectY. In wrap mode only effectY is
            // subtracted, so the overshoot carries into the next period. Otherwise the timer fires
            // once through timerExpired.
            if (effectX > effectY) {
                if (wrapMode) {
                    effectX -= effectY;
                } else {
                    timerExpired();
                }
            }
        }
        // The lock counter runs down by the tick count and is clamped at 0, so a large tick step
        // never leaves it negative.
        if (tickO > 0 && (tickO -= ticks) <= 0)
        {
            tickO = 0;
        }



        if (bonusB > 0)
        {
            bonusB -= ticks;
        }
        if (GameEngine.demoMode)
        {
            int facingGap = facing - angle2;
            // In demo mode the second angle closes half of its gap to facing on each tick.
            angle2 += facingGap >> 1;


            switch (GameEngine.GetMode(0))
            {
                case 0:
                    this.targetValue = this.levelValues[3];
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
                    this.targetValue = 0;
                    break;
                default:
                    break;
            }

            // This is 8 degrees expressed in angle steps. With 1024 steps it is 8*1024/360 = 22.
            // The value is then scaled by the lateral offset as a fraction of the road half width.
            facing = 8 * Platform.angleSteps / 360;

            int offset = computeStereoOffset() - this.frequency;
            this.facing = this.facing * offset / GameEngine.roadHalfWidth;
            update2(ticks);
            if (GameEngine.GetMode(0) != 10)
            {
                GameEngine.update(ticks);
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
                targetValue = 0;
            }
            else
            {

                phase = 2;

                int moveTicks = ticks;
                Actor driver = this;

                boolean accelHeld = Platform.isKeyHeld(16);
                // Each direction accepts either of two keys.
                boolean leftHeld = Platform.isKeyHeld(3) || Platform.isKeyHeld(10);
                boolean rightHeld = Platform.isKeyHeld(4) || Platform.isKeyHeld(12);

                // Input is ignored while locked or in demo mode
                if (driver.tickO > 0 || GameEngine.demoMode)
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
                    // When neither direction is held, steering eases back toward centre, and the
                    // hold time and direction are cleared. A later drift therefore needs a fresh
                    // hold.
                    driver.steerValue = GameEngine.lerp(driver.steerValue, 0, moveTicks << 2);
                    driver.elapsedTicks = 0;
                    driver.direction = 0;
                }
                if (!driver.crashed)
                {

                    // Below the minimum steering speed, or with no direction held, the bias is
                    // reset to 0 so it cannot build up.
                    if (!leftHeld && !rightHeld || driver.health <= Tuning.minSteerSpeed)
                    {
                        steerBias = 0;
                    }
                    else
                    {
                        if (leftHeld)
                        {
                            driver.direction = -1;
                            // The bias builds up in one sign while a direction is held. Reversing
                            // drops it to 0 for that tick instead of carrying it across.
                            if (steerBias <= 0)
                            {
                                steerBias -= moveTicks;
                            }
                            else
                            {
                                steerBias = 0;
                            }
                            driver.steerValue = GameEngine.lerp(driver.steerValue, -GameEngine.maxSteer, moveTicks << 3);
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
                            driver.steerValue = GameEngine.lerp(driver.steerValue, GameEngine.maxSteer, moveTicks << 3);
                        }
                        int addTicks = moveTicks;
                        Actor peer = driver;
                        driver.elapsedTicks += addTicks;
                        // Start a drift when steering into a curve long enough at speed
                        if (peer.isCooldownDone() && GameEngine.driftEnabled && peer.elapsedTicks > nextSpawn && peer.health >= peer.damage)
                        {
                            // curveSign is the negated sign of the segment curve: a positive curve
                            // gives -1, a negative curve gives 1, and a straight segment gives 0.
                            int curveSign = GameEngine.segmentCurve[peer.animFrame2] > 0 ? -1 : GameEngine.segmentCurve[peer.animFrame2] < 0 ? 1 : 0;

                            // Together these conditions mean the held direction equals curveSign
                            // and the segment is curved. A drift never starts on a straight or
                            // while steering against the curve.
                            if ((peer.direction >= 0 || curveSign <= 0)
                                    && (peer.direction <= 0 || curveSign >= 0)
                                    && curveSign != 0)
                            {
                                int driftDir = peer.direction < 0 ? -1 : 1;
                                Actor drifter = peer;
                                // A drift starts only when none is running. grounded holds the
                                // drift side as -1 or 1, and 0 means no drift.
                                if (peer.grounded == 0)
                                {
                                    drifter.grounded = driftDir;
                                    drifter.flagA = true;
                                    GameEngine.driftStartFrame = GameEngine.frameCounter;
                                    drifter.flagB = false;
                                    drifter.boostEnabled = false;
                                    // speedD starts as the current gap between facing and angle2,
                                    // and it acts as the drift angle from here on.
                                    speedD = Math.abs(drifter.facing - drifter.angle2);
                                    Actor nearest = drifter;
                                    int speedMax = Tuning.driftSpeedMax;
                                    int speedMin = Tuning.driftSpeedMin;
                                    int timeMax = Tuning.driftTimeMax;
                                    int timeMin = Tuning.driftTimeMin;

                                    if (nearest.health <= speedMin)
                                    {
                                        globalAccumulator = timeMin;

                                    }
                                    else if (nearest.health >= speedMax)
                                    {
                                        globalAccumulator = timeMax;

                                    }
                                    else
                                    {
                                        // The drift time grows linearly with speed. For example,
                                        // with speed limits 100..300 and time limits 10..30, a
                                        // health of 200 gives 10 + 100*20/200 = 20. The two
                                        // earlier branches catch every case where speedMax <=
                                        // speedMin, so this division is never by zero.
                                        globalAccumulator = timeMin + (nearest.health - speedMin) * (timeMax - timeMin) / (speedMax - speedMin);

                                    }
                                    if (!GameEngine.demoMode && drifter.effect != 32)
                                    {
                                        GameEngine.playSound(0, 19, false, 7);
                                    }
                                }
                            }
                        }
                    }
                    if (Platform.isKeyHeld(2) || Platform.isKeyHeld(14))
                    {
                        int blocked = 0;
                        if (GameEngine.mode == 6 && GameEngine.modeOption != 6)
                            blocked = 1;


                        Actor target;

                        // The hand-over target is the racer at the player's target rank, and it
                        // must be active.
                        int canHandOver = (target = findByDistance(GameEngine.player.targetRank())) != null && target.active ? 1 : 0;
                        // A hand-over needs no block from mode 6, a bonus that is still unset
                        // (-1), lastEvent 4, and a player who is not in the last position.
                        if (blocked == 0 && canHandOver != 0 && driver.bonus == -1 && driver.lastEvent == 4 && driver.distance != GameEngine.racers.length - 1)
                        {
                            GameEngine.player.finished = true;
                            GameEngine.player.flagH = false;
                            GameEngine.handoverTimer = 0;
                            GameEngine.player.bonus = target.kind;
                        }
                    }
                    if (!accelHeld && !GameEngine.autoThrottle || GameEngine.player.finished || driver.cooldown2 > 0)
                    {
                        counter2 = 0;
                        if (Platform.isPressed(6))
                        {
                            int gear = driver.level;
                            int upShift = 1;
                            int idx = gear;
                            Actor peer = driver;
                            // levelValues[idx - 1] is read here, so level must be at least 1 when
                            // this runs.
                            int span = driver.levelValues[idx] - peer.levelValues[idx - 1];
                            // upShift is always 1, so the even entry of gearShiftPercent for this
                            // gear is used. For example, with bounds 100..200 and 60 percent, the
                            // threshold is 100 + 100*60/100 = 160.
                            int threshold = upShift != 0 ? peer.levelValues[idx - 1] + span * Tuning.gearShiftPercent[idx << 1] / 100 : peer.levelValues[idx - 1] + span * Tuning.gearShiftPercent[(idx << 1) + 1] / 100;

                            if (driver.actionState == 0 && driver.effect != 32)
                                driver.actionState = 5;
                            // The gear never goes past the last entry of levelValues.
                            if (driver.health >= threshold && driver.level < driver.levelValues.length - 1)
                            {
                                driver.level++;
                            }
                        }
                    }
                    else
                    {
                        seed2 = System.currentTimeMillis();
                        counter2 += moveTicks;
                        if (driver.phase != 1)
                        {
                            // bonusA is set only on the tick the actor enters the accelerating
                            // phase, not on every tick the key is held.
                            bonusA = Tuning.accelDelay;
                            driver.phase = 1;
                            if (Platform.isPressed(16))
                            {
                                GameEngine.playSound(0, -1, false, 0);
                            }
                        }
                        // Accelerating at or below the low speed sets flagB, which ends any
                        // running drift further down.
                        if (driver.health <= GameEngine.speedLow)
                        {
                            driver.flagB = true;
                        }
                    }
                }
                else
                {
                    steerBias = 0;
                }
                // The penalty counts down and is clamped at 0.
                if (GameEngine.penaltyTicks > 0 && (GameEngine.penaltyTicks -= moveTicks) < 0)
                {
                    GameEngine.penaltyTicks = 0;
                }
                if (this.isCooldownDone())
                {
                    switch (this.phase)
                    {
                        case 0:
                        case 3:
                            this.targetValue = 0;
                            break;
                        case 1:
                            this.targetValue = 0;
                            break;
                        case 2:
                        case 4:
                            this.targetValue = this.computeCap();
                            // While drifting, the target is never below the current speed, so a
                            // drift does not slow the actor down.
                            if (this.grounded != 0 && this.targetValue < this.health)
                            {
                                this.targetValue = this.health;
                            }
                            break;

                        default:
                            break;
                    }
                }

                else
                {
                    // While the cooldown runs, the target follows the current speed, which holds
                    // the speed steady.
                    this.targetValue = this.health;
                }
            }
            int stepDelta = ticks;
            Actor actor = this;
            int turnDelta = stepDelta;
            Actor peer = this;
            // segmentData stores two entries per segment. The odd entry selects the surface row,
            // and column 8 of that row is used as the grip loss percentage.
            int freq = GameEngine.surfaceTable[GameEngine.segmentData[(peer.animFrame2 << 1) + 1]][8];

            if (peer.collisionState != 0 && peer.collisionState != 3)
            {
                freq = GameEngine.surfaceValue(peer.armor, peer.animFrame2, 5);
            }
            // The shift applies after the division. For example, baseRate 50 with a loss of 20
            // gives 50*80/100 = 40, then 80.
            int grip = peer.baseRate * (100 - freq) / 100 << 1;

            int speed = Platform.mulFixed(grip, turnDelta) >> 1;
            if (actor.grounded != 0)
            {
                // Turning speed is doubled while drifting.
                speed <<= 1;
            }

            int lateral = actor.direction * speed;
            if (spawnCount == 1 || spawnCount == -1)
            {
                int health = actor.health;
                int lateralIn = lateral;

                int tMin = GameEngine.speedLow;
                int tMid = GameEngine.speedMid;
                int tMax = GameEngine.speedHigh;
                int pBase;
                // pAlt and pBase start equal and neither changes, so every branch below yields
                // steerGain.
                int pAlt = pBase = GameEngine.steerGain;
                int pScale;
                if (health < tMin)
                {
                    pScale = pBase;
                }
                else if (health < tMid)
                {
                    pScale = interpolate(health, tMin, tMid, pBase, pBase);
                }
                else if (health >= tMax)
                {
                    pScale = pAlt;
                }
                else
                {
                    pScale = interpolate(health, tMid, tMax, pBase, pAlt);
                }
                int t1;

                // statC carries this tick's scaled steering so that later ticks in the same
                // direction can add it.
                statC = t1 = Platform.roundFixed(lateralIn * pScale);
                if (Math.abs(spawnCount) == 1)
                {
                    // Reversing direction against the stored sign clears the carry and marks
                    // spawnCount as -2.
                    if (actor.direction != spawnCount)
                    {
                        statC = 0;
                        spawnCount = -2;
                    }
                }
                else if (spawnCount != -2)
                {
                    spawnCount = actor.direction;
                }
                debugMode = true;
            }
            else
            {
                // The carry halves each tick while no input is given. A magnitude of 1 is zeroed
                // directly, because -1 >> 1 stays -1 and would never decay.
                if (Math.abs(statC) == 1)
                {
                    statC = 0;
                }
                else
                {
                    statC >>= 1;
                }
                spawnCount = -3;
                debugMode = false;
            }
            if (statD != statC)
            {
                statD = statC;
            }
            steering:
            {
                if (actor.grounded == 0)
                {
                    tickAM = Platform.fixedScale;
                    speedMultiplier = Platform.fixedScale;
                    regenScale = Platform.fixedScale;

                    // With no lateral input, or when the actor has stopped, angle2 only eases
                    // halfway toward facing and the lateral step is skipped.
                    if (lateral == 0 || actor.health == 0)
                    {

                        int diffA = actor.facing - actor.angle2;
                        actor.clampSteer(actor.angle2 + (diffA >> 1), GameEngine.maxFacing);
                        break steering;
                    }
                    int health = actor.health;
                    int lateralB = lateral;
                    int tMin = GameEngine.speedLow;
                    int tMid = GameEngine.speedMid;
                    int tMax = GameEngine.speedHigh;
                    int qBase;
                    // qAlt equals qBase, so qScale is always turnGain whichever speed band
                    // applies.
                    int qAlt = qBase = GameEngine.turnGain;
                    int qScale;
                    if (health < tMin)
                    {
                        qScale = qBase;
                    }
                    else if (health < tMid)
                    {
                        qScale = interpolate(health, tMin, tMid, qBase, qBase);
                    }
                    else if (health >= tMax)
                    {
                        qScale = qAlt;
                    }
                    else
                    {
                        qScale = interpolate(health, tMid, tMax, qBase, qAlt);
                    }
                    int t1;

                    int moved = t1 = Platform.roundFixed(lateralB * qScale);

                    // The stored carry is added only while steering keeps the direction recorded
                    // in spawnCount.
                    if (actor.direction == spawnCount)
                    {
                        moved += statD;
                    }

                    actor.clampLateral(actor.facing + moved, GameEngine.maxFacing);
                    actor.clampSteer(actor.angle2 + moved, GameEngine.maxFacing);
                }
                else
                {
                    globalAccumulator -= stepDelta;
                    // The drift looks 3 to 5 segments ahead, wrapping at the segment count. Each
                    // curve value is converted to degrees by *360 >> angleBits.
                    int fricA = (actor.animFrame2 + 3) % GameEngine.segmentCount;
                    int fricB = (actor.animFrame2 + 4) % GameEngine.segmentCount;
                    int fricC = (actor.animFrame2 + 5) % GameEngine.segmentCount;
                    int gA;
                    int sA = (gA = GameEngine.segmentCurve[fricA]) * 360 >> Precision.angleBits;
                    int gB;
                    int sB = (gB = GameEngine.segmentCurve[fricB]) * 360 >> Precision.angleBits;
                    int gC;
                    int sC = (gC = GameEngine.segmentCurve[fricC]) * 360 >> Precision.angleBits;
                    int zeroA = sA;
                    // The drift ends when the next three segments are nearly straight
                    if (Math.abs(sA) < 2)
                    {
                        int zeroB = sB;
                        if (Math.abs(sB) < 2)
                        {
                            int zeroC = sC;
                            if (Math.abs(sC) < 2)
                            {
                                actor.effect = 4096;
                                actor.flagB = true;
                            }
                        }
                    }
                    if (lateral != 0)
                    {
                        int limit;
                        // Steering toward the drift side uses the inward limit, and steering away
                        // uses the outward limit. For a left drift the sign is flipped so the
                        // effect on speedD matches.
                        if (actor.grounded == -1 && lateral < 0 || actor.grounded == 1 && lateral > 0)
                        {
                            limit = Tuning.driftSteerInward;
                        }
                        else
                        {
                            limit = Tuning.driftSteerOutward;
                        }
                        if (actor.grounded == -1)
                        {
                            limit = -limit;
                        }
                        int t1 = Platform.roundFixed(lateral * limit);
                        speedD += t1;
                        int zMin = Tuning.driftTurnSpeedMin;
                        int zMax = Tuning.driftTurnSpeedMax;
                        int wBase = Tuning.driftTurnMax;
                        int vBase = Tuning.driftTurnMin;
                        int t2 = Platform.roundFixed(lateral * interpolate(actor.health, zMin, zMax, vBase, wBase));
                        actor.facing += t2;


                        // When facing is clamped, angle2 moves with it, so the drift gap is kept.
                        if (Math.abs(actor.facing) > GameEngine.maxFacing)
                        {
                            int facingDiff = actor.facing - actor.angle2;
                            actor.facing = actor.facing > 0 ? GameEngine.maxFacing : -GameEngine.maxFacing;
                            actor.angle2 = actor.facing - facingDiff;
                        }
                    }
                    // A drift angle of 5 to 60 degrees in angle steps maps linearly to a sway of
                    // 0.1 to 0.5 in fixed point.
                    int angLo = 5 * Platform.angleSteps / 360;
                    int angHi = 60 * Platform.angleSteps / 360;
                    int angStepLo = Platform.fixedScale / 10;
                    int angStepHi = Platform.fixedScale / 2;
                    int sway = interpolate(speedD, angLo, angHi, angStepLo, angStepHi);
                    int pullSpeedMin = Tuning.driftAngleSpeedMin;
                    int pullSpeedMax = Tuning.driftAngleSpeedMax;
                    int pushSpeedMin = Tuning.driftAngleSpeedMin;
                    int pushSpeedMax = Tuning.driftAngleSpeedMax;
                    int accelA;
                    int t1;
                    int accelB;
                    int accelC;
                    // flagA marks the opening phase, in which the pull widens the drift angle.
                    // After that phase, negative pull narrows it.
                    if (actor.flagA)
                    {
                        accelA = 0;
                        t1 = Platform.roundFixed(speed * Tuning.driftPullGain);
                        accelB = speed;
                        accelC = speed * 7 / 5;
                    }
                    else
                    {
                        accelA = -speed / 5;
                        t1 = -speed / 10;
                        accelB = Platform.roundFixed(speed * Tuning.driftPushHigh);
                        accelC = Platform.roundFixed(speed * Tuning.driftPushLow);
                    }
                    int pull = interpolate(actor.health, pullSpeedMin, pullSpeedMax, accelA, t1);
                    speedD += pull;
                    int push;
                    int t2 = Platform.roundFixed((push = interpolate(actor.health, pushSpeedMin, pushSpeedMax, accelC, accelB)) * sway);
                    if (actor.grounded == -1)
                    {
                        actor.facing -= t2;
                    }
                    else
                    {
                        actor.facing += t2;
                    }


                    // The opening phase ends once the interpolated pull reaches 0.
                    if (actor.flagA && pull == 0)
                    {
                        actor.flagA = false;
                    }
                    int maxAngle = Tuning.maxDriftAngle;
                    // A drift angle that falls to 0 ends the drift through effect 4096. Reaching
                    // the maximum angle caps it and ends the opening phase.
                    if (speedD <= 0)
                    {
                        speedD = 0;
                        actor.effect = 4096;
                    }
                    else if (speedD > maxAngle)
                    {
                        speedD = maxAngle;
                        actor.flagA = false;
                    }
                    // angle2 is rebuilt from facing and the drift angle on the drift side.
                    if (actor.grounded == -1)
                    {
                        actor.angle2 = actor.facing - speedD;
                    }
                    else
                    {
                        actor.angle2 = actor.facing + speedD;
                    }
                }
                int angleGap = actor.angle2 - actor.facing;
                // This clamp runs on every path out of the block and keeps the gap between facing
                // and angle2.
                if (Math.abs(actor.facing) > GameEngine.maxFacing)
                {
                    actor.facing = actor.facing > 0 ? GameEngine.maxFacing : -GameEngine.maxFacing;
                    actor.angle2 = actor.facing + angleGap;
                }
            }
            update2(ticks);
            if (active2)
            {
                tickO = Tuning.lockDuration;
                GameEngine.triggerEvent(GameEngine.boostSound, 0, 2, 1);
            }
            if (bonusA > 0)
            {
                bonusA -= ticks;
            }
            // The drift ends when flagB or airborne is set. The side is recorded, and a recovery
            // phase starts with boostEnabled.
            if (grounded != 0 && (flagB || airborne))
            {
                GameEngine.lastDriftDirection = grounded;
                grounded = 0;
                flagA = false;
                flagB = false;
                boostEnabled = true;
                GameEngine.driftRecoverTicks = 0;
                elapsedTicks = 0;
            }
            if (boostEnabled)
            {
                GameEngine.driftRecoverTicks++;
                // During recovery, both angles ease a quarter of the way toward the segment curve
                // on each tick.
                angle2 += GameEngine.segmentCurve[animFrame2] - angle2 >> 2;
                facing += GameEngine.segmentCurve[animFrame2] - facing >> 2;
                // During recovery the target rises by 10 per tick and speed follows it directly.
                targetValue += 10;
                health = targetValue;


                // After 16 recovery ticks the angles snap to the curve. Recovery ends only once
                // gridOffset is 0.
                if (GameEngine.driftRecoverTicks > 16)
                {
                    angle2 = facing = GameEngine.segmentCurve[animFrame2];


                    if (gridOffset == 0)
                    {
                        boostEnabled = false;
                    }
                }
            }
            if (collisionState != 0 && collisionState != 3)
            {
                // Surface feedback plays only after the surface cooldown has run out and while the
                // actor is moving.
                if (GameEngine.surfaceCooldown <= 0 && health > 0)
                {
                    Actor mover = this;
                    int surfaceHit = 0;

                    if (mover.collisionState != 0 && mover.collisionState != 3)
                        surfaceHit = GameEngine.surfaceValue(mover.armor, mover.animFrame2, 11);


                    if (surfaceHit != 0)
                        GameEngine.triggerEvent(GameEngine.surfaceSound, 0, 1, 1);
                }
            }
        }
        int checkpoint;
        // Checkpoints are not counted in demo mode or while the actor is on its homeX segment.
        if (!GameEngine.demoMode && animFrame2 != homeX)
            if ((checkpoint = GameEngine.checkpointAt(animFrame2, cycles)) >= 0)
                GameEngine.passCheckpoint(checkpoint, GameEngine.racerData[kind], true);

        modeA = animFrame2;
        modeB = frequency;
        modeC = age;
        // healthDelta is shared by all actors and holds the change against lastHealth from the
        // actor that ticked most recently.
        healthDelta = health - lastHealth;
    }
        else if(state==1)
	{
        int ticksIn = ticks;
        Actor self = this;



        aiUpdate:
        if (active)
        {
            // In mode 6 with an option above 6, opponents are switched off. A pending hand-over is
            // converted into the player's kills value in fixed point.
            if (GameEngine.mode == 6 && GameEngine.modeOption > 6)
            {
                if (GameEngine.player.finished)
                {
                    GameEngine.player.kills = 100 << Precision.speedBits;
                    GameEngine.player.finished = false;
                }
                self.active = false;
            }
            else
            {
                if ((GameEngine.player.finished || GameEngine.mode == 6 && GameEngine.modeOption == 6) && self.kind == GameEngine.player.bonus)
                {

                    // The hand-over actor is placed 3 segments behind the player, wrapping at the
                    // segment count. For example, with 200 segments and the player on segment 1,
                    // it lands on 198.
                    self.homeX = self.animFrame2 = (GameEngine.segmentCount + GameEngine.player.animFrame2 - 3) % GameEngine.segmentCount;
                    self.health = GameEngine.player.health;
                    // The lap count is copied only when the placement did not wrap into the
                    // previous lap.
                    if (GameEngine.player.animFrame2 - 3 >= 0)
                    {
                        self.baseX = self.cycles = GameEngine.player.cycles;
                    }
                    self.age = GameEngine.player.age + 512;
                    self.frequency = 0;
                }
                if (GameEngine.mode == 6 && GameEngine.modeOption >= 4 && !GameEngine.player.finished)
                {
                    // In these mode 6 options the actor is held 6 segments ahead of the player, at
                    // the same lateral position.
                    self.animFrame2 = (GameEngine.player.animFrame2 + 6) % GameEngine.segmentCount;
                    self.age = GameEngine.player.age;
                    self.frequency = GameEngine.player.frequency;
                }

                if (self.crashed)
                {
                    self.seed++;

                    // Twenty ticks after a crash, the actor respawns at rest on the next segment
                    // whose type is not 6. The do-while always moves it at least one segment, and
                    // the index is not wrapped.
                    if (self.seed == 20)
                    {
                        int p1 = self.animFrame2;
                        do
                        {
                            p1++;
                        } while (GameEngine.segmentData[(p1 << 1) + 1] == 6);
                        self.animFrame2 = p1;
                        self.health = 0;
                        self.targetValue = 0;
                        self.facing = 0;
                        self.frequency = self.fallOffset;
                        int one = 1;
                        Actor actor = this;
                        self.previousIndex = one;
                        self.crashed = false;
                        self.reset();
                        self.exploding = true;
                    }
                }

                if (GameEngine.demoMode)
                {
                    self.health = self.targetValue = GameEngine.player.health;
                    self.update2(ticksIn);
                }
                else
                {
                    if (self.airborne)
                    {
                        self.update2(ticksIn);
                    }
                    else
                    {

                        // The gear is moved up or down until it brackets the speed, and it never
                        // drops below 1.
                        while (self.level < self.levelValues.length - 1 && self.health >= self.levelValues[self.level])
                        {
                            self.level++;
                        }
                        while (self.level > 1 && self.health < self.levelValues[self.level - 1])
                        {
                            self.level--;
                        }

                        int e = self.computeCap();
                        // paletteA is a percentage of the gear cap.
                        self.targetValue = self.paletteA * e / 100;
                        Actor actor = self;
                        // Pace this opponent relative to the player
                        if (self.active && !actor.airborne && !actor.exploding && !actor.crashed && actor.flags != 16384 && actor.cooldown2 <= 0 && actor.actionState == 0)
                        {
                            if (actor.lastCheckpoint != -1)
                            {
                                actor.targetValue = actor.health;
                            }

                            Actor aFar = GameEngine.player;
                            Actor[] aList = GameEngine.racers;
                            if (!aFar.finished)
                            {
                                int aMax = aFar.getScaledLevelValue();
                                int aMax2 = aFar.getScaledLevelValue();
                                int kCap;
                                if ((kCap = aFar.health) > aMax)
                                {
                                    kCap = aMax;
                                }
                                int dist = actor.distanceTo(aFar);
                                // rankFactor shrinks as the actor's position number grows. For
                                // example, with 8 racers and position 2, it is 6/8 of fixedScale.
                                int rankFactor = Platform.fixedScale * (aList.length - actor.distance) / aList.length;
                                // bMid lies between two thirds of the player's capped speed and
                                // the full capped speed.
                                int bMid = GameEngine.lerp((kCap << 1) / 3, kCap, rankFactor);
                                // Difficulty from 0 to 100 maps bMix linearly from -2 to 8
                                // percentage points.
                                int bMix = GameEngine.lerp(-2, 8, Platform.fixedScale * GameEngine.difficulty / 100);
                                int penalty = 0;
                                // A player who is airborne or faster than their target takes 10
                                // points off the pace.
                                if (aFar.airborne || aFar.health > aFar.targetValue)
                                {
                                    penalty = 10;
                                }
                                short style = GameEngine.settings[18];
                                int rank;
                                int band;
                                // Progress is counted in segments since the first lap. The first
                                // 20 segments and the first lap are band 0. After that, the race
                                // is split into thirds as bands 1 to 3.
                                if ((rank = aFar.cycles - 1 < 0 ? 0 : (aFar.cycles - 1) * GameEngine.segmentCount + aFar.animFrame2) <= 20)
                                {
                                    band = 0;
                                }
                                else if (rank <= GameEngine.totalSegments / 3)
                                {
                                    band = 1;
                                }
                                else if (rank <= (GameEngine.totalSegments << 1) / 3)
                                {
                                    band = 2;
                                }
                                else
                                {
                                    band = 3;
                                }
                                if (aFar.cycles - 1 < 0)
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
                                // Pacing modes are forced only while the player holds a position
                                // at or under the band's limit.
                                if (aFar.distance <= slotLimit)
                                {
                                    if (actor.distance > aFar.distance)
                                    {
                                        int nextIndex = 4;
                                        Actor peer = actor;
                                        actor.previousIndex = nextIndex;
                                        if (dist < -8192)
                                        {
                                            int laterIndex = 3;
                                            Actor mover = actor;
                                            actor.previousIndex = laterIndex;
                                            // This branch is reached only when dist < -8192, so
                                            // the -6144 test always holds. The pull-up still needs
                                            // the player past segment 6 and the actor exactly one
                                            // position behind.
                                            if (dist < -6144 && aFar.animFrame2 > 6 && actor.distance == aFar.distance + 1)
                                            {
                                                actor.animFrame2 = aFar.animFrame2 - 4;
                                                actor.cycles = aFar.cycles;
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
                                                    Actor peer = actor;
                                                    actor.previousIndex = nextIndex;
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    int nextIndex = 4;
                                                    Actor peer = actor;
                                                    actor.previousIndex = nextIndex;
                                                    break;
                                                }

                                            default:
                                                break;
                                        }
                                    }
                                }
                                int wrapped;
                                // An actor more than half a lap behind is placed 4 segments behind
                                // the player.
                                if ((wrapped = dist < -1024 * GameEngine.segmentCount / 2 ? 1 : 0) != 0 && aFar.animFrame2 > 6)
                                {
                                    actor.animFrame2 = aFar.animFrame2 - 4;
                                    actor.cycles = aFar.cycles;
                                }
                                if (band == 3)
                                {
                                    int forced;
                                    switch (style)
                                    {
                                        case 0:
                                            {
                                                if (actor.distance > aFar.distance)
                                                {
                                                    if (actor.previousIndex == 3)
                                                    {
                                                        forced = 4;
                                                        Actor peer = actor;
                                                        actor.previousIndex = forced;
                                                    }
                                                }
                                                else
                                                {
                                                    int nextIndex = 2;
                                                    Actor peer = actor;
                                                    actor.previousIndex = nextIndex;
                                                }
                                                break;
                                            }
                                        case 1:
                                            {
                                                if (actor.distance > aFar.distance)
                                                {
                                                    if (actor.previousIndex == 3)
                                                    {
                                                        forced = 4;
                                                        Actor peer = actor;
                                                        actor.previousIndex = forced;
                                                    }
                                                }
                                                else
                                                {
                                                    int nextIndex = 4;
                                                    Actor peer = actor;
                                                    actor.previousIndex = nextIndex;
                                                }
                                                break;
                                            }
                                        case 2:
                                            {
                                                if (actor.distance > aFar.distance)
                                                {
                                                    int nextIndex = 3;
                                                    Actor peer = actor;
                                                    actor.previousIndex = nextIndex;
                                                }
                                                else
                                                {
                                                    forced = 4;
                                                    Actor peer = actor;
                                                    actor.previousIndex = forced;
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // In the last 50 segments of a lap, mode 3 becomes mode 4.
                                    if (GameEngine.segmentCount - aFar.animFrame2 <= 50 && actor.previousIndex == 3)
                                    {
                                        int nextIndex = 4;
                                        Actor peer = actor;
                                        actor.previousIndex = nextIndex;
                                    }
                                }
                                Actor peer = actor;
                                int behind = actor.distance > GameEngine.player.distance ? 1 : 0;
                                // Once the player has finished, actors behind the player fall back
                                // to mode 2.
                                if (behind != 0 && aFar.finished)
                                {
                                    int nextIndex = 2;
                                    Actor mover = actor;
                                    actor.previousIndex = nextIndex;
                                }
                                switch (actor.previousIndex)
                                {
                                    case 1:
                                        actor.targetValue = bMid * GameEngine.lerp(90, 100, rankFactor) / 100;
                                        // Mode 1 never targets less than 20 percent of the
                                        // player's scaled cap.
                                        if (actor.targetValue <= aMax2 * 20 / 100)
                                        {
                                            actor.targetValue = aMax2 * 20 / 100;
                                        }
                                        actor.phase = 2;
                                        break;
                                    case 2:
                                        actor.targetValue = bMid * (GameEngine.lerp(85, 90, rankFactor) + bMix - penalty) / 100;
                                        if (actor.targetValue < modeCounterA / 2)
                                        {
                                            actor.targetValue = modeCounterA / 2;
                                        }
                                        actor.phase = 2;
                                        actor.health = actor.targetValue;
                                        break;
                                    case 3:
                                        {
                                            int pace;

                                            if (!aFar.airborne)
                                            {
                                                if (dist > 1024)
                                                    pace = GameEngine.lerp(95, 100, rankFactor);
                                                else
                                                    pace = GameEngine.lerp(100, 105, rankFactor);
                                                actor.targetValue = bMid * (pace + bMix - penalty) / 100;
                                            }
                                            else
                                            {
                                                actor.targetValue = aMax2;
                                            }
                                            if (actor.targetValue < modeCounterC)
                                            {
                                                actor.targetValue = modeCounterC;
                                            }
                                            if (actor.targetValue < aMax2)
                                            {
                                                actor.targetValue = aMax2;
                                            }
                                            actor.phase = 2;
                                            actor.health = actor.targetValue;
                                            // Mode 3 keeps pace only while the actor is not ahead.
                                            // Otherwise it drops to mode 2 with half the target.
                                            if (dist <= 0 && actor.distance >= aFar.distance)
                                            {
                                                break;
                                            }
                                            int nextIndex = 2;
                                            Actor mover = actor;
                                            actor.previousIndex = nextIndex;
                                            actor.targetValue >>= 1;
                                            break;
                                        }
                                    case 4:
                                        actor.phase = 2;
                                        actor.targetValue = bMid * (GameEngine.lerp(95, 100, rankFactor) + bMix - penalty) / 100;
                                        if (actor.targetValue < modeCounterB)
                                        {
                                            actor.targetValue = modeCounterB;
                                        }
                                        // Mode 4 never exceeds the player's scaled cap.
                                        if (actor.targetValue > aMax2)
                                        {
                                            actor.targetValue = aMax2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        self.flagP = false;
                        int percent = 100;
                        Actor peer = self;
                        int laneStep = 15;
                        peer.lastCheckpoint = -1;
                        Actor mover = peer;
                        int avoidSide = -1;
                        // A gap of 5120 serves as "nothing close", so the later checks fail when
                        // no racer is ahead.
                        int nearestGap = 5120;
                        int nearestSpeed = 0;
                        Actor nearest;
                        // Pick a side to pass the racer ranked just ahead
                        if ((nearest = findByDistance(mover.distance - 1)) != null)
                        {
                            Actor nearestRef = nearest;
                            Actor other = mover;
                            int side = -1;
                            // Side 1 or 0 follows the ahead racer's lateral drift. It is -1 when
                            // no overlap is found.
                            if (other.tryAvoid(nearestRef, true))
                            {
                                if (nearestRef.baseFrequency >= nearestRef.frequency)
                                {
                                    if (nearestRef.baseFrequency > nearestRef.frequency)
                                    {
                                        side = 1;
                                    }
                                    else if (other.frequency > nearestRef.frequency)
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
                                nearestSpeed = nearest.health;
                                if (mover.state == 1 && nearest.state == 0)
                                {
                                    mover.flagP = true;
                                }
                            }
                        }
                        // nearestGap stays 5120 unless nearest was found, so nearest is never
                        // dereferenced here when it is null. Within 512 and while faster, side 2
                        // records the pass without a lane shift.
                        if (nearestGap < 512 && mover.health > nearestSpeed && nearest.state != 0)
                        {
                            avoidSide = 2;
                        }
                        int chosenSide = avoidSide;
                        if (avoidSide != -1)
                        {
                            peer.lastTarget = -1;
                            peer.lastCheckpoint = chosenSide;
                            peer.animCounter = peer.animFrame2;
                            if (peer.lastCheckpoint == 0)
                            {
                                // Each lane step is clamped to a tenth of the road width inside
                                // the lane bounds.
                                int margin = GameEngine.roadWidth / 10;
                                peer.frequency -= 25;
                                int q = peer.frequency;
                                Actor host = peer;
                                if (q < GameEngine.laneMin(peer.animFrame2) + margin)
                                {
                                    Actor hostA = peer;
                                    peer.frequency = GameEngine.laneMin(peer.animFrame2) + margin;
                                }
                                else
                                {
                                    int q1 = peer.frequency;
                                    Actor hostB = peer;
                                    if (q1 > GameEngine.laneMax(peer.animFrame2) - margin)
                                    {
                                        Actor hostC = peer;
                                        peer.frequency = GameEngine.laneMax(peer.animFrame2) - margin;
                                    }
                                }
                            }
                            else if (peer.lastCheckpoint == 1)
                            {
                                int margin = GameEngine.roadWidth / 10;
                                peer.frequency += 25;
                                int q = peer.frequency;
                                Actor host = peer;
                                if (q < GameEngine.laneMin(peer.animFrame2) + margin)
                                {
                                    Actor hostA = peer;
                                    peer.frequency = GameEngine.laneMin(peer.animFrame2) + margin;
                                }
                                else
                                {
                                    int q1 = peer.frequency;
                                    Actor hostB = peer;
                                    if (q1 > GameEngine.laneMax(peer.animFrame2) - margin)
                                    {
                                        Actor hostC = peer;
                                        peer.frequency = GameEngine.laneMax(peer.animFrame2) - margin;
                                    }
                                }
                            }
                            if (peer.flagP)
                            {
                                // A player directly ahead costs a random speed loss of up to 50.
                                peer.health -= GameEngine.randomInt(50);
                            }
                        }
                        else
                        {
                            if (peer.animFrame2 < peer.animCounter)
                            {
                                peer.lastCheckpoint = -1;
                                if (peer.animCounter != peer.animFrame2 + 1)
                                { }
                                else
                                {
                                    // The lane step is larger when the segment fell back by
                                    // exactly one.
                                    laneStep = 20;
                                }
                                if (peer.lastCheckpoint == -1)
                                {
                                    peer.lastCheckpoint = 3;
                                }
                            }
                            else if (peer.animFrame2 <= peer.animCounter && peer.animFrame2 != 0)
                            { }
                            else
                            {
                                peer.lastCheckpoint = -1;
                            }
                            if (peer.lastCheckpoint == 0)
                            {
                                int margin = GameEngine.roadWidth / 10;
                                peer.frequency -= laneStep;
                                int q = peer.frequency;
                                Actor host = peer;
                                if (q < GameEngine.laneMin(peer.animFrame2) + margin)
                                {
                                    Actor hostA = peer;
                                    peer.frequency = GameEngine.laneMin(peer.animFrame2) + margin;
                                }
                                else
                                {
                                    int q1 = peer.frequency;
                                    Actor hostB = peer;
                                    if (q1 > GameEngine.laneMax(peer.animFrame2) - margin)
                                    {
                                        Actor hostC = peer;
                                        peer.frequency = GameEngine.laneMax(peer.animFrame2) - margin;
                                    }
                                }
                            }
                            else if (peer.lastCheckpoint == 1)
                            {
                                int margin = GameEngine.roadWidth / 10;
                                peer.frequency += laneStep;
                                int q = peer.frequency;
                                Actor host = peer;
                                if (q < GameEngine.laneMin(peer.animFrame2) + margin)
                                {
                                    Actor hostA = peer;
                                    peer.frequency = GameEngine.laneMin(peer.animFrame2) + margin;
                                }
                                else
                                {
                                    int q1 = peer.frequency;
                                    Actor hostB = peer;
                                    if (q1 > GameEngine.laneMax(peer.animFrame2) - margin)
                                    {
                                        Actor hostC = peer;
                                        peer.frequency = GameEngine.laneMax(peer.animFrame2) - margin;
                                    }
                                }
                            }
                            if (peer.lastCheckpoint == -1)
                            {
                                peer.animCounter = -1;
                            }
                        }
                        self.update2(ticksIn);
                        if (!self.exploding)
                        {
                            if (self.lastTarget != -1)
                            {
                                // Lane change speed scales with speed as a fraction of the scaled
                                // gear value, which must be nonzero.
                                int laneSpeed = 25 * self.health / self.getScaledLevelValue();
                                int laneMove = laneSpeed << 2;
                                if (self.frequency < self.lastTarget)
                                {
                                    self.frequency = Math.min(self.lastTarget, self.frequency + laneMove);

                                    break aiUpdate;
                                }
                                else if (self.frequency > self.lastTarget)
                                {
                                    self.frequency = Math.max(self.lastTarget, self.frequency - laneMove);

                                    break aiUpdate;
                                }
                            }
                            else
                            {
                                Actor host = self;
                                if (GameEngine.laneCommandsPending)
                                {
                                    host.lastTarget = -1;
                                    // Take the first unconsumed lane command and mark it used
                                    for (int slot = 0; slot < GameEngine.laneCommands.length; slot++)
                                    {
                                        if (GameEngine.laneCommands[slot] != -99999)
                                        {
                                            if (GameEngine.laneCommands[slot] != -9999)
                                            {
                                                host.lastTarget = GameEngine.laneCommands[slot];
                                            }
                                            GameEngine.laneCommands[slot] = -99999;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (self.flagP)
                            { }
                            else
                            {
                                if (!self.flagO && GameEngine.segmentCurve[self.animFrame2] != 0 && GameEngine.segmentCurve[GameEngine.nextSegment(self.animFrame2)] == 0)
                                {
                                    // On leaving a curve there is a 10 percent chance the actor
                                    // starts cutting toward the inside on the next curve.
                                    self.flagO = Platform.randomRange(0, 100) < 10;
                                }
                                else if (self.flagO && GameEngine.segmentCurve[self.animFrame2] == 0 && GameEngine.segmentCurve[GameEngine.nextSegment(self.animFrame2)] != 0)
                                {
                                    self.flagO = false;
                                }
                                else if (self.flagO)
                                {
                                    int drift = 25 * self.health / self.getScaledLevelValue();
                                    int halfWidth = self.animFrames[5];
                                    if (GameEngine.segmentCurve[self.animFrame2] > 0)
                                    {
                                        int edge = GameEngine.rightEdge(self.animFrame2) - (halfWidth << 1);
                                        int limit = GameEngine.roadHalfWidth - (halfWidth << 1);
                                        int bound = edge < limit ? edge : limit;
                                        if (self.frequency < bound)
                                        {
                                            self.frequency += drift << 1;
                                        }
                                    }
                                    else if (GameEngine.segmentCurve[self.animFrame2] < 0)
                                    {
                                        int edge = GameEngine.leftEdge(self.animFrame2) + (halfWidth << 1);
                                        int limit = -GameEngine.roadHalfWidth + (halfWidth << 1);
                                        int bound = edge > limit ? edge : limit;
                                        if (self.frequency > bound)
                                        {
                                            self.frequency -= drift << 1;
                                        }
                                    }
                                }
                                Actor host = self;
                                // The actor is always kept 100 units inside the lane bounds.
                                int minLane = GameEngine.laneMin(self.animFrame2) + 100;
                                Actor hostB = self;
                                int maxLane = GameEngine.laneMax(self.animFrame2) - 100;
                                if (self.frequency < minLane)
                                {
                                    self.frequency = minLane;
                                }
                                if (self.frequency > maxLane)
                                {
                                    self.frequency = maxLane;
                                }
                            }
                        }
                    }
                }
            }
        }

        // In mode 6, collisions and checkpoints are skipped.
        if (GameEngine.mode == 6)
            return;

        if (!airborne)
        {
            if (GameEngine.player.effect != 4 && effect != 4)
            {
                if (tryAvoid(GameEngine.player, false))
                {
                    if ((GameEngine.player.effect == 2048 || GameEngine.player.effect == 1 || GameEngine.player.effect == 32) && effect != 1 && effect != 32)
                        onHit(1 << 14, health, null);
                    if ((effect == 2048 || effect == 1 || effect == 32) && GameEngine.player.effect == 2048 && GameEngine.player.effect != 1 && GameEngine.player.effect != 32)
                        GameEngine.player.onHit(1 << 14, GameEngine.player.health, null);
                    if (GameEngine.player.distance > distance && GameEngine.player.lastEvent != -1)
                    {
                        onHit(1 << 14, health, null);
                        GameEngine.player.updateBlink(true);
                    }
                    if (GameEngine.player.distance < distance && lastEvent != -1)
                    {
                        GameEngine.player.onHit(1 << 14, GameEngine.player.health, null);

                        updateBlink(true);
                    }
                }
                Actor ahead;
                // Contact is also checked against the racer one position ahead.
                if (distance >= 1 && (ahead = GameEngine.racerAt(distance - 1)) != null && tryAvoid(ahead, false))
                {
                    if (ahead.lastEvent != -1)
                    {
                        if (effect != 1 && effect != 32)
                        {
                            onHit(1 << 14, health, null);
                        }
                        ahead.updateBlink(true);
                    }
                    if ((effect == 1 || effect == 32) && ahead.effect != 1 && ahead.effect != 32)
                    {
                        ahead.onHit(1 << 14, ahead.health, null);
                    }
                }
            }
        }
        int checkpoint;
        if (!GameEngine.demoMode && animFrame2 != homeX)
            if ((checkpoint = GameEngine.checkpointAt(animFrame2, cycles)) >= 0)
                GameEngine.passCheckpoint(checkpoint, GameEngine.racerData[kind], false);
		
    		
        }
		
        // Movement and segment flags run for every state.
        updateMovement(false);

        flagBits = GameEngine.updateSegmentFlags(animFrame2, flagBits);
    }
}
