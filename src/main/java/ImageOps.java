import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

/**
 * Sprite bank: modules (rectangles of encoded pixels), frames laid out from modules, animations
 * that step through frames, and palettes. Renderer and Effects read the tables below directly and
 * cache decoded frames; the methods here draw straight from per-palette module images. A bank whose
 * frames are glyphs is a bitmap font.
 *
 * load reads this layout, little-endian, from the offset to the end of the array:
 *
 * u8 module count, then per module: u8 width, u8 height (each at most 127), u8 hidden flag (0 is
 * drawn), u16 offset of its pixels.
 * u16 frame count, then per frame a u8 entry count (at most 127), then all entries in frame order:
 * u8 module, s16 x, s16 y, u8 flags (bit 0 flips x, bit 1 flips y).
 * u16 animation count, then per animation a u8 step count, then all steps in animation order:
 * u16 frame, u8 duration in frames, s16 x, s16 y, u8 flags XORed into the frame's flags.
 * u8 palette count, u16 colours per palette, then the colours as u32 ARGB; a colour whose alpha
 * byte is 0 is transparent and loads as 0x00F800F8.
 * u16 encoding, u8 mask, u8 shift (the last two for 0x64F0 only); see decodeModule.
 * The encoded pixels, to the end of the array. A module's width * height palette indices start at
 * its offset and run row by row.
 */
final class ImageOps {

	/**
	 * Shared scratch ARGB buffer; Renderer and Effects keep it the same array as Game.frameIndices.
	 */
	static int[] pixelBuffer;
	/**
	 * Frame flags to MIDP drawRegion transforms: bit 0 flips x, bit 1 flips y, and bit 2 then turns
	 * 90 degrees clockwise, as in transformPixels.
	 */
	static final int[] transformModes = {0, 2, 1, 3, 5, 7, 4, 6};
	/**
	 * Width of the string last measured by measureText.
	 */
	static int lastTextWidth;
	/**
	 * Per slot, the positions of its layers packed as x << 10 | y, and the layers; allocateSlots
	 * makes every slot empty.
	 */
	static short[][] slotPositions;
	static Layer[][] slotItems;
	private static int[] slotStates;

	byte[] moduleWidths;
	byte[] moduleHeights;
	byte[] hidden;
	int[] dataOffsets;

	byte[] layerCounts;
	int[] firstLayer;
	byte[] layerModules;
	short[] layerX;
	short[] layerY;
	byte[] layerFlags;

	int[] firstStep;
	private int[] stepCounts;
	private short[] stepFrames;
	private byte[] stepDurations;
	private short[] stepX;
	private short[] stepY;
	/**
	 * Per animation step, the flags XORed into the frame's flags.
	 */
	byte[] stepFlags;

	int paletteCount;
	int[][] framePalettes;

	int encoding;
	int maskBits;
	int shiftBits;
	byte[] encoded;
	/**
	 * Module images per palette, built by buildImages.
	 */
	Image[][] images;
	/**
	 * Raised by the callers after each setPaletteColors; nothing reads it.
	 */
	int revision;
	/**
	 * Set to 1 on sprite 29 by the level loader before its frames are cached; nothing reads it.
	 */
	int mode;

	private int palette;
	private short[] charMap;
	private int ascent = -1;
	private int descent;

	private static byte[] source;
	private static int position;

	/**
	 * Unsigned byte from the array that load set; it advances the shared position. The reader
	 * state is static, so one load must finish before another starts.
	 */
	private static int readByte() {
		return source[position++] & 255;
	}

	/**
	 * Little-endian, low byte first: bytes 0x34 0x12 give 0x1234.
	 */
	private static int readShort() {
		return readByte() | readByte() << 8;
	}

