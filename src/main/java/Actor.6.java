/**
 * One participant of a match, either the player or a computer-controlled
 * opponent. Holds the per-actor state and advances it each tick.
 */
final class Actor {

    int kind;
    int state;
    boolean active;

    int[] animFrames;
    int baseDamage;
    int baseRate;
    int energy;
    int ammo;

    /** Cumulative thresholds per level. */
    int[] levelValues;

    int[] weights;

    static int frameCounter;

    /** Current level: index into levelValues. */
    int level;

    int phase;

    int health;

    /** Health at the start of the current tick. */
    int lastHealth;

    private int deathTimer2;
    private int healthDelta;
    private int offsetY;

    int facing;

    private int direction;

    int grounded;

    int animFrame2;

    /** Value of animFrame2 at the start of the current tick. */
    private int homeX;

    int frequency;

    /** Value of frequency at the start of the current tick. */
    private int baseFrequency;
    int age;

    /** Value of age at the start of the current tick. */
    private int baseDirection;

    /** Current jump height. */
    int cooldown2;

    /** Highest jump height reached in the current jump. */
    private int maxJumpHeight;
    int cycles;

    /** Value of cycles at the start of the current tick. */
    int baseX;
    int baseSpeed;
    private int lastSpeed;

    private int burstCount;

    /** Vertical speed of the current jump. */
    private int cooldown;

    /** True for the tick in which a jump lands. */
    private boolean active2;

    /** Boundary state: 0 = inside, 1 = partly outside, 2 = fully outside, 3 = within the margin. */
    int collisionState;
    /** Side of the boundary that was crossed: 1 = left, 2 = right. */
    int armor;
    boolean blocked;

    private boolean airborne;

    private boolean flagF;

    private int actionTimer;

    int flags;

    private int animCounter = 0;

    private Actor chainTarget = null;

    private int lastCheckpoint = -1;

    static int gridOffset;

    private int attackCooldown;

    private int seed;

    boolean crashed;

    static int sharedState;

    int distance;

    int rankIndex;

    private int damageScale;

    private int paletteC;

    static Resource sharedResource;

    ActionTimer frameA;

    ActionTimer auraLayer;

    TimedSprite collisionBox;

    int kills;

    int bonus;

    int action     = -1;  // move currently selected (-1 = none)
    int prevAttack = -1;  // move chosen in advance for the next selection (-1 = none)
    int lastEvent;
    int blinkTimer;
    int lastMove   = -1;
    int lastSlot;
    int combo      = 0;
    int frameCount;       // remaining uses of the selected move
    int lastFrame;        // remaining time of the move selection cycle
    int deathTimer;
    int effect;

    private int lastParam;

    private int alphaFade;
    private static int healScale;
    private static int damageFactor;
    private static long seed2;
    private static int counter2;

    private static boolean debugMode = false;

    private static int deathTimer3;
    private int blinkTimer2;
    private int blinkCount;

    private int blinkRepeats;
    private boolean chargeReady;
    boolean exploding;
    private int fallOffset;
    public int hitCount;
    public int group;
    public String label;
    static boolean drawLayerA;
    static boolean boostRequested;
    static boolean drawAllLayers;

    private boolean flagN = false;

    private static int chargeCounter = 0;

    boolean flagQ;
    int actionState;
    private static int speedMultiplier;
    private static int regenScale;

