/*
 * Drives the main menu of a fresh "memory" profile through the emulator: start brings each test to
 * the menu and stop ends the phone afterwards. Tests reach a screen with select(cursor) or keys,
 * then read game fields by name through phone.i and phone.get and the saved record through
 * phone.saved. The screens checked are state 12 (help), 13 (credits), 14 (high scores), 15
 * (promotion) and state 7 step 0 (the exit question); most tests finish with backToMainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu of a first run and the screens it leads to (Options: OptionsTest). Its items, by
 * cursor: 0 Continue (hidden: no saved game), 1 New game, 2 More games, 3 Options, 4 Help, 5 High
 * scores, 6 About, 7 Exit.
 */
public class MainMenuTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.toMainMenu("memory");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Waits for string 216 after going back, so a screen test passes only once that screen has led
     * back to the main menu.
     */
    private void backToMainMenu() throws Exception {
        phone.back(3);
        phone.awaitShown(phone.string(216));
    }

    @Test
    public void theCursorMovesPastTheHiddenContinue() throws Exception {
        phone.awaitShown(phone.string(222));
        assertFalse("Continue is hidden", phone.shows(phone.string(215)));
        assertEquals("the cursor starts on New game", 1, phone.i("cursorOffset"));
        // From cursor 1, up would reach 0, but Continue is hidden, so it wraps to 7; down from 7
        // likewise skips 0 and lands on 1.
        phone.press(Phone.UP);
        assertEquals("up wraps past Continue to Exit", 7, phone.i("cursorOffset"));
        phone.press(Phone.DOWN);
        assertEquals("down wraps past Continue to New game", 1, phone.i("cursorOffset"));
        phone.press(Phone.DOWN);
        assertEquals(2, phone.i("cursorOffset"));
        phone.press(Phone.UP);
        assertEquals(1, phone.i("cursorOffset"));
    }

    @Test
    public void continueShowsOnceAGameIsStartedAndLeadsToTheMap() throws Exception {
        // A started game makes Continue appear, and the cursor then starts on it (0), so up and
        // down wrap between 0 and 7.
        phone.newGameToMap();
        phone.back(3);
        phone.awaitShown(phone.string(215));
        assertEquals("the cursor starts on Continue", 0, phone.i("cursorOffset"));
        phone.press(Phone.UP);
        assertEquals(7, phone.i("cursorOffset"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.i("cursorOffset"));
        // FIRE on Continue opens state 16 step 6, the mission map.
        phone.press(Phone.FIRE);
        phone.awaitState(16, 6);
    }

    @Test
    public void helpShowsItsTextThenGoesBack() throws Exception {
        phone.select(4);
        phone.await("the help", () -> phone.i("screenState") == 12);
        // The help text is four strings joined by '^' and is waited for as one.
        phone.awaitShown(phone.string(1201) + "^" + phone.string(1160) + "^" + phone.string(1161) + "^" + phone.string(1203), 160);
        backToMainMenu();
    }

    @Test
    public void aboutScrollsTheCreditsDownAndUp() throws Exception {
        phone.select(6);
        phone.await("the credits", () -> phone.i("screenState") == 13);
        // The version line is string 1147 followed by the static field separator of the MIDlet's
        // class, read reflectively.
        String version = phone.string(1147) + phone.midlet.getClass().getField("separator").get(null);
        phone.awaitShown(version);
        int before = phone.i("stateStep");
        phone.frames(5);
        // slow is how far stateStep moves in 5 frames with no key; holding down must more than
        // double that.
        int slow = phone.i("stateStep") - before;
        assertTrue("the credits scroll up by themselves", slow > 0);
        phone.keyDown(Phone.DOWN);
        phone.frames(10);
        before = phone.i("stateStep");
        phone.frames(5);
        assertTrue("down speeds the scrolling up", phone.i("stateStep") - before > 2 * slow);
        phone.await("the text scrolled past 160", () -> phone.i("stateStep") >= 200);
        phone.keyUp(Phone.DOWN);
        phone.keyDown(Phone.UP);
        // Holding up turns creditsScrollSpeed negative, after which stateStep falls from frame to
        // frame.
        phone.await("the scrolling to turn back", () -> phone.i("creditsScrollSpeed") < 0);
        before = phone.i("stateStep");
        phone.frames(3);
        assertTrue("up scrolls back", phone.i("stateStep") < before);
        phone.keyUp(Phone.UP);
        backToMainMenu();
    }

    @Test
    public void highScoresShowTheTenFirstRunEntries() throws Exception {
        phone.select(5);
        phone.await("the high scores", () -> phone.i("screenState") == 14);
        byte[] saved = phone.saved();
        int last = Integer.MAX_VALUE;
        for (int row = 0; row < 10; row++) {
            // Each row takes 12 bytes from byte 56: byte 0 is 1 when used, bytes 2-7 hold the name
            // and bytes 8-11 hold the score big-endian; row 3, for example, starts at 92 with its
            // score in 100-103.
            int at = 56 + row * 12;
            assertEquals("row " + row + " used", 1, saved[at]);
            int score = (saved[at + 8] & 255) << 24 | (saved[at + 9] & 255) << 16 | (saved[at + 10] & 255) << 8 | saved[at + 11] & 255;
            // Scores must be positive and strictly falling from row to row.
            assertTrue("highest first", score > 0 && score < last);
            last = score;
            phone.awaitShown(phone.string(1036) + (row + 1));
            phone.awaitShown(new String(saved, at + 2, 6, "ISO-8859-1"));
            // The score shows with US grouping, so 50000 appears as "50,000".
            phone.awaitShown(String.format(Locale.US, "%,d", score));
        }
        backToMainMenu();
    }

    @Test
    public void moreGamesOpensThePromotionThenGoesBack() throws Exception {
        // Record byte 177 is the new-promotion badge: 1 on a first run, and 0 in the saved record
        // once the promotion has been opened.
        assertEquals("a new-promotion badge on a first run", 1, phone.saved()[177]);
        phone.select(2);
        phone.await("the promotion", () -> phone.i("screenState") == 15);
        assertEquals("the badge is cleared and saved", 0, phone.saved()[177]);
        backToMainMenu();
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        // From New game, UP wraps to Exit (7); FIRE opens the exit question.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitState(7, 0);
        phone.awaitShown(phone.string(1007) + phone.string(1011));
        // Going back here answers no; the second time LSK answers yes.
        backToMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitState(7, 0);
        phone.keyDown(Phone.LSK);
        // The game loop calls destroyApp(true), then notifyDestroyed, then drops the MIDlet.
        phone.await("the game to end", () -> phone.get("midlet") == null);
        // The MIDlet's private destroyed field and DeviceProfile's static active field are read
        // reflectively.
        assertTrue("notifyDestroyed", (Boolean) phone.field("javax.microedition.midlet.MIDlet", "destroyed").get(phone.midlet));
        assertFalse("the sound thread stops", phone.field("DeviceProfile", "active").getBoolean(null));
        assertTrue("the emulator's launcher follows", MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
