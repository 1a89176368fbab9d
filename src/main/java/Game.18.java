import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {

   static int screenMode;
   private static boolean paused;
   private static String[] labels;
   static int menuIndex;
   private static String caption;
   private static String message;
   private static int[] offsetsX;
   private static int[] offsetsY;
   private static int dialogId;
   private static int[] scoreTable;
   private static int[] timeTable;
   private static int[] rankTable;
   static int TICK_RATE;
   static int animFrame;
   private static int elapsedTime;
   private static int bestTime;
   private static int summaryDialog;
   private static int scoreValue;
   private static int rankFrame;
   static boolean dialogOpen;
   private static int resultDialog;
   private static int bonusValue;
   private static int recordTime;
   private static byte[] difficultyIndex;
   private static byte[] flagBytes;
   private static byte[] stageIndex;
   static int gameMode;
   private static StringBuffer textBuffer;
   private static int hudFlags;
   private static int lastPlayerState;
   private static int fadeAmount;
   private static int fadePercent;
   private static int phase;
   private static short[][][] spriteData;
   private static int[] messageQueue;
   private static int splitIndex;
   private static int splitTimer;
   private static int diffIndex;
   private static int diffTimer;
   private static int keyframeCount;
   private static short[] keyframeTimes;
   private static int colorValue;
   private static int baseY;
   private static int meterValue;
   private static ImageOps[] widgets;
   static ImageOps[] sprites;
   static int gridWidth;
   static int trackLength;
   static int[][][] levelData;
   private static int[] measureBuf;
   static Actor player;
   static Actor[] actors;
   static int frameDelta;
   private static int blinkTime;
   private static boolean blinkOn;
   private static int blinkInterval;

   private static void drawHud3() {
      moveOrigin(0, 0);
      // Phase 0 draws no HUD at all.
      if(phase == 0) {
         return;
      }

      // actor markers and player icons
      if((hudFlags & 1) != 0 && gameMode != 6) {
         for(int index = 0; index < actors.length; ++index) {
            Actor actor = actors[index];
            int frame = actor.originY;
            int y = 50 + index * 38;
            // Actors in state 0 show their hit count instead of originY as the frame. Rows are 38
            // px apart from y 50.
            if(actor.state == 0) {
               frame = actor.hitCount;
            }

            sprites[58].draw(currentGraphics, frame, y, 1, 0, 0, 0);
         }

         int top;
         // Screens 41 and 42 anchor the player icons to the clip bottom instead of baseY.
         if(screenMode != 42 && screenMode != 41) {
            top = baseY;
         } else {
            top = ButtonLayout.clipBottom;
         }

         int left = ButtonLayout.baseline;
         sprites[11].draw(currentGraphics, player.distance, left, top, 0, 0, 0);
         sprites[14].draw(currentGraphics, player.distance + 17, left, top, 0, 0, 0);
      }

      // combo counter box
      if((hudFlags & 512) != 0) {
         widgets[2].setStyle(0);
         widgets[2].setText(getStringAt(45), null);
         widgets[2].drawText(currentGraphics, getStringAt(45), 315 - ImageOps.textOffset, 6, 20, true);
         currentGraphics.setColor(16777215);
         currentGraphics.fillRect(255, 25, 60, 36);
         currentGraphics.setColor(0);
         currentGraphics.fillRect(257, 27, 56, 32);
         // formatTime and formatNumber write into the shared textBuffer, so each result must be
         // read before the next format call.
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(player.combo);
         textBuffer.append("/");
         textBuffer.append(levelData[difficultyIndex[0]][stageIndex[0]][1]);
         widgets[2].setStyle(0);
         widgets[2].drawText(currentGraphics, textBuffer.toString(), 285, 43, 3, true);
      }

      // lap counter
      if((hudFlags & 8) != 0 && gameMode != 6) {
         int kr = ButtonLayout.clipRight;
         int kb;
         // The lap is clamped to 1..gridWidth before picking frame lap - 1, so a player with 0
         // cycles shows lap 1.
         if((kb = player.cycles) == 0) {
            kb = 1;
         } else if(player.cycles > gridWidth) {
            kb = gridWidth;
         }

         sprites[11].draw(currentGraphics, kb - 1, kr, 60, 0, 0, 0);
         currentGraphics.setColor(16777215);
         fillRect(currentGraphics, kr - 13 - colorValue - 8, 45, colorValue + 8, 18);
         fillRect(currentGraphics, kr + 13, 45, 24, 18);
         drawGradient(kr - 13 - colorValue - 8 + 2, 47, colorValue + 8 - 4, 14, 10271218, 2712751, 32);
         drawGradient(kr + 13 + 2, 47, 20, 14, 10271218, 2712751, 32);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, getStringAt(30), kr - 13 - colorValue - 8 + 4, 49, 20, true);
         widgets[2].drawText(currentGraphics, new StringBuffer().append("/").append(gridWidth).toString(), kr + 13 + 4, 49, 20, true);
      }

      // combo meter, moving one step per frame towards the player's combo
      if((hudFlags & 524288) != 0 && gameMode != 6) {
         int kb = HudLayout.meterY;
         if(screenMode == 42 || screenMode == 41 || screenMode == 33) {
            kb = HudLayout.altMeterY;
            if(screenMode == 33) {
               kb = HudLayout.meterY;
            }
         }

         if(meterValue != player.combo) {
            meterValue += player.combo - meterValue > 0 ? 1 : -1;
         }

         sprites[11].draw(currentGraphics, 6, 10, kb + 18, 0, 0, 0);
         // A meter value of 10 fills 66 px, and 5 fills 33 px. The clip must be reset to the full
         // screen afterwards, or everything drawn later is cut to the bar.
         int fillWidth = meterValue * 66 / 10;
         setClipRect(currentGraphics, 10, kb + 18, fillWidth, 10);
         sprites[11].draw(currentGraphics, 7, 10, kb + 18, 0, 0, 0);
         setClipRect(currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         sprites[29].draw(currentGraphics, 17, 10, kb, 0, 0, 0);
         widgets[2].setStyle(0);
         widgets[2].drawText(currentGraphics, new StringBuffer().append("X ").append(player.combo).toString(), 30, kb + 6, 20, true);
      }

      if((hudFlags & 64) != 0) {
         drawLevelRows();
      }

      if((hudFlags & 128) != 0) {
         drawCharRows();
      }

      if((hudFlags & 256) != 0 && screenMode == 42) {
         sprites[13].draw(currentGraphics, 3, 110, 70, 0, 0, 0);
         formatTime(elapsedTime, true, true, false);
         String g = textBuffer.toString();
         // The formatted time is split at its '.'. Here the point starts the second piece, while
         // the two blocks below keep it with the first.
         int kv = g.indexOf(46);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, g.substring(0, kv), 125, 75, 20, true);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, g.substring(kv), 173, 75, 20, true);
      }

      if((hudFlags & 1024) != 0 && screenMode == 42) {
         sprites[13].draw(currentGraphics, 3, 110, 70, 0, 0, 0);
         formatTime(bestTime, true, true, false);
         String gx = textBuffer.toString();
         int kv = gx.indexOf(46);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, gx.substring(0, kv + 1), 125, 75, 20, true);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, gx.substring(kv + 1), 173, 75, 20, true);
      }

      if((hudFlags & 2048) != 0) {
         drawDialog(dialogId, summaryDialog);
      }

      if((hudFlags & 4096) != 0 && screenMode == 42) {
         // The first character of string 81 is passed as the separator.
         char separator = getStringAt(81).toCharArray()[0];
         formatNumber(scoreValue, separator, false);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, new StringBuffer().append(getStringAt(48)).append(textBuffer.toString()).toString(), GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 55, 17, true);
      }

      if((hudFlags & 131072) != 0) {
         if(screenMode == 42) {
            if(dialogOpen) {
               // On screen 42 with a dialog open, the whole screen is filled with tiles before the
               // rank sprite is drawn on top.
               fillTileColor(Integer.MIN_VALUE);
               GameCanvas.fillTiled(currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            }

            sprites[36].draw(currentGraphics, rankFrame, 160, 60, 0, 0, 0);
         }

         drawDialog(dialogId, resultDialog);
      }

      if((hudFlags & 262144) != 0 && screenMode == 42) {
         char separator = getStringAt(81).toCharArray()[0];
         formatNumber(bonusValue, separator, false);
         String text = new StringBuffer().append(getStringAt(48)).append(textBuffer.toString()).toString();
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, text, GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 35, 17, true);
      }

      if((hudFlags & 8192) != 0 && screenMode == 42) {
         sprites[13].draw(currentGraphics, 3, 110, 70, 0, 0, 0);
         formatTime(recordTime, true, true, false);
         String g1 = textBuffer.toString();
         int kx = g1.indexOf(46);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, g1.substring(0, kx + 1), 125, 75, 20, true);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, g1.substring(kx + 1), 173, 75, 20, true);
      }

      // split time and its difference, each shown for 50 frames
      if((hudFlags & 65536) != 0) {
         if(splitIndex >= 0) {
            formatTime(messageQueue[splitIndex], true, true, false);
            widgets[2].setStyle(1);
            widgets[2].drawText(currentGraphics, textBuffer.toString(), 145, 110, 24, true);
            ++splitTimer;
            // The text is drawn while the timer goes from 0 to 50 and cleared on the draw after
            // that, which is 51 frames. An index of -1 means nothing is shown.
            if(splitTimer > 50) {
               splitTimer = 0;
               splitIndex = -1;
            }
         }

         if(diffIndex >= 0) {
            // The difference always comes out as final minus non-final: when the final time was
            // stored first (flag 1) the subtraction runs the other way and is negated. The style
            // only records which one came first.
            int ex = messageQueue[diffIndex + 1] - messageQueue[diffIndex];
            if(messageQueue[diffIndex + 2] > 0) {
               ex = -ex;
               widgets[2].setStyle(2);
            } else {
               widgets[2].setStyle(0);
            }

            formatTime(ex, true, true, true);
            widgets[2].drawText(currentGraphics, textBuffer.toString(), 145, 130, 24, true);
            ++diffTimer;
            if(diffTimer > 50) {
               diffTimer = 0;
               diffIndex = -1;
            }
         }
      }

      // current action icon, blinking last move and event label
      if((hudFlags & 1048576) != 0) {
         int action = player.action;
         int kx = player.action;
         int kx4 = player.lastMove;
         boolean showLabel = gameMode != 6;
         int kb = 55;
         if(!showLabel) {
            kb = 105;
         }

         if(action != -1) {
            sprites[25].draw(currentGraphics, 18, 18, kb, 0, 0, 0);
            // Action 8 takes its icon from the item table by hit count instead of using the action
            // number as the frame.
            if(kx == 8) {
               kx = ItemTable.iconFrames[player.hitCount];
            }

            sprites[25].draw(currentGraphics, kx, 18, kb, 0, 0, 0);
            if(player.lastFrame <= 0 && showLabel) {
               widgets[2].setStyle(0);
               // Action labels are string ids offset by 82.
               widgets[2].drawText(currentGraphics, getStringAt(action + 82), ButtonLayout.clipRight + 35, 65, 24, true);
            }
         } else if(kx4 != -1 && player.cooldown > 0) {
            int moveFrame = kx4;
            sprites[25].draw(currentGraphics, 18, 18, kb, 0, 0, 0);
            // The last move blinks, drawn only on odd animation frames.
            if((animFrame & 1) == 1) {
               if(moveFrame == 8) {
                  moveFrame = ItemTable.iconFrames[player.hitCount];
               }

               sprites[25].draw(currentGraphics, moveFrame, 18, kb, 0, 0, 0);
               if(showLabel) {
                  widgets[2].setStyle(0);
                  widgets[2].drawText(currentGraphics, getStringAt(kx4 + 82), ButtonLayout.clipRight + 35, 65, 24, true);
               }
            }

            // The cooldown only drains while this HUD block is enabled and a last move is showing,
            // so the HUD drives its countdown.
            player.cooldown -= frameDelta;
         }

         if(player.lastEvent != -1 && showLabel) {
            // Events 3, 4 and 5 pick strings 82, 85 and 88, and any other event falls back to 82.
            int var18 = 82;
            switch(player.lastEvent) {
            case 3:
               var18 = 82;
               break;
            case 4:
               var18 = 85;
               break;
            case 5:
               var18 = 88;
               break;
            default:
               break;
            }

            widgets[2].setStyle(0);
            widgets[2].drawText(currentGraphics, getStringAt(var18), ButtonLayout.clipRight + 35, 65, 24, true);
         }
      }

   }

   static int measureSpriteWidth(ImageOps sprite, int id, int frame, int x, int y) {
      int start = frame + 0;
      sprite.draw(currentGraphics, start, x, y, 0, 0, 0);
      sprite.measure(measureBuf, start, 0, 0, 0);
      // The frame is drawn as a side effect. The width is the sum of the magnitudes of measure
      // entries 0 and 2.
      return Math.abs(measureBuf[0]) + Math.abs(measureBuf[2]);
   }

   private static boolean isFinished(int score) {
      return 2 == phase;
   }

   private static void setPhase(int value) {
      // Phases 0 and 1 start a full fade, and phase 2 clears it.
      switch(value) {
      case 0:
      case 1:
         fadePercent = 100;
         fadeAmount = 800;
         break;
      case 2:
         fadePercent = 0;
         fadeAmount = 0;
         break;
      default:
         break;
      }

      phase = value;
   }

   private static void updatePhase(int dt) {
      if(player.animFrame2 != lastPlayerState) {
         lastPlayerState = player.animFrame2;
      }

      switch(phase) {
      case 1:
         fadeAmount -= dt;
         // The fade runs over 800 time units. For example, 400 left gives 50 percent. On reaching
         // zero it moves to phase 2 and returns.
         fadePercent = 100 * fadeAmount / 800;
         if(fadeAmount <= 0) {
            fadeAmount = 0;
            setPhase(2);
            return;
         }
         break;
      case 2:
         if((hudFlags & 4) != 0) {
            if(blinkTime > 0) {
               blinkTime -= dt;
               // While the interval is still running, blinkOn stays unchanged. It flips only when
               // the interval runs out, and blinkTime counts down either way.
               if(blinkInterval > 0) {
                  blinkInterval -= dt;
                  return;
               }

               blinkOn = !blinkOn;
               blinkInterval = HudLayout.blinkPeriod;
            }
         }
         break;
      default:
         break;
      }

   }

   // binary search for the key of a column on the given lap
   static final int findTileIndex(int row, int col) {
      if(spriteData == null) {
         return -1;
      } else if(spriteData[difficultyIndex[0]][stageIndex[0]] == null) {
         return -1;
      } else if(col >= 1 && col <= gridWidth) {
         // Keys fold the lap into the column, so the entries must be sorted ascending. For
         // example, trackLength 100, col 3 and row 5 search for 205. The index of the match is
         // returned, not its value.
         row += (col - 1) * trackLength;
         int lo = 0;
         int hi = spriteData[difficultyIndex[0]][stageIndex[0]].length - 1;
         int found = -1;

         while(lo <= hi) {
            // The shift binds looser than the minus, so this is lo + (hi - lo) / 2, which cannot
            // overflow.
            int mid = lo + (hi - lo >> 1);
            short value = spriteData[difficultyIndex[0]][stageIndex[0]][mid];
            if(value == row) {
               found = mid;
               break;
            }

            if(row > value) {
               lo = mid + 1;
               continue;
            }

            hi = mid - 1;
         }

         return found;
      } else {
         return -1;
      }
   }

   static final void recordSplit(int slot, int time, boolean isFinal) {
      if(messageQueue == null) {
         return;
      }

      // Each slot holds three ints: the first time stored, the second time, and a flag that is 1
      // if the first was final and -1 if not. A zero first entry means the slot is empty, so a
      // time of 0 is never kept.
      int base = slot * 3;
      if(messageQueue[base] == 0) {
         messageQueue[base] = time;
         if(isFinal) {
            messageQueue[base + 2] = 1;
            splitIndex = base;
            splitTimer = 0;
            return;
         }

         messageQueue[base + 2] = -1;
         return;
      }

      // A second time is kept only when it is of the other kind than the first: a non-final after
      // a final while the second entry is still empty, or a final after a non-final.
      if(!isFinal && messageQueue[base + 2] == 1 && messageQueue[base + 1] == 0 || isFinal && messageQueue[base + 2] != 1) {
         messageQueue[base + 1] = time;
         if(isFinal) {
            splitIndex = base + 1;
            splitTimer = 0;
         }

         diffIndex = base;
         diffTimer = 0;
      }

   }

   static int findKeyframe(int time, int begin) {
      // Times sit at every third short and must ascend. Returning early for times at or past the
      // last keyframe keeps the loop below from running off the end. For example, with times 0,
      // 100, 200 and time 150, the result is 1.
      if(time >= keyframeTimes[(keyframeCount - 1) * 3]) {
         return keyframeCount - 1;
      }

      // begin is only a hint. If its keyframe already lies after time, the walk restarts from the
      // first keyframe.
      if(keyframeTimes[begin * 3] > time) {
         begin = 0;
      }

      do {
         begin++;
         if(begin >= keyframeCount) {
            begin = 0;
         }
      } while(keyframeTimes[begin * 3] <= time);

      if(begin == 0) {
         return keyframeCount - 1;
      }

      return begin - 1;
   }

   static Actor findActorById(int id) {
      // Matches on the distance field and returns the first match, or null if none matches.
      for(int index = 0; index < actors.length; ++index) {
         if(actors[index].distance == id) {
            return actors[index];
         }
      }

      return null;
   }

   private static void drawLevelRows() {
      for(int index = 0; index < 3; ++index) {
         sprites[13].draw(currentGraphics, index + 0, 140, 10 + index * 15, 0, 0, 0);
         // Entries 1 to 3 of the level row are shown as scaled times here, and as plain numbers in
         // drawCharRows.
         formatTime(timeLimitScaled(levelData[difficultyIndex[0]][stageIndex[0]][index + 1]), true, true, false);
         widgets[2].setStyle(1);
         widgets[2].drawText(currentGraphics, textBuffer.toString(), 228, 10 + index * 15 + 2, 24, true);
      }

   }

   private static void drawCharRows() {
      for(int index = 0; index < 3; ++index) {
         sprites[13].draw(currentGraphics, index + 0, 140, 10 + index * 15, 0, 0, 0);
         char separator = getStringAt(81).toCharArray()[0];
         widgets[2].setStyle(1);
         formatNumber(levelData[difficultyIndex[0]][stageIndex[0]][index + 1], separator, false);
         widgets[2].drawText(currentGraphics, textBuffer.toString(), 208, 10 + index * 15 + 2, 24, true);
      }

   }
}
