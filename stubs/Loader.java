import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for an external promotion module that is not part of this project. It holds only the
 * members the game calls: it paints a blank screen and answers the back action, so that the two
 * menu screens that show it can be left.
 */
final class Loader {
    /**
     * The action Game.keyToAction gives the back soft key (key 19).
     */
    private static final int BACK = 26;
    private static int width;
    private static int height;
    private static boolean hidden;

    static void init(MIDlet midlet, GameCanvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    static void startLoad(String address, int flags) {
    }

    /**
     * True when the screen is to be left: only the back action does that.
     */
    static boolean isAvailable(int action) {
        return action == BACK;
    }

    static void paint(Graphics g) {
        if (!hidden) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
    }

    static void setHidden(boolean h) {
        hidden = h;
    }

    static void reset() {
    }
}
