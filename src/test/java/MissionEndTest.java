import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The end of a mission, state 6. Flying off the top of the screen completes it: "Mission n
 * complete", the tally (state 8), then the next mission on the map (16/6), or after the last one
 * the ending (state 19). Being shot down costs a life (GameCanvas.livesLeft); below 0 lives a continue
 * (continuesLeft) is spent and the lives start again at 2, and state 6 shows the continue prompt, or "Game
 * Over" when no continue is left; first, if the campaign's score (the sum of the nine missions'
 * best scores, profile bytes 20-55) ranks in the high scores (record bytes 56-175), the name entry
 * (highScorePending). Missions are flown as a user does: the cheats 66 (route x5) and, to finish one,
 * 46 (invulnerable), fire held; radio messages and cut-scenes are skipped on the way. The tests
 * that start from a saved campaign write the record and restart on MicroEmulator's file store.
 */
public class MissionEndTest {
    private Phone phone;

    // A user.home of this class's own, so no other test class's restart shares its store.
    @BeforeClass
    public static void home() {
        System.setProperty("user.home", new File(System.getProperty("user.home"), "missionend").getPath());
    }

    @Before
    public void emptyStore() {
        Phone.emptyFileStore();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // Like Phone.await, with a longer limit, skipping radio messages (state 10) and cut-scenes.
    private void fly(String what, int seconds, Callable<Boolean> done) throws Exception {
        // The limit is in milliseconds on the wall clock; 1000L keeps the product long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call().booleanValue()) {
            assertTrue("timed out flying to " + what + " (state " + phone.i("screenState") + ")", System.currentTimeMillis() < end);
            // && binds tighter than ||: any radio message (state 10) is skipped, but a cut-scene
            // only in flight (state 5) with an actor set.
            if (phone.i("screenState") == 10 || phone.i("screenState") == 5 && phone.get("cutsceneActor") != null) {
                phone.press(Phone.RSK);
            }
            Thread.sleep(20);
        }
    }

    // Flies the launched mission to its end, invulnerable, the route x5, fire held.
    private void flyToTheEnd() throws Exception {
        // Both cheats are typed in one sequence, each code between '#' signs.
        phone.type("#46#66#");
        phone.keyDown(Phone.FIRE);
        fly("the end of the mission", 150, () -> phone.i("screenState") == 6);
        phone.keyUp(Phone.FIRE);
    }

    private static int readInt(byte[] bytes, int at) {
        // Big-endian, e.g. bytes 00 00 2E E0 read as 12,000.
        return (bytes[at] & 255) << 24 | (bytes[at + 1] & 255) << 16 | (bytes[at + 2] & 255) << 8 | bytes[at + 3] & 255;
    }

    private static void writeInt(byte[] bytes, int at, int value) {
        for (int n = 0; n < 4; n++) {
            // Subtraction binds before the shift: n = 0 writes value >> 24, the high byte, first,
            // as readInt expects.
            bytes[at + n] = (byte) (value >> 24 - 8 * n);
        }
    }

    private int table(String name, int index) throws Exception {
        // The GameData tables are static int arrays, read by reflection.
        return ((int[]) phone.field("GameData", name).get(null))[index];
    }

    @Test
    public void aCompletedMissionIsTalliedWithItsGradeAndTheNextOneOpensOnTheMap() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.launch();
        flyToTheEnd();
        phone.awaitShown(phone.string(1072) + " 1 " + phone.string(1035));
        // A stateStep past 7 means every row of the tally has been shown.
        phone.await("the whole tally", () -> phone.i("screenState") == 8 && phone.i("stateStep") > 7);
        for (int row = 1023; row <= 1030; row++) {
            phone.awaitShown(phone.string(row));
        }
        int score = phone.i("missionPoints");
        assertEquals("one mission: the total is its score", score, phone.i("campaignScore"));
        phone.awaitShown(String.format(Locale.US, "%,d", score));
        // Grade sprites 14 (none) to 11, one for each of the mission's thresholds reached.
        int grade = 14;
        for (int n = 0; n < 3; n++) {
            // Each threshold is a percentage of the seventh of the seven scoreTable entries for
            // the difficulty. For example, a threshold of 50 on an entry of 20,000 asks for
            // 10,000. Integer division rounds down.
            if (score >= table("gradeThresholds", n) * table("scoreTable", phone.i("difficulty") * 7 + 6) / 100) {
                grade--;
            }
        }
        assertEquals("the grade", grade, phone.i("missionGrade"));
        byte[] saved = phone.saved();
        // In a mission's byte, 0x20 marks it open and 0x01 marks it done.
        assertEquals("mission 1 done", 0x21, saved[0]);
        assertEquals("mission 2 open", 0x20, saved[1]);
        // Best scores are four bytes each from byte 20, so mission n sits at 20 + 4 * (n - 1).
        assertEquals("mission 1's best score", score, readInt(saved, 20));