	/**
	 * Arrays are sized from the counts as they are read, so a truncated array throws
	 * ArrayIndexOutOfBoundsException partway through.
	 */
	void load(byte[] data, int offset) {
		source = data;
		position = offset;
		int count = readByte();
		moduleWidths = new byte[count];
		moduleHeights = new byte[count];
		hidden = new byte[count];
		dataOffsets = new int[count];
		for (int i = 0; i < count; i++) {
			moduleWidths[i] = (byte) readByte();
			moduleHeights[i] = (byte) readByte();
			hidden[i] = (byte) readByte();
			dataOffsets[i] = readShort();
		}
		count = readShort();
		layerCounts = new byte[count];
		firstLayer = new int[count];
		int total = 0;
		for (int i = 0; i < count; i++) {
			firstLayer[i] = total;
			// Counts are stored as signed bytes, which is why a frame holds at most 127 entries.
			// The running total is each frame's first entry: counts 2 and 3 give first entries 0
			// and 2, and 5 entries in all.
			total += layerCounts[i] = (byte) readByte();
		}
		layerModules = new byte[total];
		layerX = new short[total];
		layerY = new short[total];
		layerFlags = new byte[total];
		for (int i = 0; i < total; i++) {
			layerModules[i] = (byte) readByte();
			// A u16 cast to short gets back the sign of the s16 offset, so 0xFFFE gives -2.
			layerX[i] = (short) readShort();
			layerY[i] = (short) readShort();
			layerFlags[i] = (byte) readByte();
		}
		count = readShort();
		stepCounts = new int[count];
		firstStep = new int[count];
		total = 0;
		for (int i = 0; i < count; i++) {
			firstStep[i] = total;
			// Step counts keep their unsigned value, unlike frame entry counts.
			total += stepCounts[i] = readByte();
		}
		stepFrames = new short[total];
		stepDurations = new byte[total];
		stepX = new short[total];
		stepY = new short[total];
		stepFlags = new byte[total];
		for (int i = 0; i < total; i++) {
			stepFrames[i] = (short) readShort();
			stepDurations[i] = (byte) readByte();
			stepX[i] = (short) readShort();
			stepY[i] = (short) readShort();
			stepFlags[i] = (byte) readByte();
		}
		paletteCount = readByte();
		framePalettes = new int[paletteCount][];
		count = readShort();
		for (int p = 0; p < paletteCount; p++) {
			framePalettes[p] = new int[count];
			for (int i = 0; i < count; i++) {
				// Low half first, then high half, so alpha ends up in the top byte.
				int color = readShort() | readShort() << 16;
				// The replacement still has alpha 0, so images built with alpha processing keep it
				// transparent.
				framePalettes[p][i] = color >>> 24 == 0 ? 0x00F800F8 : color;
			}
		}
		encoding = readShort();
		maskBits = readByte();
		shiftBits = readByte();
		// Module offsets count from the start of this copy, not from the start of data.
		encoded = new byte[data.length - position];
		System.arraycopy(data, position, encoded, 0, encoded.length);
		// Images built from the previous contents would no longer match its modules or palettes.
		images = null;
		// Only the copy above is kept; the input array is released.
		source = null;
	}

