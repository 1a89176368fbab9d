/*
 * Drives a full-screen MIDP game: a canvas subclass supplies render(), and this class runs the
 * frame loop, collects key input, and offers fixed-point math, trigonometry, segment and line
 * clipping, packed resource and string loading, record store saves and pixel drawing helpers. The
 * constructor registers the instance, takes over the display and builds the key maps. startLoop
 * then starts a thread whose run() calls repaint once per frameDelay, and each paint snapshots key
 * state, measures elapsed time and hands its Graphics to render() through currentGraphics. Nearly
 * all state is static, so every canvas shares it, and an exception in run() or render() sets
 * runState to -1, which ends the loop and destroys the MIDlet. Resource reads need openResource
 * first, then seekChunk, readBytes or readObject on the same stream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends Canvas implements Runnable {
   /**
    * Graphics of the paint in progress; the drawing helpers without a Graphics parameter draw on
    * it, so they are only usable while render() runs. It is null when paint takes the skipPaint
    * branch.
    */
   public static Graphics currentGraphics = null;
   /**
    * Same Graphics as currentGraphics during a normal paint; drawRgb compares against it to decide
    * whether to clip to screenWidth by screenHeight.
    */
   private static Graphics paintGraphics = null;
   static boolean paused;
   /**
    * -1 when no loop thread runs (before startLoop or after a failure), 0 while run() loops;
    * startLoop only starts a thread when it is negative.
    */
   static int runState;
   /**
    * Set at the start of each paint and on resume; vibrate measures its 200 ms gap against it.
    */
   static long paintTime;
   /**
    * True for the first frame after resume; run() clears it once that frame's repaint has been
    * requested.
    */
   static boolean shownAgain;
   private static int screenWidth = GameConfig.screenWidth;
   private static int screenHeight = GameConfig.screenHeight;
   private static Display display;
   private static boolean painting;
   private static MIDlet midlet;
   /**
    * Milliseconds per frame by integer division; a frameRate of 30 gives 33.
    */
   private static int frameDelay = 1000 / GameConfig.frameRate;
   private long lastFrameTime;
   private static int lastKey = -1;
   private static Image cachedImage = null;
   private static Graphics cachedGraphics = null;
   private static boolean visibleFlag = true;
   /**
    * Milliseconds between this paint and the previous one, clamped to 0..1000 when timedUpdates is
    * on.
    */
   static int elapsedMs;
   private static long lastUpdateTime;
   /**
    * Sum of every elapsedMs; it is never reset in this class.
    */
   static int accumulatedMs;
   /**
    * Counts the paint calls that got past the pause and reentry guard.
    */
   static int frameCount;
   static GameCanvas instance;
   /**
    * Per-action snapshot for the current frame in byte mode, 24 entries: 1 on the first frame of a
    * press, above 1 while held, negative on the frame after a release.
    */
   static byte[] frameKeyState;
   /**
    * Live per-action counters written by the key callbacks and advanced once per paint.
    */
   private static byte[] keyState;
   /**
    * Bit-mode snapshots taken from the masks at the start of each paint; bit n stands for action
    * n.
    */
   private static int pressedKeys;
   private static int releasedKeys;
   private static int heldKeys;
   /**
    * Bit-mode accumulators filled by the key callbacks between frames; pressed and released are
    * cleared every paint, held only by keyReleased or clearKeys.
    */
   private static int heldMask;
   private static int pressedMask;
   private static int releasedMask;
   private static int lastKeyEvent = -9999;
   /**
    * Input lock in milliseconds; while it is positive, paint clears the keys every frame.
    */
   private static int keyLockMs;
   /**
    * Maps Integer key codes to Integer action indexes, which both key modes use as array index or
    * bit number.
    */
   private static Hashtable keyMap;
   private static Hashtable navKeyMap;
   /**
    * Fixed-point scale; with fixedShift 12 this is 4096 and fixedHalf is 2048.
    */
   static final int fixedScale = 1 << GameConfig.fixedShift;
   static final int fixedHalf = fixedScale >> 1;
   private static Random random;
   /**
    * Intersection point written by segmentIntersect when it returns 1.
    */
   static int hitX;
   static int hitY;
   /**
    * First-quarter cosine values in fixed point, indexed 0..angleQuarter, loaded by loadCosTable.
    */
   private static int[] cosTable;
   /**
    * Built lazily by atan2: entry r holds the angle whose tangent is r / fixedScale, so it covers
    * 0 up to an eighth of a turn.
    */
   private static int[] arcCache;
   /**
    * Angle steps in a full circle; being a power of two lets cos wrap angles with a bit mask.
    */
   static final int angleSteps = 1 << GameConfig.angleBits;
   /**
    * With angleBits 10 the quarter is 256, the half 512 and three quarters 768.
    */
   static final int angleQuarter = 90 * angleSteps / 360;
   static final int angleHalf = 180 * angleSteps / 360;
   static final int angleThreeQuarter = 270 * angleSteps / 360;
   /**
    * Equal to angleSteps; cos relies on angleCount - 1 being an all-ones mask.
    */
   private static int angleCount = 360 * angleSteps / 360;
   /**
    * Pi in fixed point.
    * Shifting by 29 - fixedShift rescales the constant to the current fixed-point scale, so
    * fixedShift must stay at most 29.
    */
   static final int fixedPi = 1686629713 >> 29 - GameConfig.fixedShift;
   /**
    * Angle steps per degree in fixed point; with angleBits 10 and fixedShift 12 this is 1024/360,
    * about 11651.
    */
   static final int degreeStep = divFixed(1 << GameConfig.angleBits, 360);
   /**
    * Fixed-point factors that nothing sets: 1.0 each. maxStep caps the step of the crash decay in
    * Actor.update, so one tick takes at most a tenth of the speed; tractionFactor scales the traction
    * steps of Actor.advance; gravity is 4096, the value the launchSpeed comment in Game works with.
    */
   static final int maxStep = fixedScale;
   static final int tractionFactor = fixedScale;
   static final int gravity = fixedScale;
   /**
    * Loading progress in percent, set by the staged loader in Game.
    */
   static int progress;
   /**
    * Endpoints written by lineClip: [0] is the start and [1] the end, each as {x, y}.
    */
   private static int[][] segmentPoints = new int[2][2];
   /**
    * Path of the open packed resource; openResource does not reopen when asked for the same path.
    */
   private static String resourcePath;
   private static InputStream resourceStream;
   /**
    * Bytes consumed from the current stream since its first byte; seekChunk compares it with the
    * target offset to choose between skipping ahead and reopening.
    */
   private static int streamPos;
   /**
    * Entry count of the whole resource, read from its header.
    */
   private static short entryTotal;
   /**
    * Byte offsets of the entries in the current chunk file, one more than its entry count, so each
    * entry's length is the difference of neighbours.
    */
   private static int[] offsetTable;
   private static short chunkTotal;
   /**
    * First entry id of each chunk in ascending order; chunk 0 lives in the base file and chunk n
    * in the file named path + "." + n.
    */
   private static short[] chunkStarts;
   private static int chunkIndex;
   /**
    * First byte of the entry last positioned by seekChunk, already taken off the stream.
    */
   static int lastByte;
   private static boolean streamFlag;
   private static byte[] skipBuffer;
   /**
    * Strings loaded once by loadStringTable, kept as raw bytes until getString decodes them.
    */
   private static byte[][] stringTable;
   /**
    * paintTime before which vibrate does not start another vibration.
    */
   private static long vibrateUntil;
   /**
    * Bytes read through the readStream helpers during one readObject or readStringTable call;
    * readObject adds it to streamPos afterwards.
    */
   private static int bytesRead = 0;
   private static int stringCount;
   static String encoding = "UTF-8";
   /**
    * Concatenated encoded strings; string i spans stringOffsets[i] up to stringOffsets[i + 1].
    */
   private static byte[] stringData;
   private static int[] stringOffsets;
   /**
    * Decoded strings kept when cacheStrings is on, in which case stringData and stringOffsets are
    * dropped.
    */
   private static String[] stringCache;
   private static RecordStore recordStore;
   private static int fillColor;
   /**
    * tileSize by tileSize pixels, all set to fillColor by fillTileColor.
    */
   private static int[] tileBuffer;
   private static Image tileImage;
   private static boolean skipPaint = false;
   static final boolean debugFlag = false;
   private static boolean unusedFlag = false;
   /**
    * blitRegion transforms its pixels only when these flags share a bit with the mask 3456.
    */
   static int flipFlags = 0;
   static int[][] mapData = null;
   static boolean flipH;
   static int flipWidth;
   static int flipHeight;
   private static Image bufferImage = null;
   private static Graphics bufferGraphics = null;
   /**
    * When skipPaint is set and this is nonzero, paint calls render() with null Graphics.
    */
   private static int pendingFlagsA = 0;
   private static int pendingFlagsB = 0;

   /**
    * Draws one frame; paint calls it with currentGraphics set, and any exception it throws stops
    * the loop.
    */
   abstract void render();

   public GameCanvas(Object midlet, Object display) {
      // runState -1 keeps startLoop willing to launch the thread; painting true blocks paint until
      // run() clears it.
      instance = this;
      runState = -1;
      painting = true;
      GameCanvas.midlet = (MIDlet)midlet;
      GameCanvas.display = (Display)display;
      activate();
      navKeyMap = new Hashtable();
      keyMap = new Hashtable();
      // Keypad codes map to action indexes; unknown keys fall back to 0, and every index must stay
      // below 24 to fit keyState.
      keyMap.put(new Integer(KEY_NUM0), new Integer(6));
      keyMap.put(new Integer(KEY_NUM1), new Integer(7));
      keyMap.put(new Integer(KEY_NUM2), new Integer(1));
      keyMap.put(new Integer(KEY_NUM3), new Integer(9));
      keyMap.put(new Integer(KEY_NUM4), new Integer(3));
      keyMap.put(new Integer(KEY_NUM5), new Integer(5));
      keyMap.put(new Integer(KEY_NUM6), new Integer(4));
      keyMap.put(new Integer(KEY_NUM7), new Integer(13));
      keyMap.put(new Integer(KEY_NUM8), new Integer(2));
      keyMap.put(new Integer(KEY_NUM9), new Integer(15));
      keyMap.put(new Integer(KEY_POUND), new Integer(17));
      keyMap.put(new Integer(KEY_STAR), new Integer(16));
      // swapKeys exchanges which of keySoftLeft and keySoftRight gets action 18 or 19.
      if(GameConfig.swapKeys) {
         keyMap.put(new Integer(GameConfig.keySoftLeft), new Integer(18));
         keyMap.put(new Integer(GameConfig.keySoftRight), new Integer(19));
      } else {
         keyMap.put(new Integer(GameConfig.keySoftLeft), new Integer(19));
         keyMap.put(new Integer(GameConfig.keySoftRight), new Integer(18));
      }

      // Navigation keys go in a second map that getKeyAction checks only when keyMap has no entry.
      navKeyMap.put(new Integer(GameConfig.keyFire), new Integer(5));
      navKeyMap.put(new Integer(GameConfig.keyUp), new Integer(1));
      navKeyMap.put(new Integer(GameConfig.keyDown), new Integer(2));
      navKeyMap.put(new Integer(GameConfig.keyLeft), new Integer(3));
      navKeyMap.put(new Integer(GameConfig.keyRight), new Integer(4));
      // Both clocks start here, so the first paint's elapsedMs covers the time since construction,
      // capped at 1000.
      lastUpdateTime = System.currentTimeMillis();
      lastFrameTime = lastUpdateTime;
   }

   protected final void startLoop() {
      // A call while the loop is running finds runState 0 and does nothing.
      if(runState >= 0) {
         return;
      }
      // Screen bounds go back to the configured size here, replacing any size from sizeChanged.
      screenWidth = GameConfig.screenWidth;
      screenHeight = GameConfig.screenHeight;
      // The byte arrays exist only while the loop runs; the key callbacks and clearKeys skip their
      // work while they are null.
      if(GameConfig.useKeyBytes) {
         frameKeyState = new byte[24];
         keyState = new byte[24];
      }

      long now = System.currentTimeMillis();
      // A fresh clock seed on every start, whether or not a Random already exists.
      if(random == null) {
         random = new Random(now);
      } else {
         random.setSeed(now);
      }

      // Set before the thread starts, so a second startLoop call cannot start another thread.
      runState = 0;
      (new Thread(this)).start();
   }

   /**
    * Stops the sound tracks once per pause; repeated hide events do not stop them again.
    */
   protected void pause() {
      if(!paused) {
         paused = true;
         AppState.shutdown();
      }

   }

   protected void resume() {
      if(paused) {
         long now;
         // All three clocks restart now, so the first elapsedMs after resuming is small instead of
         // the whole pause capped at 1000.
         paintTime = now = System.currentTimeMillis();
         lastUpdateTime = now;
         lastFrameTime = now;
         paused = false;
         // Takes the display back and restores full-screen mode.
         activate();
         shownAgain = true;
         // Repaints only when no paint is running; the loop thread keeps repainting as well.
         if(GameConfig.repaintOnResume && !painting) {
            this.repaint();
         }

         // Keys held or released during the pause would otherwise carry into the first frame.
         clearKeys();
      }

   }

   /**
    * A canvas that is still shown is not hidden: MicroEmulator sends such a hide when setCurrent
    * names the current canvas again before its first call took effect (the constructor and run()
    * both activate), and pausing on it would stop the game for good.
    */
   public void hideNotify() {
      if(!this.isShown()) {
         this.pause();
      }
   }

   /**
    * Every show event calls resume, which does nothing unless pause ran first.
    */
   public void showNotify() {
      this.resume();
   }

   /**
    * Updates the bounds drawRgb clips against; the next startLoop resets them to GameConfig.
    */
   public void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   /**
    * setCurrent is called only when another displayable is current; full-screen mode is requested
    * on every call.
    */
   private void activate() {
      if(display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }

      this.setFullScreenMode(true);
   }

   /**
    * Paces frames: repaint, optionally wait for the paint with serviceRepaints, then sleep or
    * yield out the rest of frameDelay, measured from the end of the previous wait.
    */
   public void run() {
      try {
         this.activate();
         // paint has been blocked since construction and may run from here on.
         painting = false;

         while(runState >= 0) {
            if(!paused) {
               this.repaint();
               if(GameConfig.serviceRepaints) {
                  this.serviceRepaints();
               }

               shownAgain = false;
               long now = System.currentTimeMillis();
               // Math.min pulls lastFrameTime back if the clock stepped backwards, so the wait
               // never exceeds frameDelay. With frameDelay 50 and 20 ms spent this frame the
               // thread sleeps 30 ms; with 60 ms spent it sleeps the minimum of 1.
               lastFrameTime = Math.min(lastFrameTime, now);
               if(GameConfig.useSleep) {
                  Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
               } else {
                  while(now - lastFrameTime < (long)frameDelay) {
                     Thread.yield();
                     now = System.currentTimeMillis();
                     lastFrameTime = Math.min(lastFrameTime, now);
                  }
               }

               // The next frame is timed from the end of this wait.
               lastFrameTime = System.currentTimeMillis();
            } else {
               // While paused the loop idles; sleep length comes from GameConfig.pausedSleepMs.
               lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
               if(GameConfig.useSleep) {
                  Thread.sleep((long)GameConfig.pausedSleepMs);
               } else {
                  Thread.yield();
               }
            }
         }
      } catch (Exception e) {
         // Any exception, including an InterruptedException from sleep, stops the loop.
         runState = -1;
      }

      // Once the key arrays are gone, key callbacks return at once.
      if(GameConfig.useKeyBytes) {
         frameKeyState = null;
         keyState = null;
      }

      stringTable = null;
      // Leaving the loop, by failure or otherwise, ends the MIDlet.
      midlet.notifyDestroyed();
   }

   /**
    * The painting flag blocks reentry and also tells resume whether a paint is in progress; while
    * paused, neither input nor time advances.
    */
   public void paint(Graphics graphics) {
      if(!paused && !painting) {
         painting = true;
         int i;
         if(GameConfig.useKeyBytes) {
            // positive values count frames held, negative values mark a release
            for(i = 0; i < 24; ++i) {
               // frameKeyState is the stable snapshot for this frame; keyState keeps changing from
               // key events.
               frameKeyState[i] = keyState[i];
               // Trace for an action below 18: keyPressed sets 1, this frame sees 1 and the
               // counter moves to 2, and later frames see 2, 3 and so on up to 126. After
               // keyReleased negates it, one frame sees the negative value and the counter is
               // zeroed.
               if(keyState[i] != 0) {
                  if(keyState[i] < 0) {
                     keyState[i] = 0;
                  } else if(keyState[i] < 126) {
                     ++keyState[i];
                     // Actions 18 and up, which keyMap gives to the soft keys, turn into a release
                     // right after their first frame: a press reads 1 in one frame and -2 in the
                     // next, even while still held.
                     if(i >= 18) {
                        keyState[i] = (byte)(-keyState[i]);
                     }
                  }
               }
            }
         } else {
            // The masks collected since the last frame become this frame's view; pressed and
            // released start empty again, held carries on.
            pressedKeys = pressedMask;
            releasedKeys = releasedMask;
            heldKeys = heldMask;
            pressedMask = 0;
            releasedMask = 0;
         }

         // A positive keyLockMs blocks input: keys are cleared each frame until it counts down.
         // Integer.MAX_VALUE means wait without counting.
         if(keyLockMs > 0) {
            if(GameConfig.timedUpdates && keyLockMs != Integer.MAX_VALUE) {
               // elapsedMs here still holds the previous frame's value, since it is recomputed
               // below.
               keyLockMs -= elapsedMs;
            }

            clearKeys();
         }

         paintTime = System.currentTimeMillis();
         if(GameConfig.timedUpdates) {
            // A 3000 ms stall counts as 1000, and a clock step backwards counts as 0.
            elapsedMs = (int)(paintTime - lastUpdateTime);
            if(elapsedMs < 0) {
               elapsedMs = 0;
            }

            if(elapsedMs > 1000) {
               elapsedMs = 1000;
            }

            lastUpdateTime = paintTime;
            accumulatedMs += elapsedMs;
         }

         ++frameCount;

         try {
            if(skipPaint && pendingFlagsA != 0) {
               paintGraphics = null;
               currentGraphics = null;
            } else {
               paintGraphics = graphics;
               currentGraphics = graphics;
            }

            this.render();
         } catch (Exception e) {
            // The exception is swallowed here; run() sees runState -1 and stops after this frame.
            runState = -1;
         }

         painting = false;
      }

   }

   protected void keyPressed(int keyCode) {
      if(GameConfig.useKeyBytes) {
         // Unmapped keys all land on action 0.
         byte action = getKeyAction(keyCode);
         // keyState is null before startLoop and after the loop ends, so events then are dropped.
         if(keyState == null) {
            return;
         }

         // Repeat events for a held key are ignored, so the counter keeps counting frames.
         if(keyState[action] > 0) {
            return;
         }

         // A release that paint has not yet seen is overwritten: press, release and press between
         // two frames read as a fresh press of 1.
         if(keyState[action] < 0) {
            keyState[action] = 0;
         }

         if(keyState[action] < 126) {
            ++keyState[action];
         }
      } else {
         // Each action is one bit; pressed and held record the press until the next paint.
         int mask = 1 << getKeyAction(keyCode);
         pressedMask |= mask;
         heldMask |= mask;
      }

   }

   protected void keyReleased(int keyCode) {
      if(GameConfig.useKeyBytes) {
         byte action = getKeyAction(keyCode);
         if(keyState == null) {
            return;
         }

         // Negating keeps the count; paint shows it as a release for one frame, then zeroes it. A
         // release with no positive count leaves the state as it is.
         if(keyState[action] > 0) {
            keyState[action] = (byte)(-keyState[action]);
         }
      } else {
         // held clears at once, while released waits for the next paint's snapshot.
         int mask = 1 << getKeyAction(keyCode);
         releasedMask |= mask;
         heldMask &= ~mask;
      }

   }

   /**
    * Replaces the keyMap action for the code; because getKeyAction checks keyMap first, this also
    * overrides any navKeyMap entry for the same code.
    */
   public static void mapKey(boolean flag, int keyCode, int action) {
      Integer key = new Integer(keyCode);
      if(keyMap.get(key) != null) {
         keyMap.remove(key);
      }

      keyMap.put(key, new Integer(action));
   }

   /**
    * keyMap is checked before navKeyMap, so a code in both gets the keyMap action; unknown codes
    * give 0.
    */
   private static byte getKeyAction(int keyCode) {
      Integer key = new Integer(keyCode);
      if(keyMap == null) {
         return 0;
      } else {
         Integer action;
         if((action = (Integer)keyMap.get(key)) != null) {
            return action.byteValue();
         } else if((action = (Integer)navKeyMap.get(key)) != null) {
            return action.byteValue();
         } else {
            return 0;
         }
      }
   }

   /**
    * Resets both the live state and this frame's snapshot, so queries report nothing for the rest
    * of the frame. In byte mode it does nothing while the arrays are null.
    */
   public static void clearKeys() {
      if(GameConfig.useKeyBytes) {
         if(frameKeyState != null && keyState != null) {
            for(int i = 0; i < 24; ++i) {
               frameKeyState[i] = 0;
               keyState[i] = 0;
            }
         }
      } else {
         pressedKeys = 0;
         releasedKeys = 0;
         heldKeys = 0;
         heldMask = 0;
         pressedMask = 0;
         releasedMask = 0;
      }

   }

   /**
    * Byte mode reads frameKeyState directly, so calling this before startLoop throws
    * NullPointerException.
    */
   public static boolean isKeyHeld(int key) {
      // A negative value, a release, reads as not held.
      if(GameConfig.useKeyBytes) {
         if(frameKeyState[key] > 0) {
            return true;
         }
      } else if((heldKeys & 1 << key) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Returns the action on its first press frame, or -1. The scan runs down from 23, so when
    * several keys are pressed in the same frame the highest index wins.
    */
   public static int findPressedKey() {
      int key;
      if(GameConfig.useKeyBytes) {
         for(key = 24; --key >= 0; ) {
            // Only 1 counts: a key held since an earlier frame reads 2 or more.
            if(frameKeyState[key] == 1) {
               return key;
            }
         }
      } else {
         if(pressedKeys == 0) {
            return -1;
         }

         for(key = 24; --key >= 0; ) {
            if((pressedKeys & 1 << key) != 0) {
               return key;
            }
         }
      }

      return -1;
   }

   /**
    * Returns the highest action index released this frame, or -1.
    */
   public static int findReleasedKey() {
      int key;
      if(GameConfig.useKeyBytes) {
         for(key = 24; --key >= 0; ) {
            if(frameKeyState[key] < 0) {
               return key;
            }
         }
      } else {
         if(releasedKeys == 0) {
            return -1;
         }

         for(key = 24; --key >= 0; ) {
            if((releasedKeys & 1 << key) != 0) {
               return key;
            }
         }
      }

      return -1;
   }

   /**
    * True only in the frame a press is first seen.
    */
   public static boolean isPressed(int key) {
      if(GameConfig.useKeyBytes) {
         if(frameKeyState[key] == 1) {
            return true;
         }
      } else if((pressedKeys & 1 << key) != 0) {
         return true;
      }

      return false;
   }

   public static boolean isReleased(int key) {
      if(GameConfig.useKeyBytes) {
         if(frameKeyState[key] < 0) {
            return true;
         }
      } else if((releasedKeys & 1 << key) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Entry 0 of the resource becomes the cosine table; entry 1 is read and its value dropped, and
    * the stream is closed afterwards.
    */
   static void loadCosTable(String path, int firstArg, int secondArg) {
      openResource(path);
      cosTable = (int[])readObject(0);
      readObject(1);
      closeStream();
   }

   /**
    * Rounds a fixed-point value to the nearest integer; with fixedShift 12, 6144 (1.5) gives 2.
    */
   static final int roundFixed(int value) {
      return value + fixedHalf >> GameConfig.fixedShift;
   }

   /**
    * Compares sign bits by XOR; zero counts as positive, so sameSign(0, -5) is false.
    */
   private static boolean sameSign(long first, long second) {
      return (first ^ second) >= 0L;
   }

   /**
    * Adds the remainder of |nextInt| by the span to min: with min 3 and max 7, a draw of -10
    * becomes 10, 10 % 4 is 2, giving 5. Equal bounds return max without drawing a number.
    */
   static int randomRange(int min, int max) {
      if(max != min) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      } else {
         return max;
      }
   }

   /**
    * cosTable holds only the first quarter, indexes 0..angleQuarter; the other quarters are
    * mirrored from it.
    */
   static int cos(int angle) {
      // cos(-a) = cos(a), so a negative angle is turned positive.
      if(angle < 0) {
         angle = -angle;
      }

      int index;
      // The mask wraps the angle into one turn, then each quarter reads the table by its distance
      // from 0, half a turn or a full turn. With 1024 steps, 300 gives -cosTable[212], 600 gives
      // -cosTable[88] and 900 gives cosTable[124].
      if((index = angle & angleCount - 1) <= angleQuarter) {
         return cosTable[index];
      } else if(index < angleHalf) {
         angle = angleHalf - index;
         return -cosTable[angle];
      } else if(index <= angleThreeQuarter) {
         angle = index - angleHalf;
         return -cosTable[angle];
      } else {
         angle = angleCount - index;
         return cosTable[angle];
      }
   }

   /**
    * Uses sin(a) = cos(quarter - a); with 1024 steps sin(0) reads cosTable[256].
    */
   static int sin(int angle) {
      return cos(angleQuarter - angle);
   }

   /**
    * Returns sin/cos in fixed point, which is tan(angle); a zero cosine returns Integer.MAX_VALUE
    * instead of dividing by zero.
    */
   static int tan(int angle) {
      int cosValue;
      if((cosValue = cos(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         int sinValue = cos(angleQuarter - angle);
         return (sinValue << GameConfig.fixedShift) / cosValue;
      }
   }

   /**
    * Linear search over [from, to) for the angle whose bracket [tan(a), tan(a + 1)) holds the
    * fixed-point tangent ratio, so one call may evaluate tan up to two times per step of a quarter
    * turn.
    */
   private static int findAngle(int from, int to, int ratio) {
      for(int angle = from; angle < to; ++angle) {
         if(tan(angle) <= ratio && ratio < tan(angle + 1)) {
            return angle;
         }
      }

      // When no bracket matches, a range touching the quarter gives angleQuarter, otherwise one
      // touching three quarters gives angleThreeQuarter, otherwise 0.
      if(from != angleQuarter && to != angleQuarter) {
         return from != angleThreeQuarter && to != angleThreeQuarter?0:angleThreeQuarter;
      } else {
         return angleQuarter;
      }
   }

   /**
    * Picks the quadrant from the signs of dx and dy and searches it with the fixed-point ratio dy
    * / dx; axis directions are answered directly. dx = dy = 5 gives ratio 4096 and a
    * first-quadrant search.
    */
   private static int angleOf(int dx, int dy) {
      if(dx > 0) {
         return dy > 0?findAngle(0, angleQuarter, dy * fixedScale / dx):(dy == 0?0:findAngle(angleThreeQuarter, angleCount, dy * fixedScale / dx));
      } else if(dx == 0) {
         return dy > 0?angleQuarter:(dy == 0?0:angleThreeQuarter);
      } else {
         return dy > 0?findAngle(angleQuarter, angleHalf, dy * fixedScale / dx):(dy == 0?angleHalf:findAngle(angleHalf, angleThreeQuarter, dy * fixedScale / dx));
      }
   }

   /**
    * Arguments are (dx, dy), the reverse order of Math.atan2. With useAngleTable each case folds
    * into an octant where the smaller component over the larger is at most 1, so the arcCache
    * index stays within 0..fixedScale.
    */
   static int atan2(int dx, int dy) {
      int value;
      if(GameConfig.useAngleTable) {
         if(arcCache == null) {
            // Built on the first call, at the cost of fixedScale + 1 angleOf searches.
            arcCache = new int[fixedScale + 1];

            for(value = 0; value < fixedScale + 1; ++value) {
               arcCache[value] = angleOf(fixedScale, value);
            }
         }

         if(dx == 0) {
            return dy > 0?angleQuarter:(dy == 0?0:angleThreeQuarter);
         }

         if(dx > 0) {
            if(dy >= 0) {
               return dx >= dy?arcCache[dy * fixedScale / dx]:angleQuarter - arcCache[dx * fixedScale / dy];
            }

            value = -dy;
            // dx 100 and dy -50: 50 * 4096 / 100 = 2048, and angleCount minus arcCache[2048] lands
            // in the fourth quadrant.
            return dx >= value?angleCount - arcCache[value * fixedScale / dx]:angleThreeQuarter + arcCache[dx * fixedScale / value];
         }

         value = -dx;
         if(dy >= 0) {
            if(value >= dy) {
               return angleHalf - arcCache[dy * fixedScale / value];
            }

            return angleQuarter + arcCache[value * fixedScale / dy];
         }

         dy = -dy;
         if(value >= dy) {
            return angleHalf + arcCache[dy * fixedScale / value];
         }

         return angleThreeQuarter - arcCache[value * fixedScale / dy];
      } else {
         return angleOf(dx, dy);
      }
   }

   // Intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4); stores the hit point in hitX/hitY.
   // Returns 1 on a hit, 0 on none and -1 for parallel overlapping segments.
   static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      long dx1 = (long)(x2 - x1);
      long dx2 = (long)(x3 - x4);
      int min;
      int max;
      // Bounding boxes are tested first, x then y; segments whose ranges do not overlap return 0
      // before any multiplication. dx2 and dy2 run from the second segment's end to its start,
      // which the determinant below expects.
      if(dx1 < 0L) {
         min = x2;
         max = x1;
      } else {
         max = x2;
         min = x1;
      }

      if(dx2 > 0L) {
         if(max < x4 || x3 < min) {
            return 0;
         }
      } else if(max < x3 || x4 < min) {
         return 0;
      }

      long dy1 = (long)(y2 - y1);
      long dy2 = (long)(y3 - y4);
      if(dy1 < 0L) {
         min = y2;
         max = y1;
      } else {
         max = y2;
         min = y1;
      }

      if(dy2 > 0L) {
         if(max < y4 || y3 < min) {
            return 0;
         }
      } else if(max < y3 || y4 < min) {
         return 0;
      }

      long offsetX = (long)(x1 - x3);
      long offsetY = (long)(y1 - y3);
      // numeratorA / denominator is the hit position along the first segment and numeratorB /
      // denominator along the second; each must lie in [0, 1], checked without dividing by
      // comparing against a denominator of either sign.
      long numeratorA = dy2 * offsetX - dx2 * offsetY;
      long denominator;
      if((denominator = dy1 * dx2 - dx1 * dy2) > 0L) {
         if(numeratorA < 0L || numeratorA > denominator) {
            return 0;
         }
      } else if(numeratorA > 0L || numeratorA < denominator) {
         return 0;
      }

      long numeratorB = dx1 * offsetY - dy1 * offsetX;
      if(denominator > 0L) {
         if(numeratorB < 0L || numeratorB > denominator) {
            return 0;
         }
      } else if(numeratorB > 0L || numeratorB < denominator) {
         return 0;
      }

      // A zero denominator passes both checks only when both numerators are 0, so -1 means
      // collinear segments whose boxes overlap.
      if(denominator == 0L) {
         return -1;
      } else {
         // Adding half the denominator with the quotient's sign rounds to nearest. For (0,0)-(4,4)
         // against (0,4)-(4,0): numeratorA is -16 and the denominator -32, scaled -64 becomes -80,
         // and -80 / -32 gives 2, so hitX and hitY are 2.
         long scaled = numeratorA * dx1;
         scaled += sameSign(scaled, denominator)? denominator >> 1:-denominator >> 1;
         hitX = (int)((long)x1 + (scaled / denominator));
         scaled = numeratorA * dy1;
         scaled += sameSign(scaled, denominator)? denominator >> 1:-denominator >> 1;
         hitY = (int)((long)y1 + (scaled / denominator));
         return 1;
      }
   }

   static int addFixed(int left, int right) {
      // Summed in long and cast back, so overflow wraps exactly as int addition would.
      return (int)((long)left + (long)right);
   }

   static int subFixed(int left, int right) {
      return (int)((long)left - (long)right);
   }

   /**
    * Multiplies in long and rounds to nearest; with fixedShift 12, 1.5 * 2.0 (6144 * 8192) gives
    * 12288 (3.0).
    */
   static int mulFixed(int left, int right) {
      return (int)((long)left * (long)right + (long)fixedHalf >> GameConfig.fixedShift);
   }

   static int divFixed(int left, int right) {
      // Divides with one extra fraction bit, adds 1 and halves, which rounds to nearest:
      // divFixed(1, 3) with fixedShift 12 is 8192 / 3 = 2730, plus 1 is 2731, halved 1365, about
      // 0.3333. A zero divisor throws ArithmeticException.
      return (int)(((long)left << GameConfig.fixedShift << 1) / (long)right + 1L) >> 1;
   }

   // Clips the line through (x1,y1)-(x2,y2) to the rectangle; the end points go to segmentPoints.
   // Returns 0 when it misses, 2 when it touches in a single point and 4 otherwise.
   static int lineClip(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectWidth, int rectHeight) {
      int right = rectX + rectWidth;
      int bottom = rectY + rectHeight;
      int startX;
      int startY;
      int endX;
      int endY;
      // A vertical line spans the full rectangle height at x2 when x2 lies within the edges, edges
      // included.
      if(x1 - x2 == 0) {
         if(x2 < rectX || x2 > right) {
            return 0;
         }

         startX = x2;
         startY = rectY;
         endX = x2;
         endY = bottom;
      } else {
         int slope;
         // A slope that rounds to 0 in fixed point counts as horizontal at y2.
         if((slope = divFixed(y1 - y2, x1 - x2)) == 0) {
            if(y2 < rectY || y2 > bottom) {
               return 0;
            }

            startX = rectX;
            startY = y2;
            endX = right;
            endY = y2;
         } else {
            // intercept is in plain units: y = slope * x / fixedScale + intercept.
            int intercept = -mulFixed(slope, x2) + y2;
            startX = rectX;
            // Enters at the left edge; when y there falls outside, y is clamped to the nearer edge
            // and x = (intercept - y) / -slope gives the crossing. A line through (0,0) and
            // (10,10) against the rectangle 0,0,5,5 has slope 4096 and intercept 0 and clips to
            // (0,0)-(5,5), returning 4.
            if((startY = mulFixed(slope, rectX) + intercept) < rectY || startY > bottom) {
               startY = startY < rectY?rectY:bottom;
               if((startX = divFixed(intercept - startY, -slope)) < rectX || startX > right) {
                  return 0;
               }
            }

            // The exit point is found the same way from the right edge.
            endX = right;
            if((endY = mulFixed(slope, endX) + intercept) < rectY || endY > bottom) {
               endY = endY < rectY?rectY:bottom;
               if((endX = divFixed(intercept - endY, -slope)) < rectX || endX > right) {
                  return 0;
               }
            }
         }
      }

      segmentPoints[0][0] = startX;
      segmentPoints[0][1] = startY;
      segmentPoints[1][0] = endX;
      segmentPoints[1][1] = endY;
      if(startX == endX && startY == endY) {
         return 2;
      }

      return 4;
   }

   // Opens a packed resource: total entry count, chunk count and the first entry id of each chunk.
   static void openResource(String path) {
      // Asking for the open path again keeps the stream and its position.
      if(resourcePath != null && path.compareTo(resourcePath) == 0) {
         return;
      }

      closeStream();
      resourcePath = path;
      resourceStream = openStream(path);
      // Header: entry total, chunk count, then each chunk's first id, all little-endian unsigned
      // shorts.
      entryTotal = (short)readUnsignedShort();
      chunkStarts = new short[chunkTotal = (short)readUnsignedShort()];

      for(int i = 0; i < chunkTotal; ++i) {
         chunkStarts[i] = (short)readUnsignedShort();
      }

      chunkIndex = 0;
      // Reads chunk 0's offset table, which follows the header in the base file.
      readChunk();
   }

   private static InputStream openStream(String path) {
      // Looks the path up as a class resource; the result is null when no such resource exists.
      return "".getClass().getResourceAsStream(path);
   }

   private static void readChunk() {
      int count;
      // A chunk holds the next chunk's start minus its own, or entryTotal minus its start for the
      // last. With entryTotal 10 and starts {0, 6}, chunk 0 has 6 entries and 7 offsets, chunk 1
      // has 4 entries and 5 offsets.
      if(chunkIndex == chunkTotal - 1) {
         count = entryTotal - chunkStarts[chunkIndex];
      } else {
         count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
      }

      offsetTable = new int[count + 1];

      for(int i = 0; i < count + 1; ++i) {
         offsetTable[i] = readInt();
      }

   }

   static void closeStream() {
      // resourcePath is kept so seekChunk can reopen the same resource; streamPos restarts at 0 to
      // match a fresh stream.
      if(resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = null;
      }

      streamPos = 0;
   }

   // Positions the stream at the given entry and returns its remaining length.
   static int seekChunk(int id) {
      int chunk;
      // Walks down to the last chunk starting at or before id; starts {0, 6} send id 7 to chunk 1
      // at local index 1.
      for(chunk = chunkTotal - 1; chunk >= 0 && chunkStarts[chunk] > id; --chunk) {
         ;
      }

      if(chunkIndex != chunk) {
         chunkIndex = chunk;
         closeStream();
         if(chunkIndex == 0) {
            // resourcePath is cleared to get past openResource's same-path check, so the header
            // and chunk 0's offsets are read again.
            String path = resourcePath;
            resourcePath = null;
            openResource(path);
         } else {
            resourceStream = openStream(resourcePath + "." + chunkIndex);
            readChunk();
         }
      } else if(resourceStream == null) {
         if(chunkIndex == 0) {
            String path = resourcePath;
            resourcePath = null;
            openResource(path);
         } else {
            resourceStream = openStream(resourcePath + "." + chunkIndex);
         }
      }

      int local = id - chunkStarts[chunkIndex];
      int offset = offsetTable[local];
      int length = offsetTable[local + 1] - offsetTable[local];
      // Offsets count from the start of the chunk file, as streamPos does. Going backwards reopens
      // the file and skips from 0; going forwards skips only the gap.
      if(streamPos != offset) {
         if(streamPos > offset) {
            closeStream();
            if(chunkIndex == 0) {
               resourceStream = openStream(resourcePath);
            } else {
               resourceStream = openStream(resourcePath + "." + chunkIndex);
            }
         } else {
            offset -= streamPos;
         }

         skipBytes(offset);
      }

      streamFlag = false;
      if(length > 0) {
         // The entry's first byte goes to lastByte, so the returned length and later reads cover
         // only the rest of the entry.
         lastByte = readUnsignedByte() & 255;
         --length;
      }

      return length;
   }

   static byte[] readBytes(int id) {
      // Returns the entry without its first byte, which seekChunk keeps in lastByte; an empty
      // entry gives an empty array.
      int length = seekChunk(id);
      byte[] data;
      readFully(data = new byte[length], 0, data.length);
      return data;
   }

   static void skipBytes(int count) {
      // With no skip buffer, InputStream.skip is retried until the count is used up; otherwise
      // bytes are read into a reusable buffer in pieces of skipBufferSize, and readFully advances
      // streamPos.
      if(count == 0) {
         return;
      }

      if(GameConfig.skipBufferSize == 0) {
         streamPos += count;

         try {
            while(count > 0) {
               count = (int)((long)count - resourceStream.skip((long)count));
            }
         } catch (Exception e) {
            ;
         }

      } else {
         if(skipBuffer == null) {
            skipBuffer = new byte[GameConfig.skipBufferSize];
         }

         while(count > GameConfig.skipBufferSize) {
            readFully(skipBuffer, 0, GameConfig.skipBufferSize);
            count -= GameConfig.skipBufferSize;
         }

         if(count > 0) {
            readFully(skipBuffer, 0, count);
         }

      }
   }

   static int readUnsignedByte() {
      int value = 0;

      try {
         // End of stream gives -1 and an IOException gives 0; streamPos advances either way.
         // Callers mask with 255, which turns -1 into 255.
         value = resourceStream.read();
      } catch (Exception e) {
         ;
      }

      ++streamPos;
      return value;
   }

   static int readUnsignedShort() {
      // Java evaluates operands left to right, so the first byte is the low one: 0x34 then 0x12
      // gives 0x1234.
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
   }

   static int readInt() {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
   }

   /**
    * Loops until length bytes have arrived and reports length even when an exception ends the read
    * early.
    */
   private static int readFully(byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = resourceStream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         }
      } catch (Exception e) {
         ;
      }

      streamPos += length;
      return length;
   }

   static Object readObject(int id) {
      // The tree starts at the entry's second byte, after the one seekChunk keeps in lastByte.
      seekChunk(id);
      bytesRead = 0;
      Object result = readObjectTree(resourceStream);
      streamPos += bytesRead;
      return result;
   }

   static void loadStringTable(String path) {
      // Loads only once; run() drops the table when the loop ends.
      if(stringTable == null) {
         // The packed resource's stream is set aside and put back afterwards, so a resource opened
         // before can be read on.
         InputStream previous = resourceStream;
         resourceStream = openStream(path);
         int count;
         // Format: one count byte, then for each string a length byte and its bytes, so at most
         // 255 strings of up to 255 bytes each.
         stringTable = new byte[count = readUnsignedByte()][];

         for(int i = 0; i < count; ++i) {
            int length = readUnsignedByte();
            stringTable[i] = new byte[length];
            readFully(stringTable[i], 0, length);
         }

         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = previous;
      }
   }

   static String getString(int index) {
      // Indexes past the table give an empty string, as does a decoding failure.
      if(index >= stringTable.length) {
         return "";
      } else {
         try {
            return new String(stringTable[index], "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   static final int getClipLeft(Graphics graphics) {
      return graphics.getClipX();
   }

   static final int getClipTop(Graphics graphics) {
      return graphics.getClipY();
   }

   static final int getClipWidth(Graphics graphics) {
      return graphics.getClipWidth();
   }

   static final int getClipHeight(Graphics graphics) {
      return graphics.getClipHeight();
   }

   static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.clipRect(x, y, width, height);
   }

   static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   static final boolean hasGraphics(Graphics graphics) {
      return graphics != null;
   }

   static final void drawLine(int x1, int y1, int x2, int y2) {
      // Draws on currentGraphics, so it is only usable while render() runs.
      currentGraphics.drawLine(x1, y1, x2, y2);
   }

   static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   static final void drawRect(int x, int y, int width, int height) {
      currentGraphics.drawRect(x, y, width, height);
   }

   static final void drawCircle(int x, int y, int width, int height, int startAngle, int arcAngle) {
      currentGraphics.drawArc(x, y, width, height, 0, 360);
   }

   static final void drawText(String text, int x, int y, int anchor) {
      int flags = 20;
      if((flags & 2) != 0) {
         flags = (flags & -3) | 64;
      }

      try {
         currentGraphics.drawString(text, 0, 0, flags);
      } catch (Exception e) {
         ;
      }

   }

   static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
      try {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT; any exception from drawImage is dropped.
         graphics.drawImage(image, x, y, 20);
      } catch (Exception e) {
         ;
      }

   }

   static final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      // Trims the source width to the image, since drawRegion throws on a region outside it: srcX
      // -3 with width 10 becomes srcX 0 and width 7, and with an image 16 wide, srcX 10 and width
      // 8 shrinks to 6. An empty result draws nothing.
      if(GameConfig.clipImages) {
         if(srcX < 0) {
            width += srcX;
            srcX = 0;
         }

         if(srcX + width >= image.getWidth()) {
            width += image.getWidth() - (srcX + width);
         }

         if(height + 0 >= image.getHeight()) {
            height += image.getHeight() - (height + 0);
         }

         if(height <= 0 || width <= 0) {
            return;
         }
      }

      try {
         currentGraphics.drawRegion(image, srcX, 0, width, height, transform, destX, destY, 20);
      } catch (Exception e) {
         ;
      }

   }

   static final Image createRgbImage(int[] pixels, int width, int height, boolean alpha) {
      Image image;
      // alphaRgb forces alpha processing whatever the caller passes.
      if(GameConfig.alphaRgb) {
         image = Image.createRGBImage(pixels, width, height, true);
      } else {
         image = Image.createRGBImage(pixels, width, height, alpha);
      }

      return image;
   }

   static final void drawRgb(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha, boolean clipped, int transform) {
      if(transform != 0) {
         // Transform bit 4 swaps the axes, so width, height and scanLength follow the transformed
         // pixels.
         if((transform & 4) != 0) {
            int swap = width;
            width = height;
            height = swap;
            scanLength = width;
         }

         pixels = ImageOps.transformPixels(pixels, width, height, transform);
      }

      if(!GameConfig.clipDraw && !GameConfig.clipDrawAlt) {
         // The translation is undone around drawRGB and restored after, so x and y stay relative
         // to the caller's translation.
         if(GameConfig.useTranslate) {
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            graphics.drawRGB(pixels, offset, scanLength, x + translateX, y + translateY, width, height, alpha);
            graphics.translate(translateX, translateY);
         } else {
            graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, alpha);
         }

      } else {
         // The start pixel comes from offset as a column and row within scanLength.
         int column = offset % scanLength;
         int row = offset / scanLength;
         int maxWidth = GameCanvas.screenWidth;
         int maxHeight = GameCanvas.screenHeight;
         int translateX = 0;
         int translateY = 0;
         if(GameConfig.useTranslate) {
            translateX = graphics.getTranslateX();
            translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            x += translateX;
            y += translateY;
         }

         int start = column + row * scanLength;
         // only the main screen is clipped against the screen bounds
         if(graphics == paintGraphics || GameConfig.clipToMain) {
            if(x >= maxWidth || x + width <= 0 || y >= maxHeight || y + height <= 0) {
               return;
            }

            if(GameConfig.clipToMain) {
               int clipX = currentGraphics.getClipX();
               int clipY = currentGraphics.getClipY();
               int clipWidth = currentGraphics.getClipWidth();
               int clipHeight = currentGraphics.getClipHeight();
               if(clipX >= maxWidth || clipX + clipWidth <= 0 || clipY >= maxHeight || clipY + clipHeight <= 0) {
                  return;
               }
            }

            // Parts left of or above the screen are dropped by moving start: x -5 with width 20
            // starts 5 pixels in and draws 15 wide at x 0, and y -2 skips two scan lines.
            if(x <= 0) {
               start -= x;
               width += x;
               x = 0;
            }

            if(x + width >= maxWidth) {
               width = maxWidth - x;
            }

            if(y + height >= maxHeight) {
               height = maxHeight - y;
            }

            if(y <= 0) {
               start -= y * scanLength;
               height += y;
               y = 0;
            }
         }

         // Shifts the pixels down to index 0 inside the caller's array, which changes its
         // contents.
         if(GameConfig.compactRgb && start > 0) {
            int length = pixels.length;
            int target = 0;

            for(int source = start; source < length; ++source) {
               pixels[target++] = pixels[source];
            }

            start = 0;
         }

         graphics.drawRGB(pixels, start, scanLength, x, y, width, height, alpha);
         if(GameConfig.useTranslate) {
            graphics.translate(translateX, translateY);
         }

      }
   }

   public static void vibrate(int duration) {
      try {
         // At most one 100 ms vibration per 200 ms of paintTime; the duration argument is not used
         // and device errors are ignored.
         if(vibrateUntil < paintTime) {
            display.vibrate(100);
            vibrateUntil = paintTime + 200L;
         }
      } catch (Exception e) {
         ;
      }

   }

   public static final Image decodeImage(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   public static final void readPixels(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
      image.getRGB(pixels, offset, scanLength, x, y, width, height);
   }

   static void copyArray(Object source, int sourcePos, Object target, int targetPos, int length) {
      System.arraycopy(source, 0, target, 0, length);
   }

   // Header byte: element size in the high nibble, bit 3 selects a 16-bit length, bits 0-2 the array type.
   private static Object readObjectTree(InputStream stream) {
      Object result = null;

      try {
         int header;
         // elementSize picks the stored width: 0 reads signed bytes, 1 signed little-endian
         // shorts, and for int arrays any higher value full ints.
         int elementSize = (header = readStreamByte(stream)) >> 4;
         int type = header & 7;
         int length;
         if((header & 8) != 0) {
            length = readStreamShort(stream);
         } else {
            length = readStreamByte(stream);
         }

         // Types 0 to 2 are flat byte, short and int arrays; header 0x1A means element size 1, a
         // 16-bit length and type 2, an int array stored as shorts.
         switch(type) {
         case 0:
            byte[] bytes = new byte[length];

            for(int i = 0; i < length; ++i) {
               bytes[i] = (byte)readStreamByte(stream);
            }

            result = bytes;
            break;
         case 1:
            short[] shorts = new short[length];
            int j;
            if(elementSize == 0) {
               for(j = 0; j < length; ++j) {
                  shorts[j] = (byte)readStreamByte(stream);
               }
            } else {
               for(j = 0; j < length; ++j) {
                  shorts[j] = (short)readStreamShort(stream);
               }
            }

            result = shorts;
            break;
         case 2:
            int[] ints = new int[length];
            int k;
            if(elementSize == 0) {
               for(k = 0; k < length; ++k) {
                  ints[k] = (byte)readStreamByte(stream);
               }
            } else if(elementSize == 1) {
               for(k = 0; k < length; ++k) {
                  ints[k] = (short)readStreamShort(stream);
               }
            } else {
               for(k = 0; k < length; ++k) {
                  ints[k] = readStreamInt(stream);
               }
            }

            result = ints;
            break;
         default:
            // Types 3 to 7 are arrays of arrays read recursively; type & 3 picks byte, short or
            // int (3 also gives int), and elementSize 2 makes the rows one-dimensional, other
            // values two-dimensional.
            Object[] array;
            switch(type & 3) {
            case 0:
               if(elementSize == 2) {
                  array = new byte[length][];
               } else {
                  array = new byte[length][][];
               }
               break;
            case 1:
               if(elementSize == 2) {
                  array = new short[length][];
               } else {
                  array = new short[length][][];
               }
               break;
            default:
               if(elementSize == 2) {
                  array = new int[length][];
               } else {
                  array = new int[length][][];
               }
            }

            for(int n = 0; n < length; ++n) {
               array[n] = readObjectTree(stream);
            }

            result = array;
         }
      } catch (Exception e) {
         ;
      }

      return result;
   }

   private static int readStreamByte(InputStream stream) throws IOException {
      int value;
      // Only bytes actually read count toward bytesRead; end of stream gives -1.
      if((value = stream.read()) >= 0) {
         ++bytesRead;
      }

      return value;
   }

   private static int readStreamShort(InputStream stream) throws IOException {
      return readStreamByte(stream) & 255 | (readStreamByte(stream) & 255) << 8;
   }

   private static int readStreamInt(InputStream stream) throws IOException {
      return readStreamByte(stream) & 255 | (readStreamByte(stream) & 255) << 8 | (readStreamByte(stream) & 255) << 16 | (readStreamByte(stream) & 255) << 24;
   }

   private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = stream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         }
      } catch (Exception e) {
         ;
      }

      bytesRead += length;
      return length;
   }

   private static int readStringTable(InputStream stream) {
      try {
         // Layout: an int count, count end offsets, then stringOffsets[count] bytes of data;
         // stringOffsets[0] stays 0. The return is the bytes held in memory: 3 strings in 12 bytes
         // give 12 + 16 = 28.
         stringOffsets = new int[(stringCount = readStreamInt(stream)) + 1];

         for(int i = 1; i < stringCount + 1; ++i) {
            stringOffsets[i] = readStreamInt(stream);
         }

         stringData = new byte[stringOffsets[stringCount]];
         readStreamFully(stream, stringData, 0, stringData.length);
      } catch (Exception e) {
         ;
      }

      return stringData.length + (stringCount + 1 << 2);
   }

   static void loadStrings(String path, int id) {
      // The table starts after the entry's first byte, which seekChunk keeps. With cacheStrings
      // every string is decoded now and the raw arrays released.
      clearStrings();
      openResource(path);
      seekChunk(id);
      readStringTable(resourceStream);
      closeStream();
      if(GameConfig.cacheStrings) {
         String[] strings = new String[stringCount];

         for(int i = 0; i < stringCount; ++i) {
            strings[i] = getStringAt(i);
         }

         stringCache = strings;
         stringOffsets = null;
         stringData = null;
      }

   }

   static String getStringAt(int index) {
      // An empty entry returns null rather than "", as does a decoding error.
      if(GameConfig.cacheStrings && stringCache != null) {
         return stringCache[index];
      } else {
         try {
            int length;
            if((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
               return null;
            } else {
               return new String(stringData, stringOffsets[index], length, encoding);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   static void beginProgress() {
      progress = 0;
   }

   /**
    * The second argument (0 at the only call) is not used.
    */
   static void setProgress(int percent, int mode) {
      progress = percent;
   }

   static void clearStrings() {
      // Empties each cache slot before dropping the array, then drops the raw data too.
      if(stringCache != null) {
         for(int i = 0; i < stringCount; ++i) {
            stringCache[i] = null;
         }

         stringCache = null;
      }

      stringOffsets = null;
      stringData = null;
      stringCount = 0;
   }

   private static void closeRecord() {
      if(recordStore == null) {
         return;
      }

      try {
         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
         ;
      }

      recordStore = null;
   }

   private static void openRecord(String name) throws RecordStoreException {
      // Opens the store, creating it when it does not exist.
      recordStore = RecordStore.openRecordStore(name, true);
   }

   // With chunking enabled, data is spread over stores named name0, name1, ...
   static byte[] readRecords(String name) {
      if(GameConfig.recordChunkSize > 0) {
         int done = 0;
         int count = 0;
         int total = 0;

         try {
            // Counts consecutive stores name0, name1 and so on that hold a record, summing the
            // sizes of record 1; the first store without records ends the count, and opening it
            // creates it empty.
            while(done == 0) {
               openRecord(name + count);
               if(recordStore.getNumRecords() > 0) {
                  total += recordStore.getRecordSize(1);
                  ++count;
               } else {
                  done = 1;
               }

               closeRecord();
            }
         } catch (Exception e) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
         }

         // Each counted store is opened again and its record 1 appended; no data at all gives
         // null.
         if(total > 0) {
            byte[] data = new byte[total];
            int position = 0;

            for(int i = 0; i < count; ++i) {
               byte[] part;
               System.arraycopy(part = readRecord(name + i), 0, data, position, part.length);
               position += part.length;
            }

            return data;
         } else {
            return null;
         }
      } else {
         return readRecord(name);
      }
   }

   private static byte[] readRecord(String name) {
      // Reads record 1 only; an empty store or a failure gives null.
      byte[] data = null;

      try {
         openRecord(name);
         if(recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
         data = null;
      }

      closeRecord();
      return data;
   }

   static void writeRecords(String name, byte[] data) {
      // Splits into recordChunkSize pieces: 250 bytes with size 100 go to name0 (100), name1 (100)
      // and name2 (50). Empty data writes no store.
      if(GameConfig.recordChunkSize > 0) {
         int offset = 0;
         int remaining = data.length;

         for(int i = 0; remaining > 0; ++i) {
            writeRecord(name + i, data, offset, GameConfig.recordChunkSize < remaining?GameConfig.recordChunkSize:remaining);
            offset += GameConfig.recordChunkSize;
            remaining -= GameConfig.recordChunkSize;
         }

      } else {
         writeRecord(name, data, 0, data.length);
      }
   }

   /**
    * Replaces the first record when present, otherwise adds it; errors are dropped.
    */
   private static void writeRecord(String name, byte[] data, int offset, int length) {
      try {
         openRecord(name);
         if(recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, offset, length);
         } else {
            recordStore.addRecord(data, offset, length);
         }
      } catch (RecordStoreException e) {
         ;
      }

      closeRecord();
   }

   public static void fillTileColor(int color) {
      // Rebuilds only when the color changes or the buffer or image the current mode needs is
      // missing.
      if(color != fillColor || GameConfig.tileMode && tileImage == null || !GameConfig.tileMode && tileBuffer == null) {
         fillColor = color;
         // In tile mode with tiles smaller than tileCacheLimit the shared ImageOps.pixelBuffer is
         // borrowed instead of allocating.
         if(GameConfig.tileMode && GameConfig.tileSize * GameConfig.tileSize < GameConfig.tileCacheLimit) {
            tileBuffer = ImageOps.pixelBuffer;
         }

         if(tileBuffer == null) {
            tileBuffer = new int[GameConfig.tileSize * GameConfig.tileSize];
         }

         // Fills from the last index down to 0: the decrement runs in the body and the store in
         // the update.
         for(int i = GameConfig.tileSize * GameConfig.tileSize; i > 0; tileBuffer[i] = color) {
            --i;
         }

         if(GameConfig.tileMode) {
            tileImage = createRgbImage(tileBuffer, GameConfig.tileSize, GameConfig.tileSize, true);
         }
      }

   }

   /**
    * Draws only the part inside the current clip, narrowing the clip to it and putting it back
    * after. Clip (0,0,100,100) and a 20 by 20 rectangle at (90,90) leave 10 by 10 at (90,90).
    */
   public static void fillTiled(Graphics graphics, int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int left = x > clipX?x:clipX;
      int top = y > clipY?y:clipY;
      int visibleWidth = (x + width < clipX + clipWidth?x + width:clipX + clipWidth) - left;
      int visibleHeight = (y + height < clipY + clipHeight?y + height:clipY + clipHeight) - top;
      if(visibleWidth > 0 && visibleHeight > 0) {
         setClipRect(graphics, left, top, visibleWidth, visibleHeight);
         // A small area takes one drawRgb straight from the single-color tile buffer with
         // scanLength set to the area width; larger areas are covered tile by tile.
         if(!GameConfig.tileMode && visibleWidth * visibleHeight < GameConfig.tileSize * GameConfig.tileSize) {
            drawRgb(graphics, tileBuffer, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true, true, 0);
         } else {
            int right = visibleWidth + left;
            int bottom = visibleHeight + top;

            for(int tileX = left; tileX < right; tileX += GameConfig.tileSize) {
               for(int tileY = top; tileY < bottom; tileY += GameConfig.tileSize) {
                  if(GameConfig.tileMode) {
                     drawImage(graphics, tileImage, tileX, tileY, 20);
                  } else {
                     drawRgb(graphics, tileBuffer, 0, GameConfig.tileSize, tileX, tileY, GameConfig.tileSize, GameConfig.tileSize, true, true, 0);
                  }
               }
            }
         }

         setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
      }

   }

   static final int[] blitImage(Graphics graphics, Image image, int x, int y, int width, int height, int transform, boolean flip, boolean clipped) {
      // Reads the image into the shared ImageOps buffer with scanLength width before handing it to
      // blitRegion.
      int[] pixels = ImageOps.pixelBuffer(null);
      readPixels(image, pixels, 0, width, 0, 0, width, height);
      return blitRegion(graphics, pixels, x, y, width, height, transform, flip, clipped);
   }

   static final int[] blitRegion(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean flip, boolean clipped) {
      // Records the flip and the drawn size in flipH, flipWidth and flipHeight, swapped when
      // transform bit 4 turns the axes.
      flipH = flip;
      flipWidth = width;
      flipHeight = height;
      if((flipFlags & 3456) != 0) {
         if((transform & 4) != 0) {
            flipWidth = height;
            flipHeight = width;
            width = flipWidth;
            height = flipHeight;
         }

         pixels = ImageOps.transformPixels(pixels, width, height, transform);
      }

      ImageOps.padBuffer(pixels, width, height);
      return null;
   }

   // Draws a 14 pixel high vertical gradient, one 16.16 fixed point step per line.
   public static void drawGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction) {
      int right = x + width - 1;
      // bottom is y + 13, so 14 lines go from color (156, 185, 242) down by (115, 85, 67) over 13
      // steps; the last line is about (41, 100, 175).
      int bottom = y + 14 - 1;
      int red = 156 << 16;
      int green = 185 << 16;
      int blue = 242 << 16;
      int lines = bottom - y;
      int stepRed = (-115 << 16) / lines;
      int stepGreen = (-85 << 16) / lines;
      int stepBlue = (-67 << 16) / lines;

      for(int line = y; line <= bottom; ++line) {
         // Each channel keeps 16 fraction bits; shifting right by 16 takes the whole part.
         currentGraphics.setColor(-16777216 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
         drawLine(x, line, right, line);
         red += stepRed;
         green += stepGreen;
         blue += stepBlue;
      }

   }

   // Fills a rectangle with a two color gradient built in the shared pixel buffer.
   public static void fillPattern(int x, int y, int width, int height, int fromColor, int toColor, int direction) {
      // Directions 4 and 8 run the gradient across the width and draw bands of lines, 16 and 32
      // run it down the height and draw bands of columns; 4 and 16 swap the two colors.
      int steps = width;
      int span = height;
      if(direction == 16 || direction == 32) {
         steps = height;
         span = width;
      }

      if(direction == 4 || direction == 16) {
         int swap = fromColor;
         fromColor = toColor;
         toColor = swap;
      }

      int[] pixels = ImageOps.pixelBuffer(null);
      // rows is how many lines of a band fit in the buffer: a 4096-entry buffer with 100 steps
      // holds 40, so a rectangle 50 high is drawn as bands of 40 and 10.
      int rows = span < pixels.length / steps?span:pixels.length / steps;
      int fromAlpha = fromColor >>> 24;
      int fromRed = fromColor >> 16 & 255;
      int fromGreen = fromColor >> 8 & 255;
      int fromBlue = fromColor & 255;
      int toAlpha = toColor >>> 24;
      int toRed = toColor >> 16 & 255;
      int toGreen = toColor >> 8 & 255;
      int toBlue = toColor & 255;
      // Steps are spread over one less than their count so the last step reaches toColor, which
      // needs at least 2 steps or the division throws. Red from 0 to 255 in 5 steps moves 63.75
      // per step, giving 0, 63, 127, 191 and 255.
      --steps;
      int stepAlpha = (toAlpha - fromAlpha << 16) / steps;
      int stepRed = (toRed - fromRed << 16) / steps;
      int stepGreen = (toGreen - fromGreen << 16) / steps;
      int stepBlue = (toBlue - fromBlue << 16) / steps;
      ++steps;
      int alpha = fromAlpha << 16;
      int red = fromRed << 16;
      int green = fromGreen << 16;
      int blue = fromBlue << 16;
      int stride;
      int rowSkip;
      // For 4 and 8 each step writes a column of rows pixels, stride width apart, then rowSkip
      // returns to the top one column to the right; otherwise each step writes rows pixels in one
      // run.
      if(direction != 4 && direction != 8) {
         stride = 1;
         rowSkip = 0;
      } else {
         stride = width;
         rowSkip = -(width * rows) + 1;
      }

      int index = 0;

      for(int step = 0; step < steps; ++step) {
         int count = rows;

         while(--count >= 0) {
            pixels[index] = fromColor;
            index += stride;
         }

         alpha += stepAlpha;
         red += stepRed;
         green += stepGreen;
         blue += stepBlue;
         // Repacks the 16.16 channels into ARGB; alpha << 8 moves its whole part from bits 16..23
         // to bits 24..31.
         fromColor = alpha << 8 & ~0xffffff | red & 0xff0000 | green >> 8 & 0xff00 | blue >> 16 & 0xff;
         index += rowSkip;
      }

      if(direction != 4 && direction != 8) {
         if(direction == 16 || direction == 32) {
            for(; span > 0; span -= rows) {
               drawRgb(currentGraphics, pixels, 0, rows, x, y, rows < span?rows:span, height, true, true, 0);
               x += rows;
            }
         }
      } else {
         for(; span > 0; span -= rows) {
            drawRgb(currentGraphics, pixels, 0, width, x, y, width, rows < span?rows:span, true, true, 0);
            y += rows;
         }
      }

   }

}
