public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {

   static int mode;

   // Blank pixels used to pad the row buffer outside the drawn span
   private static int[] off = new int[blankRowLength = GameConfig.screenWidth];

   private static boolean objectExists;

   private static String text;

   private static int[] imgDims = {14, 14, 14, 14};

   private static int[] imgIndexTables = {170, 171, 172, 173};

   private static int[] imgOffTables = {197, 30, 193, 192, 157};

   static int[] nEnt;

   private static int clipWidth;

   private static int clipHeight;

   static int centerX;

   private static int footerY;

   private static int imageWidth;

   private static int height;

   private static ImageOps[] imgs;

   private static boolean redrawBg;

   static int baseHeight;

   static int edgeInset;

   static byte[] segmentFlags;

   static int[] frameIndices;

   private static boolean menuFlag;

   /**
    * Phase 0 sets up, phase 1 reads a released key, phase 2 paints. The paint runs only after
    * setup or a canvas repaint, so an unchanged screen is not redrawn every frame.
    */
   private static void drawMessage(int phase) {
      if (phase == 0) {
         setSoftKeys(0, -1);
         redrawBg = true;
      }

      if (phase == 1 && GameCanvas.findReleasedKey() == 18) {
         pushHistory(46);
      }

      if (phase == 2 && (redrawBg | GameCanvas.repainted)) {
         redrawBg = false;
         GameCanvas.currentGraphics.setColor(0);
         GameCanvas.currentGraphics.fillRect(0, 0, clipWidth, clipHeight);
         String message = GameCanvas.getStringAt(186);
         imgs[2].selectFont(1);
         short[] lines = imgs[2].layoutText(message, 281);
         imgs[2].drawLines(GameCanvas.currentGraphics, message, lines, centerX, footerY, 0, -1, 3, -1);
      }
   }

   /**
    * Phase 3 adds the same five text ids again with other second arguments; phases 4 and 5 show
    * and hide the loader.
    */
   private static void setupMainMenu(int phase) {
      if (phase == 0) {
         restartMusic();
         setSoftKeys(-1, -1);
         GameCanvas.addMenuItem(false, 116, 1);
         GameCanvas.addMenuItem(false, 102, 3);
         GameCanvas.addMenuItem(false, 104, 4);
         GameCanvas.addMenuItem(false, 98, 2);
         GameCanvas.addMenuItem(false, 103, 5);
         menuFlag = false;
         finishRun();
         Loader.startLoad(GameCanvas.getStringAt(149), 0);
      }

      if (phase == 3) {
         GameCanvas.addMenuItem(false, 116, 8);
         GameCanvas.addMenuItem(false, 102, 10);
         GameCanvas.addMenuItem(false, 104, 12);
         GameCanvas.addMenuItem(false, 98, 14);
         GameCanvas.addMenuItem(false, 103, 11);
      }

      if (phase == 1 && Loader.isAvailable(keyToAction(GameCanvas.findReleasedKey()))) {
         clearLevelBits(6);
      }

      // Any error from painting is caught here, so it never leaves this method.
      if (phase == 2) {
         try {
            Loader.paint(GameCanvas.currentGraphics);
         } catch (Throwable e) {
         }
      }

      if (phase == 4) {
         Loader.setHidden(false);
      }

      if (phase == 5) {
         Loader.setHidden(true);
      }
   }

   /**
    * Keys 5 and 18 map to the same action; unlisted keys give 0.
    */
   private static int keyToAction(int k) {
      switch (k) {
         case 1:
            return 21;
         case 2:
            return 32;
         case 3:
            return 23;
         case 4:
            return 24;
         case 5:
         case 18:
            return 25;
         case 19:
            return 26;
         default:
            return 0;
      }
   }

   /**
    * Same phase layout as the main menu, but phase 0 resets the loader instead of finishing the
    * run.
    */
   private static void setupOptionsMenu(int phase) {
      if (phase == 0) {
         restartMusic();
         setSoftKeys(-1, -1);
         GameCanvas.addMenuItem(false, 50, 1);
         GameCanvas.addMenuItem(false, 52, 3);
         GameCanvas.addMenuItem(false, 54, 4);
         GameCanvas.addMenuItem(false, 56, 2);
         GameCanvas.addMenuItem(false, 53, 5);
         Loader.reset();
      }

      if (phase == 3) {
         GameCanvas.addMenuItem(false, 50, 8);
         GameCanvas.addMenuItem(false, 52, 10);
         GameCanvas.addMenuItem(false, 54, 12);
         GameCanvas.addMenuItem(false, 56, 14);
         GameCanvas.addMenuItem(false, 53, 11);
      }

      if (phase == 1 && Loader.isAvailable(keyToAction(GameCanvas.findReleasedKey()))) {
         clearLevelBits(6);
      }

      if (phase == 2) {
         try {
            Loader.paint(GameCanvas.currentGraphics);
         } catch (Throwable e) {
         }
      }

      if (phase == 4) {
         Loader.setHidden(false);
      }

      if (phase == 5) {
         Loader.setHidden(true);
      }
   }

   /**
    * Appends a four-int record to nEnt: packed header, x, y, z.
    */
   static void addSprite(int spriteId, int data, int x, int y, int z) {
      if (nEnt == null) {
         nEnt = new int[4];
      } else {
         nEnt = growArray(nEnt, 4);
      }

      // slot is the index of the record's first int. The claimed timer keeps it as its tag to find
      // the record again.
      int slot = nEnt.length - 4;
      int tableIdx;
      // Ids 2 to 5 claim an idle skill timer; any other id stores timer index 0.
      switch (spriteId) {
         case 2:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(32, 0, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         case 3:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(32, 0, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         case 4:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(30, 8, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         case 5:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(27, 0, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         default:
            tableIdx = 0;
            break;
      }

      // Packed as: sprite id (8 bits), timer index (8 bits), data (16 bits)
      nEnt[slot] = (spriteId & 255) << 24 | (tableIdx & 255) << 16 | data & '\uffff';
      nEnt[slot + 1] = x;
      nEnt[slot + 2] = y;
      nEnt[slot + 3] = z;
   }

   /**
    * Returns a copy lengthened by len, with the new tail set to -1. A null old gives len entries,
    * all -1. For example, growing {7, 8} by 4 gives {7, 8, -1, -1, -1, -1}.
    */
   static int[] growArray(int[] old, int len) {
      int[] grown;
      if (old == null) {
         grown = new int[len];
      } else {
         // A negative len shortens the copy, never below zero length, and no entries are set to
         // -1.
         grown = new int[Math.max(0, old.length + len)];
         int count = Math.min(grown.length, old.length);

         try {
            GameCanvas.copyArray(old, 0, grown, 0, count);
         } catch (Exception e) {
         }
      }

      for (int k = grown.length - 1; k >= grown.length - len; k--) {
         grown[k] = -1;
      }

      return grown;
   }

   /**
    * Returns a copy without the four ints starting at index len. Returns null if old is null,
    * shorter than four, or len lies outside it.
    */
   static int[] removeQuad(int[] old, int len, int reserved) {
      if (old != null && len >= 0 && len < old.length && 4 <= old.length) {
         int[] shrunk = new int[Math.max(0, old.length - 4)];
         for (int k = 0; k < len; k++) {
            shrunk[k] = old[k];
         }

         for (int k = len + 4; k < old.length; k++) {
            shrunk[k - 4] = old[k];
         }

         return shrunk;
      }
      return null;
   }

   /**
    * Puts v before the first element smaller than it and shifts the rest right. The length stays
    * the same, so the last element drops off: {9, 5, 2} with 6 becomes {9, 6, 5}.
    */
   static void insertSorted(int[] values, int v) {
      int pos = 0;

      for (int k = 0; k < values.length; k++) {
         if (v > values[k]) {
            pos = k;
            break;
         }
      }

      for (int k = values.length - 1; k > pos; k--) {
         values[k] = values[k - 1];
      }

      values[pos] = v;
   }

   /**
    * Bit 0 of segmentFlags[y] moves the left edge inward by edgeInset. With baseHeight 10 and
    * edgeInset 3, a set bit gives -7 and a clear one -10.
    */
   static int leftEdge(int y) {
      int bit = segmentFlags[y] & 1;
      return -baseHeight + bit * edgeInset;
   }

   /**
    * Bit 1 moves the right edge inward the same way: 7 when set, 10 when clear.
    */
   static int rightEdge(int y) {
      int bit = segmentFlags[y] >> 1 & 1;
      return baseHeight - bit * edgeInset;
   }

   // Draws a textured trapezoid from row tx to row ty, whose left edge runs from x0 to x1
   // and right edge from y0 to y1, building each row in the line buffer before blitting it.
   private static void drawTexturedSpan(int[] texture, int tx, int ty, int x0, int y0, int x1, int y1, int v, int tx0,
         int ty0) {
      // Needs a non-empty row range, and each edge pair must have its left end at or before its
      // right end; otherwise nothing is drawn.
      if (tx < ty && x0 <= y0 && x1 <= y1) {
         int screenW = GameConfig.screenWidth;
         int screenH = GameConfig.screenHeight;
         // A shape wholly above or below the screen draws nothing.
         if (ty > 0 && tx < screenH) {
            int texW = imageWidth;
            int texH = height;
            if (x0 <= y0 && x1 <= y1) {
               int rows;
               int span = rows = ty - tx;
               int texEnd;
               // The texture row advances by vStep per screen row in fixed point, so a
               // 14-texel-tall image spread over 28 rows steps half a texel per row.
               int vStep = (texEnd = texH << GameConfig.fixedShift) / span;
               int vPos = 0;
               int leftDelta = x1 - x0;
               int rightDelta = y1 - y0;
               int leftStep = (leftDelta << GameConfig.fixedShift) / span;
               int rightStep = (rightDelta << GameConfig.fixedShift) / span;
               int leftPos = x0 << GameConfig.fixedShift;
               int rightPos = y0 << GameConfig.fixedShift;
               // Rows above the screen are skipped by advancing both edges and the texture row by
               // the same count, so the visible part keeps the slopes of the whole shape.
               if (tx < 0) {
                  int skip = 0 - tx;
                  if ((rows = span - skip) <= 0) {
                     return;
                  }
                  // If skipping the hidden rows carries the texture past its last row, nothing is
                  // left to draw.
                  if ((vPos = 0 + vStep * skip) < 0 || vPos >= texEnd) {
                     return;
                  }
                  leftPos += leftStep * skip;
                  rightPos += rightStep * skip;
                  x0 = GameCanvas.roundFixed(leftPos);
                  y0 = GameCanvas.roundFixed(rightPos);
                  tx = 0;
               }
               int texRow;
               if ((texRow = GameCanvas.roundFixed(vPos)) >= 0 && texRow < texH) {
                  // Rows below the screen only shorten the row count. The bottom ends of both
                  // edges are pulled back along their slopes, so minX and maxX bound only the
                  // visible rows.
                  if (ty > screenH) {
                     int cut = ty - screenH;
                     if ((rows -= cut) <= 0) {
                        return;
                     }
                     x1 = GameCanvas.roundFixed((x1 << GameConfig.fixedShift) - leftStep * cut);
                     y1 = GameCanvas.roundFixed((y1 << GameConfig.fixedShift) - rightStep * cut);
                     ty = screenH;
                  }
                  int minX = x0 <= x1 ? x0 : x1;
                  int maxX = y0 >= y1 ? y0 : y1;
                  if (minX < screenW && maxX > 0) {
                     if (minX < 0) {
                        minX = 0;
                     }
                     if (maxX > screenW) {
                        maxX = screenW;
                     }
                     int width;
                     if ((width = maxX - minX) <= 0) {
                        return;
                     }
                     int left = GameCanvas.roundFixed(leftPos);
                     int right = GameCanvas.roundFixed(rightPos);
                     int offset = 0;
                     int[] buffer = frameIndices;
                     // If the left edge ends at or past maxX, or the right edge ends at or before
                     // minX, the shape leaves the box for good, so the remaining rows are dropped
                     // from the blit instead of drawn.
                     int endsLeft = y1 <= minX ? 1 : 0;
                     int endsRight = x1 >= maxX ? 1 : 0;
                     // Below two thirds of a texel per pixel the texture is magnified, and the
                     // loop that caches the current colour is used.
                     int magnifyLimit = (GameCanvas.fixedScale << 1) / 3;
                     // Each row takes exactly width entries of frameIndices starting at offset,
                     // matching the scan length drawRgb reads with.
                     for (int row = tx; row < ty; row++) {
                        if (left >= maxX) {
                           if (endsRight != 0) {
                              rows -= ty - row;
                              break;
                           }
                        } else if (right <= minX) {
                           if (endsLeft != 0) {
                              rows -= ty - row;
                              break;
                           }
                        } else if (left < right) {
                           int uPos = 0;
                           int out = offset;
                           int texIdx = texRow * texW;
                           int uStep;
                           int magnified = (uStep = (texW << GameConfig.fixedShift) / (right - left)) < magnifyLimit ? 1 : 0;
                           // A left end clipped by the box skips the texels it would have covered.
                           // A left end inside the box pads the gap with blank pixels from off.
                           // The gap is always shorter than width, so it fits in off.
                           if (left != minX) {
                              if (left < minX) {
                                 uPos = 0 + uStep * (minX - left);
                                 left = minX;
                              } else {
                                 int gap = left - minX;
                                 out += gap;
                                 System.arraycopy(off, 0, buffer, offset, gap);
                              }
                           }
                           // The right end is clipped to the box or padded with blanks up to maxX,
                           // so every row fills all width entries.
                           if (right != maxX) {
                              if (right > maxX) {
                                 right = maxX;
                              } else {
                                 System.arraycopy(off, 0, buffer, offset + right - minX, maxX - right);
                              }
                           }
                           if (magnified != 0) {
                              // Texels repeat across several pixels, so cache the current one
                              int lastU = 0;
                              int color = texture[texIdx];
                              for (; left < right; left++) {
                                 int u = uPos >> GameConfig.fixedShift;
                                 if (lastU != u) {
                                    texIdx += u - lastU;
                                    color = texture[texIdx];
                                    lastU = u;
                                 }
                                 buffer[out] = color;
                                 out++;
                                 uPos += uStep;
                              }
                           } else {
                              for (; left < right; left++) {
                                 buffer[out] = texture[texIdx + (uPos >> GameConfig.fixedShift)];
                                 out++;
                                 uPos += uStep;
                              }
                           }
                        }
                        offset += width;
                        leftPos += leftStep;
                        rightPos += rightStep;
                        vPos += vStep;
                        left = leftPos >> GameConfig.fixedShift;
                        right = rightPos >> GameConfig.fixedShift;
                        texRow = vPos >> GameConfig.fixedShift;
                     }
                     // rows can reach zero when the shape leaves the box early; then nothing is
                     // blitted.
                     if (rows > 0) {
                        GameCanvas.drawRgb(GameCanvas.currentGraphics, buffer, 0, width, minX, tx, width, rows,
                              true, true, 0);
                     }
                     return;
                  }
                  return;
               }
               return;
            }
            return;
         }
         return;
      }
   }
}