	/**
	 * Unpacks the pixels of module module into palette indices in buffer, row by row. Encodings:
	 * 0x64F0, each byte is the index byte & mask written (byte >> shift) + 1 times; 0x27F1, a byte
	 * n above 127 writes the next byte n - 128 times, a lower byte is one index; 0x56F2, a byte n
	 * above 127 is followed by n - 128 indices, a lower one writes the next byte n times; 0x1600,
	 * 0x0400 and 0x0200, two 4-bit, four 2-bit or eight 1-bit indices per byte, high bits first.
	 * The packed encodings unpack whole bytes, so buffer needs up to 7 entries beyond width * height.
	 */
	static void decodeModule(ImageOps sprite, int module, int[] buffer) {

		int offset = sprite.dataOffsets[module];
		int sizeX = sprite.widthOf(module);
		int sizeY = sprite.heightOf(module);
		byte[] data = sprite.encoded;
		int pos = 0;
		int total;

		if ((total = sizeX * sizeY) > buffer.length) {
			new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (").append(sizeX)
					.append(" x ").append(sizeY).append(" = ").append(total).append(" > ")
					.append(buffer.length).append(") !!!");
		}

		// 25840 is 0x64F0, 10225 is 0x27F1, 22258 is 0x56F2, 5632 is 0x1600, 1024 is 0x0400 and
		// 512 is 0x0200. If an encoding's GameConfig flag is off, or the encoding is unknown,
		// buffer is left as it was.
		if (GameConfig.supportsRleA && sprite.encoding == 25840) {

			// Each byte holds a colour index and a repeat count
			while (pos < total) {
				int value = data[offset++] & 255;
				int color = value & sprite.maskBits;
				// The low bits are the colour and the high bits a repeat count,
				// written repeat + 1 times. Example: maskBits 31, shiftBits 5, byte 67
				// gives colour 3 three times.
				int repeat = value >> sprite.shiftBits;

				// Post-decrement with >= 0 runs repeat + 1 times, so a run is never empty.
				while (repeat-- >= 0) {
					buffer[pos++] = color;
				}
			}

		} else if (GameConfig.supportsRleB && sprite.encoding == 10225) {

			// Values above 127 start a run of the following colour
			while (pos < total) {
				int value;

				// A byte above 127 sets the count (value - 128) for the next byte's
				// colour; 0x85 0x07 writes colour 7 five times.
				if ((value = data[offset++] & 255) > 127) {
					int color = data[offset++] & 255;
					value -= 128;

					// A count byte of exactly 128 writes nothing, but it still consumes the colour
					// byte.
					while (value-- > 0) {
						buffer[pos++] = color;
					}

				} else {
					buffer[pos++] = value;
				}
			}

		} else if (GameConfig.supportsRleC && sprite.encoding == 22258) {

			// Values above 127 copy literal colours, others repeat the following colour
			while (pos < total) {
				int value;

				// Here a byte above 127 is followed by value - 128 literal colours,
				// and a lower byte repeats the next colour that many times.
				if ((value = data[offset++] & 255) > 127) {
					value -= 128;

					while (value-- > 0) {
						buffer[pos++] = data[offset++] & 255;
					}

				} else {
					int color = data[offset++] & 255;

					// A count byte of 0 writes nothing, but it still consumes a colour byte.
					while (value-- > 0) {
						buffer[pos++] = color;
					}
				}
			}

		} else if (GameConfig.supports4bit && sprite.encoding == 5632) {

			// Whole bytes are unpacked, so pos can end past total. That is one entry here, three
			// for 2-bit and seven for 1-bit.
			while (pos < total) {
				byte packed = data[offset++];
				// byte is signed, so >> extends the sign; the mask drops the extended bits.
				buffer[pos++] = packed >> 4 & 15;
				buffer[pos++] = packed & 15;
			}

		} else if (GameConfig.supports2bit && sprite.encoding == 1024) {

			while (pos < total) {
				byte packed = data[offset++];
				buffer[pos++] = packed >> 6 & 3;
				buffer[pos++] = packed >> 4 & 3;
				buffer[pos++] = packed >> 2 & 3;
				buffer[pos++] = packed & 3;
			}

		} else if (GameConfig.supports1bit && sprite.encoding == 512) {

			while (pos < total) {
				byte packed = data[offset++];
				buffer[pos++] = packed >> 7 & 1;
				buffer[pos++] = packed >> 6 & 1;
				buffer[pos++] = packed >> 5 & 1;
				buffer[pos++] = packed >> 4 & 1;
				buffer[pos++] = packed >> 3 & 1;
				buffer[pos++] = packed >> 2 & 1;
				buffer[pos++] = packed >> 1 & 1;
				buffer[pos++] = packed & 1;
			}

		} else {
			new StringBuffer()
					.append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ")
					.append(sprite.encoding);
		}
	}

	/**
	 * Builds the images of modules first to last (-1 for the last module) in palette set, from the
	 * encoded pixels. Does nothing once dropEncoded has dropped them.
	 */
	void buildImages(int set, int first, int last, int unused) {
		if (images == null) {
			images = new Image[paletteCount][];
		}
		if (images[set] == null) {
			images[set] = new Image[moduleWidths.length];
		}
		// The per-palette array is made even when there are no encoded pixels. drawFrame then
		// finds empty slots instead of null and skips those modules.
		if (encoded == null) {
			return;
		}
		if (last < 0) {
			last = moduleWidths.length - 1;
		}
		int[] colors = framePalettes[set];
		for (int module = first; module <= last; module++) {
			int size = widthOf(module) * heightOf(module);
			// A module with zero width or height gets no image and is never drawn.
			if (size > 0) {
				// The 7 extra entries take the overrun of packed encodings. Indices are turned
				// into colours in place.
				int[] pixels = new int[size + 7];
				decodeModule(this, module, pixels);
				for (int i = 0; i < size; i++) {
					pixels[i] = colors[pixels[i]];
				}
				// true turns on alpha processing, so colours with alpha 0 are transparent.
				images[set][module] = Image.createRGBImage(pixels, widthOf(module), heightOf(module), true);
			}
		}
	}

	/**
	 * Drops the encoded pixels once the module images are built.
	 */
	void dropEncoded() {
		encoded = null;
	}

	/**
	 * Drops the module images; they are built again from the encoded pixels when needed.
	 */
	void reset() {
		images = null;
	}

	/**
	 * Drops the module images of palette set only.
	 */
	void reset(int set) {
		if (images != null) {
			images[set] = null;
		}
	}

	/**
	 * The level loader calls these on animation banks (Game.runLoadStep steps 22, 23 and 26, and
	 * initPlayerSprites) with fixed arguments: selectAnimation(0), setRange(0, 1, 127),
	 * setFrame(0, 187), setLoop(0, 1), rewind(0). Nothing in the tree says what they set, and the
	 * bank keeps no playback state (AppState, Renderer and Effects keep their own), so they are
	 * accepted and do nothing.
	 */
	void selectAnimation(int anim) {
	}

	void setRange(int anim, int first, int last) {
	}

	void setFrame(int anim, int frame) {
	}

	void setLoop(int anim, int loop) {
	}

	void rewind(int anim) {
	}

	/**
	 * The colours of palette set.
	 */
	int[] paletteColors(int set) {
		return framePalettes[set];
	}

	/**
	 * Replaces the colours of palette set, adding palettes up to it when needed; its module images
	 * are built again on next use.
	 */
	void setPaletteColors(int set, int[] colors) {
		// Growing copies the old palettes and image sets into larger arrays. Palettes between the
		// old count and set stay null until they are set.
		if (set >= paletteCount) {
			int[][] palettes = new int[set + 1][];
			System.arraycopy(framePalettes, 0, palettes, 0, paletteCount);
			framePalettes = palettes;
			if (images != null) {
				Image[][] grown = new Image[set + 1][];
				System.arraycopy(images, 0, grown, 0, images.length);
				images = grown;
			}
			paletteCount = set + 1;
		}
		// The caller's array is stored, not copied, so later changes to it show in images built
		// afterwards.
		framePalettes[set] = colors;
		if (images != null) {
			// Only this palette's images are dropped; drawFrame rebuilds them on its next draw.
			images[set] = null;
		}
	}

	/**
	 * Stores a transformed copy of colors as palette set.
	 */
	void setTransformedColors(int mode, int[] colors, int set) {
		setPaletteColors(set, transformColors(mode, colors));
	}

	void setPalette(int set) {
		palette = set;
	}

	int getPalette() {
		return palette;
	}

	int frameCount() {
		return layerCounts.length;
	}

	int widthOf(int module) {
		return moduleWidths[module] & 255;
	}

	int heightOf(int module) {
		return moduleHeights[module] & 255;
	}

	/**
	 * Stores left, top, right and bottom of the frame drawn at x, y with flags into out. A frame
	 * without modules gives x, y, x, y.
	 */
	void getBounds(int[] out, int frame, int x, int y, int flags) {
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		// The first entry sets all four edges, so the box takes in the origin only if an entry
		// covers it.
		for (int n = 0, layer = firstLayer[frame]; n < layerCounts[frame]; n++, layer++) {
			int module = layerModules[layer] & 255;
			if (n == 0 || layerX[layer] < left) {
				left = layerX[layer];
			}
			if (n == 0 || layerY[layer] < top) {
				top = layerY[layer];
			}
			if (n == 0 || layerX[layer] + widthOf(module) > right) {
				right = layerX[layer] + widthOf(module);
			}
			if (n == 0 || layerY[layer] + heightOf(module) > bottom) {
				bottom = layerY[layer] + heightOf(module);
			}
		}
		// A flip in x mirrors the box around x. Entries spanning 2 to 10, drawn flipped at x 100,
		// cover 90 to 98.
		out[0] = x + ((flags & 1) != 0 ? -right : left);
		out[1] = y + ((flags & 2) != 0 ? -bottom : top);
		out[2] = x + ((flags & 1) != 0 ? -left : right);
		out[3] = y + ((flags & 2) != 0 ? -top : bottom);
	}

	int frameWidth(int frame) {
		int[] box = new int[4];
		getBounds(box, frame, 0, 0, 0);
		return box[2] - box[0];
	}

	int frameHeight(int frame) {
		int[] box = new int[4];
		getBounds(box, frame, 0, 0, 0);
		return box[3] - box[1];
	}

	/**
	 * Stores x, y, width and height of the n-th module of the frame into out.
	 */
	void getModuleBounds(int frame, int n, int[] out, int flags) {
		int layer = firstLayer[frame] + n;
		int module = layerModules[layer] & 255;
		out[2] = widthOf(module);
		out[3] = heightOf(module);
		// This mirrors as drawFrame does: the module's far edge lands at -layerX.
		out[0] = (flags & 1) != 0 ? -layerX[layer] - out[2] : layerX[layer];
		out[1] = (flags & 2) != 0 ? -layerY[layer] - out[3] : layerY[layer];
	}

	int frameX(int frame, int n) {
		return layerX[firstLayer[frame] + n];
	}

	int frameY(int frame, int n) {
		return layerY[firstLayer[frame] + n];
	}

	/**
	 * Draws the frame at x, y in the current palette; flags bit 0 mirrors it around x and bit 1
	 * around y. The module images of the palette are built on first use.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
		// An out-of-range palette falls back to palette 0, as in Effects.
		int set = palette < 0 || palette >= paletteCount ? 0 : palette;
		if (images == null || images[set] == null) {
			buildImages(set, 0, -1, -1);
		}
		for (int n = 0, layer = firstLayer[frame]; n < layerCounts[frame]; n++, layer++) {
			int module = layerModules[layer] & 255;
			Image image = images[set][module];
			// Hidden modules are skipped only while GameConfig.hideSkipped is on.
			if (image != null && (!GameConfig.hideSkipped || hidden[module] == 0)) {
				int width = widthOf(module);
				int height = heightOf(module);
				// When mirrored, the offset is negated and the width subtracted. A module at
				// layerX 4 and 6 wide, flipped at x 100, spans 90 to 96.
				int drawX = (flags & 1) != 0 ? x - layerX[layer] - width : x + layerX[layer];
				int drawY = (flags & 2) != 0 ? y - layerY[layer] - height : y + layerY[layer];
				// Only bits 0 and 1 matter, giving transforms 0 to 3. An entry's own flip and the
				// caller's flip cancel when both are set.
				g.drawRegion(image, 0, 0, width, height, transformModes[(layerFlags[layer] ^ flags) & 3],
						drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws only the leftmost clipWidth columns of the frame.
	 */
	void drawFramePart(Graphics g, int frame, int clipWidth, int x, int y, int flags, int unusedA,
			int unusedB) {
		int[] box = new int[4];
		getBounds(box, frame, x, y, flags);
		// The clip is saved and restored around the draw, so drawing after this call is not cut.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the current clip. The left edge is the frame box's left, so
		// clipWidth counts from there, even when the frame is mirrored.
		g.clipRect(box[0], box[1], clipWidth, box[3] - box[1]);
		drawFrame(g, frame, x, y, flags, unusedA, unusedB);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	int animationLength(int anim) {
		return stepCounts[anim];
	}

	int frameOf(int anim, int step) {
		return stepFrames[firstStep[anim] + step];
	}

	int frameDuration(int anim, int step) {
		return stepDurations[firstStep[anim] + step] & 255;
	}

	/**
	 * Offsets of step entry, counted over all animations (firstStep[anim] + step).
	 */
	int offsetX(int entry) {
		return stepX[entry];
	}

	int offsetY(int entry) {
		return stepY[entry];
	}

	/**
	 * Draws step step of animation anim: its frame, moved by the step offset and mirrored by flags
	 * as in Effects.playAnimationAlpha.
	 */
	void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int unusedA,
			int unusedB) {
		int entry = firstStep[anim] + step;
		// The step offset is mirrored along with the frame. The step flags XOR the caller's, so a
		// step flipped in x that is drawn flipped in x shows unflipped.
		drawFrame(g, stepFrames[entry], (flags & 1) != 0 ? x - stepX[entry] : x + stepX[entry],
				(flags & 2) != 0 ? y - stepY[entry] : y + stepY[entry], stepFlags[entry] ^ flags,
				unusedA, unusedB);
	}

	/**
	 * Sets the character map of a font: entry c is the glyph frame of character c, negative for
	 * none. Without a map, character c is frame c.
	 */
	void setCharMap(short[] map) {
		charMap = map;
	}

	private int glyphOf(char c) {
		// Characters past the map and frames past the frame count give -1. A negative map entry
		// stays negative.
		int frame = charMap == null ? c : c < charMap.length ? charMap[c] : -1;
		return frame < frameCount() ? frame : -1;
	}

	/**
	 * A character without a glyph advances by half the line height.
	 */
	private int advanceOf(char c) {
		int frame = glyphOf(c);
		return frame < 0 ? lineHeight() >> 1 : frameWidth(frame);
	}

	private int textWidth(String s, int start, int end) {
		int width = 0;
		for (int i = start; i < end; i++) {
			width += advanceOf(s.charAt(i));
		}
		return width;
	}

	/**
	 * Glyph frames stand on their base line at y 0: lineHeight is the height above it and baseline
	 * the depth below, so a text row is lineHeight() + baseline() high.
	 */
	int lineHeight() {
		// Measured once over every frame of the bank and then cached; an ascent of -1 marks it as
		// not yet measured.
		if (ascent < 0) {
			int[] box = new int[4];
			ascent = 0;
			for (int frame = frameCount() - 1; frame >= 0; frame--) {
				getBounds(box, frame, 0, 0, 0);
				// Glyph tops lie above the base line at negative y. A glyph spanning -9 to 3 gives
				// ascent 9 and descent 3.
				ascent = Math.max(ascent, -box[1]);
				descent = Math.max(descent, box[3]);
			}
		}
		return ascent;
	}

	int baseline() {
		lineHeight();
		return descent;
	}

	/**
	 * Stores the width of s in lastTextWidth; lines is not used.
	 */
	void measureText(String s, short[] lines) {
		lastTextWidth = textWidth(s, 0, s.length());
	}

	/**
	 * Draws one line of text in the current palette; anchor takes the MIDP anchor bits.
	 */
	void drawText(Graphics g, String s, int x, int y, int anchor, boolean unused) {
		int width = textWidth(s, 0, s.length());
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			// + binds tighter than >>, so the whole row height is halved.
			y -= lineHeight() + baseline() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight() + baseline();
		}
		// Moves y from the row's top down to the base line, where glyph frames stand.
		y += lineHeight();
		for (int i = 0; i < s.length(); i++) {
			int frame = glyphOf(s.charAt(i));
			if (frame >= 0) {
				drawFrame(g, frame, x, y, 0, 0, 0);
			}
			// Characters without a glyph still advance.
			x += advanceOf(s.charAt(i));
		}
	}

