import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet, started once per test run in MicroEmulator's headless host, which loads it from
 * target/classes (or the folder that the property game.classes names) and serves its resources.
 * The headless host never repaints, so the test draws each frame itself, onto an offscreen image,
 * at the game's frame rate.
 */
final class HeadlessGame {

    private static HeadlessGame game;

    final ClassLoader loader;
    private final Object canvas;
    final Image screen = Image.createImage(320, 240);

    static synchronized HeadlessGame get() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--appclasspath", System.getProperty("game.classes", "target/classes"),
                                         "GloftSORA"});
            game = new HeadlessGame();
        }
        return game;
    }

    private HeadlessGame() throws Exception {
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
        return field(type, name).get(null);
    }

    void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Calls a static method of one of the game's classes, inside the emulator. */
    Object call(String type, String name, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    int state() throws Exception {
        return (Integer) get("Game", "frameTick2");
    }

    /** Runs n frames, 50 ms apart. */
    void frames(int n) throws Exception {
        Method paint = canvas.getClass().getMethod("paint", Graphics.class);
        for (int i = 0; i < n; i++) {
            Thread.sleep(50);
            paint.invoke(canvas, screen.getGraphics());
        }
    }

    /** Runs frames until the game is in the given state, at most the given number. */
    boolean until(int state, int most) throws Exception {
        for (int i = 0; i < most && state() != state; i++) {
            frames(1);
        }
        return state() == state;
    }

    /** Presses and releases a device key code, a frame apart. */
    void key(int code) throws Exception {
        Method pressed = type("GameCanvas").getDeclaredMethod("keyPressed", int.class);
        Method released = type("GameCanvas").getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, code);
        frames(1);
        released.invoke(canvas, code);
        frames(1);
    }
}
