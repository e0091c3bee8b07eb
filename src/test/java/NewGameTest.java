/*
 * Walks the New game flow of state 16 through the emulator, step by step, checking stateStep, game
 * fields and the saved record. The profile bytes checked are 0-8 (one per mission, 0x20 when
 * open), 9 (difficulty), 10 (aircraft) and 11 (continues); record bytes 178-180 hold the fourth
 * difficulty's badge, its unlock and auto-fire. Tests that need a record already saved start on
 * the "file" store, edit phone.saved() and reload it with restartWith; the others use "memory".
 * home gives this class its own user.home before any test runs, and emptyStore wipes the store
 * before each test, so no record carries over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new campaign from the main menu's New game: state 16, its steps in stateStep: 0 asks before
 * erasing a game in progress (profile byte 11, the continues, not 0), 1 the difficulty, 7 loads the
 * aircraft, 3 the aircraft, 4 asks for the training, 5 the training, 8 asks for auto-fire, 6 the
 * mission map. The profile is GameCanvas.profileBytes, saved in bytes 0-55 of the record (SaveTest);
 * the tests that need a saved profile write the record and restart on MicroEmulator's file store.
 */
public class NewGameTest {
    private Phone phone;

    // A user.home of this class's own, so no other test class's restart shares its store.
    @BeforeClass
    public static void home() {
        // The store goes under a subdirectory of the current user.home, so restarts in other test
        // classes never read this class's record.
        System.setProperty("user.home", new File(System.getProperty("user.home"), "newgame").getPath());
    }

    @Before
    public void emptyStore() {
        Phone.emptyFileStore();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Used only where no game is in progress, so New game skips the erase question (step 0) and
     * goes straight to the difficulty (step 1).
     */
    private void toDifficulty() throws Exception {
        phone.select(1);
        phone.awaitState(16, 1);
    }

    @Test
    public void newGameOverAGameInProgressAsksBeforeErasingIt() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        // Cheat 37 opens every mission; the game in progress then makes New game ask at step 0.
        phone.type("#37#");
        phone.back(3);
        phone.select(1);
        phone.awaitState(16, 0);
        phone.awaitShown(phone.string(1012));
        // Going back answers no: Continue still shows and mission 9's byte 8 keeps its 0x20.
        phone.back(3);
        phone.awaitShown(phone.string(215));
        assertEquals("no: the missions stay open", 0x20, ((byte[]) phone.get("profileBytes"))[8] & 0x20);

        phone.select(1);
        phone.awaitState(16, 0);
        // LSK answers yes: the record goes back to mission 1 alone with byte 11 at 0, so Continue
        // disappears from the menu.
        phone.press(Phone.LSK);
        phone.awaitState(16, 1);
        byte[] saved = phone.saved();
        assertEquals("yes: only mission 1 open", 0x20, saved[0]);
        for (int mission = 1; mission < 9; mission++) {
            assertEquals(0, saved[mission]);
        }
        assertEquals("no game to continue", 0, saved[11]);
        phone.back(3);
        phone.awaitShown(phone.string(216));
        assertFalse(phone.shows(phone.string(215)));
    }

