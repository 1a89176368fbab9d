import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Instances step and draw one frame sequence of an ImageOps. The static part queues sound events
 * per track and applies them on a background thread or when resume() is called.
 */
final class AppState implements Runnable
{
	
	ImageOps sprite;
	private int offsetX;
	private int offsetY;
	private int sequenceIndex;
	private int frameIndex;
	private int trackPos;
	private int frameTimer;
	private int loopsLeft;
	private boolean stopped;
	
	private static int frameDelayMs = 1000 / GameConfig.frameRate;

	private static final int maxTracks = GameConfig.trackCount;

	private static int volume;
	
	private static int soundCount;

	private static boolean initialized;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static boolean paused = false;
	private static Player[] players;
	private static int[] playingSound;
	private static int[] trackVolume;
	/**
	 * Track states as used here: 0 means no player, 1 a player prepared or stopped, 2 started, and
	 * 3 paused by event 5.
	 */
	private static int[] trackState;
	private static int[] trackTag;
	private static int[] trackLoops;
	private static Thread updateThread;
	private static AppState instance;
	
	// Per track a ring buffer of 7 events, 5 ints each
	private static int[] eventQueue;
	/**
	 * queueHead is the oldest slot of each track's ring (0..6); queueCount is the number of slots
	 * in use.
	 */
	private static int[] queueHead;
	private static int[] queueCount;
	
	private static boolean busy;
	
	private static int[] pendingEvent;
	
	/**
	 * Creates a new AppState with no sequence assigned.
	 */
	AppState()
	{
		reset();
	}

	/**
	 * Creates a new AppState with the given sprite bank and offset.
	 * @param sprite   the ImageOps containing frame sequences
	 * @param offsetX  X pixel offset for drawing
	 * @param offsetY  Y pixel offset for drawing
	 */
	AppState( ImageOps sprite, int offsetX, int offsetY )
	{
		reset();

		this.offsetX = offsetX;
		this.offsetY = offsetY;

		this.sprite = sprite;
		// Index -1 leaves the object without a sequence, so isDone() is true and playFrame() and
		// advance() do nothing.
		setSequence( -1, -1 );
	}

	/**
	 * Resets all animation state to initial values.
	 */
	private void reset()
	{
		offsetX = offsetY = 0;
		sequenceIndex = -1;
		frameIndex = 0;
		sprite = null;
		trackPos = 0;
		frameTimer = 0;
		loopsLeft = 1;
		stopped = true;
	}

	/**
	 * Sets the active animation sequence and resets playback state.
	 * <p>If the animation is already stopped or the requested sequence differs
	 * from the current one, the sequence is started. Otherwise the call is ignored.</p>
	 * @param seqIndex    the sequence index (or -1 to stop)
	 * @param loopCount   number of times to play the sequence
	 */
	final void setSequence( int seqIndex, int loopCount )
	{
		// Asking for the sequence that is already running does not restart it.
		if ( stopped || seqIndex != sequenceIndex )
		{
			sequenceIndex = seqIndex;

			int startFrame = 0;
			int len;

			if ( sequenceIndex >= 0 )
			{
				len = ( sequenceIndex >= 0 ) ? sprite.animationLength( sequenceIndex ) : -1;
				while ( startFrame > len )
				{
					startFrame -= len;
				}
				frameIndex = startFrame;
				frameTimer = 0;
			}
			
			// loopCount 1 gives loopsLeft 0, which is one pass. loopCount 0 or less gives a
			// negative value, which advance() never decrements, so the sequence repeats forever
			// and isDone() stays false.
			loopsLeft = loopCount - 1;
			stopped = false;
		}
	}

	/**
	 * Returns the duration of the current frame in milliseconds.
	 * <p>Computed as animationFrameDuration * frameDelay.</p>
	 * @return frame duration in ms, or 0 if no sequence is assigned
	 */
	private int getFrameDuration()
	{
		if ( sequenceIndex >= 0 )
		{
			return sprite.frameDuration( sequenceIndex, frameIndex ) * frameDelayMs;
		}
		else return 0;
	}

