import javax.microedition.lcdui.Graphics;

final class Actor {
    int kind;
    int state;
    boolean active;
    private boolean paused;
    int[] animFrames;
    int energy;
    int[] levelValues;
    static int frameCounter;
    int level;
    private boolean dirty;
    int phase;
    int health;
    int lastHealth;
    private static int counter;
    private int deathTimer2;
    private int healthDelta;
    private int offsetY;
    int facing;
    int angle2;
    int grounded;
    private boolean flagA;
    private boolean flagB;
    private boolean boostEnabled;
    int animFrame2;
    private int homeX;
    int frequency;
    private int baseFrequency;
    int age;
    private int baseDirection;
    private int angle;
    int cooldown2;
    int cycles;
    int baseX;
    int drawX;
    int baseSpeed;
    int drawScale;
    private int burstCount;
    private int cooldown;
    private boolean active2;
    int collisionState;
    int armor;
    boolean blocked;
    private boolean airborne;
    private boolean flagF;
    private int actionTimer;
    int flags;
    private Actor chainTarget = null;
    static int gridOffset;
    private int animStep;
    boolean crashed;
    private static int score;
    static int bonusA;
    private static int effectIndex;
    private static int effectX;
    private static int effectY;
    private static boolean effectHit;
    private static int effectLevel;
    int distance;
    int originY;
    private int paletteA;
    private int damageScale;
    private int paletteC;
    static ImageOps spriteSheet;
    static ImageOps bigEffectSprites;
    ActionTimer frameA;
    ActionTimer auraLayer;
    ActionTimer frameC;
    TimedSprite collisionBox;
    ActionTimer attackSequence;
    TimedSprite effects;
    ActionTimer frameE;
    boolean finished;
    boolean flagH;
    int bonus;
    static ActionTimer aimLayer;
    static TimedSprite cursorLayer;
    int action = -1;
    int prevAttack = -1;
    int lastEvent;
    int blinkTimer;
    int lastMove = -1;
    int combo = 0;
    private boolean flagI = false;
    int frameCount;
    int lastFrame;
    int deathTimer;
    int effect;
    private int lastParam;
    private int alphaFade;
    int anchorX;
    int anchorY;
    private int flagBits;
    private static int healScale;
    private static int damageFactor;
    private static int lockScale;
    private static int nextSpawn;
    private static int spawnCount;
    private static boolean debugMode = false;
    private static int deathTimer3;
    private int blinkTimer2;
    private int blinkCount;
    private int blinkRepeats;
    private boolean chargeReady;
    boolean exploding;
    private int fallOffset;
    public int group;
    public int spriteSet;
    public String label;
    private static int comboTimer;
    private int lastTarget;
    private boolean flagO = false;
    boolean flagQ;
    int actionState;