	/**
	 * Breaks s at spaces and newlines into lines no wider than maxWidth where a space allows. out[0]
	 * is the line count and out[k] the end of line k; the next line starts after the break.
	 */
	short[] wrapText(String s, int maxWidth) {
		// One slot for the count, at most one end per character, and the final end.
		short[] lines = new short[s.length() + 2];
		int count = 0;
		int start = 0;
		int space = -1;
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				// A newline ends the line at its own index, so it is never drawn.
				lines[++count] = (short) i;
				start = i + 1;
				space = -1;
				width = 0;
				continue;
			}
			if (c == ' ') {
				space = i;
			}
			width += advanceOf(c);
			// Breaks only at a space after the line's start, so a word wider than maxWidth stays
			// whole on its line.
			if (width > maxWidth && space > start) {
				lines[++count] = (short) space;
				start = space + 1;
				space = -1;
				// The new line's width covers the text after the space up to and including this
				// character.
				width = textWidth(s, start, i + 1);
			}
		}
		// The last line always ends at the string's end, so an empty string gives one empty line.
		lines[++count] = (short) s.length();
		lines[0] = (short) count;
		return lines;
	}

	/**
	 * Draws lines firstLine up to lastLine (not included; -1 for all) of a wrapText result, one
	 * row apart; the vertical anchor bits place the whole block.
	 */
	void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine,
			int lastLine, int anchor, int unused) {
		if (lastLine < 0 || lastLine > lines[0]) {
			lastLine = lines[0];
		}
		int row = lineHeight() + baseline();
		if ((anchor & Graphics.VCENTER) != 0) {
			// + binds looser than *, and the product is halved as a whole.
			y -= (lastLine - firstLine) * row >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= (lastLine - firstLine) * row;
		}
		// Vertical bits are cleared so drawText places each line from the top of its own row.
		anchor &= ~(Graphics.VCENTER | Graphics.BOTTOM);
		for (int line = firstLine; line < lastLine; line++) {
			drawText(g, s.substring(line == 0 ? 0 : lines[line] + 1, lines[line + 1]), x, y, anchor, true);
			y += row;
		}
	}

	/**
	 * Returns the shared pixel buffer; the argument is not used.
	 */
	static int[] pixelBuffer(int[] unused) {
		return pixelBuffer;
	}

	/**
	 * Returns a copy of an ARGB block flipped in x (bit 0) and y (bit 1) and then, for bit 2, turned
	 * 90 degrees clockwise. width and height are those of the result, so for bit 2 the caller has
	 * already swapped them.
	 */
	static int[] transformPixels(int[] pixels, int width, int height, int transform) {
		boolean turn = (transform & 4) != 0;
		int sourceWidth = turn ? height : width;
		int sourceHeight = turn ? width : height;
		int[] out = new int[width * height];
		for (int y = 0; y < sourceHeight; y++) {
			for (int x = 0; x < sourceWidth; x++) {
				int flippedX = (transform & 1) != 0 ? sourceWidth - 1 - x : x;
				int flippedY = (transform & 2) != 0 ? sourceHeight - 1 - y : y;
				// A turn makes the flipped source column the row and counts the flipped source row
				// from the right. A 2 x 1 source turned into 1 x 2 puts source x 0 in row 0 and x
				// 1 in row 1.
				int target = turn ? flippedX * width + sourceHeight - 1 - flippedY : flippedY * width + flippedX;
				out[target] = pixels[y * sourceWidth + x];
			}
		}
		return out;
	}

	/**
	 * Returns a colour transform of a palette. Mode 4, the one every caller passes, is the greyed
	 * copy that the menus draw for locked cards, cars and items: each colour becomes its grey
	 * level, alpha kept; fully transparent colours stay as they are.
	 */
	static int[] transformColors(int mode, int[] palette) {
		int[] out = new int[palette.length];
		for (int i = 0; i < palette.length; i++) {
			int color = palette[i];
			// The weights 77, 151 and 28 sum to 256, so white stays white: 255 * 256 >> 8 is 255.
			int grey = ((color >> 16 & 255) * 77 + (color >> 8 & 255) * 151 + (color & 255) * 28) >> 8;
			// Multiplying by 0x010101 copies the grey level into red, green and blue.
			out[i] = color >>> 24 == 0 ? color : color & 0xFF000000 | grey * 0x010101;
		}
		return out;
	}

	/**
	 * Starts count empty slots.
	 */
	static void allocateSlots(int count) {
		// Empty arrays rather than null, so a slot read before it is filled has no entries.
		slotPositions = new short[count][0];
		slotItems = new Layer[count][0];
		slotStates = new int[count];
	}

	static void resetSlot(int slot) {
		slotStates[slot] = 0;
	}

	static void setSlotState(int slot, int state) {
		slotStates[slot] = state;
	}

	/**
	 * Clears the buffer past width * height to transparent.
	 */
	static void padBuffer(int[] pixels, int width, int height) {
		for (int i = width * height; i < pixels.length; i++) {
			pixels[i] = 0;
		}
	}
}
