/*
 * Hosts the game as a MIDlet. The first startApp builds one Game on this MIDlet's Display and
 * starts its loop, and every startApp then resumes it. pauseApp pauses it, and destroyApp sets
 * GameCanvas.runState to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSORA extends MIDlet
{
    private static Game game = null;
    public static GloftSORA instance;

    public GloftSORA()
    {
        GloftSORA.instance = this;
    }

    public final void startApp()
    {
        if (GloftSORA.game == null)
        {
            (GloftSORA.game = new Game(this, Display.getDisplay(this))).startLoop();
        }
        GloftSORA.game.resume();
    }

    public final void pauseApp()
    {
        GloftSORA.game.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (GloftSORA.game != null)
        {
            GameCanvas.runState = -1;
        }
    }
}
