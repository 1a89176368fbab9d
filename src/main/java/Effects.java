/*
 * Caches decoded sprite frames and animation step tables in a static Hashtable, and draws them
 * with pre-built or software scaling, palette swaps, fades and screen clipping. init must run
 * first; until then every cache access does nothing and every lookup returns null. loadFrames
 * prepares a frame either by composing its modules into a palette-index or ARGB array through
 * decodeFrame, or by rendering it once into several down-scaled Images. buildSequence loads each
 * step's frame and records its timing and offsets. Drawing reads an entry, resamples into the
 * shared Game.frameIndices buffer or picks a stored Image, and uses the static palette, fade and
 * alpha state.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects {

	/**
	 * Palette whose module Images filled frameRgb; -1 until one is read, so drawing with any other
	 * palette uses paletteIndices.
	 */
	private int rgbPalette;
	/**
	 * ARGB pixels of the composed frame, row-major width by height, used when the modules came
	 * from Images rather than encoded data.
	 */
	private int[] frameRgb;
	/**
	 * One palette index per frame pixel, kept from the first indexed decode and shared by every
	 * palette in palettes.
	 */
	private byte[] paletteIndices;
	/**
	 * Per-palette copies of the sprite's colour tables, filled lazily by findClearIndex; null
	 * slots are palettes not yet requested.
	 */
	private int[][] palettes;
	/**
	 * Pre-scaled Images indexed by palette set and then by level, level 0 being the smallest.
	 */
	private Image[][] scaledImages;
	/**
	 * Unscaled entries hold width, height, left and top; pre-scaled entries hold those four values
	 * for each level in turn.
	 */
	private short[] frameBounds;
	/**
	 * Five shorts per step: duration, x offset, y offset, transform flags and frame number.
	 */
	private short[] sequence;
	private int sequenceLength;
	/**
	 * Selects the pre-scaled drawing path; fixed by the mode passed when the entry was created.
	 */
	private boolean scaled;

	private static boolean defaultScaled;
	/**
	 * Maps keys built by makeKey to entries; null until init.
	 */
	private static Hashtable cacheTable;
	/**
	 * Palette used for drawing and for choosing a pre-scaled image set.
	 */
	private static int paletteIndex;
	/**
	 * When set, drawFrameTransformed takes each pixel's alpha from the following palette's colour
	 * table.
	 */
	private static boolean fadeEnabled;
	/**
	 * Fade strength 0..255, or -1 to use the following palette's values unscaled.
	 */
	private static int alpha;

	private Effects(boolean scaled) {
		this.scaled = scaled;
	}

	/**
	 * Creates the cache once; a second call keeps the existing table and its entries.
	 */
	public static void init(boolean unused) {
		if (cacheTable != null) {
			warn(null, 3);
			return;
		}
		cacheTable = new Hashtable();
		defaultScaled = false;
	}

	/**
	 * Replaces any earlier entry under the same key; a null entry or an uninitialised cache stores
	 * nothing.
	 */
	private static void putEntry(Integer entryKey, Effects entry) {
		if (cacheTable == null) {
			warn(null, 0);
			return;
		}
		if (entry == null) {
			warn(entryKey, 1);
			return;
		}
		if (cacheTable.put(entryKey, entry) != null) {
			warn(entryKey, 2);
		}
	}

	private static Effects getEntry(Integer entryKey) {
		if (cacheTable == null) {
			warn(null, 0);
			return null;
		}
		return (Effects) cacheTable.get(entryKey);
	}

	private static Effects removeEntry(Integer entryKey) {
		if (cacheTable == null) {
			warn(null, 0);
			return null;
		}
		return (Effects) cacheTable.remove(entryKey);
	}

	// Packs sprite id, frame or sequence id and the two flags into one cache key.
	private static Integer makeKey(int spriteId, int id, boolean isSequence, boolean background) {
		// Bits 0-9 carry id, bits 10-29 spriteId, bit 30 the sequence flag and bit 31 the
		// background flag, so keys stay distinct only for id below 1024 and spriteId below 2^20.
		// Sprite 3 frame 5 gives 3*1024+5 = 3077; sequence 5 of the same sprite gives 3077 + 2^30.
		return new Integer((spriteId << 10) + id + ((isSequence ? 1 : 0) << 30)
				+ ((background ? 1 : 0) << 31));
	}

	/**
	 * Receives a code (0 no cache, 1 null entry, 2 replaced key, 3 repeated init) but only reads
	 * the key's value and reports nothing.
	 */
	private static void warn(Integer entryKey, int code) {
		if (entryKey != null) {
			entryKey.intValue();
		}
	}

	/**
	 * Copies the sprite's colour table for palette into entry on its first request and returns the
	 * first slot whose alpha byte is zero. It returns 0 when no slot is clear, when palette is out
	 * of range, or when that palette was already copied.
	 */
	private static int findClearIndex(Effects entry, int spriteId, int palette, boolean background) {
		ImageOps sprite;
		if (background) {
			sprite = Game.bgSprites[spriteId];
		} else {
			sprite = Game.sprites[spriteId];
		}
		if (entry.palettes == null) {
			entry.palettes = new int[sprite.paletteCount][];
		}

		int index = 0;
		if (palette >= 0 && palette < entry.palettes.length && entry.palettes[palette] == null) {

			if (entry.palettes[palette] == null) {
				entry.palettes[palette] = new int[sprite.framePalettes[palette].length];
				System.arraycopy(sprite.framePalettes[palette], 0, entry.palettes[palette], 0,
						sprite.framePalettes[palette].length);
			}
			for (int i = 0; i < sprite.framePalettes[palette].length; i++) {
				if (((sprite.framePalettes[palette][i]) & 0xff000000) == 0) {
					index = i;
					break;
				}

			}
		}
		return index;
	}

	/**
	 * Composes every visible module layer of one frame into an array the size of the frame's
	 * bounding box and caches it with its bounds. Encoded sprites yield palette indices stored in
	 * paletteIndices; sprites with per-palette module Images yield ARGB pixels in frameRgb. An
	 * existing entry is reused, so palettes and indices already there are kept.
	 */
	private static void decodeFrame(int spriteId, int frame, int[] paletteIds, boolean background,
			boolean scaledMode) {
		Effects entry;
		// rgbPalette -1 marks that no image set has been copied, so it never equals a palette
		// number when drawing.
		if ((entry = (getEntry(makeKey(spriteId, frame, false, background)))) == null) {
			(entry = new Effects(scaledMode)).rgbPalette = -1;
		}

		ImageOps sprite;
		if (background) {
			sprite = Game.bgSprites[spriteId];
		} else {
			sprite = Game.sprites[spriteId];
		}
		// Ends as the clear index of the last palette processed; it fills empty pixels and marks
		// source pixels to skip.
		int transparentIndex = 0;
		if (sprite.encoded != null) {
			// Without paletteIds every palette of the sprite is prepared.
			if (paletteIds == null) {
				for (int i = 0; i < sprite.paletteCount; i++) {
					transparentIndex = findClearIndex(entry, spriteId, i, background);
				}
			} else {

				for (int i = 0; i < paletteIds.length; i++) {
					transparentIndex = findClearIndex(entry, spriteId, paletteIds[i], background);
				}
			}
		}
		// Reflects the source kind of the last module drawn and decides where the pixels are
		// stored.
		boolean indexed = false;
		int[] bounds = new int[4];
		// getBounds fills left, top, right and bottom; module offsets below are made relative to
		// left and top.
		sprite.getBounds(bounds, frame, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		int[] pixels = new int[(width * height)];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = transparentIndex;
		}
		// A frame's layers sit contiguously from firstLayer[frame]; moduleIndex advances even for
		// hidden layers.
		int moduleCount = sprite.layerCounts[frame];
		int moduleIndex = sprite.firstLayer[frame];
		for (int m = 0; m < moduleCount; m++) {
			int moduleId = sprite.layerModules[moduleIndex] & 0xff;
			// With hideSkipped, modules flagged in hidden are left out.
			if (!GameConfig.hideSkipped || sprite.hidden[moduleId] == 0) {
				int offsetX = sprite.layerX[moduleIndex] - left;
				int offsetY = sprite.layerY[moduleIndex] - top;
				int flags = sprite.layerFlags[moduleIndex];
				int moduleWidth = sprite.moduleWidths[moduleId];
				int moduleHeight = sprite.moduleHeights[moduleId];
				// Layer flag bit 0 mirrors horizontally, bit 1 vertically.
				boolean flipX = (flags & 0x1) != 0;
				boolean flipY = (flags & 0x2) != 0;
				if (sprite.encoded != null) {
					int dataPos = sprite.dataOffsets[moduleId];
					int sizeX = sprite.widthOf(moduleId);
					int sizeY = sprite.heightOf(moduleId);
					byte[] data = sprite.encoded;
					int out = 0;
					int total;
					if ((total = sizeX * sizeY) > Game.frameIndices.length) {
						new StringBuffer()
								.append("ERROR: sizeX x sizeY > s_rgbTemp.length (")
								.append(sizeX).append(" x ").append(sizeY)
								.append(" = ").append(total).append(" > ")
								.append(Game.frameIndices.length).append(") !!!");
					}
					// Each module is decoded into the shared Game.frameIndices buffer, row-major,
					// before being copied into pixels.
					int[] buffer = Game.frameIndices;
					if (GameConfig.supportsRleA
							&& sprite.encoding == 25840) {
						// each byte holds a color and a repeat count
						while (out < total) {
							int value = (data[dataPos++]) & 0xff;
							int color = value & sprite.maskBits;
							int count = value >> sprite.shiftBits;
							// The post-decrement test writes count + 1 pixels: with maskBits 31
							// and shiftBits 5, byte 69 writes color 5 three times.
							while (count-- >= 0) {
								buffer[out++] = color;
							}
						}
					} else if (GameConfig.supportsRleB
							&& sprite.encoding == 10225) {
						// values above 127 start a run of the following byte
						while (out < total) {
							int value;
							// For example bytes 131, 7 write 7 three times, and byte 5 writes 5
							// once.
							if (((value = (data[dataPos++]) & 0xff)) <= 127) {
								buffer[out++] = value;
							} else {
								int color = (data[dataPos++]) & 0xff;
								value -= 128;
								while (value-- > 0) {
									buffer[out++] = color;
								}
							}
						}
					} else if (GameConfig.supportsRleC
							&& sprite.encoding == 22258) {
						// values above 127 start a block of raw bytes, others a run
						while (out < total) {
							int value;
							// For example bytes 130, 4, 9 write 4 then 9, and bytes 3, 6 write 6
							// three times.
							if (((value = (data[dataPos++]) & 0xff)) > 127) {
								value -= 128;
								while (value-- > 0) {
									buffer[out++] = (data[dataPos++]) & 0xff;
								}
							} else {
								int color = (data[dataPos++]) & 0xff;
								while (value-- > 0) {
									buffer[out++] = color;
								}
							}
						}
					} else if (GameConfig.supports4bit
							&& sprite.encoding == 5632) {
						// Two pixels per byte, high nibble first: 0x3A gives 3 then 10.
						while (out < total) {
							byte b = data[dataPos++];
							buffer[out++] = (b >> 4) & 0xf;
							buffer[out++] = b & 0xf;
						}
					} else if (GameConfig.supports2bit
							&& sprite.encoding == 1024) {
						// Four pixels per byte, most significant pair first; masking after each
						// shift drops the byte's sign extension.
						while (out < total) {
							byte b;
							buffer[out++] = (((b = data[dataPos++]) >> 6) & 0x3);
							buffer[out++] = (((b >> 4)) & 0x3);
							buffer[out++] = (((b >> 2)) & 0x3);
							buffer[out++] = (b & 0x3);
						}
					} else if (GameConfig.supports1bit
							&& sprite.encoding == 512) {
						// Eight pixels per byte, most significant bit first.
						while (out < total) {
							byte b;
							buffer[out++] = (((b = data[dataPos++]) >> 7) & 0x1);
							buffer[out++] = (((b >> 6)) & 0x1);
							buffer[out++] = (((b >> 5)) & 0x1);
							buffer[out++] = (((b >> 4)) & 0x1);
							buffer[out++] = (((b >> 3)) & 0x1);
							buffer[out++] = (((b >> 2)) & 0x1);
							buffer[out++] = (((b >> 1)) & 0x1);
							buffer[out++] = (b & 0x1);
						}
					} else {
						new StringBuffer()
								.append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ")
								.append(sprite.encoding);
					}
					indexed = true;
				} else if (sprite.images != null
						&& sprite.images[sprite
								.getPalette()] != null
						&& sprite.images[sprite.getPalette()][moduleId] != null) {
					// Modules without encoded data are read as ARGB from the Image of the sprite's
					// current palette, and rgbPalette records that palette.
					GameCanvas.readPixels(sprite.images[sprite.getPalette()][moduleId],
							Game.frameIndices, 0, moduleWidth, 0, 0, moduleWidth, moduleHeight);
					indexed = false;
					entry.rgbPalette = sprite.getPalette();
				}
				// src walks the decoded module forward row by row while row picks the destination
				// row, so with flipY the first source row lands at the bottom.
				int src = 0;
				int row = flipY ? (moduleHeight - 1) : 0;
				int rowEnd = flipY ? -1 : moduleHeight;
				int rowStep = flipY ? -1 : 1;
				while (row != rowEnd) {
					int dest = (offsetY + row) * width + offsetX;
					if (!flipX) {
						int count = moduleWidth;
						while (count-- > 0) {
							if (indexed) {
								int value = Game.frameIndices[src];
								// Pixels equal to the clear index, or ARGB pixels with zero alpha,
								// leave the destination unchanged, so later layers draw over
								// earlier ones.
								if (value != transparentIndex) {
									pixels[dest] = value;
								}
							} else {
								int value = Game.frameIndices[src];
								if ((value & 0xff000000) != 0) {
									pixels[dest] = value;
								}
							}
							src++;
							dest++;
						}
					} else {
						// Mirrored rows read from src + moduleWidth - 1 down to src; the src++
						// after the loop leaves src at the next row's start.
						src += (moduleWidth - 1);
						for (int col = 0; col < moduleWidth; col++) {
							if (indexed) {
								int value = Game.frameIndices[(src - col)];
								if (value != transparentIndex) {
									pixels[dest] = value;
								}
							} else {
								int value = Game.frameIndices[(src - col)];
								if ((value & 0xff000000) != 0) {
									pixels[dest] = value;
								}
							}
							dest++;
						}
						src++;
					}
					row += rowStep;
				}
			}
			moduleIndex++;
		}
		if (indexed) {
			// paletteIndices is written only once; a later decode under the same key keeps the
			// first indices.
			if (entry.paletteIndices == null) {
				entry.paletteIndices = new byte[pixels.length];
				for (int i = 0; i < pixels.length; i++) {
					entry.paletteIndices[i] = (byte) pixels[i];
				}
			}
			// Makes sure each requested palette has its colour table copied into the entry.
			if (paletteIds == null) {
				for (int i = 0; i < sprite.paletteCount; i++) {
					findClearIndex(entry, spriteId, i, background);
				}

			} else {
				for (int i = 0; i < paletteIds.length; i++) {
					findClearIndex(entry, spriteId, paletteIds[i], background);
				}

			}
		} else {
			entry.frameRgb = pixels;
		}
		// The order width, height, left, top matches what getFrameDimension and the drawing
		// methods index.
		entry.frameBounds = new short[4];
		entry.frameBounds[0] = (short) width;
		entry.frameBounds[1] = (short) height;
		entry.frameBounds[2] = (short) left;
		entry.frameBounds[3] = (short) top;
		putEntry(makeKey(spriteId, frame, false, background), entry);
	}

	/**
	 * Decodes one non-background frame, or pre-scales it at 3 levels when defaultScaled is set.
	 */
	public static void preload(int spriteId, int frame) {
		loadFrames(spriteId, frame, null, 3, false, defaultScaled);
	}

	public static void preloadScaled(int spriteId, int frame, int levels) {
		loadFrames(spriteId, frame, null, 4, false, defaultScaled);
	}

	/**
	 * Always builds pre-scaled images at 4 levels.
	 */
	public static void preloadPrescaled(int spriteId, int frame, int levels, boolean unused) {
		loadFrames(spriteId, frame, null, 4, false, true);
	}

	public static void preloadBackground(int spriteId, int frame, int[] paletteIds, boolean unused,
			boolean scaledMode) {
		loadFrames(spriteId, frame, null, 3, true, scaledMode);
	}

	/**
	 * In scaledMode, when the frame is uncached or cached with pre-scaled images, renders it once
	 * and stores levels down-scaled Images for one palette set; in every other case it decodes the
	 * frame through decodeFrame. Background sprites are reset after decoding.
	 */
	private static void loadFrames(int spriteId, int frame, int[] paletteIds, int levels,
			boolean background, boolean scaledMode) {
		Effects entry;
		if ((entry = (getEntry(makeKey(spriteId, frame, false, background)))) == null
				|| entry.scaledImages != null) {

			if (scaledMode) {
				if (levels <= 0) {
					return;
				}
				ImageOps sprite;
				if (background) {
					sprite = Game.bgSprites[spriteId];
				} else {
					sprite = Game.sprites[spriteId];
				}
				int setCount = sprite.paletteCount;
				// The set is the sprite's current palette unless paletteIds names one; each set is
				// built once per entry.
				int set = sprite.getPalette();
				if (paletteIds != null) {
					set = paletteIds[0];
				}
				Effects scaledEntry;
				if ((scaledEntry = (getEntry(makeKey(spriteId, frame, false, background)))) == null) {
					(scaledEntry = new Effects(scaledMode)).frameBounds = new short[levels << 2];
					scaledEntry.scaledImages = new Image[setCount][];
				}
				short[] levelBounds = scaledEntry.frameBounds;
				Image[][] images;
				// Does nothing when this set's images already exist.
				if ((images = scaledEntry.scaledImages)[set] == null) {
					int[] bounds = new int[4];
					sprite.getBounds(bounds, frame, 0, 0, 0);
					int left = bounds[0];
					int top = bounds[1];
					int width = bounds[2] - bounds[0];
					int height = bounds[3] - bounds[1];
					// Grows the shared buffer to hold the frame and assigns the same array to
					// ImageOps.pixelBuffer.
					if (width * height > Game.frameIndices.length) {
						Game.frameIndices = null;
						ImageOps.pixelBuffer = null;
						ImageOps.pixelBuffer = Game.frameIndices = new int[width
								* height];
					}
					Image image;
					Graphics graphics;
					// MicroEmulator 2.0.4 has no getDisplayColor; its full-colour display keeps magenta.
					int keyColor = 16711935;
					// Fills a mutable Image with the key colour so areas the frame does not cover
					// can be recognised after drawing.
					graphics = (image = Image.createImage(width, height)).getGraphics();
					graphics.setColor(16711935);
					graphics.fillRect(0, 0, width, height);

					if (paletteIds != null) {
						sprite.setPalette(paletteIds[0]);
					}
					// Shifting by -left and -top places the frame's bounding box at the image
					// origin.
					sprite.drawFrame(graphics, frame, -(left),
							-(top), 0, 0, 0);
					GameCanvas.readPixels(image,
							Game.frameIndices, 0, width, 0, 0, width, height);
					int[] scaledPixels = new int[width * height];
					images[set] = new Image[levels];
					for (int level = 0; level < levels; level++) {
						// Level k gets fixed-point factor (k+1)/levels of full size: with
						// fixedShift 8 and 4 levels the factors are 64, 128, 192 and 256, the last
						// being full size.
						int factor = ((level + 1) << GameConfig.fixedShift)
								/ levels;
						int scaledWidth = GameCanvas.roundFixed((width * factor));
						int scaledHeight = GameCanvas.roundFixed((height * factor));
						if (scaledWidth < 1) {
							scaledWidth = 1;
						}
						if (scaledHeight < 1) {
							scaledHeight = 1;
						}
						// Per-level bounds: scaled width and height, plus the origin offsets
						// scaled by the same factor.
						levelBounds[(level << 2)] = (short) scaledWidth;
						levelBounds[(level << 2) + 1] = (short) scaledHeight;
						levelBounds[(level << 2) + 2] = (short) GameCanvas
								.roundFixed((bounds[0] * factor));
						levelBounds[(level << 2) + 3] = (short) GameCanvas
								.roundFixed((bounds[1] * factor));
						// nearest-neighbour sampling around the frame centre
						for (int y = 0; y < scaledHeight; y++) {
							for (int x = 0; x < scaledWidth; x++) {
								// Width 40 at factor 128 gives scaledWidth 20; x 0 reads column
								// (-10*256)/128 + 20 = 0 and x 19 reads 9*256/128 + 20 = 38.
								// Clamping keeps edge rounding inside the source.
								int srcX = ((x - (scaledWidth >> 1)) << GameConfig.fixedShift) / factor
										+ (width >> 1);
								int srcY = ((y - (scaledHeight >> 1)) << GameConfig.fixedShift) / factor
										+ (height >> 1);
								if (srcX < 0) {
									srcX = 0;
								}
								if (srcX >= width) {
									srcX = width - 1;
								}
								if (srcY < 0) {
									srcY = 0;
								}
								if (srcY >= height) {
									srcY = height - 1;
								}
								int color;
								// Key-colour pixels become 16711935, whose alpha byte is zero, so
								// createRGBImage with alpha processing makes them transparent.
								if (((color = Game.frameIndices[srcX + srcY * width]) & 0xffffff) == keyColor) {
									color = 16711935;
								}
								scaledPixels[x + (y * scaledWidth)] = color;
							}
						}

						images[set][level] = Image
								.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
					}

					putEntry(makeKey(spriteId, frame, false, background), scaledEntry);
				}
				return;
			}

			decodeFrame(spriteId, frame, paletteIds, background, scaledMode);
			if (background) {
				((Game.bgSprites[spriteId])).reset();
			}
			return;
		} else {
			decodeFrame(spriteId, frame, paletteIds, background, scaledMode);
			if (background) {
				((Game.bgSprites[spriteId])).reset();
			}
			return;
		}

	}

	/**
	 * Builds a fresh step table for a sequence, replacing any stored one, and loads each step's
	 * frame so it is cached under its own key.
	 */
	public static void buildSequence(int spriteId, int sequenceId, int[] paletteIds, int levels,
			boolean background, boolean scaledMode) {
		Effects entry = new Effects(scaledMode);
		ImageOps sprite;
		if (background) {
			sprite = Game.bgSprites[spriteId];
		} else {
			sprite = Game.sprites[spriteId];
		}

		int count = sprite.animationLength(sequenceId);
		entry.sequenceLength = count;
		entry.sequence = new short[count * 5];
		for (int i = 0; i < count; i++) {
			int frame = sprite.frameOf(sequenceId, i);
			loadFrames(spriteId, frame, null, levels, background, scaledMode);
			// A sequence's steps are contiguous from firstStep[sequenceId], so offsets and flags
			// are read at firstStep + i.
			entry.sequence[i * 5] = (short) sprite.frameDuration(sequenceId, i);
			entry.sequence[i * 5 + 1] = (short) sprite
					.offsetX((sprite.firstStep[sequenceId] + i));
			entry.sequence[i * 5 + 2] = (short) sprite
					.offsetY((sprite.firstStep[sequenceId] + i));
			entry.sequence[i * 5 + 3] = sprite.stepFlags[sprite.firstStep[sequenceId]
					+ i];
			entry.sequence[i * 5 + 4] = (short) frame;
		}
		putEntry(makeKey(spriteId, sequenceId, true, background), entry);
	}

	/**
	 * Loads a non-background sequence in the default scaling mode.
	 */
	public static void loadSequence(int spriteId, int sequenceId, int levels) {
		buildSequence(spriteId, sequenceId, null, levels, false, defaultScaled);
	}

	public static int getFrameHeight(int spriteId, int frame, int index, int scale) {
		// Always reads index 1, the height, of a non-background frame.
		return getFrameDimension(spriteId, frame, 1, scale, false);
	}

	/**
	 * Returns bounds value index (0 width, 1 height, 2 left, 3 top) of a cached frame at a
	 * fixed-point scale, or 0 when the frame is not cached.
	 */
	public static int getFrameDimension(int spriteId, int frame, int index, int scale,
			boolean background) {
		Effects entry;
		if ((entry = (getEntry(makeKey(spriteId, frame, false, background)))) == null) {
			return 0;
		}
		int value;
		if (entry.scaled) {
			int length = entry.frameBounds.length >> 2;
			if (scale > GameCanvas.fixedScale) {
				scale = GameCanvas.fixedScale;
			}
			// Maps scale to a pre-scaled level, with scale clamped to full size. With a
			// fixed-point scale of 256 and 4 levels, scale 256 gives 1024 - 128 - 1 = 895, level
			// 3; scale 64 gives 127, level 0. Scale 0 also takes level 0.
			int level = Math.max(0, GameCanvas.roundFixed((length * scale
					- (GameCanvas.fixedScale >> 1) - 1)));
			value = entry.frameBounds[(level << 2) + index];
		} else {
			// For example width 40 at scale 128 with fixedShift 8 gives 20.
			value = GameCanvas.roundFixed((entry.frameBounds[index] * scale));
		}
		return value;
	}

	public static void unloadFrame(int spriteId, int frame) {
		unloadEntry(spriteId, frame, false);
	}

	/**
	 * Removes one cached frame; a sequence that uses it keeps its step table.
	 */
	public static void unloadEntry(int spriteId, int frame, boolean background) {
		removeEntry(makeKey(spriteId, frame, false, background));
	}

	public static void releaseSequence(int spriteId, int sequenceId) {
		unloadSequence(spriteId, sequenceId, false);
	}

	/**
	 * Removes each step's frame entry, including frames another cached sequence may still draw,
	 * and then the step table; does nothing when the sequence is not cached.
	 */
	public static void unloadSequence(int spriteId, int sequenceId, boolean background) {
		Effects entry;
		if ((entry = (getEntry(makeKey(spriteId, sequenceId, true, background)))) == null) {
			return;
		}
		for (int i = 0; i < entry.sequenceLength; i++) {
			removeEntry(makeKey(spriteId, entry.sequence[(i * 5) + 4],
					false, background));
		}

		removeEntry(makeKey(spriteId, sequenceId, true, background));
	}

	/**
	 * Draws a non-background frame using the global palette, fade and alpha.
	 */
	public static void drawFrame(int spriteId, int frame, int scale, int x, int y, int transform) {
		drawFrameTransformed(spriteId, frame, scale, x, y, transform, false, 0, false);
	}

	/**
	 * Draws a cached frame at x, y; transform bit 0 mirrors horizontally and bit 1 vertically.
	 * Pre-scaled entries draw one stored Image; others are resampled into Game.frameIndices with
	 * clipping, palette, fade and alpha. A missing entry draws nothing.
	 */
	public static void drawFrameTransformed(int spriteId, int frame, int scale, int x,
			int y, int transform, boolean background, int alphaValue, boolean applyAlpha) {
		Effects entry;
		if ((entry = (getEntry(makeKey(spriteId, frame, false, background)))) == null) {
			return;
		}
		// Skips scales above twice full size: with fixedShift 8, scale 512 gives 200 and still
		// draws.
		if (GameCanvas.roundFixed((scale * 100)) > 200) {
			return;
		}
		if (entry.scaled) {
			if (!background) {
				Image[] images;
				// The set for the current paletteIndex must have been built by loadFrames.
				int length = (images = entry.scaledImages[paletteIndex]).length;
				int clampedScale = scale;
				if (clampedScale > GameCanvas.fixedScale) {
					clampedScale = GameCanvas.fixedScale;
				}
				// Picks the level the same way getFrameDimension does.
				int level = Math.max(0, GameCanvas.roundFixed((length * clampedScale
						- (GameCanvas.fixedScale >> 1) - 1)));
				int boundsIndex = level << 2;
				short[] bounds = entry.frameBounds;
				int drawX = x + bounds[boundsIndex + 2];
				int drawY = y + bounds[boundsIndex + 3];
				Image image;
				GameCanvas.drawImageRegion(image = images[level], 0, 0, image.getWidth(), image.getHeight(),
						ImageOps.transformModes[transform], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				return;
			}
			// Background entries use level scale/step and draw image level-1, placed from the
			// full-size bounds scaled to that level. With 4 levels and fixed 256 the step is 64:
			// scale 150 gives level 2, levelScale 128, image 1. A level outside 1..length, here
			// scale below 64 or from 320 up, draws nothing.
			int length = entry.scaledImages[paletteIndex].length;
			int step = (1 << GameConfig.fixedShift) / length;
			int level;
			int levelScale = (level = scale / step) * step;
			if (level > 0 && level <= length) {
				int last = length - 1;
				int index = level - 1;
				int height = entry.frameBounds[(index << 2) + 1] & 0xffff;
				// At the last level nextHeight equals height, so no blending happens there.
				int nextHeight = entry.frameBounds[((index + 1 <= last ? index + 1 : index) << 2) + 1] & 0xffff;
				int fullWidth = entry.frameBounds[last << 2] & 0xffff;
				int fullHeight = entry.frameBounds[(last << 2) + 1] & 0xffff;
				short offsetX = entry.frameBounds[(last << 2) + 2];
				short offsetY = entry.frameBounds[(last << 2) + 3];
				int left = GameCanvas.roundFixed(offsetX * levelScale);
				int top = GameCanvas.roundFixed(offsetY * levelScale);
				int right = GameCanvas.roundFixed((fullWidth + offsetX) * levelScale);
				int bottom = GameCanvas.roundFixed((fullHeight + offsetY) * levelScale);
				if (right - left != 0 && bottom - top != 0) {
					int drawX;
					// A mirrored axis anchors at the opposite edge, x - right instead of x + left.
					if ((transform & 1) == 0) {
						drawX = x + left;
					} else {
						drawX = x - right;
					}
					int drawY;
					if ((transform & 2) == 0) {
						drawY = y + top;
					} else {
						drawY = y - bottom;
					}
					// blend the vertical position between this level and the next
					int adjustedY = drawY + (nextHeight - height) * (scale - levelScale) / step;
					Image image;
					GameCanvas.drawImageRegion(image = entry.scaledImages[paletteIndex][index], 0, 0,
							image.getWidth(), image.getHeight(), ImageOps.transformModes[transform],
							drawX, adjustedY, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
		} else {
			boolean fade;
			// applyAlpha turns the palette fade off; otherwise the global fade applies.
			if (applyAlpha) {
				fade = false;
			} else {
				fade = fadeEnabled;
			}
			int fadeAlpha = alpha;
			// An alphaValue of 0 takes the global alpha instead.
			if (alphaValue == 0) {
				alphaValue = alpha;
			}
			int palette = paletteIndex;
			int[] colors = null;
			byte[] indices = null;
			int[] fadeColors = null;
			int[] rgb = null;
			// The indexed path is used unless frameRgb was read with the current palette; palettes
			// past the last fall back to palette 0.
			if (entry.paletteIndices != null && (entry.frameRgb == null || palette != entry.rgbPalette)) {
				if (palette > entry.palettes.length - 1) {
					palette = 0;
				}
				colors = entry.palettes[palette];
				if (fade) {
					// Fading needs a following palette: the low byte of its entries, times
					// fadeAlpha/256, becomes each index's alpha, and fadeAlpha -1 uses those bytes
					// unscaled. Without a following palette the fade is dropped.
					if (palette + 1 <= entry.palettes.length - 1) {
						if (fadeAlpha != -1) {
							fadeColors = new int[entry.palettes[palette + 1].length];
							for (int i = 0; i < fadeColors.length; i++) {
								fadeColors[i] = (entry.palettes[palette + 1][i] & 0xff) * fadeAlpha >> 8;
							}
						} else {
							fadeColors = entry.palettes[palette + 1];
						}
					} else {
						fade = false;
					}
				}
				indices = entry.paletteIndices;
			} else {
				rgb = entry.frameRgb;
			}
			int width = entry.frameBounds[0] & 0xffff;
			int height = entry.frameBounds[1] & 0xffff;
			short offsetX = entry.frameBounds[2];
			short offsetY = entry.frameBounds[3];
			int clipLeft = 0;
			int clipTop = 0;
			int clipRight = 0;
			int clipBottom = 0;
			// Scaled box relative to x, y: left offset -10 and width 40 at scale 128 with
			// fixedShift 8 give left -5 and right 15.
			int left = GameCanvas.roundFixed(offsetX * scale);
			int top = GameCanvas.roundFixed(offsetY * scale);
			int right = GameCanvas.roundFixed((width + offsetX) * scale);
			int bottom = GameCanvas.roundFixed((height + offsetY) * scale);
			int scaledWidth = right - left;
			int scaledHeight = bottom - top;
			if (scaledWidth != 0 && scaledHeight != 0) {
				int startX;
				int endX;
				int stepX;
				int destX;
				// Unmirrored, clipRight is the part past the right screen edge and clipLeft the
				// part left of 0, and x moves right by clipLeft; the mirrored branch scans from
				// the right with the clips swapped.
				if ((transform & 1) == 0) {
					if (x + right > GameConfig.screenWidth) {
						clipRight = x + right - GameConfig.screenWidth;
					}
					if (x + left < 0) {
						clipLeft = -(x + left);
						x += clipLeft;
					}
					startX = clipLeft;
					endX = scaledWidth - clipRight;
					stepX = 1;
					destX = x + left;
				} else {
					if (x - left > GameConfig.screenWidth) {
						clipLeft = x - left - GameConfig.screenWidth;
					}
					if (x - right < 0) {
						clipRight = -(x - right);
						x += clipRight;
					}
					startX = scaledWidth - 1 - clipRight;
					endX = clipLeft - 1;
					stepX = -1;
					destX = x - right;
				}
				int startY;
				int endY;
				int stepY;
				int destY;
				if ((transform & 2) == 0) {
					if (y + bottom > GameConfig.screenHeight) {
						clipBottom = y + bottom - GameConfig.screenHeight;
					}
					if (y + top < 0) {
						clipTop = -(y + top);
						y += clipTop;
					}
					startY = clipTop;
					endY = scaledHeight - clipBottom;
					stepY = 1;
					destY = y + top;
				} else {
					if (y - top > GameConfig.screenHeight) {
						clipTop = y - top - GameConfig.screenHeight;
					}
					if (y - bottom < 0) {
						clipBottom = -(y - bottom);
						y += clipBottom;
					}
					startY = scaledHeight - 1 - clipBottom;
					endY = clipTop - 1;
					stepY = -1;
					destY = y - bottom;
				}
				// Draws only when the clipped rectangle fits in the shared buffer; larger frames
				// are skipped.
				if ((scaledWidth - clipLeft - clipRight) * (scaledHeight - clipTop - clipBottom) < Game.frameIndices.length) {
					if (scaledWidth - clipLeft - clipRight <= 0 || scaledHeight - clipTop - clipBottom <= 0) {
						return;
					}
					// source step in fixed point per destination pixel
					int srcStep = GameCanvas.fixedScale * GameCanvas.fixedScale / scale;
					int srcX;
					if (stepX > 0) {
						srcX = startX * srcStep;
					} else {
						// Mirrored scans start at the last source column, backed off by the
						// clipped part; adding fixedScale - 1 keeps the start inside that column.
						srcX = ((width - 1) << GameConfig.fixedShift) - clipRight * srcStep + GameCanvas.fixedScale - 1;
					}
					int srcY;
					if (stepY > 0) {
						srcY = startY * srcStep;
					} else {
						srcY = ((height - 1) << GameConfig.fixedShift) - clipBottom * srcStep + GameCanvas.fixedScale - 1;
					}
					int srcStepX = srcStep * stepX;
					int srcStepY = srcStep * stepY;
					int out = 0;
					int rowWidth = scaledWidth - clipLeft - clipRight;
					int[] buffer = Game.frameIndices;
					int skippedRows = 0;
					// Each destination row takes rowWidth buffer entries; rows whose source row is
					// past the bottom are counted in skippedRows and trimmed from the drawn
					// height.
					if (indices != null) {
						if (fade) {
							for (int row = startY; row != endY; row += stepY) {
								int srcRow = GameCanvas.roundFixed(srcY);
								int srcCol = srcX;
								int rowOffset = srcRow * width;
								int rowStart = out;
								if (srcRow >= 0 && srcRow < height) {
									for (int col = startX; col != endX; col += stepX) {
										// Alpha comes from the fade table's low byte for this
										// index and RGB from the current palette.
										int column = srcCol >> GameConfig.fixedShift;
										buffer[out] = ((fadeColors[indices[column + rowOffset] & 0xff] & 0xff) << 24 & 0xff000000)
												+ (colors[indices[column + rowOffset] & 0xff] & 0xffffff);
										out++;
										srcCol += srcStepX;
									}
								} else if (srcRow >= 0) {
									skippedRows++;
								}
								out = rowStart + rowWidth;
								srcY += srcStepY;
							}
						} else {
							for (int row = startY; row != endY; row += stepY) {
								int srcRow = GameCanvas.roundFixed(srcY);
								int srcCol = srcX;
								int rowOffset = srcRow * width;
								int rowStart = out;
								if (srcRow >= 0 && srcRow < height) {
									for (int col = startX; col != endX; col += stepX) {
										buffer[out] = colors[indices[(srcCol >> GameConfig.fixedShift) + rowOffset] & 0xff];
										out++;
										srcCol += srcStepX;
									}
								} else if (srcRow >= 0) {
									skippedRows++;
								}
								out = rowStart + rowWidth;
								srcY += srcStepY;
							}
						}
					} else {
						for (int row = startY; row != endY; row += stepY) {
							int srcRow = GameCanvas.roundFixed(srcY);
							int srcCol = srcX;
							int rowOffset = srcRow * width;
							int rowStart = out;
							if (srcRow >= 0 && srcRow < height) {
								for (int col = startX; col != endX; col += stepX) {
									buffer[out] = rgb[(srcCol >> GameConfig.fixedShift) + rowOffset];
									out++;
									srcCol += srcStepX;
								}
							} else if (srcRow >= 0) {
								skippedRows++;
							}
							out = rowStart + rowWidth;
							srcY += srcStepY;
						}
					}
					int pixelCount = (scaledWidth - clipLeft - clipRight) * (scaledHeight - clipTop - clipBottom - skippedRows);
					if (applyAlpha) {
						// A set alphaValue is ANDed into each alpha byte, so 128 makes an opaque
						// pixel half transparent and leaves transparent pixels transparent.
						// alphaValue -1 instead makes every pixel other than 16711935 opaque
						// black.
						if (alphaValue != -1) {
							for (int i = 0; i < pixelCount; i++) {
								buffer[i] = (alphaValue << 24 | 0xffffff) & buffer[i];
							}
						} else {
							for (int i = 0; i < pixelCount; i++) {
								if (buffer[i] != 16711935) {
									buffer[i] = 0xff000000;
								}
							}
						}
					}
					GameCanvas.drawRgb(GameCanvas.currentGraphics, buffer, 0, rowWidth, destX, destY, rowWidth,
							scaledHeight - clipTop - clipBottom - skippedRows, true, true, 0);
				}
			}
		}
	}

	public static boolean playAnimation(int spriteId, int sequenceId, int scale, int x, int y,
			int transform, int elapsed, int total, boolean background, boolean fadeOut) {
		// Plays at alpha 255.
		return playAnimationAlpha(spriteId, sequenceId, scale, x, y, transform, elapsed, total,
				background, fadeOut, 255);
	}

	/**
	 * Draws the step matching elapsed out of total, offset by that step's pivot, and returns true
	 * when time is past the last step or the sequence is not cached.
	 */
	public static boolean playAnimationAlpha(int spriteId, int sequenceId, int scale, int x,
			int y, int transform, int elapsed, int total, boolean background, boolean fadeOut,
			int alphaValue) {
		Effects entry;
		if ((entry = (getEntry(makeKey(spriteId, sequenceId, true, background)))) == null) {
			return true;
		}
		boolean finished = false;
		int duration = 0;
		// The total length is the sum of step durations, recomputed on every call.
		for (int i = 0; i < entry.sequenceLength; i++) {
			duration += (entry.sequence[(i * 5)]);
		}

		int current = entry.sequenceLength;
		// total must be non-zero. Picks the first step whose running duration passes the scaled
		// time: durations 2, 3, 5 with elapsed 5 of 10 leave remaining 5, then 3, 0, -5, so step
		// 2. When elapsed reaches total no step goes negative, and the last step is drawn as
		// finished.
		int remaining = (elapsed * duration) / total;
		for (int i = 0; i < entry.sequenceLength; i++) {
			if ((remaining -= entry.sequence[(i * 5)]) < 0) {
				current = i;
				break;
			}
		}

		if (current > entry.sequenceLength - 1) {
			current = entry.sequenceLength - 1;
			finished = true;
		}
		if (fadeOut) {
			// Fading out lowers the shared alpha by 255/12 per step: step 6 gives 255 - 127 = 128
			// and step 12 gives 0. The value persists for later draws; in this draw it matters
			// only when alphaValue is 0.
			alpha = 255 - (current * 255) / 12;
		}
		// Step offsets scale with the frame and mirror with the caller's transform.
		int pivotX = GameCanvas.roundFixed(((entry.sequence[(current * 5 + 1)])) * scale);
		int pivotY = GameCanvas.roundFixed(((entry.sequence[(current * 5 + 2)])) * scale);
		int drawX = ((transform & 1) != 0) ? (x - pivotX)
				: (x + pivotX);
		int drawY = ((transform & 2) != 0) ? (y - pivotY)
				: (y + pivotY);
		// XORing the step flags with transform combines the flips: a horizontally mirrored step
		// drawn with transform 1 appears unmirrored.
		drawFrameTransformed(spriteId, (entry.sequence[(current * 5 + 4)]),
				scale, drawX, drawY,
				(entry.sequence[(current * 5 + 3)]) ^ transform, background,
				alphaValue, fadeOut);
		return finished;
	}

	// Draws the frame stretched column by column between a top and a bottom edge.
	public static void drawStretched(int spriteId, int frame, int left, int right, int topLeft,
			int topRight, int bottomRight, int bottomLeft, int flags, boolean unused) {
		// Needs right > left and each bottom at or below its top. Only frame 0 of the background
		// sprite is drawn, with screen columns mapped across the texture width and each column's
		// rows spanning its interpolated top and bottom.
		if (right > left && bottomLeft >= topLeft && bottomRight >= topRight) {
			int screenWidth = GameConfig.screenWidth;
			int screenHeight = GameConfig.screenHeight;
			if (right > 0 && left < screenWidth) {
				Effects entry;
				if ((entry = (getEntry(makeKey(spriteId, 0, false, true)))) == null) {
					return;
				}
				int palette = paletteIndex;
				boolean flipX = (flags & 1) != 0;
				int width = entry.frameBounds[0] & 0xffff;
				int height = entry.frameBounds[1] & 0xffff;
				int span;
				int fullSpan = span = right - left;
				int widthFixed;
				// Fixed-point texture columns per screen column; mirrored drawing starts at the
				// last column and steps backwards.
				int texStep = (widthFixed = width << GameConfig.fixedShift) / span;
				int texX = 0;
				if (flipX) {
					texX = widthFixed - texStep;
					texStep = -texStep;
				}
				int topDelta;
				// Edge slopes per screen column, in fixed point.
				int topStep = ((topDelta = topRight - topLeft) << GameConfig.fixedShift) / span;
				int bottomStep = ((bottomRight - bottomLeft) << GameConfig.fixedShift) / span;
				int columnsPerRow = 0;
				if (topRight != topLeft) {
					// Columns for the top edge to move one row: span 100 with topDelta 50 and
					// fixedShift 8 gives 512, two columns per row; it stays 0 for a flat top.
					columnsPerRow = (fullSpan << GameConfig.fixedShift) / Math.abs(topDelta);
				}
				int topFixed = topLeft << GameConfig.fixedShift;
				int bottomFixed = bottomLeft << GameConfig.fixedShift;
				// Columns left of the screen are dropped by advancing texture and edges by the
				// cut; a texture position leaving the frame draws nothing.
				if (left < 0) {
					int cut = 0 - left;
					span -= cut;
					if ((texX += texStep * cut) < 0 || texX >= widthFixed) {
						return;
					}
					topFixed += topStep * cut;
					bottomFixed += bottomStep * cut;
					topLeft = GameCanvas.roundFixed(topFixed);
					bottomLeft = GameCanvas.roundFixed(bottomFixed);
					left = 0;
				}
				int column;
				if ((column = GameCanvas.roundFixed(texX)) < 0 || column >= width || span <= 0) {
					if (column < width) {
						return;
					}
					column = width - 1;
				}
				if (right > screenWidth) {
					int cut = right - screenWidth;
					span -= cut;
					topRight = GameCanvas.roundFixed((topRight << GameConfig.fixedShift) - topStep * cut);
					bottomRight = GameCanvas.roundFixed((bottomRight << GameConfig.fixedShift) - bottomStep * cut);
					right = screenWidth;
				}
				// While the top edge is at or below the screen bottom, columns are skipped by
				// columnsPerRow until it rises onto the screen; topRight is trimmed the same way
				// from the right end.
				if (topLeft >= screenHeight) {
					int cut = GameCanvas.roundFixed((topLeft - screenHeight + 1) * columnsPerRow);
					span -= cut;
					left += cut;
					if ((texX += texStep * cut) < 0 || texX >= widthFixed) {
						return;
					}
					bottomLeft = GameCanvas.roundFixed(bottomFixed += bottomStep * cut);
					topFixed = (topLeft = screenHeight - 1) << GameConfig.fixedShift;
				}
				if (topRight >= screenHeight) {
					int cut = GameCanvas.roundFixed((topRight - screenHeight + 1) * columnsPerRow);
					span -= cut;
					right = left + span;
					bottomRight = GameCanvas.roundFixed((bottomRight << GameConfig.fixedShift) - bottomStep * cut);
					topRight = screenHeight - 1;
				}
				if (span <= 0) {
					return;
				}
				int minY;
				if ((minY = Math.min(topLeft, topRight)) < 0) {
					minY = 0;
				}
				int maxY;
				if ((maxY = Math.max(bottomRight, bottomLeft)) > screenHeight) {
					maxY = screenHeight;
				}
				int rows;
				if ((rows = maxY - minY) <= 0) {
					return;
				}
				// Rows cover both edges clamped to the screen; nothing is drawn when that block
				// would not fit in the shared buffer.
				if (rows * span >= Game.frameIndices.length) {
					return;
				}
				int[] colors = null;
				byte[] indices = null;
				int[] rgb = null;
				// Indexed entries draw with the current palette, falling back to palette 0;
				// otherwise frameRgb is used.
				if (entry.paletteIndices != null) {
					if (palette > entry.palettes.length - 1) {
						palette = 0;
					}
					colors = entry.palettes[palette];
					indices = entry.paletteIndices;
				} else {
					rgb = entry.frameRgb;
				}
				int top = GameCanvas.roundFixed(topFixed);
				int bottom = GameCanvas.roundFixed(bottomFixed);
				// The buffer is filled column by column with stride span, so row r, column c sits
				// at r * span + c.
				int[] buffer = Game.frameIndices;
				if (colors != null) {
					for (int x = left; x < right; x++) {
						if (bottom >= minY && top < maxY) {
							int clear = x - left;
							// Rows above this column's top and below its bottom are cleared to 0,
							// which is fully transparent.
							for (int i = top - minY - 1; i >= 0; i--) {
								buffer[clear] = 0;
								clear += span;
							}
							clear = (rows - 1) * span + x - left;
							for (int i = maxY - bottom - 1; i >= 0; i--) {
								buffer[clear] = 0;
								clear -= span;
							}
							if (top < bottom) {
								int out = x - left;
								int texY = 0;
								int lastRow = 0;
								int texel = column;
								// Spreads height texture rows over the column's height: 32 rows
								// over 64 pixels gives 128 with fixedShift 8, each texel row drawn
								// twice. A top above the screen starts the texture part way down.
								int texYStep = (height << GameConfig.fixedShift) / (bottom - top);
								if (top < minY) {
									texY = texYStep * (minY - top) + 0;
									top = minY;
								} else {
									out += span * (top - minY);
								}
								if (bottom > maxY) {
									bottom = maxY;
								}
								int color = colors[indices[texel] & 0xff];
								for (; top < bottom; top++) {
									int texRow = texY >> GameConfig.fixedShift;
									// texel moves only when the texture row changes, by whole rows
									// of width.
									if (lastRow != texRow) {
										texel += (texRow - lastRow) * width;
										color = colors[indices[texel] & 0xff];
										lastRow = texRow;
									}
									buffer[out] = color;
									out += span;
									texY += texYStep;
								}
							}
						} else {
							// A column wholly above or below the rows is cleared.
							for (int i = 0; i < rows; i++) {
								buffer[i * span + x - left] = 0;
							}
						}
						topFixed += topStep;
						bottomFixed += bottomStep;
						texX += texStep;
						// After the first column, edges and texture column are truncated with a
						// shift rather than rounded.
						top = topFixed >> GameConfig.fixedShift;
						bottom = bottomFixed >> GameConfig.fixedShift;
						column = texX >> GameConfig.fixedShift;
					}
				} else {
					for (int x = left; x < right; x++) {
						if (bottom >= minY && top < maxY) {
							int clear = x - left;
							for (int i = top - minY - 1; i >= 0; i--) {
								buffer[clear] = 0;
								clear += span;
							}
							clear = (rows - 1) * span + x - left;
							for (int i = maxY - bottom - 1; i >= 0; i--) {
								buffer[clear] = 0;
								clear -= span;
							}
							if (top < bottom) {
								int out = x - left;
								int texY = 0;
								int lastRow = 0;
								int texel = column;
								int texYStep = (height << GameConfig.fixedShift) / (bottom - top);
								if (top < minY) {
									texY = texYStep * (minY - top) + 0;
									top = minY;
								} else {
									out += span * (top - minY);
								}
								if (bottom > maxY) {
									bottom = maxY;
								}
								int color = rgb[texel];
								for (; top < bottom; top++) {
									int texRow = texY >> GameConfig.fixedShift;
									if (lastRow != texRow) {
										texel += (texRow - lastRow) * width;
										color = rgb[texel];
										lastRow = texRow;
									}
									buffer[out] = color;
									out += span;
									texY += texYStep;
								}
							}
						} else {
							// A column wholly above or below the rows is cleared.
							for (int i = 0; i < rows; i++) {
								buffer[i * span + x - left] = 0;
							}
						}
						topFixed += topStep;
						bottomFixed += bottomStep;
						texX += texStep;
						top = topFixed >> GameConfig.fixedShift;
						bottom = bottomFixed >> GameConfig.fixedShift;
						column = texX >> GameConfig.fixedShift;
					}
				}
				// Each buffer row is span wide and lands at screen x left, starting at row minY.
				GameCanvas.drawRgb(GameCanvas.currentGraphics, buffer, 0, span, left,
						minY, span, rows, true, true, 0);
				return;
			}
			return;
		}
	}

	/**
	 * Restores the default draw state: no fade, alpha -1 and palette 0.
	 */
	public static void reset() {
		fadeEnabled = false;
		alpha = -1;
		paletteIndex = 0;
	}

	public static void setPalette(int palette) {
		paletteIndex = palette;
	}

	/**
	 * Clamps fadeAlpha into 0..255 except -1: 300 becomes 255, -5 becomes 0 and -1 stays.
	 */
	public static void setRenderState(int palette, boolean fade, int fadeAlpha) {
		fadeEnabled = fade;
		paletteIndex = palette;
		alpha = fadeAlpha;
		if (alpha != -1) {
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 255) {
				alpha = 255;
			}
		}
	}

}
