import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the "more games" promotion screen, an ad service that is not part of this program:
 * it reports itself available, paints a plain screen while the game is in its promotion state, and
 * lets the player leave with select or back.
 */
final class KeyInput {
    // The game's action codes for select and for the right softkey (back).
    private static final int SELECT = 25;
    private static final int BACK = 26;

    private static int width;
    private static int height;
    private static String message = "";

    static void init(GloftHAWX midlet, GameCanvas canvas, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    static boolean isLinkAvailable() {
        return true;
    }

    // -1: the menu shows its usual "more games" label.
    static int getMode() {
        return -1;
    }

    static void openLink(String loadingMessage, int language) {
        message = loadingMessage;
    }

    static boolean isActionPressed(int action) {
        return action == SELECT || action == BACK;
    }

    static void render(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("More games", width / 2, height / 2 - 20, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(message, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
