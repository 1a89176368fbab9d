/*
 * Opens resource files through GameCanvas's shared stream and checks what the game's own readers
 * return: string tables, the cosine table, a badge image, the empty sound entries, several sprites
 * and the game's tables. holdGame must run before any test: it waits until boot leaves state 1,
 * pauses the loop, and waits until no frame is painting, so that no test's reads interleave with
 * the game's own use of the stream. releaseGame resumes the loop afterwards. Each test opens its
 * file and closes the stream itself, and reaches the game's members by name through HeadlessGame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Reads each resource file inside the emulator through the game's own readers, called as the boot
 * and race loaders call them.
 */
public class ResourcesTest {

    private static HeadlessGame game;

    /** skipBytes spins for ever past the end of a cut-short file. */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    /**
     * The game's boot shares the readers' one stream, so the boot is let finish and the loop is
     * held paused while the files are read.
     */
    @BeforeClass
    public static void holdGame() throws Exception {
        game = HeadlessGame.get();
        while (game.state() == 1) {
            game.frames(1);
        }
        game.set("GameCanvas", "paused", true);
        // The sleep lets a frame that is already under way finish before painting is polled.
        Thread.sleep(200);
        while ((Boolean) game.get("GameCanvas", "painting")) {
            Thread.sleep(10);
        }
    }

    @AfterClass
    public static void releaseGame() throws Exception {
        game.set("GameCanvas", "paused", false);
    }

    private static Object canvas(String name, Object... args) throws Exception {
        return game.call("GameCanvas", name, args);
    }

    /** Modules, frames, animations and palettes of a sprite that ImageOps.load read. */
    private static void assertSprite(Object sprite, int modules, int frames, int anims, int palettes) throws Exception {
        // Each count is an array length: moduleWidths has one entry per module, layerCounts one
        // per frame, and firstStep one per animation.
        assertEquals(modules, ((byte[]) game.get(sprite, "moduleWidths")).length);
        assertEquals(frames, ((byte[]) game.get(sprite, "layerCounts")).length);
        assertEquals(anims, ((int[]) game.get(sprite, "firstStep")).length);
        assertEquals(palettes, game.get(sprite, "paletteCount"));
    }

    @Test
    public void mediaTypesAndLanguagePackTexts() throws Exception {
        game.set("GameCanvas", "stringTable", null);
        canvas("loadStringTable", "/0");
        assertEquals("audio/midi", canvas("getString", 0));
        assertEquals("audio/x-wav", canvas("getString", 1));

        canvas("loadStrings", game.get("Game", "bundleName"), 2);
        assertEquals("Play", canvas("getStringAt", 150));
        assertEquals(",", canvas("getStringAt", 81));
        assertEquals("Track 6", canvas("getStringAt", 291));
    }

    @Test
    public void sineTableBadgeAndSilentSounds() throws Exception {
        canvas("loadCosTable", "/2", 0, 0);
        // The cosine is fixed-point with 4096 as 1, so it is 4096 at angle 0 and 0 a quarter turn
        // later.
        assertEquals(4096, canvas("cos", 0));
        assertEquals(0, canvas("cos", game.get("GameCanvas", "angleQuarter")));

        canvas("openResource", "/10");
        Image badge = (Image) game.call("Game", "loadImage", 3);
        assertEquals(1, badge.getWidth());
        assertEquals(1, badge.getHeight());

        canvas("openResource", "/8");
        // entryTotal is stored as a short, so the expected value is cast to match; each of the 23
        // entries reads back as zero bytes.
        assertEquals((short) 23, game.get("GameCanvas", "entryTotal"));
        for (int i = 0; i < 23; i++) {
            assertEquals(0, ((byte[]) canvas("readBytes", i)).length);
        }
        canvas("closeStream");
    }

    @Test
    public void fontRacerAndBackgroundSprites() throws Exception {
        canvas("openResource", "/4");
        assertSprite(game.call("Game", "createTintedSprite", 2, 15, 255, true, true), 1, 94, 0, 4);
        // The map is indexed by character code: space maps to -1, '!' (code 33) to glyph 0, and
        // '~' (code 126) to glyph 93, so 94 glyphs match the font sprite's 94 frames.
        short[] map = (short[]) canvas("readObject", 5);
        assertEquals(128, map.length);
        assertEquals(-1, map[' ']);
        assertEquals(0, map['!']);
        assertEquals(93, map['~']);

        canvas("openResource", "/9");
        Object racer = game.call("Game", "createSprite", 38, false, 0, -1);
        assertSprite(racer, 2, 50, 8, 4);
        assertEquals(8, ((byte[]) game.get(racer, "layerCounts"))[0]);

        canvas("openResource", "/5");
        Object tile = game.call("Game", "createSprite", 91, false, 0, -1);
        assertSprite(tile, 1, 2, 1, 2);
        // The buffer holds a 32 x 48 module plus 8 spare entries; index 32 * 48 - 1 = 1535 is the
        // module's last pixel.
        int[] pixels = new int[32 * 48 + 8];
        game.call("ImageOps", "decodeModule", tile, 0, pixels);
        assertEquals(1, pixels[32 * 48 - 1]);
        canvas("closeStream");
    }

    @Test
    public void tablesFillTheBootAndRaceLoaders() throws Exception {
        game.call("Game", "loadTables");
        assertEquals(6, game.call("Game", "totalSlots"));
        // trackRecords holds 8 shorts per track, so its length divided by 8 gives the same 6 as
        // totalSlots.
        assertEquals(6, ((short[]) game.get("Game", "trackRecords")).length / 8);

        game.set("Game", "racerTable", null);
        game.call("Game", "loadRacerTable");
        int[][] racers = (int[][]) game.get("Game", "racerTable");
        assertEquals(240, racers[5][23]);
        assertEquals(5, ((int[][][]) game.get("Game", "racerTemplates"))[5][0].length);

        game.call("Game", "loadGameData");
        byte[][][] events = (byte[][][]) game.get("Game", "modeEvents");
        assertEquals(6, events[5].length);
        assertEquals(1, events[6].length);
        assertEquals(291, ((int[][]) game.get("Game", "trackNameIds"))[5][0]);

        // Track 5, the sixth, has 200 segments.
        game.call("Game", "loadTrack", 5);
        assertEquals(200, game.get("Game", "trackLength"));
    }
}
