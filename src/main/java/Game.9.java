public final class Game extends GameCanvas implements SpawnTables, ButtonLayout
{

	static int frameDelta;
	static short[] savedState;
	static int playingLevel = -1;
	private static int[] anim1Frames =
		{150, 35, 36, 33, 34, 82, 41};
	private static String label;
	private static int[] buttonCodes =
		{93, 94, 102, 98, 97, 96};
	private static int[] arrowCodes =
		{194, 195, 196, 198};
	private static int[] speedTable;
	private static int[] gravityTable;
	private static int[] poolB;
	private static int[] increments;
	private static boolean bonusUnlocked;
	private static int cursorStart;
	private static boolean atFirstItem;
	private static int cursorPos;
	private static int[][] levelData2;
	private static int[] anchorBuf;
	private static int scrollOffset;
	private static int pendingCount;

	//scroll
	private static int visibleRows;
	private static int visibleCursor;
	private static int animTicks2;
	private static int subState;
	private static boolean allDone;
	private static int[] bestLapTimes;
	private static int[] barX;
	static final int TICK_RATE;
	private static int indexD;
	private static int localeIndex;
	static int gameMode;
	private static StringBuffer textBuffer;
	private static ImageOps[] widgets;
	static ImageOps[] sprites;
	static Actor player;
	static Actor[] actors;
	static int timerTicks;
	static int[] itemIds;

	private static final int ROW_HEIGHT = 37;        //CAMBIA EL ANCHO  del renglon del scroll con acuerdo.
	private static final int ITEM_PAD = 4;
	private static final int ITEM_TEXT_OFFSET = 5;

	private static void paintPanel(int i)
	{
		int memberID=i;
		int[] bounds = new int[4];
		sprites[3].getBounds(3, 0, bounds, 0);
		int lineheight = bounds[3] / 2;
		int boxwidth = bounds[2];
		// Centres the panel vertically, leaving 20 px out of the spare height.
		int boxheight = (GameConfig.screenHeight - bounds[3] - 20) >> 1;
		for (int i2 = 0; i2 < 2; i2++)
		{
			if (i2 % 2 == 0)
			{
				GameCanvas.fillTileColor(0x99111111);
				GameCanvas.fillTiled(GameCanvas.currentGraphics, 48 + bounds[0], boxheight + bounds[1] + i2 * lineheight, boxwidth, lineheight);
			}
			else
			{
				GameCanvas.fillTileColor(0x80FFFFFF);
				GameCanvas.fillTiled(GameCanvas.currentGraphics, 48 + bounds[0], boxheight + bounds[1] + i2 * lineheight, boxwidth, lineheight);
			}
		}
		sprites[3].drawFrame(GameCanvas.currentGraphics, 3, 48, boxheight, 0, 0, 0);
		widgets[1].setFrame(1);
		widgets[1].setText(GameCanvas.getStringAt(54), null);
		widgets[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(54), (GameConfig.screenWidth - ImageOps.fontWidth) >> 1, boxheight + 4, 20, true);
		int lineheight2 = 35;
		// Only the player's own entry is drawn, using the time passed in as i.
		for (int j = 0; j < 1; j++)
		{
			int memberID2 = player.racerId;
			sprites[58].drawFrame(GameCanvas.currentGraphics, memberID2, 52, boxheight + lineheight2 - 8, 0, 0, 0);
			formatTime(memberID, true, true, false);
			widgets[0].setFrame(3);
			widgets[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, boxheight + lineheight2 + 4, 20, true);
		}
		lineheight2 += 37;
		widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(46), 52, boxheight + lineheight2 - 8 + 2, 20, true);
		formatTime(pendingCount, true, true, false);
		widgets[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, boxheight + lineheight2 + 4 + 4, 20, true);

		if (isBlinkOn())
		{
			widgets[2].setFrame(0);
			widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), (GameConfig.screenWidth) >> 1, GameConfig.screenHeight - 14, 3, true);
		}
	}

	/**
	 * i selects the phase: 0 resets the screen, 1 runs one update tick, and 2 draws.
	 */
	private static void handleState(int i)
	{
		if (i == 0)
		{
			if (bonusUnlocked)
			{
				for (int i6 = 0; i6 < actors.length; i6++)
				{
					// gravityTable keeps the total from before this round's increment, and poolB
					// gets the new total. Case 3 then counts gravityTable up by one per tick until
					// it matches poolB.
					gravityTable[actors[i6].racerId] = poolB[actors[i6].racerId];
					poolB[actors[i6].racerId] += increments[i6];
				}

				// rank racer ids by points, highest first
				byte[][] b2 = new byte[poolB.length][2];
				for (int i2 = 0; i2 < poolB.length; i2++)
				{
					// The totals are stored as signed bytes for sorting, so the ranking holds only
					// while every total stays within -128..127.
					b2[i2][0] = (byte) poolB[i2];
					b2[i2][1] = (byte) i2;
				}
				for (int i3 = 0; i3 < b2.length; i3++)
				{
					for (int i4 = i3 + 1; i4 < b2.length; i4++)
					{
						if (b2[i4][0] > b2[i3][0])
						{
							byte b3 = b2[i4][0];
							b2[i4][0] = b2[i3][0];
							b2[i3][0] = b3;
							byte b4 = b2[i4][1];
							b2[i4][1] = b2[i3][1];
							b2[i3][1] = b4;
						}
					}
				}
				// anchorBuf must not be longer than poolB, because it copies the top racer ids in
				// ranked order.
				for (int i5 = 0; i5 < anchorBuf.length; i5++)
				{
					anchorBuf[i5] = b2[i5][1];
				}
				// If the player's id is not found in anchorBuf, this stays 0, so atFirstItem is
				// also true in that case.
				int i7 = 0;
				for (int i8 = 0; i8 < anchorBuf.length; i8++)
				{
					if (player.racerId == anchorBuf[i8])
					{
						i7 = i8;
						break;
					}
				}
				cursorPos = i7;
				atFirstItem = i7 == 0;
			}
			setSelection(-1, -1);
			startBlink();
			// At most 6 rows are shown; the rest are reached by scrolling.
			visibleRows = actors.length <= 6 ? actors.length : 6;
			visibleCursor = 0;
			animTicks2 = 0;
			subState = 0;
			allDone = false;
			scrollOffset = 0;
		}
		if (i == 1)
		{
			updateTimer(timerTicks = timeLimitScaled(GameCanvas.timeLimit));
			player.inputState = 0;
			int i13 = GameCanvas.findReleasedKey();
			advanceBlink(timeLimitScaled(GameCanvas.timeLimit));
			switch (subState)
			{
				case 0:
				{
					// reveal the rows one at a time
					if (gameMode == 0)
					{
						// Each row waits 6 update ticks: 0, 30, ..., 150 is the first value not
						// below 140. The next row is then revealed. allDone is set one pass after
						// the last row appears.
						if (animTicks2 < 140)
						{
							animTicks2 += 30;
						}
						else
						{
							if (visibleCursor < visibleRows)
							{
								visibleCursor++;
								animTicks2 = 0;
							}
							else
							{
								allDone = true;
							}
						}
					}
					else if (gameMode == 1 || gameMode == 4 || gameMode == 5)
					{
						// show all rows at once and then allow confirm
						visibleCursor = visibleRows;
						allDone = true;
					}
					// Keys 5 and 11 confirm, but only after the reveal has finished.
					if ((i13 == 5 || i13 == 11) && allDone)
					{
						if (bonusUnlocked)
						{
							subState++;
							animTicks2 = 140;
						}
						else
						{
							// True only when localeIndex is 1.
							if (0 == localeIndex - 1)
							{
								clearLevelBits(36);
							}
							else
							{
								angleOf(8, 40);
								clearLevelBits(4);
							}
						}
						allDone = false;
					}
					break;
				}
				case 1:
				{
					// Counts 140, 110, 80, 50, 20, -10, then clamps to 0, which takes 5 ticks.
					// Case 2 ramps back up to 140 in the same number of steps.
					if ((animTicks2 -= 30) <= 0)
					{
						animTicks2 = 0;
						subState++;
					}
					break;
				}
				case 2:
				{
					if ((animTicks2 += 30) > 140)
					{
						animTicks2 = 140;
						subState++;
					}
					break;
				}
				case 3:
				{
					allDone = true;
					for (int i14 = 0; i14 < actors.length; i14++)
					{
						// Confirm is only accepted once no total changed this tick. That means
						// every gravityTable entry has reached its poolB value.
						if (gravityTable[actors[i14].racerId] < poolB[actors[i14].racerId])
						{
							gravityTable[actors[i14].racerId]++;
							allDone = false;
						}
					}
					if ((i13 == 5 || i13 == 11) && allDone)
					{
						subState++;
						allDone = false;
						for (int i15 = 0; i15 < actors.length; i15++)
						{
							if (gravityTable[actors[i15].racerId] < poolB[actors[i15].racerId])
							{
								gravityTable[actors[i15].racerId] = poolB[actors[i15].racerId];
							}
						}
						boolean done = false;
						for (int i16 = 0; i16 < anchorBuf.length; i16++)
						{
							Actor a3 = findRacerByKey(anchorBuf[i16]);
							// Each bar moves 10 px per step toward its target and is clamped so it
							// cannot overshoot. The done flag tells whether any bar still had to
							// move.
							if (barX[a3.rank] > bestLapTimes[i16])
							{
								barX[a3.rank] -= 10;
								if (barX[a3.rank] < bestLapTimes[i16])
								{
									barX[a3.rank] = bestLapTimes[i16];
								}
								done = true;
							}
							else if (barX[a3.rank] < bestLapTimes[i16])
							{
								barX[a3.rank] += 10;
								if (barX[a3.rank] > bestLapTimes[i16])
								{
									barX[a3.rank] = bestLapTimes[i16];
								}
								done = true;
							}
						}
						// When cursorStart is 0 or no bar moved, the screen is left at once.
						// Otherwise subState is already 4, so the bar animation plays first.
						if (cursorStart == 0 || !done)
						{
							// The first call is used while more entries remain in levelData2 for
							// savedState[16]; the second is used after the last one.
							if (++cursorStart < levelData2[savedState[16]].length)
							{
								angleOf(8, 40);
								clearLevelBits(4);
							}
							else
							{
								angleOf(4, 38);
								clearLevelBits(4);
							}
						}
					}
					break;
				}
				case 4:
				{
					allDone = true;
					for (int i17 = 0; i17 < anchorBuf.length; i17++)
					{
						Actor actor = findRacerByKey(anchorBuf[i17]);
						if (barX[actor.rank] > bestLapTimes[i17])
						{
							barX[actor.rank] -= 10;
							if (barX[actor.rank] < bestLapTimes[i17])
							{
								barX[actor.rank] = bestLapTimes[i17];
							}
							allDone = false;
						}
						else if (barX[actor.rank] < bestLapTimes[i17])
						{
							barX[actor.rank] += 10;
							if (barX[actor.rank] > bestLapTimes[i17])
							{
								barX[actor.rank] = bestLapTimes[i17];
							}
							allDone = false;
						}
					}
					if ((i13 == 5 || i13 == 11) && allDone)
					{
						allDone = false;
						if (++cursorStart < levelData2[savedState[16]].length)
						{
							angleOf(8, 40);
							clearLevelBits(4);
						}
						else
						{
							angleOf(4, 38);
							clearLevelBits(4);
						}
					}
					break;
				}
			}
			if (gameMode == 0)
			{
				// scrollOffset moves in whole rows and stays within -74..0, which is two rows of
				// 37 px.
				if (((i13 == 14) || i13 == 2) && scrollOffset - ROW_HEIGHT >= -74)
				{
					scrollOffset -= ROW_HEIGHT;
				}
				if (((i13 == 8) || i13 == 1) && scrollOffset + ROW_HEIGHT <= 0)
				{
					scrollOffset += ROW_HEIGHT;
				}
			}
		}
// draw
		if (i == 2)
		{
			renderFrame(false);
			switch (gameMode)
			{

				case 1:
					paintPanel(itemIds[player.timeSlot]);
					break;

				case 4:
					paintPanel(indexD);
					break;

				case 0:
				{
					int rows = actors.length <= 6 ? actors.length : 6;
					int[] bounds = new int[4];
					sprites[3].getBounds(0, 0, bounds, 0);
					// The panel height is shared evenly among at most 6 rows.
					int itemHeight = bounds[3] / rows;
					int itemWidth = bounds[2];
					// Clipping to the panel hides rows that have been scrolled outside it.
					GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);
					int item = 0;
					for (; item < rows; item++)
					{
						if (item % 2 == 0)
						{
							GameCanvas.fillTileColor(0x80FFFFFF);
							GameCanvas.fillTiled(GameCanvas.currentGraphics, bounds[0] + 48, bounds[1] + 20 + item * itemHeight, itemWidth, itemHeight);
						}
						else
						{
							GameCanvas.fillTileColor(0x99111111);
							GameCanvas.fillTiled(GameCanvas.currentGraphics, bounds[0] + 48, bounds[1] + 20 + item * itemHeight, itemWidth, itemHeight);
						}
					}
					sprites[3].getBounds(0, 1, bounds, 0);
					GameCanvas.fillTileColor(0x99111111);
					GameCanvas.fillTiled(GameCanvas.currentGraphics, bounds[0] + 48, bounds[1] + 20, bounds[2], bounds[3]);
					GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					sprites[3].drawFrame(GameCanvas.currentGraphics, 0, 48, 20, 0, 0, 0);
					switch (subState)
					{
						case 1:
						case 0:
						{
							boolean bool3 = (!isBlinkOn() && subState == 0);
							widgets[1].setFrame(1);
							widgets[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(54), GameConfig.screenWidth >> 1, 23, 17, true);
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);
							for (int i10 = 0; i10 < rows; i10++)
							{
								Actor actor = actors[i10];
								int n2 = i10 + 1;
								// If the player is ranked below the rows shown, the last row shows
								// the player with their real placing instead.
								if (i10 == rows - 1 && player.rank >= rows)
								{
									actor = player;
									n2 = player.rank + 1;
								}
								int i11 = 55 + i10 * ROW_HEIGHT;
								int n3 = actor.iconFrame;
								// A row with controlType 0 swaps to frame 3 and its racerId icon
								// while the blink is off, so that row flashes.
								if (actor.controlType != 0 || !bool3)
								{
									widgets[0].setFrame(0);
									widgets[0].drawText(GameCanvas.currentGraphics, n2 + "", 51, i11 + ITEM_PAD + scrollOffset, 20, true);
								}
								else
								{
									n3 = actor.racerId;
									widgets[0].setFrame(3);
									widgets[0].drawText(GameCanvas.currentGraphics, n2 + "", 51, i11 + ITEM_PAD + scrollOffset, 20, true);
								}
								sprites[58].drawFrame(GameCanvas.currentGraphics, n3, 83, i11 - 8 + scrollOffset, 0, 0, 0);
								formatTime(itemIds[actor.timeSlot], true, true, false);
								widgets[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, i11 + ITEM_PAD + scrollOffset, 20, true);
								// Rows are drawn only up to visibleCursor, which produces the
								// one-by-one reveal from the update step.
								if (visibleCursor == i10)
								{
									break;
								}
							}
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
							break;
						}

						case 2:
						case 3:
						{
							boolean b4 = (!isBlinkOn() && subState == 3);
							widgets[1].setFrame(1);
							widgets[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(63), GameConfig.screenWidth >> 1, 23, 17, true);
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);

							for (int i12 = 0; i12 < rows; i12++)
							{
								Actor actor = actors[i12];
								int n4 = i12 + 1;
								if (i12 == rows - 1 && player.rank >= rows)
								{
									actor = player;
									n4 = player.rank + 1;
								}
								int n5 = 55 + i12 * ROW_HEIGHT;
								int n6 = actor.iconFrame;
								if (actor.controlType != 0 || !b4)
								{
									widgets[0].setFrame(0);
									widgets[0].drawText(GameCanvas.currentGraphics, n4 + "", 51, n5 + ITEM_PAD + scrollOffset, 20, true);
								}
								else
								{
									n6 = actor.racerId;
									widgets[0].setFrame(3);
									widgets[0].drawText(GameCanvas.currentGraphics, n4 + "", 51, n5 + ITEM_PAD + scrollOffset, 20, true);
								}
								sprites[58].drawFrame(GameCanvas.currentGraphics, n6, 83, n5 - 8 + scrollOffset, 0, 0, 0);
								// Drawing subStates 2 and 3 records each slot's row y here. Case 4
								// then slides each actor's bar from the y of its old rank toward
								// the y of its new ranking slot, so this draw has to run before
								// case 4 animates.
								bestLapTimes[i12] = n5;
								barX[i12] = n5;
								widgets[0].drawText(GameCanvas.currentGraphics, new StringBuffer().append(gravityTable[actor.racerId]).append("").toString(), 233, n5 + ITEM_PAD + scrollOffset, 24, true);
								widgets[2].setFrame(0);
								// String 64 is used for values above 1, and string 65 for 0 or 1.
								if (gravityTable[actor.racerId] > 1)
								{
									widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(64), 155, n5 + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
								else
								{
									widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(65), 155, n5 + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
							}
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
							break;
						}

						case 4:
						{
							widgets[1].setFrame(1);
							widgets[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(63), GameConfig.screenWidth >> 1, 23, 17, true);
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);
							// Rows are drawn from the bottom up, so higher-ranked rows are painted
							// over lower ones when their bars cross.
							for (int i19 = rows - 1; i19 >= 0; i19--)
							{
								int n7 = i19 + 1;
								Actor actor2 = findRacerByKey(anchorBuf[i19]);
								int n8 = barX[actor2.rank];
								int n9 = actor2.iconFrame;
								if (actor2.controlType != 0 || isBlinkOn())
								{
									widgets[0].setFrame(0);
									widgets[0].drawText(GameCanvas.currentGraphics, n7 + "", 51, n8 + ITEM_PAD + scrollOffset, 20, true);
								}
								else
								{
									n9 = actor2.racerId;
									widgets[0].setFrame(3);
									widgets[0].drawText(GameCanvas.currentGraphics, n7 + "", 51, n8 + ITEM_PAD + scrollOffset, 20, true);
								}
								sprites[58].drawFrame(GameCanvas.currentGraphics, n9, 83, n8 - 8 + scrollOffset, 0, 0, 0);
								widgets[0].drawText(GameCanvas.currentGraphics, new StringBuffer().append(gravityTable[anchorBuf[i19]]).append("").toString(), 233, n8 + ITEM_PAD + scrollOffset, 24, true);
								widgets[2].setFrame(0);
								if (gravityTable[anchorBuf[i19]] > 1)
								{
									widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(64), 155, n8 + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
								else
								{
									widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(65), 155, n8 + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
							}
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
							break;
						}
					}
					// The up arrow shows while the list is scrolled down. The down arrow shows
					// while more than 74 px of scroll remain.
					if (scrollOffset < 0)
					{
						GameCanvas.currentGraphics.setColor(0x00FF0000);
						GameCanvas.currentGraphics.fillTriangle(259, 57, 269, 57, 264, 49);
					}
					if (scrollOffset + 74 > 0)
					{
						GameCanvas.currentGraphics.setColor(0x00FF0000);
						GameCanvas.currentGraphics.fillTriangle(259, 185, 269, 185, 264, 193);
					}
					if (isBlinkOn() && allDone)
					{
						widgets[2].setFrame(0);
						widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), (GameConfig.screenWidth) >> 1, GameConfig.screenHeight - 10, 3, true);
					}
					break;
				}

				case 5:
					drawDialog();
					break;
			}
		}
	}

}
