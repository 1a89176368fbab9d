/*
 * Checks the music player apart from the emulator's game loop: how sound ids map to the two media
 * types, that queued play and stop requests take effect only when update runs on the calling
 * thread, how many events AppState's per-track queue holds before it drops one, and that an
 * unknown media type is refused. The play test reads the static field "player" and its
 * "iLoopCount" by reflection, so it depends on those field names.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class MusicPlayerTest {

    /** A type-0 MIDI file with one note. */
    private static byte[] midi() {
        // Header: chunk length 6, format 0, one track, 96 ticks per quarter note; the 12-byte
        // track holds a note-on for key 60 at velocity 100, a note-off 96 ticks later, and the
        // end-of-track meta event.
        int[] b = {'M','T','h','d',0,0,0,6,0,0,0,1,0,96,'M','T','r','k',0,0,0,12,
                   0,0x90,60,100,96,0x80,60,0,0,0xFF,0x2F,0};
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    @Test
    public void mediaTypeFollowsTheSoundId() {
        // Only the ids on either side of the 7/8 boundary and the top id 22 are checked.
        assertEquals(0, MusicPlayer.getMediaType(0));
        assertEquals(0, MusicPlayer.getMediaType(7));
        assertEquals(1, MusicPlayer.getMediaType(8));
        assertEquals(1, MusicPlayer.getMediaType(22));
    }

    @Test
    public void queuedPlayAndStopRunOnTheCallersThread() throws Exception {
        MusicPlayer player = new MusicPlayer(23, false);
        MusicPlayer.loadSound(3, midi(), MusicPlayer.getMediaType(3));
        player.queuePlay(3, 3, true);
        assertEquals("nothing plays before the queue is processed", -1, player.currentSound);
        player.update();
        assertEquals(3, player.currentSound);
        Field current = MusicPlayer.class.getDeclaredField("player");
        current.setAccessible(true);
        // The field is static, so it is read with a null receiver.
        Object media = current.get(null);
        Field loops = media.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        assertEquals("the queued loop count reaches the player", 3, loops.getInt(media));
        player.queueStop();
        player.update();
        assertEquals(-1, player.currentSound);
        assertFalse(MusicPlayer.isPlaying());
    }

    @Test
    public void aFullSoundQueueGivesUpItsOldestEvent() throws Exception {
        GameConfig.soundEnabled = true;
        AppState.initialize(23);
        for (int i = 0; i < 8; i++) AppState.stopSound(0);
        Field count = AppState.class.getDeclaredField("queueCount");
        Field head = AppState.class.getDeclaredField("queueHead");
        count.setAccessible(true);
        head.setAccessible(true);
        // Eight stops on track 0 leave the count at 7 and move the head from 0 to 1.
        assertEquals("a track holds seven events", 7, ((int[]) count.get(null))[0]);
        assertEquals("the eighth takes the oldest one's slot", 1, ((int[]) head.get(null))[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSoundOfAnUnknownTypeIsRefused() {
        new MusicPlayer(23, false);
        MusicPlayer.loadSound(0, new byte[1], (byte) 2);
    }
}
