import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet, started once per test run in MicroEmulator's headless host, which loads it from
 * target/classes (or the folder that the property game.classes names) and serves its resources.
 * The game's own loop draws its frames there, as it does in the window.
 */
final class HeadlessGame {

    /**
     * One MIDlet per test run: get starts it on first use and restart replaces it.
     */
    private static HeadlessGame game;

    final ClassLoader loader;
    private final Object canvas;

    static synchronized HeadlessGame get() throws Exception {
        if (game == null) {
            // The device is 320 x 240, the size that draw renders; the last argument names the
            // MIDlet class.
            Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclasspath",
                                         System.getProperty("game.classes", "target/classes"), "GloftSORA"});
            game = new HeadlessGame();
        }
        return game;
    }

    private HeadlessGame() throws Exception {
        // The MIDlet's own loader, so type and field reach the classes the emulator loaded, not
        // those on the test classpath.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("GameCanvas", "instance");
    }

    Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    private Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of one of the game's classes, as the game sees it. */
    Object get(String type, String name) throws Exception {
        // The null receiver means this reads static fields only.
        return field(type, name).get(null);
    }

    /** A field of one of the game's objects. */
    Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Calls a static method of one of the game's classes, inside the emulator. */
    Object call(String type, String name, Object... args) throws Exception {
        // Matches by name and argument count only. With overloads of the same count, whichever
        // getDeclaredMethods lists first is called.
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    int state() throws Exception {
        // The game's state number is held in Game.frameTick2.
        return (Integer) get("Game", "frameTick2");
    }

    /** Lets about n frames of the game's loop pass. */
    void frames(int n) throws Exception {
        // Counts 50 ms as one frame; the game's loop runs on its own thread during the sleep.
        Thread.sleep(50L * n);
    }

    /**
     * Waits, at most the given number of frames, for the game to enter the given state, and says
     * whether it did. A few more frames then pass, since a state clears the keys as it starts.
     */
    boolean until(int state, int most) throws Exception {
        boolean reached = false;
        // Polls every 10 ms, five times per 50 ms frame, so a wait of most frames lasts about most
        // * 50 ms.
        for (int i = 0; i < most * 5 && !reached; i++) {
            reached = state() == state;
            Thread.sleep(10);
        }
        frames(5);
        return reached;
    }

    /** Presses a device key code for a few frames, releases it and lets a few frames pass. */
    void key(int code) throws Exception {
        hold(code, 3);
    }

    /**
     * Accepts (fire) the screen shown and waits, at most 40 frames, for each state in turn; false
     * at the first that does not come.
     */
    boolean accept(int... states) throws Exception {
        for (int state : states) {
            key(-5);
            if (!until(state, 40)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the running MIDlet as the game's exit does (its loop then calls notifyDestroyed) and
     * starts it again in a new class loader, with the same record store, as a new start would.
     */
    static synchronized HeadlessGame restart() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        get().set("GameCanvas", "runState", -1);
        // Waits up to 200 * 50 ms, 10 s, for the old MIDlet to go before starting the next.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new instance looks up the new MIDlet's class loader and canvas.
        return game = new HeadlessGame();
    }

    /**
     * Holds the game's loop once its frame is done (true), or lets it go on (false). As the game's
     * own resume does, the time held is not fed into the next frame as one long step.
     */
    void pause(boolean held) throws Exception {
        if (!held) {
            set("GameCanvas", "lastUpdateTime", System.currentTimeMillis());
        }
        set("GameCanvas", "paused", held);
        // A frame that began just before the hold is let end.
        frames(1);
        // While held, waits for the game to finish painting, so fields read afterwards are not
        // caught mid-frame.
        while (held && (Boolean) get("GameCanvas", "painting")) {
            Thread.sleep(5);
        }
    }

    /** The pixels that a drawing method of Game leaves on a 320 x 240 screen. */
    int[] draw(String method, Object... args) throws Exception {
        Image screen = Image.createImage(320, 240);
        set("GameCanvas", "currentGraphics", screen.getGraphics());
        // The method draws through currentGraphics, which now targets the off-screen image instead
        // of the display.
        call("Game", method, args);
        int[] pixels = new int[320 * 240];
        // ARGB pixels row by row, with a scan length of 320.
        screen.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        return pixels;
    }

    /** Holds a device key code down for about n frames, releases it and lets a few frames pass. */
    void hold(int code, int n) throws Exception {
        send("keyPressed", code);
        frames(n);
        send("keyReleased", code);
        frames(5);
    }

    /** Sends a key event (keyPressed or keyReleased) of a device key code to the game's canvas. */
    void send(String event, int code) throws Exception {
        // The canvas's own handlers are called directly on the test thread, not through the
        // emulator's key input.
        Method method = type("GameCanvas").getDeclaredMethod(event, int.class);
        method.setAccessible(true);
        method.invoke(canvas, code);
    }
}