	/**
	 * Returns true if the animation has finished playing.
	 * <p>An animation is done if it has no sequence; otherwise, unless it loops
	 * forever (loopsLeft &lt; 0), it is done once the stopped flag is set.</p>
	 * @return true if the animation is done
	 */
	final boolean isDone()
	{
		if ( sequenceIndex < 0 )
			return true;
		else
			if ( loopsLeft < 0 )
				return false;
			else
				return stopped;
	}

	/**
	 * Draws the current animation frame onto the game canvas.
	 * <p>Does nothing if the animation is stopped or has no sequence.</p>
	 */
	final void playFrame()
	{
		if ( sequenceIndex < 0 )
			return;

		if ( stopped )
			return;

		sprite.drawAnimFrame( GameCanvas.currentGraphics, sequenceIndex, frameIndex, offsetX, offsetY, 0, 0, 0 );
	}

	/**
	 * Advances the animation by one update step.
	 * <p>Does nothing if the animation is stopped or has no sequence. Each call
	 * adds 50 ms to the frame timer.</p>
	 * @param ms        not used
	 */
	final void advance( int ms )
	{
		if ( stopped || sequenceIndex < 0 )
			return;
		
		int frameDuration = getFrameDuration();

		// With skipZeroFrames a zero-length frame holds. Without this, the loop below would step
		// through frames without consuming any time.
		if ( GameConfig.skipZeroFrames && frameDuration == 0 )
			return;

		// Several frames are caught up when the timer exceeds more than one duration; the
		// remainder carries into the next frame.
		while ( frameTimer >= frameDuration )
		{
			frameTimer -= frameDuration;
			
			if ( frameIndex < sprite.animationLength( sequenceIndex ) - 1 )
			{
				frameIndex++;
			}
			else
			{
				if ( loopsLeft == 0 )
				{
					stopped = true;
					break;
				}
				if ( loopsLeft > 0 )
					loopsLeft--;
				frameIndex = 0;
			}

			frameDuration = getFrameDuration();
			if ( GameConfig.skipZeroFrames && frameDuration == 0 )
				break;
		}
		// A fixed 50 ms is added after the check, whatever ms is, so a newly reached frame is
		// shown for at least one call.
		frameTimer += 50;
	}


	/**
	 * Maps any int into 0..6; for example -1 becomes 6 and 9 becomes 2.
	 */
	private static final int wrapIndex( int i )
	{
		while ( i >= 7 )
			i -= 7;
		
		while ( i < 0 )
			i += 7;
		
		return i;
	}
	
	/**
	 * Each event takes five ints and each track seven events, so track 2, slot 3 starts at 2*35 +
	 * 3*5 = 85.
	 */
	private static final int queueIndex(int track, int slot)
	{
		return track*7*5 + slot*5;
	}
	
	private static synchronized void enqueue(int track, int event, int param1, int param2, int param3, int param4)
	{	
		if (!initialized) return;
	
		int count = queueCount[track];
		int head = queueHead[track];
		int tail = wrapIndex(head + count);
		
		int index,offset;
		// Drop older queued events of the same kind that the new one supersedes
		for (int i = 0; i < count; i++)
		{
			index = wrapIndex(tail - i - 1);
			offset = queueIndex(track,index);
			
			// Events other than 1 and 3 cancel every earlier one of the same kind. Kinds 1 and 3
			// cancel only earlier ones whose third int is at least the new one. A cancelled event
			// keeps its slot with kind 0, which processQueue() dequeues and skips.
			if ((eventQueue[offset] == event) &&
					((event != 3 && event != 1) || (eventQueue[offset + 2] >= param2)))
			{
				eventQueue[offset] = 0;
			}
		}
		
		index= queueIndex(track,tail);
		eventQueue[index] = event;
		eventQueue[index + 1] = param1;
		eventQueue[index + 2] = param2;
		eventQueue[index + 3] = param3;
		eventQueue[index + 4] = param4;
		// A full ring has just overwritten its oldest event, so the head moves past it.
		if (count < 7) queueCount[track]++;
		else queueHead[track] = wrapIndex(head + 1);
	}
	
	private static void post(int track, int event, int param1, int param2, int param3, int param4)
	{
		enqueue(track, event, param1, param2, param3, param4);
	}
	
