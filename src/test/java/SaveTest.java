import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saves: record 1 of the record store "/hawx", 184 bytes (GameCanvas.persistSettings): the profile
 * 0-55 ([0..8] mission n open 0x20 and done 0x01, [9] difficulty, [10] aircraft, [11] continues,
 * [12] lives, [13] weapon level, [14..19] name, [20..55] best scores), the high scores 56-175 (10
 * rows of 12: used, aircraft, name, score) and the flags 176-183 (first run, promotion badge, fourth
 * difficulty badge and unlocked, auto-fire, volume, ending seen, tilt). The restarts use
 * MicroEmulator's file record store.
 */
public class SaveTest {
    private Phone phone;

    // A user.home of this class's own, so no other test class's restart shares its store.
    @BeforeClass
    public static void home() {
        System.setProperty("user.home", new File(System.getProperty("user.home"), "save").getPath());
    }

    @Before
    public void emptyStore() {
        // Each test starts from an empty store, so the first record read is the one a first run
        // writes.
        Phone.emptyFileStore();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private void restart() throws Exception {
        // The old phone stops before the new one opens the same file store, so the new phone reads
        // what the old one wrote.
        phone.stop();
        phone = Phone.toMainMenu("file");
    }

    @Test
    public void aNewCampaignSurvivesARestartAndContinueTakesItUp() throws Exception {
        phone = Phone.toMainMenu("file");
        byte[] first = phone.saved();
        // 56 profile bytes plus 10 rows of 12 plus 8 flags: 56 + 120 + 8 = 184.
        assertEquals(184, first.length);
        assertEquals("mission 1 open", 0x20, first[0]);
        // In order: first run 1, promotion badge 1, fourth difficulty badge 1, unlocked 0,
        // auto-fire 1, volume 80, ending seen 0, tilt 1.
        assertArrayEquals("first-run flags", new byte[] {1, 1, 1, 0, 1, 80, 0, 1}, Arrays.copyOfRange(first, 176, 184));
        for (int row = 0; row < 10; row++) {
            // Byte 0 of each row is "used"; the rows start at 56, 68, and so on up to 164.
            assertEquals("high score " + row, 1, first[56 + row * 12]);
        }
        // A new profile has difficulty 1 and aircraft 0, so one DOWN gives difficulty 2 and one
        // RIGHT gives aircraft 1.
        phone.select(1);
        phone.awaitState(16, 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 3);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 4);
        phone.press(Phone.RSK);
        phone.awaitState(16, 6);
        byte[] saved = phone.saved();
        assertArrayEquals("difficulty 2, aircraft 1, 3 continues, 2 lives, weapon 0", new byte[] {2, 1, 3, 2, 0},
                Arrays.copyOfRange(saved, 9, 14));

        restart();
        assertArrayEquals("the record as it was", saved, phone.saved());
        // With a saved campaign the menu shows string 215; FIRE there continues the campaign.
        phone.awaitShown(phone.string(215));
        phone.press(Phone.FIRE);
        phone.awaitState(16, 6);
        assertEquals("difficulty", 2, phone.i("difficulty"));
        assertEquals("aircraft", 1, phone.i("planeIndex"));
        assertEquals("continues", 3, phone.i("continuesLeft"));
        assertEquals("lives", 2, phone.i("livesLeft"));
        // Missions count from 0, so 0 is mission 1.
        assertEquals("mission 1", 0, phone.i("currentMission"));
    }

    @Test
    public void theRecordIsReadBackAsWrittenAndAnImpossibleProfileStartsAfresh() throws Exception {
        phone = Phone.toMainMenu("file");
        byte[] record = phone.saved();
        // Missions 1-3 done, 4 open; difficulty 2, aircraft 3, 4 continues, 1 life, weapon 2.
        System.arraycopy(new byte[] {0x21, 0x21, 0x21, 0x20, 0, 0, 0, 0, 0, 2, 3, 4, 1, 2, 'P', 'I', 'L', 'O', 'T', 'S'}, 0, record, 0, 20);
        // Byte 23 lies in the best scores. Byte 58 lies in the name and byte 67 in the score of
        // high-score row 0. The save below must write all three back unchanged.
        record[23] = 99;
        record[58] = 'Z';
        record[67] = 7;
        // Not a first run, badges seen, fourth difficulty unlocked, auto-fire off, volume 40,
        // ending seen, tilt off.
        System.arraycopy(new byte[] {0, 0, 0, 1, 0, 40, 1, 0}, 0, record, 176, 8);
        phone = phone.restartWith(record);
        // Missions 1-3 are done, so play resumes at index 3, which is mission 4.
        assertEquals("the next mission", 3, phone.i("currentMission"));
        assertEquals("difficulty", 2, phone.i("difficulty"));
        assertEquals("aircraft", 3, phone.i("planeIndex"));
        assertEquals("continues", 4, phone.i("continuesLeft"));
        assertEquals("lives", 1, phone.i("livesLeft"));
        // weaponLevel is a static field of Actor, hence getInt(null).
        assertEquals("weapon level", 2, phone.field("Actor", "weaponLevel").getInt(null));
        assertEquals("volume", 40, phone.i("volumeLevel"));
        // Flag byte 176 (first run) is 0 here, so the last plane is not locked.
        assertFalse("first run", phone.is("lastPlaneLocked"));
        assertFalse("auto-fire", phone.is("autoFire"));
        assertFalse("tilt", phone.is("tiltEnabled"));
        // Auto-fire on and off again saves the record.
        phone.select(3);
        phone.await("the options", () -> phone.i("menuScene") == 12);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertArrayEquals("saved as read", record, phone.saved());

        // With difficulty 4 the profile fields reset to a new profile's values, but the option
        // flags at 176-183 are kept.
        record[9] = 4;
        phone = phone.restartWith(record);
        assertEquals("an unknown difficulty: a new profile", 1, phone.i("difficulty"));
        assertEquals(0, phone.i("planeIndex"));
        assertEquals("no game to continue", 0, phone.i("continuesLeft"));
        assertEquals("the options are kept", 40, phone.i("volumeLevel"));
        assertFalse(phone.is("autoFire"));
    }
}
