import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    private static boolean dataLoaded = false;
    static int frameTick2;
    private static int[] choiceValues;
    private static int[] bestScores;
    private static int[] bestScores2;
    private static boolean active;
    static int pendingIndex = -1;
    private static String label = null;
    private static int[] speedTable;
    private static int[] accelTable;
    private static int[] extraTable;
    private static boolean optionFlag;
    private static int [][] historyPairs;
    private static short [] noteLengths;
    private static byte[] byteData;

    static final int MAX_LAPS;
    static final int screenHeight2;
    static final int centerX;

    private static int currentTextId;
    private static int currentTextParam;
    private static int cardId;
    private static int[] currentOptions;
    private static int[] cycleFrames = { 7, 6 };
    private static int[] altTypes = { 16, 17 };
    private static int[] deathFrames = new int[] { 166, 165, 167, 168, 169 };
    private static AppState menuRenderer;
    private static boolean menuActive; 
    private static int selection;
    private static short[][][] spriteData;
    private static ImageOps[] widgets;
    static ImageOps[] sprites;
    static int trackLength;
    static int[] actorFlags; 
    private static int[][] costTable; 
    private static int[][] entryParamA; 
    private static int[][] entryParamB; 
    private static int[][] entryFlags; 
    private static int[][] entryCosts; 
    private static int[][] entryStatsA; 
    private static int[][] entryStatsB; 
    private static int[][] entrySlots; 
    private static int[][] entryLevels; 
    private static int[][] entryTiers; 
    static int[][][] levelData; 
    private static int[][][] stageTriggers; 
    private static int[][] stageTriggerCounts; 
    private static int[][][] stageObjects; 
    private static int[][] countTable; 
    static int[][][] spriteTable; 
    private static int[][] stageExtraCounts; 
    private static byte[][][] mapTiles; 
    private static int[] fogTimes; 
    private static int[] colorA; 
    private static int[] colorB; 
    static Actor[] actors;
    private static boolean hasPendingSave;

    /**
     * Tables for types 0..5 are filled from resource "/14", and mapTiles gets one list per kind
     * 0..6. The read calls must keep the exact order and widths of the file layout, or every later
     * field is misread.
     */
    private static void loadGameData() {
        levelData = new int[6][][];
        stageTriggers = new int[6][][];
        stageTriggerCounts = new int[6][];
        stageObjects = new int[6][][];
        countTable = new int[6][];
        spriteTable = new int[6][][];
        stageExtraCounts = new int[6][];
        costTable = new int[6][];
        entryParamA = new int[6][];
        entryParamB = new int[6][];
        entryFlags = new int[6][];
        entryCosts = new int[6][];
        entryStatsA = new int[6][];
        entryStatsB = new int[6][];
        entrySlots = new int[6][];
        entryLevels = new int[6][];
        entryTiers = new int[6][];
        mapTiles = new byte[7][][];
        // One flag per (entry, kind) pair, at index entry * 7 + kind; mapTiles.length is 7 here.
        byte[] hasType = new byte[(noteLengths.length / 8) * mapTiles.length];
        byte[] typeIndex = new byte[(noteLengths.length / 8) * mapTiles.length];
        GameCanvas.openResource("/14");
        // noteLengths holds 8 shorts per entry. Short 1 is the type id (it must be 0..5 to index
        // the tables above), and -1 means the entry has no data chunk.
        for (int i = 0; i < noteLengths.length / 8; i++) {
            short typeId;
            if ((typeId = noteLengths[(i << 3) + 1]) != -1) {
                GameCanvas.seekChunk(typeId);
                int count = GameCanvas.readUnsignedByte()&0xFF;
                costTable[typeId] = new int[count];
                entryParamA[typeId] = new int[count];
                entryParamB[typeId] = new int[count];
                entryFlags[typeId] = new int[count];
                entryCosts[typeId] = new int[count];
                entryStatsA[typeId] = new int[count];
                entryStatsB[typeId] = new int[count];
                entrySlots[typeId] = new int[count];
                entryLevels[typeId] = new int[count];
                entryTiers[typeId] = new int[count];
                for (int e = 0; e < count; e++) {
                    costTable[typeId][e] = GameCanvas.readUnsignedShort();
                    entryParamA[typeId][e] =GameCanvas.readUnsignedShort();
                    entryParamB[typeId][e] = GameCanvas.readUnsignedShort();
                    entryFlags[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                    entryCosts[typeId][e] = GameCanvas.readInt();
                    entryStatsA[typeId][e] = readSignedByte();
                    entryStatsB[typeId][e] = readSignedByte();
                    entrySlots[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                    entryLevels[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                    entryTiers[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                }
                int actionCount = GameCanvas.readUnsignedByte()&0xFF;
                levelData[typeId] = new int[actionCount][17];
                stageTriggers[typeId] = new int[actionCount][];
                stageTriggerCounts[typeId] = new int[actionCount];
                stageObjects[typeId] = new int[actionCount][];
                countTable[typeId] = new int[actionCount];
                spriteTable[typeId] = new int[actionCount][];
                stageExtraCounts[typeId] = new int[actionCount];
                for (int ai = 0; ai < actionCount; ai++) {
                    levelData[typeId][ai][0] = GameCanvas.readUnsignedByte()&0xFF;
                    levelData[typeId][ai][1] = readSignedInt();
                    levelData[typeId][ai][2] = readSignedInt();
                    levelData[typeId][ai][3] = readSignedInt();
                    levelData[typeId][ai][4] = GameCanvas.readUnsignedByte()&0xFF;
                    levelData[typeId][ai][5] = GameCanvas.readUnsignedByte()&0xFF;
                    levelData[typeId][ai][6] = readSignedShort();
                    levelData[typeId][ai][7] = readSignedShort();
                    levelData[typeId][ai][8] = readSignedByte();
                    levelData[typeId][ai][9] = readSignedByte();
                    levelData[typeId][ai][10] = readSignedByte();
                    levelData[typeId][ai][11] = readSignedByte();
                    levelData[typeId][ai][12] = GameCanvas.readUnsignedShort();
                    levelData[typeId][ai][13] = readSignedByte();
                    levelData[typeId][ai][14] = readSignedByte();
                    levelData[typeId][ai][15] = GameCanvas.readUnsignedByte()&0xFF;
                    levelData[typeId][ai][16] = GameCanvas.readUnsignedByte()&0xFF;
                    int triggerCount = GameCanvas.readUnsignedByte()&0xFF;
                    stageTriggerCounts[typeId][ai] = triggerCount;
                    // Three ints per trigger: an unsigned short, a byte, then an unsigned short.
                    stageTriggers[typeId][ai] = new int[triggerCount * 3];
                    for (int tr = 0; tr < triggerCount; tr++) {
                        stageTriggers[typeId][ai][tr * 3] = GameCanvas.readUnsignedShort();
                        stageTriggers[typeId][ai][tr * 3 + 1] = GameCanvas.readUnsignedByte()&0xFF;
                        stageTriggers[typeId][ai][tr * 3 + 2] = GameCanvas.readUnsignedShort();
                    }
                    int objCount = GameCanvas.readUnsignedByte()&0xFF;
                    countTable[typeId][ai] = objCount;
                    // Six ints per object, with five read from the stream. Slot 5 always starts at
                    // 0.
                    stageObjects[typeId][ai] = new int[objCount * 6];
                    for (int ob = 0; ob < objCount; ob++) {
                        stageObjects[typeId][ai][ob * 6] = GameCanvas.readUnsignedByte()&0xFF;
                        // The cast keeps the 16 bits as a signed value, so 0xFFFF becomes -1.
                        stageObjects[typeId][ai][ob * 6 + 1] = (short)(GameCanvas.readUnsignedShort());
                        stageObjects[typeId][ai][ob * 6 + 2] = GameCanvas.readUnsignedByte()&0xFF;
                        stageObjects[typeId][ai][ob * 6 + 3] = (short)(GameCanvas.readUnsignedShort());
                        stageObjects[typeId][ai][ob * 6 + 4] = (short)(GameCanvas.readUnsignedShort());
                        stageObjects[typeId][ai][ob * 6 + 5] = 0;
                    }
                    // these records are read only to skip over them
                    int flagCount;
                    if ((flagCount = GameCanvas.readUnsignedByte()&0xFF) > 0)
                        for (int k2 = 0; k2 < flagCount; k2++) {
                            GameCanvas.readUnsignedByte();
                            GameCanvas.readUnsignedShort();
                            GameCanvas.readUnsignedShort();
                            GameCanvas.readUnsignedShort();
                        }
                    int extraCount;
                    if ((extraCount = GameCanvas.readUnsignedByte()&0xFF) > 0) {
                        // When the count is 0, the count stays 0 and spriteTable keeps a null row
                        // for this action.
                        stageExtraCounts[typeId][ai] = extraCount;
                        spriteTable[typeId][ai] = new int[extraCount];
                        for (int si = 0; si < extraCount; si++)
                            spriteTable[typeId][ai][si] = GameCanvas.readInt();
                    }
                    int kind = spriteType(i);
                    // A spriteData row is sized by the action count of the first entry that maps
                    // to that row. Later entries with the same kind reuse that row.
                    int slot = ai, row = kind, cols = actionCount;
                    if (spriteData == null)
                        spriteData = new short[6][][];
                    if (spriteData[row] == null)
                        spriteData[row] = new short[cols][];
                    int spriteCount;
                    if ((spriteCount = readSignedShort()) > 0) {
                        spriteData[row][slot] = new short[spriteCount];
                        for (int si2 = 0; si2 < spriteCount; si2++)
                            spriteData[row][slot][si2] = (short)readSignedShort();
                    }
                    // Only kinds 0..6 are indexed. If two actions of one entry share a kind, the
                    // later action index is the one kept.
                    if (levelData[typeId][ai][0] < 7) {
                        hasType[(i * 7) + levelData[typeId][ai][0]] = 1;
                        typeIndex[(i * 7) + levelData[typeId][ai][0]] = (byte)ai;
                    }
                }
            }
        }
        GameCanvas.closeStream();
        // There are two passes per kind: first count the entries that have it, then fill rows of
        // {entry index, action index}. For example, flag index 15 gives entry 2 and kind 1. The
        // entry index is stored as a byte.
        for (int i = 0; i < 7; i++) {
            int j = 0;
            for (int k = i; k < hasType.length; k += 7)
                j += hasType[k];
            mapTiles[i] = new byte[j][2];
            j = 0;
            for (int k = i; k < hasType.length; k += 7) {
                if (hasType[k] == 1) {
                    mapTiles[i][j][0] = (byte)(k / 7);
                    mapTiles[i][j][1] = typeIndex[k];
                    j++;
                }
            }
        }
        // This has to run after mapTiles is built. It also sets the default values that the saved
        // records then overwrite.
        buildRecordTables();
        // each record holds a count byte followed by 4-byte values
        try {
            byte[] timeData = GameCanvas.readRecords("Sonic_Racing_Time_Attack");
            // The else belongs to the inner if. Defaults are saved when the record is missing or
            // its count byte differs from the array length.
            if (choiceValues != null)
                if (timeData != null && timeData[0] == choiceValues.length)
                    for (int idx = 0; idx < choiceValues.length; idx++)
                        choiceValues[idx] = readInt(timeData, 1 + (idx << 2));
                else
                    saveTimeAttack();
            byte[] modeData = GameCanvas.readRecords("Sonic_Racing_Mode_Record");
            // When there are no mode tables, the method returns without reading or saving the mode
            // record.
            if (bestScores == null)
                return;
            // The mode record stores bestScores and then bestScores2 under one count byte.
            // bestScores2[0] starts at byte 1 + bestScores.length * 4.
            if (modeData != null && modeData[0] == bestScores.length + bestScores2.length) {
                for (int idx = 0; idx < bestScores.length; idx++)
                    bestScores[idx] = readInt(modeData, 1 + (idx << 2));
                for (int idx = 0; idx < bestScores2.length; idx++)
                    bestScores2[idx] = readInt(modeData, 1 + (idx << 2) + (bestScores.length << 2));
                return;
            }
            saveModeRecords();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void buildRecordTables() {
        // Three ints per kind-1 entry, taken from levelData columns 1..3. The kind-4 and kind-5
        // tables take column 1 only.
        choiceValues = new int[mapTiles[1].length * 3];
        bestScores = new int[mapTiles[4].length];
        bestScores2 = new int[mapTiles[5].length];
        for (int i = 0; i < mapTiles[1].length; i++)
            for (int j = 0; j < 3; j++)
                choiceValues[i * 3 + j] = levelData[mapTiles[1][i][0]][mapTiles[1][i][1]][j + 1];
        for (int i = 0; i < mapTiles[4].length; i++)
            bestScores[i] = levelData[mapTiles[4][i][0]][mapTiles[4][i][1]][1];
        for (int i = 0; i < mapTiles[5].length; i++)
            bestScores2[i] = levelData[mapTiles[5][i][0]][mapTiles[5][i][1]][1];
    }

    private static void setCurrentText(int id) {
        setPanelTitle(id, -1);
    }

    private static void setPanelTitle(int id, int value) {
        currentTextId = id;
        currentTextParam = value;
    }

    private static void drawCurrentText(int x, int y) {
        // A negative id means no title is drawn.
        if (currentTextId < 0)
            return;
        int[] offsets = new int[4];
        sprites[3].getFrameBounds(cardId, 1, offsets, 0);
        widgets[2].setPalette(1);
        ImageOps font = widgets[2];
        Graphics gfx = GameCanvas.currentGraphics;
        String text = GameCanvas.getStringAt(currentTextId);
        int tx = x + offsets[0];
        int ty = y + offsets[1];
        font.drawString(gfx, text, tx, ty, 0x11, true);
    }

    private static void drawCard(int x, int y) {
        int[] offsets = new int[4];
        sprites[3].getFrameBounds(cardId, 0, offsets, 0);
        ImageOps card = sprites[3];
        Graphics gfx = GameCanvas.currentGraphics;
        int id = cardId;
        card.drawFrame(gfx, id, x, y, 0, 0, 0);
        // 0x80 alpha gives a half-transparent black fill over the part-0 bounds of the card frame.
        GameCanvas.fillTileColor(0x80000000);
        GameCanvas.fillTiled(GameCanvas.currentGraphics, x + offsets[0], y + offsets[1], offsets[2], offsets[3]);
    }

    private static void drawOptionList(int selected, int x, int y) {
        drawCard(x, y);
        drawCurrentText(x, y);
        // these two option sets mark the selection with an arrow instead of a bar
        int mode = (currentOptions == altTypes || currentOptions == cycleFrames) ? 1 : 0;
        int[] offsets = new int[4];
        sprites[3].getFrameBounds(cardId, 0, offsets, 0);
        int count = currentOptions.length;
        // Integer division: a height of 90 with 4 options gives rows of 22, which leaves 2 pixels
        // unused at the bottom.
        int rowH = offsets[3] / count;
        int colW = offsets[2];
        int baseX = x;
        int leftX = x + offsets[0];
        int topY = y + offsets[1];
        // From here on, offsets holds the part-1 bounds, so text x comes from part 1. topY, rowH
        // and colW were taken from part 0 first.
        sprites[3].getFrameBounds(cardId, 1, offsets, 0);
        for (int row = 0; row < count; row++) {
            // The palette is reset on every row because the selected row switches it to 2.
            widgets[0].setPalette(1);
            if (row == selected) {
                int col;
                if (mode == 0) {
                    col = 0xFF000000;
                    // The bar is drawn as two halves that meet at centerX. It sits 1 pixel below
                    // the row's vertical middle.
                    GameCanvas.fillPattern(centerX, topY + row * rowH + (rowH >> 1) + 1, colW / 2, 6, col , 0x00FF0000, 8);
                    GameCanvas.fillPattern(centerX - (colW / 2), topY + row * rowH + (rowH >> 1) + 1, colW / 2, 6, col, 0x00FF0000, 4);
                }
                widgets[0].setPalette(2);
                if (mode != 0) {
                    ImageOps sprite = sprites[6];
                    Graphics gfx = GameCanvas.currentGraphics;
                    int arrowY = topY + row * rowH + 15;
                    int arrowX = leftX + 25;
                    sprite.drawAnimFrame(gfx, 1, 0, arrowX, arrowY, 0, 0, 0);
                }
            }
            String suffix;
            if (frameTick2 == 33) {
                suffix = "";
                // Only in state 33 does one row get a suffix: row 1 of a 5-option list or row 2 of
                // a 6-option list. Both conditions pick string 57 when active and 58 otherwise.
                if (currentOptions.length == 5 && row == 1)
                    suffix = GameCanvas.getStringAt((false ^ (active)) ? 57 : 58);
                else if (currentOptions.length == 6 && row == 2)
                    suffix = GameCanvas.getStringAt(active?57:58);
                ImageOps font = widgets[0];
                Graphics gfx = GameCanvas.currentGraphics;
                String text = (new StringBuffer()).append(GameCanvas.getStringAt(currentOptions[row])).append(suffix).toString();
                int tx = baseX + offsets[0];
                int ty = topY + row * rowH + (rowH >> 1);
                font.drawString(gfx, text, tx, ty, 3, true);
            } else {
                ImageOps font = widgets[0];
                Graphics gfx = GameCanvas.currentGraphics;
                String text = GameCanvas.getStringAt(currentOptions[row]);
                int tx = baseX + offsets[0];
                int ty = topY + row * rowH + (rowH >> 1);
                font.drawString(gfx, text, tx, ty, 3, true);
            }
        }
    }

    private static void resetMenu() { 
        menuActive = false;
        stopMusic(0);
        // Sequence 6 is used when a save is pending, and 7 otherwise.
        int menuType = hasPendingSave ? 6 : 7;
        boolean flag =false;
        int mode = menuType;
        int index = 0;
        markDirtyWithFlags(0, mode, flag, 0);
        setCursor(-1, -1);
        startBlink();
        menuRenderer = new AppState(sprites[14], HudLayout.anchorX, HudLayout.anchorY);
        menuRenderer.setSequence(0, 1);
        selection = 0;
    }
 
    /**
     * Sums the run of values that share the sign of actorFlags[start], wrapping past trackLength
     * back to 0. The run ends at a zero, a sign change, or a full lap. For example, flags {2, 3,
     * -1} from start 0 give 5. A zero at start gives 0.
     */
    static int stepValue(int start) {
        int sum = 0, j = start;
        if (actorFlags[start] != 0) {
            while ((actorFlags[start] * actorFlags[j]) > 0) {
                sum += actorFlags[j];
                if ((j = (j + 1) % trackLength) == start)
                    break;
            }
            return sum;
        }
        return 0;
    }

    static  int lookupTableValue(int table, int idx, int col) {
        // Table 2 reads its row from colorA, and any other value reads from colorB. Rows are 13
        // wide, so row 2, column 4 reads index 30.
        int row = table == 2 ? colorA[idx] : colorB[idx];
        return fogTimes[row * 13 + col];
    }

    static Actor findRacerById(int id) {
        // Returns the first actor whose kind matches, or null if none does. Every slot in actors
        // must be non-null.
        for (int i = 0; i < actors.length; i++)
            if (id == actors[i].kind)
                return actors[i];
        return null;
    }

    private static Actor findRacerByKey(int key) {
        // Matches on hitCount and returns the first hit, or null if there is no match.
        for (int i = 0; i < actors.length; i++)
            if (key == actors[i].hitCount)
                return actors[i];
        return null;
    }
}
