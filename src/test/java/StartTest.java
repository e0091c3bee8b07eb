/*
 * Drives the game through the Phone harness from launch to the main menu, one scenario per test:
 * the splash and the sound prompt, each answer to that prompt, the intro movie that fails to play,
 * and a key press on the title. Each test builds its own phone with the "memory" store and checks
 * the game's state fields and the strings it shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** From the start of the program to the main menu: boot, splash, the sound prompt, the intro movie, the title. */
public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Phone.start or Phone.toTitle can throw before phone is set, and calling stop on null
        // would then hide that first failure behind a NullPointerException.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void bootShowsTheSplashThenAsksForSound() throws Exception {
        phone = Phone.start("memory");
        phone.await("the splash", () -> phone.i("screenState") == 1);
        phone.awaitShown(phone.string(1003));
        phone.awaitShown(phone.string(1002));
        phone.awaitState(2, 0);
        phone.awaitShown(phone.string(1007) + phone.string(1008));
    }

    @Test
    public void soundYesSetsTheVolumeAndPlaysTheMenuMusic() throws Exception {
        phone = Phone.toTitle("memory", Phone.LSK);
        // The expected volume is read from DeviceProfile.defaultVolume, so the test holds whatever
        // that default is.
        assertEquals(phone.field("DeviceProfile", "defaultVolume").getInt(null), phone.i("volumeLevel"));
        phone.await("the menu music", () -> phone.i("musicTrack") == 18);
    }

    @Test
    public void soundNoMutesTheGame() throws Exception {
        phone = Phone.toTitle("memory", Phone.RSK);
        assertEquals(0, phone.i("volumeLevel"));
        // Ten frames give the game time to start music if it were going to, so the -1 check isn't
        // made before any frame has run.
        phone.frames(10);
        assertEquals("no music plays", -1, phone.i("musicTrack"));
    }

    @Test
    public void theIntroMovieFailsAndTheTitleFollows() throws Exception {
        phone = Phone.toTitle("memory", Phone.LSK);
        assertNull("no movie player here", phone.get("moviePlayer"));
        assertEquals("the title phase", 0, phone.i("menuPhase"));
        phone.awaitShown(phone.string(1006));
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenu() throws Exception {
        phone = Phone.toTitle("memory", Phone.LSK);
        phone.awaitShown(phone.string(1006));
        phone.press(Phone.FIRE);
        phone.awaitShown(phone.string(216));
        // screenState stays 3 while menuPhase moves from 0 to 1, so FIRE left the title without
        // selecting a menu entry.
        assertEquals("the key only left the title", 3, phone.i("screenState"));
        assertEquals(3, phone.i("menuScene"));
        assertEquals(1, phone.i("menuPhase"));
    }
}