    private int adjustForState(int v) {
        // While the player holds effect 32 or 2048, every other actor's incoming value is zeroed
        // before its own effect is applied.
        if ((Game.player.effect == 32 || Game.player.effect == 2048) && this != Game.player) {
            v = 0;
        }
        if (effect == 32) {
            // Effects 32 and 2048 reset health to a percentage of the top level value each update,
            // 130% and 115%; with a scaled value of 1000 that is 1300 and 1150, and deathTimer2
            // follows the same number.
            health = getScaledLevelValue() * 130 / 100;
            deathTimer2 = health;
        }
        if (effect == 2048) {
            health = getScaledLevelValue() * 115 / 100;
            deathTimer2 = health;
        }
        // Effects 64 and 256 each halve the value with a shift, so a negative value rounds toward
        // minus infinity instead of toward zero.
        if (effect == 64) {
            v >>= 1;
        }
        if (effect == 256) {
            v >>= 1;
        }
        // animStep toggles between 0 and 1 and picks the frame drawn by drawHalo for effect 1.
        if (effect == 1) {
            animStep++;
            if (animStep > 1) {
                animStep = 0;
            }
        }
        if (effect == 1024) {
            Actor self = this;
            ActionTimer frameC;
            if ((frameC = this.frameC).finished) {
                // A new action is only taken when none is pending, so a running move is never
                // overwritten by the charge or by a signal.
                if (self.action == -1) {
                    if (self.frameC.targetCount == 2) {
                        self.action = 5;
                    }
                    if (self.action != -1) {
                        self.chargeReady = true;
                        self.frameCount = LevelData.moveTable[self.group][self.action][0];
                        if (self.frameCount > 1) {
                            self.alphaFade = LevelData.moveTable[self.group][self.action][2];
                        }
                    }
                }
                ActionTimer frameC2;
                (frameC2 = self.frameC).finished = false;
            }
            for (int i = 0; i < Game.others.length; i++) {
                if (!Game.others[i].active) {
                    continue;
                }
                // Only the first matching active actor in Game.others is consumed: its signals are
                // released and the scan stops, so one update reacts to at most one signal.
                if (Game.others[i].action == 3 && Game.others[i].anchorY == self.kind && Game.others[i].anchorX == 0) {
                    if (self.action == -1) {
                        self.chargeReady = true;
                        self.action = 3;
                        self.frameCount = LevelData.moveTable[self.group][self.action][0];
                        if (self.frameCount > 1) {
                            self.alphaFade = LevelData.moveTable[self.group][self.action][2];
                        }
                    }
                    Game.others[i].releaseSignals();
                    break;
                }
                if (Game.others[i].action == 0) {
                    if (self.action == -1) {
                        self.chargeReady = true;
                        self.action = 0;
                        self.frameCount = LevelData.moveTable[self.group][self.action][0];
                        if (self.frameCount > 1) {
                            self.alphaFade = LevelData.moveTable[self.group][self.action][2];
                        }
                    }
                    Game.others[i].releaseSignals();
                    break;
                }
            }

            // Shrink the pulse rings; restart them up to twice, then end the effect
            Actor self2 = this;
            // The rings shrink by 20 per update and restart at 200 while blinkRepeats is below 2,
            // so the effect runs three cycles before effect is cleared to 0.
            blinkTimer2 -= 20;
            if (self2.blinkCount < 10) {
                self2.blinkCount += 1;
            }
            if (self2.blinkTimer2 < 20) {
                if (self2.blinkRepeats < 2) {
                    self2.blinkTimer2 = 200;
                    self2.blinkCount = 1;
                    self2.blinkRepeats += 1;
                } else {
                    self2.effect = 0;
                }
            }
        }
        // The timers advance only after the effect handling above, so triggers read the finished
        // state left by the previous update.
        frameA.advance(Game.frameTicks);
        collisionBox.advance(Game.frameTicks);
        attackSequence.advance(Game.frameTicks);
        ActionTimer frameC;
        if ((frameC = this.frameC).active) {
            ActionTimer frameC3;
            if ((frameC3 = this.frameC).finished) {
                ActionTimer frameC4;
                (frameC4 = this.frameC).finished = false;
                // A finished frameC run started with target count 2 and index 30 triggers the
                // follow-up mode change, except under effects 1 and 32. The finished flag is
                // cleared first so the trigger fires only once per run.
                if (this.frameC.targetCount == 2 && this.frameC.targetIndex == 30) {
                    if (this == Game.player) {
                        Game.queueMove(0, -1, false, 0);
                    }
                    if (effect != 1 && effect != 32) {
                        changeMode(256, 6144 * LevelData.moveTable[group][5][1]);
                        frameA.start(30, 0, 1536, -1);
                    }
                }
            }
        } else {
            this.frameC.advance(Game.frameTicks);
        }
        ActionTimer auraLayer;
        if ((auraLayer = this.auraLayer).active) {
            ActionTimer auraLayer2;
            if ((auraLayer2 = this.auraLayer).finished) {
                ActionTimer auraLayer3;
                (auraLayer3 = this.auraLayer).finished = false;
                // For auraLayer, index 31 changes this actor's mode, and index 30 starts frameC on
                // every other actor outside group 2. The player is hit only when a roll of 1 to 10
                // comes up 9 or 10, about one time in five.
                if (this.auraLayer.targetCount == 1 && this.auraLayer.targetIndex == 31) {
                    changeMode(4, 18432 * LevelData.moveTable[group][7][1]);
                } else if (this.auraLayer.targetCount == 1 && this.auraLayer.targetIndex == 30) {
                    int i = 0;
                    while (i < Game.actors.length) {
                        if (this != Game.actors[i] && Game.actors[i].group != 2) {
                            // The second half of the player test repeats the first; the roll is
                            // only made for the player.
                            boolean eligible = Game.actors[i] != Game.player || (Game.actors[i] == Game.player && GameCanvas.randomRange(1, 10) > 8);
                            if (eligible) {
                                Game.actors[i].frameC.start(30, 2, 3000, 1);
                            }
                        }
                        i++;
                    }
                }
            }
        } else {
            this.auraLayer.advance(Game.frameTicks);
        }
        if (effects != null) {
            effects.advance(Game.frameTicks);
        }
        ActionTimer frameE;
        if (!(frameE = this.frameE).active) {
            this.frameE.advance(Game.frameTicks);
        }

        return v;
    }

