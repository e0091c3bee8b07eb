import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The real MIDlet, started in MicroEmulator (headless, 240x320) inside the test JVM; each start is a
 * new emulator and MIDlet class loader, so the game's statics start afresh. Keys go in as
 * MicroEmulator's own UI sends them, through the Display's key events. The game's classes are the
 * ones MicroEmulator's MIDlet class loader made, so GameCanvas is read by reflection through that
 * loader. The screen is the emulator's display image; text on it is found by drawing the expected
 * string with the game's own font (GameCanvas.drawText) and looking for that shape.
 */
final class Phone {
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static final long TIMEOUT = 30000;
    // The blank of the reference drawing; the font never uses this colour.
    private static final int BLANK = 0x123456;

    final MIDlet midlet;
    final Class<?> game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // Loaded through the MIDlet's loader: a GameCanvas from the test's class path would be a
        // separate class with its own statics.
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** Starts the MIDlet with the record store "memory" (a first run) or "file" (~/.microemulator). */
    static Phone start(String rms) throws Exception {
        // Kept so a MIDlet from an earlier start is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms, "--logCallLocation", "false", "GloftHAWX"});
        long end = System.currentTimeMillis() + TIMEOUT;
        MIDlet midlet;
        // Waits for a MIDlet that is both new and the game's class.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || !midlet.getClass().getName().equals("GloftHAWX")) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        final Phone phone = new Phone(midlet);
        phone.await("the game canvas", () -> phone.get("instance") != null);
        return phone;
    }

    /** Starts, answers the sound prompt with key and waits for the title screen. */
    static Phone toTitle(String rms, int key) throws Exception {
        Phone phone = start(rms);
        phone.awaitState(2, 0);
        phone.press(key);
        phone.await("the title", () -> phone.i("screenState") == 3);
        return phone;
    }

    /** Starts with sound and leaves the title for the main menu. */
    static Phone toMainMenu(String rms) throws Exception {
        Phone phone = toTitle(rms, LSK);
        phone.press(FIRE);
        phone.await("the main menu", () -> phone.i("menuPhase") == 1 && phone.i("menuScene") == 3);
        return phone;
    }

    /** From the main menu, starts a new game (difficulty, aircraft, no training) up to the mission map. */
    void newGameToMap() throws Exception {
        select(1);
        awaitState(16, 1);
        press(FIRE);
        awaitState(16, 3);
        press(FIRE);
        awaitState(16, 4);
        press(RSK);
        awaitState(16, 6);
    }

    /** From the main menu, switches auto-fire (Options, its second entry) and comes back. */
    void switchAutoFire() throws Exception {
        select(3);
        await("the options", () -> i("menuScene") == 12);
        press(DOWN);
        press(FIRE);
        back(3);
    }

    /**
     * From the mission map, launches the mission (mission 1 on a new game) and flies until its first
     * radio message is skipped; an opening cut-scene is skipped too.
     */
    void launch() throws Exception {
        press(FIRE);
        await("the briefing's \"press 5\"", () -> i("screenState") == 4 && i("stateStep") >= 100);
        press(FIRE);
        await("the flight", () -> i("screenState") == 5);
        await("the first radio message", () -> {
            if (get("cutsceneActor") != null) {
                press(RSK);
            }
            return i("screenState") == 10;
        });
        press(RSK);
        await("the flight after the message", () -> i("screenState") == 5);
    }

    /** Types keys on the keypad, e.g. "#41#", a frame apart, and waits until the game has read the last. */
    void type(String keys) throws Exception {
        for (int n = 0; n < keys.length(); n++) {
            // The char is the key code, as MIDP keypad codes equal the characters, so '#' is 35
            // and '4' is 52.
            keyDown(keys.charAt(n));
            frames(1);
            keyUp(keys.charAt(n));
            frames(1);
        }
        // One more frame, so the game's loop has seen the last release before the caller goes on.
        frames(1);
    }

