/**
 * Holds one track actor, which is either the player, a rival or a projectile, selected by state.
 * It also holds the animation and effect fields that are shared across all actors.
 */
final class Actor {

    int kind;
    int state;               // 0 = player, 1 = rival, 2 = projectile
    boolean active;
    int[] params;
    int energy;
    int ammo;
    int level;
    static int frequency;
    int age;
    int health;
    private int deathTimer2;
    int facing;
    int boostLevel;
    int segment;
    int worldX;
    int worldZ;
    int heightOffset;
    int drawX;
    int drawY;
    private int projectedY;
    int drawScale;
    int trackIndex;
    private int lastSpeed;
    private boolean enabled;
    private boolean airborne;
    int flags;
    private int animCounter = 0;
    private int lastCheckpoint = -1;
    static int leanDir;
    static int animTick;
    private int animStep;
    private int attackPhase;
    private int crashFrames;
    boolean crashed;
    private static int lastDir;
    static int bonusA;
    static int bonusB;
    private static int effectIndex;
    private static int effectX;
    private static int effectY;
    private static int effectLevel;
    int distance;
    static SpriteSheet actorSprite;
    static SpriteSheet effectSprites;
    static SpriteSheet largeEffectSprites;
    Shape primaryShape;
    Shape secondaryShape;
    Shape tertiaryShape;
    boolean finished;
    int targetKind;
    int variant = -1;
    int badgeType;
    int badgeCount;
    int status;
    private int charge;
    int hideMode;
    boolean exploding;
    private int fallOffset;
    public int spriteGroup;
    public int attackPhaseLength;
    public int attackLoopLength;
    private static int[] flashFrames = {2, 5, 8, 8, 5, 2};
    private static int[] playerFlashFrames = {2, 3, 5, 7, 8, 2, 3, 5, 7, 8};
    private static int extraHeight;
    static boolean auraEnabled;
    static boolean sparkleEnabled;
    static boolean ringsEnabled;
    boolean faceForward;

