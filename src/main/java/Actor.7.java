final class Actor {
    int kind;
    int state;
    /** Active flag; false means the slot is free. */
    boolean active;
    int[] animFrames;
    int modelIndex;
    int paletteIndex;
    int[] levelValues;
    static int previousLevel;
    int level;
    private boolean dirty;
    int targetLevel;
    int speed;
    int previousSpeed;
    private int baseSpeed;
    private int offsetY;
    int facing;
    int angle2;
    private int direction;
    int steerInput;
    private boolean braking;
    private boolean boostEnabled;
    int position;
    private int homeX;
    int frequency;
    private int baseFrequency;
    int age;
    private int baseDirection;
    int cooldown2;
    int cycles;
    int baseX;
    private int lastSpeed;
    int collisionState;
    int armor;
    private boolean finished;
    private boolean visible;
    private int actionTimer;
    int flags;
    private Actor chainTarget = null;
    private int lastCheckpoint = -1;
    static int gridOffset;
    static int animFrame;
    static int animFrameMax;
    boolean crashed;
    private static int lastDir;
    int distance;
    static Sprite bodySprite;
    static Sprite shadowSprite;
    Effect engineEffect;
    Effect smokeEffect;
    EffectGroup trailEffects;
    Effect sparkEffect;
    EffectGroup hitEffects;
    Effect effects;
    int kills;
    static Effect sharedEffect;
    /** Current projectile type (-1 if none). */
    int action = -1;
    int lastEvent;
    /** Remaining frames for the blink/flash state. */
    int blinkTimer;
    /** Slot index in SkillManager; -1 = none. */
    int lastMove = -1;
    /** Set while a projectile is homing in on this actor. */
    private boolean targeted = false;
    /** Remaining lifetime; the actor is released when it reaches zero. */
    int lastFrame;
    int effect;
    private int lastParam;
    /** Fade value: 65536 while blinking, 0 otherwise. */
    private int alphaFade;
    int anchorX;
    int anchorY;
    int anchorZ;
    private static int[][] stateTransitions = {{4, 2}, {128, 2}, {2, 4}, {64, 4}};
    private static long seed2;
    private static int deathTimer3;
    public int group;
    public String label;
    private static int[] animStepsNormal = {2, 5, 8, 8, 5, 2};
    private static int[] animStepsPlayer = {2, 3, 5, 7, 8, 2, 3, 5, 7, 8};
    int routeTarget = -1;
    private static int regenScale;

    /**
     * Modes 1, 4 and 1024 block only switches to 256 or 512; mode 32 blocks those too, and on
     * leaving restores speed to the scaled level value.
     */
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
                    speed = getScaledLevelValue();
                    baseSpeed = speed;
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
                // Entering mode 256 above speed 100 cuts speed to a quarter, at most 60 (both
                // scaled); state-0 actors keep their speed.
                if (state != 0 && speed > Game.scale(100)) {
                    speed = Math.min(Game.scale(60), speed >> 2);
                }
                break;
            default:
                break;
        }
        effect = newMode;
        lastParam = param;
    }

    /**
     * Starts the effects flash only while the timer is still running and z is set; the fade is
     * 65536 while time remains and cleared with lastEvent once it runs out.
     */
    final void updateBlink(boolean z) {
        if (blinkTimer > 0 && z) {
            effects.start(30, 6, 3000, 1);
        }
        blinkTimer--;
        if (blinkTimer <= 0) {
            lastEvent = -1;
            alphaFade = 0;
        } else {
            alphaFade = 65536;
        }
    }

    /**
     * Releases a projectile: frees its SkillManager slot, clears the targeted flag on a homing
     * target and, in game mode 42, spawns a particle for kind 6; the slot is then marked free for
     * every state.
     */
    final void releaseSignals() {
        if (state == 2) {
            if (lastMove != -1) {
                SkillManager.clearSlot(lastMove);
            }
            Actor lp;
            if (action == 3 && (lp = Game.findRacer(anchorY)) != null) {
                lp.targeted = false;
            }
            if (action == 6 && Game.gameMode == 42) {
                Game.spawnParticle(2, position, frequency, age, 0);
            }
        }
        active = false;
    }

    static void updateAllRacers() {
        Actor[] racers = Game.racers;
        for (int i = 0; i < racers.length; i++) {
            Actor lp;
            if ((lp = racers[i]).active) {
                lp.releaseSignals();
            }
        }
    }

    final void updateMovement(int step) {
        int oldAction = action;
        // Lifetime counts down only for actors whose anchorX is 0 and never goes below zero; at
        // zero the actor is released before any movement.
        if (anchorX == 0) {
            lastFrame -= step;
            lastFrame = Math.max(lastFrame, 0);
        }
        if (lastFrame == 0) {
            releaseSignals();
            return;
        }
        if (oldAction == 3
                && segmentDistance(position, age, Game.getRacer(anchorZ).position, Game.getRacer(anchorZ).age) >= 1024
                && anchorY == -1) {
            Actor lp = this;
            Actor lp1;
            int idx = (lp1 = Game.getRacer(anchorZ)).distance - 1;
            Actor found;
            while (true) {
                if (idx < 0) {
                    found = null;
                    break;
                }
                // Cars are scanned from the shooter's rank downward; the first one at or ahead of
                // this segment wins, and if none is, the search ends with no target.
                if (Game.cars[idx].position - lp.position >= 0) {
                    found = Math.abs(Game.cars[idx].frequency - lp.frequency) == 0
                            ? Game.cars[idx]
                            : Game.cars[idx];
                    break;
                }
                idx--;
            }
            Actor best = found;
            if (found != null) {
                anchorY = best.kind;
                if (position < Game.player.position && anchorY == Game.player.kind) {
                    // When the new target is the player and the projectile is still behind, a
                    // SkillManager slot tracks its lateral offset from the player.
                    lastMove = SkillManager.findFreeSlot();
                    int dq = frequency - Game.player.frequency;
                    SkillManager.addSlot(lastMove, dq, 1);
                }
            }
        }
        movement: {
            if (oldAction == 6 || oldAction == 0 || oldAction == 3 || oldAction == 11) {
                int lateral = 0;
                if (flags != 0) {
                    releaseSignals();
                } else {
                    if (action == 0 || action == 6) {
                        offsetY = ImageOps.roundFixed(computeSpeed(speed, step) * regenScale);
                        lateral = ImageOps.mulFixed(ImageOps.sin(facing - ImageOps.angleQuarter), offsetY);
                    } else if (anchorY == -1) {
                        // Without a target the projectile runs at a constant speed.
                        speed = 341333;
                        offsetY = ImageOps.roundFixed(computeSpeed(speed, step) * regenScale);
                        lateral = 0;
                    } else if (action == 3 || action == 11) {
                        Actor lp1 = Game.getRacer(anchorY);
                        if (action == 3) {
                            if (lp1.effect == 4) {
                                releaseSignals();
                                if (anchorX == 1) {
                                    // A fixed-target homing shot whose target is in effect 4 is
                                    // released and sets the player's kills to 100 in speed fixed
                                    // point.
                                    Game.player.kills = 100 << GameConfig.SPEED_SHIFT;
                                }
                                break movement;
                            }
                            speed = 341333;
                            if (anchorX == 1) {
                                speed = 0;
                            }
                        } else {
                            speed = lp1.speed + Game.scale(20);
                        }
                        offsetY = ImageOps.roundFixed(computeSpeed(speed, step) * regenScale);
                        int a;
                        if ((a = Math.abs(this.distanceTo(lp1))) == 0) {
                            a = 1;
                        }
                        // Lateral gain is the forward step over the distance to the target, so the
                        // closer the target, the harder the turn; a zero distance is read as 1 to
                        // avoid dividing by zero.
                        int i = (this.offsetY << GameConfig.SPEED_SHIFT) / a;
                        lastSpeed = lp1.frequency - this.frequency;
                        // A zero gain is replaced by 1.0 in fixed point so the projectile still
                        // turns.
                        if (i == 0) {
                            i = 1 << GameConfig.SPEED_SHIFT;
                        }
                        // With a zero step the lateral rate would divide by zero, so no sideways
                        // move is made.
                        if (step == 0) {
                            lateral = 0;
                        } else {
                            lastSpeed = (lastSpeed << GameConfig.SPEED_SHIFT) / step;
                            lastSpeed = ImageOps.roundFixed(lastSpeed * i);
                            // Sideways motion is capped at ±200 per update however far off the
                            // target is.
                            if ((lateral = ImageOps.roundFixed(lastSpeed * step)) > 200) {
                                lateral = 200;
                            }
                            if (lateral < -200) {
                                lateral = -200;
                            }
                        }
                    }
                    Actor lp1 = this;
                    baseDirection = lp1.age;
                    homeX = lp1.position;
                    baseFrequency = lp1.frequency;
                    baseX = lp1.cycles;
                    lp1.previousSpeed = lp1.speed;
                    frequency += lateral;
                    // Straight shots check road edges, widened by a lane on any side whose segment
                    // flag bit is set; a kind-6 shot leaving the road is released, a kind-0 shot
                    // bounces by mirroring its facing.
                    if (action == 0 || action == 6) {
                        int i5 = Game.segmentFlags[position] & 1;
                        int i6 = Game.segmentFlags[position] >> 1 & 1;
                        int i1 = -Game.roadHalfWidth + i5 * Game.laneWidth - Game.roadMargin;
                        int i2 = Game.roadHalfWidth - i6 * Game.laneWidth + Game.roadMargin;
                        if (frequency > i2 || frequency < i1) {
                            if (action == 6) {
                                releaseSignals();
                                break movement;
                            } else {
                                clampLateral(-facing, Game.maxLateral);
                            }
                        }
                    }

                    applyVelocity(offsetY);
                    // A homing projectile never passes its target: if it would, it is pinned to
                    // the target's segment and offset.
                    if (action == 3 && anchorY != -1) {
                        Actor lp2 = Game.getRacer(anchorY);
                        if (position > lp2.position
                                || position == lp2.position && age > lp2.age) {
                            position = lp2.position;
                            age = lp2.age;
                        }
                    }
                    if (action == 0 || action == 6) {
                        if (homeX != position) {
                            int i7 = 0;
                            int i6;
                            int pIdx = homeX;
                            // Sum the curvature of the segments passed since the last frame
                            if (Math.abs((i6 = position - pIdx)) > Game.segmentCount >> 1) {
                                if (i6 > 0) {
                                    i6 -= Game.segmentCount;
                                } else {
                                    i6 += Game.segmentCount;
                                }
                            }
                            // The loop walks one segment at a time, wrapping at both ends, and
                            // ends only on reaching position, so i6 must not be zero here; the
                            // guard homeX != position ensures that.
                            while (pIdx != position) {
                                if (i6 > 0) {
                                    pIdx++;
                                    if (pIdx >= Game.segmentCount) {
                                        pIdx = 0;
                                    }
                                    i7 += Game.curvature[pIdx];
                                } else if (i6 < 0) {
                                    pIdx--;
                                    if (pIdx < 0) {
                                        pIdx = Game.segmentCount - 1;
                                    }
                                    i7 -= Game.curvature[pIdx];
                                }
                            }
                            i7 += facing;
                            clampLateral(i7, Game.maxLateral);
                        }
                    }
                    if (action == 3 && anchorX != 1) {
                        if ((Game.frameCount % 2) == 0) {
                            Game.spawnParticle(4, position, frequency, age, cooldown2);
                        }
                    }
                    if (action == 6 && (Game.frameCount % 2) == 0) {
                        Game.spawnParticle(5, position, frequency, age, cooldown2);
                    }
                }
            }
        }
        // Kept after movement so a slot follows the projectile only while it is behind the player;
        // once level or ahead, the slot is freed and lastMove reset.
        if ((oldAction == 0 || oldAction == 3)
                && lastMove != -1) {
            if (position < Game.player.position) {
                int dq = frequency - Game.player.frequency;
                SkillManager.setSlotOffset(lastMove, dq);
            } else {
                SkillManager.clearSlot(lastMove);
                lastMove = -1;
            }
        }
    }

    static Actor spawnRacer(int kind, Actor source, int extra, boolean z) {
        Actor lp = null;
        // Takes the first free slot; if every slot is active, slot 0 is reused and its previous
        // contents overwritten.
        for (int i = 0; i < Game.racers.length; i++) {
            if (!Game.racers[i].active) {
                lp = Game.racers[i];
                break;
            }
            if (i == Game.racers.length - 1) {
                lp = Game.racers[0];
            }
        }
        Actor lp0 = lp;
        // The new actor starts from the source's lap, segment, in-segment offset, lateral position
        // and offsetY.
        lp0.reset(source.cycles, source.position, source.age, source.frequency, source.offsetY);
        lp0.animFrames = (new int[12]);
        lp0.animFrames[0] = (100);
        lp0.animFrames[1] = (97);
        lp0.animFrames[2] = (93);
        lp0.animFrames[3] = (87);
        lp0.animFrames[4] = (82);
        lp0.animFrames[5] = (120);
        lp0.animFrames[6] = (82);
        lp0.animFrames[7] = (87);
        lp0.animFrames[8] = (93);
        lp0.animFrames[9] = (97);
        lp0.animFrames[10] = (100);
        lp0.animFrames[11] = (240);
        lp0.anchorX = (extra);
        lp0.active = (true);
        lp0.action = (kind);
        lp0.lastMove = (-1);
        lp0.anchorZ = (source.kind);
        lp0.lastFrame = (40960);
        if (kind == 6) {
            lp0.group = (35);
            lp0.lastFrame = (40960);
            lp0.anchorY = (-1);
            if (source.state == 0) {
                lp0.clampLateral(source.facing, Game.maxLateral);
            } else {
                lp0.clampLateral(Game.curvature[lp0.position], Game.maxLateral);
            }
            lp0.speed = (341333);
            lp0.cooldown2 = (0);
        } else if (kind == 0) {
            lp0.group = (33);
            lp0.lastFrame = (20480);
            lp0.anchorY = (-1);
            // A kind-0 shot fired less than 15 segments behind the player gets a SkillManager slot
            // for its lateral offset.
            if (lp0.position < Game.player.position
                    && (Game.player.position - lp0.position < 15)) {
                lp0.lastMove = (SkillManager.findFreeSlot());
                int dq = lp0.frequency - Game.player.frequency;
                SkillManager.addSlot(lp0.lastMove, (dq), 0);
            }
            if (source.state == 0) {
                lp0.clampLateral(source.facing, Game.maxLateral);
            } else {
                lp0.clampLateral(Game.curvature[lp0.position], Game.maxLateral);
            }
            lp0.speed = (341333);
            lp0.cooldown2 = (0);
        } else if (kind == 3) {
            Actor lp1 = null;
            if (extra == 1) {
                lp1 = Actor.findByIndex(source.nextIndex());
            }
            // In race type 6 the target is always car 0, or car 1 if car 0 is in state 0,
            // overriding any target found by rank.
            if (Game.raceType == 6) {
                lp1 = Game.cars[0].state == 0 ? Game.cars[1] : Game.cars[0];
            }
            if (lp1 != null) {
                // A shot aimed at the player starts 10 segments further back, never before segment
                // 0.
                if (lp1 == Game.player) {
                    int np = lp0.position - 10;
                    lp0.position = (np < 0 ? 0 : np);
                }
                lp1.hitEffects.start(30, 3, 1000, -1);
                lp1.targeted = (true);
            }
            lp0.anchorY = (lp1 == null ? -1 : lp1.kind);
            lp0.group = (34);
            lp0.cooldown2 = (150);
        }
        return lp0;
    }

    final void setRouteTarget(int target) {
        routeTarget = target;
    }

    /**
     * Signed track distance from another actor to this one:
     * whole segments (laps included) shifted left by 10, plus the in-segment offset.
     */
    final int distanceTo(Actor other) {
        int segments = (this.cycles - other.cycles) * Game.segmentCount + (this.position - other.position);
        return (segments << 10) + this.age - other.age;
    }

    /**
     * Looks a car up by rank (distance), not by array index; an out-of-range rank gives null.
     */
    static Actor findByIndex(int idx) {
        if (idx < 0 || idx > Game.cars.length - 1) {
            return null;
        }
        for (int i = 0; i < Game.cars.length; i++) {
            if (Game.cars[i].distance == (idx)) {
                return Game.cars[i];
            }
        }
        return null;
    }

    final int previousIndex() {
        if (distance <= 0) {
            return -1;
        }
        return distance - 1;
    }

    /**
     * The bound is cars.length + 1, so values past the last rank can be returned; findByIndex
     * turns those into null.
     */
    final int nextIndex() {
        if (distance >= Game.cars.length + 1) {
            return -1;
        }
        return distance + 1;
    }

    private boolean isCooldownDone() {
        if (cooldown2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Level moves up while speed reaches the next threshold and down while below the current one,
     * staying within 1 and length minus 1; a zero speed forces level 1.
     */
    private void updateGear() {
        previousLevel = level;
        dirty = false;
        if (speed == 0) {
            level = 1;
        } else {
            if (level <= 0) {
                level = 1;
            }
            while (level < levelValues.length - 1
                    && speed >= levelValues[level]) {
                level++;
            }
            while (level > 1 && speed < levelValues[level - 1]) {
                level--;
            }
        }
        // deathTimer3 is 0 after a level rise and -1 after a drop; it is unchanged when the level
        // stays the same.
        if (previousLevel != level) {
            if (level > previousLevel) {
                deathTimer3 = 0;
            } else {
                deathTimer3 = -1;
            }
        }
    }

    public final void updateSteering() {
        // Steering error is measured against the camera, subtracting the curvature of each segment
        // between the camera segment and this actor.
        int steer = angle2 - Game.cameraAngle - Game.cameraOffset;
        if (position != Game.cameraSegment) {
            int curOff = Game.cameraSegment;
            while (curOff != position) {
                curOff = Game.nextSegment(curOff);
                steer -= Game.curvature[curOff];
            }
        }
        if (direction == 0) {
            steer = 0;
        }
        lastDir = gridOffset;
        gridOffset = 0;
        // On segments with no curvature the error becomes just its sign times steerStep1.
        if ((Game.curvature[position] * 360) >> GameConfig.FIXED_SHIFT == 0) {
            if (steer < 0) {
                steer = -Game.steerStep1;
            }
            if (steer > 0) {
                steer = Game.steerStep1;
            }
        }
        // On near-straight segments the error is capped tighter as speed rises, with thresholds at
        // 100 and 200 scaled speed.
        if (Math.abs((Game.curvature[position] * 360) >> GameConfig.FIXED_SHIFT) < Game.straightAngle) {
            if (speed > Game.scale(200)) {
                if (steer < 0) {
                    steer = Math.max(-Game.steerStep2, steer);
                }
                if (steer > 0) {
                    steer = Math.min(Game.steerStep2, steer);
                }
            } else if (speed > Game.scale(100)) {
                if (steer < 0) {
                    steer = Math.max(-Game.steerStep3, steer);
                }
                if (steer > 0) {
                    steer = Math.min(Game.steerStep3, steer);
                }
            } else {
                if (steer < 0) {
                    steer = Math.max(-Game.steerLimitSlow, steer);
                }
                if (steer > 0) {
                    steer = Math.min(Game.steerLimitSlow, steer);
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
        // The error is bucketed into -4..4 with steerStep1..4 as thresholds; smaller errors keep
        // the previous value.
        if (steer <= -Game.steerStep4) {
            gridOffset = -4;
        } else if (steer <= -Game.steerStep3) {
            gridOffset = -3;
        } else if (steer <= -Game.steerStep2) {
            gridOffset = -2;
        } else if (steer <= -Game.steerStep1) {
            gridOffset = -1;
        } else if (steer >= Game.steerStep4) {
            gridOffset = 4;
        } else if (steer >= Game.steerStep3) {
            gridOffset = 3;
        } else if (steer >= Game.steerStep2) {
            gridOffset = 2;
        } else if (steer >= Game.steerStep1) {
            gridOffset = 1;
        }
        switch (steerInput) {
            case -1:
                gridOffset = -4;
                break;
            case 1:
                gridOffset = 4;
                break;
            default:
                // Without steering input a small offset, magnitude under 2, is replaced by
                // direction.
                if (Math.abs(gridOffset) < 2) {
                    gridOffset = direction;
                }
                break;
        }
        // Change by at most one step per frame
        if (gridOffset < lastDir) {
            gridOffset = lastDir - 1;
        } else if (gridOffset > lastDir) {
            gridOffset = lastDir + 1;
        }
        // Offsets stay within ±3, or ±4 while steering input is held.
        int limit = 3;
        if (steerInput != 0) {
            limit = 4;
        }
        if (gridOffset > limit) {
            gridOffset = limit;
        }
        if (gridOffset < -limit) {
            gridOffset = -limit;
        }
        // Boost overrides the offset by driftTimer: 3, 2, then 1 times driftDirection at timer
        // under 4, 8, 12; over 16 it is zeroed and 12..16 keep the computed value.
        if (boostEnabled) {
            if (Game.driftTimer < 4) {
                gridOffset = Game.driftDirection * 3;
            } else if (Game.driftTimer < 8) {
                gridOffset = (Game.driftDirection << 1);
            } else if (Game.driftTimer < 12) {
                gridOffset = (Game.driftDirection);
            } else if (Game.driftTimer > 16) {
                gridOffset = 0;
            }
        }
    }

    private int curveOffset(int idx, boolean z) {
        if (idx >= Game.segmentCount) {
            idx -= Game.segmentCount;
        }
        // Reads the odd entry of the curve table pair for the wrapped segment; colliding actors
        // (collisionState not 0 or 3) use the lane offset instead when z is set.
        int a = Game.curveTable[(idx << 1) + 1];
        if (z && collisionState != 0 && collisionState != 3) {
            a = Game.laneOffset(armor, idx, 12);
        }
        return (a);
    }

    private static int interpolate(int x, int x0, int x1, int y0, int y1) {
        if (x <= x0) {
            return y0;
        } else if (x >= x1) {
            return y1;
        } else {
            // Linear between the end points and clamped outside them, e.g. x=5 from (0,0) to
            // (10,100) gives 50; x0 must differ from x1.
            return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
        }
    }

    /**
     * Both clamps store the value, clip it to ±limit and return false only when clipping happened.
     */
    private boolean clampLateral(int value, int limit) {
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

    private boolean clampSteer(int value, int limit) {
        angle2 = (value);
        if (angle2 > limit) {
            angle2 = limit;
            return false;
        }
        if (angle2 < -limit) {
            angle2 = -limit;
            return false;
        }
        return true;
    }

    public static int scaleSpeed(int value) {
        // Multiplies by 10/1024, e.g. 1024 gives 10.
        return value * 10 >> 10;
    }

    public static int computeSpeed(int value, int step) {
        return ImageOps.roundFixed(ImageOps.mulFixed(value, step) / 10 << 10);
    }

    private static int computeDrag(int speed, int a, int b, int c) {
        // Speed is clamped to 15..40 and mapped onto an angle from 0 to angleHalf; the result
        // stays within fixedScale - c and fixedScale.
        if (speed < 15) {
            speed = 15;
        } else if (speed > 40) {
            speed = 40;
        }
        int AngleRad;
        AngleRad = ((speed - 15) * ImageOps.angleHalf) / 25;
        int sinVal = -ImageOps.sin(AngleRad);
        int cosVal = ImageOps.sin(0);
        sinVal += cosVal;
        sinVal >>= 1;
        sinVal *= c;

        int tmp = (ImageOps.fixedScale - c) * cosVal;
        sinVal += tmp;

        int y = sinVal / cosVal;

        if (y > ImageOps.fixedScale) {
            y = ImageOps.fixedScale;
        } else if (y < ImageOps.fixedScale - c) {
            y = ImageOps.fixedScale - c;
        }
        return y;
    }

    private int speedCurveValue() {
        int kMax = Game.speedCurveHigh;
        int lMax = Game.speedCurveLow;
        int mMax = Game.speedCurveMax;
        int nMax = Game.speedCurveMin;
        int result;
        // Linear from speedCurveLow at speedCurveMin to speedCurveHigh at speedCurveMax, held flat
        // outside; min and max must differ.
        if (speed < nMax) {
            result = lMax;
        } else if (speed > mMax) {
            result = kMax;
        } else {
            result = lMax + ((speed - nMax) * (kMax - lMax) / (mMax - nMax));
        }
        return result;
    }

    private void applyVelocity(int i) {
        // In mode 32 the move is made with the last flag set.
        boolean safe = (effect == 32);
        move(homeX, i, false, safe);
    }

}