    /** Ends the game through its own loop, which then destroys the MIDlet. */
    void stop() throws Exception {
        // A static field, hence the null target; the game's loop ends on its next check.
        field("running").setBoolean(null, false);
        long end = System.currentTimeMillis() + 5000;
        // Gives the MIDlet up to 5 s to clear its field and does not fail if it takes longer.
        while (get("midlet") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Moves the menu cursor down to item and selects it. */
    void select(int item) throws Exception {
        while (i("cursorOffset") != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Goes back with the right softkey to menu (3 main, 16 pause). */
    void back(final int menu) throws Exception {
        press(RSK);
        await("menu " + menu, () -> i("screenState") == 3 && i("menuScene") == menu);
    }

    // Presses and releases a key as a user does, frames apart.
    void press(int key) throws Exception {
        keyDown(key);
        // Two frames on each side, so the game's loop sees the key down in some frame and up again
        // before the next key.
        frames(2);
        keyUp(key);
        frames(2);
    }

    void keyDown(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void keyUp(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    void frames(int count) throws Exception {
        for (int n = 0; n < count; n++) {
            // frameCounter is a Long; any change counts as one frame, so a frame skipped in
            // between is not counted twice.
            final long frame = ((Long) get("frameCounter")).longValue();
            await("a frame", () -> ((Long) get("frameCounter")).longValue() != frame);
        }
    }

    Field field(String name) throws Exception {
        return field("GameCanvas", name);
    }

    Field field(String className, String name) throws Exception {
        Field field = game.getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(String name) throws Exception {
        // A null target, so only static fields can be read this way.
        return field(name).get(null);
    }

    int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    String string(int id) throws Exception {
        return (String) call("getString", MethodType.methodType(String.class, int.class), id);
    }

    // Through a method handle: Method.invoke's generated accessors can't load in the MIDlet's class loader.
    Object call(String method, MethodType type, Object... args) throws Exception {
        try {
            // publicLookup reaches only public static methods. Exceptions and Errors are rethrown
            // as they are, and any other Throwable is wrapped because this method declares only
            // Exception.
            return MethodHandles.publicLookup().findStatic(game, method, type).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    void awaitState(final int screenState, final int stateStep) throws Exception {
        await("state " + screenState + "/" + stateStep, () -> i("screenState") == screenState && i("stateStep") == stateStep);
    }

    void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                // The message carries the state it stuck in, to tell which screen it was on.
                fail("timed out waiting for " + what + " (screenState " + i("screenState") + ", stateStep " + i("stateStep")
                        + ", menu " + i("menuScene") + ", cursor " + i("cursorOffset") + ")");
            }
            Thread.sleep(10);
        }
    }

    // Runs between two frames, on the thread that paints them.
    <T> T onDisplay(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        // callSerially runs the task after the pending paint, and the bounded get turns a stalled
        // display thread into a TimeoutException.
        Display.getDisplay(midlet).callSerially(future);
        return future.get(TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /** Empties MicroEmulator's file record store under user.home, so the next "file" start is a first run. */
    static void emptyFileStore() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int n = 0; files != null && n < files.length; n++) {
            delete(files[n]);
        }
        file.delete();
    }

    /**
     * Writes the record the game saves its settings and scores in, ends the MIDlet and starts it
     * again on the file store, up to the main menu.
     */
    Phone restartWith(final byte[] record) throws Exception {
        onDisplay(() -> {
            // false: the store must already exist, so the game must have saved once; record 1 is
            // the only one used.
            RecordStore store = RecordStore.openRecordStore("/hawx", false);
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            return null;
        });
        stop();
        // Starts on the file store so the record just written is the one loaded.
        return toMainMenu("file");
    }

    /** The record the game saves its settings and scores in. */
    byte[] saved() throws Exception {
        return onDisplay(() -> {
            RecordStore store = RecordStore.openRecordStore("/hawx", false);
            try {
                // getRecord returns a copy, so later writes by the game do not change the returned
                // array.
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        });
    }

    void awaitShown(String text) throws Exception {
        awaitShown(text, 240);
    }

    /** Waits until the screen shows text, laid out centred in width as the game's font does. */
    void awaitShown(final String text, int width) throws Exception {
        final int[][] shape = shape(text, width);
        await("the screen to show \"" + text + "\"", () -> find(shape, screen()));
    }

    boolean shows(String text) throws Exception {
        return find(shape(text, 240), screen());
    }

    int[] screen() throws Exception {
        return onDisplay(() -> {
            // Fixed at 240x320, the size given to --resizableDevice.
            int[] pixels = new int[240 * 320];
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, 240, 0, 0, 240, 320);
            return pixels;
        });
    }

    // The text drawn by the game's font on a blank image, cut to its ink: {width, pixels}.
    private int[][] shape(final String text, final int width) throws Exception {
        final int[] pixels = new int[width * 320];
        onDisplay(() -> {
            Image image = Image.createImage(width, 320);
            Graphics graphics = image.getGraphics();
            graphics.setColor(BLANK);
            graphics.fillRect(0, 0, width, 320);
            // The game draws through its static screenGraphics, so it is pointed at the reference
            // image for this one call.
            Field screen = field("screenGraphics");
            Object saved = screen.get(null);
            screen.set(null, graphics);
            try {
                call("drawText", MethodType.methodType(int.class, String.class, int.class, int.class, int.class, int.class,
                        boolean.class, int.class), text, 0, 0, width, 1, false, 0);
            } finally {
                // Restored in finally, so the game's next paint reaches the screen even if
                // drawText throws.
                screen.set(null, saved);
            }
            image.getRGB(pixels, 0, width, 0, 0, width, 320);
            return null;
        });
        // Starting values any ink pixel moves, so right stays -1 only when nothing was drawn.
        int left = width, right = -1, top = 320, bottom = -1;
        for (int p = 0; p < pixels.length; p++) {
            if ((pixels[p] & 0xFFFFFF) != BLANK) {
                left = Math.min(left, p % width);
                right = Math.max(right, p % width);
                top = Math.min(top, p / width);
                bottom = Math.max(bottom, p / width);
            }
        }
        if (right < 0) {
            fail("the font draws nothing for \"" + text + "\"");
        }
        int w = right - left + 1;
        // Ink spanning x 10-19 and y 5-12 gives w = 10 and 10 x 8 = 80 pixels.
        int[] cut = new int[w * (bottom - top + 1)];
        for (int p = 0; p < cut.length; p++) {
            // Alpha is masked off, since only RGB is compared.
            cut[p] = pixels[(top + p / w) * width + left + p % w] & 0xFFFFFF;
        }
        return new int[][] {{w}, cut};
    }

    // Whether the shape is somewhere on the screen: its black shadow black, its ink one colour.
    private static boolean find(int[][] shape, int[] screen) {
        int w = shape[0][0];
        int[] ink = shape[1];
        int h = ink.length / w;
        // Every position on the screen is tried, so the text matches wherever the game placed it.
        for (int y = 0; y + h <= 320; y++) {
            for (int x = 0; x + w <= 240; x++) {
                // -1 is no RGB value after masking, so it marks a colour not yet seen.
                int colour = -1;
                boolean match = true;
                for (int p = 0; p < ink.length && match; p++) {
                    int want = ink[p];
                    int got = screen[(y + p / w) * 240 + x + p % w] & 0xFFFFFF;
                    // Blank pixels of the reference match anything, so the background behind the
                    // text does not matter.
                    if (want == BLANK) {
                        continue;
                    }
                    if (want == 0) {
                        match = got == 0;
                    } else {
                        if (colour == -1) {
                            // The first ink pixel fixes the colour, so text drawn in any colour
                            // matches, as long as all its ink is that one colour and not black.
                            colour = got;
                        }
                        match = got == colour && got != 0;
                    }
                }
                if (match) {
                    return true;
                }
            }
        }
        return false;
    }
}