        phone.press(Phone.FIRE);
        phone.awaitState(16, 6);
        assertEquals("mission 2 selected", 1, phone.i("currentMission"));
        // Each mission has three strings from 1073: 1073 + 3 * 1 is mission 2's first.
        phone.awaitShown(phone.string(1073 + 3));
    }

    @Test
    public void aHitCostsALifeInFlightAndTheLastOneTheContinuePromptForRetryOrMap() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.launch();
        int continues = phone.i("continuesLeft");
        phone.type("#66#");
        phone.keyDown(Phone.FIRE);
        fly("the first hit", 60, () -> phone.i("livesLeft") == 1);
        int route = phone.i("viewTop");
        phone.frames(20);
        assertEquals("a life lost: the flight goes on", 5, phone.i("screenState"));
        // viewTop falls as the route advances, so a smaller value means the flight went on rather
        // than restarting.
        assertTrue("from where it was (the route's y goes down)", phone.i("viewTop") < route);
        fly("the last life lost", 60, () -> phone.i("screenState") == 6);
        route = phone.i("viewTop");
        assertEquals("a continue spent", continues - 1, phone.i("continuesLeft"));
        assertEquals("the lives again", 2, phone.i("livesLeft"));
        phone.awaitShown(phone.string(1017));
        phone.awaitShown(phone.string(1019));
        // The continue prompt shows how many continues are left after the one just spent.
        phone.awaitShown(String.valueOf(continues - 1));
        // RSK switches the prompt between retry (1017/1019) and the map (1018/1020).
        phone.press(Phone.RSK);
        phone.awaitShown(phone.string(1018));
        phone.awaitShown(phone.string(1020));
        phone.press(Phone.RSK);
        phone.awaitShown(phone.string(1017));
        phone.press(Phone.LSK);
        phone.await("the flight again", () -> phone.i("screenState") == 5);
        // Back at the checkpoint (Actor.checkpointNode), whose camera is 160 px above its point.
        int checkpoint = ((int[]) phone.get("chainPositions"))[(phone.field("Actor", "checkpointNode").getInt(null) << 1) + 1] - 40960;
        int now = phone.i("viewTop");
        // The camera must be at the checkpoint or just past it, within a quarter of the way back
        // to where the last life was lost.
        assertTrue("back at the checkpoint", now <= checkpoint && checkpoint - now < (checkpoint - route) / 4);
        assertEquals(2, phone.i("livesLeft"));

        // From the checkpoint the rest of mission 1 is too short to lose three lives on (it ends
        // first), so only one is left.
        phone.field("livesLeft").setInt(null, 0);
        fly("the next last life lost", 90, () -> phone.i("screenState") == 6);
        phone.keyUp(Phone.FIRE);
        assertEquals(continues - 2, phone.i("continuesLeft"));
        phone.press(Phone.RSK);
        // RSK selects the map option and FIRE confirms it.
        phone.press(Phone.FIRE);
        phone.awaitState(16, 6);
        assertEquals("the same mission on the map", 0, phone.i("currentMission"));
    }

    @Test
    public void theLastContinueSpentAsksTheHighScoreNameThenEndsTheGame() throws Exception {
        phone = Phone.toMainMenu("file");
        byte[] record = phone.saved();
        // Missions 1-3 done with 12,000 each, 4 open; 1 continue, 2 lives. 36,000 ranks 4th of
        // the first-run high scores (50,000 down to 5,000 by 5,000).
        System.arraycopy(new byte[] {0x21, 0x21, 0x21, 0x20}, 0, record, 0, 4);
        record[11] = 1;
        record[12] = 2;
        for (int slot = 0; slot < 3; slot++) {
            // Bytes 20, 24 and 28: three missions at 12,000 make the 36,000 that ranks fourth.
            writeInt(record, 20 + slot * 4, 12000);
        }
        // restartWith gives a new Phone on the written record, so the field is replaced.
        phone = phone.restartWith(record);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 6);
        // From mission 4, right wraps round the open missions to mission 1.
        phone.press(Phone.RIGHT);
        assertEquals("mission 1", 0, phone.i("currentMission"));
        phone.launch();
        phone.type("#66#");
        phone.keyDown(Phone.FIRE);
        fly("the last life lost", 60, () -> phone.i("screenState") == 6);
        phone.keyUp(Phone.FIRE);
        assertEquals(0, phone.i("continuesLeft"));
        assertTrue("the name entry", phone.is("highScorePending"));
        phone.awaitShown(phone.string(1028) + "4");
        phone.awaitShown(phone.string(1029) + "36,000");

        // The name starts as AAA with the cursor on the fourth letter; 2 gives A, B, C in turn.
        phone.type("22");
        phone.press(Phone.RIGHT);
        phone.type("3");
        assertEquals("AAABD", name());
        phone.press(Phone.RSK);
        assertEquals("deleted", "AAAB", name());
        // Each press of 9 steps through W, X and Y, filling the fifth letter freed by the delete.
        phone.type("999");
        assertEquals("AAABY", name());
        phone.awaitShown("Y");
        phone.press(Phone.LSK);
        assertFalse("confirmed", phone.is("highScorePending"));
        byte[] saved = phone.saved();
        // Row 3 is the fourth place; its name is read from row byte 2.
        assertEquals("4th: its row", "AAABY", new String(saved, 56 + 3 * 12 + 2, 5, "ISO-8859-1"));
        assertEquals(36000, readInt(saved, 56 + 3 * 12 + 8));
        assertEquals("the rows below shift down", 35000, readInt(saved, 56 + 4 * 12 + 8));
        // Everything below shifts down one row, so the former last entry, 5,000, drops and 10,000
        // ends the table.
        assertEquals("the last dropped", 10000, readInt(saved, 56 + 9 * 12 + 8));

        phone.awaitShown(phone.string(1014));
        phone.await("the main menu", () -> phone.i("screenState") == 3 && phone.i("menuScene") == 3);
        byte[] profile = (byte[]) phone.get("profileBytes");
        // After Game Over, the profile returns to a first run's map, with only mission 1 open.
        assertEquals("only mission 1 open", 0x20, profile[0]);
        assertEquals(0, profile[1] | profile[2] | profile[3]);
        assertEquals("no game to continue, saved", 0, phone.saved()[11]);
        phone.awaitShown(phone.string(216));
        assertFalse(phone.shows(phone.string(215)));
        phone.select(5);
        phone.await("the high scores", () -> phone.i("screenState") == 14);
        phone.awaitShown("AAABY");
        phone.awaitShown("36,000");
    }

    private String name() throws Exception {
        return new String((char[]) phone.get("nameChars")).replace("\0", "");
    }

    @Test
    public void afterTheLastMissionTheEndingAndCreditsRunThenTheMenuAndTheFourthDifficultyOpens() throws Exception {
        phone = Phone.toMainMenu("file");
        byte[] record = phone.saved();
        // Missions 1-8 done (0x01), 9 open (0x20); 5 continues.
        System.arraycopy(new byte[] {0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21, 0x20}, 0, record, 0, 9);
        record[11] = 5;
        phone = phone.restartWith(record);
        // The record came from a first run, so the fourth difficulty starts locked.
        assertEquals(0, record[179]);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 6);
        assertEquals(8, phone.i("currentMission"));
        phone.launch();
        // Its boss and gates hold the route: the cheat 79, clearing the enemies in view, every 2 s.
        phone.type("#46#66#");
        phone.keyDown(Phone.FIRE);
        // A one-element array, so the lambda can move the next cheat time forward.
        final long[] next = {0};
        fly("the end of the last mission", 120, () -> {
            if (System.currentTimeMillis() > next[0] && phone.i("screenState") == 5) {
                next[0] = System.currentTimeMillis() + 2000;
                phone.type("79#");
            }
            return phone.i("screenState") == 6;
        });
        phone.keyUp(Phone.FIRE);
        assertEquals("the fourth difficulty unlocked, saved", 1, phone.saved()[179]);
        // The campaign's total ranks among the high scores: its name entry comes first.
        phone.await("the name entry", () -> phone.is("highScorePending"));
        phone.press(Phone.LSK);
        phone.await("the tally", () -> phone.i("screenState") == 8 && phone.i("stateStep") > 7);
        phone.press(Phone.FIRE);
        phone.await("the ending", () -> phone.i("screenState") == 19);
        // Three texts fade in, hold and fade out: RSK skips each at once.
        for (int step = 1; step <= 7; step += 3) {
            final int text = step;
            phone.await("text " + text, () -> phone.i("stateStep") == text);
            phone.awaitShown(phone.string(1013));
            phone.press(Phone.RSK);
            phone.await("the next", () -> phone.i("stateStep") >= text + 2);
        }
        phone.await("their end", () -> phone.i("stateStep") == 10);
        phone.awaitShown(phone.string(1043));
        phone.press(Phone.FIRE);
        phone.await("the promotion", () -> phone.i("screenState") == 15);
        phone.press(Phone.FIRE);
        phone.await("the main menu", () -> phone.i("screenState") == 3 && phone.i("menuScene") == 3);
        // There is still a game in progress, so New game asks first (step 0), and LSK goes on to
        // the difficulty.
        phone.select(1);
        phone.awaitState(16, 0);
        phone.press(Phone.LSK);
        phone.awaitState(16, 1);
        // The fourth difficulty's string shows once it is unlocked.
        phone.awaitShown(phone.string(1103));
    }
}