    private void drawHalo() {
        if (Game.hidden) {
            return;
        }
        if (effect == 256) {
            frameA.draw(drawX, baseSpeed, drawScale, 0);
        }
        if (effect == 1) {
            Effects.drawEffect(31, animStep, drawScale, drawX, baseSpeed, 0, false, 0, false);
        }
        if ((effect == 2048 || effect == 4096) && this == Game.player && flags != 0x4000) {
            if (effect == 4096) {
                Effects.setHighlight(1);
            }
            int frame = 5 + gridOffset;
            int xL6 = Game.frameSets[spriteSet].frameX(frame, 6);
            int yL6 = Game.frameSets[spriteSet].frameY(frame, 6);
            int xL7 = Game.frameSets[spriteSet].frameX(frame, 7);
            int yL7 = Game.frameSets[spriteSet].frameY(frame, 7);

            xL6 = GameCanvas.roundFixed(xL6 * drawScale);
            yL6 = GameCanvas.roundFixed(yL6 * drawScale);
            xL7 = GameCanvas.roundFixed(xL7 * drawScale);
            yL7 = GameCanvas.roundFixed(yL7 * drawScale);

            boolean flipped = gridOffset > 0;
            // Frame index and mirroring come from gridOffset: the sign picks the flip and the
            // magnitude halved picks the frame, so offsets 3 and -3 both use frame 1.
            int frameIndex = Math.abs(gridOffset) / 2;

            // The halo is drawn twice per anchor point, first with view offset viewX minus 5 and
            // then at viewX, so the second copy overlays the first.
            Renderer.drawSprite(53, frameIndex, -1, Game.viewX - 5, drawScale, xL7 + drawX, yL7 + baseSpeed, flipped ? 1 : 0, false, false);
            Renderer.drawSprite(53, frameIndex, -1, Game.viewX - 5, drawScale, xL6 + drawX, yL6 + baseSpeed, flipped ? 1 : 0, false, false);
            Renderer.drawSprite(53, frameIndex, -1, Game.viewX, drawScale, xL7 + drawX, yL7 + baseSpeed, flipped ? 1 : 0, false, false);
            Renderer.drawSprite(53, frameIndex, -1, Game.viewX, drawScale, xL6 + drawX, yL6 + baseSpeed, flipped ? 1 : 0, false, false);

            if (effect == 4096) {
                Effects.setHighlight(0);
            }
        }
        ActionTimer auraLayer = this.auraLayer;
        if (auraLayer.finished) {
            this.auraLayer.draw(drawX, baseSpeed, drawScale, 0);
        }
        ActionTimer frameC = this.frameC;
        if (frameC.finished) {
            this.frameC.draw(drawX, baseSpeed, drawScale, 0);
        }
        if (effect == 1024) {
            int x = drawX;
            int y = baseSpeed;
            int xL0 = x;
            Actor self = this;
            int radius = GameCanvas.roundFixed(self.blinkTimer2 * self.drawScale);
            int inner = GameCanvas.roundFixed(20 * self.drawScale);
            int thresh = GameCanvas.roundFixed(20 * self.drawScale);

            // Each ring steps inward by the same amount the threshold uses, so at most blinkCount
            // rings are drawn and none smaller than 20 scaled units; with blinkTimer2 at 200 and
            // full scale that is rings 200, 180, 160 and so on down to 20.
            for (int indexL3 = 0; indexL3 < self.blinkCount && radius >= thresh; radius -= inner, indexL3++) {
                int color = 5940453;
                if (self.chargeReady) {
                    GameCanvas.currentGraphics.setColor(16777215);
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
        collisionBox.draw(drawX, baseSpeed, drawScale, 0);
        attackSequence.draw(drawX, baseSpeed, drawScale, 0);
        if (flagI) {
            int sc = drawScale;
            // The effects layer is never drawn below scale 1024, so it keeps its size when the
            // actor is drawn smaller.
            int sc2 = Math.max(sc, 1024);
            effects.draw(drawX, baseSpeed, sc2, 0);
        }
        ActionTimer frameE2 = this.frameE;
        if (!frameE2.active) {
            this.frameE.draw(drawX, baseSpeed, drawScale, 0);
        }
    }

    /**
     * The clip width is clipNum/clipDen of the frame width, capped at width minus 1; the return
     * value is true when the cap was applied. With width 40 and ratio 3/2, 60 becomes 39 and the
     * result is true.
     */
    private static boolean drawClippedSprite(ImageOps sprites, int frame, int x, int y, int clipNum, int clipDen) {
        int width = sprites.frameWidth(frame);
        int clipWidth = clipNum * width / clipDen;
        boolean clipped = false;
        if (clipWidth > width - 1) {
            clipWidth = width - 1;
            clipped = true;
        }
        Graphics canvasGraphics = GameCanvas.currentGraphics;
        int clipX = clipWidth;
        Graphics graphics = canvasGraphics;
        ImageOps spriteRef = sprites;
        ImageOps imageOps = spriteRef;
        int frameArg = frame;
        imageOps.drawFramePart(graphics, frameArg, clipX, x, y, 0, 0, 0);
        return clipped;
    }

    private void drawLayers(int x, int y) {
        ActionTimer layer = aimLayer;
        layer.phaseCount = 0;
        aimLayer.draw(x, y, drawScale, flagF ? 0 : 1);
        cursorLayer.draw(x, y, drawScale, flagF ? 0 : 1);
    }

    private void drawTrail(int mask, int baseY) {
        if (cooldown2 > 0 || crashed) {
            return;
        }
        int prevX = 0;
        int prevY = 0;
        int paletteIndex = surfaceColorIndex(animFrame2, true);

        // Sprites at anchor points 6 and 7, once per distinct position
        for (int pass = 0; pass < 2; pass++) {
            if ((mask & 4) == 0) {
                continue;
            }
            int frame = 5 + gridOffset;
            boolean secondary = (pass == 1) || (pass == 2);
            int xPos;
            int yPos;
            if (isFarFromCenter()) {
                int xL0 = spriteSheet.frameX(frame, secondary ? 7 : 6);
                int yL0 = spriteSheet.frameY(frame, secondary ? 7 : 6);
                xPos = GameCanvas.roundFixed(xL0 * drawScale);
                yPos = baseY + GameCanvas.roundFixed(yL0 * drawScale);
            } else {
                xPos = spriteSheet.frameX(frame, secondary ? 7 : 6);
                yPos = baseY + spriteSheet.frameY(frame, secondary ? 7 : 6);
            }
            if (xPos == prevX && yPos == prevY) {
                continue;
            }
            prevX = xPos;
            prevY = yPos;

            int absGrid = Math.abs(gridOffset) << 1;
            // The trail frame grows with the absolute grid offset, plus random jitter, and is
            // capped at 9, the highest frame index used here.
            int frameNum = absGrid + GameCanvas.randomRange(0, 2);
            int bigFrame = Math.min(frameNum, 9);

            boolean flipped = gridOffset < 0;
            ImageOps bigSprites = bigEffectSprites;
            bigSprites.drawFrame(GameCanvas.currentGraphics,
                    bigFrame,
                    drawX + xPos,
                    baseSpeed + yPos,
                    flipped ? 1 : 0,
                    0, 0);
        }

        // Slanted lines from anchor points 4 and 5, and also from 2 and 3 when grounded is set
        if (finished || Game.noBars) {
            return;
        }
        for (int pass = 0; pass < 2; pass++) {
            if ((spriteSet == 44 && comboTimer > 15) || (mask & 2) == 0) {
                continue;
            }
            int frame = 5 + gridOffset;
            boolean secondary = (pass == 1) || (pass == 2);
            int xL0;
            int yL0;
            if (isFarFromCenter()) {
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
            // The horizontal reach of the slanted lines scales with facing and is divided by
            // Game.barScale, which therefore must not be zero.
            int fillSize = 8 * facing / Game.barScale;
            int xL1 = xL0;
            int yL1 = yL0;
            int offset = fillSize;
            if (grounded != 0) {
                if (isFarFromCenter()) {
                    int bx0 = spriteSheet.frameX(frame, secondary ? 3 : 2);
                    int by0 = spriteSheet.frameY(frame, secondary ? 3 : 2);
                    xL1 = GameCanvas.roundFixed(bx0 * drawScale);
                    yL1 = GameCanvas.roundFixed(by0 * drawScale);
                } else {
                    xL1 = spriteSheet.frameX(frame, secondary ? 3 : 2);
                    yL1 = spriteSheet.frameY(frame, secondary ? 3 : 2);
                }
            }

            int fillColor = Game.colors[paletteIndex][0];
            GameCanvas.currentGraphics.setColor(fillColor);
            int cx0 = drawX + xL0;
            int cy0 = baseSpeed + yL0;
            int half = GameConfig.screenWidth >> 1;
            int delta = (cx0 - half);
            // Lines lean away from the screen centre by 60% of the horizontal distance; a point 50
            // pixels right of centre gets a lean of 30, and every line is 70 pixels long.
            int dyOffset = delta * 60 / 100;
            int xL4 = cx0;
            int yL4 = cy0;
            int yOffset = dyOffset;

            for (int i = -4; i < 4; i++) {
                GameCanvas.currentGraphics.drawLine(cx0 + i, cy0, cx0 + i + offset + dyOffset, cy0 + 70);
            }

            if (grounded != 0) {
                int cx1 = drawX + xL1;
                int cy1 = baseSpeed + yL1;
                delta = (cx1 - half);
                int offset2 = delta * 60 / 100;
                xL4 = cx1;
                yL4 = cy1;
                yOffset = offset2;
            }
            if (grounded != 0) {
                for (int i = -4; i < 4; i++) {
                    GameCanvas.currentGraphics.drawLine(xL4 + i, yL4, xL4 + i + offset + yOffset, yL4 + 70);
                }
            }

            int strokeColor = Game.colors[paletteIndex][1];
            GameCanvas.currentGraphics.setColor(strokeColor);
            GameCanvas.currentGraphics.drawLine(cx0 - 4, cy0, cx0 - 4 + offset + dyOffset, cy0 + 70);
            GameCanvas.currentGraphics.drawLine(cx0 + 4, cy0, cx0 + 4 + offset + dyOffset, cy0 + 70);
            if (grounded != 0) {
                GameCanvas.currentGraphics.drawLine(xL4 - 4, yL4, xL4 - 4 + offset + yOffset, yL4 + 70);
                GameCanvas.currentGraphics.drawLine(xL4 + 4, yL4, xL4 + 4 + offset + yOffset, yL4 + 70);
            }
        }
    }

    /**
     * True when drawScale differs from fixedScale by more than 1/32 of it. Anchor offsets are
     * scaled only in that case; near unit scale the raw offsets are used.
     */
    private boolean isFarFromCenter() {
        if (drawScale > GameCanvas.fixedScale + (GameCanvas.fixedScale >> 5) ||
                drawScale < GameCanvas.fixedScale - (GameCanvas.fixedScale >> 5)) {
            return true;
        }
        return false;
    }

    /**
     * A queued action is replaced only when the queue is empty (index -1) or the new level is
     * lower, so lower levels take priority. Equal levels keep the first one queued.
     */
    private static void queueAction(int actionArg, int stateArg, boolean z, int levelArg) {
        if (effectIndex == -1 || effectLevel > levelArg) {
            effectIndex = actionArg;
            effectX = 0;
            effectY = stateArg;
            effectHit = false;
            effectLevel = levelArg;
        }
    }

    /**
     * Level 100 is the "nothing queued" ceiling, so any request at level 100 or below can replace
     * it.
     */
    static void resetActionQueue() {
        effectIndex = -1;
        effectX = 0;
        effectLevel = 100;
    }

    Actor(int initialState) {
        state = initialState;
    }

    Actor() {
        state = -1;
    }

    /**
     * Uses the last entry of levelValues as a percentage of Game.levelScale; the array must not be
     * empty.
     */
    public final int getScaledLevelValue() {
        return levelValues[levelValues.length - 1] * Game.levelScale / 100;
    }

    public final void activate(int index) {
        state = 1;
        Game.register(originY, this);
        active = true;

        // The step table is read in rows of 7 entries per slot, with 5 slots in a cycle; index 7
        // reuses slot 2, entries 15 to 17.
        int slot = index % 5;

        paletteA = Game.stepTable[slot * 7 + 1];
        damageScale = Game.stepTable[slot * 7 + 2];
        paletteC = Game.stepTable[slot * 7 + 3];
    }

    static void resetPlayers() {
        Actor[] actors = Game.actors;
        int last = Game.stepCount - 1;
        int slot = 0;
        int step = -1024;
        int startX = 0;

        int half = Game.trackWidth >> 1;
        int v0 = Game.laneBits[0];
        // Lane bits 0 and 1 each shift the start half a lane. The sum is doubled by the shift and
        // then halved, and finally scaled by lane spacing.
        startX = -(half - (v0 & 0x1)) + (half - (v0 >> 1 & 0x1));
        startX <<= GameConfig.shiftBits;
        startX >>= 1;
        startX = GameCanvas.roundFixed(startX * Game.laneSpacing);

        int spread = Game.laneSpacing >> 2;
        // A single actor stands at the centre; otherwise actors alternate left and right of the
        // start by a quarter of the lane spacing.
        if (actors.length == 1) {
            spread = 0;
        }
        int leftX = startX + spread;
        int rightX = startX - spread;

        int mode = Game.modeOf(0);
        switch (mode) {
            case 1:
            case 12:
                last = Game.targetA;
                step = 0;
                break;
            case 2:
            case 4:
                step = 0;
                break;
            case 3:
                last = Game.targetB;
                step = 0;
                break;
            case 7:
            case 8:
            case 9:
            case 11:
                last = Game.routes
                        [Game.laneOf(0)]
                        [Game.rowOf(0)]
                        [6];
                step = 0;
                break;
            case 10:
                last = Game.routes
                        [Game.laneOf(0)]
                        [Game.rowOf(0)]
                        [6];
                step = 0;
                leftX = -500;
                rightX = 500;
                break;
        }

        for (int k = 0; k < actors.length; k++) {
            // Even-indexed actors take the left position and odd ones the right. slot advances by
            // step, but every listed mode sets step to 0.
            actors[k].reset(0, last, 512, k % 2 == 0 ? leftX : rightX, slot);
            actors[k].distance = k;
            slot += step;
        }
        // The player is given the last index as its kind, the same value as its distance when it
        // is the last actor.
        Game.player.kind = actors.length - 1;
        Game.player.phase = 0;

        damageFactor = computeDrag(Game.font, 15, 40, Labels.labelA);
        healScale = computeDrag(Game.font, 15, 40, Labels.labelB);
        lockScale = computeDrag(Game.font, 15, 40, Labels.labelC);
        nextSpawn = 2000;
        spawnCount = 0;
        debugMode = false;
        deathTimer3 = 0;
    }

    final void reset(int cycles0, int animFrame0, int age0, int frequency0, int startAngle) {
        int zero = 0;
        int sAngle = startAngle;
        int age = age0;
        int frequency = frequency0;
        int animFrame = animFrame0;
        int cycles = cycles0;
        Actor self = this;
        lastTarget = -1;
        self.flagO = false;
        Game.rightLimit = Game.laneSpacing - Game.laneOffset;
        Game.leftLimit = -Game.laneSpacing + Game.laneOffset;
        self.crashed = false;
        self.finished = false;
        self.fallOffset = zero;
        self.exploding = false;
        self.flagH = false;
        self.bonus = -1;
        self.deathTimer = zero;
        self.lastFrame = zero;
        self.action = -1;
        self.prevAttack = -1;
        self.lastMove = -1;
        self.lastEvent = -1;
        self.blinkTimer = zero;
        self.lastParam = zero;
        self.effect = zero;
        self.actionTimer = zero;
        self.flags = zero;
        self.combo = zero;
        self.flagQ = zero != 0;
        self.actionState = zero;
        // gridOffset, counter, comboTimer and frameCounter are static, so resetting any actor
        // resets them for every actor.
        gridOffset = zero;
        self.facing = zero;
        self.angle2 = zero;
        self.frequency = frequency;
        self.baseFrequency = self.frequency;
        self.angle = zero;
        self.cycles = cycles;
        self.animFrame2 = animFrame;
        self.age = age;
        // The actor is placed on the track before baseX, baseDirection and homeX are captured, and
        // facing and angle2 are cleared again in case placement set them.
        self.placeOnTrack(self.animFrame2, sAngle, true, false);
        self.facing = zero;
        self.angle2 = zero;
        self.baseX = self.cycles;
        self.baseDirection = self.age;
        self.homeX = self.animFrame2;
        self.cooldown2 = zero;
        self.cooldown = zero;
        self.burstCount = zero;
        self.health = zero;
        self.lastHealth = zero;
        counter = zero;
        self.healthDelta = zero;
        self.offsetY = zero;
        self.phase = 2;
        self.deathTimer2 = self.getScaledLevelValue();
        comboTimer = zero;
        self.level = 1;
        frameCounter = 1;
        self.blocked = zero != 0;
        self.airborne = zero != 0;
        self.actionTimer = zero;
        self.grounded = zero;
        self.flagA = zero != 0;
        self.flagB = zero != 0;
        self.boostEnabled = zero != 0;
        // The shared score and bonusA are cleared only when an actor with state 0 is reset.
        if (self.state == 0) {
            score = zero;
            bonusA = zero;
        }
        self.collisionState = zero;
        self.active = true;
        self.paused = zero != 0;

        if (Game.gameState == 6) {
            self.active = false;
        }

        // The random result is unused. The call only advances the random sequence, so removing it
        // would change every later roll.
        GameCanvas.randomRange(0, 2);
        self.flagBits = zero;

        self.flagBits = Game.flagsFor(self.animFrame2, self.flagBits);
        self.dirty = zero != 0;
    }

    /**
     * The cap is reduced by armor except in collision states 0 and 3. It is scaled by lockScale
     * only at the top level with no collision, and it never exceeds a percentage of the scaled top
     * value taken from colors[0][7].
     */
    private int computeCap() {
        int pct = 0;
        if (collisionState != 0 && collisionState != 3) {
            pct = Game.percentOf(armor, animFrame2, 8);
        }
        int cap = levelValues[level] * (100 - pct) / 100;
        if (collisionState == 0 && level == levelValues.length - 1) {
            cap = GameCanvas.roundFixed(cap * lockScale);
        }

        int limit = getScaledLevelValue() * Game.colors[0][7] / 100;
        return Math.min(cap, limit);
    }
}
