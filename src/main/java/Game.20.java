public final class Game extends GameCanvas implements SpawnTables, ButtonLayout
{
	static int frameTick2;
	private static boolean fastMode;
	private static String label;
	static int centerX;
	private static byte[] difficultyIndex;
	private static int attackTime;
	private static int frameBase;
	private static int colorMode;
	private static int offsetX;
	static int cameraHeight;
	static int horizonY;
	private static int cursorX2;
	private static int cursorY3;
	private static int fadeStart;
	static int baseHeight;
	static int[] pointX;
	static int[] pointY;
	static int[] pointZ;
	private static int[] leftEdge;
	private static int[] rightEdge;
	private static int[] layerSizes;
	private static short[][][] layerData;
	static Actor[] actors;
	private static int difficulty3;
	static int[] itemIds;

	/**
	Draws the primitives of one layer between the points segment and segment + 1.
	Type 0 sets the colour, 1 fills a rectangle, 2 draws a triangle or a sprite,
	3 draws a line and 6 draws a sprite.
	*/
	private static void drawRoad(int shape, int segment, int worldXOffset, int flags)
	{
		int layerIdx     = shape & 0xff;
		int groundDither = 0;

		// Bit 0x800 negates the corner x offsets and picks leftEdge; bit 0x400 mirrors sprites.
		boolean drawShadow = (flags & 0x800) != 0;
		boolean backFace   = (flags & 0x400) != 0;

		int px0 = pointX[segment], py0 = pointY[segment], pz0 = pointZ[segment];
		int px1 = pointX[segment + 1], py1 = pointY[segment + 1], pz1 = pointZ[segment + 1];

		// Lower both ends when bits 8-9 of the shape are set.
		if ((shape & 0x300) != 0)
		{
			// Near end drops by 3/4 of baseHeight and far end by 5/4. Example: with baseHeight 400
			// they drop 300 and 500.
			int dz = pz0;
			pz0 = dz - ((baseHeight * 3) / 4);
			dz = pz1;
			pz1 = dz - ((baseHeight * 5) / 4);
		}

		// Entries run in order and share groundDither, so a type 0 entry must come before the
		// shapes it colours. Fogging in types 1 and 3 overwrites groundDither, so later entries in
		// this layer inherit the fogged colour; type 2 fogs a copy instead.
		final int layerCount = layerSizes[layerIdx];

		for (int fi = 0; fi < layerCount; ++fi)
		{
			final short[] flat = layerData[layerIdx][fi];
			final int     type = flat[0];

			if (type == 0)
			{
				// Packs flat[1..3] one byte each. Sprite paths read the low byte as the sprite and
				// bits 8-15 as the palette. A value outside 0..255 carries into the neighbouring
				// byte.
				groundDither = ((flat[1] << 16) + (flat[2] << 8) + flat[3]);
			}
			else if (type == 2)
			{
				// Segment filter shared by every type: code 2 draws only on segments below 11,
				// code 3 only below 7, code 4 only from 11 on, and any other code on every
				// segment. The code sits in flat[11] here, flat[8] for types 1 and 3, and flat[9]
				// for type 6.
				final short d15 = flat[11];
				if ((d15 != 2 || segment < 11)
					&& (d15 != 3 || segment < 7)
					&& (d15 != 4 || segment >= 11))
				{
					int zStart = flat[3] + py0;

					int sc0 = Math.max(Math.max(flat[2], flat[5]), flat[8])
						- Math.min(Math.min(flat[2], flat[5]), flat[8]);

					final short wA = flat[3];
					final short wB = flat[6];
					final short wC = flat[9];
					final int invA = 1024 - wA;
					final int invB = 1024 - wB;
					final int invC = 1024 - wC;
					// Depth is interpolated along the segment with weight w/1024: 0 gives py0 and
					// 1024 gives py1. Example: py0 1000, py1 2000, w 256 give 750 + 500 = 1250.
					int v0 = (py1 * wA >> 10) + (py0 * invA >> 10);
					int v1 = (py1 * wB >> 10) + (py0 * invB >> 10);
					int v2 = (py1 * wC >> 10) + (py0 * invC >> 10);

					final int maxZ = (v0 > v1) ? v0 : v1;
					final int finalZ = (maxZ > v2) ? maxZ : v2;

					if (finalZ >= 10)
					{
						// With bit 0x4000 of flat[1] the corners are anchored to an edge:
						// baseHeight + worldXOffset when an offset is given, else leftEdge or
						// rightEdge. Without it only worldXOffset is added. Types 1, 3 and 6
						// always anchor.
						int ep0 = (flat[1] & 0x4000) != 0 ? ((worldXOffset != 0) ? (baseHeight + worldXOffset) : (drawShadow ? leftEdge[segment] : rightEdge[segment])) : worldXOffset;
						int ep1 = (flat[1] & 0x4000) != 0 ? ((worldXOffset != 0) ? (baseHeight + worldXOffset) : (drawShadow ? leftEdge[segment] : rightEdge[segment])) : worldXOffset;
						int ep2 = (flat[1] & 0x4000) != 0 ? ((worldXOffset != 0) ? (baseHeight + worldXOffset) : (drawShadow ? leftEdge[segment] : rightEdge[segment])) : worldXOffset;

						int sxA, sxB, sxC;
						if (drawShadow)
						{
							sxA = ep0 + (-flat[2] + ((px1 * wA >> 10) + (px0 * invA >> 10)));
							sxB = ep1 + (-flat[5] + ((px1 * wB >> 10) + (px0 * invB >> 10)));
							sxC = ep2 + (-flat[8] + ((px1 * wC >> 10) + (px0 * invC >> 10)));
						}
						else
						{
							sxA = ep0 + (flat[2] + ((px1 * wA >> 10) + (px0 * invA >> 10)));
							sxB = ep1 + (flat[5] + ((px1 * wB >> 10) + (px0 * invB >> 10)));
							sxC = ep2 + (flat[8] + ((px1 * wC >> 10) + (px0 * invC >> 10)));
						}

						int syA = flat[4] + ((pz1 * wA >> 10) + (pz0 * invA >> 10));
						int syB = flat[7] + ((pz1 * wB >> 10) + (pz0 * invB >> 10));
						int syC = flat[10] + ((pz1 * wC >> 10) + (pz0 * invC >> 10));
						// Uses corner C's height offset with corner A's weight, giving drawClipped
						// its fourth y.
						final int syD = flat[10] + ((pz1 * wA >> 10) + (pz0 * invA >> 10));

						int fillColor = groundDither;

						// At least one corner must lie within depth 20480 and one beyond 10. With
						// bit 0x100 one must also lie within 15360.
						if ((v0 <= 20480 || v1 <= 20480 || v2 <= 20480)
							&& (v0 > 10 || v1 > 10 || v2 > 10)
							&& ((flat[1] & 0x100) == 0 || v0 <= 15360 || v1 <= 15360 || v2 <= 15360))
						{
							if ((flat[1] & 0x1000) != 0)
							{
								// Only these sprite ids are drawn in sprite mode. Other ids in
								// this mode draw nothing.
								if ((groundDither & 0xff) == 16
									|| (groundDither & 0xff) == 9
									|| (groundDither & 0xff) == 29
									|| (groundDither & 0xff) == 39
									|| (groundDither & 0xff) == 74
									|| (groundDither & 0xff) == 75)
								{
									if (v0 < 10)
										v0 = 10;
									if (v2 < 10)
									{
										// The near depth is clamped to 10 first, and sxB is
										// interpolated towards it. This divides by v1 - v0, so
										// those depths must differ here.
										sxB = sxA + ((sxB - sxA << FixedMath.fixedShift) / (v1 - v0) * (10 - v0) >> FixedMath.fixedShift);
										v1 = 10;
										v2 = 10;
									}

									// Perspective: screen x = centerX + x * cameraHeight / z, and
									// y is flipped about horizonY. Example: centerX 120, x 50,
									// cameraHeight 200, z 1000 give 130.
									if (v1 >= 10)
									{
										int sxE = centerX + sxA * cameraHeight / v0;
										int syE = horizonY - syA * cameraHeight / v0;
										int sxF = centerX + sxB * cameraHeight / v1;
										int syF = horizonY - syB * cameraHeight / v1;
										int syG = horizonY - syC * cameraHeight / v2;
										int syH = horizonY - syD * cameraHeight / v0;

										final boolean mirY = (flags & 0x800) != 0;
										final boolean mirX = (flags & 0x400) != 0;
										// A reversed span is dropped unless bit 0x800 is set. In
										// that case the ends and their y pairs swap so sxE <= sxF.
										if (sxE > sxF)
										{
											if (!mirY) continue;

											int swap = sxE;
											sxE = sxF;
											sxF = swap;
											swap = syE;
											syE = syF;
											syF = swap;
											swap = syG;
											syG = syH;
											syH = swap;
										}
										else if (sxE < sxE && mirY) continue;

										SpriteRenderer.setPalette((groundDither >> 8) & 0xff);

										if (v0 == v1 && v1 == v2)
										{
											// zStart, not v0, sets the scale, and the x spread of
											// the corners gives the width. Dividing by the frame
											// width gives the scale in fixed point.
											final int s = ((cameraHeight << FixedMath.fixedShift) / zStart) * Math.abs(sc0);
											final int sb = s / SpriteRenderer.getFrameDimension(groundDither & 0xff, 0, 0, GameCanvas.fixedScale, true);
											SpriteRenderer.drawFrameTransformed(groundDither & 0xff, 0, sb,
												mirX ? (mirY ? Math.max(sxE, sxF) : Math.min(sxE, sxF)) + 1 : Math.min(sxE, sxF),
												syE, mirX ? 1 : 0, true, 0, false);
										}
										else
										{
											SpriteRenderer.drawClipped(groundDither & 0xff, 0, sxE, sxF, syE, syF, syG, syH, mirX ? 1 : 0, true);
										}
										// Resetting after each sprite keeps the palette off later
										// draws.
										SpriteRenderer.resetPalette();
									}
								}
							}
							else
							{
								int fryxNat = 0;
								// Fog weight runs 0..256 across depths fadeStart..20480. Example:
								// fadeStart 10240 and v0 15360 give (5120 << 8) / 10240 = 128, an
								// even blend.
								if (v0 > fadeStart)
									fryxNat = ((v0 - fadeStart) << 8) / (20480 - fadeStart);

								if (fryxNat != 0)
								{
									if ((flat[1] & 0x200) != 0)
										fillColor = blendColor(fadeColor(offsetX, (sxA + sxB + sxC) / 3, cursorX2), fillColor, fryxNat);
									else
										fillColor = blendColor(shadeForDepth(offsetX, (sxA + sxB + sxC) / 3), fillColor, fryxNat);
								}

								GameCanvas.currentGraphics.setColor(fillColor);

								// Clip the triangle against the near plane z = 10.
								if (v0 < 10 && v1 < 10)
								{
									final int dxA = sxA - sxC, dxB = sxB - sxC;
									final int dzA = v0 - v2,   dzB = v1 - v2;
									final int dyA = syA - syC, dyB = syB - syC;
									final int t   = 10 - v2;
									// Shifting before dividing keeps the fractional slope. A dx
									// large enough to overflow when shifted by fixedShift would
									// corrupt the result.
									sxA = sxC + ((dxA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
									sxB = sxC + ((dxB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
									syA = syC + ((dyA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
									syB = syC + ((dyB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
									v0 = 10;
									v1 = 10;
								}
								else if (v1 < 10 && v2 < 10)
								{
									final int dxB = sxB - sxA, dxC = sxC - sxA;
									final int dzB = v1 - v0,   dzC = v2 - v0;
									final int dyB = syB - syA, dyC = syC - syA;
									final int t   = 10 - v0;
									sxB = sxA + ((dxB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
									sxC = sxA + ((dxC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
									syB = syA + ((dyB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
									syC = syA + ((dyC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
									v1 = 10;
									v2 = 10;
								}
								else if (v0 < 10 && v2 < 10)
								{
									final int dxA = sxA - sxB, dxC = sxC - sxB;
									final int dzA = v0 - v1,   dzC = v2 - v1;
									final int dyA = syA - syB, dyC = syC - syB;
									final int t   = 10 - v1;
									sxA = sxB + ((dxA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
									sxC = sxB + ((dxC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
									syA = syB + ((dyA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
									syC = syB + ((dyC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
									v0 = 10;
									v2 = 10;
								}
								else
								{
									// One corner behind the near plane: split into two triangles.
									if (v0 < 10)
									{
										final int dxB = sxB - sxA, dxC = sxC - sxA;
										final int dzB = v1 - v0,   dzC = v2 - v0;
										final int dyB = syB - syA, dyC = syC - syA;
										final int t   = 10 - v0;
										final int nearX1 = sxA + ((dxB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
										final int nearY1 = syA + ((dyB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
										final int ax = centerX + nearX1 * cameraHeight / 10;
										final int ay = horizonY - nearY1 * cameraHeight / 10;
										final int bx = centerX + sxB * cameraHeight / v1;
										final int by = horizonY - syB * cameraHeight / v1;
										final int cx = centerX + sxC * cameraHeight / v2;
										final int cy = horizonY - syC * cameraHeight / v2;
										fillTriangle(ax, ay, bx, by, cx, cy);
										final int nearX2 = sxA + ((dxC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
										final int nearY2 = syA + ((dyC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
										fillTriangle(ax, ay, cx, cy, centerX + nearX2 * cameraHeight / 10, horizonY - nearY2 * cameraHeight / 10);
										continue;
									}
									if (v1 < 10)
									{
										final int dxA = sxA - sxB, dxC = sxC - sxB;
										final int dzA = v0 - v1,   dzC = v2 - v1;
										final int dyA = syA - syB, dyC = syC - syB;
										final int t   = 10 - v1;
										final int nearX1 = sxB + ((dxC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
										final int nearY1 = syB + ((dyC << FixedMath.fixedShift) / dzC * t >> FixedMath.fixedShift);
										final int ax = centerX + sxA * cameraHeight / v0;
										final int ay = horizonY - syA * cameraHeight / v0;
										final int bx = centerX + nearX1 * cameraHeight / 10;
										final int by = horizonY - nearY1 * cameraHeight / 10;
										fillTriangle(ax, ay, bx, by, centerX + sxC * cameraHeight / v2, horizonY - syC * cameraHeight / v2);
										final int nearX2 = sxB + ((dxA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
										final int nearY2 = syB + ((dyA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
										fillTriangle(ax, ay, centerX + nearX2 * cameraHeight / 10, horizonY - nearY2 * cameraHeight / 10, bx, by);
										continue;
									}
									if (v2 < 10)
									{
										final int dxA = sxA - sxC, dxB = sxB - sxC;
										final int dzA = v0 - v2,   dzB = v1 - v2;
										final int dyA = syA - syC, dyB = syB - syC;
										final int t   = 10 - v2;
										final int nearX1 = sxC + ((dxA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
										final int nearY1 = syC + ((dyA << FixedMath.fixedShift) / dzA * t >> FixedMath.fixedShift);
										final int ax = centerX + sxA * cameraHeight / v0;
										final int ay = horizonY - syA * cameraHeight / v0;
										final int bx = centerX + sxB * cameraHeight / v1;
										final int by = horizonY - syB * cameraHeight / v1;
										final int cx = centerX + nearX1 * cameraHeight / 10;
										final int cy = horizonY - nearY1 * cameraHeight / 10;
										fillTriangle(ax, ay, bx, by, cx, cy);
										final int nearX2 = sxC + ((dxB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
										final int nearY2 = syC + ((dyB << FixedMath.fixedShift) / dzB * t >> FixedMath.fixedShift);
										fillTriangle(cx, cy, bx, by, centerX + nearX2 * cameraHeight / 10, horizonY - nearY2 * cameraHeight / 10);
										continue;
									}
								}
								fillTriangle(centerX + sxA * cameraHeight / v0, horizonY - syA * cameraHeight / v0,
									centerX + sxB * cameraHeight / v1, horizonY - syB * cameraHeight / v1,
									centerX + sxC * cameraHeight / v2, horizonY - syC * cameraHeight / v2);
							}
						}
					}
				}
			}
			else if (type == 1)
			{
				final short d8 = flat[8];
				if ((d8 != 2 || segment < 11)
					&& (d8 != 3 || segment < 7)
					&& (d8 != 4 || segment >= 11))
				{
					final int sc0 = flat[3];
					final int sc1 = flat[6];
					int zAt0 = py0 * (1024 - sc0) >> 10;
					zAt0 += py1 * sc0 >> 10;
					if (zAt0 >= 10)
					{
						int zAt1 = (py0 * (1024 - sc1) >> 10);
						zAt1 += py1 * sc1 >> 10;
						final int e0 = worldXOffset != 0 ? baseHeight + worldXOffset : (drawShadow ? leftEdge[segment] : rightEdge[segment]);
						final int x0 = flat[2], x1 = flat[5];
						final int y0 = flat[4], y1 = flat[7];
						final int sx0 = drawShadow ? e0 + (-x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)))
									 : e0 + (x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)));
						final int sx1 = drawShadow ? e0 + (-x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)))
									 : e0 + (x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)));
						final int lZ0 = y0 + ((pz1 * sc0 >> 10) + (pz0 * (1024 - sc0) >> 10));
						final int lZ1 = y1 + ((pz1 * sc1 >> 10) + (pz0 * (1024 - sc1) >> 10));
						final int sxA = centerX + sx0 * cameraHeight / zAt0,  sxB = centerX + sx1 * cameraHeight / zAt1;
						final int syA = horizonY - lZ0 * cameraHeight / zAt0, syB = horizonY - lZ1 * cameraHeight / zAt1;
						// A rectangle that projects to one point is skipped. Min and max then
						// order the corners so width and height are never negative.
						if (sxA == sxB && syA == syB) continue;
						final int qA = Math.min(sxA, sxB), qB = Math.max(sxA, sxB);
						final int qC = Math.min(syA, syB), qD = Math.max(syA, syB);
						int fryxNat = 0;
						// Only the first end's depth sets the fog weight.
						if (zAt0 > fadeStart) { fryxNat = (zAt0 - fadeStart << 8) / (20480 - fadeStart); }
						if (fryxNat != 0)
						{
							int shade = cursorY3;
							if (colorMode == 1)
								shade = shadeForDepth(offsetX, (qA + qB) / 2);
							groundDither = blendColor(shade, groundDither, fryxNat);
						}
						GameCanvas.currentGraphics.setColor(groundDither);
						fillRect(qA, qC, qB - qA, qD - qC);
					}
				}
			}
			else if (type == 3)
			{
				final short d8 = flat[8];
				if ((d8 != 2 || segment < 11)
					&& (d8 != 3 || segment < 7)
					&& (d8 != 4 || segment >= 11))
				{
					final int sc0 = flat[3];
					final int sc1 = flat[6];
					int zAt0 = (py0 * (1024 - sc0) >> 10) + (py1 * sc0 >> 10);
					int zAt1 = (py0 * (1024 - sc1) >> 10) + (py1 * sc1 >> 10);
					if (zAt0 >= 10 || zAt1 >= 10)
					{
						final int e0 = worldXOffset != 0 ? baseHeight + worldXOffset : (drawShadow ? leftEdge[segment] : rightEdge[segment]);
						final int x0 = flat[2], x1 = flat[5];
						final int y0 = flat[4], y1 = flat[7];
						int ly0 = y0 + ((pz1 * sc0 >> 10) + (pz0 * (1024 - sc0) >> 10));
						int ly1 = y1 + ((pz1 * sc1 >> 10) + (pz0 * (1024 - sc1) >> 10));
						int lx0 = drawShadow ? e0 + (-x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)))
									 : e0 + (x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)));
						int lx1 = drawShadow ? e0 + (-x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)))
									 : e0 + (x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)));
						// Clip against the near plane z = 10.
						if (zAt0 < 10)
						{
							// Moves the near end onto z = 10 by similar triangles. Example: zAt0 =
							// 0 and zAt1 = 110 keep 100/110 of the way from end 1 towards end 0.
							lx0 = lx1 - (lx1 - lx0) * (zAt1 - 10) / (zAt1 - zAt0);
							ly0 = ly1 - (ly1 - ly0) * (zAt1 - 10) / (zAt1 - zAt0);
							zAt0 = 10;
						}
						else if (zAt1 < 10)
						{
							lx1 = lx0 - (lx0 - lx1) * (zAt0 - 10) / (zAt0 - zAt1);
							ly1 = ly0 - (ly0 - ly1) * (zAt0 - 10) / (zAt0 - zAt1);
							zAt1 = 10;
						}
						final int sxA = centerX + lx0 * cameraHeight / zAt0, sxB = centerX + lx1 * cameraHeight / zAt1;
						final int syA = horizonY  - ly0 * cameraHeight / zAt0, syB = horizonY  - ly1 * cameraHeight / zAt1;
						if (sxA == sxB && syA == syB) continue;
						int fryxNat = 0;
						if (zAt0 > fadeStart) { fryxNat = (zAt0 - fadeStart << 8) / (20480 - fadeStart); }
						if (fryxNat != 0)
						{
							int shade = cursorY3;
							if (colorMode == 1)
								shade = shadeForDepth(offsetX, (sxA + sxB) / 2);
							groundDither = blendColor(shade, groundDither, fryxNat);
						}
						GameCanvas.currentGraphics.setColor(groundDither);
						// Clip the line to the clip rectangle of the current graphics.
						int lineY1 = syB, lineX1 = sxB, lineY0 = syA, lineX0 = sxA;
						// The right and bottom clip bounds are exclusive.
						final int clipLeft = GameCanvas.getClipLeft(GameCanvas.currentGraphics);
						final int clipRight = clipLeft + GameCanvas.getClipWidth2(GameCanvas.currentGraphics);
						final int clipTop = GameCanvas.getClipTop(GameCanvas.currentGraphics);
						final int clipBottom = clipTop + GameCanvas.getClipHeight2(GameCanvas.currentGraphics);
						int minX, maxX;
						if (lineX0 < lineX1)
						{
							if (lineX0 >= clipRight || lineX1 < clipLeft) continue;
							minX = lineX0;
							maxX = lineX1;
							if (lineX0 < clipLeft)
							{
								lineY0 += (lineY1 - lineY0) * (clipLeft - lineX0) / (lineX1 - lineX0);
								lineX0 = clipLeft;
								minX = clipLeft;
							}
							if (lineX1 >= clipRight)
							{
								// The + 1 keeps the end on clipRight - 1, the last visible column.
								lineY1 -= (lineY1 - lineY0) * (lineX1 - clipRight + 1) / (lineX1 - lineX0);
								maxX = lineX1 = clipRight - 1;
							}
						}
						else if (lineX0 == lineX1)
						{
							// Vertical line.
							if (lineY0 == lineY1 || (lineX0 >= clipRight || lineX0 < clipLeft
								|| (Math.max(lineY0, lineY1) < clipTop || Math.min(lineY0, lineY1) >= clipBottom))) continue;
							maxX = lineX0;
							minX = lineX0;
						}
						else
						{
							if (lineX1 >= clipRight || lineX0 < clipLeft) continue;
							minX = lineX1;
							maxX = lineX0;
							if (lineX1 < clipLeft)
							{
								lineY1 += (lineY0 - lineY1) * (clipLeft - lineX1) / (lineX0 - lineX1);
								lineX1 = clipLeft;
								minX = clipLeft;
							}
							if (lineX0 >= clipRight)
							{
								lineY0 -= (lineY0 - lineY1) * (lineX0 - clipRight + 1) / (lineX0 - lineX1);
								maxX = lineX0 = clipRight - 1;
							}
						}
						// Rejects lines wholly above or below the clip. Horizontal lines also need
						// x overlap and nonzero length.
						if (lineY0 < lineY1 ? (lineY0 < clipBottom && lineY1 >= clipTop)
							: lineY0 == lineY1 ? (lineX0 != lineX1 && (lineY0 < clipBottom && lineY0 >= clipTop && (minX < clipRight && maxX >= clipLeft)))
							: (lineY1 < clipBottom && lineY0 >= clipTop))
							GameCanvas.drawLine(lineX0, lineY0, lineX1, lineY1);
					}
				}
			}
			else if (type == 6)
			{
				final short d9 = flat[9];
				if ((d9 != 2 || segment < 11)
					&& (d9 != 3 || segment < 7)
					&& (d9 != 4 || segment >= 11))
				{
					final int sc0 = flat[3];
					final int sc1 = flat[6];
					// Depth here is pointY[segment] plus flat[3] as an offset, while flat[3] also
					// serves as the x and height weight.
					int zAt0 = pointY[segment] + sc0;
					if (zAt0 >= 10)
					{
						final int dpFlags8 = flat[8] & 0xff;
						final int tx0 = flat[2], tx1 = flat[5];
						final int ty0 = flat[4];
						int sx0, sx1;
						if (drawShadow)
						{
							// /1024 rounds towards zero while >> 10 floors, so negative positions
							// can land one unit off from the other types.
							sx0 = (worldXOffset != 0 ? baseHeight + worldXOffset : leftEdge[segment])  + (-tx0 + (px1 * sc0 / 1024 + px0 * (1024 - sc0) / 1024));
							sx1 = (worldXOffset != 0 ? baseHeight + worldXOffset : leftEdge[segment])  + (-tx1 + (px1 * sc1 / 1024 + px0 * (1024 - sc1) / 1024));
						}
						else
						{
							sx0 = (worldXOffset != 0 ? baseHeight + worldXOffset : rightEdge[segment]) + (tx0 + (px1 * sc0 / 1024 + px0 * (1024 - sc0) / 1024));
							sx1 = (worldXOffset != 0 ? baseHeight + worldXOffset : rightEdge[segment]) + (tx1 + (px1 * sc1 / 1024 + px0 * (1024 - sc1) / 1024));
						}
						final int wZ0 = pointZ[segment + 1] * sc0 / 1024 + pointZ[segment] * (1024 - sc0) / 1024;
						final int scale = (cameraHeight << FixedMath.fixedShift) / zAt0;
						final int s = Math.abs(sx1 - sx0) * scale;
						final int sxL = centerX + (sx0 * scale >> FixedMath.fixedShift),
								  sxR = centerX + (sx1 * scale >> FixedMath.fixedShift),
								  sY = horizonY - GameCanvas.roundFixed(wZ0 * scale);
						if (flat[10] != 0)
						{
							int animMode = flat[11] & 0xf;
							int frameCount = flat[10];
							// The animation loops on accumulatedMs. Mode 1 instead shows frame 0,
							// the last frame, or counts down over 4001 frames, depending on
							// frameTick2 and difficulty3.
							int animFrame = GameCanvas.accumulatedMs % frameCount;
							if (animMode == 1 && frameTick2 == 41 && difficulty3 < 3)
								animFrame = 0;
							else if (animMode == 1 && frameTick2 != 41)
								animFrame = frameCount - 1;
							else if (animMode == 1)
							{ frameCount = 4000; animFrame = 4000 - (frameBase + attackTime); ++frameCount; }
							final int sb = s / SpriteRenderer.getFrameDimension(dpFlags8, 0, 0, GameCanvas.fixedScale, true);
							// Above unit scale the anchor offset is divided by the sprite scale;
							// otherwise it is scaled down by fixedShift.
							int sYl = sb > GameCanvas.fixedScale ? sY - ty0 * scale / sb : sY - (ty0 * scale >> FixedMath.fixedShift);
							SpriteRenderer.drawFrameTransformed(dpFlags8, 0, sb,
								backFace ? ((drawShadow) ? Math.max(sxL, sxR) : Math.min(sxL, sxR)) : Math.min(sxL, sxR),
								sYl, backFace ? 1 : 0, animFrame, frameCount, true, false);
						}
						else
						{
							int frame = 0;
							// Digit sprites showing an actor's time as mm:ss.fff.
							if ((flat[11] & 0xf) == 2)
							{
								// Bits 4 and up of flat[11] hold a 1-based slot: (slot - 1) / 7
								// picks the actor and (slot - 1) % 7 + 1 picks the digit. For
								// example, slot 9 gives actor 1, digit 2 (minute units). The sign
								// of the time is dropped.
								final int v0 = flat[11] >> 4;
								final int v1 = v0 - 1;
								final int v2 = v1 / 7;
								final int v3 = itemIds[actors[v2].kind];
								final int ti = v1 % 7 + 1;
								// Worked example: a time of 75.5 in fixed point gives sec 75, so
								// div 1 and mod 15, and frac 499. The seven digits are
								// 0,1,1,5,4,9,9.
								final int frac = (Math.abs(v3) & (GameCanvas.fixedScale - 1)) * 999 / GameCanvas.fixedScale;
								final int sec = Math.abs(v3) >> FixedMath.fixedShift;
								final int div = sec / 60, mod = sec % 60;
								switch (ti)
								{
									case 1: frame = div / 10; break;
									case 2: frame = div % 10; break;
									case 3: frame = mod / 10; break;
									case 4: frame = mod % 10; break;
									case 5: frame = frac / 100; break;
									case 6: frame = frac % 100 / 10; break;
									case 7: frame = frac % 10; break;
									default: break;
								}
								// Digit d uses frame d + 1. Frame 0 is only used when this is not
								// a digit sprite.
								++frame;
							}
							final int sb = s / SpriteRenderer.getFrameDimension(dpFlags8, frame, 0, GameCanvas.fixedScale, true);
							int sYl = sb > GameCanvas.fixedScale ? sY - ty0 * scale / sb : sY - (ty0 * scale >> FixedMath.fixedShift);
							SpriteRenderer.setPalette(0);
							SpriteRenderer.drawFrameTransformed(dpFlags8, frame, sb,
								backFace ? ((drawShadow) ? Math.max(sxL, sxR) : Math.min(sxL, sxR)) : Math.min(sxL, sxR),
								sYl, backFace ? 1 : 0, true, 0, false);
						}
					}
				}
			}
		}
	}
}
