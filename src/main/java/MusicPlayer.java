import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time through a single static MMAPI Player, driven by a command queue of at
 * most eight entries. queuePlay and queueStop append commands, and processCommands runs them in
 * order and then empties the queue; it is reached through run on the update thread every
 * updateDelayMs, or through update when no thread exists. Sound bytes and types are static, so
 * each slot must be filled by loadSound before it can be played.
 */
public final class MusicPlayer implements Runnable 
{
	/**
	 * With an audioUpdateRate of 20 this is 1000 / 20 = 50 ms.
	 */
	private static final int updateDelayMs = ( 1000 / GameConfig.audioUpdateRate );
	
	private static byte[][] soundData;
	
	/**
	 * Type 0 selects audio/midi and 1 selects audio/x-wav in processCommands.
	 */
	private static byte[] soundTypes;
	
	private static Player player;

	private Thread updateThread;
				
	/**
	 * Each row holds the command, the sound id, the loop count and a flag that queuePlay sets to
	 * 1; processCommands reads only the first three.
	 */
	private int[][] commandQueue;
	private int commandCount;

	public int currentSound;

              
    private final static int CMD_PLAY = 1;
    
    private final static int CMD_STOP = 2;

    
    /**
     * Neither parameter is read, and every construction reallocates the static tables, which drops
     * any sounds already loaded.
     */
    public MusicPlayer( int maxTracks, boolean associateWithDisplay ) {
    	currentSound = -1;
    	soundData = new byte[23][];
    	soundTypes = new byte[23];
    	commandQueue = new int[8][4];
    }

	/**
	 * Stores byte array containing sound data together with its media type.
	 * Valid types: 0 (MIDI) or 1 (WAV)
	 */
	public static void loadSound(int id, byte[] data, byte type ) 
	{
		// Rejects a null array or any type other than 0 or 1; an id outside 0..22 fails on the
		// array store.
		if ((data == null) || ((type != 0) && (type != 1))) {
		    throw new IllegalArgumentException();
		}
		    
	    soundData[id] = data;
	    soundTypes[id] = type;
    }

    
    public static boolean isPlaying() 
    {
    	if ((player == null) || (player.getState() != Player.STARTED)) return false;
    	else return true;
    }
    
    
    public static byte getMediaType( int id ) 
    {
        // Ids from 8 upward map to 1 (WAV) and lower ids map to 0 (MIDI).
        return ( byte ) ( ( id >= 8 ) ? 1 : 0 );
    }

    
    /** Stop playback and release resources */
    private void stopPlayer() {
        if (player == null) {
            currentSound = -1;
            return;
        }

        // Stops only a started player, while close runs in every case; both exceptions are
        // swallowed, so the player is always cleared.
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch(Exception e) { new StringBuffer().append("s stop ").append(e.toString()); }
        }
        
        try {
            player.close();
        } catch(Exception e) { new StringBuffer().append("s close ").append(e.toString()); }

        player = null;
        currentSound = -1;
    }
    
   
    /**
     * Run update thread.
     */
    public final void run() {
	    	try {
		while (true) {			
		    // Returns at once when called on any thread other than updateThread; an exception
		    // thrown by sleep also ends the loop.
		    if (Thread.currentThread() == updateThread) {
		    	processCommands();
		    	Thread.sleep( updateDelayMs );
		    }    
		    else {
		    	return;
		    }
		}
	    	} catch(Exception e) { new StringBuffer().append("r updateImpl ").append(e.toString()); }
    }
    
    /**
     * Processes queued commands directly when no update thread is running.
     */
    public final void update() {
    	if (updateThread == null) processCommands();
    }
    
    /**
     * Process active commands.
     */
    private synchronized void processCommands() {

	int loopCount;
	ByteArrayInputStream input = null;

	for (int i = 0; i < commandCount; i++) {
	     switch (commandQueue[i][0]) {
	      case CMD_PLAY:

		int sound = commandQueue[i][1];
		loopCount = commandQueue[i][2];

		if (player != null) {
		    // A started player is kept for a repeat of its own sound or for any id of 8 or more;
		    // for example, while sound 2 plays, a request for 9 is skipped.
		    if (((sound >= 8) || (currentSound == sound))
		        && (player.getState() == Player.STARTED)) {
                        // Current track is still playing
		        break;
		    }

		    stopPlayer();
		}

		if (currentSound == sound) {
		    if (player != null) {
		        try {
			    player.start();
		        } catch(Exception e) { new StringBuffer().append("p playsame ").append(e.toString()); }
		    }

		    break;
		}
    
		input = null;
		if (soundData[sound] != null) {
		try {
			input = 
		            new ByteArrayInputStream(soundData[sound]);

			if (soundData[sound] != null) {
			    switch (soundTypes[sound]) {
			    case 0:
				player = Manager.createPlayer( input, "audio/midi");
				break;
			    case 1:
				player = Manager.createPlayer( input, "audio/x-wav");
				break;
			    }

			    // Realize and prefetch failures are caught separately, so start is still
			    // attempted.
			    if (player != null) {
			        try {
			            player.realize();
			        } catch(Exception e) { new StringBuffer().append("c realize ").append(e.toString()); }
							  
			        try {
					player.prefetch();
			        } catch(Exception e) { new StringBuffer().append("c prefetch ").append(e.toString()); }
							      
			        // MMAPI rejects a loop count of 0, which keeps the player's default of one pass.
			        if (loopCount != 0) player.setLoopCount(loopCount);
			        player.start();
			    }

			    input.close();
			}
			currentSound = sound;


		} catch (Exception e) {

		        // A failure clears currentSound, so the next request for the same id builds a new
		        // player.
		        currentSound = -1;

			    if (input != null) {
				try {
				    input.close();
				} catch( IOException ex ) {
				    ex.printStackTrace();
				}
			    }

			  new StringBuffer().append("c create ").append(e.toString());
			e.printStackTrace();
		}
		}
		break;

	      case CMD_STOP:
		stopPlayer();
		break;

	     }
	}
	
	// Every command in the batch has run, so the queue restarts empty.
	commandCount = 0;
    }

    
    public final synchronized void queuePlay( int sound, int loopCount, boolean sync ) 
    {
    	// Commands that arrive after eight are already waiting are dropped silently.
    	if (commandCount < 8)
		{
	    	commandQueue[commandCount][0] = CMD_PLAY;
	    	commandQueue[commandCount][1] = sound;
	    	commandQueue[commandCount][2] = loopCount;
	    	commandQueue[commandCount][3] = 1;
	    	commandCount++;
		}
    }
    
    public final synchronized void queueStop() 
    {
    	if (commandCount < 8)
		{
	    	commandQueue[commandCount][0] = CMD_STOP;
	    	commandCount++;
		}
    }
}
