/*
 * Caches pre-rendered sprite frames and animation step tables in one static Hashtable whose keys
 * pack the sprite id, the frame or animation id and two kind bits. build renders a frame in one of
 * two ways: as a row of pre-scaled RGB images, one per zoom step and palette, or as indexed byte
 * pixels with copied palettes. loadFrames builds every frame of an animation and stores a table of
 * per-step duration, offsets, flags and frame id. drawByRatio and drawFixed choose a step from
 * that table and hand it to drawFrame, which draws the cached image for the zoom. initCache must
 * run before any of this, and the static paletteIndex and alpha set by setState or reset apply to
 * every draw.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {

	/**
	 * Indexed frame pixels, one byte per pixel in row-major order with width frameBounds[0]; only
	 * the unscaled path of build fills it, and only while it is still null.
	 */
	private byte[] pixels;

	/**
	 * Per-palette copies of the sprite's framePalettes, allocated lazily by findClearIndex; a null
	 * slot means that palette has not been copied yet.
	 */
	private int[][] palettes;
	/**
	 * Indexed as [palette][step]; step s holds the frame drawn at scale (s + 1) / steps.
	 */
	private Image[][] frameImages;

	/**
	 * Four shorts per zoom step: width, height, scaled left and scaled top. The unscaled path
	 * stores a single group of unscaled values.
	 */
	private short[] frameBounds;
	/**
	 * Five shorts per animation step: duration, x offset, y offset, step flags and frame id.
	 */
	private short[] frameTable;
	private int frameCount;

	/**
	 * drawFrame only draws entries where this is true; indexed entries are stored but not drawn by
	 * it.
	 */
	private boolean scaled;

	private static boolean defaultScaled;
	/**
	 * Holds frame entries and animation entries side by side; the animation bit in makeKey keeps a
	 * frame and an animation with the same id apart.
	 */
	private static Hashtable cache;

	private static int paletteIndex;
	private static int alpha;

	private Renderer(boolean scaled) {

		this.scaled = scaled;
	}

	/**
	 * A second call reports code 3 and keeps the existing cache and its entries. The argument is
	 * not read.
	 */
	public static void initCache(boolean unused) {

		if (cache != null) {

			reportError(null, 3);
			return;
		}

		cache = new Hashtable();
		defaultScaled = true;
	}

	/**
	 * A key that is already present is still replaced; the old value only triggers report code 2.
	 */
	private static void put(Integer key, Renderer entry) {

		if (cache == null) {

			reportError(null, 0);
			return;
		}

		if (entry == null) {

			reportError(key, 1);
			return;
		}

		if (cache.put(key, entry) != null) {

			reportError(key, 2);
		}
	}

	private static Renderer get(Integer key) {

		if (cache == null) {

			reportError(null, 0);
			return null;

		} else {

			return (Renderer) cache.get(key);
		}
	}

	private static Renderer remove(Integer key) {

		if (cache == null) {

			reportError(null, 0);
			return null;

		} else {

			return (Renderer) cache.remove(key);
		}
	}

	/**
	 * The frame id sits in the low 10 bits, the sprite id above it, the animation flag in bit 30
	 * and the background flag in bit 31. Keys stay distinct only while frameId is below 1024.
	 * Example: sprite 3, frame 5, animation gives (3 << 10) + 5 = 3077, plus 1 << 30 = 1073744901.
	 * Background keys are negative.
	 */
	private static Integer makeKey(int spriteId, int frameId, boolean animation, boolean background) {

		spriteId = (spriteId << 10) + frameId;
		spriteId += (animation ? 1 : 0) << 30;
		spriteId += (background ? 1 : 0) << 31;

		return new Integer(spriteId);
	}

	private static void reportError(Integer key, int code) {

		if (key != null) {

			key.intValue();
		}
	}

	/**
	 * Creates the palettes array on first use, sized by the sprite's paletteCount. Copies a
	 * palette only while its slot is empty and returns the index of its first zero-alpha entry. It
	 * returns 0 when the palette is out of range, already copied, or has no such entry.
	 */
	private static int findClearIndex(Renderer renderer, int spriteId, int palette, boolean background) {

		ImageOps sprite = background ? Game.bgSprites[spriteId] : Game.sprites[spriteId];

		if (renderer.palettes == null) {

			renderer.palettes = new int[sprite.paletteCount][];
		}

		int clearIndex = 0;

		if (palette >= 0 && palette < renderer.palettes.length && renderer.palettes[palette] == null) {

			if (renderer.palettes[palette] == null) {

				renderer.palettes[palette] = new int[sprite.framePalettes[palette].length];

				System.arraycopy(sprite.framePalettes[palette], 0, renderer.palettes[palette], 0,
						sprite.framePalettes[palette].length);
			}

			// The first fully transparent palette entry is the clear index
			for (int entry = 0; entry < sprite.framePalettes[palette].length; ++entry) {

				if ((sprite.framePalettes[palette][entry] & -16777216) == 0) {

					clearIndex = entry;
					break;
				}
			}
		}

		return clearIndex;
	}

	/**
	 * Adds delta to each packed ARGB int, so a carry out of one channel spills into the next and
	 * overflow wraps. Returns null if reading or creating the image throws.
	 */
	private static Image tint(Image image, int delta) {

		try {

			int[] argb = new int[image.getWidth() * image.getHeight()];

			image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

			int index = 0;

			for (int length = argb.length; index < length; ++index) {

				argb[index] += delta;
			}

			return Image.createRGBImage(argb, image.getWidth(), image.getHeight(), true);

		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Builds all palettes of a non-background frame, using whichever path initCache selected.
	 */
	public static void prepare(int spriteId, int frameId, int steps) {

		build(spriteId, frameId, null, steps, false, defaultScaled);
	}

	/**
	 * With scaled set, it fills frameImages and per-step bounds. Otherwise it fills pixels,
	 * palettes and a single bounds group. Both paths reuse a cached entry for the same key and put
	 * it back under that key.
	 */
	private static void build(int spriteId, int frame, int[] paletteIds, int steps, boolean background, boolean scaled) {

		/**
		 * Either build the scaled images for smooth zoom
		 */
		if (scaled) {

			if (steps <= 0) {

				return;
			}

			ImageOps sprite = background ? Game.bgSprites[spriteId] : Game.sprites[spriteId];
			int paletteCount = sprite.paletteCount;

			for (int palette = 0; palette < paletteCount; ++palette) {

				// When paletteIds is given, only its first id is built, and the loop ends after
				// one pass.
				int current = palette;

				if (paletteIds != null) {

					current = paletteIds[0];
				}

				Renderer renderer;

				/**
				 * Check in the cache
				 */
				if ((renderer = get(makeKey(spriteId, frame, false, background))) == null) {

					renderer = new Renderer(scaled);

					renderer.frameBounds = new short[steps << 2];
					renderer.frameImages = new Image[paletteCount][];
				}

				short[] bounds = renderer.frameBounds;
				Image[][] images = renderer.frameImages;

				// An already built palette ends the whole loop, not just this pass, so later
				// palettes are left unbuilt.
				if (images[current] != null) {

					break;
				}

				int[] rect = new int[4];
				// rect receives left, top, right and bottom, so the frame's width and height are
				// the differences.
				sprite.getBounds(rect, frame, 0, 0, 0);

				int left = rect[0];
				int top = rect[1];
				int width = rect[2] - left;
				int height = rect[3] - top;

				// The shared buffer only grows, and ImageOps.pixelBuffer is kept pointing at the same
				// array.
				if (width * height > Game.frameIndices.length) {

					Game.frameIndices = null;
					ImageOps.pixelBuffer = null;

					ImageOps.pixelBuffer = Game.frameIndices = new int[width * height];
				}

				Image image;
				Graphics graphics;

				// MicroEmulator 2.0.4 has no getDisplayColor; its full-colour display keeps magenta.
				int keyColor = 16711935;
				graphics = (image = Image.createImage(width, height)).getGraphics();

				/* Fill the rectangle with magenta */
				graphics.setColor(16711935);
				graphics.fillRect(0, 0, width, height);

				sprite.setPalette(current);

				if (paletteIds != null) {
					sprite.setPalette(paletteIds[0]);
				}

				// Drawing at -left, -top moves the frame's top-left corner to the image origin.
				sprite.drawFrame(graphics, frame, -left, -top, 0, 0, 0);

				// Only sprite 50 is tinted before its pixels are read.
				if (spriteId == 50) {
					GameCanvas.readPixels(tint(image, 1610612736), Game.frameIndices, 0, width, 0, 0, width, height);
				} else {
					GameCanvas.readPixels(image, Game.frameIndices, 0, width, 0, 0, width, height);
				}

				int[] scaledPixels = new int[width * height];
				images[current] = new Image[steps];

				for (int step = 0; step < steps; ++step) {

					// Fixed-point scale of (step + 1) / steps. For example, steps 4 and step 1
					// give half of one unit, and the last step is always full size.
					int scale = ((step + 1) << GameConfig.fixedShift) / steps;

					int scaledWidth = GameCanvas.roundFixed(width * scale);
					int scaledHeight = GameCanvas.roundFixed(height * scale);

					// Very small scales would round to zero; a 1-pixel minimum keeps
					// createRGBImage valid.
					if (scaledWidth < 1) {
						scaledWidth = 1;
					}

					if (scaledHeight < 1) {
						scaledHeight = 1;
					}

					bounds[step << 2] = (short) scaledWidth;
					bounds[(step << 2) + 1] = (short) scaledHeight;
					bounds[(step << 2) + 2] = (short) GameCanvas.roundFixed(rect[0] * scale);
					bounds[(step << 2) + 3] = (short) GameCanvas.roundFixed(rect[1] * scale);

					// Nearest-neighbour sampling around the centre of the frame
					for (int y = 0; y < scaledHeight; ++y) {

						for (int x = 0; x < scaledWidth; ++x) {

							// Maps each destination pixel back through the centre. For example,
							// width 20 at half scale gives scaledWidth 10, and x = 0 reads (0 - 5)
							// / 0.5 + 10 = 0. Results outside the frame are clamped to its edge.
							int srcX = ((x - (scaledWidth >> 1)) << GameConfig.fixedShift) / scale + (width >> 1);
							int srcY = ((y - (scaledHeight >> 1)) << GameConfig.fixedShift) / scale + (height >> 1);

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

							// The magenta background becomes transparent
							if (((color = Game.frameIndices[srcX + srcY * width]) & 16777215) == keyColor) {
								color = 16711935;
							}

							scaledPixels[x + y * scaledWidth] = color;
						}
					}

					images[current][step] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
				}

				// Putting the same entry again for each later palette reports code 2 but stores
				// the same object.
				put(makeKey(spriteId, frame, false, background), renderer);

				if (paletteIds != null) {
					break;
				}
			}

			return;
		}

		/**
		 * Or build the indexed pixels of the frame
		 */
		Renderer renderer;

		// Indexed path: argb below holds palette indices, not colours.
		if ((renderer = get(makeKey(spriteId, frame, false, background))) == null) {

			renderer = new Renderer(scaled);
		}

		ImageOps sprite = background ? Game.bgSprites[spriteId] : Game.sprites[spriteId];
		int clearIndex = 0;

		// clearIndex keeps the result of the last findClearIndex call, and each call returns 0 for
		// a palette that was already copied.
		if (sprite.encoded != null) {

			if (paletteIds == null) {

				for (int palette = 0; palette < sprite.paletteCount; ++palette) {
					clearIndex = findClearIndex(renderer, spriteId, palette, background);
				}

			} else {

				for (int palette = 0; palette < paletteIds.length; ++palette) {
					clearIndex = findClearIndex(renderer, spriteId, paletteIds[palette], background);
				}
			}
		}

		boolean indexed = false;
		int[] rect = new int[4];
		sprite.getBounds(rect, frame, 0, 0, 0);
		int left = rect[0];
		int top = rect[1];
		int width = rect[2] - rect[0];
		int height = rect[3] - rect[1];

		int[] argb = new int[width * height];

		for (int index = 0; index < argb.length; ++index) {
			argb[index] = clearIndex;
		}

		// A frame's layers are layerCount consecutive entries starting at firstLayer[frame].
		byte layerCount = sprite.layerCounts[frame];
		int layer = sprite.firstLayer[frame];

		for (int count = 0; count < layerCount; ++count) {

			int module = sprite.layerModules[layer] & 255;

			// Modules marked hidden are left out only when GameConfig.hideSkipped is on.
			if (!GameConfig.hideSkipped || sprite.hidden[module] == 0) {

				int offsetX = sprite.layerX[layer] - left;
				int offsetY = sprite.layerY[layer] - top;
				byte flags = sprite.layerFlags[layer];
				byte moduleWidth = sprite.moduleWidths[module];
				byte moduleHeight = sprite.moduleHeights[module];
				boolean flipX = (flags & 1) != 0;
				boolean flipY = (flags & 2) != 0;

				if (sprite.encoded != null) {

					// Encoded sprites decode to palette indices. Otherwise the module's ARGB
					// pixels for the current palette are read, and alpha decides transparency.
					ImageOps.decodeModule(sprite, module, Game.frameIndices);
					indexed = true;

				} else if (sprite.images != null && sprite.images[sprite.getPalette()] != null
						&& sprite.images[sprite.getPalette()][module] != null) {
					GameCanvas.readPixels(sprite.images[sprite.getPalette()][module], Game.frameIndices, 0,
							moduleWidth, 0, 0, moduleWidth, moduleHeight);
					indexed = false;
				}

				int src = 0;
				int row;
				int rowEnd;
				int rowStep;

				// With flipY set, destination rows are walked from bottom to top while src still
				// advances forward through the module.
				if (flipY) {
					row = moduleHeight - 1;
					rowEnd = -1;
					rowStep = -1;
				} else {
					row = 0;
					rowEnd = moduleHeight;
					rowStep = 1;
				}

				for (; row != rowEnd; row += rowStep) {

					// dst is not bounds-checked, so every layer must lie inside the frame
					// rectangle from getBounds.
					int dst = (offsetY + row) * width + offsetX;

					if (!flipX) {

						int remaining = moduleWidth;

						while (remaining-- > 0) {

							if (indexed) {
								if (Game.frameIndices[src] != clearIndex) {
									argb[dst] = Game.frameIndices[src];
								}
							} else if ((Game.frameIndices[src] & -16777216) != 0) {
								argb[dst] = Game.frameIndices[src];
							}

							++src;
							++dst;
						}

					} else {

						// With flipX set, src jumps to the last pixel of the source row and reads
						// backward, then ++src lands on the next row. For width 4: src 0 becomes
						// 3, reads 3, 2, 1, 0, then becomes 4.
						src += moduleWidth - 1;

						for (int column = 0; column < moduleWidth; ++column) {

							if (indexed) {
								if (Game.frameIndices[src - column] != clearIndex) {
									argb[dst] = Game.frameIndices[src - column];
								}
							} else if ((Game.frameIndices[src - column] & -16777216) != 0) {
								argb[dst] = Game.frameIndices[src - column];
							}

							++dst;
						}

						++src;
					}
				}
			}

			++layer;
		}

		// indexed reflects the last drawn layer. The byte cast keeps only the low 8 bits of each
		// index.
		if (indexed) {
			if (renderer.pixels == null) {
				renderer.pixels = new byte[argb.length];

				for (int index = 0; index < argb.length; ++index) {
					renderer.pixels[index] = (byte) argb[index];
				}
			}

			// A second pass copies any palettes still missing after the pixels are stored.
			if (paletteIds == null) {

				for (int palette = 0; palette < sprite.paletteCount; ++palette) {
					findClearIndex(renderer, spriteId, palette, background);
				}

			} else {

				for (int palette = 0; palette < paletteIds.length; ++palette) {
					findClearIndex(renderer, spriteId, paletteIds[palette], background);
				}
			}
		}

		// Replaces any earlier bounds with a single unscaled group.
		renderer.frameBounds = new short[4];
		renderer.frameBounds[0] = (short) width;
		renderer.frameBounds[1] = (short) height;
		renderer.frameBounds[2] = (short) left;
		renderer.frameBounds[3] = (short) top;
		put(makeKey(spriteId, frame, false, background), renderer);
	}

	/**
	 * Builds and caches each frame before the animation entry is put, so every frame id in
	 * frameTable has a frame entry.
	 */
	public static void loadFrames(int spriteId, int animId, int steps) {

		boolean smooth = defaultScaled;
		int frame = 0;
		int index;
		Renderer renderer = new Renderer(smooth);

		ImageOps sprite = Game.sprites[spriteId];

		int count = sprite.animationLength(animId);
		renderer.frameCount = count;
		renderer.frameTable = new short[count * 5];

		for (index = 0; index < count; ++index) {

			frame = sprite.frameOf(animId, index);
			build(spriteId, frame, null, steps, false, smooth);
			renderer.frameTable[index * 5] = (short) sprite.frameDuration(animId, index);
			renderer.frameTable[index * 5 + 1] = (short) sprite.offsetX(sprite.firstStep[animId] + index);
			renderer.frameTable[index * 5 + 2] = (short) sprite.offsetY(sprite.firstStep[animId] + index);
			renderer.frameTable[index * 5 + 3] = sprite.stepFlags[sprite.firstStep[animId] + index];
			renderer.frameTable[index * 5 + 4] = (short) frame;
		}

		put(makeKey(spriteId, animId, true, false), renderer);
	}

	/**
	 * Removes only the non-background frame entry.
	 */
	public static void unload(int spriteId, int frameId) {

		remove(makeKey(spriteId, frameId, false, false));
	}

	/**
	 * Removes every frame the table references, including frames shared with other animations, and
	 * then the table itself.
	 */
	public static void unloadAnimation(int spriteId, int animId) {

		Renderer renderer;

		if ((renderer = get(makeKey(spriteId, animId, true, false))) != null) {

			for (int index = 0; index < renderer.frameCount; ++index) {

				remove(makeKey(spriteId, renderer.frameTable[index * 5 + 4], false, false));
			}

			remove(makeKey(spriteId, animId, true, false));
		}
	}

	public static void drawFrame(int spriteId, int frameId, int zoom, int x, int y, int transform, boolean background) {

		Renderer renderer;

		if ((renderer = get(makeKey(spriteId, frameId, false, background))) == null) {

			new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId)
					.append(" yet!");

		} else {

			if (renderer.scaled) {

				Image[] images;
				// The palette comes from the static paletteIndex set by setState, not from the
				// arguments.
				int length = (images = renderer.frameImages[paletteIndex]).length;

				// Zoom is capped at full size, which is the last pre-scaled step.
				if (zoom > GameCanvas.fixedScale) {

					zoom = GameCanvas.fixedScale;
				}

				int step;
				// The step index grows with zoom times the step count and never drops below 0.
				// base is the step's first slot in frameBounds.
				int base = (step = Math.max(0, GameCanvas.roundFixed(length * zoom - (GameCanvas.fixedScale >> 1) - 1))) << 2;
				short[] bounds = renderer.frameBounds;
				int drawX = x + bounds[base + 2];
				int drawY = y + bounds[base + 3];
				Image image;
				GameCanvas.drawImageRegion(image = images[step], 0, 0, image.getWidth(), image.getHeight(),
						ImageOps.transformModes[transform], drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Returns true when no animation entry exists or when elapsed has passed the last step.
	 * duration must be non-zero.
	 */
	public static boolean drawByRatio(int spriteId, int animId, int zoom, int x, int y, int flags, int elapsed,
			int duration, boolean background, boolean fade) {

		Renderer renderer;
		if ((renderer = get(makeKey(spriteId, animId, true, background))) == null) {

			return true;

		} else {

			boolean finished = false;
			int total = 0;

			for (int index = 0; index < renderer.frameCount; ++index) {
				total += renderer.frameTable[index * 5];
			}

			int current = renderer.frameCount;
			// Converts elapsed time into table duration units. Example: durations 2, 3, 5 (total
			// 10) with elapsed 40 of 100 give remaining 4, which falls to 2 and then to -1, so
			// step 1 is chosen.
			int remaining = elapsed * total / duration;

			for (int index = 0; index < renderer.frameCount; ++index) {

				if ((remaining -= renderer.frameTable[index * 5]) < 0) {
					current = index;
					break;
				}
			}

			// If remaining never went negative, current equals frameCount and is pulled back to
			// the last step.
			if (current > renderer.frameCount - 1) {

				current = renderer.frameCount - 1;
				finished = true;
			}

			if (fade) {

				// Alpha falls by 255/12 per step index. For step 6: 255 - 1530 / 12 = 128.
				alpha = 255 - current * 255 / 12;
			}

			int dx = GameCanvas.roundFixed(renderer.frameTable[current * 5 + 1] * zoom);
			int dy = GameCanvas.roundFixed(renderer.frameTable[current * 5 + 2] * zoom);

			int drawX;
			// Flag bit 1 mirrors the x offset and bit 2 mirrors the y offset. The offsets are
			// scaled by zoom first.
			if ((flags & 1) != 0) {
				drawX = x - dx;
			} else {
				drawX = x + dx;
			}

			int drawY;
			if ((flags & 2) != 0) {
				drawY = y - dy;
			} else {
				drawY = y + dy;
			}

			// The step's flags XOR the caller's flags select the transform mode.
			drawFrame(spriteId, renderer.frameTable[current * 5 + 4], zoom, drawX, drawY,
					renderer.frameTable[current * 5 + 3] ^ flags, background);
			return finished;
		}
	}

	public static void reset() {

		paletteIndex = 0;
		// -1 is the value setState leaves unclamped.
		alpha = -1;
	}

	/**
	 * fade is not read. Only values other than -1 are clamped to 0..255.
	 */
	public static void setState(int palette, boolean fade, int alphaValue) {

		paletteIndex = palette;
		alpha = alphaValue;

		if (alphaValue != -1) {

			if (alpha < 0) {

				alpha = 0;

			} else if (alpha > 255) {

				alpha = 255;
			}
		}
	}

	/**
	 * Always reads sprite 53's non-background animation entry. spriteId, variant, background and
	 * fade are ignored, and the entry must already exist.
	 */
	public static void drawFixed(int spriteId, int animId, int variant, int tick, int zoom, int x, int y, int flags,
			boolean background, boolean fade) {

		Renderer renderer = get(makeKey(53, animId, true, false));
		// Each tick advances one step regardless of the stored durations, wrapping at frameCount.
		int index = tick % renderer.frameCount;
		int dx = GameCanvas.roundFixed(renderer.frameTable[index * 5 + 1] * zoom);
		int dy = GameCanvas.roundFixed(renderer.frameTable[index * 5 + 2] * zoom);

		int drawX;
		if ((flags & 1) != 0) {
			drawX = x - dx;
		} else {
			drawX = x + dx;
		}

		int drawY;
		if ((flags & 2) != 0) {
			drawY = y - dy;
		} else {
			drawY = y + dy;
		}

		drawFrame(53, renderer.frameTable[index * 5 + 4], zoom, drawX, drawY, renderer.frameTable[index * 5 + 3] ^ flags,
				false);
	}
}