    @Test
    public void theDifficultyGoesRoundThreeEntriesAndFourOnceTheGameIsBeaten() throws Exception {
        phone = Phone.toMainMenu("file");
        toDifficulty();
        for (int n = 0; n < 3; n++) {
            phone.awaitShown(phone.string(1100 + n));
        }
        assertFalse(phone.shows(phone.string(1103)));
        assertEquals("Normal first", 1, phone.i("difficulty"));
        // With three entries, DOWN from Normal (1) goes 2, 0, 1, and UP from 1 gives 0.
        int[] down = {2, 0, 1};
        for (int expected : down) {
            phone.press(Phone.DOWN);
            assertEquals(expected, phone.i("difficulty"));
        }
        phone.press(Phone.UP);
        assertEquals(0, phone.i("difficulty"));
        phone.awaitShown(phone.string(1019) + "  " + phone.string(1021));
        phone.back(3);

        // Beating the last mission sets byte 179, the fourth difficulty unlocked.
        byte[] record = phone.saved();
        // Byte 179 is set in the saved record and takes effect on restart, adding string 1103 as a
        // fourth entry.
        record[179] = 1;
        phone = phone.restartWith(record);
        toDifficulty();
        phone.awaitShown(phone.string(1103));
        // UP from 1 now goes 0, 3, 2, wrapping to 3 instead of 2.
        int[] up = {0, 3, 2};
        for (int expected : up) {
            phone.press(Phone.UP);
            assertEquals(expected, phone.i("difficulty"));
        }
        phone.press(Phone.DOWN);
        assertEquals(3, phone.i("difficulty"));
        // The badge in byte 178 stays 1 until FIRE chooses a difficulty; the choice saves byte 9
        // as 3 and clears the badge.
        assertEquals("its new badge", 1, phone.saved()[178]);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 3);
        assertEquals("chosen", 3, phone.saved()[9]);
        assertEquals("the badge seen", 0, phone.saved()[178]);
    }

    @Test
    public void fiveAircraftGoRoundWithoutTheLastOnAFirstRun() throws Exception {
        phone = Phone.toMainMenu("memory");
        toDifficulty();
        phone.press(Phone.FIRE);
        phone.awaitState(16, 3);
        phone.awaitShown(phone.string(1057));
        // Only checks that every entry of menuItems is non-null at step 3.
        for (Object aircraft : (Object[]) phone.get("menuItems")) {
            assertTrue("five loaded", aircraft != null);
        }
        // RIGHT goes 1, 2, 3, then wraps to 0, so index 4 is never reached on a first run; LEFT
        // from 0 wraps to 3.
        int[] right = {1, 2, 3, 0};
        for (int expected : right) {
            phone.press(Phone.RIGHT);
            assertEquals(expected, phone.i("planeIndex"));
        }
        phone.press(Phone.LEFT);
        assertEquals("left from the first skips the last", 3, phone.i("planeIndex"));
        // The keys 6 and 4 move like RIGHT and LEFT: 6 from 3 gives 0, and 4 from 0 gives 3.
        phone.type("6");
        assertEquals(0, phone.i("planeIndex"));
        phone.type("4");
        assertEquals(3, phone.i("planeIndex"));
        phone.press(Phone.FIRE);
        phone.awaitState(16, 4);
        assertEquals("chosen", 3, phone.saved()[10]);
    }

    /**
     * Waits for lessonStep to reach the lesson, then for its hint string to show.
     */
    private void awaitLesson(int lesson, int hint) throws Exception {
        phone.await("lesson " + lesson, () -> phone.i("lessonStep") == lesson);
        phone.awaitShown(phone.string(hint));
    }

    @Test
    public void theTrainingGoesThroughItsFourLessonsThenAsksForAutoFire() throws Exception {
        phone = Phone.toMainMenu("memory");
        // Auto-fire off first, so that the answer shows.
        phone.switchAutoFire();
        assertEquals(0, phone.saved()[180]);
        toDifficulty();
        phone.press(Phone.FIRE);
        phone.awaitState(16, 3);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 4);
        phone.awaitShown(phone.string(1007) + phone.string(1009));
        phone.press(Phone.FIRE);
        phone.awaitState(16, 5);

        // Lessons 1-4 are GameCanvas.lessonStep 1-4: LSK goes on, RSK back; each lesson's own
        // key goes on by itself 30 frames later.
        awaitLesson(1, 1204);
        phone.press(Phone.LSK);
        awaitLesson(2, 1165);
        phone.press(Phone.RSK);
        awaitLesson(1, 1204);
        // RIGHT, lesson 1's own key, leads to lesson 2; FIRE, lesson 2's key, shows string 1168
        // before lesson 3 comes.
        phone.press(Phone.RIGHT);
        awaitLesson(2, 1165);
        phone.press(Phone.FIRE);
        phone.awaitShown(phone.string(1168));
        awaitLesson(3, 1205);
        // Key 0 passes lesson 3 and * passes lesson 4, whose end shows 1169 and then step 8, the
        // auto-fire question.
        phone.type("0");
        awaitLesson(4, 1167);
        phone.type("*");
        phone.awaitShown(phone.string(1169));
        phone.awaitState(16, 8);
        phone.awaitShown(phone.string(1206), 150);
        // LSK answers yes, turning auto-fire on and saving 1 in byte 180.
        phone.press(Phone.LSK);
        phone.awaitState(16, 6);
        assertTrue("auto-fire on", phone.is("autoFire"));
        assertEquals("and saved", 1, phone.saved()[180]);
    }

    @Test
    public void theMapGoesRoundTheOpenMissionsShowingEachBriefing() throws Exception {
        phone = Phone.toMainMenu("file");
        byte[] record = phone.saved();
        // Missions 1-3 done (0x01), 4 open (0x20); 3 continues, so there is a game to continue.
        System.arraycopy(new byte[] {0x21, 0x21, 0x21, 0x20}, 0, record, 0, 4);
        record[11] = 3;
        phone = phone.restartWith(record);
        // FIRE on Continue opens the map on mission 4 (index 3), the first one open but not done.
        phone.press(Phone.FIRE);
        phone.awaitState(16, 6);
        assertEquals("the next mission", 3, phone.i("currentMission"));
        // RIGHT from 3 wraps to 0 and then visits only the open missions; each slot shows strings
        // 1073+3·slot, 1074+3·slot and 1170+2·slot, so slot 2 shows 1079, 1080 and 1174.
        int[] right = {0, 1, 2, 3, 0};
        for (int slot : right) {
            phone.press(Phone.RIGHT);
            assertEquals(slot, phone.i("currentMission"));
            phone.awaitShown(phone.string(1073 + slot * 3));
            phone.awaitShown(phone.string(1074 + slot * 3));
            phone.awaitShown(phone.string(1170 + slot * 2));
        }
        phone.press(Phone.LEFT);
        assertEquals("left from the first goes to the last open one", 3, phone.i("currentMission"));
    }
}
