final class Actor {
    int kind;
    int state;
    boolean active;
    private boolean locked;
    int[] animFrames;
    int baseX;
    int baseY;
    int energy;
    int mass;
    int grip;
    int phase;
    int health;
    private int deathTimer2;
    int facing;
    int grounded;
    private boolean stalled;
    private boolean freeze2;
    private boolean braking;
    int animFrame2;
    int frequency;
    private int baseFrequency;
    int age;
    private int angle;
    int cooldown2;
    int cycles;
    private int idleTime;
    private int cooldown;
    boolean blocked;
    private boolean airborne;
    private boolean crashedLeft;
    private int actionTimer;
    int flags;
    private Actor chainTarget = null;
    static int tilt;
    static int animFrame;
    boolean finished;
    private static boolean slowMotion;
    TimedSprite collisionBox;
    static ActionTimer aimLayer;
    static TimedSprite cursorLayer;
    int action = -1;
    int prevAttack = -1;
    int lastEvent;
    int combo = 0;
    int lastFrame;
    int boostTime;
    int effect;
    private static int counter2;
    boolean exploding;
    public int model;
    static boolean drawLayerA;
    static boolean boostRequested;
    static boolean goalReached;
    private int lastTarget;
    boolean caught;
    int actionState;

    final void move(boolean friendly) {
        if (Game.frozen || exploding) {
            return;
        }
        if (Game.mode == 6 && state != 0) {
            return;
        }
        // half widths of the sprite on both sides, picked by the current tilt
        int rightIndex = 5 + tilt;
        int leftIndex = 5 - tilt;
        int length = animFrames.length;
        int halfX;
        if (rightIndex < 0) {
            halfX = animFrames[length - 1];
        } else if (rightIndex > length - 1) {
            halfX = animFrames[length - 1];
        } else {
            halfX = animFrames[5 + tilt];
        }
        int halfY;
        if (leftIndex < 0) {
            halfY = animFrames[length - 1];
        } else if (leftIndex > length - 1) {
            halfY = animFrames[length - 1];
        } else {
            halfY = animFrames[5 - tilt];
        }
        int left = frequency - halfX;
        int right = frequency + halfY;

        // Bit 0 of the tile flags moves the left wall inward by one cell, and bit 1 moves the
        // right wall inward by one cell.
        int block = Game.tileFlags[animFrame2] & 1;
        int wrap = Game.tileFlags[animFrame2] >> 1 & 1;
        int leftLimit = -Game.boardOrigin + block * Game.cellSize - Game.inset;
        int rightLimit = Game.boardOrigin - wrap * Game.cellSize + Game.inset;
        // Clamping the position to the walls comes before the cell loop, so the left and right
        // extents computed above can be up to one clamp stale for this frame. Hitting a wall while
        // grounded sets freeze2 only for the player actor (state 0).
        if (frequency < leftLimit + halfX) {
            frequency = leftLimit + halfX;
            if (state == 0 && grounded != 0) {
                freeze2 = true;
            }
        }
        if (frequency > rightLimit - halfY) {
            frequency = rightLimit - halfY;
            if (state == 0 && grounded != 0) {
                freeze2 = true;
            }
        }

        boolean busy = actionState != 0;
        for (int i = 0; i < Game.layerCount; i++) {
            short cell = Game.cells[animFrame2 * Game.layerCount + i];
            int column = cell & 0xf;
            // the high nibble of a cell selects its behaviour
            int cellType = cell & 0xf000;
            if (cellType == 16384) {
                applyStun(left, right, column);
            } else if (cellType == 40960) {
                checkHazard(left, right, column);
            } else if (cellType == 20480) {
                checkGrab(left, right, column);
            } else if (cellType == 28672) {
                startCharge(left, right, column);
            } else if (cellType == 4096) {
                if (Game.hitsTile(cell, animFrame2)) {
                    int hitLow = Game.hitLow;
                    int hitHigh = Game.hitHigh;
                    int low = Math.min(hitLow, hitHigh);
                    int high = Math.max(hitLow, hitHigh);
                    int overlapLeft = high - left;
                    int overlapRight = right - low;
                    // Only tiles whose low byte is above 2 push the actor out sideways. Pushing
                    // also resets baseFrequency so the new position holds. Above the crash speed
                    // and facing threshold, the hit becomes a crash (bit 0x10). Otherwise it is a
                    // side bump, 0x40 from the left or 0x80 from the right.
                    if ((cell & 0xff) > 2) {
                        if (high < 0 && overlapLeft > 0) {
                            frequency = high + halfX;
                            baseFrequency = frequency;
                            if (state == 0) {
                                if (health > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                    onHit(16, health, null);
                                } else {
                                    onHit(64, health, null);
                                }
                            }
                            if (state == 2 && action == 0) {
                                clampLateral(-facing, Game.bumpPush);
                            }
                        } else if (low > 0 && overlapRight > 0) {
                            frequency = low - halfY;
                            baseFrequency = frequency;
                            if (state == 0) {
                                if (health > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                    onHit(16, health, null);
                                } else {
                                    onHit(128, health, null);
                                }
                            }
                            if (state == 2 && action == 0) {
                                clampLateral(-facing, Game.bumpPush);
                            }
                        }
                    }
                } else if ((cell & 0xff) == Game.goalTileId) {
                    boolean open = Game.goalPassed[animFrame2] != 1 && Game.mode == 0;
                    // Bit 0x800 of the cell selects the alternate goal position. The trigger
                    // window is 256 wide and centred on that position, so a position of 0 covers
                    // -128..128.
                    int goalStart = ((cell & 0x800) != 0 ? Game.goalPosAlt : Game.goalPos) - 128;
                    int goalEnd = goalStart + 256;
                    boolean timeTrial = Game.raceType == 3;
                    if (open && (!busy || timeTrial) && rangesOverlap(left, right, goalStart, goalEnd)) {
                        // Effects 1, 4 and 32 skip the hit but still let a time-trial player
                        // trigger the goal. Outside race type 13 the goal is marked as passed so
                        // it fires only once per segment.
                        if (effect != 1 && effect != 4 && effect != 32) {
                            if (state == 0 && Game.raceType == 3) {
                                goalReached = true;
                                Game.spawn(0, -1, false, 0);
                                Game.lapTimers[0].reset();
                                Game.lapTimers[1].reset();
                                Game.lapTimers[2].reset();
                                Game.lapTimers[3].reset();
                                Game.lapTimers[4].reset();
                                // Halving health never takes it below scale(40), and it only
                                // happens above scale(80). deathTimer2 is kept equal to health.
                                if (health > Game.scale(80)) {
                                    health = deathTimer2 = Math.max(Game.scale(40), health >> 1);
                                }
                            } else if (Game.raceType != 13 || Game.bonus.time >= 2600) {
                                onHit(16384, health, null);
                            }
                            if (Game.raceType != 13) {
                                Game.goalPassed[animFrame2] = 1;
                            }
                        } else if (state == 0 && Game.raceType == 3) {
                            goalReached = true;
                            Game.spawn(0, -1, false, 0);
                            Game.lapTimers[0].reset();
                            Game.lapTimers[1].reset();
                            Game.lapTimers[2].reset();
                            Game.lapTimers[3].reset();
                            Game.lapTimers[4].reset();
                            Game.goalPassed[animFrame2] = 1;
                        }
                    }
                }
            } else if ((cell & 0xf000) == 8192 && Game.isSolid(cell) && Game.kindOf(cell) == Game.player.cycles) {
                int tile = Game.tiles[Game.gridRow(0)][Game.gridCol(0)][cell & 0xff];
                if (Game.hitsTile(tile, animFrame2)) {
                    int low = Game.hitLow;
                    int high = Game.hitHigh;
                    int overlapLeft = high - left;
                    int overlapRight = right - low;
                    if (high < 0 && overlapLeft > 0) {
                        frequency = high + halfX;
                        baseFrequency = frequency;
                        if (state == 0) {
                            if (health > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                onHit(16, health, null);
                            } else {
                                onHit(64, health, null);
                            }
                        }
                    } else if (low > 0 && overlapRight > 0) {
                        frequency = low - halfY;
                        baseFrequency = frequency;
                        if (state == 0) {
                            if (health > Labels.crashSpeed && Math.abs(facing) > Labels.crashFacing) {
                                onHit(16, health, null);
                            } else {
                                onHit(128, health, null);
                            }
                        }
                    }
                } else if ((tile & ~0xffffff) == -16777216) {
                    // object tile: low byte is the object type, then slot and parameter nibbles
                    int objectType = tile & 0xff;
                    int slot = (tile & 0xf0000) >> 16;
                    int param = (tile & 0xf00000) >> 20;
                    switch (objectType) {
                        case 1:
                            if (state != 2 && (Game.mode != 6 || Game.subMode == 4)) {
                                // Objects sit 512 apart, starting at -1536: slot 0 is at -1536,
                                // slot 3 at 0 and slot 6 at 1536.
                                int objectX = -1536 + (slot << 9);
                                // Each bit of grabBits per segment records a slot that has already
                                // been collected, which stops repeat pickups.
                                boolean unclaimed = (Game.grabBits[animFrame2] & 1 << slot) == 0;
                                lastTarget = -1;
                                Game.lastGrabTime[slot] = -9999;
                                if (unclaimed && rangesOverlap(left, right, objectX - 128, objectX + 128)) {
                                    if (state == 0) {
                                        drawLayerA = true;
                                        Game.spawn(0, -1, false, 7);
                                    }
                                    if (action == -1 && lastEvent == -1) {
                                        lastFrame = 8192;
                                        if (param >= 0 && param < 9) {
                                            prevAttack = param;
                                        } else {
                                            prevAttack = -1;
                                        }
                                    }
                                    // In this sub-mode the two players swap. Whichever of players
                                    // 0 and 1 is not state 0 becomes players[0] and is moved 5
                                    // segments ahead, wrapping by playerCount. Game.player then
                                    // goes into players[1].
                                    if (Game.mode == 6 && Game.subMode == 4) {
                                        lastFrame = 8192;
                                        prevAttack = 3;
                                        Actor partner = Game.players[0].state == 0 ? Game.players[1] : Game.players[0];
                                        partner.active = true;
                                        partner.animFrame2 = (Game.player.animFrame2 + 5) % Game.playerCount;
                                        Game.players[0] = partner;
                                        Game.players[1] = Game.player;
                                    }
                                    Game.grabBits[animFrame2] |= 1 << slot & 0xff;
                                }
                            }
                            break;
                        case 2:
                        case 10: {
                            // Hearts (type 10) are held back until sub-mode 8, and plain pickups
                            // until sub-mode 7. This applies only in mode 6.
                            if (objectType == 10 ? Game.mode == 6 && Game.subMode < 8 : Game.mode == 6 && Game.subMode < 7) {
                                break;
                            }
                            boolean heart = objectType == 10;
                            if (state != 2) {
                                int objectX = -1536 + (slot << 9);
                                boolean unclaimed = (Game.spawnBits[animFrame2] & 1 << slot) == 0;
                                int reach = 128;
                                // A heart has a wider reach, 250 against 128, but is only
                                // collected in action states 7, 3 or 2.
                                if (heart) {
                                    reach = 250;
                                    if (actionState != 7 && actionState != 3 && actionState != 2) {
                                        break;
                                    }
                                }
                                if (unclaimed && rangesOverlap(left, right, objectX - reach, objectX + reach)) {
                                    if (state == 0) {
                                        boostRequested = true;
                                        Game.spawn(0, 20, false, heart ? 0 : 15);
                                    }
                                    if (heart) {
                                        combo += 10;
                                        if (Game.mode == 6 && Game.subMode == 8) {
                                            Game.bonusMeter = Game.bonusMax;
                                        }
                                    } else {
                                        combo++;
                                    }
                                    // The combo is capped at 10, except in mode 2 where the cap is
                                    // Game.maxCombo.
                                    if (combo > 10 && Game.mode != 2) {
                                        combo = 10;
                                    }
                                    if (combo > Game.maxCombo && Game.mode == 2) {
                                        combo = Game.maxCombo;
                                    }
                                    Game.spawnBits[animFrame2] |= 1 << slot & 0xff;
                                }
                            }
                            break;
                        }
                        case 3:
                            applyStun(left, right, slot);
                            break;
                        case 7:
                            if (Game.mode == 6 && Game.subMode < 8) {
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
        if (Game.racers == null) {
            return;
        }
        // racers holds groups of 4 ints: segment and type, position, and two more values
        int removeIndex = -1;
        for (int i = 0; i < Game.racers.length; i += 4) {
            int segment = Game.racers[i] & 0xffff;
            int type = Game.racers[i] >>> 24;
            // Only actors older than 400 can be hit by racers. Types 2 and 3 cover 2048 units,
            // types 4 and 5 are ignored, and all other types cover 256, each centred on the
            // entry's position.
            if (animFrame2 == segment && age > 400) {
                int size = 256;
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
                int start = -(size >> 1) + Game.racers[i + 1];
                int end = start + size;
                if (rangesOverlap(left, right, start, end)) {
                    if (type == 1) {
                        if (model == 5) {
                            break;
                        }
                        Game.spawnPickup(2, segment, Game.racers[i + 1], Game.racers[i + 2], 0);
                        removeIndex = i;
                    }
                    if (effect != 1 && effect != 4 && effect != 32) {
                        onHit(16384, 0, null);
                        // Only types 2 and 3 set the caught state, and only once. After that,
                        // further hits leave actionState alone.
                        if (type != 2 && type != 3 || caught) {
                            break;
                        }
                        caught = true;
                        cooldown2 = 0;
                        actionState = 6;
                    }
                    break;
                }
            }
        }
        if (removeIndex != -1) {
            Game.racers = Game.removeEntry(Game.racers, removeIndex, 4);
        }
    }

    /**
     * Mode 6 keeps the combo. Without a collision box the combo is not cleared either.
     */
    private void stopCombo() {
        if (Game.mode == 6) {
            return;
        }
        if (collisionBox == null) {
            return;
        }
        if (collisionBox.active && combo > 0) {
            collisionBox.start(29, 2, 3000, 1);
        }
        combo = 0;
    }

    /**
     * The charge zone is 1640 wide, reaching 820 on each side of the slot centre.
     */
    private void startCharge(int startCol, int endCol, int targetCol) {
        // Before the zone check, a player below minimum health is raised to twice the minimum.
        if (state == 0 && health < Game.minHealth) {
            health = deathTimer2 = Game.minHealth << 1;
        }
        if (state == 0 && cooldown2 > 512) {
            return;
        }
        int center = -1536 + (targetCol << 9);
        if (rangesOverlap(startCol, endCol, center - 820, center + 820)) {
            actionState = 3;
            // The limit is 80% of the scaled level value. For example, a value of 1000 gives (1000
            // << 3) / 10 = 800.
            int limit = (getScaledLevelValue() << 3) / 10;
            cooldown = 1024 << FixedPoint.shift;
            if (state == 0) {
                cooldown = (boostTime <= 0 && health < limit ? 512 : 1024) << FixedPoint.shift;
            }
            // A slow player with no boost has health cut to a sixteenth, and the cooldown is then
            // set to that reduced health, replacing the shifted value assigned above.
            if (state == 0 && boostTime <= 0 && cooldown2 <= 0 && health < limit) {
                health >>= 4;
                cooldown = health;
            }
            if (boostTime > 0 || health >= limit) {
                health = Math.min(Game.scale(150), health);
            }
            counter2 = 0;
            phase = 2;
            airborne = false;
        }
    }

    private void checkGrab(int startCol, int endCol, int targetCol) {
        if (effect == 32) {
            return;
        }
        boolean busy = actionState != 0;
        int center = -1536 + (targetCol << 9);
        // The busy test and the actionState == 0 test check the same condition. A grab never
        // overrides an action already running.
        if (!busy && rangesOverlap(startCol, endCol, center - 160, center + 160) && actionState == 0) {
            actionState = 7;
        }
    }

    private void applyStun(int startCol, int endCol, int targetCol) {
        if (effect == 32) {
            return;
        }
        if (Game.mode == 6) {
            return;
        }
        boolean busy = actionState != 0;
        int halfCell = Game.cellSize >> 1;
        // The cell centre is measured from the board origin. With cellSize 512, origin 1536 and
        // column 0, it is 256 - 1536 = -1280.
        int center = halfCell + targetCol * Game.cellSize - Game.boardOrigin;
        if (!busy && rangesOverlap(startCol, endCol, center - halfCell, center + halfCell)) {
            boostTime = 4096;
            if (state == 0) {
                health = Math.max(Game.scale(135), health);
                Game.playEffect(Game.sfxStun, 0, 2, 1);
                Game.spawn(0, 13, false, 0);
                queueAction(0, Labels.actionTime >> 1, false, 999);
            }
        }
    }

    private void checkHazard(int startCol, int endCol, int targetCol) {
        if (effect == 1 || effect == 32) {
            return;
        }
        if (Game.mode == 6) {
            return;
        }
        boolean busy = actionState != 0;
        int halfCell = Game.cellSize >> 1;
        int center = halfCell + targetCol * Game.cellSize - Game.boardOrigin;
        if (!busy && rangesOverlap(startCol, endCol, center - halfCell, center + halfCell) && flags != 16384) {
            onHit(16384, health, null);
        }
    }

    /**
     * While airborne after a crash, every further hit is ignored. Only the first matching bit of
     * the else-if chain takes effect. Bit 0x10 (crash) is checked separately and can combine with
     * any of them.
     */
    final void onHit(int interactions, int playerHP, Actor enemy) {
        if (airborne) {
            return;
        }
        blocked = true;
        airborne = false;
        boolean pushRight = false;
        boolean pushLeft = false;
        if ((interactions & 0x20) != 0) {
            if (state == 0) {
                Game.playEffect(1000, 1, 0, 4);
            }
            if (health > Game.scale(50)) {
                health -= health / 25;
            }
            actionTimer = Labels.actionTime;
        } else if ((interactions & 1) != 0) {
            if (state == 0) {
                Game.playEffect(Game.sfxBump, 1, 0, 2);
            }
        } else if ((interactions & 2) != 0) {
            if (state == 0) {
                queueAction(0, Labels.actionTime >> 1, false, 8);
                Game.playEffect(Game.sfxBump, 1, 0, 2);
            }
            // When the other actor is in state 1, the one with less energy is moved 100. Otherwise
            // this actor gets the standard push of 200, but that push is applied only when this is
            // the player (state 0).
            if (enemy != null && enemy.state == 1) {
                if (enemy.energy > energy) {
                    frequency += 100;
                } else {
                    enemy.frequency -= 100;
                }
            } else {
                pushRight = true;
            }
            angle = 10;
            actionTimer = Labels.actionTime;
        } else if ((interactions & 4) != 0) {
            if (state == 0) {
                queueAction(1, Labels.actionTime >> 1, false, 8);
                Game.playEffect(Game.sfxBump, 1, 0, 2);
            }
            if (enemy != null && enemy.state == 1) {
                if (enemy.energy > energy) {
                    frequency -= 100;
                } else {
                    enemy.frequency += 100;
                }
            } else {
                pushLeft = true;
            }
            angle = -10;
            actionTimer = Labels.actionTime;
        } else if ((interactions & 8) != 0) {
            if (state == 0) {
                Game.playEffect(Game.sfxBump, 1, 0, 2);
            }
        } else if ((interactions & 0x40) != 0) {
            if (state == 0) {
                queueAction(0, Labels.actionTime >> 1, false, 8);
                Game.playEffect(Game.sfxBump, 1, 0, 2);
                pushRight = true;
            }
            if (health > Game.scale(50)) {
                health -= health / 25;
            }
            actionTimer = Labels.actionTime;
        } else if ((interactions & 0x80) != 0) {
            if (state == 0) {
                queueAction(1, Labels.actionTime >> 1, false, 8);
                Game.playEffect(Game.sfxBump, 1, 0, 2);
                pushLeft = true;
            }
            if (health > Game.scale(50)) {
                health -= health / 25;
            }
            actionTimer = Labels.actionTime;
        } else if ((interactions & 0x100) != 0) {
            flags = 256;
            actionTimer = Labels.hitTime;
        } else if ((interactions & 0x200) != 0) {
            flags = 512;
            actionTimer = Labels.hitTime >> 3;
        } else if ((interactions & 0x400) != 0) {
            flags = 1024;
            actionTimer = Labels.hitTime >> 3;
        } else if ((interactions & 0x4000) != 0) {
            stopCombo();
            flags = 16384;
            actionTimer = Labels.actionTime;
            animFrame = 0;
            // Passing playerHP 0 zeroes the health of any actor other than the player. Otherwise
            // health is halved only when it is above scale(80) and above half of playerHP.
            if (playerHP == 0 && this != Game.player) {
                health = deathTimer2 = Game.scale(0);
            } else if (health > Game.scale(80) && health > playerHP >> 1) {
                health = deathTimer2 = Math.max(Game.scale(40), health >> 1);
            }
            updateBlink(false);
        } else if ((interactions & 0x800) != 0) {
            flags = 2048;
            actionTimer = Labels.stunTime;
        } else if ((interactions & 0x1000) != 0) {
            flags = 4096;
            actionTimer = Labels.stunTime;
        }
        if ((interactions & 0x10) != 0) {
            // crashedLeft records which side of centre the crash happened on. actionTimer then
            // counts down the crash recovery in update.
            crashedLeft = frequency < 0;
            airborne = true;
            actionTimer = Labels.chargeTime;
            phase = 1;
            if (state == 0) {
                Game.playEffect(Game.randomTo(1000), 0, 2, 4);
                aimLayer.finish();
                cursorLayer.restart();
            }
        }
        if (state == 0) {
            if (grounded != 0 && enemy != null && enemy.state != 1) {
                freeze2 = true;
            }
            if (pushRight) {
                frequency += 200;
            }
            if (pushLeft) {
                frequency -= 200;
            }
            if (!Game.frozen) {
                Game.spawn(0, -1, false, 0);
                if (Game.vibrate) {
                    Device.vibrate(100);
                }
            }
        }
    }

    final void update(int delta) {
        // The timer is clamped at 0 rather than allowed to go negative, so the == 0 check below
        // fires exactly once and resets the crash state.
        if (airborne) {
            if (actionTimer > delta) {
                actionTimer -= delta;
            } else {
                actionTimer = 0;
            }
            if (state == 0) {
                // Each tick removes about a tenth of health, scaled by min(2 * delta,
                // Device.maxStep) in fixed point. A negative delta removes nothing.
                int step = Math.max(delta << 1, 0);
                health = health + (Math.min(step, Device.maxStep) * (-health / 10) >> FixedPoint.shift);
                facing -= facing >> 1;
                if (actionTimer == 0) {
                    health = 0;
                    deathTimer2 = 0;
                    facing = 0;
                    blocked = false;
                    airborne = false;
                    actionTimer = 0;
                    flags = 0;
                    resetActionQueue();
                }
                aimLayer.advance(delta);
                cursorLayer.advance(delta);
                Game.idleFrames = 0;
            }
        } else if (actionTimer > 0) {
            actionTimer -= delta;
            if (actionTimer <= 0) {
                flags = 0;
                blocked = false;
            }
            if (state == 0) {
                Game.idleFrames = 0;
            }
        }
        // sideways drift left over from a bump
        if (angle != 0) {
            frequency += angle > 0 ? 5 : -5;
            angle += angle > 0 ? -5 : 5;
        }
        if (state == 0) {
            if (Hud.topTimer != null) {
                Hud.topTimer.advance(delta);
                if (Hud.topTimer.active) {
                    Hud.topTimer.restart();
                }
            }
            if (Hud.bottomTimer != null) {
                Hud.bottomTimer.advance(delta);
                if (Hud.bottomTimer.active) {
                    Hud.bottomTimer.restart();
                }
            }
        }
        if (Game.bonus != null && state == 0) {
            // On grid row 5 the bonus is advanced on only 2 of every 10 frames.
            if (Game.gridRow(0) == 5 && Game.frameCount % 10 < 8) {
                return;
            }
            if (Game.screen == 42) {
                Game.bonus.advance(delta);
            }
        }
    }

    /**
     * Treats two half-open ranges as overlapping when the shorter one's end or start lies strictly
     * inside the longer one, or when the longer one strictly contains it. Edges that only touch do
     * not count, and neither do two identical ranges, because every test is strict. For example, A
     * = 0..100 and B = 50..150 have equal lengths, so A is taken as the longer one; A's end 100 is
     * greater than B's start 50 and A's start 0 is less than 50, so the result is true.
     */
    private static boolean rangesOverlap(int startA, int endA, int startB, int endB) {
        // The range used as range 1 must be at least as long as range 2. The third test relies on
        // this to detect that range 2 lies fully inside range 1.
        boolean aLonger = endA - startA >= endB - startB;
        int rs1 = aLonger ? startA : startB;
        int re1 = aLonger ? endA : endB;
        int rs2 = aLonger ? startB : startA;
        int re2 = aLonger ? endB : endA;
        return rs1 < re2 && re1 > re2
                || re1 > rs2 && rs1 < rs2
                || re1 > re2 && rs1 < rs2;
    }
}