    /**
     * Perspective projection of the actor's world position to screen coordinates.
     * Sets drawX / drawY (sprite anchor), projectedY (ground point) and drawScale.
     * Returns false when the actor lies behind the camera.
     */
    final boolean computeProjection(int camIndex) {
        int dist;
        int screenX;
        if (state == 0
                && (!Game.hudHidden || Game.sideState(0) != 0 && Game.sideState(0) != 2)
                && (Game.roadType() != 0 || Game.roadType() == 0)
                && Game.segmentType(Game.currentSegment) != 39
                && Game.segmentType(Game.currentSegment) != 40) {
            // normal track actor: project via the rotated camera
            Game.transform(worldX, worldZ, segment, Game.viewParam);
            int dx = Game.transformedX - Game.cameraX;
            int dz = Game.transformedZ - Game.cameraZ;
            int angle = Engine.atan2(dz, dx) - (Game.heading + Game.headingOffset);
            dist = Game.viewDistance + Game.nearDistance;
            // A distance of zero or less would either divide by zero or mirror the actor through
            // the camera in the divisions below.
            if (dist <= 0) {
                return false;
            }
            screenX = Engine.toInt(Engine.cos(angle - Engine.quarterTurn) * dist);
        } else {
            // forced even so the projected centre lands on a whole pixel
            if ((dist = Engine.toInt(Game.camDepthScale[camIndex] * worldZ) + Game.camDepthOffset[camIndex] + 1 >> 1 << 1) <= 0) {
                return false;
            }
            screenX = Engine.toInt(Game.camXScale[camIndex] * worldZ) + worldX + Game.camXOffset[camIndex];
        }
        int screenY = Engine.toInt(Game.camYScale[camIndex] * worldZ) + Game.camYOffset[camIndex];
        // Screen x is measured from the centre, and screen y is measured upward from the horizon,
        // so a larger height gives a smaller row. Both are divided by depth for perspective.
        int cx = Game.screenCenterX + screenX * Game.focalLength / dist;
        int groundY = Game.horizonY - screenY * Game.focalLength / dist;
        int sy;
        // A raised actor anchors its sprite above the ground point. projectedY always keeps the
        // unraised ground row.
        if (heightOffset == 0) {
            sy = groundY;
            // Sprite group 44 is lifted by the shared extraHeight even when the actor has no
            // height offset of its own.
            if (spriteGroup == 44) {
                int y = screenY + extraHeight;
                sy = Game.horizonY - y * Game.focalLength / dist;
            }
        } else {
            int y = screenY + heightOffset;
            sy = Game.horizonY - y * Game.focalLength / dist;
        }
        int nearDist = Game.viewDistance;
        int scale;
        // Past the near distance, 40 is taken off before the scale is computed, so far actors are
        // drawn slightly larger than their plain depth gives. If that subtraction falls below the
        // near distance, the fixed minimum scale is used instead. Within the near distance the
        // scale is 1087 shifted by scaleShift, divided by the unchanged depth.
        if (dist > nearDist) {
            dist -= 40;
            if (dist < nearDist) {
                scale = Engine.minScale;
            } else {
                scale = (1087 << GameConfig.scaleShift) / dist;
            }
        } else {
            scale = (1087 << GameConfig.scaleShift) / dist;
        }
        this.drawX = cx;
        this.drawY = sy;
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
                if (Game.roadType() != 0 && Game.roadType() != 0) {
                    if (Game.roadType() == 0) {
                        return;
                    }
                    break;
                }
                int x = drawX;
                int y = drawY;
                if (bonusB > 0) {
                    drawClippedSprite(Game.reticleSprites[0], 0, x, y, Layout.meterHeight - bonusB, Layout.meterHeight);
                }
                // red-alert screen flash
                if (Game.flashTimer > 0 && (Game.flashTimer / Game.flashPeriod % 2 == 1 || Game.flashTimer < Game.flashMin)) {
                    Engine.setColor(Integer.MIN_VALUE);
                    Engine.fillRect(Engine.graphics, 0, 0, GameConfig.width, GameConfig.height);
                }
                if (heightOffset == 0 && status != 32 && (bonusA > 0 || boostLevel != 0) && health > 0) {
                    drawAttachment(2, 0);
                }
                int sheet = 0;
                // Frame 5 is the upright pose, and lean values step the frame either side of it.
                int frame = leanDir + 5;
                // When the lean flips straight from one side to the other, the actor passes
                // through the upright frame for one paint instead of jumping between the extremes.
                if (leanDir == 1 && lastDir == -1 || leanDir == -1 && lastDir == 1) {
                    leanDir = 0;
                    frame = 5;
                }
                if (status == 32) {
                    int phaseLength = attackPhaseLength;
                    // attack animation: ramp-up, looping hold, retract
                    if (attackPhase == 0) {
                        sheet = 3;
                        if (animTick >= phaseLength) {
                            attackPhase++;
                            animTick = 0;
                        }
                        frame = animTick;
                    }
                    if (attackPhase == 1) {
                        animTick %= attackLoopLength;
                        sheet = 4;
                        if (charge < 2457) {
                            attackPhase++;
                            animTick = 0;
                        }
                        if (leanDir > 1) {
                            frame = 3;
                        } else if (leanDir < -1) {
                            frame = 2;
                        } else {
                            frame = 0;
                        }
                    }
                    if (attackPhase == 2) {
                        sheet = 3;
                        if (animTick >= phaseLength) {
                            charge = 0;
                            status = 0;
                            attackPhase = 0;
                            animTick = 0;
                            // The end of the attack is reported only while the HUD is shown, in
                            // mode 4 or when setting 0 is 4.
                            if (!Game.hudHidden && (Game.gameMode == 4 || Settings.get(0) == 4)) {
                                Game.notifyAttackEnd();
                            }
                        }
                        frame = animTick;
                    }
                    frame = actorSprite.frameOf(sheet, frame);
                }
                // These flag values override the pose with a flash table indexed by animTick.
                // animTick must stay below the table length, which is 10 for the player and 6 for
                // others.
                if (flags == 16384 || flags == 1024 || flags == 512 || flags == 2048 || flags == 4096) {
                    int[] table;
                    if (this == Game.player) {
                        table = playerFlashFrames;
                    } else {
                        table = flashFrames;
                    }
                    frame = table[animTick];
                }
                int overlayFrame = -1;
                // Frames 0 to 10 have a matching overlay frame 11 places later. Any other frame
                // leaves the overlay at -1, and it is never drawn.
                if (frame >= 0 && frame <= 10) {
                    overlayFrame = frame + 11;
                }
                // The overlay blinks in stage 42 because frame counter bit 2 is tested, so it is
                // on for two frames and off for two.
                boolean blinkOverlay = Game.stageId == 42 && (Game.frameCounter & 2) == 0 && overlayFrame > 0 && health > 0;
                int palette;
                if (status == 64) {
                    palette = 3;
                } else {
                    palette = 0;
                }
                // background effects behind the sprite
                if (auraEnabled && !crashed && !exploding) {
                    Effects.aura.draw(x, y, drawScale, 0);
                }
                if (sparkleEnabled && !crashed && !exploding) {
                    Effects.sparkle.draw(x, y, drawScale, 0);
                }
                if (ringsEnabled) {
                    Game.ringEffects[0].draw(x, y, drawScale, 0);
                    Game.ringEffects[1].draw(x, y, drawScale, 0);
                    Game.ringEffects[2].draw(x, y, drawScale, 0);
                    Game.ringEffects[3].draw(x, y, drawScale, 0);
                    Game.ringEffects[4].draw(x, y, drawScale, 0);
                }
                int spriteY = y;
                if (airborne && status != 32) {
                    drawLayers(x, spriteY);
                } else {
                    // Scaled drawing is used away from the centre, when crashed, or for flag
                    // 16384. Otherwise the sheet is drawn at its native size.
                    boolean scaled = isFarFromCenter() || crashed;
                    if (flags == 16384) {
                        scaled = true;
                    }
                    if (scaled) {
                        SpriteRenderer.setPalette(palette);
                        if (crashed) {
                            // crash: shrink the sprite each frame, then respawn on the next segment
                            crashFrames++;
                            if (crashFrames == 0) {
                                crashFrames = 1;
                            }
                            // drawScale is divided again on every crash frame, so the shrink
                            // compounds. Over the first three frames the divisors are 1, 2 and 3,
                            // which leaves the sprite at one sixth of its size.
                            drawScale /= crashFrames;
                            spriteY += 8;
                            // On the twentieth crash frame the actor is moved forward and reset.
                            // The shrink stops there because crashed is cleared.
                            if (crashFrames == 20) {
                                int next = segment;
                                // segmentData holds two entries per segment, and the odd entry is
                                // compared with 6. Segments whose entry is 6 are skipped, so the
                                // respawn never lands on one. The loop only ends if a segment with
                                // another value lies ahead.
                                do {
                                    next++;
                                } while (Game.segmentData[(next << 1) + 1] == 6);
                                segment = next;
                                health = 0;
                                deathTimer2 = 0;
                                facing = 0;
                                worldX = fallOffset;
                                crashed = false;
                                respawn();
                                exploding = true;
                            }
                        }
                        if (status == 4) {
                            SpriteRenderer.setPalette(1);
                        }
                        SpriteRenderer.drawSprite(spriteGroup, frame, drawScale, x, spriteY, 0);
                        int effect;
                        if ((effect = getEffectIndex()) >= 0) {
                            SpriteRenderer.drawSprite(spriteGroup, effect, drawScale, x, spriteY, 0);
                        }
                        if (blinkOverlay) {
                            SpriteRenderer.drawSprite(spriteGroup, overlayFrame, drawScale, x, spriteY, 0);
                        }
                        SpriteRenderer.resetPalette();
                    } else if (status == 4) {
                        SpriteRenderer.setPalette(1);
                        SpriteRenderer.drawSprite(spriteGroup, frame, drawScale, x, spriteY, 0);
                        int effect;
                        if ((effect = getEffectIndex()) >= 0) {
                            SpriteRenderer.drawSprite(spriteGroup, effect, drawScale, x, spriteY, 0);
                        }
                        if (blinkOverlay) {
                            SpriteRenderer.drawSprite(spriteGroup, overlayFrame, drawScale, x, spriteY, 0);
                        }
                        SpriteRenderer.resetPalette();
                    } else {
                        // Each paint flips the sheet palette, so the blink lasts two frames.
                        // Status 64 is excluded, as are stages 33 and 34.
                        if (status == 1 && status != 64 && Game.stageId != 33 && Game.stageId != 34) {
                            // blink by toggling the sheet palette
                            if (actorSprite.getPalette() != 1) {
                                actorSprite.setPalette(1);
                            } else {
                                actorSprite.setPalette(0);
                            }
                        } else {
                            actorSprite.setPalette(palette);
                        }
                        actorSprite.draw(Engine.graphics, frame, x, spriteY, 0, 0, 0);
                        int effect;
                        if ((effect = getEffectIndex()) >= 0) {
                            actorSprite.draw(Engine.graphics, effect, x, spriteY, 0, 0, 0);
                        }
                        if (blinkOverlay) {
                            actorSprite.draw(Engine.graphics, overlayFrame, x, spriteY, 0, 0, 0);
                        }
                    }
                }
                // explosion animation (3-frame pulse)
                if (exploding) {
                    // Each explosion frame is held for 8 counter ticks, so the three frames take
                    // 24 ticks per cycle.
                    SpriteRenderer.drawSprite(28, Game.frameCounter / 8 % 3, drawScale, drawX, drawY - actorSprite.frameHeight(5) / 2, 0);
                } else if (fallOffset > 0) {
                    // fallOffset is used directly as a screen row and drops 16 each paint until it
                    // reaches zero or less.
                    fallOffset -= 16;
                    SpriteRenderer.drawSprite(28, Game.frameCounter / 8 % 3, drawScale, drawX, fallOffset, 0);
                }
                if (!Game.hudHidden) {
                    drawAttachment(0, 0);
                    // The popup anchor moves to the pivot of the current lean frame. The pivot is
                    // scaled by drawScale only when the sprite itself is drawn scaled.
                    if (effectIndex >= 0) {
                        int effectFrame = 5 + leanDir;
                        int effectLayer = effectIndex == 0 ? 0 : 1;
                        if (isFarFromCenter()) {
                            int pivotX = actorSprite.pivotX(effectFrame, effectLayer);
                            int pivotY = actorSprite.pivotY(effectFrame, effectLayer);
                            x += Engine.toInt(pivotX * drawScale);
                            y += Engine.toInt(pivotY * drawScale);
                        } else {
                            x += actorSprite.pivotX(effectFrame, effectLayer);
                            y += actorSprite.pivotY(effectFrame, effectLayer);
                        }
                    }
                    // small popup at the actor, large popup above the player
                    if (effectIndex >= 0 && effectLevel < 999) {
                        drawClippedSprite(effectSprites, effectIndex, x, y, effectX, effectY);
                    }
                    int playerX = Game.player.drawX;
                    int playerY = Game.player.drawY + 30;
                    if (effectIndex >= 0 && effectLevel >= 999) {
                        drawClippedSprite(largeEffectSprites, effectIndex, playerX, playerY, effectX, effectY);
                    }
                    drawExtras();
                }
                if (!Game.hudHidden && badgeType != -1) {
                    int iconRow = 19;
                    int iconCol = 30;
                    switch (badgeType) {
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
                    // Badges stack downward 8 units apart, starting 33 units below the anchor: 33,
                    // 41, 49 and so on, times drawScale. They shift against the lean by 8 per lean
                    // step.
                    for (int n = 0; n < badgeCount; n++) {
                        int offsetX = leanDir * -8;
                        if (badgeType == 4) {
                            Effects.badge.draw(drawX + Engine.toInt(offsetX * drawScale), drawY + Engine.toInt(((n + 1 << 3) + 25) * drawScale), drawScale,
                                    0);
                        } else {
                            Icons.draw(iconCol, iconRow, drawScale, drawX + Engine.toInt(offsetX * drawScale),
                                    drawY + Engine.toInt(((n + 1 << 3) + 25) * drawScale), 0, false);
                        }
                    }
                    return;
                }
                break;
            }
            case 1: {
                // Once the player has finished, the rival it targets is pinned to the horizontal
                // screen centre.
                if (this.kind == Game.player.targetKind && Game.player.finished) {
                    this.drawX = Game.screenCenterX;
                }
                int scale = this.drawScale;
                int y = this.drawY;
                int x = this.drawX;
                draw: {
                    if (airborne && status != 32) {
                        drawLayers(x, y);
                    } else {
                        boolean straight = true;
                        int curve = 0;
                        if (Game.curveFlags[segment] != 0) {
                            straight = false;
                            int bend;
                            if ((bend = Game.curvature(segment)) < 0) {
                                bend = -bend;
                            }
                            // A bend under 15 degrees, measured in engine angle units, is treated
                            // as straight.
                            if (bend < 15 * Engine.angleFull / 360) {
                                straight = true;
                            }
                            curve = Game.curvature(segment);
                        }
                        int frame;
                        boolean flip;
                        if (!straight && !faceForward) {
                            int track;
                            // Without a track index the rival's sprite, number and explosion are
                            // all skipped, though its badge is still drawn.
                            if ((track = trackIndex) < 0) {
                                break draw;
                            }
                            int laneOffset = Game.trackOffsets[track] - Game.heading - Game.headingOffset;
                            int gap = worldX - Game.player.worldX;
                            // The side view is used on a curve when the track direction is well
                            // off the player's heading, or when the rival is far enough sideways.
                            // That distance is 50 plus 10 per track index, so track 2 needs a gap
                            // of 70. The flip follows the curve direction.
                            if (Math.abs(laneOffset) < Layout.laneWidth) {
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
                        SpriteRenderer.setPalette(0);
                        if (crashed) {
                            if (crashFrames == 0) {
                                crashFrames = 1;
                            }
                            scale /= crashFrames;
                            y += 8;
                        }
                        if (flags != 16384 && flags != 1024 && flags != 512 && flags != 2048 && flags != 4096) {
                            if (status == 32) {
                                int phaseLength = attackPhaseLength;
                                int sheet = 0;
                                if (attackPhase == 0) {
                                    sheet = 3;
                                    if (animStep >= phaseLength) {
                                        attackPhase++;
                                    }
                                }
                                if (attackPhase == 1) {
                                    animStep %= attackLoopLength;
                                    sheet = 4;
                                    if (charge < 2457) {
                                        attackPhase++;
                                    }
                                    // During the hold only animation steps 0 and 1 are used.
                                    animStep &= 1;
                                }
                                if (attackPhase == 2) {
                                    sheet = 3;
                                    if (animStep >= phaseLength) {
                                        charge = 0;
                                        status = 0;
                                        attackPhase = 0;
                                    }
                                }
                                frame = actorSprite.frameOf(sheet, animStep);
                                if (status == 4) {
                                    SpriteRenderer.setPalette(0);
                                    SpriteRenderer.drawSprite(spriteGroup, frame, scale, x, y, flip ? 1 : 0);
                                    SpriteRenderer.setPalette(0);
                                } else {
                                    SpriteRenderer.drawSprite(spriteGroup, frame, scale, x, y, flip ? 1 : 0);
                                }
                                SpriteRenderer.setPalette(0);
                            } else if (status == 4) {
                                SpriteRenderer.setPalette(0);
                                SpriteRenderer.drawSprite(spriteGroup, frame, scale, x, y, flip ? 1 : 0);
                                SpriteRenderer.setPalette(0);
                            } else {
                                SpriteRenderer.drawSprite(spriteGroup, frame, scale, x, y, flip ? 1 : 0);
                            }
                        } else {
                            // Flash flags alternate frames 2 and 5 on the parity of animStep.
                            // Flags 512 and 4096 use the extended draw call.
                            int flashFrame;
                            if ((animStep & 1) == 0) {
                                flashFrame = 2;
                            } else {
                                flashFrame = 5;
                            }
                            if (flags != 512 && flags != 4096) {
                                if (status == 4) {
                                    SpriteRenderer.setPalette(0);
                                    SpriteRenderer.drawSprite(spriteGroup, flashFrame, scale, x, y, flip ? 1 : 0);
                                    SpriteRenderer.setPalette(0);
                                } else {
                                    SpriteRenderer.drawSprite(spriteGroup, flashFrame, scale, x, y, flip ? 1 : 0);
                                }
                            } else {
                                SpriteRenderer.drawSprite(spriteGroup, flashFrame, scale, x, y, flip ? 1 : 0, false, -1, true);
                            }
                        }
                        if (Game.stageId == 42 && (Game.frameCounter & 2) == 0) {
                            SpriteRenderer.drawSprite(spriteGroup, frame + 11, scale, x, y, flip ? 1 : 0);
                        }
                        SpriteRenderer.resetPalette();
                        // distance number, shown while this actor is not ahead of the player
                        if (!Game.hudHidden && distance <= Game.player.distance) {
                            int number = distance;
                            int width = Game.font.numberWidth(number + 0);
                            int height = Game.font.lineHeight(0);
                            int textY = y - SpriteRenderer.spriteHeight(spriteGroup, frame, 1, scale) - height;
                            Game.drawNumber(Game.font, 0, number, x - (width >> 1), textY);
                        }
                    }
                    drawExtras();
                    // explosion animation (3-frame pulse)
                    if (exploding) {
                        SpriteRenderer.drawSprite(28, Game.frameCounter / 8 % 3, scale, x, y - 10, 0);
                    } else if (fallOffset > 0) {
                        fallOffset -= 16;
                        SpriteRenderer.drawSprite(28, Game.frameCounter / 8 % 3, scale, x, fallOffset, 0);
                    }
                }
                if (!Game.hudHidden && badgeType != -1) {
                    int iconRow = 19;
                    int iconCol = 30;
                    switch (badgeType) {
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
                    int offsetX = -10;
                    int bend;
                    // On bends sharper than 15 degrees the badge shifts 8 units toward the bend
                    // side, from its base offset of -10.
                    if (Math.abs(bend = Game.curvature(segment)) > 15 * Engine.angleFull / 360) {
                        offsetX = -10 + (bend > 0 ? 8 : -8);
                    }
                    if (badgeType == 4) {
                        Effects.badge.draw(drawX + Engine.toInt(offsetX * drawScale), drawY + Engine.toInt(23 * drawScale), drawScale, 0);
                        break;
                    }
                    Icons.draw(iconCol, iconRow, drawScale, drawX + Engine.toInt(offsetX * drawScale), drawY + Engine.toInt(23 * drawScale), 0, false);
                    return;
                }
                break;
            }
            case 2:
                // Projectiles are drawn only while hideMode is 0.
                if (hideMode == 0) {
                    int scale = this.drawScale;
                    int y = this.drawY;
                    int x = this.drawX;
                    int frontFrame = 1;
                    int sideFrame = 0;
                    if (hideMode == 1) {
                        frontFrame = 3;
                        sideFrame = 2;
                    }
                    boolean straight = true;
                    int curve = 0;
                    if (Game.curveFlags[segment] != 0) {
                        straight = false;
                        int bend;
                        if ((bend = Game.curvature(segment)) < 0) {
                            bend = -bend;
                        }
                        if (bend < 15 * Engine.angleFull / 360) {
                            straight = true;
                        }
                        curve = Game.curvature(segment);
                    }
                    int frame;
                    boolean flip;
                    // Variant 0 always faces front. Other variants use the same side-view test as
                    // rivals.
                    if (!straight && variant != 0) {
                        int track;
                        if ((track = trackIndex) < 0) {
                            break;
                        }
                        int laneOffset = Game.trackOffsets[track] - Game.heading - Game.headingOffset;
                        int gap = worldX - Game.player.worldX;
                        if (Math.abs(laneOffset) < Layout.laneWidth) {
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
                    if (variant == 6) {
                        // Variant 6 cycles frames 0 to 2 on the engine tick, whatever the curve.
                        frame = Engine.tick % 3;
                        flip = false;
                    }
                    if (variant != 0) {
                        SpriteRenderer.setPalette(0);
                    }
                    SpriteRenderer.drawSprite(spriteGroup, frame, scale, x, y, flip ? 1 : 0);
                    SpriteRenderer.resetPalette();
                }
                break;
            default:
                break;
        }
    }
}
