import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Interruptions, sent as MicroEmulator sends them: minimising its window pauses the MIDlet
 * (pauseApp, which hides the game) and restoring it starts the MIDlet again (startApp, which shows
 * it); resizing the device sets the display's size, then calls the canvas's sizeChanged.
 */
public class InterruptionTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // Hides the game, checks that it stands still and silent, and shows it again.
    private void minimiseAndRestore() throws Exception {
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        // The short wait lets a frame already under way finish, so the count taken next covers
        // only the paused time.
        Thread.sleep(100);
        long frame = ((Long) phone.get("frameCounter")).longValue();
        Thread.sleep(400);
        // Over 400 ms a running game would have drawn several frames, so an unchanged count shows
        // the loop has stopped.
        assertEquals("no frame while hidden", frame, ((Long) phone.get("frameCounter")).longValue());
        assertEquals("no music while hidden", -1, phone.i("musicTrack"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    }

    private void resize(int width) throws Exception {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // The new width must be set before sizeChanged, or the canvas would read the old size.
        display.setDisplayRectangle(new Rectangle(0, 0, width, 320));
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().sizeChanged();
        // The whole device is redrawn so that the message or the menu can be found on screen at
        // once.
        display.repaint(0, 0, display.getFullWidth(), display.getFullHeight());
    }

    @Test
    public void hiddenInFlightTheGameComesBackPaused() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.launch();
        minimiseAndRestore();
        phone.frames(2);
        // The game does not resume in flight: restoring it opens the pause menu (state 3, scene
        // 16).
        assertEquals("the pause menu", 3, phone.i("screenState"));
        assertEquals(16, phone.i("menuScene"));
        phone.awaitShown(phone.string(1031));
    }

    @Test
    public void hiddenInTheMenusTheMusicGoesOnWhenShown() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.await("the menu music", () -> phone.i("musicTrack") == 18);
        minimiseAndRestore();
        phone.frames(5);
        // The menu track comes back after the restore, which stopped it while hidden.
        assertEquals("the menu music again", 18, phone.i("musicTrack"));
        assertEquals("still the main menu", 3, phone.i("menuScene"));
    }

    @Test
    public void aWidthOtherThan240ShowsTheMessageUntil240Again() throws Exception {
        phone = Phone.toMainMenu("memory");
        resize(200);
        phone.awaitShown(phone.string(1062), 200);
        resize(240);
        phone.awaitShown(phone.string(216));
        phone.frames(2);
    }
}