	/**
	 * result[5] receives the count before removal, so a value above 0 means result[0..4] hold a
	 * new event. At 0 they keep the previous contents.
	 */
	private static synchronized void dequeue(int track, int[] result)
	{
		result[5] = queueCount[track];
	
		if (queueCount[track] > 0)
		{
			int p = queueIndex(track,queueHead[track]);
			System.arraycopy( eventQueue, p, result, 0, 5);
			queueHead[track] = wrapIndex(queueHead[track] + 1);
			queueCount[track]--;
		}
	}
	
	
	
	/**
	 * The sound table always has 23 entries, whatever the argument is.
	 */
	static void initialize(int maxSoundId)
	{	
		if (!GameConfig.soundEnabled) return;
		
		players = new Player[maxTracks];
		playingSound = new int[maxTracks];
		trackVolume = new int[maxTracks];
		trackState = new int[maxTracks];
		trackTag = new int[maxTracks];
		trackLoops = new int[maxTracks];
		eventQueue = new int[5*maxTracks*7];
		queueHead = new int[maxTracks];
		queueCount = new int[maxTracks];		
		pendingEvent = new int[6];
		
		int i;
		for(i = 0; i < maxTracks;i++)
		{
			playingSound[i] = -1;
			queueHead[i] = 0;
			queueCount[i] = 0;
		}
		
		soundCount=23;
		soundData = new byte[soundCount][];
		soundTypes = new int[soundCount];

		volume = 100;
		
		// Set before the worker starts, so its first processQueue() call does not return early.
		initialized=true;
		
		if (GameConfig.threadedAudio)
		{
			instance = new AppState();
			updateThread = new Thread(instance);
			updateThread.start();
		}
	}

	static void setSoundData(byte[] data, int type, int index, boolean reserve)
	{
		if (!GameConfig.soundEnabled || !initialized)
			return;

		soundData[index] = data;
		soundTypes[index] = type;
	}
	
	static final void releaseAll(int unused)
	{
		if (!GameConfig.soundEnabled) return;
		for (int i = 0; i < maxTracks; i++) post(i,2,-1,-1,-1,-1);
	}
	
	
	 static void playSound(int track, int sound, int loopCount, int tag, int volume)
	 {
		if ((!GameConfig.soundEnabled)||(sound<0)) return;
		// Queued as sound, volume, 100, loopCount. processQueue() reads these slots as sound,
		// volume, tag and loop count, so the tag argument is not kept.
		post(track,3,sound,volume,100,loopCount);
	}
	
	static final void stopSound(int track)
	{
		if (!GameConfig.soundEnabled) return;
		post(track,4,-1,-1,-1,-1);
	}

