import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodType;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * The rules under the end of a mission, on a started MIDlet. GameCanvas.updateScore makes the
 * mission score (missionPoints) from its counters and GameData.scoreTable (7 per difficulty:
 * award at 100%, points per percent, per item, per medal, per life left, bomb-ready bonus, percent
 * applied to kill points and grade thresholds), keeps the slot's best in profile bytes 20 + 4 *
 * slot, sums the nine bests (campaignScore) and picks the grade sprite (missionGrade, 14 none, 13 to
 * 11 for GameData.gradeThresholds' three). addHighScore ranks that sum in the 10 rows of 12 bytes
 * (used, aircraft, name, score) and inserts it when asked. They are called on the display thread,
 * between frames. Lives and continues and the damage a hit does are rules of the player's update,
 * so they are seen in flight.
 */
public class RulesTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private void set(String name, int value) throws Exception {
        phone.field(name).setInt(null, value);
    }

    private static int readInt(byte[] bytes, int at) {
        // Big-endian: bytes 0, 0, 0x27, 0x10 read as 10000.
        return (bytes[at] & 255) << 24 | (bytes[at + 1] & 255) << 16 | (bytes[at + 2] & 255) << 8 | bytes[at + 3] & 255;
    }

    private static void writeInt(byte[] bytes, int at, int value) {
        for (int n = 0; n < 4; n++) {
            // The subtraction binds before the shift, so the shifts are 24, 16, 8 and 0.
            bytes[at + n] = (byte) (value >> 24 - 8 * n);
        }
    }

    // The nine slots' best scores.
    private void bests(int... scores) throws Exception {
        // Field.get returns the game's array itself, so the writes below change the game's
        // profile.
        byte[] profile = (byte[]) phone.get("profileBytes");
        for (int slot = 0; slot < 9; slot++) {
            // Slots not given are zeroed, so bests from earlier calls never count.
            writeInt(profile, 20 + slot * 4, slot < scores.length ? scores[slot] : 0);
        }
    }

    /**
     * Runs updateScore on a mission of difficulty level and slot with kills of killPoints points,
     * percent as progress of max, and the items, medals, lives left and bomb gauge given; returns
     * {mission score, sum of the bests, grade, percent}.
     */
    private int[] score(int level, int slot, int killPoints, int progress, int max, int items, int medals, int lives,
            boolean bombReady) throws Exception {
        return phone.onDisplay(() -> {
            set("difficulty", level);
            set("currentMission", slot);
            set("missionPoints", killPoints);
            set("killCount", progress);
            set("enemyTotal", max);
            set("itemCount", items);
            set("medalCount", medals);
            set("tallyLives", lives);
            // 300 earns the bomb-ready bonus and 0 leaves it out.
            phone.field("Actor", "strikeGauge").setInt(null, bombReady ? 300 : 0);
            phone.call("updateScore", MethodType.methodType(void.class));
            // The fourth value is read from killCount, where updateScore leaves the percent.
            return new int[] {phone.i("missionPoints"), phone.i("campaignScore"), phone.i("missionGrade"), phone.i("killCount")};
        });
    }

    private int grade(int level, int slot, int killPoints) throws Exception {
        bests();
        // 0 of 1 is 0% and the bests are zeroed, so only the kill points decide the grade.
        return score(level, slot, killPoints, 0, 1, 0, 0, 0, false)[2];
    }

    @Test
    public void theMissionScoreAddsItsRowsAndTheSlotKeepsItsBest() throws Exception {
        phone = Phone.toMainMenu("memory");
        bests(0, 5000);
        // Normal: 75% x 60, 1,000 kill points, 2 items x 500, 1 medal x 200, 2 lives x 1,000, bomb 2,000.
        assertArrayEquals(new int[] {10700, 15700, 14, 75}, score(1, 0, 1000, 3, 4, 2, 1, 2, true));
        // Slot 0's best is at byte 20.
        assertEquals("slot 1's best", 10700, readInt((byte[]) phone.get("profileBytes"), 20));
        // 100%: the award (10,000) instead of the points per percent.
        assertEquals(10000 + 1000, score(1, 2, 1000, 4, 4, 0, 0, 0, false)[0]);
        // One kill in 150 comes out as 1%, not the 0 of integer division.
        assertEquals("1 of 150 is 1%", 1, score(1, 2, 0, 1, 150, 0, 0, 0, false)[3]);
        // Slot 0 keeps 10,700, so the sum is 10,700 + 5,000 + slot 2's 11,000 = 26,700.
        assertArrayEquals("a lower score keeps the best", new int[] {100, 15700 + 11000}, Arrays.copyOf(score(1, 0, 100, 0, 1, 0, 0, 0, false), 2));
        // 1,000 x 150%; no progress, items or lives add anything.
        assertEquals("kill points x 150% on the fourth difficulty", 1500, score(3, 0, 1000, 0, 1, 0, 0, 0, false)[0]);
    }

    @Test
    public void theGradeIsTheLastThresholdTheMissionScoreReaches() throws Exception {
        phone = Phone.toMainMenu("memory");
        // Mission 1, Normal: 12,000, 20,000 and 30,000.
        int[][] normal = {{11999, 14}, {12000, 13}, {19999, 13}, {20000, 12}, {29999, 12}, {30000, 11}, {99999, 11}};
        for (int[] row : normal) {
            assertEquals(row[0] + " points", row[1], grade(1, 0, row[0]));
        }
        // Mission 9 on the fourth difficulty: 20,000 x 150% = 30,000, reached by 20,000 kill points x 150%.
        assertEquals(14, grade(3, 8, 19999));
        assertEquals(13, grade(3, 8, 20000));
    }

    // Ranks a campaign of total score; inserts it when insert.
    private boolean rank(int total, boolean insert) throws Exception {
        return phone.onDisplay(() -> {
            // Only slot 0 is set, so the campaign sum is total itself.
            bests(total);
            return (Boolean) phone.call("addHighScore", MethodType.methodType(boolean.class, boolean.class), insert);
        });
    }

    private int row(byte[] table, int row) {
        // Rows are 12 bytes, with the score in the last four.
        return readInt(table, row * 12 + 8);
    }

    @Test
    public void aHighScoreTakesItsRankAboveAnEqualOneAndPushesTheLastOut() throws Exception {
        phone = Phone.toMainMenu("memory");
        byte[] table = (byte[]) phone.get("highScoreTable");
        byte[] profile = (byte[]) phone.get("profileBytes");
        // The new row takes its name from profile bytes 14 on and its aircraft from byte 10, as
        // the row checked below shows.
        System.arraycopy("RULES".getBytes("ISO-8859-1"), 0, profile, 14, 5);
        profile[10] = 3;
        byte[] before = table.clone();
        // The first-run rows: 50,000 down to 5,000 by 5,000.
        assertTrue(rank(60000, false));
        assertEquals("first", 1, phone.i("scoreRank"));
        assertArrayEquals("only ranked", before, table);

        assertTrue(rank(35000, true));
        // 50,000, 45,000 and 40,000 stay above, 36 bytes in all.
        assertEquals("4th, above the 35,000 there", 4, phone.i("scoreRank"));
        assertArrayEquals("rows 1-3 kept", Arrays.copyOf(before, 36), Arrays.copyOf(table, 36));
        assertArrayEquals("the new row", new byte[] {1, 3, 'R', 'U', 'L', 'E', 'S', 0}, Arrays.copyOfRange(table, 36, 44));
        assertEquals(35000, row(table, 3));
        // Old rows 4-9 move down by one row of 12 bytes, and the 5,000 row falls off the end.
        assertArrayEquals("the rows below one down, the last out", Arrays.copyOfRange(before, 36, 108), Arrays.copyOfRange(table, 48, 120));

        before = table.clone();
        assertFalse("lower than all", rank(9999, true));
        // 11, one past the ten rows, means not placed.
        assertEquals("not placed", 11, phone.i("scoreRank"));
        assertArrayEquals(before, table);
    }

    @Test
    public void aHitCostsHealthButNotWhenInvulnerableAndUnlimitedContinuesNeverRunOut() throws Exception {
        phone = Phone.toMainMenu("memory");
        // New game on Easy, whose continues are unlimited (-1).
        phone.select(1);
        phone.awaitState(16, 1);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 3);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 4);
        phone.press(Phone.RSK);
        phone.awaitState(16, 6);
        assertEquals(-1, phone.i("continuesLeft"));
        phone.launch();
        Object player = phone.get("player");
        phone.type("#46#66#");
        // FIRE is held through the whole flight until the shoot-down.
        phone.keyDown(Phone.FIRE);
        int full = health(player);
        // Unhurt for 12 s, past where the first hit comes otherwise (at 11 s).
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            assertEquals("invulnerable", full, health(player));
            assertEquals(2, phone.i("livesLeft"));
            skip();
        }
        phone.type("46#");
        int before = 0;
        while (phone.i("livesLeft") == 2) {
            // The hit has to come within 30 s after the invulnerable stretch.
            assertTrue("to be hit", System.currentTimeMillis() < end + 30000);
            // The last health seen while both lives remain, so lost is the hit that ends the life.
            before = health(player);
            skip();
        }
        int lost = before - health(player);
        assertTrue("a shot takes 10, flying into an enemy 40: " + lost, lost == 10 || lost == 40);
        phone.await("to be shot down", () -> {
            skip();
            return phone.i("screenState") == 6;
        });
        phone.keyUp(Phone.FIRE);
        assertEquals("a continue spent, the lives again", 2, phone.i("livesLeft"));
        // Still negative after a continue is spent.
        assertTrue(phone.i("continuesLeft") < 0);
        phone.awaitShown(phone.string(1021));
        phone.press(Phone.LSK);
        phone.await("the flight again", () -> phone.i("screenState") == 5);
        assertEquals("still unlimited", -1, phone.i("continuesLeft"));
    }

    private int health(Object actor) throws Exception {
        return phone.field("Actor", "health").getInt(actor);
    }

    // Skips a radio message or a cut-scene, and waits a little.
    private void skip() throws Exception {
        // && binds first: a radio message, or a cut-scene during the flight.
        if (phone.i("screenState") == 10 || phone.i("screenState") == 5 && phone.get("cutsceneActor") != null) {
            phone.press(Phone.RSK);
        }
        Thread.sleep(10);
    }
}
