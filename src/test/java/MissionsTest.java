import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The nine missions, flown to their ends one after another in one run of the MIDlet, with cheats
 * a user can type: 37 opens every mission on the map, 46 makes the player invulnerable, 66 runs
 * the route five times as fast and 41 raises the weapon level. A mission ends when the player
 * flies off the top of the screen (state 6): it does so once the camera reaches the end
 * checkpoint (actor type 3), or once the actors that checkpoint waits for are down. Bosses hold
 * the camera on a loop of the route or behind a gate (type 2) until they fall, so the test brings
 * them down with the cheat 79.
 */
public class MissionsTest {
    private Phone phone;

    // Skips a cut-scene or a radio message, if one runs, and says whether it did.
    private boolean skip() throws Exception {
        // Unlike fly, a set cut-scene actor is skipped in any state.
        if (phone.i("screenState") == 10 || phone.get("cutsceneActor") != null) {
            phone.press(Phone.RSK);
            return true;
        }
        return false;
    }

    /**
     * Types 79 while an enemy that shots can hit (one that animates) is in view, else waits two
     * frames. A boss's parts that can't be hit yet must outlive the cheat, or the boss never leaves
     * its phase.
     */
    private void clearEnemies() throws Exception {
        Object[] actors = (Object[]) phone.get("actors");
        int[] inView = (int[]) phone.get("activeIndexList");
        // Only the activeIndexList entries from fixedSlotCount up to nonEffectCount are checked.
        for (int i = phone.i("fixedSlotCount"); i < phone.i("nonEffectCount"); i++) {
            Object actor = actors[inView[i]];
            if (phone.field("Actor", "health").getInt(actor) > 0
                    && phone.field("Actor", "shootable").getBoolean(actor)) {
                // One cheat a call; the loop in toTheEnd calls again while enemies stand.
                phone.type("#79#");
                return;
            }
        }
        phone.frames(2);
    }

    /**
     * Flies until the mission ends (state 6), for at most about 3,000 frames. Auto-fire is on in a
     * new profile, so the player fires by itself.
     */
    private void toTheEnd(String mission) throws Exception {
        // 1500 passes of at least two frames or a key press give the limit of about 3,000 frames.
        for (int step = 0; phone.i("screenState") != 6; step++) {
            // viewTop >> 8 gives the camera in pixels.
            assertTrue(mission + " ends (camera at " + (phone.i("viewTop") >> 8) + ", boss phase "
                    + phone.field("Actor", "bossPhaseIndex").getInt(null) + ")", step < 1500);
            if (!skip()) {
                clearEnemies();
            }
        }
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Mission 3's bomber patrols while its parts stand (phase 0). Once the camera holds on it
     * (Actor.routeLooping), when the player turns left, its body dodges right, 1024 a frame besides its
     * patrol's 512.
     */
    @Test
    public void theBomberDodgesTheOtherWayWhenThePlayerTurns() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.type("#37#");
        while (phone.i("currentMission") != 2) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        // FIRE only leaves the briefing once its stateStep reaches 100.
        phone.await("the briefing's \"press 5\"", () -> phone.i("screenState") == 4 && phone.i("stateStep") >= 100);
        phone.press(Phone.FIRE);
        phone.await("the flight", () -> phone.i("screenState") == 5);
        phone.type("#46#66#");
        phone.await("the bomber in place", () -> !skip() && phone.field("Actor", "routeLooping").getBoolean(null));
        Object body = ((Object[]) phone.get("actors"))[phone.i("bossSlot")];
        assertEquals("its patrol", 0, phone.field("Actor", "phase").getInt(null));
        phone.keyDown(Phone.LEFT);
        phone.await("the dodge", () -> phone.onDisplay(() -> phone.field("Actor", "dodging").getBoolean(null)));
        int from = phone.field("Actor", "localX").getInt(body);
        phone.frames(4);
        // The patrol can move up to 512 a frame against the dodge's 1024, so four frames give at
        // least 4 * 512 to the right.
        assertTrue("to the right", phone.field("Actor", "localX").getInt(body) >= from + 4 * 512);
        phone.keyUp(Phone.LEFT);
    }

    @Test
    public void eachMissionShowsItsBriefingAndCanBeFlownToItsEnd() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.newGameToMap();
        phone.type("#37#");
        for (int slot = 0; slot < 9; slot++) {
            while (phone.i("currentMission") != slot) {
                phone.press(Phone.RIGHT);
            }
            phone.press(Phone.FIRE);
            phone.await("the briefing", () -> phone.i("screenState") == 4);
            // 1073 + 3 * slot + 1 is each mission's second string.
            phone.awaitShown(phone.string(1073 + slot * 3 + 1));
            phone.awaitShown(phone.string(1043));
            phone.press(Phone.FIRE);
            phone.await("the flight", () -> phone.i("screenState") == 5);
            if (slot == 0) {
                // The cheats are typed only once; the later missions in the same run are flown
                // with them still on.
                phone.type("#46#66#41#41#41#");
            }
            toTheEnd("mission " + (slot + 1));
            if (slot == 8) {
                // The campaign's end asks for a name for the high scores first.
                phone.await("the name entry", () -> phone.is("highScorePending"));
                phone.press(Phone.LSK);
            }
            phone.await("the results", () -> phone.i("screenState") == 8);
            // The first key once the tally takes keys shows all its rows, the next goes on.
            phone.await("the results to take keys", () -> !phone.is("isInputLocked"));
            phone.press(Phone.FIRE);
            // The first FIRE only shows the remaining rows; the second leaves the tally.
            assertTrue("all rows shown", phone.i("stateStep") > 7);
            phone.press(Phone.FIRE);
            if (slot < 8) {
                phone.awaitState(16, 6);
                assertEquals("the next mission on the map", slot + 1, phone.i("currentMission"));
                // The map takes keys once the newly opened mission has stopped blinking.
                phone.await("the map's blink", () -> phone.i("mapBlinkTimer") <= 0);
            }
        }
        assertEquals("after the last mission, the ending", 19, phone.i("screenState"));
    }
}
