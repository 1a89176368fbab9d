import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    static final int TICK_RATE;

    private static String label;

    private static int[] hintIds = new int[]{18, 18, 14, 15, 45};

    private static String headerText, detailText;

    static int[] lastSpawn;

    private static int imageWidth;
    private static int height;
    private static boolean hasExtraData;
    private static short[][] extraBlocks;
    private static short[] sequence;

    private static int speedFactor;
    private static int colorMode;
    private static int[] header;
    private static short[] mapLayers;
    private static int fadeStart;
    static int baseHeight;
    static int edgeOffset;
    static byte scaleShift;
    static int cellCount;
    static int trackLength;
    static int itemsPerRow;
    static int[] actorFlags;
    private static int[] scales;
    static byte[] segmentFlags;
    private static int[] indexList;
    private static int[] alphaTable;
    static int[] gridX;
    static int[] gridY;
    private static int layerCount;
    private static int[] layerSizes;
    private static short[][][] layerData;
    private static short[][] layerHeader;
    private static int bumpCount;
    private static int[] bumpIds;
    private static int[][] bumpPositions;
    private static byte[] bumpTypes;
    private static int spriteCount;
    private static int[] fogTimes;
    private static int[] colorA;
    private static int[] colorB;
    static byte[] mapFlags;
    static int markerCount;
    private static int nodeCount;
    private static byte[] nodeKinds;
    private static short[] nodeValues;
    static short[] itemGrid;

    static byte[] collected;
    static byte[] collectedFlags;
    static int[] segmentCounts;

    private static byte[] levels;
    private static byte[] ranks;

    static byte[] pairBytes;

    private static int bgSpriteA;
    private static int bgX;
    private static int baseOffset;
    private static int bgHeight;
    private static int bgIndex;
    private static int tickA;
    private static int tickB;
    private static int altUnit;
    private static int counterC;

    private static int eventCount;
    static int[] frameIndices;

    private static int[] scoreTable;

    private static int thresholdA;
    private static int thresholdB;
    private static int thresholdC;

    private static int paramJ;
    private static int paramK;

    static int randomSeed;

    private static int accumulator;

    private static short[] extraValues;

    private static int angleScale;

    private static byte[] flagsB2;

    /**
     * Parses track ID from resource "/13" into static fields, so only one track is held at a time.
     * Every read advances the stream, so reads whose results are dropped (lines 115, 145, 147,
     * 389-394) must stay, and no read may be moved or removed without changing the file layout.
     */
    private static void loadTrack(int ID) {
        // Allocated on the first load only and kept across later loads.
        if (lastSpawn == null) {
            lastSpawn = new int[10];
        }

        angleScale = GameCanvas.fixedScale;
        openResource("/13");
        seekChunk(ID);
        header = new int[14];
        int count;
        skipBytes(144);

        header[5] = readColor();

        header[6] = readColor();

        readColor();

        header[7] = readColor();

        header[8] = readColor();

        header[9] = readColor();

        header[10] = readColor();
        fadeStart = readUnsignedShort();

        mapLayers = new short[count = (readUnsignedByte() & 255)];

        for (int k = 0; k < count; k++) {
            mapLayers[k] = (short) readUnsignedByte();
        }

        header[2] = readUnsignedShort();

        header[3] = readUnsignedShort();

        header[4] = readUnsignedShort();
        baseHeight = readUnsignedShort();

        edgeOffset = readUnsignedShort();

        // high nibble of the packed byte
        scaleShift = (byte) ((((byte) readUnsignedByte()) & 240) >> 4);
        // scaleShift is the high nibble of the packed byte (0..15), so a zero nibble throws
        // ArithmeticException here. Example: baseHeight 300 and nibble 4 give 600 / 4 = 150 cells.
        cellCount = (baseHeight << 1) / scaleShift;

        readColor();

        readColor();

        header[11] = readColor();

        header[12] = readColor();

        if ((eventCount = (readUnsignedByte() & 255)) != 0) {

            for (int j = 0; j < eventCount; j++) {
                skipBytes(4);
            }

        }

        thresholdA = readUnsignedByte() & 255;

        thresholdB = readUnsignedByte() & 255;

        thresholdC = readUnsignedByte() & 255;

        paramJ = readUnsignedByte() & 255;

        paramK = readUnsignedByte() & 255;

        randomSeed = randomRange(paramJ, paramK);


        accumulator += randomRange(2, 5);

        int roll = randomRange(0, 100);

        // Order matters: the first two tests use cumulative bounds, but thresholdB is compared on
        // its own. Example: A=20, C=10, B=60 give mode 2 below 20, 3 below 30, 0 below 60, and 1
        // otherwise.
        if (roll < thresholdA) {
            colorMode = 2;
        } else if (roll < (thresholdA + thresholdC)) {
            colorMode = 3;
        } else if (roll < thresholdB) {
            colorMode = 0;
        } else {
            colorMode = 1;
        }

        speedFactor = randomRange(50, 150);

        // These IDs override the rolled mode. The random values above are still drawn, so the
        // number of randomRange calls does not depend on the ID.
        if ((ID == 3) || (ID == 5)) {
            colorMode = 0;
        }
        if (ID == 0) {
            colorMode = 1;
        }

        header[13] = readUnsignedByte() & 255;

        if ((layerCount = readUnsignedShort()) > 0) {
            layerSizes = new int[layerCount];
            layerData = new short[layerCount][][];
            layerHeader = new short[layerCount][];

            for (int n = 0; n < layerCount; n++) {
                int headerSize;
                if ((headerSize = (readUnsignedByte() & 255)) > 0) {
                    // headerSize counts pairs, so twice as many shorts are read.
                    layerHeader[n] = new short[headerSize << 1];

                    for (int entry = 0; entry < layerHeader[n].length; entry++) {
                        layerHeader[n][entry] = (short) readUnsignedShort();
                    }

                }

                layerSizes[n] = readUnsignedByte() & 255;
                layerData[n] = new short[layerSizes[n]][];

                int packedColor = 0;

                for (int block = 0; block < layerSizes[n]; block++) {
                    byte blockType;
                    if ((blockType = (byte) readUnsignedByte()) == 0) {
                        layerData[n][block] = new short[4];
                        layerData[n][block][0] = (short) blockType;
                        layerData[n][block][1] = (short) (readUnsignedByte() & 255);
                        layerData[n][block][2] = (short) (readUnsignedByte() & 255);
                        layerData[n][block][3] = (short) (readUnsignedByte() & 255);

                        // Type 0 blocks set the colour that later type 2 blocks in the same layer
                        // use. packedColor resets to 0 at each new layer, so a type 2 block with
                        // no type 0 before it in its layer uses 0.
                        packedColor = (layerData[n][block][1] << 16) + (layerData[n][block][2] << 8) + layerData[n][block][3];
                    } else if (blockType == 1) {
                        layerData[n][block] = new short[9];
                        layerData[n][block][0] = (short) blockType;
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][8] = (short) readUnsignedShort();
                    } else if (blockType == 2) {
                        layerData[n][block] = new short[12];
                        layerData[n][block][0] = (short) blockType;
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][8] = (short) readUnsignedShort();
                        layerData[n][block][9] = (short) readUnsignedShort();
                        layerData[n][block][10] = (short) readUnsignedShort();
                        layerData[n][block][11] = (short) readUnsignedShort();

                        // Slot 1 is stored after slots 2..11 because that is its position in the
                        // stream.
                        layerData[n][block][1] = (short) readUnsignedShort();

                        if ((layerData[n][block][1] & 4096) != 0) {
                            // Only the low byte of the last type 0 colour (its blue value) is
                            // passed as the state id.
                            setStateFlags(packedColor & 255, false, true);
                        }
                    } else if (blockType == 3) {
                        layerData[n][block] = new short[9];
                        layerData[n][block][0] = (short) blockType;
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][8] = (short) readUnsignedShort();
                    } else if (blockType == 6) {
                        layerData[n][block] = new short[12];
                        layerData[n][block][0] = (short) blockType;
                        // Type 6 stores its first value in slot 8, then 2..7, 9, 1, 10 and 11, in
                        // that order. Slot 1 of types 1 and 3 is never read and stays 0.
                        layerData[n][block][8] = (short) readUnsignedShort();
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][9] = (short) readUnsignedShort();

                        layerData[n][block][1] = (short) readUnsignedShort();
                        layerData[n][block][10] = (short) readUnsignedShort();
                        layerData[n][block][11] = (short) readUnsignedShort();


                        int stateId = layerData[n][block][8] & 255;
                        boolean flag = layerData[n][block][10] > 0;
                        boolean flag1 = false;

                        setStateFlags(stateId, flag, flag1);
                    }
                }
            }
        }

        if ((bumpCount = readUnsignedShort()) > 0) {
            bumpIds = new int[bumpCount];
            bumpTypes = new byte[bumpCount];
            bumpPositions = new int[bumpCount][2];

            for (int l = 0; l < bumpCount; l++) {
                bumpIds[l] = readUnsignedShort();
                bumpTypes[l] = (byte) readUnsignedByte();

                for (int axis = 0; axis < 2; axis++) {
                    bumpPositions[l][axis] = readColor();
                }
            }
        }

        if ((spriteCount = readUnsignedByte() & 255) > 0) {
            // Each sprite takes 13 ints. Slots 3 and 4 are never read and stay 0.
            fogTimes = new int[spriteCount * 13];

            for (int k = 0; k < spriteCount; k++) {
                fogTimes[k * 13] = readColor();
                fogTimes[k * 13 + 1] = readColor();
                fogTimes[k * 13 + 2] = readColor();

                fogTimes[k * 13 + 5] = readUnsignedByte() & 255;
                fogTimes[k * 13 + 6] = readUnsignedByte() & 255;
                fogTimes[k * 13 + 7] = readUnsignedShort();
                fogTimes[k * 13 + 8] = readUnsignedByte() & 255;
                fogTimes[k * 13 + 9] = readUnsignedByte() & 255;
                fogTimes[k * 13 + 10] = readUnsignedByte() & 255;
                fogTimes[k * 13 + 11] = readUnsignedByte() & 255;
                fogTimes[k * 13 + 12] = readUnsignedByte() & 255;
            }

        }

        if ((nodeCount = readUnsignedShort()) > 0) {
            nodeKinds = new byte[nodeCount];
            nodeValues = new short[nodeCount];

            for (int node = 0; node < nodeCount; node++) {
                nodeKinds[node] = (byte) readUnsignedByte();
                nodeValues[node] = (short) readUnsignedShort();
            }

        }

        trackLength = readUnsignedShort();
        itemsPerRow = readUnsignedByte() & 255;

        header[0] = readSignedByte();

        tickA = 0;

        tickB = 0;

        counterC = readSignedShort();

        altUnit = -1;

        bgIndex = -1;

        // Only IDs 0, 1 and 4 get background 22. All others keep -1.
        switch (ID) {
            case 0:
            case 1:
            case 4:
                bgIndex = 22;
                break;
        }

        scoreTable = new int[3];
        for (int i = 0; i < scoreTable.length; i++) {
            // Stored values are scaled by 1000 before timeLimitScaled, so 90 becomes 90000.
            scoreTable[i] = timeLimitScaled(((readUnsignedByte() & 255) * 1000));
        }

        actorFlags = new int[trackLength];
        scales = new int[trackLength];
        segmentFlags = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            int angle = readUnsignedByte();
            // Makes the byte signed, so 200 becomes -56.
            if (angle > 127) {
                angle -= 256;
            }
            actorFlags[seg] = (angle * angleSteps) / 360;

            int packed = readUnsignedShort();
            // Bits 7..11 hold a 5-bit signed slope, so 20 becomes -12. Bits 0..6 become
            // segmentFlags, and bits 12..15 are ignored.
            int slope = (packed >> 7) & 0x1f;
            if (slope > 15) {
                slope -= (1 << 5);
            }
            // The integer division runs before the multiply by angleScale, so the remainder is
            // dropped before scaling.
            scales[seg] = roundFixed(((slope * angleSteps) / 360) * angleScale);
            segmentFlags[seg] = (byte) (packed & 127);
        }

        readUnsignedShort();
        readUnsignedShort();
        readUnsignedShort();
        readUnsignedShort();
        readUnsignedShort();
        readUnsignedByte();


        // Each pass reads six values. A count that is not a multiple of six overruns the array.
        if ((count = readSignedShort()) > 0) {
            // A count of zero or less leaves the previous track's array in place. The same holds
            // for indexList, alphaTable, extraBlocks, gridX and gridY.
            sequence = new short[count];
            for (int pos = 0; pos < count; ) {
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
            }

        }

        if ((count = (readUnsignedShort())) > 0) {
            indexList = new int[count];
            for (int idx = 0; idx < indexList.length; idx++) {
                indexList[idx] = readInt();
            }
        }


        if ((count = readUnsignedShort()) > 0) {
            alphaTable = new int[count << 1];

            for (int idx = 0; idx < alphaTable.length; idx += 2) {
                alphaTable[idx] = readInt();
                alphaTable[idx + 1] = readInt();
            }
        }


        colorA = new int[trackLength];
        colorB = new int[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            colorA[seg] = (readUnsignedByte() & 255);
            colorB[seg] = (readUnsignedByte() & 255);
        }

        markerCount = readUnsignedShort();
        mapFlags = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            mapFlags[seg] = (byte) readUnsignedByte();
        }

        // flagsB2 is only filled when the stored count equals trackLength. An array of matching
        // length is reused, and otherwise the old contents stay.
        if ((count = readUnsignedShort()) == trackLength) {
            if (flagsB2 == null || flagsB2.length != trackLength) {
                flagsB2 = null;
                flagsB2 = new byte[trackLength];
            }

            for (int seg = 0; seg < trackLength; seg++) {
                flagsB2[seg] = (byte) readUnsignedByte();
            }
        }
        if ((count = readUnsignedShort()) > 0) {
            for (int skip = 0; skip < count; skip++) {
                readUnsignedByte();
            }
        }
        pairBytes = new byte[trackLength << 1];

        for (int seg = 0; seg < trackLength; seg++) {
            pairBytes[seg << 1] = (byte) readUnsignedByte();
            pairBytes[(seg << 1) + 1] = (byte) readUnsignedByte();
        }

        itemGrid = new short[count = (trackLength * itemsPerRow)];
        for (int idx = 0; idx < count; idx++) {
            itemGrid[idx] = (short) readUnsignedShort();

        }

        collected = new byte[trackLength];
        collectedFlags = new byte[trackLength];

        segmentCounts = new int[trackLength];

        levels = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            levels[seg] = (byte) readUnsignedByte();
        }

        ranks = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            ranks[seg] = (byte) readUnsignedByte();
        }

        if ((count = (readUnsignedByte() & 255)) > 0) {
            extraBlocks = new short[count][];
            for (int blockIdx = 0; blockIdx < count; blockIdx++) {
                // The byte counts groups of four signed shorts.
                extraBlocks[blockIdx] = new short[(readUnsignedByte() & 255) << 2];
                for (int l = 0; l < extraBlocks[blockIdx].length; l++) {
                    extraBlocks[blockIdx][l] = (short) readSignedShort();
                }
            }

        }


        if ((count = (readUnsignedShort())) > 0) {
            // Each entry is 4 bytes (a short and two bytes), so count << 2 skips exactly what
            // would have been parsed. This method only ever clears hasExtraData, never sets it.
            if (hasExtraData) {
                extraValues = new short[count * 3];
                for (int entry = 0; entry < count; entry++) {
                    int base = entry * 3;
                    extraValues[base] = (short) readUnsignedShort();
                    extraValues[base + 1] = (short) (readUnsignedByte() & 255);
                    extraValues[base + 2] = (short) (readUnsignedByte() & 255);
                }
            } else {
                count <<= 2;
                skipBytes(count);
            }
        } else {
            hasExtraData = false;
        }

        bgSpriteA = readSignedByte();
        bgX = readUnsignedByte() & 255;

        // Both fields start from the same stored value.
        bgHeight = baseOffset = readSignedShort();

        if ((count = (readSignedShort())) > 0) {
            gridX = new int[count << 2];

            for (int idx = 0; idx < count; idx += 4) {
                gridX[idx] = readSignedShort();


                gridX[idx + 1] = readSignedShort();


                gridX[idx + 2] = readSignedShort();


                gridX[idx + 3] = readSignedShort();
            }

        }

        if ((count = (readSignedShort())) > 0) {
            gridY = new int[count << 2];

            for (int idx = 0; idx < count; idx += 4) {
                gridY[idx] = readSignedShort();


                gridY[idx + 1] = readSignedShort();


                gridY[idx + 2] = readSignedShort();


                gridY[idx + 3] = readSignedShort();
            }

        }


        closeStream();
    }

    /**
     * Undoes the angleScale multiply from loadTrack and returns FixedPoint.shift units. angleScale
     * is captured at load time, so a later change to fixedScale does not skew the result.
     */
    public static int getScaledAngle(final int index) {
        return (scales[index] << FixedPoint.shift) / angleScale;
    }

    // Builds one single-row image per depth step from the source texture, shaded towards the
    // near and far ends and optionally blended with a tint colour.
    private static void buildShadeImages(int[] a_screen, Image[] grass, int alpha_begin, int alpha_end,
                                         int near_z, int z_max, int h, int blend_texture, int pix) {

        // Row widths run 25, 33, ... 1097, which makes 135 images. grass needs at least 135 slots
        // and frameIndices at least 1097 ints.
        for (int i = 25, gr_id = 0; i <= 1100; i += 8) {
            int alpha = 0;
            if (i >= z_max) {
                // Beyond z_max, alpha falls from 0 toward -128 at width 1100, which darkens the
                // row.
                alpha = -(((i - z_max) << 7) / (1100 - z_max));
            } else if (i <= near_z) {
                // At or below near_z, alpha rises from 0 to 64 at width 25, which brightens the
                // row. near_z equal to 25 divides by zero here.
                alpha = ((i - near_z) << 6) / (25 - near_z);
            }

            int d = (256 * 1000) / i;
            int v_vis = height - 1;
            // The inverse-width depth picks the source row, wrapped into the texture's height.
            // Example: i=25 gives d=10240.
            int v = d * v_vis / h;

            int y = v % height;
            int x = i;
            // This is an 8.8 fixed-point step that fits the whole texture row into i pixels.
            // Example: width 64 and i=128 give 128, half a texel per pixel.
            int dx = (imageWidth << 8) / x;

            final int a_j = y;
            for (int j = 0; j < 1; ++j) {

                int rx = a_j + j;
                while (rx >= height) {
                    rx -= height;
                }

                // a_screen must hold imageWidth * height texels. u stays inside row rx because i
                // steps of dx add up to at most one row.
                int u = imageWidth * rx;

                u = u << 8;
                int base = j * x;

                for (int k = 0; k < x; ++k) {
                    int color_src = a_screen[u >> 8];
                    // interpolate with the next texel unless it wraps to the next row
                    if ((((u >> 8) + 1) % imageWidth) != 0) {
                        int color_src_next = a_screen[(u >> 8) + 1];
                        color_src = blendColor(color_src_next, color_src, (u & 255));
                    }

                    // Maps alpha onto 0..255 with an arithmetic shift: 64 gives 63, and -128 gives
                    // -128.
                    final int sub = (alpha * 255) >> 8;
                    int r1 = ((color_src >> 16) & 255) + sub;
                    int g1 = ((color_src >> 8) & 255) + sub;
                    int b1 = ((color_src) & 255) + sub;
                    r1 = (r1 < 0) ? 0 : ((r1 > 255) ? 255 : r1);
                    g1 = (g1 < 0) ? 0 : ((g1 > 255) ? 255 : g1);
                    b1 = (b1 < 0) ? 0 : ((b1 > 255) ? 255 : b1);

                    final int dst = 0xFF000000 | (r1 << 16) | (g1 << 8) | b1;
                    int mix = dst;

                    // A pix of 0 turns the tint off. Otherwise pix is passed as the blend weight.
                    if (pix != 0) {
                        mix = blendColor(blend_texture, mix, pix);
                    }

                    frameIndices[base + k] = mix;

                    u += dx;
                }
            }

            // Alpha processing is off, so the opaque alpha set above is not relied on.
            grass[gr_id++] = Image.createRGBImage(frameIndices, i, 1, false);
        }
    }
}