	private static void preparePlayer(int track, int sound, int volume) throws IOException, MediaException
	{
		if (!GameConfig.soundEnabled) return;
		// While the track is started, a request whose value is above the stored volume leaves the
		// current player untouched.
		if ((trackState[track] == 2) && (trackVolume[track] < volume)) return;
		// If the same sound is already prepared on this track, its player is reused.
		if ((playingSound[track] == sound) && (trackState[track] != 0)) return;
		
		releasePlayer(track);
		
		if (players[track] == null)
		{
			if (soundData[sound] == null) return;
			players[track] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), GameCanvas.getString(soundTypes[sound]));
		}
		if (players[track] == null) return;
	
		if (!GameConfig.skipRealize) players[track].realize();
		if (!GameConfig.skipPrefetch) players[track].prefetch();
		trackState[track] = 1;
		playingSound[track] = sound;
	}

	static void resetVolume(int unused)
	{
		if (!GameConfig.soundEnabled) return;
		if (!initialized) return;
		volume = 100;
	}
	
	static void resume()
	{
		if (GameConfig.threadedAudio)
		{
			if (updateThread == null) return;
			if (updateThread.isAlive()) return;
			updateThread.start();
		}
		else
		{
			processQueue();
		}
	}
	
	private static void processQueue()
	{
		if (!GameConfig.soundEnabled) return;
		if (!initialized) return;

		if (GameConfig.threadedAudio)
		{
			// Prevents a drain from starting while another one is running.
			synchronized (AppState.class)
			{
				if (AppState.busy) return;
				AppState.busy = true;
			}
		}
		
		int i;
		for(i = 0; i < maxTracks; i++)
		{
			dequeue(i, pendingEvent);
			
			if (pendingEvent[5] > 0)
			{			
				// A track marked started whose player no longer reports STARTED, for example at
				// end of media, drops back to 1 so it can be restarted or replaced. A failed state
				// query counts as not started.
				if (trackState[i] == 2)
				{							
					boolean started = false;
					try
					{
						started = isPlaying(i);
					} catch(Exception e) { started = false; }
					if (!started) trackState[i] = 1;
				}
					
				// Drains every queued event of this track in one pass; an exception skips only the
				// event that threw.
				while ( pendingEvent[5] > 0)
				{
					try
					{
						switch(pendingEvent[0])
						{
						case 1 :
							preparePlayer(i, pendingEvent[1], pendingEvent[2]);
							break;
		
						case 2 :
							releasePlayer(i);
							break;
		
						case 3 :
							{
								int sound=pendingEvent[1];
								int volume=pendingEvent[2];			
								int tag=pendingEvent[3];
								int loopCount=pendingEvent[4];
								{
									if (GameConfig.soundEnabled && !GameCanvas.paused)
									{
										preparePlayer(i, sound, volume);
										
										if (!GameCanvas.paused && (trackState[i] == 1) && (players[i] != null))
										{						
											// MMAPI takes -1 for endless looping and rejects 0, so
											// loop count 0 is mapped to -1. The count must be set
											// before start().
											if (loopCount == 0) players[i].setLoopCount(-1);
											else players[i].setLoopCount(loopCount);
											
											players[i].start();
											
											trackState[i] = 2;
											trackTag[i] = tag;
											trackLoops[i] = loopCount;
											trackVolume[i] = volume;
											playingSound[i] = sound;
										}
									}
								}
							}
							break;
							case 4 :
								if (players[i] != null)
								{
									players[i].stop();
									trackState[i] = 1;
								}
								break;
						
							// Event 5 pauses a started track into state 3; event 6 restarts only a
							// paused one.
							case 5 : 
								if ((trackState[i] == 2) && (players[i] != null))
								{
									players[i].stop();
														
									trackState[i] = 3;
								}
								break;
						
							case 6 :
								if ((trackState[i] == 3) && (players[i] != null))
								{
									players[i].start();
									
									trackState[i] = 2;
								}
								break;
						}
					
					} catch(Exception e) {}
						
					dequeue(i, pendingEvent);
				}
			}
		}
		
		if (GameConfig.threadedAudio) AppState.busy = false;
	}
	
	
	public final void run()
	{
		while (true)
		{
			if (updateThread == null) break;
			
			processQueue();
			
			try {
				Thread.sleep(1000/GameConfig.audioUpdateRate);
			} catch (Exception e) { }
		}
	}
	
	protected static boolean isPlaying(int track) 
	{
		if (!GameConfig.soundEnabled) return false;
		if (!initialized) return false;
		if ((track >= maxTracks) || (players[track] == null)) return false;
		return players[track].getState() == Player.STARTED;
	}
	
	private static void releasePlayer(int track)
	{
		if (!GameConfig.soundEnabled) return;
		if (!initialized) return;
		
		if (players[track] != null)
		{
			try 
			{
				// The reference is dropped even on failure, so the next preparePlayer() creates a
				// fresh player.
				if (players[track].getState() == Player.STARTED) players[track].stop();
				if (!GameConfig.skipPrefetch) players[track].deallocate();
				players[track].close();
				players[track] = null;
			}
			catch (Exception e)
			{
				players[track] = null;
			}
		}

		trackState[track] = 0;
		playingSound[track] = -1;
	}
	
	static int getPlayingSound(int track)
	{
		if (!initialized) return -1;
		if (playingSound!=null) return playingSound[track];
		else return -1;
	}
	
	static void shutdown()
	{
		if (!GameConfig.musicEnabled) return;
		try
		{
			int i;
			// Posts a stop on every track, then drains the queue directly when there is no worker
			// or when GameCanvas.paused is set.
			for(i = 0; i < maxTracks; i++) stopSound(i);
			
			if (!GameConfig.threadedAudio)
			{
				resume();
			}
			else
			{
				if (GameCanvas.paused) processQueue();
			}
			
			if (GameConfig.threadedAudio)
			{
				if (GameCanvas.paused) processQueue();
			}
		}
		catch(Exception e) {}
	}

	
}
