import static org.junit.Assert.*;

import org.junit.Test;

public class MusicPlayerTest {

    /** A type-0 MIDI file with one note. */
    private static byte[] midi() {
        int[] b = {'M','T','h','d',0,0,0,6,0,0,0,1,0,96,'M','T','r','k',0,0,0,12,
                   0,0x90,60,100,96,0x80,60,0,0,0xFF,0x2F,0};
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    @Test
    public void mediaTypeFollowsTheSoundId() {
        assertEquals(0, MusicPlayer.getMediaType(0));
        assertEquals(0, MusicPlayer.getMediaType(7));
        assertEquals(1, MusicPlayer.getMediaType(8));
        assertEquals(1, MusicPlayer.getMediaType(22));
    }

    @Test
    public void queuedPlayAndStopRunOnTheCallersThread() {
        MusicPlayer player = new MusicPlayer(23, false);
        MusicPlayer.loadSound(3, midi(), MusicPlayer.getMediaType(3));
        player.queuePlay(3, 1, true);
        assertEquals("nothing plays before the queue is processed", -1, player.currentSound);
        player.startThread();
        assertEquals(3, player.currentSound);
        player.queueStop();
        player.startThread();
        assertEquals(-1, player.currentSound);
        assertFalse(MusicPlayer.isPlaying());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSoundOfAnUnknownTypeIsRefused() {
        new MusicPlayer(23, false);
        MusicPlayer.loadSound(0, new byte[1], (byte) 2);
    }
}