    private void update2(int step) {
        // After a crash only the collision sprite advances.
        if (crashed) {
            collisionBox.advance(Game.fireDelay);
            return;
        }
        // Explosion phase: only height and sideways drift are updated.
        if (exploding) {
            Actor self = this;
            if (exploding) {
                if (self.cooldown2 < 384) { self.cooldown2 += 64; return; }
                if (self.cooldown2 < 400) self.cooldown2 += 2;
                else self.cooldown2 -= 2;
                if (self.frequency < 0)
                    self.frequency = Math.min(self.frequency + 48, 0);
                else if (self.frequency > 0)
                    self.frequency = Math.max(self.frequency - 48, 0);
                else {
                    self.exploding  = false;
                    self.fallOffset = self.baseSpeed;
                }
            }
            return;
        }

        // These snapshots are taken before any movement, so later code can compare against where
        // the actor was when the tick began.
        baseFrequency = frequency;
        baseDirection = age;
        homeX         = animFrame2;
        baseX         = cycles;
        lastHealth    = health;

        // A step of zero or less is treated as one tick. Otherwise a stalled frame would neither
        // count down the timers nor move the actor.
        if (step <= 0) step = 1;

        // --- Move selection cycle ---
        int steps = step;
        Actor self = this;
        if (lastFrame <= 0) {
            if (self.alphaFade > 0 && (self.alphaFade -= steps) <= 0)
                self.alphaFade = 0;
            self.lastFrame = 0;
        } else {
            // The player's event is queued while the cycle is still running, but only when no slot
            // is bound or none is selected and input 0 is not held.
            if (self.state == 0 && self.lastFrame > 0
                    && (Slots.getSlot(0) == -1 || Game.selectedSlot == -1)
                    && !Game.isHeld(0))
                Game.queueEvent(0, -1, false, 0);
            self.lastFrame -= steps;
            Game.updateActor(self);
            if (self.lastFrame <= 0) {
                if (self.state == 0) Game.queueEvent(0, -1, false, 0);
                if (self.prevAttack == -1) {
                    // Weighted random pick of the move
                    int dist = self.distance;
                    Actor actor = self;
                    int side = self == Game.playerActor ? 0 : 1;
                    int col = dist;
                    int lane = side;
                    Actor actorCopy = actor;
                    int cur = -1;
                    int acc = 0;
                    int roll = Util.randomRange(1, 100);
                    // Distances beyond the last column reuse the last column, so far-back actors
                    // share one weight row.
                    if (col > Tables.cellWeights[lane].length - 1) col = Tables.cellWeights[lane].length - 1;
                    // The pick walks the nine moves in a ring, adding each move's weight from the
                    // row for this side and distance until the total reaches a roll of 1 to 100.
                    // Example: weights 10, 20, 70 and a roll of 25 stop on the second move. If a
                    // row's weights sum to less than the roll, the walk wraps past move 8 and
                    // keeps adding, so it ends only if some weight in the row is positive.
                    for (; acc < roll; acc += Tables.cellWeights[lane][col][cur])
                        if (++cur >= 9) cur = 0;
                    int pick = cur;
                    self.action = cur;
                } else {
                    self.action     = self.prevAttack;
                    self.prevAttack = -1;
                }

                // Entry 0 of the move table is the number of uses; entry 2 is the fade delay after
                // each use, applied only when more than one use remains.
                self.frameCount = Tables.moveTable[self.hitCount][self.action][0];
                if (self.frameCount > 1) self.alphaFade = Tables.moveTable[self.hitCount][self.action][2];
                if (self.effect != 32) {
                    switch (self.action) {
                        // Moves 0, 3 and 6 are not kept as the selection. They start their stage
                        // at once, are recorded as the last move, and leave the selection at -1.
                        // This is skipped while effect is 32.
                        case 0: case 3: case 6:
                            self.startStage(self.action);
                            self.lastMove = self.action;
                            self.lastSlot = Tables.defaultId;
                            self.action = -1;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // While the cycle has time left, the selected move steps through all nine entries,
                // wrapping to 0 at 9.
                self.action++;
                if (self.action >= 9) self.action = 0;
            }
        }

        // --- Drain and gain rates ---
        Actor owner = this;
        int penalty = Game.costTable[Game.slotIndex[(owner.animFrame2 << 1) + 1]][6];
        // Outside the boundary (states 1 and 2) the penalty comes from the crossed side's lookup
        // instead of the slot cost table. Only inside or within the margin is the scale factor
        // applied afterwards.
        if (owner.collisionState != 0 && owner.collisionState != 3)
            penalty = Game.lookupFactor(owner.armor, owner.animFrame2, 10);
        int heading;
        int headingBonus = (heading = Game.directionOf(owner.animFrame2)) * 360 >> Config.angleShift;
        int base = owner.baseDamage;
        // Phase 3 replaces the base with a fixed 32000.
        if (owner.phase == 3) base = 32000;
        // Damage is the base reduced by the cost percentage, then raised by four percent per unit
        // of the heading term. Example: base 1000, penalty 20, heading term 5 gives 1000 * 80 /
        // 100 * 120 / 100 = 960.
        int value = base * (100 - penalty) / 100 * (100 + (headingBonus << 2)) / 100;
        if (owner.collisionState == 0 || owner.collisionState == 3) {
            int scaled;
            value = Util.roundFixed(scaled = value * healScale);
        }
        int damage = value;

        Actor actorB = this;
        int speedPenalty = Game.costTable[Game.slotIndex[(actorB.animFrame2 << 1) + 1]][5];
        if (actorB.collisionState != 0 && actorB.collisionState != 3)
            speedPenalty = Game.lookupFactor(actorB.armor, actorB.animFrame2, 9);
        int lvl = actorB.level;
        int weight = actorB.weights[lvl];
        // Level 1 also uses 0 as its lower bound, so its span is its whole cumulative threshold
        // rather than the difference from level 0.
        int lowerBound = lvl <= 1 ? 0 : actorB.levelValues[lvl - 1];
        int heading2;
        // The rate is the size of the current level's span, times 1600, divided by the speed
        // penalty times the level weight. A zero penalty or zero weight divides by zero.
        int rate = ((actorB.levelValues[lvl] - lowerBound) * 100 << 4)
                 / (speedPenalty * weight)
                 * (100 + ((heading2 = Game.directionOf(actorB.animFrame2)) * 360 >> Config.angleShift << 2))
                 / 100;
        if (actorB.collisionState == 0 || actorB.collisionState == 3) {
            int scaled2;
            rate = Util.roundFixed(scaled2 = rate * damageFactor);
        }
        // The rate is kept at least 1 so that regeneration always makes some progress.
        if (rate == 0) rate = 1;
        int boosted = rate;

        // While deathTimer runs or a bonus is pending, damage is multiplied by 4 and the boosted
        // rate by 16.
        if (deathTimer > 0 || Game.pendingBonus > 0) { damage <<= 2; boosted <<= 4; }

        int regen;
        if (state == 1) {
            // For actor state 1, being airborne clears both the health target and the health.
            if (airborne) { deathTimer2 = 0; health = 0; }
            damage = damage * damageScale / 100;
            if (animFrame2 < Game.stageSize >> 3 && cycles == 1
                    || cycles == 0) {
                int half = boosted >> 1;
                // Near the start, the rate is raised by up to half. The raise shrinks linearly
                // with distance. Example: boosted 100 and distance 2 of 4 actors gives 100 + 50 -
                // 25 = 125.
                boosted += half - half * distance / Game.actors.length;
            }
            regen = adjustForState(boosted * paletteC / 100);
            if (isIdle() && (action != -1 || lastEvent != -1) && alphaFade == 0)
                tryUseMove();
        } else {
            int turn = Game.directionOf(animFrame2);
            if (deathTimer <= 0 && turn < 0) deathTimer = 1;
            boolean holdA = Util.isKeyHeld(3) || Util.isKeyHeld(10);
            boolean holdB = Util.isKeyHeld(4) || Util.isKeyHeld(12);
            if (turn > 0 || holdA || (holdB && deathTimer <= 0)) {
                // Turning, or holding the brake keys, cuts the boosted rate to 8/10. Debug mode
                // halves it again.
                int shifted; boosted = (shifted = boosted << 3) / 10;
                if (debugMode) boosted >>= 1;
            }
            int cap = adjustForState(boosted);
            // This is a manual charge: it needs stage 42, a positive combo and a mode other than
            // 2. It repeats the charge of move 2, scaled by the combo count, and resets combo
            // except in mode 6.
            if ((Util.isKeyHeld(8) || Util.isPressed(1))
                    && Game.stage == 42 && effect != 32 && combo > 0 && Game.mode != 2) {
                changeMode(2048, 9830 * Tables.moveTable[hitCount][2][1] * combo / 10);
                int bump = 9830 * Tables.moveTable[hitCount][2][1] * combo / 10;
                int unit = 1;
                int bumpCopy = bump;
                Actor actorF = this;
                deathTimer  = bumpCopy;
                health      = health * 115 / 100;
                deathTimer2 = deathTimer2 * 115 / 100;
                if (state == 0) {
                    Game.playSound(Game.soundA, 0, 2, 1);
                    Game.queueEvent(0, 13, false, 0);
                    queueAction(0, Balance.blastRadius >> 1, false, 999);
                }
                if (Game.mode != 6) combo = 0;
            }
            if (Game.autoAdvance && Util.isPressed(15)) {
                action++;
                if (action >= 9) action = 0;
                frameCount = Tables.moveTable[hitCount][action][0];
                if (frameCount > 1) alphaFade = Tables.moveTable[hitCount][action][2];
            }
            if ((Util.isPressed(11) || Util.isPressed(5)) && isIdle()) {
                if (action != -1) Game.queueEvent(0, -1, false, 7);
                tryUseMove();
            }
            regen = Util.roundFixed(speedMultiplier * cap);
            // On the last level, once health is past the midpoint of the final span, the target
            // drops to a restore ratio of current health. It stays at least one above the previous
            // threshold.
            if (deathTimer2 != 0 && direction != 0 && deathTimer <= 0
                    && level == levelValues.length - 1
                    && health >= levelValues[level - 1]
                                + (levelValues[level] - levelValues[level - 1] >> 1)) {
                deathTimer2 = Util.roundFixed(health * Balance.restoreRatio);
                if (deathTimer2 < levelValues[level - 1]) deathTimer2 = levelValues[level - 1] + 1;
            }
            // The shared combo window closes when the target no longer exceeds health, or when the
            // accumulated steps pass the window length.
            if (deathTimer2 <= health) {
                deathTimer3 = -1;
            } else if (deathTimer3 >= 0 && (deathTimer3 += step) > Balance.comboWindow) {
                deathTimer3 = -1;
            }
        }

        // --- Apply health change ---
        if (deathTimer2 == 0) {
            healthDelta = -Util.roundFixed(damage * step);
            if (counter2 != 0 && state == 0) {
                // The stack counter is clamped to its limit before the bonus, so the extra drain
                // never exceeds stackBonus times the base.
                if (counter2 > Balance.stackLimit) counter2 = Balance.stackLimit;
                healthDelta += Util.roundFixed(healthDelta * Balance.stackBonus / Balance.stackLimit * counter2);
            }
            health += healthDelta;
            int maxHealth = getScaledLevelValue();
            if (health > maxHealth) health = maxHealth;
            if (health < 0) health = 0;
        } else if (deathTimer2 < health) {
            healthDelta = Util.roundFixed(damage * step) >> 2;
            if (Game.tilt[animFrame2] != 0 && (grounded == 0 || collisionState == 2)) {
                if (state == 0 && (Game.tilt[animFrame2] > 0 && direction != 0
                                || Game.tilt[animFrame2] < 0 && direction != 0))
                    health -= healthDelta + (healthDelta >> 1) + (healthDelta >> 2);
                else
                    health -= healthDelta + (healthDelta >> 2);
            } else {
                health -= healthDelta;
            }
            if (health < deathTimer2) health = deathTimer2;
        } else {
            // Regeneration is in 1/16 units per step, capped at the target.
            health += step * regen >> 4;
            if (health > deathTimer2) health = deathTimer2;
        }

        // --- Timers ---
        if (deathTimer > 0 && (deathTimer -= step) < 0) deathTimer = 0;
        // When the effect timer expires, effects 32 and 2048 restore full scaled health and set
        // the target to match.
        if (lastParam > 0 && (lastParam -= step) <= 0) {
            lastParam = 0;
            if (effect == 32 || effect == 2048) {
                health = getScaledLevelValue();
                deathTimer2 = health;
            }
            effect         = 0;
            attackCooldown = 0;
        }

        int snapshot = health;

        // --- Movement ---
        int turnRate;
        if (state == 0) {
            if (health >= levelValues[levelValues.length - 1])
                Game.playSound(Game.soundB, 0, 2, 1);
            // A blocking flag 256 zeroes health, which stops the forward speed computed from the
            // snapshot.
            if (flags == 256 && blocked) {
                frequency = frequency;
                health = 0;
            }
            offsetY    = Util.roundFixed(computeSpeed(snapshot, step) * regenScale);
            turnRate   = Game.directionOf(animFrame2);
            applyVelocity(offsetY);
            burstCount = Game.directionOf(animFrame2);
            if (effect == 128 && ++chargeCounter > 30) { changeMode(64, 19660); chargeCounter = 0; }
        } else {
            if (effect == 64) snapshot >>= 1;
            int face = facing;
            offsetY  = computeSpeed(snapshot, step);
            int faceCopy = face;
            int twist = Util.mulFixed(Util.sin(face - Util.angleQuarter), offsetY);
            int spin  = Util.roundFixed(Util.sin(face < 0 ? face + Util.angleSteps : face) * offsetY);
            if ((flags == 256 || flags == 2048 || flags == 4096) && blocked) {
                int timer = actionTimer;
                int fullTurn = 36864;
                int maxBonus = 300;
                int tv = timer;
                // The bonus rises linearly to 300 at half of 36864 and falls back to 0 at the full
                // turn. It is added to the sideways drift only for flag 256.
                int bonus = timer <= 18432
                        ? tv * 300 / 18432
                        : (fullTurn - tv) * 300 / 18432;
                int timerCopy = actionTimer;
                int extra = 0;
                if (flags == 256) {
                    extra = bonus;
                }
                twist += extra;
                spin = 0;
                health = 0;
            }
            frequency += twist;
            turnRate   = Game.directionOf(animFrame2);
            applyVelocity(spin);
            burstCount = Game.directionOf(animFrame2);
        }

        // --- Jump triggers ---
        if (actionState != 3 && cooldown2 == 0) {
            int next;
            // A curve value of 6 ahead becomes action state 2, and 5 becomes state 1. A sharp
            // heading change while moving forces state 4.
            if ((next = curveOffset(animFrame2 + 1, false)) == 6) {
                actionState = 2;
            } else if (next == 5) {
                actionState = 1;
            }
            if (turnRate - burstCount > Balance.attackGap && offsetY > 0 && effect != 32)
                actionState = 4;
        }
        if (!flagQ) {
            flagQ = actionState != 0;
            if (health > 0 && state == 0 && curveOffset(animFrame2, false) == 4
                    && Game.cooldownTimer <= 0 && group != 44) {
                Game.playSound(1000, 0, 2, 1);
            }
        }

        // --- Airborne ---
        active2 = false;
        if (cooldown2 == 0) {
            // Entering a curve-6 cell from a cell that was not curve 6 counts as a crash. The
            // slide speed continues in the current sideways direction at 1.2 times.
            if (!crashed && curveOffset(animFrame2, false) == 6
                    && curveOffset(homeX, false) != 6) {
                crashed = true; reset();
                if (state == 0) Game.resetSpin();
                fallOffset = (frequency <= 0 ? -Game.slideSpeed : Game.slideSpeed) * 6 / 5;
                seed = 0;
            }
            if (flagQ) {
                if (state == 0 && actionState != 6 && Game.stage == 42)
                    Game.queueEvent(0, 12, false, 7);
                // Launch speed depends on the action state. States 4 and 1 use 768, state 7 uses
                // 1024 and others use 512, each shifted by the boost exponent.
                cooldown = 512 << Config.boostShift;
                if (actionState == 7) cooldown = 1024 << Config.boostShift;
                if (actionState == 4 || actionState == 1) cooldown = 768 << Config.boostShift;
                cooldown2     = Util.roundFixed(Util.roundFixed(cooldown) * step);
                maxJumpHeight = cooldown2;
            }
        } else {
            cooldown2 += Util.roundFixed(Util.roundFixed(cooldown) * step);
            if (cooldown2 > maxJumpHeight) maxJumpHeight = cooldown2;
            int decay = actionState == 3 ? 1800 : 2200;
            // The player's class-2 actor falls at half the rate in action state 3.
            if (state == 0 && hitCount == 2 && actionState == 3)
                decay >>= 1;
            cooldown -= step * decay;
            if (cooldown2 <= 0) {
                if (!crashed && curveOffset(animFrame2, false) == 6) {
                    crashed = true; reset();
                    if (state == 0) Game.resetSpin();
                    fallOffset = (frequency <= 0 ? -Game.slideSpeed : Game.slideSpeed) * 6 / 5;
                    seed = 0;
                }
                // Landed
                active2     = true;
                flagQ       = false;
                actionState = 0;
                // A hard landing with no heading change bounces back at one third of the fall
                // speed. Height 1 keeps the jump branch running.
                if (cooldown < -Util.fixedScale * 1200 && burstCount == 0) {
                    cooldown  = -(cooldown / 3);
                    cooldown2 = 1;
                } else {
                    cooldown  = 0;
                    cooldown2 = 0;
                }
            }
        }

        // --- Boundary zone classification ---
        Actor actorC = this;
        // The state is recomputed each tick. A right-side crossing checked second overwrites a
        // left result.
        collisionState = 0;
        // The extents are read at index 5 plus or minus gridOffset. Out-of-range indices fall back
        // to the last entry rather than failing.
        int slotHi = 5 + gridOffset;
        int slotLo = 5 - gridOffset;
        int length = actorC.animFrames.length;
        int valueA;
        if (slotHi < 0) valueA = actorC.animFrames[length - 1];
        else if (slotHi > length - 1) valueA = actorC.animFrames[length - 1];
        else valueA = actorC.animFrames[5 + gridOffset];
        int leftEdge = actorC.frequency - valueA;
        int valueB;
        if (slotLo < 0) valueB = actorC.animFrames[length - 1];
        else if (slotLo > length - 1) valueB = actorC.animFrames[length - 1];
        else valueB = actorC.animFrames[5 - gridOffset];
        int rightEdge = actorC.frequency + valueB;

        Actor actorD = actorC;
        int limitA = Game.leftBound(actorC.animFrame2);
        if (leftEdge < limitA) {
            actorC.armor = 1;
            // Zone flag bit 2 on the left and bit 1 on the right allow a margin. Within it the
            // state is 3, which is still treated as inside for scaling.
            if ((Game.zoneFlags[actorC.animFrame2] & 2) != 0) {
                if (rightEdge < limitA - Game.margin) actorC.collisionState = 2;
                else if (leftEdge >= limitA - Game.margin) actorC.collisionState = 3;
                else actorC.collisionState = 1;
            } else {
                if (rightEdge < limitA) actorC.collisionState = 2;
                else actorC.collisionState = 1;
            }
        }
        Actor actorE = actorC;
        int limitB = Game.rightBound(actorC.animFrame2);
        if (rightEdge > limitB) {
            actorC.armor = 2;
            if ((Game.zoneFlags[actorC.animFrame2] & 1) != 0) {
                if (leftEdge > limitB + Game.margin) actorC.collisionState = 2;
                else if (rightEdge <= limitB + Game.margin) actorC.collisionState = 3;
                else actorC.collisionState = 1;
            } else {
                if (leftEdge > limitB) actorC.collisionState = 2;
                else actorC.collisionState = 1;
            }
        }

        // --- Display timers ---
        if (state == 0 && drawLayerA) {
            Hud.rightTimer.advance(step);
            if (Hud.rightTimer.finished) { Hud.rightTimer.restart(); drawLayerA = false; }
        }
        if (state == 0 && boostRequested) {
            Hud.centerTimer.advance(step);
            if (Hud.centerTimer.finished) { Hud.centerTimer.restart(); boostRequested = false; }
        }
        if (state == 0 && drawAllLayers && Game.timers != null) {
            Game.timers[0].advance(step); Game.timers[1].advance(step);
            Game.timers[2].advance(step); Game.timers[3].advance(step);
            Game.timers[4].advance(step);
            if (Game.timers[4].finished) drawAllLayers = false;
        }
    }

    private void startStage(int stage) {
        switch (stage) {
            // Staged moves keep their remaining uses in blinkTimer and clear frameCount.
            // tryUseMove later fires them by lastEvent.
            case 0: lastEvent = 3; blinkTimer = frameCount; frameCount = 0; alphaFade = 16384; return;
            case 3: lastEvent = 4; blinkTimer = frameCount; frameCount = 0; alphaFade = 16384; break;
            case 6: lastEvent = 5; blinkTimer = frameCount; frameCount = 0; alphaFade = 16384; return;
            default: break;
        }
    }

    private boolean isIdle() {
        return actionState == 0 && effect != 32 && !crashed && !Game.paused;
    }

    private void reset() {
        stopCombo();
        effect = 0;
        updateBlink(false);
    }

    private boolean tryUseMove() {
        Actor self = this;
        boolean spawned = false;
        switch (self.lastEvent) {
            case 3:
                spawnRacer(0, self, 0, false); spawned = true; break;
            case 4:
                if (Game.mode == 6 && (Game.subMode == 6 || Game.subMode == 4)) break;
                spawnRacer(3, self, 0, false); spawned = true; break;
            case 5:
                spawnRacer(6, self, 0, false); spawned = true; break;
            default:
                break;
        }
        if (spawned) {
            self.updateBlink(false);
            if (self.state == 0) Game.queueEvent(0, 17, false, 0);
        }
        if (spawned) return true;
        // While a selection cycle runs, a use attempt only restarts the cycle at 50 and does
        // nothing else.
        if (lastFrame > 0) { lastFrame = 50; return false; }
        if (frameCount <= 0) return false;
        if (state == 0 && action != 4 && action != 1 && action != 2 && action != 8)
            Game.queueEvent(0, 17, false, 0);
        switch (action) {
            case 0: case 3: case 6:
                startStage(action);
                break;
            case 1:
                if (state == 0 && !Game.paused) Game.queueEvent(0, 22, false, 0);
                changeMode(1, 18432 * Tables.moveTable[hitCount][action][1]);
                break;
            case 2: {
                if (state == 0 && !Game.paused) Game.resetSpin();
                changeMode(2048, 9830 * Tables.moveTable[hitCount][action][1]);
                int chargeBase = 9830 * Tables.moveTable[hitCount][action][1];
                int unitA = 1;
                int chargeAmount = chargeBase;
                Actor owner = this;
                deathTimer  = chargeAmount;
                // Charging raises both health and its target by 15 percent, so the boost survives
                // the decay toward the target.
                health      = health * 115 / 100;
                deathTimer2 = deathTimer2 * 115 / 100;
                if (state == 0) {
                    Game.playSound(Game.soundA, 0, 2, 1);
                    Game.queueEvent(0, 13, false, 0);
                    queueAction(0, Balance.blastRadius >> 1, false, 999);
                }
                break;
            }
            case 4: {
                Actor owner = this;
                blinkTimer2 = 200;
                owner.blinkCount   = 1;
                owner.blinkRepeats = 1;
                owner.chargeReady  = false;
                if (state == 0 && !Game.paused) Game.queueEvent(0, 21, false, 0);
                changeMode(1024, 18432 * Tables.moveTable[hitCount][action][1]);
                break;
            }
            case 5:
                auraLayer.start(30, 1, 3000, 1);
                break;
            case 7:
                auraLayer.start(31, 1, 6000, 1);
                health      = health * 105 / 100;
                deathTimer2 = deathTimer2 * 105 / 100;
                break;
            case 8: {
                frequency = 0;
                if (state == 0 && !Game.paused) Game.queueEvent(0, 4, true, 0);
                changeMode(32, 19660 * Tables.moveTable[hitCount][action][1]);
                // Move 8 halts sideways motion and sets health to 130 percent of the scaled
                // maximum.
                health      = getScaledLevelValue() * 130 / 100;
                deathTimer2 = health;
                int chargeBase = 9830 * Tables.moveTable[hitCount][action][1];
                int unitA = 1;
                int chargeAmount = chargeBase;
                Actor owner = this;
                deathTimer = chargeAmount;
                break;
            }
            case 13:
                // Applies an effect to every other actor; flagN marks the caster.
                flagN = true;
                for (int idx = 0; idx < Game.actors.length; idx++) {
                    if (!Game.actors[idx].flagN
                            && Game.actors[idx].effect != 1
                            && Game.actors[idx].effect != 1024
                            && Game.actors[idx].effect != 32) {
                        if (Game.actors[idx].state == 0) Game.actors[idx].changeMode(128, 78640);
                        else                             Game.actors[idx].changeMode(64, 19660);
                    }
                }
                flagN = false;
                break;
            default:
                break;
        }
        // Each use spends one charge. The last use records the move and clears the selection,
        // while the others set the delay before the next use.
        frameCount--;
        if (frameCount <= 0) {
            lastMove = action;
            lastSlot = Tables.defaultId;
            action   = -1;
        } else {
            alphaFade = Tables.moveTable[hitCount][action][2];
        }
        return true;
    }

}
