/*
 * Checks the options menu's three switches against the running game. Each test opens menu 12 with
 * openOptions and toggles items with FIRE. It then checks both the label drawn on screen and the
 * item's byte in the saved record. Tests start from the main menu or the in-flight pause menu, and
 * the last one restarts on the file store to see the values read back. The phone field is stopped
 * after every test, so each test starts its own MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * The options menu (menu 12): its items by cursor are 0 sound (saved as the volume, record byte
 * 181), 1 auto-fire (byte 180) and 2 tilt (byte 183), labelled 223-225 and shown with ": On" or ": Off".
 */
public class OptionsTest {
    private static final int[] SAVED_AT = {181, 180, 183};
    /**
     * String ids of the words that end each item's label.
     */
    private static final int ON = 1207, OFF = 1208;
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Null when a test fails before its start returns.
        if (phone != null) {
            phone.stop();
        }
    }

    private void awaitOption(int item, int value) throws Exception {
        // Labels are consecutive ids from 223, so tilt (item 2) when off is string 225, then ": ",
        // then string 1208.
        phone.awaitShown(phone.string(223 + item) + ": " + phone.string(value));
    }

    private void openOptions(int item) throws Exception {
        phone.select(item);
        // The selecting press only returns after some frames, so this waits until scene 12 is
        // actually current.
        phone.await("the options", () -> phone.i("menuScene") == 12);
    }

    @Test
    public void fromTheMainMenuEachSwitchesOffAndOnAndIsSaved() throws Exception {
        phone = Phone.toMainMenu("memory");
        openOptions(3);
        phone.awaitShown(phone.string(219));
        // On a fresh memory store every item starts On.
        for (int item = 0; item < 3; item++) {
            awaitOption(item, ON);
            phone.press(Phone.FIRE);
            awaitOption(item, OFF);
            assertEquals("off saved", 0, phone.saved()[SAVED_AT[item]]);
            phone.press(Phone.FIRE);
            awaitOption(item, ON);
            // On is only checked as nonzero, since sound's byte holds a volume rather than a flag.
            assertTrue("on saved", phone.saved()[SAVED_AT[item]] != 0);
            phone.press(Phone.DOWN);
        }
        phone.back(3);
    }

    @Test
    public void fromThePauseMenuEachSwitchesAndIsSaved() throws Exception {
        assumeTrue("mission 1 (/lv0) is not in the resources yet", Phone.class.getResource("/lv0") != null);
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.press(Phone.FIRE);
        phone.await("the briefing's \"press 5\"", () -> phone.i("screenState") == 4 && phone.i("stateStep") >= 100);
        phone.press(Phone.FIRE);
        phone.await("the flight", () -> phone.i("screenState") == 5);
        // The left softkey pauses; a radio message (state 10) or a cut-scene, which refuse it, is skipped first.
        phone.await("the pause menu", () -> {
            if (phone.i("screenState") == 3 && phone.i("menuScene") == 16) {
                return true;
            }
            phone.press(phone.i("screenState") == 10 || phone.get("cutsceneActor") != null ? Phone.RSK : Phone.LSK);
            return false;
        });
        phone.awaitShown(phone.string(1031));
        openOptions(1);
        phone.awaitShown(phone.string(1219));
        // Items are only switched off here; this menu's header is string 1219 rather than 219.
        for (int item = 0; item < 3; item++) {
            awaitOption(item, ON);
            phone.press(Phone.FIRE);
            awaitOption(item, OFF);
            assertEquals("off saved", 0, phone.saved()[SAVED_AT[item]]);
            phone.press(Phone.DOWN);
        }
        phone.back(16);
        phone.awaitShown(phone.string(1031));
    }

    @Test
    public void savedOffComesBackOnTheNextStart() throws Exception {
        // The pom points user.home into target, where MicroEmulator's file record store starts empty.
        File store = new File(System.getProperty("user.home"), ".microemulator");
        // Guards the delete below, so only the build's own store is emptied.
        assertTrue("user.home is the build's (pom argLine)", store.getAbsolutePath().contains("target"));
        delete(store);
        phone = Phone.toMainMenu("file");
        openOptions(3);
        // Starts at 1, so sound stays on; each DOWN then FIRE moves to the next item and turns it
        // off.
        for (int item = 1; item < 3; item++) {
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            awaitOption(item, OFF);
        }
        // Ending this MIDlet makes the next start a new one that reads the file store back.
        phone.stop();
        phone = Phone.toMainMenu("file");
        assertFalse("auto-fire off", phone.is("autoFire"));
        assertFalse("tilt off", phone.is("tiltEnabled"));
        openOptions(3);
        awaitOption(1, OFF);
        awaitOption(2, OFF);
    }

    private static void delete(File file) {
        // listFiles is null for a missing or plain file, which ends the recursion; contents go
        // before their directory.
        File[] files = file.listFiles();
        for (int n = 0; files != null && n < files.length; n++) {
            delete(files[n]);
        }
        file.delete();
    }
}
