#!/usr/bin/env python3
"""Writes the resource files the game reads into src/main/resources/ (placeholders).

Run: python3 src/main/resources-src/make_resources.py
Every value the game reads is listed below, in the order its reader reads it. The byte layouts
are those of the readers named in each section (GameCanvas, ImageOps and the Game loaders).
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')

# ---- byte helpers (everything is little-endian, as GameCanvas and ImageOps read it) ----------
def u8(*v): return bytes(x & 255 for x in v)
def s8(*v): return u8(*v)
def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def s16(*v): return u16(*v)
def u32(*v): return b''.join(struct.pack('<I', x & 0xFFFFFFFF) for x in v)
def s32(*v): return u32(*v)
def rgb(c): return u8(c >> 16, c >> 8, c)          # Game.13 readColor: R, G, B

def container(entries):
    """GameCanvas.openResource/seekChunk: u16 entries, u16 chunks (1), u16 first id of chunk 0,
    (entries + 1) u32 offsets from the start of the file, then the entries. Each entry that is
    not empty starts with one byte that seekChunk keeps in lastByte (0 here)."""
    data = [b'' if e is None else u8(0) + e for e in entries]   # None = empty entry (silence)
    pos = 6 + 4 * (len(data) + 1)
    offs = []
    for d in data:
        offs.append(pos)
        pos += len(d)
    return u16(len(data), 1, 0) + u32(*offs, pos) + b''.join(data)

def tree_ints(values, size=1):
    """GameCanvas.readObjectTree, type 2 (int[]): header (size << 4 | 8 | 2), u16 length, values;
    size 0 = s8, 1 = s16, 2 = s32."""
    put = {0: s8, 1: s16, 2: s32}[size]
    return u8(size << 4 | 8 | 2) + u16(len(values)) + b''.join(put(v) for v in values)

def tree_shorts(values):
    """type 1 (short[]) with s16 elements: header 0x19 (size 1, u16 length, type 1)."""
    return u8(1 << 4 | 8 | 1) + u16(len(values)) + s16(*values)

def png1x1(argb):
    """A 1x1 RGBA PNG, for Image.createImage."""
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    px = bytes([0, argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >> 24 & 255])
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(px)) + chunk(b'IEND', b''))

# ---- ImageOps sprites (layout of ImageOps.load) ------------------------------------------------
COLOURS = [0xFFE04040, 0xFF40C040, 0xFF4070E0, 0xFFE0C030, 0xFFC050D0, 0xFF40C0C0, 0xFFE08030,
           0xFFA0A0A0]

def rle(n, c):
    """Encoding 0x27F1: a byte 128 + n writes the next byte (palette index) n times."""
    out = b''
    while n > 0:
        k = min(n, 127)
        out += u8(128 + k, c)
        n -= k
    return out

def box(w, h, anchor='tl', x=0, y=0, col=1):
    """One module: a w x h box of palette index col; anchor tl = top left at the draw point,
    c = centred on it, b = standing on it (bottom centre)."""
    ax, ay = {'tl': (0, 0), 'c': (-(w // 2), -(h // 2)), 'b': (-(w // 2), -h)}[anchor]
    return (w, h, ax + x, ay + y, col, 0)

HUES = iter(range(1000))

def sprite(frames, anims=(), palettes=2, hue=None, colours=None):
    """frames: list of frames, each a list of modules from box(); anims: list of step lists (frame
    ids), every step lasts 2 frames (a zero duration would hang AppState.advance). Palette p holds
    transparent, a main colour and a darker accent (index 2)."""
    mods, pix, layers = [], b'', []
    for fr in frames:
        ids = []
        for (w, h, x, y, col, gap) in fr:
            assert 0 < w <= 127 and 0 < h <= 127 and len(fr) <= 127
            key = (w, h, col, gap)
            if key not in [m[0] for m in mods]:
                data = rle(w * h, col) if not gap else (rle(w - gap, col) + rle(gap, 0)) * h
                mods.append((key, len(pix)))
                pix += data
            ids.append(([m[0] for m in mods].index(key), x, y))
        layers.append(ids)
    out = u8(len(mods)) + b''.join(u8(k[0], k[1], 0) + u16(o) for k, o in mods)
    out += u16(len(layers)) + u8(*[len(l) for l in layers])
    out += b''.join(u8(m) + s16(x, y) + u8(0) for l in layers for (m, x, y) in l)
    out += u16(len(anims)) + u8(*[len(a) for a in anims])
    out += b''.join(u16(f) + u8(2) + s16(0, 0) + u8(0) for a in anims for f in a)
    hue = next(HUES) if hue is None else hue    # next colour in turn, so neighbours differ
    cols = colours or [COLOURS[(hue + p) % len(COLOURS)] for p in range(palettes)]
    out += u8(len(cols)) + u16(3)
    out += b''.join(u32(0, c, 0xFF000000 | (c >> 1 & 0x7F7F7F)) for c in cols)
    return out + u16(0x27F1) + u8(0, 0) + pix

def plain(n, w, h, anchor='tl', anims=1, steps=1, palettes=2, hue=None):
    """n frames of one box; anim a steps through frames a, a + 1, ... (mod n)."""
    return sprite([[box(w, h, anchor)]] * n,
                  [[(a + s) % n for s in range(steps)] for a in range(anims)], palettes, hue)

# ---- fonts (/4): a glyph box per character, frames stand on the base line at y 0 ---------------
FONT_CHARS = [chr(c) for c in range(33, 127)]       # space has no glyph: it advances half a line

def font(w, h, colours):
    glyph = (w, h, 0, -h, 1, 1)                     # w x h box, its last column left transparent
    return sprite([[glyph]] * len(FONT_CHARS), (), colours=colours)

def char_map():
    """ImageOps.setData: map[c] = glyph frame of character c, -1 = none."""
    return tree_shorts([FONT_CHARS.index(chr(c)) if chr(c) in FONT_CHARS else -1
                        for c in range(128)])

FONT_COLOURS = [0xFFFFFFFF, 0xFFFFE040, 0xFFFF6060, 0xFF60E0FF]     # palettes 0..3 (mask 15)

# =================================================================================================
# The listing
# =================================================================================================
RACERS = 6      # Game.11 assignSlots picks CPU racers with candidates[randomRange(0, 6)] from the
                # player's group, so the group needs 6 slots; tables below hold one per slot.
TRACKS = 6      # Game.15/19 size the per-track tables [6]; sprite 9 frames 0-5 are the tracks.
MODES = 6       # race kinds 0..5 (Game.8 runRace); kind 6 is the tutorial (track 0, event 6).
RACER_NAME = 280                    # text ids 280..285: racer names (/3 [5])
TRACK_NAME = RACER_NAME + RACERS    # text ids 286..291: track names (/14 trackNameIds item 0)

# ---- /0: GameCanvas.loadStringTable: u8 count, then per string u8 length + UTF-8 --------------
# The media types AppState.preparePlayer passes to Manager.createPlayer through
# GameCanvas.getString(type), type as given to AppState.setSoundData: 0 = MIDI, 1 = WAV (the
# numbering of MusicPlayer.getMediaType).
TABLE0 = ['audio/midi', 'audio/x-wav']

# ---- language pack: text ids the code uses; a label where the code says what the text is for --
LABELS = {
    19: 'Sound on', 20: 'Sound off',        # options row 0 (src/Game runTutorialScreen)
    57: ': On', 58: ': Off',                # suffix of an option row (Game.15 drawOptionList)
    33: 'Options', 82: 'Credits',           # main-menu rows and titles of those screens
    150: 'Play',                            # main-menu row 1 (state 17, the play menu)
    157: 'Tutorial',                        # play-menu row 5 (state 45) and mode 6 name
    151: 'Race', 152: 'Time attack', 153: 'Score race', 154: 'Score run', 155: 'Target time',
    156: 'Points race',                     # mode names 151 + kind (Game.4 headings, Game.8 rules)
    174: 'Best time', 175: 'Best points',   # record headings (Game.4 updateResultHeadings)
    45: 'Combo',                            # combo counter box (Game.18)
    64: 'points', 65: 'point',              # 64 for values above 1, 65 for 0 or 1 (Game.9)
    50: 'Continue',                         # the blinking prompt (Game.2/7/8/9)
    81: ',', 176: ',',                      # separators: only the first character is used
}
for i in range(RACERS): LABELS[RACER_NAME + i] = 'Racer %d' % (i + 1)
for t in range(TRACKS): LABELS[TRACK_NAME + t] = 'Track %d' % (t + 1)
TEXTS = [LABELS.get(i, str(i)) for i in range(TRACK_NAME + TRACKS)]   # ids 0..291, none empty

def string_table(strings):
    """GameCanvas.loadStrings/readStringTable: u32 N, N u32 end offsets, the UTF-8 bytes."""
    data = [s.encode('utf-8') for s in strings]
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return u32(len(data), *ends) + b''.join(data)

# Entry 2 is what Game.13 runStage loads; Game.12 loads sections 2 and 3, so 3 repeats 2. Entries
# 0 and 1 are empty tables that nothing reads.
LANGUAGE = [string_table([]), string_table([]), string_table(TEXTS), string_table(TEXTS)]

# ---- sine table: GameCanvas.loadCosTable reads entry 0 as int[], entry 1 is read and dropped -----
# GameCanvas.cos mirrors entry 0 as an even function (cos(-a) = cos(a), negative in the 2nd and
# 3rd quarters), so entry 0 is the first quarter of a cosine: angleQuarter + 1 values in fixed
# point. GameConfig.fixedShift 12, angleBits 10: 257 values from 4096 down to 0.
FIXED_SHIFT, ANGLE_BITS = 12, 10
QUARTER = (1 << ANGLE_BITS) // 4
SINE = [tree_ints([round((1 << FIXED_SHIFT) * math.cos(i * 2 * math.pi / (1 << ANGLE_BITS)))
                   for i in range(QUARTER + 1)]),
        tree_ints([], 0)]

# ---- /3 racers: Game.11 loadRacerTable, one entry per /6 slot ----------------------------------------
def racer(i):
    gears = [60, 110, 160, 200]     # level thresholds (km/h, speedScaled); Actor reads [3]
    return (u8(38 + 2 * i,          # [1] race sprite id in /9 (38, 40 .. 48: Game.11 racerIconOf)
               0,                   # [2] scoreThree
               37 + 2 * i,          # [3] portrait sprite id in /9 (37, 39 .. 47)
               0)                   # [4]
            + s16(RACER_NAME + i,   # [5] name text id
                  0,                # [6]
                  220)              # [0] top speed (km/h)
            + u8(len(gears)) + s16(*gears)
            + u8(len(gears)) + s16(*[0] * len(gears))   # weights per level, 0 = the 5000 default
            + s16(7,                # [7] base damage, << fixedShift
                  256)              # [8] 8.8 fixed point, 1.0
            + u8(18)                # [9] degrees
            + s16(100)              # [10] energy
            + u8(0)                 # [11]
            # [12..22] half widths per tilt, and [23] x 10: the values Actor.7 spawns with
            + u8(100, 97, 93, 87, 82, 120, 82, 87, 93, 97, 100) + u8(24))

# ---- /6 entry 0: Game.13 loadTables ---------------------------------------------------------------
def tables6():
    out = u8(1) + u16(0)                            # 1 group; its u16 width (unused)
    out += u8(RACERS)                               # 6 slots in the group
    for i in range(RACERS):                         # 10 columns: 0 = /3 record, 8 = group filter
        out += u8(i, 0, 0, 0, 0, 0, 0, 0, 0) + u16(0)
    out += u8(0) * RACERS                           # image_tb: an empty byte list per slot
    out += u8(TRACKS)                               # 8 signed bytes per track record:
    for t in range(TRACKS):                         # [0] kind = /13 outline slot = checkpointKeys row,
        out += s8(t, t, 0, 0, 0, 0, 0, 0)           # [1] /14 entry id; the rest 0
    out += u8(0)                                    # tables (groupTables): none
    out += u8(0)                                    # sets (chunkFramesExt ...): none
    out += u8(0)                                    # animations (image_tb_aniinf): none
    return out

# ---- /14 entry per track: Game.15 loadGameData ----------------------------------------------------
# Event (action) index = race kind: Game.6 loadLevel runs action 0 of a track for cups, Game.16
# initTutorial runs action 6 of track 0, Game.5 lists modeEvents[kind] = every (track, action) of
# that kind. So each track has one event per race kind 0..5, and track 0 adds the tutorial.
TARGETS = {0: (0, 0, 0),                    # race: laps, rank < 3 wins
           1: (245760, 307200, 368640),     # time attack: default best times, 60, 75 and 90 s
                                            # (times count 4096 a second, as timeLimitScaled gives)
           2: (1000, 0, 0),                 # score race: score target
           3: (3000, 2000, 1000),           # score run: score limits, best first
           4: (491520, 0, 0),               # target time: default best time, 120 s
           5: (0, 0, 0),                    # points race: default best points
           6: (0, 0, 0)}                    # tutorial

ITEM_BOX = 0xFF338001   # object tile (Actor cell 0x2000): 0xFF, item 3 (the homing shot, which
                        # leaves a trail), slot 3 (the road's centre), any lap (0x8000), type 1
TUTORIAL = [ITEM_BOX, 0, 0,     # the tutorial's tiles 0-5 (cells 0x2600-0x2605, layers 0-5):
            0xFF038002,         # 3: a pickup (type 2), 4: a heart (type 10), 5: a ramp (type 7),
            0xFF03800A,         # each in slot 3 on any lap; tiles 1 and 2 are the roadside and
            0xFF038007]         # empty layers, which no tutorial cell names

def event(kind):
    return (u8(kind) + s32(*TARGETS[kind])  # [0] kind, [1..3] targets / default records
            + u8(0,                         # [4] name: item 0 of the track's trackNameIds row
                 3)                         # [5] laps
            + s16(-1, -1)                   # [6], [7] segment window: -1 = the whole lap
            + s8(0, 0, 0, 0) + u16(0) + s8(0, 0) + u8(0)    # [8..15]
            + u8(2 if kind == 6 else RACERS)                # [16] racers, player included
            + u8(0) + u8(0) + u8(0)         # triggers, objects, skipped flags: none
            + (u8(len(TUTORIAL)) + s32(*TUTORIAL) if kind == 6 else
               u8(1) + s32(ITEM_BOX))       # extras (spriteTable): tile 0, the item box
            + s16(0))                       # checkpointKeys count: none

def events14(t):
    out = u8(1)                             # one trackNameIds item: the track name
    out += u16(TRACK_NAME + t, 0, 0) + u8(0) + s32(0) + s8(0, 0) + u8(0, 0, 0)
    kinds = list(range(MODES)) + ([6] if t == 0 else [])
    return out + u8(len(kinds)) + b''.join(event(k) for k in kinds)

# ---- /13 entry per track: Game.19 buildCurves (first 144 bytes), then Game.14 loadTrack ----------
SEGMENTS = 200      # a lap: 4 straights of 40 segments and 4 right bends of 10 x 9 degrees
def bend(seg): return 9 if seg % 50 >= 40 else 0

def tutorial_cell(s):
    """Track 0 also holds the tutorial's cells (stage 6): per 50 segments a box, pickups and a
    ramp with a heart behind it."""
    return {20: 0x2000, 25: 0x2605, 27: 0x2604, 30: 0x2600}.get(s % 50, 0x2603 if s % 5 == 3 else 2)

def track13(t):
    out = b''.join(u16(round(i * 1024 / 36)) + s8(40, 0) for i in range(36))  # outline: 36 x
                                                # (angle, radius, height), a circle
    out += b''.join(rgb(c) for c in (0x80C0FF, 0x3080FF, 0x000000, 0x40A040, 0x308030,
                                     0x808080, 0x707070))   # header[5], [6], dropped, [7..10]
    out += u16(12000)                           # fadeStart (fog starts; must not be 20480)
    out += u8(1, 1)                             # mapLayers: one road texture, /10 entry 1
                                                # (the race loader reads at least one)
    out += u16(256, 100, 800)                   # header[2..4]: texture depth scale, near and
                                                # far shade widths (divisors: not 0, 25, 1100)
    out += u16(1024, 256)                       # trackHalfWidth (road half width), edgeOffset
    out += u8(0x40)                             # high nibble 4 = road cells (divisor, not 0)
    out += b''.join(rgb(c) for c in (0, 0, 0xFFFFFF, 0xFF0000))     # 2 dropped, header[11], [12]
    out += u8(0)                                # events: none
    out += u8(0, 100, 0, 0, 0)                  # weather thresholds A, B, C (always mode 0),
                                                # random seed range J..K
    out += u8(0)                                # header[13]
    out += u16(6)                               # 6 layers, no header; a type 6 block (a sprite,
                                                # values in read order: [8] /5 sprite, [2] x from
                                                # the right edge, [3] depth in the segment / 1024,
                                                # [4] y, [5] and [6] x and depth of the other
                                                # side, [7], [9] segment filter, [1], [10] frames
                                                # (0 = still), [11])
    out += u8(0, 1, 6) + s16(1, -1120, 512, 0, -928, 512, 0, 0, 0, 0, 0)    # 0: item box, /5
                                                # sprite 1, across the road's centre
    out += u8(0, 1, 6) + s16(0, 300, 512, 0, 600, 512, 0, 0, 0, 0, 0)       # 1: roadside /5
                                                # sprite 0, right of the road (left: cell 0xC00)
    out += u8(0, 1, 0) + u8(0x80, 0x80, 0x80)   # 2: a colour only, the empty cell
    out += (u8(0, 1, 6) + s16(1, -1120, 512, 0, -928, 512, 0, 0, 0, 0, 0)) * 3  # 3-5: the
                                                # tutorial's pickup, heart and ramp, as the box
    out += u16(0)                               # bumps: none
    out += u8(1) + rgb(0x40A040) + rgb(0x308030) + rgb(0x206020) \
        + u8(0, 0) + u16(0) + u8(0, 30, 30, 0, 0)   # 1 off-road row (surfaceRows); [9], [10] =
                                                # speed and damage penalties in percent
    out += u16(0)                               # nodes: none
    out += u16(SEGMENTS) + u8(2)                # trackLength, itemsPerRow
    out += s8(0) + s16(0)                       # header[0], counterC
    out += u8(60, 90, 120)                      # scoreTable: seconds (x 1000)
    out += b''.join(s8(bend(s)) + u16(0) for s in range(SEGMENTS))   # per segment: bend in
                                                # degrees, slope 0 and flags 0
    out += u16(0, 0, 0, 0, 0) + u8(0)           # skipped
    out += s16(0) + u16(0) + u16(0)             # sequence, indexList, alphaTable: none
    out += u8(0, 0) * SEGMENTS                  # colorA, colorB: off-road row 0 on both sides
    out += u16(0)                               # markerCount
    out += u8(0) * SEGMENTS                     # mapFlags
    out += u16(0)                               # flagsB2 count (not trackLength: none read)
    out += u16(0)                               # skipped bytes: none
    out += u8(0, 0) * SEGMENTS                  # pairBytes (second = surface, 6 = hole)
    out += b''.join(u16(0x0001 if s % 16 == 0 else 0x0C01 if s % 16 == 8 else 2,  # itemGrid:
                        0x2000 if s % 50 == 20 else 2 if t else tutorial_cell(s))  # roadside
                        for s in range(SEGMENTS))   # layer 1 on either side, item box cell
                                                # (stage 0, spriteTable 0, layer 0), else the
                                                # tutorial's (track 0) or the empty layer 2
    out += u8(0) * SEGMENTS + u8(0) * SEGMENTS  # levels, ranks
    out += u8(1, 2) + s16(160, 400, 0, 0, 190, 200, 0, 0)     # cameraScripts: one fly-over of
                                                # 2 keys (segment, speed in km/h and height, yaw,
                                                # pitch) along the last straight, short of the grid
    out += u16(0)                               # extraValues: none
    out += s8(-1) + u8(0) + s16(0)              # bgSpriteA (none), bgX, baseOffset
    out += s16(1) + s16(0, 0, 0, 0)             # gridX: count 1 reads 4 values
    out += s16(1) + s16(0, 0, 0, 0)             # gridY
    return out

# ---- /9 sprites 0..59 (ImageOps). Frames, parts, animations and palettes as the screens index ---
def racer_sprite(i):
    """38, 40 .. 48: frames 0..49 (poses 0-10, overlays 11-21, 23, 43-48), 8 parts per frame
    (Actor.4 reads parts 2..7 as attach points), animations 0..7 (Game.11 uses 2..5) of 11
    steps, palettes 0..3 (Actor.3 selects 1 and 3)."""
    fr = [box(40, 28, 'b')] + [box(4, 4, 'c', x, y, 2) for (x, y) in
          ((-12, -30), (12, -30), (-18, -4), (18, -4), (-18, -20), (18, -20), (0, -34))]
    return sprite([fr] * 50, [list(range(11))] * 8, 4, i)

def s3():
    """Panels: frames 0 and 3 at their top left, 1 and 2 (cards, Game.2 setMenu) centred; part 0
    is the list area, part 1 the title strip."""
    return sprite([[box(120, 120, 'tl', 0, 20), box(120, 18, col=2)],
                   [box(120, 96, 'tl', -60, -36), box(120, 20, 'tl', -60, -60, 2)],
                   [box(120, 96, 'tl', -60, -36), box(120, 20, 'tl', -60, -60, 2)],
                   [box(120, 80), box(120, 18, 'tl', 0, -20, 2)]], [[0]], 2, 2)

def s4():
    """Menu backgrounds drawn at 0,0: frame 0 the screen (3 x 2 parts), frame 1 top and bottom
    bars."""
    return sprite([[box(107, 120, 'tl', x, y) for y in (0, 120) for x in (0, 107, 214)],
                   [box(107, 24, 'tl', x, y, 2) for y in (0, 216) for x in (0, 107, 214)]],
                  [[0]], 2, 7)

def s7():
    return sprite([[box(120, 20, 'c')],             # 0 header at centerX
                   [box(127, 16)],                  # 1 name plate (Game.6 measure)
                   [box(46, 12, col=2)], [box(46, 12)], [box(46, 12)],  # 2 bar, 3-4 bar fill
                   [box(4, 12, col=2)],             # 5 bar end
                   [box(120, 14, 'c')]], [[0]], 2, 3)   # 6 footer

def s59():
    """Countdown: animations 0-3 (digits), frame 10 with 3 parts (Game.7), frame 22 (overlay)."""
    frames = [[box(48, 48, 'c')]] * 10 + [[box(120, 40, 'c'), box(40, 20, 'c', -30, 0, 2),
                                           box(40, 20, 'c', 30, 0, 2)]] \
        + [[box(32, 32, 'c')]] * 11 + [[box(64, 64, 'c')]]
    return sprite(frames, [[d] * 11 for d in range(4)], 2, 5)

SPRITES9 = {
    1: plain(1, 16, 16),                    # reset only
    2: plain(1, 127, 64, 'c'),              # options panel, part 0 bounds (src/Game)
    3: s3(), 4: s4(),
    5: plain(1, 16, 16, 'tl'),              # pause icon
    6: sprite([[box(10, 16, 'c')], [box(10, 16, 'c', -2)], [box(10, 16, 'c')],
               [box(10, 16, 'c', 2)]], [[0, 1], [2, 3]], 2, 1),    # arrows: anims 0 and 1
    7: s7(),
    8: plain(1, 8, 12),                     # menu row marker
    9: plain(12, 64, 48, 'c'),              # tracks 0-5, cup cards 6.., palettes 0/1
    10: sprite([[box(72, 100)]] * 3 + [[box(72, 6, 'tl', 0, 100, 2)]] * 6, [[0]], 2, 4),
    11: sprite([[box(24, 24)]] * 6 + [[box(66, 10, col=2)], [box(66, 10)], [box(16, 16)]],
               [[0]], 2, 6),                # rank/lap 0-5, meter 6-7, icon 8
    12: plain(13, 32, 32, 'c'),             # tutorial icons 0-12
    13: sprite([[box(14, 14)]] * 3 + [[box(100, 20)]], [[0]], 2, 3),   # medals 0-2, record 3
    14: plain(23, 24, 24, anims=1, steps=4),    # HUD 0-22; anim 0 (Game.15 AppState)
    22: plain(1, 127, 40),                  # race background of tracks 0, 1, 4
    24: plain(8, 24, 24, 'b', anims=14, steps=4),   # anims 0-13 (Game.19, SkillManager)
    25: plain(24, 24, 24, anims=22, steps=2),       # action icons 0-8, 18, 21
    26: plain(4, 24, 24, 'b', anims=1, steps=4),
    27: plain(4, 24, 24, 'b', anims=1, steps=4),
    28: plain(3, 32, 32, 'b', anims=3, steps=3),    # explosion frames 0-2
    29: plain(18, 24, 24, anims=5, steps=4, palettes=4),    # anims 0-4, frame 17, palette 0-3
    30: plain(20, 24, 24, 'b', anims=20, steps=4),  # anims 0-8, 19; frame 19 (Renderer.prepare)
    31: plain(10, 24, 24, 'b', anims=2, steps=4),
    32: plain(4, 24, 24, 'b', anims=1, steps=4),
    33: plain(2, 16, 16, 'b', hue=3), 34: plain(2, 16, 16, 'b', hue=3),  # shots: frames 0, 1
    35: plain(3, 16, 16, 'b', hue=3),       # the third shot cycles frames 0-2
    36: plain(8, 64, 32, 'c'),              # rank frames
    49: plain(12, 24, 24, 'c', anims=1, steps=4),   # effect popups
    50: plain(6, 16, 16, 'b', anims=6, steps=4),
    53: plain(3, 16, 16, 'c', anims=3, steps=3),
    54: plain(12, 48, 48, 'c', anims=1, steps=4),   # large effect popups
    56: plain(2, 8, 8),                     # weather, one frame per SpawnTables offset
    57: plain(1, 24, 24, 'c'),              # lock
    58: plain(12, 28, 28),                  # racer icons 0-5 and 6-11
    59: s59(),
}
for i in range(RACERS):
    SPRITES9[37 + 2 * i] = plain(2, 64, 64, 'c', hue=i)     # portraits, frames 0 and 1
    SPRITES9[38 + 2 * i] = racer_sprite(i)
UNUSED = plain(1, 16, 16, 'c', anims=1)     # ids no screen draws (0, 15-21, 23, 51 ...)

# ---- background sprites: 92 roadside sprites (Game.19 loadNextTile, drawTiles) ------------------
BG_SPRITE = plain(2, 32, 48, 'b', anims=1, steps=2)
ITEM_SPRITE = plain(1, 24, 24, 'b')         # the item box (layer 0)

# ---- the files -------------------------------------------------------------------------------------
FILES = {
    '0': u8(len(TABLE0)) + b''.join(u8(len(s)) + s.encode() for s in TABLE0),
    '1': container(LANGUAGE),                                   # language pack (bundleName)
    '2': container(SINE),                                       # sine table (loadTable)
    '3': container([racer(i) for i in range(RACERS)]),
    '4': container([font(6, 8, FONT_COLOURS), font(8, 11, FONT_COLOURS), font(6, 9, FONT_COLOURS),
                    char_map(), char_map(), char_map()]),       # fonts 0-2, their maps 3-5
    '5': container([BG_SPRITE, ITEM_SPRITE] + [BG_SPRITE] * 90),  # background sprites
    '6': container([tables6()]),
    '7': container([u8(0, 0)] * TRACKS),                        # mini-maps (Game.12), one a track:
                                                                # big-endian s16 count 0 of (s16, s8, s8)
    '8': container([None] * 23),                                # 23 sounds, all silent
    '9': container([SPRITES9.get(i, UNUSED) for i in range(60)]),
    '10': container([png1x1(0xFFFF0000)] * 4),                  # 3 = the badge; 0-2 for Game.12
    '13': container([track13(t) for t in range(TRACKS)]),
    '14': container([events14(t) for t in range(TRACKS)]),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %6d bytes' % (name, len(data)))
