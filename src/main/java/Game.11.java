public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
   static int gameState;
   private static boolean paused2;
   static int tickCount;
   private static int menuIndex;
   private static int[] spriteOrder = {17, 46, 47, 30, 31, 32, 7};
   private static int[] textOrder = {158, 160, 161, 279, 162, 163, 164};
   private static boolean busy;
   private static boolean musicOn = false;
   private static int[] pairLeft = {7, 6};
   private static int[] pairRight = {16, 17};
   private static String appVersion;
   private static int[] menuEntries = {93, 94, 102, 98, 97, 96};
   private static int[] optionEntries = {194, 195, 196, 198};
   private static int[] optionIcons = {14, 14, 14, 14};
   private static int[] helpEntries = {170, 171, 172, 173};
   private static int[] pauseEntries = {197, 30, 193, 192, 157};
   private static boolean atFirstItem;
   private static boolean allDone;
   private static boolean soundOn;
   private static String statusText;
   private static boolean vibrationOn;
   private static int[][] speedLines;
   private static int historyCount;
   private static int[][] routeTable;
   private static int[][][] spriteTemplates;
   private static int[] activeIds;
   private static short[][] slotLayout;
   private static short[] rowOffsets;
   private static short[] rowStarts;
   private static short[] rowEnds;
   private static int[] barTimers;
   private static int choiceCount;
   static final int cellHeight;
   static final int cellWidth;
   static final int centerX;
   private static byte[] currentRow;
   private static byte[] difficultyIndex;
   private static byte[] stageIndex2;
   private static byte[] difficultyBytes;
   static int gameMode;
   static SpriteSet[] sprites;
   static int cameraHeight;
   static int baseSpeed2;
   static int horizonY;
   static int baseHeight;
   static byte scaleShift;
   static int trackLength;
   static byte[] segmentFlags;
   static int[] gridX;
   static int[] gridY;
   static int[][][] levelData;
   private static int[] orderKeys;
   static int[] pointX;
   static int[] pointY;
   static int[] dys;
   static int[] pointZ;
   private static short[] itemCounts;
   private static Actor[][] sortedBuckets;
   private static int bgSpriteA;
   private static int bgIndex;
   private static int altUnit;
   static Actor player;
   static Actor[] actors;
   private static int mainUnitId;
   private static int horizonBase;
   private static int menuY;
   private static int gridWidth2;
   private static int gridHeight;

   static int nextIndex(int var0) {
      ++var0;
      // Indices wrap around the track: with trackLength 10, 9 goes to 0.
      if (var0 >= trackLength) {
         var0 = 0;
      }

      return var0;
   }

   static int previousIndex(int var0) {
      --var0;
      // With trackLength 10, 0 goes to 9.
      if (var0 < 0) {
         var0 = trackLength - 1;
      }

      return var0;
   }

   /**
    * The column argument is ignored here and in the three getters below.
    */
   static int getSlotOne(int col) {
      return gridY[1];
   }

   static int getSlotZero(int col) {
      return gridY[0];
   }

   static int getSlotThree(int col) {
      return gridX[3];
   }

   static int getSlotTwo(int col) {
      return gridX[2];
   }

   private static void enqueue(Actor var0, boolean var1) {
      // Cleared first so an inactive actor, or one with no matching key, is left marked as off the
      // track.
      var0.trackIndex = -1;
      if (!var0.active) {
         return;
      }

      // A true flag searches keys 0 to 19 and a false flag searches keys 21 to 40, so key 20 is
      // never matched.
      int var2 = var1 ? 0 : 21;
      int var3 = -1;

      int var4;
      for(var4 = var2; var4 < var2 + 20; ++var4) {
         if (var0.animFrame2 == orderKeys[var4]) {
            var3 = var4;
            break;
         }
      }

      if (var3 < 0) {
         return;
      } else {
         var0.trackIndex = var3;
         // The last slot of the 20-key window takes an actor only while its age is below
         // baseSpeed2. In every other slot only computeProjection decides.
         if ((var3 < var2 + 20 - 1 || var3 == var2 + 20 - 1 && var0.age < baseSpeed2) && var0.computeProjection(var3)) {
            short var5 = itemCounts[var3];
            Actor[] var6 = sortedBuckets[var3];
            var4 = 0;
            // A full bucket drops the actor silently, but trackIndex stays set to the matched
            // slot.
            if (var5 < var6.length) {
               // keep the bucket sorted by descending age
               while(var4 < var5 && var6[var4].age >= var0.age) {
                  ++var4;
               }

               for(int var7 = var5; var7 > var4; --var7) {
                  var6[var7] = var6[var7 - 1];
               }

               var6[var4] = var0;
               ++itemCounts[var3];
            }
         }

      }
   }

   private static void moveOrigin(int var0, int var1) {
      // Applies only the change in offset, so horizonBase and menuY always hold the total
      // translation.
      int var2 = var0 - horizonBase;
      int var3 = var1 - menuY;
      GameCanvas.graphics.translate(var2, var3);
      horizonBase = var0;
      menuY = var1;
   }

   private static void drawOffset(int var0, int var1, int var2, int var3) {
      // The stored translation is subtracted so the clip lands in untranslated screen coordinates.
      int var4 = 0 - horizonBase;
      int var5 = var1 - menuY;
      GameCanvas.setClip(GameCanvas.graphics, var4, var5, var2, var3);
   }

   private static void fillClipped(int var0, int var1, int var2, int var3) {
      int var4 = GameCanvas.getClipX(GameCanvas.graphics);
      int var5 = var4 + GameCanvas.getClipWidth(GameCanvas.graphics);
      int var6 = GameCanvas.getClipY(GameCanvas.graphics);
      int var7 = var6 + GameCanvas.getClipHeight(GameCanvas.graphics);
      // Nothing is drawn unless the rectangle overlaps the clip. With a clip spanning x 0 to 240,
      // a rectangle at x -10 of width 30 is trimmed to x 0, width 20.
      if (var0 < var5 && var0 + var2 >= var4 && var1 < var7 && var1 + var3 >= var6) {
         if (var0 < var4) {
            var2 -= var4 - var0;
            var0 = var4;
         }

         if (var0 + var2 >= var5) {
            var2 -= var0 + var2 - var5;
         }

         if (var1 < var6) {
            var3 -= var6 - var1;
            var1 = var6;
         }

         if (var1 + var3 >= var7) {
            var3 -= var1 + var3 - var7;
         }

         GameCanvas.fillRect(GameCanvas.graphics, var0, var1, var2, var3);
      }
   }

   // Blends two RGB colours channel by channel; var2 is the weight of var0 out of 256.
   private static int blendColor(int var0, int var1, int var2) {
      int var3 = 16711680;
      int var4 = -16777216;
      if (var2 <= 0) {
         return var1;
      } else if (var2 >= 256) {
         return var0;
      } else {
         int var5 = 256 - var2;

         // The mask steps from red to green to blue and the loop ends once it shifts down to zero.
         for(; var3 > 0; var3 >>= 8) {
            // The red product can pass the int range, but only bits 24 to 31 of the sum survive
            // the shift and mask, and those stay right after wraparound. Mixing 0xFF0000 with
            // 0x0000FF at weight 128 gives 0xFF7F007F, with the top byte always set from the
            // starting value.
            var4 |= (var0 & var3) * var2 + (var1 & var3) * var5 >> 8 & var3;
         }

         return var4;
      }
   }

   private static void drawIndicators() {
      // Drawn only while the death timer runs. The clip is inset by one pixel on each side.
      if (player.deathTimer > 0) {
         int var0 = gridWidth2 - 2;
         int var1 = gridHeight - 2;
         int var2 = var0;
         int var3 = 1;
         int var4 = 1;
         int var5 = var3 - horizonBase;
         int var6 = var4 - menuY;
         GameCanvas.clipRect(GameCanvas.graphics, var5, var6, var2, var1);

         for(int var7 = 0; var7 < 10; ++var7) {
            boolean var11;
            var11 = var7 % 2 == 1;
            // Odd-numbered lines show only while the player is grounded.
            if (!var11 || player.grounded != 0) {
               int var8 = speedLines[var7][0];
               int var9 = GameCanvas.sine(var8 - GameCanvas.quarterTurn) << 4;
               int var10 = GameCanvas.sine(speedLines[var7][0]) << 4;
               // A second value of 0 to 50 gives an outer distance of 6 to 11.
               var3 = (60 + speedLines[var7][1]) / 10;
               if (speedLines[var7][0] >= 624 && speedLines[var7][0] <= 1416) {
                  var5 = player.grounded != 0 && var11 ? 16740864 : 13683912;
                  GameCanvas.graphics.setColor(var5);
               } else {
                  var5 = player.grounded != 0 && var11 ? 16733184 : 16777215;
                  GameCanvas.graphics.setColor(var5);
               }

               GameCanvas.drawLine(120 + GameCanvas.descale(var9 * 20), 170 + GameCanvas.descale(var10 * 20), 120 - historyCount + GameCanvas.descale(var9 * var3), 170 + GameCanvas.descale(var10 * var3));
            }
         }

         // Restores a full-screen clip for whatever draws next.
         drawOffset(0, 0, Config.screenWidth, Config.screenHeight);
      }

   }

   private static void randomizePositions() {
      for(int var0 = 0; var0 < 10; ++var0) {
         // Each line gets a random angle over a full turn and a random length offset of 0 to 50.
         speedLines[var0][0] = GameCanvas.randomRange(0, GameCanvas.fullTurn);
         speedLines[var0][1] = GameCanvas.randomRange(0, 50);
      }

   }

   private static void drawSpokes(int var0, int var1, int var2) {
      int var3 = scaleShift >> 1;
      int var4 = segmentFlags[var1] & 1;
      int var5 = segmentFlags[var1] >> 1 & 1;
      // Lane width: baseHeight 40 with scaleShift 4 gives 20. A scaleShift of zero would divide by
      // zero here.
      int var6 = (baseHeight << 1) / scaleShift;
      // Bits 0 and 1 of the segment flags pull the left and right edges in by one lane each.
      int var7 = pointX[var1] + (var3 - var4) * -var6;
      int var8 = pointX[var1] + (var3 - var5) * var6;
      int var9 = GameCanvas.descale((pointZ[var1] << 7) * var0) + pointY[var1];
      // A depth of zero is bumped to 1 so the projection divide below can't fail.
      if (var9 == 0) {
         var9 = 1;
      }

      // projection scale of the near edge
      int var10 = (cameraHeight << Config.fixedShift) / var9;
      int var11 = centerX + GameCanvas.descale(var7 * var10);
      int var12 = centerX + GameCanvas.descale(var8 * var10);
      int var13 = horizonY - GameCanvas.descale(dys[var1] * var10);
      int var14 = GameCanvas.descale((pointZ[var1] << 7) * (var0 + 1)) + pointY[var1];
      if (var14 == 0) {
         var14 = 1;
      }

      // projection scale of the far edge
      int var15 = (cameraHeight << Config.fixedShift) / var14;
      int var16 = centerX + GameCanvas.descale(var7 * var15);
      int var17 = centerX + GameCanvas.descale(var8 * var15);
      int var18 = horizonY - GameCanvas.descale(dys[var1] * var15);
      GameCanvas.graphics.setColor(var2);
      // The two triangles together fill the quad between the near and far edges.
      blipTriangle(var11, var13, var16, var18, var17, var18);
      blipTriangle(var11, var13, var17, var18, var12, var13);
      GameCanvas.graphics.setColor(16711680);

      while(var7 <= pointX[var1]) {
         var8 -= var6 >> 1;
         // Odd rows shift the stripe by half a lane, so stripes alternate from row to row.
         int var19 = (var0 & 1) == 0 ? 0 : var6 >> 1;
         if ((pointX[var1] - var7) % var6 == var19) {
            int var20 = centerX + GameCanvas.descale(var7 * var10);
            int var21 = centerX + GameCanvas.descale((var7 + (var6 >> 1)) * var10);
            int var22 = centerX + GameCanvas.descale(var7 * var15);
            int var23 = centerX + GameCanvas.descale((var7 + (var6 >> 1)) * var15);
            blipTriangle(var20, var13, var22, var18, var23, var18);
            blipTriangle(var20, var13, var23, var18, var21, var13);
            var20 = centerX + GameCanvas.descale(var8 * var10);
            var21 = centerX + GameCanvas.descale((var8 - (var6 >> 1)) * var10);
            var22 = centerX + GameCanvas.descale(var8 * var15);
            var23 = centerX + GameCanvas.descale((var8 - (var6 >> 1)) * var15);
            blipTriangle(var20, var13, var22, var18, var23, var18);
            blipTriangle(var20, var13, var23, var18, var21, var13);
         }

         // Walks inward from the left edge in half-lane steps while the right edge moves inward by
         // the same step.
         var7 += var6 >> 1;
      }

   }

   private static void loadTable() {
      // routeTable is set before reading. A read that throws leaves a partly filled table, the
      // exception is swallowed and no reload is tried.
      if (routeTable == null) {
         int var0 = tileCount();
         routeTable = new int[var0][24];
         spriteTemplates = new int[var0][2][];

         try {
            GameCanvas.openResource("/3");

            for(int var1 = 0; var1 < var0; ++var1) {
               GameCanvas.seekRecord(var1);
               routeTable[var1][1] = GameCanvas.readByte() & 255;
               routeTable[var1][2] = GameCanvas.readByte() & 255;
               routeTable[var1][3] = GameCanvas.readByte() & 255;
               routeTable[var1][4] = GameCanvas.readByte() & 255;
               routeTable[var1][5] = GameCanvas.readShort();
               routeTable[var1][6] = GameCanvas.readShort();
               routeTable[var1][0] = speedScaled(GameCanvas.readShort());
               int var2 = GameCanvas.readByte() & 255;
               // Index 0 of each template is always 0, so an array is one longer than its stored
               // count.
               spriteTemplates[var1][0] = new int[var2 + 1];
               spriteTemplates[var1][0][0] = 0;

               int var3;
               for(var3 = 0; var3 < var2; ++var3) {
                  spriteTemplates[var1][0][var3 + 1] = speedScaled(GameCanvas.readShort());
               }

               var2 = GameCanvas.readByte() & 255;
               spriteTemplates[var1][1] = new int[var2 + 1];
               spriteTemplates[var1][1][0] = 0;

               for(var3 = 0; var3 < var2; ++var3) {
                  spriteTemplates[var1][1][var3 + 1] = timeLimitScaled(GameCanvas.readShort());
               }

               routeTable[var1][7] = GameCanvas.readShort() << Config.fixedShift;
               var3 = GameCanvas.readShort();
               byte var4 = 8;
               routeTable[var1][8] = shiftToScale(var3, 8, Config.fixedShift);
               int var5 = GameCanvas.readByte() & 255;
               // Degrees become fullTurn units, so 90 becomes fullTurn / 4.
               routeTable[var1][9] = var5 * GameCanvas.fullTurn / 360;
               routeTable[var1][10] = GameCanvas.readShort();
               var5 = GameCanvas.readByte() & 255;
               routeTable[var1][11] = var5;

               // Reads 11 bytes into indices 12 to 22, and index 23 follows.
               for(var5 = 0; var5 < var4 + 3; ++var5) {
                  routeTable[var1][var5 + 12] = GameCanvas.readByte() & 255;
               }

               routeTable[var1][23] = (GameCanvas.readByte() & 255) * 10;
            }

            GameCanvas.closeResource();
         } catch (Exception var6) {
         }
      }
   }

   static final void initSprite(int var0, Actor var1) {
      if (routeTable == null) {
         loadTable();
      }

      // The templates are copied entry by entry, so later changes to an actor leave the shared
      // tables untouched.
      int var2 = spriteTemplates[var0][0].length;
      var1.levelValues = new int[var2];

      int var3;
      for(var3 = 0; var3 < var2; ++var3) {
         var1.levelValues[var3] = spriteTemplates[var0][0][var3];
      }

      // Ammo is the scaled value plus a tenth of it, so 200 gives 220.
      var1.ammo = var1.getScaledLevelValue() + var1.getScaledLevelValue() / 10;
      var2 = spriteTemplates[var0][1].length;
      var1.weights = new int[var2];

      for(var3 = 0; var3 < var2; ++var3) {
         var1.weights[var3] = spriteTemplates[var0][1][var3];
         if (var1.weights[var3] == 0) {
            // A zero weight in the data means the 5000 default.
            var1.weights[var3] = 5000;
         }
      }

      var1.baseDamage = routeTable[var0][7];
      var1.baseRate = routeTable[var0][9];
      var1.energy = routeTable[var0][10];
      var1.damage = Labels.defaultDamage;
      var2 = 12;
      var1.animFrames = new int[var2];

      // Copies indices 12 to 23, so the last frame entry is the byte that was stored times ten.
      for(var3 = 0; var3 < var2; ++var3) {
         var1.animFrames[var3] = routeTable[var0][var3 + 12];
      }

      var1.reset(0, 0, 0, 0, 0);
   }

   private static int getStatOne(int var0) {
      return routeTable[tileAt(var0, 0)][1];
   }

   private static int getStatTwo(int var0) {
      return routeTable[tileAt(var0, 0)][2];
   }

   private static int getStatThree(int var0) {
      return routeTable[tileAt(var0, 0)][3];
   }

   private static int getStatFive(int var0) {
      return routeTable[tileAt(var0, 0)][5];
   }

   private static int keyToDirection(int var0) {
      switch(var0) {
      case 38:
         return 0;
      case 40:
         return 1;
      case 42:
         return 5;
      case 44:
         return 2;
      case 46:
         return 4;
      case 48:
         return 3;
      default:
         // Unknown codes fall back to 0, the same as 38.
         return 0;
      }
   }

   static Actor findById(int var0) {
      for(int var1 = 0; var1 < actors.length; ++var1) {
         if (actors[var1].kind == var0) {
            return actors[var1];
         }
      }

      // The first actor of that kind wins. Null means no match.
      return null;
   }

   private static void allocSprites() {
      int var0 = levelData[difficultyIndex[0]][stageIndex2[0]][16];
      if (gameMode == 6) {
         var0 = 2;
      }

      // Mode 6 always uses two slots. The last slot isn't filled here, and assignSlots also stops
      // one short.
      actors = new Actor[var0];

      for(int var1 = 0; var1 < actors.length - 1; ++var1) {
         actors[var1] = new Actor();
      }

   }

   private static void assignSlots() {
      if (barTimers != null) {
         barTimers = null;
      }

      barTimers = new int[10];

      int var0;
      for(var0 = 0; var0 < barTimers.length; ++var0) {
         barTimers[var0] = -1;
      }

      // Entry 0 holds menuIndex, so that choice is never handed to an actor. A value of -1 marks
      // an unused entry.
      barTimers[0] = menuIndex;
      choiceCount = 1;
      var0 = 0;

      while(var0 < actors.length - 1) {
         actors[var0].kind = var0;

         // retry until an unused slot is picked
         while(true) {
            int var5 = menuIndex;
            int var2 = 0;
            int var1;

            // Finds the row that holds menuIndex by subtracting row sizes. menuIndex must be below
            // the total of rowOffsets, or -1 indexes rowOffsets next.
            while(true) {
               if (var2 >= slotLayout.length) {
                  var1 = -1;
                  break;
               }

               short var15 = rowOffsets[var2];
               if (var5 < var15) {
                  var1 = var2;
                  break;
               }

               var5 -= var15;
               ++var2;
            }

            int var6 = var1;
            short var7 = rowOffsets[var6];
            int var8 = 0;

            // var8 is the first index of the chosen row, counted across all earlier rows.
            for(int var3 = 0; var3 < var6; ++var3) {
               var8 += rowOffsets[var3];
            }

            int var9 = 0;
            int[] var10 = new int[var7];
            // With a group filter, only columns whose tile property 8 matches are kept as
            // candidates.
            if (groupFilter(currentRow[0]) != -1) {
               for(int var4 = 0; var4 < var7; ++var4) {
                  if (tileAt(var4 + var8, 8) == groupFilter(currentRow[0])) {
                     var10[var9++] = var4;
                  }
               }
            } else {
               for(var9 = 0; var9 < var7; ++var9) {
                  var10[var9] = var9;
               }
            }

            int var11 = var10[GameCanvas.randomRange(0, 6)];
            boolean var12 = false;

            for(int var16 = 0; var16 < barTimers.length; ++var16) {
               if (barTimers[var16] == var11) {
                  var12 = true;
                  break;
               }
            }

            int var13 = -1;
            if (!var12) {
               var13 = var11;
               barTimers[choiceCount] = var11;
               ++choiceCount;
            }

            int var14 = var13;
            actors[var0].originY = var14;
            if (actors[var0].originY != -1) {
               actors[var0].group = getStatOne(var14);
               actors[var0].scoreThree = getStatTwo(var14);
               actors[var0].label = GameCanvas.textFor(getStatFive(var14));
               actors[var0].hitCount = keyToDirection(actors[var0].group);
               actors[var0].activate(var0);
               // Mode 6 still sets each actor up fully but leaves it inactive.
               if (gameMode == 6) {
                  actors[var0].active = false;
               }

               ++var0;
               break;
            }
         }
      }
   }

   private static void initPlayerSprites() {
      player.scoreFour = 0;
      sprites[mainUnitId].selectAnimation(0);
      sprites[mainUnitId].setRange(0, 1, 127);
      player.cycleLength = sprites[mainUnitId].animationLength(3);
      player.cycleDiv = 1;

      int var0;
      for(var0 = 0; var0 < 10; ++var0) {
         Effects.loadFrame(mainUnitId, var0, 4);
      }

      Effects.loadSequence(mainUnitId, 4, 4);

      for(var0 = 43; var0 <= 48; ++var0) {
         Effects.loadFrame(mainUnitId, var0, 4);
      }

      Effects.loadFrame(mainUnitId, 23, 4);
      Effects.loadSequence(mainUnitId, 2, 4);
      Effects.loadSequence(mainUnitId, 5, 4);
      Actor.spriteSheet = sprites[mainUnitId];
      // These are statics shared by every Actor, so they hold for all actors at once.
      Actor.clock = sprites[49];
      Actor.animFrameMax = sprites[mainUnitId].animationLength(2);
      Actor.bigEffectSprites = sprites[54];
      Actor.aimLayer = new ActionTimer(mainUnitId, 2, Labels.defaultTiming, 1, false);
      Actor.cursorLayer = new TimedSprite(50, 0, Labels.defaultTiming, 1, false);
   }

   private static void refreshSprites() {
      int var0;
      int var1;
      for(var0 = 0; var0 < actors.length; ++var0) {
         // The player's group is skipped because initPlayerSprites already loaded its frames.
         if ((var1 = actors[var0].group) != mainUnitId) {
            actors[var0].scoreFour = 0;
            actors[var0].cycleLength = sprites[var1].animationLength(3);
            actors[var0].cycleDiv = 1;
            sprites[actors[var0].group].setRange(0, 1, 127);
            Effects.loadFrameWithFlag(var1, 5, 4, true);
            Effects.loadFrameWithFlag(var1, 2, 4, true);
         }
      }

      for(var0 = 0; var0 < tileCount(); ++var0) {
         if ((var1 = getStatOne(var0)) != mainUnitId) {
            clearButton(var1);
         }
      }

   }

   private static void resetGroup() {
      int var0;
      int var1;
      for(var0 = 0; var0 < activeIds.length; ++var0) {
         var1 = sprites[activeIds[var0]].frameCount();

         for(int var2 = 0; var2 < var1; ++var2) {
            Effects.loadFrame(activeIds[var0], var2, 4);
         }
      }

      for(var0 = 0; var0 < activeIds.length; ++var0) {
         clearButton(activeIds[var0]);
      }

   }

   private static void loadAllSprites() {
      markDirty(mainUnitId);
      markDirty(49);
      markDirty(54);
      markDirty(30);
      markDirty(31);
      markDirty(32);
      markDirty(59);
      markDirty(13);
      markDirty(14);
      markDirty(11);
      if (gameMode == 6) {
         markDirty(12);
      }

      markDirty(29);
      markDirty(25);
      // Loaded only if not already present, so an existing copy is kept across reloads.
      if (sprites[24] == null) {
         markDirty(24);
      }

      markDirty(26);
      markDirty(27);
      markDirty(53);
      markDirty(28);

      for(int var0 = 0; var0 < activeIds.length; ++var0) {
         markDirty(activeIds[var0]);
      }

      if (difficultyBytes[0] == 4) {
         markDirty(36);
      }

      for(int var1 = 0; var1 < tileCount(); ++var1) {
         markDirtyWithFlags(getStatOne(var1), 1, false, false);
      }

      markDirty(56);
      if (sprites[3] == null) {
         markDirty(3);
      }

      // A negative index means there is no such sprite to load.
      if (bgSpriteA >= 0) {
         markDirty(bgSpriteA);
      }

      if (bgIndex >= 0) {
         markDirty(bgIndex);
      }

      if (altUnit >= 0) {
         markDirty(altUnit);
      }

   }

   private static void releaseResource(AppState var0) {
      if (var0 != null) {
         var0.sequence = null;
      }

   }
}
