import javax.microedition.midlet.MIDlet;

/** The MIDlet: the program's start. It creates the game canvas, which makes itself current and runs the game. */
public final class GloftHAWX extends MIDlet {
    // The version shown at the end of the About text.
    public static String separator = "1.0.0";

    private GameCanvas canvas;

    protected void startApp() {
        // A later startApp, after pauseApp, shows the running game again.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        } else {
            canvas.showNotify();
        }
    }

    // The phone pauses the program (a call, the window minimised): the game is hidden.
    protected void pauseApp() {
        canvas.hideNotify();
    }

    // GameCanvas.run calls this on exit, then notifyDestroyed itself.
    public void destroyApp(boolean unconditional) {
        // This ends DeviceProfile's loop, which then closes every player, including those loaded
        // ahead.
        DeviceProfile.active = false;
    }
}
