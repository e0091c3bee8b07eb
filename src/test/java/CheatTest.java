/*
 * Checks the keypad cheat codes through the Phone test harness: each test reaches the main menu,
 * types digits and '#', then reads game fields by name or scans the screen for red overlay pixels.
 * The first test walks from the aircraft choice through the mission map into a flight, checking
 * each code where it acts; the second checks, on the menu, which keys make up a code. stop closes
 * the phone after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/**
 * Cheats: a code of GameCanvas.cheatCodes typed on the keypad, then '#', toggles the cheat bit of
 * its index (cheatFlags), which updateCheats acts on every frame. Every key released since the last
 * '#' is part of the code, so each code here follows a '#'.
 */
public class CheatTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    // The overlays are drawn in the top 16 rows: FPS at the left, memory at the right, red on black.
    private boolean red(int from, int to) throws Exception {
        // The screen is read as rows 240 pixels wide, so p % 240 is the column; from 0 to 60, for
        // example, tests columns 0 to 59 of rows 0 to 15.
        int[] screen = phone.screen();
        for (int p = 0; p < 240 * 16; p++) {
            if (p % 240 >= from && p % 240 < to && (screen[p] & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }

    private int health(Object actor) throws Exception {
        return phone.field("Actor", "health").getInt(actor);
    }

    // The actors in view that can still be hit.
    private List<Object> enemies() throws Exception {
        Object[] actors = (Object[]) phone.get("actors");
        int[] inView = (int[]) phone.get("activeIndexList");
        List<Object> found = new ArrayList<Object>();
        // Only entries from fixedSlotCount up to nonEffectCount are scanned, which leaves out the
        // actors kept in the slots before them.
        for (int i = phone.i("fixedSlotCount"); i < phone.i("nonEffectCount"); i++) {
            if (health(actors[inView[i]]) > 0 && phone.field("Actor", "shootable").getBoolean(actors[inView[i]])) {
                found.add(actors[inView[i]]);
            }
        }
        return found;
    }

    // How far the camera moves along the route in 8 frames.
    private int routeStep() throws Exception {
        int before = phone.i("viewTop");
        phone.frames(8);
        // Before minus after, so a move toward a smaller viewTop counts as a positive step.
        return before - phone.i("viewTop");
    }

    @Test
    public void eachCodeDoesWhatItSays() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.select(1);
        phone.awaitState(16, 1);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 3);
        phone.type("#123#");
        phone.press(Phone.LEFT);
        // LEFT from the first aircraft reaching index 4 shows the code took effect.
        assertEquals("123: the last aircraft, locked on a first run, can be chosen", 4, phone.i("planeIndex"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.awaitState(16, 4);
        phone.press(Phone.RSK);
        phone.awaitState(16, 6);
        phone.type("#37#");
        phone.press(Phone.LEFT);
        assertEquals("37: the map goes round all nine missions", 8, phone.i("currentMission"));
        // RIGHT goes back from mission 8 before launching, so the flight below starts from that
        // mission.
        phone.press(Phone.RIGHT);
        phone.launch();

        phone.type("#41#");
        // getInt(null) reads a static field, shared by every Actor.
        assertEquals("41: weapon level up", 1, phone.field("Actor", "weaponLevel").getInt(null));
        // No leading '#' is needed: the '#' that ended the previous code starts a new one.
        phone.type("41#41#41#");
        assertEquals("up to 3", 3, phone.field("Actor", "weaponLevel").getInt(null));
        phone.type("42#");
        assertEquals("42: weapon level down", 2, phone.field("Actor", "weaponLevel").getInt(null));
        phone.type("46#");
        assertTrue("46: invulnerable", phone.field("Actor", "invulnerableCheat").getBoolean(null));
        phone.type("46#");
        assertFalse("46 again: vulnerable", phone.field("Actor", "invulnerableCheat").getBoolean(null));

        // The two wingmen (actor type 12) wait off screen in state -1 until called.
        List<Object> wingmen = new ArrayList<Object>();
        for (Object actor : (Object[]) phone.get("actors")) {
            if (actor != null && phone.field("Actor", "actorType").getInt(actor) == 12) {
                wingmen.add(actor);
            }
        }
        assertEquals(2, wingmen.size());
        phone.type("133#");
        phone.await("133: the wingmen to come and fly beside the player (state 3)", () -> {
            for (Object wingman : wingmen) {
                if (phone.field("Actor", "state").getInt(wingman) != 3) {
                    return false;
                }
            }
            return true;
        });

        int step = routeStep();
        phone.type("66#");
        // Compares against four times the earlier step, which leaves some slack under the fivefold
        // speed.
        assertTrue("66: the route goes five times as fast", routeStep() > 4 * step);
        phone.await("enemies in view", () -> !enemies().isEmpty());
        phone.type("79");
        // The list is taken before the closing '#', so it holds the enemies that were alive just
        // before the code acted.
        List<Object> enemies = enemies();
        phone.type("#");
        for (Object enemy : enemies) {
            assertTrue("79: each enemy in view is destroyed", health(enemy) <= 0);
        }

        phone.type("99#");
        assertTrue("99: the frame rate is shown", red(0, 60));
        assertFalse("not the memory yet", red(160, 240));
        phone.type("98#");
        assertTrue("98: the memory is shown", red(160, 240));
    }

    @Test
    public void aCodeIsTheDigitsTypedBeforeTheHashOnAnyScreen() throws Exception {
        phone = Phone.toMainMenu("memory");
        phone.type("#12#");
        assertEquals("12 is no code", 0, phone.i("cheatFlags"));
        phone.type("79#");
        // Off a flight 79 runs at once, so no cheat bit is left set.
        assertEquals("79 off a flight: done at once, with nothing to clear", 0, phone.i("cheatFlags"));
        phone.type("99#");
        for (int n = 0; n < 6; n++) {
            assertTrue("99 in the main menu: the frame rate is shown, frame after frame", red(0, 60));
            phone.frames(1);
        }
        phone.type("99#");
        // Columns 0 to 239 cover both overlays, so neither may show.
        assertFalse("99 again: hidden", red(0, 240));
        // More keys than the 32 the code buffer holds.
        for (int n = 0; n < 40; n++) {
            phone.keyDown('*');
            phone.keyUp('*');
        }
        phone.type("#99#");
        assertTrue("99 after 40 other keys", red(0, 60));
    }
}
