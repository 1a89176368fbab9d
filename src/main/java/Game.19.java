import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    static int gameMode;
    private static boolean activeFlag;
    private static int lines;
    private static int cursor;
    private static int skipCount;
    private static boolean pendingFlag;
    private static boolean loadedFlag = false;
    static short[] shortTable;
    private static boolean visibleFlag;
    private static int[][] gridTable;
    private static String captionText;
    private static String hintText;
    private static String statusText;
    private static int[] xValues;
    private static int[] yValues;
    static int centerX;
    private static int[] scratchInts;
    private static int[] tempInts;
    private static int[] cacheInts;
    private static int[] spareInts;
    private static byte[] difficultyIndex;
    private static byte[] stageIndex2;
    private static StringBuffer textBuffer;
    static TimedSprite soundPlayer;
    static ActionTimer[] effects;
    static int leftBound;
    static int leftBound2;
    private static int rangeMax;
    private static int leftDir;
    static int bossId;
    static int focusSlot;
    private static int[][] imageRects;
    private static Image[] cursorImages;
    private static Image backgroundImage;
    private static int colorMode;
    private static boolean ready;
    static int movedX;
    static int movedY;
    static int movedSegment;
    static int outX;
    static int outY;
    private static int scale;
    private static int shadeA;
    private static int shadeB;
    private static int curveIndex;
    private static int baseSpeed3;
    private static int[][][] cellFlags;
    public static int projectedX;
    public static int projectedY;
    private static int offsetX;
    private static int targetX;
    private static boolean canJump;
    private static int targetY;
    private static ImageOps[] widgets;
    static ImageOps[] sprites;
    static ImageOps[] bgSprites;
    static int focalLength;
    static int cameraAngle;
    static int baseHeight;
    static int edgeOffset;
    static int cellCount;
    static int trackLength;
    static int[] actorFlags;
    static byte[] segmentFlags;
    static int[][][] spriteTable;
    private static int[] orderKeys;
    static int[] pointX;
    static int[] pointY;
    static int[] pointZ;
    private static short[][] layerHeader;
    static byte[] pairBytes;
    static Player player;
    static int frameTick;
    private static boolean[] activeFlags2;

    private static void drawLabels(int player1, int player2) {

        if (gameMode != 42) return;
        ImageOps font = widgets[2];

        font.drawText(currentGraphics, getStringAt(46), 153, 10, 24, true);
        // formatTime leaves its result in textBuffer, which is read right after.
        formatTime(player1, true, true, false);
        // Mode 1 is set before each value drawn at screenWidth - 5.
        widgets[2].setMode(1);
        widgets[2].drawText(currentGraphics, textBuffer.toString(), ScreenInfo.screenWidth - 5, 10, 24, true);

        widgets[2].drawText(currentGraphics, getStringAt(47), 153, 25, 24, true);
        formatTime(player2, true, true, false);
        String out = textBuffer.toString();
        widgets[2].setMode(1);
        widgets[2].drawText(currentGraphics, out, ScreenInfo.screenWidth - 5, 25, 24, true);
    }

    private static void setupPreset(int slot) {

        // Default is -1, so an unknown slot loads no sprite.
        focusSlot = -1;
        rangeMax = 20;
        leftDir = -20;
        int cd = 1000;

        switch (slot) {
            case 0:
                focusSlot = 2;
                bossId = 6;
                break;
            case 1:
                focusSlot = 5;
                bossId = 6;
                break;
            case 2:
                focusSlot = 4;
                bossId = 6;
                break;
            case 3:
                focusSlot = 3;
                bossId = 6;
                effects = new ActionTimer[5];
                for (int i = 0; i < effects.length; i++) {
                    Effects.loadSequence(24, i + 8, 1);
                    effects[i] = new ActionTimer(false);
                    effects[i].start(24, i + 8, 1000, 0);
                }
                // Slot 3 halves both limits: 20 becomes 10 and -20 becomes -10.
                rangeMax >>= 1;
                leftDir >>= 1;
                break;
            case 4:
                focusSlot = 6;
                bossId = 6;
                break;
            case 5:
                focusSlot = 13;
                bossId = 6;
                // Slot 5 starts its sprite with 7000 instead of 1000.
                cd = 7000;
                break;
            default:
                focusSlot = -1;
                bossId = 6;
                break;
        }
        leftBound2 = baseHeight;
        leftBound = -baseHeight;
        if (focusSlot < 0) return;
        Renderer.loadFrames(24, focusSlot, 3);
        soundPlayer = new TimedSprite(false);
        soundPlayer.start(24, focusSlot, cd, -1);
    }

    static void release() {
        Renderer.unloadSprite(24, focusSlot);
        soundPlayer = null;
        for (int i = 0; i < 5; i++) {
            Effects.releaseSequence(24, i + 8);
        }
        effects = null;
    }

    private static void convertImages() {
        for (int i = 0; i < 3; i++) {
            // Stops at the first missing image. Converted images are set to null, so a later call
            // does nothing for them.
            if (cursorImages[i] == null) return;
            int w = cursorImages[i].getWidth();
            int h = cursorImages[i].getHeight();
            imageRects[i] = new int[w * h];
            copyImageRows(cursorImages[i], imageRects[i], 0, w, 0, 0, w, h);
            // magenta pixels lose their alpha and become transparent
            for (int j = 0; j < imageRects[i].length; j++) {
                if ((imageRects[i][j] & 0xFFFFFF) == 0xFF00FF) imageRects[i][j] = imageRects[i][j] & 0xFFFFFF;
            }
            cursorImages[i] = null;
        }
    }

    private static void drawSprite(int center, int c, boolean isMirror) {
        // A mirrored sprite is twice as wide and uses divisor 2048 instead of 1024 in the depth
        // offsets.
        int w = cellCount;
        int divisor = 1024;
        if (isMirror) {
            w <<= 1;
            divisor = 2048;
        }

        // Reads points c and c + 1, so c must be below the last index.
        int ptX_c = pointX[c];
        int ptX_c1 = pointX[c + 1];
        int ptY_c = pointY[c];
        int ptY_c1 = pointY[c + 1];
        int ptZ_c = pointZ[c];
        int ptZ_c1 = pointZ[c + 1];

        int u = ptX_c - ptX_c1 << ScreenInfo.fixedShift >> ScreenInfo.fixedShift;
        int v = ptY_c - ptY_c1 << ScreenInfo.fixedShift >> ScreenInfo.fixedShift;
        int w2 = ptZ_c - ptZ_c1 << ScreenInfo.fixedShift >> ScreenInfo.fixedShift;

        int x = ptX_c;
        int y = ptY_c;
        int z = ptZ_c;

        int y2 = ptY_c - (v * 80 >> ScreenInfo.fixedShift);
        int x4 = ptX_c - (u * (divisor - 80) >> ScreenInfo.fixedShift);
        int y4 = ptY_c - (v * (divisor - 80) >> ScreenInfo.fixedShift);
        int z4 = ptZ_c - (w2 * (divisor - 80) >> ScreenInfo.fixedShift);
        int y5 = ptY_c - (v * (divisor) >> ScreenInfo.fixedShift);

        int halfuphalfdownDrawX1 = center - (w >> 1);
        int halfuphalfdownDrawX2 = center + (w >> 1);
        int x1 = halfuphalfdownDrawX1 + x4;
        int x2 = halfuphalfdownDrawX2 + x4;
        int x3 = halfuphalfdownDrawX1 + x;
        int x4b = halfuphalfdownDrawX2 + x;
        // Also stops before the divisions by y and y4 below when either is zero.
        if (y5 <= 200 || y == 0 || y4 == 0 || y2 == 0) return;

        int y2Store = (focalLength << ScreenInfo.fixedShift) / y;
        int y3 = (focalLength << ScreenInfo.fixedShift) / y4;
        x1 = centerX + (x1 * y3 >> ScreenInfo.fixedShift);
        x2 = centerX + (x2 * y3 >> ScreenInfo.fixedShift);
        x3 = centerX + (x3 * y2Store >> ScreenInfo.fixedShift);
        x4b = centerX + (x4b * y2Store >> ScreenInfo.fixedShift);
        int y2Calc = Viewport.horizonY - (z * y2Store >> ScreenInfo.fixedShift);
        int y3Calc = Viewport.horizonY - (z4 * y3 >> ScreenInfo.fixedShift);

        if (isMirror) {
            drawTexturedSpan(imageRects[2], y3Calc, y2Calc, x1, x2, x3, x4b, 0, 0, 0);
        } else {
            // Alternates between the first two images every 16 ticks.
            int idx = (frameTick >> 4 & 1);
            idx = Math.max(0, Math.min(idx, 1));
            drawTexturedSpan(imageRects[idx], y3Calc, y2Calc, x1, x2, x3, x4b, 0, 0, 0);
        }
    }

    private static void buildGradientImage(int w, int h, int mode) {
        backgroundImage = null;
        // Only difficulty values 3 and 5 get the overlay; any other value leaves backgroundImage
        // null.
        if (difficultyIndex[w] == 3 || difficultyIndex[w] == 5) {
            int blendWidth = 40, blendHeight = 20;
            int blendColor = 0xFFFFFF;
            int[] rgb = new int[blendWidth * blendHeight];

            for (int x = 0; x < blendWidth; x++)
                for (int y = 0; y < blendHeight; y++) {
                    // Alpha depends only on the row, so every column of a row shares it.
                    int alpha = clampBetween(0, 170, (y * fixedScale) / blendHeight);
                    int idx = blendWidth * y + x;
                    rgb[idx] = blendColor;
                    rgb[idx] |= (alpha << 24);
                }

            backgroundImage = Image.createRGBImage(rgb, blendWidth, blendHeight, true);
        }
    }


    private static void drawWeather() {
        if (!ready) return;
        try {
            switch (colorMode) {
                case 0:
                    break;
                case 1:
                    if (canJump) {
                        int y = targetY;
                        int x = targetX;
                        int yOffset = 0;
                        int oLength = SpawnTables.offsets.length;
                        for (int i = 0; i < oLength; i++) {
                            x = SpawnTables.offsets[i] + targetX;
                            // Each step raises y by offsetX times its gap relative to the first
                            // gap. Example: offsets 0, 10, 30 and offsetX 4 give offsets of 0, 4
                            // and 12. The first two offsets must differ.
                            if (i > 0) yOffset += offsetX * (SpawnTables.offsets[i] - SpawnTables.offsets[i - 1]) / (SpawnTables.offsets[1] - SpawnTables.offsets[0]);
                            y = targetY - yOffset;

                            sprites[56].paintFrame(currentGraphics, i + 0, y, x, 0, 0, 0);
                        }
                    }


                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Draw Weather: ").append(e);
        }
    }

    static int leftEdge2(int segment) {
        // Bit 0 narrows the left side by cellCount. Any of bits 2-3 widens it by edgeOffset.
        int result = -baseHeight;
        if ((segmentFlags[segment] & 1) != 0)
            result += cellCount;
        if ((segmentFlags[segment] >>> 2 & 3) != 0)
            result -= edgeOffset;
        return result;
    }


    static int rightEdge2(int segment) {
        // Bit 1 narrows the right side by cellCount. Any of bits 4-5 widens it by edgeOffset.
        int result = baseHeight;

        if ((segmentFlags[segment] >>> 1 & 1) != 0)
            result -= cellCount;
        if ((segmentFlags[segment] >>> 4 & 3) != 0)
            result += edgeOffset;
        return result;
    }


    // Moves a point across track segments, clamped to the road edges unless it is the camera.
    // The result goes to movedX, movedY and movedSegment; returns whether an edge was hit.
    static boolean moveSegment(int segment, int x, int y, int dx, int dy, boolean isCamera) {
        // Moves one step at a time and loops while the move still crosses a segment end. Segments
        // are 1024 units long in y.
        int leftMax = 0;
        int rightMax = 0;
        int crossed = 0;
        boolean hitBoundary = false;
        // These outer bounds include edgeOffset and cameraAngle, so on a curve the crossing line
        // spans more than the road itself.
        int leftMaxMax = -baseHeight - edgeOffset - cameraAngle;
        int rightMaxMax = baseHeight + edgeOffset + cameraAngle;

        while (true) {
            int dstX = x + dx;
            if (!isCamera) {
                leftMax = leftEdge2(segment);
                rightMax = rightEdge2(segment);
                // Past the right edge, dy is scaled by the share of dx still available, so the
                // point stops on the edge along the same line.
                if (dstX > rightMax) {
                    hitBoundary = true;
                    if (dx > 0) {
                        dy = dy * (rightMax - x) / dx;
                        dx = rightMax - x;
                    } else {
                        dx = rightMax - x;
                        dy = 0;
                    }
                } else if (dstX < leftMax) {
                    hitBoundary = true;
                    if (dx < 0) {
                        dy = dy * (leftMax - x) / dx;
                        dx = leftMax - x;
                    } else {
                        dx = leftMax - x;
                        dy = 0;
                    }
                }
                if (hitBoundary)
                    dstX = x + dx;
            }
            // Nothing left to move; this is the only exit that keeps the position unchanged.
            if (dx == 0 && dy == 0) {
                movedY = y;
                movedX = x;
                movedSegment = segment;
                return hitBoundary;
            }
            int dstY = y + dy;
            if (dstY < 0) {
                // A backward crossing after a forward one stops the move rather than letting it
                // bounce between two segments.
                if (crossed > 0) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Move Exception! original x: ").append(x).append(" y: ").append(y).append(" seg: ")
                            .append(segment).append(" dstX: ").append(dstX).append(" dstY: ").append(dstY)
                            .append(" isCamera: ").append(isCamera);
                    movedY = y;
                    movedX = x;
                    movedSegment = segment;
                    return hitBoundary;
                }
                crossed = -1;
                if (dy < 0) {
                    // Splits the move at the segment start so only the remainder carries into the
                    // previous segment.
                    int tmpDX = dx * (y + 1) / dy;
                    dx += tmpDX;
                    x -= tmpDX;
                    dy += y + 1;
                    y = 0;
                }
                int prevSeg = previousIndex(segment);
                int curve = actorFlags[segment];
                if (curve == 0) {
                    // On a straight segment the point enters the previous one at its far end.
                    y += 1023;
                } else {
                    advanceSegments(x, y, segment, prevSeg);
                    x = outX;
                    y = outY;
                    int sinCurve = sin(curve);
                    int sinShifted = sin(curve - quarterTurn);
                    dx = roundFixed(dx * sinCurve - dy * sinShifted);
                    dy = roundFixed(dx * sinShifted + dy * sinCurve);
                }
                segment = prevSeg;
                continue;
            }
            // After stepping back, the rest of the move stays in this segment without a further
            // forward check.
            if (crossed < 0) {
                movedY = dstY;
                movedX = dstX;
                movedSegment = segment;
                return hitBoundary;
            }
            crossed = 1;
            int nextSeg = nextIndex(segment);
            int curve = actorFlags[nextSeg];
            int floorY = 1024;
            int slope = 0;
            // On a curved next segment the end line is tilted, so the floor depends on the side
            // the curve turns to.
            if (curve != 0) {
                leftMax = leftMaxMax;
                rightMax = rightMaxMax;
                slope = sin(curve - quarterTurn);
                if (curve > 0) {
                    floorY = 1024 - roundFixed((-baseHeight - leftMax) * slope);
                } else {
                    floorY = 1024 - roundFixed((rightMax - baseHeight) * -slope);
                }
            }
            if (dstY < floorY) {
                movedY = dstY;
                movedX = dstX;
                movedSegment = segment;
                return hitBoundary;
            }
            if (curve != 0) {
                int leftY = floorY;
                int rightY = floorY;
                if (curve > 0) {
                    rightY = 1024 + roundFixed((baseHeight + rightMax) * slope);
                } else {
                    leftY = 1024 + roundFixed((baseHeight - leftMax) * -slope);
                }

                // Results -1 and 1 mean the path crosses the tilted end line. The crossing point
                // is then read from hitX and hitY. Result 0 means it stays here; any other value
                // retries the loop.
                switch (segmentIntersect(x, y, dstX, dstY, leftMax, leftY, rightMax, rightY)) {
                    case -1:
                    case 1: {
                        int relX = dstX - hitX;
                        int relY = dstY - hitY;
                        int sinCurve = sin(-curve);
                        int sinShifted = -slope;
                        dx = roundFixed(relX * sinCurve - relY * sinShifted);
                        dy = roundFixed(dx * sinShifted + relY * sinCurve);
                        x = hitX;
                        y = 0;
                        segment = nextSeg;
                        continue;
                    }
                    case 0:
                        movedY = dstY;
                        movedX = dstX;
                        movedSegment = segment;
                        return hitBoundary;
                    default:
                        continue;
                }
            }
            // Advances x by the share of dx used to reach the end. Example: y 1000, dx 48, dy 48
            // gives step 24; x gains 24 and dx and dy keep 24 each.
            if (dy > 0) {
                int step = (1024 - y) * dx / dy;
                x += step;
                dx -= step;
                dy -= 1024 - y;
                y = 0;
            } else {
                y -= 1024;
            }
            segment = nextSeg;
        }
    }


    /**
     * Splits speed along angle into sideways and forward parts. A negative angle is shifted by a
     * full turn before the forward part is taken.
     */
    static boolean moveWithCurve(int segment, int x, int y, int speed, int angle, boolean isCamera, boolean keepOnRoad) {
        int sideSpeed = mulFixed(sin(angle - quarterTurn), speed);
        int forwardSpeed = roundFixed(sin(angle < 0 ? angle + fullTurn : angle) * speed);
        // With keepOnRoad, sideways speed is dropped only when it would carry the point further
        // out beyond ±1024.
        if (!isCamera && keepOnRoad && (x > 1024 && sideSpeed > 0 || x < -1024 && sideSpeed < 0))
            sideSpeed = 0;
        return moveSegment(segment, x, y, sideSpeed, forwardSpeed, isCamera);
    }


    // Carries a position backwards through the segments between two indices, following
    // the curves; the result goes to outX and outY.
    static void advanceSegments(int x, int y, int fromSeg, int toSeg) {
        // If fromSeg equals toSeg nothing is walked and the input comes back unchanged. toSeg must
        // be a valid index, or the loop never ends.
        int nextSeg;
        for (int seg = fromSeg; seg != toSeg; seg = nextSeg) {
            nextSeg = seg - 1;
            // Wraps from segment 0 to the last segment of the track.
            if (nextSeg < 0)
                nextSeg += trackLength;
            if (actorFlags[seg] != 0) {
                int curveSin = GameCanvas.sin(actorFlags[seg]);
                int slope = GameCanvas.tan(actorFlags[seg]);
                int lift = 0;
                if (curveSin != 0)
                    lift = GameCanvas.divFixed(y, curveSin);
                x = GameCanvas.roundFixed(-slope * y) + x;
                if (actorFlags[seg] > 0) {
                    y = GameCanvas.roundFixed((baseHeight + x) * slope) + 1024 + lift;
                } else {
                    y = GameCanvas.roundFixed((x - baseHeight) * slope) + 1024 + lift;
                }
            } else {
                // A straight segment just adds its full length.
                y += 1024;
            }
        }
        outX = x;
        outY = y;
    }

    private static final void buildCurves(int slot) {
        // Radius and height are read as signed bytes and scaled by baseSpeed3 / scale.
        int sc = divFixed(baseSpeed3, scale);
        GameCanvas.openResource("/13");
        GameCanvas.seekChunk(slot);

        // Room for six slots, so slot must be 0 to 5.
        if (cellFlags == null) cellFlags = new int[6][3][];
        cellFlags[slot][0] = new int[36];
        cellFlags[slot][1] = new int[36];
        cellFlags[slot][2] = new int[36];
        // Each of the 36 points reads an unsigned short angle, then a signed radius byte, then a
        // signed height byte, in that order.
        for (int i = 0; i < 36; i++) {
            cellFlags[slot][0][i] = GameCanvas.readUnsignedShort();
            int radius = readSignedByte();
            cellFlags[slot][1][i] = mulFixed(radius << ScreenInfo.fixedShift, sc);
            int height = readSignedByte();
            cellFlags[slot][2][i] = mulFixed(height << ScreenInfo.fixedShift, sc);
        }
        GameCanvas.closeStream();
    }

    private static void drawCurve(int slot, int originX, int originY, int color) {
        int depth = shadeA;
        int zoom = shadeB;
        int lastX = 0;
        int lastY = 0;
        int[][] curve = cellFlags[slot];
        // 37 points so that the last one closes the loop
        for (int step = 0; step <= 36; step++) {
            int k = step % 36;
            // The whole shape turns with time, one angle unit per 16 ms.
            int angle = (GameCanvas.accumulatedMs >> 4) + curve[0][k];
            int radius = curve[1][k];
            int height = curve[2][k];
            int sideX = mulFixed(radius, sin(angle - quarterTurn));
            int depthZ = mulFixed(radius, sin(angle));
            int upY = addFixed(mulFixed(subFixed(mulFixed(height, sin(curveIndex)), mulFixed(depthZ, sin(curveIndex - quarterTurn))), sin(curveIndex - quarterTurn)),
                    mulFixed(depthZ, sin(curveIndex)));
            // distance is a divisor below, so depth plus depthZ must not reach zero.
            int distance = addFixed(depth, depthZ);
            int screenDX = divFixed(mulFixed(sideX, zoom), distance);
            int screenDY = divFixed(mulFixed(upY, zoom), distance);
            int drawX = originX + roundFixed(screenDX);
            int drawY = originY - roundFixed(screenDY);
            if (step > 0) {
                // Four offset lines give a stroke roughly three pixels thick.
                currentGraphics.setColor(color);
                currentGraphics.drawLine(lastX, lastY - 1, drawX, drawY - 1);
                currentGraphics.drawLine(lastX, lastY, drawX, drawY);
                currentGraphics.drawLine(lastX, lastY + 1, drawX, drawY + 1);
                currentGraphics.drawLine(lastX + 1, lastY, drawX + 1, drawY);
            }
            lastX = drawX;
            lastY = drawY;
        }
    }


    private static void loadNextTile() {
        // activeFlags2 holds four flags per tile, at index tile * 4. Inactive tiles are skipped
        // without loading.
        while (cursor < 92 && !activeFlags2[cursor << 2]) {
            cursor++;
            skipCount++;
        }
        // Loads at most one tile per call. After the last tile the cursor returns to 0 and the
        // stream is closed.
        if (cursor < 92) {
            int idx = cursor;
            bgSprites[idx] = createButton(idx, false, 0, -1);
            cursor++;
            lines--;
        } else {
            cursor = 0;
            closeStream();
        }
    }

    private static void drawTiles() {
        for (int i = 0; i < 92; i++) {
            if (activeFlags2[i << 2]) {
                // Flag +1 builds a sequence; otherwise flag +2 chooses the last loadCached
                // argument for every frame.
                if (activeFlags2[(i << 2) + 1]) Effects.buildSequence(i, 0, null, 6, true, true);
                else if (activeFlags2[(i << 2) + 2]) {

                    ImageOps s = bgSprites[i];
                    for (int sf = 0, sc = s.frameCount(); sf < sc; sf++) {
                        Effects.loadCached(i, sf, null, true, false);
                    }
                } else {

                    ImageOps s = bgSprites[i];
                    for (int sf = 0, sc = s.frameCount(); sf < sc; sf++) {
                        Effects.loadCached(i, sf, null, true, true);
                    }
                }
            }
        }
    }


    public static final boolean projectSprite(int combinedWord, int segment) {
        int slot = combinedWord & 255;
        // A top byte of 0xFF, or a slot with no header, means there is nothing to place.
        if ((combinedWord & ~16777215) == 0xff000000 || layerHeader[slot] == null)
            return false;
        // Bit 11 places the sprite from the left edge, with the header values swapped and negated.
        boolean mirror = (combinedWord & 2048) != 0;
        if (mirror) {
            int edge = leftEdge(segment);
            projectedX = edge + -layerHeader[slot][1];
            projectedY = edge + -layerHeader[slot][0];
        } else {
            int edge = rightEdge(segment);
            projectedX = edge + layerHeader[slot][0];
            projectedY = edge + layerHeader[slot][1];
        }
        return true;
    }


    private static void drawTile(int drawX, int spr, int frameOffset) {
        // Entries whose pair type is 6 are never drawn.
        if (pairBytes[(orderKeys[spr] << 1) + 1] == 6)
            return;

        // Bits 10-11 of drawX are passed on separately.
        drawRoad(drawX, spr, frameOffset, drawX & 3072);
    }

    public static boolean isTileSet(int bit) {
        // Compares bits 8-11 of bit with the current stage entry.
        if (stageIndex2[0] == (bit & 3840) >> 8)
            return true;
        return false;
    }

    public static int getTileFlags(int index) {
        int flags = spriteTable[difficultyIndex[0]][stageIndex2[0]][index & 0xFF];
        // Bit 15 returns player.cycles instead of the packed value; otherwise bits 12-14 give 0 to
        // 7.
        if ((flags & 32768) != 0) {
            return player.cycles;
        }
        return (flags & 28672) >> 12;
    }
}
