import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout
{

    private static boolean loadDone = false;

    // Loader state machine
    private static int    loadStep;
    private static int    slbState;
    private static int    skipCount;
    private static int    selectItem;

    private static boolean pauseFlag;
    private static int[] stepSizes = {7, 6};
    private static String infoText;
    private static int[] menuWidths = {18, 18, 14, 15, 45};
    private static int[] menuTextIds = {166, 165, 167, 168, 169};
    private static int[] menuValues;
    private static boolean rightSoft;
    private static boolean leftSoft;
    private static String statusText;
    private static int[] frameTable;
    private static boolean canGoBack;
    private static String hintText;
    private static boolean optionsOpen;
    private static boolean levelStarted;

    // Music playback state
    private static MusicPlayer soundPlayer;
    private static boolean flgMusic;
    private static boolean startLevel;

    // Tables read from "/6"
    private static short[][] bitmapTypes;
    private static short[] bitmapWidths;
    private static short[] chunkRefs;
    private static byte[][][] image_tb;
    private static short[] bitmapWidthsExec;
    private static short[][] groupTables;
    private static short[] groupIds;
    private static byte[][] chunkFramesExt;
    private static byte[] image_tb0;
    private static byte[] image_tb1;
    private static byte[][] image_tb_func;
    private static byte[][] image_tb_dty;
    private static byte[][] image_tb_dth;
    private static byte[][] image_tb_dsy;
    private static int[][][] image_tb_dbid;
    private static short[] image_tb_ti_read;
    private static short[][] image_tb_animto;
    private static short[][] image_tb_aniinf;
    private static short[] animCounts;

    private static String bundleName;
    private static Image[] image;
    private static ImageOps[] clueOverlay;
    static ImageOps[] sprites;
    private static boolean[] slotDirty;
    private static boolean[] isSoundLoaded;
    private static int[] remap;
    private static int hoverIndex;

    // Progress traces appended to by each loading step
    private static String traceA;
    private static String traceB;
    private static String traceC;


    // Runs the loading step selected by loadStep
    private static void runStage() {

        switch (loadStep) {
        case 0:
            traceC = traceC + "1";
            clearToBlack(true);
            syncData(0, 100);
            syncData(hoverIndex, 120);
            mapKey(false, 50, 8);
            mapKey(false, 52, 10);
            mapKey(false, 54, 12);
            mapKey(false, 56, 14);
            mapKey(false, 53, 11);
            return;
        case 1:
            traceC = traceC + "3";
            loadStrings(bundleName, 2);
            loadTables();
            loadTable();
            loadGameData();

            // Relies on loadTables having filled bitmapWidthsExec; dividing by 8 gives the record
            // count.
            for (int i = 0; i < bitmapWidthsExec.length / 8; i++) {
                buildCurves(spriteType(i));
            }

            break;
        case 2:
            traceC = traceC + "4";

            // image[3] must be read while this resource is open; the stream is closed right after.
            openResource("/10");

            image[3] = loadImage(3);

            closeStream();
            return;
        case 3:
            traceC = traceC + "6";

            // Slot 1 is marked only when selectItem is 5; slot 24 only while its sprite has not
            // been loaded.
            if (selectItem == 5) markDirty(1, 1, true, true);
            markDirty(2, 1, false, false);
            if (sprites[24] == null) markDirty(24, 1, false, false);

            markSlot(9);
            markSlot(10);
            markDirty(57, 1, true, true);
            markDirty(8, 1, true, true);
            markDirty(58, 1, true, true);
            markDirty(13, 1, false, false);
            markSlot(29);
            markSlot(25);

            for (int i = 0; i < totalSlots(); i++) {
                markDirty(getStatOne(i), 1, false, false);
                markDirty(getStatThree(i), 1, false, false);
            }

            slbState = 0;

            // Stays open through step 4, which reads from it, and is closed in step 5.
            openResource("/9");

            return;
        case 4:
            traceC = traceC + "7";
            // Scans slotDirty from slbState up to 60, so slotDirty needs at least 60 entries;
            // skipCount grows by one for each clean slot passed over.
            while ((slbState < 60) && (!slotDirty[slbState])) {
                slbState++;
                skipCount++;
            }
            if (slbState < 60) {
                // Flags are left set here so that step 6 sees the same slots; only step 6 clears
                // them.
                setButton(slbState, false);
                slbState++;
                // stay on this step until every dirty slot is handled
                loadStep--;
                return;
            }
            slbState = 0;
            return;
        case 5:
            traceC = traceC + "8";
            closeStream();
            slbState = 0;
            return;
        case 6:
            traceC = traceC + "9";
            while ((slbState < 60) && (!slotDirty[slbState])) {
                slbState++;
                skipCount++;
            }
            if (slbState < 60) {
                flushDirty(slbState);
                slotDirty[slbState] = false;
                slbState++;
                loadStep--;
                return;
            }
            slbState = 0;
            return;
        case 7:
            traceA = traceA + "a";
            {
                // Frame 0 is transformed and stored as frame 1; revision is raised after the
                // pixels change.
                int[] Acpx = ImageOps.transformPixels(4, (int[])sprites[9].pixelsAt(0));
                sprites[9].setPixels(1, Acpx);
                sprites[9].revision++;
                sprites[9].markChanged(hoverIndex);

                sprites[10].copyPixels(4, (int[])sprites[10].pixelsAt(0), 1);
                sprites[10].markChanged(hoverIndex);

                for (int i = 0; i < totalSlots(); i++) {
                    int bufIdx = getStatThree(i);
                    // Negative indexes mean the slot has no buffer and are skipped; step 8 does
                    // the same.
                    if (bufIdx < 0) continue;
                    int[] slotPixels = ImageOps.transformPixels(4, (int[])sprites[bufIdx].pixelsAt(0));
                    sprites[bufIdx].setPixels(1, slotPixels);
                    sprites[bufIdx].revision++;
                    sprites[bufIdx].markChanged(hoverIndex);
                }
            }
            break;
        case 8:
            traceA = traceA + "b";
            for (int i = 0; i < totalSlots(); i++) {
                int stateIdx = getStatOne(i);
                if (stateIdx < 0) continue;
                clearButton(stateIdx);
            }

            break;

        case 9:
            traceC = traceC + "5";
            return;

        case 10:
            traceA = traceA + "c";
            openResource("/4");
            return;
        case 11:
            traceA = traceA + "d";
            if (clueOverlay[2] == null) {
                // Created only once; later passes keep the existing overlays.
                clueOverlay[2] = createTintedSprite(2, 15, 255, true, true);
                clueOverlay[2].markChanged(0);
            }
            if (clueOverlay[1] == null) {
                clueOverlay[1] = createTintedSprite(1, 15, 255, true, true);
                clueOverlay[1].markChanged(0);
                return;
            }
            break;
        case 12:
            traceA = traceA + "e";
            // Both overlays must exist by now, since step 11 creates them and this step does not
            // check for null.
            short[] Adectotal = (short[])readObject(5);
            clueOverlay[2].setData(Adectotal);

            short[] overlayData = (short[])readObject(4);
            clueOverlay[1].setData(overlayData);
            return;
        case 13:
            traceA = traceA + "f";
            closeStream();
            return;
        case 14:
            traceA = traceA + "g";
            // After step 16 has run once, steps 14 to 16 do nothing, so the "/8" sounds are read
            // only once.
            if (startLevel) return;
            openResource("/8");
            return;
        case 15:
            traceA = traceA + "h";
            if (startLevel) return;

            // A player is needed only for the non-music path, and an existing one is reused.
            if ((!flgMusic) && (soundPlayer == null)) {
                soundPlayer = new MusicPlayer(23, false);
            }

            for (int i = 0; i < 23; i++) {
                byte soundData[] = readBytes(i);
                boolean highSlot = false;

                // An empty entry marks the sound as not loaded instead of being passed on.
                if (soundData.length > 0) {
                    isSoundLoaded[i] = true;

                    if (flgMusic) {
                        // Sounds from index 8 up are handed over as high slots.
                        if (i >= 8) {
                            highSlot = true;
                        }
                        AppState.setSoundData(soundData, musicType, i, highSlot);
                    } else {
                        MusicPlayer.loadSound(i, soundData, MusicPlayer.getMediaType(i));
                    }
                } else {
                    isSoundLoaded[i] = false;
                }
            }
            return;
        case 16:
            traceB = traceB + "A";

            if (startLevel) return;
            // Set before closing, so that a repeat of this step returns at once and does not close
            // a second time.
            startLevel = true;
            closeStream();
            break;
        case 17:
            traceC = traceC + "2";
            Loader.init(GloftSORA.midlet, GameCanvas.instance, Screen.width, Screen.height);

            // Entries that are not set stay 0.
            remap = new int[24];
            remap[0] = 0;
            remap[1] = 21;
            remap[2] = 32;
            remap[3] = 23;
            remap[4] = 24;
            remap[5] = 25;
            remap[16] = 0;
            remap[18] = 25;
            remap[19] = 26;
            remap[10] = 23;
            remap[12] = 24;
            remap[11] = 25;
            return;
        default:
            break;
        }
    }


    private static void loadTables() {
        openResource("/6");
        // Every read below follows the fixed layout of this resource; reordering, adding or
        // dropping a read shifts every later field.
        seekChunk(0);

        int groupCount;
        // Each count is one unsigned byte, so it is between 0 and 255.
        bitmapTypes = new short[groupCount = readUnsignedByte() & 0xff][];
        bitmapWidths = new short[groupCount];
        chunkRefs = new short[groupCount + 1];
        image_tb = new byte[groupCount][][];
        for (int i = 0; i < groupCount; i++)
            for (int k = 0; k < 1; k++)
                bitmapWidths[i + k] = (short)readUnsignedShort();
        for (int i = 0; i < groupCount; i++) {
            int slots = readUnsignedByte() & 0xff;
            // Ten columns per slot; column 9 is 16 bits and the rest are single bytes.
            bitmapTypes[i] = new short[slots * 10];
            chunkRefs[i] = (short)slots;
            image_tb[i] = new byte[slots][];
            for (int j = 0; j < bitmapTypes[i].length; j++) {
                if ((j % 10) == 9)
                    bitmapTypes[i][j] = (short)readUnsignedShort();
                else
                    bitmapTypes[i][j] = (short)(readUnsignedByte() & 0xff);
            }
        }
        // the extra last entry holds the total slot count
        for (int i = 0; i < groupCount; i++)
            chunkRefs[groupCount] += chunkRefs[i];
        for (int i = 0; i < groupCount; i++)
            for (int j = 0; j < image_tb[i].length; j++) {
                int len = readUnsignedByte() & 0xff;
                image_tb[i][j] = new byte[len];
                for (int k = 0; k < len; k++)
                    image_tb[i][j][k] = (byte)readUnsignedByte();
            }

        // The byte counts records of eight values each: a count of 5 gives 40 entries.
        bitmapWidthsExec = new short[(readUnsignedByte() & 0xff) << 3];
        for (int i = 0; i < bitmapWidthsExec.length; i++)
            bitmapWidthsExec[i] = (short)readSignedByte();

        int tableCount;
        groupTables = new short[tableCount = readUnsignedByte() & 0xff][];
        groupIds = new short[tableCount];
        for (int i = 0; i < tableCount; i++)
            for (int k = 0; k < 1; k++)
                groupIds[i + k] = (short)readUnsignedShort();
        for (int i = 0; i < tableCount; i++) {
            int rows = readUnsignedByte() & 0xff;
            groupTables[i] = new short[rows * 3];
            for (int j = 0; j < groupTables[i].length; j++)
                groupTables[i][j] = (short)(readUnsignedByte() & 0xff);
        }

        int setCount;
        // Each set holds one column per table plus one extra.
        chunkFramesExt = new byte[setCount = readUnsignedByte() & 0xff][tableCount + 1];
        image_tb0 = new byte[setCount];
        image_tb1 = new byte[setCount * 3];
        image_tb_func = new byte[setCount][tableCount * 3];
        image_tb_dty = new byte[setCount][];
        image_tb_dth = new byte[setCount][];
        image_tb_dsy = new byte[setCount][];
        image_tb_dbid = new int[setCount][][];
        image_tb_ti_read = new short[setCount];
        image_tb_animto = new short[setCount][];

        for (int i = 0; i < setCount; i++)
            for (int k = 0; k < 1; k++)
                image_tb_ti_read[i + k] = (short)readUnsignedShort();

        for (int i = 0; i < setCount; i++)
            for (int j = 0; j < tableCount + 1; j++)
                chunkFramesExt[i][j] = (byte)readUnsignedByte();

        for (int i = 0; i < setCount; i++)
            image_tb0[i] = (byte)readUnsignedByte();

        for (int i = 0; i < setCount; i++) {
            // image_tb0 holds signed bytes, so a stored count above 127 becomes negative when used
            // as a length here and below.
            image_tb_animto[i] = new short[image_tb0[i]];
            for (int j = 0; j < image_tb_animto[i].length; j++)
                image_tb_animto[i][j] = (short)readUnsignedShort();
        }

        for (int i = 0; i < image_tb1.length; i++) {
            // Only the second entry is read as signed.
            if (i == 1)
                image_tb1[i] = (byte)readSignedByte();
            else
                image_tb1[i] = (byte)readUnsignedByte();
        }

        for (int i = 0; i < setCount; i++)
            for (int j = 0; j < image_tb_func[i].length; j++) {
                // Only set 1 is read as signed; all other sets stay unsigned.
                if (i == 1)
                    image_tb_func[i][j] = (byte)readSignedByte();
                else
                    image_tb_func[i][j] = (byte)readUnsignedByte();
            }

        for (int i = 0; i < setCount; i++) {
            image_tb_dty[i] = new byte[image_tb0[i] * 3];
            for (int j = 0; j < image_tb_dty[i].length; j++) {
                if (i == 1)
                    image_tb_dty[i][j] = (byte)readSignedByte();
                else
                    image_tb_dty[i][j] = (byte)readUnsignedByte();
            }
        }

        for (int i = 0; i < setCount; i++) {
            image_tb_dth[i] = new byte[image_tb0[i]];
            for (int j = 0; j < image_tb_dth[i].length; j++)
                image_tb_dth[i][j] = (byte)readUnsignedByte();
        }

        for (int i = 0; i < setCount; i++) {
            image_tb_dsy[i] = new byte[image_tb0[i]];
            for (int j = 0; j < image_tb_dsy[i].length; j++)
                image_tb_dsy[i][j] = (byte)readUnsignedByte();
        }

        for (int i = 0; i < setCount; i++) {
            image_tb_dbid[i] = new int[image_tb0[i]][];
            for (int j = 0; j < image_tb_dbid[i].length; j++) {
                int entries = readUnsignedByte() & 0xff;
                image_tb_dbid[i][j] = new int[entries * 13];
                for (int k = 0; k < image_tb_dbid[i][j].length; k++) {
                    // each entry has 13 fields: 11 and 12 are ints, 9 is a short, the rest signed bytes
                    if (((k % 13) != 11) && ((k % 13) != 12)) {
                        if ((k % 13) == 9)
                            image_tb_dbid[i][j][k] = readUnsignedShort();
                        else
                            image_tb_dbid[i][j][k] = readSignedByte();
                    } else {
                        image_tb_dbid[i][j][k] = readInt();
                    }
                }
            }
        }

        int animCount;
        image_tb_aniinf = new short[animCount = readUnsignedByte() & 0xff][];
        animCounts = new short[animCount];
        for (int i = 0; i < animCount; i++)
            for (int k = 0; k < 1; k++)
                animCounts[i + k] = (short)readUnsignedShort();
        for (int i = 0; i < animCount; i++) {
            int frames = readUnsignedByte() & 0xff;
            image_tb_aniinf[i] = new short[frames * 5];
            for (int j = 0; j < image_tb_aniinf[i].length; j++)
                image_tb_aniinf[i][j] = (short)(readUnsignedByte() & 0xff);
        }

        closeStream();
    }



    private static int totalSlots()
    {
        // Valid only after loadTables, which stores the sum in this last entry; since it is a
        // short, the total must stay below 32768.
        return chunkRefs[chunkRefs.length - 1];
    }

    /**
     * Walks the groups, subtracting each size: with sizes {3, 4}, slot 5 lands in group 1 as local
     * slot 2 and reads bitmapTypes[1][20 + column]. A slot past the total gives -1.
     */
    private static int slotValue(int slot, int column)
    {
        for (int group = 0; group < bitmapTypes.length; group++) {
            short groupSize = chunkRefs[group];
            if (slot < groupSize)
                return bitmapTypes[group][slot * 10 + column];
            slot -= groupSize;
        }
        return -1;
    }


    private static int spriteType(int i)
    {
        // Records are eight values long; for i = 2, type, anchor, slot and delay sit at 16, 18, 19
        // and 23.
        return (int)bitmapWidthsExec[i << 3];
    }

    private static int spriteAnchor(int i)
    {
        return (int)bitmapWidthsExec[(i << 3) + 2];
    }

    private static int slotIndex(int i)
    {
        return (int)bitmapWidthsExec[(i << 3) + 3];
    }

    private static int spriteDelay(int i)
    {
        return (int)bitmapWidthsExec[(i << 3) + 7];
    }



    private static int readColor()
    {
        // Alpha is forced opaque and the bytes are read red, green, blue, in that order, since
        // Java evaluates operands left to right: 0x12, 0x34, 0x56 gives 0xFF123456.
        return 0xff000000 |
           (readUnsignedByte() & 0xFF) << 16 |
           (readUnsignedByte() & 0xFF) << 8 |
            readUnsignedByte() & 0xFF;
    }

    private static int readSignedByte()
    {
        int r = readUnsignedByte();

        boolean isNegative = (r & 0x80) >> 7 == 1;
        if (isNegative)
        {
            // Two's complement by hand: 0xFE gives -((0x01) + 1) = -2, and 0x80 gives -128.
            return -((~r & 0x7f) + 1);
        }
        else
            return r & 0x7f;
    }

    private static int readSignedShort()
    {
        int r = readUnsignedShort();

        boolean isNegative = (r & 0x8000) >> 15 == 1;
        if (isNegative)
        {
            // Same conversion on 16 bits: 0xFFFF gives -1 and 0x8000 gives -32768.
            return -((~r & 0x7fff) + 1);
        }
        else
            return r & 0x7fff;
    }

    private static int readSignedInt()
    {
        int r = readInt();

        boolean isNegative = (r & 0x80000000) >>> 31 == 1;
        if (isNegative)
        {
            // Returns the same value readInt gave; for 0x80000000 the + 1 wraps, and the negation
            // yields Integer.MIN_VALUE again.
            return -((~r & 0x7fffffff) + 1);
        }
        else
            return r & 0x7fffffff;
    }
}
